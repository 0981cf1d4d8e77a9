package oracle.sdovis.raytracing;

import javax.vecmath.Vector3d;

/**
 * A camera that sees from one point, with the given vertical opening angle (in degrees).
 */
public class PerspectiveCamera extends Camera
{
  private final double verticalAngle;

  public PerspectiveCamera(Vector3d position, Vector3d direction, Vector3d up,
                           double verticalAngle)
  {
    super(position, direction, up);
    this.verticalAngle = verticalAngle;
  }

  public double getVerticalAngle()
  {
    return verticalAngle;
  }

  /** The image plane stands at distance 1, as high as the vertical angle opens, square pixels. */
  public Vector3d getRay(int x, int y, int w, int h)
  {
    Vector3d right = new Vector3d();
    right.cross(direction, up);
    right.normalize();
    Vector3d trueUp = new Vector3d();
    trueUp.cross(right, direction);
    double t = Math.tan(Math.toRadians(verticalAngle) / 2);
    Vector3d d = new Vector3d(direction);
    d.scaleAdd((2 * (x + 0.5) / w - 1) * t * w / h, right, d);
    d.scaleAdd((1 - 2 * (y + 0.5) / h) * t, trueUp, d);
    d.normalize();
    return d;
  }
}
