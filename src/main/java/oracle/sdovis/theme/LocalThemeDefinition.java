/*
 * Holds the optional rendering and labeling style names of a local theme. It produces no XML
 * definition, theme summary, highlight styles, label columns or distinct attribute columns.
 */
package oracle.sdovis.theme;

import oracle.mapviewer.share.Field;

/**
 * Definition for a local theme.
 */
public class LocalThemeDefinition extends ThemeDefinition
{

  private String renderingStyleName;
  private String labelingStyleName;

  public String getXMLDefinition()
  {
    return "";
  }

  public BasicThemeInfo getBasicThemeInfo()
  {
    return null;
  }

  public String[] getRenderingStyles()
  {
    // Each style list is a one-element array holding the name exactly as set, with no change of
    // case, or null when no name is set.
    return renderingStyleName == null ? null : new String[]{renderingStyleName};
  }

  public String[] getLabelingStyles()
  {
    return labelingStyleName == null ? null : new String[]{labelingStyleName};
  }

  public String getRenderingStyleName()
  {
    return renderingStyleName;
  }

  public void setRenderingStyleName(String renderingStyleName)
  {
    this.renderingStyleName = renderingStyleName;
  }

  public String getLabelingStyleName()
  {
    return labelingStyleName;
  }

  public void setLabelingStyleName(String labelingStyleName)
  {
    this.labelingStyleName = labelingStyleName;
  }

  // Not needed.
  public String[] getHighlightStyles()
  {
    return null;
  }

  // Not needed.
  public String[] getLabelColumns()
  {
    return null;
  }

  public Field[] getDistinctAttrColumns()
  {
    return null;
  }

}
