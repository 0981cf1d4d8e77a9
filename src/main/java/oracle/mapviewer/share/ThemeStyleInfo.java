package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * A style a theme uses, as listed for a client: its name, type and description, and whether the
 * theme renders, labels or highlights with it.
 */
public class ThemeStyleInfo implements Serializable
{
  static final long serialVersionUID = 5733116040186451908L;

  protected String name;
  protected String type;
  protected String description;
  protected boolean rendering;
  protected boolean labeling;
  protected boolean highlighting;

  public ThemeStyleInfo(String name)
  {
    this.name = name;
  }

  public String getName() { return name; }
  public void setType(String t) { type = t; }
  public void setDescription(String d) { description = d; }
  public boolean isRendering() { return rendering; }
  public void setRendering(boolean b) { rendering = b; }
  public void setLabeling(boolean b) { labeling = b; }
  public void setHighlighting(boolean b) { highlighting = b; }
}
