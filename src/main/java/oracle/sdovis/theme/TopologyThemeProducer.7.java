/*
 * Turns rows from topology edge and node queries into StyledFeature objects appended to a caller's
 * list, and builds polygon geometry from face rings. Each process method rewrites the theme query
 * for a bounding box and runs it with the owner's fetch size. It then loads each row's geometry
 * through a cache keyed by the row's first column. Node rows become one feature each, while
 * consecutive edge rows sharing a feature ID are gathered into a TopoFeature whose lines are
 * emitted together by createStyledFeatures. Every process method takes and returns a running
 * feature counter, so calls can be chained and the difference gives the count each query added.
 * The V2 variants also pass the index table name to the rewrite and read the feature ID and
 * attributes from different columns.
 */
package oracle.sdovis.theme;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Logger;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.DataException;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.Proj;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.util.TopThemeQueries;

public class TopologyThemeProducer implements ThemeDataProducer {
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
  /**
   * Theme being produced; it supplies the fetch size set on every prepared statement and is the
   * source of the name and data source recorded with each query's timing.
   */
  protected Theme owner;
  /**
   * Definition read for cache group names, rendering rules, data source name, face styles and the
   * SRID of built face polygons.
   */
  protected TopologyThemeDefinition def;
  /**
   * When the MBR path is taken, this value is appended to every cache key and picks the
   * SRID-specific cache group, so geometries loaded for different SRIDs are cached under different
   * keys; it starts at 0.
   */
  int visSRID = 0;

  /**
   * Node of specified topology.
   */
  private class TopoNode {
    int nodeID = 0;
    /**
     * Holds the IDs of incident edges as strings, with initial capacity 3; a loop edge, whose
     * start and end node are equal, is added only once by the callers, so it counts once in
     * getNumberOfEdges.
     */
    Vector edgesID = new Vector(3);
    JSDOGeometry geom = null;

    public TopoNode(int nodeID) {
      this.nodeID = nodeID;
    }

    public int getID() {
      return nodeID;
    }

    public Vector getEdges() {
      return edgesID;
    }

    /**
     * Stores the ID as its decimal string, e.g. 17 becomes "17", so entries from getEdges must be
     * compared as strings, not as numbers.
     */
    public void addEdge(int EdgeID) {
      edgesID.add(String.valueOf(EdgeID));
    }

    public int getNumberOfEdges() {
      return edgesID.size();
    }

    public void setGeometry(JSDOGeometry geom) {
      this.geom = geom;
    }

