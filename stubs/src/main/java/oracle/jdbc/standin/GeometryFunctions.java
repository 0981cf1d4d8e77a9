/*
 * Stand-in for the database's server-side geometry functions (the SDO_GEOM and SDO_UTIL packages)
 * that the map server calls: SDO_UNION, SDO_INTERSECTION, SDO_DIFFERENCE, SDO_XOR, SDO_BUFFER,
 * VALIDATE_GEOMETRY_WITH_CONTEXT, RECTIFY_GEOMETRY and REMOVE_DUPLICATE_VERTICES, as Java
 * functions behind CREATE ALIAS (raster-edit-geom.sql). They work in two dimensions on the
 * geometries given: the set operations on java.awt.geom.Area made from JGeometry.createShape, so
 * they take area geometries (polygons, rectangles, circles; arcs come back as short segments) and
 * answer polygons, outer rings counterclockwise and holes clockwise, or NULL when the result is
 * empty; a buffer takes any geometry. Validation reports the first fault found as the database's
 * error number with its place: 13343 (a polygon ring of fewer than four points), 13348 (a ring
 * not closed), 13356 (repeated adjacent points), 13349 (a ring crossing itself) or 13367 (an
 * outer ring clockwise or a hole counterclockwise); else TRUE.
 */
package oracle.jdbc.standin;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

public class GeometryFunctions
{
  public static STRUCT union(STRUCT a, STRUCT b, double tol) throws SQLException
  {
    return setOp(a, b, tol, 0);
  }

  public static STRUCT intersection(STRUCT a, STRUCT b, double tol) throws SQLException
  {
    return setOp(a, b, tol, 1);
  }

  public static STRUCT difference(STRUCT a, STRUCT b, double tol) throws SQLException
  {
    return setOp(a, b, tol, 2);
  }

  public static STRUCT xor(STRUCT a, STRUCT b, double tol) throws SQLException
  {
    return setOp(a, b, tol, 3);
  }

  private static STRUCT setOp(STRUCT a, STRUCT b, double tol, int op) throws SQLException
  {
    JGeometry ga = JGeometry.load(a), gb = JGeometry.load(b);
    if (ga == null || gb == null)
      return null;
    Area r = area(ga);
    Area o = area(gb);
    if (op == 0)
      r.add(o);
    else if (op == 1)
      r.intersect(o);
    else if (op == 2)
      r.subtract(o);
    else
      r.exclusiveOr(o);
    return store(polygon(r, tol, ga.getSRID()));
  }

  /** The area inside the geometry's rings. */
  private static Area area(JGeometry g) throws SQLException
  {
    int t = g.getType();
    if (t != JGeometry.GTYPE_POLYGON && t != JGeometry.GTYPE_MULTIPOLYGON)
      throw new SQLException("Only area geometries are handled by this stand-in, not gtype " + t);
    return new Area(g.createShape());
  }

  /**
   * The geometry widened by dist on every side (narrowed for a negative dist, polygons only);
   * round ends and joins.
   */
  public static STRUCT buffer(STRUCT geom, double dist, double tol) throws SQLException
  {
    JGeometry g = JGeometry.load(geom);
    if (g == null)
      return null;
    Area r = new Area();
    Shape s = g.createShape();
    if (s == null)
    {
      double[] o = g.isPoint() && g.getPoint() != null ? g.getPoint() : g.getOrdinatesArray();
      for (int i = 0; o != null && dist > 0 && i + 1 < o.length; i += g.getDimensions())
        r.add(new Area(new Ellipse2D.Double(o[i] - dist, o[i + 1] - dist, 2 * dist, 2 * dist)));
    }
    else
    {
      int t = g.getType();
      boolean areal = t == JGeometry.GTYPE_POLYGON || t == JGeometry.GTYPE_MULTIPOLYGON;
      if (areal)
        r.add(new Area(s));
      Area edge = new Area(new BasicStroke((float)(2 * Math.abs(dist)), BasicStroke.CAP_ROUND,
                                           BasicStroke.JOIN_ROUND).createStrokedShape(s));
      if (dist < 0 && areal)
        r.subtract(edge);
      else if (dist > 0)
        r.add(edge);
    }
    return store(polygon(r, tol, g.getSRID()));
  }

