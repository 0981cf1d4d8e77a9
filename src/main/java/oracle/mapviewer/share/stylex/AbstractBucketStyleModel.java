package oracle.mapviewer.share.stylex;

import oracle.mapviewer.share.style.AbstractStyleModel;

/**
 * An advanced style model whose features are sorted into the buckets of a bucket series.
 */
public abstract class AbstractBucketStyleModel extends AbstractStyleModel
{
  static final long serialVersionUID = 7960839128447526371L;

  protected BucketSeries bucketSeries = new BucketSeries();

  protected AbstractBucketStyleModel()
  {
    type = ADVANCED;
  }

  public BucketSeries getBucketSeries()
  {
    return bucketSeries;
  }

  public String getTypeName()
  {
    return "ADVANCED";
  }

  /** The styles the buckets and defaults name. */
  public String[] getStyleDependency()
  {
    return bucketSeries == null ? null : bucketSeries.getStyleNames();
  }

  /** A copy with its own bucket series. */
  public Object clone()
  {
    AbstractBucketStyleModel m = (AbstractBucketStyleModel)super.clone();
    if (bucketSeries != null)
      m.bucketSeries = (BucketSeries)bucketSeries.clone();
    return m;
  }
}
