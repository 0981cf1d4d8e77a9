/*
 * Runs Oracle Spatial geometry functions inside the database over JDBC and turns each result back
 * into a JGeometry or a string. The table-based variants select rows by key values, merge each row
 * set into one geometry with SDO_AGGR_UNION, then apply the chosen binary function to the two
 * merged shapes. The object-based variants convert each JGeometry to a STRUCT using type
 * descriptors looked up on every call, and bind it into a one-row query against dual. Every method
 * logs and swallows exceptions and returns null on failure, closing the result set and then the
 * statement but never the caller's connection. The array variants chain the pairwise object calls,
 * so each element costs one database round trip.
 */
package oracle.sdovis.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * A class exposing database server side geometry operations.
 *
 */
public class ORADBGeometryOperations {
  //Support SQL for 2D Geometry Operations

  public static Logger log =
    LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /** Performs SDO_GEOM.SDO_UNION operation.
   */
  public static JGeometry union(Connection conn, String tableA, String geoColA,
                                String keyColA, String[] keyValA, String tableC,
                                String geoColC, String keyColC,
                                String[] keyValC, double tolerance) {
    // Delegates to the table-based executeOperation, which maps the name "union" to
    // SDO_GEOM.SDO_UNION.
    return executeOperation("union", conn, tableA, geoColA, keyColA,
                            keyValA, tableC, geoColC, keyColC, keyValC,
                            tolerance);

  }

  /** Performs SDO_GEOM.SDO_DIFFERENCE operation.
   */
  public static JGeometry difference(Connection conn, String tableA,
                                     String geoColA, String keyColA,
                                     String[] keyValA, String tableC,
                                     String geoColC, String keyColC,
                                     String[] keyValC, double tolerance) {
    return executeOperation("difference", conn, tableA, geoColA, keyColA,
                            keyValA, tableC, geoColC, keyColC, keyValC,
                            tolerance);

  }

  /** Performs SDO_GEOM.SDO_INTERSECTION operation.
   */
  public static JGeometry intersection(Connection conn, String tableA,
                                       String geoColA, String keyColA,
                                       String[] keyValA, String tableC,
                                       String geoColC, String keyColC,
                                       String[] keyValC, double tolerance) {
    return executeOperation("intersection", conn, tableA, geoColA, keyColA,
                            keyValA, tableC, geoColC, keyColC, keyValC,
                            tolerance);

  }

