package oracle.sdovis.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

/**
 * <p> 
 * Title: SDOFilter class
 * </p>
 *
 * <p> 
 * Description: This class represents an SDO_FILTER operation (qwindowpredicate in SQL query)
 * </p>
 * 
 */

public class SDOFilter implements SpatialOp
{
  protected String dataSource; // datasource name
  protected String targetGeometryColumn; //geometry column being specified in the table
  /**
   * Bound as :svqfilterg; prepare passes it to JGeometry.store.
   */
  protected JGeometry filterGeometry;
  protected double minResolution = Double.NaN; // low image resolution to allow
  protected double maxResolution = Double.NaN; // high image resolution to allow

  public SDOFilter(String dataSource, String targetGeometryColumn) {
    this.dataSource = dataSource;
    this.targetGeometryColumn = targetGeometryColumn;
  }

  public void setOperationGeometry(JGeometry geom)
  {
    this.filterGeometry = geom;
  }

  public JGeometry getOperationGeometry()
  {
     return this.filterGeometry;
  }

  /**
   * Returns 0 while no geometry has been set.
   */
  public int getSrid()
  {
    return this.filterGeometry != null ? this.filterGeometry.getSRID() : 0;
  }

  /**
   * Set leaf variables into an oracle.jdbc.OraclePreparedStatement object
   * @param s oracle.jdbc.OraclePreparedStatement object
   */
  public void prepare(PreparedStatement s) throws SQLException
  {
    STRUCT stru = null;
    // The geometry is stored through the statement's own connection so the descriptors match that
    // database.
    Connection conn = s.getConnection();
    Object[] geodesc = Util.createDBGeomDescriptors(conn);
    stru = JGeometry.store(this.filterGeometry, conn, geodesc);

    OraclePreparedStatement stmt = (OraclePreparedStatement)s;
    stmt.setObjectAtName("svqfilterg", stru);

    //check whether the data source is set.
    AbstractDBDataSource ds = (AbstractDBDataSource)DSManager.get(this.dataSource);
    if(ds == null)
       throw new IllegalArgumentException("invalid data source.");
    // Resolution values are bound only for databases newer than 9i, the only ones whose predicate
    // uses the :svqminres and :svqmaxres placeholders.
    if(!ds.is9i() && !ds.isPre9i()) {
      if(!Double.isNaN(this.minResolution))
        stmt.setDoubleAtName("svqminres", this.minResolution);
      if(!Double.isNaN(this.maxResolution))
        stmt.setDoubleAtName("svqmaxres", this.maxResolution);
    }

  }

  /**
   * Return SDO_FILTER predicate representing applying this spatial operation
   * @return filter predicate
   */
  public String getSpatialPredicate( )
  {
    //check whether the data source is set.
    AbstractDBDataSource ds = (AbstractDBDataSource)DSManager.get(this.dataSource);
    if(ds == null)
       throw new IllegalArgumentException("invalid data source.");

    StringBuffer sb = new StringBuffer(512);
    // Older databases get a fixed window query with no resolution options, even if resolutions are
    // set.
    if(ds.is9i() || ds.isPre9i()) {
      sb.append("MDSYS.SDO_FILTER("+this.targetGeometryColumn+", :svqfilterg, 'querytype=WINDOW') = 'TRUE'");
    } else{
      if(Double.isNaN(this.minResolution) && Double.isNaN(this.maxResolution))
        sb.append("MDSYS.SDO_FILTER(" + this.targetGeometryColumn + ", :svqfilterg) = 'TRUE'");
      else {
        String temp1 = Double.isNaN(this.minResolution) ? "" : "'min_resolution=' || TO_CHAR(:svqminres, 'TM9', 'NLS_NUMERIC_CHARACTERS=''.,''')";
        // A leading space separates max_resolution only when min_resolution precedes it, e.g.
        // 'min_resolution=' || <bound value> || ' max_resolution=' || <bound value>.
        String temp2 = Double.isNaN(this.maxResolution) ? "" : Double.isNaN(this.minResolution) ? "'max_resolution=' || TO_CHAR(:svqmaxres, 'TM9', 'NLS_NUMERIC_CHARACTERS=''.,''')" : " || ' max_resolution=' || TO_CHAR(:svqmaxres, 'TM9', 'NLS_NUMERIC_CHARACTERS=''.,''')";
        String temp = temp1+temp2;
         sb.append("MDSYS.SDO_FILTER(" + this.targetGeometryColumn + ", :svqfilterg, "+temp+") = 'TRUE'");
      }
    }

    return sb.toString();
  }


  public void setDataSource(String ds)
  {
    this.dataSource = ds;
  }

  public String getDataSource()
  {
    return this.dataSource;
  }

  public void setTargetGeometryColumn(String col)
  {
    this.targetGeometryColumn = col;
  }

  public String getTargetGeometryColumn()
  {
    return this.targetGeometryColumn;
  }

  public void setMinResoultion(double resoultion)
  {
     this.minResolution = resoultion;
  }

  public double getMinResoultion()
  {
    return this.minResolution;
  }

  public void setMaxResoultion(double resoultion)
  {
     this.maxResolution = resoultion;
  }

  public double getMaxResoultion()
  {
    return this.maxResolution;
  }


  /**
   * Return number of binding variables used in the predicate.
   * @return number of binding variables
   */
  public int getNumBindingVariables()
  {
     return this.getNumBindingVariables(this.dataSource, this.minResolution, this.maxResolution);
  }

  /**
   * The count must match the placeholders getSpatialPredicate emits: the geometry always, plus one
   * for each non-NaN resolution on newer databases. Throws when the data source is not registered.
   */
  public static int getNumBindingVariables(String dataSource, double minResoultion, double maxResoultion)
  {
    //check whether the data source is set.
    AbstractDBDataSource ds = (AbstractDBDataSource)DSManager.get(dataSource);
    if(ds == null)
       throw new IllegalArgumentException("invalid data source.");

    if(ds.is9i() || ds.isPre9i())
      return 1;
    else {
      if(Double.isNaN(minResoultion) && Double.isNaN(maxResoultion))
        return 1;
      else {
        int ret = 0;
        if(!Double.isNaN(minResoultion))
          ret ++;
        if(!Double.isNaN(maxResoultion))
          ret ++;
        ret ++; //for the filterGeom.
        return ret;
      }
    }
  }

}
