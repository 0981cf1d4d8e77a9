package oracle.sdovis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import oracle.mapviewer.share.MapBounds;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.FileDataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules DBMapMaker maps by on a file repository: base maps and their theme order, the
 * kinds of map window, theme scale limits, labels that would overlap, and unknown names. The
 * maps are 500 by 375 pixels, the window fitted in the middle.
 */
class DBMapMakerRulesTest {
  @TempDir Path dir;
  FileDataSource fds;

  @BeforeEach
  void repository() throws Exception {
    fds = DBMapMakerFileRenderTest.repository(dir, "rulestest");
    style("C.RED", "COLOR",
          "<svg width=\"1in\" height=\"1in\"><g class=\"color\" style=\"fill:#ff0000\"/></svg>");
    style("C.BLUE", "COLOR",
          "<svg width=\"1in\" height=\"1in\"><g class=\"color\" style=\"fill:#0000ff\"/></svg>");
  }

  @AfterEach
  void close() {
    DSManager.remove("rulestest");
  }

  private void style(String name, String type, String definition) throws Exception {
    DBMapMakerFileRenderTest.putStyle(fds, name, type, definition);
  }

  /**
   * A shapefile theme of the boxes given (x0, y0, x1, y1 each), named as the file; each box
   * named with the theme's first three letters and its number.
   */
  private void theme(String name, String rule, double[]... squares) throws Exception {
    theme(name, 0, rule, squares);
  }

  private void theme(String name, int srid, String rule, double[]... squares) throws Exception {
    Path base = dir.resolve(name);
    double[][][] polygons = new double[squares.length][][];
    String[][] rows = new String[squares.length][];
    for (int i = 0; i < squares.length; i++) {
      double[] s = squares[i];
      polygons[i] = new double[][] { { s[0], s[1], s[0], s[3], s[2], s[3], s[2], s[1], s[0], s[1] } };
      rows[i] = new String[] { name.substring(0, 3) + i, "" + i };
    }
    ShapefileDataProviderTest.writeShapefile(base, polygons);
    ShapefileDataProviderTest.writeDbf(base, rows);
    FileThemeStore.ThemeRowData theme = new FileThemeStore.ThemeRowData();
    theme.name = name;
    theme.stylingRules = "<?xml version=\"1.0\" standalone=\"yes\"?>"
        + "<styling_rules theme_type=\"geom_custom\" provider_id=\"shapefile\" srid=\"" + srid + "\">"
        + "<parameters><parameter name=\"filename\" value=\"" + base + ".shp\"/></parameters>"
        + rule + "</styling_rules>";
    DBMapMakerFileRenderTest.put(fds, fds.getThemeDb(), name, theme);
  }

  private static String fill(String style) {
    return "<rule><features style=\"" + style + "\"> </features></rule>";
  }

  private void baseMap(String name, String themes) throws Exception {
    BasemapRowData row = new BasemapRowData();
    row.name = name;
    row.definition = "<?xml version=\"1.0\" standalone=\"yes\"?><map_definition>" + themes
        + "</map_definition>";
    DBMapMakerFileRenderTest.put(fds, fds.getBasemapDb(), name, row);
  }

