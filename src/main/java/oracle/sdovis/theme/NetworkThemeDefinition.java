package oracle.sdovis.theme;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.CacheMgr2;
import oracle.sdovis.Theme;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.StylingRule;

/**
 * Describes a predefined network theme: the network (its owner, category, geometry type and the
 * link, node, path and LRS tables with their geometry columns, read from the network metadata
 * when the definition is made), the styles of its links and nodes, and the link and node queries
 * NetworkThemeProducer runs. The first styling rule styles and labels the links, the second the
 * nodes. The styling rules as read here name no direction markers, paths or path analysis, so
 * those settings stay unset.
 * <p>
 * Query layouts (a WHERE clause is appended by the producer): SDO_GEOMETRY links give rowid,
 * geometry, then the label column when labelled, then BIDIRECTED when the link table has it;
 * SDO_GEOMETRY nodes give rowid, geometry, then the label; LRS nodes give rowid, LRS geometry,
 * measure, geom_id, then the label.
 */
public class NetworkThemeDefinition extends ThemeDefinition
{
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  private String networkName;
  private int networkLevel;
  private StylingRule[] styleRules;
  private int cachingMode = 1;
  private String cacheSubRegion;
  private String linkCacheGroup;
  private String nodeCacheGroup;
  /** SRID to link/node cache group name, for groups of reprojected geometries. */
  private Hashtable linkSRidCache = new Hashtable(5);
  private Hashtable nodeSRidCache = new Hashtable(5);

  // network metadata
  private String connectionUser;
  private String networkOwner;
  private String networkCategory;
  private String geometryType;
  private String linkTable, linkGeomColumn, linkDirection;
  private String nodeTable, nodeGeomColumn;
  private String pathGeomColumn;
  private String lrsTable, lrsGeomColumn;
  private boolean bidirected;

  private String linkQuery;
  private String nodeQuery;
  private int[] shortestPathIds;

  /**
   * @param networkName the network, optionally qualified by its owner ("OWNER.NET")
   * @param networkLevel the hierarchy level shown
   * @param cacheMode 1 normal, 2 cache all, 3 no cache; any other value counts as 1
   */
  public NetworkThemeDefinition(String themeName, String dataSource, String networkName,
                                int networkLevel, StylingRule[] styleRules, int srid,
                                int cacheMode)
  {
    this.name = themeName;
    this.dataSource = dataSource;
    this.networkName = networkName;
    this.networkLevel = networkLevel;
    this.styleRules = styleRules;
    this.srid = srid;
    this.cachingMode = (cacheMode == 2 || cacheMode == 3) ? cacheMode : 1;

    AbstractDBDataSource ds = (AbstractDBDataSource) DSManager.get(dataSource);
    if (ds == null) {
      log.severe("Could not get data source: " + dataSource);
      return;
    }
    this.is9i = ds.is9i();
    connectionUser = ds.getUser();
    Connection con = null;
    try {
      con = ds.getConnection();
      readMetadata(con);
      cacheSubRegion = CacheMgr2.getSubRegionName(con);
      linkCacheGroup = networkName + "_" + linkTable + "_PDT_LINK";
      nodeCacheGroup = networkName + "_" + nodeTable + "_PDT_NODE";
      CacheMgr2.createGeomGroup(cacheSubRegion, linkCacheGroup, 0, cachingMode == 2);
      CacheMgr2.createGeomGroup(cacheSubRegion, nodeCacheGroup, 0, cachingMode == 2);
    } catch (Exception ex) {
      log.severe("Unable to read the metadata of network " + networkName + ": " +
                 ex.getMessage());
      return;
    } finally {
      try { if (con != null) con.close(); } catch (Exception ignore) {}
    }
    buildQueries();
  }

  private void readMetadata(Connection con) throws Exception
  {
    String owner = connectionUser;
    String net = networkName;
    int pos = networkName.indexOf('.');
    if (pos > -1) {
      owner = networkName.substring(0, pos);
      net = networkName.substring(pos + 1);
    }
    PreparedStatement ps = con.prepareStatement(
      "select network_category, geometry_type, link_table_name, link_geom_column, " +
      "link_direction, node_table_name, node_geom_column, path_geom_column, lrs_table_name, " +
      "lrs_geom_column from all_sdo_network_metadata where network = ? and owner = ?");
    try {
      ps.setString(1, net.toUpperCase());
      ps.setString(2, owner == null ? null : owner.toUpperCase());
      ResultSet rs = ps.executeQuery();
      if (!rs.next())
        throw new Exception("no such network");
      networkOwner = owner;
      networkCategory = rs.getString(1);
      geometryType = rs.getString(2);
      linkTable = rs.getString(3);
      linkGeomColumn = rs.getString(4);
      linkDirection = rs.getString(5);
      nodeTable = rs.getString(6);
      nodeGeomColumn = rs.getString(7);
      pathGeomColumn = rs.getString(8);
      lrsTable = rs.getString(9);
      lrsGeomColumn = rs.getString(10);
      rs.close();
    } finally {
      ps.close();
    }
    DatabaseMetaData md = con.getMetaData();
    ResultSet cols = md.getColumns(null, owner == null ? null : owner.toUpperCase(),
                                   linkTable, "BIDIRECTED");
    bidirected = cols.next();
    cols.close();
  }

