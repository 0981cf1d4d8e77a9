package oracle.mapviewer.share.stylex;

import java.util.ArrayList;

import oracle.mapviewer.share.XMLUtil;
import oracle.mapviewer.share.style.AbstractStyleModel;
import oracle.sdovis.style.Style;

/**
 * A collection style: several styles drawn one over the other, each optionally only for one
 * shape (point, line or polygon).
 * {@code <AdvancedStyle><CollectionStyle><style name="C.RED" shape="polygon"/>...</CollectionStyle></AdvancedStyle>}
 */
public class CollectionStyleModel extends AbstractStyleModel
{
  static final long serialVersionUID = -2098218433180462262L;

  public static final String POINT_SHAPE = "point";
  public static final String LINE_SHAPE = "line";
  public static final String POLYGON_SHAPE = "polygon";

  protected ArrayList names = new ArrayList();
  protected ArrayList shapes = new ArrayList();
  protected transient ArrayList styles = new ArrayList();

  public CollectionStyleModel()
  {
    type = ADVANCED;
  }

  public String getTypeName()
  {
    return "ADVANCED";
  }

  /** Adds a member: its name, its style when already known, and its shape or null. */
  public void addStyle(String name, Style style, String shape)
  {
    names.add(name);
    shapes.add(shape);
    styles().add(style);
  }

  private ArrayList styles()
  {
    if (styles == null) {
      styles = new ArrayList();
      for (int i = 0; i < names.size(); i++)
        styles.add(null);
    }
    return styles;
  }

  public int getNumberOfStyles()
  {
    return names.size();
  }

  public String getStyleName(int i)
  {
    return (String)names.get(i);
  }

  public String getStyleShape(int i)
  {
    return (String)shapes.get(i);
  }

  /** The member's style once resolved, else null. */
  public Style getStyle(int i)
  {
    return (Style)styles().get(i);
  }

  /** Sets the style of every member of that name. */
  public void setStyle(String name, Style style)
  {
    for (int i = 0; i < names.size(); i++)
      if (names.get(i).equals(name))
        styles().set(i, style);
  }

  public String[] getStyleDependency()
  {
    return names.size() == 0 ? null : (String[])names.toArray(new String[names.size()]);
  }

  public Object clone()
  {
    CollectionStyleModel m = (CollectionStyleModel)super.clone();
    m.names = new ArrayList(names);
    m.shapes = new ArrayList(shapes);
    m.styles = new ArrayList(styles());
    return m;
  }

  public String toXMLString()
  {
    String xml = "<?xml version=\"1.0\" ?>\n<AdvancedStyle>\n  <CollectionStyle>\n";
    for (int i = 0; i < names.size(); i++) {
      xml += "    <style name=\"" + XMLUtil.replaceXMLEntities(getStyleName(i)) + "\"";
      if (getStyleShape(i) != null)
        xml += " shape=\"" + XMLUtil.replaceXMLEntities(getStyleShape(i)) + "\"";
      xml += "/>\n";
    }
    return xml + "  </CollectionStyle>\n</AdvancedStyle>\n";
  }
}
