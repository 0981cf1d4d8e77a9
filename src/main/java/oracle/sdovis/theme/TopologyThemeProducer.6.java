/*
 * Loads the features of a topology theme from the database and turns each result row or group of
 * rows into StyledFeature objects appended to a list supplied by the caller. Each loader builds
 * its SQL through a rewrite method, runs it with the owner theme's fetch size, reads the rows, and
 * returns the running feature count, so the caller can chain loads by passing the previous return
 * value back in. The point loader makes one feature per row. The two face loaders group
 * consecutive rows by face id and feature id, assemble face polygons from edge rows, and emit
 * features when a feature's rows end. The loaders share the theme definition `def`, the `owner`
 * theme and `visSRID`, which selects the cache group and the geometry cache key when `useEvent` is
 * set. Every loader logs its SQL and row-loading times and records the total elapsed time in
 * TopThemeQueries.
 */
package oracle.sdovis.theme;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Logger;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.DataException;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.Proj;
import oracle.sdovis.RSBundle;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.util.TopThemeQueries;

/**
 * This class holds data for a topology theme. It also has methods to query the 
 *   data from the database.
 */

public class TopologyThemeProducer implements ThemeDataProducer {
        /**
         * Shared by all instances; every message about query text, fetch size, timing and failures
         * goes here.
         */
        private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
        /**
         * Theme this producer serves; its fetch size is applied to every statement, and its name
         * and data source name are recorded with each query's timing.
         */
        protected Theme owner;
	/**
	 * Definition of a topology theme.
	 */
	protected TopologyThemeDefinition def;
        /**
         * Appended to the base table name and used to pick the edge cache group whenever a loader
         * runs with `useEvent` set, so cached geometry stays separate per SRID.
         */
        int visSRID = 0;

