package oracle.sdovis;

import java.io.Serializable;

/**
 * One stored base map of a file data source: its name, description and
 * map definition XML.
 */
public class BasemapRowData implements Serializable
{
  public String name;
  public String description;
  public String definition;
}
