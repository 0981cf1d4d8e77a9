package oracle.sdovis;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.Writer;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DataSourceI;
import oracle.sdovis.style.Style;

/**
 * The base of the map makers: holds the view of the map (vc) and the render engine, adds
 * themes, fits the query window to given bounds (a rectangle, a centre and size, a centre and
 * scale, or the data) and hands the drawing to renderEm / renderSVGEm of the subclass.
 */
public abstract class MapMaker
{
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /** The view of the map. */
  public VisContext vc = new VisContext();

  /** The engine that draws the themes of vc. */
  protected RenderEngine mRenderEng = new RenderEngine();

  /** Loads the themes of vc and draws them onto the graphics; returns the map image. */
  protected abstract Image renderEm(Graphics2D g) throws DataException;

  /** Loads the themes of vc and writes them as SVG. */
  protected abstract void renderSVGEm(Writer writer, boolean withHeader)
    throws DataException, IOException;

  /** The style with the name from the map's master data source. */
  public abstract Style getStyleWithName(String name);

  public abstract void clear();

  public void destroy()
  {
    clear();
  }

  /** Whether geodetic maps are drawn in the global projection. */
  public static boolean getUGP()
  {
    return GlobalVisContext.getUgp();
  }

  /** True for a window with an unbounded side: one that stands for "the whole data". */
  public static boolean isSpecial(Rectangle2D r)
  {
    return r == null || isSpecial(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY());
  }

  public static boolean isSpecial(double x0, double y0, double x1, double y1)
  {
    return Double.isInfinite(x0) || Double.isInfinite(y0) || Double.isInfinite(x1)
        || Double.isInfinite(y1) || Double.isNaN(x0) || Double.isNaN(y0)
        || Double.isNaN(x1) || Double.isNaN(y1);
  }

  /**
   * The named style: one defined for the map in the context, else the one in the data
   * source's style cache (the context's master data source when none is named); null when there
   * is no such style or data source.
   */
  public static Style getStyleWithName(String name, String dataSourceName, VisContext vc)
  {
    if (name == null || name.length() == 0)
      return null;
    Style dyn = vc == null ? null : vc.getDynamicStyle(name);
    if (dyn != null)
      return dyn;
    if (dataSourceName == null && vc != null)
      dataSourceName = vc.getMasterDataSourceName();
    DataSourceI ds = dataSourceName == null ? null : DSManager.get(dataSourceName);
    if (ds == null || ds.getStyleCache() == null)
      return null;
    try {
      return ds.getStyleCache().get(name);
    } catch (Exception ex) {
      log.warning("cannot load style " + name + ": " + ex.getMessage());
      return null;
    }
  }

  /** Inserts the theme at the index of the theme list (an index out of range appends). */
  public void addTheme(Theme theme, int index)
  {
    vc.getThemeList().addTheme(theme, index);
  }

  /** Sets the map's rotation back to none. */
  public void clearRotation()
  {
    vc.setRotation(0);
  }

  // ------------------------------------------------------------ windows

  /** A window of the given height about the centre, as wide as the device window's aspect. */
  private Rectangle2D centred(double cx, double cy, double h)
  {
    SRS srs = vc.getSrs();
    if (srs != null)
      return srs.getOptimalQueryWindow(cx, cy, h, vc.getDeviceWindow(), vc);
    Rectangle2D dw = vc.getDeviceWindow();
    double w = h * dw.getWidth() / dw.getHeight();
    return new Rectangle2D.Double(cx - w / 2, cy - h / 2, w, h);
  }

  /**
   * The height, in data units, of the map about cx, cy at the ratio scale 1:scale: the device
   * window's height in inches times the data units per screen inch at that scale.
   */
  private double heightAtScale(double cx, double cy, long scale)
  {
    SRS srs = vc.getSrs();
    double perInch = srs == null ? -1 : srs.getScreenInchScale(scale, new Point2D.Double(cx, cy));
    if (perInch <= 0)
      perInch = scale * 0.0254;
    return vc.getDeviceWindow().getHeight() / SRS.getDPI() * perInch;
  }

  /** The union of the data extents of the named themes (all themes for null), or null. */
  private Rectangle2D dataExtent(String[] names)
  {
    Rectangle2D r = null;
    ThemeList list = vc.getThemeList();
    for (int i = 0; i < list.size(); i++)
    {
      Theme t = list.getTheme(i);
      if (t == null || t.getProducer() == null)
        continue;
      if (names != null)
      {
        boolean named = false;
        for (int j = 0; j < names.length && !named; j++)
          named = names[j] != null && names[j].equalsIgnoreCase(t.getName());
        if (!named)
          continue;
      }
      double[] m = t.getProducer().getDataMBR();
      if (m == null || m.length < 4 || isSpecial(m[0], m[1], m[m.length / 2], m[m.length / 2 + 1]))
        continue;
      int d = m.length / 2;
      Rectangle2D e = new Rectangle2D.Double(m[0], m[1], m[d] - m[0], m[d + 1] - m[1]);
      if (r == null)
        r = e;
      else
        r.add(e);
    }
    return r;
  }

