/*
 * Draws maps whose themes come from web services on a local server started per test. WFS themes
 * are checked for windowed GetFeature results, the fallback from POST to GET and an unlisted
 * feature type. WMTS tiles are checked for placement, a missing tile and a refused SRID. A map
 * cache is checked as it fetches tiles, stores them and later reuses them. Capabilities, schemas,
 * GML and tile images are written to a temporary folder. The server is stopped and the data source
 * "webtest" removed after each test.
 */
package oracle.sdovis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import mapservices.MapServicesStandIn;
import oracle.lbs.mapcache.cache.MapCache;
import oracle.lbs.mapcache.config.CacheInstanceConfig;
import oracle.mapviewer.share.MapBounds;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.OracleStandinTestSupport;
import oracle.sdovis.theme.MapCacheThemeProducer;
import oracle.sdovis.theme.WFSThemeProducer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Maps whose themes come from web services, served by the stand-in server in stubs/: WFS and
 * WMTS themes (defined in the database stand-in's USER_SDO_THEMES) and a map cache whose missing
 * tiles a remote map server draws.
 */
class WebServicesJobsTest {
  @TempDir Path dir;
  /**
   * A server for each test instance; the tests set it up as a WFS, a WMTS or a map image server
   * before starting it.
   */
  MapServicesStandIn server = new MapServicesStandIn();

  @BeforeEach
  void dataSource() throws Exception {
    OracleStandinTestSupport.registerFresh("webtest");
    OracleStandinTestSupport.run("INSERT INTO USER_SDO_STYLES VALUES ('C.RED', 'COLOR', 'red', "
        + "'<svg width=\"1in\" height=\"1in\"><g class=\"color\" style=\"fill:#ff0000\"/></svg>', NULL)");
  }

  @AfterEach
  void close() {
    server.stop();
    DSManager.remove("webtest");
  }

  /**
   * One GML feature: a closed 2 x 2 ring starting at x, y. For example, ("a", 1, 1) gives 1,1 3,1
   * 3,3 1,3 1,1.
   */
  static String square(String fid, int x, int y) {
    return "<gml:featureMember><t:squares fid=\"" + fid + "\"><t:geom><gml:Polygon><gml:outerBoundaryIs>"
        + "<gml:LinearRing><gml:coordinates>" + x + "," + y + " " + (x + 2) + "," + y + " " + (x + 2) + ","
        + (y + 2) + " " + x + "," + (y + 2) + " " + x + "," + y + "</gml:coordinates></gml:LinearRing>"
        + "</gml:outerBoundaryIs></gml:Polygon></t:geom><t:name>" + fid + "</t:name></t:squares></gml:featureMember>";
  }

  /**
   * Starts the server as a WFS of the feature type t:squares (three squares of 2 x 2 at 1,1, 6,6
   * and 20,20) whose GetFeature POST requests go to postPath; returns its /wfs URL.
   */
  String wfs(String postPath) throws Exception {
    Path caps = dir.resolve("caps.xml"), schema = dir.resolve("squares.xsd"), gml = dir.resolve("squares.gml");
    // start(0) returns the port chosen, which the capabilities need. So the three files are
    // written after the server starts.
    String url = "http://127.0.0.1:" + server.wfs(caps.toFile(), schema.toFile(), gml.toFile()).start(0);
    // DescribeFeatureType and GetFeature are offered by GET at /wfs, and GetFeature also by POST
    // at postPath. The only feature type is t:squares in EPSG:4326.
    Files.writeString(caps, "<WFS_Capabilities version=\"1.0.0\" xmlns=\"http://www.opengis.net/wfs\" "
        + "xmlns:t=\"urn:t\"><Capability><Request><DescribeFeatureType><DCPType><HTTP><Get onlineResource=\""
        + url + "/wfs\"/></HTTP></DCPType></DescribeFeatureType><GetFeature><DCPType><HTTP><Get onlineResource=\""
        + url + "/wfs\"/></HTTP></DCPType><DCPType><HTTP><Post onlineResource=\"" + url + postPath
        + "\"/></HTTP></DCPType></GetFeature></Request></Capability><FeatureTypeList><FeatureType>"
        + "<Name>t:squares</Name><SRS>EPSG:4326</SRS></FeatureType></FeatureTypeList></WFS_Capabilities>");
    Files.writeString(schema, "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
        + "xmlns:gml=\"http://www.opengis.net/gml\"><xsd:element name=\"squares\" type=\"t:squaresType\"/>"
        + "<xsd:complexType name=\"squaresType\"><xsd:complexContent><xsd:extension base=\"gml:AbstractFeatureType\">"
        + "<xsd:sequence><xsd:element name=\"geom\" type=\"gml:PolygonPropertyType\"/>"
        + "<xsd:element name=\"name\" type=\"xsd:string\"/></xsd:sequence></xsd:extension></xsd:complexContent>"
        + "</xsd:complexType></xsd:schema>");
    Files.writeString(gml, "<wfs:FeatureCollection xmlns:wfs=\"http://www.opengis.net/wfs\" "
        + "xmlns:gml=\"http://www.opengis.net/gml\" xmlns:t=\"urn:t\">" + square("a", 1, 1)
        + square("b", 6, 6) + square("c", 20, 20) + "</wfs:FeatureCollection>");
    return url + "/wfs";
  }

  /** A WFS theme row of the feature type at the service URL, drawn in C.RED. */
  static void wfsTheme(String name, String featureType, String url) throws Exception {
    // The theme text goes in as bound parameters, so the URL and the XML need no SQL quoting.
    OracleStandinTestSupport.update("INSERT INTO USER_SDO_THEMES VALUES (?, NULL, ?, 'geom', ?)", name, featureType,
        "<?xml version=\"1.0\" standalone=\"yes\"?><styling_rules theme_type=\"wfs\" service_url=\"" + url
        + "\" srs=\"EPSG:4326\"><rule><features style=\"C.RED\"> </features></rule></styling_rules>");
  }

  @Test
  void wfsThemeDrawsTheFeaturesOfTheWindow() throws Exception {
    wfsTheme("SQUARES", "squares", wfs("/wfs"));
    DBMapMaker mm = new DBMapMaker("webtest");
    Theme theme = mm.addPredefinedTheme("squares");
    int[] red = OracleStandinTestSupport.quarters(
        (BufferedImage) mm.renderMap(new MapBounds(0, 0, 10, 10, 0, false)), 0xff0000);

    // Squares a (1..3) and b (6..8) meet the window; c at 20..22 does not.
    assertEquals(2, ((WFSThemeProducer) theme.getProducer()).size(), "the square at 20,20 is not fetched");
    // Square a lies in the lower-left quarter (index 2) and b in the upper-right (index 1).
    assertTrue(red[2] > 100 && red[1] > 100, "squares at 1,1 and 6,6 drawn");
    assertEquals(0, red[0] + red[3]);
  }

  @Test
  void wfsGetFeatureFallsBackToGetWhenThePostUrlAnswersAnException() throws Exception {
    // the capabilities send POSTs to the WMS, which answers with a ServiceExceptionReport
    wfsTheme("SQUARES", "squares", wfs("/wms"));
    DBMapMaker mm = new DBMapMaker("webtest");
    Theme theme = mm.addPredefinedTheme("squares");
    mm.renderMap(new MapBounds(0, 0, 10, 10, 0, false));
    assertEquals(2, ((WFSThemeProducer) theme.getProducer()).size());
  }

  @Test
  void wfsGetFeatureSentByGetWhenTheCapabilitiesGiveNoPostUrl() throws Exception {
    String url = wfs("/wfs");
    Path caps = dir.resolve("caps.xml");
    // Removes the Post element, so the capabilities offer GetFeature by GET only.
    Files.writeString(caps, Files.readString(caps).replaceAll("<DCPType><HTTP><Post [^>]*/></HTTP></DCPType>", ""));
    wfsTheme("SQUARES", "squares", url);
    DBMapMaker mm = new DBMapMaker("webtest");
    Theme theme = mm.addPredefinedTheme("squares");
    mm.renderMap(new MapBounds(0, 0, 10, 10, 0, false));
    assertEquals(2, ((WFSThemeProducer) theme.getProducer()).size());
  }

  @Test
  void wfsFeatureTypeTheCapabilitiesDoNotListIsReported() throws Exception {
    // The capabilities list only t:squares, so the feature type roads cannot be found.
    wfsTheme("ROADS", "roads", wfs("/wfs"));
    DBMapMaker mm = new DBMapMaker("webtest");
    Theme theme = mm.addPredefinedTheme("roads");
    DataException e = assertThrows(DataException.class,
                                   () -> mm.renderMap(new MapBounds(0, 0, 10, 10, 0, false)));
    assertEquals("Wfs feature Type is null.", e.getMessage());
    // The failed render leaves the producer empty.
    assertEquals(0, ((WFSThemeProducer) theme.getProducer()).size(), "nothing loaded");
  }

  /** A one-colour PNG tile of 16 x 16 pixels in the folder of the server's WMTS tiles. */
  void tile(String matrix, int row, int col, int rgb) throws Exception {
    BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 16; y++) {
      for (int x = 0; x < 16; x++) {
        img.setRGB(x, y, rgb);
      }
    }
    // Tiles are laid out as tiles/matrix/row/col.png.
    Path file = dir.resolve("tiles").resolve(matrix).resolve("" + row).resolve(col + ".png");
    Files.createDirectories(file.getParent());
    ImageIO.write(img, "png", file.toFile());
  }

  /**
   * A map maker of the WMTS theme GRID, served one level of 2 x 2 tiles of 16 pixels at 4 m a
   * pixel (scale 1 : 4 / 0.00028) from 0,128 in EPSG:3857: red, green above blue, yellow.
   */
  DBMapMaker wmtsGrid() throws Exception {
    // At 0.28 mm a pixel, the scale 4 / 0.00028 is 4 m a pixel, so a 16-pixel tile covers 64 m.
    // Two tiles cover 0..128 both ways down from the top-left corner 0,128.
    Path caps = dir.resolve("wmts.xml");
    String url = "http://127.0.0.1:" + server.wmts(caps.toFile(), dir.resolve("tiles").toFile()).start(0) + "/wmts";
    Files.writeString(caps, "<Capabilities version=\"1.0.0\" xmlns=\"http://www.opengis.net/wmts/1.0\" "
        + "xmlns:ows=\"http://www.opengis.net/ows/1.1\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">"
        + "<ows:OperationsMetadata><ows:Operation name=\"GetTile\"><ows:DCP><ows:HTTP><ows:Get xlink:href=\""
        + url + "?\"/></ows:HTTP></ows:DCP></ows:Operation></ows:OperationsMetadata><Contents><TileMatrixSet>"
        + "<ows:Identifier>WEB</ows:Identifier><ows:SupportedCRS>urn:ogc:def:crs:EPSG::3857</ows:SupportedCRS>"
        + "<TileMatrix><ows:Identifier>WEB:0</ows:Identifier><ScaleDenominator>" + (4 / 0.00028)
        + "</ScaleDenominator><TopLeftCorner>0 128</TopLeftCorner><TileWidth>16</TileWidth><TileHeight>16"
        + "</TileHeight><MatrixWidth>2</MatrixWidth><MatrixHeight>2</MatrixHeight></TileMatrix></TileMatrixSet>"
        + "</Contents></Capabilities>");
    // Row 0 is the top row: red west of green. Row 1 below it holds blue west of yellow.
    tile("WEB:0", 0, 0, 0xff0000);
    tile("WEB:0", 0, 1, 0x00ff00);
    tile("WEB:0", 1, 0, 0x0000ff);
    tile("WEB:0", 1, 1, 0xffff00);
    // The theme names the layer grid and the matrix set WEB of the service.
    OracleStandinTestSupport.run("INSERT INTO USER_SDO_THEMES VALUES ('GRID', NULL, 'GRID', 'IMAGE', "
        + "'<?xml version=\"1.0\" standalone=\"yes\"?><styling_rules theme_type=\"WMTS\"><service_url>" + url
        + "</service_url><layer>grid</layer><matrix_set_id>WEB</matrix_set_id></styling_rules>')");
    DBMapMaker mm = new DBMapMaker("webtest");
    mm.addPredefinedTheme("grid");
    return mm;
  }

  /** The colours of the map of 0,0-128,128 at the middles of the four tiles, as the device shows them. */
  static int[] tileMiddles(BufferedImage img) {
    // 128 units high on the device: the tiles meet in its middle
    int w = img.getWidth(), h = img.getHeight(), d = h / 4;
    // The 128 units fill the image height, so each tile is h/2 high and its middle lies h/4 from
    // the image centre. The four colours come in the order top-left, top-right, bottom-left,
    // bottom-right.
    return new int[] { img.getRGB(w / 2 - d, h / 2 - d) & 0xffffff, img.getRGB(w / 2 + d, h / 2 - d) & 0xffffff,
                       img.getRGB(w / 2 - d, h / 2 + d) & 0xffffff, img.getRGB(w / 2 + d, h / 2 + d) & 0xffffff };
  }

  @Test
  void wmtsThemeDrawsItsTiles() throws Exception {
    DBMapMaker mm = wmtsGrid();
    mm.vc.setMasterSRID(3857);
    BufferedImage img = (BufferedImage) mm.renderMap(new MapBounds(0, 0, 128, 128, 3857, false));

    assertArrayEquals(new int[] { 0xff0000, 0x00ff00, 0x0000ff, 0xffff00 }, tileMiddles(img));
    int w = img.getWidth(), h = img.getHeight();
    // The tiles reach h/2 either side of the centre, so 3h/5 to the west is outside them and must
    // match the corner's background.
    assertEquals(img.getRGB(0, 0), img.getRGB(w / 2 - 3 * h / 5, h / 2), "nothing west of the tiles");
  }

  @Test
  void wmtsTileTheServerLacksLeavesAGapAndAnotherSridIsRefused() throws Exception {
    DBMapMaker mm = wmtsGrid();
    // Removes the green tile at row 0, column 1, the top-right one.
    Files.delete(dir.resolve("tiles").resolve("WEB:0").resolve("0").resolve("1.png"));
    mm.vc.setMasterSRID(3857);
    BufferedImage img = (BufferedImage) mm.renderMap(new MapBounds(0, 0, 128, 128, 3857, false));
    int[] colours = tileMiddles(img);
    // The missing tile's middle shows the same background as the corner.
    assertArrayEquals(new int[] { 0xff0000, img.getRGB(0, 0) & 0xffffff, 0x0000ff, 0xffff00 }, colours);

    // the tiles are not reprojected
    DBMapMaker geodetic = new DBMapMaker("webtest");
    geodetic.addPredefinedTheme("grid");
    geodetic.vc.setMasterSRID(8307);
    // The tiles are in 3857, so a map in 8307 makes renderMap throw.
    assertThrows(DataException.class, () -> geodetic.renderMap(new MapBounds(0, 0, 1, 1, 8307, false)));
  }

  /** A 40 x 40 PNG: red west of x = 20, blue east of it. */
  private Path halves() throws Exception {
    Path png = dir.resolve("halves.png");
    BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 40; y++) {
      for (int x = 0; x < 40; x++) {
        img.setRGB(x, y, x < 20 ? 0xff0000 : 0x0000ff);
      }
    }
    ImageIO.write(img, "png", png.toFile());
    return png;
  }

  /** A map cache theme over 0,0-40,40 whose tiles are kept in tiles/ and made by the server. */
  private MapCacheTheme cacheTheme(int port) {
    // Three levels of 32 x 32 pixel tiles over 0,0-40,40 in SRID 0, stored under tiles/. Missing
    // tiles are made by the map server at the given port.
    String definition = "<map_tile_layer name=\"HALVES\" image_format=\"PNG\" srid=\"0\""
        + " minx=\"0\" miny=\"0\" maxx=\"40\" maxy=\"40\" levels=\"3\""
        + " tile_image_width=\"32\" tile_image_height=\"32\""
        + " storage_path=\"" + dir.resolve("tiles") + "\" data_source=\"remote\" base_map=\"HALVES\""
        + " external_map_service_url=\"http://127.0.0.1:" + port + "/mapviewer/omserver\"/>";
    return new MapCacheTheme("HALVES", "webtest", "HALVES", null,
                             new MapCache(new CacheInstanceConfig(definition)), null);
  }

  /** The theme image that a map of 0,0-40,40 assembles for the cache theme. */
  private BufferedImage cachedMap(MapCacheTheme theme) throws Exception {
    DBMapMaker mm = new DBMapMaker("webtest");
    // The cache theme is added as an object rather than read from USER_SDO_THEMES.
    mm.addTheme(theme, 0);
    mm.renderMap(new MapBounds(0, 0, 40, 40, 0, false));
    // The producer keeps the image it assembled from the tiles.
    return (BufferedImage) ((MapCacheThemeProducer) theme.getProducer()).getThemeImage();
  }

  @Test
  void mapCacheFetchesMissingTilesStoresThemAndAssemblesTheMap() throws Exception {
    // The server draws the halves image over 0,0-40,40 for the map requests.
    server.image(halves().toFile(), new double[] { 0, 0, 40, 40 });
    int port = server.start(0);

    BufferedImage map = cachedMap(cacheTheme(port));
    // the window at the level nearest the map's resolution: 4 x 4 tiles of 10 x 10 units
    try (var files = Files.walk(dir.resolve("tiles").resolve("HALVES"))) {
      // 4 x 4 tiles cover the window, and each is stored as one file.
      assertEquals(16, files.filter(Files::isRegularFile).count());
    }
    int w = map.getWidth(), h = map.getHeight();
    // x = w/4 is west of the image's midline (red) and 3w/4 east of it (blue).
    assertEquals(0xff0000, map.getRGB(w / 4, h / 2) & 0xffffff);
    assertEquals(0x0000ff, map.getRGB(3 * w / 4, h / 2) & 0xffffff);

    // the server gone, the same map comes from the stored tiles
    server.stop();
    BufferedImage again = cachedMap(cacheTheme(port));
    // Every seventh pixel along a third of the height must match between the first map and the one
    // from stored tiles.
    for (int x = 0; x < w; x += 7) {
      assertEquals(map.getRGB(x, h / 3), again.getRGB(x, h / 3));
    }
  }

  @Test
  void mapCacheKeepsNoTileTheMapServerCannotMake() throws Exception {
    // no image given: the map server answers each map request with an exception report
    BufferedImage map = cachedMap(cacheTheme(server.start(0)));
    // With every request failing, the tiles folder is never created.
    assertFalse(Files.exists(dir.resolve("tiles")), "nothing stored");
    // An alpha of 0 at the image middle means nothing was drawn there.
    assertEquals(0, map.getRGB(map.getWidth() / 2, map.getHeight() / 2) >>> 24, "nothing drawn");
  }
}
