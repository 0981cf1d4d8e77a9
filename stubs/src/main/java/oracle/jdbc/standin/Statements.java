/*
 * Part of the stand-in for the Oracle JDBC driver: wraps H2's statements and result sets so that
 * they act as the Oracle driver's do for this project. SQL text goes through SqlRewriter;
 * OraclePreparedStatement's ...AtName methods bind every placeholder of the name; CLOB and BLOB
 * values come back as oracle.sql.CLOB/BLOB, and from a FOR UPDATE query as locators whose writes
 * are stored in the row; getBytes of a geometry gives the image JGeometry.load(byte[]) reads; the
 * result set metadata names LOB columns BLOB and CLOB, and an object column by its type (e.g.
 * MDSYS.SDO_GEOMETRY) as a STRUCT; object
 * values (STRUCT, also through getCustomDatum) carry the connection they were read on; updateRow
 * writes a row selected FOR UPDATE by its _ROWID_.
 */
package oracle.jdbc.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.CustomDatumFactory;
import oracle.sql.Datum;
import oracle.sql.STRUCT;

public final class Statements
{
  private Statements() {}

  private static Object call(Object target, Method m, Object[] args) throws Throwable
  {
    try {
      return m.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  /**
   * Handles a Connection method that makes a statement (createStatement, prepareStatement,
   * prepareCall) on the H2 connection, or returns null for another method.
   */
  public static Object statement(Connection proxy, Connection h2, Method m, Object[] args)
      throws Throwable
  {
    String n = m.getName();
    if (n.equals("createStatement"))
      return wrap(proxy, (Statement)call(h2, m, args), null);
    if (!n.equals("prepareStatement") && !n.equals("prepareCall"))
      return null;
    SqlRewriter r = new SqlRewriter((String)args[0]);
    args[0] = r.sql;
    return wrap(proxy, (Statement)call(h2, m, args), r);
  }

  private static Statement wrap(Connection proxy, Statement s, SqlRewriter r)
  {
    Class c = s instanceof PreparedStatement ? OraclePreparedStatement.class : Statement.class;
    if (s instanceof java.sql.CallableStatement)
      c = java.sql.CallableStatement.class;
    return (Statement)Proxy.newProxyInstance(Statements.class.getClassLoader(), new Class[]{c},
                                             new StatementHandler(proxy, s, r));
  }

  private static final class StatementHandler implements InvocationHandler
  {
    private final Connection connection;
    private final Statement target;
    /** The prepared SQL's rewriting, null for a plain Statement. */
    private SqlRewriter prepared;
    private boolean forUpdate;

    StatementHandler(Connection connection, Statement target, SqlRewriter prepared)
    {
      this.connection = connection;
      this.target = target;
      this.prepared = prepared;
      forUpdate = prepared != null && prepared.forUpdate;
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
    {
      String n = m.getName();
      if (n.endsWith("AtName")) {
        List<String> binds = prepared == null ? null : prepared.binds;
        String name = ((String)args[0]).toUpperCase();
        boolean found = false;
        for (int i = 0; binds != null && i < binds.size(); i++)
          if (name.equals(binds.get(i))) {
            found = true;
            if (n.equals("setDoubleAtName"))
              ((PreparedStatement)target).setDouble(i + 1, ((Double)args[1]).doubleValue());
            else
              ((PreparedStatement)target).setObject(i + 1, args[1]);
          }
        if (!found)
          throw new SQLException("Invalid column name: no bind :" + args[0] + " in the statement");
        return null;
      }
      if (n.equals("getConnection"))
        return connection;
      if (n.equals("unwrap") && ((Class)args[0]).isInstance(proxy))
        return proxy;
      if (n.equals("isWrapperFor") && ((Class)args[0]).isInstance(proxy))
        return Boolean.TRUE;
      if (args != null && args.length > 0 && args[0] instanceof String
          && (n.startsWith("execute") || n.equals("addBatch"))) {
        SqlRewriter r = new SqlRewriter((String)args[0]);
        args[0] = r.sql;
        forUpdate = r.forUpdate;
      }
      Object o = call(target, m, args);
      if (o instanceof ResultSet)
        return result(proxy, (ResultSet)o, forUpdate);
      return o;
    }
  }

  private static ResultSet result(Object statement, ResultSet rs, boolean forUpdate)
  {
    return (ResultSet)Proxy.newProxyInstance(Statements.class.getClassLoader(),
        new Class[]{OracleResultSet.class}, new ResultHandler(statement, rs, forUpdate));
  }

  private static final class ResultHandler implements InvocationHandler
  {
    private final Object statement;
    private final ResultSet target;
    /** Whether the last column is the _ROWID_ that FOR UPDATE locators write back by. */
    private final boolean forUpdate;
    /** The values given by updateXxx on a row selected FOR UPDATE, by column, for updateRow. */
    private final java.util.Map<Integer, Object> updates = new java.util.TreeMap<Integer, Object>();
    /** Whether the first row was read ahead to name object columns by their values. */
    private boolean peeked;

    ResultHandler(Object statement, ResultSet target, boolean forUpdate)
    {
      this.statement = statement;
      this.target = target;
      this.forUpdate = forUpdate;
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
    {
      String n = m.getName();
      if (n.equals("getStatement"))
        return statement;
      if (n.equals("getMetaData"))
        return metaData(target.getMetaData(), forUpdate, target.getStatement().getConnection(), this);
      if (n.equals("next") && peeked) {
        peeked = false;
        return Boolean.TRUE;
      }
      if (n.equals("unwrap") && ((Class)args[0]).isInstance(proxy))
        return proxy;
      if (n.equals("isWrapperFor") && ((Class)args[0]).isInstance(proxy))
        return Boolean.TRUE;
      // H2 updates only rows selected with a whole unique key: a row selected FOR UPDATE is
      // written by its _ROWID_ instead
      if (forUpdate && n.startsWith("update") && args != null && args.length == 2) {
        updates.put(Integer.valueOf(args[0] instanceof String ? target.findColumn((String)args[0])
                                    : ((Integer)args[0]).intValue()), args[1]);
        return null;
      }
      if (forUpdate && n.equals("updateRow")) {
        for (java.util.Map.Entry<Integer, Object> e : updates.entrySet())
          new Row(target, e.getKey().intValue()).store(e.getValue());
        updates.clear();
        return null;
      }
      boolean lob = n.equals("getObject") && args.length == 1 || n.equals("getClob")
          || n.equals("getCLOB") || n.equals("getBlob") || n.equals("getCustomDatum");
      if (!lob && !n.equals("getBytes"))
        return call(target, m, args);
      int col = args[0] instanceof String ? target.findColumn((String)args[0]) : ((Integer)args[0]).intValue();
      Object v = target.getObject(col);
      if (n.equals("getBytes"))
        return v instanceof STRUCT ? JGeometry.store(JGeometry.load((STRUCT)v)) : target.getBytes(col);
      if (v instanceof STRUCT) // an object value keeps the connection it was read on
        v = new STRUCT(((STRUCT)v).getDescriptor(), ((Statement)statement).getConnection(),
                       ((STRUCT)v).getAttributes());
      if (n.equals("getCustomDatum"))
        return ((CustomDatumFactory)args[1]).create((Datum)v, Types.STRUCT);
      if (v instanceof Clob)
        return forUpdate ? new ClobLocator((Clob)v, new Row(target, col)) : new CLOB((Clob)v);
      if (v instanceof Blob)
        return forUpdate ? new BlobLocator((Blob)v, new Row(target, col)) : new BLOB((Blob)v);
      return v;
    }

    /** The column's value in the current row, or the first row's read ahead; null with none. */
    Object value(int col) throws SQLException
    {
      if (!peeked && target.isBeforeFirst())
        peeked = target.next();
      return target.getRow() > 0 ? target.getObject(col) : null;
    }
  }

  /**
   * Result set metadata naming LOB columns BLOB and CLOB, and object columns as STRUCT of the type
   * of their domain or, when not from a table column, of their value (MDSYS.SDO_GEOMETRY when
   * there is none); _ROWID_ hidden.
   */
  private static ResultSetMetaData metaData(final ResultSetMetaData md, final boolean forUpdate,
                                            final Connection h2, final ResultHandler rows)
  {
    return (ResultSetMetaData)Proxy.newProxyInstance(Statements.class.getClassLoader(),
        new Class[]{ResultSetMetaData.class}, new InvocationHandler()
    {
      public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
      {
        String n = m.getName();
        if (n.equals("getColumnCount"))
          return Integer.valueOf(md.getColumnCount() - (forUpdate ? 1 : 0));
        int type = args != null && args[0] instanceof Integer
            ? md.getColumnType(((Integer)args[0]).intValue()) : Types.OTHER;
        boolean object = type == Types.JAVA_OBJECT;
        if (object && n.equals("getColumnType"))
          return Integer.valueOf(Types.STRUCT);
        if (object && n.equals("getColumnTypeName"))
          return typeName(h2, md, ((Integer)args[0]).intValue(), rows);
        if ((type == Types.BLOB || type == Types.CLOB) && n.equals("getColumnTypeName"))
          return type == Types.BLOB ? "BLOB" : "CLOB";
        return call(md, m, args);
      }
    });
  }

  private static String typeName(Connection h2, ResultSetMetaData md, int col, ResultHandler rows)
      throws SQLException
  {
    PreparedStatement ps = h2.prepareStatement("SELECT DOMAIN_SCHEMA, DOMAIN_NAME"
        + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?");
    try {
      ps.setString(1, md.getSchemaName(col));
      ps.setString(2, md.getTableName(col));
      ps.setString(3, md.getColumnName(col));
      ResultSet rs = ps.executeQuery();
      if (rs.next() && rs.getString(2) != null)
        return rs.getString(1) + "." + rs.getString(2);
      Object v = rows.value(col);
      return v instanceof STRUCT ? ((STRUCT)v).getSQLTypeName()
           : v instanceof ARRAY ? ((ARRAY)v).getSQLTypeName() : "MDSYS.SDO_GEOMETRY";
    } finally {
      ps.close();
    }
  }

  /** The place of a LOB in a row selected FOR UPDATE: UPDATE ... WHERE _ROWID_ = ? stores it. */
  private static final class Row
  {
    private final Connection h2;
    private final String update;
    private final long rowid;

    Row(ResultSet rs, int col) throws SQLException
    {
      ResultSetMetaData md = rs.getMetaData();
      h2 = rs.getStatement().getConnection();
      update = "UPDATE \"" + md.getSchemaName(col) + "\".\"" + md.getTableName(col) + "\" SET \""
             + md.getColumnName(col) + "\" = ? WHERE _ROWID_ = ?";
      rowid = rs.getLong(md.getColumnCount());
    }

    void store(Object value) throws SQLException
    {
      PreparedStatement ps = h2.prepareStatement(update);
      try {
        ps.setObject(1, value);
        ps.setLong(2, rowid);
        ps.executeUpdate();
      } finally {
        ps.close();
      }
    }
  }

  /** A CLOB selected FOR UPDATE: what is written to it is stored in its row. */
  private static final class ClobLocator extends CLOB
  {
    private final Row row;
    private String text;

    ClobLocator(Clob clob, Row row) throws SQLException
    {
      super(clob);
      this.row = row;
      text = clob.getSubString(1, (int)clob.length());
    }

    public int setString(long pos, String str) throws SQLException
    {
      int at = (int)pos - 1;
      String rest = text.length() > at + str.length() ? text.substring(at + str.length()) : "";
      text = text.substring(0, Math.min(at, text.length())) + str + rest;
      row.store(text);
      return str.length();
    }

    public Writer setCharacterStream(final long pos)
    {
      return new StringWriter()
      {
        public void close() throws IOException
        {
          try {
            setString(pos, toString());
          } catch (SQLException e) {
            throw new IOException(e);
          }
        }
      };
    }

    public void trim(long len) throws SQLException { truncate(len); }

    public void truncate(long len) throws SQLException
    {
      text = text.substring(0, (int)Math.min(len, text.length()));
      row.store(text);
    }
  }

  /** A BLOB selected FOR UPDATE: what is written to it is stored in its row. */
  private static final class BlobLocator extends BLOB
  {
    private final Row row;
    private byte[] bytes;

    BlobLocator(Blob blob, Row row) throws SQLException
    {
      super(blob);
      this.row = row;
      bytes = blob.getBytes(1, (int)blob.length());
    }

    public int setBytes(long pos, byte[] b) throws SQLException
    {
      int at = (int)pos - 1;
      byte[] r = java.util.Arrays.copyOf(bytes, Math.max(bytes.length, at + b.length));
      System.arraycopy(b, 0, r, at, b.length);
      bytes = r;
      row.store(bytes);
      return b.length;
    }

    public OutputStream setBinaryStream(final long pos)
    {
      return new ByteArrayOutputStream()
      {
        public void close() throws IOException
        {
          try {
            setBytes(pos, toByteArray());
          } catch (SQLException e) {
            throw new IOException(e);
          }
        }
      };
    }
  }
}