  /** Implementation of union | intersection | difference
   */
  private static JGeometry executeOperation(String operation,
                                            Connection conn, String tableA,
                                            String geoColA, String keyColA,
                                            String[] keyValA, String tableC,
                                            String geoColC, String keyColC,
                                            String[] keyValC,
                                            double tolerance) {
    // Missing required input returns null without touching the database. Empty key arrays are
    // rejected too, because the IN lists built below need at least one placeholder. keyColA and
    // keyColC are the only nullable references, since they fall back to rowid.
    if (operation == null || conn == null || tableA == null ||
        geoColA == null || keyValA == null || keyValA.length == 0 ||
        tableC == null || geoColC == null || keyValC == null ||
        keyValC.length == 0) {
      return null;
    }
    String database_op_name = null;
    // Names are matched case-insensitively; anything other than the three listed, including "xor",
    // returns null because the table-based form has no XOR branch.
    if (operation.equalsIgnoreCase("union")) {
      database_op_name =
          "SDO_GEOM.SDO_UNION";
    } else if (operation.equalsIgnoreCase("difference")) {
      database_op_name =
          "SDO_GEOM.SDO_DIFFERENCE";
    } else if (operation.equalsIgnoreCase("intersection")) {
      database_op_name =
          "SDO_GEOM.SDO_INTERSECTION";
    } else {
      return null;
    }
    // With no key column, each key value string is compared against the row's rowid.
    if (keyColA == null)
      keyColA = "rowid";
    if (keyColC == null)
      keyColC = "rowid";
    JGeometry result = null;
    // key values are bound as parameters below
    String querykeyA = "(";
    int count_k = 0;
    for (int i = 0; i < keyValA.length; i++) {
      if (count_k > 0)
        querykeyA += ",";
      querykeyA += "?";
      count_k++;
    }
    querykeyA += ")";

    String querykeyC = "(";
    count_k = 0;
    for (int i = 0; i < keyValC.length; i++) {
      if (count_k > 0)
        querykeyC += ",";
      querykeyC += "?";
      count_k++;
    }
    querykeyC += ")";

    // For union with tolerance 0.005 this reads "SELECT SDO_GEOM.SDO_UNION(c_a.geom, c_c.geom,
    // 0.005) FROM (SELECT SDO_AGGR_UNION(...) geom FROM tableA WHERE key in (?,?)) c_a, (...)
    // c_c". Each aggregate subquery yields one row, so the cross join yields one row. Table names,
    // column names and tolerance are pasted into the SQL text; only the key values are bound.
    String sql_select =
      "SELECT " + database_op_name + "(c_a.geom, c_c.geom, " + tolerance +
      ") " + "FROM (SELECT SDO_AGGR_UNION(SDOAGGRTYPE(" + geoColA + ", " +
      tolerance + ")) geom FROM " + tableA + " WHERE " + keyColA + " in " +
      querykeyA + ") c_a, (SELECT SDO_AGGR_UNION(SDOAGGRTYPE(" + geoColC +
      ", " + tolerance + ")) geom FROM " + tableC + " WHERE " + keyColC +
      " in " + querykeyC + ") c_c";

    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement(sql_select);
      // JDBC indexes are 1-based and run on across both lists. A's n values take 1..n and C's take
      // n+1..n+m, which matches the order in the SQL, where c_a precedes c_c.
      int index = 1;
      for (int i = 0; i < keyValA.length; i++)
        ps.setString(index++, keyValA[i]);
      for (int i = 0; i < keyValC.length; i++)
        ps.setString(index++, keyValC[i]);
      rs = ps.executeQuery();
      // Only the first row is read, and its single column must be a STRUCT. A failed cast is
      // caught below like any SQL error.
      if (rs.next()) {
        Object o = rs.getObject(1);
        result = JGeometry.load((STRUCT)o);
      }
    } catch (Exception e) {
      // Any exception becomes a null result after a warning naming the database function. Callers
      // therefore cannot tell a failure from a query that returned no row.
      log.warning("Exception while executing:" + database_op_name + "\n" +
                  e.getMessage());
      result = null;
    } finally {
      // The result set is closed before its statement. Close errors are ignored so they cannot
      // replace the computed result.
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception e) {
        }
      }
      if (ps != null) {
        try {
          ps.close();
        } catch (Exception e) {
        }
      }
    }
    return result;
  }

  /** Performs SDO_GEOM.SDO_BUFFER operation.
   */
  public static JGeometry buffer(Connection conn, String tableName,
                                 String geoCol, String keyCol, String keyVal,
                                 double dist, double tolerance) {
    // keyCol is the only nullable reference; it defaults to rowid below.
    if (conn == null || tableName == null || geoCol == null || keyVal == null) {
      return null;
    }

    if (keyCol == null)
      keyCol = "rowid";

    // dist and tolerance are pasted into the SQL text as Java's double formatting. The single key
    // value is bound to the one placeholder. If several rows match, only the first row's buffer is
    // returned.
    String sql_select =
      "SELECT SDO_GEOM.SDO_BUFFER(" + geoCol + ", " + dist + ", " + tolerance +
      ") " + "FROM " + tableName + " WHERE " + keyCol + " = ?";
    JGeometry result = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement(sql_select);
      ps.setString(1, keyVal);
      rs = ps.executeQuery();
      if (rs.next()) {
        Object o = rs.getObject(1);
        result = JGeometry.load((STRUCT)o);
      }
    } catch (Exception e) {
      log.warning("Exception while executing buffer.\n" + e.getMessage());
      result = null;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception e) {
        }
      }
      if (ps != null) {
        try {
          ps.close();
        } catch (Exception e) {
        }
      }
    }
    return result;
  }

  /** Performs SDO_GEOM.SDO_UNION operation.
   */
  public static JGeometry union(Connection conn, JGeometry geoObjA,
                                JGeometry geoObjC, double tolerance) {
    // Delegates to the object-based executeOperation, which binds both geometries as STRUCT
    // parameters instead of reading tables.
    return executeOperation("union", conn, geoObjA, geoObjC, tolerance);

  }

  /** Performs SDO_GEOM.SDO_DIFFERENCE operation.
   */
  public static JGeometry difference(Connection conn, JGeometry geoObjA,
                                     JGeometry geoObjC, double tolerance) {
    return executeOperation("difference", conn, geoObjA, geoObjC, tolerance);

  }

  /** Performs SDO_GEOM.SDO_INTERSECTION operation.
   */
  public static JGeometry intersection(Connection conn, JGeometry geoObjA,
                                       JGeometry geoObjC, double tolerance) {
    return executeOperation("intersection", conn, geoObjA, geoObjC, tolerance);

  }

  /** Performs SDO_GEOM.SDO_XOR operation.
   */
  public static JGeometry xor(Connection conn, JGeometry geoObjA,
                              JGeometry geoObjC, double tolerance) {
    return executeOperation("xor", conn, geoObjA, geoObjC, tolerance);

  }

  /** Implementation of union | intersection | difference | xor
   */
  private static JGeometry executeOperation(String operation,
                                            Connection conn, JGeometry geoObjA,
                                            JGeometry geoObjC,
                                            double tolerance) {
    // Unlike the table-based overload, this one accepts "xor" as a fourth operation, matched
    // case-insensitively like the others.
    if (operation == null || conn == null || geoObjA == null ||
        geoObjC == null) {
      return null;
    }
    String database_op_name = null;
    if (operation.equalsIgnoreCase("union")) {
      database_op_name = "SDO_GEOM.SDO_UNION";
    } else if (operation.equalsIgnoreCase("difference")) {
      database_op_name = "SDO_GEOM.SDO_DIFFERENCE";
    } else if (operation.equalsIgnoreCase("intersection")) {
      database_op_name = "SDO_GEOM.SDO_INTERSECTION";
    } else if (operation.equalsIgnoreCase("xor")) {
      database_op_name = "SDO_GEOM.SDO_XOR";
    } else {
      return null;
    }
    JGeometry result = null;

    // The three placeholders are geometry A, geometry C and tolerance, in that order. The query
    // runs against dual, so at most one row comes back.
    String sql_select = "SELECT " + database_op_name + "(?,?,?) from dual";
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      STRUCT geoStructA;
      STRUCT geoStructC;

      // create descriptors
      StructDescriptor geo_type_sd =
        StructDescriptor.createDescriptor("MDSYS.SDO_GEOMETRY", conn);
      StructDescriptor point_type_sd =
        StructDescriptor.createDescriptor("MDSYS.SDO_POINT_TYPE", conn);
      ArrayDescriptor elem_info_array_sd =
        ArrayDescriptor.createDescriptor("MDSYS.SDO_ELEM_INFO_ARRAY", conn);
      ArrayDescriptor ordinate_array_sd =
        ArrayDescriptor.createDescriptor("MDSYS.SDO_ORDINATE_ARRAY", conn);

      // Setup geometric type descriptor store array.
      Object[] geo_struct_attrs =
      { geo_type_sd, point_type_sd, elem_info_array_sd, ordinate_array_sd };

      geoStructA = null;
      geoStructC = null;

      // Both conversions happen before the statement is prepared. If either fails, ps is still
      // null, so the finally block has nothing to close.
      geoStructA = JGeometry.store(geoObjA, conn, geo_struct_attrs);
      geoStructC = JGeometry.store(geoObjC, conn, geo_struct_attrs);

      ps = conn.prepareStatement(sql_select);
      ps.setObject(1, geoStructA);
      ps.setObject(2, geoStructC);
      // Tolerance is bound as a double here, whereas the table-based overload writes it into the
      // SQL text.
      ps.setDouble(3, tolerance);
      rs = ps.executeQuery();

      if (rs.next()) {
        result = JGeometry.load((STRUCT)rs.getObject(1));
      }
    } catch (Exception e) {
      log.warning("Exception while executing " + database_op_name + ".\n" +
                  e.getMessage());
      result = null;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception e) {
        }
      }
      if (ps != null) {
        try {
          ps.close();
        } catch (Exception e) {
        }
      }
    }
    return result;
  }

  /** Performs SDO_GEOM.VALIDATE_GEOMETRY_WITH_CONTEXT operation and returns
   *  the validation result, or null if none could be obtained
   */
  public static String validateGeometry(Connection conn, JGeometry geoObj,
                                        double tolerance) {
    // Returns null for missing input, for no row, or after a logged exception. Otherwise it
    // returns the database's validation text unchanged.
    if (conn == null || geoObj == null) {
      return null;
    }

    String sql_select =
      "SELECT SDO_GEOM.VALIDATE_GEOMETRY_WITH_CONTEXT(?,?) from dual";
    STRUCT geoStruct = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      // create descriptors
      StructDescriptor geo_type_sd =
        StructDescriptor.createDescriptor("MDSYS.SDO_GEOMETRY", conn);
      StructDescriptor point_type_sd =
        StructDescriptor.createDescriptor("MDSYS.SDO_POINT_TYPE", conn);
      ArrayDescriptor elem_info_array_sd =
        ArrayDescriptor.createDescriptor("MDSYS.SDO_ELEM_INFO_ARRAY", conn);
      ArrayDescriptor ordinate_array_sd =
        ArrayDescriptor.createDescriptor("MDSYS.SDO_ORDINATE_ARRAY", conn);

      // Setup geometric type descriptor store array.
      Object[] geo_struct_attrs =
      { geo_type_sd, point_type_sd, elem_info_array_sd, ordinate_array_sd };

      geoStruct = null;

      // The geometry is converted with the same four-descriptor array used by executeOperation.
      geoStruct = JGeometry.store(geoObj, conn, geo_struct_attrs);

      ps = conn.prepareStatement(sql_select);
      ps.setObject(1, geoStruct);
      ps.setDouble(2, tolerance);
      rs = ps.executeQuery();

      if (rs.next()) {
        // Returning inside try still runs the finally block, so the result set and statement are
        // closed before the string reaches the caller.
        return rs.getString(1);
      }
    } catch (Exception e) {
      log.warning("Exception while executing validateGeometry.\n" +
                  e.getMessage());
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception e) {
        }
      }
      if (ps != null) {
        try {
          ps.close();
        } catch (Exception e) {
        }
      }
    }
    return null;
  }

  /** Performs SDO_UTIL.RECTIFY_GEOMETRY operation.
   */
  public static JGeometry rectifyGeometry(Connection conn, JGeometry geoObj,
                                          double tolerance) {
    if (conn == null || geoObj == null) {
      return null;
    }

    // Follows the same store, bind, query and load sequence as the object-based executeOperation,
    // with the geometry as parameter 1 and tolerance as parameter 2.
    String sql_select = "SELECT SDO_UTIL.RECTIFY_GEOMETRY(?,?) from dual";
    STRUCT geoStruct = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    JGeometry result = null;
    try {
      // create descriptors
      StructDescriptor geo_type_sd =
        StructDescriptor.createDescriptor("MDSYS.SDO_GEOMETRY", conn);
      StructDescriptor point_type_sd =
        StructDescriptor.createDescriptor("MDSYS.SDO_POINT_TYPE", conn);
      ArrayDescriptor elem_info_array_sd =
        ArrayDescriptor.createDescriptor("MDSYS.SDO_ELEM_INFO_ARRAY", conn);
      ArrayDescriptor ordinate_array_sd =
        ArrayDescriptor.createDescriptor("MDSYS.SDO_ORDINATE_ARRAY", conn);

      // Setup geometric type descriptor store array.
      Object[] geo_struct_attrs =
      { geo_type_sd, point_type_sd, elem_info_array_sd, ordinate_array_sd };

      geoStruct = null;

      geoStruct = JGeometry.store(geoObj, conn, geo_struct_attrs);

      ps = conn.prepareStatement(sql_select);
      ps.setObject(1, geoStruct);
      ps.setDouble(2, tolerance);
      rs = ps.executeQuery();

      if (rs.next()) {
        result = JGeometry.load((STRUCT)rs.getObject(1));
      }
    } catch (Exception e) {
      log.warning("Exception while executing rectifyGeometry.\n" +
                  e.getMessage());
      result = null;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception e) {
        }
      }
      if (ps != null) {
        try {
          ps.close();
        } catch (Exception e) {
        }
      }
    }
    return result;
  }

  /** Performs SDO_UTIL.REMOVE_DUPLICATE_VERTICES operation.
   */
  public static JGeometry removeDuplicateVertices(Connection conn,
                                                  JGeometry geoObj,
                                                  double tolerance) {
    if (conn == null || geoObj == null) {
      return null;
    }
    // Same sequence as rectifyGeometry: the geometry is parameter 1, tolerance is parameter 2, and
    // the single returned STRUCT is loaded back into a JGeometry.
    String sql_select =
      "SELECT SDO_UTIL.REMOVE_DUPLICATE_VERTICES(?,?) from dual";
    STRUCT geoStruct = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    JGeometry result = null;
    try {
      // create descriptors
      StructDescriptor geo_type_sd =
        StructDescriptor.createDescriptor("MDSYS.SDO_GEOMETRY", conn);
      StructDescriptor point_type_sd =
        StructDescriptor.createDescriptor("MDSYS.SDO_POINT_TYPE", conn);
      ArrayDescriptor elem_info_array_sd =
        ArrayDescriptor.createDescriptor("MDSYS.SDO_ELEM_INFO_ARRAY", conn);
      ArrayDescriptor ordinate_array_sd =
        ArrayDescriptor.createDescriptor("MDSYS.SDO_ORDINATE_ARRAY", conn);

      // Setup geometric type descriptor store array.
      Object[] geo_struct_attrs =
      { geo_type_sd, point_type_sd, elem_info_array_sd, ordinate_array_sd };

      geoStruct = null;
      geoStruct = JGeometry.store(geoObj, conn, geo_struct_attrs);

      ps = conn.prepareStatement(sql_select);
      ps.setObject(1, geoStruct);
      ps.setDouble(2, tolerance);
      rs = ps.executeQuery();
      if (rs.next()) {
        result = JGeometry.load((STRUCT)rs.getObject(1));
      }
    } catch (Exception e) {
      log.warning("Exception while executing removeDuplicateVertices.\n" +
                  e.getMessage());
      result = null;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception e) {
        }
      }
      if (ps != null) {
        try {
          ps.close();
        } catch (Exception e) {
        }
      }
    }
    return result;
  }

  /** Unions a geometry with a list of geometries
   */
  public static JGeometry union(Connection conn, JGeometry geoObjA,
                                JGeometry[] geoObjB, double tolerance) {
    // A null geoObjA returns null. An absent or empty list returns geoObjA itself rather than the
    // clone. Otherwise the running result is unioned with each element in turn, so A with [B, C]
    // becomes union(union(A, B), C) over two round trips.
    if (geoObjA == null)
      return null;
    JGeometry result = (JGeometry)geoObjA.clone();
    if (geoObjB == null || geoObjB.length == 0)
      return geoObjA;
    for (int i = 0; i < geoObjB.length; i++) {
      result = union(conn, result, geoObjB[i], tolerance);
      // A failed step, including a null element or a null connection, ends the whole chain with
      // null rather than skipping that element.
      if (result == null)
        return null;
    }
    return result;
  }

  /** Subtracts from a geometry a list of geometries
   */
  public static JGeometry difference(Connection conn, JGeometry geoObjA,
                                     JGeometry[] geoObjB, double tolerance) {
    // Same chaining as the list union: A with [B, C] becomes difference(difference(A, B), C). An
    // empty list returns geoObjA itself, and any failing step makes the whole result null.
    if (geoObjA == null)
      return null;
    JGeometry result = (JGeometry)geoObjA.clone();
    if (geoObjB == null || geoObjB.length == 0)
      return geoObjA;
    for (int i = 0; i < geoObjB.length; i++) {
      result = difference(conn, result, geoObjB[i], tolerance);
      if (result == null)
        return null;
    }
    return result;
  }

  /** Performs intersection of a geometry with a list of geometries
   */
  public static JGeometry intersection(Connection conn, JGeometry geoObjA,
                                       JGeometry[] geoObjB, double tolerance) {
    // This differs from the list union and difference because an absent or empty list returns
    // null, not geoObjA. A is intersected with each element separately, and the non-null pieces
    // are then unioned, giving (A∩B)∪(A∩C) for [B, C].
    if (geoObjA == null)
      return null;
    if (geoObjB == null || geoObjB.length == 0)
      return null;
    JGeometry ga = (JGeometry)geoObjA.clone();
    Vector v_i = new Vector();
    for (int i = 0; i < geoObjB.length; i++) {
      JGeometry g_i = intersection(conn, ga, geoObjB[i], tolerance);
      // Failed or null intersections are skipped rather than aborting, so one bad element does not
      // void the rest. If every piece is null, the method returns null.
      if (g_i != null)
        v_i.add(g_i);
    }
    if (v_i.size() == 0)
      return null;
    //Union all
    JGeometry g_i = (JGeometry)v_i.get(0);
    // Pieces are merged left to right with the pairwise union. Once any step returns null, every
    // later step also gets a null argument and returns null, so the final result is null.
    for (int i = 1; i < v_i.size(); i++) {
      g_i = union(conn, g_i, (JGeometry)v_i.get(i), tolerance);
    }
    return g_i;
  }
}
