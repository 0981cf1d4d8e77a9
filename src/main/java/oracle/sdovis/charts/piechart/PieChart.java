package oracle.sdovis.charts.piechart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;

import oracle.sdovis.charts.internal.Errorfcn;
import oracle.sdovis.charts.internal.MsgUtil;
import oracle.sdovis.charts.types.ChartException;
import oracle.sdovis.charts.types.PieSliceDesc;

/**
 * Draws a pie chart into a box of a given size, less its borders: one slice per value, sized by
 * its share of the total and starting at 12 o'clock, outlined in the foreground colour; slice
 * names are written inside their slices.
 */
public class PieChart
{
  private int width = 0;
  private int height = 0;
  private int borderLeft = 0, borderRight = 0, borderTop = 0, borderBottom = 0;
  private Color background = null;
  private boolean backgroundRect = true;
  private Color foreground = Color.black;
  private boolean lastWordNewline = false;
  private PieSliceDesc[] series = null;

  public PieChart()
  {
  }

  public void setSize(int width, int height)
  {
    this.width = width;
    this.height = height;
  }

  /** The colour of the box behind the pie; null for none. */
  public void setBackground(Color c) { background = c; }

  /** Leaves the box behind the pie undrawn. */
  public void setBackgroundRectOff() { backgroundRect = false; }

  /** The colour of the slice outlines and names; null draws no outlines. */
  public void setForeground(Color c) { foreground = c; }

  /** Writes the last word of each slice name on a line of its own. */
  public void setLastWordNewline() { lastWordNewline = true; }

  public void setBorderLeft(int b) { borderLeft = b; }
  public void setBorderRight(int b) { borderRight = b; }
  public void setBorderTop(int b) { borderTop = b; }
  public void setBorderBottom(int b) { borderBottom = b; }

  public void setSeries(PieSliceDesc[] slices) throws ChartException
  {
    if (slices == null)
      Errorfcn.chartError("setSeries()", MsgUtil.getMsg("CHT-001"));
    for (int i = 0; i < slices.length; i++)
      if (slices[i] == null || slices[i].getValue() < 0 || Double.isNaN(slices[i].getValue()))
        Errorfcn.chartError("setSeries()", MsgUtil.getMsg("CHT-002"));
    series = slices;
  }

  /** Draws the chart with its box's top left corner at the graphics' origin. */
  public void drawBuffer(Graphics2D g) throws ChartException
  {
    if (series == null)
      Errorfcn.chartError("drawBuffer()", MsgUtil.getMsg("CHT-003"));
    if (backgroundRect && background != null) {
      g.setColor(background);
      g.fillRect(0, 0, width, height);
    }
    double w = width - borderLeft - borderRight;
    double h = height - borderTop - borderBottom;
    double d = Math.min(w, h);
    if (d <= 0)
      return;
    double x = borderLeft + (w - d) / 2;
    double y = borderTop + (h - d) / 2;

    double total = 0;
    for (int i = 0; i < series.length; i++)
      total += series[i].getValue();
    if (total <= 0)
      return;

    double start = 90;
    double[] mid = new double[series.length];
    for (int i = 0; i < series.length; i++) {
      double extent = -360.0 * series[i].getValue() / total;
      mid[i] = start + extent / 2;
      if (extent != 0) {
        Arc2D arc = new Arc2D.Double(x, y, d, d, start, extent, Arc2D.PIE);
        if (series[i].getBackground() != null) {
          g.setColor(series[i].getBackground());
          g.fill(arc);
        }
        if (foreground != null) {
          g.setColor(foreground);
          g.setStroke(new BasicStroke(1));
          g.draw(arc);
        }
      }
      start += extent;
    }
    if (foreground != null && series.length == 1) {
      g.setColor(foreground);
      g.draw(new Ellipse2D.Double(x, y, d, d));
    }

    g.setColor(foreground != null ? foreground : Color.black);
    g.setFont(new Font("SansSerif", Font.PLAIN, Math.max(8, (int)(d / 10))));
    FontMetrics fm = g.getFontMetrics();
    for (int i = 0; i < series.length; i++) {
      String name = series[i].getName();
      if (name == null || name.length() == 0)
        continue;
      String[] lines = new String[] {name};
      int sp = name.trim().lastIndexOf(' ');
      if (lastWordNewline && sp > 0)
        lines = new String[] {name.trim().substring(0, sp), name.trim().substring(sp + 1)};
      double a = Math.toRadians(mid[i]);
      double cx = x + d / 2 + Math.cos(a) * d * 0.3;
      double cy = y + d / 2 - Math.sin(a) * d * 0.3;
      double ty = cy - (lines.length * fm.getHeight()) / 2.0 + fm.getAscent();
      for (int k = 0; k < lines.length; k++) {
        g.drawString(lines[k], (float)(cx - fm.stringWidth(lines[k]) / 2.0),
                     (float)(ty + k * fm.getHeight()));
      }
    }
  }
}
