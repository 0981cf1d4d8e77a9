/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.BFILE: a read-only binary file kept outside
 * the database and named by a directory and a file name. Here the directory is a path on this
 * machine.
 */
package oracle.sql;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class BFILE extends Datum
{
  private final File file;
  private boolean open;

  public BFILE(File directory, String fileName) { this.file = new File(directory, fileName); }

  /** The file's length in bytes. */
  public long length() throws SQLException
  {
    if (!file.isFile())
      throw new SQLException("File does not exist: " + file);
    return file.length();
  }

  public void open() throws SQLException
  {
    if (!file.canRead())
      throw new SQLException("Unable to open file: " + file);
    open = true;
  }

  public void close() { open = false; }

  /** The file's bytes; the file must have been opened. */
  public InputStream getBinaryStream() throws SQLException
  {
    if (!open)
      throw new SQLException("File not open: " + file);
    try {
      return new FileInputStream(file);
    } catch (IOException e) {
      throw new SQLException("Unable to read file: " + file, e);
    }
  }

  public Object toJdbc() { return this; }

  public String stringValue() { return file.getPath(); }
}
