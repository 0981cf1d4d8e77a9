/*
 * Describes a vector theme whose features come from an external data provider, looked up by ID
 * through SDataProviderMgr, instead of from a base table. It holds the provider, its runtime
 * properties, and the spatial, label, key and attribute columns plus style names used to render
 * it. The rule-based constructor copies these values from the first styling rule only. Assigning a
 * provider ID triggers a new lookup, so getProvider reflects the last lookup and is null when it
 * failed. Style and column getters wrap the single stored value in a one-element array for the
 * VectorThemeDefinition API.
 */
package oracle.sdovis.theme;

import java.util.Properties;
import java.util.logging.Logger;

import oracle.mapviewer.share.ext.SDataProvider;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.RSBundle;
import oracle.sdovis.SDataProviderMgr;
import oracle.sdovis.style.StylingRule;

/**
 * Custom geometry theme definition; i.e. from an external data source 
 */
public class CustomGeomThemeDefinition extends VectorThemeDefinition 
{
  private final static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /**
   * Key for the provider lookup; mDataProvider is the instance it resolved to, kept in step by
   * refreshProvider.
   */
  protected String          mProviderID                = null;
  
  protected SDataProvider   mDataProvider              = null;
  
  protected Properties      mRuntimeProperties         = null;
  
  protected String          mSpatialColumn             = null;

  protected String          mLabelColumn               = null;

  protected String          mFeatureStyleName          = null;
  
  protected String          mLabelStyleName            = null;
  
  protected String          mKeyColumn                 = null;
  
  protected String[]        mNonSpatialColumns         = null;
  
  protected String          mQueryCondition            = null;
  
  protected boolean         mIgnoreSpatialFilter       = false;
  
  /**
   * Construct custom data geometry theme definition. 
   */
  public CustomGeomThemeDefinition()
  {
  }

  /**
   * Construct custom data geometry theme definition. 
   */
  public CustomGeomThemeDefinition( String _name, String _providerID, 
                    Properties _runtimeProps, int _srid)
  {
    this.name = _name;
    this.mProviderID = _providerID;
    // The lookup uses only the provider ID, so it can run before the runtime properties are
    // assigned.
    refreshProvider();
    this.mRuntimeProperties = _runtimeProps;
    this.srid = _srid;
  }

  /**
   * Construct custom data geometry theme definition. 
   */
  public CustomGeomThemeDefinition( String _name, String _providerID, 
                                    Properties _props, int _srid, 
                                    StylingRule[] _rules, String _keyColumn)
  {
    this.name = _name;
    this.mProviderID = _providerID;
    refreshProvider();
    this.mRuntimeProperties = _props;
    this.srid = _srid;
    this.mKeyColumn = _keyColumn;
    // With no rules, the column, style and query fields keep their defaults (null or false); only
    // the key column was set.
    if ((_rules == null) || (_rules.length <= 0) )
      return;
    // set theme properties from the first rule 
    setSpatialColumn(_rules[0].getSpatialColumn());
    // These setters turn blank strings into null; rules after the first are not read.
    setFeatureStyleName(_rules[0].getFeatureStyleName());
    setLabelColumn(_rules[0].getLabelColumn());
    setLabelStyleName(_rules[0].getLabelStyleName());
    mNonSpatialColumns = _rules[0].getAttributeColumnsAsArray();
    this.mQueryCondition = _rules[0].getFeatureCond();
    this.mIgnoreSpatialFilter = _rules[0].isQueryPassThrough();
  }
  
  /**
   * Look up the data provider for this theme. 
   * @return true on success; false if failed
   * @see oracle.mapviewer.share.ext.SDataProvider
   */
  public boolean refreshProvider() 
  {
    // Cleared first so a failed lookup never leaves an earlier provider in place.
    mDataProvider = null;
    if (this.mProviderID != null) {
      mDataProvider = SDataProviderMgr.getProviderInstance( this.mProviderID );
      if (mDataProvider == null) {
        // A failed lookup logs message MAPVIEWER-01026 with the ID appended in brackets.
        log.severe(RSBundle.getMsg("MAPVIEWER-01026")+" ["+this.mProviderID+"]");
        return false;
      }
      return true;
    } else {
      log.warning("Provider ID is not defined.");
      return false;
    }
  }

  /**
   * Get data provider for this theme. 
   * @return SDataProvider instance; null if none was found
   * @see oracle.mapviewer.share.ext.SDataProvider
   */
  public SDataProvider getProvider()
  {
    return mDataProvider;
  }

  public String getProviderID() 
  {
    return mProviderID;
  }

  public void setProviderID( String _id) 
  {
    // Re-setting the same non-null ID skips the lookup; any other value, including null, runs
    // refreshProvider, which logs a warning for null.
    if ((this.mProviderID!=null) && (_id!=null) && (this.mProviderID.equals(_id))) 
      return;
    this.mProviderID = _id;
    refreshProvider();
  }

