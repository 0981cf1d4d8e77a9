package oracle.mapviewer.share;

/**
 * One row of a topology's relation table: the feature (layer id and feature id) that uses a primitive (topo id and type).
 */
public class TopologyRelation implements java.io.Serializable
{
  static final long serialVersionUID = 1L;

  protected int layerId, featureId, topoId, topoType;

  public TopologyRelation(int layerId, int featureId, int topoId, int topoType)
  {
    this.layerId = layerId;
    this.featureId = featureId;
    this.topoId = topoId;
    this.topoType = topoType;
  }
}
