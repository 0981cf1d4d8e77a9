/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.CustomDatumFactory: makes the Java object of a
 * CustomDatum class from an SQL value read from the database.
 */
package oracle.sql;

import java.sql.SQLException;

public interface CustomDatumFactory
{
  /**
   * @param d the SQL value, null for SQL NULL
   * @param sqlType its java.sql.Types code
   */
  CustomDatum create(Datum d, int sqlType) throws SQLException;
}
