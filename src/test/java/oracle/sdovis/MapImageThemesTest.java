package oracle.sdovis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import mapservices.MapServicesStandIn;

import oracle.lbs.mapcache.cache.MapCache;
import oracle.lbs.mapcache.config.CacheInstanceConfig;
import oracle.mapviewer.share.MapBounds;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.FileDataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Maps drawn through DBMapMaker.renderMap over a file repository: the images of WMS and map
 * cache themes laid over the device where their windows lie, and point labels beside their markers.
 */
class MapImageThemesTest {
  static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, YELLOW = 0xffff00;

  @TempDir Path dir;
  FileDataSource fds;

  @BeforeEach
  void repository() throws Exception {
    fds = DBMapMakerFileRenderTest.repository(dir, "imagethemes");
  }

  @AfterEach
  void close() {
    DSManager.remove("imagethemes");
  }

  @Test
  void drawsTheWmsImageOfTheWholeMapOverIt() throws Exception {
    // the server's image covers -10,-10 to 20,20: red upper left of 5,5, green upper right, blue
    // lower left, yellow lower right
    BufferedImage src = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 300; y++) {
      for (int x = 0; x < 300; x++) {
        src.setRGB(x, y, x < 150 ? (y < 150 ? RED : BLUE) : (y < 150 ? GREEN : YELLOW));
      }
    }
    File png = dir.resolve("world.png").toFile();
    ImageIO.write(src, "png", png);
    MapServicesStandIn server = new MapServicesStandIn().image(png, new double[] { -10, -10, 20, 20 });
    try {
      BufferedImage img = (BufferedImage) wmsMap(server).renderMap(new MapBounds(0, 0, 10, 10, 0, false));

      // 0,0-10,10 lies in the middle, 37.5 pixels a unit; the image fills the device beside it
      int w = img.getWidth(), h = img.getHeight();
      assertEquals(RED, img.getRGB(2, 2) & 0xffffff, "upper left corner, left of the window");
      assertEquals(GREEN, img.getRGB(w - 3, 2) & 0xffffff);
      assertEquals(BLUE, img.getRGB(2, h - 3) & 0xffffff);
      assertEquals(YELLOW, img.getRGB(w - 3, h - 3) & 0xffffff);
      // the colours meet at 5,5, the middle of the device
      assertEquals(RED, img.getRGB(w / 2 - 3, h / 2 - 3) & 0xffffff);
      assertEquals(YELLOW, img.getRGB(w / 2 + 3, h / 2 + 3) & 0xffffff);
    } finally {
      server.stop();
    }
  }

  @Test
  void stopsTheMapWhenTheWmsServerAnswersWithoutAnImage() throws Exception {
    // given no image, the server answers with an exception report
    MapServicesStandIn server = new MapServicesStandIn();
    try {
      DBMapMaker mm = wmsMap(server);
      DataException e = assertThrows(DataException.class,
                                     () -> mm.renderMap(new MapBounds(0, 0, 10, 10, 0, false)));
      assertTrue(e.getMessage().contains("MAPVIEWER-01048"), "the answer is no image");
    } finally {
      server.stop();
    }
  }

  /** A map maker with the WMS theme WORLD of the server (started here) added. */
  private DBMapMaker wmsMap(MapServicesStandIn server) throws Exception {
    FileThemeStore.ThemeRowData theme = new FileThemeStore.ThemeRowData();
    theme.name = "WORLD";
    theme.stylingRules = "<?xml version=\"1.0\" standalone=\"yes\"?>"
        + "<styling_rules theme_type=\"WMS\"><service_url>http://127.0.0.1:" + server.start(0)
        + "/wms</service_url><layers>world</layers></styling_rules>";
    DBMapMakerFileRenderTest.put(fds, fds.getThemeDb(), "WORLD", theme);
    DBMapMaker mm = new DBMapMaker("imagethemes");
    mm.addPredefinedTheme("WORLD");
    return mm;
  }

  /**
   * A map cache theme over 0,0-256,256 whose level 1 has four tiles of 128 units: red upper left,
   * green upper right, blue lower left, yellow lower right.
   */
  private MapCacheTheme cacheTheme() throws Exception {
    int[][] colours = { { BLUE, RED }, { YELLOW, GREEN } };
    for (int c = 0; c < 2; c++) {
      for (int r = 0; r < 2; r++) {
        BufferedImage tile = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = tile.createGraphics();
        g.setColor(new Color(colours[c][r]));
        g.fillRect(0, 0, 256, 256);
        g.dispose();
        File f = dir.resolve("tiles/TILES/1/" + c + "/" + r + ".png").toFile();
        f.getParentFile().mkdirs();
        ImageIO.write(tile, "png", f);
      }
    }
    MapCache cache = new MapCache(new CacheInstanceConfig("<map_tile_layer name=\"TILES\" "
        + "storage_path=\"" + dir.resolve("tiles") + "\" minx=\"0\" miny=\"0\" maxx=\"256\" maxy=\"256\"/>"));
    return new MapCacheTheme("TILES", "imagethemes", "TILES", null, cache, null);
  }

  @Test
  void drawsTheMapCacheTilesOverTheWindow() throws Exception {
    DBMapMaker mm = new DBMapMaker("imagethemes");
    mm.addTheme(cacheTheme(), 0);
    BufferedImage img = (BufferedImage) mm.renderMap(new MapBounds(0, 0, 200, 200, 0, false));

    // 0,0-200,200 in the middle, 1.875 pixels a unit: x from 62.5 to 437.5, the tiles meet at
    // 128,128 (302.5, 135)
    assertEquals(0, img.getRGB(55, 187) >>> 24, "nothing left of the window");
    assertEquals(RED, img.getRGB(70, 10) & 0xffffff);
    assertEquals(GREEN, img.getRGB(430, 10) & 0xffffff);
    assertEquals(BLUE, img.getRGB(296, 141) & 0xffffff);
    assertEquals(GREEN, img.getRGB(309, 129) & 0xffffff);
    assertEquals(YELLOW, img.getRGB(430, 365) & 0xffffff);
  }

  @Test
  void drawsEachCacheMapFromTheTilesOfItsOwnWindowAndScale() throws Exception {
    DBMapMaker mm = new DBMapMaker("imagethemes");
    MapCacheTheme theme = cacheTheme();
    mm.addTheme(theme, 0);
    mm.renderMap(new MapBounds(0, 0, 200, 200, 0, false));
    // the next map, 56 units to the right: 128 lies at x 200
    BufferedImage img = (BufferedImage) mm.renderMap(new MapBounds(56, 0, 256, 200, 0, false));
    assertEquals(RED, img.getRGB(190, 10) & 0xffffff);
    assertEquals(GREEN, img.getRGB(210, 10) & 0xffffff);

    // snapped, the map shows the window of the level's scale (half a unit a pixel) about the
    // same centre: -25,6.25-225,193.75, the tiles meeting at 128,128 (306, 131.5)
    theme.getDecorator().setSnapToTileScale(true);
    img = (BufferedImage) mm.renderMap(new MapBounds(0, 0, 200, 200, 0, false));
    assertEquals(0, img.getRGB(45, 187) >>> 24, "nothing left of 0");
    assertEquals(RED, img.getRGB(55, 10) & 0xffffff);
    assertEquals(RED, img.getRGB(304, 129) & 0xffffff);
    assertEquals(GREEN, img.getRGB(308, 129) & 0xffffff);
    assertEquals(YELLOW, img.getRGB(308, 134) & 0xffffff);
  }

  @Test
  void putsAPointLabelBesideItsMarker() throws Exception {
    Path base = dir.resolve("towns");
    DBMapMakerStyleJobsTest.writeShapes(base, 1, new double[][] { { 5, 5 } });
    ShapefileDataProviderTest.writeDbf(base, new String[][] { { "town", "1" } });
    DBMapMakerFileRenderTest.putStyle(fds, "M.RED", "MARKER", "<svg width=\"1in\" height=\"1in\">"
        + "<g class=\"marker\" style=\"width:20;height:20;fill:#ff0000\"><circle r=\"10\"/></g></svg>");
    DBMapMakerFileRenderTest.putStyle(fds, "T.NAME", "TEXT", "<svg width=\"1in\" height=\"1in\">"
        + "<g class=\"text\" style=\"font-family:Dialog;font-size:14pt;fill:#00ff00\">Hello</g></svg>");
    FileThemeStore.ThemeRowData theme = new FileThemeStore.ThemeRowData();
    theme.name = "TOWNS";
    theme.stylingRules = "<?xml version=\"1.0\" standalone=\"yes\"?>"
        + "<styling_rules theme_type=\"geom_custom\" provider_id=\"shapefile\" srid=\"0\">"
        + "<parameters><parameter name=\"filename\" value=\"" + base + ".shp\"/></parameters>"
        + "<rule><features style=\"M.RED\"> </features>"
        + "<label column=\"NAME\" style=\"T.NAME\"> 1 </label></rule></styling_rules>";
    DBMapMakerFileRenderTest.put(fds, fds.getThemeDb(), "TOWNS", theme);
    DBMapMaker mm = new DBMapMaker("imagethemes");
    mm.addPredefinedTheme("TOWNS");
    BufferedImage img = (BufferedImage) mm.renderMap(new MapBounds(0, 0, 10, 10, 0, false));

    int[] red = box(img, 0xff0000), green = box(img, 0x00ff00);
    // the marker (20 pixels) at the middle of the map; the label just right of it, level with it
    assertEquals(250, (red[0] + red[2]) / 2, 1);
    assertEquals(187, (red[1] + red[3]) / 2, 1);
    assertTrue(green[0] > red[2] && green[0] <= red[2] + 4, "label starts beside the marker");
    assertEquals((red[1] + red[3]) / 2, (green[1] + green[3]) / 2, 2, "label level with the marker");
  }

  /** The box {minX, minY, maxX, maxY} of the pixels near the colour, or null when none are. */
  static int[] box(BufferedImage img, int rgb) {
    int[] b = null;
    for (int y = 0; y < img.getHeight(); y++) {
      for (int x = 0; x < img.getWidth(); x++) {
        int p = img.getRGB(x, y);
        if ((p >>> 24) > 128 && Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) < 60
            && Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) < 60
            && Math.abs((p & 255) - (rgb & 255)) < 60) {
          b = b == null ? new int[] { x, y, x, y }
              : new int[] { Math.min(b[0], x), Math.min(b[1], y), Math.max(b[2], x), Math.max(b[3], y) };
        }
      }
    }
    return b;
  }
}
