package oracle.mapviewer.share;

/**
 * A feature of a lower topology layer (by layer id and feature id) that a feature of a higher layer is made of.
 */
public class TopoChildFeatureDescriptor implements java.io.Serializable
{
  static final long serialVersionUID = 1L;

  protected int layerId, featureId;

  public TopoChildFeatureDescriptor(int layerId, int featureId)
  {
    this.layerId = layerId;
    this.featureId = featureId;
  }

  public int getLayerId() { return layerId; }
  public int getFeatureId() { return featureId; }
}
