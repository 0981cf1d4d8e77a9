package oracle.sdovis.style;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.lbs.mapcommon.SphereCG;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.style.LineStyleModel;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.sdovis.SRS;
import oracle.sdovis.SVGMap;
import oracle.sdovis.StyleCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.util.ConflictResolver;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Node;

/**
 * A line feature's style: a base line of a width and colour, optional wings (parallel lines on
 * both sides, or the casing of a cased line), an optional center line, hash marks across the line,
 * a marker repeated along the line and markers placed at intervals. Its definition reads
 * <pre>
 * &lt;svg&gt;&lt;g class="line" cased="true"
 *       style="fill:#ffc800;stroke-width:8;stroke-linecap:round;stroke-linejoin:round"&gt;
 *   &lt;line class="parallel" style="fill:#000000;stroke-width:1" dash="4,2"/&gt;
 *   &lt;line class="center" style="fill:#ffffff;stroke-width:1" dash="10,4" dash-unit="m"/&gt;
 *   &lt;line class="hashmark" style="fill:#003333;stroke-width:1;length:3;gap:8.5"/&gt;
 *   &lt;marker style="M.ARROW" width="10" height="10"/&gt;
 *   &lt;markers styles="M.STAR,M.CIRCLE" offset="0" interval="5" width="8" height="8"/&gt;
 * &lt;/g&gt;&lt;/svg&gt;
 * </pre>
 * Widths may carry a distance unit (e.g. "stroke-width:10m"); convertToPixelSize turns them into
 * pixels for a map. A cased line is drawn in three passes over all lines of a theme (casing, fill,
 * then center line and decorations) so that crossing lines join.
 */
public class StyleLine implements Style
{
  static final long serialVersionUID = 4470915230127361408L;

  LineStyleModel bean = null;

  /** The marker repeated along the line and the interval markers, found by resolveStyles. */
  transient StyleMarker marker = null;
  transient StyleMarker[] mpMarkers = null;

  public StyleLine()
  {
    bean = new LineStyleModel();
  }

  /** The model is kept as given, not cloned. */
  public StyleLine(StyleModel model)
  {
    setModel(model);
  }

  /**
   * Makes a line style from its XML definition.
   * @param definition the line style definition
   */
  public StyleLine(String definition) throws StyleException
  {
    bean = new LineStyleModel();
    parseLineStyle(definition);
  }

