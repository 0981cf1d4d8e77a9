/*
 * Builds Oracle Spatial topology queries for a theme, runs them, and turns the rows into
 * StyledFeature objects added to the caller's list. The dispatch methods choose face, edge or node
 * loading from the definition's layer type; for COLLECTION they pass the running feature count
 * through all three loaders. The query builders take table and column names from def, can wrap the
 * geometry in sdo_cs.transform to visSRID, and add an SDO_FILTER window from getFilter unless the
 * window is the full extent. processFaceQuery groups the face-ordered edge rows into one polygon
 * feature per face. visSRID, dbVersion and the view resolutions are read while queries are built,
 * so they need real values first.
 */
package oracle.sdovis.theme;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.DataException;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.Proj;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.util.TopThemeQueries;
import oracle.sdovis.util.Util;

public class TopologyThemeProducer implements ThemeDataProducer {

    private static Logger  log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /**
     * Theme that owns this producer; processFaceQuery reads the JDBC fetch size from it. def
     * supplies the topology name, column names, SRID, layer type and identifiable columns.
     */
    protected Theme 		owner;
	protected TopologyThemeDefinition	def;

	/**
	 * Target SRID written into every sdo_cs.transform call when transform is true.
	 */
	int visSRID = 0;
	/**
	 * Searched for version substrings in getFilter to decide whether a min_resolution parameter is
	 * added. It must be non-null whenever the theme's minimum feature size is above zero.
	 */
	String dbVersion = null;
	/**
	 * Divisors for the window width and height in getFilter. The resulting units-per-pixel value
	 * is scaled into min_resolution.
	 */
	double viewResX = Double.MIN_VALUE;
	double viewResY = Double.MIN_VALUE;

    /**
     * Per-node bookkeeping used while a face is assembled: the node id, the ids of the face's
     * edges that touch it, and an optional geometry.
     */
    private class TopoNode {
    	int nodeID = 0;
    	/**
    	 * Edge ids are stored as decimal strings, with initial room for three. A node reached by
    	 * both ends of a row's edge gets that id twice.
    	 */
    	Vector edgesID = new Vector(3);
    	JSDOGeometry geom = null;

    	public TopoNode(int nodeID) {
    		this.nodeID = nodeID;
    	}
    	public int getID() { return nodeID; }
    	public Vector getEdges() { return edgesID; }
    	public void addEdge(int edgeID) { edgesID.add(String.valueOf(edgeID)); }
    	public int getNumberOfEdges() { return edgesID.size(); }
    	public void setGeometry(JSDOGeometry geom) { this.geom = geom; }
    	public JSDOGeometry getGeometry() { return this.geom; }
    }

