package oracle.sdovis;

/**
 * One stored style as it sits in a style store: its name, type name (COLOR, LINE, AREA, ...),
 * description, XML definition, optional image and optional geometry.
 */
public class StyleRowData implements java.io.Serializable
{
  public String name = null;
  public String type = null;
  public String description = null;
  public String definition = null;
  public byte[] image = null;
  public JSDOGeometry geometry = null;

  public StyleRowData()
  {
  }
}
