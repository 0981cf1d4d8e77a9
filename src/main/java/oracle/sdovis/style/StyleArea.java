/*
 * Draws polygon features with an area style kept in an AreaStyleModel. The fill is either a solid
 * color or a tiled image pattern, and the outline is either a named line style or a plain stroke.
 * The model is the only serialized state. The decoded pattern, texture paint, bounds and stroke
 * are rebuilt from it by createGraphicsObjects on construction, setModel and deserialization. The
 * named border is looked up only by resolveStyles, and Graphics2D output uses it only after that
 * call succeeds. SVG output uses the model's colors alone, and point requests are rejected.
 */
package oracle.sdovis.style;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.style.AreaStyleModel;
import oracle.mapviewer.share.style.StyleModel;
import oracle.sdovis.SVGMap;
import oracle.sdovis.StyleCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.util.ConflictResolver;
import oracle.sdovis.util.ImageUtils;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

/**
 * A polygon feature's style (brush style).
 */
public class StyleArea implements Style {

  static final long serialVersionUID=252711490847139593L;
  /**
   * Holds every persistent setting; all transient fields below are derived from it or from the
   * style cache.
   */
  AreaStyleModel bean = null;
  /**
   * Bounds of the pattern image with its origin at 0,0; set only when the model carries pattern
   * bytes.
   */
  transient Rectangle2D.Double  mbr = null;
  transient BasicStroke stroke = null;
  transient TexturePaint tp  = null;
  transient BufferedImage bufferedImage = null;
  /**
   * Resolved border line style, cached by resolveStyles. It is not serialized, so after
   * deserialization it is null until resolveStyles runs again.
   */
  transient StyleLine borderLineStyle = null;

  public StyleArea() {
    bean = new AreaStyleModel();
    // Even with an empty model a stroke is built, with the width raised to at least 1.
    createGraphicsObjects();
  }

  public StyleArea(StyleModel model) {
    // do not clone
    setModel(model);
  }

  /**
   * Initializes a StyleArea with an SVG style body (without pattern image) and
   * a raw image byte array.
   * @param SVGStyle A SVG style body
   * @param patternImage A raw pattern image data
   **/
  public StyleArea(String SVGStyle, byte patternImage[]) throws StyleException {
    // The pattern bytes go into the model before parsing, and parsing runs before
    // createGraphicsObjects. This way the texture and the stroke reflect both the image and the
    // parsed border width.
    bean = new AreaStyleModel();
    bean.setFillPatternImage(patternImage);
    parseAreaStyle(SVGStyle);
    createGraphicsObjects();
  }