  public Properties getRuntimeProperties() 
  {
    return mRuntimeProperties;
  }

  public String getSpatialColumn() 
  {
    return mSpatialColumn;
  }

  public String getLabelColumn() 
  {
    return mLabelColumn;
  }

  public String getFeatureStyleName() 
  {
    return mFeatureStyleName;
  }

  public String getLabelStyleName() 
  {
    return mLabelStyleName;
  }
  
  public void setSpatialColumn( String _column) 
  {
    this.mSpatialColumn = _column;
  }

  public void setLabelColumn( String _column) 
  {
    // A blank label column is stored as null, so getLabelColumns then returns null rather than an
    // array holding a blank.
    if ((_column!=null)&&
        (_column.trim().length()!=0))
      this.mLabelColumn = _column;
    else
      this.mLabelColumn = null;
  }

  public void setFeatureStyleName( String _style) 
  {
    if ((_style!=null)&&
        (_style.trim().length()!=0))
      this.mFeatureStyleName = _style;
    else
      this.mFeatureStyleName = null;
  }

  public void setLabelStyleName( String _style) 
  {
    if ((_style!=null)&&
        (_style.trim().length()!=0))
      this.mLabelStyleName = _style;
    else
      this.mLabelStyleName = null;
  }
  
  public void setKeyColumn( String _column)
  {
    if ((_column!=null)&&
        (_column.trim().length()!=0))
      this.mKeyColumn = _column;
    else
      this.mKeyColumn = null;
  }
  
  @Override
  public String getKeyColumn()
  {
    return this.mKeyColumn;
  }
  
  public void setRuntimeProperties( Properties _props) 
  {
    this.mRuntimeProperties = _props;
  }

  public String[] getNonSpatialColumns() 
  {
    // Returns the stored array itself, so changes by the caller show up in this definition.
    return mNonSpatialColumns;
  }

  public void setNonSpatialColumns( String[] _nonSpatialColumns) 
  {
    this.mNonSpatialColumns = _nonSpatialColumns;
  }

  /**
   * {@inheritDoc} oracle.sdovis.theme.VectorThemeDefinition#getThemeType()
   */
  @Override
  public String getThemeType()
  {
    return "GEOM_CUSTOM"; 
  }

  /**
   * {@inheritDoc} oracle.sdovis.theme.VectorThemeDefinition#getXMLDefinition()
   */
  @Override
  public String getXMLDefinition()
  {
    // No XML text is produced for this theme type.
    return "";
  }
  
  /**
   * {@inheritDoc} oracle.sdovis.theme.VectorThemeDefinition#getBasicThemeInfo()
   */
  @Override
  public BasicThemeInfo getBasicThemeInfo()
  {
    BasicThemeInfo tiBasic = new BasicThemeInfo();
    
    tiBasic.setName(getName());
    // The base table is null because the data comes from the provider, not from a table.
    tiBasic.setBaseTable(null);
    tiBasic.setType("GEOM_CUSTOM");
    tiBasic.setKeyColumn(getKeyColumn());
    tiBasic.setSrid(getSrid());
    tiBasic.setSpatialColumn(getSpatialColumn());
    
    return tiBasic;
  }
    
  /**
   * {@inheritDoc} oracle.sdovis.theme.VectorThemeDefinition#getRenderingStyles()
   */
  @Override
  public String[] getRenderingStyles()
  {
    // Returns one upper-cased name or null, e.g. a feature style "red" gives {"RED"}.
    if (mFeatureStyleName == null)
      return null;
    String[] result = new String[1];
    result[0] = mFeatureStyleName.toUpperCase();
    return result;
  }

  /**
   * {@inheritDoc} oracle.sdovis.theme.VectorThemeDefinition#getLabelingStyles()
   */
  @Override
  public String[] getLabelingStyles()
  {
    if (mLabelStyleName == null)
      return null;
    String[] result = new String[1];
    result[0] = mLabelStyleName.toUpperCase();
    return result;
  }
  
  @Override
  public String[] getHighlightStyles() 
  {
    // This theme type defines no highlight styles.
    return null;
  }  

  @Override
  public String[] getLabelColumns() 
  {
    // Unlike the style names, the label column is returned unchanged, without upper-casing.
    String[] result = null;
    if (null != mLabelColumn){
      result = new String[1];
      result[0] = mLabelColumn;
    }
    return result;
  }

  public String getQueryCondition()
  {
    return mQueryCondition;
  }
  
  public void setQueryCondition( String _where)
  {
    this.mQueryCondition = _where;
  }

  public boolean getIgnoreSpatialFilter()
  {
    return mIgnoreSpatialFilter;
  }
    
  public void setIgnoreSpatialFilter( boolean _b)
  {
    this.mIgnoreSpatialFilter = _b;
  }
}
