package oracle.sdovis;

import java.util.List;

/**
 * Where the tile layers of a data source are kept.
 */
public interface TileLayerStore
{
  /** The stored row of the named tile layer, or null when there is none. */
  public TileLayerRowData getTileLayerData(String tileLayerName) throws DataException;

  /** One "name:srid:minx,miny,maxx,maxy" entry per tile layer. */
  public List getTileLayerNamesWithSRID();

  /** The definition XML of the named tile layer, or null. */
  public String getTileLayerDefinition(String name);
}
