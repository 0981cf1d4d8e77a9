package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * A feature as streamed to a client: key, geometry, attribute values and the descriptor of its
 * feature type.
 */
public class SimpleFeature implements SimpleFeatureI, Serializable
{
  static final long serialVersionUID = -1617305946012236014L;

  protected String key;
  protected SimpleGeometry geometry;
  protected Field[] attributes = new Field[0];
  protected FeatureDescriptor featureType;

  public String getKey() { return key; }
  public void setKey(String key) { this.key = key; }
  public SimpleGeometry getGeometry() { return geometry; }
  public void setGeometry(SimpleGeometry geometry) { this.geometry = geometry; }
  public Field[] getAttributes() { return attributes; }

  public void setAttributes(Field[] attributes)
  {
    this.attributes = attributes == null ? new Field[0] : attributes;
  }

  public void setFeatureType(FeatureDescriptor featureType) { this.featureType = featureType; }
}
