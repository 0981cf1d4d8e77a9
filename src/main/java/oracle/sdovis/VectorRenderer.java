package oracle.sdovis;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.logging.Logger;

import oracle.mapviewer.share.style.MarkerStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.style.MarkerStyleModifiers;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleModifiers;
import oracle.sdovis.style.StyleText;

/**
 * Draws the styled features of vector themes: each feature's shape (or point) in device
 * coordinates with its feature style, and afterwards its label with its label style through
 * TextLabeler.
 */
public class VectorRenderer implements Renderer
{
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  public void prepare()
  {
  }

  public void render(Graphics2D g, Theme theme, VisContext vc)
  {
    for (int i = 0; i < theme.size(); i++)
    {
      StyledFeature sf = theme.getStyledFeature(i);
      if (sf == null)
        continue;
      sf.setThemeName(theme.getName());
      if (sf.getDataSource() == null)
        sf.setDataSource(theme.getDataSourceName());
      try {
        renderStyledFeature(g, sf, vc);
      } catch (Exception e) {
        log.warning("cannot render a feature of theme " + theme.getName() + ": " + e.getMessage());
      }
    }
  }

  public void label(Graphics2D g, Theme theme, VisContext vc)
  {
    if (!theme.getShowLabels()
        || !theme.withinLabelScaleLimits(RenderEngine.themeScale(theme, vc)))
      return;
    for (int i = 0; i < theme.size(); i++)
    {
      StyledFeature sf = theme.getStyledFeature(i);
      if (sf == null || sf.getLabel() == null || !sf.hasRenderableShape())
        continue;
      Style ls = sf.getLabelStyle();
      if (ls == null)
        ls = MapMaker.getStyleWithName(sf.getLabelStyleName(), sf.getDataSource(), vc);
      if (!(ls instanceof StyleText))
        continue;
      try {
        TextLabeler.applyTextLabel(g, sf, (StyleText)ls, sf.getLabel(), false, false, false, vc);
      } catch (Exception e) {
        log.finest("cannot label a feature of theme " + theme.getName() + ": " + e.getMessage());
      }
    }
  }

  /** The kind of a feature's shape: its own setting, else its geometry's type. */
  static int shapeType(StyledFeature sf)
  {
    if (sf.getGeomType() > 0 || sf.getGeometry() == null)
      return sf.getGeomType();
    return sf.getGeometry().getType();
  }

  /** The feature's style, by name from its data source when it holds none. */
  static Style featureStyle(StyledFeature sf, VisContext vc)
  {
    Style s = sf.getFeatureStyle();
    if (s == null)
      s = MapMaker.getStyleWithName(sf.getFeatureStyleName(), sf.getDataSource(), vc);
    return s;
  }

  /** True when the feature's geometry lies (at least partly) within the window. */
  public static boolean visible(StyledFeature sf, Rectangle2D window)
  {
    if (window == null || MapMaker.isSpecial(window))
      return true;
    double[] m = sf.getGeomMBR();
    if (m == null)
      return sf.getPoint() != null;
    int d = m.length / 2;
    return m[0] <= window.getMaxX() && m[d] >= window.getMinX()
        && m[1] <= window.getMaxY() && m[d + 1] >= window.getMinY();
  }

  /**
   * The device position of a point feature, which is also kept as the feature's point; null
   * when the feature has no point.
   */
  public static Point2D getPointOfPointFeature(StyledFeature sf, VisContext vc)
  {
    if (sf.getPoint() != null)
      return sf.getPoint();
    JSDOGeometry g = sf.getGeometry();
    if (g == null)
      return null;
    Point2D p = g.getJavaPoint();
    if (p == null)
      return null;
    p = vc.getAffineXF().transform(p, null);
    sf.setPoint(p);
    return p;
  }

  /**
   * Draws the feature with its feature style: a point through the style at its position. A line
   * in a cased line style is kept among the context's cased lines, which the render engine draws
   * after all themes.
   */
  public static void renderStyledFeature(Graphics2D g, StyledFeature sf, VisContext vc)
    throws Exception
  {
    if (sf.getGeometry() != null)
      sf.buildShapeFromGeometry(vc.getAffineXF());
    Style style = featureStyle(sf, vc);
    if (style == null)
      return;
    StyleModifiers mods = style.convertToPixelSize(vc);
    Shape shp = sf.getShape();
    if (shp == null)
    {
      Point2D p = sf.getPoint();
      if (p == null)
        return;
      style.apply(vc, g, (float)p.getX(), (float)p.getY(), mods);
      if (style instanceof StyleMarker)
        sf.setMBR(markerBox((StyleMarker)style, p, mods));
      return;
    }
    int type = shapeType(sf);
    if (style instanceof StyleLine && ((StyleLine)style).supportCasedLine() &&
        (type == 2 || type == 6))
    {
      vc.getCasedLines().addStyledFeature(sf, shp, style);
      return;
    }
    style.apply(vc, g, shp, type, null, sf.getLabelPoint(), vc.getCRArray(),
                sf.getRenderableAttributes(), mods);
  }

  /**
   * The device box of the marker drawn at the point, as StyleMarker places it: the modifiers' or
   * the style's size, else the marker's own, set off by its anchor.
   */
  static Rectangle2D markerBox(StyleMarker marker, Point2D p, StyleModifiers mods)
  {
    double w = marker.getDesiredWidth(), h = marker.getDesiredHeight();
    if (mods instanceof MarkerStyleModifiers)
    {
      w = ((MarkerStyleModifiers)mods).getWidth();
      h = ((MarkerStyleModifiers)mods).getHeight();
    }
    w = w > 0 ? w : marker.getMBR().getWidth();
    h = h > 0 ? h : marker.getMBR().getHeight();
    double[] anchor = ((MarkerStyleModel)marker.getModel()).getAnchorPoint();
    return new Rectangle2D.Double((int)p.getX() - w * anchor[0], (int)p.getY() - h * anchor[1], w, h);
  }

  /**
   * Draws the marker centred on the device point at the given size and records its box among
   * the rendered markers.
   */
  public static void drawMarkerOnPoint(Graphics2D g, StyleMarker marker, StyledFeature sf,
                                       Point2D pt, VisContext vc, int width, int height)
  {
    MarkerStyleModifiers mods = (MarkerStyleModifiers)marker.convertToPixelSize(vc);
    if (mods != null)
    {
      mods.setWidth(width);
      mods.setHeight(height);
    }
    try {
      marker.apply(vc, g, (float)pt.getX(), (float)pt.getY(), mods);
      vc.getRenderedMarkerCRArray().insert(pt.getX() - width / 2.0, pt.getY() - height / 2.0,
                                           width, height);
    } catch (Exception e) {
      log.finest("cannot draw a marker: " + e.getMessage());
    }
  }
}