  /** The window widened to the device window's aspect ratio about its centre. */
  public static Rectangle2D withAspect(Rectangle2D r, Rectangle2D dw)
  {
    double w = r.getWidth(), h = r.getHeight(), a = dw.getWidth() / dw.getHeight();
    if (h != 0 && w / h < a)
      w = h * a;
    else
      h = w / a;
    return new Rectangle2D.Double(r.getCenterX() - w / 2, r.getCenterY() - h / 2, w, h);
  }

  /** The extent of all themes' data, fitted to the device window; null when there is none. */
  protected Rectangle2D buildDataMBR()
  {
    Rectangle2D r = dataExtent(null);
    if (r == null)
      return null;
    if (r.getWidth() == 0 && r.getHeight() == 0)
      r = new Rectangle2D.Double(r.getX() - 0.5, r.getY() - 0.5, 1, 1);
    return withAspect(r, vc.getDeviceWindow());
  }

  /**
   * The extent of the named themes' data, widened on each side by the margin (a fraction of
   * its width and height), optionally to the device window's aspect ratio; null without data.
   */
  protected Rectangle2D buildDataMBR(String[] names, double margin, boolean keepAspectRatio,
                                     Rectangle2D dw)
  {
    Rectangle2D r = dataExtent(names);
    if (r == null)
      return null;
    double mx = r.getWidth() * margin, my = r.getHeight() * margin;
    r = new Rectangle2D.Double(r.getX() - mx, r.getY() - my, r.getWidth() + 2 * mx,
                               r.getHeight() + 2 * my);
    return keepAspectRatio ? withAspect(r, dw) : r;
  }

  /**
   * As buildDataMBR(names, margin, keepAspectRatio, dw), but at least sizeHint data units high
   * about the centre of the data (for data as small as a point).
   */
  protected Rectangle2D buildDataMBR(String[] names, double sizeHint, double margin,
                                     boolean keepAspectRatio, Rectangle2D dw)
  {
    Rectangle2D r = buildDataMBR(names, margin, false, dw);
    if (r == null)
      return null;
    if (r.getHeight() < sizeHint)
      r = new Rectangle2D.Double(r.getX(), r.getCenterY() - sizeHint / 2, r.getWidth(), sizeHint);
    return keepAspectRatio ? withAspect(r, dw) : r;
  }

  // ------------------------------------------------------------ drawing

  /**
   * Starts a map of the query window, widened to the device's shape as the map shows it: the
   * themes are loaded anew for it (a theme stays prepared only within one map) and the map image
   * is cleared of the last map.
   */
  private void newMap(Rectangle2D qw)
  {
    ThemeList list = vc.getThemeList();
    for (int i = 0; i < list.size(); i++)
    {
      if (list.getTheme(i) != null)
        list.getTheme(i).getDecorator().setPrepared(false);
      // a map cache theme's producer keeps its image until destroyed
      if (list.getTheme(i) instanceof MapCacheTheme)
        list.getTheme(i).getProducer().destroy();
    }
    if (vc.mapImage != null)
    {
      Graphics2D g = vc.mapImage.createGraphics();
      g.setComposite(AlphaComposite.Clear);
      g.fillRect(0, 0, vc.mapImage.getWidth(), vc.mapImage.getHeight());
      g.dispose();
    }
    vc.setQueryWindow(isSpecial(qw) ? qw : withAspect(qw, vc.getDeviceWindow()));
  }

  /** Draws the map of the data window (x0, y0)-(x1, y1). */
  public Image renderMap(double x0, double y0, double x1, double y1, Graphics2D g)
    throws DataException
  {
    newMap(new Rectangle2D.Double(Math.min(x0, x1), Math.min(y0, y1),
                                  Math.abs(x1 - x0), Math.abs(y1 - y0)));
    return renderEm(g);
  }

  /** Draws the map about cx, cy that is size data units high. */
  public Image renderMap(double cx, double cy, double size, Graphics2D g) throws DataException
  {
    newMap(centred(cx, cy, size));
    return renderEm(g);
  }

  /** Draws the map of all the data (or of the bounding themes when some are set). */
  public Image renderMap(Graphics2D g) throws DataException
  {
    newMap(null);
    return renderEm(g);
  }

  /** Draws the map about cx, cy at the ratio scale 1:scale. */
  public Image renderMapWithScale(double cx, double cy, long scale, Graphics2D g)
    throws DataException
  {
    newMap(centred(cx, cy, heightAtScale(cx, cy, scale)));
    return renderEm(g);
  }

  public void renderSVGMap(Writer w, double x0, double y0, double x1, double y1,
                           boolean withHeader) throws DataException, IOException
  {
    newMap(new Rectangle2D.Double(Math.min(x0, x1), Math.min(y0, y1),
                                  Math.abs(x1 - x0), Math.abs(y1 - y0)));
    renderSVGEm(w, withHeader);
  }

  public void renderSVGMap(Writer w, double cx, double cy, double size, boolean withHeader)
    throws DataException, IOException
  {
    newMap(centred(cx, cy, size));
    renderSVGEm(w, withHeader);
  }

  public void renderSVGMap(Writer w, boolean withHeader) throws DataException, IOException
  {
    newMap(null);
    renderSVGEm(w, withHeader);
  }

  public void renderSVGMapWithScale(Writer w, double cx, double cy, long scale,
                                    boolean withHeader) throws DataException, IOException
  {
    newMap(centred(cx, cy, heightAtScale(cx, cy, scale)));
    renderSVGEm(w, withHeader);
  }
}
