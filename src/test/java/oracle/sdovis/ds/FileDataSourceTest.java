/*
 * Checks the file-backed repository behind FileDataSource end to end. It covers creating a
 * repository under a root folder, opening it and writing a style row into its Berkeley DB style
 * database, then closing and reopening it and reading the row back through FileStyleStore. It also
 * covers how DSManager registers, looks up and removes file data sources. Names are matched in any
 * case throughout. Each test closes or removes what it opened, because the DSManager registry is
 * static and shared by all tests.
 */
package oracle.sdovis.ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sleepycat.bind.serial.SerialBinding;
import com.sleepycat.bind.serial.StoredClassCatalog;
import com.sleepycat.je.DatabaseEntry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import oracle.sdovis.DBMapMakerFileRenderTest;
import oracle.sdovis.FileStyleStore;
import oracle.sdovis.StyleRowData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDataSourceTest {
  @TempDir Path dir;

  @Test
  void styleStoredSurvivesCloseAndReopen() throws Exception {
    String root = dir.toString();
    // Returns true when the repository metadata is made under an existing root folder.
    assertTrue(FileDataSource.createNewRepository("fdstest", root));

    FileDataSource fds = new FileDataSource("fdstest", root);
    StyleRowData row = new StyleRowData();
    row.name = "C.RED";
    row.type = "COLOR";
    row.description = "red fill";
    row.definition = "<svg><g class=\"color\" style=\"fill:#ff0000\"/></svg>";
    // The row is serialized with a SerialBinding whose class catalog is kept in the source's own
    // class database, so a reopened source can deserialize it.
    SerialBinding binding =
        new SerialBinding(new StoredClassCatalog(fds.getClassDb()), StyleRowData.class);
    DatabaseEntry data = new DatabaseEntry();
    binding.objectToEntry(row, data);
    // The key is the style name in upper case as UTF-8 bytes; the null transaction makes the put
    // auto-committed.
    fds.getStyleDb().put(null, new DatabaseEntry("C.RED".getBytes(StandardCharsets.UTF_8)), data);
    fds.close();
    // Closing also drops the source from the by-name lookup, so the constructor below opens and
    // registers a new instance.
    assertNull(FileDataSource.getDataSource("fdstest"));

    fds = new FileDataSource("fdstest", root);
    try {
      FileStyleStore store = new FileStyleStore("FDSTEST");
      // The store is found by the upper-cased source name and the style by a lower-case name, so
      // both lookups ignore case.
      StyleRowData read = store.getStyleData("c.red");
      assertEquals("COLOR", read.type);
      assertEquals("red fill", read.description);
      assertEquals(row.definition, read.definition);
      assertNull(store.getStyleData("C.BLUE"));
      // The type filter "color" matches the stored "COLOR".
      assertEquals(List.of("C.RED"), store.getStyleNames("color"));
      assertEquals(List.of(), store.getStyleNames("LINE"));
      // removeAllStyles returns how many rows it deleted: one here.
      assertEquals(1, store.removeAllStyles());
      assertNull(store.getStyleData("C.RED"));
    } finally {
      // Closed in finally so the repository is released even when an assertion fails.
      fds.close();
    }
  }

  @Test
  void repositoryMustExistBeforeItCanBeOpened() throws Exception {
    String missing = dir.resolve("missing").toString();
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> FileDataSource.createNewRepository("nowhere", missing));
    // A missing root folder is rejected with an exception, and registering on it fails the same
    // way.
    assertTrue(e.getMessage().contains("root folder not found"));
    assertThrows(IllegalArgumentException.class,
        () -> DSManager.registerFileDataSource("nowhere", missing));

    // a plain file as root: the metadata folder cannot be made under it
    Path file = Files.createFile(dir.resolve("plain"));
    // A root that exists but is a plain file gives false rather than an exception.
    assertFalse(FileDataSource.createNewRepository("plain", file.toString()));

    // an existing folder that is no repository is not opened and the name stays free
    String root = Files.createDirectory(dir.resolve("empty")).toString();
    e = assertThrows(IllegalArgumentException.class,
        () -> DSManager.registerFileDataSource("notrepo", root));
    // The message names the data source. The lookups that follow show the failed register left
    // nothing behind under that name.
    assertTrue(e.getMessage().contains("notrepo"));
    assertNull(DSManager.get("notrepo"));
    assertNull(FileDataSource.getDataSource("notrepo"));
    // Once the metadata exists, the same folder and name register without error.
    assertTrue(FileDataSource.createNewRepository("notrepo", root));
    DSManager.registerFileDataSource("notrepo", root);
    try {
      // A mixed-case lookup finds the name registered in lower case.
      assertNotNull(DSManager.get("NotRepo"));
    } finally {
      // Removed in finally because the registry outlives this test.
      DSManager.remove("notrepo");
    }
  }

  @Test
  void namesAreUniqueInAnyCaseAndARemovedSourceCanBeOpenedAgain() throws Exception {
    String root = Files.createDirectory(dir.resolve("one")).toString();
    String other = Files.createDirectory(dir.resolve("two")).toString();
    assertTrue(FileDataSource.createNewRepository("dsrules", root));
    // The same name may be created in two roots; the conflict only arises when both are
    // registered.
    assertTrue(FileDataSource.createNewRepository("dsrules", other));
    DSManager.registerFileDataSource("dsrules", root);
    try {
      FileDataSource fds = FileDataSource.getDataSource("DSRULES");
      StyleRowData row = new StyleRowData();
      row.name = "C.RED";
      row.type = "COLOR";
      row.definition = "<svg><g class=\"color\" style=\"fill:#ff0000\"/></svg>";
      DBMapMakerFileRenderTest.put(fds, fds.getStyleDb(), "C.RED", row);

      // the name is taken in any case; the first source stays registered and open
      Exception e = assertThrows(Exception.class,
          () -> DSManager.registerFileDataSource("DsRules", other));
      assertTrue(e.getMessage().contains("already exists"));
      assertSame(fds, DSManager.get("dsRULES"));
      assertFalse(fds.isClosed());
      // The style cache finds the row written under "C.RED" by the lower-case key.
      assertNotNull(DSManager.getStyleCache("dsrules").get("c.red"));

      // remove closes the source and frees the name; an unknown name is ignored
      DSManager.remove("DSRules");
      // The second remove finds nothing under the name and does nothing.
      DSManager.remove("dsrules");
      assertTrue(fds.isClosed());
      // A closed source no longer hands out its style database.
      assertNull(fds.getStyleDb());
      assertNull(DSManager.get("dsrules"));
      assertNull(FileDataSource.getDataSource("dsrules"));
      assertFalse(DSManager.isRegistered("dsrules"));

      // the repository is created again over itself without losing what it holds and reopens
      assertTrue(FileDataSource.createNewRepository("dsrules", root));
      DSManager.registerFileDataSource("dsrules", root);
      // The second registration opens a new instance rather than reusing the closed one.
      assertNotSame(fds, DSManager.get("dsrules"));
      assertNotNull(DSManager.getStyleCache("dsrules").get("C.RED"));
    } finally {
      DSManager.remove("dsrules");
    }
  }
}
