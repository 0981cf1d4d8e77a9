package oracle.sdovis.theme;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.CacheMgr2;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.Util;

/**
 * Class TopologyThemeDefinition is used to instantiate a topology theme.
 * The following constructor styles are available:
 * <ul>
 *   <li>One which is provided a StylingRule array; the theme is identified internally as predefined and a query string is built from the first styling rule.</li>
 *   <li>One which is provided a query string that is to be used by the data source for spatial object retrieval.</li>
 *   <li>One which is provided a set of styles configured for a debug topology theme.</li>
 * </ul>
 * 
 */
public class TopologyThemeDefinition extends VectorThemeDefinition{

    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    private static final int YIELD_COUNT   = 20;          // Default value

    // Various topology theme specific attributes initialized in the constructors.
    //
    boolean passThrough    = true;
    String  topoOwner      = null;
    String  topologyName   = null;
    int     topologyId     = 0;
    double  tolerance      = 0.0;
    String  featureTable   = null;
    String  topoColumn     = null;
    int     tgLayerId      = 0;
    String  tgLayerType    = null;
    int     tgLayerLevel   = 0;
    int     childLayerId   = 0;
    String  tableOwner     = null;
    int     cachingMode    = 1;            // 1 = normal, 2 = all, 3 = none
    String  cacheSubRegionName = null;
    String  cacheGeomGroup = null;
    Hashtable sridGeomCache  = new Hashtable(5);
    String  cacheEdgeGroup   = null;
    Hashtable sridEdgeCache  = new Hashtable(5);
    String  cacheNodeGroup   = null;
    Hashtable sridNodeCache  = new Hashtable(5);
    String  mQuery           = null;
    boolean mPre9i           = false;
    boolean predefined       = false;        // Set true if the styling rule constructor is used

    String  mKeyColumn       = "ROWID";
    PreparedStatement pstmt  = null;
    String  currentKey       = null;

    StylingRule[] mStyleRules  = null;
    String  renderStyleName  = null;
    String  labelColumnName  = null;
    String  labelStyleName   = null;

    String  edgeSpatialColumn = "geometry";
    String  nodeSpatialColumn = "geometry";
    String  edgeStyle         = null;
    String  edgeLabelStyle    = null;
    String  edgeMarkerStyle   = null;
    int     edgeMarkerSize    = 8;
    String  nodeStyle         = null;
    String  nodeLabelStyle    = null;
    int     nodeMarkerSize    = 8;
    String  faceStyle         = null;
    String  faceLabelStyle    = null;
    boolean debugTheme        = false;

    protected double minDistBetweenNodes = 0.5;
    int []  hierLayers        = null;

    String  topoView          = null;              // view used in place of the feature table
    String  topoViewColumn    = null;              // Topology column of that view

    String  connectionUser    = null;
    String  indexTableName    = null;

    /**
     * Required constructor signature when a predefined query style constructor is used.  
     * @param name name of theme
     * @param dataSource name of data source
     * @param mQuery query string
     * @param sridText SRID
     * @param topology name of the topology, optionally prefixed with its owner
     * @param table table that contains the PGA geometry column
     * @param column column that contains the PGA geometry
     * @param renderStyleName name of a rendering style
     * @param labelColumnName name of the label column
     * @param labelStyleName name of the label style
     * @param passThrough configuration
     */
    public TopologyThemeDefinition(String name, String dataSource, String mQuery,
                             String sridText,
                             String topology,
                             String table,
                             String column,
                             String renderStyleName,
                             String labelColumnName,
                             String labelStyleName,
                             boolean passThrough)
    {
        this.name       = name;
        this.dataSource = dataSource;
        this.mQuery     = mQuery;

        // If the metadata cannot be read, the theme keeps only its name, data source and query.
        // Pass-through stays true, no styles are set and srid is never assigned.
        if (!readMetadata(dataSource, topology, table, column)) return;
        
        this.passThrough = passThrough;
        this.renderStyleName = renderStyleName;
        this.labelColumnName = labelColumnName;
        this.labelStyleName  = labelStyleName;

        int rsrid = 0;
        try
        {
            // A null or non-numeric SRID text becomes 0 rather than failing the constructor.
            rsrid = Integer.parseInt(sridText);
        }
        catch(Exception ex)
        {
            rsrid=0;
            log.warning("Invalid SRID (0 is assigned).");
        }
        srid = rsrid;
    }

