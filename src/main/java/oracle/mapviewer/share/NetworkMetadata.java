/*
 * Carries a network's metadata as a serializable bean that is filled one field at a time through
 * its setters. The class has no getters of its own, so the values are read only through the
 * protected fields or after serialization. Every field is independent, so the setters can be
 * called in any order, and an unset field keeps its default.
 */
package oracle.mapviewer.share;

/**
 * A network's metadata as the network views list it: its tables and columns of nodes, links, paths and LRS.
 */
public class NetworkMetadata implements java.io.Serializable
{
  /**
   * Stored in the serialized form; changing it makes streams written with the old value fail to
   * deserialize.
   */
  static final long serialVersionUID = 7791128805061137442L;

  protected String networkOwner;
  protected String networkName;
  /**
   * Stays 0 until setNetworkId is called, so a missing id cannot be told apart from an id of 0.
   */
  protected int networkId = 0;
  protected String networkCategory;
  protected String geometryType;
  protected String networkType;
  /**
   * Also 0 until set, which reads the same as a network with no hierarchy levels.
   */
  protected int numberOfHierarchyLevels = 0;
  protected String LRSTable;
  protected String LRSGeometryColumn;
  protected String nodeTable;
  protected String nodeGeometryColumn;
  protected String nodeCostColumn;
  protected String linkTable;
  protected String linkGeometryColumn;
  protected String linkDirection;
  protected String linkCostColumn;
  protected String pathTable;
  protected String pathGeometryColumn;
  protected String pathLinkTable;

  public void setNetworkOwner(String v) { networkOwner = v; }
  public void setNetworkName(String v) { networkName = v; }
  public void setNetworkId(int v) { networkId = v; }
  public void setNetworkCategory(String v) { networkCategory = v; }
  public void setGeometryType(String v) { geometryType = v; }
  public void setNetworkType(String v) { networkType = v; }
  public void setNumberOfHierarchyLevels(int v) { numberOfHierarchyLevels = v; }
  public void setLRSTable(String v) { LRSTable = v; }
  public void setLRSGeometryColumn(String v) { LRSGeometryColumn = v; }
  public void setNodeTable(String v) { nodeTable = v; }
  public void setNodeGeometryColumn(String v) { nodeGeometryColumn = v; }
  public void setNodeCostColumn(String v) { nodeCostColumn = v; }
  public void setLinkTable(String v) { linkTable = v; }
  public void setLinkGeometryColumn(String v) { linkGeometryColumn = v; }
  public void setLinkDirection(String v) { linkDirection = v; }
  public void setLinkCostColumn(String v) { linkCostColumn = v; }
  public void setPathTable(String v) { pathTable = v; }
  public void setPathGeometryColumn(String v) { pathGeometryColumn = v; }
  public void setPathLinkTable(String v) { pathLinkTable = v; }
}
