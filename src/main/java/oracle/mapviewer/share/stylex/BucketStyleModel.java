package oracle.mapviewer.share.stylex;

/**
 * A bucket style: each feature is drawn with the style of the bucket its value falls in.
 * {@code <AdvancedStyle><BucketStyle><Buckets>...</Buckets></BucketStyle></AdvancedStyle>}
 */
public class BucketStyleModel extends AbstractBucketStyleModel
{
  static final long serialVersionUID = -7367440318230409866L;

  public BucketStyleModel()
  {
  }

  public BucketStyleModel(BucketSeries bs)
  {
    bucketSeries = bs;
  }

  public String toXMLString()
  {
    return "<?xml version=\"1.0\" ?>\n<AdvancedStyle>\n  <BucketStyle>\n   " +
           bucketSeries.toXMLString() + "\n  </BucketStyle>\n</AdvancedStyle>\n";
  }
}
