/*
 * Describes a dot density style by the name of its marker style and one mutable dot size that
 * holds width, height and unit, 4 by 4 with no unit by default. The int and double accessors read
 * and write that same size, and the int getters truncate, so a width of 4.7 reads as 4. clone
 * gives the copy its own size object, and toXMLString turns the fields into a DotDensityStyle
 * definition.
 */
package oracle.mapviewer.share.stylex;

import oracle.mapviewer.share.SizeDefinition2D;
import oracle.mapviewer.share.XMLUtil;
import oracle.mapviewer.share.style.AbstractStyleModel;
import oracle.mapviewer.share.style.StyleUtils;

/**
 * A dot density style: a feature's value gives the number of dots, of the given size and marker,
 * scattered over it.
 * {@code <AdvancedStyle><DotDensityStyle MarkerStyle="M.DOT" DotWidth="4" DotHeight="4"/></AdvancedStyle>}
 */
public class DotDensityStyleModel extends AbstractStyleModel
{
  static final long serialVersionUID = 2276839137719346211L;

  /** The most dots drawn for one feature. */
  private static final int MAX_DOTS = 100000;

  protected SizeDefinition2D dotSize = new SizeDefinition2D(4, 4, null);
  protected String markerStyleName;

  public DotDensityStyleModel()
  {
    type = ADVANCED;
  }

  public static int getMaxDots()
  {
    return MAX_DOTS;
  }

  public String getTypeName()
  {
    return "ADVANCED";
  }

  public SizeDefinition2D getDotSize() { return dotSize; }
  public int getDotWidth() { return (int)dotSize.getWidth(); }
  public int getDotHeight() { return (int)dotSize.getHeight(); }
  public double getDoubleDotWidth() { return dotSize.getWidth(); }
  public double getDoubleDotHeight() { return dotSize.getHeight(); }
  public void setDotWidth(int w) { dotSize.setWidth(w); }
  public void setDotWidth(double w) { dotSize.setWidth(w); }
  public void setDotHeight(int h) { dotSize.setHeight(h); }
  public void setDotHeight(double h) { dotSize.setHeight(h); }
  public String getDotUnit() { return dotSize.getUnit(); }
  public void setDotUnit(String u) { dotSize.setUnit(u); }
  public String getMarkerStyleName() { return markerStyleName; }
  public void setMarkerStyleName(String n) { markerStyleName = n; }

  public String[] getStyleDependency()
  {
    // Returns null rather than an empty array when no marker is named.
    return markerStyleName == null ? null : new String[] {markerStyleName};
  }

  public Object clone()
  {
    DotDensityStyleModel m = (DotDensityStyleModel)super.clone();
    // Without this copy both models would share one size, and setDotWidth on the clone would
    // resize the original too.
    m.dotSize = (SizeDefinition2D)dotSize.clone();
    return m;
  }

  public String toXMLString()
  {
    // Pixel and null units write bare numbers; any other unit is appended to both the width and
    // the height, so a unit "m" makes DotWidth and DotHeight each end in m.
    String unit = dotSize.isPixelUnit() || dotSize.getUnit() == null ? "" : dotSize.getUnit();
    String xml = "<?xml version=\"1.0\" ?>\n<AdvancedStyle>\n  <DotDensityStyle";
    if (markerStyleName != null)
      xml += " MarkerStyle=\"" + XMLUtil.replaceXMLEntities(markerStyleName) + "\"";
    return xml + " DotWidth=\"" + StyleUtils.cleanDecimalZeros(StyleUtils.getUSLocaleFormat(dotSize.getWidth()), 0) + unit +
           "\" DotHeight=\"" + StyleUtils.cleanDecimalZeros(StyleUtils.getUSLocaleFormat(dotSize.getHeight()), 0) + unit +
           "\"/>\n</AdvancedStyle>\n";
  }
}
