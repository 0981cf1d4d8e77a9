package oracle.sdovis;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The engine's messages, looked up by key in the resource bundle oracle.sdovis.RSBundle
 * (an RSBundle.properties beside this class) when one ships; without a bundle or a text for
 * the key, the key itself is the message.
 */
public class RSBundle
{
  private static ResourceBundle bundle;
  private static boolean loaded;

  private static synchronized ResourceBundle getBundle()
  {
    if (!loaded)
    {
      loaded = true;
      try {
        bundle = ResourceBundle.getBundle("oracle.sdovis.RSBundle");
      } catch (MissingResourceException ex) {
        bundle = null;
      }
    }
    return bundle;
  }

  public static String getMsg(String key)
  {
    ResourceBundle rb = getBundle();
    if (rb != null && key != null)
    {
      try {
        return rb.getString(key);
      } catch (MissingResourceException ex) {
      }
    }
    return key;
  }
}
