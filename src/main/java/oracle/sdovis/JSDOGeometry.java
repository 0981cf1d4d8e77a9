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
}