  private String owner()
  {
    return (connectionUser != null && networkOwner != null &&
            !connectionUser.equalsIgnoreCase(networkOwner)) ? networkOwner + "." : "";
  }

  private void buildQueries()
  {
    String o = owner();
    if ("SDO_GEOMETRY".equals(geometryType)) {
      linkQuery = "select rowid, " + linkGeomColumn +
                  (getLinkLabelColumn() != null && getLinkLabelStyle() != null
                   ? ", " + getLinkLabelColumn() : "") +
                  (bidirected ? ", bidirected" : "") + " from " + o + linkTable;
      nodeQuery = "select rowid, " + nodeGeomColumn +
                  (getNodeLabelColumn() != null && getNodeLabelStyle() != null
                   ? ", " + getNodeLabelColumn() : "") + " from " + o + nodeTable;
    } else if ("LRS_GEOMETRY".equals(geometryType)) {
      linkQuery = "select rowid, " + lrsGeomColumn + " from " + o + lrsTable;
      nodeQuery = "select " + o + lrsTable + ".rowid, " + lrsGeomColumn + ", " +
                  o + nodeTable + ".measure, " + o + nodeTable + ".geom_id" +
                  (getNodeLabelColumn() != null && getNodeLabelStyle() != null
                   ? ", " + o + nodeTable + "." + getNodeLabelColumn() : "") +
                  " from " + o + lrsTable + " inner join " + o + nodeTable + " on " +
                  o + lrsTable + ".geom_id = " + o + nodeTable + ".geom_id";
    }
  }

  private StylingRule rule(int i)
  {
    return (styleRules != null && styleRules.length > i) ? styleRules[i] : null;
  }

  public String getNetworkName() { return networkName; }

  public boolean isPredefined() { return true; }

  /** Full extent queries: a network theme always filters by the window. */
  public boolean getASIS() { return false; }

  public String getConnectionUser() { return connectionUser; }

  public String getNetworkOwner() { return networkOwner; }

  /** "SPATIAL" or "LOGICAL", or null when the metadata could not be read. */
  public String getNetworkCategory() { return networkCategory; }

  /** "SDO_GEOMETRY", "LRS_GEOMETRY" or "TOPO_GEOMETRY", or null. */
  public String getGeometryType() { return geometryType; }

  public String getLinkTableName() { return linkTable; }

  public String getLinkGeometryColumn() { return linkGeomColumn; }

  /** "DIRECTED" or "UNDIRECTED". */
  public String getLinkDirection() { return linkDirection; }

  public String getNodeTableName() { return nodeTable; }

  public String getNodeGeometryColumn() { return nodeGeomColumn; }

  public String getPathGeometryColumn() { return pathGeomColumn; }

  public String getLRSTableName() { return lrsTable; }

  public String getLRSGeometryColumn() { return lrsGeomColumn; }

  /** Whether the link table has a BIDIRECTED column. */
  public boolean hasBidirectionAttribute() { return bidirected; }

  public String getLinkQuery() { return linkQuery; }

  public String getNodeQuery() { return nodeQuery; }

  public String getLinkStyle() { return rule(0) == null ? null : rule(0).getFeatureStyleName(); }

  public String getLinkLabelColumn() { return rule(0) == null ? null : rule(0).getLabelColumn(); }

  public String getLinkLabelStyle() { return rule(0) == null ? null : rule(0).getLabelStyleName(); }

  public String getNodeStyle() { return rule(1) == null ? null : rule(1).getFeatureStyleName(); }

  public String getNodeLabelColumn() { return rule(1) == null ? null : rule(1).getLabelColumn(); }

  public String getNodeLabelStyle() { return rule(1) == null ? null : rule(1).getLabelStyleName(); }

  /** Node marker size: none is set, so the producer's default applies. */
  public SizeDefinition getNodeStyleSize() { return null; }

  // Direction markers, paths and path analysis: not set by the styling rules.

  public String getDirectionStyle() { return null; }

  public String getBiDirectionStyle() { return null; }

  public SizeDefinition getDirectionStyleSize() { return null; }

  /** Where along a link (as a fraction of its length) a direction marker goes. */
  public double getLinkDirectionPosition() { return 0.5; }

