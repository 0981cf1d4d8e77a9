/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.STRUCT: a value of an SQL object type, held
 * here as its descriptor and its attribute values in the type's attribute order.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Map;

public class STRUCT extends Datum implements Struct
{
  private final StructDescriptor descriptor;
  private transient Connection connection;
  private final Object[] attributes;

  /**
   * @param attributes attribute values (Datums or Java values: numbers, strings, STRUCT, ARRAY),
   *        null for SQL NULL
   */
  public STRUCT(StructDescriptor descriptor, Connection conn, Object[] attributes) throws SQLException
  {
    if (descriptor == null)
      throw new SQLException("Invalid argument: null descriptor");
    if (attributes != null && attributes.length > descriptor.getLength())
      throw new SQLException("Too many attributes for " + descriptor.getName());
    this.descriptor = descriptor;
    this.connection = conn;
    this.attributes = new Object[descriptor.getLength()];
    if (attributes != null)
      System.arraycopy(attributes, 0, this.attributes, 0, attributes.length);
  }

  public StructDescriptor getDescriptor() { return descriptor; }

  public Connection getJavaSqlConnection() { return connection; }

  public String getSQLTypeName() { return descriptor.getName(); }

  /** The attributes as Java values (BigDecimal, String, STRUCT, ARRAY, ...). */
  public Object[] getAttributes() throws SQLException
  {
    Object[] r = new Object[attributes.length];
    for (int i = 0; i < r.length; i++)
      r[i] = attributes[i] instanceof STRUCT || attributes[i] instanceof ARRAY
           ? attributes[i] : toJava(attributes[i]);
    return r;
  }

  public Object[] getAttributes(Map<String, Class<?>> map) throws SQLException
  {
    return getAttributes();
  }

  /** The attributes as Datums. */
  public Datum[] getOracleAttributes() throws SQLException
  {
    Datum[] r = new Datum[attributes.length];
    for (int i = 0; i < r.length; i++)
      r[i] = toDatum(attributes[i]);
    return r;
  }

  public Object toJdbc() { return this; }

  public String stringValue() { return descriptor.getName() + java.util.Arrays.toString(attributes); }

  public boolean equals(Object o)
  {
    return o instanceof STRUCT && ((STRUCT)o).descriptor.getName().equals(descriptor.getName())
        && java.util.Arrays.deepEquals(((STRUCT)o).attributes, attributes);
  }

  public int hashCode() { return java.util.Arrays.deepHashCode(attributes); }
}
