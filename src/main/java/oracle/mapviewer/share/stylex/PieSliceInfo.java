package oracle.mapviewer.share.stylex;

import java.awt.Color;
import java.io.Serializable;

/**
 * One slice of a pie chart style: the name of the value it shows and its colour.
 */
public class PieSliceInfo implements Serializable
{
  static final long serialVersionUID = 5921837304316278541L;

  String name;
  Color color;

  public PieSliceInfo()
  {
  }

  public PieSliceInfo(String name, Color color)
  {
    this.name = name;
    this.color = color;
  }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public Color getColor() { return color; }
  public void setColor(Color color) { this.color = color; }
}
