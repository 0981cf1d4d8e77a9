/*
 * Draws topology themes from a hand-built topology LAND_TOPO whose node, edge, face and relation
 * tables are filled with SQL text. The static helpers build SDO_GEOMETRY literals, and
 * NetworkJobsTest reuses point and line. Each test draws the same two features through a
 * predefined theme, a JDBC theme or a debug theme of primitives, then checks red pixels per image
 * quarter. The last test checks that a window meeting one face loads one feature.
 */
package oracle.sdovis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.sql.PreparedStatement;

import oracle.mapviewer.share.MapBounds;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.OracleStandinTestSupport;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Topology themes on the database stand-in. The topology LAND_TOPO has two square faces side by
 * side, 1: (0,0)-(4,4) and 2: (4,0)-(8,4), made of 7 edges between 6 nodes; the feature table
 * LAND holds one polygon feature on each face (layer 1).
 */
class TopologyJobsTest {
  static final String DS = "topojobs";
  static final String RED = "<svg width=\"1in\" height=\"1in\"><g class=\"color\" style=\"fill:#ff0000\"/></svg>";

  /**
   * SDO line text with no SRID. For example, line(0, 0, 4, 0) gives ordinates "0.0,0.0,4.0,0.0"
   * after the elem info 1, 2, 1.
   */
  static String line(double... xy) {
    StringBuilder b = new StringBuilder("MDSYS.SDO_GEOMETRY(2002, NULL, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 2, 1), MDSYS.SDO_ORDINATE_ARRAY(");
    for (int i = 0; i < xy.length; i++)
      b.append(i > 0 ? "," : "").append(xy[i]);
    return b.append("))").toString();
  }

  /**
   * SDO point text held in SDO_POINT_TYPE, with null elem info and ordinates.
   */
  static String point(double x, double y) {
    return "MDSYS.SDO_GEOMETRY(2001, NULL, MDSYS.SDO_POINT_TYPE(" + x + "," + y + ", NULL), NULL, NULL)";
  }

  /**
   * A polygon given as a rectangle by two corners (etype 1003, interpretation 3), here used for
   * face MBRs.
   */
  static String box(double x1, double y1, double x2, double y2) {
    return "MDSYS.SDO_GEOMETRY(2003, NULL, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), "
        + "MDSYS.SDO_ORDINATE_ARRAY(" + x1 + "," + y1 + "," + x2 + "," + y2 + "))";
  }

  /**
   * Columns follow LAND_TOPO_EDGE$: next and previous edges take signed ids, where a negative id
   * is an edge run backwards. Left and right faces use −1 for the face outside all others.
   */
  static String edge(int id, int start, int end, int nextLeft, int prevLeft, int nextRight,
                     int prevRight, int left, int right, double... xy) {
    return "INSERT INTO LAND_TOPO_EDGE$ VALUES (" + id + "," + start + "," + end + "," + nextLeft + ","
        + prevLeft + "," + nextRight + "," + prevRight + "," + left + "," + right + "," + line(xy) + ")";
  }

