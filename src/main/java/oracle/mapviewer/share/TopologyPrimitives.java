/*
 * Gathers the faces, edges and nodes found in an area into three lists, each kept in the order its
 * add method was called. The items are read back by index within each kind.
 */
package oracle.mapviewer.share;

/**
 * The faces, edges and nodes of a topology found in an area.
 */
public class TopologyPrimitives implements java.io.Serializable
{
  static final long serialVersionUID = 1L;

  protected java.util.ArrayList faces = new java.util.ArrayList();
  protected java.util.ArrayList edges = new java.util.ArrayList();
  protected java.util.ArrayList nodes = new java.util.ArrayList();

  public void addFace(TopologyFace f) { faces.add(f); }
  public void addEdge(TopologyEdge e) { edges.add(e); }
  public void addNode(TopologyNode n) { nodes.add(n); }
  /**
   * An index outside 0 to the matching count minus 1 makes ArrayList throw
   * IndexOutOfBoundsException.
   */
  public TopologyFace getFace(int i) { return (TopologyFace)faces.get(i); }
  public TopologyEdge getEdge(int i) { return (TopologyEdge)edges.get(i); }
  public TopologyNode getNode(int i) { return (TopologyNode)nodes.get(i); }
  public int getNumberOfFaces() { return faces.size(); }
  public int getNumberOfEdges() { return edges.size(); }
  public int getNumberOfNodes() { return nodes.size(); }
  /**
   * The total across all three kinds; for example, 2 faces, 5 edges and 4 nodes give 11.
   */
  public int getNumberOfPrimitives() { return faces.size() + edges.size() + nodes.size(); }
}
