/*
 * Tests that the edit theme producers, in editing mode, draw an editing client's features in place
 * of the stored ones: changed features at their new places, removed ones not at all, and new ones
 * added. Each test sets up a data source through another test class, puts an edit producer on a
 * predefined theme, renders the map and counts coloured pixels per quarter (0 upper left, 1 upper
 * right, 2 lower left, 3 lower right), then removes the data source. upperLeft checks that changed
 * features are drawn even in a window that misses their stored places.
 */
package oracle.sdovis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.MapBounds;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.OracleStandinTestSupport;
import oracle.sdovis.theme.edit.EditAnnotationTextThemeProducer;
import oracle.sdovis.theme.edit.EditGeomThemeProducer;
import oracle.sdovis.theme.edit.EditNetworkThemeProducer;
import oracle.spatial.edit.index.annotationtext.IndexedAnnotationTextSet;
import oracle.spatial.edit.index.geometry.IndexedGeometrySet;
import oracle.spatial.edit.model.AbstractFeature;
import oracle.spatial.edit.model.annotationtext.AnnotationTextSet;
import oracle.spatial.edit.model.geometry.GeometrySet;
import oracle.spatial.edit.model.network.NetworkModel;
import oracle.spatial.geometry.JGeometry;

import org.junit.jupiter.api.Test;

/** Themes drawn in editing mode: the editing client's changed, removed and new features. */
class EditThemeJobsTest {

  /** A feature under edit whose key column holds its id. */
  static AbstractFeature feature(String keyColumn, String id) {
    // The id is also the value of the feature's single key field, so the edit set can match it
    // with the stored row of that key.
    return new AbstractFeature(id, new Field[] { new Field(keyColumn, id) });
  }

  /** The map of the upper left window, where edits move features from below. */
  static BufferedImage upperLeft(DBMapMaker mm, int srid) throws Exception {
    // The window 0,5-5,10 is the upper left quarter of the 0-10 test area, where the edits move
    // features while none are stored there.
    return (BufferedImage) mm.renderMap(new MapBounds(0, 5, 5, 10, srid, false));
  }

  /** The pixels of the colour in the whole image. */
  static int pixels(BufferedImage img, int color) {
    int[] n = OracleStandinTestSupport.quarters(img, color);
    // Sums the four quarter counts into one count for the whole image.
    return n[0] + n[1] + n[2] + n[3];
  }

  @Test
  void geometryThemeDrawsTheEditedFeatures() throws Exception {
    // Two stored squares in SRID 0, one from (1,1) in the lower left and one from (6,6) in the
    // upper right; the edits below refer to them as ids 1 and 2.
    DBMapMakerDatabaseJobsTest.shapes("editgeom", 0, OracleStandinTestSupport.square(1, 1, 3),
        OracleStandinTestSupport.square(6, 6, 3));
    try {
      DBMapMaker mm = new DBMapMaker("editgeom");
      Theme t = mm.addPredefinedTheme("shapes");
      // The set is keyed by the ID column, the same column that feature puts into each feature.
      GeometrySet set = new GeometrySet("ID");
      // Feature 1 is moved to (1,6), the upper left; false goes with this existing id, while the
      // new id 3 below is put with true.
      set.putFeature(feature("ID", "1"), OracleStandinTestSupport.square(1, 6, 3), false);
      set.removeFeature("2");
      set.putFeature(feature("ID", "3"), OracleStandinTestSupport.square(6, 1, 3), true);
      EditGeomThemeProducer p = new EditGeomThemeProducer(t);
      // The producer reads the edit set through an index built over it.
      p.setIndexedGeometrySet(new IndexedGeometrySet(set));
      p.setEditingMode(true);
      // Installing the producer on the theme makes renderMap draw the theme through the edit set.
      t.setProducer(p);
      int[] red = OracleStandinTestSupport.quarters(
          (BufferedImage) mm.renderMap(new MapBounds(0, 0, 10, 10, 0, false)), 0xff0000);
      assertTrue(red[0] > 100, "the changed square at its new place, upper left");
      assertTrue(red[3] > 100, "the new square, lower right");
      // Quarter 1 held the removed square 2 and quarter 2 held square 1 before its move, so both
      // must stay empty.
      assertEquals(0, red[1] + red[2], "the removed square and the changed one's stored place empty");
      assertTrue(pixels(upperLeft(mm, 0), 0xff0000) > 100, "the changed square in a window without its stored place");
    } finally {
      DSManager.remove("editgeom");
    }
  }

