/*
 * Part of the stand-in for an Oracle database (H2 behind the jdbc:oracle: driver stand-in): the
 * Java functions behind the MDSYS constructors and operators and the SQL functions that core.sql
 * declares with CREATE ALIAS. Geometries are oracle.sql.STRUCT values (MDSYS.SDO_GEOMETRY) made
 * and read through JGeometry.store/load.
 */
package oracle.jdbc.standin;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.sdovis.Proj;
import oracle.sdovis.ProjMercator;
import oracle.sdovis.util.WorldMercatorUtil;

public final class CoreFunctions
{
  private CoreFunctions() {}

  /** The numbers of an ARRAY, of an H2 array or of a Java array, null for null. */
  static double[] numbers(Object o) throws SQLException
  {
    if (o == null)
      return null;
    if (o instanceof ARRAY)
      return ((ARRAY)o).getDoubleArray();
    Object[] a = o instanceof java.sql.Array ? (Object[])((java.sql.Array)o).getArray() : (Object[])o;
    double[] r = new double[a.length];
    for (int i = 0; i < r.length; i++)
      r[i] = ((Number)a[i]).doubleValue();
    return r;
  }

  /** The geometry of an SDO_GEOMETRY value, null for null. */
  public static JGeometry geometry(Object o) throws SQLException
  {
    return o == null ? null : JGeometry.load((STRUCT)o);
  }

  /** The SDO_GEOMETRY value of a geometry, null for null. */
  public static STRUCT struct(JGeometry g) throws SQLException
  {
    return JGeometry.store(g, null);
  }

  /** MDSYS.SDO_GEOMETRY(gtype, srid, point, elem_info, ordinates). */
  public static STRUCT sdoGeometry(BigDecimal gtype, BigDecimal srid, Object point, Object elemInfo,
                                   Object ordinates) throws SQLException
  {
    StructDescriptor sd = StructDescriptor.createDescriptor("MDSYS.SDO_GEOMETRY", null);
    return new STRUCT(sd, null, new Object[]{gtype, srid, point,
        elemInfo == null ? null : array("MDSYS.SDO_ELEM_INFO_ARRAY", numbers(elemInfo)),
        ordinates == null ? null : array("MDSYS.SDO_ORDINATE_ARRAY", numbers(ordinates))});
  }

  /** MDSYS.SDO_POINT_TYPE(x, y, z). */
  public static STRUCT sdoPointType(BigDecimal x, BigDecimal y, BigDecimal z) throws SQLException
  {
    return new STRUCT(StructDescriptor.createDescriptor("MDSYS.SDO_POINT_TYPE", null), null,
                      new Object[]{x, y, z});
  }

  /** MDSYS.SDO_ELEM_INFO_ARRAY(n, ...). */
  public static Object sdoElemInfoArray(BigDecimal... v) throws SQLException
  {
    return array("MDSYS.SDO_ELEM_INFO_ARRAY", numbers(v));
  }

  /** MDSYS.SDO_ORDINATE_ARRAY(n, ...). */
  public static Object sdoOrdinateArray(BigDecimal... v) throws SQLException
  {
    return array("MDSYS.SDO_ORDINATE_ARRAY", numbers(v));
  }

  private static ARRAY array(String type, double[] v) throws SQLException
  {
    return new ARRAY(ArrayDescriptor.createDescriptor(type, null), null, v);
  }

  /** MDSYS.SDO_DIM_ELEMENT(name, lower bound, upper bound, tolerance). */
  public static STRUCT sdoDimElement(String name, BigDecimal lb, BigDecimal ub, BigDecimal tol)
      throws SQLException
  {
    StructDescriptor sd = new StructDescriptor("MDSYS.SDO_DIM_ELEMENT", null,
        new String[]{"SDO_DIMNAME", "SDO_LB", "SDO_UB", "SDO_TOLERANCE"},
        new int[]{Types.VARCHAR, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC},
        new String[]{"VARCHAR2", "NUMBER", "NUMBER", "NUMBER"});
    return new STRUCT(sd, null, new Object[]{name, lb, ub, tol});
  }

  /** MDSYS.SDO_DIM_ARRAY(dim_element, ...). */
  public static Object sdoDimArray(Object... elements) throws SQLException
  {
    return new ARRAY(new ArrayDescriptor("MDSYS.SDO_DIM_ARRAY", null, Types.STRUCT,
                                         "MDSYS.SDO_DIM_ELEMENT"), null, elements);
  }

  /** The attribute of an object value (t.geom.sdo_point), null when the value is null. */
  public static Object sdoAttr(Object value, String attr) throws SQLException
  {
    if (value == null)
      return null;
    STRUCT s = (STRUCT)value;
    ResultSetMetaData md = s.getDescriptor().getMetaData();
    for (int i = 1; i <= md.getColumnCount(); i++)
      if (md.getColumnName(i).equalsIgnoreCase(attr))
        return s.getAttributes()[i - 1];
    throw new SQLException("invalid attribute " + attr + " of type " + s.getSQLTypeName());
  }

