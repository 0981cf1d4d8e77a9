package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * A width and height sharing one optional unit (see SizeDefinition); a null, "px" or "pt" unit
 * means pixels.
 */
public class SizeDefinition2D implements Serializable, Cloneable
{
  static final long serialVersionUID = -2315829203146722416L;

  protected double width;
  protected double height;
  protected String unit;

  public SizeDefinition2D(double width, double height, String unit)
  {
    this.width = width;
    this.height = height;
    this.unit = unit;
  }

  public double getWidth()
  {
    return width;
  }

  public void setWidth(double width)
  {
    this.width = width;
  }

  public void setWidth(int width)
  {
    this.width = width;
  }

  public double getHeight()
  {
    return height;
  }

  public void setHeight(double height)
  {
    this.height = height;
  }

  public void setHeight(int height)
  {
    this.height = height;
  }

  public void setSize(double width, double height)
  {
    this.width = width;
    this.height = height;
  }

  public String getUnit()
  {
    return unit;
  }

  public void setUnit(String unit)
  {
    this.unit = unit;
  }

  public boolean isPixelUnit()
  {
    return SizeDefinition.isPixelUnit(unit);
  }

  /**
   * Parses a width and a height, each a number with an optional unit; the width's unit wins,
   * and the height's is used when the width has none.
   * @return the size, or null when either is not a number
   */
  public static SizeDefinition2D parse(String width, String height)
  {
    SizeDefinition w = SizeDefinition.parse(width);
    SizeDefinition h = SizeDefinition.parse(height);
    if (w == null || h == null)
      return null;
    return new SizeDefinition2D(w.getValue(), h.getValue(),
                                w.getUnit() != null ? w.getUnit() : h.getUnit());
  }

  public Object clone()
  {
    return new SizeDefinition2D(width, height, unit);
  }
}
