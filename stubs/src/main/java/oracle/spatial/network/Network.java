package oracle.spatial.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Spatial network API's Network: a network held in memory, its nodes (with their
 * points, when the network is spatial) and its links, directed or not.
 */
public class Network {
  final String name;
  final boolean directed;
  final int srid;
  /** Node id to its point (x, y), or to null when the node has no geometry. */
  final Map<Integer, double[]> nodes = new HashMap<Integer, double[]>();
  final Map<Integer, Link> links = new HashMap<Integer, Link>();
  /** Node id to the links that can be travelled from it. */
  final Map<Integer, List<Link>> outLinks = new HashMap<Integer, List<Link>>();

  Network(String name, boolean directed, int srid) {
    this.name = name;
    this.directed = directed;
    this.srid = srid;
  }

  void addNode(int id, double[] point) {
    nodes.put(Integer.valueOf(id), point);
  }

  void addLink(Link l) {
    links.put(Integer.valueOf(l.id), l);
    out(l.startNodeId).add(l);
    if (!directed) {
      out(l.endNodeId).add(l);
    }
  }

  private List<Link> out(int node) {
    List<Link> v = outLinks.get(Integer.valueOf(node));
    if (v == null) {
      v = new ArrayList<Link>();
      outLinks.put(Integer.valueOf(node), v);
    }
    return v;
  }

  List<Link> linksFrom(int node) {
    List<Link> v = outLinks.get(Integer.valueOf(node));
    return v == null ? new ArrayList<Link>() : v;
  }

  double[] nodePoint(int node) {
    return nodes.get(Integer.valueOf(node));
  }

  public int getNoOfNodes() {
    return nodes.size();
  }

  public int getNoOfLinks() {
    return links.size();
  }
}
