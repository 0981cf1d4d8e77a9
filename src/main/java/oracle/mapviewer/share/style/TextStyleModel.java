/*
 * TextStyleModel holds every setting of a TEXT style in mutable fields and turns them into an svg
 * definition in toXMLString. The group element carries the halo, sticky, embedded-font, wrapping
 * and spacing attributes, and its style attribute is built from the font, size, colours, multiline
 * alignment and decoration, using the StyleUtils number and colour writers. The labeling hints
 * then become optional opoint and text-along-path child elements. setFont can change the shared
 * fontSize object, and clone gives each copy its own size and hint objects so that edits to one
 * model do not reach the other.
 */
package oracle.mapviewer.share.style;

import java.awt.Color;
import java.awt.Font;

import oracle.mapviewer.share.LabelingHints;
import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.XMLUtil;

/**
 * A TEXT style: font, size and colour, background, halo ("float"), wrapping, spacing, decoration,
 * and the labeling hints for oriented points and text along lines. Its definition is
 * <pre>
 * &lt;svg&gt;&lt;g class="text" float-width="2" float-color="#ffffff"
 *        style="font-family:Dialog;font-size:12;font-weight:bold;fill:#000000"&gt;
 *   Hello World!
 *   &lt;opoint halign="start" valign="top"/&gt;
 *   &lt;text-along-path valign="bottom" halign="center" smart-path-following="true"/&gt;
 * &lt;/g&gt;&lt;/svg&gt;
 * </pre>
 */
public class TextStyleModel extends AbstractStyleModel
{
  static final long serialVersionUID = -2466213463574853592L;

  public static final String TEXT_DECORATION_NONE = "none";
  public static final String TEXT_DECORATION_UNDERLINE = "underline";
  public static final String TEXT_DECORATION_OVERLINE = "overline";
  public static final String TEXT_DECORATION_LINETHROUGH = "line-through";

