/*
 * Tests that edit sessions stored in the edittest data source through EditSessionTable can be
 * listed by editor, loaded through the data source's EditSessionCache, updated, deleted and drawn.
 * Each test gets a freshly registered data source with one shape table, and the store helper
 * inserts the rows. The cache hands back the same descriptor for a session until it is removed, so
 * an update shows only after cache.remove. Names and editors are matched without regard to case
 * and come back upper-cased.
 */
package oracle.sdovis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.sql.Connection;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.mapviewer.share.MapBounds;
import oracle.sdovis.ds.OracleStandinTestSupport;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.edit.session.EditSessionCache;
import oracle.sdovis.edit.session.EditSessionDescriptor;
import oracle.sdovis.edit.session.layer.EditSessionLayer;
import oracle.sdovis.edit.session.layer.PredefinedThemeEditSessionLayer;
import oracle.sdovis.edit.session.store.EditSessionTable;
import oracle.sdovis.util.JDBCUtil;
import oracle.spatial.geometry.JGeometry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class EditSessionJobsTest {
  /**
   * One name serves the shape table set-up, every stored session and the removal after each test.
   */
  static final String DS = "edittest";
  private Connection conn;

  @BeforeEach
  void open() throws Exception {
    // Registers the data source with a shapes table in SRID 3857 holding one square from (1,1) of
    // side 3, which is the red square the drawing test counts.
    DBMapMakerDatabaseJobsTest.shapes(DS, 3857, OracleStandinTestSupport.square(1, 1, 3));
    conn = OracleStandinTestSupport.connect();
  }

  @AfterEach
  void close() throws Exception {
    conn.close();
    // The next test's set-up registers this name again, so each test starts from its own data
    // source and cache.
    DSManager.remove(DS);
  }

  /** Stores an edit session of the editor through the data source's edit session table. */
  static int store(String name, String editor, JGeometry area, String status, String definition)
      throws Exception {
    EditSessionTable t = new EditSessionTable(DS, "USER_SDO_EDIT_SESSIONS");
    t.setName(name);
    t.setEditUser(editor);
    t.setDescription("parcels of the north district");
    t.setEditArea(area);
    t.setStatus(status);
    t.setDefinition(definition);
    // insert returns the count of rows written, which the tests expect to be 1.
    return t.insert();
  }

  @Test
  void storesListsReadsBackAndDrawsAnEditSession() throws Exception {
    JGeometry area = new JGeometry(0, 0, 10, 10, 3857);
    String definition = "<edit_session><layer name=\"SHAPES\" type=\"predefined\"/></edit_session>";
    assertEquals(1, store("north", "scott", area, EditSessionDescriptor.ACTIVE_STATUS, definition));

    // "Scott" finds the row stored for "scott", and the name comes back as NORTH, so editors match
    // without case and names are kept upper-cased.
    assertArrayEquals(new String[] {"NORTH"}, JDBCUtil.getEditorSessionNames(conn, "Scott"));
    // Lower-case keys find the session stored as NORTH and SCOTT.
    EditSessionDescriptor d =
        DSManager.get(DS).getEditSessionCache().getOrLoadSessionDefinition("north", "scott");
    assertEquals("NORTH", d.getName());
    assertEquals("SCOTT", d.getEditor());
    assertEquals(EditSessionDescriptor.ACTIVE_STATUS, d.getStatus());
    // The areas are compared by their bounding rectangles, here {0, 0, 10, 10}.
    assertArrayEquals(area.getMBR(), d.getArea().getMBR());
    assertEquals(definition, d.getDefinition());

    // the session's edit themes, drawn over its area
    NodeList layers = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader(d.getDefinition()))).getElementsByTagName("layer");
    // Each layer element of the stored definition becomes a predefined theme layer named by its
    // name attribute; this definition has one, SHAPES.
    for (int i = 0; i < layers.getLength(); i++) {
      d.addLayer(new PredefinedThemeEditSessionLayer(
          layers.item(i).getAttributes().getNamedItem("name").getNodeValue()));
    }
    DBMapMaker mm = new DBMapMaker(DS);
    // The master SRID matches the shapes and the session area, both 3857.
    mm.vc.setMasterSRID(3857);
    for (EditSessionLayer layer : d.getLayers()) {
      assertTrue(layer.isPredefinedTheme());
      // A non-null theme means the layer named in the session exists as a predefined theme of the
      // data source.
      assertNotNull(mm.addPredefinedTheme(layer.getName()));
    }
    double[] mbr = d.getArea().getMBR();
    // quarters counts the pixels of the colour in each quarter of the image: 0 upper left, 1 upper
    // right, 2 lower left, 3 lower right. The square (1,1)-(4,4) lies inside the lower left
    // quarter 0-5 of the area 0-10.
    int[] red = OracleStandinTestSupport.quarters((BufferedImage) mm.renderMap(
        new MapBounds(mbr[0], mbr[1], mbr[2], mbr[3], 3857, false)), 0xff0000);
    assertTrue(red[2] > 100, "the square (1,1)-(4,4) in the lower left of the area");
    assertEquals(0, red[0] + red[1] + red[3]);
  }

  @Test
  void anUpdateReplacesTheDefinitionAndTheCacheKeepsItsCopyUntilRemoved() throws Exception {
    store("north", "scott", new JGeometry(0, 0, 10, 10, 3857), EditSessionDescriptor.ACTIVE_STATUS,
          "<edit_session><layer name=\"SHAPES\" type=\"predefined\"/></edit_session>");
    EditSessionCache cache = DSManager.get(DS).getEditSessionCache();
    // Upper-case keys load the session stored in lower case, and this descriptor is now held by
    // the cache.
    EditSessionDescriptor before = cache.getOrLoadSessionDefinition("NORTH", "SCOTT");

    EditSessionTable t = new EditSessionTable(DS, "USER_SDO_EDIT_SESSIONS");
    t.setName("north");
    t.setEditUser("scott");
    t.setEditArea(new JGeometry(0, 0, 5, 5, 3857));
    t.setStatus(EditSessionDescriptor.INACTIVE_STATUS);
    t.setDefinition("<edit_session/>");
    // The update is keyed by name and editor and replaces the area, status and definition of the
    // one matching row.
    assertEquals(1, t.update());

    // The cache still returns the descriptor loaded before the update, so the new row is not seen
    // yet.
    assertSame(before, cache.getOrLoadSessionDefinition("north", "scott"));
    cache.remove("north", "scott");
    EditSessionDescriptor after = cache.getOrLoadSessionDefinition("north", "scott");
    assertEquals(EditSessionDescriptor.INACTIVE_STATUS, after.getStatus());
    // The new definition is shorter than the old one, so reading it back must yield only the new
    // text.
    assertEquals("<edit_session/>", after.getDefinition(), "no text of the longer definition left");
    assertArrayEquals(new double[] {0, 0, 5, 5}, after.getArea().getMBR());
  }

  @Test
  void sessionsAreKeptByEditorWithoutCaseAndMayLackAnArea() throws Exception {
    // The same name is stored for two editors as two rows, both without an area; the apostrophe
    // must survive storing and lookup.
    assertEquals(1, store("o'hare", "scott", null, EditSessionDescriptor.ACTIVE_STATUS, "<a/>"));
    assertEquals(1, store("o'hare", "adams", null, EditSessionDescriptor.ACTIVE_STATUS, "<b/>"));
    EditSessionCache cache = DSManager.get(DS).getEditSessionCache();
    // Mixed-case keys pick the row of adams, not that of scott.
    EditSessionDescriptor d = cache.getOrLoadSessionDefinition("O'Hare", "Adams");
    assertEquals("<b/>", d.getDefinition());
    assertNull(d.getArea());
    // A session that was never stored gives null rather than an exception.
    assertNull(cache.getOrLoadSessionDefinition("south", "scott"), "no such session");

    EditSessionTable t = new EditSessionTable(DS, "USER_SDO_EDIT_SESSIONS");
    t.setName("o'hare");
    t.setEditUser("scott");
    // delete removes only the row of the given name and editor, leaving adams's session.
    assertEquals(1, t.delete());
    // An editor without sessions gets null, not an empty array.
    assertNull(JDBCUtil.getEditorSessionNames(conn, "scott"));
    assertArrayEquals(new String[] {"O'HARE"}, JDBCUtil.getEditorSessionNames(conn, "adams"));
  }

  @Test
  void aSessionStoredAfterAMissedLookupIsFound() throws Exception {
    EditSessionCache cache = DSManager.get(DS).getEditSessionCache();
    // A miss is not remembered by the cache, so the lookup after storing below loads the new row.
    assertNull(cache.getOrLoadSessionDefinition("south", "scott"), "not stored yet");
    assertEquals(1, store("south", "scott", null, EditSessionDescriptor.ACTIVE_STATUS, "<c/>"));
    assertEquals("<c/>", cache.getOrLoadSessionDefinition("south", "scott").getDefinition());
  }
}
