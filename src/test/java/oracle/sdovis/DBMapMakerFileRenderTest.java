/*
 * Helpers that create and register a file repository and store serialized style and theme rows in
 * its databases, used here and by DBMapMakerFileJobsTest, plus one test that draws a shapefile
 * theme from such a repository. repository() must run before put() or putStyle(), since they write
 * into the databases of the FileDataSource it returns. Rows are written with a JE SerialBinding
 * whose class catalog lives in the repository's class database. The test removes the registration
 * in a finally block so the name can be used again.
 */
package oracle.sdovis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sleepycat.bind.serial.SerialBinding;
import com.sleepycat.bind.serial.StoredClassCatalog;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseEntry;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import oracle.mapviewer.share.MapBounds;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.FileDataSource;
import oracle.sdovis.ds.OracleStandinTestSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DBMapMakerFileRenderTest {
  @TempDir Path dir;

  /** Makes a file repository in a folder of dir and registers it as the data source name. */
  public static FileDataSource repository(Path dir, String name) throws Exception {
    // The repository root is the absolute path of the folder dir/name; the result of mkdir is not
    // checked, but createNewRepository must report success.
    String root = dir.resolve(name).toFile().getAbsolutePath();
    dir.resolve(name).toFile().mkdir();
    assertTrue(FileDataSource.createNewRepository(name, root));
    // Registration comes first so that getDataSource can look the repository up by name.
    DSManager.registerFileDataSource(name, root);
    return FileDataSource.getDataSource(name);
  }

  public static void put(FileDataSource fds, Database db, String key, Object row) throws Exception {
    // The catalog is kept in the repository's class database, so the stored row records its class
    // there and a reader with the same catalog can rebuild it.
    SerialBinding binding =
        new SerialBinding(new StoredClassCatalog(fds.getClassDb()), row.getClass());
    DatabaseEntry data = new DatabaseEntry();
    binding.objectToEntry(row, data);
    // The key is the UTF-8 bytes of key, written with no transaction.
    db.put(null, new DatabaseEntry(key.getBytes(StandardCharsets.UTF_8)), data);
  }

  /** Stores a style row in the data source's repository. */
  public static void putStyle(FileDataSource fds, String name, String type, String definition)
      throws Exception {
    StyleRowData style = new StyleRowData();
    style.name = name;
    style.type = type;
    style.definition = definition;
    put(fds, fds.getStyleDb(), name, style);
  }

  @Test
  void rendersACustomGeometryThemeOverAShapefile() throws Exception {
    Path base = dir.resolve("squares");
    ShapefileDataProviderTest.writeShapefile(base, new double[][][] {
        { { 0, 0, 0, 4, 4, 4, 4, 0, 0, 0 } },
        { { 6, 6, 6, 10, 10, 10, 10, 6, 6, 6 } } });
    ShapefileDataProviderTest.writeDbf(base, new String[][] { { "a", "1" }, { "b", "2" } });

    FileDataSource fds = repository(dir, "rendertest");
    try {
      putStyle(fds, "C.RED", "COLOR",
               "<svg width=\"1in\" height=\"1in\"><g class=\"color\" style=\"fill:#ff0000\"/></svg>");

      FileThemeStore.ThemeRowData theme = new FileThemeStore.ThemeRowData();
      theme.name = "SQUARES";
      theme.stylingRules = "<?xml version=\"1.0\" standalone=\"yes\"?>"
          + "<styling_rules theme_type=\"geom_custom\" provider_id=\"shapefile\" srid=\"0\">"
          + "<parameters><parameter name=\"filename\" value=\"" + base + ".shp\"/></parameters>"
          + "<rule><features style=\"C.RED\"> </features></rule></styling_rules>";
      put(fds, fds.getThemeDb(), "SQUARES", theme);

      DBMapMaker mm = new DBMapMaker("rendertest");
      // A non-null result shows the lower-case name found the theme stored as SQUARES.
      assertNotNull(mm.addPredefinedTheme("squares"));
      Image im = mm.renderMap(new MapBounds(0, 0, 10, 10, 0, false));
      BufferedImage img = (BufferedImage) im;

      // red pixels in the quarters holding the squares (lower left, upper right), none elsewhere
      int[] red = OracleStandinTestSupport.quarters(img, 0xff0000);
      assertTrue(red[2] > 100, "lower left square drawn");
      assertTrue(red[1] > 100, "upper right square drawn");
      assertEquals(0, red[0], "upper left empty");
      assertEquals(0, red[3], "lower right empty");
    } finally {
      DSManager.remove("rendertest");
    }
  }
}
