package oracle.sdovis.util;

import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Iterator;

/**
 * A conflict resolver that keeps the placed boxes in a growing array and tests each new box
 * against all of them.
 */
public class RectArray implements ConflictResolver
{
  private double[] minX, minY, maxX, maxY;
  private int size = 0;

  public RectArray(int capacity)
  {
    capacity = Math.max(capacity, 1);
    minX = new double[capacity];
    minY = new double[capacity];
    maxX = new double[capacity];
    maxY = new double[capacity];
  }

  public void insert(Rectangle2D rect)
  {
    insert(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
  }

  public synchronized void insert(double x, double y, double width, double height)
  {
    if (size == minX.length)
    {
      int n = size * 2;
      minX = java.util.Arrays.copyOf(minX, n);
      minY = java.util.Arrays.copyOf(minY, n);
      maxX = java.util.Arrays.copyOf(maxX, n);
      maxY = java.util.Arrays.copyOf(maxY, n);
    }
    minX[size] = x;
    minY[size] = y;
    maxX[size] = x + width;
    maxY[size] = y + height;
    size++;
  }

  /** Records every Rectangle2D of the collection. */
  public void addAll(Collection rects)
  {
    for (Iterator it = rects.iterator(); it.hasNext(); )
      insert((Rectangle2D)it.next());
  }

  public synchronized boolean conflicts(Rectangle2D rect)
  {
    double x0 = rect.getMinX(), y0 = rect.getMinY(), x1 = rect.getMaxX(), y1 = rect.getMaxY();
    for (int i = 0; i < size; i++)
    {
      if (x0 < maxX[i] && x1 > minX[i] && y0 < maxY[i] && y1 > minY[i])
        return true;
    }
    return false;
  }

  /** The sum of the areas that the box shares with the recorded boxes, rounded down. */
  public synchronized int agregateConflictArea(Rectangle2D rect)
  {
    double x0 = rect.getMinX(), y0 = rect.getMinY(), x1 = rect.getMaxX(), y1 = rect.getMaxY();
    double area = 0;
    for (int i = 0; i < size; i++)
    {
      double w = Math.min(x1, maxX[i]) - Math.max(x0, minX[i]);
      double h = Math.min(y1, maxY[i]) - Math.max(y0, minY[i]);
      if (w > 0 && h > 0)
        area += w * h;
    }
    return (int)Math.min(area, Integer.MAX_VALUE);
  }
}
