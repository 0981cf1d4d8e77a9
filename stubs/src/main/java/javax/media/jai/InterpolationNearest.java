package javax.media.jai;

import java.awt.RenderingHints;

/** Stand-in for JAI's InterpolationNearest (JAI is not served): nearest neighbour on Java2D. */
public class InterpolationNearest extends Interpolation {
  public InterpolationNearest() {
    super(RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
  }
}
