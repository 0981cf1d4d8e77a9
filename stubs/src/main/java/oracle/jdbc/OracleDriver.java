/*
 * Stand-in for the Oracle JDBC driver's oracle.jdbc.OracleDriver. It accepts jdbc:oracle: URLs
 * (thin, oci8, ...) and opens, in this process, the H2 database (in Oracle mode) named by the
 * system property oracle.jdbc.h2url, by default a file database under java.io.tmpdir; host, port
 * and service in the URL are not used, so no network address is ever called. User and password
 * are handed on to H2. The connection is returned as an OracleConnection whose statements and
 * result sets oracle.jdbc.standin.Statements wraps; the schema the program reads (the scripts of
 * standin/schema.list) is made on the first connection to a database.
 */
package oracle.jdbc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.standin.Statements;

public class OracleDriver implements Driver
{
  /** System property naming the H2 database URL that stands in for every Oracle database. */
  public static final String H2_URL_PROPERTY = "oracle.jdbc.h2url";

  static
  {
    // as JDBC drivers do: DriverManager finds it through META-INF/services/java.sql.Driver
    try
    {
      DriverManager.registerDriver(new OracleDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  static String h2Url()
  {
    String url = System.getProperty(H2_URL_PROPERTY);
    if (url == null || url.isEmpty())
      url = "jdbc:h2:file:" + new File(System.getProperty("java.io.tmpdir"), "oracle-standin").getAbsolutePath()
          + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH";
    return url;
  }

  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith("jdbc:oracle:");
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;
    Connection h2 = DriverManager.getConnection(h2Url(), info == null ? new Properties() : info);
    install(h2);
    return (Connection)Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
        new Class[]{OracleConnection.class}, new ConnectionHandler(h2));
  }

  /**
   * Runs the scripts of schema.list, in order, when the database has no MDSYS schema yet; then
   * sets the session's search path.
   */
  private static synchronized void install(Connection h2) throws SQLException
  {
    Statement s = h2.createStatement();
    try {
      ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = 'MDSYS'");
      rs.next();
      if (rs.getInt(1) == 0)
        try (BufferedReader list = new BufferedReader(new InputStreamReader(
                 OracleDriver.class.getResourceAsStream("standin/schema.list"), "UTF-8"))) {
          for (String name; (name = list.readLine()) != null; )
            if (!name.trim().isEmpty())
              s.execute("RUNSCRIPT FROM 'classpath:/oracle/jdbc/standin/" + name.trim() + "'");
        } catch (IOException e) {
          throw new SQLException("cannot read the stand-in's schema.list", e);
        }
      s.execute("SET SCHEMA_SEARCH_PATH PUBLIC, MDSYS");
    } finally {
      s.close();
    }
  }

  /** Hands Connection methods to the H2 connection and does the OracleConnection ones itself. */
  private static final class ConnectionHandler implements InvocationHandler
  {
    private final Connection h2;
    private final Hashtable descriptors = new Hashtable();

    ConnectionHandler(Connection h2) { this.h2 = h2; }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
    {
      String n = m.getName();
      if (n.equals("setDefaultRowPrefetch"))
        return null; // H2 runs in this process: rows are not fetched in round trips
      if (n.equals("getDescriptor"))
        return descriptors.get(args[0]);
      if (n.equals("putDescriptor")) {
        descriptors.put(args[0], args[1]);
        return null;
      }
      if (n.equals("isProxySession"))
        return Boolean.FALSE;
      if (n.equals("close") && args != null && args.length == 1) {
        if (((Integer)args[0]).intValue() != OracleConnection.PROXY_SESSION)
          h2.close();
        return null; // no proxy session is ever opened
      }
      if ((n.equals("unwrap") || n.equals("isWrapperFor")) && ((Class)args[0]).isInstance(proxy))
        return n.equals("unwrap") ? proxy : (Object)Boolean.TRUE;
      if (n.equals("equals"))
        return Boolean.valueOf(proxy == args[0]);
      if (n.equals("hashCode"))
        return Integer.valueOf(System.identityHashCode(proxy));
      Object st = Statements.statement((Connection)proxy, h2, m, args);
      if (st != null)
        return st;
      try {
        return m.invoke(h2, args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    }
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() { return 1; }

  public int getMinorVersion() { return 0; }

  public boolean jdbcCompliant() { return false; }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("getParentLogger");
  }
}
