package oracle.sdovis.ds;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * A database data source served by the servlet container: a
 * javax.sql.DataSource looked up by its JNDI name. The connecting user and
 * the database's release are read from the first connection, made when the
 * data source is created.
 */
public class OracleDBDataSource extends AbstractDBDataSource
{
  private final DataSource ds;
  private String user;

  public OracleDBDataSource(String name, String jndiLocation) throws NamingException, SQLException
  {
    this.name = name;
    this.ds = (DataSource) new InitialContext().lookup(jndiLocation);
    Connection c = ds.getConnection();
    try
    {
      DatabaseMetaData md = c.getMetaData();
      user = md.getUserName();
      NativeOracleDataSource.readVersion(this, md);
    }
    finally
    {
      c.close();
    }
  }

  public Connection getConnection() throws SQLException
  {
    if (closed)
      throw new SQLException("data source " + name + " is closed.");
    return ds.getConnection();
  }

  public Connection getConnection(String user, String pwd) throws SQLException
  {
    if (closed)
      throw new SQLException("data source " + name + " is closed.");
    return ds.getConnection(user, pwd);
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

  public DataSource getUnwrappedDataSource()
  {
    return ds;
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

  /** The container owns the connections; this only marks the data source closed. */
  public void close()
  {
    closed = true;
  }
}
