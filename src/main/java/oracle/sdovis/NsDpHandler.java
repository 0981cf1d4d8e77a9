package oracle.sdovis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.Callable;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.ext.NSDataSet;
import oracle.mapviewer.share.ext.NSRow;
import oracle.mapviewer.share.ext.NsDpInfo;

/**
 * Runs one non-spatial data provider for a map request and joins its rows to
 * a theme: the provider's data set is fetched on its own thread while the
 * themes load, then each feature of the theme is matched to the rows by the
 * join columns (the feature's spatial join column against each row's key).
 */
public class NsDpHandler
{
  private final NsDpInfo def;
  private final Callable provider;
  private NSDataSet data;
  private Exception failure;
  private Thread thread;

  /**
   * @param def what to join, to which theme and how
   * @param provider fetches the provider's data set (an NSDataSet)
   */
  public NsDpHandler(NsDpInfo def, Callable provider)
  {
    this.def = def;
    this.provider = provider;
  }

  public NsDpInfo getDef() { return def; }

  /** The provider's data set, or null until it has been fetched. */
  public NSDataSet getData() { return data; }

  /** Starts fetching the provider's data set. */
  public synchronized void startThread()
  {
    thread = new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          data = (NSDataSet)provider.call();
        }
        catch (Exception e)
        {
          failure = e;
        }
      }
    }, "nsdp-" + def.getDpId());
    thread.start();
  }

  /** Waits for the fetch started by startThread; a failed fetch is thrown here. */
  public void waitForThread() throws Exception
  {
    Thread t;
    synchronized (this)
    {
      t = thread;
    }
    if (t != null)
      t.join();
    if (failure != null)
      throw failure;
  }

  /**
   * Joins the data set to the features of the theme the definition names:
   * features whose join column value is a row key keep their place (and take
   * the custom render style, when one is given), the others are dropped
   * unless unmatched features are to be shown.
   */
  public void doDataJoin(VisContext vc)
  {
    Theme theme = vc.getThemeList().getLastMatchingTheme(def.getTheme());
    if (theme == null || theme.getProducer() == null || data == null)
      return;

    HashSet keys = new HashSet();
    NSRow[] rows = data.getRows();
    for (int i = 0; rows != null && i < rows.length; i++)
    {
      String k = rows[i].getKeyAttribute().getString();
      if (k != null)
        keys.add(def.isCaseSensitive() ? k : k.toUpperCase());
    }

    StyledFeature[] features = theme.getProducer().getStyledFeatures();
    ArrayList kept = new ArrayList();
    for (int i = 0; features != null && i < features.length; i++)
    {
      String v = joinValue(features[i]);
      boolean matched = v != null && keys.contains(def.isCaseSensitive() ? v : v.toUpperCase());
      if (matched && def.getCustomRenderStyle() != null)
      {
        features[i].setFeatureStyle(null);
        features[i].setFeatureStyleName(def.getCustomRenderStyle());
      }
      if (matched || def.isShowUnmatched())
        kept.add(features[i]);
    }
    theme.getProducer().setStyledFeatures((StyledFeature[])kept.toArray(new StyledFeature[kept.size()]));
    def.setProcessed(true);
  }

  /** The feature's value of the spatial join column, or null. */
  private String joinValue(StyledFeature f)
  {
    Field[] attrs = f.getAttributes();
    for (int i = 0; attrs != null && i < attrs.length; i++)
    {
      if (attrs[i] != null && attrs[i].getName() != null &&
          attrs[i].getName().equalsIgnoreCase(def.getJoinColumnSpatial()))
        return attrs[i].getString();
    }
    return null;
  }
}
