/*
 * Renders a shapefile theme from a file repository through DBMapMaker, as SVG and as an image, and
 * resolves styles by name through the data source's style cache. Before each test, repository()
 * writes the shapefile and its attribute table into a temp folder, creates and registers the
 * repository "jobstest", and stores C.RED. The tests add styles and themes with style() and
 * theme(), which store rows in the repository's style and theme databases, then draw the 0..10
 * window with SRID 0. After each test, close() removes the registration, so the next test can
 * register the name again over its own folder.
 */
package oracle.sdovis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.mapviewer.share.MapBounds;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.FileDataSource;
import oracle.sdovis.ds.OracleStandinTestSupport;
import oracle.sdovis.style.StyleColor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Maps of a shapefile theme (a square at 0,0-4,4 named alpha with POP 1, one at 6,6-10,10
 * named beta with POP 20) in a file repository: SVG output, bucket colours, labels, and styles
 * by name through the data source's style cache.
 */
class DBMapMakerFileJobsTest {
  /**
   * JUnit gives each test a new folder, so every test builds its repository from scratch.
   */
  @TempDir Path dir;
  FileDataSource fds;
  Path base;

  @BeforeEach
  void repository() throws Exception {
    base = dir.resolve("squares");
    // Each polygon is one closed ring of x, y pairs that returns to its start: here (0,0) to (4,4)
    // and (6,6) to (10,10).
    ShapefileDataProviderTest.writeShapefile(base, new double[][][] {
        { { 0, 0, 0, 4, 4, 4, 4, 0, 0, 0 } },
        { { 6, 6, 6, 10, 10, 10, 10, 6, 6, 6 } } });
    // One attribute row per shape, in the same order as the shapes: a name and a population value.
    ShapefileDataProviderTest.writeDbf(base, new String[][] { { "alpha", "1" }, { "beta", "20" } });
    // The repository folder lies under dir and is registered under "jobstest", the name that
    // render() and close() use.
    fds = DBMapMakerFileRenderTest.repository(dir, "jobstest");
    style("C.RED", "COLOR",
          "<svg width=\"1in\" height=\"1in\"><g class=\"color\" style=\"fill:#ff0000\"/></svg>");
  }

  @AfterEach
  void close() {
    DSManager.remove("jobstest");
  }

  private void style(String name, String type, String definition) throws Exception {
    DBMapMakerFileRenderTest.putStyle(fds, name, type, definition);
  }

  private void theme(String name, String rule) throws Exception {
    FileThemeStore.ThemeRowData theme = new FileThemeStore.ThemeRowData();
    theme.name = name;
    // A geom_custom theme read by the shapefile provider from base + ".shp"; its SRID 0 matches
    // the SRID of the windows the tests render.
    theme.stylingRules = "<?xml version=\"1.0\" standalone=\"yes\"?>"
        + "<styling_rules theme_type=\"geom_custom\" provider_id=\"shapefile\" srid=\"0\">"
        + "<parameters><parameter name=\"filename\" value=\"" + base + ".shp\"/></parameters>"
        + rule + "</styling_rules>";
    // Keyed by the upper-case name, while the tests add the theme in lower case, as with
    // "squares".
    DBMapMakerFileRenderTest.put(fds, fds.getThemeDb(), name, theme);
  }

  private void labelStyle() throws Exception {
    style("T.NAME", "TEXT", "<svg width=\"1in\" height=\"1in\"><g class=\"text\" "
          + "style=\"font-family:Dialog;font-size:14pt;fill:#00ff00\">Hello</g></svg>");
  }

  /**
   * Red areas plus a label from the NAME column in the text style T.NAME, which labelStyle() must
   * store first.
   */
  private static final String LABELED = "<rule><features style=\"C.RED\"> </features>"
      + "<label column=\"NAME\" style=\"T.NAME\"> 1 </label></rule>";

  private static BufferedImage render(String themeName) throws Exception {
    DBMapMaker mm = new DBMapMaker("jobstest");
    mm.addPredefinedTheme(themeName);
    // A new DBMapMaker on each call, so themes added in an earlier call are not carried over.
    return (BufferedImage) mm.renderMap(new MapBounds(0, 0, 10, 10, 0, false));
  }

