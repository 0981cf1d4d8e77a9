package oracle.sdovis;

import java.awt.geom.Rectangle2D;

/**
 * A map projection: lon/lat degrees to planar coordinates (forward) and back (inverse).
 */
public interface Proj
{
  /** A coordinate pair. */
  public static class P2
  {
    public double x, y;

    public P2() {}

    public P2(double x, double y) { this.x = x; this.y = y; }

    public void set(double x, double y) { this.x = x; this.y = y; }
  }

  /** Helpers shared by the projections (angles in radians). */
  public static class util
  {
    /** The value held within [min, max]. */
    public static double Clip(double v, double min, double max)
    {
      return v < min ? min : v > max ? max : v;
    }

    /** The longitude brought into [-pi, pi]. */
    public static double adjustLon(double lon)
    {
      while (lon > Math.PI) lon -= 2 * Math.PI;
      while (lon < -Math.PI) lon += 2 * Math.PI;
      return lon;
    }
  }

  /** The projection's parameters, its id first. */
  public double[] save();

  /** The centre (lon, lat in degrees). */
  public P2 getCenter();

  /** The point (lon, lat) that the projection cannot show (its antipode), or null. */
  public P2 getOpposite();

  public int getProjId();

  public Rectangle2D getBoundingBox(Rectangle2D src, Rectangle2D dst);

  /** Projects lon, lat (degrees) into result; false when the point cannot be projected. */
  public boolean forward(double lon, double lat, P2 result);

  /** Turns x, y back into lon, lat (degrees) in result; false when it cannot. */
  public boolean inverse(double x, double y, P2 result);

  public void setOffset(double px, double py);

  public P2 getOffset();

  /** True for a projected point where the projection breaks down. */
  public boolean isOddPoint(double x, double y);

  public double[] getBoundingGeom();

  /** The projected line of the latitude, as x, y pairs. */
  public double[] getParallel(double lat, double refLon);
}
