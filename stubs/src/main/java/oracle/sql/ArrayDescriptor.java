/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.ArrayDescriptor: describes an SQL collection
 * type (VARRAY or nested table), its name and element type. MDSYS.SDO_ELEM_INFO_ARRAY and
 * MDSYS.SDO_ORDINATE_ARRAY are known here; any other type is read from the data dictionary
 * (ALL_COLL_TYPES) of the connection's database.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleConnection;

public class ArrayDescriptor extends TypeDescriptor
{
  private final int baseType;
  private final String baseName;

  public ArrayDescriptor(String name, Connection conn, int baseType, String baseName)
  {
    super(name, conn);
    this.baseType = baseType;
    this.baseName = baseName;
  }

  /**
   * Describes the named collection type on the given connection. An OracleConnection's cached
   * descriptor is used and a new one cached there.
   * @throws SQLException when the type does not exist in the database
   */
  public static ArrayDescriptor createDescriptor(String name, Connection conn) throws SQLException
  {
    OracleConnection oc = conn instanceof OracleConnection ? (OracleConnection)conn : null;
    String qname = name == null ? null : name.trim().toUpperCase();
    if (oc != null && qname != null && oc.getDescriptor(qname) instanceof ArrayDescriptor)
      return (ArrayDescriptor)oc.getDescriptor(qname);
    ArrayDescriptor ad;
    if ("MDSYS.SDO_ELEM_INFO_ARRAY".equals(qname) || "SDO_ELEM_INFO_ARRAY".equals(qname))
      ad = new ArrayDescriptor("MDSYS.SDO_ELEM_INFO_ARRAY", conn, Types.NUMERIC, "NUMBER");
    else if ("MDSYS.SDO_ORDINATE_ARRAY".equals(qname) || "SDO_ORDINATE_ARRAY".equals(qname))
      ad = new ArrayDescriptor("MDSYS.SDO_ORDINATE_ARRAY", conn, Types.NUMERIC, "NUMBER");
    else
      ad = describe(TypeDescriptor.qualify(name, conn), conn);
    if (oc != null)
      oc.putDescriptor(qname, ad);
    return ad;
  }

  private static ArrayDescriptor describe(String qname, Connection conn) throws SQLException
  {
    PreparedStatement ps = conn.prepareStatement(
        "SELECT elem_type_owner, elem_type_name FROM all_coll_types WHERE owner = ? AND type_name = ?");
    try {
      ps.setString(1, owner(qname));
      ps.setString(2, simpleName(qname));
      ResultSet rs = ps.executeQuery();
      try {
        if (!rs.next())
          throw new SQLException("Invalid name pattern: " + qname);
        String owner = rs.getString(1), tn = rs.getString(2);
        return new ArrayDescriptor(qname, conn, sqlType(tn, owner),
                                   owner == null || owner.isEmpty() ? tn : owner + "." + tn);
      } finally {
        rs.close();
      }
    } finally {
      ps.close();
    }
  }

  /** The java.sql.Types code of the elements. */
  public int getBaseType() { return baseType; }

  /** The SQL type name of the elements. */
  public String getBaseName() { return baseName; }
}
