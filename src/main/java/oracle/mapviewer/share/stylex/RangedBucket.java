/*
 * Places a numeric value in a half-open range and writes that range, with the inherited label and
 * style attributes, as a RangedBucket element.
 */
package oracle.mapviewer.share.stylex;

import oracle.mapviewer.share.Field;

/**
 * A bucket of the numbers from low (included) to high (excluded); a null bound leaves that end
 * open.
 */
public class RangedBucket extends Bucket
{
  static final long serialVersionUID = -2370361183004813307L;

  protected Field low;
  protected Field high;

  public RangedBucket(String id, Field low, Field high)
  {
    super(id);
    this.low = low;
    this.high = high;
  }

  public Field getLow() { return low; }
  public Field getHigh() { return high; }

  public boolean contains(Field value)
  {
    if (value == null || value.isNoData())
      return false;
    double v;
    try {
      v = value.getDouble();
    }
    catch (NumberFormatException e) {
      // A value that does not parse as a number falls in no ranged bucket.
      return false;
    }
    // The high bound is excluded: with low 0 and high 10, 9.99 is taken but 10 is not, and
    // BucketSeries.getBucketIndex gives 10 only to the last bucket.
    return (low == null || v >= low.getDouble()) && (high == null || v < high.getDouble());
  }

  public String toXMLString()
  {
    String s = "<RangedBucket" + commonAttributes();
    if (low != null)
      s += " low=\"" + low.getString() + "\"";
    if (high != null)
      s += " high=\"" + high.getString() + "\"";
    return s + "/>";
  }
}
