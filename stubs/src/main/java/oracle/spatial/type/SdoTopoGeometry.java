package oracle.spatial.type;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * Stand-in for the Spatial type mapping SdoTopoGeometry: an SDO_TOPO_GEOMETRY value (feature
 * type, feature id, layer id, topology id). sdoTopoGeometry does what the database's constructor
 * of that name does: it finds the layer of the topology, table and column in
 * ALL_SDO_TOPO_METADATA, takes the next feature id of that layer and records the feature's
 * primitives (or child features) in the topology's RELATION$ table.
 */
public class SdoTopoGeometry {
  private final Connection conn;
  private NUMBER tgType, tgId, tgLayerId, topologyId;

  public SdoTopoGeometry(Connection conn) {
    this.conn = conn;
  }

  public SdoTopoGeometry sdoTopoGeometry(CHAR topology, CHAR table, CHAR column, NUMBER tgType,
                                         SdoTopoObjectArray objects, SdoTopoGeometry[] out)
      throws SQLException {
    NUMBER[][] rows = new NUMBER[objects.objects.length][];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = new NUMBER[] {objects.objects[i].first, objects.objects[i].second};
    }
    return create(topology, table, column, tgType, rows);
  }

  /** A feature made of child features: each is recorded as (child feature id, child layer id). */
  public SdoTopoGeometry sdoTopoGeometry(CHAR topology, CHAR table, CHAR column, NUMBER tgType,
                                         SdoTglObjectArray children, SdoTopoGeometry[] out)
      throws SQLException {
    NUMBER[][] rows = new NUMBER[children.objects.length][];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = new NUMBER[] {children.objects[i].second, children.objects[i].first};
    }
    return create(topology, table, column, tgType, rows);
  }

  /** @param rows (topo_id, topo_type) of each relation row */
  private SdoTopoGeometry create(CHAR topology, CHAR table, CHAR column, NUMBER tgType,
                                 NUMBER[][] rows) throws SQLException {
    SdoTopoGeometry g = new SdoTopoGeometry(conn);
    g.tgType = tgType;
    PreparedStatement ps = conn.prepareStatement(
        "select tg_layer_id, topology_id from all_sdo_topo_metadata where topology = ? " +
        "and table_name = ? and column_name = ? and owner = ?");
    try {
      ps.setString(1, topology.stringValue());
      ps.setString(2, table.stringValue());
      ps.setString(3, column.stringValue());
      ps.setString(4, conn.getMetaData().getUserName().toUpperCase());
      ResultSet rs = ps.executeQuery();
      if (!rs.next()) {
        throw new SQLException("No topology layer for " + table.stringValue() + "." +
                               column.stringValue() + " in " + topology.stringValue());
      }
      g.tgLayerId = new NUMBER(rs.getLong(1));
      g.topologyId = new NUMBER(rs.getLong(2));
      rs.close();
    } finally {
      ps.close();
    }
    String relation = topology.stringValue() + "_RELATION$";
    ps = conn.prepareStatement("select max(tg_id) from " + relation + " where tg_layer_id = ?");
    try {
      ps.setLong(1, g.tgLayerId.bigDecimalValue().longValue());
      ResultSet rs = ps.executeQuery();
      g.tgId = new NUMBER(rs.next() ? rs.getLong(1) + 1 : 1);
      rs.close();
    } finally {
      ps.close();
    }
    ps = conn.prepareStatement("insert into " + relation +
                               " (tg_layer_id, tg_id, topo_id, topo_type) values (?, ?, ?, ?)");
    try {
      for (int i = 0; i < rows.length; i++) {
        ps.setBigDecimal(1, g.tgLayerId.bigDecimalValue());
        ps.setBigDecimal(2, g.tgId.bigDecimalValue());
        ps.setBigDecimal(3, rows[i][0].bigDecimalValue());
        ps.setBigDecimal(4, rows[i][1].bigDecimalValue());
        ps.executeUpdate();
      }
    } finally {
      ps.close();
    }
    return g;
  }

  /** The value as an MDSYS.SDO_TOPO_GEOMETRY STRUCT. */
  public Datum toDatum(Connection c) throws SQLException {
    return new STRUCT(StructDescriptor.createDescriptor("MDSYS.SDO_TOPO_GEOMETRY", c), c,
                      new Object[] {tgType, tgId, tgLayerId, topologyId});
  }
}
