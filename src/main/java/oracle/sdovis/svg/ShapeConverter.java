package oracle.sdovis.svg;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;

/**
 * Writes Java2D shapes as SVG path data.
 */
public class ShapeConverter
{
  /**
   * Appends the path data ("M x y L x y … Z") of the shape to sb. Each point is first taken
   * through the transform, if one is given, then mapped to (x * scaleX + offsetX,
   * y * scaleY + offsetY) and written with at most the given number of decimals.
   */
  public static void appendShapeString(StringBuffer sb, Shape shape, AffineTransform at,
                                       double scaleX, double scaleY,
                                       double offsetX, double offsetY, int decimals)
  {
    double[] c = new double[6];
    double factor = Math.pow(10, Math.max(0, decimals));
    boolean first = true;
    for (PathIterator pi = shape.getPathIterator(at); !pi.isDone(); pi.next())
    {
      int type = pi.currentSegment(c);
      int n;
      String cmd;
      switch (type)
      {
        case PathIterator.SEG_MOVETO: cmd = "M"; n = 1; break;
        case PathIterator.SEG_LINETO: cmd = "L"; n = 1; break;
        case PathIterator.SEG_QUADTO: cmd = "Q"; n = 2; break;
        case PathIterator.SEG_CUBICTO: cmd = "C"; n = 3; break;
        default: cmd = "Z"; n = 0; break;
      }
      if (!first)
        sb.append(' ');
      first = false;
      sb.append(cmd);
      for (int i = 0; i < n; i++)
      {
        sb.append(' ').append(format(c[2 * i] * scaleX + offsetX, factor))
          .append(' ').append(format(c[2 * i + 1] * scaleY + offsetY, factor));
      }
    }
  }

  private static String format(double v, double factor)
  {
    double r = Math.round(v * factor) / factor;
    if (r == Math.rint(r) && Math.abs(r) < 1e15)
      return Long.toString((long)r);
    return Double.toString(r);
  }
}
