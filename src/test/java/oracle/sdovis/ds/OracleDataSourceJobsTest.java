package oracle.sdovis.ds;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.spatial.geometry.JGeometry;
import oracle.sdovis.BaseMap;
import oracle.sdovis.MapTable;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.ThemeTable;
import oracle.sdovis.TileLayerRowData;
import oracle.sdovis.TileLayerTable;
import oracle.sdovis.stream.StyleGateway;
import oracle.sdovis.theme.ThemeDefinition;

import org.junit.jupiter.api.Test;

class OracleDataSourceJobsTest {
  static final String RED = "<svg width=\"1in\" height=\"1in\"><g class=\"color\" style=\"fill:#ff0000\"/></svg>";

  @Test
  void metadataOfADatabaseDataSourceComesBackThroughItsCachesAndStores() throws Exception {
    OracleStandinTestSupport.registerFresh("dbjobs");
    try {
      OracleStandinTestSupport.putGeometries("SHAPES", 8307,
          JGeometry.createLinearPolygon(new double[] { 0, 0, 10, 0, 10, 10, 0, 10, 0, 0 }, 2, 0));
      OracleStandinTestSupport.run("INSERT INTO USER_SDO_STYLES VALUES ('C.RED', 'COLOR', 'red', '" + RED + "', NULL)");
      // themes, base maps and tile layers written by the stores themselves: empty LOBs, then
      // the contents through locators selected FOR UPDATE
      ThemeTable theme = new ThemeTable("dbjobs", "USER_SDO_THEMES");
      theme.setName("shapes");
      theme.setBaseTable("SHAPES");
      theme.setSpatialColumn("GEOM");
      theme.setStylingRules("<?xml version=\"1.0\" standalone=\"yes\"?><styling_rules>"
          + "<rule><features style=\"C.RED\"> </features></rule></styling_rules>");
      assertEquals(1, theme.insert());
      MapTable map = new MapTable("dbjobs", "USER_SDO_MAPS");
      map.setName("world");
      map.setMapDefinition("<?xml version=\"1.0\" standalone=\"yes\"?><map_definition>"
          + "<theme name=\"SHAPES\"/></map_definition>");
      assertEquals(1, map.insert());
      TileLayerTable tiles = new TileLayerTable("dbjobs", "USER_SDO_CACHED_MAPS");
      tiles.setName("world_tiles");
      tiles.setIsOnline("YES");
      tiles.setIsInternal("YES");
      tiles.setBaseMap("WORLD");
      String tileDef = "<map_tile_layer name=\"WORLD_TILES\"><coordinate_system srid=\"8307\" "
          + "minX=\"-180\" minY=\"-90\" maxX=\"180\" maxY=\"90\"/></map_tile_layer>";
      tiles.setDefinition(new StringBuffer(tileDef));
      tiles.setMapAdapter(new byte[] { 1, 2, 3, 4, 5, 6 });
      assertEquals(1, tiles.insert());

      DataSourceI ds = DSManager.get("dbjobs");
      assertNotNull(ds.getStyleCache().get("c.red"), "style read from ALL_SDO_STYLES of the current schema");
      // the styles listed for the data source's user, given in lower case
      assertEquals("C.RED", StyleGateway.getStylesData("dbjobs")[0].name);
      ThemeDefinition td = ds.getThemeCache().getOrLoadThemeDefinition("shapes");
      assertNotNull(td);
      assertEquals("shapes", td.getName());
      BaseMap bm = ds.getBasemapCache().getOrLoadBasemap("world");
      assertNotNull(bm);
      assertEquals("WORLD", bm.getName());
      TileLayerRowData row = new TileLayerTable("dbjobs", "USER_SDO_CACHED_MAPS").getTileLayerData("world_tiles");
      assertEquals(tileDef, row.definition);
      assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, row.mapAdapter);

      SRSCache srs = ds.getSRSCache();
      assertTrue(srs.get(8307).isGeodetic());
      assertEquals(SRS.PROJECTED_CS, srs.get(3857).getCoordSysType());
      assertNull(srs.get(12345));
    } finally {
      DSManager.remove("dbjobs");
    }
  }
}
