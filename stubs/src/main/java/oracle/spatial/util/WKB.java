/*
 * Replacement for the Oracle Spatial Java API's well-known binary converter, which is not served
 * here: reads OGC WKB (either byte order; Z and M flagged the ISO way, by 1000s, or the extended
 * way, by high bits, with an optional SRID) into a JGeometry. Z is kept as a third dimension;
 * measures are dropped.
 */
package oracle.spatial.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import oracle.spatial.geometry.JGeometry;

public class WKB {

  /** The geometry of the WKB given; null for an empty geometry. */
  public JGeometry toJGeometry(byte[] wkb) {
    ByteBuffer b = ByteBuffer.wrap(wkb);
    Header h = header(b);
    int srid = h.srid;
    int dim = h.hasZ ? 3 : 2;
    if (h.type == 1) {
      double[] p = coords(b, h, 1);
      return Double.isNaN(p[0]) ? null : SdoElements.point(p, srid);
    }
    SdoElements elements = new SdoElements(dim);
    int gtype = h.type;
    if (h.type == 7) {
      int n = b.getInt();
      for (int i = 0; i < n; i++) {
        Header part = header(b);
        if (part.type == 7) {
          throw new IllegalArgumentException("Nested geometry collections are not supported.");
        }
        body(b, part, elements, true);
      }
      gtype = JGeometry.GTYPE_COLLECTION;
    } else {
      body(b, h, elements, false);
    }
    return elements.toGeometry(gtype, srid);
  }

  private static class Header {
    int type;
    boolean hasZ;
    boolean hasM;
    int srid;
  }

  /** Reads a byte order mark and a type, leaving the buffer in that order. */
  private static Header header(ByteBuffer b) {
    b.order(b.get() == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    int t = b.getInt();
    Header h = new Header();
    h.hasZ = (t & 0x80000000) != 0;
    h.hasM = (t & 0x40000000) != 0;
    if ((t & 0x20000000) != 0) {
      h.srid = b.getInt();
    }
    t &= 0x0FFFFFFF;
    int iso = t / 1000;
    h.hasZ |= iso == 1 || iso == 3;
    h.hasM |= iso == 2 || iso == 3;
    h.type = t % 1000;
    if (h.type < 1 || h.type > 7) {
      throw new IllegalArgumentException("Unknown WKB geometry type " + t + ".");
    }
    return h;
  }

  /** Reads n points of the header's layout, keeping x, y and z. */
  private static double[] coords(ByteBuffer b, Header h, int n) {
    int dim = h.hasZ ? 3 : 2;
    double[] o = new double[n * dim];
    for (int i = 0; i < n; i++) {
      for (int k = 0; k < dim; k++) {
        o[i * dim + k] = b.getDouble();
      }
      if (h.hasM) {
        b.getDouble();
      }
    }
    return o;
  }

  private static double[][] rings(ByteBuffer b, Header h) {
    double[][] rings = new double[b.getInt()][];
    for (int r = 0; r < rings.length; r++) {
      rings[r] = coords(b, h, b.getInt());
    }
    return rings;
  }

  /**
   * Reads the body of a geometry of type 1 to 6 into elements. In a collection each point of a
   * multipoint is its own element.
   */
  private static void body(ByteBuffer b, Header h, SdoElements elements, boolean inCollection) {
    switch (h.type) {
      case 1: {
        double[] p = coords(b, h, 1);
        if (!Double.isNaN(p[0])) {
          elements.addPoint(p);
        }
        break;
      }
      case 2:
        elements.addLine(coords(b, h, b.getInt()));
        break;
      case 3: {
        double[][] rings = rings(b, h);
        if (rings.length > 0) {
          elements.addPolygon(rings);
        }
        break;
      }
      default: { // 4, 5, 6: each part carries its own header
        int n = b.getInt();
        int partType = h.type - 3;
        double[] points = new double[0];
        for (int i = 0; i < n; i++) {
          Header part = header(b);
          if (part.type != partType) {
            throw new IllegalArgumentException("WKB type " + part.type + " inside type " + h.type
                                               + ".");
          }
          if (partType == 1 && !inCollection) {
            // a multipoint outside a collection is one element of all its points
            double[] p = coords(b, part, 1);
            if (!Double.isNaN(p[0])) {
              points = java.util.Arrays.copyOf(points, points.length + p.length);
              System.arraycopy(p, 0, points, points.length - p.length, p.length);
            }
          } else {
            body(b, part, elements, inCollection);
          }
        }
        if (points.length > 0) {
          elements.addPoints(points);
        }
      }
    }
  }
}
