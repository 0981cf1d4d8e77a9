/*
 * Stand-in for the Oracle Spatial Java API's oracle.spatial.geometry.JGeometry: the Java model of
 * an SDO_GEOMETRY value. It holds the geometry type, dimensions, LRS measure position, SRID, the
 * optional SDO_POINT and the element info / ordinate arrays, and converts to and from the
 * database value (oracle.sql.STRUCT) and java.awt shapes.
 *
 * Element info is read as SDO_GEOMETRY lays it out: triplets (1-based ordinate offset, element
 * type, interpretation). Element types: 1 point(s), 2 line string, 1003/2003 exterior/interior
 * polygon ring, 4 compound line string, 1005/2005 compound ring. Interpretation for lines and
 * rings: 1 straight segments, 2 circular arcs (three points each), 3 rectangle (two corners),
 * 4 circle (three points on it); for compounds, the number of sub-elements that follow.
 */
package oracle.spatial.geometry;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

public class JGeometry implements Cloneable, Serializable
{
  public static final int GTYPE_POINT = 1;
  public static final int GTYPE_CURVE = 2;
  public static final int GTYPE_POLYGON = 3;
  public static final int GTYPE_COLLECTION = 4;
  public static final int GTYPE_MULTIPOINT = 5;
  public static final int GTYPE_MULTICURVE = 6;
  public static final int GTYPE_MULTIPOLYGON = 7;

  public static final int ETYPE_POINT = 1;
  public static final int ETYPE_CURVE = 2;
  public static final int ETYPE_POLYGON = 3;
  public static final int ETYPE_COMPOUNDCURVE = 4;
  public static final int ETYPE_COMPOUNDPOLYGON = 5;

  /** Angle step, in radians, at which arcs are turned into line segments for shapes. */
  private static final double ARC_STEP = Math.PI / 90;

  /** Geometry type, 1 to 7 (the TT of the SDO_GTYPE DLTT). */
  protected int gtype;
  /** Number of dimensions (the D of DLTT), measures included. */
  protected int dim;
  /** Position of the LRS measure among the dimensions, 0 when none (the L of DLTT). */
  protected int linfo;
  protected int srid;
  /** The SDO_POINT (x, y and, for 3 dimensions, z), null when not set. */
  protected double[] point;
  protected int[] elemInfo;
  protected double[] ordinates;

  /**
   * @param gtype the full SDO_GTYPE (e.g. 2003), or only its type digit (e.g. GTYPE_POINT), which
   *        is then taken as two-dimensional
   */
  public JGeometry(int gtype, int srid, int[] elemInfo, double[] ordinates)
  {
    setType(gtype);
    this.srid = srid;
    this.elemInfo = elemInfo;
    this.ordinates = ordinates;
  }

  /**
   * A geometry with both an SDO_POINT and element info/ordinates. A NaN x leaves the SDO_POINT
   * unset; a NaN z makes it two-dimensional.
   */
  public JGeometry(int gtype, int srid, double x, double y, double z, int[] elemInfo,
                   double[] ordinates)
  {
    this(gtype, srid, elemInfo, ordinates);
    if (!Double.isNaN(x))
      this.point = Double.isNaN(z) ? new double[]{x, y} : new double[]{x, y, z};
  }

  /** A two-dimensional point stored in the SDO_POINT. */
  public JGeometry(double x, double y, int srid)
  {
    this.gtype = GTYPE_POINT;
    this.dim = 2;
    this.srid = srid;
    this.point = new double[]{x, y};
  }

  /** A three-dimensional point stored in the SDO_POINT. */
  public JGeometry(double x, double y, double z, int srid)
  {
    this.gtype = GTYPE_POINT;
    this.dim = 3;
    this.srid = srid;
    this.point = new double[]{x, y, z};
  }

  /** A rectangle polygon (element 1003, interpretation 3) given by its lower and upper corners. */
  public JGeometry(double minX, double minY, double maxX, double maxY, int srid)
  {
    this.gtype = GTYPE_POLYGON;
    this.dim = 2;
    this.srid = srid;
    this.elemInfo = new int[]{1, 1003, 3};
    this.ordinates = new double[]{minX, minY, maxX, maxY};
  }

  private void setType(int fullType)
  {
    if (fullType >= 1000) {
      this.dim = fullType / 1000;
      this.linfo = (fullType / 100) % 10;
      this.gtype = fullType % 100;
    } else {
      this.dim = 2;
      this.linfo = 0;
      this.gtype = fullType % 100;
    }
  }

  // ---------------------------------------------------------------- factories

  /** A point held in the ordinates (element info 1,1,1). */
  public static JGeometry createPoint(double[] coord, int dim, int srid)
  {
    double[] ords = new double[dim];
    System.arraycopy(coord, 0, ords, 0, dim);
    return new JGeometry(dim * 1000 + GTYPE_POINT, srid, new int[]{1, 1, 1}, ords);
  }

  /** A line string of straight segments through the given ordinates. */
  public static JGeometry createLinearLineString(double[] coords, int dim, int srid)
  {
    return new JGeometry(dim * 1000 + GTYPE_CURVE, srid, new int[]{1, 2, 1}, coords.clone());
  }

  /** A polygon of one exterior ring of straight segments; the ring is closed when it is open. */
  public static JGeometry createLinearPolygon(double[] coords, int dim, int srid)
  {
    return new JGeometry(dim * 1000 + GTYPE_POLYGON, srid, new int[]{1, 1003, 1},
                         closeRing(coords, dim));
  }

  /** A circle polygon (element 1003, interpretation 4) through three points of the circle. */
  public static JGeometry createCircle(double x, double y, double radius, int srid)
  {
    return new JGeometry(2000 + GTYPE_POLYGON, srid, new int[]{1, 1003, 4},
                         new double[]{x - radius, y, x, y + radius, x + radius, y});
  }

