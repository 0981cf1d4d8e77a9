package oracle.spatial.edit.index.geometry;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

import oracle.spatial.edit.model.AbstractFeature;
import oracle.spatial.edit.model.geometry.GeometrySet;

/**
 * Stand-in for the Spatial editing API's IndexedGeometrySet: a GeometrySet searched by window
 * through the MBRs of its geometries.
 */
public class IndexedGeometrySet {
  private final GeometrySet set;

  public IndexedGeometrySet(GeometrySet set) {
    this.set = set;
  }

  public GeometrySet getGeometrySet() {
    return set;
  }

  public AbstractFeature getFeature(String id) {
    return set.getFeature(id);
  }

  /** The features whose geometry MBR touches the window. */
  public Vector getFeatures(Rectangle2D window) {
    return new Vector(set.getFeatures(window));
  }
}
