/*
 * Holds the textStyle attributes, which JAXB writes straight into the fields. An absent attribute
 * leaves its field null, and the getters apply the defaults, so code that reads a field directly
 * sees null where a getter returns the default.
 */
package oracle.sdovis.text.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The font and colours of annotation text (the textStyle element); an attribute left out reads
 * as its default: normal style, weight and spacing, no decoration, black fill and stroke, full
 * opacity, stroke width 1.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "textStyle")
public class TextStyle
{
  @XmlAttribute(name = "font-family")
  protected String fontFamily;
  /**
   * A boxed Float rather than a float, so a missing attribute stays null and the getter can
   * default it; the opacity and width fields follow the same pattern.
   */
  @XmlAttribute(name = "font-size")
  protected Float fontSize;
  @XmlAttribute(name = "font-style")
  protected FontStyle fontStyle;
  @XmlAttribute(name = "font-weight")
  protected String fontWeight;
  @XmlAttribute(name = "text-decoration")
  protected TextDecoration textDecoration;
  @XmlAttribute(name = "letter-spacing")
  protected String letterSpacing;
  @XmlAttribute(name = "word-spacing")
  protected String wordSpacing;
  @XmlAttribute(name = "fill")
  protected String fill;
  @XmlAttribute(name = "fill-opacity")
  protected Float fillOpacity;
  @XmlAttribute(name = "stroke")
  protected String stroke;
  @XmlAttribute(name = "stroke-width")
  protected Float strokeWidth;
  @XmlAttribute(name = "stroke-opacity")
  protected Float strokeOpacity;

  /**
   * Unlike every other getter, this returns null when font-family is absent, so callers must
   * choose their own family.
   */
  public String getFontFamily() { return fontFamily; }

  /** The font size; 12 when not given. */
  public float getFontSize() { return fontSize == null ? 12f : fontSize.floatValue(); }

  /**
   * Falls back to NORMAL only when the attribute is missing.
   */
  public FontStyle getFontStyle() { return fontStyle == null ? FontStyle.NORMAL : fontStyle; }

  /**
   * Weight is kept as a free string, so any value given, such as "bold", comes back unchanged.
   */
  public String getFontWeight() { return fontWeight == null ? "normal" : fontWeight; }

  public TextDecoration getTextDecoration()
  {
    return textDecoration == null ? TextDecoration.NONE : textDecoration;
  }

  public String getLetterSpacing() { return letterSpacing == null ? "normal" : letterSpacing; }

  public String getWordSpacing() { return wordSpacing == null ? "normal" : wordSpacing; }

  public String getFill() { return fill == null ? "black" : fill; }

  /**
   * The opacity is returned as given and is not clamped to the range 0 to 1, so a value of 1.5
   * passes through unchanged.
   */
  public float getFillOpacity() { return fillOpacity == null ? 1f : fillOpacity.floatValue(); }

  public String getStroke() { return stroke == null ? "black" : stroke; }

  public float getStrokeWidth() { return strokeWidth == null ? 1f : strokeWidth.floatValue(); }

  public float getStrokeOpacity()
  {
    return strokeOpacity == null ? 1f : strokeOpacity.floatValue();
  }
}
