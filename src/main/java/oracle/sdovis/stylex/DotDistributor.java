package oracle.sdovis.stylex;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import oracle.sdovis.JSDOGeometry;

/**
 *
 * This class is the main algorithm to distribute dots inside a Shape.
 * The process flows of this class is:
<LI>to get area Shape
<LI>to extend MBR to a Square with area equal to or larger than dot density
<LI>to divide Square into N Grids
<LI>to check Grids whether is each in area Shape
<LI>to do intersection to area Shape if Grid is not contained in area Shape
<LI>to get accurate area of intersection for each Grid
<LI>to recursively choose the grid with largest intersection area
<LI>to recursively generate dots inside each chosen Grid with its accurate area
 *
 */
class DotDistributor
{
  private Area area;
  private int numofpoints;
  private Dot dots;
  private double density;

  public DotDistributor()
  {
  }

  public DotDistributor(Shape area, int numofpoints)
  {
    // The shape is copied into an Area, so the intersections made later never change the caller's
    // shape.
    this.area = new Area(area);
    this.numofpoints = numofpoints;
    // The density is the area per dot. For example, an area of 100 with 4 dots gives 25, so each
    // grid cell is 5 units on a side.
    density = getDensity(getAreaSize(null));
    Rectangle2D mbr = this.area.getBounds2D();
    // The dot count is rounded up to a perfect square, so 10 dots give 16 base cells, a 4 by 4
    // grid.
    long basepoints = (long)Math.pow(Math.ceil(Math.sqrt(this.numofpoints)), 2);
    Rectangle2D.Double square = new Rectangle2D.Double();
    double Grid = extendMBR(mbr, basepoints, density, square);
    dots = new Dot((long)Grid, this.area, square);
  }

  public DotDistributor(JSDOGeometry area, int numofpoints)
  {
    this(area.createShape(), numofpoints);
  }

  private double getDensity(double areasize)
  {
    return areasize / numofpoints;
  }

  /**
   *
   * @param trans
   * @return area size
   */
  public double getAreaSize(AffineTransform trans)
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
          areasize += (refPoint[0] + curPoint[0]) *
                      (curPoint[1] - refPoint[1]);
          refPoint[0] = curPoint[0];
          refPoint[1] = curPoint[1];
          break;
        // A curved segment is rejected with an exception. The area formula only handles straight edges.
        default:
          System.out.println("Error: cannot calculate area of polygon with curve/cubic edge");
          throw new IllegalArgumentException("cannot calculate area of polygon with curve/cubic edge");
      } // end switch
      pi.next();
    } // end while
    // This is the shoelace formula. Its sign depends on the winding direction, so the absolute
    // value is returned, and holes are simply added in with their own signed areas.
    areasize /= 2;
    if (areasize > 0)
      return areasize;
    else
      return -1 * areasize;
  }

  private long extendMBR(final Rectangle2D mbr, long basepoints, double density, Rectangle2D.Double square)
  {
    long Grid = 0;
    Rectangle2D.Double testsq = new Rectangle2D.Double();
    double mbrsize = 0;
    if (mbr.getWidth() > mbr.getHeight())
      mbrsize = mbr.getWidth();
    else mbrsize = mbr.getHeight();
    // The square starts at one cell per base point and grows by one cell side until it covers the
    // longer side of the bounds. The return value is the total number of cells, which is the side
    // count squared.
    Grid = (long)Math.sqrt(basepoints);
    double sqsize = Grid * Math.sqrt(density);
    while (sqsize < mbrsize)
    {
      sqsize += Math.sqrt(density);
      Grid++;
    }
    Grid = Grid * Grid;

    // The square is anchored at the corner of the bounds and extends beyond them on the shorter
    // side.
    testsq.setRect(mbr.getX(), mbr.getY(), sqsize, sqsize);
    square.setRect(testsq);
    return Grid;
  }

  public void checkDots()
  {
    for (int i = 0; i < numofpoints; i++)
    {
      dots.arrangeDot(i);
    }
  }

  /**
   *
   * @return geometry of dots
   */
  public JSDOGeometry getDots()
  {
    // There is one point per dot. The dot count must not exceed the number of dots arranged by
    // checkDots.
    double[][] dot_ptrs = new double[numofpoints][2];
    Point2D.Double pt = null;
    for(int i = 0; i < numofpoints; i++)
    {
      pt = dots.getDot(i);
      dot_ptrs[i][0] = pt.getX();
      dot_ptrs[i][1] = pt.getY();
    }
    JSDOGeometry ret = JSDOGeometry.createMultiPoint(dot_ptrs, 2, 8265);
    ret = JSDOGeometry.recast(ret);
    return ret;
  }
}
