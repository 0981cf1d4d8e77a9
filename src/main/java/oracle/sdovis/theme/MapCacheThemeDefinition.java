/*
 * Describes a map cache theme by its name, map source and MapViewer URL, and writes those two
 * values as one map_cache_theme XML element. Its rendering, labeling, highlight, label column,
 * distinct column and basic info accessors all return null.
 */
package oracle.sdovis.theme;

import oracle.mapviewer.share.Field;

public class MapCacheThemeDefinition extends ThemeDefinition
{
  String mapSourceName = null;
  String mapViewerURL = null;

  public MapCacheThemeDefinition(String name, String mapSource, String mapViewerURL)
  {
    this.setName(name);
    this.mapSourceName = mapSource;
    this.mapViewerURL = mapViewerURL;
  }
  
  public String getXMLDefinition()
  {
    // Both values are XML-escaped before being placed into the attributes; a null field is written as the
    // text "null".
    return "<map_cache_theme map_source=\"" + 
           escapeAttr(mapSourceName) + "\" mapviewer_url=\"" + escapeAttr(mapViewerURL) + "\"/>";
  }

  /**
   * The ampersand is replaced first so the entities added by the later replacements are not
   * escaped a second time; null passes through unchanged.
   */
  private static String escapeAttr(String s)
  {
    if (s == null)
      return null;
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;");
  }

  public BasicThemeInfo getBasicThemeInfo()
  {
    return null;
  }

  public String[] getRenderingStyles()
  {
    return null;
  }

  public String[] getLabelingStyles()
  {
    return null;
  }

  public String[] getHighlightStyles()
  {
    return null;
  }

  public String[] getLabelColumns()
  {
    return null;
  }

  public Field[] getDistinctAttrColumns()
  {
    return null;
  }
}
