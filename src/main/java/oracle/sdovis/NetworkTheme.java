package oracle.sdovis;

import oracle.sdovis.theme.NetworkThemeDefinition;
import oracle.sdovis.theme.NetworkThemeProducer;

/**
 * A theme of a spatial network: its NetworkThemeProducer loads the links and nodes of the network
 * inside the query window, styled and labelled as the NetworkThemeDefinition says.
 */
public class NetworkTheme extends Theme
{
  public NetworkTheme(NetworkThemeDefinition definition)
  {
    setDefinition(definition);
    setProducer(new NetworkThemeProducer(this));
  }

  public void destroy()
  {
    decorator = null;
    producer.destroy();
    definition = null;
  }

  /** True when links or nodes are labelled. */
  public boolean isTextLabelPresent()
  {
    return definition.getLabelingStyles() != null;
  }
}
