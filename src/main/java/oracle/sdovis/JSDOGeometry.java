package oracle.sdovis;

import java.io.IOException;
import java.sql.SQLException;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

/**
 * The engine's geometry: a JGeometry that the themes load, project and hand to the styles.
 * Any JGeometry becomes one through recast; it is read from the database through loadFromDB.
 */
public class JSDOGeometry extends JGeometry
{
  /** Set when loadAndReorient reversed the line. */
  private boolean reoriented;

  public JSDOGeometry(int gtype, int srid, int[] elemInfo, double[] ordinates)
  {
    super(gtype, srid, elemInfo, ordinates);
  }

  public JSDOGeometry(double x, double y, int srid)
  {
    super(x, y, srid);
  }

  public JSDOGeometry(double x, double y, double z, int srid)
  {
    super(x, y, z, srid);
  }

  /** A copy of the given geometry's type, SRID, point, element info and ordinates. */
  private JSDOGeometry(JGeometry g)
  {
    super(g.getType(), g.getSRID(), g.getElemInfo(), g.getOrdinatesArray());
    this.dim = g.getDimensions();
    this.linfo = g.getLRMDimension();
    // a point held in the ordinates is read back by getPoint(); only a real SDO_POINT is copied
    if (g.getType() != GTYPE_POINT || g.getElemInfo() == null || g.getOrdinatesArray() == null)
      this.point = g.getPoint();
  }

  /**
   * The given geometry as a JSDOGeometry: itself when it is one already, null for null, else a
   * JSDOGeometry with its values.
   */
  public static JSDOGeometry recast(JGeometry g)
  {
    if (g == null || g instanceof JSDOGeometry)
      return (JSDOGeometry)g;
    return new JSDOGeometry(g);
  }

  /** Reads an SDO_GEOMETRY value; null for null. */
  public static JSDOGeometry loadFromDB(STRUCT st) throws SQLException
  {
    return recast(JGeometry.load(st));
  }

  /** Reads a geometry from its binary form (the one JGeometry.store(JGeometry) writes). */
  public static JSDOGeometry loadFromDB(byte[] image) throws IOException
  {
    return recast(JGeometry.load(image));
  }

  /**
   * Reads a geometry from its binary form and turns a line that runs right to left around, so
   * that it runs left to right (its labels then read upright); LoadedAndReoriented tells
   * whether it was turned.
   */
  public static JSDOGeometry loadAndReorient(byte[] image) throws IOException
  {
    JSDOGeometry g = loadFromDB(image);
    if (g == null || g.getType() != GTYPE_CURVE || g.ordinates == null)
      return g;
    int d = g.getDimensions();
    double[] o = g.ordinates;
    if (o.length < 2 * d || o[o.length - d] >= o[0])
      return g;
    double[] r = new double[o.length];
    for (int i = 0; i < o.length; i += d)
      System.arraycopy(o, o.length - d - i, r, i, d);
    g.ordinates = r;
    g.reoriented = true;
    return g;
  }

  /** True when loadAndReorient reversed this line. */
  public boolean LoadedAndReoriented()
  {
    return reoriented;
  }

  /** An estimate of the memory the geometry takes, in bytes (for the caches). */
  public long getSize()
  {
    return 64 + (point == null ? 0 : 8L * point.length)
        + (elemInfo == null ? 0 : 4L * elemInfo.length)
        + (ordinates == null ? 0 : 8L * ordinates.length);
  }

  /** A multipoint of the given points, each a double[] of dim coordinates. */
  public static JSDOGeometry createMultiPoint(Object[] points, int dim, int srid)
  {
    return recast(JGeometry.createMultiPoint(points, dim, srid));
  }

  /** A polygon of one ring, its coordinates given as x, y(, ...) by dim. */
  public static JSDOGeometry createLinearPolygon(double[] coords, int dim, int srid)
  {
    return recast(JGeometry.createLinearPolygon(coords, dim, srid));
  }

  /**
   * A polygon of several rings, each a double[] of coordinates: the first is the exterior ring,
   * the others its holes.
   */
  public static JSDOGeometry createLinearPolygon(Object[] rings, int dim, int srid)
  {
    int n = 0;
    for (int i = 0; i < rings.length; i++)
      n += ((double[])rings[i]).length;
    int[] info = new int[rings.length * 3];
    double[] ords = new double[n];
    int off = 0;
    for (int i = 0; i < rings.length; i++)
    {
      double[] r = (double[])rings[i];
      info[3 * i] = off + 1;
      info[3 * i + 1] = i == 0 ? 1003 : 2003;
      info[3 * i + 2] = 1;
      System.arraycopy(r, 0, ords, off, r.length);
      off += r.length;
    }
    return new JSDOGeometry(dim * 1000 + GTYPE_POLYGON, srid, info, ords);
  }
}
