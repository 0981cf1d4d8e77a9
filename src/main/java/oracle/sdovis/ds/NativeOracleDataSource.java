package oracle.sdovis.ds;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.mapviewer.share.util.LogFactory;

/**
 * A database data source that opens its own JDBC connections, either from a
 * JDBC URL or from a host, port and SID (jdbc:oracle:thin:@host:port:sid),
 * as the given user. The database's release is read from the first
 * connection, which is made when the data source is created.
 */
public class NativeOracleDataSource extends AbstractDBDataSource
{
  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  private final String jdbcURL;
  private final String host;
  private final String port;
  private final String sid;
  private final String user;
  private final String password;
  private final String connectString;
  private final int nlsLang;

  /**
   * @param jdbcURL the JDBC URL, or null to build one from host, port and SID
   * @param connectString the driver kind ("thin", "oci8", ...) or a connect
   *        descriptor; null means "thin"
   * @param nls_lang the client character set code
   */
  public NativeOracleDataSource(String name, String jdbcURL, String host, String port,
                                String sid, String owner, String pwd,
                                String connectString, int nls_lang) throws SQLException
  {
    this.name = name;
    this.host = host;
    this.port = port;
    this.sid = sid;
    this.user = owner;
    this.password = pwd;
    this.connectString = connectString;
    this.nlsLang = nls_lang;
    this.jdbcURL = (jdbcURL != null) ? jdbcURL : buildURL(host, port, sid, connectString);
    readVersion();
  }

  /**
   * A data source on the default listener port (1521) that connects through
   * the given driver kind or connect descriptor, with no user given.
   */
  public NativeOracleDataSource(String name, String host, String sid, String archive,
                                int charset) throws SQLException
  {
    this(name, null, host, "1521", sid, null, null, archive, charset);
  }

  private static String buildURL(String host, String port, String sid, String connectString)
  {
    if (connectString != null && connectString.trim().startsWith("("))
      return "jdbc:oracle:thin:@" + connectString.trim();
    String kind = (connectString == null || connectString.trim().length() == 0)
                  ? "thin" : connectString.trim();
    return "jdbc:oracle:" + kind + ":@" + host + ":" + port + ":" + sid;
  }

  /** Sets the release flags from the database; a database that is not Oracle counts as current. */
  private void readVersion() throws SQLException
  {
    Connection c = getConnection();
    try
    {
      readVersion(this, c.getMetaData());
    }
    finally
    {
      c.close();
    }
  }

  /** Sets a database data source's release flags from its database's metadata. */
  static void readVersion(AbstractDBDataSource ds, DatabaseMetaData md) throws SQLException
  {
    String product = md.getDatabaseProductName();
    ds.setDbProductVersion(md.getDatabaseProductVersion());
    if (product != null && product.toUpperCase().indexOf("ORACLE") >= 0)
    {
      int major = md.getDatabaseMajorVersion();
      ds.pre9i = major < 9;
      ds.is9i = major == 9;
    }
    ds.tenG = !ds.pre9i && !ds.is9i;
  }

  public Connection getConnection() throws SQLException
  {
    return getConnection(user, password);
  }

  public Connection getConnection(String user, String pwd) throws SQLException
  {
    if (closed)
      throw new SQLException("data source " + name + " is closed.");
    Properties p = new Properties();
    if (user != null)
      p.put("user", user);
    if (pwd != null)
      p.put("password", pwd);
    return DriverManager.getConnection(jdbcURL, p);
  }

  /** Proxy sessions need the driver's own proxy support, which plain JDBC does not offer. */
  public Connection getProxyConnection(String withUser, Properties props) throws SQLException
  {
    throw new SQLException("proxy sessions are not supported by data source " + name + ".");
  }

  /** Label security is not used by this data source. */
  public boolean supportOLS()
  {
    return false;
  }

  /** There is no container data source under this one. */
  public DataSource getUnwrappedDataSource()
  {
    return null;
  }

  public String getUser()
  {
    return user;
  }

  public String getUserInfoPackageName()
  {
    return userInfoPackageName;
  }

  public void setUserInfoPackageName(String pn)
  {
    userInfoPackageName = pn;
  }

  public void close()
  {
    closed = true;
    log.fine("data source " + name + " closed.");
  }

  /**
   * True when this data source connects to the same database as the same
   * user: host, port, SID, user, password and connect descriptor all equal
   * (host and user ignoring case).
   */
  public boolean matches(String host, String port, String sid, String owner, String pwd,
                         String connectDescriptor)
  {
    return same(this.host, host, true) && same(this.port, port, false) &&
           same(this.sid, sid, false) && same(this.user, owner, true) &&
           same(this.password, pwd, false) && same(this.connectString, connectDescriptor, false);
  }

  private static boolean same(String a, String b, boolean ignoreCase)
  {
    if (a == null || b == null)
      return a == b;
    return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
  }
}