  public Object clone()
  {
    try {
      StyleLine sl = (StyleLine)super.clone();
      sl.bean = (LineStyleModel)bean.clone();
      return sl;
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  public StyleModel getModel()
  {
    return bean;
  }

  public void setModel(StyleModel model)
  {
    if (!(model instanceof LineStyleModel))
      throw new IllegalArgumentException("Not a LineStyleModel instance.");
    bean = (LineStyleModel)model;
    marker = null;
    mpMarkers = null;
  }

  public String getDefinition()
  {
    return bean.toXMLString();
  }

  private void parseLineStyle(String definition) throws StyleException
  {
    XMLDOMParser parser = new XMLDOMParser();
    if (!parser.parse(definition))
      throw new StyleException("Invalid line style definition.");

    String cls = parser.getAttribute("g", "class");
    if (cls == null || !cls.equalsIgnoreCase("line"))
      throw new StyleException("Invalid line style definition (expecting LINE).");

    bean.setCased("true".equalsIgnoreCase(parser.getAttribute("g", "cased")));

    String style = parser.getAttribute("g", "style");
    if (style != null) {
      Color c = StyleUtils.getColor("fill", style);
      if (c == null)
        c = StyleUtils.getColor("stroke", style);
      bean.setFillColor(c);
      SizeDefinition w = parseSize(StyleUtils.getNamedString(style, "stroke-width"));
      if (w != null)
        bean.setLineWidthSize(w);
      String cap = StyleUtils.getNamedString(style, "stroke-linecap");
      if (cap != null)
        bean.setCap(cap.trim().equalsIgnoreCase("butt") ? BasicStroke.CAP_BUTT :
                    cap.trim().equalsIgnoreCase("square") ? BasicStroke.CAP_SQUARE :
                    BasicStroke.CAP_ROUND);
      String join = StyleUtils.getNamedString(style, "stroke-linejoin");
      if (join != null)
        bean.setJoin(join.trim().equalsIgnoreCase("miter") ? BasicStroke.JOIN_MITER :
                     join.trim().equalsIgnoreCase("bevel") ? BasicStroke.JOIN_BEVEL :
                     BasicStroke.JOIN_ROUND);
    }

    Node g = parser.getElementNode("g");
    ArrayList lines = XMLDOMParser.getSubElements(g, "line");
    for (int i = 0; lines != null && i < lines.size(); i++) {
      Node line = (Node)lines.get(i);
      String lineClass = XMLDOMParser.getAttribute(line, "class");
      String lineStyle = XMLDOMParser.getAttribute(line, "style");
      if (lineClass == null || lineStyle == null)
        continue;
      Color c = StyleUtils.getColor("fill", lineStyle);
      if (c == null)
        c = StyleUtils.getColor("stroke", lineStyle);
      SizeDefinition w = parseSize(StyleUtils.getNamedString(lineStyle, "stroke-width"));
      float[] dash = parseDash(XMLDOMParser.getAttribute(line, "dash"));
      String dashUnit = XMLDOMParser.getAttribute(line, "dash-unit");

      if (lineClass.equalsIgnoreCase("parallel")) {
        bean.setWingColor(c);
        if (w != null)
          bean.setWingWidthSize(w);
        bean.setWingDashPattern(dash);
        bean.setWingDashPatternUnit(dashUnit);
      }
      else if (lineClass.equalsIgnoreCase("center")) {
        bean.setCenterLineColor(c);
        if (w != null)
          bean.setCenterLineWidthSize(w);
        bean.setCenterLineDashPattern(dash);
        bean.setCenterLineDashPatternUnit(dashUnit);
      }
      else if (lineClass.equalsIgnoreCase("hashmark")) {
        bean.setHashMarkColor(c);
        if (w != null)
          bean.setHashMarkWidth((float)w.getValue());
        String s = StyleUtils.getNamedString(lineStyle, "length");
        if (s != null)
          bean.setHashMarkLength(Float.parseFloat(s.trim()));
        s = StyleUtils.getNamedString(lineStyle, "gap");
        if (s != null)
          bean.setHashMarkGap(Float.parseFloat(s.trim()));
      }
    }

    Node m = XMLDOMParser.getSubElement(g, "marker");
    if (m != null) {
      bean.setMarkerStyleName(XMLDOMParser.getAttribute(m, "style"));
      bean.setMarkerWidth(parseInt(XMLDOMParser.getAttribute(m, "width"), -1));
      bean.setMarkerHeight(parseInt(XMLDOMParser.getAttribute(m, "height"), -1));
    }

    Node mp = XMLDOMParser.getSubElement(g, "markers");
    if (mp != null) {
      String names = XMLDOMParser.getAttribute(mp, "styles");
      if (names != null) {
        ArrayList v = new ArrayList();
        StringTokenizer st = new StringTokenizer(names, ",");
        while (st.hasMoreTokens()) {
          String n = st.nextToken().trim();
          if (n.length() > 0)
            v.add(n);
        }
        if (v.size() > 0)
          bean.setMpMarkerStyles((String[])v.toArray(new String[v.size()]));
      }
      String s = XMLDOMParser.getAttribute(mp, "offset");
      if (s != null)
        bean.setMpStartingOffset(Float.parseFloat(s.trim()));
      s = XMLDOMParser.getAttribute(mp, "interval");
      if (s != null)
        bean.setMpInterval(Float.parseFloat(s.trim()));
      bean.setMpWidth(parseInt(XMLDOMParser.getAttribute(mp, "width"), -1));
      bean.setMpHeight(parseInt(XMLDOMParser.getAttribute(mp, "height"), -1));
    }
  }

  private static SizeDefinition parseSize(String s)
  {
    return (s == null || s.trim().length() == 0) ? null : SizeDefinition.parse(s.trim());
  }

  private static int parseInt(String s, int dflt)
  {
    if (s == null || s.trim().length() == 0)
      return dflt;
    return (int)Double.parseDouble(s.trim());
  }

  private static float[] parseDash(String s)
  {
    if (s == null || s.trim().length() == 0)
      return null;
    StringTokenizer st = new StringTokenizer(s, ", ");
    float[] d = new float[st.countTokens()];
    for (int i = 0; i < d.length; i++)
      d[i] = Float.parseFloat(st.nextToken());
    return d.length > 0 ? d : null;
  }

  /** True when the line is drawn as a casing and a fill in separate passes. */
  public boolean supportCasedLine()
  {
    return bean.isCased();
  }

  /** Finds the markers the line names; false when one of them is not in the cache. */
  public boolean resolveStyles(StyleCache styleCache, Hashtable solvedConditions)
  {
    boolean ok = true;
    if (marker == null && bean.getMarkerStyleName() != null) {
      Style s = Util.getStyle(bean.getMarkerStyleName(), styleCache, solvedConditions);
      if (s instanceof StyleMarker)
        marker = (StyleMarker)s;
      else
        ok = false;
    }
    String[] names = bean.getMpMarkerStyles();
    if (mpMarkers == null && names != null && names.length > 0) {
      ArrayList v = new ArrayList();
      for (int i = 0; i < names.length; i++) {
        Style s = Util.getStyle(names[i], styleCache, solvedConditions);
        if (s instanceof StyleMarker)
          v.add(s);
        else
          ok = false;
      }
      if (v.size() > 0)
        mpMarkers = (StyleMarker[])v.toArray(new StyleMarker[v.size()]);
    }
    return ok;
  }

  public Object getPropertyValue(String propName)
  {
    if (propName != null && propName.equalsIgnoreCase(FILL_COLOR_PROPERTY))
      return bean.getFillColor();
    return null;
  }

  /**
   * The line's sizes in pixels for the map of the given context, or null when all of them are
   * already in pixels.
   */
  public StyleModifiers convertToPixelSize(VisContext ctx)
  {
    SizeDefinition lw = bean.getLineWidthSize();
    SizeDefinition ww = bean.getWingWidthSize();
    SizeDefinition cw = bean.getCenterLineWidthSize();
    if (isPixel(lw) && isPixel(ww) && isPixel(cw) &&
        isPixelUnit(bean.getWingDashPatternUnit()) &&
        isPixelUnit(bean.getCenterLineDashPatternUnit()))
      return null;

    LineStyleModifiers m = new LineStyleModifiers();
    double unitsPerPixel = 0;
    if (ctx != null && ctx.getQueryWindow() != null && ctx.getDeviceWindow() != null &&
        !Util.isFullExtent(ctx.getQueryWindow().getMinX(), ctx.getQueryWindow().getMinY(),
                           ctx.getQueryWindow().getMaxX(), ctx.getQueryWindow().getMaxY()) &&
        ctx.getQueryWindow().getHeight() != 0 && ctx.getDeviceWindow().getHeight() != 0)
      unitsPerPixel = ctx.getQueryWindow().getHeight() / ctx.getDeviceWindow().getHeight();

    m.setLineWidth(toPixels(lw, 1, unitsPerPixel, ctx));
    m.setWingWidth(toPixels(ww, 0, unitsPerPixel, ctx));
    m.setCenterLineWidth(toPixels(cw, 1, unitsPerPixel, ctx));
    m.setWingDashPattern(toPixels(bean.getWingDashPattern(), bean.getWingDashPatternUnit(),
                                  unitsPerPixel, ctx));
    m.setCenterLineDashPattern(toPixels(bean.getCenterLineDashPattern(),
                                        bean.getCenterLineDashPatternUnit(), unitsPerPixel, ctx));
    m.setHashMarkGap(bean.getHashMarkGap());
    m.setHashMarkLength(bean.getHashMarkLength());
    m.setHashMarkWidth(bean.getHashMarkWidth());
    m.setMarkerWidth(bean.getMarkerWidth());
    m.setMarkerHeight(bean.getMarkerHeight());
    m.setMpStartingOffset(bean.getMpStartingOffset());
    m.setMpInterval(bean.getMpInterval());
    m.setMpWidth(bean.getMpWidth());
    m.setMpHeight(bean.getMpHeight());
    return m;
  }

  private static boolean isPixelUnit(String unit)
  {
    return unit == null || unit.equalsIgnoreCase("px") || unit.equalsIgnoreCase("pt");
  }

  private static boolean isPixel(SizeDefinition s)
  {
    return s == null || s.isPixelUnit();
  }

  /** A size in pixels; a distance that cannot be converted (no map window) gives dflt. */
  private static float toPixels(SizeDefinition s, float dflt, double unitsPerPixel, VisContext ctx)
  {
    if (s == null)
      return dflt;
    if (s.isPixelUnit())
      return (float)s.getValue();
    double v = toPixels(s.getValue(), s.getUnit(), unitsPerPixel, ctx);
    return v < 0 ? dflt : (float)v;
  }

  private static float[] toPixels(float[] dash, String unit, double unitsPerPixel, VisContext ctx)
  {
    if (dash == null || isPixelUnit(unit))
      return dash;
    float[] d = new float[dash.length];
    for (int i = 0; i < d.length; i++) {
      double v = toPixels(dash[i], unit, unitsPerPixel, ctx);
      if (v <= 0)
        return null;
      d[i] = (float)v;
    }
    return d;
  }

  /** A distance in a unit as pixels, or -1 when it cannot be converted. */
  private static double toPixels(double value, String unit, double unitsPerPixel, VisContext ctx)
  {
    Double factor = SRS.getDistanceConversionFactor(unit);
    if (factor == null || unitsPerPixel <= 0)
      return -1;
    double meters = value * factor.doubleValue();
    if (ctx.getSrs() != null && ctx.getSrs().isGeodetic())
      return SphereCG.convertRadius(0, 0, meters) / unitsPerPixel;
    return meters / unitsPerPixel;
  }

  // ------------------------------------------------------------------ drawing

  private float lineWidth(LineStyleModifiers m)
  {
    if (m != null)
      return m.getLineWidth();
    SizeDefinition s = bean.getLineWidthSize();
    return s == null ? 1 : (float)s.getValue();
  }

  private float wingWidth(LineStyleModifiers m)
  {
    if (m != null)
      return m.getWingWidth();
    SizeDefinition s = bean.getWingWidthSize();
    return s == null ? 0 : (float)s.getValue();
  }

  private float centerLineWidth(LineStyleModifiers m)
  {
    if (m != null)
      return m.getCenterLineWidth();
    SizeDefinition s = bean.getCenterLineWidthSize();
    return s == null ? 1 : (float)s.getValue();
  }

  private static Stroke stroke(float width, int cap, int join, float[] dash, float phase)
  {
    if (width <= 0)
      width = 1;
    if (dash != null && dash.length > 0)
      return new BasicStroke(width, cap, join, 10f, dash, phase);
    return new BasicStroke(width, cap, join);
  }

  private static LineStyleModifiers lineMods(StyleModifiers modifiers)
  {
    return (modifiers instanceof LineStyleModifiers) ? (LineStyleModifiers)modifiers : null;
  }

  private static void checkLinear(int shapeType) throws StyleNotApplicableException
  {
    if (shapeType == 1 || shapeType == 5)
      throw new StyleNotApplicableException("LINE style cannot be applied to a point.");
  }

  /** Pass 1 of a cased line: the casing, as wide as the line and both wings. */
  public void casedFill1(VisContext ctx, Graphics2D g, Shape shape, int shapeType, String label,
                         Point2D labelLocation, ConflictResolver cr, Field[] fields,
                         StyleModifiers modifiers) throws StyleNotApplicableException
  {
    checkLinear(shapeType);
    LineStyleModifiers m = lineMods(modifiers);
    Color wing = bean.getWingColor();
    float ww = wingWidth(m);
    if (wing == null || ww <= 0)
      return;
    g.setPaint(wing);
    g.setStroke(stroke(lineWidth(m) + 2 * ww, bean.getCap(), bean.getJoin(),
                       m != null ? m.getWingDashPattern() : bean.getWingDashPattern(),
                       m != null ? m.getWingPhase() : 0));
    g.draw(shape);
  }

  /** Pass 2 of a cased line: the line's fill. */
  public void casedFill2(VisContext ctx, Graphics2D g, Shape shape, int shapeType, String label,
                         Point2D labelLocation, ConflictResolver cr, Field[] fields,
                         StyleModifiers modifiers) throws StyleNotApplicableException
  {
    checkLinear(shapeType);
    drawBase(g, shape, lineMods(modifiers));
  }

  /** Pass 3 of a cased line: center line, hash marks and markers. */
  public void casedFill3(VisContext ctx, Graphics2D g, Shape shape, int shapeType, String label,
                         Point2D labelLocation, ConflictResolver cr, Field[] fields,
                         StyleModifiers modifiers) throws StyleNotApplicableException
  {
    checkLinear(shapeType);
    drawDecorations(ctx, g, shape, lineMods(modifiers));
  }

  private void drawBase(Graphics2D g, Shape shape, LineStyleModifiers m)
  {
    Color fill = bean.getFillColor();
    if (fill == null)
      return;
    g.setPaint(fill);
    g.setStroke(stroke(lineWidth(m), bean.getCap(), bean.getJoin(), null, 0));
    g.draw(shape);
  }

  /** Both wings: the outline of the base line, stroked with the wing width and dash. */
  private void drawWings(Graphics2D g, Shape shape, LineStyleModifiers m)
  {
    Color wing = bean.getWingColor();
    float ww = wingWidth(m);
    if (wing == null || ww <= 0)
      return;
    Shape outline = new BasicStroke(lineWidth(m) + ww, BasicStroke.CAP_BUTT, bean.getJoin())
                      .createStrokedShape(shape);
    g.setPaint(wing);
    g.setStroke(stroke(ww, BasicStroke.CAP_BUTT, bean.getJoin(),
                       m != null ? m.getWingDashPattern() : bean.getWingDashPattern(),
                       m != null ? m.getWingPhase() : 0));
    g.draw(outline);
  }

  private void drawDecorations(VisContext ctx, Graphics2D g, Shape shape, LineStyleModifiers m)
  {
    Color center = bean.getCenterLineColor();
    if (center != null) {
      g.setPaint(center);
      g.setStroke(stroke(centerLineWidth(m), bean.getCap(), bean.getJoin(),
                         m != null ? m.getCenterLineDashPattern() : bean.getCenterLineDashPattern(),
                         m != null ? m.getCenterLinePhase() : 0));
      g.draw(shape);
    }

    Color hash = bean.getHashMarkColor();
    if (hash != null) {
      float len = m != null ? m.getHashMarkLength() : bean.getHashMarkLength();
      float width = m != null ? m.getHashMarkWidth() : bean.getHashMarkWidth();
      float gap = m != null ? m.getHashMarkGap() : bean.getHashMarkGap();
      if (width > 0 && gap > 0) {
        // a wide stroke with short dashes leaves marks across the line, len beyond each side
        g.setPaint(hash);
        g.setStroke(new BasicStroke(lineWidth(m) + 2 * len, BasicStroke.CAP_BUTT,
                                    BasicStroke.JOIN_BEVEL, 10f, new float[] {width, gap}, 0));
        g.draw(shape);
      }
    }

    if (marker != null) {
      int w = m != null ? m.getMarkerWidth() : bean.getMarkerWidth();
      int h = m != null ? m.getMarkerHeight() : bean.getMarkerHeight();
      drawMarkers(ctx, g, shape, new StyleMarker[] {marker}, w, h, 0, 0);
    }
    if (mpMarkers != null) {
      int w = m != null ? m.getMpWidth() : bean.getMpWidth();
      int h = m != null ? m.getMpHeight() : bean.getMpHeight();
      drawMarkers(ctx, g, shape, mpMarkers, w, h,
                  m != null ? m.getMpInterval() : bean.getMpInterval(),
                  m != null ? m.getMpStartingOffset() : bean.getMpStartingOffset());
    }
  }

  /**
   * Places the markers along the line through a MarkerStroke; a size above 0 is set on the shared
   * markers only while they are drawn.
   */
  private static void drawMarkers(VisContext ctx, Graphics2D g, Shape shape, StyleMarker[] ms,
                                  int w, int h, float gap, float offset)
  {
    double[] ow = new double[ms.length];
    double[] oh = new double[ms.length];
    for (int i = 0; i < ms.length; i++) {
      ow[i] = ms[i].getDoubleDesiredWidth();
      oh[i] = ms[i].getDoubleDesiredHeight();
      if (w > 0)
        ms[i].setDesiredWidth(w);
      if (h > 0)
        ms[i].setDesiredHeight(h);
    }
    try {
      MarkerStroke mstroke = new MarkerStroke(ms, gap, offset);
      mstroke.drawMarkers(g, mstroke.placeMarkers(shape, ctx));
    }
    finally {
      for (int i = ms.length - 1; i >= 0; i--) {
        ms[i].setDesiredWidth(ow[i]);
        ms[i].setDesiredHeight(oh[i]);
      }
    }
  }

  public void apply(VisContext ctx, Graphics2D g, float x, float y, StyleModifiers modifiers)
    throws StyleNotApplicableException
  {
    throw new StyleNotApplicableException("LINE style cannot be applied to a point.");
  }

  /** Draws the line across the middle of the rectangle, as in a legend. */
  public void apply(VisContext ctx, Graphics2D g, Rectangle2D rect, StyleModifiers modifiers)
    throws StyleNotApplicableException
  {
    java.awt.geom.Line2D line =
      new java.awt.geom.Line2D.Double(rect.getMinX(), rect.getCenterY(),
                                      rect.getMaxX(), rect.getCenterY());
    apply(ctx, g, line, 2, modifiers);
  }

  public void apply(VisContext ctx, Graphics2D g, Shape shape, int shapeType,
                    StyleModifiers modifiers) throws StyleNotApplicableException
  {
    checkLinear(shapeType);
    LineStyleModifiers m = lineMods(modifiers);
    if (bean.isCased()) {
      casedFill1(ctx, g, shape, shapeType, null, null, null, null, m);
      drawBase(g, shape, m);
    }
    else {
      drawBase(g, shape, m);
      drawWings(g, shape, m);
    }
    drawDecorations(ctx, g, shape, m);
  }

  public void apply(VisContext ctx, Graphics2D g, Shape shape, int shapeType, String label,
                    Point2D labelLocation, ConflictResolver labelConflictResolver,
                    Field[] labelFields, StyleModifiers modifiers)
    throws StyleNotApplicableException
  {
    apply(ctx, g, shape, shapeType, modifiers);
  }

  public void apply(VisContext ctx, Graphics2D g, Shape shape, int shapeType, String label,
                    Point2D labelLocation, ConflictResolver labelConflictResolver,
                    Field[] labelFields, String[] additionalStyle, StyleModifiers modifiers)
    throws StyleNotApplicableException
  {
    apply(ctx, g, shape, shapeType, modifiers);
  }

  public void apply(VisContext ctx, Graphics2D g, Shape shape, int shapeType, String label,
                    Point2D labelLocation, ConflictResolver labelConflictResolver,
                    Field[] labelFields, String[] labelStyleParameters, Style secondaryStyle,
                    String[] secondaryStyleParameters, String color, StyleModifiers modifiers)
    throws StyleNotApplicableException
  {
    apply(ctx, g, shape, shapeType, modifiers);
  }

  public void apply(VisContext ctx, SVGMap svg, float x, float y, StyleModifiers modifiers)
    throws StyleNotApplicableException
  {
    throw new StyleNotApplicableException("LINE style cannot be applied to a point.");
  }

  public void apply(VisContext ctx, SVGMap svg, Rectangle2D rect, StyleModifiers modifiers)
    throws StyleNotApplicableException
  {
    java.awt.geom.Line2D line =
      new java.awt.geom.Line2D.Double(rect.getMinX(), rect.getCenterY(),
                                      rect.getMaxX(), rect.getCenterY());
    applyToSVG(ctx, svg, line, 2, null, null, null, null, null, 0, false, null, modifiers);
  }

  public void apply(VisContext ctx, SVGMap svg, Shape shape, int shapeType, String label,
                    Point2D labelLocation, ConflictResolver labelConflictResolver,
                    Field[] labelFields, StyleModifiers modifiers)
    throws StyleNotApplicableException
  {
    applyToSVG(ctx, svg, shape, shapeType, labelFields, null, label, null, null, 0, false, null,
               modifiers);
  }

  public void apply(VisContext ctx, SVGMap svg, Shape shape, int shapeType, String label,
                    Point2D labelLocation, ConflictResolver labelConflictResolver,
                    Field[] labelFields, String[] additionalStyle, StyleModifiers modifiers)
    throws StyleNotApplicableException
  {
    apply(ctx, svg, shape, shapeType, label, labelLocation, labelConflictResolver, labelFields,
          modifiers);
  }

  /** Writes the base line (its colour and width) as an SVG path element. */
  public String applyToSVG(VisContext ctx, SVGMap svg, Shape shape, int shapeType,
                           Field[] fields, Rectangle2D mbr, String classNm, Style pointStyle,
                           String rotField, double rotation, boolean absRotation, String id,
                           StyleModifiers modifiers) throws StyleNotApplicableException
  {
    checkLinear(shapeType);
    return svg.drawShape(shape, bean.getFillColor(), lineWidth(lineMods(modifiers)), null,
                         classNm, rotField, mbr, rotation, absRotation, id);
  }

  public String applyToSVG(VisContext ctx, SVGMap svg, Shape shape, int shapeType,
                           Field[] fields, Rectangle2D mbr, String classNm, Style pointStyle,
                           String rotField, double rotation, boolean absRotation, String id,
                           String[] additionalStyle, StyleModifiers modifiers)
    throws StyleNotApplicableException
  {
    return applyToSVG(ctx, svg, shape, shapeType, fields, mbr, classNm, pointStyle, rotField,
                      rotation, absRotation, id, modifiers);
  }

  public String applyToSVG(VisContext ctx, SVGMap svg, Shape shape, int shapeType,
                           Field[] fields, Rectangle2D mbr, String classNm, Style pointStyle,
                           String rotField, double rotation, boolean absRotation, String id,
                           String[] additionalStyle, Style secondaryStyle,
                           String[] secondaryStyleParameters, String color,
                           StyleModifiers modifiers) throws StyleNotApplicableException
  {
    return applyToSVG(ctx, svg, shape, shapeType, fields, mbr, classNm, pointStyle, rotField,
                      rotation, absRotation, id, modifiers);
  }
}
