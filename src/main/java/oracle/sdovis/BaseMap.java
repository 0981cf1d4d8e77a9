package oracle.sdovis;

import java.sql.SQLException;
import java.util.Hashtable;

import oracle.mapviewer.share.theme.ThemeDecorator;

/**
 * A stored base map: a named, ordered list of predefined themes, each with
 * the settings (decorator) it is drawn with, plus an initial center and
 * custom tags.
 */
public class BaseMap
{
  /** One theme of a base map: the predefined theme's name and its settings. */
  public static class PredefinedThemeDesc
  {
    public String name;
    public ThemeDecorator mods;
  }

  protected String name;
  protected String description;
  protected double initX;
  protected double initY;
  protected PredefinedThemeDesc[] themes;
  protected Hashtable customTags;

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }

  public void setDescription(String description) { this.description = description; }

  public void setInitX(double x) { initX = x; }
  public void setInitY(double y) { initY = y; }

  /** The themes in drawing order. */
  public void setThemes(PredefinedThemeDesc[] themes) { this.themes = themes; }

  public void setCustomTags(Hashtable tags) { customTags = tags; }

  /**
   * Adds the base map's themes, in order, at the end of the map maker's theme
   * list, each from the map maker's master data source with a copy of its
   * settings (the copy keeps per-map state such as "prepared" apart).
   */
  public void addMapToMapMaker(DBMapMaker mm) throws SQLException
  {
    if (themes == null)
      return;
    String ds = mm.vc.getMasterDataSourceName();
    for (int i = 0; i < themes.length; i++)
    {
      ThemeDecorator mods = themes[i].mods != null ? (ThemeDecorator)themes[i].mods.clone()
                                                   : new ThemeDecorator();
      mm.addPredefinedTheme(themes[i].name, ds, mm.vc.getThemeList().size(), mods, null, null);
    }
  }
}
