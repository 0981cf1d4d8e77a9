/*
 * Renders and measures map label text from a TextStyleModel bean that holds font, color, halo,
 * background, decoration, wrapping and alignment settings. The bean is filled either directly or
 * by parsing an XML style definition. Every drawing path starts from getStringOutline, which turns
 * a string into a glyph outline Shape: one line, wrapped lines, or lines split at newlines.
 * Callers then place that shape with transforms and paint the background, halo, fill and
 * decoration in that order. TextStyleModifiers override font size and halo width with pixel values
 * from convertToPixelSize. An embedded TrueType font is a placeholder until resolveStyles loads it
 * from the StyleCache.
 */
package oracle.sdovis.style;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.Bidi;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.LabelingHints;
import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.style.TextStyleModel;
import oracle.mapviewer.share.style.TruetypeFont;
import oracle.mapviewer.share.util.LogFactory;
import oracle.lbs.mapcommon.SphereCG;
import oracle.sdovis.SRS;
import oracle.sdovis.SVGMap;
import oracle.sdovis.StyleCache;
import oracle.sdovis.TextPlacementInfo;
import oracle.sdovis.VisContext;
import oracle.sdovis.util.ConflictResolver;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Node;

/**
 * A class that describes a text style.
 */
public class StyleText implements Style, StyleLabeler
{
  /**
   * Fixed serialization id; the bean and visualWidthOfA are serialized, while transient fields
   * come back with default values after readObject.
   */
  static final long serialVersionUID = 6356666330058786798L;

  /**
   * Shared logger for warnings raised while building outlines and parsing style definitions.
   */
  private static Logger log =
    LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /////////////////////////////////////////////////////////////////////////
  //                         INSTANCE VARIABLES
  /////////////////////////////////////////////////////////////////////////

  private static FontRenderContext frc = new FontRenderContext(null, true, false);

  /**
   * Scratch transform reused by drawString and apply(Graphics2D, Rectangle2D, ...); each use
   * resets it with setToRotation or setToTranslation first, and clone leaves the copy sharing this
   * same instance.
   */
  transient AffineTransform at = new AffineTransform();

  /**
   * font properties such as font-family, font-size, font-weight and font-style.
   */
  transient Properties fontProperties;

  /**
   * text style model instance, which stores model data of text style. 
   */
  TextStyleModel bean;

  /**
   * the visual width of 'A' character.
   */
  double   visualWidthOfA = 0;

  /**
   * Halo stroke cached for calls without modifiers; initFloatingStroke builds it once from the
   * bean's halo width, so later changes to that width are not picked up by the cached stroke.
   */
  transient BasicStroke floatingStroke = null;
  
  /**
   * Embedded TrueType font last resolved from the StyleCache; resolveStyles compares its name with
   * the bean's embedded font name to skip repeated lookups, and keeps it null when no embedded
   * font is used or loading failed.
   */
  private TruetypeFont ttFont = null;

  /////////////////////////////////////////////////////////////////////////
  //                          CONSTRUCTORS
  /////////////////////////////////////////////////////////////////////////

  /**
   * Create empty text style.
   */
  public StyleText()
  {
    // Starts from a default model; visualWidthOfA stays 0, so getCoarseVisualLength returns 0
    // until updateVisualWidthOfA or parsing measures it.
    this.bean = new TextStyleModel();
  }

  /**
   * constructor with specified StyleModel instance.
   * @param bean instance of text style model.
   */
  public StyleText(StyleModel bean)
  {
    // Throws IllegalArgumentException unless the model is a TextStyleModel; unlike the font
    // constructors, visualWidthOfA is not measured here.
    setModel(bean);
  }

  /**
   * Create a default StyleText instance with default font and color for
   * rendering all text features.
   *
   * @param font Font of the text to be rendered
   * @param color Color of the text to be rendered
   * @param haloWidth width of text halo (without unit)
   */
  public StyleText(Font font, Color color, float haloWidth)
  {
    this(font, color);
    // The halo width is set after measuring 'A' in the two-argument constructor, which is fine
    // because outlines and their bounds never include the halo.
    bean.setHaloWidth(haloWidth);
  }

  /**
   * Create a default StyleText instance from SVG style definition, read in
   * text style definition.
   *
   * @param definition SVG text style definition
   */
  public StyleText(String definition) throws StyleException
  {
    this.bean = new TextStyleModel();
    
    // Parsing fills the fresh bean in place; a false result (unparsable XML, a class other than
    // text, or no style attribute) rejects the whole definition.
    if(!parseTextStyle(definition))
      throw new StyleException("Invalid text style definition.");
  }

  /**
   * Create a default StyleText instance with default font and color for
   * rendering all text features.
   *
   * @param font Font of the text to be rendered
   * @param color Color of the text to be rendered
   */
  public StyleText(Font font, Color color)
  {
    // data initialization
    this.bean = new TextStyleModel();
    bean.setFont(font);
    bean.setColor(color);
    
    // Measures 'A' with the given font for coarse length estimates; a null font or a failed
    // outline leaves visualWidthOfA at 0.
    Rectangle2D r2d = getVisualBounds("A", null);

    if(r2d != null)
      this.visualWidthOfA = r2d.getWidth();
  }

  /**
   * Re-measures 'A' at the modifiers' effective size; returns false and keeps the old width when
   * no bounds come back, for example with no font or an effective size below 1 pixel.
   */
  public boolean updateVisualWidthOfA(TextStyleModifiers modifiers)
  {
    Rectangle2D r2d = getVisualBounds("A", modifiers);

    if(r2d != null) {
      this.visualWidthOfA = r2d.getWidth();
      
      return true;
    }
    else
      return false;
  }

  /////////////////////////////////////////////////////////////////////////
  //                         new methods
  /////////////////////////////////////////////////////////////////////////

  /**
   * Get StyleModel instance associated with this text style.
   * @return text style model instance.
   */
  public StyleModel getModel()
  {
    return this.bean;
  }

  /**
   * Update text style model bean data.
   * @param model text style model bean.
   */
  public void setModel(StyleModel model)
  {
    // Any other model type is rejected up front because every method here reads text-specific
    // settings from the bean.
    if(!(model instanceof TextStyleModel))
      throw new IllegalArgumentException("Not a TextStyleModel instance.");

    this.bean = (TextStyleModel)model;
  }

  /**
   * Get Text Style definition in the form of SVG n-tuple.
   * @return An SVG style string
   */
  public String getDefinition()
  {
    // The definition is regenerated from the bean's current state, so it reflects later setter
    // calls rather than the text originally parsed.
    return this.bean.toXMLString();
  }

  /**
   * Retrieve the font information from this style switches.
   *
   * @return font information for this text style.
   */
  public Font getFont()
  {
    return bean.getFont();
  }

  /**
   * Retrieve the text color information from this style switches.
   *
   * @return text color information of this style.
   */
  public Color getColor()
  {
    return bean.getColor();
  }

  /**
   * Set the font properties such as font-family, font-size, etc.
   * @param p font properties
   */
  public void setFontProperties( Properties p )
  {
    this.fontProperties = p;
    // createFont also writes the fill color and font size into the bean, so these properties drive
    // color and size as well as the Font itself.
    this.bean.setFont(createFont(p));
  }
  
  /**
   * Get the font properties such as font-family, font-size, etc.
   * @return font properties
   */
  public Properties getFontProperties()
  {
    return this.fontProperties;
  }

  /**
   * Create a deep copy of this instance.
   *
   * @return a deep copy of this instance.
   */
  public Object clone()
  {
    // super.clone copies fields shallowly, so fontProperties, the cached stroke, ttFont and the
    // scratch transform stay shared; only the model is cloned, so the two styles' settings can be
    // edited independently.
    try {
      // perform a field-by-field copy.
      StyleText new_ts = (StyleText) super.clone();
      // clone bean object
      new_ts.setModel((StyleModel)this.bean.clone());

      return new_ts;
    } catch (CloneNotSupportedException e) {
      // should never happen.
      throw new InternalError(e.toString());
    }
  }

  /**
   * Calculates the approximate visual length of the given string using
   * the current font metrics. The string is considered to be in the device
   * coordinate system and so the value returned by this method would not be
   * a perfectly accurate value. This method is typically called with short
   * strings in order to perform a coarse-grained layout. Further refinement
   * using the getVisualBounds method is much more accurate especially in the
   * case of multi-byte or vector font usage.
   *
   * @param txt String value of which visual length is to be calculated
   *
   * @return approximate visual length in the device coordinate system
   */
  public double getCoarseVisualLength(String txt)
  {
    // The estimate only makes sense for pixel-sized fonts, since visualWidthOfA is measured in
    // pixels; any other unit yields 0.
    if(!this.bean.getFontSize().isPixelUnit())
      return 0.0;

    // Every character counts as one 'A': with visualWidthOfA 8, "Main" gives 4 * 8 = 32 pixels.
    // Wide, narrow or multi-byte glyphs make this rough, and an unmeasured width gives 0.
    return visualWidthOfA>0 ? txt.length()*visualWidthOfA : 0.0;
  }

