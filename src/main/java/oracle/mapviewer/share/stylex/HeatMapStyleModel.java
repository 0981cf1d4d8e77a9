package oracle.mapviewer.share.stylex;

import java.awt.Color;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.XMLUtil;
import oracle.mapviewer.share.style.AbstractStyleModel;
import oracle.mapviewer.share.style.StyleUtils;

/**
 * A heat map style: the colour stops of the gradient, the spot light radius, the grid sample
 * factor, the method (1 kernel density, 2 inverse distance weighting, 3 grid counts), the theme
 * that masks the map and the global value range. Its definition is
 * <pre>
 * &lt;AdvancedStyle&gt;&lt;HeatMapStyle&gt;
 *   &lt;color_stops num_steps="200" alpha="128"&gt;#00ff00,#ffff00,#ff0000&lt;/color_stops&gt;
 *   &lt;spot_light_radius&gt;50px&lt;/spot_light_radius&gt;
 *   &lt;grid_sample_factor&gt;2.5&lt;/grid_sample_factor&gt;
 *   &lt;container_theme&gt;STATES&lt;/container_theme&gt;
 *   &lt;method&gt;DENSITY&lt;/method&gt;
 * &lt;/HeatMapStyle&gt;&lt;/AdvancedStyle&gt;
 * </pre>
 */
public class HeatMapStyleModel extends AbstractStyleModel
{
  static final long serialVersionUID = -5250919062405151012L;

  private static final String[] METHOD_NAMES = {"DENSITY", "IDW", "GRID_COUNT"};

  protected Color[] colorStops = {Color.green, Color.yellow, Color.red};
  protected int numSteps = 200;
  protected int alpha = 128;
  protected SizeDefinition spotLightRadius = new SizeDefinition(50, null);
  protected double gridSampleFactor = 2.5;
  protected String containerThemeName;
  protected int method = 1;
  protected boolean globalCellValueRangeEnforced = false;
  protected double maxPointsInSpotlight = 0;
  /** Global maximum cell values worked out so far, by spot light radius in pixels. */
  protected transient Hashtable globalMaxCellValues;

  public HeatMapStyleModel()
  {
    type = ADVANCED;
  }

  public String getTypeName()
  {
    return "ADVANCED";
  }

  /** The name of method 1, 2 or 3 as the definition writes it; null for another number. */
  public static String getMethodName(int method)
  {
    return (method >= 1 && method <= 3) ? METHOD_NAMES[method - 1] : null;
  }

  /** Colours from a list such as "#00ff00,#ffff00,#ff0000"; an entry that is no colour is null. */
  public static Color[] stringToColorStops(String s)
  {
    if (s == null)
      return new Color[0];
    StringTokenizer st = new StringTokenizer(s, ",; \t\r\n");
    Color[] c = new Color[st.countTokens()];
    for (int i = 0; i < c.length; i++)
      c[i] = StyleUtils.getColor(st.nextToken());
    return c;
  }

  /** The gradient's colours, numSteps of them, with the style's alpha. */
  public Color[] createGradientColors()
  {
    return StyleUtils.createMultiStopGradient(colorStops, numSteps, alpha);
  }

  public Color[] getColorStops() { return colorStops; }
  public void setColorStops(Color[] c) { colorStops = c; }
  public int getNumSteps() { return numSteps; }
  public void setNumSteps(int n) { numSteps = n; }
  public int getAlpha() { return alpha; }
  public void setAlpha(int a) { alpha = a; }

  public void setSpotLightRadiusSize(SizeDefinition s)
  {
    if (s != null)
      spotLightRadius = s;
  }

  public double getSpotLightRadius() { return spotLightRadius.getValue(); }
  public String getSpotLightRadiusUnit() { return spotLightRadius.getUnit(); }
  public double getGridSampleFactor() { return gridSampleFactor; }
  public void setGridSampleFactor(double f) { gridSampleFactor = f; }
  public String getContainerThemeName() { return containerThemeName; }
  public void setContainerThemeName(String n) { containerThemeName = n; }
  public int getMethod() { return method; }
  public void setMethod(int m) { method = m; }
  public boolean isGlobalCellValueRangeEnforced() { return globalCellValueRangeEnforced; }
  public void setGlobalCellValueRangeEnforced(boolean b) { globalCellValueRangeEnforced = b; }
  public double getMaxPointsInSpotlight() { return maxPointsInSpotlight; }
  public void setMaxPointsInSpotlight(double n) { maxPointsInSpotlight = n; }

  /** The global maximum cell value worked out for this radius; -1 when there is none yet. */
  public synchronized double getGlobalMaxCellValue(double spotLightRadiusPx)
  {
    Double d = globalMaxCellValues == null ? null : (Double)globalMaxCellValues.get(Double.valueOf(spotLightRadiusPx));
    return d == null ? -1 : d.doubleValue();
  }

  public synchronized void setGlobalMaxCellValue(double value, double spotLightRadiusPx)
  {
    if (globalMaxCellValues == null)
      globalMaxCellValues = new Hashtable();
    globalMaxCellValues.put(Double.valueOf(spotLightRadiusPx), Double.valueOf(value));
  }

  public Object clone()
  {
    HeatMapStyleModel m = (HeatMapStyleModel)super.clone();
    m.spotLightRadius = (SizeDefinition)spotLightRadius.clone();
    m.colorStops = colorStops == null ? null : colorStops.clone();
    m.globalMaxCellValues = null;
    return m;
  }

  public String toXMLString()
  {
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" ?>\n<AdvancedStyle>\n  <HeatMapStyle>\n");
    sb.append("    <color_stops num_steps=\"").append(numSteps).append("\" alpha=\"").append(alpha).append("\">");
    for (int i = 0; colorStops != null && i < colorStops.length; i++)
      sb.append(i > 0 ? "," : "").append(StyleUtils.getHexidecimalString(colorStops[i]));
    sb.append("</color_stops>\n");
    sb.append("    <spot_light_radius>").append(spotLightRadius).append("</spot_light_radius>\n");
    sb.append("    <grid_sample_factor>").append(gridSampleFactor).append("</grid_sample_factor>\n");
    if (containerThemeName != null)
      sb.append("    <container_theme>").append(XMLUtil.replaceXMLEntities(containerThemeName)).append("</container_theme>\n");
    if (getMethodName(method) != null)
      sb.append("    <method>").append(getMethodName(method)).append("</method>\n");
    if (globalCellValueRangeEnforced)
      sb.append("    <enforce_global_range>true</enforce_global_range>\n    <max_records_in_raidus>")
        .append(maxPointsInSpotlight).append("</max_records_in_raidus>\n");
    sb.append("  </HeatMapStyle>\n</AdvancedStyle>\n");
    return sb.toString();
  }
}
