/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.Datum: the base of the driver's SQL value
 * types. Here each subclass holds its value as a Java object; conversions a subclass does not
 * support throw SQLException.
 */
package oracle.sql;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;

public abstract class Datum implements Serializable
{
  /** The value as the Java object JDBC hands out for it (String, BigDecimal, Struct, ...). */
  public abstract Object toJdbc() throws SQLException;

  public String stringValue() throws SQLException
  {
    Object o = toJdbc();
    return o == null ? null : o.toString();
  }

  public BigDecimal bigDecimalValue() throws SQLException
  {
    Object o = toJdbc();
    if (o instanceof BigDecimal) return (BigDecimal)o;
    if (o instanceof Number) return new BigDecimal(o.toString());
    if (o instanceof String) {
      try { return new BigDecimal(((String)o).trim()); }
      catch (NumberFormatException e) { throw new SQLException("Not a number: " + o); }
    }
    throw new SQLException("Conversion to number not supported for " + getClass().getName());
  }

  public int intValue() throws SQLException { return bigDecimalValue().intValue(); }

  public double doubleValue() throws SQLException { return bigDecimalValue().doubleValue(); }

  public String toString()
  {
    try { return stringValue(); } catch (SQLException e) { return super.toString(); }
  }

  /** Wraps a Java value as a Datum: numbers as NUMBER, strings as CHAR, datums as they are. */
  static Datum toDatum(Object o) throws SQLException
  {
    if (o == null || o instanceof Datum) return (Datum)o;
    if (o instanceof Number) return new NUMBER((Number)o);
    if (o instanceof String) return new CHAR((String)o, null);
    if (o instanceof Boolean) return new NUMBER(((Boolean)o).booleanValue() ? 1 : 0);
    throw new SQLException("No SQL value type for " + o.getClass().getName());
  }

  /** The Java value of a Datum (or a Java value as it is). */
  static Object toJava(Object o) throws SQLException
  {
    return o instanceof Datum ? ((Datum)o).toJdbc() : o;
  }
}
