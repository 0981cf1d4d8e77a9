/*
 * Runs the MMExport and MMImport commands against H2 databases selected through the driver's
 * system property. fill creates a database with styles, themes, base maps and tile layers; export
 * writes mapmeta.dat in the working folder, and importInto loads that file into the database
 * given. Rows are compared as strings made from every column, with BLOBs shown as byte lists, so
 * images and tile-layer bytes must survive the round trip. The tests cover a round trip that
 * writes the same file twice, skipping existing names unless overwrite is true, keeping a row
 * whose replacement fails, and exporting only the base maps named after maps=.
 */
package oracle.sdovis.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import oracle.jdbc.OracleDriver;
import oracle.sdovis.ds.OracleStandinTestSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The commands MMExport and MMImport on the database stand-in: map metadata to mapmeta.dat and
 * from it into another database.
 */
class MMExportImportTest {
  /**
   * The connection arguments both commands take before their own; the database they reach is the
   * one last passed to use().
   */
  static final String[] DB = { "host", "orcl", "1521", "scott", "tiger" };
  static final String[] TABLES =
      { "USER_SDO_STYLES", "USER_SDO_THEMES", "USER_SDO_MAPS", "USER_SDO_CACHED_MAPS" };
  /**
   * A relative path, so the commands and this test share the file in the current working folder.
   */
  static final Path DAT = Path.of("mapmeta.dat");
  /** A GIF image of one transparent pixel. */
  static final byte[] GIF =
      Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");

  byte[] keptDat;

  @BeforeEach
  void keep() throws Exception {
    // null records that no file existed, so restore deletes the file instead of rewriting it.
    keptDat = Files.exists(DAT) ? Files.readAllBytes(DAT) : null;
  }

  /** Puts back a mapmeta.dat the working folder had before, as the commands write it there. */
  @AfterEach
  void restore() throws Exception {
    if (keptDat == null)
      Files.deleteIfExists(DAT);
    else
      Files.write(DAT, keptDat);
    MMExport.baseMapList = null; // main sets it for "maps=" and never clears it
  }

  /** A new database for the stand-in: the H2 URL that use() points the driver at. */
  static String fresh() {
    // freshDatabase leaves the property pointing at a new database, and reading it back gives the
    // URL later passed to use().
    OracleStandinTestSupport.freshDatabase();
    return System.getProperty(OracleDriver.H2_URL_PROPERTY);
  }

  static void use(String db) {
    System.setProperty(OracleDriver.H2_URL_PROPERTY, db);
  }

  static Connection connect(String db) throws Exception {
    use(db);
    return OracleStandinTestSupport.connect();
  }

  static void insert(Connection c, String table, Object... values) throws Exception {
    // One placeholder per value, for example three values give ?,?,?; values bind by position, so
    // they must follow the table's column order.
    String q = String.join(",", Collections.nCopies(values.length, "?"));
    try (PreparedStatement s = c.prepareStatement("INSERT INTO " + table + " VALUES(" + q + ")")) {
      for (int i = 0; i < values.length; i++)
        s.setObject(i + 1, values[i]);
      s.executeUpdate();
    }
  }

