package oracle.spatial.network;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

/**
 * Stand-in for the Spatial network API's NetworkManager: reads a network from the node and link
 * tables its metadata (ALL_SDO_NETWORK_METADATA) names, and finds shortest paths (Dijkstra, A*)
 * and the nodes reachable within a cost.
 * <p>
 * Link tables have LINK_ID, START_NODE_ID, END_NODE_ID and, when the metadata names them, a cost
 * column and a geometry column; node tables have NODE_ID and, when named, a geometry column. A
 * link without a cost column costs the length of its geometry (or 1 without one).
 */
public class NetworkManager {
  private NetworkManager() {
  }

  /**
   * @param networkName the network, optionally qualified by its owner ("OWNER.NET")
   * @param mbr when not null, only links whose geometry MBR touches it (and their nodes) are read
   * @param forUpdate ignored: the network is read only
   */
  public static Network readNetwork(Connection conn, String networkName, MBR mbr,
                                    boolean forUpdate) throws SQLException {
    String owner = conn.getMetaData().getUserName();
    String net = networkName;
    int pos = networkName.indexOf('.');
    if (pos > -1) {
      owner = networkName.substring(0, pos);
      net = networkName.substring(pos + 1);
    }
    String linkTable, linkGeom, linkCost, direction, nodeTable, nodeGeom;
    PreparedStatement ps = conn.prepareStatement(
        "select link_table_name, link_geom_column, link_cost_column, link_direction, " +
        "node_table_name, node_geom_column from all_sdo_network_metadata " +
        "where owner = ? and network = ?");
    try {
      ps.setString(1, owner.toUpperCase());
      ps.setString(2, net.toUpperCase());
      ResultSet rs = ps.executeQuery();
      if (!rs.next()) {
        throw new SQLException("Network not found: " + networkName);
      }
      linkTable = rs.getString(1);
      linkGeom = rs.getString(2);
      linkCost = rs.getString(3);
      direction = rs.getString(4);
      nodeTable = rs.getString(5);
      nodeGeom = rs.getString(6);
      rs.close();
    } finally {
      ps.close();
    }
    String prefix = pos > -1 ? owner + "." : "";

    int srid = 0;
    List<Link> links = new ArrayList<Link>();
    ps = conn.prepareStatement("select link_id, start_node_id, end_node_id" +
        (linkCost != null ? ", " + linkCost : ", null") +
        (linkGeom != null ? ", " + linkGeom : ", null") + " from " + prefix + linkTable);
    try {
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        JGeometry g = geometry(rs.getObject(5));
        if (g != null) {
          srid = g.getSRID();
          double[] m = g.getMBR();
          if (mbr != null && m != null && !mbr.intersects(m[0], m[1], m[m.length / 2],
                                                          m[m.length / 2 + 1])) {
            continue;
          }
        }
        double cost = rs.getDouble(4);
        if (rs.wasNull()) {
          cost = g == null ? 1.0 : length(g);
        }
        links.add(new Link(rs.getInt(1), rs.getInt(2), rs.getInt(3), cost, g));
      }
      rs.close();
    } finally {
      ps.close();
    }
    Network network = new Network(net, !"UNDIRECTED".equalsIgnoreCase(direction), srid);

