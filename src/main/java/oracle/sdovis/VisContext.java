package oracle.sdovis;

import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.lbs.mapcache.cache.MapCache;
import oracle.sdovis.style.Style;
import oracle.sdovis.util.RectArray;
import oracle.sdovis.util.UserIdentity;

/**
 * The view of one map: its device window (the image, in pixels) and query window (in data
 * units of the master SRID), the scale and rotation between them, the theme list, the map
 * image and background, the bounding themes, the label and marker boxes placed so far, and the
 * first data error met while loading themes.
 */
public class VisContext
{
  /** The identity transform, for drawing directly in device coordinates. */
  public static final AffineTransform ID_TRANSFORM = new AffineTransform();

  /** The device window: the map image's extent in pixels. */
  public Rectangle2D deviceWindow = new Rectangle2D.Double(0, 0, 500, 375);
  Rectangle2D queryWindow = fullExtent();
  int queryWindowSrid;
  double currentScale = Double.POSITIVE_INFINITY;
  AffineTransform affineXF = new AffineTransform();
  double rotation;
  double lastRotation;
  int masterSRID;
  String masterDataSourceName;
  Proj projection;
  boolean wrapAround;
  boolean tileRequest;
  boolean antialiasing = true;
  boolean imageScaling = true;
  boolean noQuery;
  boolean interrupted;
  float themeWindowBuffer;
  ThemeList themeList = new ThemeList();
  BufferedImage mapImage;
  Image bgImage;
  String[] boundingThemes;
  double boundingThemesBorderMargin;
  boolean boundingThemesKeepAspectRatio = true;
  double boundingThemesSizeHint;
  RectArray crArray = new RectArray(64);
  RectArray renderedMarkerCRArray = new RectArray(64);
  CasedLineHelper casedLines = new CasedLineHelper(64);
  Vector nsDpHandlers = new Vector();
  DataException dataException;
  String userLanguage;
  UserIdentity userIdentity;
  MapMaker mapCacheInstance;
  MapCache mapCache;
  boolean useCachedBaseMap;
  boolean snapToCachedScale = true;
  java.util.Hashtable dynamicStyles = new java.util.Hashtable();

