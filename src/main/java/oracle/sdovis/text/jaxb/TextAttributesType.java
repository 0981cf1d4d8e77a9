package oracle.sdovis.text.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The text attributes of an annotation text or of one of its elements, bound to the XML
 * <pre>
 * &lt;textAttributes&gt;
 *   &lt;textStyle font-family="Dialog" font-size="12" font-style="normal" font-weight="normal"
 *       text-decoration="none" fill="black" fill-opacity="1" stroke="black" stroke-width="1"
 *       stroke-opacity="1" letter-spacing="normal" word-spacing="normal"/&gt;
 *   &lt;textlayout horizontal-alignment="start" vertical-alignment="top"
 *       multiline-justification="left" multiline-spacing="0"/&gt;
 * &lt;/textAttributes&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "textAttributesType", propOrder = {"textStyle", "textlayout"})
public class TextAttributesType
{
  @XmlElement(name = "textStyle")
  protected TextStyle textStyle;

  @XmlElement(name = "textlayout")
  protected Textlayout textlayout;

  public TextStyle getTextStyle() { return textStyle; }
  public void setTextStyle(TextStyle value) { textStyle = value; }

  public Textlayout getTextlayout() { return textlayout; }
  public void setTextlayout(Textlayout value) { textlayout = value; }
}
