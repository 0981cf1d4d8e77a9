package oracle.sdovis.style;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A style that can measure and draw a label's text.
 */
public interface StyleLabeler
{
  /** The bounds of the text as drawn with this style (sizes from modifiers when given). */
  Rectangle2D getVisualBounds(String text, StyleModifiers modifiers);

  /** Draws the text at (x, y), turned by angle (radians). */
  void drawString(Graphics2D g, float x, float y, double angle, String text,
                  StyleModifiers modifiers) throws StyleNotApplicableException;
}
