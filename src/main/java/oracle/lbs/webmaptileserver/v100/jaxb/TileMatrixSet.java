package oracle.lbs.webmaptileserver.v100.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A wmts:TileMatrixSet: its identifier, coordinate system and tile matrices (one a zoom level,
 * in the document's order).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class TileMatrixSet
{
  @XmlElement(name = "Identifier", namespace = "http://www.opengis.net/ows/1.1", required = true)
  protected CodeType identifier;

  @XmlElement(name = "SupportedCRS", namespace = "http://www.opengis.net/ows/1.1")
  protected String supportedCRS;

  @XmlElement(name = "TileMatrix", required = true)
  protected List<TileMatrix> tileMatrix;

  public CodeType getIdentifier()
  {
    return identifier;
  }

  public String getSupportedCRS()
  {
    return supportedCRS;
  }

  /** The live list of tile matrices. */
  public List<TileMatrix> getTileMatrix()
  {
    if (tileMatrix == null)
      tileMatrix = new ArrayList<TileMatrix>();
    return tileMatrix;
  }
}
