package oracle.spatial.edit.index.annotationtext;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

import oracle.spatial.edit.model.annotationtext.AnnotationTextSet;

/**
 * Stand-in for the Spatial editing API's IndexedAnnotationTextSet: an AnnotationTextSet searched
 * by window through the MBRs of its annotation texts.
 */
public class IndexedAnnotationTextSet {
  private final AnnotationTextSet set;

  public IndexedAnnotationTextSet(AnnotationTextSet set) {
    this.set = set;
  }

  public AnnotationTextSet getAnnotationTextSet() {
    return set;
  }

  /** The features whose annotation text MBR touches the window. */
  public Vector getFeatures(Rectangle2D window) {
    return new Vector(set.getFeatures(window));
  }
}
