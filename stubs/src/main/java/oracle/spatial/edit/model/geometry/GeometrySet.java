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

  /** Puts in a changed feature with its new geometry, or a new one when isNew. */
  public void putFeature(AbstractFeature feature, JGeometry geometry, boolean isNew) {
    double[] m = geometry.getMBR();
    putFeature(feature, geometry, new Rectangle2D.Double(m[0], m[1], m[2] - m[0], m[3] - m[1]), isNew);
  }

  public JGeometry getFeatureGeometry(String id) {
    return (JGeometry) getFeatureSpatialAttribute(id);
  }
}