  /** A multipoint of the given points (each an array of dim ordinates). */
  public static JGeometry createMultiPoint(Object[] points, int dim, int srid)
  {
    double[] ords = new double[points.length * dim];
    for (int i = 0; i < points.length; i++)
      System.arraycopy((double[])points[i], 0, ords, i * dim, dim);
    return new JGeometry(dim * 1000 + GTYPE_MULTIPOINT, srid, new int[]{1, 1, points.length}, ords);
  }

  private static double[] closeRing(double[] c, int dim)
  {
    int n = c.length;
    boolean closed = n >= 2 * dim;
    for (int k = 0; closed && k < dim; k++)
      closed = c[k] == c[n - dim + k];
    if (closed)
      return c.clone();
    double[] r = Arrays.copyOf(c, n + dim);
    System.arraycopy(c, 0, r, n, dim);
    return r;
  }

  // ---------------------------------------------------------------- accessors

  /** The geometry type, GTYPE_POINT to GTYPE_MULTIPOLYGON. */
  public int getType() { return gtype; }

  /** The full SDO_GTYPE, e.g. 2003. */
  private int getFullType() { return dim * 1000 + linfo * 100 + gtype; }

  public int getDimensions() { return dim; }

  public int getLRMDimension() { return linfo; }

  public boolean isLRSGeometry() { return linfo > 0; }

  public int getSRID() { return srid; }

  public void setSRID(int srid) { this.srid = srid; }

  public int[] getElemInfo() { return elemInfo; }

  public double[] getOrdinatesArray() { return ordinates; }

  /**
   * The point of a point geometry: its SDO_POINT, or else the first point of its ordinates. Null
   * for other geometries without an SDO_POINT.
   */
  public double[] getPoint()
  {
    if (point != null)
      return point.clone();
    if (gtype == GTYPE_POINT && ordinates != null && ordinates.length >= dim)
      return Arrays.copyOf(ordinates, dim);
    return null;
  }

  public boolean isPoint() { return gtype == GTYPE_POINT; }

  public boolean isMultiPoint() { return gtype == GTYPE_MULTIPOINT; }

  /** Whether the geometry is a single rectangle element. */
  public boolean isRectangle()
  {
    return elemInfo != null && elemInfo.length == 3 && elemInfo[2] == 3
        && (elemInfo[1] == 1003 || elemInfo[1] == 2003 || elemInfo[1] == 3);
  }

  /** Whether the geometry is a single circle element. */
  public boolean isCircle()
  {
    return elemInfo != null && elemInfo.length == 3 && elemInfo[2] == 4
        && (elemInfo[1] == 1003 || elemInfo[1] == 2003 || elemInfo[1] == 3);
  }

  /** Whether any element is made of circular arcs or is a circle. */
  private boolean hasCircularArcs()
  {
    if (elemInfo == null) return false;
    for (int i = 0; i + 2 < elemInfo.length; i += 3) {
      int et = elemInfo[i + 1] % 1000, in = elemInfo[i + 2];
      if ((et == ETYPE_CURVE || et == ETYPE_POLYGON) && (in == 2 || in == 4))
        return true;
    }
    return false;
  }

  // ---------------------------------------------------------------- geometry work

  /**
   * The minimum bounding rectangle in x and y, {minX, minY, maxX, maxY}, whatever the number of
   * dimensions. Arcs and circles count with their full extent. Null for an empty geometry.
   */
  public double[] getMBR()
  {
    int d = dim < 2 ? 2 : dim;
    if (point != null && (ordinates == null || ordinates.length == 0))
      return new double[]{point[0], point[1], point[0], point[1]};
    if (ordinates == null || ordinates.length < d)
      return null;
    double[] mbr = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                    Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
    for (int i = 0; i + d <= ordinates.length; i += d)
      widen(mbr, ordinates[i], ordinates[i + 1], ordinates[i], ordinates[i + 1]);
    // Arcs and circles reach past their vertices: add their extremes.
    if (elemInfo != null && hasCircularArcs()) {
      int n = elemInfo.length / 3;
      for (int i = 0; i < n; i++) {
        int et = elemInfo[i * 3 + 1] % 1000, in = elemInfo[i * 3 + 2];
        if (!((et == ETYPE_CURVE || et == ETYPE_POLYGON) && (in == 2 || in == 4)))
          continue;
        int s = elemInfo[i * 3] - 1, e = i + 1 < n ? elemInfo[i * 3 + 3] - 1 : ordinates.length;
        // A compound's sub-element ends on the first point of the next one.
        if (i + 1 < n && isSubElement(i + 1))
          e += d;
        for (int j = s; j + 3 * d <= e; j += 2 * d) {
          double[] ext = arcExtent(ordinates[j], ordinates[j + 1], ordinates[j + d],
                                   ordinates[j + d + 1], ordinates[j + 2 * d],
                                   ordinates[j + 2 * d + 1], in == 4);
          widen(mbr, ext[0], ext[1], ext[2], ext[3]);
          if (in == 4) break;
        }
      }
    }
    return mbr;
  }

  private static void widen(double[] mbr, double x1, double y1, double x2, double y2)
  {
    mbr[0] = Math.min(mbr[0], x1);
    mbr[1] = Math.min(mbr[1], y1);
    mbr[2] = Math.max(mbr[2], x2);
    mbr[3] = Math.max(mbr[3], y2);
  }

  /** Whether triplet i (0-based) belongs to a compound element that comes before it. */
  private boolean isSubElement(int i)
  {
    for (int h = 0; h < i; h++) {
      int et = elemInfo[h * 3 + 1] % 1000;
      if ((et == ETYPE_COMPOUNDCURVE || et == ETYPE_COMPOUNDPOLYGON) && i <= h + elemInfo[h * 3 + 2])
        return true;
    }
    return false;
  }

