package oracle.sdovis.text.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * How annotation text is laid out about its location (the textlayout element); an attribute left
 * out reads as its default: start, top, left, no extra line spacing.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "textlayout")
public class Textlayout
{
  @XmlAttribute(name = "horizontal-alignment")
  protected String horizontalAlignment;
  @XmlAttribute(name = "vertical-alignment")
  protected String verticalAlignment;
  @XmlAttribute(name = "multiline-justification")
  protected String multilineJustification;
  @XmlAttribute(name = "multiline-spacing")
  protected Float multilineSpacing;

  public String getHorizontalAlignment()
  {
    return horizontalAlignment == null ? "start" : horizontalAlignment;
  }

  public String getVerticalAlignment()
  {
    return verticalAlignment == null ? "top" : verticalAlignment;
  }

  public String getMultilineJustification()
  {
    return multilineJustification == null ? "left" : multilineJustification;
  }

  public float getMultilineSpacing()
  {
    return multilineSpacing == null ? 0f : multilineSpacing.floatValue();
  }
}
