package oracle.sdovis.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;

/**
 * Translation of feature labels through a theme's resource bundle, in the language of the map
 * request.
 */
public class I18nUtil
{
  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /**
   * The resource bundle of the given base name for a language such as "fr" or "pt_BR" (a tag such
   * as "pt-BR" is read too); null when no such bundle can be found.
   */
  public static ResourceBundle getRB(String bundleName, String language)
  {
    if (bundleName == null)
      return null;
    Locale locale = language == null ? Locale.getDefault()
                                     : Locale.forLanguageTag(language.trim().replace('_', '-'));
    try
    {
      return ResourceBundle.getBundle(bundleName, locale);
    }
    catch (MissingResourceException e)
    {
      log.warning("cannot find resource bundle " + bundleName + " for language " + language);
      return null;
    }
  }

  /** The bundle's text for the key; the key itself when the bundle has none. */
  public static String getTranslation(String key, ResourceBundle rb)
  {
    if (key == null || rb == null)
      return key;
    try
    {
      return rb.getString(key);
    }
    catch (MissingResourceException e)
    {
      return key;
    }
  }
}
