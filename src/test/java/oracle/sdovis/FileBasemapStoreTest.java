/*
 * Tests that a base map written straight into a file repository's basemap database survives
 * closing and reopening the data source. The first block creates the repository, serializes a
 * BasemapRowData with a SerialBinding over the repository's class catalog and puts it under its
 * name; removing the data source closes it. The second block registers the same directory again
 * and reads the map back through FileBasemapStore and through the data source's base map cache,
 * which parses the stored definition.
 */
package oracle.sdovis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sleepycat.bind.serial.SerialBinding;
import com.sleepycat.bind.serial.StoredClassCatalog;
import com.sleepycat.je.DatabaseEntry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.FileDataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileBasemapStoreTest {
  @TempDir Path dir;

  @Test
  void baseMapStoredInARepositoryComesBackAfterReopening() throws Exception {
    String root = dir.toString();
    // Returns true when the repository was created in the temporary directory.
    assertTrue(FileDataSource.createNewRepository("bmtest", root));
    DSManager.registerFileDataSource("bmtest", root);
    try {
      BasemapRowData row = new BasemapRowData();
      row.name = "DEMO_MAP";
      row.description = "two themes";
      row.definition = "<?xml version=\"1.0\" standalone=\"yes\"?>"
          + "<map_definition initx=\"5\" inity=\"6\">"
          + "<theme name=\"PARCELS\" min_scale=\"5000\" max_scale=\"10\"/>"
          + "<theme name=\"ROADS\"/></map_definition>";
      // The data source registered as bmtest is found under BMTEST.
      FileDataSource fds = FileDataSource.getDataSource("BMTEST");
      // The StoredClassCatalog keeps the class descriptions in the repository's class database,
      // which the reader needs to turn the entry back into a BasemapRowData.
      SerialBinding binding =
          new SerialBinding(new StoredClassCatalog(fds.getClassDb()), BasemapRowData.class);
      DatabaseEntry data = new DatabaseEntry();
      binding.objectToEntry(row, data);
      // Stored without a transaction, under the UTF-8 bytes of the map's name as the key.
      fds.getBasemapDb().put(null, new DatabaseEntry("DEMO_MAP".getBytes(StandardCharsets.UTF_8)), data);
    } finally {
      DSManager.remove("bmtest");
    }
    // After removal the name no longer gives a data source, so the reads below go through a
    // reopened one.
    assertNull(FileDataSource.getDataSource("bmtest"));

    DSManager.registerFileDataSource("bmtest", root);
    try {
      FileBasemapStore store = new FileBasemapStore("bmtest");
      assertEquals(List.of("DEMO_MAP"), store.getBasemapNames());
      // An unknown map name gives null.
      assertNull(store.loadBasemapDefinition("other_map"));

      // The lower-case name finds the map stored as DEMO_MAP.
      BaseMap map = DSManager.get("bmtest").getBasemapCache().getOrLoadBasemap("demo_map");
      assertEquals("DEMO_MAP", map.getName());
      assertEquals("two themes", map.description);
      // The initx attribute "5" of the definition is read as 5.0.
      assertEquals(5.0, map.initX);
      assertEquals(2, map.themes.length);
      assertEquals("PARCELS", map.themes[0].name);
      // The min_scale and max_scale attributes of a theme go into that theme's mods.
      assertEquals(5000.0, map.themes[0].mods.minScale);
      assertEquals(10.0, map.themes[0].mods.maxScale);
      assertEquals("ROADS", map.themes[1].name);
    } finally {
      DSManager.remove("bmtest");
    }
  }
}
