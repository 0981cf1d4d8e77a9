/*
 * Holds a heat map style's settings in a HeatMapStyleModel, either taken as given or parsed from
 * an XML document's AdvancedStyle/HeatMapStyle element. convertToPixelSize turns the model's
 * spotlight radius into pixels using the ratio of query window to device window, and returns the
 * result in a HeatMapStyleModifiers. The only drawing here is the rectangle apply, which paints
 * the color stops as a stretched gradient strip. Every other apply overload does nothing, and
 * every applyToSVG overload returns null.
 */
package oracle.sdovis.stylex;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.stylex.HeatMapStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.lbs.mapcommon.SphereCG;
import oracle.sdovis.SRS;
import oracle.sdovis.SVGMap;
import oracle.sdovis.StyleCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleException;
import oracle.sdovis.style.StyleModifiers;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.sdovis.util.ConflictResolver;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class HeatMapStyle implements AdvancedStyle {
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
  /**
   * Model that every getter, the XML definition and the gradient read from; setModel casts into
   * it, so a model of another type fails with ClassCastException.
   */
  HeatMapStyleModel bean;

  public int getMaxLegendWidth(Graphics2D g, int height) {
    // Fixed legend width in pixels, whatever the graphics or height passed in.
    return 250;
  }

  public StyleModel getModel() {
    return bean;
  }

  public void setModel(StyleModel style)  {
    bean = (HeatMapStyleModel)style;
  }

  public HeatMapStyle(StyleModel model) {
    setModel(model);
  }

  /**
   * Any exception thrown while parsing, including the IllegalArgumentExceptions below, is caught
   * at the end and rethrown as a StyleException with the cause attached.
   */
  public HeatMapStyle(Document doc) throws StyleException {
    bean = new HeatMapStyleModel();
    try {
      Node parent = XMLDOMParser.getSubElement(doc, "AdvancedStyle");
      Node node = XMLDOMParser.getSubElement(parent, "HeatMapStyle");

      Node gnode = XMLDOMParser.getSubElement(node, "color_stops");
      String s = XMLDOMParser.getAttribute(gnode, "num_steps");
      try {
        // A missing or non-integer attribute makes parseInt throw; the error is swallowed and the
        // model keeps its default step count (alpha below works the same way).
        int i = Integer.parseInt(s);
        bean.setNumSteps(i);
      } catch (Exception ex) {
        // ignore
      }
      s = XMLDOMParser.getAttribute(gnode, "alpha");
      try {
        int i = Integer.parseInt(s);
        bean.setAlpha(i);
      } catch (Exception ex) {
        // ignore
      }
      Color[] stops = HeatMapStyleModel.stringToColorStops(XMLDOMParser.getElementValue(gnode));
      // A gradient needs at least two stops; a null entry means a stop string that did not yield a
      // color, and it is rejected just after.
      if (stops.length < 2) {
        log.severe("Must have at least two color stops.");
        throw new IllegalArgumentException("Invalid number of color stops.");
      }
      for (int i = 0; i < stops.length; i++) {
        if (stops[i] == null)
          throw new IllegalArgumentException("Invalid color in color stops.");
      }
      bean.setColorStops(stops);

      Node radiusNode =  XMLDOMParser.getSubElement(node, "spot_light_radius");
      SizeDefinition sdef = SizeDefinition.parse(XMLDOMParser.getElementValue(radiusNode));
      // SizeDefinition.parse returns null for a value it cannot read, so a missing or malformed
      // radius aborts construction.
      if (sdef == null)
        throw new StyleException("Invalid spot light radius size in HeatMapStyle definition.");
      bean.setSpotLightRadiusSize(sdef);

      Node sampleFactorNode =  XMLDOMParser.getSubElement(node, "grid_sample_factor");
      String ns = XMLDOMParser.getElementValue(sampleFactorNode);
      try {
        // Same swallow-on-failure rule as num_steps: a bad or absent factor leaves the model
        // default.
        double v = Double.parseDouble(ns);
        bean.setGridSampleFactor(v);
      } catch (Exception ex) {
        // ignore
      }

      Node cthemeNode =  XMLDOMParser.getSubElement(node, "container_theme");
      String cthemeName = XMLDOMParser.getElementValue(cthemeNode);
      bean.setContainerThemeName(cthemeName);

      // The element is optional; its text is matched against the model's names for methods 2, 3
      // and 1, and an unmatched name leaves the method unchanged.
      Node methodNode =  XMLDOMParser.getSubElement(node, "method");
      if (methodNode != null) {
        String methodName = XMLDOMParser.getElementValue(methodNode);
        if (HeatMapStyleModel.getMethodName(2).equals(methodName))
          bean.setMethod(2);
        else if (HeatMapStyleModel.getMethodName(3).equals(methodName))
          bean.setMethod(3);
        else if (HeatMapStyleModel.getMethodName(1).equals(methodName))
          bean.setMethod(1);
      }

      Node enforceGlobalRangeNode =  XMLDOMParser.getSubElement(node, "enforce_global_range");
      // Reset to false first so that an absent element, or any text other than true/yes, leaves
      // the global range off.
      bean.setGlobalCellValueRangeEnforced(false);
      if (enforceGlobalRangeNode != null) {
        String strValue = XMLDOMParser.getElementValue(enforceGlobalRangeNode);
        if ("true".equalsIgnoreCase(strValue) || "yes".equalsIgnoreCase(strValue))
          bean.setGlobalCellValueRangeEnforced(true);

        // Required whenever enforce_global_range is present, even when its value is false; a
        // missing element or a non-numeric value fails the whole constructor.
        Node maxPointsNode =  XMLDOMParser.getSubElement(node, "max_records_in_raidus");
        if (maxPointsNode == null)
          throw new IllegalArgumentException("Missing element: max_records_in_raidus");
        String maxPointsStr = XMLDOMParser.getElementValue(maxPointsNode);
        bean.setMaxPointsInSpotlight(Double.parseDouble(maxPointsStr));
      }
    } catch (Exception ex) {
      throw new StyleException("Invalid HeatMapStyle definition.", ex);
    }
  }


  public String getDefinition() {
    // Serialized from the current model, so a model swapped in through setModel is what gets
    // written.
    return bean.toXMLString();
  }

  public boolean resolveStyles(StyleCache cache, Hashtable table) {
    // Reports success without reading or changing the cache or table.
    return true;
  }

  public Object getPropertyValue(String prop) {
    // No properties are exposed; every lookup yields null.
    return null;
  }

  public StyleModifiers convertToPixelSize(VisContext style) {
    // A pixel-like unit (see isPixelUnit) needs no conversion, so callers get null instead of
    // modifiers.
    if (isPixelUnit(bean.getSpotLightRadiusUnit()))
      return null;

    HeatMapStyleModifiers m = new HeatMapStyleModifiers();
    // Conversion needs a context whose query window is not the full extent and has a nonzero width
    // or height; otherwise the modifiers keep their default radius of 5.
    if (style != null && ! Util.isFullExtent(style.getQueryWindow().getMinX(), style.getQueryWindow().getMinY(), style.getQueryWindow().getMaxX(), style.getQueryWindow().getMaxY())
        && (style.getQueryWindow().getWidth() != 0 || style.getQueryWindow().getHeight() != 0)) {
      Rectangle2D icon = style.getDeviceWindow();
      Rectangle2D window = style.getQueryWindow();
      double scaleX = window.getWidth() / icon.getWidth();
      // Map units per device pixel, vertically. Example: a 1000-unit-tall window on a 500-pixel
      // device window gives scaleY = 2.
      double scaleY = window.getHeight() / icon.getHeight();

      Double factor = null;
      if (bean.getSpotLightRadiusUnit() != null) {
        // An unrecognized unit leaves factor null, and the radius then stays at the default 5.
        factor = SRS.getDistanceConversionFactor(bean.getSpotLightRadiusUnit());
      }

      if (isPixelUnit(bean.getSpotLightRadiusUnit())) {
        m.setSpotLightRadius((int) bean.getSpotLightRadius());
      } else if (factor != null) {
        // Example: radius 3 with factor 1000 gives radius_m = 3000; with scaleY = 2 this yields
        // (int)(1500 + 0.5) = 1500 pixels, the 0.5 rounding to the nearest pixel.
        double radius_m = bean.getSpotLightRadius() * factor;
        // For a geodetic SRS the metric radius is first passed through SphereCG.convertRadius at
        // (0, 0) and then divided by scaleY the same way.
        if (style.getSrs() != null && style.getSrs().isGeodetic())
          m.setSpotLightRadius((int) ((SphereCG.convertRadius(0, 0, radius_m) / scaleY) + 0.5));
        else
          m.setSpotLightRadius((int) ((radius_m / scaleY) + 0.5));
      }
    } else if (isPixelUnit(bean.getSpotLightRadiusUnit())) {
      m.setSpotLightRadius((int) bean.getSpotLightRadius());
    }
    return m;
  }

  /**
   * A null unit counts as pixels, so a radius without a unit is used as a pixel count; pt is
   * treated the same as px.
   */
  private boolean isPixelUnit(String measurementUnit) {
    if (measurementUnit == null ||
        measurementUnit.equalsIgnoreCase("px") ||
        measurementUnit.equalsIgnoreCase("pt"))
      return true;
    else
      return false;
  }

  /**
   * Creates a copy of this style with a cloned model and returns it.
   * @return the copy
   */
  public Object clone() {
    // super.clone is shallow, so the copy's model is replaced with bean.clone() rather than
    // pointing to this style's model.
    try {
      HeatMapStyle style = (HeatMapStyle) super.clone();
      style.setModel((StyleModel) bean.clone());
      return style;
    } catch(CloneNotSupportedException e) {
      // CloneNotSupportedException is turned into an unchecked InternalError, so clone declares no
      // checked exception.
      throw new InternalError(e.toString());
    }
  }

  /**
   * Point placement draws nothing for this style.
   */
  public void apply(VisContext context, Graphics2D g, float dx, float dy,
                    StyleModifiers m)
     throws StyleNotApplicableException {

  }

  /**
   * Draws the color-stop gradient to fill rect, for use as a legend swatch.
   */
  public void apply(VisContext context, Graphics2D g, Rectangle2D rect, StyleModifiers m)
      throws StyleNotApplicableException {
    Color[] colors = null;
    try {
      // Builds the expanded color array from the stops, step count and alpha; any failure surfaces
      // as StyleNotApplicableException.
      colors = StyleUtils.createMultiStopGradient(bean.getColorStops(), bean.getNumSteps(), bean.getAlpha());
    } catch (Exception e) {
      throw new StyleNotApplicableException("failed to create gradient", e);
    }
    // Despite its name this holds the rectangle's height; the strip is as tall as rect and one
    // pixel wide per gradient color.
    int width = (int) rect.getHeight();
    BufferedImage image1 = new BufferedImage(colors.length, width, BufferedImage.TYPE_INT_ARGB);
    {
      Graphics2D g2 = (Graphics2D) image1.getGraphics();
      // Each color fills one full-height, one-pixel-wide column, so column i holds colors[i].
      for (int i = 0; i < colors.length; i++) {
        g2.setColor(colors[i]);
        g2.fillRect(i, 0, 1, width);
      }
      g2.dispose();
    }
    // Scales the strip to cover rect's width and height. Example: 3 colors into a 250x20 rect maps
    // source x 0..2 onto destination x 0..249. It is drawn from the graphics origin; rect's x and
    // y are not used.
    g.drawImage(image1, 0, 0, (int) (rect.getWidth() - 1), (int) (rect.getHeight() - 1), 0, 0, colors.length - 1, (int) (rect.getHeight() - 1), null);
    // Releases the temporary image's resources once it has been drawn.
    image1.flush();
    image1 = null;
  }

  /**
   * Shape-based apply overloads draw nothing for this style.
   */
  public void apply(VisContext context,
                    Graphics2D g2,
                    Shape shape,
                    int index,
                    StyleModifiers m) throws
      StyleNotApplicableException {
  }

  public void apply(VisContext context,
                    Graphics2D g2,
                    Shape shape,
                    int index, String theme,
                    Point2D anchor,
                    ConflictResolver resolver,
                    Field[] columns,
                    StyleModifiers m) throws
      StyleNotApplicableException {
  }

  public void apply(VisContext context,
                    Graphics2D g2,
                    Shape shape,
                    int index, String theme,
                    Point2D anchor,
                    ConflictResolver resolver,
                    Field[] columns,
                    String[] columnValues,
                    StyleModifiers m) throws
      StyleNotApplicableException {
  }

  public void apply(VisContext context,
                    Graphics2D g2,
                    Shape shape,
                    int index, String theme,
                    Point2D anchor,
                    ConflictResolver resolver,
                    Field[] columns,
                    String[] columnNames,
                    oracle.sdovis.style.Style s1,
                    String[] columnValues,
                    String label,
                    StyleModifiers m) throws
      StyleNotApplicableException {
  }

  /**
   * The SVGMap apply overloads add nothing to the SVG output.
   */
  public void apply(VisContext context,
                    SVGMap svgMap,
                    float dx, float dy,
                    StyleModifiers m) throws StyleNotApplicableException {
  }

  public void apply(VisContext context,
                    SVGMap svgMap,
                    Rectangle2D rect, StyleModifiers m) throws
      StyleNotApplicableException {
  }

  public void apply(VisContext context,
                    SVGMap svgMap,
                    Shape shape,
                    int index,
                    String theme,
                    Point2D anchor,
                    ConflictResolver resolver,
                    Field[] columns,
                    StyleModifiers m) throws
      StyleNotApplicableException {
  }

  public void apply(VisContext context,
                    SVGMap svgMap,
                    Shape shape,
                    int index, String theme,
                    Point2D anchor,
                    ConflictResolver resolver,
                    Field[] columns,
                    String[] columnValues,
                    StyleModifiers m) throws
      StyleNotApplicableException {
  }

  /**
   * No SVG text is produced; every applyToSVG overload returns null.
   */
  public String applyToSVG(VisContext context, SVGMap svgMap, Shape labelShape, int labelIndex, Field[] labelField, Rectangle2D labelingBounds, String stylingTheme, Style sphereCG, String text, double scale, boolean flag, String theme, StyleModifiers m) throws StyleNotApplicableException {
    return null;
  }

  public String applyToSVG(VisContext context, SVGMap svgMap, Shape labelShape, int labelIndex, Field[] labelField, Rectangle2D labelingBounds, String stylingTheme, Style sphereCG, String text, double scale, boolean flag, String theme, String[] columnNames, StyleModifiers m) throws StyleNotApplicableException {
    return null;
  }

  public String applyToSVG(VisContext context, SVGMap svgMap, Shape labelShape, int labelIndex, Field[] labelField, Rectangle2D labelingBounds, String stylingTheme, Style sphereCG, String text, double scale, boolean flag, String theme, String[] columnNames, oracle.sdovis.style.Style style, String[] columnValues, String label, StyleModifiers m) throws StyleNotApplicableException {
    return null;
  }
}
