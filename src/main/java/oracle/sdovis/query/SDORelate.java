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
 * Title: SDORelate class
 * </p>
 *
 * <p> 
 * Description: This class represents an SDO_RELATE operation.
 * </p>
 * 
 */

public class SDORelate implements SpatialOp
{
  protected String dataSource; // datasource name
  protected String targetGeometryColumn; //geometry column being specified in the table
  protected JGeometry filterGeometry;
  /**
   * Package-private, unlike the other fields; NaN means no limit.
   */
  double minResolution = Double.NaN; // low image resolution to allow
  double maxResolution = Double.NaN; // high image resolution to allow
  protected String mask;

  /**
   * Lowercase allowed masks; setMask lowercases its input before comparing, so matching ignores
   * case.
   */
  protected static String[] MASKS = {"anyinteract", "touch", "overlapbdyintersect", "equal", "inside",
  "coveredby", "contains", "covers", "on", "overlapbdydisjoint"};

  public SDORelate(String dataSource, String targetGeometryColumn, String mask) {
    this.dataSource = dataSource;
    this.targetGeometryColumn = targetGeometryColumn;
    // A null mask falls back to anyinteract, while setMask itself rejects null.
    if(mask == null){
      this.mask = "anyinteract";
    }else{
      this.setMask(mask);
    }
  }

  public void setOperationGeometry(JGeometry geom)
  {
    this.filterGeometry = geom;
  }

  public JGeometry getOperationGeometry()
  {
    return this.filterGeometry;
  }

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
    Connection conn = s.getConnection();
    Object[] geodesc = Util.createDBGeomDescriptors(conn);
    // The bind name must match the :svqfilterg placeholder in getSpatialPredicate.
    stru = JGeometry.store(this.filterGeometry, conn, geodesc);

    OraclePreparedStatement stmt = (OraclePreparedStatement)s;
    stmt.setObjectAtName("svqfilterg", stru);

    //check whether the data source is set.
    AbstractDBDataSource ds = (AbstractDBDataSource)DSManager.get(this.dataSource);
    if(ds == null)
       throw new IllegalArgumentException("invalid data source.");
    // Resolution binds mirror the predicate: only newer databases with non-NaN values get these
    // placeholders.
    if(!ds.is9i() && !ds.isPre9i()) {
      if(!Double.isNaN(this.minResolution))
        stmt.setDoubleAtName("svqminres", this.minResolution);
      if(!Double.isNaN(this.maxResolution))
        stmt.setDoubleAtName("svqmaxres", this.maxResolution);
    }

  }

  /**
   * Return SDO_RELATE predicate representing applying this spatial operation
   * @return filter predicate
   */
  public String getSpatialPredicate( )
  {
    //check whether the data source is set.
    AbstractDBDataSource ds = (AbstractDBDataSource)DSManager.get(this.dataSource);
    if(ds == null)
       throw new IllegalArgumentException("invalid data source.");

    StringBuffer sb = new StringBuffer(512);
    if(ds.is9i() || ds.isPre9i()) 
      sb.append("MDSYS.SDO_RELATE("+targetGeometryColumn+", :svqfilterg, 'mask="+this.mask+"') = 'TRUE'");
    else{
      if(Double.isNaN(this.minResolution) && Double.isNaN(this.maxResolution))
        sb.append("MDSYS.SDO_RELATE("+targetGeometryColumn+", :svqfilterg, "+"'mask="+this.mask+"') = 'TRUE'");
      else {
        // Each option carries a leading space so it follows the mask term, e.g. 'mask=touch'
        // || ' min_resolution=' || <bound value>.
        String temp1 = Double.isNaN(this.minResolution) ? "" : " || ' min_resolution=' || TO_CHAR(:svqminres, 'TM9', 'NLS_NUMERIC_CHARACTERS=''.,''')";
        String temp2 = Double.isNaN(this.maxResolution) ? "" :  " || ' max_resolution=' || TO_CHAR(:svqmaxres, 'TM9', 'NLS_NUMERIC_CHARACTERS=''.,''')";
        String temp = "'mask="+this.mask+"'"+temp1+temp2;
         sb.append("MDSYS.SDO_RELATE("+targetGeometryColumn+", :svqfilterg, "+temp+") = 'TRUE'");
      }
    }
    return sb.toString();
  }

  /**
   * Only names in MASKS are accepted, so the value inserted into the SQL literal comes from this
   * fixed list.
   */
  public void setMask(String m)
  {
    boolean contains = false;
    if(m != null){
      m = m.toLowerCase();
      for(int i =0; i < MASKS.length; i++){
        if(MASKS[i].equals(m)){
          contains = true;
          break;
        }
      }
    }
    if(m == null || !contains)
      throw new IllegalArgumentException("Invalid mask for sdo_relate:"+m+".");

   this.mask = m;
  }

  public String getMask(){
    return this.mask;
  }


  public void setDataSource(String ds)
  {
    this.dataSource = ds;
  }

  public String getDataSource()
  {
    return this.dataSource;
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
    // The mask is part of the SQL literal, not a bind, so the count equals SDOFilter's.
    return SDOFilter.getNumBindingVariables(this.dataSource, this.minResolution, this.maxResolution);
  }
}