  /**
   * Retrieve the visual bounds of the given string using current font metrics.
   * The string is considered to be in the device coordinate system and the 
   * value returned from this method will be accurate especially in case of
   * the multi-byte encoding systems or when vector fonts are used.
   * 
   * @param text String value of which visual bounds are to be retrieved
   * @param modifiers TextStyleModifiers instance
   * 
   * @return Bounding rectangle in the device coordinate system.
   */
  public Rectangle2D getVisualBounds(String text, StyleModifiers modifiers)
  {
    Rectangle2D valbounds = null;

    //at this point 'bean' style switches should already stored
    if((bean.getFont()==null) ||
       (frc==null)) {
      // A missing font ends the measurement with null; the message goes to standard error rather
      // than to the logger.
      System.err.println("no font specified.");
      return valbounds;
    }

    if(text == null)
      return valbounds;

    // Bounds come from the same outline used for drawing, so wrapping, newlines, letter spacing
    // and the modifier font size all count.
    Shape shape = getStringOutline(text, bean, modifiers);
    if (shape==null) 
      return null;
     
    // getBounds rounds outward to whole pixels, so the result always encloses the exact outline.
    valbounds = shape.getBounds();

    return valbounds;
  }

  public static Shape getStringOutline(String text, TextStyleModel bean, StyleModifiers modifiers)
  {
    // nothing to outline if the effective font size is below one pixel
    if ((modifiers!=null)&&(modifiers instanceof TextStyleModifiers)) {
      TextStyleModifiers tmod = (TextStyleModifiers)modifiers;
      int effTextSize = tmod.getFontSize();
      // A modifier size under 1 pixel, such as a metric size that converts to 0, means nothing is
      // visible; null is returned and every caller then skips drawing.
      if (effTextSize<1) {
        return null;
      }
    }

    // The single-line path is taken only when auto-wrap is off and either newlines are ignored or
    // the text contains none; all other cases go through line splitting and LineBreakMeasurer.
    if (bean.isAutoTextWrap()==false) {
      if ((bean.isHonorNewline()==false) || (hasLF(text)==false)) {
        return getSimpleStringOutline(text, bean, modifiers);
      }
    }
    
    return getStringOutline2(text, bean, modifiers);
  }

  protected static Shape getStringOutline2(String text, TextStyleModel bean, StyleModifiers modifiers) 
  {
    // With honor-newline off this yields the whole text as one token, which is then wrapped as a
    // single paragraph.
    String[] tokens = breakAtLF(text, bean);

    GeneralPath line = new GeneralPath();
    AffineTransform at;

    // One-element array used as an out parameter: getWrappedOutline writes into it the total
    // height of the lines it laid out.
    float height[] = new float[1];
    Shape lineShape;
    float heightSoFar = (float) 0.0;
    for (int i=0;i<tokens.length;i++) {
      lineShape = getWrappedOutline(tokens[i], bean, height, modifiers);
      // Empty tokens add neither a shape nor any height, so "a\n\nb" stacks b directly under a
      // with no blank line between.
      if (lineShape==null) {
        // empty line, nothing to append
      }
      else {
        // Each block is laid out from y=0, so later blocks are shifted down by the summed heights
        // of the blocks above; with heights 15 and 30, the third block moves down 45.
        if (i>0) {
          // offset the shape and continue
          at = AffineTransform.getTranslateInstance(0.0, heightSoFar);
          lineShape = at.createTransformedShape(lineShape);
        }

        // append with connect=false keeps every glyph contour a separate subpath instead of
        // joining lines together.
        line.append(lineShape, false);
        heightSoFar += height[0];
      }
    }
    
    return line;
  }

  /**
   * Lays out one newline-free paragraph as lines no wider than the wrapping width, stacked
   * downward with the first baseline at y=0; the total advance is written to height[0].
   */
  protected static Shape getWrappedOutline(String labelText, TextStyleModel bean, float[] height, StyleModifiers modifiers)
  {
    if ((labelText==null) || (labelText.length()==0)) {
      return null;
    }
    
    
    Font font = bean.getFont();
    if (bean.getFont() != null && modifiers != null
        && (modifiers instanceof TextStyleModifiers)) {
      TextStyleModifiers symods = (TextStyleModifiers) modifiers;
      // The modifier font size overrides the model size, as in every outline and drawing path in
      // this class.
      font = bean.deriveFont(symods.getFontSize());
    }

    
    AttributedString s = new AttributedString(labelText);
    s.addAttribute(TextAttribute.FONT, font, 0, labelText.length());

    // 25000 acts as an unlimited width when auto-wrap is off, so in practice the measurer keeps
    // the paragraph on one line.
    float wrappingWidth = 25000;
    // measurer breaks labelText into lines that fit the specified wrapping width
    if (bean.isAutoTextWrap()) {
      wrappingWidth = bean.getWrappingWidth();
    }
    
    AttributedCharacterIterator paragraph = s.getIterator();
    // The shared render context has an identity transform, so all measurements are in pixels at
    // the font's own size.
    LineBreakMeasurer measurer = new LineBreakMeasurer(paragraph, frc);

    int x = 0;
    int increment1 = x; 

    GeneralPath wholeLayout = new GeneralPath();
    while (measurer.getPosition()<labelText.length()) {

      // nextLayout returns the longest run that fits wrappingWidth; a word wider than the limit is
      // split, so every pass makes progress and the loop ends.
      TextLayout layout = measurer.nextLayout(wrappingWidth);

      Shape thisLineShape = layout.getOutline(AffineTransform.getTranslateInstance(x,increment1)); 

      // handle horizontal alignment
      Object halign = 
        bean.getLabelingHint(LabelingHints.KEY_MULTILINE_TEXT_ALIGN);
      // Hints are compared by identity, so they must be the shared LabelingHints constants.
      // Centering moves each line's center to wrappingWidth/2: with a width of 200 and a line
      // centered at 60, the line shifts by 40.
      if (LabelingHints.VALUE_MULTILINE_TEXT_ALIGN_CENTER==halign) {
        double thisLeft = thisLineShape.getBounds2D().getCenterX();

        thisLineShape = (AffineTransform.getTranslateInstance(wrappingWidth/2f-thisLeft,0.0)).createTransformedShape(thisLineShape);
      }
      else if (LabelingHints.VALUE_MULTILINE_TEXT_ALIGN_RIGHT==halign) {
        // Right alignment moves each line's right edge to wrappingWidth: with a width of 200 and
        // maxX 150, the line shifts by 50. Left and unset alignment leave lines starting at x=0.
        double thisLeft = thisLineShape.getBounds2D().getMaxX();

        thisLineShape = (AffineTransform.getTranslateInstance(wrappingWidth-thisLeft,0.0)).createTransformedShape(thisLineShape);
      }
      else {
        // nothing to do
      }

      wholeLayout.append(thisLineShape, false);

      // move cursor to next line
      increment1 += layout.getAscent();

      
      // The line pitch is ascent plus descent plus either the font leading or, when positive, the
      // configured multiline spacing; ascent 11, descent 3 and spacing 4 give 18 pixels between
      // baselines.
      if (bean.getMultilineSpacing()<=0) {
        increment1 += layout.getDescent() + layout.getLeading();             
      }
      else {
        increment1 += layout.getDescent() + bean.getMultilineSpacing(); 
      }
    }

    // increment1 is an int, so each compound addition truncates the fractional ascent, descent and
    // spacing; the reported height is that truncated sum.
    height[0] = increment1;

    return wholeLayout;
  }

  /**
   * Only '\n' counts as a line break; a lone '\r' does not trigger multi-line layout.
   */
  protected static boolean hasLF(String s) 
  {
    if (s==null) {
      return false;
    }

    char[] sC = s.toCharArray();
    if (sC==null) {
      return false;
    }

    for (int i=0;i<sC.length;i++) {
      if (sC[i]=='\n') {
        return true;
      }
    }

    return false;
  }

  /**
   * Splits at every '\n' into one more piece than there are newlines, so "a\nb\n" gives "a", "b"
   * and "". Returns the text as a single token when newlines are not honored.
   */
  protected static String[] breakAtLF(String s, TextStyleModel bean)
  {
    if (bean.isHonorNewline()==false) {
      String[] tokens = new String[1];
      tokens[0] = s;
      return tokens;
    }

    char[] sC = s.toCharArray();

    // A first pass counts the newlines so the array has exactly one slot per resulting line.
    int tokenCount = 0;
    for (int i=0;i<sC.length;i++) {
      if (sC[i]=='\n') {
        tokenCount+=1;
      }
    }

    String[] tokens = new String[tokenCount+1];
    int start = 0;
    int tokenNum = 0;
    for (int i=0;i<sC.length;i++) {
      if (sC[i]=='\n') {
        tokens[tokenNum++] = s.substring(start, i);
        start=i+1;
      }
    }

    // last token
    tokens[tokenNum] = s.substring(start);

    return tokens;
  }

