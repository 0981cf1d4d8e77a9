/*
 * Stand-in for the Oracle JDBC driver's oracle.jdbc.OraclePreparedStatement: a
 * java.sql.PreparedStatement with the Oracle methods this project calls, among them binding by
 * the name of a :name placeholder, so that a wrapper over any JDBC driver can implement it. A
 * name binds every placeholder of that name in the statement's SQL.
 */
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.ARRAY;

public interface OraclePreparedStatement extends PreparedStatement
{
  void setObjectAtName(String parameterName, Object value) throws SQLException;

  void setDoubleAtName(String parameterName, double value) throws SQLException;

  void setARRAYAtName(String parameterName, ARRAY value) throws SQLException;
}
