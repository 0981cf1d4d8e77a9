package oracle.sdovis.ds;

import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntPredicate;

import oracle.jdbc.OracleDriver;
import oracle.spatial.geometry.JGeometry;

/**
 * Test helpers for the database stand-in: a fresh in-memory H2 database behind the jdbc:oracle:
 * driver, a data source registered on it, SQL run through the stand-in, a table of geometries
 * with its metadata row, and pixels counted in the quarters of a map.
 */
public class OracleStandinTestSupport {
  public static final String URL = "jdbc:oracle:thin:@127.0.0.1:1521:orcl";
  public static final String USER = "scott";
  public static final String PASSWORD = "tiger";
  private static final AtomicInteger databases = new AtomicInteger();

  /** Points the stand-in driver at a new, empty in-memory H2 database. */
  public static void freshDatabase() {
    System.setProperty(OracleDriver.H2_URL_PROPERTY, "jdbc:h2:mem:standin" + databases.incrementAndGet()
        + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
  }

  /** A fresh database, registered as a data source of the given name (host, port and SID URL). */
  public static void registerFresh(String dsName) throws Exception {
    freshDatabase();
    DSManager.registerOracleJdbcDS(dsName, "127.0.0.1", "1521", "orcl", USER, PASSWORD, null, 0);
  }

  /** A connection through the stand-in driver to the current database. */
  public static Connection connect() throws Exception {
    return DriverManager.getConnection(URL, USER, PASSWORD);
  }

  /** Runs SQL statements through the stand-in driver. */
  public static void run(String... sql) throws Exception {
    try (Connection c = connect(); Statement s = c.createStatement()) {
      for (String q : sql)
        s.execute(q);
    }
  }

  /** Runs one SQL statement through the stand-in driver, the values bound to its ? in order. */
  public static void update(String sql, Object... values) throws Exception {
    try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++)
        ps.setObject(i + 1, values[i]);
      ps.executeUpdate();
    }
  }

  /**
   * Makes the table (ID NUMBER, NAME VARCHAR2, GEOM SDO_GEOMETRY) holding the given geometries
   * (names "F1", "F2", ...) and its USER_SDO_GEOM_METADATA row.
   */
  public static void putGeometries(String table, int srid, JGeometry... geoms) throws Exception {
    run("CREATE TABLE " + table + " (ID NUMBER PRIMARY KEY, NAME VARCHAR2(32), GEOM MDSYS.SDO_GEOMETRY)");
    update("INSERT INTO USER_SDO_GEOM_METADATA VALUES (?, 'GEOM', MDSYS.SDO_DIM_ARRAY("
        + "MDSYS.SDO_DIM_ELEMENT('X', -180, 180, 0.05), MDSYS.SDO_DIM_ELEMENT('Y', -90, 90, 0.05)), ?)",
        table.toUpperCase(), srid == 0 ? null : srid);
    try (Connection c = connect();
         PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " VALUES (?, ?, ?)")) {
      for (int i = 0; i < geoms.length; i++) {
        geoms[i].setSRID(srid);
        ps.setInt(1, i + 1);
        ps.setString(2, "F" + (i + 1));
        ps.setObject(3, JGeometry.store(geoms[i], c));
        ps.executeUpdate();
      }
    }
  }

  /** A square polygon of the given side with its lower left corner at x, y. */
  public static JGeometry square(double x, double y, double size) {
    return JGeometry.createLinearPolygon(new double[] { x, y, x + size, y, x + size, y + size, x, y + size, x, y }, 2, 0);
  }

  /**
   * Counts the pixels of each quarter of the image (upper left, upper right, lower left, lower
   * right) that match, leaving out those next to the lines between the quarters.
   */
  public static int[] quarters(BufferedImage img, IntPredicate match) {
    int w = img.getWidth(), h = img.getHeight();
    int[] n = new int[4];
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        if (Math.abs(x - w / 2) > 2 && Math.abs(y - h / 2) > 2 && match.test(img.getRGB(x, y)))
          n[(y < h / 2 ? 0 : 2) + (x < w / 2 ? 0 : 1)]++;
    return n;
  }

  /** The opaque pixels of exactly the colour (rgb) in each quarter of the image. */
  public static int[] quarters(BufferedImage img, int color) {
    return quarters(img, p -> (p >>> 24) > 128 && (p & 0xffffff) == color);
  }
}
