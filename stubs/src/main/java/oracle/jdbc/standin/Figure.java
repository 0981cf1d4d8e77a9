/*
 * Part of the stand-in for an Oracle database: a geometry as SDO_RELATE and SDO_WITHIN_DISTANCE
 * see it, on java.awt.geom: the Area of its rings (from JGeometry.createShape), its edges (line
 * segments and ring sides) and its points (of a point geometry, else its vertices).
 */
package oracle.jdbc.standin;

import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import oracle.spatial.geometry.JGeometry;

final class Figure
{
  private static final double EPS = 1e-9;

  private final Area area;
  private final List<Line2D> edges = new ArrayList<Line2D>();
  private final List<Point2D> points = new ArrayList<Point2D>();
  /** Points that sample the whole figure: its points and the middles of its edges. */
  private final List<Point2D> samples = new ArrayList<Point2D>();

  private Figure(JGeometry g)
  {
    java.awt.Shape s = g.createShape();
    int t = g.getType();
    area = s != null && (t == JGeometry.GTYPE_POLYGON || t == JGeometry.GTYPE_MULTIPOLYGON) ? new Area(s) : new Area();
    if (s == null) {
      double[] p = g.getPoint(), o = g.getOrdinatesArray();
      int d = g.getDimensions();
      if (p != null)
        points.add(new Point2D.Double(p[0], p[1]));
      for (int i = 0; o != null && i + 1 < o.length; i += d)
        points.add(new Point2D.Double(o[i], o[i + 1]));
    }
    else {
      double[] c = new double[6];
      Point2D start = null, last = null;
      for (PathIterator it = s.getPathIterator(null, 1e-6); !it.isDone(); it.next()) {
        int k = it.currentSegment(c);
        Point2D p = k == PathIterator.SEG_CLOSE ? start : new Point2D.Double(c[0], c[1]);
        if (k == PathIterator.SEG_MOVETO)
          start = p;
        else if (!p.equals(last))
          edges.add(new Line2D.Double(last, p));
        if (k != PathIterator.SEG_CLOSE)
          points.add(p);
        last = p;
      }
    }
    samples.addAll(points);
    for (Line2D e : edges)
      samples.add(new Point2D.Double((e.getX1() + e.getX2()) / 2, (e.getY1() + e.getY2()) / 2));
  }

  /** The figure of a geometry, null for null. */
  static Figure of(JGeometry g)
  {
    return g == null ? null : new Figure(g);
  }

  private boolean onEdge(Point2D p)
  {
    for (Line2D e : edges)
      if (e.ptSegDist(p) <= EPS)
        return true;
    return false;
  }

  private boolean isPoint(Point2D p)
  {
    for (Point2D q : points)
      if (edges.isEmpty() && q.distance(p) <= EPS)
        return true;
    return false;
  }

  private boolean interior(Point2D p)
  {
    return area.contains(p) && !onEdge(p);
  }

  private boolean covers(Point2D p)
  {
    return area.contains(p) || onEdge(p) || isPoint(p);
  }

  /** Whether edges or points of the two meet (boundaries touching or crossing). */
  private boolean contact(Figure b)
  {
    for (Line2D e : edges)
      for (Line2D f : b.edges)
        if (e.intersectsLine(f))
          return true;
    for (Point2D p : points)
      if (b.onEdge(p) || b.isPoint(p))
        return true;
    for (Point2D p : b.points)
      if (onEdge(p))
        return true;
    return false;
  }

  private boolean interact(Figure b)
  {
    if (contact(b) || interiorsMeet(b))
      return true;
    for (Point2D p : points)
      if (b.area.contains(p))
        return true;
    for (Point2D p : b.points)
      if (area.contains(p))
        return true;
    return false;
  }

  private boolean interiorsMeet(Figure b)
  {
    if (!area.isEmpty() && !b.area.isEmpty()) {
      Area a = new Area(area);
      a.intersect(b.area);
      return !a.isEmpty();
    }
    Figure withArea = area.isEmpty() ? b : this, other = area.isEmpty() ? this : b;
    if (!withArea.area.isEmpty()) {
      for (Point2D p : other.samples)
        if (withArea.interior(p))
          return true;
      return false;
    }
    return contact(b);
  }

