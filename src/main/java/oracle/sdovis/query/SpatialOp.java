package oracle.sdovis.query;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.spatial.geometry.JGeometry;

/**
 * <p> 
 * SpatialOp is to represent a generic spatial operation (SDO_FILTER, etc.) that 
 * can make the SpatialWhereClause to be conjuncted.
 * It can be an 'atom' (leaf)  in the expression chain 
 * </p>
 */

public interface SpatialOp {

  /**
   * The predicate's placeholders must be exactly those bound by prepare.
   */
  public String getSpatialPredicate();

  public void prepare(PreparedStatement s) throws SQLException;

  public void setDataSource(String ds);

  public String getDataSource();

  /**
   * Must equal the number of values prepare binds.
   */
  public int getNumBindingVariables();

  public void setOperationGeometry(JGeometry g);

  public JGeometry getOperationGeometry();

  public int getSrid();
}
