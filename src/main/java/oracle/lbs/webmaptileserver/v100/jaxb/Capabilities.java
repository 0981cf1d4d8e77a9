/*
 * JAXB fills the capabilities root through its fields directly, since access is by field, so each
 * getter only reads what unmarshalling set and never builds a default.
 */
package oracle.lbs.webmaptileserver.v100.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root of a WMTS capabilities document (wmts:Capabilities): its version, its operations
 * metadata and its contents.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Capabilities")
public class Capabilities
{
  @XmlAttribute(name = "version", required = true)
  protected String version;

  /**
   * Unlike Contents, this child is matched only in the OWS 1.1 namespace; an OperationsMetadata
   * element in another namespace is not bound here.
   */
  @XmlElement(name = "OperationsMetadata", namespace = "http://www.opengis.net/ows/1.1")
  protected OperationsMetadata operationsMetadata;

  @XmlElement(name = "Contents")
  protected ContentsType contents;

  public String getVersion()
  {
    return version;
  }

  public OperationsMetadata getOperationsMetadata()
  {
    return operationsMetadata;
  }

  /**
   * Null when the document has no Contents element.
   */
  public ContentsType getContents()
  {
    return contents;
  }
}
