/*
 * Writes polygon shapefiles (.shp, .shx) and a two-field dBase file byte by byte, then reads them
 * through ShapefileDataProvider. The writers are public and static, so other tests can build files
 * the same way. The test checks the attribute list, the extents, the whole data set with ring
 * orientation reversed, and a windowed query that leaves an .oix file next to the data.
 */
package oracle.sdovis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.ext.SDataSet;
import oracle.spatial.geometry.JGeometry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ShapefileDataProviderTest {
  @TempDir Path dir;

  /** Polygons, each an array of rings (x, y pairs), as .shp and .shx files. */
  public static void writeShapefile(Path base, double[][][] polygons) throws Exception {
    ByteArrayOutputStream shp = new ByteArrayOutputStream();
    // Each .shx entry is 8 bytes (offset and length) after the 100-byte header, which is filled in
    // at the end.
    ByteBuffer shx = ByteBuffer.allocate(100 + 8 * polygons.length);
    shx.position(100);
    // The first record starts right after the 100-byte header, that is at word 50.
    int offset = 50; // in 16-bit words
    for (int r = 0; r < polygons.length; r++) {
      double[][] rings = polygons[r];
      int points = 0;
      for (double[] ring : rings) {
        points += ring.length / 2;
      }
      // Polygon content is 44 bytes (type, 4 box doubles, part count, point count), plus 4 per
      // ring start and 16 per point. For the test's first polygon (2 rings of 5 points), that is
      // 44 + 8 + 160 = 212 bytes.
      ByteBuffer c = ByteBuffer.allocate(44 + 4 * rings.length + 16 * points)
                               .order(ByteOrder.LITTLE_ENDIAN);
      // The box starts at the opposite extremes so the first coordinate replaces all four values.
      double[] box = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
      for (double[] ring : rings) {
        for (int i = 0; i < ring.length; i += 2) {
          box[0] = Math.min(box[0], ring[i]);
          box[1] = Math.min(box[1], ring[i + 1]);
          box[2] = Math.max(box[2], ring[i]);
          box[3] = Math.max(box[3], ring[i + 1]);
        }
      }
      // Shape type 5 is a polygon; record contents are little-endian.
      c.putInt(5).putDouble(box[0]).putDouble(box[1]).putDouble(box[2]).putDouble(box[3]);
      c.putInt(rings.length).putInt(points);
      // Each ring's start is the index of its first point: 0 and 5 for the two 5-point rings of
      // the first polygon.
      for (int i = 0, start = 0; i < rings.length; start += rings[i++].length / 2) {
        c.putInt(start);
      }
      for (double[] ring : rings) {
        for (double v : ring) {
          c.putDouble(v);
        }
      }
      // Record lengths count 16-bit words of content only, so 212 bytes give 106.
      int words = c.capacity() / 2;
      // The record header stays big-endian (the ByteBuffer default): the record number from 1,
      // then the content length.
      shp.write(ByteBuffer.allocate(8).putInt(r + 1).putInt(words).array());
      shp.write(c.array());
      shx.putInt(offset).putInt(words);
      // The next record begins after this one's 4-word header and its content.
      offset += 4 + words;
    }
    // The file length in the header is the final offset in words. For the test data that is 50 +
    // (4 + 106) + (4 + 64) = 228.
    Files.write(Path.of(base + ".shp"), concat(header(offset), shp.toByteArray()));
    // The .shx length is its 50-word header plus 4 words per entry, copied over the 100 bytes kept
    // free at the start.
    shx.put(0, header(50 + 4 * polygons.length), 0, 100);
    Files.write(Path.of(base + ".shx"), shx.array());
  }

  /**
   * Writes the big-endian file code 9994, the big-endian length at byte 24, then little-endian
   * version 1000, type 5 and a box fixed at 0,0-10,10.
   */
  static byte[] header(int words) {
    ByteBuffer h = ByteBuffer.allocate(100);
    h.putInt(9994).position(24);
    h.putInt(words).order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(5);
    h.putDouble(0).putDouble(0).putDouble(10).putDouble(10);
    return h.array();
  }

  static byte[] concat(byte[] a, byte[] b) {
    byte[] r = new byte[a.length + b.length];
    System.arraycopy(a, 0, r, 0, a.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  /** A dBase file with a text field NAME (10) and a numeric field POP (8). */
  public static void writeDbf(Path base, String[][] rows) throws Exception {
    // The 32-byte file header, a 32-byte descriptor for each of the two fields, and the 1-byte
    // terminator give 97.
    int headerLength = 32 + 2 * 32 + 1;
    // One deletion-flag byte, then NAME (10) and POP (8).
    int recordLength = 1 + 10 + 8;
    // One extra byte for the 0x1A end-of-file marker.
    ByteBuffer b = ByteBuffer.allocate(headerLength + recordLength * rows.length + 1)
                             .order(ByteOrder.LITTLE_ENDIAN);
    // Version byte 3 and three zero date bytes, then the record count as a little-endian int.
    b.put((byte) 3).put(new byte[3]).putInt(rows.length);
    b.putShort((short) headerLength).putShort((short) recordLength).position(32);
    // Within each descriptor, the name is at offset 0, the type at 11 and the length at 16.
    b.put("NAME".getBytes(StandardCharsets.US_ASCII)).position(32 + 11);
    b.put((byte) 'C').position(32 + 16);
    b.put((byte) 10).position(64);
    b.put("POP".getBytes(StandardCharsets.US_ASCII)).position(64 + 11);
    b.put((byte) 'N').position(64 + 16);
    b.put((byte) 8).position(96);
    // 0x0D ends the field descriptors at byte 96, just before the records.
    b.put((byte) 0x0D);
    for (String[] row : rows) {
      // The leading space marks the record as not deleted. For example, "alpha", "12" becomes "
      // alpha" plus 5 spaces, then 6 spaces and "12", which is 19 bytes.
      String text = " " + String.format("%-10s%8s", row[0], row[1]);
      b.put(text.getBytes(StandardCharsets.US_ASCII));
    }
    b.put((byte) 0x1A);
    Files.write(Path.of(base + ".dbf"), b.array());
  }

  @Test
  void readsShapesAndAttributesWholeAndThroughTheIndex() throws Exception {
    Path base = dir.resolve("parcels");
    writeShapefile(base, new double[][][] {
        // clockwise outer ring with a counterclockwise hole, as shapefiles keep them
        { { 0, 0, 0, 4, 4, 4, 4, 0, 0, 0 }, { 1, 1, 2, 1, 2, 2, 1, 2, 1, 1 } },
        { { 6, 6, 6, 10, 10, 10, 10, 6, 6, 6 } } });
    writeDbf(base, new String[][] { { "alpha", "12" }, { "beta", "3.5" } });
    Properties params = new Properties();
    params.setProperty("filename", base + ".shp");
    ShapefileDataProvider provider = new ShapefileDataProvider();
    // The provider is initialised with no properties; the file is named only in params.
    provider.init(null);

    Field[] attributes = provider.getAttributeList(params);
    assertEquals("NAME", attributes[0].getName());
    assertEquals("POP", attributes[1].getName());
    // Rectangle2D takes x, y, width, height, so this is the header's box 0,0-10,10.
    assertEquals(new Rectangle2D.Double(0, 0, 10, 10), provider.getDataExtents(params));

    // The names are asked for in lower case, yet values come back for the upper-case NAME and POP
    // fields.
    SDataSet all = provider.buildDataSet(null, new String[] { "name", "pop" }, null, null, params);
    assertEquals(2, all.getSize());
    JGeometry first = (JGeometry) all.getObject(0).getObject();
    // Polygon type 3 with 2 dimensions gives the SDO gtype 2003.
    assertEquals(2003, first.getType() + 1000 * first.getDimensions());
    // the outer ring turned counterclockwise, the hole clockwise
    assertArrayEquals(new int[] { 1, 1003, 1, 11, 2003, 1 }, first.getElemInfo());
    assertArrayEquals(new double[] { 0, 0, 4, 0, 4, 4, 0, 4, 0, 0, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1 },
                      first.getOrdinatesArray());
    Field[] values = all.getObject(0).getAtttributes();
    assertEquals("alpha", values[0].getValue().toString());
    assertEquals(12.0, ((Number) values[1].getValue()).doubleValue());

    // The 1 x 1 window at 7,7 meets only the second square, 6,6-10,10.
    SDataSet window = provider.buildDataSet(new Rectangle2D.Double(7, 7, 1, 1), null, null, null,
                                            params);
    // The windowed query leaves an .oix file beside the data; the whole-file read above did not
    // need a window.
    assertTrue(Files.exists(Path.of(base + ".oix")));
    assertEquals(1, window.getSize());
    assertArrayEquals(new double[] { 6, 6, 10, 10 },
                      ((JGeometry) window.getObject(0).getObject()).getMBR());
  }
}
