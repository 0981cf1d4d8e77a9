/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.ARRAY: a value of an SQL collection type, held
 * here as its descriptor and its elements.
 */
package oracle.sql;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Map;

public class ARRAY extends Datum implements java.sql.Array
{
  private final ArrayDescriptor descriptor;
  private transient Connection connection;
  private final Object[] elements;

  /**
   * @param elements a Java array (of Datums, boxed or primitive values), or null for an SQL NULL
   *        collection
   */
  public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements) throws SQLException
  {
    if (descriptor == null)
      throw new SQLException("Invalid argument: null descriptor");
    if (elements != null && !elements.getClass().isArray())
      throw new SQLException("Not an array: " + elements.getClass().getName());
    this.descriptor = descriptor;
    this.connection = conn;
    if (elements == null)
      this.elements = null;
    else {
      this.elements = new Object[Array.getLength(elements)];
      for (int i = 0; i < this.elements.length; i++)
        this.elements[i] = Array.get(elements, i);
    }
  }

  public ArrayDescriptor getDescriptor() { return descriptor; }

  public String getSQLTypeName() { return descriptor.getName(); }

  public int length() { return elements == null ? 0 : elements.length; }

  public String getBaseTypeName() { return descriptor.getBaseName(); }

  public int getBaseType() { return descriptor.getBaseType(); }

  /**
   * The elements as a Java array: BigDecimal[] for numbers, String[] for character types,
   * Object[] (of STRUCT, ...) otherwise.
   */
  public Object getArray() throws SQLException
  {
    if (elements == null) return null;
    int bt = descriptor.getBaseType();
    Object[] r = bt == Types.NUMERIC ? new BigDecimal[elements.length]
               : bt == Types.VARCHAR || bt == Types.CHAR ? new String[elements.length]
               : new Object[elements.length];
    for (int i = 0; i < r.length; i++) {
      Object e = elements[i];
      if (bt == Types.NUMERIC)
        r[i] = e == null ? null : toDatum(e).bigDecimalValue();
      else
        r[i] = e instanceof STRUCT || e instanceof ARRAY ? e : toJava(e);
    }
    return r;
  }

  public Object getArray(Map<String, Class<?>> map) throws SQLException { return getArray(); }

  public Object getArray(long index, int count) throws SQLException
  {
    Object a = getArray();
    if (a == null) return null;
    int from = (int)index - 1;
    if (from < 0 || from + count > elements.length)
      throw new SQLException("Invalid array range: " + index + ", " + count);
    Object r = Array.newInstance(a.getClass().getComponentType(), count);
    System.arraycopy(a, from, r, 0, count);
    return r;
  }

  public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException
  {
    return getArray(index, count);
  }

  /** The elements as Datums. */
  public Datum[] getOracleArray() throws SQLException
  {
    if (elements == null) return null;
    Datum[] r = new Datum[elements.length];
    for (int i = 0; i < r.length; i++)
      r[i] = toDatum(elements[i]);
    return r;
  }

  private BigDecimal number(int i) throws SQLException
  {
    if (elements[i] == null)
      throw new SQLException("Null element " + (i + 1) + " in " + descriptor.getName());
    return toDatum(elements[i]).bigDecimalValue();
  }

  public int[] getIntArray() throws SQLException
  {
    if (elements == null) return null;
    int[] r = new int[elements.length];
    for (int i = 0; i < r.length; i++) r[i] = number(i).intValue();
    return r;
  }

  public long[] getLongArray() throws SQLException
  {
    if (elements == null) return null;
    long[] r = new long[elements.length];
    for (int i = 0; i < r.length; i++) r[i] = number(i).longValue();
    return r;
  }

  public double[] getDoubleArray() throws SQLException
  {
    if (elements == null) return null;
    double[] r = new double[elements.length];
    for (int i = 0; i < r.length; i++) r[i] = number(i).doubleValue();
    return r;
  }

  public ResultSet getResultSet() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("ARRAY.getResultSet");
  }

  public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException { return getResultSet(); }

  public ResultSet getResultSet(long index, int count) throws SQLException { return getResultSet(); }

  public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException
  {
    return getResultSet();
  }

  public void free() {}

  public Object toJdbc() { return this; }

  public String stringValue() { return descriptor.getName() + java.util.Arrays.toString(elements); }

  public boolean equals(Object o)
  {
    return o instanceof ARRAY && ((ARRAY)o).descriptor.getName().equals(descriptor.getName())
        && java.util.Arrays.deepEquals(((ARRAY)o).elements, elements);
  }

  public int hashCode() { return java.util.Arrays.deepHashCode(elements); }
}
