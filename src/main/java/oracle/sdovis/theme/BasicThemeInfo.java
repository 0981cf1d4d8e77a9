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

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }

  public String getType() { return type; }
  public void setType(String type) { this.type = type; }

  public String getBaseTable() { return baseTable; }
  public void setBaseTable(String baseTable) { this.baseTable = baseTable; }

  public String getKeyColumn() { return keyColumn; }
  public void setKeyColumn(String keyColumn) { this.keyColumn = keyColumn; }

  public String getSpatialColumn() { return spatialColumn; }
  public void setSpatialColumn(String spatialColumn) { this.spatialColumn = spatialColumn; }

  public int getSrid() { return srid; }
  public void setSrid(int srid) { this.srid = srid; }
}
