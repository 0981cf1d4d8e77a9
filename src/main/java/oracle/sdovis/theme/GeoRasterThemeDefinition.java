package oracle.sdovis.theme;

import java.util.Enumeration;
import java.util.Hashtable;

import oracle.mapviewer.share.GeoRasterBitmapMask;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.SRS;
import oracle.sdovis.ds.DBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.StylingRule;

/**
 * Describes a GeoRaster theme: the table and GeoRaster column its rasters come from (or one
 * raster, by id and raster data table), the bands, pyramid level and alpha band to show, NODATA
 * transparency, a polygon mask, bitmap masks, image processing operations and the reprojection
 * and rendering interpolation settings. getXMLDefinition writes these back as the styling_rules
 * attributes and elements ThemeTable reads.
 */
public class GeoRasterThemeDefinition extends ThemeDefinition
{
  /** Values of render_interpolation_hint. Any other value renders with nearest neighbour. */
  public static final String RENDER_INTERPOLATE_BILINEAR = "BILINEAR";
  public static final String RENDER_INTERPOLATE_BICUBIC = "BICUBIC";
  public static final String RENDER_INTERPOLATE_BICUBIC2 = "BICUBIC2";

  boolean predefined = false;
  /** Pass-through (ASIS) mode: the query runs without a window filter. */
  boolean passThrough = false;
  String mBaseTable = null;
  String mKeyColumn = null;
  StylingRule mSRule = null;
  /** Band list as given, for example "0,1,2" (zero-based), or null for the raster's own. */
  String mBands = null;

  private String geoRasterColumn;
  private String rasterTable;
  private String rasterId;
  /** The pyramid level the user set, or null. */
  private Long pyramidLevel;
  private String query;
  private int alphaBand = -1;
  private float alpha = 1.0f;
  private String unit;
  private double resolution = -1;
  private JSDOGeometry polygonMask;
  private String[] imageProcNames;
  private Hashtable imageProcParams;
  /** GeoRasterBitmapMask by "rasterId:RASTER_DATA_TABLE". */
  private Hashtable bitmapMasks;
  private boolean nodataTransparent = false;
  private String reprojectionMode;
  private boolean filterReprojectionResult = false;
  private String renderInterpolationHint;

  /**
   * A predefined theme on a GeoRaster column of a base table: all its rasters, or with a raster id
   * that one raster (of the given raster data table, when one is given); only the first styling
   * rule is kept.
   */
  public GeoRasterThemeDefinition(String themeName, String dataSource, String baseTable,
                                  String geoRasterColumn, String keyColumn, String rasterTable,
                                  String rasterId, String pyramid, String bands,
                                  StylingRule[] sRules, int srid)
  {
    this.predefined = true;
    this.name = themeName;
    this.dataSource = dataSource;
    this.is9i = ((DBDataSource) DSManager.get(dataSource)).is9i();
    this.mBaseTable = baseTable;
    this.geoRasterColumn = geoRasterColumn;
    this.mKeyColumn = keyColumn;
    this.rasterTable = rasterTable;
    this.rasterId = rasterId;
    this.pyramidLevel = pyramid == null ? null : Long.valueOf(pyramid);
    this.mBands = bands;
    this.srid = srid;
    if (sRules != null && sRules.length > 0)
      mSRule = sRules[0];
    query = rasterId != null ? rasterQuery(baseTable, geoRasterColumn, rasterTable != null)
          : "select grt." + geoRasterColumn + " from " + baseTable + " grt";
  }

  /**
   * A theme on the GeoRaster column of ownerName.tableName, whose rows are chosen by the where
   * clause. The raster data table and its value column are named by each GeoRaster object itself,
   * so only the table name is kept here.
   */
  public GeoRasterThemeDefinition(String name, String ownerName, String tableName,
                                  String rasterColumnName, String tableNameRdt,
                                  String valueColumnNameGeorRdt, String idColumnName,
                                  String whereClause)
  {
    this.name = name;
    this.mBaseTable = ownerName == null ? tableName : ownerName + "." + tableName;
    this.geoRasterColumn = rasterColumnName;
    this.rasterTable = tableNameRdt;
    this.mKeyColumn = idColumnName;
    this.query = "select grt." + rasterColumnName + " from " + mBaseTable + " grt" +
                 (whereClause == null ? "" : " where " + whereClause);
  }

