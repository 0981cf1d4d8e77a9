/*
 * Replacement for the Oracle Spatial Java API's in-memory R-tree, which is not served here. The
 * tree is bulk-loaded once by packTree with sort-tile-recursive packing and then answers window
 * searches: every record whose box meets the window is handed back.
 */
package oracle.spatial.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class RTree {
  private final int dimensions;
  private final int maxEntries;
  private final int minEntries;
  private Node root;

  /** A box (per axis {min, max}) with either child nodes or, in a leaf entry, one record. */
  private static class Node {
    double[][] box;
    Node[] children;
    Object record;
  }

  /**
   * @param dimensions number of axes of every box
   * @param maxEntries most entries a node holds
   * @param minEntries fewest entries a packed node is left with, where the entries allow it
   */
  public RTree(int dimensions, int maxEntries, int minEntries) {
    this.dimensions = dimensions;
    this.maxEntries = Math.max(2, maxEntries);
    this.minEntries = Math.max(1, Math.min(minEntries, this.maxEntries / 2));
  }

  /**
   * Replaces the tree's content by the records given, boxes[i] being the box of records[i] laid
   * out as boxes[i][axis] = {min, max}.
   */
  public void packTree(double[][][] boxes, Object[] records) throws Exception {
    if (boxes == null || records == null || boxes.length != records.length) {
      throw new Exception("packTree needs one box for each record.");
    }
    Node[] level = new Node[boxes.length];
    for (int i = 0; i < boxes.length; i++) {
      if (boxes[i] == null || boxes[i].length != dimensions) {
        throw new Exception("Box " + i + " does not have " + dimensions + " dimensions.");
      }
      level[i] = new Node();
      level[i].box = boxes[i];
      level[i].record = records[i];
    }
    if (level.length == 0) {
      root = null;
      return;
    }
    while (level.length > maxEntries) {
      level = packLevel(level);
    }
    root = new Node();
    root.children = level;
    root.box = cover(level);
  }

  /** Sorts one level into tiles along the first two axes and groups it into parent nodes. */
  private Node[] packLevel(Node[] entries) {
    int nodes = (entries.length + maxEntries - 1) / maxEntries;
    Node[] sorted = entries.clone();
    Arrays.sort(sorted, byCentre(0));
    if (dimensions > 1) {
      int perSlice = (int) Math.ceil(Math.sqrt(nodes)) * maxEntries;
      for (int s = 0; s < sorted.length; s += perSlice) {
        Arrays.sort(sorted, s, Math.min(s + perSlice, sorted.length), byCentre(1));
      }
    }
    Node[] parents = new Node[nodes];
    int start = 0;
    for (int p = 0; p < nodes; p++) {
      int end = Math.min(start + maxEntries, sorted.length);
      // The last two nodes share their entries when the last would fall below minEntries.
      if (p == nodes - 2 && sorted.length - (start + maxEntries) < minEntries) {
        end = start + (sorted.length - start + 1) / 2;
      }
      parents[p] = new Node();
      parents[p].children = Arrays.copyOfRange(sorted, start, end);
      parents[p].box = cover(parents[p].children);
      start = end;
    }
    return parents;
  }

  private static Comparator<Node> byCentre(int axis) {
    return Comparator.comparingDouble(n -> n.box[axis][0] + n.box[axis][1]);
  }

  private double[][] cover(Node[] nodes) {
    double[][] box = new double[dimensions][2];
    for (int a = 0; a < dimensions; a++) {
      box[a][0] = Double.POSITIVE_INFINITY;
      box[a][1] = Double.NEGATIVE_INFINITY;
      for (Node n : nodes) {
        box[a][0] = Math.min(box[a][0], n.box[a][0]);
        box[a][1] = Math.max(box[a][1], n.box[a][1]);
      }
    }
    return box;
  }

  /**
   * Adds to result every record whose box meets the window (window[axis] = {min, max}, bounds
   * included). Returns false when the window does not fit the tree, true otherwise.
   */
  public boolean search(double[][] window, ArrayList result) {
    if (window == null || window.length != dimensions) {
      return false;
    }
    if (root != null) {
      search(root, window, result);
    }
    return true;
  }

  private void search(Node node, double[][] window, ArrayList result) {
    for (int a = 0; a < dimensions; a++) {
      if (node.box[a][0] > window[a][1] || node.box[a][1] < window[a][0]) {
        return;
      }
    }
    if (node.children == null) {
      result.add(node.record);
      return;
    }
    for (Node child : node.children) {
      search(child, window, result);
    }
  }
}
