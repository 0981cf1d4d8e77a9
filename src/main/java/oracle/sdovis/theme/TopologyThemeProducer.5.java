/*
 * Reads topology features from a database connection and turns each result row, or each group of
 * rows, into styled map features added to a caller's list. Each query method asks a rewrite helper
 * for SQL, runs it with the owning theme's fetch size, finds the geometry and label columns by
 * name, and reads the rows. The node query makes one feature per row. Both edge queries gather
 * consecutive rows that share a row id into a TopoFeature and emit its lines together when the row
 * id changes. All three return the running feature count and record their timing with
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

public  class  TopologyThemeProducer  implements ThemeDataProducer
{
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /**
     * Theme that owns this producer; each query reads its row fetch size from here.
     */
    protected Theme owner = null;
    /**
     * Topology theme settings: geometry, view and label column names, styles, rendering rules,
     * identifiable columns and data source name.
     */
    protected TopologyThemeDefinition  def = null;


    /**
     * Loads one styled feature per row of the topology point query and returns destcount plus the
     * number of features added to features; the geometry column must be present in the result or
     * nothing is loaded.
     */
    private int processTopologyNodeQuery(Connection conn, boolean hasMbrFilt, double minx, double miny, double maxx,  double maxy,   ArrayList features ,
				       Proj pproj, boolean count_query, int destcount,VisContext ctx)
            throws DataException
    {
        // Kept so that destcount minus startcnt gives the number of features this call added, used
        // in the timing log and the query record.
        int startcnt = destcount;
        long start = 0;
        long end = 0;

        PreparedStatement pstmt = null;
        ResultSet rset = null; //query-result
        StyledFeature  sf = null;

        String qry = null;
        // When the definition names both a topology view and a view column, the view column is
        // matched instead of the topology geometry column.
        String geomColumnName = def.getTopoGeometryColumn();
        if((def.getTopoView() != null) && (def.getTopoViewColumn() != null)) {
            geomColumnName = def.getTopoViewColumn();
        }

        String labelString = def.getLabelColumn();

        // A null query leaves features and destcount unchanged and runs nothing.
        qry = rewriteTopologyPointQuery(conn, hasMbrFilt, minx, miny, maxx,  maxy, count_query);

	if (qry == null)
	{
		log.warning("Topology point query is null.");
		return destcount;
	}

        log.info("[Topology point query]:  " + qry);

        try {
           
	     pstmt = conn.prepareStatement(qry);
	     // The fetch size only sets how many rows the driver pulls per round trip; it does not
	     // limit how many rows are read.
	     pstmt.setFetchSize(owner.getFetchSize());

            log.finer("Fetch size: " + pstmt.getFetchSize());
            // start and end bracket only executeQuery, so end minus start is the SQL time and the
            // later end2 minus end is the row loading time.
            start = System.currentTimeMillis(); //get the current time
            rset = pstmt.executeQuery();
            end = System.currentTimeMillis(); // see how long it took to execute

            log.finer("Topology Node query executed.");

            ResultSetMetaData rsmd = rset.getMetaData();

            boolean hasGeod = false;
            int  geodataPos = 0;

            boolean hasLabel = false;
            int labelPos = 0;
            boolean multi_col = false;

            int num_cols = rsmd.getColumnCount();
            int[] pos_ic = null;
            // pos_ic runs parallel to icol: pos_ic[j] holds the 1-based result column of
            // identifiable column j, or 0 if no column has that name.
            Field[] icol = def.getIdentifiableColumns();

            if(icol != null) {
                pos_ic = new int[icol.length];
            }


            // Every column is matched by name, ignoring case, against the identifiable, geometry
            // and label names; if two columns share a name, the later one wins for geometry and
            // label.
            for(int i=0; i < num_cols; i++)
            {

                if(icol != null)
                {
                   for(int j = 0; j < icol.length; j++) {
                       // The break stops at the first identifiable name that matches, so one
                       // result column fills at most one pos_ic entry.
                       if((rsmd.getColumnName(i+1)).equalsIgnoreCase(icol[j].getName())) {

                           pos_ic[j] = i + 1;
                           break;
		                 }
                   }
                }

                // An empty name or the literal text "null" counts as no geometry column, so
                // geodataPos stays 0 and the method returns early below.
                if(geomColumnName != null && geomColumnName.length() > 0 && !geomColumnName.equals("null"))
                {                  
                    if((rsmd.getColumnName(i+1)).equalsIgnoreCase(geomColumnName) )
                    {
                        hasGeod = true;
                        geodataPos = i + 1;

                        log.finest("Found  Topo Column=" + geomColumnName);
                    }
                }

                 // labelPos stays 0 when the definition has no label column or no result column
                 // carries that name.
                 if(labelString != null && (rsmd.getColumnName(i+1)).equalsIgnoreCase(labelString) )
                {
                    hasLabel = true;
                    labelPos = i + 1;
                }

            }  // for

            //reset positions if one column is used for more than one purpose.
            if(pos_ic != null) {

                // Each matched position is shifted past the geometry and label columns and made
                // zero-based; for example, geometry at column 2, no label and an identifiable
                // column at 5 gives 5 to 4 to 3. A column that is also the label becomes -1.
                for(int i = 0; i < pos_ic.length; i++) {

                    if(pos_ic[i] > 0) {

                        if(labelPos == pos_ic[i]) {  // label is printed separately

                            pos_ic[i] = -1;
                            continue;
                        }

                        if(geodataPos > 0 && pos_ic[i] > geodataPos) {
                            pos_ic[i]--;
                        }

                        if(labelPos > 0 && pos_ic[i] > labelPos) {                 
                            pos_ic[i]--;
                        }
                        
                        pos_ic[i]--;
                    }
                }
            }

            // This return sits inside the try, so the finally block still closes the result set
            // and statement, but the timing log and query record are skipped.
            if (geodataPos == 0)
            {
                log.severe(RSBundle.getMsg("MAPVIEWER-01045")+" ["+def.getName()+"].");
                return destcount;  //have to geom column
            }

            // Attributes are copied only for wide results: more than 8 columns, or more than 7
            // when no label column was found. For example, 8 columns with a label copy none, and 8
            // without one copy them.
            if( num_cols > 8  || (!hasLabel && num_cols > 7)  )
                multi_col = true;


            // PROCESS the RESULT SET
	     while (rset.next())
	     {
                // Rows whose geometry cannot be loaded are skipped and do not add to destcount.
                JSDOGeometry g = loadGeometry(rset, pproj,  hasGeod,ctx,false);

                if ( g == null )
                    continue; // skip this one.

	        sf = getNewStyledFeatureInstance();

                sf.setGeometry(g);
                // The first rendering rule's style, when rules exist, takes precedence over the
                // plain render style; the full rule array is still attached to the feature below.
                if ( def.getRenderingRules() != null && def.getRenderingRules().length > 0 )
                   sf.setFeatureStyleName(def.getRenderingRules()[0].getStyleName());
                else
                   sf.setFeatureStyleName(def.getRenderStyle());
                if ( hasLabel )
                {              
                   String labelStrVal = rset.getString( labelPos );
                   sf.setLabel( labelStrVal );
                }

                sf.setLabelStyleName(def.getLabelStyle());

                if(multi_col) { //multiple columns

                    // The geometry and label positions are passed so those columns are left out of
                    // the copied attributes.
                    fillAttributes(sf, getAttributes(rsmd, rset, geodataPos, labelPos, num_cols));

                }

                sf.setDataSource( def.getDataSourceName() );
                sf.setRenderingRules(def.getRenderingRules());

	        features.add(sf);	
	        destcount++;

                // destcount includes features from earlier calls, so the yield happens whenever
                // the running total reaches a multiple of 20, not every 20 rows of this query.
                if ((destcount % 20) == 0)
                {
                   Thread.currentThread().yield(); // give other threads a chance to run.
                }

            } //while!

            
	} catch( Exception e ) {

            log.warning(e.getMessage());
	      // Any SQL or loading failure is logged and rethrown as DataException; features already
	      // added to the list stay there.
	      throw new  DataException(e);

	} finally  {

            // Close failures are only logged so they cannot hide the result or an exception
            // already thrown.
            try { if(rset!=null) rset.close(); } catch(Exception e){log.warning(e.getMessage());}
            try { if(pstmt!=null) pstmt.close(); } catch(Exception e){log.warning(e.getMessage());}
        }

        long end2 = System.currentTimeMillis();
        log.info("[ " + def.name + " ] sql exec time: "
                    + (end - start) + "ms, loading time for "
                    + (destcount - startcnt) + " features: "
                    + (end2 - end) + "ms.");
        // Records the total time from execution to the end of loading, with the query text and the
        // number of features loaded.
        TopThemeQueries.add( end2 - start, getTheme().getName(),
                getTheme().getDataSourceName(),
                qry,
                "features loaded = " + (destcount - startcnt) );
	return destcount;

    } // processTopologyPoint

    /**
     * Loads topology edges where each row is one edge of a feature: column 2 is the edge id, 3 and
     * 4 its start and end node, 5 the feature's row id; returns destcount plus the number of
     * features created from the gathered edges.
     */
    private int processTopologyEdgeQuery(Connection conn, boolean hasMbrFilt, double minx, double miny, double maxx,  double maxy,   ArrayList features ,
				       Proj pproj, boolean count_query, int destcount,VisContext ctx)
            throws DataException
    {
        int startcnt = destcount;
        long start = 0;
        long end = 0;

        PreparedStatement pstmt = null;
        ResultSet rset = null; //query-result

        String qry = null;
        String geomColumnName = def.getTopoGeometryColumn();
        if((def.getTopoView() != null) && (def.getTopoViewColumn() != null)) {
            geomColumnName = def.getTopoViewColumn();
        }

        String labelString = def.getLabelColumn();

        qry = rewriteTopologyEdgeQuery(conn, hasMbrFilt, minx, miny, maxx,  maxy, count_query);

	if (qry == null)
	{
		log.warning("Topology Edge query is null.");
		return destcount;
	}

        log.finest("[Topology Edge query]:  " + qry);

        try {
           
	     pstmt = conn.prepareStatement(qry);
	     pstmt.setFetchSize(owner.getFetchSize());

            log.finer("Fetch size: " + pstmt.getFetchSize());
            start = System.currentTimeMillis(); //get the current time
            rset = pstmt.executeQuery();
            end = System.currentTimeMillis(); // see how long it took to execute

            log.finer("Topology Edge query executed.");

            ResultSetMetaData rsmd = rset.getMetaData();

            boolean hasGeod = false;
            int  geodataPos = 0;

            boolean hasLabel = false;
            int labelPos = 0;
            boolean multi_col = false;

            int num_cols = rsmd.getColumnCount();
            int[] pos_ic = null;
            Field[] icol = def.getIdentifiableColumns();

            if(icol != null) {
                pos_ic = new int[icol.length];
            }


            for(int i=0; i < num_cols; i++)
            {

                if(icol != null)
                {
                   for(int j = 0; j < icol.length; j++) {
                       if((rsmd.getColumnName(i+1)).equalsIgnoreCase(icol[j].getName())) {

                           pos_ic[j] = i + 1;
                           break;
		                 }
                   }
                }

                if(geomColumnName != null && geomColumnName.length() > 0 && !geomColumnName.equals("null"))
                {                  
                    if((rsmd.getColumnName(i+1)).equalsIgnoreCase(geomColumnName) )
                    {
                        hasGeod = true;
                        geodataPos = i + 1;

                        log.finest("Found  Topo Column=" + geomColumnName);
                    }
                }

                 if(labelString != null && (rsmd.getColumnName(i+1)).equalsIgnoreCase(labelString) )
                {
                    hasLabel = true;
                    labelPos = i + 1;
                }

            }  // for

            //reset positions if one column is used for more than one purpose.
            if(pos_ic != null) {

                for(int i = 0; i < pos_ic.length; i++) {

                    if(pos_ic[i] > 0) {

                        if(labelPos == pos_ic[i]) {  // label is printed separately

                            pos_ic[i] = -1;
                            continue;
                        }

                        if(geodataPos > 0 && pos_ic[i] > geodataPos) {
                            pos_ic[i]--;
                        }

                        if(labelPos > 0 && pos_ic[i] > labelPos) {                 
                            pos_ic[i]--;
                        }
                        pos_ic[i]--;
                    }
                }
            }

            if (geodataPos == 0)
            {
                log.severe(RSBundle.getMsg("MAPVIEWER-01045")+" ["+def.getName()+"].");
                return destcount;  //have to geom column
            }

            if( num_cols > 8  || (!hasLabel && num_cols > 7)  )
                multi_col = true;


            // PROCESS the RESULT SET
            long temp_row_id = 0;

            String  labelval = null;
            Vector allcols = null; //vector of values

            TopoFeature tFeature = null; 

	     while (rset.next())
	     {
                // These fixed positions mean the rewritten query must put the edge and node ids in
                // columns 2 to 4 and the row id in column 5.
                int edge_id = rset.getInt(2);
                int edge_start = rset.getInt(3);
                int edge_end = rset.getInt(4);
                long row_id = rset.getLong(5);

                // a new feature starts: emit the edges collected for the previous one
                if(temp_row_id != 0 && row_id != temp_row_id && tFeature != null) {

                    // Rows of one feature must arrive one after another; a change of row id emits
                    // the lines of the gathered feature and resets label and attributes.
                    // temp_row_id starts at 0, so the first row never triggers this.
                    destcount = createStyledFeatures(tFeature.getFeatureLines(), def.getRenderStyle(), labelval,
                                                     def.getLabelStyle(), allcols, features, destcount);
                    tFeature = null;
                    labelval = null;
                    allcols = null;
                }

                // The emit check runs before this skip, so a row with no geometry still closes the
                // previous feature, but it starts nothing and does not update temp_row_id.
                JSDOGeometry g = loadGeometry(rset, pproj,  hasGeod,ctx,false);

                if ( g == null )
                    continue; // skip this one.

                // Label and attributes come from the first row of each feature that has a
                // geometry; later rows of the same feature do not change them.
                if(hasLabel && labelval == null) {
                    labelval = rset.getString(labelPos);
                }

                if(multi_col && (allcols == null))
                {
                    allcols = getAttributes(rsmd, rset, geodataPos,labelPos, num_cols);
                }

                if(tFeature == null) {

                   // A TopoFeature is created only once a row with a geometry arrives, so a group
                   // whose rows all lack geometry makes no feature.
                   tFeature = new TopoFeature(row_id, 2);
                }

                temp_row_id = row_id;


                // Each edge keeps its two node ids and geometry, so the feature can join edges
                // that meet at shared nodes into lines.
                TopoEdge tEdge = new TopoEdge(edge_id);
                tEdge.setNodes(edge_start, edge_end);
                tEdge.setGeometry(g);
                tFeature.addEdge(tEdge);

                // Nodes are found or created per feature, and the edge id is added to each node's
                // list; this list is what links edges at a node.
                TopoNode node = tFeature.getNode(edge_start);

                if(node == null) {

                   node = new TopoNode(edge_start);
                   tFeature.addNode(node);
                }

                node.addEdge(edge_id);

                node = tFeature.getNode(edge_end);

                if(node == null) {

                   node = new TopoNode(edge_end);
                   tFeature.addNode(node);
                }

                // For a loop edge, with start equal to end, the same node was already given the
                // edge id above, so it is not added twice. For example, edge 7 from node 3 to node
                // 3 leaves node 3 with the list "7" once.
                if(edge_start != edge_end) {

                   node.addEdge(edge_id);

                }

             } //while!

            
             // The last feature has no following row id to trigger its emit, so it is emitted here
             // after the loop.
             if(tFeature != null) {

                  destcount = createStyledFeatures(tFeature.getFeatureLines(), def.getRenderStyle(), labelval,
                                                   def.getLabelStyle(), allcols, features, destcount);
            }
            
	} catch( Exception e ) {

            log.warning(e.getMessage());
	      throw new  DataException(e);

	} finally  {

            try { if(rset!=null) rset.close(); } catch(Exception e){log.warning(e.getMessage());}
            try { if(pstmt!=null) pstmt.close(); } catch(Exception e){log.warning(e.getMessage());}
        }

        long end2 = System.currentTimeMillis();
        log.info("[ " + def.name + " ] sql exec time: "
                    + (end - start) + "ms, loading time for "
                    + (destcount - startcnt) + " features: "
                    + (end2 - end) + "ms.");
        TopThemeQueries.add( end2 - start, getTheme().getName(),
                getTheme().getDataSourceName(),
                qry,
                "features loaded = " + (destcount - startcnt) );
	return destcount;

    } // processTopologyEdge

    /**
     * Works like processTopologyEdgeQuery but builds its SQL with the definition's index table
     * name and reads the feature row id from column 6 instead of 5.
     */
    private int processTopologyEdgeQueryV2(Connection conn, boolean hasMbrFilt, double minx, double miny, double maxx,  double maxy,   ArrayList features ,
				       Proj pproj, boolean count_query, int destcount,VisContext ctx)
            throws DataException
    {
        int startcnt = destcount;
        long start = 0;
        long end = 0;

        PreparedStatement pstmt = null;
        ResultSet rset = null; //query-result

        String qry = null;
        String geomColumnName = def.getTopoGeometryColumn();
        if((def.getTopoView() != null) && (def.getTopoViewColumn() != null)) {
            geomColumnName = def.getTopoViewColumn();
        }

        String labelString = def.getLabelColumn();

        // getIndexTableName receives the connection, so it may query the database before the main
        // SQL runs.
        qry = rewriteTopologyEdgeQueryV2(conn, hasMbrFilt, minx, miny, maxx,  maxy, count_query, def.getIndexTableName(conn));

	if (qry == null)
	{
		log.warning("Topology Edge query is null.");
		return destcount;
	}

        log.finest("Topology Edge query [" + def.name + "]:\n" + qry);

        try {
           
	     pstmt = conn.prepareStatement(qry);
	     pstmt.setFetchSize(owner.getFetchSize());

            log.finer("Fetch size: " + pstmt.getFetchSize());
            start = System.currentTimeMillis(); //get the current time
            rset = pstmt.executeQuery();
            end = System.currentTimeMillis(); // see how long it took to execute

            // Unlike the other two methods, this logs the query execution time at info level as
            // soon as the query returns.
            log.info("Topology Edge query executed [" + def.name + "]: " + (end - start) + " ms");

            ResultSetMetaData rsmd = rset.getMetaData();

            boolean hasGeod = false;
            int  geodataPos = 0;

            boolean hasLabel = false;
            int labelPos = 0;
            boolean multi_col = false;

            int num_cols = rsmd.getColumnCount();

            int[] pos_ic = null;
            Field[] icol = def.getIdentifiableColumns();

            if(icol != null) {
                pos_ic = new int[icol.length];
            }


            for(int i=0; i < num_cols; i++)
            {

                if(icol != null)
                {
                   for(int j = 0; j < icol.length; j++) {
                       if((rsmd.getColumnName(i+1)).equalsIgnoreCase(icol[j].getName())) {

                           pos_ic[j] = i + 1;
                           break;
		                 }
                   }
                }

                if(geomColumnName != null && geomColumnName.length() > 0 && !geomColumnName.equals("null"))
                {                  
                    if((rsmd.getColumnName(i+1)).equalsIgnoreCase(geomColumnName) )
                    {
                        hasGeod = true;
                        geodataPos = i + 1;

                        log.finest("Found  Topo Column=" + geomColumnName);
                    }
                }

                 if(labelString != null && (rsmd.getColumnName(i+1)).equalsIgnoreCase(labelString) )
                {
                    hasLabel = true;
                    labelPos = i + 1;
                }

            }  // for

            //reset positions if one column is used for more than one purpose.
            if(pos_ic != null) {

                for(int i = 0; i < pos_ic.length; i++) {

                    if(pos_ic[i] > 0) {

                        if(labelPos == pos_ic[i]) {  // label is printed separately

                            pos_ic[i] = -1;
                            continue;
                        }

                        if(geodataPos > 0 && pos_ic[i] > geodataPos) {
                            pos_ic[i]--;
                        }

                        if(labelPos > 0 && pos_ic[i] > labelPos) {                 
                            pos_ic[i]--;
                        }
                        
                        pos_ic[i]--;
                    }
                }
            }

            if (geodataPos == 0)
            {
                log.severe(RSBundle.getMsg("MAPVIEWER-01045")+" ["+def.getName()+"].");
                return destcount;  //have to geom column
            }

            if( num_cols > 8  || (!hasLabel && num_cols > 7)  )
                multi_col = true;


            // PROCESS the RESULT SET
            long temp_row_id = 0;

            String  labelval = null;
            Vector allcols = null; //vector of values

            TopoFeature tFeature = null; 

	     while (rset.next())
	     {
                int edge_id = rset.getInt(2);
                int edge_start = rset.getInt(3);
                int edge_end = rset.getInt(4);
                // Column 6 holds the row id here; columns 2 to 4 hold the edge id and its start
                // and end node, as in the first edge query.
                long row_id = rset.getLong(6);

                // a new feature starts: emit the edges collected for the previous one
                if(temp_row_id != 0 && row_id != temp_row_id && tFeature != null) {

                    destcount = createStyledFeatures(tFeature.getFeatureLines(), def.getRenderStyle(), labelval,
                                                     def.getLabelStyle(), allcols, features, destcount);
                    tFeature = null;
                    labelval = null;
                    allcols = null;
                }

                JSDOGeometry g = loadGeometry(rset, pproj,  hasGeod,ctx,false);

                if ( g == null )
                    continue; // skip this one.

                if(hasLabel && labelval == null) {
                    labelval = rset.getString(labelPos);
                }

                if(multi_col && (allcols == null))
                {
                    allcols = getAttributes(rsmd, rset, geodataPos,labelPos, num_cols);
                }

                if(tFeature == null) {

                   tFeature = new TopoFeature(row_id, 2);
                }

                temp_row_id = row_id;

                TopoEdge tEdge = new TopoEdge(edge_id);

                tEdge.setNodes(edge_start, edge_end);
                tEdge.setGeometry(g);

                tFeature.addEdge(tEdge);

                TopoNode node = tFeature.getNode(edge_start);

                if(node == null) {

                   node = new TopoNode(edge_start);
                   tFeature.addNode(node);
                }

                node.addEdge(edge_id);

                node = tFeature.getNode(edge_end);

                if(node == null) {

                   node = new TopoNode(edge_end);
                   tFeature.addNode(node);
                }

                if(edge_start != edge_end) {

                   node.addEdge(edge_id);
                }

            } //while!

            if(tFeature != null) {

                  destcount = createStyledFeatures(tFeature.getFeatureLines(), def.getRenderStyle(), labelval,
                                                   def.getLabelStyle(), allcols, features, destcount);
            }

            
	} catch( Exception e ) {

	      log.warning(e.getMessage());
	      throw new  DataException(e);

	} finally  {
	      try { if(rset!=null) rset.close(); } catch(Exception e){log.warning(e.getMessage());}
	      try { if(pstmt!=null) pstmt.close(); } catch(Exception e){log.warning(e.getMessage());}
        }

        long end2 = System.currentTimeMillis();
        log.info("[ " + def.name + " ] sql exec time: "
                    + (end - start) + "ms, loading time for "
                    + (destcount - startcnt) + " features: "
                    + (end2 - end) + "ms.");
        TopThemeQueries.add( end2 - start, getTheme().getName(),
                getTheme().getDataSourceName(),
                qry,
                "features loaded = " + (destcount - startcnt) );

	return destcount;


    } // processTopologyEdgeV2


    /**
     * Topology node with the ids of edges that meet at it; its geometry stays null unless
     * setGeometry is called.
     */
    private class TopoNode {

       int nodeID = 0; //node ID
       Vector edgesID = null;
       JSDOGeometry geom = null;


       public TopoNode(int nodeID) {

          // The list starts with room for three edges and grows as more edges are added.
          this.edgesID = new Vector(3);
          this.nodeID = nodeID;
       }

       public int getID() {

           return nodeID;
       }

       public Vector getEdges() {

           return edgesID;
       }

       public void addEdge(int edgeid) {

           // Edge ids are stored as strings, so code that reads getEdges gets String elements, not
           // Integers.
           edgesID.add( String.valueOf(edgeid) );
       }

       /**
        * Counts stored ids; a loop edge added once by the query methods counts once here.
        */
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
}
