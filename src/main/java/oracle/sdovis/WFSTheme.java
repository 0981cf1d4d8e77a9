package oracle.sdovis;

import oracle.sdovis.theme.WFSThemeDefinition;
import oracle.sdovis.theme.WFSThemeProducer;

/**
 * A theme of the features a Web Feature Service returns.
 */
public class WFSTheme extends Theme
{
  public WFSTheme(WFSThemeDefinition def)
  {
    setDefinition(def);
    setProducer(new WFSThemeProducer(this));
  }

  /** True when the definition names a labeling style. */
  public boolean isTextLabelPresent()
  {
    String[] styles = definition.getLabelingStyles();
    return styles != null && styles.length > 0;
  }

  public void destroy()
  {
    decorator = null;
    producer.destroy();
    definition = null;
  }
}
