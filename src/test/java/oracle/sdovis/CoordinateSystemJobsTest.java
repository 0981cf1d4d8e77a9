/*
 * Tests coordinate systems read from a file repository and their use in drawing. putSrs serializes
 * SRSRowData rows through the class catalog into the repository's SRS database, and
 * DSManager.getSRSCache reads them back. The tests check what the well-known text yields: geodetic
 * or projected type, unit, conversion factor, spheroid, ratio scale, and one cached object per
 * SRID. The last test draws a longitude/latitude shapefile theme, then expects a Mercator map of
 * it to be refused with a DataException carrying MAPVIEWER-01024. Each test removes its data
 * source in finally.
 */
package oracle.sdovis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sleepycat.bind.serial.SerialBinding;
import com.sleepycat.bind.serial.StoredClassCatalog;
import com.sleepycat.je.DatabaseEntry;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import oracle.mapviewer.share.MapBounds;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.FileDataSource;
import oracle.sdovis.util.Util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoordinateSystemJobsTest {
  /**
   * A geographic WGS 84 system in decimal degrees.
   */
  static final String LONLAT = "GEOGCS[\"Longitude / Latitude (WGS 84)\","
      + "DATUM[\"WGS 84\",SPHEROID[\"WGS 84\",6378137,298.257223563]],"
      + "PRIMEM[\"Greenwich\",0],UNIT[\"Decimal Degree\",0.0174532925199433]]";
  /**
   * A projected Mercator system wrapping a WGS 84 geographic system; its last UNIT, Meter with
   * factor 1, is the linear unit.
   */
  static final String MERCATOR = "PROJCS[\"Spherical Mercator\",GEOGCS[\"WGS 84\","
      + "DATUM[\"WGS 84\",SPHEROID[\"WGS 84\",6378137,298.257223563]],"
      + "PRIMEM[\"Greenwich\",0],UNIT[\"Decimal Degree\",0.0174532925199433]],"
      + "PROJECTION[\"Mercator\"],PARAMETER[\"False_Easting\",0],UNIT[\"Meter\",1]]";

  @TempDir Path dir;

  /** Stores a row in the repository's cs_srs database, keyed as FileSRSStore reads it. */
  static void putSrs(FileDataSource fds, int srid, String wkt) throws Exception {
    SRSRowData row = new SRSRowData();
    row.srid = srid;
    row.wktext = wkt;
    // The binding serializes through the repository's own class catalog, so the row reads back as
    // SRSRowData.
    SerialBinding binding =
        new SerialBinding(new StoredClassCatalog(fds.getClassDb()), SRSRowData.class);
    DatabaseEntry data = new DatabaseEntry();
    binding.objectToEntry(row, data);
    fds.getSrsDb().put(null, new DatabaseEntry(Util.int2bytes(srid)), data);
  }

  FileDataSource repository(String name) throws Exception {
    // Builds the repository in this test's temporary folder with DBMapMakerFileRenderTest's
    // helper.
    return DBMapMakerFileRenderTest.repository(dir, name);
  }

  @Test
  void coordinateSystemsComeBackFromTheRepositoryBySrid() throws Exception {
    FileDataSource fds = repository("srstest");
    try {
      putSrs(fds, 8307, LONLAT);
      putSrs(fds, 3857, MERCATOR);
      SRSCache cache = DSManager.getSRSCache("srstest");

      SRS ll = cache.get(8307);
      assertTrue(ll.isGeodetic());
      assertEquals(8307, ll.getSRID());
      // The unit name comes back upper-cased from the UNIT clause.
      assertEquals("DECIMAL DEGREE", ll.getUnit());
      assertEquals(0.0174532925199433, ll.getConversionFactor(), 1e-15);
      assertEquals(6378137, ll.getSpheroid().getSemiMajorAxis(), 0);
      // The flattening is the reciprocal of the inverse flattening 298.257223563 given in
      // SPHEROID.
      assertEquals(1 / 298.257223563, ll.getSpheroid().getFlattening(), 1e-15);
      // A second lookup returns the cached object.
      assertSame(ll, cache.get(8307));
      // ratio scales come from the spheroid: one degree of latitude at the equator is 110574 m,
      // so one degree a screen inch is about 1:4353000
      assertEquals(110574.4 / 0.0254, ll.getRatioScale(1, null), 100);

      // a projected system: PROJCS wins over its nested GEOGCS, the last UNIT is the linear one
      SRS merc = cache.get(3857);
      assertEquals(SRS.PROJECTED_CS, merc.getCoordSysType());
      assertEquals("METER", merc.getUnit());
      assertEquals(1, merc.getConversionFactor(), 0);
      // With metres the ratio scale is the size per inch over 0.0254 m: 1000 / 0.0254 is about
      // 39370.
      assertEquals(1000 / 0.0254, merc.getRatioScale(1000, null), 1e-6);

      // an unknown SRID has no coordinate system
      assertNull(cache.get(4326));
    } finally {
      DSManager.remove("srstest");
    }
  }

  @Test
  void unitWithAnAuthorityKeepsItsFactor() throws Exception {
    FileDataSource fds = repository("srsauth");
    try {
      // AUTHORITY clauses nested in SPHEROID and UNIT and trailing the GEOGCS must leave the unit
      // name and factor as read.
      putSrs(fds, 4326, "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563,"
          + "AUTHORITY[\"EPSG\",\"7030\"]]],PRIMEM[\"Greenwich\",0],"
          + "UNIT[\"degree\",0.0174532925199433,AUTHORITY[\"EPSG\",\"9122\"]],AUTHORITY[\"EPSG\",\"4326\"]]");
      SRS srs = DSManager.getSRSCache("srsauth").get(4326);
      assertEquals("DEGREE", srs.getUnit());
      assertEquals(0.0174532925199433, srs.getConversionFactor(), 1e-15);
    } finally {
      DSManager.remove("srsauth");
    }
  }

  @Test
  void geodeticThemeOnItsOwnMapAndOnAMercatorMap() throws Exception {
    Path base = dir.resolve("squares");
    // two 10-degree squares, at the equator and at 60 degrees north
    ShapefileDataProviderTest.writeShapefile(base, new double[][][] {
        { { 0, 0, 0, 10, 10, 10, 10, 0, 0, 0 } },
        { { 0, 60, 0, 70, 10, 70, 10, 60, 0, 60 } } });
    // One attribute row per square.
    ShapefileDataProviderTest.writeDbf(base, new String[][] { { "a", "1" }, { "b", "2" } });
    FileDataSource fds = repository("mercmap");
    try {
      putSrs(fds, 8307, LONLAT);
      putSrs(fds, 3857, MERCATOR);
      StyleRowData style = new StyleRowData();
      style.name = "C.RED";
      style.type = "COLOR";
      // A colour style filling with pure red, stored as C.RED and used by the theme's rule.
      style.definition = "<svg width=\"1in\" height=\"1in\"><g class=\"color\" style=\"fill:#ff0000\"/></svg>";
      DBMapMakerFileRenderTest.put(fds, fds.getStyleDb(), "C.RED", style);
      FileThemeStore.ThemeRowData theme = new FileThemeStore.ThemeRowData();
      theme.name = "SQUARES";
      // A custom geometry theme that the shapefile provider reads from the file written above,
      // declared in SRID 8307 and styling every feature with C.RED.
      theme.stylingRules = "<?xml version=\"1.0\" standalone=\"yes\"?>"
          + "<styling_rules theme_type=\"geom_custom\" provider_id=\"shapefile\" srid=\"8307\">"
          + "<parameters><parameter name=\"filename\" value=\"" + base + ".shp\"/></parameters>"
          + "<rule><features style=\"C.RED\"> </features></rule></styling_rules>";
      DBMapMakerFileRenderTest.put(fds, fds.getThemeDb(), "SQUARES", theme);

      // on a map in the theme's own lon/lat system the squares are drawn where they lie
      DBMapMaker mm = new DBMapMaker("mercmap");
      // The map SRID equals the theme's, so no transform is needed.
      mm.vc.setMasterSRID(8307);
      assertNotNull(mm.addPredefinedTheme("squares"));
      BufferedImage img = (BufferedImage) mm.renderMap(new MapBounds(0, 0, 10, 75, 8307, false));
      // Samples the middle column at latitudes 5, 65 and 35; rows grow downward, so latitude y
      // maps to row h - 1 - h*y/75, e.g. with h = 750 latitude 5 is row 699.
      int h = img.getHeight(), x = img.getWidth() / 2;
      assertEquals(0xffff0000, img.getRGB(x, h - 1 - (int) (h * 5 / 75.0)), "equator square");
      assertEquals(0xffff0000, img.getRGB(x, h - 1 - (int) (h * 65 / 75.0)), "northern square");
      // Alpha 0: nothing is drawn between 10 and 60 degrees.
      assertEquals(0, img.getRGB(x, h - 1 - (int) (h * 35 / 75.0)) >>> 24, "between them");

      // on a Mercator map the window must be transformed into lon/lat, which only a database
      // does; a file repository has none, so the map is refused rather than drawn with the
      // squares at their lon/lat values
      DBMapMaker merc = new DBMapMaker("mercmap");
      merc.vc.setMasterSRID(3857);
      merc.addPredefinedTheme("squares");
      // Metres per degree along the equator of the sphere of radius 6378137, about 111319.5, so
      // the window spans 10 by 120 degrees' worth of metres.
      double r = 6378137 * Math.PI / 180;
      DataException ex = assertThrows(DataException.class,
          () -> merc.renderMap(new MapBounds(0, 0, 10 * r, 120 * r, 3857, false)));
      // The refusal is recognised by its message code.
      assertTrue(ex.getMessage().contains("MAPVIEWER-01024"), ex.getMessage());
    } finally {
      DSManager.remove("mercmap");
    }
  }
}
