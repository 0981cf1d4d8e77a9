/*
 * Builds a file repository holding a two-square shapefile with a DBF, a colour and a text style, a
 * custom-geometry theme over the shapefile and a WMS theme, then asks the geometry gateway for a
 * feature pump over a window. The pump runs on its own thread: start, then join, and only then are
 * its success flag, exception and features read. The features are turned into GeoJSON and checked
 * for the one square inside the window, with its attribute, label, ring ordinates and style. An
 * unknown theme and a theme of another type both make the gateway throw.
 */
package oracle.sdovis.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import oracle.mapviewer.share.FeatureGroup;
import oracle.sdovis.DBMapMakerFileRenderTest;
import oracle.sdovis.FileThemeStore;
import oracle.sdovis.ShapefileDataProviderTest;
import oracle.sdovis.StyleRowData;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.FileDataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Features of a custom geometry theme over a shapefile, pumped and written as GeoJSON. */
class GeometryGatewayTest {
  @TempDir Path dir;

  @BeforeEach
  void repository() throws Exception {
    Path base = dir.resolve("squares");
    // Two closed square rings as x,y pairs, one over 0..4 and one over 6..10, so only the second
    // reaches into the window bounded by 5,5 and 20,20 passed to the pump below.
    ShapefileDataProviderTest.writeShapefile(base, new double[][][] {
        { { 0, 0, 0, 4, 4, 4, 4, 0, 0, 0 } },
        { { 6, 6, 6, 10, 10, 10, 10, 6, 6, 6 } } });
    // One DBF row per shape in shape order, giving the NAME and POP values, so the square over
    // 6..10 is beta with 20.
    ShapefileDataProviderTest.writeDbf(base, new String[][] { { "alpha", "1" }, { "beta", "20" } });
    FileDataSource fds = DBMapMakerFileRenderTest.repository(dir, "pumptest");
    StyleRowData style = new StyleRowData();
    style.name = "C.RED";
    style.type = "COLOR";
    style.definition = "<svg width=\"1in\" height=\"1in\"><g class=\"color\" style=\"fill:#ff0000\"/></svg>";
    // The same row object is filled again for the next style, so this put must already have
    // written C.RED.
    DBMapMakerFileRenderTest.put(fds, fds.getStyleDb(), "C.RED", style);
    style.name = "T.NAME";
    style.type = "TEXT";
    style.definition = "<svg width=\"1in\" height=\"1in\"><g class=\"text\" "
        + "style=\"font-family:Dialog;font-size:14pt;fill:#00ff00\">Hello</g></svg>";
    DBMapMakerFileRenderTest.put(fds, fds.getStyleDb(), "T.NAME", style);

    FileThemeStore.ThemeRowData theme = new FileThemeStore.ThemeRowData();
    theme.name = "SQUARES";
    // The rule draws every feature with C.RED, labels it from NAME with T.NAME and keeps POP as
    // its attribute, which is what the JSON checks below expect.
    theme.stylingRules = "<?xml version=\"1.0\" standalone=\"yes\"?>"
        + "<styling_rules theme_type=\"geom_custom\" provider_id=\"shapefile\" srid=\"0\">"
        + "<parameters><parameter name=\"filename\" value=\"" + base + ".shp\"/></parameters>"
        + "<rule column=\"POP\"><features style=\"C.RED\"> </features>"
        + "<label column=\"NAME\" style=\"T.NAME\"> 1 </label></rule></styling_rules>";
    DBMapMakerFileRenderTest.put(fds, fds.getThemeDb(), "SQUARES", theme);
    // A WMS theme, stored only so the gateway can be shown refusing a theme that is not a geometry
    // theme.
    theme.name = "ROADS";
    theme.stylingRules = "<?xml version=\"1.0\" standalone=\"yes\"?><styling_rules theme_type=\"wms\">"
        + "<service_url>http://127.0.0.1:1/wms</service_url><layers>roads</layers></styling_rules>";
    DBMapMakerFileRenderTest.put(fds, fds.getThemeDb(), "ROADS", theme);
  }

  @AfterEach
  void close() {
    // Unregisters pumptest so the next test can build a new repository under the same name.
    DSManager.remove("pumptest");
  }

  @Test
  void pumpsTheFeaturesOfAWindowAsGeoJson() throws Exception {
    GeometryFeaturePump pump =
        GeometryGateway.getFeaturePumpFromPT("SQUARES", "pumptest", 0, 5, 5, 20, 20, null);
    // The pump's results are only complete after join has waited for its thread to end.
    pump.start();
    pump.join();
    // On failure the message shows the pump's exception.
    assertTrue(pump.isSuccessful(), String.valueOf(pump.getException()));
    FeatureGroup group = pump.getFeatures();
    String json = GeoJsonUtils2.featureGroup2GeoJson(group, null, false, true).toString();
    assertTrue(json.startsWith("{\"type\":\"FeatureCollection\",\n\"collectionName\":\"SQUARES\""),
               json);
    // only the square in the window, with its attribute and label
    assertEquals(1, group.getFeatures().size(), json);
    assertTrue(json.contains("\"attr_names\":[\"POP\",\"_label_\"]"), json);
    // rings as flat ordinate lists
    assertTrue(json.contains("\"geometry\": {\"type\":\"Polygon\", "
                             + "\"coordinates\":[[6,6,10,6,10,10,6,10,6,6]]}"), json);
    // The DBF text 20 comes back as 20.0, and the label column appears under the name _label_.
    assertTrue(json.contains("\"properties\":{\"POP\":\"20.0\", \"_label_\":\"beta\"}"), json);
    assertTrue(json.contains("\"styles\":{\"rendering\":{\"style\":\"C.RED\""), json);

    // The shorter overload takes no window; an unknown theme fails with a message ending in its
    // name in brackets.
    Exception e = assertThrows(Exception.class,
        () -> GeometryGateway.getFeaturePumpFromPT("NOSUCH", "pumptest", 0, null));
    assertTrue(e.getMessage().endsWith("[NOSUCH]"), e.getMessage());
    // a theme of another kind than geometry
    e = assertThrows(Exception.class,
        () -> GeometryGateway.getFeaturePumpFromPT("ROADS", "pumptest", 0, null));
    assertEquals("Theme is not a supported geometry theme.", e.getMessage());
  }
}
