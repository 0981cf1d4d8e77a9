/*
 * Holds the description of one kind of map feature: attribute fields, a numeric geometry type,
 * labeling rules, and data source and theme names. It offers these only through the read-only
 * FeatureType getters and has no setters, so the protected fields can be filled only by subclasses
 * or by code in the same package. Until they are filled, each getter returns null, and the
 * geometry type is 0.
 */
package oracle.mapviewer.share;

/**
 * This class stores detailed information about feature type.
 */
public class BasicFeatureType implements FeatureType
{
  // protected attributes
  protected Field[] attributeTypes;
  /**
   * Starts at 0 and keeps that value unless a subclass or same-package code assigns it, since
   * nothing in this class writes it.
   */
  protected int geometryType = 0;
  protected RenderingRule[] renderingRules;
  protected LabelingRule[] labelingRules;
  protected String dataSource;
  protected String themeName;

  /**
   * Returns an array of <code>Field</code> object describing feature attribute type.
   * @return an array of <code>Field</code> object describing feature attribute type
   */
  public Field[] getAttributeTypes()
  {
    // Returns the stored array itself, so a caller that changes its elements changes what this
    // object reports.
    return attributeTypes;
  }

  /**
   * Returns an associated data source name.
   * @return an associated data source name
   */
  public String getDataSource()
  {
    return dataSource;
  }
  
  /**
   * Returns generic geometry type of the feature.
   * @return generic geometry type of the feature
   */
  public int getGeoemtryType()
  {
    return geometryType;
  }

  /**
   * Returns an associated labeling rule.
   * @return an associated labeling rule
   */
  public LabelingRule[] getLabelingRules()
  {
    return labelingRules;
  }
  
  /**
   * Rendering rules are not provided by this class.
   * @return always null
   */
  public RenderingRule[] getRenderingRules()
  {
    return null;
  }

  /**
   * Returns an associated thema name.
   * @return an associated thema name
   */
  public String getThemeName()
  {
    return themeName;
  }
}
