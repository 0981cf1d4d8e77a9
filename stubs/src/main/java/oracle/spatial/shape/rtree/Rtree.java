/*
 * Replacement for the Oracle Spatial Java API's disk R-tree over a shapefile, which is not served
 * here. createPackedShapeRtree reads the box of every shape of baseName.shp and packs them, with
 * sort-tile-recursive packing, into the index file baseName.oix: a header, then one array of
 * entries per level from the root down to the leaves. A leaf entry holds a record number (from 1)
 * and its box; an inner entry the first and the count of its children in the level below and
 * their cover. A search reads from the file only the nodes that meet its window.
 */
package oracle.spatial.shape.rtree;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import oracle.spatial.util.ShapefileReaderJGeom;

public class Rtree {
  private static final int MAGIC = 0x4F495831; // "OIX1"

  private RandomAccessFile file;
  private int dims;
  private int entrySize;
  private int[] levelCounts;
  private long[] levelOffsets;

  /** One entry: a record number or first child, the child count (0 in a leaf), and a box. */
  private static class Entry {
    int id;
    int count;
    double[][] box;
  }

  private Rtree(File index) throws IOException {
    file = new RandomAccessFile(index, "r");
    if (file.readInt() != MAGIC) {
      file.close();
      throw new IOException("Not an R-tree index file: " + index);
    }
    dims = file.readInt();
    file.readInt(); // node size in entries, used when packing
    int levels = file.readInt();
    entrySize = 8 + 16 * dims;
    levelCounts = new int[levels];
    levelOffsets = new long[levels];
    for (int l = 0; l < levels; l++) {
      levelCounts[l] = file.readInt();
      levelOffsets[l] = file.readLong();
    }
  }

  /** Opens the index baseName.oix; the index is only read, whatever readOnly says. */
  public static Rtree open(String baseName, boolean readOnly) throws IOException {
    return new Rtree(new File(baseName + ".oix"));
  }

