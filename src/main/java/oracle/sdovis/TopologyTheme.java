package oracle.sdovis;

import java.awt.geom.Rectangle2D;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.theme.TopologyThemeDefinition;
import oracle.sdovis.theme.TopologyThemeProducer;

/**
 * Topology Theme which holds topology-related data processing and decoration
 * functionalities.
 * 
 */
public class TopologyTheme extends Theme {
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
  
  public TopologyTheme(TopologyThemeDefinition pDefinition) {
    super();
    setDefinition(pDefinition);
    setProducer(new TopologyThemeProducer(this));
  }
  
  /**
   * Release references to other objects, set all objects to null.
   */
  @Override
  public void destroy() {
    // The decorator is only dropped, not destroyed, while the producer is destroyed. producer must
    // be non-null when this is called.
    decorator = null;
    producer.destroy();
    definition = null;
  }
  
  @Override
  public int prepareData(Rectangle2D pArea, VisContext visCtx)
    throws DataException {
    // Data preparation is passed entirely to the topology producer, and its return value is passed
    // back unchanged.
    return getProducer().prepareData(pArea, visCtx);
  }
  
  @Override
  public boolean isTextLabelPresent() {
    // This theme always reports that no text labels are present.
    return false;
  }
}
