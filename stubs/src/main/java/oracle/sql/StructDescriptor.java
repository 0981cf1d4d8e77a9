/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.StructDescriptor: describes an SQL object type,
 * its name and attributes. MDSYS.SDO_GEOMETRY and MDSYS.SDO_POINT_TYPE are known here; any other
 * type is read from the data dictionary (ALL_TYPE_ATTRS) of the connection's database.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import oracle.jdbc.OracleConnection;

public class StructDescriptor extends TypeDescriptor
{
  private final String[] attrNames;
  private final int[] attrTypes;
  private final String[] attrTypeNames;

  public StructDescriptor(String name, Connection conn, String[] attrNames, int[] attrTypes,
                          String[] attrTypeNames)
  {
    super(name, conn);
    this.attrNames = attrNames;
    this.attrTypes = attrTypes;
    this.attrTypeNames = attrTypeNames;
  }

  /**
   * Describes the named object type on the given connection. An OracleConnection's cached
   * descriptor is used and a new one cached there.
   * @throws SQLException when the type does not exist in the database
   */
  public static StructDescriptor createDescriptor(String name, Connection conn) throws SQLException
  {
    OracleConnection oc = conn instanceof OracleConnection ? (OracleConnection)conn : null;
    String qname = name == null ? null : name.trim().toUpperCase();
    if (oc != null && qname != null && oc.getDescriptor(qname) instanceof StructDescriptor)
      return (StructDescriptor)oc.getDescriptor(qname);
    StructDescriptor sd;
    if ("MDSYS.SDO_GEOMETRY".equals(qname) || "SDO_GEOMETRY".equals(qname))
      sd = new StructDescriptor("MDSYS.SDO_GEOMETRY", conn,
          new String[]{"SDO_GTYPE", "SDO_SRID", "SDO_POINT", "SDO_ELEM_INFO", "SDO_ORDINATES"},
          new int[]{Types.NUMERIC, Types.NUMERIC, Types.STRUCT, Types.ARRAY, Types.ARRAY},
          new String[]{"NUMBER", "NUMBER", "MDSYS.SDO_POINT_TYPE", "MDSYS.SDO_ELEM_INFO_ARRAY",
                       "MDSYS.SDO_ORDINATE_ARRAY"});
    else if ("MDSYS.SDO_POINT_TYPE".equals(qname) || "SDO_POINT_TYPE".equals(qname))
      sd = new StructDescriptor("MDSYS.SDO_POINT_TYPE", conn, new String[]{"X", "Y", "Z"},
          new int[]{Types.NUMERIC, Types.NUMERIC, Types.NUMERIC},
          new String[]{"NUMBER", "NUMBER", "NUMBER"});
    else
      sd = describe(TypeDescriptor.qualify(name, conn), conn);
    if (oc != null)
      oc.putDescriptor(qname, sd);
    return sd;
  }

  private static StructDescriptor describe(String qname, Connection conn) throws SQLException
  {
    ArrayList names = new ArrayList(), typeNames = new ArrayList(), types = new ArrayList();
    PreparedStatement ps = conn.prepareStatement(
        "SELECT attr_name, attr_type_owner, attr_type_name FROM all_type_attrs"
        + " WHERE owner = ? AND type_name = ? ORDER BY attr_no");
    try {
      ps.setString(1, owner(qname));
      ps.setString(2, simpleName(qname));
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        String owner = rs.getString(2), tn = rs.getString(3);
        names.add(rs.getString(1));
        types.add(Integer.valueOf(sqlType(tn, owner)));
        typeNames.add(owner == null || owner.isEmpty() ? tn : owner + "." + tn);
      }
      rs.close();
    } finally {
      ps.close();
    }
    if (names.isEmpty())
      throw new SQLException("Invalid name pattern: " + qname);
    int[] t = new int[types.size()];
    for (int i = 0; i < t.length; i++)
      t[i] = ((Integer)types.get(i)).intValue();
    return new StructDescriptor(qname, conn, (String[])names.toArray(new String[0]), t,
                                (String[])typeNames.toArray(new String[0]));
  }

  /** The number of attributes of the type. */
  public int getLength() { return attrNames.length; }

  /** The attributes as columns: name, java.sql.Types code and type name. */
  public ResultSetMetaData getMetaData()
  {
    return new AttributeMetaData(attrNames, attrTypes, attrTypeNames);
  }
}