    public JSDOGeometry getGeometry() {
      return geom;
    }
  }
  /**
   * Loads line features from the predefined edge query; rows must arrive with all rows of one
   * feature adjacent, since a feature is closed as soon as column 6 changes. Column 1 is the cache
   * key source, 3 to 5 the edge and its start and end nodes, 9 the style, 10 and 11 the label text
   * and style, 12 the label flag. Returns fetchedCount plus the number of features added.
   */
  private int processPredefinedTopologyEdgeQuery(Connection con, 
                                                boolean applyOracleMBR, 
                                                double minX, 
                                                double minY, 
                                                double maxX, 
                                                double maxY, 
                                                ArrayList themeFeatures, 
                                                Proj proj, 
                                                boolean areaFeature, 
                                                int fetchedCount, 
                                                VisContext visContext) throws DataException {
    // Starting from the caller's count lets the log and timing record report counter -
    // fetchedCount as the features added by this query alone.
    int counter = fetchedCount; // serial number
    // For display information.
    long  tlTotalS = 0, tlTotalE = 0;
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    def.getTopoGeometryColumn();
    def.getLabelColumn();
    // Generate query
    String query = rewriteTopologyEdgeQuery(con, applyOracleMBR, minX, minY, maxX, maxY, areaFeature);
    // A null rewrite means nothing to run: the counter comes back unchanged and no timing is
    // recorded.
    if (query == null) {
      log.warning("Predefine Topology Edge query is null.");
      return counter;
    }
    log.info("[Predefined Topology Edge query]:  " + query);
    try {
      JSDOGeometry edgeGeom = null;
      String lblStyle = null,
        lblText = null,
        lastFeatureStyle = null;
      String cacheGroupName = null;
      Vector attrs = null;
      TopoFeature polyFeature = null;
      cacheGroupName = def.getCacheEdgeGroup();
      // On the MBR path the group name depends on visSRID, matching the SRID-suffixed keys built
      // below.
      if (applyOracleMBR) cacheGroupName = def.getCacheEdgeGroupName(visSRID);
      pstmt = con.prepareStatement(query);
      pstmt.setFetchSize(owner.getFetchSize());
      log.finer("Fetch size: " + pstmt.getFetchSize());

      tlTotalS = System.currentTimeMillis();
      rs = pstmt.executeQuery();
      tlTotalE = System.currentTimeMillis();
      ResultSetMetaData rsmd = rs.getMetaData();
      int columnCount = rsmd.getColumnCount();
      String key = null;
      long featID = 0,prevFID = 0;

      while (rs.next()) {
        featID = rs.getLong(6);
        // A new feature ID flushes the previous feature's lines with the style, label and
        // attributes gathered from its rows, then clears them for the next feature; prevFID of 0
        // means no feature has been seen yet, so the first row never flushes.
        if (featID != prevFID && prevFID != 0) {
          counter = createStyledFeatures(polyFeature.getFeatureLines(), 
                   lastFeatureStyle, lblText, 
                   lblStyle, attrs, themeFeatures, counter);
          polyFeature = null;
          attrs = null;
          lblText =  null;
          lblStyle =  null;
          lastFeatureStyle =  null;
        }
        key = null;
        String val = rs.getString(1);
        if (applyOracleMBR) {
          // The key is the column-1 text followed by the SRID digits, keeping cached geometries of
          // different display SRIDs apart.
          key = val + visSRID;
        } else
          key = val;
        edgeGeom = null;
        // A null geometry skips the whole row, so it adds no edge and its style, label and
        // attribute columns are never read.
        edgeGeom = loadPredefinedGeometry(rs, proj, key, cacheGroupName, true, visContext, false);

        if (edgeGeom == null)
          continue;
        // Style, label and attributes each come from the first loaded row of the feature that
        // supplies them; values on later rows of the same feature are ignored.
        if (lastFeatureStyle == null){
          lastFeatureStyle = rs.getString(9);
        }
        // The label is taken only from a row whose column 12 is positive, and only from the first
        // such row.
        if (rs.getFloat(12) > 0 && lblText == null) {
          lblText = rs.getString(10);
          lblStyle = rs.getString(11);
        }
        // Columns past 12 are attributes and are read once per feature, from its first loaded row.
        if (columnCount > 12 && attrs == null) {
          attrs = getAttributes(rsmd, rs, 12, 13, columnCount);
        }

        int edgeID = rs.getInt(3);
        int startNodeID = rs.getInt(4);
        int endNodeID = rs.getInt(5);
        
        // The feature object is created by the first edge row with a geometry.
        if (polyFeature == null)
          polyFeature = new TopoFeature(featID, 2);
        TopoEdge edge = new TopoEdge(edgeID);
        edge.setNodes(startNodeID, endNodeID);
        edge.setGeometry(edgeGeom);
        polyFeature.addEdge(edge);
        //Add edge to Node
        TopoNode node1 = polyFeature.getNode(startNodeID);
        if (node1 == null){
          node1 = new TopoNode(startNodeID);
          polyFeature.addNode(node1);
        }
        node1.addEdge(edgeID);
        TopoNode node2 = polyFeature.getNode(endNodeID);
        if (node2 == null){
          node2 = new TopoNode(endNodeID);
          polyFeature.addNode(node2);
        }
        // For a loop edge both ends are the same node, so the ID is not added a second time.
        if (startNodeID != endNodeID){
          node2.addEdge(edgeID);
        }
        prevFID = featID;
      }
      // The last feature is never followed by an ID change, so it is flushed here; polyFeature
      // stays null if no row had a geometry.
      if (polyFeature != null){
        counter = createStyledFeatures(polyFeature.getFeatureLines(), 
                                          lastFeatureStyle, lblText, 
                                          lblStyle, attrs, themeFeatures, counter);
      }
    } catch (Exception e) {
      // Any failure while preparing, running or reading the query is logged and rethrown as
      // DataException; the finally block still closes the result set and statement.
      log.warning(e.getMessage());
      throw new DataException(e);
    } finally {
      // Close failures are only logged, so they do not replace an exception already being thrown
      // or discard the computed counter.
      try {
        if (rs != null)
          rs.close();
      } catch (Exception e) {
        log.warning(e.getMessage());
      }
      try {
        if (pstmt != null)
          pstmt.close();
      } catch (Exception e) {
        log.warning(e.getMessage());
      }
    }

    // Loading time runs from the end of execution, so it covers row fetching, geometry loading and
    // feature building.
    long tlTotalLoading = System.currentTimeMillis();
    log.info("[ " + def.name + " ] sql exec time: " +
             (tlTotalE-tlTotalS) + "ms, " +
             "loading time for " + (counter - fetchedCount) + " features: " +
             (tlTotalLoading-tlTotalE) + "ms.");
    // Records total elapsed time, from before execution to now, with the theme, its data source,
    // the query text and the feature count.
    TopThemeQueries.add(tlTotalLoading - tlTotalS, getTheme().getName(), 
                        getTheme().getDataSourceName(), query, 
                        "features loaded = " + (counter - fetchedCount));
    
    return counter;
  }
  /**
   * Groups edge rows into features exactly as processPredefinedTopologyEdgeQuery does, but the
   * rewrite also receives the definition's index table name, the feature ID is read from column 7,
   * and attributes are read with offsets 11 and 12 instead of 12 and 13. Geometry, style and label
   * columns are the same.
   */
  private int processPredefinedTopologyEdgeQueryV2(Connection con, 
                                                boolean applyOracleMBR, 
                                                double minX, 
                                                double minY, 
                                                double maxX, 
                                                double maxY, 
                                                ArrayList themeFeatures, 
                                                Proj proj, 
                                                boolean areaFeature, 
                                                int fetchedCount, 
                                                VisContext visContext) throws DataException {
    int counter = fetchedCount; // serial number
    // For display information.
    long  tlTotalS = 0, tlTotalE = 0;
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    def.getTopoGeometryColumn();
    def.getLabelColumn();
    // Generate query
    String query = rewriteTopologyEdgeQueryV2(con, applyOracleMBR, minX, minY, maxX, maxY, areaFeature,def.getIndexTableName(con));
    if (query == null) {
      log.warning("Predefine Topology Edge query is null.");
      return counter;
    }
    // The query text is logged only at finest level here, and execution time is also logged as
    // soon as the query returns.
    log.finest("Predefined Topology Edge query [" + def.name + "]:\n" + query);
    try {
      JSDOGeometry edgeGeom = null;
      String lblStyle = null,
        lblText = null,
        lastFeatureStyle = null;
      String cacheGroupName = null;
      Vector attrs = null;
      TopoFeature polyFeature = null;
      cacheGroupName = def.getCacheEdgeGroup();
      if (applyOracleMBR) cacheGroupName = def.getCacheEdgeGroupName(visSRID);
      pstmt = con.prepareStatement(query);
      pstmt.setFetchSize(owner.getFetchSize());
      log.finer("Fetch size: " + pstmt.getFetchSize());

      tlTotalS = System.currentTimeMillis();
      rs = pstmt.executeQuery();
      tlTotalE = System.currentTimeMillis();
      log.info("Predefined Topology Edge query executed [" + def.name + "]: " + (tlTotalE - tlTotalS) + " ms");
      ResultSetMetaData rsmd = rs.getMetaData();
      int columnCount = rsmd.getColumnCount();
      String key = null;
      long featID = 0,prevFID = 0;

      while (rs.next()) {
        featID = rs.getLong(7);
        // Feature boundaries are detected on column 7 in this variant, under the same rule that a
        // feature's rows must be adjacent.
        if (featID != prevFID && prevFID != 0) {
          counter = createStyledFeatures(polyFeature.getFeatureLines(), 
                   lastFeatureStyle, lblText, 
                   lblStyle, attrs, themeFeatures, counter);
          polyFeature = null;
          attrs = null;
          lblText =  null;
          lblStyle =  null;
          lastFeatureStyle =  null;
        }
        key = null;
        String val = rs.getString(1);
        if (applyOracleMBR) {
          key = val + visSRID;
        } else
          key = val;
        edgeGeom = null;
        edgeGeom = loadPredefinedGeometry(rs, proj, key, cacheGroupName, true, visContext, false);

        if (edgeGeom == null)
          continue;
        if (lastFeatureStyle == null){
          lastFeatureStyle = rs.getString(9);
        }
        if (rs.getFloat(12) > 0 && lblText == null) {
          lblText = rs.getString(10);
          lblStyle = rs.getString(11);
        }
        if (columnCount > 12 && attrs == null) {
          // The attribute check still requires more than 12 columns, while the offsets passed
          // differ from the V1 method.
          attrs = getAttributes(rsmd, rs, 11, 12, columnCount);
        }

        int edgeID = rs.getInt(3);
        int startNodeID = rs.getInt(4);
        int endNodeID = rs.getInt(5);
        
        if (polyFeature == null)
          polyFeature = new TopoFeature(featID, 2);
        TopoEdge edge = new TopoEdge(edgeID);
        edge.setNodes(startNodeID, endNodeID);
        edge.setGeometry(edgeGeom);
        polyFeature.addEdge(edge);
        //Add edge to Node
        TopoNode node1 = polyFeature.getNode(startNodeID);
        if (node1 == null){
          node1 = new TopoNode(startNodeID);
          polyFeature.addNode(node1);
        }
        node1.addEdge(edgeID);
        TopoNode node2 = polyFeature.getNode(endNodeID);
        if (node2 == null){
          node2 = new TopoNode(endNodeID);
          polyFeature.addNode(node2);
        }
        // Loop edges are registered once on their single node, as in the V1 method.
        if (startNodeID != endNodeID){
          node2.addEdge(edgeID);
        }
        prevFID = featID;
      }
      if (polyFeature != null){
        counter = createStyledFeatures(polyFeature.getFeatureLines(), 
                                          lastFeatureStyle, lblText, 
                                          lblStyle, attrs, themeFeatures, counter);
      }
    } catch (Exception e) {
      log.warning(e.getMessage());
      throw new DataException(e);
    } finally {
      try {
        if (rs != null)
          rs.close();
      } catch (Exception e) {
        log.warning(e.getMessage());
      }
      try {
        if (pstmt != null)
          pstmt.close();
      } catch (Exception e) {
        log.warning(e.getMessage());
      }
    }

    long tlTotalLoading = System.currentTimeMillis();
    log.info("[ " + def.name + " ] sql exec time: " +
             (tlTotalE-tlTotalS) + "ms, " +
             "loading time for " + (counter - fetchedCount) + " features: " +
             (tlTotalLoading-tlTotalE) + "ms.");

    TopThemeQueries.add(tlTotalLoading - tlTotalS, getTheme().getName(), 
                        getTheme().getDataSourceName(), query, 
                        "features loaded = " + (counter - fetchedCount));
    
    return counter;
  }
  /**
   * Loads point features from the predefined node query, one feature per row that has a geometry,
   * without any grouping. Geometry is loaded through the node cache groups, which are separate
   * from the edge groups. Returns fetchedCount plus the number of features added.
   */
  private int processPredefinedTopologyNodeQuery(Connection con, 
                                                boolean applyOracleMBR, 
                                                double minX, 
                                                double minY, 
                                                double maxX, 
                                                double maxY, 
                                                ArrayList themeFeatures, 
                                                Proj proj, 
                                                boolean areaFeature, 
                                                int fetchedCount, 
                                                VisContext visContext) throws DataException {
    int counter = fetchedCount; // serial number
    // For display information.
    long  tlTotalS = 0, tlTotalE = 0;
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    def.getTopoGeometryColumn();
    def.getLabelColumn();
    // Generate query
    String query = rewriteTopologyPointQuery(con, applyOracleMBR, minX, minY, maxX, maxY, areaFeature);
    if (query == null) {
      log.warning("Predefined Topology Point query is null.");
      return counter;
    }
    log.info("[Predefined Topology Point query]:  " + query);
    try {
      JSDOGeometry edgeGeom = null;
      String cacheGroupName = null;
      cacheGroupName = def.getCacheNodeGroup();
      // On the MBR path the node group is SRID-specific, matching the SRID-suffixed keys.
      if (applyOracleMBR) cacheGroupName = def.getCacheNodeGroupName(visSRID);
      pstmt = con.prepareStatement(query);
      pstmt.setFetchSize(owner.getFetchSize());
      log.finer("Fetch size: " + pstmt.getFetchSize());

      tlTotalS = System.currentTimeMillis();
      rs = pstmt.executeQuery();
      tlTotalE = System.currentTimeMillis();
      ResultSetMetaData rsmd = rs.getMetaData();
      int columnCount = rsmd.getColumnCount();
      String key = null;
      while (rs.next()) {
        key = null;
        String val = rs.getString(1);
        if (applyOracleMBR) {
          key = val + visSRID;
        } else
          key = val;
        edgeGeom = null;
        edgeGeom = loadPredefinedGeometry(rs, proj, key, cacheGroupName, true, visContext, false);

        if (edgeGeom == null)
          continue;
        StyledFeature feature = getNewStyledFeatureInstance();
        feature.setGeometry(edgeGeom);
        // A non-empty rendering rule list overrides the row's style: the first rule's style name
        // is used, otherwise the name in column 9.
        if(def.getRenderingRules() == null || def.getRenderingRules().length <= 0)
          feature.setFeatureStyleName(rs.getString(9));
        else
          feature.setFeatureStyleName((def.getRenderingRules())[0].getStyleName());

        // Label text and style from columns 10 and 11 are set only when column 12 is positive;
        // otherwise the feature has no label.
        if (rs.getFloat(12) > 0) {
          feature.setLabel(rs.getString(10));
          feature.setLabelStyleName(rs.getString(11));
        }
        // When more than 12 columns come back, the extra columns are loaded as attribute data on
        // the feature.
        if (columnCount > 12){
          loadAttributeData(rs, feature, columnCount, rsmd, 12);
        }
          
        feature.setDataSource(def.getDataSourceName());
        feature.setRenderingRules(def.getRenderingRules());
        themeFeatures.add(feature);
        counter++;
        // Yields the thread after every 20th feature, counted on the running total, e.g. at
        // counters 20, 40 and 60.
        if (counter%20 == 0) {
          Thread.currentThread().yield();
        }
      }
    } catch (Exception e) {
      log.warning(e.getMessage());
      throw new DataException(e);
    } finally {
      try {
        if (rs != null)
          rs.close();
      } catch (Exception e) {
        log.warning(e.getMessage());
      }
      try {
        if (pstmt != null)
          pstmt.close();
      } catch (Exception e) {
        log.warning(e.getMessage());
      }
    }

    long tlTotalLoading = System.currentTimeMillis();
    log.info("[ " + def.name + " ] sql exec time: " +
             (tlTotalE-tlTotalS) + "ms, " +
             "loading time for " + (counter - fetchedCount) + " features: " +
             (tlTotalLoading-tlTotalE) + "ms.");
    TopThemeQueries.add(tlTotalLoading - tlTotalS, getTheme().getName(), 
                        getTheme().getDataSourceName(), query, 
                        "features loaded = " + (counter - fetchedCount));

    return counter;
  }
  /**
   * Loads point features exactly as processPredefinedTopologyNodeQuery does, except that the
   * rewrite also receives the definition's index table name and the query is logged at finest
   * level, with its execution time logged right after it returns.
   */
  private int processPredefinedTopologyNodeQueryV2(Connection con, 
                                                boolean applyOracleMBR, 
                                                double minX, 
                                                double minY, 
                                                double maxX, 
                                                double maxY, 
                                                ArrayList themeFeatures, 
                                                Proj proj, 
                                                boolean areaFeature, 
                                                int fetchedCount, 
                                                VisContext visContext) throws DataException {
    int counter = fetchedCount; // serial number
    // For display information.
    long  tlTotalS = 0, tlTotalE = 0;
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    def.getTopoGeometryColumn();
    def.getLabelColumn();
    // Generate query
    String query = rewriteTopologyPointQueryV2(con, applyOracleMBR, minX, minY, maxX, maxY, areaFeature,def.getIndexTableName(con));
    if (query == null) {
      log.warning("Predefined Topology Point query is null.");
      return counter;
    }

    log.finest("Predefined Topology Point query [" + def.name + "]:\n" + query);
    try {
      JSDOGeometry edgeGeom = null;
      String cacheGroupName = null;
      cacheGroupName = def.getCacheNodeGroup();
      if (applyOracleMBR) cacheGroupName = def.getCacheNodeGroupName(visSRID);
      pstmt = con.prepareStatement(query);
      pstmt.setFetchSize(owner.getFetchSize());
      log.finer("Fetch size: " + pstmt.getFetchSize());

      tlTotalS = System.currentTimeMillis();
      rs = pstmt.executeQuery();
      tlTotalE = System.currentTimeMillis();

      log.info("Predefined Topology Point query executed [" + def.name + "]: " + (tlTotalE - tlTotalS) + " ms");
      ResultSetMetaData rsmd = rs.getMetaData();
      int columnCount = rsmd.getColumnCount();
      String key = null;
      while (rs.next()) {
        key = null;
        String val = rs.getString(1);
        if (applyOracleMBR) {
          key = val + visSRID;
        } else
          key = val;
        edgeGeom = null;
        edgeGeom = loadPredefinedGeometry(rs, proj, key, cacheGroupName, true, visContext, false);

        if (edgeGeom == null)
          continue;
        StyledFeature feature = getNewStyledFeatureInstance();
        feature.setGeometry(edgeGeom);
        // The first rendering rule's style wins over the per-row style in column 9 whenever rules
        // are defined.
        if(def.getRenderingRules() == null || def.getRenderingRules().length <= 0)
          feature.setFeatureStyleName(rs.getString(9));
        else
          feature.setFeatureStyleName((def.getRenderingRules())[0].getStyleName());

        if (rs.getFloat(12) > 0) {
          feature.setLabel(rs.getString(10));
          feature.setLabelStyleName(rs.getString(11));
        }
        if (columnCount > 12){
          loadAttributeData(rs, feature, columnCount, rsmd, 12);
        }
          
        feature.setDataSource(def.getDataSourceName());
        feature.setRenderingRules(def.getRenderingRules());
        themeFeatures.add(feature);
        counter++;
        if (counter%20 == 0) {
          Thread.currentThread().yield();
        }
      }
    } catch (Exception e) {
      log.warning(e.getMessage());
      throw new DataException(e);
    } finally {
      try {
        if (rs != null)
          rs.close();
      } catch (Exception e) {
        log.warning(e.getMessage());
      }
      try {
        if (pstmt != null)
          pstmt.close();
      } catch (Exception e) {
        log.warning(e.getMessage());
      }
    }

    long tlTotalLoading = System.currentTimeMillis();
    log.info("[ " + def.name + " ] sql exec time: " +
             (tlTotalE-tlTotalS) + "ms, " +
             "loading time for " + (counter - fetchedCount) + " features: " +
             (tlTotalLoading-tlTotalE) + "ms.");

    TopThemeQueries.add(tlTotalLoading - tlTotalS, getTheme().getName(), 
                        getTheme().getDataSourceName(), query, 
                        "features loaded = " + (counter - fetchedCount));
    
    return counter;
  }