    /**
     * Required constructor signature when a theme is configured in debug
     * mode.
     * @param name name of theme
     * @param dataSource name of the data source
     * @param sridText SRID
     * @param topologyName name of topology
     * @param featureTable name of features table
     * @param edgeStyle name of edge style
     * @param edgeMarkerStyle name of edge marker style
     * @param edgeMarkerSize edge marker size
     * @param edgeLabelStyle edge label style
     * @param nodeStyle name of node style
     * @param nodeLabelStyle node label style
     * @param faceStyle name of face style
     * @param faceLabelStyle face label style
     * @param passThrough pass through
     */
    public TopologyThemeDefinition(String name,
                            String dataSource,
                            String sridText,
                            String topologyName,
                            String featureTable,
                            String edgeStyle,
                            String edgeMarkerStyle,
                            int   edgeMarkerSize,
                            String edgeLabelStyle,
                            String nodeStyle,
                            String nodeLabelStyle,
                            String faceStyle,
                            String faceLabelStyle,
                            boolean passThrough)
    {
        this.name         = name;
        this.dataSource   = dataSource;
        this.mQuery       = null;
        this.topologyName = topologyName;
        this.featureTable = featureTable;
        this.passThrough  = passThrough;
        this.edgeStyle   = edgeStyle;
        this.nodeStyle   = nodeStyle;
        this.faceStyle   = faceStyle;
        this.edgeLabelStyle   = edgeLabelStyle;
        this.edgeMarkerStyle  = edgeMarkerStyle;
        this.edgeMarkerSize   = edgeMarkerSize;
        this.nodeLabelStyle   = nodeLabelStyle;
        this.faceLabelStyle   = faceLabelStyle;
        // Debug themes skip the metadata lookup. topologyName and featureTable are taken exactly
        // as given, and topology ids, columns and cache groups stay unset.
        this.debugTheme       = true;

        int rsrid = 0;
        try
        {
            rsrid = Integer.parseInt(sridText);
        }
        catch(Exception ex)
        {
            rsrid=0;
            log.warning("Invalid SRID (0 is assigned).");
        }
        srid = rsrid;
    }


    /**
     * This constructor can be used when the caller specifies a number of
     * StylingRule objects.  Only the first styling rule is used to build
     * the query and the theme info fields.
     * @param name theme name
     * @param dataSource name of the data source
     * @param topology name of the topology, optionally prefixed with its owner
     * @param table the base table that contains topology geometry
     * @param column the base table column that contains the topology geometry
     * @param keyColumn key column for the base table
     * @param mStyleRules array of StylingRule objects
     * @param srid srid
     * @param cachingMode 1 (normal), 2 (all) or 3 (none); any other value is treated as 1
     */
    public TopologyThemeDefinition(String name,
                            String dataSource,
                            String topology,
                            String table,
                            String column,
                            String keyColumn,
                            StylingRule[] mStyleRules,
                            int srid,
                            int cachingMode)
    {
        // Without styling rules the object is left almost empty: no name, no data source and no
        // query. The constructor logs a warning and returns.
        if (mStyleRules == null || mStyleRules.length < 1) {
            log.warning("There are no styling rules defined for this theme");
            return;
        }

        this.dataSource   = dataSource;
        // The data source must be a DBDataSource here; another type fails with a
        // ClassCastException rather than the null branch.
        DBDataSource ds = (DBDataSource)DSManager.get(dataSource);
        if (ds == null)
        {
            log.severe("Could not get data source: " + dataSource);
            return;
        }
        
        // These fields are set before readMetadata runs. A metadata failure therefore still leaves
        // the theme marked predefined, with its name, SRID and rules, but with no query.
        mPre9i          = ds.isPre9i();
        predefined      = true;
        this.name       = name;
        this.srid       = srid;
        this.mStyleRules  = mStyleRules;

        if (keyColumn != null) 
            mKeyColumn      = keyColumn;
        // Styling-rule themes never pass their query through unchanged, whatever the caller
        // wanted.
        passThrough     = false;

        if (!readMetadata(dataSource, topology, table, column)) return;

        // Set up specified caching mode
        //
        this.cachingMode = cachingMode;
        if (cachingMode != 1 &&
            cachingMode != 2 &&
            cachingMode != 3)
        {
            this.cachingMode = 1;     // Default
        }

        // Cache group names are built from the raw arguments, including any owner prefix. For
        // example, topology "T", table "S.R" and column "G" give "T_S.R_G_PDT_TOPO". The per-SRID
        // groups created later use the resolved metadata names instead.
        cacheGeomGroup = topology+"_"+table+"_"+column+"_PDT_TOPO";
        cacheEdgeGroup = topology+"_"+table+"_"+column+"_PDT_EDGE_TOPO";
        cacheNodeGroup = topology+"_"+table+"_"+column+"_PDT_NODE_TOPO";

        // Initialize caching adapter
        //
        java.sql.Connection con = null;
        // Only mode 2 asks the cache to hold all geometries. Modes 1 and 3 pass false.
        boolean cacheAll = (this.cachingMode == 2) ?
                                true : false;
        try
        {
            con = ds.getConnection();
            
            // The connection is needed only to derive the cache sub-region name. If getting it
            // fails, cacheSubRegionName stays null and the exception is only logged, so
            // construction still completes.
            cacheSubRegionName = CacheMgr2.getSubRegionName(con);
                        
            CacheMgr2.createGeomGroup(cacheSubRegionName, cacheGeomGroup, 0, cacheAll);
            CacheMgr2.createGeomGroup(cacheSubRegionName, cacheEdgeGroup, 0, cacheAll);
            CacheMgr2.createGeomGroup(cacheSubRegionName, cacheNodeGroup, 0, cacheAll);
        }
        catch(Exception ex)
        {
            log.severe(ex.getMessage());
        }
        finally
        {
            try {if (con!=null) con.close();} catch (Exception ignore){}
        }
        
        
        // Initialize theme info fields
        //
        for (int i=0; i < mStyleRules.length; i++)
        {
            if (i==0)
            {
                renderStyleName = mStyleRules[i].getFeatureStyleName();
                labelColumnName = mStyleRules[i].getLabelColumn();
                labelStyleName  = mStyleRules[i].getLabelStyleName();
                break;
            }
        }
        // The query is built last because it depends on featureTable and topoColumn from
        // readMetadata and on the identifiable columns.
        mQuery = createPredefinedQueryString();
        log.finer("[Predefined Query - Topology Theme] " + mQuery);
    }


