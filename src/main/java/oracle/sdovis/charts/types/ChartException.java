package oracle.sdovis.charts.types;

/**
 * Thrown when a chart is given a value it cannot take.
 */
public class ChartException extends Exception
{
  public ChartException(String message)
  {
    super(message);
  }
}
