/*
 * Holds a COLOR style's fill colour, stroke colour and stroke width, and writes them as the style
 * attribute of one g element after the shared svg header. styleString joins only the parts that
 * are set, in the order stroke, fill, width. toXMLString wraps that string in the element.
 */
package oracle.mapviewer.share.style;

import java.awt.Color;

/**
 * A COLOR style: a fill colour, a stroke colour and a stroke width. Its definition is
 * <pre>&lt;svg&gt;&lt;g class="color" style="stroke:#000000;fill:#ff0000;stroke-width:2"/&gt;&lt;/svg&gt;</pre>
 */
public class ColorStyleModel extends AbstractStyleModel
{
  static final long serialVersionUID = 4978420357393620329L;

  protected Color fillColor = null;
  protected Color strokeColor = null;
  protected float strokeWidth = 1.0f;

  public ColorStyleModel()
  {
    type = COLOR;
  }

  public String getTypeName()
  {
    return "COLOR";
  }

  public Color getFillColor()
  {
    return fillColor;
  }

  public void setFillColor(Color fillColor)
  {
    this.fillColor = fillColor;
  }

  public Color getStrokeColor()
  {
    return strokeColor;
  }

  public void setStrokeColor(Color strokeColor)
  {
    this.strokeColor = strokeColor;
  }

  public float getStrokeWidth()
  {
    return strokeWidth;
  }

  public void setStrokeWidth(float strokeWidth)
  {
    this.strokeWidth = strokeWidth;
  }

  /** The style string of the g element, e.g. "stroke:#000000;fill:#ff0000;stroke-width:2". */
  String styleString()
  {
    StringBuilder sb = new StringBuilder();
    if (strokeColor != null)
      sb.append(StyleUtils.colorEntry("stroke", strokeColor));
    if (fillColor != null)
      sb.append(sb.length() > 0 ? ";" : "").append(StyleUtils.colorEntry("fill", fillColor));
    // Width 1 is the default and is left out, as is any width of 0 or below. For example, with no
    // colours and width 1 the style string is empty.
    if (strokeWidth > 0 && strokeWidth != 1.0f)
      sb.append(sb.length() > 0 ? ";" : "").append("stroke-width:")
        .append(StyleUtils.cleanDecimalZeros(StyleUtils.getUSLocaleFormat(strokeWidth), 0));
    return sb.toString();
  }

  public String toXMLString()
  {
    return svgHeader() + "<g class=\"color\" style=\"" + styleString() + "\" />\n</svg>\n";
  }
}
