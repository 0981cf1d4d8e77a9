package oracle.sdovis.ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sleepycat.bind.serial.SerialBinding;
import com.sleepycat.bind.serial.StoredClassCatalog;
import com.sleepycat.je.DatabaseEntry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import oracle.sdovis.FileStyleStore;
import oracle.sdovis.StyleRowData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDataSourceTest {
  @TempDir Path dir;

  @Test
  void styleStoredSurvivesCloseAndReopen() throws Exception {
    String root = dir.toString();
    assertTrue(FileDataSource.createNewRepository("fdstest", root));

    FileDataSource fds = new FileDataSource("fdstest", root);
    StyleRowData row = new StyleRowData();
    row.name = "C.RED";
    row.type = "COLOR";
    row.description = "red fill";
    row.definition = "<svg><g class=\"color\" style=\"fill:#ff0000\"/></svg>";
    SerialBinding binding =
        new SerialBinding(new StoredClassCatalog(fds.getClassDb()), StyleRowData.class);
    DatabaseEntry data = new DatabaseEntry();
    binding.objectToEntry(row, data);
    fds.getStyleDb().put(null, new DatabaseEntry("C.RED".getBytes(StandardCharsets.UTF_8)), data);
    fds.close();
    assertNull(FileDataSource.getDataSource("fdstest"));

    fds = new FileDataSource("fdstest", root);
    try {
      FileStyleStore store = new FileStyleStore("FDSTEST");
      StyleRowData read = store.getStyleData("c.red");
      assertEquals("COLOR", read.type);
      assertEquals("red fill", read.description);
      assertEquals(row.definition, read.definition);
      assertNull(store.getStyleData("C.BLUE"));
      assertEquals(List.of("C.RED"), store.getStyleNames("color"));
      assertEquals(List.of(), store.getStyleNames("LINE"));
      assertEquals(1, store.removeAllStyles());
      assertNull(store.getStyleData("C.RED"));
    } finally {
      fds.close();
    }
  }
}