  @BeforeEach
  void topology() throws Exception {
    // Registers the data source anew so each test starts from the same topology.
    OracleStandinTestSupport.registerFresh(DS);
    OracleStandinTestSupport.run(
        "INSERT INTO USER_SDO_STYLES VALUES ('C.RED', 'COLOR', NULL, '" + RED + "', NULL)",
        "CREATE TABLE LAND_TOPO_NODE$ (NODE_ID NUMBER, EDGE_ID NUMBER, FACE_ID NUMBER, GEOMETRY MDSYS.SDO_GEOMETRY)",
        "CREATE TABLE LAND_TOPO_EDGE$ (EDGE_ID NUMBER, START_NODE_ID NUMBER, END_NODE_ID NUMBER, "
        + "NEXT_LEFT_EDGE_ID NUMBER, PREV_LEFT_EDGE_ID NUMBER, NEXT_RIGHT_EDGE_ID NUMBER, "
        + "PREV_RIGHT_EDGE_ID NUMBER, LEFT_FACE_ID NUMBER, RIGHT_FACE_ID NUMBER, GEOMETRY MDSYS.SDO_GEOMETRY)",
        "CREATE TABLE LAND_TOPO_FACE$ (FACE_ID NUMBER, BOUNDARY_EDGE_ID NUMBER, MBR_GEOMETRY MDSYS.SDO_GEOMETRY)",
        "CREATE TABLE LAND_TOPO_RELATION$ (TG_LAYER_ID NUMBER, TG_ID NUMBER, TOPO_ID NUMBER, TOPO_TYPE NUMBER)",
        "INSERT INTO LAND_TOPO_NODE$ VALUES (1, 1, NULL, " + point(0, 0) + "), (2, 1, NULL, " + point(4, 0)
        + "), (3, 2, NULL, " + point(4, 4) + "), (4, 3, NULL, " + point(0, 4) + "), (5, 5, NULL, "
        + point(8, 0) + "), (6, 6, NULL, " + point(8, 4) + ")",
        // face 1 counter-clockwise: 1, 2, 3, 4; face 2: 5, 6, 7, then 2 backwards
        edge(1, 1, 2, 2, -4, -5, 4, 1, -1, 0, 0, 4, 0),
        edge(2, 2, 3, 3, -1, 5, 7, 1, 2, 4, 0, 4, 4),
        edge(3, 3, 4, 4, -2, -7, 2, 1, -1, 4, 4, 0, 4),
        edge(4, 4, 1, 1, -3, -3, 1, 1, -1, 0, 4, 0, 0),
        edge(5, 2, 5, 6, 2, -1, 6, 2, -1, 4, 0, 8, 0),
        edge(6, 5, 6, 7, -5, -5, 7, 2, -1, 8, 0, 8, 4),
        edge(7, 6, 3, -2, -6, -6, 3, 2, -1, 8, 4, 4, 4),
        "INSERT INTO LAND_TOPO_FACE$ VALUES (-1, NULL, NULL), (1, 1, " + box(0, 0, 4, 4) + "), (2, 5, "
        + box(4, 0, 8, 4) + ")",
        "INSERT INTO LAND_TOPO_RELATION$ VALUES (1, 1, 1, 3), (1, 2, 2, 3)",
        "CREATE TABLE LAND (ID NUMBER PRIMARY KEY, NAME VARCHAR2(20), FEATURE MDSYS.SDO_TOPO_GEOMETRY)",
        "INSERT INTO USER_SDO_TOPO_METADATA (TOPOLOGY, TOPOLOGY_ID, TOLERANCE, TABLE_NAME, COLUMN_NAME, "
        + "TG_LAYER_ID, TG_LAYER_TYPE, TG_LAYER_LEVEL) VALUES ('LAND_TOPO', 1, 0.005, 'LAND', 'FEATURE', 1, 'POLYGON', 0)",
        // the feature table's spatial index: the feature ids and their rows
        "CREATE VIEW LAND_IDX$ AS SELECT L.FEATURE.TG_ID SDO_TG_ID, L.ROWID SDO_ROWID FROM LAND L",
        "INSERT INTO USER_SDO_INDEX_INFO VALUES ('LAND_SIDX', 'LAND', 'FEATURE', 'RTREE', 'LAND_IDX$')");
    // The features go in as SDO_TOPO_GEOMETRY structs over JDBC rather than as SQL text.
    try (Connection c = OracleStandinTestSupport.connect();
         PreparedStatement ps = c.prepareStatement("INSERT INTO LAND VALUES (?, ?, ?)")) {
      StructDescriptor sd = StructDescriptor.createDescriptor("MDSYS.SDO_TOPO_GEOMETRY", c);
      String[] names = { "West", "East" };
      for (int i = 1; i <= 2; i++) {
        ps.setInt(1, i);
        ps.setString(2, names[i - 1]);
        // tg_type 3 (polygon), tg_id, tg_layer_id, topology_id
        ps.setObject(3, new STRUCT(sd, c, new Object[] { 3, i, 1, 1 }));
        ps.executeUpdate();
      }
    }
  }

