package oracle.sdovis.stylex;

import oracle.sdovis.style.StyleModifiers;

/**
 * A bar chart's bar width and height in pixels, converted from a distance unit; like the pie
 * chart's radius they are 5 pixels when no conversion is possible.
 */
public class BarChartStyleModifiers extends StyleModifiers
{
  private int barWidth = 5;
  private int barHeight = 5;

  public BarChartStyleModifiers()
  {
    styleType = "ADVANCED";
  }

  public int getBarWidth() { return barWidth; }
  public void setBarWidth(int barWidth) { this.barWidth = barWidth; }

  public int getBarHeight() { return barHeight; }
  public void setBarHeight(int barHeight) { this.barHeight = barHeight; }
}
