/*
 * Declares the ows:Get and ows:Post elements for JAXB, both scoped to HTTP, so that HTTP's element
 * references resolve to them when unmarshalling. Each factory method wraps a RequestMethodType in
 * a JAXBElement named in the OWS 1.1 namespace.
 */
package oracle.lbs.webmaptileserver.v100.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * The element declarations of this package, for JAXB: the ows:Get and ows:Post elements of an
 * HTTP DCP.
 */
@XmlRegistry
public class ObjectFactory
{
  private static final String OWS = "http://www.opengis.net/ows/1.1";

  @XmlElementDecl(namespace = OWS, name = "Get", scope = HTTP.class)
  public JAXBElement<RequestMethodType> createHTTPGet(RequestMethodType value)
  {
    // The QName given here must match the declared name, because in HTTP's list the element name
    // is all that tells a Get from a Post.
    return new JAXBElement<RequestMethodType>(new QName(OWS, "Get"), RequestMethodType.class,
                                              HTTP.class, value);
  }

  @XmlElementDecl(namespace = OWS, name = "Post", scope = HTTP.class)
  public JAXBElement<RequestMethodType> createHTTPPost(RequestMethodType value)
  {
    return new JAXBElement<RequestMethodType>(new QName(OWS, "Post"), RequestMethodType.class,
                                              HTTP.class, value);
  }
}
