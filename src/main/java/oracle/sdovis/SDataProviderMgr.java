package oracle.sdovis;

import java.util.Hashtable;
import java.util.Properties;

import oracle.mapviewer.share.ext.SDataProvider;

/**
 * Finds the spatial data provider a custom geometry theme names by its
 * provider id: "shapefile" (ShapefileDataProvider), "ogr" (OGRDataProvider)
 * or "teradata" (TeradataDataProvider), in any case. Each provider is made
 * and initialized once, with no init parameters, and then shared.
 */
public class SDataProviderMgr
{
  private static final Hashtable providers = new Hashtable();

  /** The provider with the id, or null when the id names no provider or it cannot start. */
  public static synchronized SDataProvider getProviderInstance(String id)
  {
    if (id == null)
      return null;
    String key = id.trim().toLowerCase();
    SDataProvider p = (SDataProvider)providers.get(key);
    if (p != null)
      return p;
    if (key.equals("shapefile"))
      p = new ShapefileDataProvider();
    else if (key.equals("ogr"))
      p = new OGRDataProvider();
    else if (key.equals("teradata"))
      p = new TeradataDataProvider();
    else
      return null;
    if (!p.init(new Properties()))
      return null;
    providers.put(key, p);
    return p;
  }
}
