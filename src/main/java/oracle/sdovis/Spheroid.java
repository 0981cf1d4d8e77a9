package oracle.sdovis;

/**
 * A reference ellipsoid: semi-major axis (metres) and inverse flattening.
 */
public class Spheroid
{
  /** The Clarke 1866 ellipsoid. */
  public static final Spheroid clarke1866 = new Spheroid("Clarke 1866", 6378206.4, 294.9786982);

  private final String name;
  private final double a;
  private final double invF;

  public Spheroid(String name, double semiMajorAxis, double inverseFlattening)
  {
    this.name = name;
    this.a = semiMajorAxis;
    this.invF = inverseFlattening;
  }

  public String getName() { return name; }

  public double getSemiMajorAxis() { return a; }

  /** The flattening, 0 for a sphere (an inverse flattening of 0). */
  public double getFlattening() { return invF == 0 ? 0 : 1 / invF; }

  /** The first eccentricity squared: 2f - f*f. */
  public double getEccentricity2()
  {
    double f = getFlattening();
    return 2 * f - f * f;
  }

  /**
   * The spheroid of a well-known text, from its SPHEROID["name", a, 1/f] clause; null when the
   * text has none or it cannot be read.
   */
  public static Spheroid getSpheroid(String wkt)
  {
    if (wkt == null)
      return null;
    int i = wkt.indexOf("SPHEROID");
    if (i < 0)
      return null;
    int open = wkt.indexOf('[', i), close = wkt.indexOf(']', i);
    if (open < 0 || close < open)
      return null;
    String[] parts = wkt.substring(open + 1, close).split(",");
    if (parts.length < 3)
      return null;
    try {
      return new Spheroid(parts[0].trim().replace("\"", ""),
                          Double.parseDouble(parts[1].trim()),
                          Double.parseDouble(parts[2].trim()));
    } catch (NumberFormatException ex) {
      return null;
    }
  }
}
