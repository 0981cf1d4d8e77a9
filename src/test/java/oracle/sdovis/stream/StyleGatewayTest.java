/*
 * Creates a new file repository named styletest in a temporary folder, registers it, and stores a
 * colour, a marker and a line style that refers to the marker. The tests read those styles back
 * through the gateway in three forms: as rows, as a JSON string of each style's properties, and as
 * XML in which the styles a style uses come before it. Style names are found regardless of case.
 * An unknown source or style gives an empty array, an empty list, an error object or an exception,
 * depending on the call. Some tests store more styles first through the style helper.
 */
package oracle.sdovis.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import oracle.sdovis.DBMapMakerFileRenderTest;
import oracle.sdovis.StyleRowData;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.FileDataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Styles of a file repository as rows, JSON and XML through the style gateway. */
class StyleGatewayTest {
  @TempDir Path dir;
  FileDataSource fds;

  @BeforeEach
  void repository() throws Exception {
    String root = dir.toFile().getAbsolutePath();
    // createNewRepository must return true for the new folder; the source is then registered under
    // the same name and fetched back.
    assertTrue(FileDataSource.createNewRepository("styletest", root));
    DSManager.registerFileDataSource("styletest", root);
    fds = FileDataSource.getDataSource("styletest");
    style("C.RED", "COLOR", "<svg width=\"1in\" height=\"1in\"><g class=\"color\" "
          + "style=\"stroke:#0000ff;stroke-width:2;fill:#ff0000\"/></svg>");
    style("M.DOT", "MARKER", "<svg width=\"1in\" height=\"1in\"><g class=\"marker\" "
          + "style=\"width:12;height:12;stroke:#000000;fill:#00ff00\"><circle r=\"6\"/></g></svg>");
    // L.ROAD refers to M.DOT through its marker element, which the XML test needs for its ordering
    // check.
    style("L.ROAD", "LINE", "<svg width=\"1in\" height=\"1in\"><g class=\"line\" "
          + "style=\"fill:#0000ff;stroke-width:6\"><marker style=\"M.DOT\"/></g></svg>");
  }

  @AfterEach
  void close() {
    // Unregisters styletest so each test's repository can take the name again.
    DSManager.remove("styletest");
  }

  private void style(String name, String type, String definition) throws Exception {
    DBMapMakerFileRenderTest.putStyle(fds, name, type, definition);
  }

  @Test
  void listsTheStoredStylesWithTheirDefinitions() {
    StyleRowData[] rows = StyleGateway.getStylesData("styletest");
    String[] names = Arrays.stream(rows).map(r -> r.name).sorted().toArray(String[]::new);
    assertEquals(Arrays.asList("C.RED", "L.ROAD", "M.DOT"), Arrays.asList(names));
    StyleRowData red = Arrays.stream(rows).filter(r -> r.name.equals("C.RED")).findFirst().get();
    assertEquals("COLOR", red.type);
    assertTrue(red.definition.contains("fill:#ff0000"), red.definition);

    // An unknown source gives an empty array rather than an exception.
    assertEquals(0, StyleGateway.getStylesData("nosuchsource").length);
  }

  @Test
  void writesColourLineAndMarkerStylesAsJson() {
    // Lower-case c.red still finds C.RED; the type is written in lower case and the stroke width 2
    // as 2.0.
    assertEquals("{styles:[{name:\"C.RED\",type:\"color\",stroke:\"#0000ff\",strokeThickness:2.0,"
                 + "fill:\"#ff0000\"}]}", StyleGateway.getJSONDefinition("styletest", "c.red"));
    String line = StyleGateway.getJSONDefinition("styletest", "L.ROAD");
    assertTrue(line.startsWith("{styles:[{name:\"L.ROAD\",type:\"line\",stroke:\"#0000ff\","
                               + "strokeThickness:6.0,"), line);
    String marker = StyleGateway.getJSONDefinition("styletest", "M.DOT");
    assertTrue(marker.startsWith("{styles:[{name:\"M.DOT\",type:\"marker\",markerType:\"circle\","),
               marker);
    assertTrue(marker.contains(",width:12,height:12,fill:\"#00ff00\",stroke:\"#000000\","), marker);
    // the marker's shape: a unit circle as a GeoJSON geometry
    assertTrue(marker.contains(",shape:{\"type\":\"Circle\", \"coordinates\":["), marker);
    assertTrue(marker.endsWith(",1]}}]}"), marker);

    // A missing style gives an empty style list, while a missing source gives an error object
    // instead of throwing.
    assertEquals("{styles:[]}", StyleGateway.getJSONDefinition("styletest", "NO.SUCH"));
    assertEquals("{error:\"Data source not found\"}",
                 StyleGateway.getJSONDefinition("nosuchsource", "C.RED"));
  }

