/*
 * Draws network themes from a small spatial network and checks where the colours land. Before each
 * test, a fresh data source DS gets two styles, a three-node, two-link network in SRID 8307 and
 * the theme ROADS_T, whose two rules use both styles. Each test builds a DBMapMaker on DS, renders
 * the window 0,0-10,10 in 8307 and counts pixels of each colour per image quarter, or expects
 * DataException. The data source is removed after each test.
 */
package oracle.sdovis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import oracle.mapviewer.share.MapBounds;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.OracleStandinTestSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Network themes on the database stand-in: the spatial network ROADS, nodes 1 (1,1), 2 (4,1) and
 * 3 (4,4), links 1 (1 to 2) and 2 (2 to 3), in the lower left quarter of the window (0,0)-(10,10).
 */
class NetworkJobsTest {
  /**
   * The data source name shared by the setup, each DBMapMaker and the teardown.
   */
  static final String DS = "netjobs";
  static final String RED = "<svg width=\"1in\" height=\"1in\"><g class=\"color\" style=\"fill:#ff0000\"/></svg>";
  /**
   * A 3-pixel line in blue 0x0000ff, the colour the first test counts to find the links.
   */
  static final String BLUE_LINE = "<svg width=\"1in\" height=\"1in\"><g class=\"line\" "
      + "style=\"fill:#0000ff;stroke-width:3\"><line class=\"base\"/></g></svg>";
  /**
   * A 9 x 9 red circle marker, the colour 0xff0000 the first test counts to find the nodes.
   */
  static final String RED_DOT = "<svg width=\"1in\" height=\"1in\"><g class=\"marker\" "
      + "style=\"stroke:#ff0000;fill:#ff0000;width:9;height:9\"><circle cx=\"0\" cy=\"0\" r=\"0\"/></g></svg>";

  @BeforeEach
  void network() throws Exception {
    // Registers the data source anew before any rows go in, so each test starts from the same
    // tables.
    OracleStandinTestSupport.registerFresh(DS);
    // The link geometries carry SRID 8307 and are also registered in USER_SDO_GEOM_METADATA. The
    // network metadata names the node and link tables, their GEOMETRY columns, an undirected
    // direction and COST as the link cost.
    OracleStandinTestSupport.run(
        "INSERT INTO USER_SDO_STYLES VALUES ('L.BLUE', 'LINE', NULL, '" + BLUE_LINE + "', NULL)",
        "INSERT INTO USER_SDO_STYLES VALUES ('M.RED', 'MARKER', NULL, '" + RED_DOT + "', NULL)",
        "CREATE TABLE ROADS_NODE$ (NODE_ID NUMBER PRIMARY KEY, GEOMETRY MDSYS.SDO_GEOMETRY)",
        "CREATE TABLE ROADS_LINK$ (LINK_ID NUMBER PRIMARY KEY, START_NODE_ID NUMBER, END_NODE_ID NUMBER, "
        + "COST NUMBER, GEOMETRY MDSYS.SDO_GEOMETRY)",
        "INSERT INTO ROADS_NODE$ VALUES (1, " + point(1, 1) + "), (2, " + point(4, 1) + "), (3, "
        + point(4, 4) + ")",
        "INSERT INTO ROADS_LINK$ VALUES (1, 1, 2, 3, " + line(1, 1, 4, 1) + "), (2, 2, 3, 3, "
        + line(4, 1, 4, 4) + ")",
        "INSERT INTO USER_SDO_GEOM_METADATA VALUES ('ROADS_LINK$', 'GEOMETRY', NULL, 8307)",
        "INSERT INTO USER_SDO_NETWORK_METADATA (NETWORK, NETWORK_ID, NETWORK_CATEGORY, GEOMETRY_TYPE, "
        + "NODE_TABLE_NAME, NODE_GEOM_COLUMN, LINK_TABLE_NAME, LINK_GEOM_COLUMN, LINK_DIRECTION, "
        + "LINK_COST_COLUMN) VALUES ('ROADS', 1, 'SPATIAL', 'SDO_GEOMETRY', 'ROADS_NODE$', 'GEOMETRY', "
        + "'ROADS_LINK$', 'GEOMETRY', 'UNDIRECTED', 'COST')",
        "INSERT INTO USER_SDO_THEMES VALUES ('ROADS_T', NULL, 'ROADS_LINK$', 'GEOMETRY', "
        + "'<?xml version=\"1.0\" standalone=\"yes\"?><styling_rules theme_type=\"network\" "
        + "network_name=\"ROADS\"><rule><features style=\"L.BLUE\"> </features></rule>"
        + "<rule><features style=\"M.RED\"> </features></rule></styling_rules>')");
  }

