package oracle.sdovis.style;

/**
 * Thrown when a style cannot draw the given kind of feature, e.g. an area style asked to draw a
 * point.
 */
public class StyleNotApplicableException extends Exception
{
  public StyleNotApplicableException()
  {
  }

  public StyleNotApplicableException(String message)
  {
    super(message);
  }

  public StyleNotApplicableException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
