package oracle.sdovis.util;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import oracle.sdovis.style.TextPath;

/**
 * Places a line label as straight text: the text goes on the straight line that best fits the
 * vertices of the line string (their principal axis), spanning the extent of the line string
 * along it.
 */
public class BestFitText
{
  /**
   * Draws nothing; returns the outline of the text placed on the best-fit line of the line
   * string, or null when it cannot be placed without conflicts. With fullyLabel a line shorter
   * than the text is lengthened about its middle to the text's length.
   */
  public Shape putTextOnBestFitLine(TextPath textPath, Graphics2D g, Shape lineString,
                                    String text, double textLength, RectArray labelBoxes,
                                    boolean fullyLabel, boolean singleResult, boolean reverse)
  {
    Line2D line = bestFitLine(lineString);
    if (line == null)
      return null;
    double len = line.getP1().distance(line.getP2());
    if (len == 0)
      return null;
    if (len < textLength)
    {
      if (!fullyLabel)
        return null;
      double grow = (textLength - len) / 2 + 1;
      double ux = (line.getX2() - line.getX1()) / len, uy = (line.getY2() - line.getY1()) / len;
      line.setLine(line.getX1() - ux * grow, line.getY1() - uy * grow,
                   line.getX2() + ux * grow, line.getY2() + uy * grow);
    }
    Rectangle2D visible = g.getDeviceConfiguration().getBounds();
    return textPath.putTextOnPath(g, line, text, textLength, labelBoxes, visible, false,
                                  singleResult, reverse);
  }

  /**
   * The segment of the principal axis of the vertices between the projections of the extreme
   * vertices, pointing the way the line string runs; null for a line string without two points.
   */
  static Line2D bestFitLine(Shape lineString)
  {
    ArrayList<double[]> pts = new ArrayList<double[]>();
    double[] c = new double[6];
    for (PathIterator pi = lineString.getPathIterator(null, 0.5); !pi.isDone(); pi.next())
    {
      int type = pi.currentSegment(c);
      if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO)
        pts.add(new double[] {c[0], c[1]});
    }
    int n = pts.size();
    if (n < 2)
      return null;
    double mx = 0, my = 0;
    for (double[] p : pts)
    {
      mx += p[0];
      my += p[1];
    }
    mx /= n;
    my /= n;
    double sxx = 0, syy = 0, sxy = 0;
    for (double[] p : pts)
    {
      double dx = p[0] - mx, dy = p[1] - my;
      sxx += dx * dx;
      syy += dy * dy;
      sxy += dx * dy;
    }
    double angle = 0.5 * Math.atan2(2 * sxy, sxx - syy);
    double ux = Math.cos(angle), uy = Math.sin(angle);
    double[] first = pts.get(0), last = pts.get(n - 1);
    if ((last[0] - first[0]) * ux + (last[1] - first[1]) * uy < 0)
    {
      ux = -ux;
      uy = -uy;
    }
    double tmin = Double.POSITIVE_INFINITY, tmax = Double.NEGATIVE_INFINITY;
    for (double[] p : pts)
    {
      double t = (p[0] - mx) * ux + (p[1] - my) * uy;
      tmin = Math.min(tmin, t);
      tmax = Math.max(tmax, t);
    }
    return new Line2D.Double(mx + tmin * ux, my + tmin * uy, mx + tmax * ux, my + tmax * uy);
  }
}
