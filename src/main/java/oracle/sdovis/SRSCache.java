package oracle.sdovis;

import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.util.IntHashtable;

/**
 * The coordinate systems of one data source, read from its SRS store when first asked for and
 * kept by SRID.
 */
public class SRSCache
{
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  private final String dataSource;
  private final SRSStore store;
  private final IntHashtable cache = new IntHashtable();

  public SRSCache(String dataSource, SRSStore store)
  {
    this.dataSource = dataSource;
    this.store = store;
  }

  /** The coordinate system with the SRID, null when it is unknown or has no usable WKT. */
  public SRS get(int srid)
  {
    SRS srs = (SRS)cache.get(srid);
    if (srs != null || store == null)
      return srs;
    SRSRowData row = store.getSRSRowData(srid);
    if (row == null || row.wktext == null)
    {
      log.finest("no coordinate system for srid " + srid + " in " + dataSource);
      return null;
    }
    srs = SRS.getSRS(srid, row.wktext);
    if (srs != null)
      cache.put(srid, srs);
    return srs;
  }
}
