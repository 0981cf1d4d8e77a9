package oracle.sdovis;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import oracle.sdovis.theme.MapCacheThemeProducer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Maps whose themes come from web services, served by the stand-in server in stubs/: a map cache
 * whose missing tiles a remote map server draws.
 */
class WebServicesJobsTest {
  @TempDir Path dir;
  MapServicesStandIn server = new MapServicesStandIn();

  @BeforeEach
  void repository() throws Exception {
    DBMapMakerFileRenderTest.repository(dir, "webtest");
  }

  @AfterEach
  void close() {
    server.stop();
    DSManager.remove("webtest");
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
    mm.addTheme(theme, 0);
    mm.renderMap(new MapBounds(0, 0, 40, 40, 0, false));
    return (BufferedImage) ((MapCacheThemeProducer) theme.getProducer()).getThemeImage();
  }

  @Test
  void mapCacheFetchesMissingTilesStoresThemAndAssemblesTheMap() throws Exception {
    server.image(halves().toFile(), new double[] { 0, 0, 40, 40 });
    int port = server.start(0);

    BufferedImage map = cachedMap(cacheTheme(port));
    // the window at the level nearest the map's resolution: 4 x 4 tiles of 10 x 10 units
    try (var files = Files.walk(dir.resolve("tiles").resolve("HALVES"))) {
      assertEquals(16, files.filter(Files::isRegularFile).count());
    }
    int w = map.getWidth(), h = map.getHeight();
    assertEquals(0xff0000, map.getRGB(w / 4, h / 2) & 0xffffff);
    assertEquals(0x0000ff, map.getRGB(3 * w / 4, h / 2) & 0xffffff);

    // the server gone, the same map comes from the stored tiles
    server.stop();
    BufferedImage again = cachedMap(cacheTheme(port));
    for (int x = 0; x < w; x += 7) {
      assertEquals(map.getRGB(x, h / 3), again.getRGB(x, h / 3));
    }
  }
}