  /** A number attribute of an object value (t.geom.sdo_srid, t.geom.sdo_point.x). */
  public static BigDecimal sdoNumAttr(Object value, String attr) throws SQLException
  {
    Object v = sdoAttr(value, attr);
    return v == null ? null : v instanceof BigDecimal ? (BigDecimal)v : new BigDecimal(v.toString());
  }

  /** A text attribute of an object value (grt.raster.rasterdatatable). */
  public static String sdoTextAttr(Object value, String attr) throws SQLException
  {
    Object v = sdoAttr(value, attr);
    return v == null ? null : v.toString();
  }

  /** MDSYS.SDO_FILTER: 'TRUE' when the MBRs of the two geometries meet, else 'FALSE'. */
  public static String sdoFilter(Object geom, Object window, String params) throws SQLException
  {
    JGeometry g = geometry(geom), w = geometry(window);
    if (g == null || w == null)
      return "FALSE";
    double[] a = g.getMBR(), b = w.getMBR();
    int da = a.length / 2, db = b.length / 2;
    boolean meet = a[0] <= b[db] && b[0] <= a[da] && a[1] <= b[db + 1] && b[1] <= a[da + 1];
    return meet ? "TRUE" : "FALSE";
  }

  public static String sdoFilter(Object geom, Object window) throws SQLException
  {
    return sdoFilter(geom, window, null);
  }

  /**
   * MDSYS.SDO_RELATE: 'TRUE' when the geometries stand as one of the masks of params says
   * ('mask=TOUCH+INSIDE'): ANYINTERACT, DISJOINT, TOUCH, INSIDE, COVEREDBY, CONTAINS, COVERS,
   * EQUAL, OVERLAPBDYINTERSECT, OVERLAPBDYDISJOINT, ON.
   */
  public static String sdoRelate(Object geom, Object window, String params) throws SQLException
  {
    Figure a = Figure.of(geometry(geom)), b = Figure.of(geometry(window));
    if (a == null || b == null)
      return "FALSE";
    String mask = param(params, "mask");
    if (mask == null)
      throw new SQLException("SDO_RELATE needs a mask parameter: " + params);
    for (String m : mask.toUpperCase().split("\\+"))
      if (a.relate(b, m.trim()))
        return "TRUE";
    return "FALSE";
  }

  /**
   * MDSYS.SDO_WITHIN_DISTANCE: 'TRUE' when the geometries are no further apart than the
   * params' distance ('distance=10 unit=km'): in the units of the coordinates, on geodetic data
   * (8307, 4326) on a sphere of the earth's mean radius in the unit asked (metres when none).
   */
  public static String sdoWithinDistance(Object geom, Object window, String params) throws SQLException
  {
    JGeometry g = geometry(geom);
    Figure a = Figure.of(g), b = Figure.of(geometry(window));
    String d = param(params, "distance");
    if (d == null)
      throw new SQLException("SDO_WITHIN_DISTANCE needs a distance parameter: " + params);
    double radius = g != null && (g.getSRID() == 8307 || g.getSRID() == 4326)
                    ? 6371008.8 / metres(param(params, "unit")) : 0;
    return a != null && b != null && a.distance(b, radius) <= Double.parseDouble(d) ? "TRUE" : "FALSE";
  }

  /** The metres of a distance unit of the operators' parameters (metres for null). */
  private static double metres(String unit) throws SQLException
  {
    switch (unit == null ? "M" : unit.toUpperCase()) {
      case "M": case "METER": case "METRE": return 1;
      case "KM": case "KILOMETER": case "KILOMETRE": return 1000;
      case "MILE": return 1609.344;
      case "NAUT_MILE": return 1852;
      case "FOOT": return 0.3048;
      default: throw new SQLException("SDO_WITHIN_DISTANCE: unknown unit " + unit);
    }
  }

