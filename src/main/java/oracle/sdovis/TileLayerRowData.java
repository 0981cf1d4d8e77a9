package oracle.sdovis;

import java.io.Serializable;

/**
 * One stored tile layer (a row of USER_SDO_CACHED_MAPS): its name,
 * description, tiles table, online and internal flags ("YES"/"NO"),
 * definition XML, base map and map adapter bytes.
 */
public class TileLayerRowData implements Serializable
{
  public String name;
  public String description;
  public String tilesTable;
  public String isOnline;
  public String isInternal;
  public String definition;
  public String baseMap;
  public byte[] mapAdapter;
}
