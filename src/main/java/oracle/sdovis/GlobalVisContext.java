package oracle.sdovis;

import java.util.ServiceLoader;

/**
 * Settings shared by all maps: whether geodetic maps are drawn in a global (azimuthal
 * equidistant) projection, and the custom image renderers found on the class path (as
 * services of CustomImageRenderer).
 */
public class GlobalVisContext
{
  private static volatile boolean ugp;

  /** Whether geodetic maps use the global projection. */
  public static boolean getUgp() { return ugp; }

  public static void setUgp(boolean b) { ugp = b; }

  /** The custom renderer for the image format (case ignored), or null. */
  public static CustomImageRenderer findCustomImageRenderer(String format)
  {
    if (format == null)
      return null;
    for (CustomImageRenderer r : ServiceLoader.load(CustomImageRenderer.class))
      if (format.equalsIgnoreCase(r.getSupportedFormat()))
        return r;
    return null;
  }
}
