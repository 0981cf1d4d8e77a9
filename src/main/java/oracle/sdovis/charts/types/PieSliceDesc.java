package oracle.sdovis.charts.types;

import java.awt.Color;

/**
 * One slice of a pie chart: its name (null for none), its value and its colour.
 */
public class PieSliceDesc
{
  private String name;
  private double value;
  private Color background = null;

  public PieSliceDesc(String name, double value)
  {
    this.name = name;
    this.value = value;
  }

  public String getName() { return name; }

  public double getValue() { return value; }

  /** The slice's fill colour. */
  public void setBackground(Color c) { background = c; }
  public Color getBackground() { return background; }
}
