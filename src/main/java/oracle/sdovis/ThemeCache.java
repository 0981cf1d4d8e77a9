package oracle.sdovis;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.sdovis.theme.ThemeDefinition;

/**
 * The theme definitions of one data source that have been read from its
 * theme store, kept by upper-cased name. When more than the capacity are
 * kept, the one used longest ago is dropped.
 */
public class ThemeCache
{
  private final String dataSourceName;
  private final ThemeStore store;
  private final LinkedHashMap themes;

  public ThemeCache(String dataSourceName, final int capacity, ThemeStore store)
  {
    this.dataSourceName = dataSourceName;
    this.store = store;
    this.themes = new LinkedHashMap(16, 0.75f, true)
    {
      protected boolean removeEldestEntry(Map.Entry eldest)
      {
        return size() > capacity;
      }
    };
  }

  /** The cached definition of the named theme, or null when it is not cached. */
  public synchronized ThemeDefinition getThemeDefinition(String name)
  {
    return name == null ? null : (ThemeDefinition)themes.get(name.toUpperCase());
  }

  /** The named theme's definition, read from the store and cached when not yet cached. */
  public ThemeDefinition getOrLoadThemeDefinition(String name)
  {
    ThemeDefinition td = getThemeDefinition(name);
    if (td != null || name == null || store == null)
      return td;
    td = store.getThemeDefinition(name);
    if (td != null)
    {
      synchronized (this)
      {
        themes.put(name.toUpperCase(), td);
      }
    }
    return td;
  }

  public synchronized void remove(String name)
  {
    if (name != null)
      themes.remove(name.toUpperCase());
  }

  public synchronized void removeAll()
  {
    themes.clear();
  }

  /** The names of the cached themes. */
  public synchronized String[] getCachedThemeNames()
  {
    String[] names = new String[themes.size()];
    Iterator it = themes.keySet().iterator();
    for (int i = 0; it.hasNext(); i++)
      names[i] = (String)it.next();
    return names;
  }
}