  @AfterEach
  void remove() {
    DSManager.remove(DS);
  }

  /**
   * Each face is a 4 x 4 square, so a large share of its quarter of the image is red.
   */
  static void assertFacesDrawn(Image img) {
    int[] red = OracleStandinTestSupport.quarters((BufferedImage) img, 0xff0000);
    // the faces fill the band y 0..4 across x 0..8 of the window (0,0)-(10,10)
    assertTrue(red[2] > 1000, "west face drawn");
    assertTrue(red[3] > 1000, "east face drawn");
    // The faces reach only to y = 4, below the window's middle at y = 5.
    assertEquals(0, red[0] + red[1], "nothing drawn in the upper half");
  }

  @Test
  void predefinedTopologyThemeDrawsItsFeaturesFromFacesAndEdges() throws Exception {
    OracleStandinTestSupport.run("INSERT INTO USER_SDO_THEMES VALUES ('LAND_T', NULL, 'LAND', 'FEATURE', "
        + "'<?xml version=\"1.0\" standalone=\"yes\"?><styling_rules theme_type=\"topology\" "
        + "topology_name=\"LAND_TOPO\"><rule><features style=\"C.RED\"> </features></rule></styling_rules>')");
    DBMapMaker mm = new DBMapMaker(DS);
    assertNotNull(mm.addPredefinedTheme("land_t"));
    // The window 0,0-10,10 with SRID 0 holds both faces.
    assertFacesDrawn(mm.renderMap(new MapBounds(0, 0, 10, 10, 0, false)));
  }

  @Test
  void jdbcTopologyThemeDrawsTheFeaturesOfItsQuery() throws Exception {
    DBMapMaker mm = new DBMapMaker(DS);
    // the data source, the query, the topology, the table, the SRID, the column, the style (the
    // definition's order as the map maker hands the arguments on)
    mm.addJDBCTopologyTheme("land_j", DS, "select * from land", "LAND_TOPO", "LAND", "0", "FEATURE",
                            "C.RED", null, null, false, 0, null, null, 0, false);
    assertFacesDrawn(mm.renderMap(new MapBounds(0, 0, 10, 10, 0, false)));
  }

  @Test
  void debugTopologyThemeDrawsThePrimitives() throws Exception {
    DBMapMaker mm = new DBMapMaker(DS);
    // the data source, the topology, the feature table, the SRID, the edge style, edge marker
    // style and size, edge label style, node style, node label style, face style (the
    // definition's order as the map maker hands the arguments on)
    mm.addJDBCTopologyDebugTheme("land_d", DS, "LAND_TOPO", "LAND", "0", null, null, 0, null, null,
                                 null, "C.RED", null, false, 0);
    assertFacesDrawn(mm.renderMap(new MapBounds(0, 0, 10, 10, 0, false)));
  }

  @Test
  void onlyFeaturesWithPrimitivesInTheWindowAreLoaded() throws Exception {
    OracleStandinTestSupport.run("INSERT INTO USER_SDO_THEMES VALUES ('LAND_T', NULL, 'LAND', 'FEATURE', "
        + "'<?xml version=\"1.0\" standalone=\"yes\"?><styling_rules theme_type=\"topology\" "
        + "topology_name=\"LAND_TOPO\"><rule><features style=\"C.RED\"> </features></rule></styling_rules>')");
    DBMapMaker mm = new DBMapMaker(DS);
    Theme t = mm.addPredefinedTheme("land_t");
    // the window meets the west face only
    mm.renderMap(new MapBounds(-1, -1, 3, 3, 0, false));
    // Only West (face 1, 0..4) meets the window −1..3; East starts at x = 4.
    assertEquals(1, t.getStyledFeatures().length);
    // the window meets no face: nothing is loaded and nothing drawn
    Image img = mm.renderMap(new MapBounds(0, 6, 10, 10, 0, false));
    int[] red = OracleStandinTestSupport.quarters((BufferedImage) img, 0xff0000);
    assertEquals(0, red[0] + red[1] + red[2] + red[3]);
  }
}
