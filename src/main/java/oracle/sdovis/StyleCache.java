package oracle.sdovis;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.style.TruetypeFont;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.style.Style;

/**
 * The styles of one data source by name. A style not yet held is a built-in one or is loaded
 * through the data source's StyleStore; it is named, kept (the least recently used ones beyond the cache size are
 * dropped) and then resolved, so that the styles it refers to are loaded the same way.
 */
public class StyleCache
{
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  private String dataSource;
  private StyleStore store = null;
  private final LinkedHashMap styles;
  private final Hashtable fonts = new Hashtable();

  /**
   * @param dataSource the data source name
   * @param maxSize the most styles kept at once
   */
  public StyleCache(String dataSource, final int maxSize)
  {
    this.dataSource = dataSource;
    styles = new LinkedHashMap(16, 0.75f, true) {
      protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > maxSize;
      }
    };
  }

  public void setStyleStore(StyleStore store)
  {
    this.store = store;
  }

  public StyleStore getStyleStore()
  {
    return store;
  }

  /**
   * The style of the given name (case does not matter), or null when the store has none or it
   * cannot be made.
   */
  public Style get(String name)
  {
    if (name == null)
      return null;
    String key = name.toUpperCase();
    Style style;
    synchronized (styles) {
      style = (Style)styles.get(key);
    }
    if (style != null)
      return style;
    style = BuiltinStyles.get(key);
    if (style == null) {
      if (store == null)
        return null;
      try {
        style = store.getStyleObject(name);
      }
      catch (Exception e) {
        log.log(Level.WARNING, "cannot load style " + name + " of data source " + dataSource, e);
        return null;
      }
      if (style == null)
        return null;
    }
    if (style.getModel() != null && style.getModel().getName() == null)
      style.getModel().setName(key);

    // kept before it is resolved, so styles that refer to each other do not load without end
    synchronized (styles) {
      styles.put(key, style);
    }
    if (!style.resolveStyles(this, null))
      log.warning("style " + name + " refers to styles that cannot be found.");
    return style;
  }

  /** The named TrueType font from the store, or null. */
  public TruetypeFont getFont(String name)
  {
    if (name == null)
      return null;
    String key = name.toUpperCase();
    TruetypeFont f = (TruetypeFont)fonts.get(key);
    if (f != null || store == null)
      return f;
    try {
      f = store.getTTFont(name);
    }
    catch (Exception e) {
      log.log(Level.WARNING, "cannot load font " + name + " of data source " + dataSource, e);
      return null;
    }
    if (f != null)
      fonts.put(key, f);
    return f;
  }
}
