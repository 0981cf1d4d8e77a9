/*
 * Describes an image theme, whose images come from an image column or query, with an MBR column
 * locating each image. The no-argument constructor leaves a non-predefined theme to be filled in
 * through setters. The nine-argument constructor builds a predefined theme bound to a data source
 * and keeps only its first styling rule. getXMLDefinition serialises the theme as a styling_rules
 * document by joining getCommonAttributes, getAttributes and, when a rule is kept, the pieces
 * built by PredGeomThemeDefinition's static helpers. Defaults such as GIF format, resolution -1
 * and alpha 1.0 decide which attributes appear.
 */
package oracle.sdovis.theme;

import oracle.mapviewer.share.Field;
import oracle.sdovis.SRS;
import oracle.sdovis.ds.DBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.StylingRule;

/**
  * Contains all of the information required to create and draw a individual
  * image tile on a MapViewer display.
  */
public class ImageThemeDefinition extends ThemeDefinition
{
  // image attributes
  String format = "GIF";
  String query = null;
  int width, height;
  boolean preserveScale = true;
  /**
   * Backs the ASIS flag read by getASIS; it starts true, and the predefined constructor leaves it
   * that way.
   */
  boolean passThrough = true;
  String imageColumn = null;
  String mbrColumn = null;
  boolean predefined = false;
  String mBaseTable = null;
  String mKeyColumn = null;
  StylingRule mSRule = null;
  /**
   * Set only by the predefined constructor, from the base table, the upper-cased image column and
   * the PDT_IMG suffix.
   */
  protected String cacheGroupName = null;;
  String cacheSubRegionName = null;

  //For onTheFly image creation
  String unit = null; //image resolution unit
  /**
   * The value -1 marks an unset resolution, and alpha 1.0 means full opacity; getAttributes omits
   * each of these attributes while it holds its default.
   */
  double resolution = -1; //image resolution
  float alpha = 1.0f; //image alpha


  /**
   * Creates a new ImageThemeDefinition.
   *
   */
  public ImageThemeDefinition()
  {
    predefined = false;
  }

