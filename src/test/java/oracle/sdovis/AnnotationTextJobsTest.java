package oracle.sdovis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.sql.PreparedStatement;

import oracle.mapviewer.share.MapBounds;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.OracleStandinTestSupport;
import oracle.sdovis.stream.AnnotationTextFeaturePump;
import oracle.sdovis.stream.AnnotationTextGateway;
import oracle.sdovis.text.AnnotationText;
import oracle.sdovis.text.AnnotationTextElement;
import oracle.sdovis.theme.AnnotationTextThemeDefinition;
import oracle.spatial.geometry.JGeometry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Annotation text themes and the annotation text gateway on the database stand-in. */
class AnnotationTextJobsTest {
  static final String DS = "annotext";
  /** The predefined annotation theme NOTES_T of the table NOTES, keyed by ID. */
  static final String NOTES_T = "INSERT INTO USER_SDO_THEMES VALUES ('NOTES_T', NULL, 'NOTES', 'TEXTS', "
      + "'<?xml version=\"1.0\" standalone=\"yes\"?><styling_rules theme_type=\"ANNOTATION\" "
      + "key_column=\"ID\"><rule><features style=\"\"> </features></rule></styling_rules>')";

  @BeforeEach
  void notes() throws Exception {
    // A fresh registration per test keeps rows and themes of one test out of the next.
    OracleStandinTestSupport.registerFresh(DS);
    OracleStandinTestSupport.run(
        "CREATE TABLE NOTES (ID NUMBER PRIMARY KEY, TEXTS MDSYS.ST_ANNOTATION_TEXT)",
        "INSERT INTO USER_ANNOTATION_TEXT_METADATA VALUES ('NOTES', 'TEXTS', NULL, NULL, NULL)");
    // one text in the lower left quarter of the window (0,0)-(10,10), one far outside it
    putNote(1, "Lake", 2, 2);
    putNote(2, "Hill", 50, 50);
  }

  @AfterEach
  void remove() {
    DSManager.remove(DS);
  }

  /** A one-element annotation placed at (x, y), its envelope around the point. */
  static AnnotationText note(String text, double x, double y) {
    // The envelope is a one-unit square centred on the text location.
    AnnotationText at = new AnnotationText();
    AnnotationTextElement e = new AnnotationTextElement();
    e.setValue(text);
    e.setLocation(new JGeometry(x, y, 0));
    at.addElement(e);
    at.setEnvelope(new JGeometry(x - 0.5, y - 0.5, x + 0.5, y + 0.5, 0));
    return at;
  }

  /** Stores that annotation under the id. */
  static void putNote(int id, String text, double x, double y) throws Exception {
    try (Connection c = OracleStandinTestSupport.connect();
         PreparedStatement ps = c.prepareStatement("INSERT INTO NOTES VALUES (?, ?)")) {
      ps.setInt(1, id);
      // store turns the annotation into a database object with the descriptors read from this
      // connection, and that object is bound as the column value.
      ps.setObject(2, note(text, x, y).store(c, AnnotationText.getDBDescriptors(c)));
      ps.executeUpdate();
    }
  }

  @Test
  void predefinedAnnotationThemeDrawsItsTextsWhereTheRowsPlaceThem() throws Exception {
    OracleStandinTestSupport.run(NOTES_T);
    DBMapMaker mm = new DBMapMaker(DS);
    assertNotNull(mm.addPredefinedTheme("notes_t"));
    // The bounds 0,0 to 10,10 with SRID 0 hold Lake but not Hill.
    BufferedImage img = (BufferedImage) mm.renderMap(new MapBounds(0, 0, 10, 10, 0, false));
    int[] black = OracleStandinTestSupport.quarters(img, 0);
    assertTrue(black[2] > 10, "text drawn in the lower left quarter");
    // The other three quarters have no dark pixels, so Hill is not drawn.
    assertEquals(0, black[0] + black[1] + black[3]);
  }

  @Test
  void bindValuesOfAPredefinedThemeReachItsQuery() throws Exception {
    // NOTES_T whose rule keeps only the row of the bound id
    OracleStandinTestSupport.run(NOTES_T.replace("> </features>", ">ID = ?</features>"));
    // Pond at (7,7) lies in the upper right quarter, apart from Lake in the lower left.
    putNote(3, "Pond", 7, 7);
    DBMapMaker mm = new DBMapMaker(DS);
    Theme t = mm.addPredefinedTheme("notes_t");
    // A new theme built from the predefined definition with bind value 3, taking the predefined
    // theme's decorator.
    AnnotationTextTheme bound = new AnnotationTextTheme((AnnotationTextThemeDefinition) t.getDefinition(),
        new Object[] { 3 });
    bound.setDecorator(t.getDecorator());
    // Removing the unbound original leaves only the bound theme to draw.
    mm.vc.getThemeList().clear();
    mm.addTheme(bound, 0);
    BufferedImage img = (BufferedImage) mm.renderMap(new MapBounds(0, 0, 10, 10, 0, false));
    int[] black = OracleStandinTestSupport.quarters(img, 0);
    assertTrue(black[1] > 10, "the text of row 3 drawn in the upper right quarter");
    assertEquals(0, black[0] + black[2] + black[3]);
  }

