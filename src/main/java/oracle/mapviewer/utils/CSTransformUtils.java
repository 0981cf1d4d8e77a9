package oracle.mapviewer.utils;

/**
 * Coordinate conversions done without the database: the spherical ("Google") Mercator
 * projection of the WGS 84 equatorial radius.
 */
public class CSTransformUtils
{
  private static final double RADIUS = 6378137.0;

  /**
   * Longitude and latitude, in degrees, of a spherical Mercator point.
   * @param x easting in meters
   * @param y northing in meters
   * @param lonLat receives {longitude, latitude}
   */
  public static void inverseGoogleMercator(double x, double y, double[] lonLat)
  {
    lonLat[0] = Math.toDegrees(x / RADIUS);
    lonLat[1] = Math.toDegrees(2 * Math.atan(Math.exp(y / RADIUS)) - Math.PI / 2);
  }
}
