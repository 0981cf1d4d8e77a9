package oracle.sdovis.stylex;

import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * The dots of a dot density style inside an area: the square around the area is cut into grid
 * cells, and each dot goes into the cell with the most of the area not yet covered by dots, at a
 * spot inside the area (scattered the same way on every run).
 */
class Dot
{
  private Grid[] grids;
  /** The part of each cell's share of the area still without a dot. */
  private double[] remaining;
  private double cellSize;
  private ArrayList dots = new ArrayList();

  /**
   * @param Grids the number of cells, a square number
   * @param area the area the dots go in
   * @param square the square around the area
   */
  public Dot(long Grids, Area area, Rectangle2D.Double square)
  {
    ArrayList cells = new ArrayList();
    for (long i = 0; i < Grids; i++) {
      Grid g = new Grid(i, Grids, area, square);
      if (g.getIntersectionSize() > 0)
        cells.add(g);
    }
    grids = (Grid[])cells.toArray(new Grid[cells.size()]);
    Arrays.sort(grids);
    remaining = new double[grids.length];
    for (int i = 0; i < grids.length; i++)
      remaining[i] = grids[i].getIntersectionSize();
    long side = (long)Math.sqrt(Grids);
    cellSize = side > 0 ? (square.getWidth() / side) * (square.getWidth() / side) : 0;
  }

  /** Places the i-th dot. */
  public void arrangeDot(int i)
  {
    if (grids.length == 0) {
      dots.add(new Point2D.Double(0, 0));
      return;
    }
    int best = 0;
    for (int k = 1; k < grids.length; k++)
      if (remaining[k] > remaining[best])
        best = k;
    remaining[best] -= cellSize;

    Grid g = grids[best];
    Area inter = g.getIntersection();
    Random r = new Random(i);
    Point2D.Double pt = null;
    for (int t = 0; t < 32 && pt == null; t++) {
      double x = g.getX() + r.nextDouble() * g.getWidth();
      double y = g.getY() + r.nextDouble() * g.getWidth();
      if (g.isContained() || inter.contains(x, y))
        pt = new Point2D.Double(x, y);
    }
    if (pt == null) {
      Rectangle2D b = inter.getBounds2D();
      pt = new Point2D.Double(b.getCenterX(), b.getCenterY());
    }
    dots.add(pt);
  }

  /** The i-th dot, once placed. */
  public Point2D.Double getDot(int i)
  {
    return (Point2D.Double)dots.get(i);
  }
}