	/**
	 * Builds a two-branch UNION ALL face query. The first branch returns each face's edges where
	 * the face lies on the left, and the second returns those where it lies on the right. Both
	 * branches alias their next and previous edge ids as nextedge and prevedge, so all rows have
	 * the same nine columns.
	 */
	private String rewriteFaceQuery(boolean transform, double x0, double y0, double x1, double y1, boolean geodetic) {
		String geomCol = "geometry";
		String geomMBRCol = "mbr_geometry";
		String topoName = def.getTopologyName();
		// Drops edges whose next left edge is the edge itself unless the edge is a closed loop,
		// faces with ids of zero or below, and edges that have the same face on both sides.
		String query = "select "+geomCol+", edge_id, start_node_id, end_node_id, next_left_edge_id nextedge, prev_left_edge_id prevedge, left_face_id left_face, right_face_id right_face, face_id from "+topoName+"_edge$ inner join "+topoName+"_face$ on left_face_id = face_id where (abs(next_left_edge_id) != edge_id or start_node_id = end_node_id) and face_id > 0 and (left_face_id != right_face_id) ";
		String query2 = "select "+geomCol+", edge_id,start_node_id,end_node_id, next_right_edge_id nextedge, prev_right_edge_id prevedge, left_face_id left_face, right_face_id right_face, face_id from "+topoName+"_edge$ inner join "+topoName+"_face$ on right_face_id = face_id where (abs(next_right_edge_id) != edge_id or start_node_id = end_node_id) and face_id > 0 and (left_face_id != right_face_id) ";
		if (transform) {
			String transStr = "sdo_cs.transform("+geomCol+","+visSRID+") "+geomCol+"";
			// replaceFirst replaces only the first "geometry", which is the select-list column.
			// The alias keeps the column name, so readers still find the geometry as column 1.
			query = query.replaceFirst(geomCol, transStr);
			query2 = query2.replaceFirst(geomCol, transStr);
		}
		// add sdo_filter function
		if (isFullExtent(def.getASIS(), x0, y0, x1, y1)) {
			// With no window filter the ORDER BY follows the second branch and sorts the whole
			// union by face_id.
			query += " union all " + query2 + " order by face_id";
		} else {
			String filter = getFilter( geomMBRCol, def.getSrid(), x0, y0, x1, y1, def.is9i(), geodetic);
			// Each UNION ALL branch has its own WHERE clause, so the same filter on mbr_geometry
			// is appended to both before the final ORDER BY.
			query += " AND " + filter + " union all " + query2 + " AND " + filter + " order by face_id";
		}
		return query;
	}

    /**
     * Builds the same nine-column face union as rewriteFaceQuery, with the optimizer hints ordered
     * and use_nl on the face and edge tables. The face-edge join is written in the WHERE clause.
     */
    private String rewriteFaceQueryV2(boolean transform, double x0, double y0, double x1, double y1, boolean geodetic) {
        String geomCol = "geometry";
        String geomMBRCol = "mbr_geometry";
        String topoName = def.getTopologyName();

        // A null filter means the window is the full extent, and no spatial predicate is appended
        // to either branch.
        String filter = null;
        if (!isFullExtent(def.getASIS(), x0, y0, x1, y1))
            filter = getFilter( geomMBRCol, def.getSrid(), x0, y0, x1, y1, def.is9i(), geodetic);

        if ( transform ) {
            String transStr = "sdo_cs.transform("+geomCol+","+visSRID+") "+geomCol+"";
            // The transform expression keeps the alias "geometry", so column 1 keeps its name. The
            // filter was already built against mbr_geometry and is not affected.
            geomCol = transStr;
        }

        String query_outer =
            "select /*+ ordered \n" +
            "        use_nl ("+topoName+"_face$,"+topoName+"_edge$)*/\n" +
            "   "+geomCol+",\n"+
            "   edge_id, start_node_id, end_node_id,\n"+
            "   next_left_edge_id nextedge, prev_left_edge_id prevedge,\n"+
            "   left_face_id left_face, right_face_id right_face, face_id\n"+
            "from "+topoName+"_face$,"+topoName+"_edge$\n" +
            "where\n"+
            "   left_face_id = face_id\n" +
            "   and (abs(next_left_edge_id) != edge_id or start_node_id = end_node_id)\n" +
            "   and face_id > 0\n" +
            "   and (left_face_id != right_face_id)\n" ;


        // The filter is appended inside the outer branch, before "union all", so it limits only
        // the left-side rows. The inner branch gets its own copy below.
        if (filter != null)
            query_outer += "   and " + filter + "\n";

        String query_inner =
            "select /*+ ordered \n" +
            "        use_nl ("+topoName+"_face$,"+topoName+"_edge$)*/\n" +
            "   "+geomCol+",\n" +
            "   edge_id, start_node_id, end_node_id,\n" +
            "   next_right_edge_id nextedge, prev_right_edge_id prevedge,\n" +
            "   left_face_id left_face, right_face_id right_face, face_id\n" +
            "from "+topoName+"_face$,"+topoName+"_edge$\n" +
            "where\n" +
            "    right_face_id = face_id\n" +
            "    and (abs(next_right_edge_id) != edge_id or start_node_id = end_node_id)\n" +
            "    and face_id > 0\n" +
            "    and (left_face_id != right_face_id)\n" ;

        if (filter != null)
            query_inner += "   and " + filter + "\n";

        // ORDER BY face_id sorts the combined union, and processFaceQuery depends on it. That loop
        // only detects a finished face when face_id changes between consecutive rows.
        String query =
            query_outer +
            "union all\n" +
            query_inner +
            "order by face_id";
            
        return query;
    }

