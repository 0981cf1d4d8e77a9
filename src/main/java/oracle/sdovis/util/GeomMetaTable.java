package oracle.sdovis.util;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;

import oracle.sdovis.ds.DSUtil;

/**
 * Reads the extent a table's geometry column is registered with in the
 * spatial metadata (the lower and upper bounds of its first two dimensions in
 * USER_SDO_GEOM_METADATA, or ALL_SDO_GEOM_METADATA for an "OWNER.TABLE").
 */
public class GeomMetaTable
{
  private final String dataSource;
  private Connection conn;
  private double xMin = Double.NaN, yMin = Double.NaN, xMax = Double.NaN, yMax = Double.NaN;

  public GeomMetaTable(String dataSource)
  {
    this.dataSource = dataSource;
  }

  /** Reads the extent of the table's geometry column; it stays NaN when none is registered. */
  public void query(String table, String geomColumn) throws SQLException
  {
    if (conn == null)
      conn = DSUtil.getDBConnection(dataSource, null);
    int dot = table.indexOf('.');
    String sql = (dot > 0)
      ? "SELECT DIMINFO FROM ALL_SDO_GEOM_METADATA WHERE OWNER=? AND TABLE_NAME=? AND COLUMN_NAME=?"
      : "SELECT DIMINFO FROM USER_SDO_GEOM_METADATA WHERE TABLE_NAME=? AND COLUMN_NAME=?";
    PreparedStatement ps = conn.prepareStatement(sql);
    try
    {
      int i = 1;
      if (dot > 0)
        ps.setString(i++, table.substring(0, dot).toUpperCase());
      ps.setString(i++, table.substring(dot + 1).toUpperCase());
      ps.setString(i, geomColumn.toUpperCase());
      ResultSet rs = ps.executeQuery();
      if (rs.next())
      {
        Array dims = rs.getArray(1);
        Object[] elems = dims == null ? null : (Object[])dims.getArray();
        if (elems != null && elems.length >= 2)
        {
          Object[] x = ((Struct)elems[0]).getAttributes();
          Object[] y = ((Struct)elems[1]).getAttributes();
          xMin = ((Number)x[1]).doubleValue();
          xMax = ((Number)x[2]).doubleValue();
          yMin = ((Number)y[1]).doubleValue();
          yMax = ((Number)y[2]).doubleValue();
        }
      }
      rs.close();
    }
    finally
    {
      ps.close();
    }
  }

  public double getXMin() { return xMin; }
  public double getYMin() { return yMin; }
  public double getXMax() { return xMax; }
  public double getYMax() { return yMax; }

  /** Closes the connection the query used. */
  public void closeQuery() throws SQLException
  {
    if (conn != null)
      conn.close();
    conn = null;
  }
}
