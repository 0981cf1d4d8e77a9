/*
 * Draws custom geometry themes of provider "teradata" whose rows are read over JDBC from an H2
 * in-memory table PLACES with WKT geometry text. Before each test, the setup adds a red style to
 * the data source "tdtest" and points JNDI and the H2 URL system property at a new database. It
 * then fills PLACES with seven shapes, six of which reach the window 0,0-10,10. The tests render
 * maps and probe pixels with redAt, or call TeradataDataProvider directly; system properties are
 * restored afterwards.
 */
package oracle.sdovis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;

import javax.naming.Context;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.MapBounds;
import oracle.mapviewer.share.ext.SDataSet;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.OracleStandinTestSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import teradata.TeradataStandIn;

/**
 * Custom geometry themes of provider "teradata" (rows of the database stand-in's USER_SDO_THEMES)
 * drawn from a table of the Teradata stand-in, reached by the JNDI name of "containerds".
 */
class TeradataThemeJobsTest {
  /**
   * A copy of the system properties taken when the test instance is built. The setup changes two
   * of them, and restore puts the copy back.
   */
  private final Properties saved = (Properties) System.getProperties().clone();

  @BeforeEach
  void databases() throws Exception {
    OracleStandinTestSupport.registerFresh("tdtest");
    OracleStandinTestSupport.run("INSERT INTO USER_SDO_STYLES VALUES ('C.RED', 'COLOR', NULL, "
        + "'<svg width=\"1in\" height=\"1in\"><g class=\"color\" style=\"stroke:#ff0000;fill:#ff0000\"/></svg>', NULL)");
    // JNDI lookups of the theme's containerds name go through this factory.
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "teradata.StandInContextFactory");
    // nanoTime gives each test its own in-memory database. DB_CLOSE_DELAY=-1 keeps it after this
    // setup's connection closes, so the provider still finds the rows.
    System.setProperty(TeradataStandIn.H2_URL_PROPERTY, "jdbc:h2:mem:teradata" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
    try (Connection c = DriverManager.getConnection(System.getProperty(TeradataStandIn.H2_URL_PROPERTY))) {
      c.createStatement().execute("CREATE TABLE PLACES (ID INT, KIND VARCHAR(10), GEOM CLOB)");
      PreparedStatement ps = c.prepareStatement("INSERT INTO PLACES VALUES (?, ?, ?)");
      // The field (8..12) crosses the window's east edge, and the last lake (20..23) lies wholly
      // outside it.
      String[][] rows = { { "lake", "POLYGON ((1 1, 4 1, 4 4, 1 4, 1 1))" },
          { "field", "POLYGON ((8 1, 12 1, 12 3, 8 3, 8 1))" },
          { "road", "LINESTRING (6 6, 9 9)" }, { "road", "LINESTRING (6 1, 6 4)" },
          { "town", "POINT (2 8)" }, { "town", "POINT (8 5)" },
          { "lake", "POLYGON ((20 20, 23 20, 23 23, 20 23, 20 20))" } };
      for (int i = 0; i < rows.length; i++) {
        ps.setInt(1, i + 1);
        ps.setString(2, rows[i][0]);
        ps.setString(3, rows[i][1]);
        ps.executeUpdate();
      }
    }
  }

  @AfterEach
  void restore() {
    System.setProperties(saved);
    DSManager.remove("tdtest");
  }

  /** A theme row of provider "teradata" over PLACES, drawn in C.RED where the condition holds. */
  static void theme(String condition) throws Exception {
    // The condition becomes the text of the features element, where :kind is a bind name; a blank
    // means no condition.
    OracleStandinTestSupport.run("INSERT INTO USER_SDO_THEMES VALUES ('PLACES', NULL, 'PLACES', 'GEOM', "
        + "'<?xml version=\"1.0\" standalone=\"yes\"?><styling_rules theme_type=\"geom_custom\" provider_id=\"teradata\">"
        + "<parameters><parameter name=\"containerds\" value=\"java:comp/env/jdbc/td\"/>"
        + "<parameter name=\"user\" value=\"u\"/><parameter name=\"password\" value=\"p\"/>"
        + "<parameter name=\"basetable\" value=\"PLACES\"/><parameter name=\"geomcolumn\" value=\"GEOM\"/></parameters>"
        + "<rule><features style=\"C.RED\">" + condition + "</features></rule></styling_rules>')");
  }

