package oracle.sdovis.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;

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
  void unionComputedOnTheServer() throws Exception {
    JGeometry u = ORADBGeometryOperations.union(conn, box(0, 0, 4, 4), box(2, 2, 6, 6), TOL);
    assertEquals(28, area(u), 1e-9);
    assertArrayEquals(new double[] {0, 0, 6, 6}, u.getMBR(), 1e-9);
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
