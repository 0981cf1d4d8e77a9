package oracle.sdovis;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

import oracle.mapviewer.share.theme.ThemeDecorator;
import oracle.sdovis.theme.ThemeDefinition;

/**
 * A theme on a map: a definition (what to show and how it is styled), a
 * producer (which fetches the features and keeps them as styled features)
 * and a decorator (the per-map settings given when the theme is added, such
 * as scale limits, labeling and fetch size).
 */
public abstract class Theme
{
  protected ThemeDefinition definition;
  protected ThemeProducer producer;
  protected ThemeDecorator decorator = new ThemeDecorator();
  protected boolean showLabels = true;

  public ThemeDefinition getDefinition() { return definition; }
  public void setDefinition(ThemeDefinition definition) { this.definition = definition; }

  public ThemeProducer getProducer() { return producer; }
  public void setProducer(ThemeProducer producer) { this.producer = producer; }

  public ThemeDecorator getDecorator() { return decorator; }
  public void setDecorator(ThemeDecorator decorator) { this.decorator = decorator; }

  public String getName() { return definition.getName(); }

  public String getDataSourceName() { return definition.getDataSourceName(); }

  public int getSRID() { return definition.getSrid(); }

  public String[] getRenderingStyles() { return definition.getRenderingStyles(); }

  /** The fetch size the decorator gives, else the definition's. */
  public int getFetchSize()
  {
    int size = decorator.getFetchSize();
    return size > 0 ? size : definition.getFetchSize();
  }

  /** "RATIO" when the decorator or the definition asks for ratio scales, else the definition's mode. */
  public String getScaleType()
  {
    if ("RATIO".equalsIgnoreCase(decorator.getScaleType()))
      return "RATIO";
    return definition.getScaleType();
  }

  /** True when the scale is within both the decorator's and the definition's rendering range. */
  public boolean withinRenderScaleLimits(double scale)
  {
    return decorator.withinRenderScaleLimits(scale) &&
           definition.withinRenderScaleLimits(scale);
  }

  /** True when the scale is within both the decorator's and the definition's labeling range. */
  public boolean withinLabelScaleLimits(double scale)
  {
    return decorator.withinLabelScaleLimits(scale) &&
           definition.withinLabelScaleLimits(scale);
  }

  public boolean getShowLabels() { return showLabels; }
  public void setShowLabels(boolean show) { showLabels = show; }

  /**
   * Fetches the theme's features inside the area through the producer.
   * @return the number of features prepared
   */
  public int prepareData(Rectangle2D area, VisContext context) throws DataException
  {
    return producer.prepareData(area, context);
  }

  /** Stops the producer's preparation under way. */
  public void abortPreparation()
  {
    if (producer != null)
      producer.abort();
  }

  public int size() { return producer == null ? 0 : producer.size(); }

  public StyledFeature getStyledFeature(int i) { return producer.getStyledFeature(i); }

  public StyledFeature[] getStyledFeatures() { return producer.getStyledFeatures(); }

  /**
   * The handler of the non-spatial data provider joined to the named theme in
   * this map request, or null when there is none.
   */
  public static NsDpHandler getNsdpHandler(VisContext context, String themeName)
  {
    Vector handlers = context.getNsDpHandlers();
    if (handlers == null || themeName == null)
      return null;
    for (int i = 0; i < handlers.size(); i++)
    {
      NsDpHandler h = (NsDpHandler)handlers.get(i);
      if (h.getDef() != null && themeName.equalsIgnoreCase(h.getDef().getTheme()))
        return h;
    }
    return null;
  }

  /** Whether the theme's features carry text labels. */
  public abstract boolean isTextLabelPresent();

  /** Releases the producer and drops the definition and decorator. */
  public abstract void destroy();
}
