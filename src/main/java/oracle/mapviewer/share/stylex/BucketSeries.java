package oracle.mapviewer.share.stylex;

import java.io.Serializable;
import java.util.ArrayList;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.XMLUtil;

/**
 * The ordered buckets of a bucket style with its default render and label styles. Written as
 * <pre>
 * &lt;Buckets default_style="C.GRAY"&gt;
 *   &lt;RangedBucket label="low" low="0" high="10" style="C.RED"/&gt;
 *   &lt;CollectionBucket label="ab" style="C.BLUE"&gt;a,b&lt;/CollectionBucket&gt;
 * &lt;/Buckets&gt;
 * </pre>
 * or, for equal ranges, as {@code <Buckets low="0" high="100" nbuckets="5" styles="..."/>}.
 */
public class BucketSeries implements Serializable, Cloneable
{
  static final long serialVersionUID = -6890383001577963426L;

  protected ArrayList buckets = new ArrayList();
  protected String defaultRenderStyleName;
  protected String defaultLabelStyleName;
  protected transient Object defaultRenderStyle;
  protected transient Object defaultLabelStyle;
  /** How the buckets were given (see BucketStyle.EQUALRANGED, RANGEDBUCKET, COLLECTIONBUCKET). */
  protected int scheme = 0;
  /** Set by setupEqualRangedBuckets, with its range, until the buckets change. */
  protected boolean equalRanged = false;
  protected double equalLow, equalHigh;

  public BucketSeries()
  {
  }

  public int size()
  {
    return buckets.size();
  }

  public ArrayList getBuckets()
  {
    return buckets;
  }

  public void add(Bucket b)
  {
    buckets.add(b);
    equalRanged = false;
  }

  public void removeAll()
  {
    buckets.clear();
    equalRanged = false;
  }

  public Bucket getBucket(int i)
  {
    return (Bucket)buckets.get(i);
  }

  public Bucket getBucketById(String id)
  {
    for (int i = 0; i < buckets.size(); i++) {
      Bucket b = (Bucket)buckets.get(i);
      if (id != null && id.equals(b.getId()))
        return b;
    }
    return null;
  }

  /**
   * The index of the bucket that takes the value: the first that contains it, else a ranged
   * bucket whose high bound equals it when it is the last one, else a "#DEFAULT#" collection
   * bucket; -1 when none does.
   */
  public int getBucketIndex(Field value)
  {
    if (value == null)
      return -1;
    for (int i = 0; i < buckets.size(); i++)
      if (((Bucket)buckets.get(i)).contains(value))
        return i;
    if (buckets.size() > 0 && buckets.get(buckets.size() - 1) instanceof RangedBucket) {
      RangedBucket last = (RangedBucket)buckets.get(buckets.size() - 1);
      try {
        if (last.getHigh() != null && !value.isNoData() && value.getDouble() == last.getHigh().getDouble())
          return buckets.size() - 1;
      }
      catch (NumberFormatException e) {
      }
    }
    for (int i = 0; i < buckets.size(); i++)
      if (buckets.get(i) instanceof CollectionBucket && ((CollectionBucket)buckets.get(i)).isDefault())
        return i;
    return -1;
  }

  /** The bucket that takes the value (see getBucketIndex), or null. */
  public Bucket getBucket(Field value)
  {
    int i = getBucketIndex(value);
    return i < 0 ? null : (Bucket)buckets.get(i);
  }

  /**
   * Replaces the buckets by n ranged buckets of equal width from low to high, with ids "0" to
   * n-1; the last one also takes high.
   */
  public void setupEqualRangedBuckets(double low, double high, int n)
  {
    removeAll();
    double step = (high - low) / n;
    for (int i = 0; i < n; i++) {
      double lo = low + i * step;
      double hi = (i == n - 1) ? high : low + (i + 1) * step;
      add(new RangedBucket(String.valueOf(i), new Field(lo), new Field(hi)));
    }
    equalRanged = true;
    equalLow = low;
    equalHigh = high;
  }

  public void setScheme(int scheme) { this.scheme = scheme; }
  public String getDefaultRenderStyleName() { return defaultRenderStyleName; }
  public void setDefaultRenderStyleName(String n) { defaultRenderStyleName = n; }
  public Object getDefaultRenderStyle() { return defaultRenderStyle; }
  public void setDefaultRenderStyle(Object s) { defaultRenderStyle = s; }
  public String getDefaultLabelStyleName() { return defaultLabelStyleName; }
  public Object getDefaultLabelStyle() { return defaultLabelStyle; }
  public void setDefaultLabelStyle(Object s) { defaultLabelStyle = s; }

  /** The names of all styles the buckets and defaults name, in order, or null when none. */
  public String[] getStyleNames()
  {
    ArrayList v = new ArrayList();
    for (int i = 0; i < buckets.size(); i++) {
      Bucket b = (Bucket)buckets.get(i);
      if (b.getRenderStyleName() != null && !v.contains(b.getRenderStyleName()))
        v.add(b.getRenderStyleName());
      if (b.getLabelStyleName() != null && !v.contains(b.getLabelStyleName()))
        v.add(b.getLabelStyleName());
    }
    if (defaultRenderStyleName != null && !v.contains(defaultRenderStyleName))
      v.add(defaultRenderStyleName);
    if (defaultLabelStyleName != null && !v.contains(defaultLabelStyleName))
      v.add(defaultLabelStyleName);
    return v.size() == 0 ? null : (String[])v.toArray(new String[v.size()]);
  }

  /** A copy whose buckets are copies; resolved styles are shared. */
  public Object clone()
  {
    try {
      BucketSeries bs = (BucketSeries)super.clone();
      bs.buckets = new ArrayList(buckets.size());
      for (int i = 0; i < buckets.size(); i++)
        bs.buckets.add(((Bucket)buckets.get(i)).clone());
      return bs;
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  private static String names(String[] s)
  {
    String r = "";
    for (int i = 0; i < s.length; i++)
      r += (i > 0 ? "," : "") + (s[i] == null ? "" : XMLUtil.replaceXMLEntities(s[i]));
    return r;
  }

  public String toXMLString()
  {
    String xml = "<Buckets";
    if (defaultRenderStyleName != null)
      xml += " default_style=\"" + XMLUtil.replaceXMLEntities(defaultRenderStyleName) + "\"";
    int n = buckets.size();
    String[] styles = new String[n], labels = new String[n];
    int nStyles = 0, nLabels = 0;
    for (int i = 0; i < n; i++) {
      styles[i] = getBucket(i).getRenderStyleName();
      labels[i] = getBucket(i).getLabelStyleName();
      nStyles += styles[i] != null ? 1 : 0;
      nLabels += labels[i] != null ? 1 : 0;
    }
    boolean hasStyles = nStyles > 0, hasLabels = nLabels > 0;
    // the short form names a style for every bucket or for none
    if (equalRanged && (nStyles == 0 || nStyles == n) && (nLabels == 0 || nLabels == n)) {
      xml += " low=\"" + equalLow + "\" high=\"" + equalHigh + "\" nbuckets=\"" + n + "\"";
      if (hasStyles)
        xml += " styles=\"" + names(styles) + "\"";
      if (hasLabels)
        xml += " label_styles=\"" + names(labels) + "\"";
      return xml + "/>";
    }
    xml += ">\n";
    for (int i = 0; i < buckets.size(); i++)
      xml += "      " + ((Bucket)buckets.get(i)).toXMLString() + "\n";
    return xml + "   </Buckets>";
  }
}
