package javax.media.jai;

import java.awt.image.BufferedImage;

/**
 * Stand-in for JAI's RenderedOp (JAI is not served): the result of one JAI.create operation,
 * computed at once on Java2D.
 */
public class RenderedOp extends PlanarImage {
  RenderedOp(BufferedImage result) {
    super(result);
  }
}
