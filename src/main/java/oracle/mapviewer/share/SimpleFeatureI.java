package oracle.mapviewer.share;

/**
 * A feature as streamed to a client: a key, a geometry and attribute values.
 */
public interface SimpleFeatureI
{
  String getKey();
  SimpleGeometry getGeometry();
  Field[] getAttributes();
}
