/*
 * Replacement for the Oracle Spatial Java API's shapefile (.shp) reader, which is not served here.
 * It reads the main file's header and, through the offsets of the .shx index (or one scan of the
 * .shp where there is none), any record's shape as a JGeometry: points, multipoints, polylines
 * and polygons, in two dimensions or three with Z. Measures (M) are not kept. Polygon rings are
 * turned from the shapefile's orientation (outer clockwise) to the SDO one (outer
 * counterclockwise), each hole going with the outer ring that holds it.
 */
package oracle.spatial.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.spatial.geometry.JGeometry;

public class ShapefileReaderJGeom {
  private RandomAccessFile shp;
  private int shapeType;
  private double minX, minY, maxX, maxY;
  /** Byte offset of each record's header in the .shp file. */
  private long[] recordOffsets;

  /** Opens baseName.shp (or .SHP) with its .shx index beside it where there is one. */
  public ShapefileReaderJGeom(String baseName) throws IOException {
    shp = new RandomAccessFile(sibling(baseName, "shp"), "r");
    byte[] head = new byte[100];
    shp.readFully(head);
    ByteBuffer b = ByteBuffer.wrap(head);
    if (b.getInt(0) != 9994) {
      shp.close();
      throw new IOException("Not a shapefile: " + baseName);
    }
    b.order(ByteOrder.LITTLE_ENDIAN);
    shapeType = b.getInt(32);
    minX = b.getDouble(36);
    minY = b.getDouble(44);
    maxX = b.getDouble(52);
    maxY = b.getDouble(60);

    File shx = sibling(baseName, "shx");
    if (shx.exists()) {
      try (RandomAccessFile index = new RandomAccessFile(shx, "r")) {
        int n = (int) ((index.length() - 100) / 8);
        byte[] entries = new byte[n * 8];
        index.seek(100);
        index.readFully(entries);
        ByteBuffer e = ByteBuffer.wrap(entries);
        recordOffsets = new long[n];
        for (int i = 0; i < n; i++) {
          recordOffsets[i] = 2L * e.getInt(i * 8);
        }
      }
    } else {
      List<Long> offsets = new ArrayList<>();
      long pos = 100;
      long end = shp.length();
      while (pos + 8 <= end) {
        offsets.add(pos);
        shp.seek(pos + 4);
        pos += 8 + 2L * shp.readInt();
      }
      recordOffsets = new long[offsets.size()];
      for (int i = 0; i < recordOffsets.length; i++) {
        recordOffsets[i] = offsets.get(i);
      }
    }
  }

  /** The file beside baseName with the extension given, in lower case or else in upper case. */
  static File sibling(String baseName, String ext) {
    File f = new File(baseName + "." + ext);
    if (!f.exists()) {
      File upper = new File(baseName + "." + ext.toUpperCase());
      if (upper.exists()) {
        return upper;
      }
    }
    return f;
  }

  /** The shape type of the file: 1 point, 3 polyline, 5 polygon, 8 multipoint, +10 Z, +20 M. */
  public int getShpFileType() {
    return shapeType;
  }

  public double getMinX() {
    return minX;
  }

  public double getMaxX() {
    return maxX;
  }

  public double getMinY() {
    return minY;
  }

  public double getMaxY() {
    return maxY;
  }

  public int numRecords() {
    return recordOffsets.length;
  }

  /** The content of record row (from 0), starting with its shape type, little-endian. */
  private ByteBuffer content(int row) throws IOException {
    if (row < 0 || row >= recordOffsets.length) {
      throw new IOException("No record " + row + " in the shapefile.");
    }
    shp.seek(recordOffsets[row] + 4);
    byte[] bytes = new byte[2 * shp.readInt()];
    shp.readFully(bytes);
    return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
  }

  /** The box {minX, minY, maxX, maxY} of record row (from 0); null for a null shape. */
  public double[] getShapeMBR(int row) throws IOException {
    ByteBuffer c = content(row);
    if (c.remaining() < 4) {
      return null;
    }
    int type = c.getInt(0);
    switch (type == 31 ? -1 : type % 10) {
      case 0:
        return null;
      case 1:
        return new double[] { c.getDouble(4), c.getDouble(12), c.getDouble(4), c.getDouble(12) };
      default:
        return new double[] { c.getDouble(4), c.getDouble(12), c.getDouble(20), c.getDouble(28) };
    }
  }

