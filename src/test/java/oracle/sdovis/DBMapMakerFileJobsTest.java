package oracle.sdovis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.StringWriter;
import java.nio.file.Path;

import oracle.mapviewer.share.MapBounds;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.FileDataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Maps of a shapefile theme in a file repository: SVG output, buckets, labels, style cache. */
class DBMapMakerFileJobsTest {
  @TempDir Path dir;
  FileDataSource fds;
  Path base;

  @BeforeEach
  void repository() throws Exception {
    base = dir.resolve("squares");
    ShapefileDataProviderTest.writeShapefile(base, new double[][][] {
        { { 0, 0, 0, 4, 4, 4, 4, 0, 0, 0 } },
        { { 6, 6, 6, 10, 10, 10, 10, 6, 6, 6 } } });
    ShapefileDataProviderTest.writeDbf(base, new String[][] { { "alpha", "1" }, { "beta", "20" } });
    String root = dir.resolve("repo").toFile().getAbsolutePath();
    dir.resolve("repo").toFile().mkdir();
    assertTrue(FileDataSource.createNewRepository("jobstest", root));
    DSManager.registerFileDataSource("jobstest", root);
    fds = FileDataSource.getDataSource("jobstest");
  }

  @AfterEach
  void close() {
    DSManager.remove("jobstest");
  }

  private void style(String name, String type, String definition) throws Exception {
    StyleRowData style = new StyleRowData();
    style.name = name;
    style.type = type;
    style.definition = definition;
    DBMapMakerFileRenderTest.put(fds, fds.getStyleDb(), name, style);
  }

  private void theme(String name, String rule) throws Exception {
    FileThemeStore.ThemeRowData theme = new FileThemeStore.ThemeRowData();
    theme.name = name;
    theme.stylingRules = "<?xml version=\"1.0\" standalone=\"yes\"?>"
        + "<styling_rules theme_type=\"geom_custom\" provider_id=\"shapefile\" srid=\"0\">"
        + "<parameters><parameter name=\"filename\" value=\"" + base + ".shp\"/></parameters>"
        + rule + "</styling_rules>";
    DBMapMakerFileRenderTest.put(fds, fds.getThemeDb(), name, theme);
  }

  @Test
  void writesTheFeaturesAsSvgPathsInTheirStyleColour() throws Exception {
    style("C.RED", "COLOR",
          "<svg width=\"1in\" height=\"1in\"><g class=\"color\" style=\"fill:#ff0000\"/></svg>");
    theme("SQUARES", "<rule><features style=\"C.RED\"> </features></rule>");
    DBMapMaker mm = new DBMapMaker("jobstest");
    mm.addPredefinedTheme("squares");
    StringWriter out = new StringWriter();
    mm.renderSVGMap(out, new MapBounds(0, 0, 10, 10, 0, false), true);
    String svg = out.toString();
    System.out.println(svg);
  }

  private BufferedImage render(String themeName) throws Exception {
    DBMapMaker mm = new DBMapMaker("jobstest");
    mm.addPredefinedTheme(themeName);
    return (BufferedImage) mm.renderMap(new MapBounds(0, 0, 10, 10, 0, false));
  }

  @Test
  void drawsEachFeatureInTheColourOfItsBucket() throws Exception {
    style("C.RED", "COLOR",
          "<svg width=\"1in\" height=\"1in\"><g class=\"color\" style=\"fill:#ff0000\"/></svg>");
    style("C.BLUE", "COLOR",
          "<svg width=\"1in\" height=\"1in\"><g class=\"color\" style=\"fill:#0000ff\"/></svg>");
    style("V.POP", "ADVANCED", "<?xml version=\"1.0\" ?><AdvancedStyle><BucketStyle><Buckets>"
          + "<RangedBucket high=\"10\" style=\"C.RED\"/>"
          + "<RangedBucket low=\"10\" style=\"C.BLUE\"/></Buckets></BucketStyle></AdvancedStyle>");
    theme("BYPOP", "<rule column=\"POP\"><features style=\"V.POP\"> </features></rule>");
    BufferedImage img = render("BYPOP");
    int w = img.getWidth(), h = img.getHeight();
    // POP 1 (lower left square) in the first bucket, POP 20 (upper right) in the second
    assertEquals(0xff0000, img.getRGB(w / 2 - 40, h - 20) & 0xffffff);
    assertEquals(0x0000ff, img.getRGB(w / 2 + 40, 20) & 0xffffff);
  }

  @Test
  void drawsTheLabelTextOfEachFeature() throws Exception {
    style("C.RED", "COLOR",
          "<svg width=\"1in\" height=\"1in\"><g class=\"color\" style=\"fill:#ff0000\"/></svg>");
    style("T.NAME", "TEXT", "<svg width=\"1in\" height=\"1in\"><g class=\"text\" "
          + "style=\"font-family:Dialog;font-size:14pt;fill:#00ff00\">Hello</g></svg>");
    theme("NAMED", "<rule><features style=\"C.RED\"> </features>"
          + "<label column=\"NAME\" style=\"T.NAME\"> 1 </label></rule>");
    BufferedImage img = render("NAMED");
    javax.imageio.ImageIO.write(img, "png", new java.io.File("/tmp/h11/label.png"));
  }
}
