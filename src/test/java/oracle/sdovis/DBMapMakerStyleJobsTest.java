/*
 * Renders single-theme maps through DBMapMaker over shapefiles written into a temporary file
 * repository registered as "stylejobs", and measures the result by colour. Each test writes
 * geometry with writeShapes or the shapefile test helpers plus a .dbf, stores its styles with
 * putStyle, then calls render, which stores a theme row and draws the window 0,0-10,10. count and
 * near then check where pixels of a colour fall, in map coordinates. The repository is built
 * before each test and its data source removed after it.
 */
package oracle.sdovis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.mapviewer.share.MapBounds;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.FileDataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Maps of the advanced styles over shapefile themes in a file repository, 0,0-10,10: a heat map
 * on points, cased lines, pie charts and dot densities on polygons.
 */
class DBMapMakerStyleJobsTest {
  /**
   * JUnit gives each test a fresh directory, so each test's shapefiles and repository start empty.
   */
  @TempDir Path dir;
  FileDataSource fds;

  @BeforeEach
  void repository() throws Exception {
    fds = DBMapMakerFileRenderTest.repository(dir, "stylejobs");
  }

  @AfterEach
  void close() {
    // Drops the data source registered under "stylejobs" in repository, so it does not outlive the
    // test.
    DSManager.remove("stylejobs");
  }

  private void style(String name, String type, String definition) throws Exception {
    DBMapMakerFileRenderTest.putStyle(fds, name, type, definition);
  }

  /** A map of a shapefile theme over the shapefile at base, with the rule given. */
  private BufferedImage render(Path base, String name, String rule) throws Exception {
    // Styling rules name the shapefile provider, srid 0 and the .shp path as the filename
    // parameter, with the caller's rule inside; a new DBMapMaker holding only this theme then
    // draws 0,0-10,10.
    FileThemeStore.ThemeRowData theme = new FileThemeStore.ThemeRowData();
    theme.name = name;
    theme.stylingRules = "<?xml version=\"1.0\" standalone=\"yes\"?>"
        + "<styling_rules theme_type=\"geom_custom\" provider_id=\"shapefile\" srid=\"0\">"
        + "<parameters><parameter name=\"filename\" value=\"" + base + ".shp\"/></parameters>"
        + rule + "</styling_rules>";
    DBMapMakerFileRenderTest.put(fds, fds.getThemeDb(), name, theme);
    DBMapMaker mm = new DBMapMaker("stylejobs");
    mm.addPredefinedTheme(name);
    return (BufferedImage) mm.renderMap(new MapBounds(0, 0, 10, 10, 0, false));
  }

  /** Points (type 1, x, y) or one-part lines (type 3, x, y pairs) as .shp and .shx files. */
  static void writeShapes(Path base, int type, double[][] shapes) throws Exception {
    // Record headers go to shp as written; shx is the 100-byte index header followed by one 8-byte
    // entry (offset, length) per record.
    ByteArrayOutputStream shp = new ByteArrayOutputStream();
    ByteBuffer shx = ByteBuffer.allocate(100 + 8 * shapes.length);
    shx.position(100);
    // Offsets and lengths count 16-bit words, so the first record starts at word 50, just past the
    // 100-byte file header.
    int offset = 50;
    for (int r = 0; r < shapes.length; r++) {
      double[] s = shapes[r];
      // Content is little-endian: type 1 holds type, x and y (4 + 16 = 20 bytes); type 3 holds
      // type, box, part count, point count and one part start (48 bytes), plus 8 bytes per
      // coordinate.
      ByteBuffer c = ByteBuffer.allocate(type == 1 ? 20 : 48 + 8 * s.length)
                               .order(ByteOrder.LITTLE_ENDIAN).putInt(type);
      if (type == 1) {
        c.putDouble(s[0]).putDouble(s[1]);
      } else {
        // Starting the box at the first point lets the min and max loop use real coordinates
        // rather than sentinel values.
        double[] box = { s[0], s[1], s[0], s[1] };
        for (int i = 0; i < s.length; i += 2) {
          box[0] = Math.min(box[0], s[i]);
          box[1] = Math.min(box[1], s[i + 1]);
          box[2] = Math.max(box[2], s[i]);
          box[3] = Math.max(box[3], s[i + 1]);
        }
        c.putDouble(box[0]).putDouble(box[1]).putDouble(box[2]).putDouble(box[3]);
        // One part of s.length / 2 points, beginning at point 0.
        c.putInt(1).putInt(s.length / 2).putInt(0);
        for (double v : s) {
          c.putDouble(v);
        }
      }
      // A point's 20 bytes give 10 words; a two-point line's 48 + 32 = 80 bytes give 40 words.
      int words = c.capacity() / 2;
      // ByteBuffer defaults to big-endian, which is the order of the record number (counted from
      // 1) and the content length.
      shp.write(ByteBuffer.allocate(8).putInt(r + 1).putInt(words).array());
      shp.write(c.array());
      shx.putInt(offset).putInt(words);
      // Each record adds its 4-word header to its content: two points sit at words 50 and 64, and
      // offset ends as the .shp length in words.
      offset += 4 + words;
    }
    byte[] header = ShapefileDataProviderTest.header(offset);
    // The shape type at byte 32 of the header is little-endian, unlike the length fields.
    ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(32, type);
    Files.write(Path.of(base + ".shp"),
                ShapefileDataProviderTest.concat(header, shp.toByteArray()));
    // The index length is 50 header words plus 4 per record, i.e. 100 + 8 bytes each.
    byte[] index = ShapefileDataProviderTest.header(50 + 4 * shapes.length);
    ByteBuffer.wrap(index).order(ByteOrder.LITTLE_ENDIAN).putInt(32, type);
    // The absolute bulk put copies the header into bytes 0-99 without moving the position left
    // after the entries.
    shx.put(0, index, 0, 100);
    Files.write(Path.of(base + ".shx"), shx.array());
  }

