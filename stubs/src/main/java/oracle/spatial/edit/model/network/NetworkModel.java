package oracle.spatial.edit.model.network;

import oracle.spatial.edit.model.geometry.GeometrySet;

/**
 * Stand-in for the Spatial editing API's NetworkModel: a network under edit, as the set of its
 * links and the set of its nodes.
 */
public class NetworkModel {
  private final GeometrySet linkSet;
  private final GeometrySet nodeSet;

  public NetworkModel(GeometrySet linkSet, GeometrySet nodeSet) {
    this.linkSet = linkSet;
    this.nodeSet = nodeSet;
  }

  public GeometrySet getLinkSet() {
    return linkSet;
  }

  public GeometrySet getNodeSet() {
    return nodeSet;
  }
}
