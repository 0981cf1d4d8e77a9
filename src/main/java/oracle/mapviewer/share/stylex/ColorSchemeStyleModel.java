/*
 * Adds a base colour and a stroke colour to the inherited bucket series, and writes all three as
 * one ColorSchemeStyle definition inside an AdvancedStyle element.
 */
package oracle.mapviewer.share.stylex;

import java.awt.Color;

import oracle.mapviewer.share.style.StyleUtils;

/**
 * A bucket style whose buckets are shades of one base colour with one stroke colour.
 * {@code <AdvancedStyle><ColorSchemeStyle basecolor="#ff0000" strokecolor="#000000"><Buckets>...}
 */
public class ColorSchemeStyleModel extends AbstractBucketStyleModel
{
  static final long serialVersionUID = 1417239012860743319L;

  protected Color baseColor;
  protected Color strokeColor;

  public Color getBaseColor() { return baseColor; }
  public void setBaseColor(Color c) { baseColor = c; }
  public Color getStrokeColor() { return strokeColor; }
  public void setStrokeColor(Color c) { strokeColor = c; }

  public String toXMLString()
  {
    String xml = "<?xml version=\"1.0\" ?>\n<AdvancedStyle>\n  <ColorSchemeStyle";
    // Each colour attribute is written only when it is set, as the hexadecimal string from
    // StyleUtils, so a null colour leaves no attribute.
    if (baseColor != null)
      xml += " basecolor=\"" + StyleUtils.getHexidecimalString(baseColor) + "\"";
    if (strokeColor != null)
      xml += " strokecolor=\"" + StyleUtils.getHexidecimalString(strokeColor) + "\"";
    // The nested Buckets element comes from the series, in its short equal-range form when the
    // series qualifies.
    return xml + ">\n   " + bucketSeries.toXMLString() + "\n  </ColorSchemeStyle>\n</AdvancedStyle>\n";
  }
}
