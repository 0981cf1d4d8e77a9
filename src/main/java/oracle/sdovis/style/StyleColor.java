/*
 * Draws with a plain color style: fill color, stroke color and stroke width kept in a
 * ColorStyleModel. Points become small crosses, rectangles and polygons are filled then outlined,
 * and linear shapes are only stroked. Collections are split into open paths, which are stroked,
 * and closed rings, which are filled and outlined. The transient basicStroke is the only derived
 * state. setStrokeWidth, SVG parsing and readObject rebuild it, while the field initializer gives
 * it width 1. SVG style text must contain a g element with class and style attributes, or
 * construction throws StyleException.
 */
package oracle.sdovis.style;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.style.ColorStyleModel;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.sdovis.SVGMap;
import oracle.sdovis.StyleCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.util.ConflictResolver;
import oracle.sdovis.util.ShapeUtil;
import oracle.sdovis.util.XMLDOMParser;

/**
 * A simple implementation of a Style.
 *
 */
public class StyleColor implements Style {
  static final long serialVersionUID = -7634361956221034855L;
  /**
   * The only serialized state; colors may be null, meaning that part is not drawn.
   */
  ColorStyleModel bean;
  /**
   * A field initializer does not run during deserialization, so readObject has to recreate this
   * stroke.
   */
  transient Stroke basicStroke = new BasicStroke(1, BasicStroke.CAP_BUTT,
                                  BasicStroke.JOIN_BEVEL);

  public StyleColor() {
    bean = new ColorStyleModel();
  }

  public StyleColor(StyleModel model) {
    // The existing stroke is kept, so the model's stroke width is not applied to Graphics2D
    // drawing until setStrokeWidth is called.
    setModel(model);
  }

  /**
   * Initializes a StyleColor with single color.
   * @param color Color with which to initialize
   */
  public StyleColor(Color color) {
    bean = new ColorStyleModel();
    // Only the fill color is set; the stroke color stays as the new model leaves it.
    bean.setFillColor(color);
  }

  /**
   * Initializes a StyleColor with fill color and border color.
   * @param fillColor Color with which to initialize
   * @param strokeColor Color of border
   */
  public StyleColor(Color fillColor, Color strokeColor) {
    bean = new ColorStyleModel();
    bean.setFillColor(fillColor);
    bean.setStrokeColor(strokeColor);
  }

  /**
   * Initializes a StyleColor with SVG style string.
   * @param SVGStyle SVG style string
   */

  public StyleColor(String SVGStyle) throws StyleException {
    bean = new ColorStyleModel();
    // Throws StyleException when the text does not parse or lacks the class or style attribute.
    parseStyleColor(SVGStyle);
  }


  public StyleModel getModel() {
    return bean;
  }
  public void setModel(StyleModel model) {
    if (!(model instanceof ColorStyleModel)) {
      throw new IllegalArgumentException("Not a ColorStyleModel instance.");
    } else
      this.bean = (ColorStyleModel)model;
  }

  /**
   * Returns SVG style string of this style
   * @return SVG style string of this style
   */
  public String getDefinition() {
    return bean.toXMLString();
  }

  private void parseStyleColor(String SVGStyle) throws StyleException {
    if (basicStroke == null)
        basicStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);

    // to parse svg style

    XMLDOMParser parser = new XMLDOMParser();

    if (!parser.parse(SVGStyle)) {
      throw new StyleException("Invalid color style definition.");
    }

    // Only the presence of the class attribute is checked, not its value.
    if (parser.getAttribute("g", "class") == null) {
      throw new StyleException("Invalid color style definition (expecting COLOR).");
    }
    String style_value = parser.getAttribute("g", "style");

    if (style_value == null) {
      throw new StyleException("Invalid color style definition (no color attribute).");
    }
    // Both colors are read from the same style attribute text, keyed on "fill" and "stroke".
    bean.setFillColor(StyleUtils.getColor("fill", style_value));
    bean.setStrokeColor(StyleUtils.getColor("stroke", style_value));
    float width = StyleUtils.getStrokeWidth(style_value);

