package oracle.mapviewer.share;

/**
 * Describes the features of a feature group: the type of each attribute (as a Field with its
 * name and Java type) and which attributes may not be null.
 */
public interface FeatureDescriptor
{
  Field[] getAttributeTypes();
  void setAttributeTypes(Field[] attributeTypes);
  String[] getNotNullAttributes();
  void setNotNullAttributes(String[] names);
}
