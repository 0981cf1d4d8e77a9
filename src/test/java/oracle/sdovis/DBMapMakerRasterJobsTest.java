/*
 * Draws image, GeoRaster and shaded relief themes of a database data source with DBMapMaker.
 * Before each test, the data source DS is registered fresh and a JDBC connection is opened. The
 * tests create tables and insert rows with BLOB or ORDIMAGE images, or GeoRaster objects whose
 * cells sit in a raster data table. They store theme rows with putTheme, then render windows and
 * test colours per quarter or, through at(), at model points. After each test the connection is
 * closed before the data source is removed; rows, geometry metadata and windows all use SRID 3857.
 */
package oracle.sdovis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Types;

import javax.imageio.ImageIO;
import javax.sql.rowset.serial.SerialBlob;
import javax.vecmath.Vector3d;

import oracle.mapviewer.share.MapBounds;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.OracleStandinTestSupport;
import oracle.sdovis.theme.GeoRasterThemeDefinition;
import oracle.sdovis.theme.ShadedReliefThemeDefinition;
import oracle.sdovis.theme.ShadedReliefThemeProducer;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.BLOB;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Image, GeoRaster and shaded relief themes of a database data source drawn by DBMapMaker. */
class DBMapMakerRasterJobsTest {
  /**
   * One name for the registration, the DBMapMaker instances and the image theme built in a test.
   */
  static final String DS = "rastertest";
  private Connection conn;

  @BeforeEach
  void open() throws Exception {
    OracleStandinTestSupport.registerFresh(DS);
    conn = OracleStandinTestSupport.connect();
  }

  @AfterEach
  void close() throws Exception {
    conn.close();
    DSManager.remove(DS);
  }

  /**
   * An image theme reading PNG bytes from column IMG, keyed by ID; its one rule holds no
   * condition, and both image tables share these rules.
   */
  static final String IMAGE_RULES = "<styling_rules theme_type=\"image\" image_column=\"IMG\""
      + " image_format=\"PNG\" key_column=\"ID\"><rule><features> </features></rule></styling_rules>";

  /** An ORDSYS.ORDIMAGE value of the source attributes (data, type, location, name, time, local). */
  STRUCT ordImage(Object... source) throws Exception {
    // The attribute order here fixes the order of the source arguments, six in all: for instance,
    // ordImage(blob, null, null, null, null, 1) gives local image data, and ordImage(null, "FILE",
    // folder, "scan.png", null, 0) gives a file.
    StructDescriptor sd = new StructDescriptor("ORDSYS.ORDSOURCE", conn,
        new String[] {"LOCALDATA", "SRCTYPE", "SRCLOCATION", "SRCNAME", "UPDATETIME", "LOCAL"},
        new int[] {Types.BLOB, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.DATE, Types.NUMERIC},
        new String[] {"BLOB", "VARCHAR2", "VARCHAR2", "VARCHAR2", "DATE", "NUMBER"});
    StructDescriptor image = new StructDescriptor("ORDSYS.ORDIMAGE", conn,
        new String[] {"SOURCE"}, new int[] {Types.STRUCT}, new String[] {"ORDSYS.ORDSOURCE"});
    return new STRUCT(image, conn, new Object[] {new STRUCT(sd, conn, source)});
  }

  static byte[] png(Color c) throws Exception {
    // TYPE_INT_RGB has no alpha, so the encoded image is opaque: 10 by 10 pixels of the one
    // colour.
    BufferedImage img = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(c);
    g.fillRect(0, 0, 10, 10);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }

  /** Stores a theme row of the data source: its table, geometry column and styling rules. */
  void putTheme(String name, String table, String column, String rules) throws Exception {
    try (PreparedStatement ps = conn.prepareStatement(
        "INSERT INTO user_sdo_themes (name, base_table, geometry_column, styling_rules) VALUES (?, ?, ?, ?)")) {
      ps.setString(1, name);
      ps.setString(2, table);
      ps.setString(3, column);
      ps.setString(4, rules);
      ps.executeUpdate();
    }
    try (PreparedStatement ps = conn.prepareStatement(
        "MERGE INTO user_sdo_geom_metadata (table_name, column_name, srid) KEY (table_name, column_name) VALUES (?, ?, ?)")) {
      ps.setString(1, table);
      ps.setString(2, column);
      ps.setInt(3, 3857);
      ps.executeUpdate();
    }
  }

