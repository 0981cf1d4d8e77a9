package oracle.sdovis.raytracing;

import javax.vecmath.Vector3d;

/**
 * The eye of a scene: where it stands, where it looks and which way is up.
 */
public abstract class Camera
{
  protected final Vector3d position;
  protected final Vector3d direction;
  protected final Vector3d up;

  protected Camera(Vector3d position, Vector3d direction, Vector3d up)
  {
    this.position = new Vector3d(position);
    this.direction = new Vector3d(direction);
    this.direction.normalize();
    this.up = new Vector3d(up);
    this.up.normalize();
  }

  public Vector3d getPosition()
  {
    return new Vector3d(position);
  }

  public Vector3d getDirection()
  {
    return new Vector3d(direction);
  }

  public Vector3d getUp()
  {
    return new Vector3d(up);
  }

  /** The unit direction of the ray from the camera through pixel (x, y) of a w x h image. */
  public abstract Vector3d getRay(int x, int y, int w, int h);
}