  /** The rings of an area as a polygon or multipolygon; null when it has none. */
  private static JGeometry polygon(Area a, double tol, int srid)
  {
    ArrayList rings = new ArrayList();
    ArrayList ring = null;
    double[] c = new double[6];
    for (PathIterator it = a.getPathIterator(null, Math.max(tol, 1e-9)); !it.isDone(); it.next())
    {
      int seg = it.currentSegment(c);
      if (seg == PathIterator.SEG_MOVETO)
        rings.add(ring = new ArrayList());
      if (seg == PathIterator.SEG_CLOSE)
        continue;
      double[] p = {c[0], c[1]};
      if (ring.isEmpty() || dist((double[])ring.get(ring.size() - 1), p) > tol)
        ring.add(p);
    }
    // the area's boundaries keep its inside on one side: outer rings turn one way, holes the other
    ArrayList outers = new ArrayList(), holes = new ArrayList();
    double biggest = 0, sign = 1;
    for (int i = 0; i < rings.size(); i++)
    {
      ArrayList r = (ArrayList)rings.get(i);
      while (r.size() > 1 && dist((double[])r.get(0), (double[])r.get(r.size() - 1)) <= tol)
        r.remove(r.size() - 1);
      double s = signedArea(r);
      if (r.size() < 3 || Math.abs(s) <= tol * tol)
        continue;
      if (Math.abs(s) > biggest)
      {
        biggest = Math.abs(s);
        sign = Math.signum(s);
      }
    }
    for (int i = 0; i < rings.size(); i++)
    {
      ArrayList r = (ArrayList)rings.get(i);
      double s = signedArea(r);
      if (r.size() < 3 || Math.abs(s) <= tol * tol)
        continue;
      (Math.signum(s) == sign ? outers : holes).add(r);
    }
    if (outers.isEmpty())
      return null;
    ArrayList[] holesOf = new ArrayList[outers.size()];
    for (int i = 0; i < outers.size(); i++)
      holesOf[i] = new ArrayList();
    for (int h = 0; h < holes.size(); h++)
    {
      ArrayList hole = (ArrayList)holes.get(h);
      int best = -1;
      for (int i = 0; i < outers.size(); i++)
      {
        ArrayList o = (ArrayList)outers.get(i);
        if (inside(o, hole) && (best < 0
            || Math.abs(signedArea(o)) < Math.abs(signedArea((ArrayList)outers.get(best)))))
          best = i;
      }
      holesOf[best < 0 ? 0 : best].add(hole);
    }
    ArrayList info = new ArrayList(), ords = new ArrayList();
    for (int i = 0; i < outers.size(); i++)
    {
      addRing(info, ords, (ArrayList)outers.get(i), 1003, true);
      for (int h = 0; h < holesOf[i].size(); h++)
        addRing(info, ords, (ArrayList)holesOf[i].get(h), 2003, false);
    }
    int[] ei = new int[info.size()];
    for (int i = 0; i < ei.length; i++)
      ei[i] = ((Integer)info.get(i)).intValue();
    double[] od = new double[ords.size()];
    for (int i = 0; i < od.length; i++)
      od[i] = ((Double)ords.get(i)).doubleValue();
    return new JGeometry(outers.size() == 1 ? 2003 : 2007, srid, ei, od);
  }

  private static void addRing(ArrayList info, ArrayList ords, ArrayList ring, int etype,
                              boolean ccw)
  {
    info.add(Integer.valueOf(ords.size() + 1));
    info.add(Integer.valueOf(etype));
    info.add(Integer.valueOf(1));
    boolean reverse = (signedArea(ring) > 0) != ccw;
    for (int k = 0; k <= ring.size(); k++)
    {
      int j = reverse ? (ring.size() - k) % ring.size() : k % ring.size();
      double[] p = (double[])ring.get(j);
      ords.add(Double.valueOf(p[0]));
      ords.add(Double.valueOf(p[1]));
    }
  }

  /** Whether a point of the inner ring lies inside the outer ring. */
  private static boolean inside(ArrayList outer, ArrayList inner)
  {
    Path2D.Double path = new Path2D.Double();
    for (int i = 0; i < outer.size(); i++)
    {
      double[] p = (double[])outer.get(i);
      if (i == 0)
        path.moveTo(p[0], p[1]);
      else
        path.lineTo(p[0], p[1]);
    }
    path.closePath();
    for (int i = 0; i < inner.size(); i++)
    {
      double[] p = (double[])inner.get(i);
      if (path.contains(p[0], p[1]))
        return true;
    }
    return false;
  }

  /** The signed area of a ring of points (positive counterclockwise). */
  private static double signedArea(ArrayList ring)
  {
    double s = 0;
    for (int i = 0, n = ring.size(); i < n; i++)
    {
      double[] p = (double[])ring.get(i), q = (double[])ring.get((i + 1) % n);
      s += p[0] * q[1] - q[0] * p[1];
    }
    return s / 2;
  }

  private static double dist(double[] p, double[] q)
  {
    return Math.hypot(p[0] - q[0], p[1] - q[1]);
  }