  /**
   * Clones this object.
   * @return The cloned object
   */
  public Object clone() {
    try {
      // super.clone copies the fields by reference, including borderLineStyle. setModel then
      // installs the cloned model and rebuilds the stroke and pattern objects from it.
      StyleArea sa = (StyleArea) super.clone();
      sa.setModel((StyleModel) bean.clone());
      return sa;
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  /**
   * Gets svg style for this area style
   */
  public String getDefinition() {
    return bean.toXMLString();
  }

  /**
   * Does not throw for bad input. A failed parse or a wrong class attribute only returns early,
   * leaving the model's existing values in place.
   */
  private void parseAreaStyle(String SVGStyle) throws StyleException {
    XMLDOMParser parser = new XMLDOMParser();

    // to parse svg style

    if (!parser.parse(SVGStyle))
      return;

    // A missing class attribute takes the wrong-type branch too.
    if (!bean.getTypeName().equalsIgnoreCase(parser.getAttribute("g", "class"))) {
      System.err.println(
        "[StyleArea] svg error: wrong type of style (expecting AREA)");
      return;
    }

    String lineStyleName = null;

    // Any failure while extracting the line-style name clears the border style name, so the plain
    // stroke is used instead.
    try {
      lineStyleName = parseLineStyleName(parser.getAttribute("g", "style"));
      bean.setBorderStyleName(lineStyleName);
    }
    catch(Exception e) {
      bean.setBorderStyleName(null);
    }

    try {
      // Reparses the same SVG text as a color style to get the stroke color, fill color and width.
      // Its StyleException, for example when there is no style attribute, is swallowed and the
      // model keeps its previous colors.
      StyleColor sc = new StyleColor(SVGStyle);
      bean.setBorderColor(sc.getStrokeColor());
      bean.setFillColor(sc.getFillColor());

      // Widths below 1 are ignored, so the model keeps its current border width.
      if (sc.getStrokeWidth() >= 1.0f)
          bean.setBorderWidth(sc.getStrokeWidth());
    }
    catch(Exception e) {
    }
  }


  /**
   * Create stroke object and pattern object from pattern image byte array
   */
  public void createGraphicsObjects() {

    if (bean.getFillPatternImage() != null) {
      // The image is decoded from the raw bytes. waitForImage blocks until it has loaded so that
      // its width and height are known before the ARGB copy is made.
      final Image image =
                    Toolkit.getDefaultToolkit().createImage(bean.getFillPatternImage());
      // force the image to load now
      ImageUtils.waitForImage(image);
      bufferedImage = ImageUtils.makeBufferedImage(image, BufferedImage.TYPE_INT_ARGB);
      // The anchor rectangle equals the image size at the origin, so the pattern repeats once per
      // image width and height in device space. For example, a 16x16 image tiles every 16 pixels.
      tp = new TexturePaint(bufferedImage, new Rectangle2D.Double(0, 0,
            bufferedImage.getWidth(), bufferedImage.getHeight()));
      mbr = new Rectangle2D.Double(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());

      // Only the buffered copy is kept, so the decoded image is removed from the tracker and
      // flushed.
      ImageUtils.removeImageFromTracker(image);
      image.flush();
    }
    float strokeWeight = bean.getBorderWidth();
    // Clamps thin borders. For example, a model width of 0.5 gives a 1.0 stroke.
    if (strokeWeight < 1.0f) strokeWeight = 1.0f;
    stroke = new BasicStroke(strokeWeight,
                             java.awt.BasicStroke.CAP_BUTT,
                             java.awt.BasicStroke.JOIN_BEVEL);
    return;
  }

  /**
   * Returns the text between "line-style:" and the next semicolon, or up to the end of the string
   * when there is no semicolon. The text is not trimmed. Null or empty input, or a string without
   * the key, gives null.
   */
  private String parseLineStyleName(String style_value) {

    if (style_value == null || style_value.length() == 0)
      return null;

    int index_line_style = style_value.indexOf("line-style:");

    if (index_line_style < 0)
      return null;

    int index_semicolon = style_value.indexOf(";", index_line_style);

    if (index_semicolon < 0)
      index_semicolon = style_value.length();

    if (index_semicolon <= 0) {
      return null;
    }

    // The offset 11 is the length of "line-style:". For example, in "line-style:abc;x" the key is
    // at 0 and the semicolon at 14, giving substring(11, 14) = "abc".
    return style_value.substring(index_line_style + 11, index_semicolon);
  }

  /**
   * Call defaultReadObject method. Create graphics objects.
   **/
  private void readObject(ObjectInputStream is) throws IOException,
                            ClassNotFoundException {
    // The model must be restored first, because createGraphicsObjects reads the pattern bytes and
    // the border width from it.
    is.defaultReadObject();
    createGraphicsObjects();
  }

  public StyleModel getModel() {
    return bean;
  }

  public void setModel(StyleModel model) {

    // Rejects null as well as non-area models. On success the transient graphics objects are
    // rebuilt to match the new model.
    if (!(model instanceof AreaStyleModel)) {
      throw new IllegalArgumentException("Not a valid Area style model");
    }
    this.bean = (AreaStyleModel)model;
    createGraphicsObjects();
  }

  /**
   * Returns true without a lookup when the border is already resolved or no border name is set. It
   * returns false when the name is not found in the cache, and otherwise returns the nested
   * style's own resolution result. Once cached, the border is never looked up again, even if the
   * model's name changes later.
   */
  public boolean resolveStyles(StyleCache styleCache, Hashtable solvedConditions) {

    if (borderLineStyle != null || bean.getBorderStyleName() == null)
      return true;

    borderLineStyle = (StyleLine)Util.getStyle(bean.getBorderStyleName(), styleCache,
                                             solvedConditions);
    if (borderLineStyle == null)
      return false;

    return borderLineStyle.resolveStyles(styleCache, solvedConditions);
  }

  public void apply(VisContext ctx, Graphics2D g, float x, float y, StyleModifiers modifiers) throws
    StyleNotApplicableException {
    throw new StyleNotApplicableException("AREA style cannot be applied to a " +
                                        "point.");
  }

  public void apply(VisContext ctx, Graphics2D g, Rectangle2D rect, StyleModifiers modifiers) throws
                      StyleNotApplicableException {
    // Delegates with a fixed shape type of 3 and no label data.
    this.apply(ctx, g, rect, 3, null, null, null, null, modifiers);
  }

  public void apply(VisContext ctx, Graphics2D g, Shape shape, int shapeType, StyleModifiers modifiers) throws
                      StyleNotApplicableException {
    this.apply(ctx, g, shape, shapeType, null, null, null, null, modifiers);

  }

  /**
   * The fill is painted before the border so that the outline lies on top of it. Style type 2 with
   * no texture, for example when there are no pattern bytes, paints no fill at all.
   */
  public void apply(VisContext ctx, Graphics2D g, Shape shape, int shapeType,
                        String label, Point2D labelLocation,
                        ConflictResolver labelConflictResolver,
                        Field labelFields[], StyleModifiers modifiers)
                        throws
                        StyleNotApplicableException {
    Color fillColor = bean.getFillColor();
    Color borderColor = bean.getBorderColor();

    // 2 = fill pattern, 1 = fill color; with neither the inside is left as it is
    if (bean.getAreaStyleType() == 2 && tp != null) {
      g.setPaint(tp);
      g.fill(shape);
    } else if (bean.getAreaStyleType() == 1) {
      g.setPaint(fillColor);
      g.fill(shape);
    }

    // An unresolved named border only produces a warning, and drawing falls back to the plain
    // stroke below.
    if (bean.getBorderStyleName() != null && borderLineStyle == null)
      System.err.println("Warning: border style not resolved.");

    // Label arguments reach only the named line style; the plain stroke path ignores them.
    if (borderLineStyle != null)
      borderLineStyle.apply(ctx, g, shape, shapeType, label, labelLocation,
                          labelConflictResolver, labelFields, modifiers);
    else if (borderColor != null && stroke != null) {
      g.setColor(borderColor);
      g.setStroke(stroke);
      g.draw(shape);
    }
  }

  public void apply(VisContext ctx, Graphics2D g, Shape shape, int shapeType,
                        String label, Point2D labelLocation,
                        ConflictResolver labelConflictResolver,
                        Field labelFields[], String additionalStyle[], StyleModifiers modifiers)
                        throws
                        StyleNotApplicableException {
    // The extra style strings are ignored.
    apply(ctx, g, shape, shapeType, label, labelLocation, labelConflictResolver, labelFields, modifiers);
  }

  public void apply(VisContext ctx, Graphics2D g, Shape shape, int shapeType,
                    String label, Point2D labelLocation,
                    ConflictResolver labelConflictResolver,
                    Field labelFields[], String labelStyleParameters[], Style secondaryStyle, String
                    secondaryStyleParameters[], String color, StyleModifiers modifiers) throws
    StyleNotApplicableException {
   // The label style, secondary style and color arguments are ignored.
   apply(ctx, g, shape, shapeType, label, labelLocation, labelConflictResolver, labelFields, modifiers);
  }

  public void apply(VisContext ctx, SVGMap svg, float x, float y, StyleModifiers modifiers) throws
                    StyleNotApplicableException {
    throw new StyleNotApplicableException("AREA style cannot be applied to a " +
                                        "point.");
  }

  public void apply(VisContext ctx, SVGMap svg, Rectangle2D rect, StyleModifiers modifiers) throws
                    StyleNotApplicableException {
    Color color = bean.getBorderColor();
    Color fillColor = bean.getFillColor();

    // Nothing is written when the border color is null; a null fill color is passed through to the
    // rectangle.
    if (color != null) {
      svg.drawRectangle(rect.getMinX(),
                      rect.getMinY(),
                      rect.getWidth(),
                      rect.getHeight(), color,
                      fillColor);
    }
  }



  public void apply(VisContext ctx, SVGMap svg, Shape shape, int shapeType,
                    String label, Point2D labelLocation,
                    ConflictResolver labelConflictResolver,
                    Field labelFields[], StyleModifiers modifiers)
   throws
                      StyleNotApplicableException {
    // The label is passed in the class-name position. The location, the resolver and the label
    // fields are dropped, and no rotation is applied.
    this.applyToSVG(null, svg, shape, shapeType, labelFields, null, label, null, null, 0.0, false, null, modifiers);
  }

  public void apply(VisContext ctx, SVGMap svg, Shape shape, int shapeType,
                        String label, Point2D labelLocation,
                        ConflictResolver labelConflictResolver,
                        Field labelFields[], String additionalStyle[], StyleModifiers modifiers)
                        throws
                        StyleNotApplicableException {
    apply(ctx, svg, shape, shapeType, label, labelLocation, labelConflictResolver, labelFields, modifiers);
  }

  public String applyToSVG(VisContext ctx, SVGMap svg, Shape shape, int shapeType, Field[] fields, Rectangle2D mbr, String classNm, Style pointStyle, String rotField, double rotation, boolean absRotation, String id, StyleModifiers modifiers) throws StyleNotApplicableException {
    // The border width is fixed at 1 here, and neither the fill pattern nor the named border style
    // is written to SVG.
    String element =
      svg.drawShape(shape, bean.getBorderColor(), 1f,
                    bean.getFillColor(), classNm, rotField, mbr, rotation,
                    absRotation, id);

    return element;
  }

  public String applyToSVG(VisContext ctx, SVGMap svg, Shape shape, int shapeType, Field[] fields, Rectangle2D mbr, String classNm, Style pointStyle, String rotField, double rotation, boolean absRotation, String id, String additionalStyle[], StyleModifiers modifiers) throws StyleNotApplicableException {
    // The extra style strings are ignored.
    String element = applyToSVG(ctx, svg, shape, shapeType, fields, mbr, classNm, pointStyle,
                       rotField, rotation, absRotation, id, modifiers);
    return element;
  }

  public String applyToSVG(VisContext ctx, SVGMap svg, Shape shape, int shapeType,
                        Field[] fields, Rectangle2D mbr, String classNm,
                        Style pointStyle, String rotField, double rotation,
                        boolean absRotation, String id,
                        String additionalStyle[], Style secondaryStyle,
                        String secondaryStyleParameters[], String color, StyleModifiers modifiers)
                        throws StyleNotApplicableException {
    // The secondary style, its parameters and the color argument are ignored.
    String element = applyToSVG(ctx, svg, shape, shapeType, fields, mbr, classNm, pointStyle,
                       rotField, rotation, absRotation, id, modifiers);
    return element;
  }

  /**
   * Sets the border directly. Because resolveStyles returns early once this is non-null, a style
   * set here is kept as is.
   */
  public void setBorderLineStyle(StyleLine style) {
   this.borderLineStyle = style;
  }

  public StyleLine getBroderLineStyle() {
    return borderLineStyle;
  }

  /**
   * Returns a property value for a given property
   */
  public Object getPropertyValue(String propName){
    // No properties are exposed; every name gives null.
    return null;
  }

  public StyleModifiers convertToPixelSize(oracle.sdovis.VisContext visContext){
    return null;
  }



}
