package oracle.spatial.edit.model.annotationtext;

import oracle.spatial.edit.model.FeatureSet;

/**
 * Stand-in for the Spatial editing API's set of annotation texts under edit: each feature's
 * spatial attribute is its annotation text, held with the MBR it was given.
 */
public class AnnotationTextSet extends FeatureSet {
  public AnnotationTextSet(String keyColumn) {
    super(keyColumn);
  }
}
