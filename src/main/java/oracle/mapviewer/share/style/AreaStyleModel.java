package oracle.mapviewer.share.style;

import java.awt.Color;

/**
 * An AREA style: fill colour, border colour and width, an optional LINE style for the border and
 * an optional pattern image (kept beside the definition, not in it). Its definition is
 * <pre>&lt;svg&gt;&lt;g class="area" style="stroke:#000000;fill:#ff0000;line-style:L.RAIL"/&gt;&lt;/svg&gt;</pre>
 */
public class AreaStyleModel extends AbstractStyleModel
{
  static final long serialVersionUID = -5405519862009434071L;

  /** Kinds of area fill that getAreaStyleType reports. */
  public static final int NO_FILL = 0;
  public static final int COLOR_FILL = 1;
  public static final int PATTERN_FILL = 2;

  protected Color fillColor = null;
  protected Color borderColor = null;
  protected float borderWidth = 1.0f;
  protected String borderStyleName = null;
  protected byte[] fillPatternImage = null;

  public AreaStyleModel()
  {
    type = AREA;
  }

  public String getTypeName()
  {
    return "AREA";
  }

  /** PATTERN_FILL when a pattern image is set, else COLOR_FILL when a fill colour is, else NO_FILL. */
  public int getAreaStyleType()
  {
    return fillPatternImage != null ? PATTERN_FILL : fillColor != null ? COLOR_FILL : NO_FILL;
  }

  public Color getFillColor()
  {
    return fillColor;
  }

  public void setFillColor(Color fillColor)
  {
    this.fillColor = fillColor;
  }

  public Color getBorderColor()
  {
    return borderColor;
  }

  public void setBorderColor(Color borderColor)
  {
    this.borderColor = borderColor;
  }

  public float getBorderWidth()
  {
    return borderWidth;
  }

  public void setBorderWidth(float borderWidth)
  {
    this.borderWidth = borderWidth;
  }

  public String getBorderStyleName()
  {
    return borderStyleName;
  }

  public void setBorderStyleName(String borderStyleName)
  {
    this.borderStyleName = borderStyleName;
  }

  public byte[] getFillPatternImage()
  {
    return fillPatternImage;
  }

  public void setFillPatternImage(byte[] fillPatternImage)
  {
    this.fillPatternImage = fillPatternImage;
  }

  public String[] getStyleDependency()
  {
    return borderStyleName == null ? null : new String[] {borderStyleName};
  }

  public String toXMLString()
  {
    StringBuilder sb = new StringBuilder();
    if (borderColor != null)
      sb.append(StyleUtils.colorEntry("stroke", borderColor));
    if (fillColor != null)
      sb.append(sb.length() > 0 ? ";" : "").append(StyleUtils.colorEntry("fill", fillColor));
    if (borderWidth > 1.0f)
      sb.append(sb.length() > 0 ? ";" : "").append("stroke-width:")
        .append(StyleUtils.cleanDecimalZeros(StyleUtils.getUSLocaleFormat(borderWidth), 0));
    if (borderStyleName != null)
      sb.append(sb.length() > 0 ? ";" : "").append("line-style:").append(borderStyleName);
    return svgHeader() + "<g class=\"area\" style=\"" + sb + "\" />\n</svg>\n";
  }
}
