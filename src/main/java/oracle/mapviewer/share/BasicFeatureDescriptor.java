/*
 * Keeps a feature group's attribute types and not-null attribute names in plain fields, handing
 * out the stored arrays themselves rather than copies.
 */
package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * The plain FeatureDescriptor: attribute types and not-null attribute names as given.
 */
public class BasicFeatureDescriptor implements FeatureDescriptor, Serializable
{
  static final long serialVersionUID = 8102230815432985271L;

  protected Field[] attributeTypes = new Field[0];
  protected String[] notNullAttributes;

  public Field[] getAttributeTypes()
  {
    return attributeTypes;
  }

  public void setAttributeTypes(Field[] attributeTypes)
  {
    // A null argument becomes an empty array, so getAttributeTypes never returns null; the
    // not-null names get no such guard and may be null.
    this.attributeTypes = attributeTypes == null ? new Field[0] : attributeTypes;
  }

  public String[] getNotNullAttributes()
  {
    return notNullAttributes;
  }

  public void setNotNullAttributes(String[] names)
  {
    notNullAttributes = names;
  }
}
