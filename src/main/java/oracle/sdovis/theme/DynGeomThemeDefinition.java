/*
 * Holds the settings of a dynamic geometry theme, whose features come from an ad hoc query against
 * a named data source instead of stored theme metadata. The five-argument constructor records the
 * query, spatial column and SRID. When either of the last two is missing, it fills them in from
 * Util.peekDynamicQuery, which can also switch the theme to pass-through. The rest are accessors,
 * plus summary and style-array methods that report this state to callers.
 */
package oracle.sdovis.theme;

import java.util.Map;

import oracle.mapviewer.share.util.SharedUtils;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.util.Util;

public class DynGeomThemeDefinition extends VectorThemeDefinition
{

  protected String mQuery = null;
  protected String mBaseTable = null;
  protected String mSpatialColumn = null;
  protected String mLabelColumn = null;
  protected String mFeatureStyleName = null;
  protected String mLabelStyleName = null;
  protected String mKeyColumn = null;
  /**
   * Count of binding variables found in the query by the five-argument constructor; it stays 0
   * after the no-argument constructor.
   */
  private int mBindingVaraiblesNum = 0;
  protected boolean mPassThrough = false;

  /**
   * X column name if the spatial column is not available in the query
   */
  protected String mXcolumn = null;
  /**
   * Y column name if the spatial column is not available in the query
   */
  protected String mYcolumn = null;

  /**
   * @param name     the theme name
   */
  public DynGeomThemeDefinition(String name, String datasource, String query, String gc,
                                int srid)
  {
    this.name = name;
    this.dataSource = datasource;
    this.mQuery = query;
    this.mSpatialColumn = gc;
    this.srid = srid;

    // A null spatial column or an SRID of zero or below counts as unknown, and either one triggers
    // the peek, even when the other is known.
    if (gc == null || srid <= 0)
    {
      /**
       * try to extract gc and other info from the dynamic query,
       * in case it's not specified in metadata
       */
      Map mmap = Util.peekDynamicQuery(query, datasource, gc);
      if (mmap != null)
      {
        // A value from the peek is taken over only when the map holds that key; for example, a map
        // with only "srid" keeps the gc argument.
        if (mmap.get("gc") != null)
        {
          mSpatialColumn = (String)mmap.get("gc");
        }

        if (mmap.get("srid") != null)
        {
          // The SRID arrives as a string; a non-numeric value throws NumberFormatException out of
          // the constructor.
          this.srid = Integer.parseInt((String)mmap.get("srid"));
        }

        // This tests the srid argument, which must be exactly 0. For example, srid 0 with a map
        // {hasrecord=false} that holds no srid sets pass-through, but srid -1 with the same map
        // does not.
        if (srid == 0 && this.srid == 0)
        {
          // No SRID is known and the query returned no records:
          // pass the query through as is.
          String hasRecord = (String)mmap.get("hasrecord");
          if (hasRecord != null && hasRecord.equalsIgnoreCase("false"))
          {
            this.mPassThrough = true;
          }
        }
      }
    }
    // The named data source must resolve to an AbstractDBDataSource; any other type makes this
    // cast throw ClassCastException.
    this.is9i = ((AbstractDBDataSource)DSManager.get(dataSource)).is9i();

    // Counted from the constructor's query only; later setQuery calls leave this count unchanged.
    mBindingVaraiblesNum = SharedUtils.countBindingVariables(query);
  }

  public DynGeomThemeDefinition()
  {
  }

  public String getQuery()
  {
    return mQuery;
  }

  /**
   * Returns the base table name
   */
  public String getBaseTable()
  {
    return mBaseTable;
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

  public boolean isPassthrough()
  {
    return mPassThrough;
  }

  public void setQuery(String query)
  {
    this.mQuery = query;
  }

  public void setBaseTable(String baseTable)
  {
    this.mBaseTable = baseTable;
  }

  public void setSpatialColumn(String column)
  {
    this.mSpatialColumn = column;
  }

  public void setLabelColumn(String column)
  {
    this.mLabelColumn = column;
  }

  public void setFeatureStyleName(String name)
  {
    this.mFeatureStyleName = name;
  }

  public void setLabelStyleName(String name)
  {
    this.mLabelStyleName = name;
  }

  public void setPassthrough(boolean passThrough)
  {
    this.mPassThrough = passThrough;
  }

  /**
   * @return "GEOM_DYNAMIC"
   */
  public String getThemeType()
  {
    return "GEOM_DYNAMIC";
  }

  /**
   * Sets the key column specification.
   *
   * @param keyColumn
   */
  public void setKeyColumn(String keyColumn)
  {
    this.mKeyColumn = keyColumn;
  }

  /**
   * Return the key column specification.
   */
  public String getKeyColumn()
  {
    return mKeyColumn;
  }

  /**
   * Returns an empty string since a dynamic theme has no theme XML model.
   */
  public String getXMLDefinition()
  {
    return "";
  }

  /**
   * Number of binding variables in the query string
   */
  public int getBindingVariablesNumber()
  {
    return mBindingVaraiblesNum;
  }

  /**
   * Builds a fresh summary on each call, with the type fixed to GEOM_DYNAMIC and carrying the
   * spatial column and SRID resolved by the constructor.
   */
  public BasicThemeInfo getBasicThemeInfo()
  {
    BasicThemeInfo info = new BasicThemeInfo();
    info.setName(getName());
    info.setBaseTable(getBaseTable());
    info.setType("GEOM_DYNAMIC");
    info.setKeyColumn(getKeyColumn());
    info.setSrid(getSrid());
    info.setSpatialColumn(getSpatialColumn());
    return info;
  }

  public String[] getRenderingStyles()
  {
    if (mFeatureStyleName == null) return null;

    // The name is reported upper-cased in a one-element array, so "road_red" becomes {"ROAD_RED"};
    // null means no style was set.
    return new String[]{mFeatureStyleName.toUpperCase()};
  }

  public String[] getLabelingStyles()
  {
    if (mLabelStyleName == null) return null;

    return new String[]{mLabelStyleName.toUpperCase()};
  }

  /**
   * For point data, you can specify point columns (if the SDO_GEOMETRY is null)
   */
  public void setPointColumns(String xColumn, String yColumn)
  {
    this.mXcolumn = xColumn;
    this.mYcolumn = yColumn;
  }

  /**
   * Returns the point X column (if the SDO_GEOMETRY is null)
   */
  public String getPointXColumn()
  {
    return mXcolumn;
  }

  /**
   * Returns the point Y column (if the SDO_GEOMETRY is null)
   */
  public String getPointYColumn()
  {
    return mYcolumn;
  }


  // ====================================================
  //   Not needed for dynamic theme

  public String[] getHighlightStyles()
  {
    return null;
  }

  /**
   * Returns the label column, or null if no label column is set.
   */
  public String[] getLabelColumns()
  {
    // Returns null rather than an empty array when no label column is set.
    String[] lc = null;
    if (mLabelColumn != null)
    {
      lc = new String[]{mLabelColumn};
    }
    return lc;
  }

}
