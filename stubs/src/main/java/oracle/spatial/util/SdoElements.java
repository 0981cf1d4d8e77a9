/*
 * Part of the stand-in for the Oracle Spatial Java API's converters (WKB, WKT, GML and the
 * shapefile reader): gathers the elements of one geometry, points, line strings and polygon rings
 * of straight segments, into the element info and ordinates of a JGeometry. Rings are turned to
 * the SDO orientation: exterior counterclockwise, interior clockwise.
 */
package oracle.spatial.util;

import java.util.Arrays;

import oracle.spatial.geometry.JGeometry;

final class SdoElements {
  private final int dim;
  private int[] info = new int[12];
  private int infoLength;
  private double[] ords = new double[64];
  private int ordsLength;

  SdoElements(int dim) {
    this.dim = dim;
  }

  /** Adds one element; its ordinates are dim values per point. */
  void add(int etype, int interpretation, double[] o) {
    if (infoLength + 3 > info.length) {
      info = Arrays.copyOf(info, info.length * 2);
    }
    info[infoLength++] = ordsLength + 1;
    info[infoLength++] = etype;
    info[infoLength++] = interpretation;
    if (ordsLength + o.length > ords.length) {
      ords = Arrays.copyOf(ords, Math.max(ords.length * 2, ordsLength + o.length));
    }
    System.arraycopy(o, 0, ords, ordsLength, o.length);
    ordsLength += o.length;
  }

  void addPoint(double[] p) {
    add(1, 1, p);
  }

  /** Adds points as one multipoint element. */
  void addPoints(double[] o) {
    add(1, o.length / dim, o);
  }

  void addLine(double[] o) {
    add(2, 1, o);
  }

  /** Adds a polygon: its first ring exterior, the others interior. */
  void addPolygon(double[][] rings) {
    for (int r = 0; r < rings.length; r++) {
      boolean ccw = area(rings[r], dim) > 0;
      boolean exterior = r == 0;
      add(exterior ? 1003 : 2003, 1, ccw == exterior ? rings[r] : reverse(rings[r], dim));
    }
  }

  /** The geometry of the elements added, gtype being the type digit (1 to 7); null if empty. */
  JGeometry toGeometry(int gtype, int srid) {
    if (infoLength == 0) {
      return null;
    }
    return new JGeometry(dim * 1000 + gtype, srid, Arrays.copyOf(info, infoLength),
                         Arrays.copyOf(ords, ordsLength));
  }

  /** A point in the SDO_POINT, from its two or three ordinates. */
  static JGeometry point(double[] p, int srid) {
    return p.length > 2 ? new JGeometry(p[0], p[1], p[2], srid) : new JGeometry(p[0], p[1], srid);
  }

  /** Twice the signed area of a ring: positive when counterclockwise. */
  static double area(double[] ring, int dim) {
    double a = 0;
    for (int i = 0, n = ring.length / dim; i < n; i++) {
      int j = (i + 1) % n;
      a += ring[i * dim] * ring[j * dim + 1] - ring[j * dim] * ring[i * dim + 1];
    }
    return a;
  }

  static double[] reverse(double[] ring, int dim) {
    double[] r = new double[ring.length];
    for (int i = 0, n = ring.length / dim; i < n; i++) {
      System.arraycopy(ring, i * dim, r, (n - 1 - i) * dim, dim);
    }
    return r;
  }

  /** Whether (x, y) lies inside a ring, by counting the edges crossed by a ray along +x. */
  static boolean contains(double[] ring, int dim, double x, double y) {
    boolean in = false;
    for (int i = 0, n = ring.length / dim, j = n - 1; i < n; j = i++) {
      double xi = ring[i * dim], yi = ring[i * dim + 1];
      double xj = ring[j * dim], yj = ring[j * dim + 1];
      if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
        in = !in;
      }
    }
    return in;
  }
}
