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
}
