/*
 * Renders maps with DBMapMaker from a database data source filled through
 * OracleStandinTestSupport, and checks either the red pixels in each image quarter or the paths,
 * circles and transforms of the parsed SVG output. Each test registers its own data source name
 * and lets shapes() create the SHAPES table with the C.RED style and SHAPES theme. It adds any
 * further style, theme or map rows with SQL, then builds a DBMapMaker, sets its master SRID where
 * needed and renders a 0..10 window. The finally block removes the data source by name, so the
 * registration does not outlast the test. Besides plain themes and base maps, the cases cover
 * markers, bar and pie charts, a JDBC query theme, SRID 0, a lon/lat theme on a Mercator map,
 * rebuilding a theme's R-tree and the error raised for a theme over a missing table.
 */
package oracle.sdovis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static oracle.sdovis.ds.OracleStandinTestSupport.quarters;
import static oracle.sdovis.ds.OracleStandinTestSupport.square;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.mapviewer.share.MapBounds;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.OracleStandinTestSupport;
import oracle.sdovis.theme.PredGeomThemeDefinition;
import oracle.spatial.geometry.JGeometry;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class DBMapMakerDatabaseJobsTest {
  /**
   * A COLOR style that sets stroke and fill to the same red, so lines as well as areas add to the
   * pixel counts taken with 0xff0000.
   */
  static final String RED = "<svg width=\"1in\" height=\"1in\"><g class=\"color\" style=\"stroke:#ff0000;fill:#ff0000\"/></svg>";

  /** A fresh database data source with the style C.RED and the table SHAPES of the geometries. */
  static void shapes(String ds, int srid, JGeometry... geoms) throws Exception {
    OracleStandinTestSupport.registerFresh(ds);
    OracleStandinTestSupport.putGeometries("SHAPES", srid, geoms);
    // The SHAPES theme reads the GEOM column of SHAPES; its one rule holds no query condition,
    // only the style C.RED, which the other tests also reuse by name.
    OracleStandinTestSupport.run("INSERT INTO USER_SDO_STYLES VALUES ('C.RED', 'COLOR', NULL, '" + RED + "', NULL)",
        "INSERT INTO USER_SDO_THEMES VALUES ('SHAPES', NULL, 'SHAPES', 'GEOM', '<?xml version=\"1.0\" standalone=\"yes\"?>"
        + "<styling_rules><rule><features style=\"C.RED\"> </features></rule></styling_rules>')");
  }

  @Test
  void predefinedThemeOfABaseMapDrawnFromATable() throws Exception {
    // Four features: a square covering 1..4 (the SVG path below shows this), a line from (6,6) to
    // (9,9), a point at (8,2), and a square at 20..23 that lies outside the 0..10 window.
    shapes("dbmap", 8307, square(1, 1, 3),
        JGeometry.createLinearLineString(new double[] { 6, 6, 9, 9 }, 2, 0),
        JGeometry.createPoint(new double[] { 8, 2 }, 2, 0),
        square(20, 20, 3));
    try {
      // The base map BM holds only the SHAPES theme; it is added below as "bm", so the map name is
      // matched regardless of case.
      OracleStandinTestSupport.run("INSERT INTO USER_SDO_MAPS VALUES ('BM', NULL, "
          + "'<?xml version=\"1.0\" standalone=\"yes\"?><map_definition><theme name=\"SHAPES\"/></map_definition>')");
      DBMapMaker mm = new DBMapMaker("dbmap");
      // The master SRID equals the SRID of the table rows and of the MapBounds, so map, window and
      // data share one coordinate system.
      mm.vc.setMasterSRID(8307);
      mm.addPredefinedMap("bm");
      // Indexes 0, 1 and 2 are the upper left, upper right and lower left quarters; the line draws
      // far fewer pixels than the 3 by 3 square, hence the lower threshold of 10.
      int[] red = quarters((BufferedImage) mm.renderMap(new MapBounds(0, 0, 10, 10, 8307, false)), 0xff0000);
      assertTrue(red[2] > 100, "square in the lower left");
      assertTrue(red[1] > 10, "line in the upper right");
      // The lower right quarter, where the point lies, is not checked.
      assertEquals(0, red[0], "upper left empty");

      DBMapMaker svg = new DBMapMaker("dbmap");
      svg.vc.setMasterSRID(8307);
      // The same SHAPES theme, this time added on its own instead of through the base map.
      svg.addPredefinedTheme("shapes");
      StringWriter out = new StringWriter();
      svg.renderSVGMap(out, new MapBounds(0, 0, 10, 10, 8307, false), false);
      Element doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new InputSource(new StringReader(out.toString()))).getDocumentElement();
      NodeList paths = doc.getElementsByTagName("path");
      // Besides the point, the square at 20..23 gives no path either.
      assertEquals(2, paths.getLength(), "the square and the line in the window; a colour draws no point");
      // Coordinates stay in data units with y negated, so the square 1..4 runs to y -1..-4; the
      // square's path comes first, the line's second.
      assertEquals("M1.0,-1.0 L4.0,-1.0 L4.0,-4.0 L1.0,-4.0 L1.0,-1.0 Z", ((Element) paths.item(0)).getAttribute("d"));
      assertEquals("M6.0,-6.0 L9.0,-9.0", ((Element) paths.item(1)).getAttribute("d"));
    } finally {
      DSManager.remove("dbmap");
    }
  }

  @Test
  void baseMapWithAnEmptyCustomTagIsDrawn() throws Exception {
    // Only one square here; the map definition adds a custom_tags block whose single tag has an
    // empty value, and loading that definition must not stop the map from being drawn.
    shapes("dbtags", 8307, square(1, 1, 3));
    try {
      OracleStandinTestSupport.run("INSERT INTO USER_SDO_MAPS VALUES ('BM', NULL, "
          + "'<?xml version=\"1.0\" standalone=\"yes\"?><map_definition><theme name=\"SHAPES\"/>"
          + "<custom_tags><tag><name>note</name><value></value></tag></custom_tags></map_definition>')");
      DBMapMaker mm = new DBMapMaker("dbtags");
      mm.vc.setMasterSRID(8307);
      mm.addPredefinedMap("bm");
      int[] red = quarters((BufferedImage) mm.renderMap(new MapBounds(0, 0, 10, 10, 8307, false)), 0xff0000);
      assertTrue(red[2] > 100, "square in the lower left");
    } finally {
      DSManager.remove("dbtags");
    }
  }

  @Test
  void featureInTheMarginTheDeviceShowsIsDrawn() throws Exception {
    // square(-3, 4, 2) covers x -3..-1 and y 4..6, wholly left of the requested window; at 37.5
    // pixels a unit, the part from -1.67 to -1 is about 25 pixels wide and 75 high, and it
    // straddles y = 5, so its pixels fall in both left quarters, hence the sum.
    shapes("dbmargin", 8307, square(-3, 4, 2));
    try {
      DBMapMaker mm = new DBMapMaker("dbmargin");
      mm.vc.setMasterSRID(8307);
      mm.addPredefinedTheme("shapes");
      // 500 x 375 shows the window 0..10 as x -1.67..11.67: the square lies partly in the margin
      int[] red = quarters((BufferedImage) mm.renderMap(new MapBounds(0, 0, 10, 10, 8307, false)), 0xff0000);
      assertTrue(red[0] + red[2] > 100, "square drawn at the left edge");
    } finally {
      DSManager.remove("dbmargin");
    }
  }

  @Test
  void svgMarkerInPlaceAtItsSize() throws Exception {
    // A single point at (4, 6), to be drawn with the marker style M.RED instead of C.RED.
    shapes("dbmarker", 8307, JGeometry.createPoint(new double[] { 4, 6 }, 2, 0));
    try {
      // M.RED is a 14 by 14 pixel marker holding a circle of radius 7; the theme POINTS draws the
      // same SHAPES table with it.
      OracleStandinTestSupport.run("INSERT INTO USER_SDO_STYLES VALUES ('M.RED', 'MARKER', NULL, '<svg width=\"1in\" height=\"1in\">"
          + "<g class=\"marker\" style=\"width:14;height:14;fill:#ff0000\"><circle r=\"7\"/></g></svg>', NULL)",
          "INSERT INTO USER_SDO_THEMES VALUES ('POINTS', NULL, 'SHAPES', 'GEOM', '<?xml version=\"1.0\" standalone=\"yes\"?>"
          + "<styling_rules><rule><features style=\"M.RED\"> </features></rule></styling_rules>')");
      DBMapMaker mm = new DBMapMaker("dbmarker");
      mm.vc.setMasterSRID(8307);
      mm.addPredefinedTheme("points");
      StringWriter out = new StringWriter();
      mm.renderSVGMap(out, new MapBounds(0, 0, 10, 10, 8307, false), false);
      Element doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new InputSource(new StringReader(out.toString()))).getDocumentElement();
      Element circle = (Element) doc.getElementsByTagName("circle").item(0);
      // Each run of characters other than digits, '.', ',', 'E' and '-' becomes a space, so the
      // transform splits into four numbers t[0]..t[3]; keeping 'E' lets exponent notation through.
      String[] t = ((Element) doc.getElementsByTagName("use").item(0)).getAttribute("transform")
          .replaceAll("[^0-9.,E-]+", " ").trim().split("[ ,]+");  // translate(tx,ty) scale(sx,sy)
      double tx = Double.parseDouble(t[0]), ty = Double.parseDouble(t[1]), sx = Double.parseDouble(t[2]);
      double cx = Double.parseDouble(circle.getAttribute("cx")), cy = Double.parseDouble(circle.getAttribute("cy"));
      // 375 pixels show 10 units: the 14 pixel circle is 14 / 37.5 units across, about (4, 6)
      assertEquals(4, tx + cx * sx, 1e-6);
      assertEquals(-6, ty + cy * Double.parseDouble(t[3]), 1e-6);
      // A radius of 7 pixels at 37.5 pixels a unit is 0.1867 units once scaled by sx.
      assertEquals(7 / 37.5, Double.parseDouble(circle.getAttribute("r")) * sx, 1e-6);
    } finally {
      DSManager.remove("dbmarker");
    }
  }

  @Test
  void barsDrawnWhenTheFirstValueIsMissing() throws Exception {
    shapes("dbbars", 8307, square(1, 1, 3));
    try {
      // The rule passes the columns V and ID to B.BARS, whose bars A and B are blue and red;
      // counting red alone checks bar B only.
      OracleStandinTestSupport.run("ALTER TABLE SHAPES ADD (V NUMBER)",
          "INSERT INTO USER_SDO_STYLES VALUES ('B.BARS', 'ADVANCED', NULL, '<?xml version=\"1.0\" ?>"
          + "<AdvancedStyle><BarChartStyle width=\"40\" height=\"60\"><Bar name=\"A\" color=\"#0000ff\"/>"
          + "<Bar name=\"B\" color=\"#ff0000\"/></BarChartStyle></AdvancedStyle>', NULL)",
          "INSERT INTO USER_SDO_THEMES VALUES ('BARS', NULL, 'SHAPES', 'GEOM', '<?xml version=\"1.0\" standalone=\"yes\"?>"
          + "<styling_rules><rule column=\"V,ID\"><features style=\"B.BARS\"> </features></rule></styling_rules>')");
      DBMapMaker mm = new DBMapMaker("dbbars");
      mm.vc.setMasterSRID(8307);
      mm.addPredefinedTheme("bars");
      // V is null: no first bar, and the second bar still drawn
      int[] red = quarters((BufferedImage) mm.renderMap(new MapBounds(0, 0, 10, 10, 8307, false)), 0xff0000);
      assertTrue(red[2] > 100, "the second bar on the square");
    } finally {
      DSManager.remove("dbbars");
    }
  }

  @Test
  void svgPieOfARadiusInKilometresAtItsSize() throws Exception {
    shapes("dbpie", 8307, square(3, 3, 4));
    try {
      // Every row gets V = 3, and the rule passes ID and V to the pie P.PIE, whose radius is given
      // as 111.2km rather than in pixels, so its drawn size depends on the map scale.
      OracleStandinTestSupport.run("ALTER TABLE SHAPES ADD (V NUMBER)", "UPDATE SHAPES SET V = 3",
          "INSERT INTO USER_SDO_STYLES VALUES ('P.PIE', 'ADVANCED', NULL, '<?xml version=\"1.0\" ?>"
          + "<AdvancedStyle><PieChartStyle pieradius=\"111.2km\"><PieSlice name=\"A\" color=\"#ff0000\"/>"
          + "<PieSlice name=\"B\" color=\"#0000ff\"/></PieChartStyle></AdvancedStyle>', NULL)",
          "INSERT INTO USER_SDO_THEMES VALUES ('PIES', NULL, 'SHAPES', 'GEOM', '<?xml version=\"1.0\" standalone=\"yes\"?>"
          + "<styling_rules><rule column=\"ID,V\"><features style=\"P.PIE\"> </features></rule></styling_rules>')");
      DBMapMaker mm = new DBMapMaker("dbpie");
      mm.vc.setMasterSRID(8307);
      mm.addPredefinedTheme("pies");
      StringWriter out = new StringWriter();
      mm.renderSVGMap(out, new MapBounds(0, 0, 10, 10, 8307, false), false);
      Element doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new InputSource(new StringReader(out.toString()))).getDocumentElement();
      NodeList paths = doc.getElementsByTagName("path");
      assertEquals(2, paths.getLength(), "two slices");
      // 111.2 km is about one degree: the slices' arcs have a radius of one unit
      String d = ((Element) paths.item(0)).getAttribute("d");
      // The greedy ".* A" reaches the last " A" in d, so the group captures the x radius of the
      // path's last arc command, up to the next comma; the tolerance of 0.05 allows for 111.2 km
      // being only about one degree.
      assertEquals(1, Double.parseDouble(d.replaceAll(".* A([0-9.E-]+),.*", "$1")), 0.05, d);
    } finally {
      DSManager.remove("dbpie");
    }
  }

  @Test
  void jdbcThemeOverTheCallersQuery() throws Exception {
    shapes("dbquery", 8307, square(1, 1, 3), square(6, 6, 3));
    try {
      DBMapMaker mm = new DBMapMaker("dbquery");
      mm.vc.setMasterSRID(8307);
      // the "table owner" argument is handed on as the theme's data source, the "table" as its query
      mm.addJDBCTheme("q", "dbquery", "SELECT geom FROM shapes WHERE name = 'F2'", "geom", "8307", "C.RED", null, null, false);
      int[] red = quarters((BufferedImage) mm.renderMap(new MapBounds(0, 0, 10, 10, 8307, false)), 0xff0000);
      assertTrue(red[1] > 100, "the queried square in the upper right");
      assertEquals(0, red[2], "the other square left out");
    } finally {
      DSManager.remove("dbquery");
    }
  }

  @Test
  void mapWithNoSridDrawsATableWithoutOne() throws Exception {
    // SRID 0 for the rows; no master SRID is set, and the window below also uses SRID 0, so
    // neither the map nor the table has a coordinate system.
    shapes("dbnosrid", 0, square(1, 1, 3), square(6, 6, 3));
    try {
      DBMapMaker mm = new DBMapMaker("dbnosrid");
      mm.addPredefinedTheme("shapes");
      int[] red = quarters((BufferedImage) mm.renderMap(new MapBounds(0, 0, 10, 10, 0, false)), 0xff0000);
      assertTrue(red[1] > 100 && red[2] > 100, "both squares in place");
      // Quarters 0 and 3, the upper left and lower right, must show no red at all.
      assertEquals(0, red[0] + red[3], "nothing else");
    } finally {
      DSManager.remove("dbnosrid");
    }
  }

  @Test
  void themeInLonLatDrawnOnAMercatorMap() throws Exception {
    // squares at the equator and at 60 degrees north, as in CoordinateSystemJobsTest
    shapes("dbmerc", 8307, square(0, 0, 10), square(0, 60, 10));
    try {
      DBMapMaker mm = new DBMapMaker("dbmerc");
      // The map is in SRID 3857 while the rows are in 8307, so the theme's geometries must be
      // brought into the map's system before drawing.
      mm.vc.setMasterSRID(3857);
      mm.addPredefinedTheme("shapes");
      // r is the length of one degree of longitude at the equator, in metres, on a sphere of
      // radius 6378137, so a window of 10 r by 120 r measures Mercator x and y in such "degrees".
      double r = 6378137 * Math.PI / 180;
      BufferedImage img = (BufferedImage) mm.renderMap(new MapBounds(0, 0, 10 * r, 120 * r, 3857, false));
      // x is the middle column, inside both squares, which span the whole window width.
      int h = img.getHeight(), x = img.getWidth() / 2;
      // spherical Mercator: y = R ln tan(45 + lat / 2), so 60 degrees lies at 75.5 "degrees" of y
      assertEquals(0xffff0000, img.getRGB(x, h - 1 - (int) (h * 5 / 120.0)), "equator square");
      assertEquals(0xffff0000, img.getRGB(x, h - 1 - (int) (h * 80 / 120.0)), "northern square, stretched");
      // An alpha byte of zero means nothing was drawn at that pixel.
      assertEquals(0, img.getRGB(x, h - 1 - (int) (h * 40 / 120.0)) >>> 24, "between them");
      assertEquals(0, img.getRGB(x, h - 1 - (int) (h * 110 / 120.0)) >>> 24, "above the northern square");
    } finally {
      DSManager.remove("dbmerc");
    }
  }

  @Test
  void theFeatureTreeOfACachedThemeFindsTheFeaturesOfItsLatestBuild() throws Exception {
    shapes("dbtree", 8307, square(1, 1, 3));
    try {
      // A theme definition built directly on the SHAPES table, so buildRTree and
      // searchStyledFeatures can be called without rendering.
      PredGeomThemeDefinition def = new PredGeomThemeDefinition("SHAPES", "dbtree", "SHAPES", "GEOM", null, null, 8307);
      def.buildRTree(points(1, 1, 2, 2));
      // The second build holds one point; searching the whole window finds 1 feature, not 3, so
      // each build replaces the tree rather than adding to it.
      def.buildRTree(points(5, 5));
      assertEquals(1, def.searchStyledFeatures(new Rectangle2D.Double(0, 0, 10, 10)).size());
      // features that all lie on one horizontal line
      def.buildRTree(points(1, 5, 9, 5));
      // Both points on y = 5 are found, so a set of features whose extent has zero height still
      // builds a searchable tree; the window x 0..4 finds only (1, 5).
      assertEquals(2, def.searchStyledFeatures(new Rectangle2D.Double(0, 0, 10, 10)).size());
      assertEquals(1, def.searchStyledFeatures(new Rectangle2D.Double(0, 0, 4, 10)).size());
    } finally {
      DSManager.remove("dbtree");
    }
  }

  /** Point features at the x, y pairs given. */
  private static Vector points(double... xy) {
    // A raw Vector of StyledFeature objects, the type buildRTree is handed here.
    Vector features = new Vector();
    // Reads the array in x, y pairs; an odd length makes xy[i + 1] throw
    // ArrayIndexOutOfBoundsException on the last pass.
    for (int i = 0; i < xy.length; i += 2) {
      StyledFeature f = new StyledFeature();
      // Each feature gets a JSDOGeometry point in SRID 8307, the theme definition's SRID.
      f.setGeometry(new JSDOGeometry(xy[i], xy[i + 1], 8307));
      features.add(f);
    }
    return features;
  }

  @Test
  void themeOnAnUnknownTableIsReported() throws Exception {
    // Only the data source is registered; nothing creates a SHAPES or NOSUCH table.
    OracleStandinTestSupport.registerFresh("dblost");
    try {
      // The styling rules go in as a bind value, and the theme LOST refers to the table NOSUCH.
      OracleStandinTestSupport.update("INSERT INTO USER_SDO_THEMES VALUES ('LOST', NULL, 'NOSUCH', 'GEOM', ?)",
          "<?xml version=\"1.0\" standalone=\"yes\"?><styling_rules><rule><features style=\"C.RED\"> </features></rule></styling_rules>");
      // the theme's query fails on the unknown table: the map stops with that error
      DBMapMaker mm = new DBMapMaker("dblost");
      mm.vc.setMasterSRID(8307);
      mm.addPredefinedTheme("lost");
      // The failure comes out of renderMap, not addPredefinedTheme, and its message names the
      // theme in upper case, as stored.
      DataException e = assertThrows(DataException.class,
                                     () -> mm.renderMap(new MapBounds(0, 0, 10, 10, 8307, false)));
      assertEquals("Exception while querying theme: LOST", e.getMessage());
    } finally {
      DSManager.remove("dblost");
    }
  }
}
