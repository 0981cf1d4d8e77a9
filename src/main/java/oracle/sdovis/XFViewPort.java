package oracle.sdovis;

import java.awt.geom.AffineTransform;

/**
 * Maps a data view (a rectangle in data units) onto a device view (a rectangle in pixels,
 * y downwards). Strict keeps the data view's aspect ratio, centring it in the device view;
 * otherwise each axis is stretched to fill it.
 */
public class XFViewPort
{
  private double dx0, dy0, dx1, dy1;
  private int vx, vy, vw, vh;
  private boolean strict;

  public void setDataView(double x0, double y0, double x1, double y1)
  {
    dx0 = x0; dy0 = y0; dx1 = x1; dy1 = y1;
  }

  public void setDeviceView(int x, int y, int width, int height)
  {
    vx = x; vy = y; vw = width; vh = height;
  }

  public void setStrict(boolean strict) { this.strict = strict; }

  public AffineTransform getAffineTransform()
  {
    double w = dx1 - dx0, h = dy1 - dy0;
    double sx = w == 0 ? 1 : vw / w, sy = h == 0 ? 1 : vh / h;
    double ox = vx, oy = vy;
    if (strict)
    {
      double s = Math.min(sx, sy);
      ox += (vw - w * s) / 2;
      oy += (vh - h * s) / 2;
      sx = sy = s;
    }
    AffineTransform xf = new AffineTransform();
    xf.translate(ox, oy + h * sy);
    xf.scale(sx, -sy);
    xf.translate(-dx0, -dy0);
    return xf;
  }
}