  public boolean hasMultipleDirectionMarkers() { return false; }

  public String[] getPathQueries() { return null; }

  public int[] getPathIds() { return null; }

  public String[] getPathStyles() { return null; }

  public String getPathLabelColumn() { return null; }

  public String getPathLabelStyle() { return null; }

  /** "DIJKSTRA", "ASEARCH" or "WITHINCOST", or null for no path analysis. */
  public String getShortestPathAlgorithm() { return null; }

  public int getShortestPathStartNode() { return 0; }

  public int getShortestPathEndNode() { return 0; }

  public double getShortestPathCost() { return 0; }

  public String getShortestPathStyle() { return null; }

  public String getShortestPathStartStyle() { return null; }

  public String getShortestPathEndStyle() { return null; }

  /** The link ids the last path analysis found, or null. */
  public void setShortestPathIds(int[] ids) { shortestPathIds = ids; }

  /** The topology themes of a TOPO_GEOMETRY network: none are defined here. */
  public Theme getLinkTopologyTheme() { return null; }

  public Theme getNodeTopologyTheme() { return null; }

  public int getCachingMode() { return cachingMode; }

  public String getCacheSubRegion() { return cacheSubRegion; }

  public String getLinkCacheGroup() { return linkCacheGroup; }

  public String getNodeCacheGroup() { return nodeCacheGroup; }

  /** The link cache group of geometries reprojected to srid, or null. */
  public String getLinkCacheGroup(int srid) { return (String) linkSRidCache.get(Integer.valueOf(srid)); }

  public String getNodeCacheGroup(int srid) { return (String) nodeSRidCache.get(Integer.valueOf(srid)); }

  public Hashtable getLinkSRidCache() { return linkSRidCache; }

  public Hashtable getNodeSRidCache() { return nodeSRidCache; }

  public void createLinkCacheGroup(int srid)
  {
    createGroup(linkSRidCache, networkName + "_" + linkTable + "_" + srid + "_PDT_LINK", srid);
  }

  public void createNodeCacheGroup(int srid)
  {
    createGroup(nodeSRidCache, networkName + "_" + nodeTable + "_" + srid + "_PDT_NODE", srid);
  }

  private void createGroup(Hashtable groups, String name, int srid)
  {
    Integer key = Integer.valueOf(srid);
    if (groups.get(key) != null)
      return;
    try {
      CacheMgr2.createGeomGroup(cacheSubRegion, name, 0, cachingMode == 2);
      groups.put(key, name);
    } catch (Exception ex) {
      log.severe(ex.getMessage());
    }
  }

  public String getThemeType() { return "NETWORK"; }

  public String getXMLDefinition()
  {
    StringBuffer b = new StringBuffer(1024);
    b.append("<?xml version=\"1.0\" standalone=\"yes\"?>\n<styling_rules theme_type=\"NETWORK\"");
    b.append(" network_name=\"").append(networkName).append("\"");
    b.append(" network_level=\"").append(networkLevel).append("\"");
    if (cachingMode != 1)
      b.append(" caching=\"").append(cachingMode == 2 ? "ALL" : "NONE").append("\"");
    b.append(">\n");
    for (int i = 0; styleRules != null && i < styleRules.length; i++) {
      b.append("  <rule" + PredGeomThemeDefinition.getRuleAttributes(styleRules[i]) + ">\n");
      b.append(PredGeomThemeDefinition.getRuleFeatures(styleRules[i]));
      b.append(PredGeomThemeDefinition.getRuleLabel(styleRules[i]));
      b.append("  </rule>\n");
    }
    b.append("</styling_rules>");
    return b.toString();
  }

  public BasicThemeInfo getBasicThemeInfo()
  {
    BasicThemeInfo info = new BasicThemeInfo();
    info.setName(getName());
    info.setBaseTable(linkTable);
    info.setType(getThemeType());
    info.setSrid(getSrid());
    info.setSpatialColumn(linkGeomColumn);
    return info;
  }

  public String[] getRenderingStyles()
  {
    String l = getLinkStyle(), n = getNodeStyle();
    if (l == null && n == null)
      return null;
    return l == null ? new String[] {n} : n == null ? new String[] {l} : new String[] {l, n};
  }

  public String[] getLabelingStyles()
  {
    String l = getLinkLabelStyle(), n = getNodeLabelStyle();
    if (l == null && n == null)
      return null;
    return l == null ? new String[] {n} : n == null ? new String[] {l} : new String[] {l, n};
  }

  public String[] getHighlightStyles() { return null; }

  public String[] getLabelColumns()
  {
    String l = getLinkLabelColumn(), n = getNodeLabelColumn();
    if (l == null && n == null)
      return null;
    return l == null ? new String[] {n} : n == null ? new String[] {l} : new String[] {l, n};
  }
}
