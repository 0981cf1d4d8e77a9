/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.CLOB: a character large object, here over the
 * java.sql.Clob of whatever driver holds the data, with the Oracle methods this project calls.
 */
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

public class CLOB extends Datum implements Clob
{
  /** The size in characters of the pieces in which the value is best read and written. */
  private static final int CHUNK_SIZE = 8192;

  private final Clob clob;

  public CLOB(Clob clob) { this.clob = clob; }

  public int getChunkSize() { return CHUNK_SIZE; }

  /** Cuts the value to the given length in characters. */
  public void trim(long newLength) throws SQLException { clob.truncate(newLength); }

  public Object toJdbc() { return this; }

  public String stringValue() throws SQLException { return clob.getSubString(1, (int)clob.length()); }

  public long length() throws SQLException { return clob.length(); }
  public String getSubString(long pos, int length) throws SQLException { return clob.getSubString(pos, length); }
  public Reader getCharacterStream() throws SQLException { return clob.getCharacterStream(); }
  public Reader getCharacterStream(long pos, long length) throws SQLException { return clob.getCharacterStream(pos, length); }
  public InputStream getAsciiStream() throws SQLException { return clob.getAsciiStream(); }
  public long position(String searchstr, long start) throws SQLException { return clob.position(searchstr, start); }
  public long position(Clob searchstr, long start) throws SQLException { return clob.position(searchstr, start); }
  public int setString(long pos, String str) throws SQLException { return clob.setString(pos, str); }
  public int setString(long pos, String str, int offset, int len) throws SQLException { return clob.setString(pos, str, offset, len); }
  public OutputStream setAsciiStream(long pos) throws SQLException { return clob.setAsciiStream(pos); }
  public Writer setCharacterStream(long pos) throws SQLException { return clob.setCharacterStream(pos); }
  public void truncate(long len) throws SQLException { clob.truncate(len); }
  public void free() throws SQLException { clob.free(); }
}
