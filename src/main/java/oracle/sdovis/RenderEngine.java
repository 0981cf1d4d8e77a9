package oracle.sdovis;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.Writer;
import java.util.logging.Logger;

import oracle.mapviewer.share.LabelingHints;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleModifiers;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.stylex.HeatMapStyle;
import oracle.sdovis.theme.MapCacheThemeProducer;
import oracle.sdovis.theme.WMSMapThemeProducer;

/**
 * The render engine of a map maker: draws the themes of a map's context in their order, onto
 * a Java2D graphics (render) or into an SVG document (renderSVG). Image, GeoRaster and shaded
 * relief themes go through ImageRenderer, the one image of a WMS or map cache theme is laid over
 * its window, heat map themes go through HeatMapRenderer and the rest through VectorRenderer;
 * cased lines collected on the way are drawn after the themes, then
 * the labels of every theme, so that they lie on top.
 */
public class RenderEngine
{
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  private final ImageRenderer imageRenderer = new ImageRenderer();
  private final VectorRenderer vectorRenderer = new VectorRenderer();

  /** The renderer for the theme, null for a heat map theme. */
  private Renderer rendererFor(Theme t, VisContext vc)
  {
    if (t instanceof ImageTheme || t instanceof GeoRasterTheme || t instanceof ShadedReliefTheme
        || t instanceof WMSMapTheme || t instanceof MapCacheTheme)
      return imageRenderer;
    if (t.size() > 0)
    {
      StyledFeature sf = t.getStyledFeature(0);
      if (sf != null && VectorRenderer.featureStyle(sf, vc) instanceof HeatMapStyle)
        return null;
    }
    return vectorRenderer;
  }

  /** Whether the theme is drawn at the context's current scale. */
  private static boolean drawn(Theme t, VisContext vc)
  {
    double s = vc.getCurrentScale();
    return Double.isInfinite(s) || t.withinRenderScaleLimits(themeScale(t, vc));
  }

  /**
   * The context's current scale in the theme's scale mode: for a theme in ratio mode the ratio
   * (1:n) at the query window's centre in the theme's coordinate system, as the map maker
   * checks it when loading the theme; else data units per screen inch.
   */
  static double themeScale(Theme t, VisContext vc)
  {
    double s = vc.getCurrentScale();
    if (!"RATIO".equals(t.getScaleType()) || Double.isInfinite(s))
      return s;
    SRSCache cache = DSManager.getSRSCache(t.getDataSourceName());
    SRS srs = cache == null ? null : cache.get(t.getSRID());
    if (srs == null)
      return s;
    Rectangle2D qw = vc.getQueryWindow();
    return srs.getRatioScale(s, new Point2D.Double(qw.getCenterX(), qw.getCenterY()));
  }

  /** Draws the map of the context onto the graphics. */
  public void render(Graphics2D g, VisContext vc)
  {
    vc.resetPlacedBoxes();
    vc.getCasedLines().clear();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, vc.getAntialiasing()
                       ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
    Rectangle2D dw = vc.getDeviceWindow();
    Image bg = vc.getBgImage();
    if (bg != null)
      g.drawImage(bg, (int)dw.getMinX(), (int)dw.getMinY(), (int)dw.getWidth(),
                  (int)dw.getHeight(), null);
    imageRenderer.prepare();
    vectorRenderer.prepare();
    ThemeList list = vc.getThemeList();
    for (int i = 0; i < list.size(); i++)
    {
      Theme t = list.getTheme(i);
      if (t == null || !drawn(t, vc))
        continue;
      Renderer r = rendererFor(t, vc);
      AffineTransform saved = g.getTransform();
      try {
        if (t instanceof WMSMapTheme || t instanceof MapCacheTheme)
          renderMapImage(g, t, vc);
        else if (r == null)
          HeatMapRenderer.renderHeatMap(g, t, vc);
        else
          r.render(g, t, vc);
      } catch (Exception e) {
        log.warning("cannot render theme " + t.getName() + ": " + e.getMessage());
      } finally {
        g.setTransform(saved);
      }
    }
    if (vc.getCasedLines().size() > 0)
      vc.getCasedLines().renderCasedLines(g, vc);
    for (int i = 0; i < list.size(); i++)
    {
      Theme t = list.getTheme(i);
      if (t == null || !drawn(t, vc))
        continue;
      Renderer r = rendererFor(t, vc);
      if (r != null)
        r.label(g, t, vc);
    }
  }

