package oracle.mapviewer.share;

/**
 * The extent {minx, miny, maxx, maxy} of a spatial column with its SRID.
 */
public class SpatialColumnExtent implements java.io.Serializable
{
  static final long serialVersionUID = -1250613387761024433L;

  protected String tableName;
  protected String columnName;
  protected double[] extent;
  protected int SRID = 0;

  public String getTableName() { return tableName; }
  public void setTableName(String v) { tableName = v; }
  public String getColumnName() { return columnName; }
  public void setColumnName(String v) { columnName = v; }
  public double[] getExtent() { return extent; }
  public void setExtent(double[] v) { extent = v; }
  public int getSRID() { return SRID; }
  public void setSRID(int v) { SRID = v; }
}
