package oracle.sdovis;

import java.util.List;

/**
 * Where the base maps of a data source are kept.
 */
public interface BasemapStore
{
  /** Reads and builds the named base map, or returns null when there is none. */
  public BaseMap loadBasemapDefinition(String basemapName);

  /** The names of the stored base maps, or null when they cannot be listed. */
  public List getBasemapNames();
}
