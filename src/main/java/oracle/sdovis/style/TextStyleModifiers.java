package oracle.sdovis.style;

/**
 * A text style's sizes in pixels for one map: font size, smallest font size a label may shrink
 * to (-1 for none) and halo width (-1 for none).
 */
public class TextStyleModifiers extends StyleModifiers
{
  private int fontSize = 12;
  private int minFontSize = -1;
  private float haloWidth = -1;

  public TextStyleModifiers()
  {
    styleType = "TEXT";
  }

  public int getFontSize() { return fontSize; }
  public void setFontSize(int fontSize) { this.fontSize = fontSize; }

  public int getMinFontSize() { return minFontSize; }
  public void setMinFontSize(int minFontSize) { this.minFontSize = minFontSize; }

  public float getHaloWidth() { return haloWidth; }
  public void setHaloWidth(float haloWidth) { this.haloWidth = haloWidth; }
}