	/**
	 * Returns null when the definition has no edge geometry column. Otherwise it selects the
	 * geometry and edge_id from the topology's _edge$ table.
	 */
	private String rewriteEdgeQuery(boolean transform, double x0, double y0, double x1, double y1, boolean geodetic) {
		String edgeGeomCol = def.getEdgeGeometryColumn();

		String topoName = def.getTopologyName();

		if ( edgeGeomCol == null ) {
			return null;
		} 

		String query = "select "+edgeGeomCol+", edge_id from "+topoName+"_edge$";
		if ( transform ) {
			// Only the select-list column is transformed, with an alias that keeps its name.
			query = query.replaceFirst(edgeGeomCol, "sdo_cs.transform("+edgeGeomCol+","+visSRID+") "+edgeGeomCol+"");
		}

		// add sdo_filter function
		if (!isFullExtent(def.getASIS(), x0, y0, x1, y1)) {
			String filter;
			filter = getFilter(edgeGeomCol, def.getSrid(), x0, y0, x1, y1, def.is9i(), geodetic);
			// The WHERE filter tests the stored column in the data SRID (def.getSrid()), not the
			// transformed value.
			query += " WHERE " + filter;
		}
		
		return query;
	}

    /**
     * Node counterpart of rewriteEdgeQuery: reads _node$ geometry and node_id, and returns null
     * when there is no node geometry column.
     */
    private String rewriteNodeQuery(boolean transform, double x0, double y0, double x1, double y1, boolean geodetic) {
        String nodeGeomCol = def.getNodeGeometryColumn();

        String topoName = def.getTopologyName();

        if (nodeGeomCol == null) {
            return null;
        } 

        String query = "select "+nodeGeomCol+", node_id from "+topoName+"_node$";
        if ( transform ) {
            query = query.replaceFirst(nodeGeomCol, "sdo_cs.transform("+nodeGeomCol+","+visSRID+") "+nodeGeomCol+"");
        }

        // add sdo_filter function
        if (!isFullExtent(def.getASIS(), x0, y0, x1, y1)) {
            String filter;
            filter = getFilter(nodeGeomCol, def.getSrid(), x0, y0, x1, y1, def.is9i(), geodetic);
            query += " WHERE " + filter;
        }
        
        return query;
    }

