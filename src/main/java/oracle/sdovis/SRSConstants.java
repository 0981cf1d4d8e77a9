package oracle.sdovis;

import java.util.Hashtable;

/**
 * Constants of the coordinate systems: the screen resolution that scales are computed for and
 * the tables of distance and angular units (metres, radians per unit) that SRS keeps.
 */
public class SRSConstants
{
  /** Screen resolution, in pixels per inch, assumed for map scales. */
  public static final int DPI = 96;

  public static int getDPI() { return DPI; }

  public static Hashtable getDistanceUnitList() { return SRS.distUnitList; }

  public static Hashtable getAngularUnitList() { return SRS.angularUnitList; }
}
