package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * How a styling rule's features are drawn from their own columns: a style (usually an advanced
 * style) fed by some columns, and optionally a sub-style fed by other columns whose values change
 * one property of the first (see MARKER_SIZE_SCALE_FACTOR_CHANGE).
 */
public class RenderingRule implements Serializable
{
  static final long serialVersionUID = 2807245328811092733L;

  /** The change property by which a sub-style's value scales the size of a marker. */
  public static final String MARKER_SIZE_SCALE_FACTOR_CHANGE = "MARKER_SIZE";

  protected String styleName;
  protected String[] styleColumns;
  protected String subStyleName;
  protected String[] subStyleColumns;
  protected String changeProperty;

  public RenderingRule(String styleName, String[] styleColumns, String subStyleName,
                       String[] subStyleColumns, String changeProperty)
  {
    this.styleName = styleName;
    this.styleColumns = styleColumns;
    this.subStyleName = subStyleName;
    this.subStyleColumns = subStyleColumns;
    this.changeProperty = changeProperty;
  }

  public String getStyleName()
  {
    return styleName;
  }

  public String[] getStyleColumns()
  {
    return styleColumns;
  }

  public String getSubStyleName()
  {
    return subStyleName;
  }

  public String[] getSubStyleColumns()
  {
    return subStyleColumns;
  }
}