	/**
	 * Returns an SDO_FILTER predicate for the rectangle (x0,y0)-(x1,y1). The rectangle is written
	 * as an optimized polygon, with element info 1,1003,3 and only the lower-left and upper-right
	 * corners. A min_resolution parameter is added when a minimum feature size is configured and
	 * the database version qualifies.
	 */
	final String getFilter(String geomCol, int srid, double x0, double y0, double x1, double y1, boolean is9i, boolean geodetic) {
		StringBuffer test = new StringBuffer(256);

    	String minRes = "";
		if (getTheme().getDecorator().getMinimumFeatureSizePx() > 0) {
			// Each version substring must contain its leading space and be found after index 0.
			// For example, " 10.2" inside a banner qualifies, and so does any version that
			// Util.is11gOrAfter accepts.
			if (dbVersion.indexOf(" 10.2") > 0 || dbVersion.indexOf(" 10.1.0.3") > 0 || dbVersion.indexOf(" 10.1.0.4") > 0 || Util.is11gOrAfter(dbVersion)) {
    		// min_resolution is given in map units (meters for geodetic data)
        	double resolution = Math.min( ( x1 - x0 ) / viewResX, ( y1 - y0 ) / viewResY );
    		// Example: width 1000 / viewResX 500 = 2 and height 800 / viewResY 500 = 1.6. The
    		// smaller value, 1.6, times a minimum size of 3 px gives 4.8 map units.
    		resolution *= getTheme().getDecorator().getMinimumFeatureSizePx();
        	// For geodetic data, degrees are turned into meters at π·6378137/180 ≈ 111319.49 m per
        	// degree, so 4.8 becomes about 534333.6.
        	if (geodetic)
        		resolution *= ( Math.PI * 6378137 / 180 );
    		// minRes begins with a comma, so it becomes an optional third SDO_FILTER argument. It
    		// stays empty when the conditions above are not met.
    		minRes = ",'min_resolution="+resolution+"'";
			}
    	}

		def.getTopoGeometryColumn();

		// Geodetic data on 9i: the window is built with SRID 0 and passed through
		// SDO_CS.VIEWPORT_TRANSFORM with the data SRID, and no NULL branch is used. This branch
		// returns early.
		if (is9i && geodetic) {
			// geodetic data on 9i: filter with a viewport transform of the window
			test.append("SDO_FILTER(" + geomCol + ", ");
			test.append("MDSYS.SDO_CS.VIEWPORT_TRANSFORM(");
			
			test.append("MDSYS.SDO_GEOMETRY( 2003, 0, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), " +
			            "MDSYS.SDO_ORDINATE_ARRAY("+x0+","+y0+","+x1+","+y1+"))"+
					", "+srid+" ) "+minRes+") = 'TRUE'");
	
			return test.toString();
		}

		test.append("SDO_FILTER("+ geomCol +", MDSYS.SDO_GEOMETRY(2003, ");

		// An SRID of 0 is written as SQL NULL, giving a window with no coordinate system.
		if (srid == 0) {
			test.append("NULL");
		} else {
			test.append(srid);
		}
		// Example result: SDO_FILTER(geometry, MDSYS.SDO_GEOMETRY(2003, 8307, NULL,
		// MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(0.0,0.0,10.0,10.0)) ) =
		// 'TRUE'.
		test.append(", NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), " +
 		            "MDSYS.SDO_ORDINATE_ARRAY("+x0+","+ y0 + "," + x1 + "," + y1 + ")) "+minRes+") = 'TRUE'");
		return test.toString();
	}

    /**
     * Turns the current row's columns after initRow, skipping geomCol, into named Field objects
     * that carry their SQL type. Example: cols=5, initRow=2, geomCol=1 gives columns 3, 4 and 5.
     */
    private Vector getAttributes( ResultSetMetaData rsmd,
                                  ResultSet rs, 
                                  int initRow,
                                  int geomCol, int cols ) throws SQLException, IOException {
        // numAttrs only sets the Vector's initial capacity and does not limit the loop.
        int numAttrs = 0;
        if ( geomCol <= 0 )
            numAttrs = cols - 1;
        else
            numAttrs =  cols - 2;

        Vector attrs = new Vector(numAttrs);

        int attrIndex = 0;
        for (int i = 1; i <cols +1 ; i++) {
            // initRow is the column index where Attribute starts, & geomCol is the index of a geometry column in the result record
            // columns with an index smaller or equal to initRow should not be considered as attribute - only geomCol must be considered.
            if (i > initRow && i!= geomCol) {
                Object out= null;
                String attrName= rsmd.getColumnName(i);
                int colType = rsmd.getColumnType(i);
                // Util.getFieldFromResultSet reads column i according to its JDBC type. The name
                // and type are then stamped on the field so they can be matched by name later.
                Field field = Util.getFieldFromResultSet(colType, rs, i);
                field.setName(attrName);
                field.setSqlType(colType);
                attrs.add(field);

            }
        }
        return attrs;
    }