  static boolean near(int rgb, int r, int g, int b) {
    // The unsigned shift gives the alpha byte, which must exceed 200; each colour channel must lie
    // within 8 of r, g or b.
    return (rgb >>> 24) > 200 && Math.abs(((rgb >> 16) & 255) - r) < 8
        && Math.abs(((rgb >> 8) & 255) - g) < 8 && Math.abs((rgb & 255) - b) < 8;
  }

  @Test
  void drawsImagesOfBlobAndOrdImageRowsInPlace() throws Exception {
    try (Statement s = conn.createStatement()) {
      s.execute("CREATE TABLE photos (id VARCHAR2(10), img BLOB, footprint MDSYS.SDO_GEOMETRY)");
      s.execute("CREATE TABLE scans (id VARCHAR2(10), img ORDSYS.ORDIMAGE, footprint MDSYS.SDO_GEOMETRY)");
    }
    try (PreparedStatement ps = conn.prepareStatement("INSERT INTO photos VALUES (?, ?, ?)")) {
      ps.setString(1, "P1");
      ps.setBytes(2, png(Color.RED));
      // The BLOB image's footprint is the rectangle 0..5 by 0..5, the lower left quarter of the
      // test window.
      ps.setObject(3, JGeometry.store(new JGeometry(0, 0, 5, 5, 3857), conn));
      ps.executeUpdate();
    }
    try (PreparedStatement ps = conn.prepareStatement("INSERT INTO scans VALUES (?, ?, ?)")) {
      ps.setString(1, "S1");
      // LOCAL = 1, with the PNG bytes as LOCALDATA wrapped in a SerialBlob.
      ps.setObject(2, ordImage(new BLOB(new SerialBlob(png(Color.BLUE))), null, null, null, null, 1));
      ps.setObject(3, JGeometry.store(new JGeometry(5, 5, 10, 10, 3857), conn));
      ps.executeUpdate();
    }
    putTheme("PHOTOS", "PHOTOS", "FOOTPRINT", IMAGE_RULES);
    putTheme("SCANS", "SCANS", "FOOTPRINT", IMAGE_RULES);

    DBMapMaker mm = new DBMapMaker(DS);
    assertNotNull(mm.addPredefinedTheme("PHOTOS"));
    assertNotNull(mm.addPredefinedTheme("SCANS"));
    BufferedImage img = (BufferedImage) mm.renderMap(new MapBounds(0, 0, 10, 10, 3857, false));

    int[] red = OracleStandinTestSupport.quarters(img, rgb -> near(rgb, 255, 0, 0));
    int[] blue = OracleStandinTestSupport.quarters(img, rgb -> near(rgb, 0, 0, 255));
    assertTrue(red[2] > 100, "the BLOB image in the lower left");
    assertEquals(0, red[0] + red[1] + red[3]);
    assertTrue(blue[1] > 100, "the OrdImage in the upper right");
    assertEquals(0, blue[0] + blue[2] + blue[3]);

    // the BLOB rows through a JDBC image theme
    mm = new DBMapMaker(DS);
    // A theme over a query selecting image and footprint, added directly at index 0 instead of
    // from a stored theme row.
    mm.addTheme(new ImageTheme("PHOTOS_Q", DS, "SELECT img, footprint FROM photos"), 0);
    img = (BufferedImage) mm.renderMap(new MapBounds(0, 0, 10, 10, 3857, false));
    assertTrue(OracleStandinTestSupport.quarters(img, rgb -> near(rgb, 255, 0, 0))[2] > 100, "the JDBC theme's BLOB image");
  }

