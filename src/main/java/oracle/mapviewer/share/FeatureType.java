/*
 * Read-only contract for a feature type's attribute fields, geometry code, rendering and labeling
 * rules, and source and theme names.
 */
package oracle.mapviewer.share;

/**
 * This interface represents a feature type.
 */
public interface FeatureType
{
  public Field[] getAttributeTypes();
  public int getGeoemtryType();
  public RenderingRule[] getRenderingRules();
  public LabelingRule[] getLabelingRules();
  public String getDataSource();
  public String getThemeName();
}
