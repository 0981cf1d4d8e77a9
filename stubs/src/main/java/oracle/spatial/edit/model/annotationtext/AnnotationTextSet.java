package oracle.spatial.edit.model.annotationtext;

import oracle.sdovis.text.AnnotationText;
import oracle.spatial.edit.model.AbstractFeature;
import oracle.spatial.edit.model.FeatureSet;

/**
 * Stand-in for the Spatial editing API's set of annotation texts under edit: each feature's
 * spatial attribute is its annotation text, held with the MBR of its envelope.
 */
public class AnnotationTextSet extends FeatureSet {
  public AnnotationTextSet(String keyColumn) {
    super(keyColumn);
  }

  /** Puts in a changed feature with its new annotation text, or a new one when isNew. */
  public void putFeature(AbstractFeature feature, AnnotationText text, boolean isNew) {
    putFeature(feature, text, text.getMBR(), isNew);
  }
}
