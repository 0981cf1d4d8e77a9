/*
 * Models one square cell of a square grid laid over a shape, together with the part of the shape
 * that falls inside that cell. The constructor places cell number divind by row and column,
 * records whether the shape fully contains the cell, clips a copy of the shape to the cell and
 * caches the clipped area. compareTo orders cells by that cached area, largest first.
 */
package oracle.sdovis.stylex;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

class Grid implements Comparable
{
  private Rectangle2D.Double grid;
  private long index;
  private Area intersection;
  private double intersectionSize;
  private boolean contained;

  public Grid(long divind, long Grids, Area intershape, Rectangle2D.Double square)
  {
    index = divind;
    // Grids is the total cell count, so its square root is the number of cells per side. Example:
    // Grids=16 gives 4 per side; a width of 8 gives a gridside of 2; index 6 falls in column 6%4=2
    // and row 6/4=1, so the cell starts at x+4, y+2.
    long Grid = (long)Math.sqrt(Grids);
    double gridside = square.getWidth()/Grid;
    double sqx = square.getX() + index % Grid * gridside;
    double sqy = square.getY() + index / Grid * gridside;
    grid = new Rectangle2D.Double(sqx, sqy, gridside, gridside);
    contained = intershape.contains(grid);
    // Area.intersect modifies its receiver, so the shape is cloned before clipping. Clipping the
    // caller's Area directly would shrink it for every later cell.
    intersection = (Area)intershape.clone();
    setIntersection(intersection);
    intersectionSize = getAreaSize(intersection, null);
  }

  private void setIntersection(Area intershape)
  {
    intershape.intersect(new Area(grid));
  }

  public Area getIntersection()
  {
    return intersection;
  }

  public Rectangle2D.Double getGrid()
  {
    return grid;
  }

  public boolean isContained()
  {
    return contained;
  }

  /**
   * This uses the same shoelace calculation as DotDistributor. A curved segment throws an
   * IllegalArgumentException.
   */
  private double getAreaSize(Area area, AffineTransform trans)
  {
    double areasize = 0;
    double[] curPoint = new double[6];
    double[] refPoint = new double[2];
    PathIterator pi = area.getPathIterator(trans);
    while (!pi.isDone())
    {
      switch (pi.currentSegment(curPoint))
      {
        case PathIterator.SEG_CLOSE:
          break;
        case PathIterator.SEG_MOVETO:
          refPoint[0] = curPoint[0];
          refPoint[1] = curPoint[1];
          break;
        case PathIterator.SEG_LINETO:
          // Each straight edge adds (x0+x1)*(y1-y0). The sum is halved after the loop, and its
          // sign, which depends on winding direction, is dropped.
          areasize += (refPoint[0] + curPoint[0]) * (curPoint[1] - refPoint[1]);
          refPoint[0] = curPoint[0];
          refPoint[1] = curPoint[1];
          break;
        default:
          throw new IllegalArgumentException("Error: cannot calculate area of polygon with curve/cubic edge");
      }
      pi.next();
    }
    areasize /= 2;
    if (areasize > 0)
      return areasize;
    else
      return -1 * areasize;
  }

  public double getSize()
  {
    return getAreaSize(new Area(grid), null);
  }

  public double getWidth()
  {
    return grid.getWidth();
  }

  public double getX()
  {
    return grid.getX();
  }
  public double getY()
  {
    return grid.getY();
  }

  public double getIntersectionSize()
  {
    return intersectionSize;
  }

  public int compareTo(Object obj)
  {
    // Returns 1 when the other cell's intersection is larger, so sorting puts the largest
    // intersections first. Equal sizes compare as 0.
    double difsize = ((Grid)obj).getIntersectionSize() - intersectionSize;
    if (difsize > 0) return 1;
    else if (difsize == 0) return 0;
    else return -1;
  }
}
