package javax.media.jai.operator;

/** Stand-in for JAI's TransposeDescriptor (JAI is not served): the transpose kinds used here. */
public class TransposeDescriptor {
  /** Rows swapped top to bottom. */
  public static final Integer FLIP_VERTICAL = Integer.valueOf(0);
}