  /**
   * Styles, themes, base maps and tile layers: the base map CITY_MAP shows ROADS and CITIES, which
   * use L.ROAD, M.PIN and T.LABEL; PARK_MAP shows PARKS, which uses C.GREEN.
   */
  static String fill() throws Exception {
    String db = fresh();
    try (Connection c = connect(db)) {
      // Descriptions and a filter containing | check that the file escapes the character, which it
      // writes as &#124;.
      insert(c, "USER_SDO_STYLES", "C.GREEN", "COLOR", "green | fill",
          "<svg width=\"1in\" height=\"1in\"><g class=\"color\" style=\"fill:#00ff00\"/></svg>", null);
      insert(c, "USER_SDO_STYLES", "L.ROAD", "LINE", null,
          "<svg width=\"1in\" height=\"1in\"><g class=\"line\" style=\"stroke:#000000\"/></svg>", null);
      insert(c, "USER_SDO_STYLES", "M.PIN", "MARKER", "a pin",
          "<svg width=\"1in\" height=\"1in\"><g class=\"marker\"><image type=\"gif\"/></g></svg>",
          GIF);
      insert(c, "USER_SDO_STYLES", "T.LABEL", "TEXT", null,
          "<svg width=\"1in\" height=\"1in\"><g class=\"text\" style=\"font-size:12\"/></svg>", null);
      insert(c, "USER_SDO_THEMES", "ROADS", null, "ROADS", "GEOM",
          "<styling_rules><rule><features style=\"L.ROAD\"> </features></rule></styling_rules>");
      insert(c, "USER_SDO_THEMES", "CITIES", "towns | cities", "CITIES", "GEOM",
          "<styling_rules><rule><features style=\"M.PIN\"> kind in ('a|b') </features>"
          + "<label column=\"NAME\" style=\"T.LABEL\"> 1 </label></rule></styling_rules>");
      insert(c, "USER_SDO_THEMES", "PARKS", null, "SCOTT.PARKS", "SHAPE",
          "<styling_rules><rule><features style=\"C.GREEN\"> </features></rule></styling_rules>");
      insert(c, "USER_SDO_MAPS", "CITY_MAP", "cities",
          "<map_definition><theme name=\"ROADS\"/><theme name=\"CITIES\"/></map_definition>");
      insert(c, "USER_SDO_MAPS", "PARK_MAP", null,
          "<map_definition><theme name=\"PARKS\"/></map_definition>");
      // The tile-layer bytes include 0xfe, a negative Java byte, so the BLOB round trip is checked
      // with a value above 127.
      insert(c, "USER_SDO_CACHED_MAPS", "CITY_TILES", "city | tiles", "CITY_TILES_T", "YES", "NO",
          "<map_tile_layer name=\"CITY_TILES\"><map_source><internal_map_source base_map=\"CITY_MAP\"/>"
          + "</map_source></map_tile_layer>", "CITY_MAP", new byte[] { 1, 2, 3, 4, 5, (byte)0xfe });
      // no base map, and no adapter: an empty BLOB, as TileLayerTable.insert leaves it
      insert(c, "USER_SDO_CACHED_MAPS", "PARK_TILES", null, null, "NO", "YES",
          "<map_tile_layer name=\"PARK_TILES\"/>", null, new byte[0]);
    }
    return db;
  }

  /** Every row of the four tables, one string a row, in name order. */
  List<String> rows(String db) throws Exception {
    List<String> rows = new ArrayList<>();
    try (Connection c = connect(db); Statement s = c.createStatement()) {
      for (String t : TABLES) {
        try (ResultSet rs = s.executeQuery("SELECT * FROM " + t + " ORDER BY NAME")) {
          int n = rs.getMetaData().getColumnCount();
          while (rs.next()) {
            StringBuilder row = new StringBuilder(t);
            for (int i = 1; i <= n; i++) {
              // BLOBs go through Arrays.toString, so the bytes 1, 2 show as '[1, 2]' and an empty
              // BLOB as '[]', which differs from NULL.
              String v = rs.getMetaData().getColumnType(i) != Types.BLOB ? rs.getString(i)
                  : rs.getBytes(i) == null ? null : Arrays.toString(rs.getBytes(i));
              row.append(" | ").append(v == null ? "NULL" : "'" + v + "'");
            }
            rows.add(row.toString());
          }
        }
      }
    }
    return rows;
  }

  /** Runs the command MMExport on the database, with the connection arguments and then more. */
  void export(String db, String... more) throws Exception {
    use(db);
    List<String> a = new ArrayList<>(Arrays.asList(DB));
    a.addAll(Arrays.asList(more));
    MMExport.main(a.toArray(new String[0]));
  }

  /** Runs the command MMImport of mapmeta.dat into the database, then the overwrite argument. */
  void importInto(String db, String... overwrite) throws Exception {
    use(db);
    List<String> a = new ArrayList<>(Arrays.asList(DAT.toString()));
    a.addAll(Arrays.asList(DB));
    a.addAll(Arrays.asList(overwrite));
    MMImport.main(a.toArray(new String[0]));
  }

  @Test
  void exportedMetadataImportsIntoAnotherDatabaseUnchanged() throws Exception {
    String a = fill();
    export(a);
    byte[] first = Files.readAllBytes(DAT);
    String b = fresh();
    importInto(b);

    List<String> rows = rows(a);
    // Eleven rows: four styles, three themes, two base maps and two tile layers.
    assertEquals(11, rows.size());
    assertEquals(rows, rows(b));
    export(b);
    // Exporting the imported database must give the same bytes as the first export, so the import
    // neither loses nor changes anything the file holds.
    assertArrayEquals(first, Files.readAllBytes(DAT));
  }

  /** Table, name and description of every row. */
  List<String> descriptions(String db) throws Exception {
    List<String> rows = new ArrayList<>();
    try (Connection c = connect(db); Statement s = c.createStatement()) {
      for (String t : TABLES) {
        try (ResultSet rs = s.executeQuery("SELECT NAME, DESCRIPTION FROM " + t + " ORDER BY NAME")) {
          while (rs.next())
            rows.add(t + " " + rs.getString(1) + " " + rs.getString(2));
        }
      }
    }
    return rows;
  }

