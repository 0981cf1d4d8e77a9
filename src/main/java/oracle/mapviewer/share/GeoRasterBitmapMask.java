package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * A bitmap mask of a GeoRaster theme: the raster (data table and id) holding the mask, the mask
 * layers, and the values its 0 and 1 bits map to.
 */
public class GeoRasterBitmapMask implements Serializable
{
  static final long serialVersionUID = -7407546155713410838L;

  protected String rasterDataTableName;
  protected int rasterId;
  protected int[] layers = new int[0];
  protected int zeroMapping = 0;
  protected int oneMapping = 1;

  public String getRasterDataTableName() { return rasterDataTableName; }
  public void setRasterDataTableName(String n) { rasterDataTableName = n; }
  public int getRasterId() { return rasterId; }
  public void setRasterId(int id) { rasterId = id; }
  public int[] getLayers() { return layers; }
  public void setLayers(int[] l) { layers = l == null ? new int[0] : l; }
  public int getZeroMapping() { return zeroMapping; }
  public void setZeroMapping(int m) { zeroMapping = m; }
  public int getOneMapping() { return oneMapping; }
  public void setOneMapping(int m) { oneMapping = m; }
}
