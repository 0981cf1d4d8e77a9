package oracle.sdovis.theme;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;

/**
 * A definition of a theme of vector features: besides the common settings it
 * has a key column, identifiable (info) columns, a highlight style and the
 * rendering rules that style its features.
 */
public abstract class VectorThemeDefinition extends ThemeDefinition
{
  protected Field[] identifiableColumns;
  protected String highlightStyleName;
  protected RenderingRule[] renderingRules;

  /** The column that identifies a feature. */
  public abstract String getKeyColumn();

  public Field[] getIdentifiableColumns() { return identifiableColumns; }
  public void setIdentifiableColumns(Field[] columns) { identifiableColumns = columns; }

  public String getHighlightStyleName() { return highlightStyleName; }
  public void setHighlightStyleName(String name) { highlightStyleName = name; }

  public RenderingRule[] getRenderingRules() { return renderingRules; }
  public void setRenderingRules(RenderingRule[] rules) { renderingRules = rules; }

  /** The highlight style as a one-name list, or null when none is set. */
  public String[] getHighlightStyles()
  {
    return highlightStyleName == null ? null : new String[]{highlightStyleName};
  }
}
