package oracle.sdovis;

/**
 * The tile layers of one data source, read from its tile layer store.
 */
public class TileLayerCache
{
  private final String dataSourceName;
  private final TileLayerStore store;

  public TileLayerCache(String dataSourceName, TileLayerStore store)
  {
    this.dataSourceName = dataSourceName;
    this.store = store;
  }
}
