/*
 * Binds an OWS code element's text content to one string field; no attributes are mapped.
 */
package oracle.lbs.webmaptileserver.v100.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * An ows code (such as an ows:Identifier): its text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CodeType", namespace = "http://www.opengis.net/ows/1.1")
public class CodeType
{
  @XmlValue
  protected String value;

  public String getValue()
  {
    return value;
  }
}