  /**
   * Emits one feature per line geometry of a grouped feature, all sharing the same style, label
   * and attributes, and returns the updated counter. A null or empty vector adds nothing and
   * returns the counter unchanged. For example, three lines with counter 18 return 21 and yield
   * once, when the counter reaches 20.
   */
  private int createStyledFeatures(Vector fLines, 
                                   String fStyleName,
                                   String labelText, 
                                   String lblStyle,
                                   Vector attrs,
                                   ArrayList themeFeatures, 
                                   int counter) throws Exception{
    if(fLines != null && fLines.size() > 0){
      for (int k=0; k < fLines.size(); k++) {
        JSDOGeometry edgeGeom = (JSDOGeometry)fLines.get(k);
        StyledFeature feature = getNewStyledFeatureInstance();
        feature.setGeometry(edgeGeom);
        // A null label text leaves the feature unlabelled, so the label style is ignored.
        if(labelText != null){
          feature.setLabel(labelText);
          feature.setLabelStyleName(lblStyle);
        }
        if(attrs != null){
          try{
            fillAttributes(feature, attrs);
          } catch(Exception e) {
            // Failures while copying attributes are rethrown as a plain Exception carrying only
            // the message, which the caller then wraps in DataException.
            throw new Exception(e.getMessage());
          }
        }
        // The style name is set even when null, e.g. when no row of the feature supplied one.
        feature.setFeatureStyleName(fStyleName);
        feature.setDataSource(def.getDataSourceName());
        feature.setRenderingRules(def.getRenderingRules());
        themeFeatures.add(feature);
        counter++;
        if (counter%20 == 0) {
          Thread.currentThread().yield();
        }
      }
    }
    return counter;
  }
  /**
   * Builds one face feature from its ring geometries, styled with the definition's face style and
   * labelled with the face ID text only when a face label style is defined. Returns null when no
   * ring geometry could be built, such as for a null or empty vector. Rendering rules are not set
   * on face features.
   */
  private StyledFeature createStyledFeatureFromFace(Vector ff, int faceID){
    StyledFeature faceFeature = null;
    JSDOGeometry faceGeom = getFaceGeometry(ff);
    if(faceGeom != null){
      faceFeature = getNewStyledFeatureInstance();
      faceFeature.setGeometry(faceGeom);
      faceFeature.setFeatureStyleName(def.getFaceStyle());
      faceFeature.setDataSource(def.getDataSourceName());
      if(def.getFaceLabelStyle() != null){
        faceFeature.setLabel(String.valueOf(faceID));
        faceFeature.setLabelStyleName(def.getFaceLabelStyle());
      }
    }
    return faceFeature;
  }
  /**
   * Assembles a 2-D linear polygon in the definition's SRID from the face's ring geometries, with
   * one outer ring first and the rest as inner rings. Returns null for a null or empty vector.
   */
  private JSDOGeometry getFaceGeometry(Vector faces){
    JSDOGeometry faceGeom = null;
    if(faces != null && faces.size() > 0){
      double[][] polyCoords = null;
      polyCoords = new double[faces.size()][];
      int outercwPoly = -1;
      // A single ring is used as given; its orientation is not checked or changed.
      if(faces.size() == 1){
        polyCoords[0] = ((JSDOGeometry)faces.get(0)).getOrdinatesArray();
      }
      else {
        // The ring with the largest MBR is taken as the outer ring
        double mbrArea, maxMBRArea = 0.0;
        for(int i = 0; i < faces.size(); i++){ 
          double[] mbrArr = ((JSDOGeometry)faces.get(i)).getMBR();
          // The MBR is read as minX, minY, maxX, maxY, e.g. [0, 0, 10, 5] gives area 50; the
          // strict comparison keeps the first ring when two share the largest area.
          mbrArea = (mbrArr[2] - mbrArr[0]) * (mbrArr[3] - mbrArr[1]);
          if (mbrArea > maxMBRArea){ 
            maxMBRArea = mbrArea;
            outercwPoly = i;
          }
        } 
        polyCoords[0] = ((JSDOGeometry)faces.get(outercwPoly)).getOrdinatesArray();
        // Outer ring must be counter-clockwise: reverse the point order
        if(isClockwise(polyCoords[0])){
          double exchangeX = 0;
          double exchangeY = 0;
          int dmCount = polyCoords[0].length;
          // Swaps coordinate pairs from both ends toward the middle: for 5 points (10 ordinates)
          // the bound is 4, so kk = 0 and kk = 2 swap points 0 and 4, then 1 and 3, and the middle
          // point stays put.
          for (int kk = 0; kk < (dmCount -2) / 2; kk= kk + 2){
            exchangeX = polyCoords[0][kk];
            exchangeY = polyCoords[0][kk + 1];
            polyCoords[0][kk] = polyCoords[0][dmCount -2 -kk];
            polyCoords[0][kk + 1] = polyCoords[0][dmCount -1 - kk];
            polyCoords[0][dmCount -2 -kk] = exchangeX;
            polyCoords[0][dmCount -1 - kk] = exchangeY;
          }
        }
        // Inner rings fill slots 1 onward in input order, skipping the outer ring's index, so
        // every slot of polyCoords is filled.
        int nCount = 1;
        for(int j = 0; j < faces.size(); j++){
          if (j == outercwPoly)
            continue;
          polyCoords[nCount] = ((JSDOGeometry)faces.get(j)).getOrdinatesArray();
          // Inner rings must be clockwise
          if(!isClockwise(polyCoords[nCount])){
            double exchangeX = 0;
            double exchangeY = 0;
            int dmCount = polyCoords[nCount].length;
            // Same pair-swap reversal as for the outer ring, applied when an inner ring is
            // counter-clockwise.
            for (int kk = 0; kk < (dmCount -2) / 2; kk= kk + 2){
              exchangeX = polyCoords[nCount][kk];
              exchangeY = polyCoords[nCount][kk + 1];
              polyCoords[nCount][kk] = polyCoords[nCount][dmCount -2 -kk];
              polyCoords[nCount][kk + 1] = polyCoords[nCount][dmCount -1 - kk];
              polyCoords[nCount][dmCount -2 -kk] = exchangeX;
              polyCoords[nCount][dmCount -1 - kk] = exchangeY;
            }
          }
          nCount++;
        }
      }
      if(polyCoords != null){
        // Each ring array is read as x,y pairs, which is why the dimension passed is 2.
        faceGeom = JSDOGeometry.recast (
                            JSDOGeometry.createLinearPolygon(polyCoords, 2, 
                                                             def.getSrid()));
      }
    }
    return faceGeom;
  }
}