    /**
     * Splits attrs between the feature's identifiable and renderable attributes. With no
     * identifiable columns configured, everything is renderable. Otherwise each configured name
     * takes the first attribute whose name matches it, ignoring case.
     */
    private void fillAttributes(StyledFeature sf, Vector attrs ) throws SQLException {
        Field[] selAttrs = def.getIdentifiableColumns();
        if (selAttrs == null) {
            // all attribuetes are renderable
            sf.setRenderableAttributes((Field[]) attrs.toArray(new Field[attrs.size()]));
        } else {
            // shrink size of identifiable attributes
            Field[] su1 = new Field[selAttrs.length];

            // loop over colNames of identifieble attributes
            for (int b = 0; b < selAttrs.length; ++b) {
                String slAt = selAttrs[b].getName();

                // loop over real list of attributes
                for (int c = 0; c < attrs.size(); ++c) {
                    Field aField = (Field) attrs.get(c);
                    String attrName = aField.getName();

                    if (slAt.equalsIgnoreCase(attrName)) {
                        su1[b] = aField;
                        // Removing the match means it cannot also be renderable, and a duplicate
                        // configured name cannot take it again. The break keeps the removal from
                        // shifting the loop index. attrs is changed in place.
                        attrs.remove(c);
                        break;
                    }
                }
            }
            // Slots whose name matched no attribute stay null, so su1 always has selAttrs.length
            // entries.
            sf.setIdentifiableAttributes(su1);
            // Renderable attributes are set only when something is left over. If everything
            // matched, the feature's renderable attributes are not touched.
            if (attrs.size() >0) {
                sf.setRenderableAttributes((Field[]) attrs.toArray(new Field[attrs.size()]));
            }
        }
    }

    /**
     * Reads every column after attribStart into Fields, then splits them into identifiable and
     * renderable attributes exactly as fillAttributes does. Example: attribStart=2 and cols=4 read
     * columns 3 and 4.
     */
    private void loadAttributeData ( ResultSet rs, StyledFeature sf, int cols, ResultSetMetaData rsmd, int attribStart) throws SQLException, IOException {
        Vector attrs = new Vector(cols-attribStart);
        for (int i = attribStart+1; i < cols + 1; i++) {
            Object out= null;
            String attrName= rsmd.getColumnName(i);
            int colType = rsmd.getColumnType(i);
            Field field = Util.getFieldFromResultSet(colType, rs, i);
            field.setName(attrName);
            field.setSqlType(colType);
            attrs.add(field);
        }

        Field[] selAttrs = def.getIdentifiableColumns();
        if (selAttrs == null) {
            // all attribuetes are renderable
            sf.setRenderableAttributes((Field[]) attrs.toArray(new Field[attrs.size()]));
        } else {
            // shrink size of identifiable attributes
            Field[] su1 = new Field[selAttrs.length];

            // loop over colNames of identifieble attributes
            for (int b = 0; b < selAttrs.length; ++b) {
                String slAt = selAttrs[b].getName();

                // loop over real list of attributes
                for (int c = 0; c < attrs.size(); ++c) {
                    Field aField = (Field) attrs.get(c);
                    String attrName = aField.getName();

                    if (slAt.equalsIgnoreCase(attrName)) {
                        su1[b] = aField;
                        attrs.remove(c);
                        break;
                    }
                }
            }
            sf.setIdentifiableAttributes(su1);
            if (attrs.size() >0)
                sf.setRenderableAttributes((Field[]) attrs.toArray(new Field[attrs.size()]));
        }
    }

