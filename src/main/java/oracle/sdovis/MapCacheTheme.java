package oracle.sdovis;

import java.awt.geom.Rectangle2D;
import java.util.Properties;

import oracle.lbs.mapcache.cache.MapCache;
import oracle.sdovis.theme.MapCacheThemeDefinition;
import oracle.sdovis.theme.MapCacheThemeProducer;

/**
 * A theme drawn from the tiles of a map cache (tile layer): either a local
 * cache instance or, when an external map server URL is given, that server's
 * cache. The map window is the area the tiles cover for the current request.
 */
public class MapCacheTheme extends Theme
{
  private final String tileLayerName;
  private final String externalMapViewerURL;
  private final MapCache cacheInstance;
  private final Properties parameters;
  private Rectangle2D mapWindow;

  /**
   * @param tileLayerName the tile layer (map cache) the tiles come from
   * @param externalMapViewerURL the map server holding the cache, or null for the local cache
   * @param cacheInstance the local cache instance, or null with an external server
   * @param parameters further settings such as "map_type", or null
   */
  public MapCacheTheme(String name, String dataSourceName, String tileLayerName,
                       String externalMapViewerURL, MapCache cacheInstance, Properties parameters)
  {
    MapCacheThemeDefinition def = new MapCacheThemeDefinition(name, tileLayerName, externalMapViewerURL);
    def.setDataSourceName(dataSourceName);
    this.tileLayerName = tileLayerName;
    this.externalMapViewerURL = externalMapViewerURL;
    this.cacheInstance = cacheInstance;
    this.parameters = parameters == null ? new Properties() : parameters;
    setDefinition(def);
    setProducer(new MapCacheThemeProducer(this));
  }

  public String getTileLayerName() { return tileLayerName; }

  public String getExternalMapViewerURL() { return externalMapViewerURL; }

  public MapCache getCacheInstance() { return cacheInstance; }

  /** The value of the named setting, or null. */
  public String getParameter(String name) { return parameters.getProperty(name); }

  public Rectangle2D getMapWindow() { return mapWindow; }

  public void setMapWindow(Rectangle2D window) { mapWindow = window; }

  /** Whether the map window snaps to the cache's scales (from the decorator). */
  public boolean snapToCachedScale() { return decorator.getSnapToTileScale(); }

  /** The decorator's tile resizing option, "unbiased" when it sets none. */
  public String getTileResizingOption()
  {
    String o = decorator.getTileResizingOption();
    return o != null ? o : "unbiased";
  }

  /** A map image has no labels. */
  public boolean isTextLabelPresent()
  {
    return false;
  }

  public void destroy()
  {
    decorator = null;
    producer.destroy();
    definition = null;
  }
}
