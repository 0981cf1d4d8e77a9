package oracle.sdovis.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static oracle.sdovis.ds.OracleStandinTestSupport.square;

import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringJoiner;

import oracle.mapviewer.share.MapBounds;
import oracle.sdovis.DBMapMaker;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.OracleStandinTestSupport;
import oracle.spatial.geometry.JGeometry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The operators' predicates run on the database stand-in, at the edges of a 10 by 10 window. */
class SpatialOperatorRulesTest {
  static final JGeometry WINDOW = square(0, 0, 10);

  static JGeometry line(double... xy) {
    return JGeometry.createLinearLineString(xy, 2, 0);
  }

  @BeforeEach
  void shapes() throws Exception {
    OracleStandinTestSupport.registerFresh("opsrules");
    OracleStandinTestSupport.putGeometries("SHAPES", 0,
        square(10, 0, 2),                  // F1 touches the window's right side
        square(20, 20, 2),                 // F2 apart, 14.14 from the window's corner
        square(2, 2, 2),                   // F3 inside
        square(8, 8, 4),                   // F4 overlaps the corner
        JGeometry.createPoint(new double[] { 5, 5 }, 2, 0), // F5 inside
        line(10, 5, 15, 5),                // F6 ends on the right side
        line(-5, 5, 15, 5));               // F7 crosses the window
  }

  @AfterEach
  void remove() {
    DSManager.remove("opsrules");
  }

  /** The names of the SHAPES rows the operator's predicate selects, in id order. */
  static String select(SpatialOp op) throws Exception {
    op.setOperationGeometry(WINDOW);
    StringJoiner names = new StringJoiner(",");
    try (Connection c = OracleStandinTestSupport.connect();
         PreparedStatement ps = c.prepareStatement("SELECT name FROM shapes t WHERE "
             + op.getSpatialPredicate() + " ORDER BY id")) {
      op.prepare(ps);
      ResultSet rs = ps.executeQuery();
      while (rs.next())
        names.add(rs.getString(1));
    }
    return names.toString();
  }

  static String relate(String mask) throws Exception {
    return select(new SDORelate("opsrules", "t.geom", mask));
  }

  @Test
  void relateMasksAtTouchingInsideAndCrossingShapes() throws Exception {
    assertEquals("F1,F3,F4,F5,F6,F7", relate("ANYINTERACT"));
    assertEquals("F1,F6", relate("TOUCH"));
    assertEquals("F3,F5", relate("INSIDE"));
    assertEquals("F4,F7", relate("OVERLAPBDYINTERSECT"));
    assertEquals("", relate("CONTAINS"));
  }

  @Test
  void filterOnBoundingBoxesAndWithinDistanceOnShapes() throws Exception {
    // the filter compares bounding boxes, touching ones included
    assertEquals("F1,F3,F4,F5,F6,F7", select(new SDOFilter("opsrules", "t.geom")));
    assertEquals("F1,F3,F4,F5,F6,F7", select(new SDOWithinDistance("opsrules", "t.geom", 14.1)));
    assertEquals("F1,F2,F3,F4,F5,F6,F7", select(new SDOWithinDistance("opsrules", "t.geom", 14.2)));
  }

  @Test
  void aBindNameTheStatementLacksAndAnUnknownTableFail() throws Exception {
    SDOFilter op = new SDOFilter("opsrules", "t.geom");
    op.setOperationGeometry(WINDOW);
    try (Connection c = OracleStandinTestSupport.connect();
         PreparedStatement ps = c.prepareStatement("SELECT name FROM shapes t WHERE id = :id")) {
      assertThrows(SQLException.class, () -> op.prepare(ps));
    }
    OracleStandinTestSupport.update("INSERT INTO USER_SDO_THEMES VALUES ('LOST', NULL, 'NOSUCH', 'GEOM', ?)",
        "<?xml version=\"1.0\" standalone=\"yes\"?><styling_rules><rule><features style=\"C.RED\"> </features></rule></styling_rules>");
    // the theme's query fails on the unknown table: the map is still drawn, without the theme
    DBMapMaker mm = new DBMapMaker("opsrules");
    mm.vc.setMasterSRID(8307);
    mm.addPredefinedTheme("lost");
    BufferedImage img = (BufferedImage) mm.renderMap(new MapBounds(0, 0, 10, 10, 8307, false));
    for (int y = 0; y < img.getHeight(); y++)
      for (int x = 0; x < img.getWidth(); x++)
        assertEquals(0, img.getRGB(x, y) >>> 24);
  }
}
