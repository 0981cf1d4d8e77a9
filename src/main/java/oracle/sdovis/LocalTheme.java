package oracle.sdovis;

import oracle.sdovis.theme.LocalThemeDataProducer;
import oracle.sdovis.theme.LocalThemeDefinition;

/**
 * A theme whose styled features are already in memory (for example the
 * features selected from another theme) rather than in a data source.
 */
public class LocalTheme extends Theme
{
  public LocalTheme(String name, StyledFeature[] features)
  {
    LocalThemeDefinition def = new LocalThemeDefinition();
    def.setName(name);
    setDefinition(def);
    LocalThemeDataProducer p = new LocalThemeDataProducer(this);
    p.setStyledFeatures(features);
    setProducer(p);
  }

  public boolean isTextLabelPresent()
  {
    return ((LocalThemeDataProducer)producer).isTextLabelPresent();
  }

  public void destroy()
  {
    decorator = null;
    producer.destroy();
    definition = null;
  }
}
