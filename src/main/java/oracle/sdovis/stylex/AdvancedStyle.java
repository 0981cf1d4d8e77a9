package oracle.sdovis.stylex;

import java.awt.Graphics2D;

import oracle.sdovis.style.Style;

/**
 * A style made of other styles or drawn from attribute values (buckets, collections, charts, dot
 * density, heat maps); it also says how wide its legend entry is.
 */
public interface AdvancedStyle extends Style
{
  /**
   * The width in pixels that the style's legend entry needs.
   * @param g the graphics the legend is drawn with
   * @param size the legend's font size or icon size
   */
  int getMaxLegendWidth(Graphics2D g, int size);
}