    /**
     * Produce SDO geometry from JDBC Query.
     *
     * @param conn Connection
     * @param transform Transform flag
     * @param x0 x coord of lower left vertex of extent in data SRID.
     * @param y0 y coord of lower left vertex of extent.
     * @param x1 x coord of upper right vertex of extent.
     * @param y1 y coord of upper right vertex of extent.
     * @param loadAgainst List receiving the loaded features
     * @param proj Projection to use for new StyledFeatures
     * @param geodetic Geodetic flag
     * @param featCount Starting Feature count
     * @param vp VisContext
     *
     * @returns The number of loaded features
     *
     * @throws DataException
     */
    private int processJDBCQuery( Connection conn, boolean transform, double x0, double y0, double x1, double y1,  ArrayList loadAgainst, Proj proj, boolean geodetic, int featCount, VisContext vp) throws DataException
	{
		// Starting from featCount means an unsupported layer type returns the caller's count
		// unchanged.
		int nFeatures = featCount;

		// The layer type comparison is exact and case-sensitive, so "polygon" falls through to the
		// warning.
		if (def.getTopoLayerType().equals("POLYGON")) {
			nFeatures = processTopologyFaceQueryV2(conn, transform, x0, y0, x1, y1, loadAgainst, proj, geodetic, featCount, vp);
		} else if (def.getTopoLayerType().equals("LINE")) {
			nFeatures = processTopologyEdgeQueryV2(conn, transform, x0, y0, x1, y1, loadAgainst, proj, geodetic, featCount, vp);
		} else if (def.getTopoLayerType().equals("POINT")) {
			nFeatures = processTopologyNodeQueryV2(conn, transform, x0, y0, x1, y1, loadAgainst, proj, geodetic, featCount, vp);
		} else if (def.getTopoLayerType().equals("COLLECTION")) {
			nFeatures = processTopologyFaceQueryV2(conn, transform, x0, y0, x1, y1, loadAgainst, proj, geodetic, featCount, vp);
			// COLLECTION chains the loaders: each one starts counting where the previous one
			// stopped, so the result is the total for faces, edges and nodes.
			nFeatures = processTopologyEdgeQueryV2(conn, transform, x0, y0, x1, y1, loadAgainst, proj, geodetic, nFeatures, vp);
			nFeatures = processTopologyNodeQueryV2(conn, transform, x0, y0, x1, y1, loadAgainst, proj, geodetic, nFeatures, vp);
		} else {
			log.warning("Topology type " + def.getTopoLayerType() + " is not supported.");
		}

		return nFeatures;
	}

	/**
	 * @param x0 minX
	 * @param y0 minY
	 * @param x1 maxX
	 * @param y1 maxY
	 * @throws DataException
	 * @return nFeatures The Number of processed features
	 */
	public int processPredefinedQuery( Connection conn, boolean transform, double x0, double y0, double x1, double y1,  ArrayList loadAgainst, Proj proj, boolean geodetic, int featCount, VisContext vp) throws DataException
	{
		// Same dispatch as processJDBCQuery, but it calls the predefined-query loaders. Each
		// returns the running count of features added to loadAgainst.
		int nFeatures = featCount;

		if (def.getTopoLayerType().equals("POLYGON")) {
			nFeatures = processPredefinedTopologyFaceQueryV2(conn, transform, x0, y0, x1, y1, loadAgainst, proj, geodetic, featCount, vp);
		} else if (def.getTopoLayerType().equals("LINE")) {
			nFeatures = processPredefinedTopologyEdgeQueryV2(conn, transform, x0, y0, x1, y1, loadAgainst, proj, geodetic, featCount, vp);
		} else if (def.getTopoLayerType().equals("POINT")) {
			nFeatures = processPredefinedTopologyNodeQueryV2(conn, transform, x0, y0, x1, y1, loadAgainst, proj, geodetic, featCount, vp);
		} else if (def.getTopoLayerType().equals("COLLECTION")) {
			// The running count is handed from the face loader to the edge loader and then to the
			// node loader.
			nFeatures = processPredefinedTopologyFaceQueryV2(conn, transform, x0, y0, x1, y1, loadAgainst, proj, geodetic, featCount, vp);
			nFeatures = processPredefinedTopologyEdgeQueryV2(conn, transform, x0, y0, x1, y1, loadAgainst, proj, geodetic, nFeatures, vp);
			nFeatures = processPredefinedTopologyNodeQueryV2(conn, transform, x0, y0, x1, y1, loadAgainst, proj, geodetic, nFeatures, vp);
		} else {
			log.warning("Topology type " + def.getTopoLayerType() + " is not supported.");
		}

		return nFeatures;
	}

