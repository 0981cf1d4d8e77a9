package oracle.mapviewer.share;

/**
 * A network's metadata as the network views list it: its tables and columns of nodes, links, paths and LRS.
 */
public class NetworkMetadata implements java.io.Serializable
{
  static final long serialVersionUID = 7791128805061137442L;

  protected String networkOwner;
  protected String networkName;
  protected int networkId = 0;
  protected String networkCategory;
  protected String geometryType;
  protected String networkType;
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

  public String getNetworkOwner() { return networkOwner; }
  public void setNetworkOwner(String v) { networkOwner = v; }
  public String getNetworkName() { return networkName; }
  public void setNetworkName(String v) { networkName = v; }
  public int getNetworkId() { return networkId; }
  public void setNetworkId(int v) { networkId = v; }
  public String getNetworkCategory() { return networkCategory; }
  public void setNetworkCategory(String v) { networkCategory = v; }
  public String getGeometryType() { return geometryType; }
  public void setGeometryType(String v) { geometryType = v; }
  public String getNetworkType() { return networkType; }
  public void setNetworkType(String v) { networkType = v; }
  public int getNumberOfHierarchyLevels() { return numberOfHierarchyLevels; }
  public void setNumberOfHierarchyLevels(int v) { numberOfHierarchyLevels = v; }
  public String getLRSTable() { return LRSTable; }
  public void setLRSTable(String v) { LRSTable = v; }
  public String getLRSGeometryColumn() { return LRSGeometryColumn; }
  public void setLRSGeometryColumn(String v) { LRSGeometryColumn = v; }
  public String getNodeTable() { return nodeTable; }
  public void setNodeTable(String v) { nodeTable = v; }
  public String getNodeGeometryColumn() { return nodeGeometryColumn; }
  public void setNodeGeometryColumn(String v) { nodeGeometryColumn = v; }
  public String getNodeCostColumn() { return nodeCostColumn; }
  public void setNodeCostColumn(String v) { nodeCostColumn = v; }
  public String getLinkTable() { return linkTable; }
  public void setLinkTable(String v) { linkTable = v; }
  public String getLinkGeometryColumn() { return linkGeometryColumn; }
  public void setLinkGeometryColumn(String v) { linkGeometryColumn = v; }
  public String getLinkDirection() { return linkDirection; }
  public void setLinkDirection(String v) { linkDirection = v; }
  public String getLinkCostColumn() { return linkCostColumn; }
  public void setLinkCostColumn(String v) { linkCostColumn = v; }
  public String getPathTable() { return pathTable; }
  public void setPathTable(String v) { pathTable = v; }
  public String getPathGeometryColumn() { return pathGeometryColumn; }
  public void setPathGeometryColumn(String v) { pathGeometryColumn = v; }
  public String getPathLinkTable() { return pathLinkTable; }
  public void setPathLinkTable(String v) { pathLinkTable = v; }
}