    /*
     * @param table The base table name or the topology layer view name
     * @param column The base table column or the topology layer view column name
     */
    private boolean readMetadata(String dataSource, String topology, String table, String column)
    {
        Connection con = null;
        AbstractDBDataSource ds = (AbstractDBDataSource)DSManager.get(dataSource);
        if (ds == null)
        {
            log.severe("Could not get data source: " + dataSource);
            return false;
        }
        connectionUser = ds.getUser();

        String topo = topology;
        String topoOwner = connectionUser;
        String sctmp = ".";
        // Only the first dot splits owner from name, so "SCOTT.CITY_TOPO" gives owner SCOTT and
        // topology CITY_TOPO; with no dot the owner is the connection user. A null topology throws
        // here, before the try block.
        int pos = topology.indexOf(sctmp);

        if (pos > -1)
        {
            topoOwner = topology.substring(0, pos);
            topo      = topology.substring(pos+1,topology.length());
        }
        
        String tab = table;
        String tableOwner = connectionUser;
        // The table name is split the same way. Its owner defaults to the connection user,
        // independently of the topology owner.
        pos = table.indexOf(sctmp);

        if (pos > -1)
        {
            tableOwner = table.substring(0,pos);
            tab        = table.substring(pos+1,table.length());
        }

        // All five values are bound upper-cased further down, because the dictionary view stores
        // unquoted names in upper case. Mixed-case quoted names will therefore not match.
        String query = "select * from all_sdo_topo_metadata where topology = ? "
                + " and table_name = ? "
                + " and column_name = ? "
                + " and table_owner = ? "
                + " and owner = ?";
        log.info("[Topology Metadata Query] " + query);

        PreparedStatement ps = null;
        ResultSet rs  = null;
        try
        {
            // If the table is versioned then the metadata exists for
            // the topology layer on the long tx view (view name suffixed
            // with _LT), so append that string
            boolean isVersioned = false;
            con = ds.getConnection();
            // Versioning is checked on the bare table name, without the owner prefix, and the
            // metadata lookup then uses the long transaction view name. For example, ROADS becomes
            // ROADS_LT.
            isVersioned = Util.isVersionedTable(con, null, tab);
            ps = con.prepareStatement(query);
            ps.setString(1, topo.toUpperCase());
            if(!isVersioned)
                ps.setString(2, tab.toUpperCase());
            else
                ps.setString(2, tab.toUpperCase() + "_LT");
            ps.setString(3, column.toUpperCase());
            ps.setString(4, tableOwner.toUpperCase());
            ps.setString(5, topoOwner.toUpperCase());
            rs = ps.executeQuery();
            // Only the first matching row is used. Any further rows for the same topology, table,
            // column and owners are ignored.
            if (rs.next())
            {
                this.topoOwner  = rs.getString("owner");
                this.topologyName = rs.getString("topology");
                this.topologyId   = rs.getInt("topology_id");
                this.tolerance    = rs.getDouble("tolerance");
                // When the caller gave an owner-qualified table, the owner prefix is kept on
                // featureTable so later SQL built from it reaches the right schema. For example,
                // "GIS.ROADS" stays "GIS.ROADS". Without a prefix the bare dictionary name is
                // stored.
                if (pos < 0)
                {
                    this.featureTable = rs.getString("table_name");
                }
                else
                {
                    this.featureTable = table.substring(0,pos)+"."+rs.getString("table_name");
                }
                this.topoColumn   = rs.getString("column_name");
                this.tgLayerId    = rs.getInt("tg_layer_id");
                this.tgLayerType  = rs.getString("tg_layer_type");
                this.tgLayerLevel = rs.getInt("tg_layer_level");
                this.childLayerId = rs.getInt("child_layer_id");
                this.tableOwner   = rs.getString("table_owner");

                // find hierarchical layers
                //
                if (tgLayerLevel > 0)
                {
                    // hierLayers is indexed by level, from 0 at the bottom up to tgLayerLevel for
                    // this layer, so it holds tgLayerLevel+1 entries.
                    hierLayers = new int[tgLayerLevel+1];
                    // For a single step the child layer id from the row just read is enough, and
                    // no second query is needed.
                    if (tgLayerLevel == 1)
                    {
                        hierLayers[1] = tgLayerId;
                        hierLayers[0] = childLayerId;
                    }
                    else
                    {
                        // close and re-open
                        if (rs != null)
                            rs.close();
                        if (ps != null)
                            ps.close();

                        ps = con.prepareStatement("select tg_layer_id, child_layer_id from all_sdo_topo_metadata where topology_id = ? and owner = ?");
                        ps.setInt(1, topologyId);
                        ps.setString(2, this.topoOwner);
                        rs = ps.executeQuery();

                        // This maps a layer id to its child layer id, both as strings, for every
                        // layer of this topology. Layers with a null child are left out, so each
                        // entry is one downward link.
                        Hashtable lhash = new Hashtable(10);
                        while (rs.next())
                        {
                            if (rs.getString(2) != null)
                                lhash.put(rs.getString(1), rs.getString(2));
                        }

                        // The walk goes from this layer downward, one level per link. For example,
                        // layer 30 at level 2 with 30->20 and 20->10 gives hierLayers = {10, 20,
                        // 30}. If a link is missing, lhash.get returns null and the resulting
                        // exception is caught below, so the method returns false.
                        int l = tgLayerId;
                        int level = tgLayerLevel;
                        hierLayers[level] = l;
                        while (level > 0)
                        {
                            l = Integer.parseInt(lhash.get(String.valueOf(l)).toString() );
                            level --;
                            hierLayers[level] = l;
                        }
                    }
                }

                // get the index table for the base feature table
                indexTableName = getIndexTableName(con);
            }
            else
            {
                log.severe("Unable to load Topology " + topo + ", Table Name " + tab
                         + ", Column Name " + column + ", Table Owner " + tableOwner
                         +  ", Topology Owner " + topoOwner);
                // A false result makes every constructor that calls this return early, so the
                // topology fields stay at their defaults and getQuery may be null or unbuilt.
                return false;
            }
        }
        catch (Exception ex)
        {
            // Any SQL, parse or null failure during the lookup is reduced to a log line and a
            // false result. Callers cannot tell these failures apart.
            log.severe("Topology load metadata Exception: " + ex.getMessage());
            return false;
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch(Exception ignore){}
            }
            if (ps != null)
            {
                try
                {
                    ps.close();
                }
                catch(Exception ignore){}
            }
            if (con != null)
            {
                try
                {
                    con.close();
                }
                catch(Exception ignore){}
            }
        }

