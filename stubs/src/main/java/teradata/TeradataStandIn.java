/*
 * Stand-in for the Teradata database that TeradataDataProvider.buildDataSet queries: a data
 * source whose connections open, in the same process, the H2 database that the system property
 * teradata.h2url names. A table's geometry column holds WKT (CLOB or VARCHAR). Statements are
 * made into H2's SQL first: CHARACTERS(x) becomes CHAR_LENGTH(x), and
 * col.ST_RELATE(new ST_GEOMETRY('wkt'),'pattern') a call of TD_ST_RELATE, which hands the DE-9IM
 * relate of the two shapes to JTS.
 */
package teradata;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

public class TeradataStandIn {
  public static final String H2_URL_PROPERTY = "teradata.h2url";

  /** A data source whose connections run the provider's SQL on the H2 database. */
  public static DataSource dataSource() {
    return (DataSource) Proxy.newProxyInstance(TeradataStandIn.class.getClassLoader(),
        new Class[] { DataSource.class }, (proxy, m, args) -> {
          if (m.getName().equals("getConnection"))
            return connect();
          throw new SQLFeatureNotSupportedException(m.getName());
        });
  }

  static Connection connect() throws SQLException {
    Connection h2 = DriverManager.getConnection(System.getProperty(H2_URL_PROPERTY,
        "jdbc:h2:file:" + new File(System.getProperty("java.io.tmpdir"), "teradata-standin")));
    try (Statement s = h2.createStatement()) {
      s.execute("CREATE ALIAS IF NOT EXISTS TD_ST_RELATE FOR \"teradata.TeradataStandIn.relate\"");
    }
    return (Connection) Proxy.newProxyInstance(TeradataStandIn.class.getClassLoader(),
        new Class[] { Connection.class }, (proxy, m, args) -> {
          if (m.getName().equals("prepareStatement"))
            args[0] = toH2((String) args[0]);
          try {
            return m.invoke(h2, args);
          } catch (InvocationTargetException e) {
            throw e.getCause();
          }
        });
  }

  static String toH2(String sql) {
    return sql.replaceAll("(?i)\\bCHARACTERS\\s*\\(", "CHAR_LENGTH(")
        .replaceAll("(?i)([\\w\"]+)\\.ST_RELATE\\(\\s*new\\s+ST_GEOMETRY\\(('[^']*')\\)\\s*,", "TD_ST_RELATE($1, $2,");
  }

  /** 1 when the DE-9IM matrix of the two shapes (WKT) matches the pattern, else 0. */
  public static int relate(String wkt, String other, String pattern) throws ParseException {
    if (wkt == null)
      return 0;
    WKTReader reader = new WKTReader();
    return reader.read(wkt).relate(reader.read(other), pattern) ? 1 : 0;
  }
}
