/*
 * Checks the SQL predicate SDOBoxFilter builds and the values it binds. The window is passed as
 * four named corner binds of an optimized rectangle. A data source registered as 9i changes the
 * predicate for a geodetic box. Data sources are registered through QueryTestSupport, and the
 * bound values are captured by its recording statement.
 */
package oracle.sdovis.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import oracle.spatial.geometry.JGeometry;
import org.junit.jupiter.api.Test;

class SDOBoxFilterTest {

  @Test
  void boxPredicateAndBinds() throws Exception {
    QueryTestSupport.registerDataSource("box_ds", false);
    SDOBoxFilter op = new SDOBoxFilter("box_ds", "t.geom");
    op.setFilterBox(-122.5, 37.6, -122.3, 37.9, 8307);
    // Unlike SDOFilter, the box filter writes min_resolution into the parameter string as a
    // literal instead of binding it.
    op.setMinResoultion(2.0);

    assertEquals("MDSYS.SDO_FILTER(t.geom, MDSYS.SDO_GEOMETRY(2003, 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), "
        + "MDSYS.SDO_ORDINATE_ARRAY(:mvqboxxl, :mvqboxyl, :mvqboxxh, :mvqboxyh)), "
        + "'querytype=WINDOW min_resolution=2.0') = 'TRUE'", op.getSpatialPredicate());
    assertEquals(4, op.getNumBindingVariables());
    Map<String, Object> binds = QueryTestSupport.binds();
    op.prepare(QueryTestSupport.recordingStatement(binds));
    // The corners are bound by name as lower x, lower y, upper x, upper y.
    assertEquals(Map.of("mvqboxxl", -122.5, "mvqboxyl", 37.6, "mvqboxxh", -122.3, "mvqboxyh", 37.9), binds);

    // Any other window is reduced to its bounding box.
    op.setOperationGeometry(JGeometry.createLinearLineString(new double[] {1, 5, 3, 2, 4, 7}, 2, 0));
    binds.clear();
    op.prepare(QueryTestSupport.recordingStatement(binds));
    // Line vertices (1,5), (3,2), (4,7) give x from 1 to 4 and y from 2 to 7, so the bound box is
    // 1, 2, 4, 7.
    assertEquals(Map.of("mvqboxxl", 1.0, "mvqboxyl", 2.0, "mvqboxxh", 4.0, "mvqboxyh", 7.0), binds);
  }

  @Test
  void geodeticBoxOn9iIsTransformedToTheViewport() throws Exception {
    QueryTestSupport.registerDataSource("box_ds9i", true);
    SDOBoxFilter op = new SDOBoxFilter("box_ds9i", "geom");
    op.setFilterBox(0, 0, 10, 10, 8307);
    op.setMaxResoultion(1.0);
    // On 9i the box is built with SRID 0 and wrapped in VIEWPORT_TRANSFORM to 8307, and the max
    // resolution set above is left out.
    assertEquals("MDSYS.SDO_FILTER(geom, MDSYS.SDO_CS.VIEWPORT_TRANSFORM(MDSYS.SDO_GEOMETRY( 2003, 0, NULL, "
        + "MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(:mvqboxxl, :mvqboxyl, "
        + ":mvqboxxh, :mvqboxyh)), 8307 ), 'querytype=WINDOW') = 'TRUE'", op.getSpatialPredicate());
  }
}
