package oracle.sdovis.theme;

import oracle.sdovis.PredefinedGeometryTheme;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DataSourceI;

/**
 * Helpers for building themes outside a map's theme list.
 */
public class ThemeUtils
{
  /**
   * A predefined geometry theme made from the named theme's stored
   * definition, or null when the data source has no such theme or the theme
   * is of another kind.
   */
  public static Theme loadPredefinedGeometryTheme(String themeName, String dataSourceName,
                                                  VisContext vc)
  {
    DataSourceI ds = DSManager.get(dataSourceName);
    if (ds == null || ds.getThemeCache() == null || themeName == null)
      return null;
    ThemeDefinition td = ds.getThemeCache().getOrLoadThemeDefinition(themeName.toUpperCase());
    if (!(td instanceof PredGeomThemeDefinition))
      return null;
    return new PredefinedGeometryTheme((PredGeomThemeDefinition)td);
  }
}
