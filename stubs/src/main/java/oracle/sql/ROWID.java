/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.ROWID: a row address, held here as the text the
 * database gives for it.
 */
package oracle.sql;

public class ROWID extends Datum implements java.sql.RowId
{
  private final String value;

  public ROWID(String value) { this.value = value; }

  public Object toJdbc() { return this; }

  public String stringValue() { return value; }

  public byte[] getBytes() { return value.getBytes(java.nio.charset.StandardCharsets.US_ASCII); }

  public String toString() { return value; }

  public boolean equals(Object o) { return o instanceof ROWID && ((ROWID)o).value.equals(value); }

  public int hashCode() { return value.hashCode(); }
}
