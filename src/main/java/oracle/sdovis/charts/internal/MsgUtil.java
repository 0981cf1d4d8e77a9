package oracle.sdovis.charts.internal;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The chart messages by key (e.g. CHT-007), from the message bundle
 * oracle.sdovis.charts.internal.Messages when one ships; otherwise the key itself.
 */
public class MsgUtil
{
  private static final String BUNDLE = "oracle.sdovis.charts.internal.Messages";

  public static String getMsg(String key)
  {
    try {
      return ResourceBundle.getBundle(BUNDLE).getString(key);
    }
    catch (MissingResourceException e) {
      return key;
    }
  }
}