    // A width of zero or less leaves both the width-1 stroke and the model's width unchanged.
    if (width > 0) {
      basicStroke = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
      bean.setStrokeWidth(width);
    }
  }

  private static StyleColor getDefault() {
    // No fill and a black border.
    return new StyleColor(null, Color.black);
  }

  /**
   * Set width of border
   * @param width border width
   */
  public void setStrokeWidth(float width) {
      // Negative widths are ignored, while zero is accepted. The stroke is rebuilt so that later
      // drawing uses the new width.
      if (width < 0)
          return;
      bean.setStrokeWidth(width);
      basicStroke = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
  }

  /**
   * Gets width of border
   * @return width of border
   */
  public float getStrokeWidth() {
      return bean.getStrokeWidth();
  }

  /**
   * Clones this object.
   * @return clone of this object
   */
  public Object clone() {
    try {
      // super.clone shares basicStroke by reference, which is harmless because BasicStroke cannot
      // be changed. The clone then gets a cloned model through setModel.
      StyleColor fp = (StyleColor)super.clone();
      fp.setModel((StyleModel)bean.clone());
      return fp;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  /**
   * Gets fill color
   * @return the fill color
   */
  public Color getFillColor() {
    return bean.getFillColor();
  }

  /**
   * Sets fill color
   * @param c the new fill color
   */
  public void setFillColor(Color c) {
    bean.setFillColor(c);
  }

  /**
   * Gets the stroke color which is the color of border
   * @return the color value
   */
  public Color getStrokeColor() {
    return bean.getStrokeColor();
  }

  /**
   * Sets the stroke color which is the color of border
   * @param c the new stroke color
   */
  public void setStrokeColor(Color c) {
    bean.setStrokeColor(c);
  }

  public boolean resolveStyles(StyleCache styleCache, Hashtable solvedConditions) {
    // A color style refers to no other named styles, so there is never anything to resolve.
    return true;
  }

  public void apply(VisContext ctx, Graphics2D g, float x, float y, StyleModifiers modifiers) throws StyleNotApplicableException {
    // The fill color is set first and then overwritten by the border color when that exists. So
    // the cross takes the border color if set, else the fill color, else whatever color g already
    // had.
    Color fillColor = bean.getFillColor();
    Color borderColor = bean.getStrokeColor();

    if (fillColor != null)
      g.setColor(fillColor);

    if (borderColor != null)
      g.setColor(borderColor);

    // Draws two 6-pixel diagonals with g's current stroke. For example, at (10, 10) they run from
    // (7, 7) to (13, 13) and from (7, 13) to (13, 7).
    g.drawLine((int) (x - 3), (int) (y - 3), (int) (x + 3), (int) (y + 3));
    g.drawLine((int) (x - 3), (int) (y + 3), (int) (x + 3), (int) (y - 3));
  }

  public void apply(VisContext ctx, Graphics2D g, Rectangle2D rect, StyleModifiers modifiers) throws
                                StyleNotApplicableException  {
    Color fillColor = bean.getFillColor();
    Color borderColor = bean.getStrokeColor();

    // Fill and outline are independent; either is skipped when its color is null, and the outline
    // uses basicStroke.
    if (fillColor != null) {
      g.setPaint(fillColor);
      g.fill(rect);
    }

    if (borderColor != null) {
      g.setStroke(basicStroke);
      g.setPaint(borderColor);
      g.draw(rect);
    }
  }

  public void apply(VisContext ctx, Graphics2D g, Shape shape, int shapeType, StyleModifiers modifiers) throws StyleNotApplicableException {
    Color fillColor = bean.getFillColor();

    // linear shapes and collections without closed rings are only stroked
    if (shapeType == 2 ||
        shapeType == 6 ||
        (shapeType == 4 && ShapeUtil.numCloseSegments(shape)
         == 0)) {
      // For stroked-only shapes the paint follows the same precedence as points: border color if
      // set, else fill color, else g's current paint.
      Color borderColor = bean.getStrokeColor();

      if (fillColor != null)
        g.setPaint(fillColor);

      if (borderColor != null)
        g.setPaint(borderColor);

      g.setStroke(basicStroke);
      g.draw(shape);
    } else if (shapeType == 4) {
        // Type 4 shapes reaching here contain at least one closed ring, so they are split into
        // open and closed parts.
        applyToCollectionWithRing(g, shape);
    }
    else {
      // Any other shape type is filled and outlined as a polygon.
      apply(g, shape);
    }
  }

  public void apply(VisContext ctx, Graphics2D g, Shape shape, int shapeType, String label, Point2D labelLocation,
    ConflictResolver labelConflictResolver, Field[] labelFields, StyleModifiers modifiers)
      throws StyleNotApplicableException {
    // The context is replaced by null, and all label arguments are ignored.
    this.apply(null, g, shape, shapeType, modifiers);
  }

  /**
   * The fill comes before the outline so the border is drawn on top; a null color skips that step.
   */
  protected void apply(Graphics2D g, Shape shape) {
    Color fillColor = bean.getFillColor();
    Color borderColor = bean.getStrokeColor();

    if (fillColor != null) {
      g.setPaint(fillColor);
      g.fill(shape);
    }

    if (borderColor != null) {
      g.setStroke(basicStroke);
      g.setPaint(borderColor);
      g.draw(shape);
    }
  }

  public void apply(VisContext ctx, Graphics2D g, Shape shape, int shapeType, String label, Point2D labelLocation,
                    ConflictResolver labelConflictResolver, Field[] labelFields, String[] additionalStyle, StyleModifiers modifiers) throws StyleNotApplicableException {
    // The extra style strings are ignored.
    apply(null, g, shape, shapeType, label, labelLocation, labelConflictResolver, labelFields, modifiers);
  }

  public void apply(VisContext ctx, Graphics2D g, Shape shape, int shapeType, String label,
                    Point2D labelLocation,
                    ConflictResolver labelConflictResolver, Field[] labelFields,
                    String[] labelStyleParameters, Style secondaryStyle,
                    String[] secondaryStyleParameters, String color, StyleModifiers modifiers) throws StyleNotApplicableException {
    // The secondary style, its parameters and the color argument are ignored.
    apply(null, g, shape, shapeType, label, labelLocation, labelConflictResolver, labelFields, modifiers);
  }

  protected void applyToCollectionWithRing(Graphics2D g, Shape shape) {
    // Rebuilds each subpath, starting a new one at every MOVETO, and classifies a finished subpath
    // by whether it contains a close segment. Open subpaths collect into el1s and closed ones into
    // el2s. For example, M L L followed by M L L Z puts the line into el1s when the second MOVETO
    // arrives and the ring into el2s after the loop.
    PathIterator pi = shape.getPathIterator(null);
    GeneralPath path = null;
    GeneralPath el1s = null;
    GeneralPath el2s = null;
    float[] coords = new float[6];

    while (!pi.isDone()) {
      switch (pi.currentSegment(coords)) {
        case PathIterator.SEG_MOVETO:
          if (path != null) {
            if (ShapeUtil.numCloseSegments(path) == 0) {
              if (el1s == null)
                el1s = new GeneralPath();

              // connect=false keeps each appended subpath separate instead of joining it to the
              // previous one.
              el1s.append(path, false);
            } else {
              if (el2s == null)
                el2s = new GeneralPath();

              el2s.append(path, false);
            }
          }

          path = new GeneralPath();
          path.moveTo(coords[0], coords[1]);
          break;

        case PathIterator.SEG_LINETO:
          path.lineTo(coords[0], coords[1]);
          break;

        case PathIterator.SEG_QUADTO:
          path.quadTo(coords[0], coords[1], coords[2], coords[3]);
          break;

        case PathIterator.SEG_CUBICTO:
          path.curveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
          break;

        case PathIterator.SEG_CLOSE:
          path.closePath();
          break;
      }

      pi.next();
    }

    // The last subpath is never followed by another MOVETO, so it is classified here.
    if (path != null) {
      if (ShapeUtil.numCloseSegments(path) == 0) {
        if (el1s == null)
          el1s = new GeneralPath();

        el1s.append(path, false);
      } else {
        if (el2s == null)
          el2s = new GeneralPath();

        el2s.append(path, false);
      }
    }

    // Open parts are drawn first, then closed rings are filled and outlined over them.
    if (el1s != null)
      applyToCollectionElement(g, el1s, false);

    if (el2s != null)
      applyToCollectionElement(g, el2s, true);
  }

  /**
   * When filled is true this fills and outlines. Otherwise it only strokes, with the border color
   * if set, else the fill color.
   */
  private void applyToCollectionElement(Graphics2D g, GeneralPath path,
                                        boolean filled) {
    Color fillColor = bean.getFillColor();
    Color borderColor = bean.getStrokeColor();

    if (filled)
      apply(g, path);
    else {
      if (fillColor != null)
        g.setPaint(fillColor);

      if (borderColor != null)
        g.setPaint(borderColor);

      g.setStroke(basicStroke);
      g.draw(path);
    }

  }


  public void apply(VisContext ctx, SVGMap svg, float x, float y, StyleModifiers modifiers) throws
                    StyleNotApplicableException {
    // Point symbols have no SVG form for a color style.
    throw new StyleNotApplicableException("svg color point not supported.");
  }

  public void apply(VisContext ctx, SVGMap svg, Rectangle2D rect, StyleModifiers modifiers) {
    svg.drawRectangle(rect.getMinX(), rect.getMinY(),
                      rect.getWidth(), rect.getHeight(),
                      bean.getStrokeColor(), // bordercolor for color style is strokeColor (not fillcolor)
                      bean.getFillColor());
  }


  public void apply(VisContext ctx, SVGMap svg, Shape shape, int shapeType,
                        String label, Point2D labelLocation,
                        ConflictResolver labelConflictResolver,
                        Field labelFields[], StyleModifiers modifiers)
                        throws
                        StyleNotApplicableException {
    // The label is passed in the class-name position. The stroke width comes from the model, and
    // there is no rotation, bounds or id.
    svg.drawShape(shape, bean.getStrokeColor(), bean.getStrokeWidth(),
                  bean.getFillColor(), label, null,
                  null, 0, false, null);
  }

  public void apply(VisContext ctx, SVGMap svg, Shape shape, int shapeType,
                        String label, Point2D labelLocation,
                        ConflictResolver labelConflictResolver,
                        Field labelFields[], String additionalStyle[],
                        StyleModifiers modifiers)
                        throws
                        StyleNotApplicableException {
    apply(null, svg, shape, shapeType, label, labelLocation, labelConflictResolver, labelFields, modifiers);
  }

  public String applyToSVG(VisContext ctx, SVGMap svg, Shape shape, int shapeType, Field[] fields, Rectangle2D mbr, String classNm, Style pointStyle, String rotField, double rotation, boolean absRotation, String id, StyleModifiers modifiers) throws StyleNotApplicableException {
    // Returns the SVG element text produced for the shape, using the model's stroke width and both
    // colors.
    String element =
      svg.drawShape(shape, bean.getStrokeColor(), bean.getStrokeWidth(),
                    bean.getFillColor(), classNm, rotField, mbr, rotation,
                    absRotation, id);
    return element;
  }


  public String applyToSVG(VisContext ctx, SVGMap svg, Shape shape, int shapeType, Field[] fields, Rectangle2D mbr, String classNm, Style pointStyle, String rotField, double rotation, boolean absRotation, String id, String[] additionalStyle, StyleModifiers modifiers) throws StyleNotApplicableException {
    // The extra style strings are ignored, and the context is passed on as null.
    return applyToSVG(null, svg, shape, shapeType, fields, mbr, classNm, pointStyle, rotField, rotation, absRotation, id, modifiers);
  }

  public String applyToSVG(VisContext ctx, SVGMap svg, Shape shape,
                           int shapeType, Field[] fields, Rectangle2D mbr,
                           String classNm, Style pointStyle,
                           String rotField, double rotation,
                           boolean absRotation, String id,
                           String[] additionalStyle, Style secondaryStyle,
                           String[] secondaryStyleParameters, String color, StyleModifiers modifiers)
      throws StyleNotApplicableException {
    // The secondary style, its parameters and the color argument are ignored.
    return applyToSVG(null, svg, shape, shapeType, fields, mbr, classNm, pointStyle, rotField, rotation, absRotation, id, modifiers);
  }

  private void readObject(java.io.ObjectInputStream is) throws IOException,
                            ClassNotFoundException {
    is.defaultReadObject();

    // After defaultReadObject the transient stroke is null, so it is rebuilt from the restored
    // model width.
    if (basicStroke == null)
        basicStroke = new BasicStroke(bean.getStrokeWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
  }

  public Object getPropertyValue(String propName){
    // Only "FILL_COLOR" is recognized, ignoring case. A null name or any other name gives null.
    if (propName == null)
      return null;
    //fill color property
    if (propName.equalsIgnoreCase("FILL_COLOR"))
      return bean.getFillColor();

    return null;
  }


  public StyleModifiers convertToPixelSize(oracle.sdovis.VisContext visContext) {
    return null;
  }

}