  /**
   * Builds a single-line outline whose origin is the baseline start; returns null for null or
   * empty text.
   */
  protected static Shape getSimpleStringOutline(String text, TextStyleModel bean, StyleModifiers modifiers) 
  {    
    Shape valshape = null;

    // -- outline
    if ((text==null) || (text.length()==0)) {
      return null;
    }

    GlyphVector gv = null;
    Font font = bean.getFont();

    if (bean.getFont() != null && modifiers != null
        && (modifiers instanceof TextStyleModifiers)) {
      TextStyleModifiers symods = (TextStyleModifiers) modifiers;
      font = bean.deriveFont(symods.getFontSize());
    }

    try {
      char[] chars = text.toCharArray();
      
      // Right-to-left or mixed-direction text goes through TextLayout, which reorders the glyphs;
      // letter spacing is applied only on the glyph-vector path below.
      if (Bidi.requiresBidi(chars, 0, chars.length)) {
        TextLayout tl = new TextLayout(text, 
                                       (font==null)? TextStyleModel.getDefaultFont():font, 
                                       frc);
        valshape = tl.getOutline(null);
      }
      else {
        if (font==null) {
          // Without a font in the model, the model's default font is used instead of failing.
          gv = TextStyleModel.getDefaultFont().createGlyphVector(frc, text);
        }
        else {          
          gv = font.createGlyphVector(frc, text);
        }
        
        // Spacing is a percentage of the average glyph width; applySpacing ignores values of 5 or
        // less.
        if (bean.getLetterSpacing()>0.0f) {
          gv = applySpacing(gv, bean.getLetterSpacing());
        }
        
        valshape =  gv.getOutline();
      }
    }
    catch(Exception e) {
      // Any layout failure is logged and treated as having no outline, so callers draw nothing for
      // this text.
      log.log(Level.WARNING, e.getMessage(), e);
      return null;
    }

    return valshape;
  }

  public static Shape getLayout(Graphics2D g,
                               String text,
                               float x, 
                               float y,
                               Object halign,
                               double rotation_angle,
                               int offset,
                               TextStyleModel bean,
                               StyleModifiers modifiers)
  { 
    // Hints compare by identity; anything other than the three point constants, null included,
    // falls back to START.
    if ( (halign!=LabelingHints.VALUE_OPOINT_HALIGN_START) &&
         (halign!=LabelingHints.VALUE_OPOINT_HALIGN_CENTER) &&
         (halign!=LabelingHints.VALUE_OPOINT_HALIGN_END))
      halign = LabelingHints.VALUE_OPOINT_HALIGN_START;

    Shape stroutline = getStringOutline(text, bean, modifiers);
    if (stroutline==null) {
      return null;
    }

    // Calculate bounding box
    Rectangle2D r2d = stroutline.getBounds2D();

    double width  = r2d.getWidth();

    // xoff and yoff move the outline's center onto (x, y); the alignment step below then shifts it
    // along the text direction.
    double xoff = x-r2d.getCenterX();
    double yoff = y-r2d.getCenterY();

    //
    // Render the string at the given location
    //
    AffineTransform at = new AffineTransform();
    // The rotation about (x, y) is set first and the translation is concatenated after it, so the
    // outline is placed in unrotated coordinates and the placed label then turns around the
    // anchor.
    if (rotation_angle != 0)
      at.setToRotation(rotation_angle, x, y);

    // - handle horizontal alignment
    if (halign==LabelingHints.VALUE_OPOINT_HALIGN_START) {
      // START puts the left edge at x+offset: with x=100, bounds centered at 40 and a width of 80,
      // xoff is 60 and the shift is 60+40+offset, moving minX 0 to 100+offset.
      at.translate(xoff+width/2+offset, yoff);
    }
    else if (halign==LabelingHints.VALUE_OPOINT_HALIGN_CENTER) {
      // CENTER keeps the label centered on x and applies the offset vertically instead, pushing
      // the label down by that many pixels.
      at.translate(xoff, yoff+offset);
    }
    else {
      // END mirrors START and puts the right edge at x-offset.
      at.translate(xoff-width/2-offset, yoff);
    }

    return at.createTransformedShape(stroutline);
  }