  /**
   * Creates a new predefined ImageThemeDefinition
   */
  public ImageThemeDefinition(String themeName, String dataSource,
   String baseTableName, String themeMBRColumn,
   String keyColumnName, String imageColumn, String format,
   StylingRule[] sRules, int srid)
  {
    // Any failure here, such as an empty sRules array, a null imageColumn or a data source of
    // another type, is rethrown as IllegalArgumentException carrying only the original message.
    try
    {
      predefined  = true;
      this.name   = themeName;
      this.dataSource = dataSource;
      DBDataSource ds = (DBDataSource)DSManager.get(this.dataSource);
      this.is9i  = ds.is9i();
      this.mBaseTable = baseTableName;
      this.mKeyColumn = keyColumnName;

      this.mbrColumn = themeMBRColumn;
      this.imageColumn = imageColumn;
      this.format = format;
      this.srid = srid;
      // Only the first styling rule is kept; any further entries in sRules are ignored.
      mSRule = sRules[0];
      // Example: base table PARCELS and image column img give the cache group PARCELS_IMG_PDT_IMG;
      // the base table keeps its case.
      this.cacheGroupName = baseTableName + "_" +
        imageColumn.toUpperCase() + "_PDT_IMG";
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  /**
   * Specifies a query which should be used to retrieve images for display.
   *
   * @param query the query to be executed
   */
  public void setImageQuery(String query)
  {
    this.query = query;
  }

  /**
   * Returns the query used to retrieve images for display.
   *
   * @return the query used to retrieve images, or null if no query has
   *         been set.
   */
  public String getImageQuery()
  {
    return query;
  }

  /**
   * Sets the file format of the image.
   *
   * @param format the file format of the image
   */
  public void setImageFormat(String format)
  {
    this.format = format;
  }

  /**
   * Returns the file format of the images to be displayed.
   *
   * @return the file format of images
   */
  public String getImageFormat()
  {
    return this.format;
  }

  /**
   * Sets the transparency level for the images to be displayed.
   *
   * @param alpha the transparency level for the images
   */
  public void setAlpha(float alpha)
  {
    this.alpha = alpha;
  }

  /**
   * Returns the transparency level for the images to be displayed.
   *
   * @return the transparency level for the images
   */
  public float getAlpha()
  {
    return this.alpha;
  }

  /**
   * Returns the base table name for the images to be displayed.
   *
   * @return the base table for the images.
   */
  public String getBaseTableName()
  {
    return this.mBaseTable;
  }

  /**
   * Sets the base table for images.
   *
   * @param table the base table for the images
   */
  public void setBaseTableName(String table)
  {
    this.mBaseTable = table;
  }

  /**
   * Returns the image column for images to be displayed.
   *
   * @return the image column name
   */
  public String getImageColumnName()
  {
    return imageColumn;
  }

  /**
   * Sets the image column name for the images.
   *
   * @param name the column name for the image objects
   */
  public void setImageColumn(String name)
  {
    imageColumn = name;
  }

  /**
   * Returns the column name for the minimum bounding rectangle for
   * the image in the original data reference frame.
   *
   * @return the column name for the minimum bounding rectangle
   */
  public String getMBRColumn()
  {
    return mbrColumn;
  }

  /**
   * Sets the column name for the minimum bounding rectangle for the
   * images in the original data reference frame.
   *
   * @param name the column name
   */
  public void setMBRColumn(String name)
  {
    mbrColumn = name;
  }

  /**
   * Gets the ASIS flag.
   *
   * @return the ASIS flag
   */
  public boolean getASIS()
  {
    return passThrough;
  }

  /**
   * Sets the ASIS flag.
   *
   * @param pass the value of the ASIS flag
   */
  public void setASIS(boolean pass)
  {
    passThrough = pass;
  }


  public void setImageResolution(String unit, double resolution)
  {
    // The unit must be a key of SRS.distUnitList after upper-casing, and it is stored upper-cased,
    // so "meter" passes only if "METER" is listed. The resolution value itself is not checked.
    if (unit == null || SRS.distUnitList.get(unit.toUpperCase()) == null)
      throw new IllegalArgumentException("Invalid image resolution unit given.");
    this.unit = unit.toUpperCase();
    this.resolution = resolution;
  }

  /**
   * Returns onTheFly resolution.
   */
  public double getImageResolution()
  {
    return this.resolution;
  }

  /**
   * Returns onTheFly image resolution unit.
   */
  public String getImageResolutionUnit()
  {
    return this.unit;
  }

  /**
   * Sets the onTheFly image resolution unit.
   */
  public void setImageResolutionUnit(String unit)
  {
    // Unlike setImageResolution, this neither validates nor upper-cases the unit.
    this.unit = unit;
  }


  /**
   * Returns the key column name for this theme.
   *
   * @return the key column name
   */
  public String getKeyColumn()
  {
    return mKeyColumn;
  }

  /**
   * Sets the key column name for this theme.
   *
   * @param name the key column name
   */
  public void setKeyColumn(String name)
  {
    mKeyColumn = name;
  }

  /**
   * Flags this theme as predefined.
   *
   * @param flag true if this theme is predefined
   */
  public void setPredefined(boolean flag)
  {
    predefined = flag;
  }

  /**
   * Returns whether this theme is predefined.
   *
   * @return true if this theme is predefined
   */
  public boolean getPredefined()
  {
    return predefined;
  }

  /**
   *  returns "IMAGE" theme type.
   */
  public String getThemeType()
  {
    return "IMAGE";
  }

  /**
   * Returns an XML definition of the theme.
   *
   * @return an XML String
   */
  public String getXMLDefinition()
  {
    // Example opening element: <styling_rules theme_type="IMAGE" key_column="ID" caching="normal"
    // image_column="IMG" image_format="GIF">, followed by one rule element only when a styling
    // rule was kept.
    StringBuffer b = new StringBuffer(2048);
    b.append(
      "<?xml version=\"1.0\" standalone=\"yes\"?>\n<styling_rules");

    getCommonAttributes(b);
    b.append(getAttributes());

    b.append(">\n");

    if(mSRule != null)
    {
      b.append("  <rule" +
          PredGeomThemeDefinition.getRuleAttributes(mSRule) + ">\n");
      b.append(PredGeomThemeDefinition.getRuleFeatures(mSRule));
      b.append(PredGeomThemeDefinition.getRuleLabel(mSRule));
      b.append("  </rule>\n");
    }

    b.append("</styling_rules>");
    return b.toString();
  }


  /**
   * Appends theme_type, then key_column when it is non-blank, then caching="normal", which always
   * appears; values are inserted exactly as given.
   */
  void getCommonAttributes(StringBuffer buff)
  {
   //theme type
    String themeType = getThemeType();
    if(themeType != null && themeType.trim().length() > 0)
      buff.append(" theme_type=\"" + themeType + "\"");

   //Key column
    String keycolumn = mKeyColumn;

    if(keycolumn != null && keycolumn.trim().length() > 0)
      buff.append(" key_column=\"" + keycolumn + "\"");

   //caching
    String caching = "normal";

    if(caching != null && caching.trim().length() > 0)
      buff.append(" caching=\"" + caching + "\"");

  }

  /**
  * Get image theme specific attributes.
  */
  public String getAttributes(){
       // Each attribute starts with a space so the string can follow the element name directly;
       // for example, unit M, resolution 2.5 and alpha 0.5 add image_unit="M"
       // image_resolution="2.5" image_alpha="0.5".
       String attString = "";
       if(imageColumn != null){
	     attString += " image_column=\"" + imageColumn  + "\"";
       }

       if(format != null){
	     attString += " image_format=\"" + format  + "\"";
       }

       if(unit != null)
         attString += " image_unit=\"" + unit + "\"";

       if(resolution != -1)
         attString += " image_resolution=\"" + resolution + "\"";

       if(alpha != 1.0)
         attString += " image_alpha=\"" + alpha + "\"";

       return attString;
 }

 /**
  * The image column is reported in the spatial column slot of the summary.
  */
 public BasicThemeInfo getBasicThemeInfo()
 {
   BasicThemeInfo info = new BasicThemeInfo();
   info.setName(getName());
   info.setBaseTable(getBaseTableName());
   info.setType("IMAGE");
   info.setKeyColumn(getKeyColumn());
   info.setSrid(getSrid());
   info.setSpatialColumn(getImageColumnName());
   return info;
 }

  // ====================================================
  //   Not needed for image theme

  public String[] getRenderingStyles()
  {
    return null;
  }

  public String[] getLabelingStyles()
  {
    return null;
  }

  public String[] getHighlightStyles()
  {
    return null;
  }

  public String[] getLabelColumns()
  {
    return null;
  }

  public Field[] getDistinctAttrColumns()
  {
    return null;
  }

}
