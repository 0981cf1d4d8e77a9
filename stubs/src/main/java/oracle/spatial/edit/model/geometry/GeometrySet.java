package oracle.spatial.edit.model.geometry;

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

  public JGeometry getFeatureGeometry(String id) {
    return (JGeometry) getFeatureSpatialAttribute(id);
  }
}
