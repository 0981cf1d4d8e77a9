/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.BLOB: a binary large object, here over the
 * java.sql.Blob of whatever driver holds the data.
 */
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

public class BLOB extends Datum implements Blob
{
  private final Blob blob;

  public BLOB(Blob blob) { this.blob = blob; }

  public Object toJdbc() { return this; }

  public String stringValue() throws SQLException
  {
    throw new SQLException("Conversion of BLOB to text not supported");
  }

  public long length() throws SQLException { return blob.length(); }
  public byte[] getBytes(long pos, int length) throws SQLException { return blob.getBytes(pos, length); }
  public InputStream getBinaryStream() throws SQLException { return blob.getBinaryStream(); }
  public InputStream getBinaryStream(long pos, long length) throws SQLException { return blob.getBinaryStream(pos, length); }
  public long position(byte[] pattern, long start) throws SQLException { return blob.position(pattern, start); }
  public long position(Blob pattern, long start) throws SQLException { return blob.position(pattern, start); }
  public int setBytes(long pos, byte[] bytes) throws SQLException { return blob.setBytes(pos, bytes); }
  public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException { return blob.setBytes(pos, bytes, offset, len); }
  public OutputStream setBinaryStream(long pos) throws SQLException { return blob.setBinaryStream(pos); }
  public void truncate(long len) throws SQLException { blob.truncate(len); }
  public void free() throws SQLException { blob.free(); }
}
