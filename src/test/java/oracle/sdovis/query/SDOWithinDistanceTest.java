/*
 * Checks that a within-distance operator built with a distance of 500 writes its SQL predicate
 * with the distance in meters, adds querytype=FILTER once primary-filter-only is set, and binds
 * the centre as one SDO_GEOMETRY STRUCT named svqwdistg.
 */
package oracle.sdovis.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.Map;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;
import org.junit.jupiter.api.Test;

class SDOWithinDistanceTest {

  @Test
  void distancePredicateAndBind() throws Exception {
    JGeometry center = new JGeometry(-71.06, 42.36, 8307);
    SDOWithinDistance op = new SDOWithinDistance("any_ds", "s.location", 500.0);
    op.setOperationGeometry(center);

    assertEquals("SDO_WITHIN_DISTANCE(s.location, :svqwdistg, 'distance = 500.0 unit=meter') = 'TRUE'",
                 op.getSpatialPredicate());
    op.setPrimaryFilterOnly(true);
    assertEquals("SDO_WITHIN_DISTANCE(s.location, :svqwdistg, 'distance = 500.0 unit=meter querytype=FILTER') = 'TRUE'",
                 op.getSpatialPredicate());
    assertEquals(1, op.getNumBindingVariables());

    Map<String, Object> binds = QueryTestSupport.binds();
    // prepare writes its binds into a statement that records them in binds, keyed by the
    // placeholder name without its colon.
    op.prepare(QueryTestSupport.recordingStatement(binds));
    assertEquals(1, binds.size());
    STRUCT bound = assertInstanceOf(STRUCT.class, binds.get("svqwdistg"));
    assertEquals("MDSYS.SDO_GEOMETRY", bound.getSQLTypeName());
    // Loading the bound STRUCT back must give an equal geometry, so the bind carries the centre
    // point unchanged.
    assertEquals(center, JGeometry.load(bound));
  }
}
