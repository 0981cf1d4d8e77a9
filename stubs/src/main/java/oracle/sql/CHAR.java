/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.CHAR: a character value with its character set,
 * held here as a Java String.
 */
package oracle.sql;

public class CHAR extends Datum
{
  /** The character set used when a caller names none in particular. */
  public static final CharacterSet DEFAULT_CHARSET = CharacterSet.make(CharacterSet.DEFAULT_CHARSET);

  private final String value;
  private final CharacterSet charSet;

  public CHAR(String value, CharacterSet charSet)
  {
    this.value = value;
    this.charSet = charSet == null ? DEFAULT_CHARSET : charSet;
  }

  public Object toJdbc() { return value; }

  public String stringValue() { return value; }

  public boolean equals(Object o)
  {
    return o instanceof CHAR && java.util.Objects.equals(((CHAR)o).value, value);
  }

  public int hashCode() { return value == null ? 0 : value.hashCode(); }
}
