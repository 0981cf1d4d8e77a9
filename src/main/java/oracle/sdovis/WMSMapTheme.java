package oracle.sdovis;

import oracle.sdovis.theme.WMSMapThemeDefinition;
import oracle.sdovis.theme.WMSMapThemeProducer;

/**
 * A theme that is one map image a Web Map Service draws for the map's
 * window.
 */
public class WMSMapTheme extends Theme
{
  private boolean useURLEncoding = false;

  public WMSMapTheme(WMSMapThemeDefinition def)
  {
    setDefinition(def);
    setProducer(new WMSMapThemeProducer(this));
  }

  /** Whether the request's query string is URL-encoded before it is sent; off by default. */
  public boolean getUseURLEncoding() { return useURLEncoding; }

  public void setUseURLEncoding(boolean b) { useURLEncoding = b; }

  /** A map image has no labels. */
  public boolean isTextLabelPresent()
  {
    return false;
  }

  public void destroy()
  {
    decorator = null;
    producer.destroy();
    definition = null;
  }
}
