package oracle.sdovis.raytracing;

import javax.vecmath.Vector3d;

/**
 * How a surface answers light: its diffuse colour, the strength and sharpness of its specular
 * highlights, and the share of light it reflects as a mirror.
 */
public class Material
{
  /** A matt light grey. */
  public static final Material DEFAULT =
    new Material(new Vector3d(0.9, 0.9, 0.9), 0.1, 8, 0.1);

  final Vector3d diffuse;
  final double specular;
  final double shininess;
  final double reflectivity;

  public Material(Vector3d diffuse, double specular, double shininess, double reflectivity)
  {
    this.diffuse = new Vector3d(diffuse);
    this.specular = specular;
    this.shininess = shininess;
    this.reflectivity = reflectivity;
  }
}
