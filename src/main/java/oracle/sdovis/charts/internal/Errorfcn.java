package oracle.sdovis.charts.internal;

import oracle.sdovis.charts.types.ChartException;

/**
 * Reports a chart error as a ChartException naming the method it came from.
 */
public class Errorfcn
{
  /**
   * @param method the method that met the error, e.g. "setStyleType()"
   * @param message what went wrong
   */
  public static void chartError(String method, String message) throws ChartException
  {
    throw new ChartException(method + ": " + message);
  }
}
