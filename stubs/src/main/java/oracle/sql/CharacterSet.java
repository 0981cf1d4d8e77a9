/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.CharacterSet: names the character set of a CHAR
 * value. Java strings are Unicode, so here it only carries its id.
 */
package oracle.sql;

import java.io.Serializable;

public class CharacterSet implements Serializable
{
  /** The default (JDBC-side) character set id. */
  public static final int DEFAULT_CHARSET = -1;

  private final int oracleId;

  private CharacterSet(int oracleId) { this.oracleId = oracleId; }

  public static CharacterSet make(int oracleId) { return new CharacterSet(oracleId); }
}
