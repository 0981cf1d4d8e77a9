package oracle.sdovis;

import java.util.Hashtable;

/**
 * The base maps of one data source that have been read from its base map
 * store, kept by upper-cased name.
 */
public class BasemapCache
{
  private final String dataSourceName;
  private final BasemapStore store;
  private final Hashtable maps = new Hashtable();

  public BasemapCache(String dataSourceName, BasemapStore store)
  {
    this.dataSourceName = dataSourceName;
    this.store = store;
  }

  /** The named base map, read from the store and cached when not yet cached; null when unknown. */
  public BaseMap getOrLoadBasemap(String name)
  {
    if (name == null)
      return null;
    String key = name.toUpperCase();
    BaseMap bm = (BaseMap)maps.get(key);
    if (bm == null && store != null)
    {
      bm = store.loadBasemapDefinition(name);
      if (bm != null)
        maps.put(key, bm);
    }
    return bm;
  }

  public void removeAll()
  {
    maps.clear();
  }
}
