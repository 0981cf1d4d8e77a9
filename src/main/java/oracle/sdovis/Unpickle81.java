package oracle.sdovis;

import java.io.IOException;

/**
 * Fast unpickling of geometries: turns the raw bytes of an SDO_GEOMETRY column, as the driver
 * hands them out with getBytes, into a JSDOGeometry without going through a STRUCT. The bytes are
 * the geometry's binary image, the one JDBCUtil.loadGeometry reads when asked for binary.
 */
public class Unpickle81
{
  private Unpickle81() {}

  /**
   * @param raw the column's bytes
   * @return the geometry, or null for null or empty bytes
   * @throws IOException when the bytes are not a geometry image
   */
  public static JSDOGeometry unpickle(byte[] raw) throws IOException
  {
    if (raw == null || raw.length == 0)
      return null;
    return JSDOGeometry.loadFromDB(raw);
  }
}
