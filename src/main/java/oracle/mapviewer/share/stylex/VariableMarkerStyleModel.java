package oracle.mapviewer.share.stylex;

import oracle.mapviewer.share.SizeDefinition2D;
import oracle.mapviewer.share.XMLUtil;
import oracle.mapviewer.share.style.StyleUtils;

/**
 * A bucket style that draws one base marker, growing from a start size by an increment from
 * bucket to bucket.
 * {@code <AdvancedStyle><VariableMarkerStyle basemarker="M.CIRCLE" startsize="8" increment="4"><Buckets>...}
 */
public class VariableMarkerStyleModel extends AbstractBucketStyleModel
{
  static final long serialVersionUID = -3470926717712930517L;

  protected String baseMarkerName;
  /** Width holds the start size and height the increment. */
  protected SizeDefinition2D sizes = new SizeDefinition2D(10, 5, null);

  public String getBaseMarkerName() { return baseMarkerName; }
  public void setBaseMarkerName(String n) { baseMarkerName = n; }

  public void setSizes(SizeDefinition2D s)
  {
    if (s != null)
      sizes = new SizeDefinition2D(s.getWidth(), s.getHeight(), s.getUnit());
  }

  public double getStartSize() { return sizes.getWidth(); }
  public double getIncrement() { return sizes.getHeight(); }
  public String getSizesUnit() { return sizes.getUnit(); }

  /** The base marker and the styles the buckets name. */
  public String[] getStyleDependency()
  {
    String[] b = super.getStyleDependency();
    if (baseMarkerName == null)
      return b;
    String[] s = new String[(b == null ? 0 : b.length) + 1];
    s[0] = baseMarkerName;
    for (int i = 1; i < s.length; i++)
      s[i] = b[i - 1];
    return s;
  }

  public Object clone()
  {
    VariableMarkerStyleModel m = (VariableMarkerStyleModel)super.clone();
    m.sizes = (SizeDefinition2D)sizes.clone();
    return m;
  }

  public String toXMLString()
  {
    String unit = sizes.getUnit() == null || sizes.getUnit().equalsIgnoreCase("px") ? "" : sizes.getUnit();
    return "<?xml version=\"1.0\" ?>\n<AdvancedStyle>\n  <VariableMarkerStyle basemarker=\"" +
           XMLUtil.replaceXMLEntities(baseMarkerName) + "\" startsize=\"" +
           StyleUtils.cleanDecimalZeros(StyleUtils.getUSLocaleFormat(sizes.getWidth()), 0) + unit +
           "\" increment=\"" + StyleUtils.cleanDecimalZeros(StyleUtils.getUSLocaleFormat(sizes.getHeight()), 0) + unit +
           "\">\n   " + bucketSeries.toXMLString() + "\n  </VariableMarkerStyle>\n</AdvancedStyle>\n";
  }
}
