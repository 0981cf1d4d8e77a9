package oracle.sdovis.ds;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Contract for data sources backed by a database: plain, credentialed and proxy connections,
 * database version checks, access to the underlying javax.sql.DataSource, the user-info package
 * name, and the proxy-session and web-user settings that AbstractDBDataSource stores.
 */
public interface DBDataSource extends DataSourceI {
    public Connection getConnection() throws SQLException;

    public Connection getConnection(String user, String pwd)
        throws SQLException;

    /**
     * Creates Proxy Connection to Oracle database.
     * @param withUser User name to make connection.
     * @param props Parameters to define Proxy connection.
     * @return Connection object
     */
    public Connection getProxyConnection(String withUser, Properties props)
    throws SQLException;

    public boolean isPre9i();

    public boolean is9i();

    public boolean is10g();

    public DataSource getUnwrappedDataSource();

    /**
     * @return package name
     */
    public String getUserInfoPackageName();

    public void setUserInfoPackageName(String pn);

    public boolean isUserIfnoPackageValid();

    public boolean useProxySession();

    public String getProxyType();

    public void setUseProxySession(boolean squid);

    /**
     * AbstractDBDataSource accepts only "USER_NAME" and "DISTINGUISED_NAME" here, in any case.
     */
    public void setProxyType(String proxyType);

    public void setWebUserType(String wut);

    public String getWebUserType();
}