  // the network is in longitude/latitude (8307): the producer shifts features by the map's SRS
  static String point(double x, double y) {
    // Reuses the topology test's text and only swaps its NULL SRID for 8307. For example, point(1,
    // 1) yields "MDSYS.SDO_GEOMETRY(2001, 8307, MDSYS.SDO_POINT_TYPE(1.0,1.0, NULL), NULL, NULL)".
    return TopologyJobsTest.point(x, y).replace("2001, NULL", "2001, 8307");
  }

  static String line(double... xy) {
    // Same swap for a line: the gtype 2002 keeps its code and the SRID becomes 8307.
    return TopologyJobsTest.line(xy).replace("2002, NULL", "2002, 8307");
  }

  @AfterEach
  void remove() {
    // Drops the data source registered by the setup, so the next test can register the name
    // afresh.
    DSManager.remove(DS);
  }

  @Test
  void predefinedNetworkThemeDrawsItsLinksAndNodes() throws Exception {
    DBMapMaker mm = new DBMapMaker(DS);
    // The map's SRID matches the network's 8307 and the bounds below, so the features need no
    // change of system.
    mm.vc.setMasterSRID(8307);
    assertNotNull(mm.addPredefinedTheme("roads_t"));
    BufferedImage img = (BufferedImage) mm.renderMap(new MapBounds(0, 0, 10, 10, 8307, false));
    // From the assertions, index 2 is the lower-left quarter and indices 0, 1 and 3 are the other
    // three.
    int[] blue = OracleStandinTestSupport.quarters(img, 0x0000ff);
    int[] red = OracleStandinTestSupport.quarters(img, 0xff0000);
    // The counts are lower bounds only, so a change in line width or marker size still passes if
    // enough pixels show.
    assertTrue(blue[2] > 50, "links drawn");
    assertTrue(red[2] > 20, "nodes drawn");
    // Every node and link lies within x and y 1 to 4, inside the lower-left quarter 0 to 5 of the
    // window. So neither colour may appear in the other three quarters.
    assertEquals(0, blue[0] + blue[1] + blue[3] + red[0] + red[1] + red[3]);
  }

  @Test
  void aThemeOfAnUnknownNetworkStopsTheMap() throws Exception {
    // NONE_T names the network NONE, which has no row in USER_SDO_NETWORK_METADATA.
    OracleStandinTestSupport.run("INSERT INTO USER_SDO_THEMES VALUES ('NONE_T', NULL, 'ROADS_LINK$', 'GEOMETRY', "
        + "'<?xml version=\"1.0\" standalone=\"yes\"?><styling_rules theme_type=\"network\" "
        + "network_name=\"NONE\"><rule><features style=\"L.BLUE\"> </features></rule></styling_rules>')");
    DBMapMaker mm = new DBMapMaker(DS);
    mm.vc.setMasterSRID(8307);
    // Adding the theme succeeds; the unknown network is reported only when the map is rendered.
    assertNotNull(mm.addPredefinedTheme("none_t"));
    assertThrows(DataException.class, () -> mm.renderMap(new MapBounds(0, 0, 10, 10, 8307, false)));
  }
}