    /*
     * Process geometries in a topology table.
     * For topology there is no style or scale filtering.
     */
    private int processTopologyNodeQueryV2(Connection conn, boolean useEvent, 
      double x1, double y1, double x2, double y2,
	  ArrayList featureList, Proj theProjection,
	  boolean safeMode, int featureCount, VisContext vc) throws DataException
    {
	JSDOGeometry geom;
	StyledFeature p;

	ResultSet rset = null;
	PreparedStatement pstmt = null;

	long startTime = 0;
	long endTime = 0;

	// Starts at the count passed in, so the return value is the total number of features, not just
	// those added here.
	int fid = featureCount;
        String tgValue = def.getTopoGeometryColumn();
        // When a topology view and its column are both defined, the view column name replaces the
        // topo geometry column as the column to find in the result.
        if (def.getTopoView() != null && def.getTopoViewColumn() != null)
          tgValue = def.getTopoViewColumn();
	String lValue = def.getLabelColumn();

	String query = null;

        // The index table name is handed to the query rewrite; when the rewrite gives no query,
        // the method returns featureCount unchanged and adds nothing.
        String indexTableName = def.getIndexTableName(conn);
        // use topology index table if available 
        query = rewriteTopologyPointQueryV2(conn, useEvent, x1, y1, x2, y2, safeMode, indexTableName);

	if (query == null) {
	  log.warning("Topology point query is null.");
	  return featureCount;
	}

	log.finest("Topology point query [" + def.name + "]:\n" + query);
	try {
          pstmt = conn.prepareStatement(query);
          // Rows are fetched in batches of the owner theme's fetch size.
          pstmt.setFetchSize(owner.getFetchSize());
          log.finer("Fetch size: " + pstmt.getFetchSize());  
	  startTime = System.currentTimeMillis();
	  rset = pstmt.executeQuery();
	  endTime = System.currentTimeMillis();
	  log.info("Topology point query executed [" + 
                   def.name + "]: " +
                   (endTime - startTime) + " ms");
          
          ResultSetMetaData rsmd = rset.getMetaData();
          int retrieveGeomIndex = 0;
          int retrieveColumnIndex = 0;
          int retrieveLabelIndex = 0;

          int numColumns = rsmd.getColumnCount();

          // Each identifiable column is matched to its 1-based result position by a
          // case-insensitive name match; entries that match no column stay 0.
          int[] idColumnIndexes = null;
          Field[] idColumns = def.getIdentifiableColumns();
          if (idColumns != null)
            idColumnIndexes = new int[idColumns.length];
          int numOfIdenColumns = 0;
          for (int i = 0; i < numColumns; i++) {
            if (idColumns != null) {
              for (int j = 0; j < idColumns.length; j++) {
                if (rsmd.getColumnName(i + 1).equalsIgnoreCase(idColumns[j].getName())) {
                  idColumnIndexes[j] = i + 1;
                  break;
                }
              }
            }
	    // A column counts as the topology column only if the name is non-empty and not the literal
	    // text "null"; if several columns match, the last one wins.
	    if (tgValue != null && tgValue.length() > 0 
              && !tgValue.equals("null") && 
	      rsmd.getColumnName(i + 1).equalsIgnoreCase(tgValue))
            {
	      retrieveColumnIndex = i + 1;
              log.finest("Found  Topo Column=" + tgValue);
            }
	    if (def.getLabelColumn() != null && rsmd.getColumnName(i + 1).equalsIgnoreCase(def.getLabelColumn())) 
              retrieveLabelIndex = i + 1;
          }

          // Converts each matched id position into a 0-based index into the row with the topology
          // and label columns removed. An id column that is the label column gets -1. For example,
          // with topology column 2, label column 4 and an id column at 6, the position drops to 5
          // and then 4 for the two removed columns before it, then to 3 for the 0-based shift.
          if (idColumnIndexes != null) {
            for (int j = 0; j < idColumnIndexes.length; j++) {
              if (idColumnIndexes[j] > 0) {
                if (retrieveLabelIndex == idColumnIndexes[j])
                  idColumnIndexes[j] = -1;
                else {
                  if (retrieveColumnIndex > 0 && idColumnIndexes[j] > retrieveColumnIndex)
                    idColumnIndexes[j]--;
                  if (retrieveLabelIndex > 0 && idColumnIndexes[j] > retrieveLabelIndex)
                    idColumnIndexes[j]--;
                  idColumnIndexes[j]--;
                }
              }
            }
          }

          // Without the topology column no geometry can be read, so the method logs an error and
          // returns without adding features.
          if (retrieveColumnIndex == 0) {
            log.severe(RSBundle.getMsg("MAPVIEWER-01045") +  " [" + def.getName() + "].");
            return fid;
          }

          boolean loadAttributes = false;
          // Extra attributes are read only when the result has more than 8 columns, or more than 7
          // when no label column was found.
          if (numColumns > 8 || (retrieveLabelIndex == 0 && numColumns > 7))
             loadAttributes = true;

	  while (rset.next()) {

	    // A row whose geometry cannot be loaded is skipped and does not advance the feature count.
	    geom = loadGeometry(rset, theProjection, true, vc, false);
	    if (geom != null) {
              p = getNewStyledFeatureInstance();
	      p.setGeometry(geom);
              // The first rendering rule's style takes precedence; the theme's render style is
              // used only when no rules exist.
              if (def.getRenderingRules() != null && def.getRenderingRules().length > 0)
	        p.setFeatureStyleName(def.getRenderingRules()[0].getStyleName());
              else
	        p.setFeatureStyleName(def.getRenderStyle());
              
              if (retrieveLabelIndex > 0)
	        p.setLabel(rset.getString(retrieveLabelIndex));
	      p.setLabelStyleName(def.getLabelStyle());  
              
	      if (loadAttributes)
	       fillAttributes(p, getAttributes(rsmd, rset, retrieveColumnIndex, retrieveLabelIndex, numColumns)); 
	      // data source name
	      p.setDataSource(def.getDataSourceName());
	      p.setRenderingRules(def.getRenderingRules());
	      featureList.add(p);
	      fid++;

	      // Gives up the processor after every 20th feature, for example at counts 20 and 40, so
	      // long loads share the CPU with other threads.
	      if (fid % 20 == 0) { 
 	        Thread.currentThread().yield();
 	      }
	    }
	  }
	} catch (Exception e) {
	    // Any failure, including SQL errors, is logged and rethrown as a DataException. The timing
	    // log below is then not reached.
	    log.warning(e.getMessage());
	    throw new DataException( (e));
	} finally {
	    // Result set and statement are closed in separate try blocks, so a failure closing one
	    // still lets the other close.
	    try {
		if (rset != null)
		    rset.close();
	    } catch (Exception ee) {
	      log.warning(ee.getMessage());
	    }
	    try {
		if (pstmt != null)
		    pstmt.close();
	    } catch (Exception ee) {
	      log.warning(ee.getMessage());
	    }
	}

	// The span from start to end is the SQL execution time; the span from end to fetchEndTime is
	// the time spent turning rows into features.
	long fetchEndTime = System.currentTimeMillis();
	log.info("[ " + def.name + " ] sql exec time: "
                 + (endTime - startTime)
                 + "ms, loading time for " + (fid - featureCount)
                 + " features: " + (fetchEndTime - endTime) + "ms.");
        // Records the total elapsed time, from start through row loading, together with the query
        // text and the number of features added.
        TopThemeQueries.add(fetchEndTime-startTime,getTheme().getName(),getTheme().getDataSourceName(),query,
                            "features loaded = " + (fid - featureCount));
	return fid;
    }