  /** Whether a red pixel lies within 2 pixels of the point x, y of the window 0,0-10,10 (its height). */
  static boolean redAt(BufferedImage img, double x, double y) {
    // The map's scale is set by the image height, so s is pixels per unit and x is measured from
    // the image's horizontal middle. For a 500-pixel-high image, s = 50 and x = 2.5 gives px =
    // width/2 − 125.
    double s = img.getHeight() / 10.0;
    int px = (int) (img.getWidth() / 2.0 + s * (x - 5)), py = (int) (img.getHeight() / 2.0 - s * (y - 5));
    // Scans a 5 x 5 box around the point so rounding and antialiasing do not miss an edge.
    for (int i = px - 2; i <= px + 2; i++)
      for (int j = py - 2; j <= py + 2; j++)
        if ((img.getRGB(i, j) & 0xffffff) == 0xff0000)
          return true;
    return false;
  }

  @Test
  void themeDrawsTheShapesOfTheWindowFromTheTable() throws Exception {
    theme(" ");
    DBMapMaker mm = new DBMapMaker("tdtest");
    Theme theme = mm.addPredefinedTheme("places");
    BufferedImage img = (BufferedImage) mm.renderMap(new MapBounds(0, 0, 10, 10, 0, false));
    // Six rows reach the window, so six features are loaded.
    assertEquals(6, theme.size(), "the square at 20,20 is not fetched");
    // Only the part of the field at x 8..10 is in view, so its red shows at the window edge x =
    // 10.
    assertTrue(redAt(img, 2.5, 2.5) && redAt(img, 10, 2), "the square inside and the one across the edge");
    assertTrue(redAt(img, 7.5, 7.5) && redAt(img, 6, 2.5), "the lines");
    assertTrue(redAt(img, 2, 8) && redAt(img, 8, 5), "the points");
    // The point 5,9 is clear of every shape, and 7,2.5 falls between the road at x 6 and the field
    // at x 8.
    assertFalse(redAt(img, 5, 9) || redAt(img, 7, 2.5), "nothing between them");
  }

  @Test
  void queryConditionTakesTheThemesBind() throws Exception {
    theme(" KIND = :kind ");
    DBMapMaker mm = new DBMapMaker("tdtest");
    // The last argument holds the values for the theme's binds, here "town" for :kind.
    Theme theme = mm.addPredefinedTheme("places", "tdtest", 0, Double.POSITIVE_INFINITY,
                                        Double.NEGATIVE_INFINITY, false, -1, false, false, true,
                                        new Object[] { "town" });
    BufferedImage img = (BufferedImage) mm.renderMap(new MapBounds(0, 0, 10, 10, 0, false));
    // Only the two town points meet the condition.
    assertEquals(2, theme.size());
    assertTrue(redAt(img, 2, 8) && redAt(img, 8, 5), "the points");
    assertFalse(redAt(img, 2.5, 2.5), "a lake left out");
  }

  @Test
  void extraAttributesAreTheColumnsAskedForWithTheirValues() throws Exception {
    try (Connection c = DriverManager.getConnection(System.getProperty(TeradataStandIn.H2_URL_PROPERTY))) {
      // Existing rows take the default 0.1 for the new FLOAT column.
      c.createStatement().execute("ALTER TABLE PLACES ADD AREA FLOAT DEFAULT 0.1");
    }
    Properties p = new Properties();
    p.setProperty("containerds", "java:comp/env/jdbc/td");
    p.setProperty("user", "u");
    p.setProperty("password", "p");
    p.setProperty("basetable", "PLACES");
    p.setProperty("geomcolumn", "GEOM");
    // Called without a window, the provider returns rows regardless of location; only KIND and
    // AREA are asked for as attributes.
    SDataSet set = new TeradataDataProvider().buildDataSet(null, new String[] { "KIND", "AREA" }, null, null, p);
    Field[] f = set.getObject(0).getAtttributes();
    assertEquals(2, f.length, "no attribute for the inline geometry text");
    assertEquals("KIND", f[0].getName());
    assertEquals(0.1, f[1].getDouble(), 0, "a FLOAT keeps its double precision");
  }
}
