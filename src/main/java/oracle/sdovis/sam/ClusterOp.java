/*
 * Declares an empty public class with no fields or methods.
 */
package oracle.sdovis.sam;

public class ClusterOp {
}
