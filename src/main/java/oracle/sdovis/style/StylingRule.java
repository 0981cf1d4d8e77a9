package oracle.sdovis.style;

import java.util.StringTokenizer;
import java.util.Vector;

import oracle.mapviewer.share.RenderingRule;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Node;

/**
 * One rule of a theme's styling rules: which features it selects (a condition, whose '?' binds
 * the theme's query helper counts and binds, or a complete query), the style that draws them,
 * and the label column, label style and label function. Read from a rule element such as
 * <pre>
 *   &lt;rule column="NAME,TYPE" order_by="POP" sort_order="DESC"&gt;
 *     &lt;features style="C.RED" asis="false"&gt; pop &gt; ? &lt;/features&gt;
 *     &lt;label column="NAME" style="T.CITY"&gt; 1 &lt;/label&gt;
 *   &lt;/rule&gt;
 * </pre>
 */
public class StylingRule implements java.io.Serializable
{
  String spatialColumn = null;
  String featureStyleName = null;
  String featureCond = null;
  boolean queryPassThrough = false;

  boolean labeled = false;
  String labelColumn = null;
  String labelStyleName = null;
  String labelFunction = null;

  boolean starColumn = false;
  String attributeColumnList = null;
  String[] attributeColumns = null;
  String orderByColumns = null;
  String sortOrder = null;

  RenderingRule[] renderingRules = null;

  /**
   * Reads a rule element.
   * @param tableName the theme's base table (not needed by the rule itself)
   * @param geomColumnName the theme's geometry column, the one the rule's features are drawn from
   * @param parser the parser holding the styling rules document
   * @param ruleNode the rule element
   */
  public StylingRule(String tableName, String geomColumnName,
                     XMLDOMParser parser, Node ruleNode)
  {
    spatialColumn = geomColumnName;
    String cols = XMLDOMParser.getAttribute(ruleNode, "column");
    attributeColumnList = cols;
    if (cols != null && cols.trim().equals("*"))
      starColumn = true;
    else if (cols != null && cols.trim().length() > 0)
    {
      Vector v = new Vector();
      StringTokenizer st = new StringTokenizer(cols, ",");
      while (st.hasMoreTokens())
      {
        String c = st.nextToken().trim();
        if (c.length() > 0)
          v.add(c);
      }
      if (v.size() > 0)
        attributeColumns = (String[])v.toArray(new String[v.size()]);
    }
    orderByColumns = emptyToNull(XMLDOMParser.getAttribute(ruleNode, "order_by"));
    sortOrder = emptyToNull(XMLDOMParser.getAttribute(ruleNode, "sort_order"));

    Node features = XMLDOMParser.getSubElement(ruleNode, "features");
    if (features != null)
    {
      featureStyleName = emptyToNull(XMLDOMParser.getAttribute(features, "style"));
      featureCond = XMLDOMParser.getElementValue(features);
      queryPassThrough = "true".equalsIgnoreCase(XMLDOMParser.getAttribute(features, "asis"));
    }

    Node label = XMLDOMParser.getSubElement(ruleNode, "label");
    if (label != null)
    {
      labelColumn = emptyToNull(XMLDOMParser.getAttribute(label, "column"));
      labelStyleName = emptyToNull(XMLDOMParser.getAttribute(label, "style"));
      labelFunction = XMLDOMParser.getElementValue(label);
      labeled = labelColumn != null && labelStyleName != null;
    }
  }

  private static String emptyToNull(String s)
  {
    return (s == null || s.trim().length() == 0) ? null : s.trim();
  }

  /** The geometry column the rule's features are drawn from. */
  public String getSpatialColumn() { return spatialColumn; }

  /** The name of the style that renders the selected features. */
  public String getFeatureStyleName() { return featureStyleName; }

  /** The selection condition (a WHERE fragment, or a whole query), null when none. */
  public String getFeatureCond() { return featureCond; }

  /** True when the condition is to be passed to the database as is. */
  public boolean isQueryPassThrough() { return queryPassThrough; }

  /** True when the condition is a complete SQL query rather than a WHERE fragment. */
  public boolean isCompleteSQLQuery()
  {
    if (featureCond == null)
      return false;
    String s = featureCond.trim().toUpperCase();
    return s.startsWith("SELECT ") || s.startsWith("SELECT\n") || s.startsWith("SELECT\t")
           || s.startsWith("SELECT\r") || s.startsWith("WITH ");
  }

  /** True when the rule has a label column and label style. */
  public boolean getLabeled() { return labeled; }

  public String getLabelColumn() { return labelColumn; }

  public String getLabelStyleName() { return labelStyleName; }

  /** The label function: an expression whose value above 0 means the feature is labelled. */
  public String getLabelFunction() { return labelFunction; }

  /** True when the rule asks for all columns (column="*"). */
  public boolean getStarColumn() { return starColumn; }

  /** The column attribute as written: a comma-separated column list, "*", or null. */
  public String getAttributeColumns() { return attributeColumnList; }

  /** The extra attribute columns the rule fetches, or null. */
  public String[] getAttributeColumnsAsArray() { return attributeColumns; }

  public String getOrderByColumns() { return orderByColumns; }

  public String getSortOrder() { return sortOrder; }

  public RenderingRule[] getRenderingRules() { return renderingRules; }

  public void setRenderingRules(RenderingRule[] renderingRules)
  {
    this.renderingRules = renderingRules;
  }
}
