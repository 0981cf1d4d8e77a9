/*
 * Stand-in for the Oracle JDBC driver's oracle.jdbc.OracleConnection: a java.sql.Connection with
 * the Oracle methods this project calls, so that a wrapper over any JDBC driver can implement it.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection
{
  /** Flag for close(int): ends only the proxy session opened on this connection. */
  int PROXY_SESSION = 1;

  /** The number of rows fetched in one round trip by statements made afterwards. */
  void setDefaultRowPrefetch(int rows) throws SQLException;

  /** The type descriptor cached on this connection under the SQL type name, or null. */
  Object getDescriptor(String sqlTypeName);

  /** Caches a type descriptor on this connection under the SQL type name. */
  void putDescriptor(String sqlTypeName, Object descriptor) throws SQLException;

  /** Whether a proxy session is open on this connection. */
  boolean isProxySession();

  /** Closes as the flag says (PROXY_SESSION). */
  void close(int flag) throws SQLException;
}
