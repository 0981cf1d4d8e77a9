/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.NUMBER: an SQL NUMBER value, held here as a
 * BigDecimal.
 */
package oracle.sql;

import java.math.BigDecimal;

public class NUMBER extends Datum
{
  private final BigDecimal value;

  public NUMBER(int i) { value = BigDecimal.valueOf(i); }

  public NUMBER(long l) { value = BigDecimal.valueOf(l); }

  public NUMBER(double d) { value = new BigDecimal(Double.toString(d)); }

  public NUMBER(Number n)
  {
    value = n instanceof BigDecimal ? (BigDecimal)n : new BigDecimal(n.toString());
  }

  public Object toJdbc() { return value; }

  public BigDecimal bigDecimalValue() { return value; }

  public boolean equals(Object o)
  {
    return o instanceof NUMBER && ((NUMBER)o).value.compareTo(value) == 0;
  }

  public int hashCode() { return Double.hashCode(value.doubleValue()); }
}