  /** The shape of record row (from 0) with the SRID given; null for a null shape. */
  public JGeometry getGeometry(int row, int srid) throws IOException {
    ByteBuffer c = content(row);
    if (c.remaining() < 4) {
      return null;
    }
    int type = c.getInt(0);
    int base = type == 31 ? -1 : type % 10; // 31 (multipatch) is not read
    boolean hasZ = type > 10 && type < 20;
    int dim = hasZ ? 3 : 2;
    if (type == 0) {
      return null;
    }
    if (base != 1 && base != 3 && base != 5 && base != 8) {
      throw new IOException("Shape type " + type + " is not supported.");
    }
    if (base == 1) {
      return hasZ ? new JGeometry(c.getDouble(4), c.getDouble(12), c.getDouble(20), srid)
                  : new JGeometry(c.getDouble(4), c.getDouble(12), srid);
    }
    int parts = base == 8 ? 1 : c.getInt(36);
    int points = base == 8 ? c.getInt(36) : c.getInt(40);
    int[] partStart = new int[parts + 1];
    int xyAt = base == 8 ? 40 : 44 + 4 * parts;
    for (int p = 0; base != 8 && p < parts; p++) {
      partStart[p] = c.getInt(44 + 4 * p);
    }
    partStart[parts] = points;
    int zAt = xyAt + 16 * points + 16;
    double[] ords = new double[points * dim];
    for (int i = 0; i < points; i++) {
      ords[i * dim] = c.getDouble(xyAt + 16 * i);
      ords[i * dim + 1] = c.getDouble(xyAt + 16 * i + 8);
      if (hasZ) {
        ords[i * dim + 2] = c.getDouble(zAt + 8 * i);
      }
    }
    SdoElements elements = new SdoElements(dim);
    if (base == 8) {
      elements.addPoints(ords);
      return elements.toGeometry(JGeometry.GTYPE_MULTIPOINT, srid);
    }
    if (base == 3) {
      for (int p = 0; p < parts; p++) {
        elements.addLine(Arrays.copyOfRange(ords, partStart[p] * dim, partStart[p + 1] * dim));
      }
      return elements.toGeometry(parts > 1 ? JGeometry.GTYPE_MULTICURVE : JGeometry.GTYPE_CURVE,
                                 srid);
    }
    return polygon(ords, partStart, dim, srid);
  }

  /**
   * Builds a polygon or multipolygon from shapefile rings: a clockwise ring (or a first ring of
   * either orientation) is outer, and every other ring a hole of the outer ring holding its first
   * point, or of the last outer ring where none holds it.
   */
  private static JGeometry polygon(double[] ords, int[] partStart, int dim, int srid) {
    List<List<double[]>> polygons = new ArrayList<>();
    List<double[]> holes = new ArrayList<>();
    for (int p = 0; p + 1 < partStart.length; p++) {
      double[] ring = Arrays.copyOfRange(ords, partStart[p] * dim, partStart[p + 1] * dim);
      if (ring.length < 3 * dim) {
        continue;
      }
      if (SdoElements.area(ring, dim) <= 0 || polygons.isEmpty()) {
        List<double[]> poly = new ArrayList<>();
        poly.add(ring);
        polygons.add(poly);
      } else {
        holes.add(ring);
      }
    }
    for (double[] hole : holes) {
      List<double[]> owner = polygons.get(polygons.size() - 1);
      for (List<double[]> poly : polygons) {
        if (SdoElements.contains(poly.get(0), dim, hole[0], hole[1])) {
          owner = poly;
          break;
        }
      }
      owner.add(hole);
    }
    SdoElements elements = new SdoElements(dim);
    for (List<double[]> poly : polygons) {
      elements.addPolygon(poly.toArray(new double[poly.size()][]));
    }
    return elements.toGeometry(polygons.size() > 1 ? JGeometry.GTYPE_MULTIPOLYGON
                                                   : JGeometry.GTYPE_POLYGON, srid);
  }

  public void closeShapefile() throws IOException {
    shp.close();
  }
}
