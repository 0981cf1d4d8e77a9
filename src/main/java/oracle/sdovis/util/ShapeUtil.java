package oracle.sdovis.util;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Geometry helpers on Java2D shapes in device space: line intersection with a window, path
 * length, end points, closed subpaths, clipping a line string to a rectangle and projecting a
 * point onto a line.
 */
public class ShapeUtil
{
  /** Flatness used when curves of a path are walked as segments. */
  private static final double FLATNESS = 0.5;

  /**
   * True when some segment of the path (taken as a line, not as a filled area) touches the
   * rectangle.
   */
  public static boolean intersects(Shape path, Rectangle2D rect)
  {
    double[] c = new double[6];
    double mx = 0, my = 0, lx = 0, ly = 0;
    for (PathIterator pi = path.getPathIterator(null, FLATNESS); !pi.isDone(); pi.next())
    {
      switch (pi.currentSegment(c))
      {
        case PathIterator.SEG_MOVETO:
          mx = lx = c[0];
          my = ly = c[1];
          if (rect.contains(lx, ly))
            return true;
          break;
        case PathIterator.SEG_LINETO:
          if (rect.intersectsLine(lx, ly, c[0], c[1]))
            return true;
          lx = c[0];
          ly = c[1];
          break;
        case PathIterator.SEG_CLOSE:
          if (rect.intersectsLine(lx, ly, mx, my))
            return true;
          lx = mx;
          ly = my;
          break;
      }
    }
    return false;
  }

  /**
   * The first and the last point of the shape as {startX, startY, endX, endY}; null for a shape
   * without points.
   */
  public static double[] getEndPoints(Shape shape)
  {
    double[] c = new double[6];
    double[] r = null;
    for (PathIterator pi = shape.getPathIterator(null, FLATNESS); !pi.isDone(); pi.next())
    {
      int type = pi.currentSegment(c);
      if (type == PathIterator.SEG_CLOSE)
      {
        if (r != null)
        {
          r[2] = r[4];
          r[3] = r[5];
        }
        continue;
      }
      if (r == null)
        r = new double[] {c[0], c[1], c[0], c[1], c[0], c[1]};
      if (type == PathIterator.SEG_MOVETO)
      {
        r[4] = c[0];
        r[5] = c[1];
      }
      r[2] = c[0];
      r[3] = c[1];
    }
    return r == null ? null : new double[] {r[0], r[1], r[2], r[3]};
  }

  /**
   * Projects the point (x, y) onto the line through (sx, sy) and (ex, ey) and stores the foot
   * point in result. A zero-length line projects every point onto its start.
   */
  public static void projection(double x, double y, double sx, double sy, double ex, double ey,
                                Point2D result)
  {
    double dx = ex - sx;
    double dy = ey - sy;
    double len2 = dx * dx + dy * dy;
    if (len2 == 0)
    {
      result.setLocation(sx, sy);
      return;
    }
    double t = ((x - sx) * dx + (y - sy) * dy) / len2;
    result.setLocation(sx + t * dx, sy + t * dy);
  }

  /** The number of closed subpaths (SEG_CLOSE segments) of the shape. */
  public static int numCloseSegments(Shape shape)
  {
    int n = 0;
    double[] c = new double[6];
    for (PathIterator pi = shape.getPathIterator(null); !pi.isDone(); pi.next())
    {
      if (pi.currentSegment(c) == PathIterator.SEG_CLOSE)
        n++;
    }
    return n;
  }

  /** The total length of the segments of the shape, its curves flattened. */
  public static double lengthOf(Shape shape)
  {
    double len = 0;
    double[] c = new double[6];
    double mx = 0, my = 0, lx = 0, ly = 0;
    for (PathIterator pi = shape.getPathIterator(null, FLATNESS); !pi.isDone(); pi.next())
    {
      switch (pi.currentSegment(c))
      {
        case PathIterator.SEG_MOVETO:
          mx = lx = c[0];
          my = ly = c[1];
          break;
        case PathIterator.SEG_LINETO:
          len += Point2D.distance(lx, ly, c[0], c[1]);
          lx = c[0];
          ly = c[1];
          break;
        case PathIterator.SEG_CLOSE:
          len += Point2D.distance(lx, ly, mx, my);
          lx = mx;
          ly = my;
          break;
      }
    }
    return len;
  }

  /**
   * Clips the line string to the window: the parts inside it, each run of connected segments one
   * subpath. Null when no part lies inside.
   */
  public static Shape clipLineString(Rectangle2D window, Shape shape)
  {
    GeneralPath out = null;
    double[] c = new double[6];
    double[] seg = new double[4];
    double mx = 0, my = 0, lx = 0, ly = 0;
    boolean open = false; // whether the output subpath ends at (lx, ly)
    for (PathIterator pi = shape.getPathIterator(null, FLATNESS); !pi.isDone(); pi.next())
    {
      int type = pi.currentSegment(c);
      if (type == PathIterator.SEG_MOVETO)
      {
        mx = lx = c[0];
        my = ly = c[1];
        open = false;
        continue;
      }
      double x = type == PathIterator.SEG_CLOSE ? mx : c[0];
      double y = type == PathIterator.SEG_CLOSE ? my : c[1];
      seg[0] = lx; seg[1] = ly; seg[2] = x; seg[3] = y;
      if (clipSegment(window, seg))
      {
        if (out == null)
          out = new GeneralPath();
        if (!open || seg[0] != lx || seg[1] != ly)
          out.moveTo((float)seg[0], (float)seg[1]);
        out.lineTo((float)seg[2], (float)seg[3]);
        open = seg[2] == x && seg[3] == y;
      }
      else
        open = false;
      lx = x;
      ly = y;
    }
    return out;
  }

  /** Liang-Barsky clipping of the segment {x0, y0, x1, y1} in place; false when it lies outside. */
  private static boolean clipSegment(Rectangle2D r, double[] s)
  {
    double dx = s[2] - s[0];
    double dy = s[3] - s[1];
    double[] p = {-dx, dx, -dy, dy};
    double[] q = {s[0] - r.getMinX(), r.getMaxX() - s[0], s[1] - r.getMinY(), r.getMaxY() - s[1]};
    double t0 = 0, t1 = 1;
    for (int i = 0; i < 4; i++)
    {
      if (p[i] == 0)
      {
        if (q[i] < 0)
          return false;
      }
      else
      {
        double t = q[i] / p[i];
        if (p[i] < 0)
        {
          if (t > t1) return false;
          if (t > t0) t0 = t;
        }
        else
        {
          if (t < t0) return false;
          if (t < t1) t1 = t;
        }
      }
    }
    double x0 = s[0], y0 = s[1];
    if (t1 < 1)
    {
      s[2] = x0 + t1 * dx;
      s[3] = y0 + t1 * dy;
    }
    if (t0 > 0)
    {
      s[0] = x0 + t0 * dx;
      s[1] = y0 + t0 * dy;
    }
    return true;
  }
}