  /**
   * Pixels of the colour (each channel within 60) in the box of map coordinates given; the map
   * 0,0-10,10 lies centred in the image, as large as it fits.
   */
  private static int count(BufferedImage img, int rgb, double x0, double y0, double x1, double y1) {
    int w = img.getWidth(), h = img.getHeight(), n = 0;
    // s is pixels per map unit along the shorter side, and dx, dy centre the 10-unit square; for a
    // 500 by 375 image s = 37.5, dx = 62.5, dy = 0.
    double s = Math.min(w, h) / 10.0, dx = (w - 10 * s) / 2, dy = (h - 10 * s) / 2;
    // Rows run downward, so map y is flipped: y1 = 2.5 starts at row (int) (37.5 * 7.5) = 281 in
    // that image.
    for (int y = (int) (dy + s * (10 - y1)); y < (int) (dy + s * (10 - y0)); y++) {
      for (int x = (int) (dx + s * x0); x < (int) (dx + s * x1); x++) {
        if (near(img.getRGB(x, y), rgb)) {
          n++;
        }
      }
    }
    return n;
  }

  private static boolean near(int p, int rgb) {
    // Alpha above 128 and each of red, green and blue within 59 of the target count as the colour.
    return (p >>> 24) > 128 && Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) < 60
        && Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) < 60
        && Math.abs((p & 255) - (rgb & 255)) < 60;
  }

  @Test
  void drawsTheHeatMapHotAroundThePointsAndColdFarAway() throws Exception {
    Path base = dir.resolve("events");
    // Four points clustered within about a quarter unit of 2,2, so the heat is concentrated there.
    writeShapes(base, 1, new double[][] { { 2, 2 }, { 2.2, 2.1 }, { 1.8, 2.2 }, { 2.1, 1.8 } });
    ShapefileDataProviderTest.writeDbf(base, new String[][] {
        { "a", "1" }, { "b", "1" }, { "c", "1" }, { "d", "1" } });
    style("H.HEAT", "ADVANCED", "<?xml version=\"1.0\" ?><AdvancedStyle><HeatMapStyle>"
          + "<color_stops num_steps=\"10\" alpha=\"255\">#0000ff,#ff0000</color_stops>"
          + "<spot_light_radius>40px</spot_light_radius></HeatMapStyle></AdvancedStyle>");
    BufferedImage img = render(base, "EVENTS",
                               "<rule><features style=\"H.HEAT\"> </features></rule>");
    assertTrue(count(img, 0xff0000, 1.5, 1.5, 2.5, 2.5) > 100, "hot at the points");
    // Both the right half and the top half must be free of red, leaving any hot area near the
    // lower left points.
    assertEquals(0, count(img, 0xff0000, 5, 0, 10, 10), "not hot far away");
    assertEquals(0, count(img, 0xff0000, 0, 5, 10, 10), "not hot far away");
    assertTrue(count(img, 0x0000ff, 5, 5, 10, 10) > 1000, "cold far away");
  }

  @Test
  void drawsCasedLinesWithTheCasingBorderingTheFillAndTheFillsJoinedWhereTheyCross()
      throws Exception {
    Path base = dir.resolve("roads");
    // A horizontal line along y = 5 and a vertical one along x = 5, crossing at the centre of the
    // map.
    writeShapes(base, 3, new double[][] { { 1, 5, 9, 5 }, { 5, 1, 5, 9 } });
    ShapefileDataProviderTest.writeDbf(base, new String[][] { { "a", "1" }, { "b", "1" } });
    style("L.ROAD", "LINE", "<svg width=\"1in\" height=\"1in\"><g class=\"line\" cased=\"true\" "
          + "style=\"fill:#ffff00;stroke-width:12;stroke-linecap:butt\">"
          + "<line class=\"parallel\" style=\"fill:#0000ff;stroke-width:4\"/></g></svg>");
    BufferedImage img = render(base, "ROADS",
                               "<rule><features style=\"L.ROAD\"> </features></rule>");
    int cx = img.getWidth() / 2, cy = img.getHeight() / 2;
    // across the horizontal line at 3,5: casing, fill, casing
    int x = cx - img.getHeight() / 5;
    assertTrue(near(img.getRGB(x, cy), 0xffff00));
    assertTrue(near(img.getRGB(x, cy - 5), 0xffff00));
    assertTrue(near(img.getRGB(x, cy - 8), 0x0000ff));
    assertTrue(near(img.getRGB(x, cy + 8), 0x0000ff));
    // Twelve pixels off the line lies beyond the blue.
    assertFalse(near(img.getRGB(x, cy - 12), 0x0000ff));
    // where the lines cross, the casings lie under both fills
    for (int d = -30; d <= 30; d++) {
      for (int e = -4; e <= 4; e++) {
        assertTrue(near(img.getRGB(cx + d, cy + e), 0xffff00), "along the horizontal line");
        assertTrue(near(img.getRGB(cx + e, cy + d), 0xffff00), "along the vertical line");
      }
    }
  }

  @Test
  void aMarkerTwiceAmongALinesIntervalMarkersKeepsItsOwnSizeAfterwards() throws Exception {
    Path trails = dir.resolve("trails");
    writeShapes(trails, 3, new double[][] { { 1, 8, 9, 8 } });
    ShapefileDataProviderTest.writeDbf(trails, new String[][] { { "a", "1" } });
    Path wells = dir.resolve("wells");
    writeShapes(wells, 1, new double[][] { { 5, 3 } });
    ShapefileDataProviderTest.writeDbf(wells, new String[][] { { "a", "1" } });
    // The marker style is 6 pixels wide, while the line's markers ask for 20 by 20.
    style("M.DOT", "MARKER", "<svg width=\"1in\" height=\"1in\"><g class=\"marker\" "
          + "style=\"width:6;height:6;fill:#ff0000\"><circle r=\"3\"/></g></svg>");
    style("L.TRAIL", "LINE", "<svg width=\"1in\" height=\"1in\"><g class=\"line\" "
          + "style=\"fill:#0000ff;stroke-width:1\"><markers styles=\"M.DOT,M.DOT\" "
          + "interval=\"10\" width=\"20\" height=\"20\"/></g></svg>");
    BufferedImage img = render(trails, "TRAILS",
                               "<rule><features style=\"L.TRAIL\"> </features></rule>");
    assertTrue(count(img, 0xff0000, 1, 7, 9, 9) > 300, "markers along the line, 20 pixels wide");
    img = render(wells, "WELLS", "<rule><features style=\"M.DOT\"> </features></rule>");
    int red = count(img, 0xff0000, 0, 0, 10, 10);
    // A 6-pixel circle covers roughly 28 pixels, against about 314 for a 20-pixel one, so under 60
    // means the marker was drawn at its own size.
    assertTrue(red > 0 && red < 60, "the point's marker 6 pixels wide: " + red);
  }

  @Test
  void drawsAPieAndBarsOfTheFeaturesValuesOnEachPolygon() throws Exception {
    Path base = dir.resolve("squares");
    ShapefileDataProviderTest.writeShapefile(base, new double[][][] {
        { { 0, 0, 0, 4, 4, 4, 4, 0, 0, 0 } },
        { { 6, 6, 6, 10, 10, 10, 10, 6, 6, 6 } } });
    // NAME holds the first value as text, POP the second
    ShapefileDataProviderTest.writeDbf(base, new String[][] { { "3", "1" }, { "1", "3" } });
    style("P.PIE", "ADVANCED", "<?xml version=\"1.0\" ?><AdvancedStyle>"
          + "<PieChartStyle pieradius=\"30\"><PieSlice name=\"A\" color=\"#ff0000\"/>"
          + "<PieSlice name=\"B\" color=\"#0000ff\"/></PieChartStyle></AdvancedStyle>");
    style("B.BARS", "ADVANCED", "<?xml version=\"1.0\" ?><AdvancedStyle>"
          + "<BarChartStyle width=\"40\" height=\"60\"><Bar name=\"A\" color=\"#ff0000\"/>"
          + "<Bar name=\"B\" color=\"#0000ff\"/></BarChartStyle></AdvancedStyle>");
    for (String chart : new String[] { "P.PIE", "B.BARS" }) {
      // Each chart style is stored as its own theme, named after the style, over the same squares.
      BufferedImage img = render(base, chart, "<rule column=\"NAME,POP\"><features style=\""
                                              + chart + "\"> </features></rule>");
      int redA = count(img, 0xff0000, 0, 0, 4, 4), blueA = count(img, 0x0000ff, 0, 0, 4, 4);
      int redB = count(img, 0xff0000, 6, 6, 10, 10), blueB = count(img, 0x0000ff, 6, 6, 10, 10);
      // three times as much red as blue on the first square, the other way round on the second
      assertTrue(redA + blueA > 1000, chart);
      assertEquals(3.0, (double) redA / blueA, 0.3, chart);
      assertEquals(3.0, (double) blueB / redB, 0.3, chart);
      // Totals over the whole map equal the two boxes' sums, so no chart colour falls outside the
      // squares.
      assertEquals(redA + redB, count(img, 0xff0000, 0, 0, 10, 10), chart + " off the polygons");
      assertEquals(blueA + blueB, count(img, 0x0000ff, 0, 0, 10, 10), chart + " off the polygons");
    }
  }

  @Test
  void scattersAsManyDotsAsTheCountInsideEachPolygonOnly() throws Exception {
    Path base = dir.resolve("tracts");
    // triangles: the lower left half of 0,0-4,4 and the upper right half of 6,6-10,10
    ShapefileDataProviderTest.writeShapefile(base, new double[][][] {
        { { 0, 0, 0, 4, 4, 0, 0, 0 } }, { { 6, 10, 10, 10, 10, 6, 6, 10 } } });
    ShapefileDataProviderTest.writeDbf(base, new String[][] { { "a", "20" }, { "b", "80" } });
    style("M.DOT", "MARKER", "<svg width=\"1in\" height=\"1in\"><g class=\"marker\" "
          + "style=\"width:4;height:4;fill:#00aa00\"><circle r=\"2\"/></g></svg>");
    style("D.POP", "ADVANCED", "<?xml version=\"1.0\" ?><AdvancedStyle>"
          + "<DotDensityStyle MarkerStyle=\"M.DOT\" DotWidth=\"4\" DotHeight=\"4\"/>"
          + "</AdvancedStyle>");
    BufferedImage img = render(base, "TRACTS",
        "<rule column=\"POP\"><features style=\"D.POP\"> </features></rule>");
    int a = count(img, 0x00aa00, 0, 0, 4, 4), b = count(img, 0x00aa00, 6, 6, 10, 10);
    assertEquals(a + b, count(img, 0x00aa00, 0, 0, 10, 10), "dots inside the polygons only");
    // The box from 2.2,2.2 lies past the hypotenuse x + y = 4 of the first triangle, leaving room
    // for the dots' own width.
    assertEquals(0, count(img, 0x00aa00, 2.2, 2.2, 4, 4), "none in the first box off its shape");
    // Likewise 6,6-7.8,7.8 stays below the second triangle's hypotenuse x + y = 16.
    assertEquals(0, count(img, 0x00aa00, 6, 6, 7.8, 7.8), "none in the second box off its shape");
    // Twenty dots of 4 by 4 pixels must together cover more than 80 pixels.
    assertTrue(a > 20 * 4, "dots on the first triangle");
    // four times the count, about four times the dots (some overlap)
    assertTrue(b > 3 * a, a + " " + b);
  }
}
