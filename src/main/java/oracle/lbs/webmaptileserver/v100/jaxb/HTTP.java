package oracle.lbs.webmaptileserver.v100.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlType;

/**
 * The ows:HTTP of a DCP: its ows:Get and ows:Post request methods in document order, each as an
 * element whose name tells the method.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.opengis.net/ows/1.1")
public class HTTP
{
  @XmlElementRefs({
    @XmlElementRef(name = "Get", namespace = "http://www.opengis.net/ows/1.1", type = JAXBElement.class),
    @XmlElementRef(name = "Post", namespace = "http://www.opengis.net/ows/1.1", type = JAXBElement.class)
  })
  protected List<JAXBElement<RequestMethodType>> getOrPost;

  /** The live list of the Get and Post elements. */
  public List<JAXBElement<RequestMethodType>> getGetOrPost()
  {
    if (getOrPost == null)
      getOrPost = new ArrayList<JAXBElement<RequestMethodType>>();
    return getOrPost;
  }
}