  /** A window that covers everything: the query window before one is given. */
  static Rectangle2D fullExtent()
  {
    return new Rectangle2D.Double(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
                                  Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
  }

  public Rectangle2D getDeviceWindow() { return deviceWindow; }

  /** Sets the device window; the map image is made anew for the new size. */
  public void setDeviceWindow(Rectangle2D dw)
  {
    deviceWindow = dw;
    mapImage = null;
  }

  public Rectangle2D getQueryWindow() { return queryWindow; }

  public void setQueryWindow(Rectangle2D qw)
  {
    queryWindow = qw == null ? fullExtent() : qw;
    setScale(queryWindow, deviceWindow);
  }

  public void setQueryWindowSrid(int srid) { queryWindowSrid = srid; }

  public int getQueryWindowSrid() { return queryWindowSrid; }

  /**
   * Sets the current scale (data units per screen inch) and the transform from data to device
   * coordinates for the given windows: the query window is fitted into the device window, y
   * upwards, and turned by the rotation (degrees, counter-clockwise) about the device centre.
   * An unbounded query window leaves the scale infinite.
   */
  public void setScale(Rectangle2D qw, Rectangle2D dw)
  {
    if (qw == null || dw == null || MapMaker.isSpecial(qw) || qw.getWidth() <= 0
        || qw.getHeight() <= 0 || dw.getWidth() <= 0 || dw.getHeight() <= 0)
    {
      currentScale = Double.POSITIVE_INFINITY;
      affineXF = new AffineTransform();
      return;
    }
    double s = Math.min(dw.getWidth() / qw.getWidth(), dw.getHeight() / qw.getHeight());
    currentScale = SRS.getDPI() / s;
    AffineTransform xf = new AffineTransform();
    xf.translate(dw.getCenterX(), dw.getCenterY());
    if (rotation != 0)
      xf.rotate(-rotation * Math.PI / 180.0);
    xf.scale(s, -s);
    xf.translate(-qw.getCenterX(), -qw.getCenterY());
    affineXF = xf;
  }

  /** The current scale: data units per screen inch (infinite until a window is set). */
  public double getCurrentScale() { return currentScale; }

  /** The transform from data to device coordinates. */
  public AffineTransform getAffineXF() { return affineXF; }

  public double getRotation() { return rotation; }

  public void setRotation(double rotation) { this.rotation = rotation; }

  public void setLastRotation(double r) { lastRotation = r; }

  public double getLastRotation() { return lastRotation; }

  public int getMasterSRID() { return masterSRID; }

  public void setMasterSRID(int srid) { masterSRID = srid; }

  public String getMasterDataSourceName() { return masterDataSourceName; }

  public void setMasterDataSourceName(String name) { masterDataSourceName = name; }

  /**
   * The coordinate system of the master SRID in the master data source, null if unknown; a map
   * with no master SRID has an undefined one, which shifts no geometry.
   */
  public SRS getSrs()
  {
    if (masterSRID == 0)
      return new SRS(masterDataSourceName);
    SRSCache c = masterDataSourceName == null ? null
               : oracle.sdovis.ds.DSManager.getSRSCache(masterDataSourceName);
    return c == null ? null : c.get(masterSRID);
  }

  public Proj getProjection() { return projection; }

  public void setProjection(Proj p) { projection = p; }

  public boolean getWrapAround() { return wrapAround; }

  public void setWrapAround(boolean b) { wrapAround = b; }

  public boolean isTileRequest() { return tileRequest; }

  public void setTileRequest(boolean b) { tileRequest = b; }

  public boolean getAntialiasing() { return antialiasing; }

  public void setAntialiasing(boolean b) { antialiasing = b; }

  public boolean getImageScaling() { return imageScaling; }

  public boolean getNoQuery() { return noQuery; }

  public void setNoQuery(boolean b) { noQuery = b; }

  public void setInterrupted(boolean b) { interrupted = b; }

  public boolean isInterrupted() { return interrupted; }

  /** Pixels around a tile within which a label anchor may let its text run over the edge. */
  public float getThemeWindowBuffer() { return themeWindowBuffer; }

  public ThemeList getThemeList() { return themeList; }

  /** The map image, made (ARGB, the device window's size) when first asked for. */
  public BufferedImage getMapImage()
  {
    if (mapImage == null)
      mapImage = new BufferedImage(Math.max(1, (int)Math.ceil(deviceWindow.getWidth())),
                                   Math.max(1, (int)Math.ceil(deviceWindow.getHeight())),
                                   BufferedImage.TYPE_INT_ARGB);
    return mapImage;
  }

  public Image getBgImage() { return bgImage; }

  public void setBgImage(Image im) { bgImage = im; }

  public void setBoundingThemes(String[] themes, double borderMargin, boolean keepAspectRatio)
  {
    boundingThemes = themes;
    boundingThemesBorderMargin = borderMargin;
    boundingThemesKeepAspectRatio = keepAspectRatio;
  }

  public String[] getBoundingThemes() { return boundingThemes; }

  public double getBorderMarginForBoundingThemes() { return boundingThemesBorderMargin; }

  public boolean boundingThemesRespectAspectRatio() { return boundingThemesKeepAspectRatio; }

  public void setBoundingThemesSizeHint(double hint) { boundingThemesSizeHint = hint; }

  public double getBoundingThemesSizeHint() { return boundingThemesSizeHint; }

  /** The boxes of the labels (and other texts) placed so far. */
  public RectArray getCRArray() { return crArray; }

  /** The boxes of the markers drawn so far. */
  public RectArray getRenderedMarkerCRArray() { return renderedMarkerCRArray; }

  /** Forgets the label and marker boxes of an earlier drawing. */
  void resetPlacedBoxes()
  {
    crArray = new RectArray(64);
    renderedMarkerCRArray = new RectArray(64);
  }

  /** Cased lines collected while drawing, drawn after the themes. */
  public CasedLineHelper getCasedLines() { return casedLines; }

  /** The non-spatial data provider handlers (NsDpHandler) of this map. */
  public Vector getNsDpHandlers() { return nsDpHandlers; }

  public String getUserLanguage() { return userLanguage; }

  public void setUserLanguage(String lang) { userLanguage = lang; }

  public UserIdentity getUserIdentity() { return userIdentity; }

  public void setUserIdentity(UserIdentity id) { userIdentity = id; }

  public DataException getDataException() { return dataException; }

  public void setDataException(DataException ex) { dataException = ex; }

  /** True when a data error was recorded while loading themes. */
  public boolean shouldReportError() { return dataException != null; }

  /**
   * Logs a data error met while loading a theme and keeps the first one, so that the map
   * maker stops rendering and throws it.
   */
  public void processDataError(Exception ex, Logger log, String msg)
  {
    String m = msg != null ? msg : ex == null ? null : ex.getMessage();
    if (log != null)
      log.log(Level.SEVERE, m, ex);
    if (dataException == null)
      dataException = ex instanceof DataException ? (DataException)ex
                    : ex == null ? new DataException(m) : new DataException(m, ex);
  }

  /**
   * Removes the themes of the map maker's base maps (set through setMapCacheInstance): a cached
   * base map image stands in for them.
   */
  public void removeBaseMapThemes()
  {
    if (!(mapCacheInstance instanceof DBMapMaker))
      return;
    java.util.HashSet names = new java.util.HashSet();
    Vector maps = ((DBMapMaker)mapCacheInstance).getPredefinedMapList();
    for (int i = 0; i < maps.size(); i++)
    {
      BaseMap.PredefinedThemeDesc[] ts = ((BaseMap)maps.get(i)).themes;
      for (int j = 0; ts != null && j < ts.length; j++)
        names.add(ts[j].name.toUpperCase());
    }
    Vector keep = new Vector();
    for (int i = 0; i < themeList.size(); i++)
    {
      Theme t = themeList.getTheme(i);
      if (t.getName() == null || !names.contains(t.getName().toUpperCase()))
        keep.add(t);
    }
    themeList.clear();
    for (int i = 0; i < keep.size(); i++)
      themeList.addTheme((Theme)keep.get(i), i);
  }

  /** A style defined for this map only (not stored in a data source), by name; or null. */
  public Style getDynamicStyle(String name)
  {
    return name == null ? null : (Style)dynamicStyles.get(name.toUpperCase());
  }

  public void addDynamicStyle(String name, Style style)
  {
    dynamicStyles.put(name.toUpperCase(), style);
  }

  public boolean mapCacheThemeExists()
  {
    for (int i = 0; i < themeList.size(); i++)
      if (themeList.getTheme(i) instanceof MapCacheTheme)
        return true;
    return false;
  }

  public boolean mapWMTSThemeExists()
  {
    for (int i = 0; i < themeList.size(); i++)
      if (themeList.getTheme(i) instanceof WMTSTheme)
        return true;
    return false;
  }

  /** The map maker whose base map the map cache serves. */
  public void setMapCacheInstance(MapMaker mm) { mapCacheInstance = mm; }

  public MapCache getMapCache() { return mapCache; }

  public void setMapCache(MapCache mc) { mapCache = mc; }

  /** Whether the base map is taken from the map cache (only when one is set). */
  public boolean shouldUseCachedBaseMap() { return useCachedBaseMap && mapCache != null; }

  public boolean snapToCachedScale() { return snapToCachedScale; }
}
