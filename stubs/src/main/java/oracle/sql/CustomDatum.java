/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.CustomDatum: a Java object that maps itself to
 * an SQL value (a Datum) to be bound or stored.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public interface CustomDatum
{
  Datum toDatum(Connection conn) throws SQLException;
}
