package oracle.sdovis.query;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;

/** Test helpers for the spatial operators: a registered database data source and a statement that records its named binds. */
final class QueryTestSupport {

  private QueryTestSupport() {}

  /** Registers a database data source of the given version under the name, replacing any earlier one. */
  static void registerDataSource(String dsName, boolean version9i) throws Exception {
    AbstractDBDataSource ds = new AbstractDBDataSource() {
      { name = dsName; is9i = version9i; }
      public Connection getConnection() { throw new UnsupportedOperationException(); }
      public Connection getConnection(String user, String pwd) { throw new UnsupportedOperationException(); }
      public Connection getProxyConnection(String user, Properties props) { throw new UnsupportedOperationException(); }
      public boolean supportOLS() { return false; }
      public DataSource getUnwrappedDataSource() { return null; }
      public void close() { closed = true; }
      public String getUser() { return "SCOTT"; }
      public String getUserInfoPackageName() { return userInfoPackageName; }
      public void setUserInfoPackageName(String pn) { userInfoPackageName = pn; }
    };
    Field f = DSManager.class.getDeclaredField("visList");
    f.setAccessible(true);
    ((Hashtable) f.get(null)).put(dsName.toUpperCase(), ds);
  }

  /**
   * A prepared statement that records setXxxAtName calls (name to value) into binds. Its
   * connection answers nothing, so binding must not need the database.
   */
  static OraclePreparedStatement recordingStatement(Map<String, Object> binds) {
    Connection conn = (Connection) Proxy.newProxyInstance(QueryTestSupport.class.getClassLoader(),
        new Class<?>[] {Connection.class}, (p, m, a) -> {
          throw new UnsupportedOperationException(m.getName());
        });
    return (OraclePreparedStatement) Proxy.newProxyInstance(QueryTestSupport.class.getClassLoader(),
        new Class<?>[] {OraclePreparedStatement.class}, (p, m, a) -> {
          if (m.getName().equals("getConnection")) return conn;
          if (m.getName().endsWith("AtName")) { binds.put((String) a[0], a[1]); return null; }
          throw new UnsupportedOperationException(m.getName());
        });
  }

  static Map<String, Object> binds() { return new LinkedHashMap<>(); }
}
