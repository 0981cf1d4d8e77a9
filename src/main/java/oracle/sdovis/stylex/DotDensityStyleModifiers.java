package oracle.sdovis.stylex;

import oracle.sdovis.style.StyleModifiers;

/**
 * The dot width and height in pixels of a dot density style, converted from a distance unit; like
 * the pie chart's radius they are 5 pixels when no conversion is possible.
 */
public class DotDensityStyleModifiers extends StyleModifiers
{
  private int dotWidth = 5;
  private int dotHeight = 5;

  public DotDensityStyleModifiers()
  {
    styleType = "ADVANCED";
  }

  public int getDotWidth() { return dotWidth; }
  public void setDotWidth(int dotWidth) { this.dotWidth = dotWidth; }

  public int getDotHeight() { return dotHeight; }
  public void setDotHeight(int dotHeight) { this.dotHeight = dotHeight; }
}
