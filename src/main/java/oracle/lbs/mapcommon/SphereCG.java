package oracle.lbs.mapcommon;

/**
 * Computational geometry on a sphere of the WGS 84 equatorial radius: turns distances on the
 * ground into angular sizes for geodetic coordinate systems.
 */
public class SphereCG
{
  /** The sphere's radius in meters. */
  public static final double RADIUS = 6378137.0;

  /** Meters in one degree along a great circle (about 111319.49). */
  private static final double METERS_PER_DEGREE = Math.PI * RADIUS / 180.0;

  /**
   * The angular size, in degrees, of a radius given in meters around a point: the mean of the
   * degrees of latitude and of longitude it spans there (both are the same on the equator).
   * @param lon the point's longitude in degrees
   * @param lat the point's latitude in degrees
   * @param radius the radius in meters
   */
  public static double convertRadius(double lon, double lat, double radius)
  {
    double latDeg = radius / METERS_PER_DEGREE;
    double c = Math.cos(Math.toRadians(Math.max(-89.0, Math.min(89.0, lat))));
    double lonDeg = latDeg / c;
    return Math.sqrt(latDeg * lonDeg);
  }
}
