package oracle.sdovis;

import java.awt.geom.Rectangle2D;

/**
 * What a theme hands its data work to: a producer fetches the theme's
 * features for a query window, keeps them as styled features and answers
 * for them until it is destroyed.
 */
public interface ThemeProducer
{
  /** The theme this producer works for. */
  public Theme getTheme();

  /**
   * Fetches the features inside the query window, ready for rendering.
   * @return the number of features prepared
   */
  public int prepareData(Rectangle2D queryWindow, VisContext context)
    throws DataException;

  /** Called once all themes are prepared, before rendering. */
  public void postPreparation(VisContext context);

  public int size();

  public StyledFeature getStyledFeature(int index);

  public StyledFeature[] getStyledFeatures();

  public void setStyledFeatures(StyledFeature[] features);

  /** The bounds of all features as minX, minY, maxX, maxY, or null. */
  public double[] getDataMBR();

  public StyledFeature[] getSelectedFeatures(Rectangle2D window);

  public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D window, String name);

  /** Stops a preparation under way. */
  public void abort();

  /** Releases what the producer holds. */
  public void destroy();
}
