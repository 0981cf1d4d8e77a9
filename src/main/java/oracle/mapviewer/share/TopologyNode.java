package oracle.mapviewer.share;

import oracle.spatial.geometry.JGeometry;

/**
 * A topology node: its id, an edge that starts or ends at it, the face it lies in (for an isolated node) and its geometry.
 */
public class TopologyNode implements java.io.Serializable
{
  static final long serialVersionUID = 1L;

  protected int id;
  protected int startEdge, containFace;
  protected JGeometry geometry;

  public TopologyNode(int id)
  {
    this.id = id;
  }

  public int getId() { return id; }
  public int getStartEdge() { return startEdge; }
  public void setStartEdge(int v) { startEdge = v; }
  public int getContainFace() { return containFace; }
  public void setContainFace(int v) { containFace = v; }
  public JGeometry getGeometry() { return geometry; }
  public void setGeometry(JGeometry v) { geometry = v; }

  /** The MBR of a geometry, or null. */
  static java.awt.geom.Rectangle2D mbrOf(JGeometry g)
  {
    if (g == null)
      return null;
    double[] m = g.getMBR();
    if (m == null || m.length < 4)
      return null;
    int d = m.length / 2;
    return new java.awt.geom.Rectangle2D.Double(m[0], m[1], m[d] - m[0], m[d + 1] - m[1]);
  }
}
