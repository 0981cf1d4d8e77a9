package oracle.sdovis;

import java.util.Vector;

/**
 * The themes of a map in drawing order.
 */
public class ThemeList
{
  private final Vector themes = new Vector();

  public int size() { return themes.size(); }

  /** The theme at the index, or null when the index is out of range. */
  public Theme getTheme(int index)
  {
    return (index < 0 || index >= themes.size()) ? null : (Theme)themes.get(index);
  }

  /** Inserts the theme at the index; an index out of range appends it. */
  public void addTheme(Theme theme, int index)
  {
    if (index < 0 || index > themes.size())
      themes.add(theme);
    else
      themes.add(index, theme);
  }

  /** The last theme in the list with the name, ignoring case, or null. */
  public Theme getLastMatchingTheme(String name)
  {
    for (int i = themes.size() - 1; i >= 0; i--)
    {
      Theme t = (Theme)themes.get(i);
      if (t.getName() != null && t.getName().equalsIgnoreCase(name))
        return t;
    }
    return null;
  }

  public void clear() { themes.clear(); }
}
