/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.TypeDescriptor: the common part of the
 * descriptors of SQL object and collection types, naming the type and the connection it was
 * described on.
 */
package oracle.sql;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public abstract class TypeDescriptor implements Serializable
{
  protected final String name;
  protected transient Connection connection;

  protected TypeDescriptor(String name, Connection connection)
  {
    this.name = name;
    this.connection = connection;
  }

  /** The type's name, owner-qualified when it was given so (upper case). */
  public String getName() { return name; }

  /** Upper-cases a type name and adds the connection's user when it has no owner. */
  static String qualify(String name, Connection conn) throws SQLException
  {
    if (name == null)
      throw new SQLException("Invalid type name: null");
    String n = name.trim().toUpperCase();
    if (n.indexOf('.') < 0 && conn != null && conn.getMetaData() != null
        && conn.getMetaData().getUserName() != null)
      n = conn.getMetaData().getUserName().toUpperCase() + "." + n;
    return n;
  }

  static String owner(String qname)
  {
    int i = qname.indexOf('.');
    return i < 0 ? null : qname.substring(0, i);
  }

  static String simpleName(String qname)
  {
    return qname.substring(qname.indexOf('.') + 1);
  }

  /** The java.sql.Types code for a data dictionary type name (user types with an owner are STRUCT). */
  static int sqlType(String typeName, String typeOwner)
  {
    String t = typeName == null ? "" : typeName.toUpperCase();
    if (typeOwner != null && !typeOwner.isEmpty())
      return Types.STRUCT;
    if (t.equals("NUMBER") || t.equals("INTEGER") || t.equals("FLOAT") || t.startsWith("BINARY_"))
      return Types.NUMERIC;
    if (t.equals("VARCHAR2") || t.equals("NVARCHAR2") || t.equals("VARCHAR"))
      return Types.VARCHAR;
    if (t.equals("CHAR") || t.equals("NCHAR"))
      return Types.CHAR;
    if (t.equals("DATE"))
      return Types.DATE;
    if (t.startsWith("TIMESTAMP"))
      return Types.TIMESTAMP;
    if (t.equals("CLOB") || t.equals("NCLOB"))
      return Types.CLOB;
    if (t.equals("BLOB"))
      return Types.BLOB;
    if (t.equals("RAW"))
      return Types.VARBINARY;
    return Types.OTHER;
  }
}