  /**
   * Draw a string at the given location using the current style switches.
   *
   * @param g Graphics2D to which this text must be rendered
   * @param txt String value to render
   * @param modifiers style modifications
   */
  private void _drawString(Graphics2D g, float x, float y, String txt, StyleModifiers modifiers)
  {
    // Draws at (x, y) by translating the graphics, so the outline's origin (the baseline start)
    // lands on the point; the translation and hints are undone in finally even if drawing throws.
    Shape shape = getStringOutline(txt, bean, modifiers);    
    if (shape==null) {
      return;
    }
    
    g.translate(x,y);
    Stroke oldStroke = g.getStroke();

    Rectangle2D shapeRect = shape.getBounds2D();

    // The caller's antialiasing and fractional-metrics hints are saved here so the Graphics2D is
    // left as it was found.
    Object oldAA = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    Object oldFM = g.getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS);
    try {
      g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      // render background if necessary
      fillTextBackground(g, shapeRect, null, modifiers);

      // render halo if necessary
      if (bean.haloEnabled()) {
        // Layers are painted back to front as background, halo, fill, decoration. The halo stroke
        // is centered on the glyph edges, so the fill drawn afterwards covers its inner half and
        // leaves a ring around the letters.
        applyHalo(g, shape, modifiers);
      }

      // render the text
      g.setPaint(bean.getColor());
      // The fill also leaves the paint set to the text color, which the decoration line drawn next
      // relies on.
      g.fill(shape);

      // render decoration if necessary
      drawTextDecoration(g, shapeRect, null, modifiers);
    } finally {
      g.translate(-x,-y);
      g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, oldFM);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAA);
    }
  }

  /**
   * Strokes the outline with the halo width and halo color, then restores the old stroke; the
   * paint stays the halo color, so callers set their own paint afterwards.
   */
  public void applyHalo(Graphics2D g, Shape s, StyleModifiers modifiers)
  {
    // do not draw halo if float-width < 1.5 pixel
    if(modifiers!=null && (modifiers instanceof TextStyleModifiers)) {
      // Modifier widths below 1.5 pixels are skipped as too thin to show; without modifiers the
      // model width is used without this check.
      if(((TextStyleModifiers)modifiers).getHaloWidth()<1.5f)
        return;
    }

    // With modifiers a fresh stroke is built on every call; without them the cached floating
    // stroke is reused.
    Stroke stroke = initFloatingStroke(modifiers);
    Stroke oldStroke = g.getStroke();

    g.setStroke(stroke);
    g.setPaint(bean.getHaloColor());

    g.draw(s);

    g.setStroke(oldStroke);
  }

  /**
   * Set the text style switches from a given SVG style string.
   *
   * @param txtstyledef SVG style defintion for this text for which the style
   * switches must be set.
   */
  private boolean parseTextStyle(String txtstyledef)
  {
    // Fills the bean from an XML definition whose g element carries the attributes; returns false
    // for unparsable XML, a class other than text, or a missing style attribute.
    XMLDOMParser  parser = new XMLDOMParser();
    String        value;

    if(!parser.parse(txtstyledef)) {
      return false;
    }

    // The class check ignores case, so "text" and "Text" both pass.
    value = parser.getAttribute("g", "class");
    if(value==null ||
      (value!=null&&!value.toUpperCase().equals("TEXT"))) {
      return false;
    }

    value = parser.getAttribute("g", "float-width");
    if(value!=null && value.length()>0) {
      // float-width is the halo width with an optional unit; an unparsable value stores -1 with no
      // unit.
      SizeDefinition sizeDef = SizeDefinition.parse(value);
      if(sizeDef!=null) {
        bean.setHaloWidth((float)sizeDef.getValue());
        bean.setHaloWidthUnit(sizeDef.getUnit());
      }
      else {
        bean.setHaloWidth(-1);
        bean.setHaloWidthUnit(null);
      }
    }
    
    value = parser.getAttribute("g", "float-color");
    if ((value!=null) && (value.length()>0)) {
      try {
        // The color parser expects a name:value pair, so the bare attribute value is prefixed with
        // its name.
        this.bean.setHaloColor(StyleUtils.getColor("float-color", "float-color:"+value));
        
        String strVal = parser.getAttribute("g", "float-color-opacity");
        if ((strVal!=null)&&(strVal.trim().length()>0)) {
          // The opacity is an integer alpha (0 to 255) that replaces the color's alpha; a
          // non-integer or out-of-range value is caught and logged, and the halo color stays as
          // set above.
          int opacity = Integer.parseInt(strVal.trim());
          Color haloColorCopy = this.bean.getHaloColor();
          if (haloColorCopy!=null) {
            // replace with alpha
            this.bean.setHaloColor(new Color(haloColorCopy.getRed(), 
                                             haloColorCopy.getGreen(),
                                             haloColorCopy.getBlue(),
                                             opacity));
          }
        }
      }
      catch (Exception exp) {
        log.warning("error parsing float-color attr.");
      }
    }
    
    // Sticky and the embedded font name are reset first, so a definition without those attributes
    // clears any earlier values.
    this.bean.setSticky(false);
    value = parser.getAttribute("g", "sticky");
    if ((value!=null)&&(value.length()>0)) {
      this.bean.setSticky("true".equalsIgnoreCase(value));
    }
    
    this.bean.setEmbeddedTTFont(null);
    
    String embeddedTtf = parser.getAttribute("g", "embedded-ttf");
    if ((embeddedTtf!=null)&&(embeddedTtf.length()>0)) {
      // Only a case-insensitive "true" enables the embedded font; every other value, or none,
      // becomes "false".
      if (!"true".equalsIgnoreCase(embeddedTtf)) {
        embeddedTtf = "false";
      }
    }
    else {
      embeddedTtf = "false";
    }

    value = parser.getAttribute("g", "auto-wrap");
    if ((value!=null)&&(value.length()>0)) {
      this.bean.setAutoTextWrap("true".equalsIgnoreCase(value));
      // wrapping-width is read only when auto-wrap is present and is truncated to whole pixels, so
      // 120.9 becomes 120.
      value = parser.getAttribute("g", "wrapping-width");
      if ((value!=null)&&(value.length()>0)) {
        this.bean.setWrappingWidth((int)(Double.parseDouble(value)));
      }
    }

    value = parser.getAttribute("g", "honor-newline");
    if ((value!=null)&&(value.length()>0)) {
      this.bean.setHonorNewline("true".equalsIgnoreCase(value));
    }

    value = parser.getAttribute("g", "letter-spacing");
    if ((value!=null)&&(value.length()>0)) {
      try {
        // A bad number here is logged and ignored, leaving the previous letter spacing in place.
        this.bean.setLetterSpacing(Float.parseFloat(value));
      }
      catch (Exception exp) {
        log.warning("invalid letter-spacing value.");
      }
    }

    value = parser.getAttribute("g", "multiline-spacing");
    if ((value!=null)&&(value.length()>0)) {
      try {
        this.bean.setMultilineSpacing(Float.parseFloat(value));
      }
      catch (Exception exp) {
        log.warning("invalid multiline-spacing value.");
      }
    }

    // Extract all font related information
    value = parser.getAttribute("g", "style");
    // The font settings live inside the style attribute as name:value pairs; without it the
    // definition is rejected, although the attributes read above are already on the bean.
    if(value == null)
      return false;

    String fontFamily  = StyleUtils.getNamedString(value, "font-family");
    String fontSize    = StyleUtils.getNamedString(value, "font-size");
    String minfontSizeStr   = StyleUtils.getNamedString(value, "min-font-size");
    String fontWeight  = StyleUtils.getNamedString(value, "font-weight");
    String fontStyle   = StyleUtils.getNamedString(value, "font-style");
    String fontStyling = StyleUtils.getNamedString(value, "fill");
    String txtbkgrnd = StyleUtils.getNamedString(value, "background");
    String txtAlign = StyleUtils.getNamedString(value, "text-align");
    // For multi-line alignment, left and right map to their own hints and any other non-empty
    // value centers.
    if ((txtAlign!=null)&&(txtAlign.length()>0)) {
      if ("left".equalsIgnoreCase(txtAlign)) {
        this.bean.setLabelingHint(LabelingHints.KEY_MULTILINE_TEXT_ALIGN, LabelingHints.VALUE_MULTILINE_TEXT_ALIGN_LEFT);
      }
      else if ("right".equalsIgnoreCase(txtAlign)) {
        this.bean.setLabelingHint(LabelingHints.KEY_MULTILINE_TEXT_ALIGN, LabelingHints.VALUE_MULTILINE_TEXT_ALIGN_RIGHT);
      }
      else {
        this.bean.setLabelingHint(LabelingHints.KEY_MULTILINE_TEXT_ALIGN, LabelingHints.VALUE_MULTILINE_TEXT_ALIGN_CENTER);
      }
    }

    String txtDecoration = StyleUtils.getNamedString(value, "text-decoration");
    if ((txtDecoration!=null)&&(txtDecoration.length()>0)) {
      this.bean.setTextDecoration(txtDecoration);
    }

    // Missing entries are stored as empty strings, which createFont treats as absent when the
    // properties are fed back in.
    this.fontProperties = new Properties();
    this.fontProperties.put("font-family", fontFamily!=null? fontFamily:"");
    this.fontProperties.put("font-size", fontSize!=null? fontSize:"");
    this.fontProperties.put("font-weight", fontWeight!=null? fontWeight:"");
    this.fontProperties.put("font-style", fontStyle!=null? fontStyle:"");
    this.fontProperties.put("font-fill", fontStyling!=null? fontStyling:"");

    if (fontStyling!=null) {
      // fill is parsed from the whole style string with its name, not from the value extracted
      // above.
      this.bean.setColor(StyleUtils.getColor("fill", value));
    }

    if (txtbkgrnd!=null) {
      this.bean.setBackground(StyleUtils.getColor("background", value));
    }
 
    int style       = Font.PLAIN;

    // Italic and bold combine: both give ITALIC|BOLD, bold alone gives BOLD, and neither gives
    // PLAIN.
    if(fontStyle!=null && 
       fontStyle.toUpperCase().equals("ITALIC")) style = Font.ITALIC;
    if(fontWeight!=null && 
       fontWeight.toUpperCase().equals("BOLD")) {
      if(style==Font.ITALIC) style |= Font.BOLD;
      else style = Font.BOLD;
    }

    int       size    = 12;
    if(fontSize!=null) {
      SizeDefinition sizeDef = SizeDefinition.parse(fontSize);
      if(sizeDef!=null) {
        // The AWT font gets the size truncated to an int (12.7 becomes 12), while the bean keeps
        // the exact value and unit; an unparsable size falls back to 12 with no unit.
        size = (int)sizeDef.getValue();
        bean.setFontSize((float) sizeDef.getValue(), sizeDef.getUnit());
      }
      else
        bean.setFontSize(12, null);
      
      // min-font-size is read only together with font-size and kept only when it is positive.
      if (minfontSizeStr!=null) {
        float minFnSize = Float.parseFloat(minfontSizeStr);
        if (minFnSize>0.0f) {
          bean.setMinFontSize(minFnSize);
        }
      }
    }
    
    // Without embedding, the family comes from the style. With embedding, the default family holds
    // the style and size until resolveStyles loads the named font from the StyleCache.
    if ("false".equalsIgnoreCase(embeddedTtf)) {
      bean.setFont(new Font(fontFamily, style, size));
    }
    else {
      // use the default font until the embedded font is resolved
      bean.setFont(new Font(TextStyleModel.getDefaultFont().getFamily(), style, size));
      
      bean.setEmbeddedTTFont(fontFamily);         
    }

    // oracle opoint style
    Node opoint = parser.getElementNode("opoint");
    // For point-label alignment, a missing halign defaults to center and a missing valign to
    // middle, and unknown words fall back to the same defaults.
    if (opoint!=null) {
      String halign = XMLDOMParser.getAttribute(opoint, "halign");
      String valign = XMLDOMParser.getAttribute(opoint, "valign");
      if ((halign==null) || (halign.length()==0)) {
        halign = "center";
      }
      if ((valign==null) || (valign.length()==0)) {
        valign = "middle";
      }

      halign = halign.toLowerCase();
      valign = valign.toLowerCase();
      Object alignHor = null;
      Object alignVer = null;

      if ("center".equals(halign)) {
        alignHor = LabelingHints.VALUE_OPOINT_HALIGN_CENTER;
      }
      else if ("start".equals(halign)) {
        alignHor = LabelingHints.VALUE_OPOINT_HALIGN_START;
      }
      else if ("end".equals(halign)) {
        alignHor = LabelingHints.VALUE_OPOINT_HALIGN_END;
      }
      else {
        alignHor = LabelingHints.VALUE_OPOINT_HALIGN_CENTER;
      }
      
      if ("middle".equals(valign)) {
        alignVer = LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE;
      }
      else if ("top".equals(valign)) {
        alignVer = LabelingHints.VALUE_OPOINT_VALIGN_TOP;
      }
      else if ("bottom".equals(valign)) {
        alignVer = LabelingHints.VALUE_OPOINT_VALIGN_BOTTOM;
      }
      else if ("baseline".equals(valign)) {
        alignVer = LabelingHints.VALUE_OPOINT_VALIGN_BASELINE;
      }
      else {
        alignVer = LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE;
      }
      

      this.bean.setLabelingHint(LabelingHints.KEY_OPOINT_HALIGN, alignHor);
      this.bean.setLabelingHint(LabelingHints.KEY_OPOINT_VALIGN, alignVer);

      // apply-to-simple-points is true only for a case-insensitive "true"; anything else, or no
      // attribute, sets false.
      String skipConflict = XMLDOMParser.getAttribute(opoint, "apply-to-simple-points");
      if ((skipConflict!=null)&&(skipConflict.equalsIgnoreCase("true"))) {
        this.bean.setApplyOPointsHintsToSimplePoints(true);
      }
      else {
        this.bean.setApplyOPointsHintsToSimplePoints(false);
      }
    }

    // oracle text-along-path style
    Node textAlongPath = parser.getElementNode("text-along-path");
    // Line-label alignment uses the separate LINE hint keys; halign accepts only start and end,
    // and everything else centers.
    if (textAlongPath!=null) {
      String valign = XMLDOMParser.getAttribute(textAlongPath, "valign");
      if ((valign==null) || (valign.length()==0)) {
        valign = "middle";
      }
      
      valign = valign.toLowerCase();
      Object alignVer = null;
      
      if ("middle".equals(valign)) {
        alignVer = LabelingHints.VALUE_LINE_VALIGN_MIDDLE;
      }
      else if ("top".equals(valign)) {
        alignVer = LabelingHints.VALUE_LINE_VALIGN_TOP;
      }
      else if ("bottom".equals(valign)) {
        alignVer = LabelingHints.VALUE_LINE_VALIGN_BOTTOM;
      }
      else if ("baseline".equals(valign)) {
        alignVer = LabelingHints.VALUE_LINE_VALIGN_BASELINE;
      }
      else {
        alignVer = LabelingHints.VALUE_LINE_VALIGN_MIDDLE;
      }
      
      this.bean.setLabelingHint(LabelingHints.KEY_LINE_VALIGN, alignVer);

      String halign = XMLDOMParser.getAttribute(textAlongPath, "halign");
      if ((halign==null) || (halign.length()==0)) {
        halign = "center";
      }

      halign = halign.toLowerCase();
      Object alignHor = null;
      
      if ("start".equals(halign)) {
        alignHor = LabelingHints.VALUE_LINE_HALIGN_START;
      }
      else if ("end".equals(halign)) {
        alignHor = LabelingHints.VALUE_LINE_HALIGN_END;
      }
      else {
        alignHor = LabelingHints.VALUE_LINE_HALIGN_CENTER;
      }

      this.bean.setLabelingHint(LabelingHints.KEY_LINE_HALIGN, alignHor);

      //
      // get other text along path attributes
      //

      // smart path following
      String smartpath = XMLDOMParser.getAttribute(textAlongPath, "smart-path-following");
      if ((smartpath!=null)&&("true".equalsIgnoreCase(smartpath))) {
        this.bean.setSmartPathFollowing(true);
      }
      else {
        this.bean.setSmartPathFollowing(false);
      }

      // non-rotation labeling (line)
      String nonrot = XMLDOMParser.getAttribute(textAlongPath, "straight-line-labeling");
      // Like smart path following, straight-line labeling is switched on only by a
      // case-insensitive "true" and is otherwise set false.
      if ((nonrot!=null)&&("true".equalsIgnoreCase(nonrot))) {
        this.bean.setStraightLineLabeling(true);
      }
      else {
        this.bean.setStraightLineLabeling(false);
      }
    }

    // calculate visual width of 'A'
    if(this.bean.getFontSize().isPixelUnit()) {
      // visualWidthOfA is refreshed only for pixel font sizes; other units keep the previous
      // value.
      Rectangle2D r2d = getVisualBounds("A", null);

      if(r2d != null) {
        visualWidthOfA = r2d.getWidth();
      }
    }

    return true;
  }

  /**
   * create font instance based on font properties.
   * @param p font properties
   * @return the font instance.
   */
  private Font createFont(Properties p)
  {
    // Rebuilds a Font from property strings and writes the fill color and font size into the bean
    // along the way; the style bits and size handling match parseTextStyle.
    String fontFamily  = p.getProperty("font-family");
    String fontSize    = p.getProperty("font-size");
    String fontWeight  = p.getProperty("font-weight");
    String fontStyle   = p.getProperty("font-style");
    String fontStyling = p.getProperty("font-fill");

    // Empty strings count as absent, so properties stored by parseTextStyle for missing values
    // leave the color untouched.
    if(fontStyling!=null && fontStyling.length()>0)
      bean.setColor(StyleUtils.getColor("fill", fontStyling));

    int style       = Font.PLAIN;

    if(fontStyle!=null && 
       fontStyle.toUpperCase().equals("ITALIC")) style = Font.ITALIC;
    if(fontWeight!=null && 
       fontWeight.toUpperCase().equals("BOLD")) {
      if(style==Font.ITALIC) style |= Font.BOLD;
      else style = Font.BOLD;
    }

    int       size    = 12;
    if(fontSize!=null && fontSize.length()>0) {
      SizeDefinition sizeDef = SizeDefinition.parse(fontSize);
      if(sizeDef!=null) {
        size = (int)sizeDef.getValue();
        bean.setFontSize((float) sizeDef.getValue(), sizeDef.getUnit());
      }
      else
        bean.setFontSize(12, null);
    }

    // The size defaults to 12 when the property is absent, empty or unparsable, and it is
    // truncated to an int for the Font.
    return new Font(fontFamily, style, size);
  }

  /**
   * initialize text floating stroke instance
   */
  private Stroke initFloatingStroke(StyleModifiers modifiers)
  {
    // Strokes for modifier-specific halo widths are never cached; only the stroke for the model
    // width is.
    if(modifiers!=null)
      return createFloatingStroke(modifiers);

    if( floatingStroke == null ) {
      floatingStroke = (BasicStroke)createFloatingStroke(null);

      return floatingStroke;
    }
    else
      return floatingStroke;
  }

  public Stroke createFloatingStroke(StyleModifiers modifiers)
  {
    float haloWidth = this.bean.getHaloWidth();
    if(modifiers != null && (modifiers instanceof TextStyleModifiers))
      haloWidth = ((TextStyleModifiers)modifiers).getHaloWidth();

    // Bevel joins keep the halo from spiking at sharp glyph corners the way miter joins would.
    return new BasicStroke(haloWidth, 
                           BasicStroke.CAP_BUTT, 
                           BasicStroke.JOIN_BEVEL);
  }

  public void applyToCenter(SVGMap map, int x, int y, String txt, StyleModifiers modifiers)
  {
    // Centers the label on (x, y): with bounds minX 0, minY -10, width 40 and height 12 at the
    // point (100, 50), the text origin goes to (80, 54).
    Rectangle2D r2d = getVisualBounds(txt, modifiers);

    if(r2d==null) return;

    double mX = r2d.getMinX();
    double mY = r2d.getMinY();

    double tX = x-r2d.getWidth()/2;
    double tY = y-r2d.getHeight()/2;

    double vX = tX-mX;
    double vY = tY-mY;

    Font font = bean.getFont();
    if (bean.getFont() != null && modifiers != null
        && (modifiers instanceof TextStyleModifiers)) {
      TextStyleModifiers symods = (TextStyleModifiers) modifiers;
      font = bean.deriveFont(symods.getFontSize());
    }

    // The coordinates are truncated to ints for this drawText call.
    map.drawText(txt, (int)vX, (int)vY, 0, font, bean.getColor());
  }

  public void revealSelf(SVGMap map, double X, double Y,
                         double W, double H, StyleModifiers modifiers)
  {
    Font font = bean.getFont();
    if (bean.getFont() != null && modifiers != null
        && (modifiers instanceof TextStyleModifiers)) {
      TextStyleModifiers symods = (TextStyleModifiers) modifiers;
      font = bean.deriveFont(symods.getFontSize());
    }

      
    // Draws a fixed sample string 10 units left of (X, Y) with the effective font and color,
    // independent of any label text.
    map.drawText("Hello World",
                    X-10, Y,
                    0,
                    font,
                    bean.getColor());
  }

  public void applyToSVG(SVGMap map, double x, double y, double angle,
                         String txt, int lineNum, StyleModifiers modifiers)
  {
    Font font = bean.getFont();
    if (bean.getFont() != null && modifiers != null
        && (modifiers instanceof TextStyleModifiers)) {
      TextStyleModifiers symods = (TextStyleModifiers) modifiers;
      font = bean.deriveFont(symods.getFontSize());
    }

    // Writes the text at (x, y) with the modifier-adjusted font and the model color; lineNum is
    // passed through to the map.
    map.drawText(txt, x, y, angle, font, bean.getColor(), lineNum);
  }

  public void applyToSVG(SVGMap map, double x, double y, double angle, String txt, StyleModifiers modifiers)
  {
    Font font = bean.getFont();
    if (bean.getFont() != null && modifiers != null
        && (modifiers instanceof TextStyleModifiers)) {
      TextStyleModifiers symods = (TextStyleModifiers) modifiers;
      font = bean.deriveFont(symods.getFontSize());
    }

    // Same as the overload above, but with no line number.
    map.drawText(txt, x, y, angle, font, bean.getColor());
  }

  public void applyToSVG(SVGMap map, double x, double y, double angle,
                         Object halign, int pixel_offset,
                         String txt, StyleModifiers modifiers)
  {
    Font font = bean.getFont();
    if (bean.getFont() != null && modifiers != null
        && (modifiers instanceof TextStyleModifiers)) {
      TextStyleModifiers symods = (TextStyleModifiers) modifiers;
      font = bean.deriveFont(symods.getFontSize());
    }

    // The anchor is moved according to halign and pixel_offset before writing; a lineheight of 0
    // is used for the map scale lookup.
    Point2D anchor = getAnchorForSVG(map, x, y, angle, halign, pixel_offset, txt, 0, modifiers);
    map.drawText(txt, anchor.getX(), anchor.getY(), angle, font, bean.getColor());

  }

  public void applyToSVG(SVGMap map, double x, double y, double angle,
                         Object halign, int pixel_offset,
                         String txt, int lineheight, StyleModifiers modifiers)
  {
    Font font = bean.getFont();
    if (bean.getFont() != null && modifiers != null
        && (modifiers instanceof TextStyleModifiers)) {
      TextStyleModifiers symods = (TextStyleModifiers) modifiers;
      font = bean.deriveFont(symods.getFontSize());
    }

    Point2D anchor = getAnchorForSVG(map, x, y, angle, halign, pixel_offset, txt, lineheight, modifiers);
    map.drawText(txt, anchor.getX(), anchor.getY(), angle, font, bean.getColor(), lineheight);
  }

  /**
   * Computes the start point for the requested alignment: half the text width is projected onto
   * the angle, converted from pixels to map units by map.getScale(lineheight), and subtracted once
   * for CENTER and twice for END.
   */
  private Point2D getAnchorForSVG(SVGMap map, double x, double y, double angle, Object halign, int pixel_offset, String txt, int lineheight, StyleModifiers modifiers)
  {
    char[] txtArr = txt.toCharArray();
    Rectangle2D r2d = null;
    // For mixed-direction text the width comes from a single TextLayout line, without wrapping or
    // newline handling; only the width is used, so the translation to (x, y) does not affect it.
    if (!Bidi.requiresBidi(txtArr, 0, txtArr.length)) {
      r2d = this.getVisualBounds(txt, modifiers);
    }
    else {      
      Font font = bean.getFont();
      if (bean.getFont() != null && modifiers != null
          && (modifiers instanceof TextStyleModifiers)) {
        TextStyleModifiers symods = (TextStyleModifiers) modifiers;
        font = bean.deriveFont(symods.getFontSize());
      }

      Shape outlineShape = new TextLayout(txt, 
                                          (bean.getFont()==null)? TextStyleModel.getDefaultFont():font, 
                                          frc).getOutline(AffineTransform.getTranslateInstance(x, y));
      r2d = outlineShape.getBounds2D();
    }
    
    // Casting to int truncates the half-widths: a width of 81 at angle 0 gives hCos 40 and hSin 0.
    int hCos = (int)(Math.cos(angle)*r2d.getWidth()/2);
    int hSin = (int)(Math.sin(angle)*r2d.getWidth()/2);

    double scale = map.getScale(lineheight);

    if(LabelingHints.VALUE_OPOINT_HALIGN_START == halign) {
      // START moves along x only and ignores the angle, while CENTER and END follow the text
      // direction; an unrecognized halign leaves the point unchanged.
      x = x+(double)pixel_offset;
    }
    else if(LabelingHints.VALUE_OPOINT_HALIGN_CENTER == halign) {
      x = x-hCos/scale;
      y = y-hSin/scale;
    }
    else if(LabelingHints.VALUE_OPOINT_HALIGN_END == halign) {
      x = x-2*hCos/scale-(double)pixel_offset;
      y = y-2*hSin/scale;
    }

    return new Point2D.Double(x, y);
  }

  /////////////////////////////////////////////////////////////////////////
  //                       Serialization
  ///////////////////////////////////////////////////////////////////////// 

  private void readObject(ObjectInputStream s)
    throws IOException, ClassNotFoundException
  {
    // Only the default fields are restored; the scratch transform is recreated, and other transient
    // fields come back with default values, so fontProperties must be set again if it is needed.
    s.defaultReadObject();
    at = new AffineTransform();
  }

  /**
   * Resolve styles.
   * @param resource resource object.
   * @param params parameter hashtable.
   */
  public boolean resolveStyles(StyleCache resource, Hashtable params)
  {
    // Embedded fonts are loaded lazily: the StyleCache is consulted only when the embedded name
    // differs, ignoring case, from the cached ttFont, so repeated calls are cheap.
    if (this.bean.getEmbeddedTTFont()!=null) {
      if ((this.ttFont==null)||(!bean.getEmbeddedTTFont().equalsIgnoreCase(this.ttFont.getName()))) {
        this.ttFont = resource.getFont(bean.getEmbeddedTTFont());
        if ((this.ttFont==null)||(this.ttFont.getFont()==null)) {
          // font file is missing, use default        
          bean.setFont(TextStyleModel.getDefaultFont());
          this.ttFont = null;
        }
        else {        
          // The loaded font keeps the style bits from the placeholder font and takes the model's
          // exact font size value.
          bean.setFont(ttFont.getFont().deriveFont(bean.getFont().getStyle(), bean.getFontSizeValue()));
        }
      }
    }
    else {
      this.ttFont = null;
    }


    // Always reports success, even when the embedded font had to be replaced by the default.
    return true;
  }

  public void drawString(Graphics2D g,
                         float x, float y,
                         double angle,
                         String text, StyleModifiers modifiers)
    throws StyleNotApplicableException
  {
    // Unrotated text is drawn by _drawString, which paints the background, halo and decoration in
    // the graphics' translated frame.
    if(angle==0)  {
      g.setFont(bean.getFont());

      Rectangle2D speare = getVisualBounds(text, modifiers);

      _drawString(g, x, y, text, modifiers);
    }
    else {
      // handle rotation
      Shape stroutline = getStringOutline(text, bean, modifiers);
      if (stroutline==null) {
        return;
      }

      // For rotated text, the outline is rotated about its own origin (the baseline start) and
      // then moved to (x, y), so the text turns around that point.
      Shape orgShape = null;
      
      // Calculate bounding box
      Rectangle2D r2d = stroutline.getBounds2D();
      
      // rotation angle
      at.setToTranslation(x, y);
      at.rotate(angle);
      
      // paint background
      fillTextBackground(g, r2d, at, modifiers);
            
      // rotation and repositioning
      orgShape = at.createTransformedShape(stroutline);
      
      // paint float
      if (bean.haloEnabled()) {
        // The halo is drawn before the fill, as in _drawString, so the fill covers the inner half
        // of the halo stroke.
        applyHalo(g, orgShape, modifiers);
      }

      // With no model color, the text is filled with whatever color g already holds, which is the
      // halo color if a halo was drawn.
      if (bean.getColor() != null) {
        g.setColor(bean.getColor());
      }
      
      // fill (string)
      g.fill(orgShape);
      
      // paint decoration
      drawTextDecoration(g, r2d, at, modifiers);
    }
  }

  public void apply(Graphics2D g,
                    float x, float y,
                    String txt, StyleModifiers modifiers)
    throws StyleNotApplicableException
  {
    // Convenience form that centers the text on (x, y), unrotated and with no offset.
    apply(g, x, y, LabelingHints.VALUE_OPOINT_HALIGN_CENTER, 0.0, 0, txt, modifiers);
  }

  public void apply(Graphics2D g, Rectangle2D bounds,
                    String txt, StyleModifiers modifiers)
    throws StyleNotApplicableException
  {
    // to center horizontally and vertically
    Shape stroutline = getStringOutline(txt, bean, modifiers);
    if (stroutline==null) {
      return;
    }

    // The outline's bounding box is centered in bounds: bounds centered at (200, 100) and an
    // outline centered at (30, -5) give a shift of (170, 105).
    Shape originalS = null;

    // Calculate bounding box
    Rectangle2D r2d = stroutline.getBounds2D();

    // reposition to center
    at.setToTranslation(bounds.getCenterX()-r2d.getCenterX(), bounds.getCenterY()-r2d.getCenterY());

    // paint background
    fillTextBackground(g, r2d, at, modifiers);

    // paint float
    // repositioning
    originalS = at.createTransformedShape(stroutline);

    if (bean.haloEnabled()) {
      applyHalo(g, originalS, modifiers);
    }
      
    // fill (string)
    if (bean.getColor() != null) {
      g.setColor(bean.getColor());
    }
    g.fill(originalS);

    // paint decoration
    drawTextDecoration(g, r2d, at, modifiers);
  }

  public void apply(Graphics2D g,
                    float x, float y,
                    Object halign,
                    double angle, //radian
                    int pixel_offset,
                    String txt,
                    StyleModifiers modifiers)
    throws StyleNotApplicableException
  {
    // Placement is computed by getLayout; only the halo and fill are drawn here, with no
    // background or decoration.
    Shape outlineShape = getLayout(g, txt, x, y, halign, angle, pixel_offset, bean, modifiers);
    if (outlineShape==null) {
      return;
    }

    drawOutline(g, outlineShape, modifiers);
  }

  private void drawOutline(Graphics2D g,
                           Shape outlineShape,
                           StyleModifiers modifiers)
  {
    // Draws the halo and then the fill with antialiasing and fractional metrics on, and restores
    // the caller's hints in finally.
    Object oldAA = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    Object oldFM = g.getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS);
    try {
      g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      
      // render halo if necessary
      if (bean.haloEnabled()) {
        applyHalo(g, outlineShape, modifiers);
      }
      
      // Set the color of the text
      //
      if (bean.getColor() != null) {
        g.setColor(bean.getColor());
      }
    
      // Render the string
      g.fill(outlineShape);
    } finally {
      g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, oldFM);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAA);
    }
  }
  
  private void drawTextDecoration(Graphics2D g, Rectangle2D textBounds,
                                  AffineTransform at,
                                  StyleModifiers modifiers)
  {
    // Draws an underline, line-through or overline across textBounds, transformed by at when one
    // is given; none or an unknown value draws nothing.
    if((g==null)||(textBounds==null)) {
      return;
    }

    String textDecoration = bean.getTextDecoration();
    
    // The decoration name is compared ignoring case and is dereferenced directly, so the model
    // must always hold a non-null value.
    if(textDecoration.equalsIgnoreCase(TextStyleModel.TEXT_DECORATION_NONE)) {
      return;
    }
    
    // The bounds are first rounded outward to whole pixels.
    double l = textBounds.getBounds().x;
    double t = textBounds.getBounds().y;
    double w = textBounds.getBounds().width;
    double h = textBounds.getBounds().height;
    
    // consider halo width, if it's enabled.    
    if (bean.haloEnabled()) {
      // With a halo, the line extends haloWidth/2 past each side to match the halo ring; a halo of
      // 4 widens a 50-pixel line to 54, starting 2 pixels earlier.
      float haloWidth = bean.getHaloWidth();
      if(modifiers != null && (modifiers instanceof TextStyleModifiers))
        haloWidth = ((TextStyleModifiers)modifiers).getHaloWidth();

      l -= haloWidth/2;
      t -= haloWidth/2;

      w += haloWidth;
      h += haloWidth;
    }
    
    Line2D.Double line = new Line2D.Double();
    // An underline sits at the bottom of the halo-grown box and an overline at the top; a
    // line-through sits at the top plus half the height, truncated to an int.
    if(textDecoration.equalsIgnoreCase(TextStyleModel.TEXT_DECORATION_UNDERLINE))
      line.setLine(l, t + h, l + w, t + h);
    else if(textDecoration.equalsIgnoreCase(TextStyleModel.TEXT_DECORATION_LINETHROUGH))
      line.setLine(l, t + (int)(0.5d*h), l + w, t + (int)(0.5d*h));
    else if(textDecoration.equalsIgnoreCase(TextStyleModel.TEXT_DECORATION_OVERLINE))
      line.setLine(l, t, l + w, t);
    else 
      return;
    
    Shape shape = line;
    if (at != null)
      shape = at.createTransformedShape(line);

    // The line is drawn with g's current paint and stroke, so callers set the text color first.
    g.draw(shape);
  }

  private void fillTextBackground(Graphics2D g, Rectangle2D textBounds,
                                  AffineTransform at,
                                  StyleModifiers modifiers)
  {
    // Fills the text's bounding box with the background color, grown by the halo so the halo ring
    // lies on the background; without a background color nothing is drawn.
    if((g==null)||(textBounds==null)) {
      return;
    }

    Color bgColor = bean.getBackground();
    if(bgColor==null) {
      return;
    }

    double l = textBounds.getBounds().x;
    double t = textBounds.getBounds().y;
    double w = textBounds.getBounds().width;
    // For example, bounds (10, -12, 50, 14) with a halo of 4 become (8, -14, 54, 18).
    double h = textBounds.getBounds().height;
    
    // consider halo width, if it's enabled.    
    if (bean.haloEnabled()) {
      float haloWidth = bean.getHaloWidth();
      if(modifiers != null && (modifiers instanceof TextStyleModifiers))
        haloWidth = ((TextStyleModifiers)modifiers).getHaloWidth();

      l -= haloWidth/2;
      t -= haloWidth/2;

      w += haloWidth;
      h += haloWidth;
    }
    
    Rectangle2D.Double rect = new Rectangle2D.Double(l, t, w, h);
    
    Shape shape = rect;
    // The rectangle is built untransformed and then mapped by at, so rotated labels get a rotated
    // box.
    if (at != null)
      shape = at.createTransformedShape(rect);

    // This leaves g's paint set to the background color, which the later halo and fill steps
    // replace.
    g.setPaint(bgColor);
    g.fill(shape);
  }

  public void apply(VisContext vctx,
                    Graphics2D g, 
                    float x, float y,
                    StyleModifiers modifiers) throws StyleNotApplicableException
  {
    // Only text-carrying calls are supported; this signature always throws.
    throw new StyleNotApplicableException("Invalid style application.");
  }                     

  public void apply(VisContext vctx,
                    Graphics2D g, Rectangle2D bounds,
                    StyleModifiers modifiers) throws StyleNotApplicableException
  {
    // Draws the fixed sample address text centered in bounds.
    apply(g, bounds, "123 Main St", modifiers);
  }

  public void apply(VisContext vctx,
                    Graphics2D g, Shape shape, int geo_feature_type,
                    StyleModifiers modifiers)
              throws StyleNotApplicableException
  {
    // Shape labeling without text is not supported and always throws.
    throw new StyleNotApplicableException("Invalid style application.");
  }

  public void apply(VisContext vctx,
                    Graphics2D g, Shape shape, int geo_feature_type, String txt,
                    Point2D focus, ConflictResolver resolver, Field[] validfields,
                    StyleModifiers modifiers ) 
              throws StyleNotApplicableException
  {
    // This labeler signature is not supported and always throws.
    throw new StyleNotApplicableException("Invalid style application.");
  }

  public void apply(VisContext vctx,
                    Graphics2D g, Shape shape, int geo_feature_type, String txt,
                    Point2D focus, ConflictResolver resolver, Field[] validfields,
                    String[] attrValues, StyleModifiers modifiers ) 
              throws StyleNotApplicableException
  {
    // Drops attrValues and the context and delegates to the overload above, which throws.
    apply(null, g, shape, geo_feature_type, txt, focus,
          resolver, validfields, modifiers );
  }

  public void apply(VisContext vctx,
                    Graphics2D g, Shape shape, int geo_feature_type, String txt,
                    Point2D focus, ConflictResolver resolver, Field[] validfields,
                    String[] attrValues,
                    Style styleDOF, String[] focusDOF, String focusAttr,
                    StyleModifiers modifiers ) 
              throws StyleNotApplicableException
  {
    // Drops the extra attribute and focus arguments and delegates to the throwing overload.
    apply(null, g, shape, geo_feature_type, txt, focus,
          resolver, validfields, modifiers );
  }

  public void apply(Graphics2D g, TextPlacementInfo tpi, VisContext vctx, StyleModifiers modifiers)
  {
    // Draws a label whose placement was computed earlier: the stored outline is rotated about the
    // placement's rotation anchor and shifted so its MBR center lands on the text center.
    Shape shape = tpi.getTextShape();
    Rectangle2D mbr = tpi.getTextShapeMBR();
    
    AffineTransform at = new AffineTransform();
    
    double rotationAngle = tpi.getRotation();
    
    if (rotationAngle!=0.0) {
      at.setToRotation(rotationAngle, tpi.getRotationAnchorX(), tpi.getRotationAnchorY());
    }

    // A text center of (300, 200) and an MBR center of (20, -6) give a shift of (280, 206); the
    // translation is concatenated after the rotation, so it applies before rotating.
    float tx = (float)(tpi.getTextCenterX()-mbr.getCenterX());
    float ty = (float)(tpi.getTextCenterY()-mbr.getCenterY());

    if (tx!=0 ||ty != 0) {
      at.translate(tx, ty);
    }

    // paint background
    fillTextBackground(g, mbr, at, modifiers);

    
    // repositioning
    shape = at.createTransformedShape(shape);

    // draw outline
    drawOutline(g, shape, modifiers);
    
    // paint decoration
    drawTextDecoration(g, mbr, at, modifiers);
    
    // The drawn footprint is registered in the context's conflict array so that later labels can
    // avoid overlapping it.
    if (vctx!=null) {
      // insert label footprint to CR array
      vctx.getCRArray().insert(shape.getBounds2D());
    }
  }

  public void apply(VisContext vctx,
                    SVGMap map, float x, float y,
                    StyleModifiers modifiers) throws StyleNotApplicableException 
  {
    // SVG output is not supported through the point, box or shape signatures; they always throw.
    throw new StyleNotApplicableException("Invalid style application.");
  }

  public void apply(VisContext vctx,
                    SVGMap map, Rectangle2D bounds,
                    StyleModifiers modifiers) throws StyleNotApplicableException
  {
    // Box-based SVG application always throws.
    throw new StyleNotApplicableException("Invalid style application.");
  }
  
  public void apply(VisContext vctx,
                    SVGMap map, Shape shape, int geo_feature_type, String txt,
                    Point2D focus, ConflictResolver resolver, Field[] validfields,
                    StyleModifiers modifiers) 
  throws StyleNotApplicableException
  {
    // Shape-based SVG labeling always throws.
    throw new StyleNotApplicableException("Invalid style application.");
  }

  public void apply( VisContext vctx,
                     SVGMap map, Shape shape, int geo_feature_type, String txt,
                     Point2D focus, ConflictResolver resolver, 
                     Field[] validfields,
                     String[] attrValues, StyleModifiers modifiers )
    throws StyleNotApplicableException
  {
    // Delegates to the throwing overload above.
    this.apply( null, map, shape, geo_feature_type, txt, focus, resolver,
                validfields, modifiers );
  }

  public String applyToSVG(VisContext vctx,SVGMap map, Shape shape, int geo_feature_type, Field[] validfields,
                  Rectangle2D bounds, String txt,
                  Style styleDOF, String focusDOF, double focusDOFRot,
                  boolean includeFloat, String attrValue, 
                  StyleModifiers modifiers) throws StyleNotApplicableException
  {
    // This labeler signature for SVG output always throws.
    throw new StyleNotApplicableException("Invalid style application.");
  }

  public String applyToSVG(VisContext vctx,
                  SVGMap map, Shape shape, int geo_feature_type, Field[] validfields,
                  Rectangle2D bounds, String txt,
                  Style styleDOF, String focusDOF, double focusDOFRot,
                  boolean includeFloat, String attrValue,
                  String[] attrValues,
                  StyleModifiers modifiers) throws StyleNotApplicableException
  {
    // Ignores attrValues and delegates to the overload that throws.
    return this.applyToSVG(null, map, shape, geo_feature_type, validfields,
                           bounds, txt, styleDOF, focusDOF, focusDOFRot, 
                           includeFloat, attrValue, modifiers);
  }

  public String applyToSVG(VisContext vctx,
                           SVGMap map, Shape shape, int geo_feature_type, Field[] validfields,
                           Rectangle2D bounds, String txt,
                           Style styleDOF, String focusDOF, double focusDOFRot,
                           boolean includeFloat, String attrValue,
                           String[] attrValues,
                           Style floatDOF, String[] focusDOFs, String focusAttr,
                           StyleModifiers modifiers) throws StyleNotApplicableException
  {
    // Ignores the extra attribute and focus arguments and delegates to the overload that throws.
    return this.applyToSVG(null, map, shape, geo_feature_type, validfields,
                           bounds, txt, styleDOF, focusDOF, focusDOFRot, 
                           includeFloat, attrValue, modifiers);
  }

  ////////////////////// Support for GlyphVector-based glyph spacing

  protected static GlyphVector applySpacing(GlyphVector gv, float spacing) {
    // Values of 5 or less are ignored and the glyph vector is returned unchanged.
    if (spacing<=5) { // spacing of 5 or less is ignored
      return gv;
    }

    // The extra space per gap is spacing percent of the average logical glyph width: spacing 20
    // with a width of 100 over 5 glyphs gives 4 pixels, so glyph i moves right by 4*i. The vector
    // is modified in place.
    int glyphCount = gv.getNumGlyphs(); 

    // extra space is a percentage of the average glyph width
    double extraSpaceBetweenGlyphs = spacing*(gv.getLogicalBounds().getWidth()/glyphCount)/100.0;

    // apply spacing
    double accumulativeSpacing = 0;
    for (int i=0;i<glyphCount;i++) {
      Point2D glyphPos = gv.getGlyphPosition(i);
      // The shifts accumulate, so the first glyph stays put and the last moves furthest; the
      // outline is taken from these positions afterwards.
      gv.setGlyphPosition(i, new Point2D.Double(glyphPos.getX()+accumulativeSpacing, glyphPos.getY()));
      accumulativeSpacing += extraSpaceBetweenGlyphs;
    }

    return gv;
  }

  public Object getPropertyValue(String propertyName)
  {
    // This style exposes no named properties, so the result is always null.
    return null;
  }

  /**
   * Convert measurement unit of this style from metric to pixel
   * @param vctx valid VisContext instance
   * @return valid measurement unit converted StyleModifiers instance
   */
  public StyleModifiers convertToPixelSize(VisContext vctx)
  {
    // Returns null when both the font size and the halo are already in pixels, meaning the model
    // values can be used directly.
    if (bean.getFontSize().isPixelUnit()) {
      if (bean.getHaloSize().isPixelUnit()) {
        return null;
      }
    }

    // Otherwise a modifiers object carries the pixel sizes; sizes that convert to 0 or less are
    // not set on it.
    TextStyleModifiers modifiers = new TextStyleModifiers();

    // Metric sizes are converted only for a real query window, one that is not the full extent and
    // has non-zero width or height.
    if ((vctx!=null) &&
        !Util.isFullExtent(vctx.getQueryWindow().getMinX(), 
                           vctx.getQueryWindow().getMinY(), 
                           vctx.getQueryWindow().getMaxX(), 
                           vctx.getQueryWindow().getMaxY()) &&
        (vctx.getQueryWindow().getWidth()!=0 || vctx.getQueryWindow().getHeight()!=0)) {
      Rectangle2D deviceWIN = vctx.getDeviceWindow();
      Rectangle2D queryWIN = vctx.getQueryWindow();
      
      // These are map units per device pixel, and the vertical ratio is used for both font and
      // halo; a query window 1000 units high on 500 pixels gives 2 units per pixel.
      double scaleX = queryWIN.getWidth()/deviceWIN.getWidth();
      double scaleY = queryWIN.getHeight()/deviceWIN.getHeight();
      double scale = scaleY;
      
      SizeDefinition szDef = bean.getFontSize();    
      double pixelValue = getPixelValue(szDef, scaleY, vctx);
      if (pixelValue>0) {
        // getPixelValue adds 0.5, so this int cast rounds to the nearest pixel.
        modifiers.setFontSize((int)pixelValue);
      }

      // -1 marks no minimum; the minimum is converted using the font size's unit.
      if (bean.getMinFontSize()!=-1.0f) {
        // convert min font size
        SizeDefinition szDef2 = new SizeDefinition(bean.getMinFontSize(), bean.getFontSize().getUnit());
        double pixelValue2 = getPixelValue(szDef2, scaleY, vctx);
        if (pixelValue2>0.0) {
          modifiers.setMinFontSize((int)pixelValue2);
        }
      }
      else {
        modifiers.setMinFontSize(-1);
      }

      szDef = bean.getHaloSize();
      double pixelValue2 = getPixelValue(szDef, scale, vctx);
      if (pixelValue2>0) {
        modifiers.setHaloWidth((int)pixelValue2);
      }
    }
    else {
      // Without a usable window only pixel sizes are copied, and metric sizes are left unset.
      SizeDefinition szDef = bean.getFontSize();
    
      if (szDef.isPixelUnit()) {
        modifiers.setFontSize((int)szDef.getValue());
        modifiers.setMinFontSize((int)bean.getMinFontSize());
      }

      szDef = bean.getHaloSize();
      if (szDef.isPixelUnit()) {
        modifiers.setHaloWidth((int)szDef.getValue());
      }
    }
    
    return modifiers;
  }

  private double getPixelValue(SizeDefinition szDef, double oneDevicePixelResolution, VisContext vctx)
  {
    // Converts a size to device pixels: pixel sizes pass through, and other units are turned into
    // meters with the SRS conversion factor, divided by the map units per pixel and increased by
    // 0.5 for rounding. A unit with no factor yields 0.
    Double weightUnitToMeter = null;
    double pixelValue = 0.0d;
    
    if (szDef.getUnit()!=null) {
      weightUnitToMeter = SRS.getDistanceConversionFactor(szDef.getUnit());
    }
    
    if (szDef.isPixelUnit()==true) {
      pixelValue = szDef.getValue();           
    }            
    else if (weightUnitToMeter!=null) {
      // For example, 30 meters at 2 meters per pixel gives 30/2 + 0.5 = 15.5, which the caller's
      // cast turns into 15.
      double converted = szDef.getValue()*weightUnitToMeter;
      // For geodetic SRSs the meter distance goes through SphereCG.convertRadius at latitude and
      // longitude 0 before dividing, so the size does not vary with where the label lies.
      if ((vctx.getSrs()!=null)&&(vctx.getSrs().isGeodetic())) {
        // pick any lat/lon
        pixelValue = SphereCG.convertRadius(0d, 0d, converted)/oneDevicePixelResolution + 0.5d;
      }
      else {
        // assuming projected coordinate system
        pixelValue = converted/oneDevicePixelResolution + 0.5d;
      }            
    }
    
    return pixelValue;
  }

}
