package oracle.mapviewer.share;

import oracle.spatial.geometry.JGeometry;

/**
 * A topology edge: its id, start and end nodes, the next and previous edges on its left and right, the faces on both sides and its geometry.
 */
public class TopologyEdge implements java.io.Serializable
{
  static final long serialVersionUID = 1L;

  protected int id;
  protected int originNode, endNode, nextEdgeL, prevEdgeL, nextEdgeR, prevEdgeR, boundedFaceL, boundedFaceR;
  protected JGeometry geometry;

  public TopologyEdge(int id)
  {
    this.id = id;
  }

  public int getId() { return id; }
  public int getOriginNode() { return originNode; }
  public void setOriginNode(int v) { originNode = v; }
  public int getEndNode() { return endNode; }
  public void setEndNode(int v) { endNode = v; }
  public int getNextEdgeL() { return nextEdgeL; }
  public void setNextEdgeL(int v) { nextEdgeL = v; }
  public int getPrevEdgeL() { return prevEdgeL; }
  public void setPrevEdgeL(int v) { prevEdgeL = v; }
  public int getNextEdgeR() { return nextEdgeR; }
  public void setNextEdgeR(int v) { nextEdgeR = v; }
  public int getPrevEdgeR() { return prevEdgeR; }
  public void setPrevEdgeR(int v) { prevEdgeR = v; }
  public int getBoundedFaceL() { return boundedFaceL; }
  public void setBoundedFaceL(int v) { boundedFaceL = v; }
  public int getBoundedFaceR() { return boundedFaceR; }
  public void setBoundedFaceR(int v) { boundedFaceR = v; }
  public JGeometry getGeometry() { return geometry; }
  public void setGeometry(JGeometry v) { geometry = v; }

  /** The MBR of the edge's geometry, or null. */
  public java.awt.geom.Rectangle2D getMBR()
  {
    return TopologyNode.mbrOf(geometry);
  }
}