  /** One raster by id (parameter 1) and, when asked, raster data table (parameter 2). */
  private static String rasterQuery(String table, String column, boolean withTable)
  {
    return "select grt." + column + " from " + table + " grt where grt." + column +
           ".rasterid = ?" +
           (withTable ? " and upper(grt." + column + ".rasterdatatable) = ?" : "");
  }

  public String getImageQuery() { return query; }

  public String getBaseTable() { return mBaseTable; }

  public String getGeoRasterColumn() { return geoRasterColumn; }

  public String getRasterId() { return rasterId; }

  public String getRasterTable() { return rasterTable; }

  /** The pyramid level to use: the one set, else 0. */
  public long getPyramidLevel()
  {
    return pyramidLevel == null ? 0 : pyramidLevel.longValue();
  }

  /** The pyramid level the user set, or null when the level is to be chosen from the scale. */
  public Long getOriginalPyramidLevel() { return pyramidLevel; }

  public void setAlphaBand(int band) { alphaBand = band; }

  /** The zero-based band used as alpha, or -1 for none. */
  public int getAlphaBand() { return alphaBand; }

  public float getAlpha() { return alpha; }

  /**
   * The unit must be a key of SRS.distUnitList after upper-casing; it is kept upper-cased.
   */
  public void setImageResolution(String unit, double resolution)
  {
    if (unit == null || SRS.distUnitList.get(unit.toUpperCase()) == null)
      throw new IllegalArgumentException("Invalid image resolution unit given.");
    this.unit = unit.toUpperCase();
    this.resolution = resolution;
  }

  /**
   * The polygon that clips the rasters, one exterior ring given as x,y pairs.
   */
  public void setPolygonMask(double[] ordinates, int srid)
  {
    polygonMask = new JSDOGeometry(2003, srid, new int[] {1, 1003, 1}, ordinates);
  }

  public JSDOGeometry getPolygonMask() { return polygonMask; }

  /**
   * @param names operation names, run in this order
   * @param params for each name, a Hashtable of its (lower-cased) parameter names and values
   */
  public void setImageProcess(String[] names, Hashtable params)
  {
    imageProcNames = names;
    imageProcParams = params;
  }

  public String[] getImageProcessNames() { return imageProcNames; }

  public Hashtable getImageProcessParameters() { return imageProcParams; }

  public void setBitmapMasks(GeoRasterBitmapMask[] masks)
  {
    bitmapMasks = new Hashtable();
    for (int i = 0; i < masks.length; i++)
      bitmapMasks.put(masks[i].getRasterId() + ":" +
                      masks[i].getRasterDataTableName().toUpperCase(), masks[i]);
  }

  /**
   * @param key raster id, a colon and the raster data table name, as in "12:RDT_1"
   * @return the mask of that raster, or null
   */
  public GeoRasterBitmapMask getBitmapMask(String key)
  {
    if (bitmapMasks == null || key == null)
      return null;
    return (GeoRasterBitmapMask) bitmapMasks.get(key.toUpperCase());
  }

  public void setNODATATransparent(boolean flag) { nodataTransparent = flag; }

  public boolean isNODATATransparent() { return nodataTransparent; }

  public void setReprojectionMode(String mode) { reprojectionMode = mode; }

  public String getReprojectionMode() { return reprojectionMode; }

  public void setFilterReprojectionResult(boolean flag) { filterReprojectionResult = flag; }

  public boolean getFilterReprojectionResult() { return filterReprojectionResult; }

  public void setRenderInterpolationHint(String hint) { renderInterpolationHint = hint; }

  public String getRenderInterpolationHint() { return renderInterpolationHint; }

  public String getThemeType() { return "GEORASTER"; }

