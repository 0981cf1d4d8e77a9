package oracle.lbs.webmaptileserver.v100.jaxb;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlType;

/**
 * A wmts:TileMatrix, one zoom level of a tile matrix set: its scale denominator, the top left
 * corner of its first tile (in the axis order of its coordinate system), the tile size in pixels
 * and the number of tiles across and down.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class TileMatrix
{
  @XmlElement(name = "Identifier", namespace = "http://www.opengis.net/ows/1.1", required = true)
  protected CodeType identifier;

  @XmlElement(name = "ScaleDenominator")
  protected double scaleDenominator;

  @XmlList
  @XmlElement(name = "TopLeftCorner", type = Double.class)
  protected List<Double> topLeftCorner;

  @XmlElement(name = "TileWidth", required = true)
  protected BigInteger tileWidth;

  @XmlElement(name = "TileHeight", required = true)
  protected BigInteger tileHeight;

  @XmlElement(name = "MatrixWidth", required = true)
  protected BigInteger matrixWidth;

  @XmlElement(name = "MatrixHeight", required = true)
  protected BigInteger matrixHeight;

  public double getScaleDenominator()
  {
    return scaleDenominator;
  }

  /** The live list of the corner's coordinates. */
  public List<Double> getTopLeftCorner()
  {
    if (topLeftCorner == null)
      topLeftCorner = new ArrayList<Double>();
    return topLeftCorner;
  }

  public BigInteger getTileWidth()
  {
    return tileWidth;
  }

  public BigInteger getTileHeight()
  {
    return tileHeight;
  }

  public BigInteger getMatrixWidth()
  {
    return matrixWidth;
  }

  public BigInteger getMatrixHeight()
  {
    return matrixHeight;
  }
}