  private static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 12);

  protected Font font = null;
  /**
   * Starts at 12 with a null unit; toXMLString writes a null unit as nothing after the number.
   */
  protected SizeDefinition fontSize = new SizeDefinition(12, null);
  /** -1 when there is no minimum. */
  protected float minFontSize = -1.0f;
  protected Color color = Color.black;
  protected Color background = null;
  protected Color haloColor = Color.white;
  /**
   * A width of 0 turns the halo off, so none of the float attributes are written.
   */
  protected SizeDefinition haloSize = new SizeDefinition(0, null);
  /**
   * When set, this name replaces the font's family in font-family, and only an embedded-ttf flag
   * is written as an attribute.
   */
  protected String embeddedTTFont = null;
  protected boolean sticky = false;
  protected boolean autoTextWrap = false;
  /**
   * Written only together with auto-wrap, so it has no effect in the definition while autoTextWrap
   * is false.
   */
  protected int wrappingWidth = 0;
  protected boolean honorNewline = false;
  protected float letterSpacing = 0;
  protected float multilineSpacing = 0;
  protected String textDecoration = TEXT_DECORATION_NONE;
  /**
   * toXMLString reads the opoint, line and multiline alignment keys from here and compares their
   * values by reference against the LabelingHints constants.
   */
  protected LabelingHints labelingHints = new LabelingHints();
  protected boolean applyOPointsHintsToSimplePoints = false;
  protected boolean smartPathFollowing = false;
  protected boolean straightLineLabeling = false;

  public TextStyleModel()
  {
    type = TEXT;
  }

  public String getTypeName()
  {
    return "TEXT";
  }

  public Object clone()
  {
    // super.clone copies field references only, so without the three clones below a change made
    // through one model's setFontSizeValue or setLabelingHint would also show in the copy.
    TextStyleModel m = (TextStyleModel)super.clone();
    m.fontSize = (SizeDefinition)fontSize.clone();
    m.haloSize = (SizeDefinition)haloSize.clone();
    m.labelingHints = (LabelingHints)labelingHints.clone();
    return m;
  }

  /** The font used when a style names none or its embedded font is missing. */
  public static Font getDefaultFont()
  {
    return DEFAULT_FONT;
  }

  public Font getFont() { return font; }
  /**
   * Sets the font; a font whose whole size differs from the model's font size also sets that
   * size (keeping its unit), so a font given in code is written with its own size.
   */
  public void setFont(Font f)
  {
    font = f;
    // For example, with fontSize 12 and a 14 point font, the value becomes 14.0 and the unit
    // stays. The int cast means a fontSize of 12.5 counts as equal to a 12 point font and is left
    // alone.
    if (f != null && (int)fontSize.getValue() != f.getSize())
      fontSize.setValue(f.getSize2D());
  }

  /** The font at the given pixel size; the default font when none is set. */
  public Font deriveFont(int size)
  {
    return (font != null ? font : DEFAULT_FONT).deriveFont((float)size);
  }

  public SizeDefinition getFontSize() { return fontSize; }

  public void setFontSize(float value, String unit)
  {
    // Replaces the SizeDefinition object instead of editing it, unlike setFontSizeValue and
    // setFontSizeUnit, which change it in place.
    fontSize = new SizeDefinition(value, unit);
  }

  public float getFontSizeValue() { return (float)fontSize.getValue(); }
  public void setFontSizeValue(int v) { fontSize.setValue(v); }
  public void setFontSizeUnit(String u) { fontSize.setUnit(u); }
  public float getMinFontSize() { return minFontSize; }
  public void setMinFontSize(float s) { minFontSize = s; }

  public Color getColor() { return color; }
  public void setColor(Color c) { color = c; }
  public Color getBackground() { return background; }
  public void setBackground(Color c) { background = c; }

  public Color getHaloColor() { return haloColor; }
  public void setHaloColor(Color c) { haloColor = c; }
  public SizeDefinition getHaloSize() { return haloSize; }
  public float getHaloWidth() { return (float)haloSize.getValue(); }
  public void setHaloWidth(float w) { haloSize.setValue(w); }
  public void setHaloWidth(int w) { haloSize.setValue(w); }
  public void setHaloWidthUnit(String u) { haloSize.setUnit(u); }

  /** True when a halo is drawn, that is for a width above 0. */
  public boolean haloEnabled()
  {
    return haloSize.getValue() > 0;
  }

  public String getEmbeddedTTFont() { return embeddedTTFont; }
  public void setEmbeddedTTFont(String n) { embeddedTTFont = n; }
  public boolean isSticky() { return sticky; }
  public void setSticky(boolean s) { sticky = s; }
  public boolean isAutoTextWrap() { return autoTextWrap; }
  public void setAutoTextWrap(boolean w) { autoTextWrap = w; }
  public int getWrappingWidth() { return wrappingWidth; }
  public void setWrappingWidth(int w) { wrappingWidth = w; }
  public boolean isHonorNewline() { return honorNewline; }
  public void setHonorNewline(boolean h) { honorNewline = h; }
  public float getLetterSpacing() { return letterSpacing; }
  public void setLetterSpacing(float s) { letterSpacing = s; }
  public float getMultilineSpacing() { return multilineSpacing; }
  public void setMultilineSpacing(float s) { multilineSpacing = s; }

  /** One of the TEXT_DECORATION values; never null. */
  public String getTextDecoration() { return textDecoration; }

  public void setTextDecoration(String d)
  {
    // Mapping null to "none" keeps toXMLString from writing "text-decoration:null", because the
    // equalsIgnoreCase check there is false for null.
    textDecoration = d == null ? TEXT_DECORATION_NONE : d;
  }

  public LabelingHints getLabelingHints() { return labelingHints; }

  public Object getLabelingHint(Object key)
  {
    return labelingHints.get(key);
  }

  public void setLabelingHint(Object key, Object value)
  {
    // A null value removes the key, so toXMLString treats the hint as absent.
    if (value == null)
      labelingHints.remove(key);
    else
      labelingHints.put(key, value);
  }

  public boolean getApplyOPointsHintsToSimplePoints() { return applyOPointsHintsToSimplePoints; }
  public void setApplyOPointsHintsToSimplePoints(boolean b) { applyOPointsHintsToSimplePoints = b; }
  public boolean isSmartPathFollowing() { return smartPathFollowing; }
  public void setSmartPathFollowing(boolean b) { smartPathFollowing = b; }
  public boolean isStraightLineLabeling() { return straightLineLabeling; }
  public void setStraightLineLabeling(boolean b) { straightLineLabeling = b; }

  private static String num(double d)
  {
    // Writes the shortest decimal form. For example, 12.0 formats as "12.0" and loses its zeros to
    // give "12", while 2.5 stays "2.5".
    return StyleUtils.cleanDecimalZeros(StyleUtils.getUSLocaleFormat(d), 0);
  }

  private static String attr(String name, String value)
  {
    // Escapes the value for XML and adds the leading space, so calls can be chained straight after
    // the element name.
    return " " + name + "=\"" + XMLUtil.replaceXMLEntities(value) + "\"";
  }

  public String toXMLString()
  {
    StringBuilder sb = new StringBuilder(svgHeader());
    sb.append("<g class=\"text\"");
    // The hex colour drops the alpha channel, so a translucent halo colour also gets a separate
    // float-color-opacity attribute.
    if (haloEnabled()) {
      sb.append(attr("float-width", num(haloSize.getValue()) + (haloSize.getUnit() == null ? "" : haloSize.getUnit())));
      if (haloColor != null) {
        sb.append(attr("float-color", StyleUtils.getHexidecimalString(haloColor)));
        if (haloColor.getAlpha() < 255)
          sb.append(attr("float-color-opacity", String.valueOf(haloColor.getAlpha())));
      }
    }
    if (sticky)
      sb.append(attr("sticky", "true"));
    if (embeddedTTFont != null)
      sb.append(attr("embedded-ttf", "true"));
    if (autoTextWrap)
      sb.append(attr("auto-wrap", "true")).append(attr("wrapping-width", String.valueOf(wrappingWidth)));
    if (honorNewline)
      sb.append(attr("honor-newline", "true"));
    if (letterSpacing != 0)
      sb.append(attr("letter-spacing", num(letterSpacing)));
    if (multilineSpacing != 0)
      sb.append(attr("multiline-spacing", num(multilineSpacing)));

    // The default font supplies the family and the bold and italic flags when no font is set.
    Font f = font != null ? font : DEFAULT_FONT;
    StringBuilder st = new StringBuilder();
    st.append("font-family:").append(embeddedTTFont != null ? embeddedTTFont : f.getFamily());
    // A value of 12 with a null unit gives "font-size:12". A non-null unit is appended with no
    // space in between.
    st.append(";font-size:").append(num(fontSize.getValue())).append(fontSize.getUnit() == null ? "" : fontSize.getUnit());
    // The -1 that means no minimum, and any other value up to 0, is left out.
    if (minFontSize > 0)
      st.append(";min-font-size:").append(num(minFontSize));
    if (f.isItalic())
      st.append(";font-style:italic");
    if (f.isBold())
      st.append(";font-weight:bold");
    // colorEntry writes "fill:#rrggbb" and adds ";fill-opacity:a" only when alpha is below 255.
    if (color != null)
      st.append(";").append(StyleUtils.colorEntry("fill", color));
    if (background != null)
      st.append(";").append(StyleUtils.colorEntry("background", background));
    Object ml = labelingHints.get(LabelingHints.KEY_MULTILINE_TEXT_ALIGN);
    // Any stored value other than the LEFT and RIGHT constants is written as center.
    if (ml != null)
      st.append(";text-align:").append(ml == LabelingHints.VALUE_MULTILINE_TEXT_ALIGN_LEFT ? "left" :
                                      ml == LabelingHints.VALUE_MULTILINE_TEXT_ALIGN_RIGHT ? "right" : "center");
    if (!TEXT_DECORATION_NONE.equalsIgnoreCase(textDecoration))
      st.append(";text-decoration:").append(textDecoration);
    sb.append(attr("style", st.toString())).append(">\n");

    Object h = labelingHints.get(LabelingHints.KEY_OPOINT_HALIGN);
    Object v = labelingHints.get(LabelingHints.KEY_OPOINT_VALIGN);
    // One hint is enough to write the element. A missing one falls back to center or middle.
    if (h != null || v != null) {
      sb.append("<opoint");
      sb.append(attr("halign", h == LabelingHints.VALUE_OPOINT_HALIGN_START ? "start" :
                               h == LabelingHints.VALUE_OPOINT_HALIGN_END ? "end" : "center"));
      sb.append(attr("valign", v == LabelingHints.VALUE_OPOINT_VALIGN_TOP ? "top" :
                               v == LabelingHints.VALUE_OPOINT_VALIGN_BOTTOM ? "bottom" :
                               v == LabelingHints.VALUE_OPOINT_VALIGN_BASELINE ? "baseline" : "middle"));
      // This flag is written only inside opoint, so it is lost when neither opoint hint is set.
      if (applyOPointsHintsToSimplePoints)
        sb.append(attr("apply-to-simple-points", "true"));
      sb.append(" />\n");
    }
    h = labelingHints.get(LabelingHints.KEY_LINE_HALIGN);
    v = labelingHints.get(LabelingHints.KEY_LINE_VALIGN);
    // Either flag alone also writes the element, then with the default valign middle and halign
    // center.
    if (h != null || v != null || smartPathFollowing || straightLineLabeling) {
      sb.append("<text-along-path");
      sb.append(attr("valign", v == LabelingHints.VALUE_LINE_VALIGN_TOP ? "top" :
                               v == LabelingHints.VALUE_LINE_VALIGN_BOTTOM ? "bottom" :
                               v == LabelingHints.VALUE_LINE_VALIGN_BASELINE ? "baseline" : "middle"));
      sb.append(attr("halign", h == LabelingHints.VALUE_LINE_HALIGN_START ? "start" :
                               h == LabelingHints.VALUE_LINE_HALIGN_END ? "end" : "center"));
      if (smartPathFollowing)
        sb.append(attr("smart-path-following", "true"));
      if (straightLineLabeling)
        sb.append(attr("straight-line-labeling", "true"));
      sb.append(" />\n");
    }
    // Closes the group and then the enclosing svg element.
    sb.append("</g>\n</svg>\n");
    return sb.toString();
  }
}