  /** The circle through three points: {cx, cy, r}, or null when they are on one line. */
  private static double[] circle(double x1, double y1, double x2, double y2, double x3, double y3)
  {
    double d = 2 * (x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2));
    if (d == 0)
      return null;
    double s1 = x1 * x1 + y1 * y1, s2 = x2 * x2 + y2 * y2, s3 = x3 * x3 + y3 * y3;
    double cx = (s1 * (y2 - y3) + s2 * (y3 - y1) + s3 * (y1 - y2)) / d;
    double cy = (s1 * (x3 - x2) + s2 * (x1 - x3) + s3 * (x2 - x1)) / d;
    return new double[]{cx, cy, Math.hypot(x1 - cx, y1 - cy)};
  }

  /** {minX, minY, maxX, maxY} of the arc from p1 through p2 to p3, or of the whole circle. */
  private static double[] arcExtent(double x1, double y1, double x2, double y2, double x3,
                                    double y3, boolean full)
  {
    double[] r = {Math.min(x1, Math.min(x2, x3)), Math.min(y1, Math.min(y2, y3)),
                  Math.max(x1, Math.max(x2, x3)), Math.max(y1, Math.max(y2, y3))};
    double[] c = circle(x1, y1, x2, y2, x3, y3);
    if (c == null)
      return r;
    double a1 = Math.atan2(y1 - c[1], x1 - c[0]);
    double sweep = arcSweep(c, x1, y1, x2, y2, x3, y3);
    for (int q = 0; q < 4; q++) {
      double a = q * Math.PI / 2;
      boolean in = full;
      if (!in) {
        double rel = sweep > 0 ? norm(a - a1) : norm(a1 - a);
        in = rel <= Math.abs(sweep);
      }
      if (in) {
        double x = c[0] + c[2] * Math.cos(a), y = c[1] + c[2] * Math.sin(a);
        r[0] = Math.min(r[0], x);
        r[1] = Math.min(r[1], y);
        r[2] = Math.max(r[2], x);
        r[3] = Math.max(r[3], y);
      }
    }
    return r;
  }

  private static double norm(double a)
  {
    a %= 2 * Math.PI;
    return a < 0 ? a + 2 * Math.PI : a;
  }

  /** The signed angle swept from p1 through p2 to p3 around the circle c (positive counterclockwise). */
  private static double arcSweep(double[] c, double x1, double y1, double x2, double y2, double x3,
                                 double y3)
  {
    double a1 = Math.atan2(y1 - c[1], x1 - c[0]);
    double a2 = Math.atan2(y2 - c[1], x2 - c[0]);
    double a3 = Math.atan2(y3 - c[1], x3 - c[0]);
    double ccw13 = norm(a3 - a1), ccw12 = norm(a2 - a1);
    return ccw12 <= ccw13 ? ccw13 : -(2 * Math.PI - ccw13);
  }

  /** Adds the points of the arc from p1 through p2 to p3 (p1 excluded) to the list. */
  private static void densifyArc(ArrayList pts, double x1, double y1, double x2, double y2,
                                 double x3, double y3)
  {
    double[] c = circle(x1, y1, x2, y2, x3, y3);
    if (c == null) {
      pts.add(new double[]{x2, y2});
      pts.add(new double[]{x3, y3});
      return;
    }
    double a1 = Math.atan2(y1 - c[1], x1 - c[0]);
    double sweep = arcSweep(c, x1, y1, x2, y2, x3, y3);
    int n = Math.max(2, (int)Math.ceil(Math.abs(sweep) / ARC_STEP));
    for (int i = 1; i < n; i++) {
      double a = a1 + sweep * i / n;
      pts.add(new double[]{c[0] + c[2] * Math.cos(a), c[1] + c[2] * Math.sin(a)});
    }
    pts.add(new double[]{x3, y3});
  }

  /**
   * The x/y points of ordinates [s, e) of an element read with the given interpretation (1 lines,
   * 2 arcs, 3 rectangle, 4 circle), arcs and circles turned into short segments.
   */
  private ArrayList linePoints(int s, int e, int interp)
  {
    ArrayList pts = new ArrayList();
    int d = dim;
    if (interp == 3) {
      double x1 = ordinates[s], y1 = ordinates[s + 1], x2 = ordinates[s + d], y2 = ordinates[s + d + 1];
      pts.add(new double[]{x1, y1});
      pts.add(new double[]{x2, y1});
      pts.add(new double[]{x2, y2});
      pts.add(new double[]{x1, y2});
      pts.add(new double[]{x1, y1});
    } else if (interp == 4) {
      double[] c = circle(ordinates[s], ordinates[s + 1], ordinates[s + d], ordinates[s + d + 1],
                          ordinates[s + 2 * d], ordinates[s + 2 * d + 1]);
      if (c != null) {
        int n = (int)Math.ceil(2 * Math.PI / ARC_STEP);
        for (int i = 0; i <= n; i++) {
          double a = 2 * Math.PI * i / n;
          pts.add(new double[]{c[0] + c[2] * Math.cos(a), c[1] + c[2] * Math.sin(a)});
        }
      }
    } else if (interp == 2) {
      pts.add(new double[]{ordinates[s], ordinates[s + 1]});
      for (int j = s; j + 3 * d <= e; j += 2 * d)
        densifyArc(pts, ordinates[j], ordinates[j + 1], ordinates[j + d], ordinates[j + d + 1],
                   ordinates[j + 2 * d], ordinates[j + 2 * d + 1]);
    } else {
      for (int j = s; j + d <= e; j += d)
        pts.add(new double[]{ordinates[j], ordinates[j + 1]});
    }
    return pts;
  }

  /**
   * The parts of the geometry as x/y point lists: each element's line or ring (compounds joined
   * into one), or one single-point list for each point. The flag array, as long as the result,
   * tells which parts are rings.
   */
  private ArrayList parts(ArrayList ringFlags)
  {
    ArrayList parts = new ArrayList();
    if (elemInfo == null || ordinates == null || elemInfo.length < 3) {
      if (point != null) {
        ArrayList p = new ArrayList();
        p.add(new double[]{point[0], point[1]});
        parts.add(p);
        ringFlags.add(Boolean.FALSE);
      }
      return parts;
    }
    int n = elemInfo.length / 3;
    for (int i = 0; i < n; i++) {
      int s = elemInfo[i * 3] - 1, et = elemInfo[i * 3 + 1], in = elemInfo[i * 3 + 2];
      int e = i + 1 < n ? elemInfo[i * 3 + 3] - 1 : ordinates.length;
      int base = et % 1000;
      if (et == 0) continue;
      if (base == ETYPE_POINT) {
        for (int j = s; j + dim <= e; j += dim) {
          ArrayList p = new ArrayList();
          p.add(new double[]{ordinates[j], ordinates[j + 1]});
          parts.add(p);
          ringFlags.add(Boolean.FALSE);
          if (in == 0) break; // an oriented point: the next point is its orientation vector
        }
      } else if (base == ETYPE_COMPOUNDCURVE || base == ETYPE_COMPOUNDPOLYGON) {
        ArrayList pts = new ArrayList();
        int last = Math.min(n - 1, i + in);
        int end = last + 1 < n ? elemInfo[last * 3 + 3] - 1 : ordinates.length;
        for (int k = i + 1; k <= last; k++) {
          int ss = elemInfo[k * 3] - 1;
          int ee = k < last ? elemInfo[k * 3 + 3] - 1 + dim : end;
          ArrayList sub = linePoints(ss, ee, elemInfo[k * 3 + 2]);
          if (!pts.isEmpty() && !sub.isEmpty()) sub.remove(0);
          pts.addAll(sub);
        }
        parts.add(pts);
        ringFlags.add(Boolean.valueOf(base == ETYPE_COMPOUNDPOLYGON));
        i = last;
      } else if (base == ETYPE_CURVE || base == ETYPE_POLYGON) {
        parts.add(linePoints(s, e, in));
        ringFlags.add(Boolean.valueOf(base == ETYPE_POLYGON));
      }
    }
    return parts;
  }

  /**
   * The geometry as a java.awt shape in its own coordinates: lines as open paths, rings as closed
   * ones (holes winding as stored, filled by the even-odd rule), arcs and circles as short
   * segments. Points have no area or length: null for a point or multipoint geometry.
   */
  public Shape createShape()
  {
    if (gtype == GTYPE_POINT || gtype == GTYPE_MULTIPOINT)
      return null;
    ArrayList flags = new ArrayList();
    ArrayList parts = parts(flags);
    Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
    for (int i = 0; i < parts.size(); i++) {
      ArrayList pts = (ArrayList)parts.get(i);
      if (pts.size() < 2) continue;
      for (int j = 0; j < pts.size(); j++) {
        double[] p = (double[])pts.get(j);
        if (j == 0) path.moveTo(p[0], p[1]);
        else path.lineTo(p[0], p[1]);
      }
      if (((Boolean)flags.get(i)).booleanValue())
        path.closePath();
    }
    return path;
  }

  /** The shape of createShape() put through the given transform (e.g. to device coordinates). */
  public Shape createShape(java.awt.geom.AffineTransform xf)
  {
    Shape s = createShape();
    return s == null || xf == null ? s : xf.createTransformedShape(s);
  }

  /**
   * Whether the point (x, y) lies inside the geometry's rings (on the even-odd rule, so holes
   * count out). False for geometries without rings.
   */
  public boolean pointInPolygon(double x, double y)
  {
    ArrayList flags = new ArrayList();
    ArrayList parts = parts(flags);
    boolean inside = false;
    for (int i = 0; i < parts.size(); i++) {
      if (!((Boolean)flags.get(i)).booleanValue()) continue;
      ArrayList pts = (ArrayList)parts.get(i);
      for (int j = 0, k = pts.size() - 1; j < pts.size(); k = j++) {
        double[] a = (double[])pts.get(j), b = (double[])pts.get(k);
        if ((a[1] > y) != (b[1] > y) && x < (b[0] - a[0]) * (y - a[1]) / (b[1] - a[1]) + a[0])
          inside = !inside;
      }
    }
    return inside;
  }

  /**
   * The SDO_POINT as {x, y, z}: the label point of a line or polygon, or the point itself. Each
   * value is NaN where it is not set (all three when there is no SDO_POINT).
   */
  public double[] getLabelPointXYZ()
  {
    double[] r = {Double.NaN, Double.NaN, Double.NaN};
    if (point != null)
      System.arraycopy(point, 0, r, 0, Math.min(3, point.length));
    return r;
  }

  /** The point of a point geometry as a java.awt point (x, y), null for other geometries. */
  public java.awt.geom.Point2D getJavaPoint()
  {
    double[] p = gtype == GTYPE_POINT ? getPoint() : null;
    return p == null ? null : new java.awt.geom.Point2D.Double(p[0], p[1]);
  }

  /**
   * Whether the geometry is a point with an orientation: a point element followed by an
   * orientation element (element type 1, interpretation 0) whose ordinates are the direction
   * vector.
   */
  public boolean isOrientedPoint()
  {
    return gtype == GTYPE_POINT && hasOrientation();
  }

  /** Whether the geometry is a multipoint whose points carry orientation elements. */
  public boolean isOrientedMultiPoint()
  {
    return gtype == GTYPE_MULTIPOINT && hasOrientation();
  }

  private boolean hasOrientation()
  {
    if (elemInfo == null) return false;
    for (int i = 0; i + 2 < elemInfo.length; i += 3)
      if (elemInfo[i + 1] == ETYPE_POINT && elemInfo[i + 2] == 0)
        return true;
    return false;
  }

  /**
   * One element: its element info triplets (offsets from 1 within its own ordinates) and
   * ordinates. A compound keeps its header and sub-element triplets.
   */
  private static final class Elem
  {
    int[] info;
    double[] ords;

    Elem(int[] info, double[] ords) { this.info = info; this.ords = ords; }

    int etype() { return info[1]; }
  }

  /** The top-level elements, each a compound with its sub-elements or a single triplet. */
  private ArrayList elems()
  {
    ArrayList r = new ArrayList();
    if (elemInfo == null || ordinates == null) return r;
    int n = elemInfo.length / 3;
    for (int i = 0; i < n; i++) {
      int base = elemInfo[i * 3 + 1] % 1000;
      int last = base == ETYPE_COMPOUNDCURVE || base == ETYPE_COMPOUNDPOLYGON
               ? Math.min(n - 1, i + elemInfo[i * 3 + 2]) : i;
      int s = elemInfo[i * 3] - 1;
      int e = last + 1 < n ? elemInfo[last * 3 + 3] - 1 : ordinates.length;
      int[] info = new int[(last - i + 1) * 3];
      for (int k = i; k <= last; k++) {
        info[(k - i) * 3] = elemInfo[k * 3] - s;
        info[(k - i) * 3 + 1] = elemInfo[k * 3 + 1];
        info[(k - i) * 3 + 2] = elemInfo[k * 3 + 2];
      }
      r.add(new Elem(info, Arrays.copyOfRange(ordinates, s, e)));
      i = last;
    }
    return r;
  }

  /** A geometry of this one's dimensions, LRS position and SRID made of the given elements. */
  private JGeometry build(int type, ArrayList elems, boolean keepPoint)
  {
    int ni = 0, no = 0;
    for (int i = 0; i < elems.size(); i++) {
      ni += ((Elem)elems.get(i)).info.length;
      no += ((Elem)elems.get(i)).ords.length;
    }
    int[] info = new int[ni];
    double[] ords = new double[no];
    ni = 0;
    no = 0;
    for (int i = 0; i < elems.size(); i++) {
      Elem el = (Elem)elems.get(i);
      for (int k = 0; k < el.info.length; k += 3) {
        info[ni + k] = el.info[k] + no;
        info[ni + k + 1] = el.info[k + 1];
        info[ni + k + 2] = el.info[k + 2];
      }
      System.arraycopy(el.ords, 0, ords, no, el.ords.length);
      ni += el.info.length;
      no += el.ords.length;
    }
    JGeometry g = new JGeometry(dim * 1000 + linfo * 100 + type, srid, info, ords);
    if (keepPoint && point != null)
      g.point = point.clone();
    return g;
  }

  /**
   * The geometry's elements as geometries of their own: each point (with its orientation, if
   * any), each line string, each polygon with its interior rings. Empty for a geometry with no
   * element info.
   */
  public JGeometry[] getElements()
  {
    ArrayList src = elems(), out = new ArrayList();
    for (int i = 0; i < src.size(); i++) {
      Elem el = (Elem)src.get(i);
      int et = el.etype(), base = et % 1000;
      ArrayList one = new ArrayList();
      int type;
      if (base == ETYPE_POINT) {
        if (el.info[2] == 0) continue; // an orientation, taken with its point below
        int np = el.info[2];
        for (int k = 0; k < np && (k + 1) * dim <= el.ords.length; k++) {
          one = new ArrayList();
          one.add(new Elem(new int[]{1, 1, 1}, Arrays.copyOfRange(el.ords, k * dim, (k + 1) * dim)));
          // Orientation elements that follow a single point belong to it.
          while (np == 1 && i + 1 < src.size() && ((Elem)src.get(i + 1)).etype() == ETYPE_POINT
                 && ((Elem)src.get(i + 1)).info[2] == 0) {
            Elem o = (Elem)src.get(++i);
            one.add(new Elem(new int[]{1, 1, 0}, o.ords));
          }
          out.add(build(GTYPE_POINT, one, false));
        }
        continue;
      } else if (base == ETYPE_CURVE || base == ETYPE_COMPOUNDCURVE) {
        one.add(el);
        type = GTYPE_CURVE;
      } else if (et / 1000 != 2) {
        one.add(el);
        // Interior rings that follow belong to this polygon.
        while (i + 1 < src.size() && ((Elem)src.get(i + 1)).etype() / 1000 == 2)
          one.add(src.get(++i));
        type = GTYPE_POLYGON;
      } else {
        one.add(el);
        type = GTYPE_POLYGON;
      }
      out.add(build(type, one, false));
    }
    return (JGeometry[])out.toArray(new JGeometry[out.size()]);
  }

  /** Adds the points of the arc p1-p2-p3 after p1, at most tol away from the arc. */
  private void densifyArc(ArrayList out, double[] p1, double[] p2, double[] p3, double tol)
  {
    double[] c = circle(p1[0], p1[1], p2[0], p2[1], p3[0], p3[1]);
    if (c == null) {
      out.add(p2);
      out.add(p3);
      return;
    }
    double sweep = arcSweep(c, p1[0], p1[1], p2[0], p2[1], p3[0], p3[1]);
    double step = tol > 0 && tol < c[2] ? 2 * Math.acos(1 - tol / c[2]) : Math.PI / 2;
    int n = Math.max(2, (int)Math.ceil(Math.abs(sweep) / step));
    double a1 = Math.atan2(p1[1] - c[1], p1[0] - c[0]);
    for (int i = 1; i < n; i++) {
      double[] q = new double[dim];
      double a = a1 + sweep * i / n;
      q[0] = c[0] + c[2] * Math.cos(a);
      q[1] = c[1] + c[2] * Math.sin(a);
      for (int k = 2; k < dim; k++) // other ordinates (z, measure) change evenly along the arc
        q[k] = p1[k] + (p3[k] - p1[k]) * i / n;
      out.add(q);
    }
    out.add(p3);
  }

  private double[] pt(double[] ords, int j) { return Arrays.copyOfRange(ords, j, j + dim); }

  /** The vertices of a simple line or ring element with arcs and circles made straight. */
  private ArrayList straightPoints(double[] ords, int interp, double tol)
  {
    ArrayList out = new ArrayList();
    if (interp == 4 && ords.length >= 3 * dim) {
      double[] a = pt(ords, 0), b = pt(ords, dim), c = pt(ords, 2 * dim);
      double[] cc = circle(a[0], a[1], b[0], b[1], c[0], c[1]);
      out.add(a);
      if (cc != null) {
        // Round the circle: a to b to c and back to a through the point opposite b.
        double[] opp = a.clone();
        opp[0] = 2 * cc[0] - b[0];
        opp[1] = 2 * cc[1] - b[1];
        densifyArc(out, a, b, c, tol);
        densifyArc(out, c, opp, a, tol);
      }
    } else if (interp == 2) {
      out.add(pt(ords, 0));
      for (int j = 0; j + 3 * dim <= ords.length; j += 2 * dim)
        densifyArc(out, pt(ords, j), pt(ords, j + dim), pt(ords, j + 2 * dim), tol);
    } else {
      for (int j = 0; j + dim <= ords.length; j += dim)
        out.add(pt(ords, j));
    }
    return out;
  }

  private static double[] flat(ArrayList pts, int dim)
  {
    double[] r = new double[pts.size() * dim];
    for (int i = 0; i < pts.size(); i++)
      System.arraycopy((double[])pts.get(i), 0, r, i * dim, dim);
    return r;
  }

  /** An element with its arcs, circles and compounds made into straight segments (rectangles kept). */
  private Elem straighten(Elem el, double tol)
  {
    int et = el.etype(), base = et % 1000, in = el.info[2];
    if (base == ETYPE_POINT || in == 1 || in == 3)
      return el;
    ArrayList pts;
    if (base == ETYPE_COMPOUNDCURVE || base == ETYPE_COMPOUNDPOLYGON) {
      pts = new ArrayList();
      int nsub = el.info.length / 3 - 1;
      for (int k = 1; k <= nsub; k++) {
        int s = el.info[k * 3] - 1;
        int e = k < nsub ? el.info[k * 3 + 3] - 1 + dim : el.ords.length;
        ArrayList sub = straightPoints(Arrays.copyOfRange(el.ords, s, e), el.info[k * 3 + 2], tol);
        if (!pts.isEmpty()) sub.remove(0);
        pts.addAll(sub);
      }
    } else {
      pts = straightPoints(el.ords, in, tol);
    }
    int newType = base == ETYPE_COMPOUNDCURVE ? ETYPE_CURVE
                : base == ETYPE_COMPOUNDPOLYGON ? (et / 1000) * 1000 + ETYPE_POLYGON : et;
    return new Elem(new int[]{1, newType, 1}, flat(pts, dim));
  }

  /**
   * The geometry with its circular arcs and circles replaced by straight segments that stay
   * within the given distance of the arc; compound elements become simple ones.
   */
  public JGeometry densifyArcs(double arcTolerance)
  {
    ArrayList src = elems(), out = new ArrayList();
    for (int i = 0; i < src.size(); i++)
      out.add(straighten((Elem)src.get(i), arcTolerance));
    return out.isEmpty() ? (JGeometry)clone() : build(gtype, out, true);
  }

  /**
   * The geometry with its lines and rings simplified (Douglas-Peucker): vertices closer than the
   * threshold to the simplified line are dropped. Lines keep their end points and at least two
   * vertices, rings at least four; arcs are first made straight.
   */
  public JGeometry simplify(double threshold)
  {
    ArrayList src = elems(), out = new ArrayList();
    for (int i = 0; i < src.size(); i++) {
      Elem el = straighten((Elem)src.get(i), threshold);
      int base = el.etype() % 1000;
      if (base == ETYPE_POINT || el.info[2] == 3 || el.ords.length < 3 * dim) {
        out.add(el);
        continue;
      }
      int n = el.ords.length / dim;
      boolean[] keep = new boolean[n];
      keep[0] = keep[n - 1] = true;
      douglasPeucker(el.ords, 0, n - 1, threshold, keep);
      ArrayList pts = new ArrayList();
      for (int k = 0; k < n; k++)
        if (keep[k]) pts.add(pt(el.ords, k * dim));
      if (base == ETYPE_POLYGON && pts.size() < 4)
        pts = straightPoints(el.ords, 1, threshold); // too few left for a ring: keep it whole
      out.add(new Elem(el.info, flat(pts, dim)));
    }
    return out.isEmpty() ? (JGeometry)clone() : build(gtype, out, true);
  }

  private void douglasPeucker(double[] o, int a, int b, double tol, boolean[] keep)
  {
    if (b <= a + 1) return;
    double ax = o[a * dim], ay = o[a * dim + 1], bx = o[b * dim], by = o[b * dim + 1];
    double len = Math.hypot(bx - ax, by - ay), max = -1;
    int far = -1;
    for (int k = a + 1; k < b; k++) {
      double x = o[k * dim], y = o[k * dim + 1];
      double d = len == 0 ? Math.hypot(x - ax, y - ay)
               : Math.abs((bx - ax) * (ay - y) - (ax - x) * (by - ay)) / len;
      if (d > max) { max = d; far = k; }
    }
    if (max > tol) {
      keep[far] = true;
      douglasPeucker(o, a, far, tol, keep);
      douglasPeucker(o, far, b, tol, keep);
    }
  }

  /**
   * An affine transform of the geometry, each part applied when its flag is set, in this order:
   * translation by (tx, ty, tz); scaling by (sx, sy, sz) about the point scalePoint (the origin
   * when null); rotation by angle radians, counterclockwise, about the point rotatePoint (the
   * origin when null) in the x/y plane; shear (x += shxy*y + shxz*z, y += shyx*x + shyz*z,
   * z += shzx*x + shzy*y). Rotation about a 3D line (rotateLine, dir), reflection and projection
   * are not supported. Rectangles become plain polygons so that they can turn.
   */
  public JGeometry affineTransforms(boolean translate, double tx, double ty, double tz,
                                   boolean scale, JGeometry scalePoint, double sx, double sy, double sz,
                                   boolean rotate, JGeometry rotatePoint, JGeometry rotateLine,
                                   double angle, int dir,
                                   boolean shear, double shxy, double shyx, double shxz,
                                   double shzx, double shyz, double shzy,
                                   boolean reflect, JGeometry reflectLine, JGeometry reflectPlane,
                                   int reflectFlag, boolean project, JGeometry projectPoint,
                                   JGeometry projectLine) throws Exception
  {
    if (reflect || project || (rotate && rotateLine != null))
      throw new Exception("Reflection, projection and rotation about a line are not supported");
    // The matrix acts on (x, y, z, 1): rows give x', y', z'.
    double[][] m = {{1, 0, 0, 0}, {0, 1, 0, 0}, {0, 0, 1, 0}};
    if (translate)
      m = mul(new double[][]{{1, 0, 0, tx}, {0, 1, 0, ty}, {0, 0, 1, tz}}, m);
    if (scale) {
      double[] c = scalePoint == null ? new double[3] : Arrays.copyOf(scalePoint.getPoint(), 3);
      m = mul(new double[][]{{sx, 0, 0, c[0] - sx * c[0]}, {0, sy, 0, c[1] - sy * c[1]},
                             {0, 0, sz, c[2] - sz * c[2]}}, m);
    }
    if (rotate) {
      double[] c = rotatePoint == null ? new double[2] : rotatePoint.getPoint();
      double cs = Math.cos(angle), sn = Math.sin(angle);
      m = mul(new double[][]{{cs, -sn, 0, c[0] - cs * c[0] + sn * c[1]},
                             {sn, cs, 0, c[1] - sn * c[0] - cs * c[1]}, {0, 0, 1, 0}}, m);
    }
    if (shear)
      m = mul(new double[][]{{1, shxy, shxz, 0}, {shyx, 1, shyz, 0}, {shzx, shzy, 1, 0}}, m);

    JGeometry g = (JGeometry)clone();
    if (g.elemInfo != null)
      for (int i = 0; i + 2 < g.elemInfo.length; i += 3)
        if (g.elemInfo[i + 2] == 3 && g.elemInfo[i + 1] % 1000 == ETYPE_POLYGON) {
          ArrayList src = elems(), out = new ArrayList();
          for (int k = 0; k < src.size(); k++) {
            Elem el = (Elem)src.get(k);
            if (el.info[2] == 3 && el.etype() % 1000 == ETYPE_POLYGON) {
              ArrayList pts = new ArrayList();
              double[] a = pt(el.ords, 0), b = pt(el.ords, dim);
              double[][] corners = {a, {b[0], a[1]}, b, {a[0], b[1]}, a};
              for (int q = 0; q < corners.length; q++) {
                double[] v = a.clone();
                v[0] = corners[q][0];
                v[1] = corners[q][1];
                pts.add(v);
              }
              // An interior rectangle runs clockwise.
              if (el.etype() / 1000 == 2) java.util.Collections.reverse(pts);
              el = new Elem(new int[]{1, el.etype(), 1}, flat(pts, dim));
            }
            out.add(el);
          }
          g = build(gtype, out, true);
          break;
        }
    if (g.ordinates != null)
      for (int j = 0; j + dim <= g.ordinates.length; j += dim)
        transform(m, g.ordinates, j);
    if (g.point != null)
      transform(m, g.point, 0);
    return g;
  }

  private void transform(double[][] m, double[] o, int j)
  {
    boolean has3 = dim > 2 && linfo != 3 && j + 2 < o.length;
    double x = o[j], y = o[j + 1], z = has3 ? o[j + 2] : 0;
    o[j] = m[0][0] * x + m[0][1] * y + m[0][2] * z + m[0][3];
    o[j + 1] = m[1][0] * x + m[1][1] * y + m[1][2] * z + m[1][3];
    if (has3)
      o[j + 2] = m[2][0] * x + m[2][1] * y + m[2][2] * z + m[2][3];
  }

  private static double[][] mul(double[][] a, double[][] b)
  {
    double[][] r = new double[3][4];
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 4; j++)
        r[i][j] = a[i][0] * b[0][j] + a[i][1] * b[1][j] + a[i][2] * b[2][j] + (j == 3 ? a[i][3] : 0);
    return r;
  }

  // ---------------------------------------------------------------- database value

  /**
   * Reads an SDO_GEOMETRY value: SDO_GTYPE, SDO_SRID, SDO_POINT (X, Y, Z), SDO_ELEM_INFO and
   * SDO_ORDINATES. A null SRID reads as 0. Null for a null value.
   */
  public static JGeometry load(STRUCT st) throws SQLException
  {
    if (st == null)
      return null;
    Datum[] a = st.getOracleAttributes();
    if (a.length < 5 || a[0] == null)
      throw new SQLException("Not an SDO_GEOMETRY value: " + st.getSQLTypeName());
    int gtype = a[0].intValue();
    int srid = a[1] == null ? 0 : a[1].intValue();
    int[] info = a[3] == null ? null : ((ARRAY)a[3]).getIntArray();
    double[] ords = a[4] == null ? null : ((ARRAY)a[4]).getDoubleArray();
    JGeometry g = new JGeometry(gtype, srid, info, ords);
    if (a[2] != null) {
      Datum[] p = ((STRUCT)a[2]).getOracleAttributes();
      if (p[0] != null && p[1] != null)
        g.point = p.length > 2 && p[2] != null && g.dim > 2
                ? new double[]{p[0].doubleValue(), p[1].doubleValue(), p[2].doubleValue()}
                : new double[]{p[0].doubleValue(), p[1].doubleValue()};
    }
    return g;
  }

  /** Makes the SDO_GEOMETRY value of a geometry on the connection, describing the types there. */
  public static STRUCT store(JGeometry geom, Connection conn) throws SQLException
  {
    return store(geom, conn, new Object[]{
        StructDescriptor.createDescriptor("MDSYS.SDO_GEOMETRY", conn),
        StructDescriptor.createDescriptor("MDSYS.SDO_POINT_TYPE", conn),
        ArrayDescriptor.createDescriptor("MDSYS.SDO_ELEM_INFO_ARRAY", conn),
        ArrayDescriptor.createDescriptor("MDSYS.SDO_ORDINATE_ARRAY", conn)});
  }

  /**
   * Makes the SDO_GEOMETRY value of a geometry with the given descriptors: those of
   * SDO_GEOMETRY, SDO_POINT_TYPE, SDO_ELEM_INFO_ARRAY and SDO_ORDINATE_ARRAY, in that order. An
   * SRID of 0 is stored as null. Null for a null geometry.
   */
  public static STRUCT store(JGeometry geom, Connection conn, Object[] descriptors)
      throws SQLException
  {
    if (geom == null)
      return null;
    STRUCT pt = null;
    if (geom.point != null)
      pt = new STRUCT((StructDescriptor)descriptors[1], conn, new Object[]{
          new NUMBER(geom.point[0]), new NUMBER(geom.point[1]),
          geom.point.length > 2 && !Double.isNaN(geom.point[2]) ? new NUMBER(geom.point[2]) : null});
    ARRAY info = geom.elemInfo == null ? null
               : new ARRAY((ArrayDescriptor)descriptors[2], conn, geom.elemInfo);
    ARRAY ords = geom.ordinates == null ? null
               : new ARRAY((ArrayDescriptor)descriptors[3], conn, geom.ordinates);
    return new STRUCT((StructDescriptor)descriptors[0], conn, new Object[]{
        new NUMBER(geom.getFullType()), geom.srid == 0 ? null : new NUMBER(geom.srid), pt, info, ords});
  }

  /**
   * Reads a geometry from the bytes written by store(JGeometry): full SDO_GTYPE, SRID, a flag
   * and x, y, z for the SDO_POINT, then the element info and ordinates, each with its length
   * (-1 for none); all big-endian.
   */
  public static JGeometry load(byte[] image) throws IOException
  {
    if (image == null)
      return null;
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(image));
    int gt = in.readInt(), srid = in.readInt();
    double[] pt = null;
    if (in.readBoolean())
      pt = new double[]{in.readDouble(), in.readDouble(), in.readDouble()};
    int n = in.readInt();
    int[] info = n < 0 ? null : new int[n];
    for (int i = 0; i < n; i++) info[i] = in.readInt();
    n = in.readInt();
    double[] ords = n < 0 ? null : new double[n];
    for (int i = 0; i < n; i++) ords[i] = in.readDouble();
    JGeometry g = new JGeometry(gt, srid, info, ords);
    if (pt != null)
      g.point = Double.isNaN(pt[2]) ? new double[]{pt[0], pt[1]} : pt;
    return g;
  }

  /** Writes a geometry as the bytes load(byte[]) reads. */
  public static byte[] store(JGeometry geom) throws IOException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bos);
    out.writeInt(geom.getFullType());
    out.writeInt(geom.srid);
    out.writeBoolean(geom.point != null);
    if (geom.point != null) {
      out.writeDouble(geom.point[0]);
      out.writeDouble(geom.point[1]);
      out.writeDouble(geom.point.length > 2 ? geom.point[2] : Double.NaN);
    }
    out.writeInt(geom.elemInfo == null ? -1 : geom.elemInfo.length);
    if (geom.elemInfo != null)
      for (int i = 0; i < geom.elemInfo.length; i++) out.writeInt(geom.elemInfo[i]);
    out.writeInt(geom.ordinates == null ? -1 : geom.ordinates.length);
    if (geom.ordinates != null)
      for (int i = 0; i < geom.ordinates.length; i++) out.writeDouble(geom.ordinates[i]);
    out.flush();
    return bos.toByteArray();
  }

  // ---------------------------------------------------------------- object

  public Object clone()
  {
    try {
      JGeometry g = (JGeometry)super.clone();
      g.point = point == null ? null : point.clone();
      g.elemInfo = elemInfo == null ? null : elemInfo.clone();
      g.ordinates = ordinates == null ? null : ordinates.clone();
      return g;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof JGeometry)) return false;
    JGeometry g = (JGeometry)o;
    return g.getFullType() == getFullType() && g.srid == srid && Arrays.equals(g.point, point)
        && Arrays.equals(g.elemInfo, elemInfo) && Arrays.equals(g.ordinates, ordinates);
  }

  public int hashCode()
  {
    return 31 * (31 * getFullType() + srid) + Arrays.hashCode(ordinates);
  }

  public String toString()
  {
    return "JGeometry (gtype=" + getFullType() + ", srid=" + srid + ", point=("
        + (point == null ? "null" : Arrays.toString(point)) + "), elemInfo="
        + Arrays.toString(elemInfo) + ", ordinates=" + Arrays.toString(ordinates) + ")";
  }
}
