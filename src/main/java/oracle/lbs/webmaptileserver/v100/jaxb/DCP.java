/*
 * An anonymous type (empty XmlType name), so it binds only as the DCP element, holding one HTTP
 * child in the OWS 1.1 namespace.
 */
package oracle.lbs.webmaptileserver.v100.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An ows:DCP of an operation: its HTTP request methods.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.opengis.net/ows/1.1")
public class DCP
{
  @XmlElement(name = "HTTP", namespace = "http://www.opengis.net/ows/1.1")
  protected HTTP http;

  /**
   * Null when the DCP has no HTTP child.
   */
  public HTTP getHTTP()
  {
    return http;
  }
}
