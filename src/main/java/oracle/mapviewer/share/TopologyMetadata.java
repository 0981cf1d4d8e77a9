/*
 * Carries a topology layer's metadata as a serializable bean with a getter and setter for each
 * field. The fields are independent of each other, so the setters can be called in any order. Each
 * numeric field starts at 0 and each string field at null until it is set, so a reader cannot tell
 * an unset value from a real 0.
 */
package oracle.mapviewer.share;

/**
 * A topology layer's metadata: the topology, its tolerance and SRID, the feature table and column, the layer's id, level and type, and the sequences of its primitives.
 */
public class TopologyMetadata implements java.io.Serializable
{
  static final long serialVersionUID = -3391402806657312470L;

  protected String topologyOwner;
  protected String topology;
  protected int topologyId = 0;
  /**
   * A tolerance of 0 stays in place until setTolerance is called; nothing here checks that it is
   * positive.
   */
  protected double tolerance = 0;
  /**
   * Held as a long, unlike the int SRID fields of the other metadata classes, so code that copies
   * it into an int field must narrow it.
   */
  protected long srid = 0;
  /**
   * The four sequence fields are plain strings, and each is null until its setter is called.
   */
  protected String nodeSequence;
  protected String edgeSequence;
  protected String faceSequence;
  protected String topoGeometrySequence;
  /**
   * An int that defaults to 0; no range is enforced.
   */
  protected int digitsRightOfDecimal = 0;
  protected String featureTableOwner;
  protected String featureTable;
  protected String topoColumn;
  /**
   * The layer id, level and child layer id all default to 0, so 0 is also what a caller sees when
   * they were never set.
   */
  protected int topoLayerId = 0;
  protected String topoLayerType;
  protected int topoLayerLevel = 0;
  protected int childLayerId = 0;

  public String getTopologyOwner() { return topologyOwner; }
  public void setTopologyOwner(String v) { topologyOwner = v; }
  public String getTopology() { return topology; }
  public void setTopology(String v) { topology = v; }
  public int getTopologyId() { return topologyId; }
  public void setTopologyId(int v) { topologyId = v; }
  public double getTolerance() { return tolerance; }
  public void setTolerance(double v) { tolerance = v; }
  public long getSrid() { return srid; }
  public void setSrid(long v) { srid = v; }
  public String getNodeSequence() { return nodeSequence; }
  public void setNodeSequence(String v) { nodeSequence = v; }
  public String getEdgeSequence() { return edgeSequence; }
  public void setEdgeSequence(String v) { edgeSequence = v; }
  public String getFaceSequence() { return faceSequence; }
  public void setFaceSequence(String v) { faceSequence = v; }
  public String getTopoGeometrySequence() { return topoGeometrySequence; }
  public void setTopoGeometrySequence(String v) { topoGeometrySequence = v; }
  public int getDigitsRightOfDecimal() { return digitsRightOfDecimal; }
  public void setDigitsRightOfDecimal(int v) { digitsRightOfDecimal = v; }
  public String getFeatureTableOwner() { return featureTableOwner; }
  public void setFeatureTableOwner(String v) { featureTableOwner = v; }
  public String getFeatureTable() { return featureTable; }
  public void setFeatureTable(String v) { featureTable = v; }
  public String getTopoColumn() { return topoColumn; }
  public void setTopoColumn(String v) { topoColumn = v; }
  public int getTopoLayerId() { return topoLayerId; }
  public void setTopoLayerId(int v) { topoLayerId = v; }
  public String getTopoLayerType() { return topoLayerType; }
  public void setTopoLayerType(String v) { topoLayerType = v; }
  public int getTopoLayerLevel() { return topoLayerLevel; }
  public void setTopoLayerLevel(int v) { topoLayerLevel = v; }
  public int getChildLayerId() { return childLayerId; }
  public void setChildLayerId(int v) { childLayerId = v; }
}
