package oracle.mapviewer.share.stylex;

import java.awt.Color;
import java.io.Serializable;

/**
 * One bar of a bar chart style: the name of the value it shows and its colour.
 */
public class BarInfo implements Serializable
{
  static final long serialVersionUID = -1186430417961880592L;

  String name;
  Color color;

  public BarInfo()
  {
  }

  public BarInfo(String name, Color color)
  {
    this.name = name;
    this.color = color;
  }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public Color getColor() { return color; }
  public void setColor(Color color) { this.color = color; }
}
