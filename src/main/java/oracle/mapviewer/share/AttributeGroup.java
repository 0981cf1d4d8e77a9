package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * The attribute values of one edited feature: its plain (non-complex) attributes and its spatial
 * attribute (a geometry, annotation text or topology feature).
 */
public class AttributeGroup implements Serializable
{
  static final long serialVersionUID = -6153478862300152631L;

  protected Field[] nonComplexAttributes;
  protected Object spatialAttribute;

  public AttributeGroup(Field[] nonComplexAttributes, Object spatialAttribute)
  {
    this.nonComplexAttributes = nonComplexAttributes;
    this.spatialAttribute = spatialAttribute;
  }

  public Field[] getNonComplexAttributes()
  {
    return nonComplexAttributes;
  }

  public Object getSpatialAttribute()
  {
    return spatialAttribute;
  }
}
