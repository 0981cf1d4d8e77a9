package oracle.sdovis.raytracing;

import java.awt.image.BufferedImage;

import javax.vecmath.Vector3d;

/**
 * The surfaces of a scene, here the height field of an elevation grid: cell (column, row) of the
 * grid stands at x = column, y = -row (rows run southward) and at its height in the same units.
 * render follows, for each pixel, the camera's ray to the first surface point it meets and traces
 * the light that point sends back along it: ambient light, each light that reaches it unblocked
 * (diffuse and specular), and what it mirrors, followed for the given number of bounces; the
 * background colour where a ray leaves the scene.
 */
public class Group
{
  private final double[][] z;
  private final int width, height;
  private final double maxZ;
  private final Material material;

  /** @param heights heights[row][column] */
  public Group(double[][] heights, Material material)
  {
    this.z = heights;
    this.height = heights.length;
    this.width = height == 0 ? 0 : heights[0].length;
    double m = Double.NEGATIVE_INFINITY;
    for (double[] row : heights)
      for (double v : row)
        m = Math.max(m, v);
    this.maxZ = m;
    this.material = material == null ? Material.DEFAULT : material;
  }

  /** The w x h image the camera sees (one pixel a cell when w or h is not positive). */
  public BufferedImage render(Camera camera, int w, int h, LightSource[] lights, Vector3d ambient,
                              Vector3d background, int bounces) throws Render3DException
  {
    if (width == 0 || height == 0)
      throw new Render3DException("empty height field");
    if (w <= 0 || h <= 0)
    {
      w = width;
      h = height;
    }
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Vector3d eye = camera.getPosition();
    for (int y = 0; y < h; y++)
    {
      for (int x = 0; x < w; x++)
      {
        Vector3d d = camera.getRay(x, y, w, h);
        Vector3d p = enter(eye, d);
        if (p != null)
        {
          int c = (int)Math.round(p.x), r = (int)Math.round(-p.y);
          p = p.z < height(c, r) ? new Vector3d(c, -r, height(c, r)) : march(p, d);
        }
        Vector3d color = new Vector3d(background);
        if (p != null)
        {
          d.negate();
          color = shade(p, d, lights, ambient, background, bounces);
        }
        img.setRGB(x, y, (clamp(color.x) << 16) | (clamp(color.y) << 8) | clamp(color.z));
      }
    }
    return img;
  }

  /**
   * Where the ray from eye in direction d enters the box of the grid under its highest point;
   * null when it misses the box.
   */
  private Vector3d enter(Vector3d eye, Vector3d d)
  {
    double t0 = 0, t1 = Double.POSITIVE_INFINITY;
    double[][] slabs = {{eye.x, d.x, 0, width - 1}, {eye.y, d.y, 1 - height, 0},
                        {eye.z, d.z, Double.NEGATIVE_INFINITY, maxZ}};
    for (double[] s : slabs)
    {
      if (Math.abs(s[1]) < 1e-12)
      {
        if (s[0] < s[2] || s[0] > s[3])
          return null;
        continue;
      }
      double ta = (s[2] - s[0]) / s[1], tb = (s[3] - s[0]) / s[1];
      t0 = Math.max(t0, Math.min(ta, tb));
      t1 = Math.min(t1, Math.max(ta, tb));
    }
    if (t0 > t1)
      return null;
    Vector3d p = new Vector3d(d);
    p.scale(t0);
    p.add(eye);
    return p;
  }

  /** The light the surface point sends along toViewer (a unit vector). */
  private Vector3d shade(Vector3d p, Vector3d toViewer, LightSource[] lights, Vector3d ambient,
                         Vector3d background, int bounces)
  {
    Vector3d n = normal(p.x, -p.y);
    Vector3d color = new Vector3d(ambient);
    color.x *= material.diffuse.x;
    color.y *= material.diffuse.y;
    color.z *= material.diffuse.z;
    for (int i = 0; lights != null && i < lights.length; i++)
    {
      Vector3d l = lights[i].getDirectionFrom(p);
      double nl = n.dot(l);
      if (nl <= 0 || blocked(p, l))
        continue;
      Vector3d lc = lights[i].getColor();
      color.x += lc.x * material.diffuse.x * nl;
      color.y += lc.y * material.diffuse.y * nl;
      color.z += lc.z * material.diffuse.z * nl;
      Vector3d h = new Vector3d(l);
      h.add(toViewer);
      if (h.lengthSquared() > 0)
      {
        h.normalize();
        double s = material.specular * Math.pow(Math.max(0, n.dot(h)), material.shininess);
        color.x += lc.x * s;
        color.y += lc.y * s;
        color.z += lc.z * s;
      }
    }
    if (bounces > 0 && material.reflectivity > 0)
    {
      // mirror direction of the viewer's ray: r = 2 (n.v) n - v
      Vector3d refl = new Vector3d(n);
      refl.scale(2 * n.dot(toViewer));
      refl.sub(toViewer);
      refl.normalize();
      Vector3d hit = march(p, refl);
      Vector3d mirrored;
      if (hit == null)
        mirrored = new Vector3d(background);
      else
      {
        Vector3d back = new Vector3d(refl);
        back.negate();
        mirrored = shade(hit, back, lights, ambient, background, bounces - 1);
      }
      color.scale(1 - material.reflectivity);
      mirrored.scale(material.reflectivity);
      color.add(mirrored);
    }
    return color;
  }

  /** The unit normal of the surface at the cell, from the heights of its neighbours. */
  private Vector3d normal(double column, double row)
  {
    int c = (int)Math.round(column), r = (int)Math.round(row);
    double dzdx = (height(c + 1, r) - height(c - 1, r)) / 2;
    double dzdy = (height(c, r - 1) - height(c, r + 1)) / 2; // y grows northward, rows southward
    Vector3d n = new Vector3d(-dzdx, -dzdy, 1);
    n.normalize();
    return n;
  }

  private double height(int c, int r)
  {
    c = Math.max(0, Math.min(width - 1, c));
    r = Math.max(0, Math.min(height - 1, r));
    return z[r][c];
  }

  /** Whether the surface stands between the point and a light in direction l. */
  private boolean blocked(Vector3d p, Vector3d l)
  {
    return march(p, l) != null;
  }

  /**
   * The first surface point met along the ray from p in direction d (a unit vector), stepping a
   * cell or a unit of height at a time, whichever is shorter; null when the ray leaves the grid
   * or rises above its highest point.
   */
  private Vector3d march(Vector3d p, Vector3d d)
  {
    double step = 1 / Math.max(Math.hypot(d.x, d.y), Math.abs(d.z));
    for (double t = step; ; t += step)
    {
      double x = p.x + d.x * t, y = p.y + d.y * t, h = p.z + d.z * t;
      int c = (int)Math.round(x), r = (int)Math.round(-y);
      if (c < 0 || r < 0 || c >= width || r >= height)
        return null;
      if (d.z >= 0 && h > maxZ)
        return null;
      if (h < z[r][c])
        return new Vector3d(c, -r, z[r][c]);
    }
  }

  private static int clamp(double v)
  {
    return (int)Math.max(0, Math.min(255, Math.round(v * 255)));
  }
}
