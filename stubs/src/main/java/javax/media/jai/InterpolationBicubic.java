package javax.media.jai;

import java.awt.RenderingHints;

/**
 * Stand-in for JAI's InterpolationBicubic (JAI is not served): Java2D's bicubic interpolation.
 * Java2D samples at full precision, so the subsample bits are not used.
 */
public class InterpolationBicubic extends Interpolation {
  public InterpolationBicubic(int subsampleBits) {
    super(RenderingHints.VALUE_INTERPOLATION_BICUBIC);
  }
}
