package javax.media.jai;

import java.awt.RenderingHints;

/**
 * Stand-in for JAI's Interpolation (JAI is not served): names the Java2D interpolation that the
 * geometric operations of JAI.create use.
 */
public abstract class Interpolation {
  /** One of RenderingHints.VALUE_INTERPOLATION_*. */
  final Object java2DHint;

  protected Interpolation(Object java2DHint) {
    this.java2DHint = java2DHint;
  }

  static Object hintOf(Object interp) {
    return interp instanceof Interpolation ? ((Interpolation) interp).java2DHint
        : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
  }
}
