/*
 * Binds the text-decoration attribute to four constants, and JAXB matches each XML word through
 * its XmlEnumValue, so the hyphenated line-through reads as LINE_THROUGH.
 */
package oracle.sdovis.text.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The text-decoration values of annotation text.
 */
@XmlType(name = "textDecoration")
@XmlEnum
public enum TextDecoration
{
  @XmlEnumValue("none") NONE("none"),
  @XmlEnumValue("underline") UNDERLINE("underline"),
  @XmlEnumValue("overline") OVERLINE("overline"),
  @XmlEnumValue("line-through") LINE_THROUGH("line-through");

  private final String value;

  TextDecoration(String v)
  {
    value = v;
  }

  /**
   * Returns the XML word with its hyphen kept, which differs from name() for LINE_THROUGH.
   */
  public String value()
  {
    return value;
  }
}
