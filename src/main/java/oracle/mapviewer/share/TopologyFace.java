package oracle.mapviewer.share;

import oracle.spatial.geometry.JGeometry;

/**
 * A topology face: its id, a boundary edge, the edges and nodes of its islands and its MBR geometry.
 */
public class TopologyFace implements java.io.Serializable
{
  static final long serialVersionUID = 1L;

  protected int id;
  protected int boundaryEdge;
  protected int[] islandEdges, islandNodes;
  protected JGeometry mbrGeometry;

  public TopologyFace(int id)
  {
    this.id = id;
  }

  public int getId() { return id; }
  public int getBoundaryEdge() { return boundaryEdge; }
  public void setBoundaryEdge(int v) { boundaryEdge = v; }
  public int[] getIslandEdges() { return islandEdges; }
  public void setIslandEdges(int[] v) { islandEdges = v; }
  public int[] getIslandNodes() { return islandNodes; }
  public void setIslandNodes(int[] v) { islandNodes = v; }
  public JGeometry getMBRgeometry() { return mbrGeometry; }
  public void setMBRGeometry(JGeometry g) { mbrGeometry = g; }

  /** The face's MBR, or null. */
  public java.awt.geom.Rectangle2D getMBR()
  {
    return TopologyNode.mbrOf(mbrGeometry);
  }
}
