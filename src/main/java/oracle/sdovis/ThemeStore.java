package oracle.sdovis;

import oracle.sdovis.theme.ThemeDefinition;

/**
 * Where the theme definitions of a data source are kept.
 */
public interface ThemeStore
{
  /** Reads and builds the named theme's definition, or returns null when there is none. */
  public ThemeDefinition getThemeDefinition(String themeName);
}
