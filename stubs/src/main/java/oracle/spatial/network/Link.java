package oracle.spatial.network;

import oracle.spatial.geometry.JGeometry;

/**
 * Stand-in for the Spatial network API's Link: one link of a network, from its start node to
 * its end node, with its cost and (for spatial networks) its geometry drawn from start to end.
 */
public class Link {
  final int id;
  final int startNodeId;
  final int endNodeId;
  final double cost;
  final JGeometry geometry;

  Link(int id, int startNodeId, int endNodeId, double cost, JGeometry geometry) {
    this.id = id;
    this.startNodeId = startNodeId;
    this.endNodeId = endNodeId;
    this.cost = cost;
    this.geometry = geometry;
  }

  public int getID() {
    return id;
  }

  public String toString() {
    return "Link " + id + " (" + startNodeId + "->" + endNodeId + ", cost " + cost + ")";
  }
}
