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

  public void setTableName(String v) { tableName = v; }
  public void setColumnName(String v) { columnName = v; }
  public void setExtent(double[] v) { extent = v; }
  public void setSRID(int v) { SRID = v; }
}
