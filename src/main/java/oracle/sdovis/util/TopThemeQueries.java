package oracle.sdovis.util;

import java.util.ArrayList;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;

/**
 * Keeps the slowest theme data queries of this process: the time each took,
 * its theme, data source, query and a note on what it loaded.
 */
public class TopThemeQueries
{
  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /** How many of the slowest queries are kept. */
  private static final int MAX = 20;

  /** Slowest first; each entry is {Long time, theme, data source, query, note}. */
  private static final ArrayList top = new ArrayList();

  /** Records one theme query that took the given milliseconds. */
  public static synchronized void add(long time, String theme, String dataSource,
                                      String query, String note)
  {
    log.finer("theme " + theme + " [" + dataSource + "]: " + time + "ms, " + note);
    int i = 0;
    while (i < top.size() && ((Long)((Object[])top.get(i))[0]).longValue() >= time)
      i++;
    if (i >= MAX)
      return;
    top.add(i, new Object[]{Long.valueOf(time), theme, dataSource, query, note});
    if (top.size() > MAX)
      top.remove(top.size() - 1);
  }
}
