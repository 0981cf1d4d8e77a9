package oracle.sdovis.theme;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.ThemeStyleInfo;
import oracle.sdovis.MapMaker;
import oracle.sdovis.VisContext;
import oracle.sdovis.style.Style;

/**
 * What every theme definition holds: name, description, data source, SRID,
 * fetch size, scale mode with its rendering and labeling scale ranges, and
 * custom tags. Each kind of theme adds its own settings, its XML form and
 * its summary.
 * <p>
 * Scales follow the theme XML: a min scale is the largest scale at which the
 * theme shows and a max scale the smallest, so an unset min is positive
 * infinity and an unset max negative infinity.
 */
public abstract class ThemeDefinition
{
  protected String name;
  protected String description;
  protected String dataSource;
  protected int srid;
  protected boolean is9i;
  protected int fetchSize = 100;
  protected String scaleType = "MAPVIEWER_NATIVE";
  protected double minRenderScale = Double.POSITIVE_INFINITY;
  protected double maxRenderScale = Double.NEGATIVE_INFINITY;
  protected double minLabelScale = Double.POSITIVE_INFINITY;
  protected double maxLabelScale = Double.NEGATIVE_INFINITY;
  protected Hashtable customTags = new Hashtable();
  protected String resourceClassName;

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }

  public void setDescription(String description) { this.description = description; }

  public String getDataSourceName() { return dataSource; }
  public void setDataSourceName(String dataSource) { this.dataSource = dataSource; }

  public int getSrid() { return srid; }
  public void setSrid(int srid) { this.srid = srid; }

  public boolean is9i() { return is9i; }
  public void set9i(boolean is9i) { this.is9i = is9i; }

  public int getFetchSize() { return fetchSize; }
  public void setFetchSize(int fetchSize) { this.fetchSize = fetchSize; }

  /**
   * "RATIO" (any case) is kept as the constant "RATIO", which callers compare
   * by identity; any other mode is kept as given.
   */
  public void setScaleType(String scaleType)
  {
    this.scaleType = "RATIO".equalsIgnoreCase(scaleType) ? "RATIO" : scaleType;
  }
  public String getScaleType() { return scaleType; }

  public void setMinRenderScale(double s) { minRenderScale = s; }
  public void setMaxRenderScale(double s) { maxRenderScale = s; }
  public void setMinLabelScale(double s) { minLabelScale = s; }
  public void setMaxLabelScale(double s) { maxLabelScale = s; }

  /** True when the scale lies within the theme's rendering scale range. */
  public boolean withinRenderScaleLimits(double scale)
  {
    return scale <= minRenderScale && scale >= maxRenderScale;
  }

  /** True when the scale lies within the theme's labeling scale range. */
  public boolean withinLabelScaleLimits(double scale)
  {
    return scale <= minLabelScale && scale >= maxLabelScale;
  }

  /** The resource bundle class whose messages the styling rules refer to, or null. */
  public String getResourceClassName() { return resourceClassName; }
  public void setResourceClassName(String name) { resourceClassName = name; }

  public void clearCustomTags() { customTags.clear(); }

  public void addCustomTag(String name, String value) { customTags.put(name, value); }

  /** The type name a stored theme is created under, or null for none. */
  public String getThemeType() { return null; }

  /** The columns whose distinct values the theme shows; none by default. */
  public Field[] getDistinctAttrColumns() { return null; }

  /**
   * The styles the theme uses, each once per use: highlight styles first,
   * then rendering styles, then labeling styles, with their type and
   * description. Styles that cannot be found are left out; null when the
   * theme uses none.
   */
  public ThemeStyleInfo[] getStyleList(VisContext vc)
  {
    ArrayList list = new ArrayList();
    add(list, getHighlightStyles(), vc, 0);
    add(list, getRenderingStyles(), vc, 1);
    add(list, getLabelingStyles(), vc, 2);
    return list.isEmpty() ? null : (ThemeStyleInfo[])list.toArray(new ThemeStyleInfo[list.size()]);
  }

  private void add(ArrayList list, String[] names, VisContext vc, int use)
  {
    HashSet seen = new HashSet();
    for (int i = 0; names != null && i < names.length; i++)
    {
      if (names[i] == null || !seen.add(names[i].toUpperCase()))
        continue;
      Style sty = MapMaker.getStyleWithName(names[i], dataSource, vc);
      if (sty == null)
        continue;
      ThemeStyleInfo info = new ThemeStyleInfo(names[i]);
      info.setHighlighting(use == 0);
      info.setRendering(use == 1);
      info.setLabeling(use == 2);
      info.setType(sty.getModel().getTypeName());
      info.setDescription(sty.getModel().getDescription());
      list.add(info);
    }
  }

  /** The styling rules document of this theme. */
  public abstract String getXMLDefinition();

  public abstract BasicThemeInfo getBasicThemeInfo();

  /** Names of the styles that render the features, or null. */
  public abstract String[] getRenderingStyles();

  /** Names of the styles that label the features, or null. */
  public abstract String[] getLabelingStyles();

  public abstract String[] getHighlightStyles();

  public abstract String[] getLabelColumns();
}
