package oracle.sdovis.style;

/**
 * Rendering values of a style worked out for one map (sizes already in pixels); each kind of
 * style has its own subclass, named by styleType.
 */
public class StyleModifiers
{
  /** The kind of style these values are for: LINE, MARKER, TEXT or ADVANCED. */
  protected String styleType = null;

  public StyleModifiers()
  {
  }
}