  /**
   * Stores a raster of 8-bit cells (cells[band][row * columns + column]) whose upper left corner
   * is at (0, rows), one model unit a cell, as one block in the raster data table rdt (made
   * when missing), and its GeoRaster object in table.column with the id.
   */
  void putRaster(String table, String column, String rdt, int id, int rows, int columns,
                 byte[][] cells, String layerInfo) throws Exception {
    // The block holds the bands one after another: band b fills the bytes from b * rows * columns
    // onward, so each cells[b] needs rows * columns bytes or arraycopy throws.
    int bands = cells.length;
    try (Statement s = conn.createStatement()) {
      s.execute("CREATE TABLE IF NOT EXISTS " + rdt + " (rasterId NUMBER, pyramidLevel NUMBER,"
          + " bandBlockNumber NUMBER, rowBlockNumber NUMBER, columnBlockNumber NUMBER,"
          + " rasterBlock BLOB)");
      s.execute("CREATE TABLE IF NOT EXISTS " + table + " (id NUMBER, " + column
          + " MDSYS.SDO_GEORASTER)");
    }
    byte[] block = new byte[bands * rows * columns];
    for (int b = 0; b < bands; b++) {
      System.arraycopy(cells[b], 0, block, b * rows * columns, rows * columns);
    }
    try (PreparedStatement ps = conn.prepareStatement(
        "INSERT INTO " + rdt + " VALUES (?, 0, 0, 0, 0, ?)")) {
      ps.setInt(1, id);
      ps.setBytes(2, block);
      ps.executeUpdate();
    }
    // The metadata declares 8-bit unsigned cells, the raster sizes, one block of those sizes, BSQ
    // interleaving to match the block above, SRID 3857 and the polynomial model that places the
    // raster; layerInfo is appended as given, such as a NODATA value.
    String meta = "<georasterMetadata><rasterInfo><cellDepth>8BIT_U</cellDepth>"
        + "<dimensionSize type=\"ROW\"><size>" + rows + "</size></dimensionSize>"
        + "<dimensionSize type=\"COLUMN\"><size>" + columns + "</size></dimensionSize>"
        + "<dimensionSize type=\"BAND\"><size>" + bands + "</size></dimensionSize>"
        + "<ULTCoordinate><row>0</row><column>0</column></ULTCoordinate>"
        + "<blocking><rowBlockSize>" + rows + "</rowBlockSize><columnBlockSize>" + columns
        + "</columnBlockSize><bandBlockSize>" + bands + "</bandBlockSize></blocking>"
        + "<interleaving>BSQ</interleaving></rasterInfo>"
        + "<spatialReferenceInfo><SRID>3857</SRID>"
        + "<modelCoordinateLocation>UPPERLEFT</modelCoordinateLocation>"
        + "<polynomialModel rowOff=\"0\" columnOff=\"0\" xOff=\"0\" yOff=\"0\">"
        + "<polynomialCoefficients>" + rows + " 0 -1</polynomialCoefficients>"
        + "<polynomialCoefficients>0 1 0</polynomialCoefficients></polynomialModel>"
        + "</spatialReferenceInfo>" + layerInfo + "</georasterMetadata>";
    StructDescriptor gr = new StructDescriptor("MDSYS.SDO_GEORASTER", conn,
        new String[] {"RASTERTYPE", "SPATIALEXTENT", "RASTERDATATABLE", "RASTERID", "METADATA"},
        new int[] {Types.NUMERIC, Types.STRUCT, Types.VARCHAR, Types.NUMERIC, Types.OTHER},
        new String[] {"NUMBER", "MDSYS.SDO_GEOMETRY", "VARCHAR2", "NUMBER", "SYS.XMLTYPE"});
    // The spatial extent is the rectangle 0..columns by 0..rows in SRID 3857.
    STRUCT extent = JGeometry.store(new JGeometry(0, 0, columns, rows, 3857), conn);
    try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + table + " VALUES (?, ?)")) {
      ps.setInt(1, id);
      // The raster type is 20000 plus the band count: 20003 for three bands, 20001 for one.
      ps.setObject(2, new STRUCT(gr, conn, new Object[] {20000 + bands, extent, rdt, id, meta}));
      ps.executeUpdate();
    }
  }

  @Test
  void drawsAGeoRasterInPlace() throws Exception {
    // Three bands of 64 cells with only band 1 at 255, expected as pure green; the 8 by 8 raster
    // fills the lower left quarter of the 16 by 16 window.
    byte[][] cells = new byte[3][64];
    java.util.Arrays.fill(cells[1], (byte) 255);
    putRaster("rasters", "raster", "rdt_1", 1, 8, 8, cells, "");
    putTheme("RASTERS", "RASTERS", "RASTER", "<styling_rules theme_type=\"georaster\"/>");

    DBMapMaker mm = new DBMapMaker(DS);
    assertNotNull(mm.addPredefinedTheme("RASTERS"));
    BufferedImage img = (BufferedImage) mm.renderMap(new MapBounds(0, 0, 16, 16, 3857, false));

    int[] green = OracleStandinTestSupport.quarters(img, rgb -> near(rgb, 0, 255, 0));
    assertTrue(green[2] > 100, "the raster in the lower left");
    assertEquals(0, green[0] + green[1] + green[3]);
  }

  @Test
  void bindValuesOfAPredefinedGeoRasterThemeReachItsQuery() throws Exception {
    byte[][] cells = new byte[3][64];
    java.util.Arrays.fill(cells[1], (byte) 255);
    putRaster("rasters", "raster", "rdt_1", 1, 8, 8, cells, "");
    putTheme("RASTERS", "RASTERS", "RASTER",
        "<styling_rules theme_type=\"georaster\"><rule><features>id = ?</features></rule></styling_rules>");

    DBMapMaker mm = new DBMapMaker(DS);
    // The last argument binds 1 to the "id = ?" of the theme's rule, so the raster with id 1 is
    // selected.
    assertNotNull(mm.addPredefinedTheme("RASTERS", DS, 0, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
        false, -1, false, false, true, new Object[] {1}));
    BufferedImage img = (BufferedImage) mm.renderMap(new MapBounds(0, 0, 16, 16, 3857, false));

    int[] green = OracleStandinTestSupport.quarters(img, rgb -> near(rgb, 0, 255, 0));
    assertTrue(green[2] > 100, "the raster of the bound id in the lower left");
  }

  @Test
  void drawsTheHeightsOfAGeoRasterAsReliefSeenFromTheThemesCamera() throws Exception {
    int n = 16;
    byte[][] heights = new byte[1][n * n];
    for (int r = 0; r < n; r++) {
      for (int c = 0; c < n; c++) {
        // A cone 100 high at the centre (7.5, 7.5), falling by 12 for each cell of distance and
        // clamped at 0; a corner cell lies about 10.6 cells out, so 100 - 127 gives 0 there.
        heights[0][r * n + c] = (byte) Math.max(0, 100 - 12 * Math.hypot(c - 7.5, r - 7.5));
      }
    }
    putRaster("elevations", "raster", "rdt_2", 2, n, n, heights, "");
    // the camera stands north of the raster, as high as half its side, and looks south (the
    // direction every shaded relief theme of the table gets)
    putTheme("RELIEF", "ELEVATIONS", "RASTER", "<styling_rules theme_type=\"shaded_relief\""
        + " camera_coordinate_x=\"0.5\" camera_coordinate_y=\"1.5\" camera_coordinate_z=\"0.5\""
        + " camera_degrees=\"60\"/>");

    DBMapMaker mm = new DBMapMaker(DS);
    assertNotNull(mm.addPredefinedTheme("RELIEF"));
    // The 16 by 16 raster fills the lower left quarter of the 32 by 32 window.
    BufferedImage img = (BufferedImage) mm.renderMap(new MapBounds(0, 0, 32, 32, 3857, false));

    // the raster covers the lower left quarter of the window: its upper rows show the sky (the
    // background colour, mid grey) above the horizon, its lowest rows the cone in light and shade
    // (a flat relief shows greys within 8 levels)
    int w = img.getWidth(), h = img.getHeight(), sky = 0, samples = 0, lo = 255, hi = 0;
    // Columns from 20 to 40 percent of the width lie inside the raster; the row at 60 percent of
    // the height is in its upper part, and the rows from 90 percent on are in its lowest part.
    for (int x = w * 2 / 10; x < w * 4 / 10; x++, samples++) {
      // Masking with 0xffffff drops alpha before comparing with mid grey.
      sky += (img.getRGB(x, h * 6 / 10) & 0xffffff) == 0x808080 ? 1 : 0;
      for (int y = h * 9 / 10; y < h; y++) {
        // The low byte, the blue channel, serves as the grey level.
        lo = Math.min(lo, img.getRGB(x, y) & 255);
        hi = Math.max(hi, img.getRGB(x, y) & 255);
      }
    }
    assertEquals(samples, sky);
    assertTrue(hi - lo > 20, "greys " + lo + " to " + hi);
  }

  /** The colour (ARGB) the map shows at the model point (x, y) of the window centred on (cx, cy), size units high. */
  static int at(BufferedImage img, double x, double y, double cx, double cy, double size) {
    // s is pixels per model unit; columns grow with x from the image centre while rows grow
    // downwards, hence the subtraction for y. In an 8-unit window centred on (4, 4), the point (6,
    // 4) lies 2 s pixels right of the centre on the middle row.
    double s = img.getHeight() / size;
    return img.getRGB((int) (img.getWidth() / 2 + (x - cx) * s), (int) (img.getHeight() / 2 - (y - cy) * s));
  }

  @Test
  void bandsPickTheChannelsAndNodataCellsShowTheMapThrough() throws Exception {
    byte[][] cells = new byte[3][64];
    for (int i = 0; i < 64; i++) {
      // Columns 4 to 7 of each row get (200, 100, 50); columns 0 to 3 stay 0, the NODATA value set
      // below.
      if (i % 8 >= 4) {
        cells[0][i] = (byte) 200;
        cells[1][i] = 100;
        cells[2][i] = 50;
      }
    }
    putRaster("rasters", "raster", "rdt_1", 1, 8, 8, cells,
        "<layerInfo><objectLayer><NODATA>0</NODATA></objectLayer></layerInfo>");
    putTheme("SWAPPED", "RASTERS", "RASTER", "<styling_rules theme_type=\"georaster\""
        + " raster_bands=\"2,1,0\" transparent_nodata=\"true\"/>");
    DBMapMaker mm = new DBMapMaker(DS);
    mm.addPredefinedTheme("SWAPPED");
    BufferedImage img = (BufferedImage) mm.renderMap(new MapBounds(0, 0, 8, 8, 3857, false));
    // raster_bands 2,1,0 feeds band 2 (50, 0x32) to red, band 1 (100, 0x64) to green and band 0
    // (200, 0xc8) to blue, which gives 0xff3264c8 in the right half.
    assertEquals(0xff3264c8, at(img, 6, 4, 4, 4, 8), "blue from band 2, red from band 0");
    assertEquals(0, at(img, 2, 4, 4, 4, 8) >>> 24, "NODATA cells transparent");

    // a theme of one raster by its id and raster data table
    putRaster("rasters", "raster", "rdt_1", 2, 8, 8, new byte[][] {cells[1], cells[1], cells[1]}, "");
    // raster_id and raster_table pick raster 2 out of a table that now holds two rasters.
    putTheme("SECOND", "RASTERS", "RASTER", "<styling_rules theme_type=\"georaster\" raster_id=\"2\" raster_table=\"rdt_1\"/>");
    DBMapMaker second = new DBMapMaker(DS);
    second.addPredefinedTheme("SECOND");
    img = (BufferedImage) second.renderMap(new MapBounds(0, 0, 8, 8, 3857, false));
    assertEquals(0xff646464, at(img, 6, 4, 4, 4, 8));
    assertEquals(0xff000000, at(img, 2, 4, 4, 4, 8));

    // a window away from the raster's extent finds no raster
    DBMapMaker away = new DBMapMaker(DS);
    away.addPredefinedTheme("SWAPPED");
    // The window 20..28 lies away from the raster extent 0..8, so only a transparent pixel is
    // expected.
    BufferedImage empty = (BufferedImage) away.renderMap(new MapBounds(20, 20, 28, 28, 3857, false));
    assertEquals(0, at(empty, 24, 24, 24, 24, 8) >>> 24);
  }

  @Test
  void imageRowsWithoutImageAreSkippedAndAnOrdImageMayBeAFile(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir)
      throws Exception {
    java.nio.file.Files.write(dir.resolve("scan.png"), png(Color.BLUE));
    try (Statement s = conn.createStatement()) {
      s.execute("CREATE TABLE scans (id VARCHAR2(10), img ORDSYS.ORDIMAGE, footprint MDSYS.SDO_GEOMETRY)");
    }
    try (PreparedStatement ps = conn.prepareStatement("INSERT INTO scans VALUES (?, ?, ?)")) {
      ps.setString(1, "FILE");
      // A file source with no local data: the location is the temp folder, the name scan.png, and
      // LOCAL = 0.
      ps.setObject(2, ordImage(null, "FILE", dir.toString(), "scan.png", null, 0));
      ps.setObject(3, JGeometry.store(new JGeometry(5, 5, 10, 10, 3857), conn));
      ps.executeUpdate();
      ps.setString(1, "NONE");
      // A row with no image but with a footprint in the lower left, where nothing may be drawn.
      ps.setNull(2, Types.JAVA_OBJECT);
      ps.setObject(3, JGeometry.store(new JGeometry(0, 0, 5, 5, 3857), conn));
      ps.executeUpdate();
    }
    putTheme("SCANS", "SCANS", "FOOTPRINT", IMAGE_RULES);
    DBMapMaker mm = new DBMapMaker(DS);
    mm.addPredefinedTheme("SCANS");
    BufferedImage img = (BufferedImage) mm.renderMap(new MapBounds(0, 0, 10, 10, 3857, false));
    // In the 10-unit window centred on (5, 5), the point (7.5, 7.5) lies in the file image's
    // footprint and (2.5, 2.5) in that of the empty row.
    assertEquals(0xff0000ff, at(img, 7.5, 7.5, 5, 5, 10), "the image of the file");
    assertEquals(0, at(img, 2.5, 2.5, 5, 5, 10) >>> 24, "the row without image left out");
  }

  @Test
  void reliefIsTracedAtTheDefinitionsDisplaySize() throws Exception {
    // A flat 4 by 4 single-band raster, enough to give the relief theme its heights.
    putRaster("elevations", "raster", "rdt_2", 2, 4, 4, new byte[1][16], "");
    putTheme("HEIGHTS", "ELEVATIONS", "RASTER", "<styling_rules theme_type=\"georaster\"/>");
    // The GeoRaster theme definition comes from the data source's theme cache and serves as the
    // relief's source of heights.
    GeoRasterThemeDefinition heights = (GeoRasterThemeDefinition)
        DSManager.get(DS).getThemeCache().getOrLoadThemeDefinition("HEIGHTS");
    // Camera at (0.5, 1.5, 0.5) with a 60 degree view, then 40 and 30, which the assertions below
    // expect as the traced image's width and height.
    ShadedReliefTheme relief = new ShadedReliefTheme(new ShadedReliefThemeDefinition("RELIEF",
        heights, new Vector3d(0.5, 1.5, 0.5), 60, 40, 30, 1, 1));
    DBMapMaker mm = new DBMapMaker(DS);
    mm.addTheme(relief, 0);
    mm.renderMap(new MapBounds(0, 0, 8, 8, 3857, false));
    // Read only after renderMap has drawn the theme through its producer.
    RenderedImage img = ((ShadedReliefThemeProducer) relief.getProducer()).getShadedReliefRenderedImage(0);
    // The size follows the definition, not the 8 by 8 window or the device.
    assertEquals(40, img.getWidth());
    assertEquals(30, img.getHeight());
  }
}
