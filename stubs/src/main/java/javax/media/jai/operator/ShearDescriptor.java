package javax.media.jai.operator;

/** Stand-in for JAI's ShearDescriptor (JAI is not served): the shear directions. */
public class ShearDescriptor {
  /** x' = x + shear * y. */
  public static final Integer SHEAR_HORIZONTAL = Integer.valueOf(0);
  /** y' = y + shear * x. */
  public static final Integer SHEAR_VERTICAL = Integer.valueOf(1);
}
