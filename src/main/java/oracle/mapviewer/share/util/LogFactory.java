package oracle.mapviewer.share.util;

import java.util.logging.Logger;

/**
 * Hands out the java.util.logging loggers of the map server, one for each
 * of its parts.
 */
public class LogFactory
{
  /** The parts of the server that log under a name of their own. */
  public enum LoggerEnum
  {
    SDOVIS("oracle.sdovis"),
    MAPVIEWER("oracle.mapviewer"),
    MAPCACHE_SERVER("oracle.lbs.mapcache");

    private final String name;

    LoggerEnum(String name)
    {
      this.name = name;
    }

    public String getName()
    {
      return name;
    }
  }

  public static Logger getLogger(LoggerEnum which)
  {
    return Logger.getLogger(which.getName());
  }
}
