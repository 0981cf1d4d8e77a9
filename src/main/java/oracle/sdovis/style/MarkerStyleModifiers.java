package oracle.sdovis.style;

/**
 * A marker style's values in pixels for one map: marker width and height (0 until known), label
 * font size, label offset and the marker's orientation angle in radians.
 */
public class MarkerStyleModifiers extends StyleModifiers
{
  private int width = 0;
  private int height = 0;
  private int fontSize = 12;
  private int labelOffsetX = 0;
  private int labelOffsetY = 0;
  private double orientationAngle = 0;

  public MarkerStyleModifiers()
  {
    styleType = "MARKER";
  }

  public int getWidth() { return width; }
  public void setWidth(int width) { this.width = width; }

  public int getHeight() { return height; }
  public void setHeight(int height) { this.height = height; }

  public int getFontSize() { return fontSize; }
  public void setFontSize(int fontSize) { this.fontSize = fontSize; }

  public int getLabelOffsetX() { return labelOffsetX; }
  public void setLabelOffsetX(int labelOffsetX) { this.labelOffsetX = labelOffsetX; }

  public int getLabelOffsetY() { return labelOffsetY; }
  public void setLabelOffsetY(int labelOffsetY) { this.labelOffsetY = labelOffsetY; }

  public double getOrientationAngle() { return orientationAngle; }
  public void setOrientationAngle(double orientationAngle) { this.orientationAngle = orientationAngle; }
}