  /**
   * Pixels of the colour (each channel within 60) in the data box x0, y0 - x1, y1 of a map
   * whose window, centred at cx, cy and h data units high, fills the image's height.
   */
  private static int count(BufferedImage img, int rgb, double cx, double cy, double h,
                           double x0, double y0, double x1, double y1) {
    int w = img.getWidth(), ih = img.getHeight(), n = 0;
    double s = ih / h;
    int ya = (int) Math.max(0, Math.ceil(ih / 2.0 - s * (y1 - cy)));
    int xa = (int) Math.max(0, Math.ceil(w / 2.0 + s * (x0 - cx)));
    for (int y = ya; y < Math.min(ih, ih / 2.0 - s * (y0 - cy)); y++) {
      for (int x = xa; x < Math.min(w, w / 2.0 + s * (x1 - cx)); x++) {
        int p = img.getRGB(x, y);
        if ((p >>> 24) > 128 && Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) < 60
            && Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) < 60
            && Math.abs((p & 255) - (rgb & 255)) < 60) {
          n++;
        }
      }
    }
    return n;
  }

  /** As above, in the whole image. */
  private static int count(BufferedImage img, int rgb) {
    return count(img, rgb, 0, 0, img.getHeight(), -1e9, -1e9, 1e9, 1e9);
  }

  private static BufferedImage render(DBMapMaker mm, MapBounds bounds) throws Exception {
    return (BufferedImage) mm.renderMap(bounds);
  }

  @Test
  void drawsABaseMapsThemesInItsOrderEachLaterOneOverTheEarlier() throws Exception {
    theme("LOW", fill("C.RED"), new double[] { 0, 0, 6, 6 });
    theme("HIGH", fill("C.BLUE"), new double[] { 4, 4, 10, 10 });
    baseMap("RED_UNDER", "<theme name=\"LOW\"/><theme name=\"HIGH\"/>");
    baseMap("BLUE_UNDER", "<theme name=\"HIGH\"/><theme name=\"LOW\"/>");

    DBMapMaker mm = new DBMapMaker("rulestest");
    mm.addPredefinedMap("red_under");
    assertEquals("RED_UNDER", mm.getPredefinedBaseMap("Red_Under").getName());
    BufferedImage img = render(mm, new MapBounds(0, 0, 10, 10, 0, false));
    assertTrue(count(img, 0xff0000, 5, 5, 10, 0, 0, 4, 4) > 10000, "red square");
    assertTrue(count(img, 0x0000ff, 5, 5, 10, 6, 6, 10, 10) > 10000, "blue square");
    assertEquals(0, count(img, 0xff0000, 5, 5, 10, 4, 4, 6, 6), "blue drawn over red");

    mm = new DBMapMaker("rulestest");
    mm.addPredefinedMap("BLUE_UNDER");
    img = render(mm, new MapBounds(0, 0, 10, 10, 0, false));
    assertEquals(0, count(img, 0x0000ff, 5, 5, 10, 4, 4, 6, 6), "red drawn over blue");
    assertTrue(count(img, 0x0000ff, 5, 5, 10, 6, 6, 10, 10) > 10000, "blue square");
  }

  @Test
  void putsTheFeaturesWhereEachKindOfWindowPutsTheMap() throws Exception {
    theme("LEFT", fill("C.RED"), new double[] { 0, 0, 4, 4 });
    theme("RIGHT", fill("C.BLUE"), new double[] { 6, 6, 10, 10 });
    DBMapMaker mm = new DBMapMaker("rulestest");
    mm.addPredefinedTheme("left");
    mm.addPredefinedTheme("right");
    // a rectangle 2,2 - 4,4: the red square's corner fills the image's height
    BufferedImage img = render(mm, new MapBounds(2, 2, 4, 4, 0, false));
    assertEquals(375 * 375, count(img, 0xff0000, 3, 3, 2, 2, 2, 4, 4), 375 * 4);
    assertEquals(0, count(img, 0x0000ff));

    // centre 5,5 and 20 units high: both squares, each a fifth of the height
    img = render(mm, new MapBounds(5, 5, 20.0, 0));
    assertEquals(75 * 75, count(img, 0xff0000, 5, 5, 20, 0, 0, 4, 4), 75 * 4);
    assertEquals(75 * 75, count(img, 0x0000ff, 5, 5, 20, 6, 6, 10, 10), 75 * 4);
    assertEquals(2 * 75 * 75, count(img, 0xff0000) + count(img, 0x0000ff), 75 * 8);

    // centre 9,9 at 1:100: the image's height in inches times 2.54 units high
    double h = 375.0 / SRS.getDPI() * 100 * 0.0254, side = 4 * 375 / h;
    img = render(mm, new MapBounds(9, 9, 100L, 0));
    assertEquals(side * side, count(img, 0x0000ff, 9, 9, h, 6, 6, 10, 10), side * 4);
    assertEquals(0, count(img, 0xff0000));

    // the extent of the red theme, a tenth of it added on each side
    img = render(mm, new MapBounds(new String[] { "LEFT" }, 0.1, true, 0));
    assertEquals(312.5 * 312.5, count(img, 0xff0000, 2, 2, 4.8, 0, 0, 4, 4), 312.5 * 4);
    assertEquals(0, count(img, 0x0000ff));
  }

  @Test
  void fitsTheMapToAFlatBoundingThemeByGivingItHeight() throws Exception {
    // a theme as flat as a line along y = 5, from x = 0 to 10, and a red square on it
    theme("FLAT", fill("C.BLUE"), new double[] { 0, 5, 10, 5 });
    theme("BOX", fill("C.RED"), new double[] { 4, 4, 6, 6 });
    DBMapMaker mm = new DBMapMaker("rulestest");
    mm.addPredefinedTheme("flat");
    mm.addPredefinedTheme("box");
    // the window is the line's 10 units wide and 7.5 high, to the image's 4:3
    BufferedImage img = render(mm, new MapBounds(new String[] { "FLAT" }, 0, true, 0));
    assertEquals(100 * 100, count(img, 0xff0000, 5, 5, 7.5, 4, 4, 6, 6), 100 * 4);
  }

  @Test
  void drawsAThemeOnlyWithinTheScaleLimitsOfItsBaseMapEntryOrDecorator() throws Exception {
    theme("BOX", fill("C.RED"), new double[] { 0, 0, 4, 4 });
    // scales in data units per screen inch: drawn between 1 and 5
    baseMap("SCALED", "<theme name=\"BOX\" min_scale=\"5\" max_scale=\"1\"/>");
    DBMapMaker fromMap = new DBMapMaker("rulestest");
    fromMap.addPredefinedMap("SCALED");
    DBMapMaker fromCall = new DBMapMaker("rulestest");
    fromCall.addPredefinedTheme("BOX", 5.0, 1.0);
    for (DBMapMaker mm : new DBMapMaker[] { fromMap, fromCall }) {
      // 10 units over 375 pixels: 2.56 units an inch
      assertTrue(count(render(mm, new MapBounds(2, 2, 10.0, 0)), 0xff0000) > 10000);
      // 40 units high: 10.24 units an inch, zoomed out past the minimum scale
      render(mm, new MapBounds(2, 2, 40.0, 0));
      assertEquals(0, count(mm.vc.getMapImage(), 0xff0000));
      assertEquals(0, mm.vc.getThemeList().getTheme(0).size(), "not even loaded");
      // 1 unit high: 0.256 units an inch, zoomed in past the maximum scale
      assertEquals(0, count(render(mm, new MapBounds(2, 2, 1.0, 0)), 0xff0000));
    }

    // in ratio mode, on a lon/lat map: 10 degrees over 375 pixels is about 1:11,000,000
    CoordinateSystemJobsTest.putSrs(fds, 8307, CoordinateSystemJobsTest.LONLAT);
    theme("GEO", 8307, fill("C.RED"), new double[] { 0, 0, 4, 4 });
    baseMap("RATIO", "<theme name=\"GEO\" scale_mode=\"RATIO\" min_scale=\"50000000\" "
            + "max_scale=\"5000000\"/>");
    DBMapMaker mm = new DBMapMaker("rulestest");
    mm.vc.setMasterSRID(8307);
    mm.addPredefinedMap("RATIO");
    assertTrue(count(render(mm, new MapBounds(2, 2, 10.0, 8307)), 0xff0000) > 10000);
    assertEquals(0, count(render(mm, new MapBounds(2, 2, 1.0, 8307)), 0xff0000));
  }

  @Test
  void dropsALabelThatWouldOverlapOneAlreadyPlacedOrMovesItWhereTheFeatureHasRoom()
      throws Exception {
    style("T.GREEN", "TEXT", "<svg width=\"1in\" height=\"1in\"><g class=\"text\" "
          + "style=\"font-family:Dialog;font-size:14pt;fill:#00ff00\">Hello</g></svg>");
    style("T.BLUE", "TEXT", "<svg width=\"1in\" height=\"1in\"><g class=\"text\" "
          + "style=\"font-family:Dialog;font-size:14pt;fill:#0000ff\">Hello</g></svg>");
    String green = "<rule><features style=\"C.RED\"> </features>"
        + "<label column=\"NAME\" style=\"T.GREEN\"> 1 </label></rule>";
    String blue = green.replace("T.GREEN", "T.BLUE");
    // boxes just large enough for their labels, the second a little to the right of the first
    theme("TIGHT1", green, new double[] { 3, 4.5, 5, 5.3 });
    theme("TIGHT2", blue, new double[] { 3.1, 4.5, 5.1, 5.3 });
    // boxes with room for two labels
    theme("ROOMY1", green, new double[] { 3, 3, 7, 7 });
    theme("ROOMY2", blue, new double[] { 3.1, 3, 7.1, 7 });
    for (String pair : new String[] { "TIGHT", "ROOMY" }) {
      DBMapMaker mm = new DBMapMaker("rulestest");
      mm.addPredefinedTheme(pair + 1);
      mm.addPredefinedTheme(pair + 2);
      BufferedImage img = render(mm, new MapBounds(0, 0, 10, 10, 0, false));
      assertTrue(count(img, 0x00ff00) > 20, "the first label");
      if (pair.equals("TIGHT")) {
        assertEquals(0, count(img, 0x0000ff), "the second dropped");
      } else {
        assertTrue(count(img, 0x0000ff) > 20, "the second beside the first");
      }
    }
  }

  @Test
  void reportsUnknownThemesBaseMapsDataSourcesAndMapsWithoutAWindow() throws Exception {
    theme("BOX", fill("C.RED"), new double[] { 0, 0, 4, 4 });
    DBMapMaker mm = new DBMapMaker("rulestest");
    assertNull(mm.addPredefinedTheme("NO_SUCH_THEME"));
    mm.addPredefinedMap("NO_SUCH_MAP");
    assertEquals(0, mm.vc.getThemeList().size());
    assertTrue(mm.getPredefinedMapList().isEmpty());
    assertNull(mm.getPredefinedBaseMap("NO_SUCH_MAP"));

    // no theme holds data to take the window from
    DataException ex = assertThrows(DataException.class,
                                    () -> mm.renderMap(new MapBounds(null, 0, true, 0)));
    assertEquals(RSBundle.getMsg("MAPVIEWER-01005"), ex.getMessage());
    // the bounding theme is not on the map
    assertNotNull(mm.addPredefinedTheme("BOX"));
    ex = assertThrows(DataException.class,
                      () -> mm.renderMap(new MapBounds(new String[] { "OTHER" }, 0, true, 0)));
    assertEquals(RSBundle.getMsg("MAPVIEWER-01004"), ex.getMessage());
  }
}