  public String getXMLDefinition()
  {
    StringBuffer b = new StringBuffer(2048);
    b.append("<?xml version=\"1.0\" standalone=\"yes\"?>\n<styling_rules");
    b.append(" theme_type=\"").append(getThemeType()).append("\"");
    if (mKeyColumn != null && mKeyColumn.trim().length() > 0)
      b.append(" key_column=\"").append(mKeyColumn).append("\"");
    attr(b, "raster_table", rasterTable);
    attr(b, "raster_id", rasterId);
    attr(b, "raster_pyramid", pyramidLevel);
    attr(b, "raster_bands", mBands);
    if (alphaBand >= 0)
      attr(b, "alpha_band", Integer.valueOf(alphaBand));
    if (unit != null) {
      attr(b, "image_unit", unit);
      attr(b, "image_resolution", Double.valueOf(resolution));
    }
    if (nodataTransparent)
      attr(b, "transparent_nodata", "true");
    if (polygonMask != null) {
      attr(b, "polygon_mask_srid", Integer.valueOf(polygonMask.getSRID()));
      double[] ord = polygonMask.getOrdinatesArray();
      StringBuffer s = new StringBuffer();
      for (int i = 0; i < ord.length; i++)
        s.append(i > 0 ? "," : "").append(ord[i]);
      attr(b, "polygon_mask", s);
    }
    attr(b, "reproj_mode", reprojectionMode);
    if (filterReprojectionResult)
      attr(b, "filter_reproj", "true");
    attr(b, "render_interpolation_hint", renderInterpolationHint);
    b.append(">\n");

    if (mSRule != null) {
      b.append("  <rule" + PredGeomThemeDefinition.getRuleAttributes(mSRule) + ">\n");
      b.append(PredGeomThemeDefinition.getRuleFeatures(mSRule));
      b.append(PredGeomThemeDefinition.getRuleLabel(mSRule));
      b.append("  </rule>\n");
    }
    if (imageProcNames != null) {
      b.append("  <operations>\n");
      for (int i = 0; i < imageProcNames.length; i++) {
        b.append("    <operation name=\"").append(imageProcNames[i]).append("\">\n");
        Hashtable p = imageProcParams == null ? null
                      : (Hashtable) imageProcParams.get(imageProcNames[i]);
        if (p != null)
          for (Enumeration e = p.keys(); e.hasMoreElements(); ) {
            Object k = e.nextElement();
            b.append("      <parameter name=\"").append(k).append("\" value=\"")
             .append(p.get(k)).append("\"/>\n");
          }
        b.append("    </operation>\n");
      }
      b.append("  </operations>\n");
    }
    if (bitmapMasks != null) {
      b.append("  <bitmap_masks>\n");
      for (Enumeration e = bitmapMasks.elements(); e.hasMoreElements(); ) {
        GeoRasterBitmapMask m = (GeoRasterBitmapMask) e.nextElement();
        int[] layers = m.getLayers();
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < layers.length; i++)
          s.append(i > 0 ? "," : "").append(layers[i]);
        b.append("    <mask raster_id=\"").append(m.getRasterId())
         .append("\" raster_table=\"").append(m.getRasterDataTableName())
         .append("\" layers=\"").append(s)
         .append("\" zeromapping=\"").append(m.getZeroMapping())
         .append("\" onemapping=\"").append(m.getOneMapping()).append("\"/>\n");
      }
      b.append("  </bitmap_masks>\n");
    }
    b.append("</styling_rules>");
    return b.toString();
  }

  private static void attr(StringBuffer b, String name, Object value)
  {
    if (value != null)
      b.append(" ").append(name).append("=\"").append(value).append("\"");
  }

  public BasicThemeInfo getBasicThemeInfo()
  {
    BasicThemeInfo info = new BasicThemeInfo();
    info.setName(getName());
    info.setBaseTable(mBaseTable);
    info.setType(getThemeType());
    info.setKeyColumn(mKeyColumn);
    info.setSrid(getSrid());
    info.setSpatialColumn(geoRasterColumn);
    return info;
  }

  // Rasters have no styles or labels.

  public String[] getRenderingStyles() { return null; }

  public String[] getLabelingStyles() { return null; }

  public String[] getHighlightStyles() { return null; }

  public String[] getLabelColumns() { return null; }
}