    Map<Integer, double[]> points = new HashMap<Integer, double[]>();
    ps = conn.prepareStatement("select node_id" + (nodeGeom != null ? ", " + nodeGeom : ", null") +
                               " from " + prefix + nodeTable);
    try {
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        JGeometry g = geometry(rs.getObject(2));
        double[] p = null;
        if (g != null) {
          p = g.getPoint() != null ? g.getPoint() : g.getOrdinatesArray();
        }
        points.put(Integer.valueOf(rs.getInt(1)), p == null ? null : new double[] {p[0], p[1]});
      }
      rs.close();
    } finally {
      ps.close();
    }
    for (Link l : links) {
      network.addNode(l.startNodeId, points.get(Integer.valueOf(l.startNodeId)));
      network.addNode(l.endNodeId, points.get(Integer.valueOf(l.endNodeId)));
      network.addLink(l);
    }
    if (mbr == null) {
      for (Map.Entry<Integer, double[]> e : points.entrySet()) {
        network.addNode(e.getKey().intValue(), e.getValue());
      }
    }
    return network;
  }

  private static JGeometry geometry(Object o) throws SQLException {
    if (o instanceof JGeometry) {
      return (JGeometry) o;
    }
    return o instanceof STRUCT ? JGeometry.load((STRUCT) o) : null;
  }

  private static double length(JGeometry g) {
    double[] o = g.getOrdinatesArray();
    int d = g.getDimensions();
    double len = 0;
    for (int i = d; o != null && i + 1 < o.length; i += d) {
      len += Math.hypot(o[i] - o[i - d], o[i + 1] - o[i + 1 - d]);
    }
    return len;
  }

  /** The cheapest path from startNode to endNode, or null when there is none. */
  public static Path shortestPathDijkstra(Network network, int startNode, int endNode) {
    return search(network, startNode, endNode, Double.POSITIVE_INFINITY, 0.0).get(endNode);
  }

  /**
   * The cheapest path from startNode to endNode by A*: the straight distance to the end node,
   * times the smallest cost per unit of length of any link, guides the search without making it
   * miss the cheapest path. Without node points it searches as Dijkstra does.
   */
  public static Path shortestPathAStar(Network network, int startNode, int endNode) {
    double ratio = Double.POSITIVE_INFINITY;
    for (Link l : network.links.values()) {
      double[] a = network.nodePoint(l.startNodeId), b = network.nodePoint(l.endNodeId);
      double d = (a == null || b == null) ? 0 : Math.hypot(a[0] - b[0], a[1] - b[1]);
      ratio = Math.min(ratio, d > 0 ? l.cost / d : 0);
    }
    if (Double.isInfinite(ratio) || network.nodePoint(endNode) == null) {
      ratio = 0;
    }
    return search(network, startNode, endNode, Double.POSITIVE_INFINITY, ratio).get(endNode);
  }

  /**
   * The cheapest paths from startNode to every other node it reaches at a cost of at most cost,
   * or null when none is reached.
   */
  public static Path[] withinCost(Network network, int startNode, double cost) {
    Map<Integer, Path> paths = search(network, startNode, Integer.MIN_VALUE, cost, 0.0);
    paths.remove(Integer.valueOf(startNode));
    return paths.isEmpty() ? null : paths.values().toArray(new Path[paths.size()]);
  }

  /**
   * Best-first search from start; stops at target (when it is a node) and does not go past
   * maxCost. ratio > 0 adds the A* estimate. Returns the cheapest path to each settled node.
   */
  private static Map<Integer, Path> search(Network net, int start, int target, double maxCost,
                                           double ratio) {
    final Map<Integer, Double> dist = new HashMap<Integer, Double>();
    Map<Integer, Link> via = new HashMap<Integer, Link>();
    Map<Integer, Integer> from = new HashMap<Integer, Integer>();
    Map<Integer, Path> settled = new HashMap<Integer, Path>();
    PriorityQueue<double[]> queue = new PriorityQueue<double[]>(
        (a, b) -> Double.compare(a[1], b[1]));
    double[] tp = net.nodePoint(target);
    dist.put(Integer.valueOf(start), Double.valueOf(0));
    queue.add(new double[] {start, 0});
    while (!queue.isEmpty()) {
      double[] e = queue.poll();
      Integer node = Integer.valueOf((int) e[0]);
      if (settled.containsKey(node)) {
        continue;
      }
      settled.put(node, path(net, start, node.intValue(), via, from, dist.get(node)));
      if (node.intValue() == target) {
        break;
      }
      for (Link l : net.linksFrom(node.intValue())) {
        int next = l.startNodeId == node.intValue() ? l.endNodeId : l.startNodeId;
        double d = dist.get(node).doubleValue() + l.cost;
        Double old = dist.get(Integer.valueOf(next));
        if (d > maxCost || (old != null && old.doubleValue() <= d)) {
          continue;
        }
        dist.put(Integer.valueOf(next), Double.valueOf(d));
        via.put(Integer.valueOf(next), l);
        from.put(Integer.valueOf(next), node);
        double[] np = net.nodePoint(next);
        double h = (ratio > 0 && tp != null && np != null)
                   ? ratio * Math.hypot(np[0] - tp[0], np[1] - tp[1]) : 0;
        queue.add(new double[] {next, d + h});
      }
    }
    return settled;
  }

  private static Path path(Network net, int start, int end, Map<Integer, Link> via,
                           Map<Integer, Integer> from, Double cost) {
    List<Link> links = new ArrayList<Link>();
    List<Boolean> forward = new ArrayList<Boolean>();
    Integer n = Integer.valueOf(end);
    while (n.intValue() != start) {
      Link l = via.get(n);
      Integer prev = from.get(n);
      links.add(l);
      forward.add(Boolean.valueOf(l.startNodeId == prev.intValue() && l.endNodeId == n.intValue()));
      n = prev;
    }
    Collections.reverse(links);
    Collections.reverse(forward);
    return new Path(net, start, links, forward, cost.doubleValue());
  }
}
