package oracle.sdovis;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import oracle.sdovis.util.RectArray;

/**
 * Finds where a label or chart of a given size fits inside a polygon on the device, away from
 * what is already placed.
 */
public class LabelHelper
{
  /** At most this many candidate positions are tried along each axis. */
  private static final int MAX_STEPS = 40;

  /**
   * Finds a place for a w by h rectangle in a polygon.
   * @param shape the polygon in device coordinates
   * @param w the rectangle's width
   * @param h the rectangle's height
   * @param placed rectangles already placed that the result must not overlap (may be null)
   * @param bestEffort when nothing fits, return the first place whose center is inside the
   *        polygon, overlapping or not
   * @param wholeInside whether the whole rectangle must lie inside the polygon (otherwise only its
   *        center)
   * @return the rectangle's lower-left corner and its angle (always 0): {x, y, angle}, or null
   */
  public static float[] findLoc4RectInPolygon(Shape shape, double w, double h, RectArray placed,
                                              boolean bestEffort, boolean wholeInside)
  {
    return findLoc4RectInPolygon(shape, w, h, placed, bestEffort, wholeInside, null);
  }

  /**
   * As above; window, when given, is the area the rectangle must also lie in.
   */
  public static float[] findLoc4RectInPolygon(Shape shape, double w, double h, RectArray placed,
                                              boolean bestEffort, boolean wholeInside,
                                              Rectangle2D window)
  {
    if (shape == null)
      return null;
    Rectangle2D b = shape.getBounds2D();
    if (b.isEmpty())
      return null;

    final double cx = b.getCenterX(), cy = b.getCenterY();
    double stepX = Math.max(b.getWidth() / MAX_STEPS, Math.max(w / 2, 1));
    double stepY = Math.max(b.getHeight() / MAX_STEPS, Math.max(h / 2, 1));
    ArrayList points = new ArrayList();
    points.add(new double[] {cx, cy});
    for (double y = b.getMinY() + stepY / 2; y < b.getMaxY(); y += stepY)
      for (double x = b.getMinX() + stepX / 2; x < b.getMaxX(); x += stepX)
        points.add(new double[] {x, y});
    Collections.sort(points, new Comparator() {
      public int compare(Object o1, Object o2) {
        double[] p1 = (double[])o1, p2 = (double[])o2;
        double d1 = (p1[0] - cx) * (p1[0] - cx) + (p1[1] - cy) * (p1[1] - cy);
        double d2 = (p2[0] - cx) * (p2[0] - cx) + (p2[1] - cy) * (p2[1] - cy);
        return Double.compare(d1, d2);
      }
    });

    Rectangle2D fallback = null;
    for (int i = 0; i < points.size(); i++) {
      double[] p = (double[])points.get(i);
      Rectangle2D r = new Rectangle2D.Double(p[0] - w / 2, p[1] - h / 2, w, h);
      if (!shape.contains(p[0], p[1]))
        continue;
      if (window != null && !window.contains(r))
        continue;
      if (wholeInside && !shape.contains(r))
        continue;
      if (fallback == null)
        fallback = r;
      if (placed != null && placed.conflicts(r))
        continue;
      return new float[] {(float)r.getMinX(), (float)r.getMaxY(), 0f};
    }
    if (bestEffort && fallback != null)
      return new float[] {(float)fallback.getMinX(), (float)fallback.getMaxY(), 0f};
    return null;
  }

  /**
   * As above, for a label drawn with the given graphics.
   */
  public static float[] findLoc4RectInPolygon(Graphics2D g, Shape shape, int w, int h,
                                              RectArray placed, boolean bestEffort,
                                              boolean wholeInside, Rectangle2D window)
  {
    return findLoc4RectInPolygon(shape, w, h, placed, bestEffort, wholeInside, window);
  }

  /** Adds a rectangle to each of the lists. */
  public static void insertRectIntoRectArrays(RectArray[] lists, Rectangle2D rect)
  {
    if (lists == null)
      return;
    for (int i = 0; i < lists.length; i++)
      if (lists[i] != null)
        lists[i].insert(rect);
  }
}
