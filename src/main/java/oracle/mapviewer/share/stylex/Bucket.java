package oracle.mapviewer.share.stylex;

import java.io.Serializable;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.XMLUtil;

/**
 * One bucket of a bucket style: an id, a label, and the styles (by name, and once resolved the
 * style objects) that draw and label the features whose value falls in it.
 */
public abstract class Bucket implements Serializable, Cloneable
{
  static final long serialVersionUID = 7003615069574810124L;

  protected String id;
  protected String bucketLabel;
  protected String renderStyleName;
  protected String labelStyleName;
  protected transient Object renderStyle;
  protected transient Object labelStyle;

  protected Bucket(String id)
  {
    this.id = id;
  }

  public String getId() { return id; }
  public String getBucketLabel() { return bucketLabel; }
  public void setBucketLabel(String label) { bucketLabel = label; }
  public String getRenderStyleName() { return renderStyleName; }
  public void setRenderStyleName(String name) { renderStyleName = name; }
  public String getLabelStyleName() { return labelStyleName; }
  public void setLabelStyleName(String name) { labelStyleName = name; }
  /** The resolved render style (an oracle.sdovis.style.Style), or null. */
  public Object getRenderStyle() { return renderStyle; }
  public void setRenderStyle(Object style) { renderStyle = style; }
  /** The resolved label style (an oracle.sdovis.style.Style), or null. */
  public Object getLabelStyle() { return labelStyle; }
  public void setLabelStyle(Object style) { labelStyle = style; }

  /** True when the value falls in this bucket. */
  public abstract boolean contains(Field value);

  /** The bucket's element in a Buckets definition. */
  public abstract String toXMLString();

  /** The label, style and label_style attributes, each when set. */
  protected String commonAttributes()
  {
    String s = "";
    if (bucketLabel != null)
      s += " label=\"" + XMLUtil.replaceXMLEntities(bucketLabel) + "\"";
    if (renderStyleName != null)
      s += " style=\"" + XMLUtil.replaceXMLEntities(renderStyleName) + "\"";
    if (labelStyleName != null)
      s += " label_style=\"" + XMLUtil.replaceXMLEntities(labelStyleName) + "\"";
    return s;
  }

  public Object clone()
  {
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }
}
