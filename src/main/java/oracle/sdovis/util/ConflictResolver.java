package oracle.sdovis.util;

import java.awt.geom.Rectangle2D;

/**
 * Keeps the device-space boxes of what has been placed on a map (labels, markers) so that later
 * labels can avoid them.
 */
public interface ConflictResolver
{
  /** Records a placed box. */
  public void insert(Rectangle2D rect);

  /** Records a placed box given by its corner and size. */
  public void insert(double x, double y, double width, double height);

  /** True when the box overlaps any recorded box. */
  public boolean conflicts(Rectangle2D rect);
}
