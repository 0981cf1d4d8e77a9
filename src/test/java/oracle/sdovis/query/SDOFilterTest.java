/*
 * Checks SDOFilter's predicate text and binds. The window geometry is always bound as a STRUCT
 * named svqfilterg. Resolutions are added only when set, each as its own numeric bind. A data
 * source registered as 9i gets a plain window query with no resolution parameters, however they
 * are set.
 */
package oracle.sdovis.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.Map;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;
import org.junit.jupiter.api.Test;

class SDOFilterTest {

  @Test
  void windowPredicateAndBinds() throws Exception {
    QueryTestSupport.registerDataSource("filter_ds", false);
    JGeometry window = new JGeometry(-10, 40, 5, 52, 8307);
    SDOFilter op = new SDOFilter("filter_ds", "t.geom");
    op.setOperationGeometry(window);

    assertEquals("MDSYS.SDO_FILTER(t.geom, :svqfilterg) = 'TRUE'", op.getSpatialPredicate());
    assertEquals(1, op.getNumBindingVariables());
    Map<String, Object> binds = QueryTestSupport.binds();
    op.prepare(QueryTestSupport.recordingStatement(binds));
    assertEquals(1, binds.size());
    // The bound value is a STRUCT that loads back into a geometry equal to the window.
    assertEquals(window, JGeometry.load(assertInstanceOf(STRUCT.class, binds.get("svqfilterg"))));

    op.setMaxResoultion(2.5);
    // The resolution is bound as a number and turned into text in SQL with TO_CHAR, using '.' as
    // the decimal mark. For 2.5 the parameter string is "max_resolution=2.5" whatever the
    // session's number format.
    assertEquals("MDSYS.SDO_FILTER(t.geom, :svqfilterg, 'max_resolution=' || TO_CHAR(:svqmaxres, 'TM9', 'NLS_NUMERIC_CHARACTERS=''.,''')) = 'TRUE'",
                 op.getSpatialPredicate());
    op.setMinResoultion(0.5);
    // With both limits set, min_resolution comes first, separated by a space.
    assertEquals("MDSYS.SDO_FILTER(t.geom, :svqfilterg, 'min_resolution=' || TO_CHAR(:svqminres, 'TM9', 'NLS_NUMERIC_CHARACTERS=''.,''') || ' max_resolution=' || TO_CHAR(:svqmaxres, 'TM9', 'NLS_NUMERIC_CHARACTERS=''.,''')) = 'TRUE'",
                 op.getSpatialPredicate());
    binds.clear();
    op.prepare(QueryTestSupport.recordingStatement(binds));
    // Three binds: the geometry plus one for each resolution.
    assertEquals(3, op.getNumBindingVariables());
    assertEquals(0.5, binds.get("svqminres"));
    assertEquals(2.5, binds.get("svqmaxres"));
  }

  @Test
  void olderDatabaseGetsWindowQueryWithoutResolutions() throws Exception {
    QueryTestSupport.registerDataSource("filter_ds9i", true);
    SDOFilter op = new SDOFilter("filter_ds9i", "geom");
    op.setOperationGeometry(new JGeometry(0, 0, 1, 1, 0));
    op.setMinResoultion(1);
    // On 9i the min resolution of 1 is dropped and 'querytype=WINDOW' is used instead.
    assertEquals("MDSYS.SDO_FILTER(geom, :svqfilterg, 'querytype=WINDOW') = 'TRUE'", op.getSpatialPredicate());
    Map<String, Object> binds = QueryTestSupport.binds();
    op.prepare(QueryTestSupport.recordingStatement(binds));
    // Only the geometry is bound, matching the single placeholder.
    assertEquals(java.util.Set.of("svqfilterg"), binds.keySet());
  }
}