  /** Each stored row as its table and name. */
  List<String> names(String db) throws Exception {
    List<String> names = new ArrayList<>();
    for (String row : descriptions(db))
      names.add(row.substring(0, row.indexOf(' ', row.indexOf(' ') + 1)));
    return names;
  }

  @Test
  void importSkipsExistingNamesUnlessOverwriteIsTrue() throws Exception {
    String a = fill();
    export(a);
    String b = fill();
    try (Connection c = connect(b); Statement s = c.createStatement()) {
      for (String t : TABLES) {
        // Deleting the names starting with C (C.GREEN, CITIES, CITY_MAP, CITY_TILES) and marking
        // every other row as kept shows which rows the import adds and which it skips.
        s.executeUpdate("DELETE FROM " + t + " WHERE NAME LIKE 'C%'");
        s.executeUpdate("UPDATE " + t + " SET DESCRIPTION = 'kept'");
      }
    }

    importInto(b);
    List<String> expected = new ArrayList<>();
    for (String row : descriptions(a))
      expected.add(row.split(" ")[1].startsWith("C") ? row
                   : row.split(" ")[0] + " " + row.split(" ")[1] + " kept");
    assertEquals(expected, descriptions(b));

    importInto(b, "true");
    // With overwrite true, every row, descriptions included, matches the source again.
    assertEquals(rows(a), rows(b));
  }

  @Test
  void anOverwriteWhoseNewRowFailsKeepsTheStoredOne() throws Exception {
    String a = fill();
    export(a);
    List<String> stored = rows(a);
    // a style's, a theme's, a base map's and a tile layer's description too long for its column
    Files.writeString(DAT, Files.readString(DAT).replaceAll(
        "(?m)^(green &#124; fill|towns &#124; cities|cities|city &#124; tiles)\\|$", "d".repeat(4001) + "|"));
    importInto(a, "true");
    assertEquals(stored, rows(a));
  }

  @Test
  void aSelectedBaseMapTakesItsThemesAndTheirStylesOnly() throws Exception {
    // The lower-case map name still selects CITY_MAP, so PARKS, C.GREEN, PARK_MAP and both tile
    // layers stay out of the file.
    export(fill(), "maps=city_map");
    String b = fresh();
    importInto(b);
    assertEquals(Arrays.asList("USER_SDO_STYLES L.ROAD", "USER_SDO_STYLES M.PIN",
        "USER_SDO_STYLES T.LABEL", "USER_SDO_THEMES CITIES", "USER_SDO_THEMES ROADS",
        "USER_SDO_MAPS CITY_MAP"), names(b));
  }

  @Test
  void aSelectedBaseMapTakesTheSubstylesOfEveryAdvancedStyle() throws Exception {
    String a = fill();
    try (Connection c = connect(a)) {
      insert(c, "USER_SDO_STYLES", "C.RED", "COLOR", null,
          "<svg width=\"1in\" height=\"1in\"><g class=\"color\" style=\"fill:#ff0000\"/></svg>", null);
      insert(c, "USER_SDO_STYLES", "C.BLUE", "COLOR", null,
          "<svg width=\"1in\" height=\"1in\"><g class=\"color\" style=\"fill:#0000ff\"/></svg>", null);
      // CHARTS uses C.GREEN in its rule and L.ROAD and M.PIN as rendering styles, whose substyles
      // C.RED and C.BLUE must be exported too.
      insert(c, "USER_SDO_THEMES", "CHARTS", null, "PARKS", "SHAPE",
          "<styling_rules><rule><features style=\"C.GREEN\"> </features></rule><rendering>"
          + "<style name=\"L.ROAD\"><substyle name=\"C.RED\"/></style>"
          + "<style name=\"M.PIN\"><substyle name=\"C.BLUE\"/></style></rendering></styling_rules>");
      insert(c, "USER_SDO_MAPS", "CHART_MAP", null,
          "<map_definition><theme name=\"CHARTS\"/></map_definition>");
    }
    export(a, "maps=chart_map");
    String b = fresh();
    importInto(b);
    // Within each table the names come out in name order, as descriptions reads them.
    assertEquals(Arrays.asList("USER_SDO_STYLES C.BLUE", "USER_SDO_STYLES C.GREEN",
        "USER_SDO_STYLES C.RED", "USER_SDO_STYLES L.ROAD", "USER_SDO_STYLES M.PIN",
        "USER_SDO_THEMES CHARTS", "USER_SDO_MAPS CHART_MAP"), names(b));
  }
}
