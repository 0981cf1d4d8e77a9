package oracle.mapviewer.share;

import java.io.Serializable;
import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * A query binding whose value is an array of a named SQL collection type (e.g.
 * MDSYS.STRING_ARRAY), optionally tied to the data source whose descriptors are cached for it.
 */
public class ArrayParameter implements Serializable
{
  static final long serialVersionUID = -2416705812014412376L;

  /** Array descriptors already made, by "dataSource:typeName". */
  private static final Hashtable descriptorTable = new Hashtable();

  protected String typeName;
  protected Object value;
  protected String dataSource;

  public ArrayParameter(String typeName, Object[] value)
  {
    this(typeName, value, null);
  }

  public ArrayParameter(String typeName, Object[] value, String dataSource)
  {
    this.typeName = typeName;
    this.value = value;
    this.dataSource = dataSource;
  }

  public static Hashtable getDescriptorTable()
  {
    return descriptorTable;
  }

  public String getTypeName() { return typeName; }
  /** The array of values (an Object[]). */
  public Object getValue() { return value; }
  public String getDataSource() { return dataSource; }

  /** The values as an SQL array of this parameter's type on the connection. */
  public Array createSQLArray(Connection conn) throws SQLException
  {
    return conn.createArrayOf(typeName, (Object[])value);
  }
}
