package oracle.mapviewer.share;

/**
 * A primitive (node, edge or face, by id and type) that a topology feature is made of.
 */
public class TopoPrimitiveDescriptor implements java.io.Serializable
{
  static final long serialVersionUID = 1L;

  protected int topoId, topoType;

  public TopoPrimitiveDescriptor(int topoId, int topoType)
  {
    this.topoId = topoId;
    this.topoType = topoType;
  }

  public int getTopoId() { return topoId; }
  /** 1 node, 2 edge, 3 face. */
  public int getTopoType() { return topoType; }
}
