/*
 * Stand-in for the Oracle JDBC driver's oracle.jdbc.OracleResultSet: a java.sql.ResultSet with the
 * Oracle methods this project calls, so that a wrapper over any JDBC driver can implement it.
 */
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.CLOB;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;

public interface OracleResultSet extends ResultSet
{
  CLOB getCLOB(String columnName) throws SQLException;

  /** The column's value made into a Java object by the factory. */
  CustomDatum getCustomDatum(int columnIndex, CustomDatumFactory factory) throws SQLException;
}