  @Test
  void writesAMarkerWithOnlyAStrokeAsJson() throws Exception {
    style("M.RING", "MARKER", "<svg width=\"1in\" height=\"1in\"><g class=\"marker\" "
          + "style=\"width:12;height:12;stroke:#000000\"><circle r=\"6\"/></g></svg>");
    String marker = StyleGateway.getJSONDefinition("styletest", "M.RING");
    // With no fill, the fill key is left out and stroke follows height directly.
    assertTrue(marker.contains(",width:12,height:12,stroke:\"#000000\","), marker);
    assertTrue(marker.contains(",shape:{\"type\":\"Circle\", \"coordinates\":["), marker);
  }

  @Test
  void writesACasedLineALineWithoutAColourAndARectangleMarkerAsJson() throws Exception {
    style("L.CASED", "LINE", "<svg width=\"1in\" height=\"1in\"><g class=\"line\" cased=\"true\" "
          + "style=\"fill:#ffff00;stroke-width:8\"/></svg>");
    style("L.DOTS", "LINE", "<svg width=\"1in\" height=\"1in\"><g class=\"line\">"
          + "<marker style=\"M.DOT\"/></g></svg>");
    style("M.BOX", "MARKER", "<svg width=\"1in\" height=\"1in\"><g class=\"marker\" "
          + "style=\"fill:#00ff00\"><rect points=\"5 5 10 20\"/></g></svg>");
    String cased = StyleGateway.getJSONDefinition("styletest", "L.CASED");
    // A cased line writes cased right after type, before stroke.
    assertTrue(cased.startsWith("{styles:[{name:\"L.CASED\",type:\"line\",cased:\"true\",stroke:"), cased);
    String dots = StyleGateway.getJSONDefinition("styletest", "L.DOTS");
    // A line with no style attribute has no stroke entry, so strokeLineCap follows type directly.
    assertTrue(dots.startsWith("{styles:[{name:\"L.DOTS\",type:\"line\",strokeLineCap:"), dots);
    String box = StyleGateway.getJSONDefinition("styletest", "M.BOX");
    // The rect's points 5 5 10 20 read as x, y, width and height become the corners 5,5 and 5+10,
    // 5+20 = 15,25.
    assertTrue(box.contains(",shape:{\"type\":\"Rectangle\", \"coordinates\":[5,5,15,25]}"), box);
  }

  @Test
  void writesAVariableMarkerStyleWithItsBucketsAsJson() throws Exception {
    style("V.SIZE", "ADVANCED", "<?xml version=\"1.0\" ?><AdvancedStyle><VariableMarkerStyle "
          + "basemarker=\"M.DOT\" startsize=\"6\" increment=\"4\"><Buckets><RangedBucket label=\"few\" "
          + "high=\"10\"/><CollectionBucket>a,b</CollectionBucket></Buckets></VariableMarkerStyle></AdvancedStyle>");
    String json = StyleGateway.getJSONDefinition("styletest", "V.SIZE");
    // The ranged bucket gets id 0 and the collection bucket id 1, its comma list split into
    // values; the base marker M.DOT follows as a second style in the same list.
    assertTrue(json.startsWith("{styles:[{name:\"V.SIZE\",type:\"variable_marker\",startSize:6.0,"
        + "increment:4.0,baseMarker:\"M.DOT\",buckets:[{id:\"0\",label:\"few\",high:10.0},"
        + "{id:\"1\",values:[\"a\",\"b\"]}]}, {name:\"M.DOT\",type:\"marker\","), json);
  }

  @Test
  void writesAStyleAfterTheStylesItUsesAsXml() throws Exception {
    // l.road resolves to L.ROAD, and the M.DOT style it uses is written first, so M.DOT's green
    // fill appears before the L.ROAD entry.
    String xml = StyleGateway.getXMLDefinition("styletest", "l.road");
    assertTrue(xml.startsWith("<style name=\"M.DOT\"><svg"), xml);
    int line = xml.indexOf("<style name=\"L.ROAD\"><svg");
    assertTrue(line > 0, xml);
    assertTrue(xml.indexOf("fill:#00ff00") < line, xml);
    assertTrue(xml.indexOf("fill:#0000ff;stroke-width:6", line) > 0, xml);
    assertTrue(xml.indexOf("<marker style=\"M.DOT\"", line) > 0, xml);
    assertTrue(xml.endsWith("</svg>\n</style>"), xml);
    // The XML declaration of a stored definition is not copied into the output.
    assertTrue(!xml.contains("<?xml"), xml);

    Exception e = assertThrows(Exception.class,
                               () -> StyleGateway.getXMLDefinition("styletest", "no.such"));
    // The missing style's name appears upper-cased in the message, while the missing source's name
    // is kept as given.
    assertEquals("Style not found. [NO.SUCH]", e.getMessage());
    e = assertThrows(Exception.class, () -> StyleGateway.getXMLDefinition("nosuchsource", "C.RED"));
    assertEquals("Data source not found. [nosuchsource]", e.getMessage());
  }
}