	/**
	 * Runs the face union and rebuilds one polygon feature per face. Rows arrive sorted by
	 * face_id. Each face's edges and nodes are collected until the id changes; the collected face
	 * is then built, added and the collections reset. The last face is built after the loop.
	 * Returns featCount plus the number of features added.
	 */
	private int processFaceQuery(Connection conn, boolean transform, double x0, double y0, double x1, double y1, ArrayList loadAgainst, Proj proj, boolean geodetic, int featCount, VisContext vp) throws DataException 
	{
		int nTotal = featCount;
		long startTime = 0;
		long endTime = 0;

		JSDOGeometry geometry = null;
		StyledFeature geom = null;

		ResultSet rs = null;
		PreparedStatement stmt = null;

		//rewrite query for faces
		String query = rewriteFaceQueryV2(transform, x0, y0, x1, y1, geodetic);
		log.finest("Face query [" + def.name + "]:\n" + query);

		try {
			stmt = conn.prepareStatement(query);
			// The fetch size comes from the owning theme.
			int fetchSize = owner.getFetchSize();
			stmt.setFetchSize(fetchSize);
			log.finer("Fetch size: " + stmt.getFetchSize());

			startTime = System.currentTimeMillis();
			rs = stmt.executeQuery();
			endTime = System.currentTimeMillis();
			log.info("Face query executed [" + def.name + "]: " + (endTime - startTime) + " ms");

			// 0 marks "no face yet". This is safe as a sentinel because the query returns only
			// face_id > 0.
			int cfaceid = 0;
			int faceid;
			Vector faceEdges = new Vector(10);

			int edgeid, startNodeid, endNodeid, nextleftEdgeid, prevleftEdgeid, leftFaceid, rightFacid;
			// Collections for the current face. They are keyed by the edge or node id as a string
			// and cleared after each face is built.
			Hashtable edges = new Hashtable();
			Hashtable nextLefts = new Hashtable();
			Hashtable nodes = new Hashtable();

			while (rs.next()) {
				// calculate the face id
				faceid = rs.getInt(9);
				// a new face id starts: build the feature of the previous face
				if (faceid != cfaceid && cfaceid != 0) {
					//using nextleft edges to generate faces
					generateFacePolygonsFromEdges(cfaceid, faceEdges, edges, nodes, nextLefts);
					// The builder receives faceEdges filled by generateFacePolygonsFromEdges. A
					// null result adds nothing and does not advance the count.
					geom = createStyledFeatureFromFace(faceEdges, cfaceid); 
					if (geom != null){
						geom.setID(String.valueOf(cfaceid));
						loadAgainst.add(geom);
						nTotal++;					
						// Every 20th feature added, the loading thread yields to other threads.
						if (nTotal%20 == 0) {
							Thread.currentThread().yield();
						}
					}	
					// All four collections are reset so the next face starts empty. This happens
					// even when no feature was built.
					faceEdges.clear();	
					nextLefts.clear();
					nodes.clear();
					edges.clear();		
				}
				// A row whose geometry cannot be loaded is skipped and adds no edge to the face.
				geometry = loadGeometry(rs, proj, true, vp, false);
				if (geometry == null)
					continue;
				// Columns 2 to 9 follow the select order: edge, start and end nodes, nextedge,
				// prevedge, left face, right face and face_id.
				edgeid = rs.getInt(2);
				startNodeid = rs.getInt(3);
				endNodeid = rs.getInt(4);
				// Column 5 holds next_left_edge_id for left-side rows and next_right_edge_id for
				// right-side rows. Column 6 holds the matching previous edge.
				nextleftEdgeid = rs.getInt(5);
				prevleftEdgeid = rs.getInt(6);
				leftFaceid = rs.getInt(7);
				rightFacid = rs.getInt(8);
				
				// A closed edge whose next or previous edge is itself, or whose next and previous
				// edges are the same, bounds a ring on its own. Its ordinates become a polygon
				// directly, without going through the edge maps.
				if ((startNodeid == endNodeid) && ((edgeid == Math.abs(nextleftEdgeid)) || (edgeid == Math.abs(prevleftEdgeid)) || (Math.abs(nextleftEdgeid) == Math.abs(prevleftEdgeid))) ){
					// use whole loop to generate face polygon
					faceEdges.add(JSDOGeometry.recast(JSDOGeometry.createLinearPolygon(geometry.getOrdinatesArray(), 2, def.getSrid())));
				} else {
					// Other edges are recorded for later chaining: the next edge id by edge id,
					// the edge itself, and the edge added to the edge lists of both its nodes.
					nextLefts.put(String.valueOf(edgeid),new Integer(nextleftEdgeid));
					TopoEdge curE = new TopoEdge(edgeid, faceid);
					curE.setNodes(startNodeid, endNodeid);
					curE.setFaces(leftFaceid, rightFacid);
					curE.setGeometry(geometry);
					edges.put(String.valueOf(edgeid), curE);
					// update node
					TopoNode endNode = (TopoNode) nodes.get(String.valueOf(startNodeid));
					if (endNode == null){
						endNode = new TopoNode(startNodeid);
						nodes.put(String.valueOf(startNodeid), endNode);
					}
					endNode.addEdge(edgeid);

					endNode = (TopoNode) nodes.get(String.valueOf(endNodeid));
					if (endNode == null){
						endNode = new TopoNode(endNodeid);
						nodes.put(String.valueOf(endNodeid), endNode);
					}
					endNode.addEdge(edgeid);
				}
				// Skipped rows never reach this line, so cfaceid changes only after a usable row.
				cfaceid = faceid;
			}
			// construct the last face
			generateFacePolygonsFromEdges(cfaceid, faceEdges, edges, nodes, nextLefts);
			// The final face is flushed after the loop. With no rows at all it is called with
			// cfaceid 0 and empty collections.
			geom = createStyledFeatureFromFace(faceEdges, cfaceid); 
			if (geom != null){
				geom.setID(String.valueOf(cfaceid));
				loadAgainst.add(geom);
				nTotal++;					
				if (nTotal%20 == 0) {
					Thread.currentThread().yield();
				}
			}	
		} catch (Exception e) {
			// Any failure is logged and rethrown as a DataException, after the finally block
			// closes the result set and statement.
			log.warning(e.getMessage());
			throw new DataException(e);
		} 
		finally {
			// The result set and statement are closed in separate try blocks, so a failure closing
			// one does not stop the other from closing.
			try {
				if(rs != null)
					rs.close();
			} catch (Exception e) { log.warning(e.getMessage()); }

			try {
				if(stmt != null)
					stmt.close();
			} catch (Exception e) { log.warning(e.getMessage()); }
		}

		// The load time runs from the end of executeQuery to after cleanup. It covers fetching
		// rows and assembling the faces.
		long loadEndTime = System.currentTimeMillis();
		log.info("[ " +  def.name + " ] sql exec time: " + (endTime - startTime) + "ms, loading time for " + (nTotal - featCount) + " features: " + (loadEndTime - endTime) + "ms.");
		// Records the total query-plus-load time, the theme, its data source, the SQL text and the
		// loaded count with TopThemeQueries.
		TopThemeQueries.add(loadEndTime - startTime, getTheme().getName(), getTheme().getDataSourceName(), query, "features loaded = " + (nTotal - featCount));

		return nTotal;
	}

}