  /**
   * Builds baseName.oix over the shapes of baseName.shp, in nodes of at most pageSize bytes, and
   * opens it. Returns null when the shapefile cannot be read or the index cannot be written.
   */
  public static Rtree createPackedShapeRtree(String baseName, int dimensions, int pageSize) {
    File index = new File(baseName + ".oix");
    try {
      List<Entry> entries = new ArrayList<>();
      ShapefileReaderJGeom shp = new ShapefileReaderJGeom(baseName);
      try {
        for (int i = 0; i < shp.numRecords(); i++) {
          double[] mbr = shp.getShapeMBR(i);
          if (mbr != null) {
            Entry e = new Entry();
            e.id = i + 1;
            e.box = new double[dimensions][2];
            e.box[0][0] = mbr[0];
            e.box[0][1] = mbr[2];
            e.box[1][0] = mbr[1];
            e.box[1][1] = mbr[3];
            entries.add(e);
          }
        }
      } finally {
        shp.closeShapefile();
      }
      int entrySize = 8 + 16 * dimensions;
      int fanout = Math.max(2, pageSize / entrySize);

      List<List<Entry>> levels = new ArrayList<>();
      List<Entry> level = entries;
      while (true) {
        sortTiles(level, fanout);
        levels.add(0, level);
        if (level.size() <= fanout) {
          break;
        }
        List<Entry> parents = new ArrayList<>();
        for (int start = 0; start < level.size(); start += fanout) {
          List<Entry> children = level.subList(start, Math.min(start + fanout, level.size()));
          Entry p = new Entry();
          p.id = start;
          p.count = children.size();
          p.box = new double[dimensions][];
          for (int a = 0; a < dimensions; a++) {
            p.box[a] = new double[] { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
            for (Entry c : children) {
              p.box[a][0] = Math.min(p.box[a][0], c.box[a][0]);
              p.box[a][1] = Math.max(p.box[a][1], c.box[a][1]);
            }
          }
          parents.add(p);
        }
        level = parents;
      }

      try (DataOutputStream out = new DataOutputStream(
             new BufferedOutputStream(new FileOutputStream(index)))) {
        out.writeInt(MAGIC);
        out.writeInt(dimensions);
        out.writeInt(fanout);
        out.writeInt(levels.size());
        long offset = 16 + 12L * levels.size();
        for (List<Entry> l : levels) {
          out.writeInt(l.size());
          out.writeLong(offset);
          offset += (long) l.size() * entrySize;
        }
        for (List<Entry> l : levels) {
          for (Entry e : l) {
            out.writeInt(e.id);
            out.writeInt(e.count);
            for (int a = 0; a < dimensions; a++) {
              out.writeDouble(e.box[a][0]);
              out.writeDouble(e.box[a][1]);
            }
          }
        }
      }
      return new Rtree(index);
    } catch (Exception e) {
      index.delete();
      return null;
    }
  }

  /** Orders entries by x, then, within slices of about the square root of the nodes, by y. */
  private static void sortTiles(List<Entry> entries, int fanout) {
    entries.sort(byCentre(0));
    int nodes = (entries.size() + fanout - 1) / fanout;
    int perSlice = Math.max(1, (int) Math.ceil(Math.sqrt(nodes))) * fanout;
    for (int s = 0; s < entries.size(); s += perSlice) {
      entries.subList(s, Math.min(s + perSlice, entries.size())).sort(byCentre(1));
    }
  }

  private static Comparator<Entry> byCentre(int axis) {
    return Comparator.comparingDouble(e -> e.box[axis][0] + e.box[axis][1]);
  }

  /**
   * Adds to ids, in ascending order, the record numbers (Integer, from 1) of the shapes whose box
   * meets the window (window[axis] = {min, max}), widened on every side by tolerance when that is
   * positive. Where minSize is given, a shape whose box is smaller than minSize[0] across and
   * minSize[1] high is left out; a point, which has no size, is kept. Returns false when the index
   * cannot be read.
   */
  public boolean search(double[][] window, double[] minSize, double tolerance, ArrayList ids) {
    double[][] w = new double[dims][2];
    for (int a = 0; a < dims; a++) {
      double t = tolerance > 0 ? tolerance : 0;
      w[a][0] = window[a][0] - t;
      w[a][1] = window[a][1] + t;
    }
    List<Integer> found = new ArrayList<>();
    try {
      if (levelCounts.length > 0) {
        search(0, 0, levelCounts[0], w, minSize, found);
      }
    } catch (IOException e) {
      return false;
    }
    Collections.sort(found);
    ids.addAll(found);
    return true;
  }

  private void search(int level, int first, int count, double[][] w, double[] minSize,
                      List<Integer> found) throws IOException {
    byte[] bytes = new byte[count * entrySize];
    file.seek(levelOffsets[level] + (long) first * entrySize);
    file.readFully(bytes);
    ByteBuffer b = ByteBuffer.wrap(bytes);
    boolean leaf = level == levelCounts.length - 1;
    for (int i = 0; i < count; i++) {
      int id = b.getInt();
      int children = b.getInt();
      boolean meets = true;
      double[] size = new double[dims];
      for (int a = 0; a < dims; a++) {
        double min = b.getDouble();
        double max = b.getDouble();
        size[a] = max - min;
        meets &= min <= w[a][1] && max >= w[a][0];
      }
      if (!meets) {
        continue;
      }
      if (!leaf) {
        search(level + 1, id, children, w, minSize, found);
      } else if (minSize == null || (size[0] == 0 && size[1] == 0)
                 || size[0] >= minSize[0] || size[1] >= minSize[1]) {
        found.add(id);
      }
    }
  }

  public void close() {
    try {
      file.close();
    } catch (IOException e) {
      // nothing is written through this handle, so there is nothing to lose
    }
  }
}
