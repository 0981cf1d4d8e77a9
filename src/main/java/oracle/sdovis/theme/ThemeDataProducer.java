package oracle.sdovis.theme;

import oracle.sdovis.StyledFeature;
import oracle.sdovis.ThemeProducer;

/**
 * A theme producer that builds its own styled features; each producer
 * hands out the feature class it fills.
 */
public interface ThemeDataProducer extends ThemeProducer
{
  /** A new, empty styled feature of the kind this producer fills. */
  public StyledFeature getNewStyledFeatureInstance();
}
