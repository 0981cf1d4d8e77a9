package oracle.lbs.webmapserver;

import java.util.Hashtable;

/**
 * Maps EPSG codes that have their own SDO SRID in the database's coordinate system catalogue to
 * that SRID (e.g. 4326, WGS 84 longitude/latitude, to 8307). Codes not listed are the same in
 * both or are looked up in the database by the caller.
 */
public class EPSG2SDO
{
  private static final Hashtable map = new Hashtable();
  static {
    map.put("4326", "8307");  // WGS 84
    map.put("4269", "8265");  // NAD 83
    map.put("4267", "8260");  // NAD 27
  }

  /**
   * The SDO SRID of an EPSG code ("4326" or "EPSG:4326").
   * @return the SDO SRID as text, or null when the code has no SDO SRID of its own
   */
  public static String EPSGtoSDO(String epsg)
  {
    if (epsg == null)
      return null;
    String code = epsg.trim();
    int p = code.lastIndexOf(':');
    if (p >= 0)
      code = code.substring(p + 1).trim();
    return (String)map.get(code);
  }
}
