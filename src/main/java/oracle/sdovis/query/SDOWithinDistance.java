package oracle.sdovis.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

/**
 * <p> 
 * Title: SDOWithinDistance class
 * </p>
 *
 * <p> 
 * Description: This class represents an SDO_WITHIN_DISTANCE operation.
 * </p>
 * 
 */

public class SDOWithinDistance implements SpatialOp
{
  /**
   * Written into the predicate as a literal with unit=meter.
   */
  protected double distance; // distance around the opGeometry
  protected String dataSource; // datasource name
  protected String targetGeometryColumn; //geometry column being specified in the table
  protected JGeometry opGeometry;
  protected boolean primaryFilterOnly = false;

  public SDOWithinDistance(String dataSource, String targetGeometryColumn, double distance) {
      this.dataSource = dataSource;
      this.targetGeometryColumn = targetGeometryColumn;
      this.distance = distance;
  }

  public void setOperationGeometry(JGeometry geom)
  {
    this.opGeometry = geom;
  }

  public JGeometry getOperationGeometry()
  {
    return this.opGeometry;
  }

  /**
   * Return SDO_WITHIN_DISTANCE predicate representing applying this spatial operation
   * @return filter predicate
   */
  public String getSpatialPredicate()
  {
    // The srid read below is not used in the predicate text.
    if(this.opGeometry == null)
      throw new IllegalArgumentException("Operation geometry must be set!");

    int srid = this.opGeometry.getSRID();
    String distanceOpt = ""+distance;

    // With primaryFilterOnly set, querytype=FILTER is appended to the options.
    String queryType = this.primaryFilterOnly ? " querytype=FILTER" : "";

    return "SDO_WITHIN_DISTANCE("+targetGeometryColumn+", :svqwdistg, "+"'distance = " + distanceOpt + " unit=meter" + queryType +"') = 'TRUE'";
  }

  /**
   * Set leaf variables into an oracle.jdbc.OraclePreparedStatement object
   * @param s oracle.jdbc.OraclePreparedStatement object
   */
  public void prepare(PreparedStatement s) throws SQLException
  {
    STRUCT stru = null;
    Connection conn = s.getConnection();
    Object[] geodesc = Util.createDBGeomDescriptors(conn);
    stru = JGeometry.store(this.opGeometry, conn, geodesc);

    OraclePreparedStatement stmt = (OraclePreparedStatement)s;
    // Must match the :svqwdistg placeholder; a null geometry reaches JGeometry.store unchecked.
    stmt.setObjectAtName("svqwdistg", stru);
  }

  public void setDataSource(String ds)
  {
      this.dataSource = ds;
  }

  public String getDataSource()
  {
      return this.dataSource;
  }

  /**
   * Return number of binding variables used in the predicate.
   * @return number of binding variables
   */
  public int getNumBindingVariables()
  {
    // Only the geometry is bound; distance and options are literals.
    return 1;
  }

  public int getSrid() {
     return this.opGeometry != null ? this.opGeometry.getSRID() : 0;
  }

  public void setPrimaryFilterOnly(boolean b){
    this.primaryFilterOnly = b;
  }

  public boolean isPrimaryFilterOnly(){
      return this.primaryFilterOnly;
  }
}
