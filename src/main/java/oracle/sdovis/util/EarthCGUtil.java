package oracle.sdovis.util;

/**
 * Conversions between longitude/latitude in degrees and points on the unit sphere (x toward
 * 0E on the equator, y toward 90E, z toward the North Pole).
 */
public class EarthCGUtil
{
  /**
   * The longitude and latitude ranges covered by the part of the unit sphere inside the box
   * (x1, y1, z1)-(x2, y2, z2): lon[0], lat[0] receive the minima and lon[1], lat[1] the maxima,
   * in degrees. A box around the polar axis, or one that crosses the 180th meridian, covers all
   * longitudes.
   */
  public static void unisphere2LongLat(double x1, double y1, double z1,
                                       double x2, double y2, double z2,
                                       double[] lon, double[] lat)
  {
    double xmin = Math.min(x1, x2), xmax = Math.max(x1, x2);
    double ymin = Math.min(y1, y2), ymax = Math.max(y1, y2);
    double zmin = Math.max(-1, Math.min(z1, z2)), zmax = Math.min(1, Math.max(z1, z2));
    lat[0] = Math.toDegrees(Math.asin(zmin));
    lat[1] = Math.toDegrees(Math.asin(zmax));

    boolean aroundAxis = xmin <= 0 && xmax >= 0 && ymin <= 0 && ymax >= 0;
    boolean across180 = xmin < 0 && ymin < 0 && ymax > 0;
    if (aroundAxis || across180)
    {
      lon[0] = -180;
      lon[1] = 180;
      return;
    }
    // The box lies beside the polar axis: its extreme longitudes are those of its corners.
    double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
    double[] xs = {xmin, xmax};
    double[] ys = {ymin, ymax};
    for (double x : xs)
      for (double y : ys)
      {
        double a = Math.toDegrees(Math.atan2(y, x));
        // on the negative x axis atan2 gives +180 or -180 by the sign of y = 0; the box is on one
        // side of the 180th meridian, so take the side of its other corners
        if (y == 0 && x < 0)
          a = ymax > 0 ? 180 : -180;
        min = Math.min(min, a);
        max = Math.max(max, a);
      }
    lon[0] = min;
    lon[1] = max;
  }
}
