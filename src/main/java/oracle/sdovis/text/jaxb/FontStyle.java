/*
 * Binds the font-style attribute to three constants: JAXB maps each XML word through its
 * XmlEnumValue, and value() gives the same word back.
 */
package oracle.sdovis.text.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The font-style values of annotation text.
 */
@XmlType(name = "fontStyle")
@XmlEnum
public enum FontStyle
{
  @XmlEnumValue("normal") NORMAL("normal"),
  @XmlEnumValue("italics") ITALICS("italics"),
  @XmlEnumValue("oblique") OBLIQUE("oblique");

  private final String value;

  FontStyle(String v)
  {
    value = v;
  }

  public String value()
  {
    return value;
  }
}
