package oracle.spatial.edit.model.geometry;

import java.awt.geom.Rectangle2D;

import oracle.spatial.edit.model.AbstractFeature;
import oracle.spatial.edit.model.FeatureSet;
import oracle.spatial.geometry.JGeometry;

/**
 * Stand-in for the Spatial editing API's GeometrySet: the features of a geometry table under
 * edit, with their geometries.
 */
public class GeometrySet extends FeatureSet {
  public GeometrySet(String keyColumn) {
    super(keyColumn);
  }

  /** Holds a feature with its geometry; its MBR is the geometry's. */
  public void putFeature(AbstractFeature feature, JGeometry geometry, boolean isNew) {
    Rectangle2D mbr = null;
    double[] m = geometry == null ? null : geometry.getMBR();
    if (m != null) {
      int d = m.length / 2;
      mbr = new Rectangle2D.Double(m[0], m[1], m[d] - m[0], m[d + 1] - m[1]);
    }
    putFeature(feature, geometry, mbr, isNew);
  }

  public JGeometry getFeatureGeometry(String id) {
    return (JGeometry) getFeatureSpatialAttribute(id);
  }
}
