package oracle.lbs.webmaptileserver.v100.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An ows:Operation (GetCapabilities, GetTile, GetFeatureInfo): its name and the distributed
 * computing platforms (DCP) through which it is reached.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.opengis.net/ows/1.1")
public class Operation
{
  @XmlElement(name = "DCP", namespace = "http://www.opengis.net/ows/1.1", required = true)
  protected List<DCP> dcp;

  @XmlAttribute(name = "name", required = true)
  protected String name;

  /** The live list of DCPs. */
  public List<DCP> getDCP()
  {
    if (dcp == null)
      dcp = new ArrayList<DCP>();
    return dcp;
  }

  public String getName()
  {
    return name;
  }
}
