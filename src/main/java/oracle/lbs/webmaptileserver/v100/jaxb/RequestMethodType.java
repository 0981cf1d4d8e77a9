package oracle.lbs.webmaptileserver.v100.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * An ows:Get or ows:Post request method of an operation: the URL (xlink:href) to send it to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestMethodType", namespace = "http://www.opengis.net/ows/1.1")
public class RequestMethodType
{
  @XmlAttribute(name = "href", namespace = "http://www.w3.org/1999/xlink")
  @XmlSchemaType(name = "anyURI")
  protected String href;

  public String getHref()
  {
    return href;
  }
}
