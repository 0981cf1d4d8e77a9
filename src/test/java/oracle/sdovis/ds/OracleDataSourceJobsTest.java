/*
 * Tests a database data source registered on a fresh in-memory database reached through the
 * jdbc:oracle: driver. The first test writes a geometry table, a style, a theme, a base map and a
 * tile layer, then reads each back through the data source's caches, stores and SRS cache. The
 * second test checks that update replaces a stored base map or tile layer. It also checks that an
 * update whose reinsert fails leaves the earlier stored definition in place. Each test removes its
 * data source in finally, since DSManager keeps registrations across tests.
 */
package oracle.sdovis.ds;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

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
  /**
   * An SVG colour style with a red fill; the same text is stored as the style definition below.
   */
  static final String RED = "<svg width=\"1in\" height=\"1in\"><g class=\"color\" style=\"fill:#ff0000\"/></svg>";

  @Test
  void metadataOfADatabaseDataSourceComesBackThroughItsCachesAndStores() throws Exception {
    // Each test gets its own empty database, so rows written by one test are not seen by another.
    OracleStandinTestSupport.registerFresh("dbjobs");
    try {
      OracleStandinTestSupport.putGeometries("SHAPES", 8307,
          JGeometry.createLinearPolygon(new double[] { 0, 0, 10, 0, 10, 10, 0, 10, 0, 0 }, 2, 0));
      // The style row is written by plain SQL, so reading it back exercises only the read path.
      OracleStandinTestSupport.run("INSERT INTO USER_SDO_STYLES VALUES ('C.RED', 'COLOR', 'red', '" + RED + "', NULL)");
      // themes, base maps and tile layers written by the stores themselves: empty LOBs, then
      // the contents through locators selected FOR UPDATE
      ThemeTable theme = new ThemeTable("dbjobs", "USER_SDO_THEMES");
      theme.setName("shapes");
      theme.setBaseTable("SHAPES");
      theme.setSpatialColumn("GEOM");
      theme.setStylingRules("<?xml version=\"1.0\" standalone=\"yes\"?><styling_rules>"
          + "<rule><features style=\"C.RED\"> </features></rule></styling_rules>");
      // insert returns the number of rows written: one.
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
      // The base map is referenced by its upper-case name, the form in which the map above is read
      // back.
      tiles.setBaseMap("WORLD");
      String tileDef = "<map_tile_layer name=\"WORLD_TILES\"><coordinate_system srid=\"8307\" "
          + "minX=\"-180\" minY=\"-90\" maxX=\"180\" maxY=\"90\"/></map_tile_layer>";
      tiles.setDefinition(new StringBuffer(tileDef));
      // Six arbitrary bytes, compared byte for byte after the round trip.
      tiles.setMapAdapter(new byte[] { 1, 2, 3, 4, 5, 6 });
      assertEquals(1, tiles.insert());

      DataSourceI ds = DSManager.get("dbjobs");
      assertNotNull(ds.getStyleCache().get("c.red"), "style read from ALL_SDO_STYLES of the current schema");
      // the styles listed for the data source's user, given in lower case
      assertEquals("C.RED", StyleGateway.getStylesData("dbjobs")[0].name);
      ThemeDefinition td = ds.getThemeCache().getOrLoadThemeDefinition("shapes");
      assertNotNull(td);
      // The theme keeps the name as it was requested, while the base map read next comes back as
      // "WORLD" though it was set as "world".
      assertEquals("shapes", td.getName());
      BaseMap bm = ds.getBasemapCache().getOrLoadBasemap("world");
      assertNotNull(bm);
      assertEquals("WORLD", bm.getName());
      // A new TileLayerTable reads the row, so the check does not depend on state kept by the
      // instance that wrote it.
      TileLayerRowData row = new TileLayerTable("dbjobs", "USER_SDO_CACHED_MAPS").getTileLayerData("world_tiles");
      assertEquals(tileDef, row.definition);
      assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, row.mapAdapter);

      SRSCache srs = ds.getSRSCache();
      // SRID 8307 is geodetic and 3857 is projected; an unknown SRID such as 12345 gives null
      // instead of an exception.
      assertTrue(srs.get(8307).isGeodetic());
      assertEquals(SRS.PROJECTED_CS, srs.get(3857).getCoordSysType());
      assertNull(srs.get(12345));
    } finally {
      DSManager.remove("dbjobs");
    }
  }

  @Test
  void anUpdateReplacesAStoredBaseMapOrTileLayerAndOneWhoseReinsertFailsKeepsIt() throws Exception {
    OracleStandinTestSupport.registerFresh("dbupdate");
    try {
      MapTable map = new MapTable("dbupdate", "USER_SDO_MAPS");
      map.setName("world");
      map.setMapDefinition("<map_definition/>");
      // The first insert stores an empty map definition, which the successful update below
      // replaces.
      map.insert();
      String withTheme = "<map_definition><theme name=\"SHAPES\"/></map_definition>";
      map.setMapDefinition(withTheme);
      // update returns one row and the stored definition now holds the theme.
      assertEquals(1, map.update());
      assertEquals(withTheme, definition("USER_SDO_MAPS", "WORLD"));
      // a description longer than its column fails the reinsert
      map.setDescription("d".repeat(4001));
      map.setMapDefinition("<map_definition/>");
      assertThrows(SQLException.class, map::update);
      // After the failed update the stored definition is still the one from the successful update.
      assertEquals(withTheme, definition("USER_SDO_MAPS", "WORLD"));

      TileLayerTable tiles = new TileLayerTable("dbupdate", "USER_SDO_CACHED_MAPS");
      tiles.setName("world_tiles");
      tiles.setDefinition(new StringBuffer("<map_tile_layer/>"));
      tiles.insert();
      // the reinsert fails at the definition, after its row is written
      tiles.setDefinition(null);
      // The failing update is expected to throw, and the definition written by the insert above
      // must stay stored.
      assertThrows(Exception.class, tiles::update);
      assertEquals("<map_tile_layer/>", definition("USER_SDO_CACHED_MAPS", "WORLD_TILES"));
    } finally {
      DSManager.remove("dbupdate");
    }
  }

  /**
   * Reads the DEFINITION column straight from the table by the stored upper-case name, bypassing
   * all caches; gives null when no row matches.
   */
  private static String definition(String table, String name) throws Exception {
    try (Connection c = OracleStandinTestSupport.connect();
         PreparedStatement ps = c.prepareStatement("SELECT DEFINITION FROM " + table + " WHERE NAME = ?")) {
      ps.setString(1, name);
      ResultSet rs = ps.executeQuery();
      return rs.next() ? rs.getString(1) : null;
    }
  }
}
