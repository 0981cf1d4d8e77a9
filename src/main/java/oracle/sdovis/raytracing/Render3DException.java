package oracle.sdovis.raytracing;

/**
 * A failure of the ray tracer or of writing what it rendered.
 */
public class Render3DException extends Exception
{
  public Render3DException(String message)
  {
    super(message);
  }
}
