package oracle.sdovis.theme;

/**
 * The summary of a theme definition: its name, type, base table, key
 * column, spatial column and SRID.
 */
public class BasicThemeInfo
{
  private String name;
  private String type;
  private String baseTable;
  private String keyColumn;
  private String spatialColumn;
  private int srid;

  public void setName(String name) { this.name = name; }

  public void setType(String type) { this.type = type; }

  public String getBaseTable() { return baseTable; }
  public void setBaseTable(String baseTable) { this.baseTable = baseTable; }

  public void setKeyColumn(String keyColumn) { this.keyColumn = keyColumn; }

  public void setSpatialColumn(String spatialColumn) { this.spatialColumn = spatialColumn; }

  public void setSrid(int srid) { this.srid = srid; }
}