  @Test
  void networkThemeDrawsTheEditedLinksAndNodes() throws Exception {
    // Registers the network data source with its roads theme, used below by name.
    new NetworkJobsTest().network();
    try {
      DBMapMaker mm = new DBMapMaker(NetworkJobsTest.DS);
      mm.vc.setMasterSRID(8307);
      Theme t = mm.addPredefinedTheme("roads_t");
      // Links and nodes are kept in separate sets keyed by LINK_ID and NODE_ID.
      GeometrySet links = new GeometrySet("LINK_ID"), nodes = new GeometrySet("NODE_ID");
      // link 1 and its nodes moved to the upper left, link 2 and node 3 removed
      links.putFeature(feature("LINK_ID", "1"), JGeometry.createLinearLineString(new double[] { 1, 9, 4, 6 }, 2, 8307), false);
      // Nodes 1 and 2 move to the ends of the moved link 1, (1,9) and (4,6), both in the upper
      // left.
      nodes.putFeature(feature("NODE_ID", "1"), new JGeometry(1, 9, 8307), false);
      nodes.putFeature(feature("NODE_ID", "2"), new JGeometry(4, 6, 8307), false);
      links.removeFeature("2");
      nodes.removeFeature("3");
      // a new link in the upper right, a new node in the lower right
      links.putFeature(feature("LINK_ID", "3"), JGeometry.createLinearLineString(new double[] { 6, 9, 9, 6 }, 2, 8307), true);
      // The new node 4 at (8,2) lies in the lower right quarter.
      nodes.putFeature(feature("NODE_ID", "4"), new JGeometry(8, 2, 8307), true);
      EditNetworkThemeProducer p = new EditNetworkThemeProducer(t);
      // The producer takes the network model built from both sets, plus an index of each set.
      p.setNetworkModel(new NetworkModel(links, nodes));
      p.setIndexedLinkSet(new IndexedGeometrySet(links));
      p.setIndexedNodeSet(new IndexedGeometrySet(nodes));
      p.setEditingMode(true);
      t.setProducer(p);
      BufferedImage img = (BufferedImage) mm.renderMap(new MapBounds(0, 0, 10, 10, 8307, false));
      int[] blue = OracleStandinTestSupport.quarters(img, 0x0000ff);
      // Links are counted in blue and nodes in red, as the assertions read them.
      int[] red = OracleStandinTestSupport.quarters(img, 0xff0000);
      assertTrue(blue[0] > 50 && red[0] > 20, "the changed link and nodes at their new places");
      assertTrue(blue[1] > 50, "the new link");
      assertTrue(red[3] > 10, "the new node");
      // The lower left quarter held the stored places and must be empty after the edits.
      assertEquals(0, blue[2] + red[2], "nothing at the stored places");
      BufferedImage moved = upperLeft(mm, 8307);
      assertTrue(pixels(moved, 0x0000ff) > 50 && pixels(moved, 0xff0000) > 20,
          "the changed link and nodes in a window without their stored places");
    } finally {
      DSManager.remove(NetworkJobsTest.DS);
    }
  }

  @Test
  void annotationThemeDrawsTheEditedTexts() throws Exception {
    // Registers the annotation text data source with its notes theme.
    new AnnotationTextJobsTest().notes();
    try {
      // Adds note 3, "Pond", at (8,8) in the upper right and runs the notes theme job, so that
      // removing note 3 below has something stored to hide.
      AnnotationTextJobsTest.putNote(3, "Pond", 8, 8);
      OracleStandinTestSupport.run(AnnotationTextJobsTest.NOTES_T);
      DBMapMaker mm = new DBMapMaker(AnnotationTextJobsTest.DS);
      Theme t = mm.addPredefinedTheme("notes_t");
      AnnotationTextSet set = new AnnotationTextSet("ID");
      // Note 1 is moved to (2,8), the upper left.
      set.putFeature(feature("ID", "1"), AnnotationTextJobsTest.note("Lake", 2, 8), false);
      set.removeFeature("3");
      // The new note 4, "Wood", at (8,2) lies in the lower right.
      set.putFeature(feature("ID", "4"), AnnotationTextJobsTest.note("Wood", 8, 2), true);
      EditAnnotationTextThemeProducer p = new EditAnnotationTextThemeProducer(t);
      p.setIndexedAnnotationTextSet(new IndexedAnnotationTextSet(set));
      p.setEditingMode(true);
      t.setProducer(p);
      int[] black = OracleStandinTestSupport.quarters(
          (BufferedImage) mm.renderMap(new MapBounds(0, 0, 10, 10, 0, false)), 0);
      assertTrue(black[0] > 10, "the changed text at its new place, upper left");
      assertTrue(black[3] > 10, "the new text, lower right");
      // Quarter 1 held the removed Pond and quarter 2 the moved note's stored place, so both must
      // be empty.
      assertEquals(0, black[1] + black[2], "the removed text and the changed one's stored place empty");
      assertTrue(pixels(upperLeft(mm, 0), 0) > 10, "the changed text in a window without its stored place");
    } finally {
      DSManager.remove(AnnotationTextJobsTest.DS);
    }
  }
}