  @Test
  void jdbcAnnotationThemeDrawsItsTexts() throws Exception {
    DBMapMaker mm = new DBMapMaker(DS);
    // the data source, the table, the base table, the text column (DynGeomThemeDefinition's order)
    mm.addJDBCAnnotationTheme("notes_j", DS, "NOTES", "NOTES", "TEXTS", 0, false);
    BufferedImage img = (BufferedImage) mm.renderMap(new MapBounds(0, 0, 10, 10, 0, false));
    int[] black = OracleStandinTestSupport.quarters(img, 0);
    assertTrue(black[2] > 10, "text drawn in the lower left quarter");
    assertEquals(0, black[0] + black[1] + black[3]);
  }

  @Test
  void passThroughAnnotationThemeDrawsItsTexts() throws Exception {
    DBMapMaker mm = new DBMapMaker(DS);
    // The final true selects the pass-through form; only the lower left quarter is checked here.
    mm.addJDBCAnnotationTheme("notes_p", DS, "NOTES", "NOTES", "TEXTS", 0, true);
    BufferedImage img = (BufferedImage) mm.renderMap(new MapBounds(0, 0, 10, 10, 0, false));
    assertTrue(OracleStandinTestSupport.quarters(img, 0)[2] > 10, "text drawn in the lower left quarter");
  }

  @Test
  void gatewayStreamsTheAnnotationsOfAWindow() throws Exception {
    // The window 0,0 to 10,10 holds only Lake, so one feature comes back, and the feature group
    // takes the theme name passed first.
    AnnotationTextFeaturePump pump = AnnotationTextGateway.getFeaturePumpFromDynamicTheme(
        "notes_s", "NOTES", "TEXTS", DS, 0, false, 0, 0, 10, 10, null, "NOTES");
    pump.run();
    assertTrue(pump.isSuccessful(), String.valueOf(pump.getException()));
    assertEquals(1, pump.getFeatures().length);
    assertEquals("Lake", pump.getFeatures()[0].getAnnotationTextObject().getElements()[0].getValue());
    assertEquals("notes_s", pump.getFeatureGroup().getName());

    // an empty window streams no features (null) and an empty group
    pump = AnnotationTextGateway.getFeaturePumpFromDynamicTheme(
        "notes_s", "NOTES", "TEXTS", DS, 0, false, 20, 20, 30, 30, null, "NOTES");
    pump.run();
    assertTrue(pump.isSuccessful());
    assertNull(pump.getFeatures());
    assertTrue(pump.getFeatureGroup().getFeatures().isEmpty());
  }

  @Test
  void anElementWithoutTextTakesTheMetadataExpressionOrThePreviousText() throws Exception {
    // The metadata text expression becomes the literal 'Pond', both notes are deleted, and NOTES_T
    // is defined, so the row stored below is the only one.
    OracleStandinTestSupport.run(
        "UPDATE USER_ANNOTATION_TEXT_METADATA SET TEXT_EXPRESSION = '''Pond''' WHERE TABLE_NAME = 'NOTES'",
        "DELETE FROM NOTES", NOTES_T);
    AnnotationText at = new AnnotationText();
    // The first and last elements have no text; the middle one reads Reed.
    String[] values = { null, "Reed", null };
    for (int i = 0; i < values.length; i++) {
      AnnotationTextElement e = new AnnotationTextElement();
      e.setValue(values[i]);
      e.setLocation(new JGeometry(2 + i, 2, 0));
      at.addElement(e);
    }
    at.setEnvelope(new JGeometry(1, 1, 5, 3, 0));
    try (Connection c = OracleStandinTestSupport.connect();
         PreparedStatement ps = c.prepareStatement("INSERT INTO NOTES VALUES (3, ?)")) {
      ps.setObject(1, at.store(c, AnnotationText.getDBDescriptors(c)));
      ps.executeUpdate();
    }
    DBMapMaker mm = new DBMapMaker(DS);
    Theme t = mm.addPredefinedTheme("notes_t");
    // Rendering fills the theme's styled features, which are read afterwards.
    mm.renderMap(new MapBounds(0, 0, 10, 10, 0, false));
    StyledFeature[] f = t.getStyledFeatures();
    assertEquals(3, f.length);
    // The first element, with none before it, takes the metadata expression; the third takes the
    // text of the element before it; every feature keeps the row key 3 as its ID.
    assertEquals("Pond", f[0].getLabel());
    assertEquals("Reed", f[1].getLabel());
    assertEquals("Reed", f[2].getLabel());
    assertEquals("3", f[2].getID());
  }
}
