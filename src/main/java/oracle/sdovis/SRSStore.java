package oracle.sdovis;

import oracle.sdovis.util.IntHashtable;

/**
 * Where the coordinate systems of a data source are read from (a database's MDSYS.CS_SRS or a
 * file repository).
 */
public interface SRSStore
{
  /** The coordinate system with the SRID, null when there is none. */
  public SRSRowData getSRSRowData(int srid);

  /** Clears the table and puts in it every geodetic SRID; returns their number, 0 on failure. */
  public int loadGeodeticSrids(IntHashtable ht);
}
