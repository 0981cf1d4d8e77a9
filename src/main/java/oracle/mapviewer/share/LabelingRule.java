package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * How features of a feature type are labeled: the label column and the text style.
 */
public class LabelingRule implements Serializable
{
  static final long serialVersionUID = -3525312416106433542L;

  protected String labelColumn;
  protected String styleName;

  public LabelingRule(String labelColumn, String styleName)
  {
    this.labelColumn = labelColumn;
    this.styleName = styleName;
  }

  public String getLabelColumn()
  {
    return labelColumn;
  }

  public String getStyleName()
  {
    return styleName;
  }
}
