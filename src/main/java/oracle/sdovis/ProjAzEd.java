package oracle.sdovis;

import java.awt.geom.Rectangle2D;

/**
 * The azimuthal equidistant projection on a sphere, centred on a lon/lat point: distances and
 * directions from the centre are true. Its unit is one degree of arc (R = 180/pi) and it is
 * offset so that the centre projects onto its own lon/lat, which lets a map of any part of the
 * globe keep the query window that a plain lon/lat map would have.
 */
public class ProjAzEd implements Proj
{
  private static final double R = 180 / Math.PI;

  private final double clon, clat;
  private double easting, northing;

  /** The projection centred on lon, lat (degrees), offset onto that point. */
  public ProjAzEd(double lon, double lat)
  {
    clon = lon * Math.PI / 180;
    clat = lat * Math.PI / 180;
    easting = lon;
    northing = lat;
  }

  /**
   * The query window of a map centred on x, y (degrees) whose height is h degrees, with the
   * device window's aspect ratio; the projection for it goes into proj[0].
   */
  public static Rectangle2D getQueryWindow(double x, double y, double h,
                                           Rectangle2D dataWindow, Proj[] proj)
  {
    proj[0] = new ProjAzEd(x, y);
    double w = h * dataWindow.getWidth() / dataWindow.getHeight();
    return new Rectangle2D.Double(x - w / 2, y - h / 2, w, h);
  }

  public double[] save()
  {
    return new double[] { getProjId(), clon, clat, easting, northing };
  }

  public P2 getCenter()
  {
    return new P2(clon * 180 / Math.PI, clat * 180 / Math.PI);
  }

  public P2 getOpposite()
  {
    return new P2(util.adjustLon(clon + Math.PI) * 180 / Math.PI, -clat * 180 / Math.PI);
  }

  public int getProjId()
  {
    return 3;
  }

  public Rectangle2D getBoundingBox(Rectangle2D src, Rectangle2D dst)
  {
    return null;
  }

  public boolean forward(double lon, double lat, P2 result)
  {
    double phi = lat * Math.PI / 180, dl = lon * Math.PI / 180 - clon;
    double cosc = Math.sin(clat) * Math.sin(phi) + Math.cos(clat) * Math.cos(phi) * Math.cos(dl);
    cosc = util.Clip(cosc, -1, 1);
    double c = Math.acos(cosc);
    if (Math.PI - c < 1e-10)
      return false;
    double k = c < 1e-12 ? 1 : c / Math.sin(c);
    double x = R * k * Math.cos(phi) * Math.sin(dl);
    double y = R * k * (Math.cos(clat) * Math.sin(phi)
                        - Math.sin(clat) * Math.cos(phi) * Math.cos(dl));
    result.set(x + easting, y + northing);
    return true;
  }

  public boolean inverse(double x, double y, P2 result)
  {
    x = (x - easting) / R;
    y = (y - northing) / R;
    double c = Math.sqrt(x * x + y * y);
    if (c > Math.PI)
      return false;
    if (c < 1e-12)
    {
      result.set(clon * 180 / Math.PI, clat * 180 / Math.PI);
      return true;
    }
    double sinc = Math.sin(c), cosc = Math.cos(c);
    double phi = Math.asin(util.Clip(cosc * Math.sin(clat) + y * sinc * Math.cos(clat) / c, -1, 1));
    double lam = clon + Math.atan2(x * sinc,
                                   c * Math.cos(clat) * cosc - y * Math.sin(clat) * sinc);
    result.set(util.adjustLon(lam) * 180 / Math.PI, phi * 180 / Math.PI);
    return true;
  }

  public void setOffset(double px, double py)
  {
    easting = px;
    northing = py;
  }

  public P2 getOffset()
  {
    return new P2(easting, northing);
  }

  /** True past the circle of radius pi (the antipode's image). */
  public boolean isOddPoint(double x, double y)
  {
    x -= easting;
    y -= northing;
    return Math.sqrt(x * x + y * y) >= Math.PI * R;
  }

  public double[] getBoundingGeom()
  {
    return null;
  }

  public double[] getParallel(double lat, double refLon)
  {
    CoordArray lst = new CoordArray(361);
    P2 p = new P2();
    for (int i = -180; i <= 180; i++)
      if (forward(refLon + i, lat, p))
        lst.add(p.x, p.y);
    return lst.getAll();
  }
}
