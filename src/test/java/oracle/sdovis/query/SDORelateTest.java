/*
 * Checks SDORelate's predicate, its binds and its mask check. The mask is written lower-case into
 * the parameter string. A set min resolution is appended through a bound value. The geometry and
 * the resolution are bound by name on a recording statement.
 */
package oracle.sdovis.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;
import org.junit.jupiter.api.Test;

class SDORelateTest {

  @Test
  void maskPredicateAndBinds() throws Exception {
    QueryTestSupport.registerDataSource("relate_ds", false);
    JGeometry window = JGeometry.createLinearPolygon(new double[] {0, 0, 4, 0, 4, 3, 0, 0}, 2, 32615);
    // The mask is given as "TOUCH" and appears as 'mask=touch' in the predicate.
    SDORelate op = new SDORelate("relate_ds", "c.shape", "TOUCH");
    op.setOperationGeometry(window);

    assertEquals("MDSYS.SDO_RELATE(c.shape, :svqfilterg, 'mask=touch') = 'TRUE'", op.getSpatialPredicate());
    op.setMinResoultion(3.0);
    // The resolution part is joined to the mask with a leading space inside the same parameter
    // string.
    assertEquals("MDSYS.SDO_RELATE(c.shape, :svqfilterg, 'mask=touch' || ' min_resolution=' || TO_CHAR(:svqminres, 'TM9', 'NLS_NUMERIC_CHARACTERS=''.,''')) = 'TRUE'",
                 op.getSpatialPredicate());
    assertEquals(2, op.getNumBindingVariables());

    Map<String, Object> binds = QueryTestSupport.binds();
    op.prepare(QueryTestSupport.recordingStatement(binds));
    assertEquals(window, JGeometry.load(assertInstanceOf(STRUCT.class, binds.get("svqfilterg"))));
    // The min resolution 3.0 is bound as a number beside the geometry, two binds in all.
    assertEquals(3.0, binds.get("svqminres"));
    assertEquals(2, binds.size());

    // A mask word the operator does not accept, such as "near", is rejected with
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> op.setMask("near"));
  }
}