  /**
   * Draws the one image of a WMS or map cache theme over the part of the device that its window
   * covers: the window the WMS request asked for; for a map cache the window an external map
   * server answered with, else the query window the cache's map was made for.
   */
  private static void renderMapImage(Graphics2D g, Theme t, VisContext vc)
  {
    Image im;
    double[] mbr;
    if (t instanceof WMSMapTheme)
    {
      im = ((WMSMapThemeProducer)t.getProducer()).getWMSMap();
      mbr = t.getProducer().getDataMBR();
    }
    else
    {
      MapCacheThemeProducer p = (MapCacheThemeProducer)t.getProducer();
      im = p.getThemeImage();
      Rectangle2D w = p.getMapWindow() != null ? p.getMapWindow() : vc.getQueryWindow();
      mbr = new double[] {w.getMinX(), w.getMinY(), w.getMaxX(), w.getMaxY()};
    }
    ImageRenderer.renderImage(g, im, mbr, t.getDecorator().getOpacity(), vc);
  }

  /**
   * Writes the map of the context as an SVG document: the vector themes' features with their
   * feature styles and their labels with their label styles, in data units.
   */
  public void renderSVG(Writer writer, VisContext vc, boolean withHeader) throws IOException
  {
    SVGMap svg = new SVGMap(vc.getQueryWindow(), vc.getDeviceWindow(), 1, false);
    ThemeList list = vc.getThemeList();
    for (int i = 0; i < list.size(); i++)
    {
      Theme t = list.getTheme(i);
      if (t == null || !drawn(t, vc) || rendererFor(t, vc) != vectorRenderer)
        continue;
      for (int j = 0; j < t.size(); j++)
      {
        StyledFeature sf = t.getStyledFeature(j);
        if (sf == null || sf.getGeometry() == null)
          continue;
        if (sf.getDataSource() == null)
          sf.setDataSource(t.getDataSourceName());
        try {
          renderSVGFeature(svg, sf, t, vc);
        } catch (Exception e) {
          log.finest("cannot write a feature of theme " + t.getName() + ": " + e.getMessage());
        }
      }
    }
    svg.write(writer, withHeader);
  }

  private void renderSVGFeature(SVGMap svg, StyledFeature sf, Theme t, VisContext vc)
    throws Exception
  {
    JSDOGeometry g = sf.getGeometry();
    Style style = VectorRenderer.featureStyle(sf, vc);
    Point2D p = g.getType() == JSDOGeometry.GTYPE_POINT ? g.getJavaPoint() : null;
    if (style != null)
    {
      StyleModifiers mods = style.convertToPixelSize(vc);
      if (p != null)
        style.apply(vc, svg, (float)p.getX(), (float)p.getY(), mods);
      else
      {
        Shape shp = g.createShape();
        style.applyToSVG(vc, svg, shp, VectorRenderer.shapeType(sf),
                         sf.getRenderableAttributes(), shp.getBounds2D(), t.getName(), null,
                         null, 0, false, sf.getSVGId(), mods);
      }
    }
    if (sf.getLabel() == null || !t.getShowLabels())
      return;
    Style ls = sf.getLabelStyle();
    if (ls == null)
      ls = MapMaker.getStyleWithName(sf.getLabelStyleName(), sf.getDataSource(), vc);
    if (!(ls instanceof StyleText))
      return;
    if (p == null)
    {
      double[] m = g.getLabelPointXYZ();
      if (m != null && !Double.isNaN(m[0]) && !Double.isNaN(m[1]))
        p = new Point2D.Double(m[0], m[1]);
      else
      {
        Rectangle2D r = g.createShape().getBounds2D();
        p = new Point2D.Double(r.getCenterX(), r.getCenterY());
      }
    }
    ((StyleText)ls).applyToSVG(svg, p.getX(), p.getY(), 0,
                               LabelingHints.VALUE_OPOINT_HALIGN_CENTER, 0, sf.getLabel(),
                               ls.convertToPixelSize(vc));
  }
}
