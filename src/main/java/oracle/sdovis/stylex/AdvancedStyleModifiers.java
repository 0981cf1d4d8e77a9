package oracle.sdovis.stylex;

import java.util.Hashtable;

import oracle.sdovis.style.StyleModifiers;

/**
 * The pixel values of the styles an advanced style is made of, each under the key its apply
 * methods look it up by (an upper-cased style name, with "_" and a bucket index for buckets).
 */
public class AdvancedStyleModifiers extends StyleModifiers
{
  private Hashtable modifiers = new Hashtable();

  public AdvancedStyleModifiers()
  {
    styleType = "ADVANCED";
  }

  public void addStyleModifiers(String key, StyleModifiers mods)
  {
    modifiers.put(key, mods);
  }

  /** The values under a key, or null. */
  public StyleModifiers getStyleModifiers(String key)
  {
    return key == null ? null : (StyleModifiers)modifiers.get(key);
  }

  /** All values by key. */
  public Hashtable getStyleModifiers()
  {
    return modifiers;
  }
}
