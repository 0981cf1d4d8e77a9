package oracle.sdovis;

/**
 * A growing list of x, y coordinate pairs, handed out as one ordinate array.
 */
public class CoordArray
{
  private double[] xy;
  private int n;

  public CoordArray(int capacity)
  {
    xy = new double[Math.max(2, capacity * 2)];
  }

  public void add(double x, double y)
  {
    if (n + 2 > xy.length)
      xy = java.util.Arrays.copyOf(xy, xy.length * 2);
    xy[n++] = x;
    xy[n++] = y;
  }

  /** The coordinates added so far: x1, y1, x2, y2, ... */
  public double[] getAll()
  {
    return java.util.Arrays.copyOf(xy, n);
  }
}
