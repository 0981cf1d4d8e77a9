package oracle.sdovis.raytracing;

import javax.vecmath.Vector3d;

/**
 * A light infinitely far away whose rays all travel in one direction (as sunlight).
 */
public class DirectionalLight extends LightSource
{
  private final Vector3d towardLight;

  /**
   * @param direction the direction the light's rays travel
   * @param color the light's colour
   */
  public DirectionalLight(Vector3d direction, Vector3d color)
  {
    super(color);
    towardLight = new Vector3d(direction);
    towardLight.negate();
    towardLight.normalize();
  }

  public Vector3d getDirectionFrom(Vector3d point)
  {
    return new Vector3d(towardLight);
  }
}
