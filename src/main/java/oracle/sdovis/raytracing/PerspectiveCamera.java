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
}
