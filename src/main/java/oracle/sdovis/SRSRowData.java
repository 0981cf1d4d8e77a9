package oracle.sdovis;

import java.io.Serializable;

/**
 * One coordinate system as the SRS stores hold it: a row of MDSYS.CS_SRS (name, SRID,
 * authority SRID and name, well-known text).
 */
public class SRSRowData implements Serializable
{
  public String csName;
  public int srid;
  public int authSrid;
  public String authName;
  public String wktext;
}
