package oracle.mapviewer.share;

/**
 * A streamed feature with the names of its rendering and labeling styles and the attribute
 * columns each of them reads.
 */
public class SimpleStyledFeature extends SimpleFeature
{
  static final long serialVersionUID = 4373525447520788095L;

  protected String renderingStyleName;
  protected String[] renderingColumns;
  protected String labelingStyleName;
  protected String[] labelingColumns;

  public String getRenderingStyleName() { return renderingStyleName; }
  public void setRenderingStyleName(String name) { renderingStyleName = name; }
  public String[] getRenderingColumns() { return renderingColumns; }
  public void setRenderingColumns(String[] cols) { renderingColumns = cols; }
  public String getLabelingStylename() { return labelingStyleName; }
  public void setLabelingStylename(String name) { labelingStyleName = name; }
  public String[] getLabeingColumns() { return labelingColumns; }
  public void setLabeingColumns(String[] cols) { labelingColumns = cols; }
}