    /** 
      * Process predefined geometries in a topology table.
      * For topology there is no style or scale filtering.
      */
    private int processPredefinedTopologyFaceQuery(Connection conn, boolean useEvent, 
                                            double x1, double y1, 
					    double x2, double y2,
	                                    ArrayList featureList, Proj theProjection,
	                                    boolean safeMode, int featureCount, VisContext vc) throws DataException
    {
	JSDOGeometry geom;

	ResultSet rset = null;
	PreparedStatement pstmt = null;

	long startTime = 0;
	long endTime = 0;

        // As in the point loader, counting continues from the count passed in.
        int fid = featureCount;
        String tgValue = def.getTopoGeometryColumn();
	String lValue = def.getLabelColumn();

	String query = null;

        // This loader builds its query without the topology index table.
        query = rewriteTopologyFaceQuery(useEvent, x1, y1, x2, y2, safeMode);

	if (query == null) {
	  log.warning("Predefined Topology face query is null.");
	  return featureCount;
	}

	log.info("[Predefined Topology Face query]:  " + query);
	try {

          String edge_table, face_table, node_table;
          edge_table = face_table = node_table = null;
          // Decoded edge geometry is cached under this group; event mode uses the SRID-specific
          // group name.
          String cache_group = def.getCacheEdgeGroup();
          if (useEvent)
            cache_group = def.getCacheEdgeGroupName(visSRID);
          JSDOGeometry topologyGeom = null;

          pstmt = conn.prepareStatement(query);
          pstmt.setFetchSize(owner.getFetchSize());
          log.finer("Fetch size: " + pstmt.getFetchSize());  
	  startTime = System.currentTimeMillis();
	  rset = pstmt.executeQuery();
	  endTime = System.currentTimeMillis();
	  log.finer("Topology Face query executed.");
	  
          ResultSetMetaData rsmd = rset.getMetaData();
          int numColumns = rsmd.getColumnCount();
          int lastFaceId = 0;
          long lastFeatId = 0;
          String fillColor = null;
          String fillPattern = null;
          String lastLabel = null;
          Vector tempAttributes = null;

          int id = 0;

          TopoFace topoFace = null;
          TopoFeature topoFeat = null;

	  long featureId;
          JSDOGeometry geometry = null; 
	  while (rset.next())
	  {
            // Column 12 holds the face id and column 13 the feature id. Rows must arrive grouped
            // by feature and face, because a group ends only when the id differs from the previous
            // row.
            id = rset.getInt(12);
            featureId  = rset.getLong(13);

            // A zero last face id marks "no previous row". When the face id changes, the finished
            // face is added to the feature still current, which happens before any feature switch
            // below, and a new face begins.
            if (id != lastFaceId && lastFaceId != 0)
            {
              topoFeat.addFace(topoFace);
              topoFace = new TopoFace(id);
            }
            else if (topoFace == null)
            {
              topoFace = new TopoFace(id);
            }

            // When the feature id changes, the previous feature's polygons become styled features
            // using the fill and attributes gathered for it. The per-feature fill, attributes and
            // label are then reset for the new feature.
            if (featureId != lastFeatId && lastFeatId != 0)
            {
              fid = createStyledFeatures(topoFeat.getFeaturePolygons(), 
                                         def.getRenderStyle(), fillColor, fillPattern, 
                                         tempAttributes, featureList, fid);
              topoFeat = new TopoFeature(featureId, 3);
              tempAttributes = null;
              fillColor = null;
              fillPattern = null;
              lastLabel = null;
            }
            else if (topoFeat == null)
              topoFeat = new TopoFeature(featureId, 3);
  
            topologyGeom = null;
            String baseTableName = rset.getString(1);
            // In event mode the cache key carries the SRID; for example, table "T" with visSRID
            // 8307 gives key "T8307".
            String baseTableKey = baseTableName;
            if (useEvent)
              baseTableKey = baseTableName + visSRID;
            // A row without geometry is skipped before the last face and feature ids are updated,
            // although the face and feature switches above have already happened.
            if ((geometry = loadPredefinedGeometry(rset, theProjection, baseTableKey, cache_group, true, vc, false)) == null)
              continue; 

	    // Columns 3 to 9 give the edge id, the start and end nodes, the left and right edge ids,
	    // and the start and end node offsets.
	    int edge = rset.getInt(3);
	    int startNode = rset.getInt(4);
	    int endNode = rset.getInt(5);
	    int leftEdge = rset.getInt(6);
            int rightEdge = rset.getInt(7);
	    int startNodeOffset = rset.getInt(8);
            int endNodeOffset = rset.getInt(9);
            // Only the first row of each feature supplies the label, since lastLabel is reset only
            // when the feature changes.
            if (lastLabel == null)
              lastLabel = rset.getString(15);

            // fill color and pattern are taken when the fill factor is positive
            if (rset.getFloat(19) > 0 && fillColor == null) {
              fillColor = rset.getString(17);
              fillPattern = rset.getString(18);
            }

	    // Attributes are read once per feature, from its first row, when more than 19 columns are
	    // present; 18 and 19 go in the argument positions where the point loader passes its
	    // geometry and label column indexes.
	    if (numColumns > 19 && tempAttributes == null)
	    {
	      tempAttributes = getAttributes(rsmd, rset, 18, 19, numColumns); 
 	    }

	    // A closed edge, whose start and end node match, bounds the whole face when it is its own
	    // left or right neighbour or both neighbours are the same edge. Edge ids are compared by
	    // absolute value because the neighbour ids carry a sign.
	    if (startNode == endNode && 
               (edge == Math.abs(leftEdge) || edge == Math.abs(rightEdge) || Math.abs(leftEdge) == Math.abs(rightEdge)) )
            {
              topoFace.addFacePolygon(edge, rightEdge, leftEdge, 
                 JSDOGeometry.recast(JSDOGeometry.createLinearPolygon((geometry.getOrdinatesArray()),2, def.getSrid())));
            }

	    // island edge?
	    else if (startNode == endNode && 
               (edge != Math.abs(leftEdge) && edge != Math.abs(rightEdge) && Math.abs(leftEdge) != Math.abs(rightEdge)) )
            {
              // A closed edge that meets none of those conditions is stored as an offset polygon.
              topoFace.addFaceOffsetPolygon(edge, rightEdge, leftEdge, 
                 JSDOGeometry.recast(JSDOGeometry.createLinearPolygon((geometry.getOrdinatesArray()),2, def.getSrid())));
            }
	    else 
	    {
	      // An open edge joins the face's edge chain, and its left edge is recorded as the next
	      // edge to follow.
	      topoFace.addEdge(edge, startNode, endNode, startNodeOffset, endNodeOffset, geometry);
	      topoFace.addNextEdge(edge, leftEdge);
            }
	   
	    lastFaceId = id;
	    lastFeatId = featureId;
          }

          // Flushes the last face and feature after the loop; with no rows topoFeat stays null and
          // nothing is created.
          if (topoFeat != null)
          {
              topoFeat.addFace(topoFace);
              fid = createStyledFeatures(topoFeat.getFeaturePolygons(), 
                                         def.getRenderStyle(), fillColor, fillPattern,
                                         tempAttributes, featureList, fid);
          }

	} catch (Exception e) {
	  log.warning(e.getMessage());
	  throw new DataException( (e));
	} finally {
	    try {
		if (rset != null)
		    rset.close();
	    } catch (Exception ee) {
	      log.warning(ee.getMessage());
	    }
	    try {
		if (pstmt != null)
		    pstmt.close();
	    } catch (Exception ee) {
	      log.warning(ee.getMessage());
	    }
	}

	long fetchEndTime = System.currentTimeMillis();
	log.info("[ " + def.name + " ] sql exec time: "
                  + (endTime - startTime)
                  + "ms, loading time for " + (fid - featureCount)
                  + " features: " + (fetchEndTime - endTime) + "ms.");
        TopThemeQueries.add(fetchEndTime-startTime,getTheme().getName(),getTheme().getDataSourceName(),query,
                            "features loaded = " + (fid - featureCount));
	return fid;
    }

