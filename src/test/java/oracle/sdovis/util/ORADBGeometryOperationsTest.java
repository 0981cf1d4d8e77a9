package oracle.sdovis.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import oracle.sdovis.ds.OracleStandinTestSupport;
import oracle.spatial.geometry.JGeometry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ORADBGeometryOperationsTest {
  private Connection conn;

  private static final double TOL = 0.005;

  @BeforeEach
  void open() throws Exception {
    OracleStandinTestSupport.freshDatabase();
    conn = OracleStandinTestSupport.connect();
  }

  @AfterEach
  void close() throws Exception {
    conn.close();
  }

  private static JGeometry box(double x0, double y0, double x1, double y1) {
    return new JGeometry(x0, y0, x1, y1, 0);
  }

  private static JGeometry ring(double... xy) {
    return new JGeometry(2003, 0, new int[] {1, 1003, 1}, xy);
  }

  /** The area inside the polygon's rings: outer rings count up, holes down. */
  private static double area(JGeometry g) {
    int[] info = g.getElemInfo();
    double[] o = g.getOrdinatesArray();
    double a = 0;
    for (int e = 0; e < info.length; e += 3) {
      int from = info[e] - 1, to = e + 3 < info.length ? info[e + 3] - 1 : o.length;
      for (int i = from; i + 3 < to; i += 2) {
        a += (o[i] * o[i + 3] - o[i + 2] * o[i + 1]) / 2;
      }
    }
    return a;
  }

  @Test
  void computesSetOperationsBufferValidationAndCleanUpOnTheServer() throws Exception {
    JGeometry a = box(0, 0, 4, 4), b = box(2, 2, 6, 6);
    JGeometry u = ORADBGeometryOperations.union(conn, a, b, TOL);
    assertEquals(28, area(u), 1e-9);
    assertArrayEquals(new double[] {0, 0, 6, 6}, u.getMBR(), 1e-9);
    JGeometry i = ORADBGeometryOperations.intersection(conn, a, b, TOL);
    assertArrayEquals(new double[] {2, 2, 4, 4}, i.getMBR(), 1e-9);
    assertEquals(12, area(ORADBGeometryOperations.difference(conn, a, b, TOL)), 1e-9);
    JGeometry x = ORADBGeometryOperations.xor(conn, a, b, TOL);
    assertEquals(JGeometry.GTYPE_MULTIPOLYGON, x.getType());
    assertEquals(24, area(x), 1e-9);

    try (Statement s = conn.createStatement()) {
      s.execute("CREATE TABLE parcels (id VARCHAR2(10), geom MDSYS.SDO_GEOMETRY)");
    }
    try (PreparedStatement ps = conn.prepareStatement("INSERT INTO parcels VALUES (?, ?)")) {
      ps.setString(1, "A");
      ps.setObject(2, JGeometry.store(a, conn));
      ps.executeUpdate();
      ps.setString(1, "B");
      ps.setObject(2, JGeometry.store(b, conn));
      ps.executeUpdate();
    }
    JGeometry buf = ORADBGeometryOperations.buffer(conn, "parcels", "geom", "id", "A", 1, TOL);
    assertArrayEquals(new double[] {-1, -1, 5, 5}, buf.getMBR(), 1e-9);
    assertEquals(16 + 4 * 4 + Math.PI, area(buf), 0.05);
    JGeometry ab = ORADBGeometryOperations.intersection(conn, "parcels", "geom", "id",
        new String[] {"A"}, "parcels", "geom", "id", new String[] {"B"}, TOL);
    assertArrayEquals(new double[] {2, 2, 4, 4}, ab.getMBR(), 1e-9);

    JGeometry bowtie = ring(0, 0, 2, 2, 2, 0, 0, 2, 0, 0);
    assertEquals("TRUE", ORADBGeometryOperations.validateGeometry(conn, a, TOL));
    assertTrue(ORADBGeometryOperations.validateGeometry(conn, bowtie, TOL).startsWith("13349"));
    JGeometry fixed = ORADBGeometryOperations.rectifyGeometry(conn, bowtie, TOL);
    assertEquals("TRUE", ORADBGeometryOperations.validateGeometry(conn, fixed, TOL));
    assertEquals(2, area(fixed), 1e-9);
    JGeometry dup = ORADBGeometryOperations.removeDuplicateVertices(conn,
        ring(0, 0, 2, 0, 2, 0, 2, 2, 0, 2, 0, 0), TOL);
    assertArrayEquals(new double[] {0, 0, 2, 0, 2, 2, 0, 2, 0, 0}, dup.getOrdinatesArray());
  }

  @Test
  void listFormsFoldPairwiseAndFailuresGiveNull() throws Exception {
    JGeometry a = box(0, 0, 4, 4);
    JGeometry[] others = {box(2, 2, 6, 6), box(10, 10, 12, 12)};
    assertEquals(32, area(ORADBGeometryOperations.union(conn, a, others, TOL)), 1e-9);
    assertEquals(12, area(ORADBGeometryOperations.difference(conn, a, others, TOL)), 1e-9);
    // the disjoint member intersects to nothing and is left out of the union of the pieces
    JGeometry i = ORADBGeometryOperations.intersection(conn, a, others, TOL);
    assertArrayEquals(new double[] {2, 2, 4, 4}, i.getMBR(), 1e-9);
    assertNull(ORADBGeometryOperations.intersection(conn, a, new JGeometry[] {others[1]}, TOL));
    // an empty list leaves the geometry as it is, except for intersection
    assertEquals(a, ORADBGeometryOperations.union(conn, a, new JGeometry[0], TOL));
    assertNull(ORADBGeometryOperations.intersection(conn, a, new JGeometry[0], TOL));
    // a server error (here a line, which has no area) is logged and gives null, also in a fold
    JGeometry line = new JGeometry(2002, 0, new int[] {1, 2, 1}, new double[] {0, 0, 5, 5});
    assertNull(ORADBGeometryOperations.union(conn, a, line, TOL));
    assertNull(ORADBGeometryOperations.union(conn, a, new JGeometry[] {others[0], line}, TOL));
  }
}