  /** The value of name=value (spaces allowed round =) in an operator's parameters, or null. */
  static String param(String params, String name)
  {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\\b" + name + "\\s*=\\s*([^\\s']+)")
        .matcher(params == null ? "" : params);
    return m.find() ? m.group(1) : null;
  }

  /**
   * SDO_CS.TRANSFORM(geom, srid) between the seeded systems: lon/lat (8307, 4326), spherical
   * Mercator (3857, 3785) as ProjMercator computes it and the ellipsoidal world Mercator (54004)
   * as WorldMercatorUtil does.
   */
  public static STRUCT transform(Object geom, BigDecimal srid) throws SQLException
  {
    if (geom == null)
      return null;
    Object[] a = ((STRUCT)geom).getAttributes();
    if (a[1] == null)
      throw new SQLException("SDO_CS.TRANSFORM: the geometry has no SRID");
    return transform((STRUCT)geom, ((Number)a[1]).intValue(), srid.intValue());
  }

  /** SDO_CS.VIEWPORT_TRANSFORM(geom, srid): a lon/lat window given with SRID 0 into the SRID. */
  public static STRUCT viewportTransform(Object geom, BigDecimal srid) throws SQLException
  {
    return geom == null ? null : transform((STRUCT)geom, 8307, srid.intValue());
  }

  /** 0 for lon/lat, 1 for spherical Mercator, 2 for the ellipsoidal world Mercator. */
  private static int kind(int srid) throws SQLException
  {
    switch (srid) {
      case 8307: case 4326: return 0;
      case 3857: case 3785: return 1;
      case 54004: return 2;
      default: throw new SQLException("SDO_CS.TRANSFORM: no transformation for SRID " + srid);
    }
  }

  /** The geometry with its SDO_POINT and ordinates moved from one system into the other. */
  private static STRUCT transform(STRUCT g, int from, int to) throws SQLException
  {
    int f = kind(from), t = kind(to);
    Object[] a = g.getAttributes();
    int dim = ((Number)a[0]).intValue() / 1000;
    STRUCT point = null;
    if (a[2] != null) {
      Object[] p = ((STRUCT)a[2]).getAttributes();
      double[] xy = {((Number)p[0]).doubleValue(), ((Number)p[1]).doubleValue()};
      move(xy, 0, f, t);
      point = sdoPointType(new BigDecimal(xy[0]), new BigDecimal(xy[1]), (BigDecimal)p[2]);
    }
    double[] o = numbers(a[4]);
    for (int i = 0; o != null && i + 1 < o.length; i += Math.max(dim, 2))
      move(o, i, f, t);
    return sdoGeometry((BigDecimal)a[0], new BigDecimal(to), point, a[3], o == null ? null : array("MDSYS.SDO_ORDINATE_ARRAY", o));
  }

  private static void move(double[] o, int i, int from, int to)
  {
    ProjMercator sphere = new ProjMercator(6378137, 0, 0);
    Proj.P2 ll = new Proj.P2(o[i], o[i + 1]);
    if (from == 1)
      sphere.inverse(o[i], o[i + 1], ll);
    else if (from == 2) {
      java.awt.geom.Point2D q = WorldMercatorUtil.mercatorToGeodetic(o[i], o[i + 1], null);
      ll.set(q.getX(), q.getY());
    }
    Proj.P2 xy = new Proj.P2(ll.x, ll.y);
    if (to == 1)
      sphere.forward(ll.x, ll.y, xy);
    else if (to == 2) {
      java.awt.geom.Point2D q = WorldMercatorUtil.geodeticToMercator(ll.x, ll.y, null);
      xy.set(q.getX(), q.getY());
    }
    o[i] = xy.x;
    o[i + 1] = xy.y;
  }

  /** EMPTY_CLOB(): a CLOB of no characters (not NULL). */
  public static Clob emptyClob(Connection c) throws SQLException
  {
    Clob clob = c.createClob();
    clob.setString(1, "");
    return clob;
  }

  /** EMPTY_BLOB(): a BLOB of no bytes (not NULL). */
  public static Blob emptyBlob(Connection c) throws SQLException
  {
    Blob blob = c.createBlob();
    blob.setBytes(1, new byte[0]);
    return blob;
  }

  /** SYS_CONTEXT('USERENV', CURRENT_SCHEMA | CURRENT_USER | SESSION_USER): the user's name. */
  public static String sysContext(Connection c, String namespace, String parameter) throws SQLException
  {
    String p = parameter == null ? "" : parameter.toUpperCase();
    if ("USERENV".equalsIgnoreCase(namespace)
        && (p.equals("CURRENT_SCHEMA") || p.equals("CURRENT_USER") || p.equals("SESSION_USER")))
      return c.getMetaData().getUserName().toUpperCase();
    return null;
  }

  /**
   * SDO_CS.MAP_EPSG_SRID_TO_ORACLE: the SRID of MDSYS.CS_SRS whose EPSG code is the one given,
   * null when it holds none.
   */
  public static BigDecimal mapEpsgSridToOracle(Connection c, BigDecimal epsg) throws SQLException
  {
    try (java.sql.PreparedStatement ps = c.prepareStatement(
             "SELECT MIN(SRID) FROM MDSYS.CS_SRS WHERE AUTH_NAME = 'EPSG' AND AUTH_SRID = ?"))
    {
      ps.setBigDecimal(1, epsg);
      java.sql.ResultSet rs = ps.executeQuery();
      return rs.next() ? rs.getBigDecimal(1) : null;
    }
  }
}