    private int processPredefinedTopologyFaceQueryV2(Connection conn, boolean useEvent, 
                                            double x1, double y1, double x2, double y2,
	                                    ArrayList featureList, Proj theProjection,
	                                    boolean safeMode, int featureCount, VisContext vc) throws DataException
    {
	JSDOGeometry geom;


	ResultSet rset = null;
	PreparedStatement pstmt = null;

	long startTime = 0;
	long endTime = 0;

	// Counting continues from the count passed in, as in the other loaders.
	int fid = featureCount;
        String tgValue = def.getTopoGeometryColumn();
	String lValue = def.getLabelColumn();

	String query = null;
        // use topology index table if available 
        query = rewriteTopologyFaceQueryV2(useEvent, x1, y1, x2, y2, safeMode, def.getIndexTableName(conn));


	if (query == null) {
	  log.warning("Predefined Topology face query is null.");
	  return featureCount;
	}

	log.finest("Predefined Topology Face query [" + def.name + "]: " + "\n" + query);
	try {

          String edge_table, face_table, node_table;
          edge_table = face_table = node_table = null;
          String cache_group = def.getCacheEdgeGroup();
          if (useEvent)
            cache_group = def.getCacheEdgeGroupName(visSRID);
          JSDOGeometry topologyGeom = null;

          pstmt = conn.prepareStatement(query);
          pstmt.setFetchSize(owner.getFetchSize());
          log.finer("Fetch size: " + pstmt.getFetchSize());  
	  startTime = System.currentTimeMillis();
	  rset = pstmt.executeQuery();
	  endTime = System.currentTimeMillis();
	  log.info("Predefined Topology Face query executed [" + 
                   def.name + "]: " +
                   (endTime - startTime) + " ms");
	  
          ResultSetMetaData rsmd = rset.getMetaData();
          int numColumns = rsmd.getColumnCount();
          int lastFaceId = 0;
          long lastFeatId = 0;
          String fillColor = null;
          String fillPattern = null;
          String lastLabel = null;
          Vector tempAttributes = null;

          int id = 0;

          TopoFace topoFace = null;
          TopoFeature topoFeat = null;

	  long featureId;
          JSDOGeometry geometry = null; 
	  while (rset.next())
	  {
            // Face id stays in column 12, but the feature id moves to column 15; the grouping
            // rules are the same as in the first face loader.
            id = rset.getInt(12);
            featureId  = rset.getLong(15);

            // The finished face joins the still-current feature before the feature switch below is
            // checked.
            if (id != lastFaceId && lastFaceId != 0)
            {
              topoFeat.addFace(topoFace);
              topoFace = new TopoFace(id);
            }
            else if (topoFace == null)
            {
              topoFace = new TopoFace(id);
            }

            // On a feature change the previous feature is emitted and the per-feature state reset,
            // as in the first face loader.
            if (featureId != lastFeatId && lastFeatId != 0)
            {
              fid = createStyledFeatures(topoFeat.getFeaturePolygons(), 
                                         def.getRenderStyle(), fillColor, fillPattern, 
                                         tempAttributes, featureList, fid);
              topoFeat = new TopoFeature(featureId, 3);
              tempAttributes = null;
              fillColor = null;
              fillPattern = null;
              lastLabel = null;
            }
            else if (topoFeat == null)
              topoFeat = new TopoFeature(featureId, 3);
  
            topologyGeom = null;
            String baseTableName = rset.getString(1);
            String baseTableKey = baseTableName;
            // Event mode keys the geometry cache by table name plus visSRID.
            if (useEvent)
              baseTableKey = baseTableName + visSRID;
            if ((geometry = loadPredefinedGeometry(rset, theProjection, baseTableKey, cache_group, true, vc, false)) == null)
              continue; 

	    // The edge and node columns keep positions 3 to 9, the same as the first face loader.
	    int edge = rset.getInt(3);
	    int startNode = rset.getInt(4);
	    int endNode = rset.getInt(5);
	    int leftEdge = rset.getInt(6);
            int rightEdge = rset.getInt(7);
	    int startNodeOffset = rset.getInt(8);
            int endNodeOffset = rset.getInt(9);
            // In this layout the label comes from column 17.
            if (lastLabel == null)
              lastLabel = rset.getString(17);

            // fill color and pattern are taken when the fill factor is positive
            if (rset.getFloat(20) > 0 && fillColor == null) {
              fillColor = rset.getString(18);
              fillPattern = rset.getString(19);
            }

	    // Attributes are read only when there are more than 20 columns, with 19 and 20 passed in
	    // the geometry and label index positions.
	    if (numColumns > 20 && tempAttributes == null)
	    {
	      tempAttributes = getAttributes(rsmd, rset, 19, 20, numColumns); 
 	    }

	    // The closed-edge tests and the polygon handling match the first face loader.
	    if (startNode == endNode && 
               (edge == Math.abs(leftEdge) || edge == Math.abs(rightEdge) || Math.abs(leftEdge) == Math.abs(rightEdge)) )
            {
              topoFace.addFacePolygon(edge, rightEdge, leftEdge, 
                 JSDOGeometry.recast(JSDOGeometry.createLinearPolygon((geometry.getOrdinatesArray()),2, def.getSrid())));
            }
	    // island edge?
	    else if (startNode == endNode && 
               (edge != Math.abs(leftEdge) && edge != Math.abs(rightEdge) && Math.abs(leftEdge) != Math.abs(rightEdge)) )
            {
              topoFace.addFaceOffsetPolygon(edge, rightEdge, leftEdge, 
                 JSDOGeometry.recast(JSDOGeometry.createLinearPolygon((geometry.getOrdinatesArray()),2, def.getSrid())));
            }
	    else 
	    {
	      // An open edge is chained through its left edge, exactly as in the first face loader.
	      topoFace.addEdge(edge, startNode, endNode, startNodeOffset, endNodeOffset, geometry);
	      topoFace.addNextEdge(edge, leftEdge);
            }
	   
	    lastFaceId = id;
	    lastFeatId = featureId;
          }

          // Emits the last face and feature; an empty result adds nothing.
          if (topoFeat != null)
          {
              topoFeat.addFace(topoFace);
              fid = createStyledFeatures(topoFeat.getFeaturePolygons(), 
                                         def.getRenderStyle(), fillColor, fillPattern,
                                         tempAttributes, featureList, fid);
          }

	} catch (Exception e) {
	  log.warning(e.getMessage());
	  throw new DataException( (e));
	} finally {
	    try {
		if (rset != null)
		    rset.close();
	    } catch (Exception ee) {
	      log.warning(ee.getMessage());
	    }
	    try {
		if (pstmt != null)
		    pstmt.close();
	    } catch (Exception ee) {
	      log.warning(ee.getMessage());
	    }
	}

	long fetchEndTime = System.currentTimeMillis();
	log.info("[ " + def.name + " ] sql exec time: "
                  + (endTime - startTime)
                  + "ms, loading time for " + (fid - featureCount)
                  + " features: " + (fetchEndTime - endTime) + "ms.");
        TopThemeQueries.add(fetchEndTime-startTime,getTheme().getName(),getTheme().getDataSourceName(),query,
                            "features loaded = " + (fid - featureCount));
	
	return fid;
    }

    /**
     * Writes each result column's 1-based position and name to standard output; a null result set
     * prints nothing, and any metadata error ends the listing silently.
     */
    private void printResultsetColumns(ResultSet rs)
    {
      if (rs == null) return;
      try {
        System.out.println("Result set columns:");
        ResultSetMetaData rsmd = rs.getMetaData();
        int numOfCols = rsmd.getColumnCount();
        for (int i =1; i <= numOfCols ; i++) {
           String colName = rsmd.getColumnName(i);
           System.out.println(""+i+" : "+colName);
        } 
      } catch (Exception e) {}
    }

}