  /**
   * Pixels near the colour (each channel within 100, as anti-aliased text is) in each quarter:
   * upper left, upper right, lower left, lower right.
   */
  private static int[] count(BufferedImage img, int rgb) {
    // Shifts by 16 and 8 pick the red and green channels and the low byte is blue; alpha is
    // ignored. For 0x00ff00, an anti-aliased pixel 0x20e020 counts, since each channel differs by
    // less than 100.
    return OracleStandinTestSupport.quarters(img, p -> Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) < 100
        && Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) < 100 && Math.abs((p & 255) - (rgb & 255)) < 100);
  }

  @Test
  void writesTheFeaturesAndLabelsAsSvgInTheirStylesColours() throws Exception {
    labelStyle();
    theme("SQUARES", LABELED);
    DBMapMaker mm = new DBMapMaker("jobstest");
    mm.addPredefinedTheme("squares");
    StringWriter out = new StringWriter();
    mm.renderSVGMap(out, new MapBounds(0, 0, 10, 10, 0, false), false);

    Element svg = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader(out.toString()))).getDocumentElement();
    NodeList paths = svg.getElementsByTagName("path");
    assertEquals(2, paths.getLength());
    // data units with y turned downwards
    assertEquals("M0.0,-0.0 L4.0,-0.0 L4.0,-4.0 L0.0,-4.0 L0.0,-0.0 Z",
                 ((Element) paths.item(0)).getAttribute("d"));
    assertEquals("M6.0,-6.0 L10.0,-6.0 L10.0,-10.0 L6.0,-10.0 L6.0,-6.0 Z",
                 ((Element) paths.item(1)).getAttribute("d"));
    assertEquals("#ff0000", ((Element) paths.item(0)).getAttribute("fill"));
    assertEquals("#ff0000", ((Element) paths.item(1)).getAttribute("fill"));
    NodeList texts = svg.getElementsByTagName("text");
    assertEquals(2, texts.getLength());
    assertEquals("alpha", texts.item(0).getTextContent());
    // centred on the middle of its square as the map image has it: half its width to the left
    float size = Float.parseFloat(((Element) texts.item(0)).getAttribute("font-size"));
    // Half the width of "alpha" in Dialog at the SVG's font size, measured with an identity
    // transform, anti-aliasing and fractional metrics; x should be the square's centre 2 minus
    // this, within 0.1.
    double half = new java.awt.Font("Dialog", java.awt.Font.PLAIN, 1).deriveFont(size)
        .getStringBounds("alpha", new java.awt.font.FontRenderContext(null, true, true)).getWidth() / 2;
    assertEquals(2.0 - half, Double.parseDouble(((Element) texts.item(0)).getAttribute("x")), 0.1);
    // y is the square's centre 2, negated for SVG.
    assertEquals(-2.0, Double.parseDouble(((Element) texts.item(0)).getAttribute("y")));
    assertEquals("#00ff00", ((Element) texts.item(0)).getAttribute("fill"));
    assertEquals("beta", texts.item(1).getTextContent());
  }

  @Test
  void drawsEachFeatureInTheColourOfItsBucket() throws Exception {
    style("C.BLUE", "COLOR",
          "<svg width=\"1in\" height=\"1in\"><g class=\"color\" style=\"fill:#0000ff\"/></svg>");
    // Ranged buckets split POP at 10: POP 1 falls under high 10 and is red, POP 20 lies above low
    // 10 and is blue; a value of exactly 10 is not tested.
    style("V.POP", "ADVANCED", "<?xml version=\"1.0\" ?><AdvancedStyle><BucketStyle><Buckets>"
          + "<RangedBucket high=\"10\" style=\"C.RED\"/>"
          + "<RangedBucket low=\"10\" style=\"C.BLUE\"/></Buckets></BucketStyle></AdvancedStyle>");
    // Collection buckets match NAME against comma-separated lists: beta is blue and alpha red,
    // while gamma matches no row.
    style("V.NAME", "ADVANCED", "<?xml version=\"1.0\" ?><AdvancedStyle><BucketStyle><Buckets>"
          + "<CollectionBucket style=\"C.BLUE\">beta,gamma</CollectionBucket>"
          + "<CollectionBucket style=\"C.RED\">alpha</CollectionBucket>"
          + "</Buckets></BucketStyle></AdvancedStyle>");
    theme("BYPOP", "<rule column=\"POP\"><features style=\"V.POP\"> </features></rule>");
    theme("BYNAME", "<rule column=\"NAME\"><features style=\"V.NAME\"> </features></rule>");
    // POP 1 and alpha (lower left square) in the red bucket, POP 20 and beta in the blue one
    for (String theme : new String[] { "BYPOP", "BYNAME" }) {
      BufferedImage img = render(theme);
      int[] red = count(img, 0xff0000), blue = count(img, 0x0000ff);
      assertTrue(red[2] > 100, theme);
      assertEquals(0, red[0] + red[1] + red[3], theme);
      assertTrue(blue[1] > 100, theme);
      assertEquals(0, blue[0] + blue[2] + blue[3], theme);
    }
  }

  @Test
  void drawsTheLabelTextOnEachFeature() throws Exception {
    labelStyle();
    theme("NAMED", LABELED);
    BufferedImage img = render("NAMED");
    int[] green = count(img, 0x00ff00);
    // Lower thresholds than for the squares, because text covers far fewer pixels.
    assertTrue(green[2] > 10, "alpha on the lower left square");
    assertTrue(green[1] > 10, "beta on the upper right square");
    assertEquals(0, green[0] + green[3]);
  }

  @Test
  void resolvesStoredStylesByNameThroughTheStyleCache() throws Exception {
    DBMapMaker mm = new DBMapMaker("jobstest");
    // The lower-case name c.red still finds the style stored as C.RED, and its fill is Color.red,
    // #ff0000.
    StyleColor red = (StyleColor) mm.getStyleWithName("c.red");
    assertEquals(Color.red, red.getFillColor());
    // The cache returns the very instance handed out above.
    assertSame(red, DSManager.getStyleCache("jobstest").get("C.RED"), "kept once loaded");

    // A missing style gives null from getStyleWithName but a DataException from the style store
    // itself.
    assertNull(mm.getStyleWithName("NO.SUCH"));
    assertThrows(DataException.class,
                 () -> fds.getStyleCache().getStyleStore().getStyleObject("NO.SUCH"));
  }
}