        return true;
    }


    /**
     * TopologyThemeDefinition.setASIS allows you to set internal configuration.
     * @param passThrough passThrough
     */
    public void setASIS(boolean passThrough)
    {
        this.passThrough = passThrough;
    }

    
    /**
     * getASIS returns the passThrough setting of this theme.
     */
    public boolean getASIS()
    {
        return this.passThrough;
    }


    /**
     * TopologyThemeDefinition.getKeyColumn is a predefined theme type function that will return the key column.
     * @return KeyColumn
     */
    public String getKeyColumn()
    {
        return mKeyColumn;
    }


    /**
     * TopologyThemeDefinition.getCurrentKey is a predefined theme type function that will return the current key.
     * @return key
     */
    public String getCurrentKey()
    {
        return currentKey;
    }

    /**
     * TopologyThemeDefinition.isPredefined tells whether the theme was created from styling rules.
     * @return predefined
     */
    public boolean isPredefined()
    {
        return predefined;
    }

    
    /**
     * Get the group name for the specified SRID.
     */
    public String getCacheGeomGroupName(int srid)
    {
        // Cache group names are keyed by SRID, and null means no group has been created for that
        // SRID yet.
        Integer sridKey = new Integer(srid);
        Object obj = sridGeomCache.get(sridKey);
        if (obj != null)
        {
            return obj.toString();
        }
        else
        {
            return null;
        }
    }

    
    /**
     * Get the sridGeomCache Hashtable.
     */
    public Hashtable getSRidGeomCache()
    {
        return sridGeomCache;
    }


    /**
     * Create the group name for the specified SRID.
     */
    public void createCacheGeomGroup(int srid)
    {
        // Creation is idempotent per SRID. A second call only logs and keeps the first name.
        Integer sridKey = new Integer(srid);
        Object obj = sridGeomCache.get(sridKey);
        if (obj != null)
        {
            log.info("Cache group for SRid " + srid + " already exists.");
            return;
        }

        // For example, topology T, table ROADS, column G and SRID 8307 give
        // "T_ROADS_G_8307_PDT_TOPO".
        String cacheGroup = topologyName + "_" + featureTable + "_"
                          + topoColumn + "_" + srid + "_PDT_TOPO";
        log.finer("Cache group: " + cacheGroup);

        boolean cacheAll = (cachingMode == 2) ?
                                true : false;
        try
        {
            CacheMgr2.createGeomGroup(cacheSubRegionName, cacheGroup, 0, cacheAll);
        }
        catch(Exception ex)
        {
            log.severe(ex.getMessage());
        }

        // The name is recorded even if the cache call failed, so later calls for this SRID will
        // not retry the creation.
        sridGeomCache.put(sridKey, cacheGroup);
    }

    /**
     * Get the cache group name for the specified SRID for edges.
     */
    public String getCacheEdgeGroupName(int srid)
    {
        Integer sridKey = Integer.valueOf(srid);
        Object obj = sridEdgeCache.get(sridKey);
        if (obj != null)
        {
            return obj.toString();
        }
        else
        {
            return null;
        }
    }

    /**
     * Get the sridEdgeCache Hashtable.
     */
    public Hashtable getSRidEdgeCache()
    {
        return sridEdgeCache;
    }

    /**
     * Create the cache group name for the specified SRID for edges.
     */
    public void createCacheEdgeGroup(int srid)
    {
        Integer sridKey = Integer.valueOf(srid);
        Object obj = sridEdgeCache.get(sridKey);
        if (obj != null)
        {
            log.info("Edge Cache group for SRid " + srid + " already exists.");
            return;
        }

        String cacheGroup = topologyName + "_" + featureTable + "_"
                          + topoColumn + "_" + srid + "_PDT_EDGE_TOPO";
        log.finer("Edge Cache group: " + cacheGroup);

        boolean cacheAll = (cachingMode == 2) ?
                                true : false;
        try
        {
            CacheMgr2.createGeomGroup(cacheSubRegionName, cacheGroup, 0, cacheAll);
        }
        catch(Exception ex)
        {
            log.severe(ex.getMessage());
        }

        // As with geometry groups, the edge group name is recorded even when creation failed, and
        // it is never retried.
        sridEdgeCache.put(sridKey, cacheGroup);
    }


    /**
     * Get the cache group name for the specified SRID for nodes.
     */
    public String getCacheNodeGroupName(int srid)
    {
        Integer sridKey = Integer.valueOf(srid);
        Object obj = sridNodeCache.get(sridKey);
        if (obj != null)
        {
            return obj.toString();
        }
        else
        {
            return null;
        }
    }

    /**
     * Get the sridNodeCache Hashtable.
     */
    public Hashtable getSRidNodeCache()
    {
        return sridNodeCache;
    }

    /**
     * Create the cache group name for the specified SRID for nodes.
     */
    public void createCacheNodeGroup(int srid)
    {
        Integer sridKey = Integer.valueOf(srid);
        Object obj = sridNodeCache.get(sridKey);
        if (obj != null)
        {
            log.info("Node Cache group for SRid " + srid + " already exists.");
            return;
        }

        String cacheGroup = topologyName + "_" + featureTable + "_"
                          + topoColumn + "_" + srid + "_PDT_NODE_TOPO";
        log.finer("Node Cache group: " + cacheGroup);

        boolean cacheAll = (cachingMode == 2) ?
                                true : false;
        try
        {
            CacheMgr2.createGeomGroup(cacheSubRegionName, cacheGroup, 0, cacheAll);
        }
        catch(Exception ex)
        {
            log.severe(ex.getMessage());
        }

        // As with geometry groups, the node group name is recorded even when creation failed, and
        // it is never retried.
        sridNodeCache.put(sridKey, cacheGroup);
    }



    /**
     * Builds the SELECT for a styling-rule theme. The first five select items are always key,
     * style, label column, label style and label function, in that order, followed by the extra
     * columns. Readers of the result rely on those positions.
     */
    private String createPredefinedQueryString()
    {
        String labfunc  = null;

        ArrayList cols = new ArrayList(8);  
        
        if (mStyleRules != null)
        {
            if (mStyleRules.length > 1)
            {
                log.warning("Topology theme uses just first styling rule. All other rules are ignored.");
            }
          
            for (int i=0; i < 1; i++)
            {
                // Handle Attribute Columns if present
                //
                String[] ss = mStyleRules[i].getAttributeColumnsAsArray();
                if (ss != null)
                {
                    for (int j=0; j < ss.length; j++)
                    {
                        String colName = ss[j].toUpperCase();
                        if (cols.contains(colName))  
                            continue;  // col already in list
                        cols.add(colName);
                    }
                }
            
                // Handle rendering rules if present
                //
                RenderingRule[] rrs = mStyleRules[i].getRenderingRules();
                if (rrs != null)
                {
                    
                    for (int j=0; j < rrs.length; j++)
                    {
                        String[] styleColumns = rrs[j].getStyleColumns();  // Style columns 
                        if (styleColumns != null)
                        {
                            for (int k=0; k < styleColumns.length; k++)
                            {
                                String colName = styleColumns[k].toUpperCase();
                                if (cols.contains(colName))  continue;  // col already in list
                                cols.add(colName);
                            }
                            
                        }
                         
                        // subStyleColumn is read but never used; only the sub-style columns are
                        // added to the list.
                        String subStyleColumn = rrs[j].getSubStyleName();
                        String[] subStyleColumns = rrs[j].getSubStyleColumns();
                        if (subStyleColumns != null)
                        {
                            for (int k=0; k < subStyleColumns.length; k++)
                            {
                                String colName = subStyleColumns[k].toUpperCase();
                                if (cols.contains(colName))  continue;  // col already in list
                                cols.add(colName);
                            }
                            
                        }
                    }
                }
                
            }
             
        }
        
        // Identifiable column names are compared and added as given, not upper-cased. A name that
        // differs only in case from an attribute column is therefore selected twice.
        if (getIdentifiableColumns() != null)
        {
            Field[] flds = getIdentifiableColumns();
            for (int i=0; i < flds.length; i++)
            {
                if (cols.indexOf(flds[i].getName()) < 0)
                {
                    cols.add(flds[i].getName());
                }
            }
        }
        
        String fromTable = featureTable;
        String fromKeyColumn = topoColumn;
        // A topology view replaces the feature table only when both its name and its column are
        // set. A half-set pair is ignored.
        if (topoView != null && topoViewColumn != null)
        {
            fromTable = topoView;
            fromKeyColumn = topoViewColumn;
        }
        StringBuffer ret = null;
        StringBuffer addCols = new StringBuffer();
        for (int i=0; i < cols.size(); i++)
        {
            // Each extra column is prefixed with ", ", so an empty list adds nothing and the fixed
            // five items stay well formed.
            addCols.append(", ");
            addCols.append(cols.get(i));
        }

        if (mStyleRules == null || mStyleRules.length < 1) {
            // Build a simple query just to pick up all the topology geometry
            ret = new StringBuffer();
            ret.append("SELECT ");
            ret.append(fromKeyColumn).append(", ");
            // These are placeholder values that keep the five-column layout when there is no rule:
            // no style, no label column, no label style, and -1 for the label function.
            ret.append("null, null, null, -1");
            ret.append(addCols);
            ret.append(" FROM ").append(fromTable);
        } else {
            // Build the query from the first styling rule only
            ret = new StringBuffer();
            
            for (int i=0; i < 1; i++)
            {
                StylingRule rule = mStyleRules[i];
                // The result has the form SELECT G, 'S', LBL, 'LS', F, A, B FROM T WHERE cond.
                // Style names are quoted as literals, while the label column and label function
                // are inserted as raw SQL.
                StringBuffer where = new StringBuffer();
                where.append("SELECT ");
                where.append(fromKeyColumn).append(", ");
                where.append("'").append(rule.getFeatureStyleName()).append("', ");
                where.append(rule.getLabelColumn()).append(", ");
                where.append("'").append(rule.getLabelStyleName()).append("', ");
                where.append(rule.getLabelFunction());
                where.append(addCols);
                where.append(" FROM ").append(fromTable);
                // Append the feature condition if one is defined
                if (mStyleRules[i].getFeatureCond() != null) {
                    where.append(" WHERE ").append(mStyleRules[i].getFeatureCond());
                }
                // With a single rule the built text is the whole query. Otherwise it is appended
                // to ret.
                if (mStyleRules.length == 1) {
                    ret = where;
                } else {
                    if (i>0) {
                        ret.append(" UNION ALL ");
                    }
                    ret.append(where);
                }
            }
        }
        return ret.toString();
    }


    // The next set of public functions are provided for users to access attributes
    // of this class.
    //


    /**
     * TopologyThemeDefinition.getTopologyName is a predefined theme type function that will return the topology name.
     * @return topology name
     */
    public String getTopologyName()
    {
        return topologyName;
    }


    /**
     * TopologyThemeDefinition.getTopologyID is a predefined theme type function that will return the topology id.
     * @return topologyId
     */
    public int getTopologyID()
    {
        return topologyId;
    }


    /**
     * TopologyThemeDefinition.getTolerance is a predefined theme type function that will return the tolerance.
     * @return tolerance
     */
    public double getTolerance()
    {
        return tolerance;
    }


    /**
     * TopologyThemeDefinition.getTopologyOwner is a predefined theme type function that will return the topology owner.
     * @return topology owner
     */
    public String getTopologyOwner()
    {
        return topoOwner;
    }


    /**
     * TopologyThemeDefinition.getFeatureTable is a predefined theme type function that will return the feature table name.
     * @return featureTable
     */
    public String getFeatureTable()
    {
        return featureTable;
    }


    /**
     * TopologyThemeDefinition.getTopoGeometryColumn is a predefined theme type function that will return the column name in the table where topology geometries reside.
     * @return topoColumn
     */
    public String getTopoGeometryColumn()
    {
        return topoColumn;
    }


    /**
     * TopologyThemeDefinition.getTopoLayerID is a predefined theme type function that will return the topology layer id.
     * @return tgLayerId
     */
    public int getTopoLayerID()
    {
        return tgLayerId;
    }


    /**
     * TopologyThemeDefinition.getTopoLayerType is a predefined theme type function that will return the topology layer type.
     * @return tgLayerType
     */
    public String getTopoLayerType()
    {
        return tgLayerType;
    }


    /**
     * TopologyThemeDefinition.getTopoLayerLevel is a predefined theme type method.
     * @return tgLayerLevel
     */
    public int getTopoLayerLevel()
    {
        return tgLayerLevel;
    }


    /**
     * TopologyThemeDefinition.getChildLayerID is a predefined theme type method.
     * @return childLayerId
     */
    public int getChildLayerID()
    {
        return childLayerId;
    }


    /**
     * TopologyThemeDefinition.getTableOwner is a predefined theme type method.
     * @return tableOwner
     */
    public String getTableOwner()
    {
        return tableOwner;
    }


    /**
     * TopologyThemeDefinition.isPre9i is a predefined theme type method.
     * @return mPre9i
     */
    public boolean isPre9i()
    {
        return mPre9i;
    }


    /**
     * TopologyThemeDefinition.getQuery is a predefined theme type method.
     * @return mQuery
     */
    public String getQuery()
    {
        return mQuery;
    }


    /**
     * TopologyThemeDefinition.getRenderStyle is a predefined theme type method.
     * @return renderStyle
     */
    public String getRenderStyle()
    {
        return renderStyleName;
    }


    /**
     * TopologyThemeDefinition.getLabelColumn is a predefined theme type method.
     * @return labelColumnName
     */
    public String getLabelColumn()
    {
        return labelColumnName;
    }


    /**
     * TopologyThemeDefinition.getLabelStyle is a predefined theme type method.
     * @return labelStyle
     */
    public String getLabelStyle()
    {
        return labelStyleName;
    }


    /**
     * TopologyThemeDefinition.getEdgeGeometryColumn is a predefined theme type method.
     * @return edgeSpatialColumn
     */
    public String getEdgeGeometryColumn()
    {
        return edgeSpatialColumn;
    }


    /**
     * TopologyThemeDefinition.getNodeGeometryColumn is a predefined theme type method.
     * @return nodeSpatialColumn
     */
    public String getNodeGeometryColumn()
    {
        return nodeSpatialColumn;
    }


    /**
     * TopologyThemeDefinition.getEdgeStyle is a predefined theme type method.
     * @return edgeStyle
     */
    public String getEdgeStyle()
    {
        return edgeStyle;
    }


    /**
     * TopologyThemeDefinition.getEdgeLabelStyle is a predefined theme type method.
     * @return edgeLabelStyle
     */
    public String getEdgeLabelStyle()
    {
        return edgeLabelStyle;
    }


    /**
     * TopologyThemeDefinition.getEdgeMarkerStyle is a predefined theme type method.
     * @return edgeMarkerStyle
     */
    public String getEdgeMarkerStyle()
    {
        return edgeMarkerStyle;
    }


    /**
     * TopologyThemeDefinition.getEdgeMarkerSize is a predefined theme type method.
     * @return edgeMarkerSize
     */
    public int getEdgeMarkerSize()
    {
        return edgeMarkerSize;
    }


    /**
     * TopologyThemeDefinition.getNodeStyle is a predefined theme type method.
     * @return nodeStyle
     */
    public String getNodeStyle()
    {
        return nodeStyle;
    }


    /**
     * TopologyThemeDefinition.getNodeLabelStyle is a predefined theme type method.
     * @return nodeLabelStyle
     */
    public String getNodeLabelStyle()
    {
        return nodeLabelStyle;
    }


    /**
     * TopologyThemeDefinition.getNodeMarkerSize is a predefined theme type method.
     * @return nodeMarkerSize
     */
    public int getNodeMarkerSize()
    {
        return nodeMarkerSize;
    }


    /**
     * TopologyThemeDefinition.getFaceStyle is a predefined theme type method.
     * @return faceStyle
     */
    public String getFaceStyle()
    {
        return faceStyle;
    }


    /**
     * TopologyThemeDefinition.getFaceLabelStyle is a predefined theme type method.
     * @return faceLabelStyle
     */
    public String getFaceLabelStyle()
    {
        return faceLabelStyle;
    }


    /**
     * TopologyThemeDefinition.getDebugTheme is a predefined theme type method.
     * @return debugTheme
     */
    public boolean getDebugTheme()
    {
        return debugTheme;
    }


    /**
     * TopologyThemeDefinition.getCachingMode is a predefined theme type method.
     * @return cachingMode
     */
    public int getCachingMode()
    {
        return cachingMode;
    }


    /**
     * TopologyThemeDefinition.getCacheSubRegion is a predefined theme type method.
     * @return cacheSubRegionName
     */
    public String getCacheSubRegion()
    {
        return cacheSubRegionName;
    }


    /**
     * TopologyThemeDefinition.getCacheGeomGroup is a predefined theme type method.
     * @return cacheGeomGroup
     */
    public String getCacheGeomGroup()
    {
        return cacheGeomGroup;
    }


    /**
     * TopologyThemeDefinition.getCacheEdgeGroup is a predefined theme type method.
     * @return cacheEdgeGroup
     */
    public String getCacheEdgeGroup()
    {
        return cacheEdgeGroup;
    }


    /**
     * TopologyThemeDefinition.getCacheNodeGroup is a predefined theme type method.
     * @return cacheNodeGroup
     */
    public String getCacheNodeGroup()
    {
        return cacheNodeGroup;
    }


    /**
     * TopologyThemeDefinition.getMinDistBetweenNodes is a predefined theme type method.
     * @return minDistBetweenNodes
     */
    public double getMinDistBetweenNodes()
    {
        return minDistBetweenNodes;
    }
    

    /**
     * TopologyThemeDefinition.setMinDistBetweenNodes sets the minimal distance between nodes displayed on the map.  
     * @param dist to adjust
     */
    public void setMinDistBetweenNodes(double dist)
    {
        minDistBetweenNodes = dist;
    }

    
    /**
     * TopologyThemeDefinition.getLayersHierarchy is a predefined theme type method.
     * @return int[]
     */
    public int[] getLayersHierarchy()
    {
        return hierLayers;
    }

    
    /**
     * Get the value for the "type" attribute in this specific theme type.
     * This method is expected to be overriden in specific theme definition 
     * objects.
     */
    public String getThemeType()
    {
        return "TOPOLOGY";
    }

    
    /**
     * getXMLDefinition will return the XML definition for this theme.
     * @return String representing the definition in xml format
     */
    public String getXMLDefinition()
    {
        StringBuffer  buf = new StringBuffer(2048);
        buf.append("<?xml version=\"1.0\" standalone=\"yes\"?>\n");
        buf.append("<styling_rules");
        getCommonAttributes(buf);
        buf.append(getAttributes());
        buf.append(">\n");
        getInfoFields(buf);

        StylingRule[] rules = mStyleRules;                              
        if (rules != null)
        {
            for (int i=0; i < rules.length; i++)
            {
                StylingRule rule = rules[i];
                // Rule XML is produced by the predefined-geometry theme helpers, so both theme
                // types share one rule format. Every rule is written, not just the first.
                buf.append("  <rule" + PredGeomThemeDefinition.getRuleAttributes(rule) + ">\n");
                buf.append(PredGeomThemeDefinition.getRuleFeatures(rule));
                buf.append(PredGeomThemeDefinition.getRuleLabel(rule));
                buf.append("  </rule>\n");
            }
        }
        
        buf.append("</styling_rules>");

        return buf.toString();
    }

    
    /** 
     * Get the attributes specific to this theme.
     */
    public String getAttributes()
    {
        String s1 = "";
        if (topologyName != null)
        {
            s1 = s1 + " topology_name=\"" +  topologyName + "\"";
        }
        if (debugTheme)
        {
            s1 = s1 + " mode=\"debug\"";
        }
        
        return s1;
    }
    
    
    /**
     * Append the common attributes of a theme.
     */
    void getCommonAttributes(StringBuffer buf)
    {
        String tmp = getThemeType();
        if (tmp != null && tmp.trim().length() > 0)
        {
            buf.append(" theme_type=\"" + tmp + "\"");
        }
        tmp = getKeyColumn();
        if (tmp != null && tmp.trim().length() > 0)
        {
            buf.append(" key_column=\"" + tmp + "\"");
        }
        int cMode = getCachingMode();
        tmp       = "normal";
        // Any caching mode other than 2 or 3 is written as "normal".
        if (cMode == 2)
        {
            tmp = "all";
        }
        else if (cMode == 3)
        {
            tmp = "none";
        }
        if (tmp != null && tmp.trim().length() > 0)
        {
            buf.append(" caching=\"" + tmp + "\"");
        }
    }

    /**
     * Return the information fields used in the theme definition.
     */
    void getInfoFields(StringBuffer buf)
    {
        // The hidden_info element is written only when there is at least one identifiable column.
        if ((identifiableColumns != null) && identifiableColumns.length != 0) {
        buf.append("  <hidden_info>\n");
        for (int i=0; i < identifiableColumns.length; i++) {
            buf.append("    <field column=\"" + identifiableColumns[i].getName() + "\"");
            buf.append(" name=\"" + identifiableColumns[i].getDisplayName() + "\"");
            buf.append("/>\n");
        }
        buf.append("  </hidden_info>\n");
        }
    }
    
    public String getTopoView()
    {
        return this.topoView;
    }
    
    public String getTopoViewColumn()
    {
        return this.topoViewColumn;
    }
    
    public void setTopoViewParameters(String topoView, String topoViewColumn)
    {
        this.topoView = topoView;
        this.topoViewColumn = topoViewColumn;
        // The query is rebuilt only for styling-rule themes and only when both view values are
        // set. Clearing the view does not restore the table-based query.
        if (predefined && this.topoView != null && this.topoViewColumn != null)
        {
            mQuery = createPredefinedQueryString();
            log.finer("[Predefined Query - Topology Theme] " + mQuery);
        }
    }
    
    public String getConnectionUser()
    {
        return this.connectionUser;
    }

    public StylingRule[] getStylingRules()
    {
        return this.mStyleRules;
    }

    public BasicThemeInfo getBasicThemeInfo()
    {
        BasicThemeInfo basic = new BasicThemeInfo();
        basic.setName(getName());
        basic.setBaseTable(featureTable);
        basic.setType("TOPOLOGY"); 
        basic.setKeyColumn(getKeyColumn());        
        basic.setSrid(getSrid());
        basic.setSpatialColumn(topoColumn);
        return basic;
    }

    public String[] getRenderingStyles()
    {
        String[] ret = null;
        if (renderStyleName == null)
        {
            return ret;
        }
        ret = new String[1];
        // Style names are reported upper-cased, while the stored names keep their original case.
        ret[0] = renderStyleName.toUpperCase();
        return ret;
    }
    
    public String[] getLabelingStyles()
    {
        String[] ret = null;
        if (labelStyleName == null)
        {
            return ret;
        }
        ret = new String[1];
        ret[0] = labelStyleName.toUpperCase();
        return ret;
    }

    public String[] getLabelColumns()
    {
        String[] ret = null;
        if (!debugTheme)
        {
            if (labelColumnName != null)
            {
                ret = new String[1];
                ret[0] = labelColumnName;
            }
        }
        else
        {
            // Debug themes label by primitive id, in edge, node, face order, and only for
            // primitives that have a label style.
            ArrayList cols = new ArrayList();
            if (edgeLabelStyle != null)
            {
                cols.add("edge_id");
            }
            if (nodeLabelStyle != null)
            {
                cols.add("node_id");
            }
            if (faceLabelStyle != null)
            {
                cols.add("face_id");
            }
            // This returns null rather than an empty array when no label column applies.
            if (cols.size() > 0)
            {
                String[] tmp = new String[cols.size()];
                ret = (String[])cols.toArray(tmp);
            }
        }
        return ret;
    }    
    public String getIndexTableName(Connection con)
    {
        // The name is cached after the first lookup. A null result is not cached, so a null lookup
        // repeats on the next call.
        if (indexTableName != null)
            return indexTableName;
        indexTableName = JDBCUtil.getIndexTableName(con, featureTable, tableOwner, topoColumn);
        return indexTableName;
    }
}
