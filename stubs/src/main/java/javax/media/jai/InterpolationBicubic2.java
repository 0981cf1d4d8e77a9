package javax.media.jai;

import java.awt.RenderingHints;

/**
 * Stand-in for JAI's InterpolationBicubic2 (JAI is not served). Java2D has a single bicubic
 * kernel, so this second bicubic kind draws with the same one as InterpolationBicubic.
 */
public class InterpolationBicubic2 extends Interpolation {
  public InterpolationBicubic2(int subsampleBits) {
    super(RenderingHints.VALUE_INTERPOLATION_BICUBIC);
  }
}
