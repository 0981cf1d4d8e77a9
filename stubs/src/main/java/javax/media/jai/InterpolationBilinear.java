package javax.media.jai;

import java.awt.RenderingHints;

/** Stand-in for JAI's InterpolationBilinear (JAI is not served): bilinear on Java2D. */
public class InterpolationBilinear extends Interpolation {
  public InterpolationBilinear() {
    super(RenderingHints.VALUE_INTERPOLATION_BILINEAR);
  }
}
