package oracle.lbs.webmaptileserver.v100.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The wmts:Contents of a capabilities document: its tile matrix sets.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContentsType")
public class ContentsType
{
  @XmlElement(name = "TileMatrixSet")
  protected List<TileMatrixSet> tileMatrixSet;

  /** The live list of tile matrix sets. */
  public List<TileMatrixSet> getTileMatrixSet()
  {
    if (tileMatrixSet == null)
      tileMatrixSet = new ArrayList<TileMatrixSet>();
    return tileMatrixSet;
  }
}