  private static STRUCT store(JGeometry g) throws SQLException
  {
    return g == null ? null : JGeometry.store(g, null);
  }

  /** TRUE, or the error number and place of the first fault found. */
  public static String validateGeometryWithContext(STRUCT geom, double tol) throws SQLException
  {
    JGeometry g = JGeometry.load(geom);
    if (g == null)
      return null;
    int[] info = g.getElemInfo();
    double[] o = g.getOrdinatesArray();
    int dim = g.getDimensions();
    for (int e = 0; info != null && e + 2 < info.length; e += 3)
    {
      int etype = info[e + 1], interp = info[e + 2];
      if (interp != 1 || (etype != 2 && etype % 1000 != 3))
        continue;
      String where = "[Element <" + (e / 3 + 1) + ">]";
      double[][] p = points(o, info, e, dim);
      for (int i = 1; i < p.length; i++)
        if (dist(p[i - 1], p[i]) <= tol)
          return "13356 " + where + " [Coordinate <" + (i + 1) + ">]";
      if (etype == 2)
        continue;
      if (p.length < 4)
        return "13343 " + where;
      if (dist(p[0], p[p.length - 1]) > tol)
        return "13348 " + where;
      for (int i = 0; i + 1 < p.length; i++)
        for (int j = i + 2; j + 1 < p.length; j++)
          if (!(i == 0 && j == p.length - 2)
              && Line2D.linesIntersect(p[i][0], p[i][1], p[i + 1][0], p[i + 1][1],
                                       p[j][0], p[j][1], p[j + 1][0], p[j + 1][1]))
            return "13349 " + where + " [Edge <" + (i + 1) + ">] [Edge <" + (j + 1) + ">]";
      ArrayList ring = new ArrayList();
      for (int i = 0; i + 1 < p.length; i++)
        ring.add(p[i]);
      if ((signedArea(ring) > 0) != (etype == 1003))
        return "13367 " + where;
    }
    return "TRUE";
  }

  /** The vertices (x, y) of the element at info[e..e+2]. */
  private static double[][] points(double[] o, int[] info, int e, int dim)
  {
    int from = info[e] - 1, to = e + 3 < info.length ? info[e + 3] - 1 : o.length;
    double[][] p = new double[(to - from) / dim][];
    for (int i = 0; i < p.length; i++)
      p[i] = new double[] {o[from + i * dim], o[from + i * dim + 1]};
    return p;
  }

  /** The geometry with adjacent vertices closer than the tolerance made one. */
  public static STRUCT removeDuplicateVertices(STRUCT geom, double tol) throws SQLException
  {
    JGeometry g = JGeometry.load(geom);
    if (g == null || g.getElemInfo() == null)
      return geom;
    int[] info = g.getElemInfo().clone();
    double[] o = g.getOrdinatesArray();
    int dim = g.getDimensions();
    ArrayList out = new ArrayList();
    for (int e = 0; e + 2 < info.length; e += 3)
    {
      int from = info[e] - 1, to = e + 3 < info.length ? info[e + 3] - 1 : o.length;
      boolean simple = info[e + 2] == 1 && (info[e + 1] == 2 || info[e + 1] % 1000 == 3);
      info[e] = out.size() + 1;
      for (int j = from; j < to; j += dim)
      {
        int n = out.size();
        if (simple && j > from && Math.hypot(o[j] - ((Double)out.get(n - dim)).doubleValue(),
                                             o[j + 1] - ((Double)out.get(n - dim + 1)).doubleValue()) <= tol)
          continue;
        for (int k = 0; k < dim; k++)
          out.add(Double.valueOf(o[j + k]));
      }
    }
    double[] od = new double[out.size()];
    for (int i = 0; i < od.length; i++)
      od[i] = ((Double)out.get(i)).doubleValue();
    return JGeometry.store(new JGeometry(g.getDimensions() * 1000 + g.getLRMDimension() * 100
                                         + g.getType(), g.getSRID(), info, od), null);
  }

  /**
   * The geometry made valid: repeated vertices removed, and a polygon's rings rebuilt from the
   * area they enclose (no self-crossing, outer rings counterclockwise, holes clockwise).
   */
  public static STRUCT rectifyGeometry(STRUCT geom, double tol) throws SQLException
  {
    STRUCT s = removeDuplicateVertices(geom, tol);
    JGeometry g = JGeometry.load(s);
    if (g == null)
      return null;
    int t = g.getType();
    if (t != JGeometry.GTYPE_POLYGON && t != JGeometry.GTYPE_MULTIPOLYGON)
      return s;
    return store(polygon(new Area(g.createShape()), tol, g.getSRID()));
  }
}