  /** Whether this figure lies within the closure of b. */
  private boolean coveredBy(Figure b)
  {
    if (!area.isEmpty()) {
      Area a = new Area(area);
      a.subtract(b.area);
      return a.isEmpty();
    }
    for (Point2D p : samples)
      if (!b.covers(p))
        return false;
    return true;
  }

  /** Whether this figure stands to b as the SDO_RELATE mask says. */
  boolean relate(Figure b, String mask) throws java.sql.SQLException
  {
    if (mask.equals("ANYINTERACT"))
      return interact(b);
    if (mask.equals("DISJOINT"))
      return !interact(b);
    if (mask.equals("TOUCH"))
      return interact(b) && !interiorsMeet(b);
    boolean in = coveredBy(b), out = b.coveredBy(this), equal = in && out;
    if (mask.equals("EQUAL"))
      return equal;
    if (mask.equals("INSIDE"))
      return in && !equal && !contact(b);
    if (mask.equals("COVEREDBY"))
      return in && !equal && contact(b);
    if (mask.equals("CONTAINS"))
      return out && !equal && !contact(b);
    if (mask.equals("COVERS"))
      return out && !equal && contact(b);
    if (mask.equals("OVERLAPBDYINTERSECT"))
      return interiorsMeet(b) && !in && !out && contact(b);
    if (mask.equals("OVERLAPBDYDISJOINT"))
      return interiorsMeet(b) && !in && !out && !contact(b);
    if (mask.equals("ON"))
      return area.isEmpty() && !b.area.isEmpty() && allOnEdges(b);
    throw new java.sql.SQLException("SDO_RELATE: unknown mask " + mask);
  }

  private boolean allOnEdges(Figure b)
  {
    for (Point2D p : samples)
      if (!b.onEdge(p))
        return false;
    return true;
  }

  /**
   * The least distance between the two figures, 0 when they interact: in the units of the
   * coordinates, or with a radius above 0 on the sphere of that radius, the coordinates being
   * degrees of longitude and latitude and the edges great-circle arcs.
   */
  double distance(Figure b, double radius)
  {
    if (interact(b))
      return 0;
    double d = Double.POSITIVE_INFINITY;
    for (Point2D p : points) {
      for (Line2D e : b.edges)
        d = Math.min(d, distance(e, p, radius));
      for (Point2D q : b.points)
        d = Math.min(d, radius > 0 ? radius * angle(unit(p), unit(q)) : p.distance(q));
    }
    for (Point2D q : b.points)
      for (Line2D e : edges)
        d = Math.min(d, distance(e, q, radius));
    return d;
  }

  private static double distance(Line2D e, Point2D p, double radius)
  {
    if (radius <= 0)
      return e.ptSegDist(p);
    double[] a = unit(e.getP1()), b = unit(e.getP2()), q = unit(p), n = cross(a, b);
    // q is beside the arc when its foot on the great circle lies between a and b
    if (dot(cross(a, q), n) > 0 && dot(cross(q, b), n) > 0)
      return radius * Math.asin(Math.min(1, Math.abs(dot(q, n)) / Math.sqrt(dot(n, n))));
    return radius * Math.min(angle(q, a), angle(q, b));
  }

  /** The unit vector of a point of longitude x and latitude y in degrees. */
  private static double[] unit(Point2D p)
  {
    double lon = Math.toRadians(p.getX()), lat = Math.toRadians(p.getY());
    return new double[]{Math.cos(lat) * Math.cos(lon), Math.cos(lat) * Math.sin(lon), Math.sin(lat)};
  }

  private static double[] cross(double[] u, double[] v)
  {
    return new double[]{u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0]};
  }

  private static double dot(double[] u, double[] v)
  {
    return u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
  }

  /** The angle between two unit vectors, in radians. */
  private static double angle(double[] u, double[] v)
  {
    double[] c = cross(u, v);
    return Math.atan2(Math.sqrt(dot(c, c)), dot(u, v));
  }
}
