package javax.media.jai.operator;

/** Stand-in for JAI's MedianFilterDescriptor (JAI is not served): the mask shape it names. */
public class MedianFilterDescriptor {
  /** A square mask of the given size around each pixel. */
  public static final Integer MEDIAN_MASK_SQUARE = Integer.valueOf(1);
}
