package oracle.sdovis.raytracing;

import javax.vecmath.Vector3d;

/**
 * A light of a scene: its colour (red, green, blue intensities) and the way from a point toward
 * it.
 */
public abstract class LightSource
{
  protected final Vector3d color;

  protected LightSource(Vector3d color)
  {
    this.color = new Vector3d(color);
  }

  public Vector3d getColor()
  {
    return new Vector3d(color);
  }

  /** The unit vector from the point toward the light. */
  public abstract Vector3d getDirectionFrom(Vector3d point);
}
