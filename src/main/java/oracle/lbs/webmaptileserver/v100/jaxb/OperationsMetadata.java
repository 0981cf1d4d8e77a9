package oracle.lbs.webmaptileserver.v100.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The ows:OperationsMetadata of a capabilities document: the operations the server offers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.opengis.net/ows/1.1")
public class OperationsMetadata
{
  @XmlElement(name = "Operation", namespace = "http://www.opengis.net/ows/1.1", required = true)
  protected List<Operation> operation;

  /** The live list of operations. */
  public List<Operation> getOperation()
  {
    if (operation == null)
      operation = new ArrayList<Operation>();
    return operation;
  }
}
