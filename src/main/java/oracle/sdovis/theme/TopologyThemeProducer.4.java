/*
 * Turns rows from topology queries into styled map features for a theme. Each process method
 * builds its SQL with a rewrite helper and runs it with the owning theme's fetch size. It converts
 * each row's geometry with loadGeometry and appends features to the caller's list, returning the
 * running count so several calls can fill one list. Edge and node queries give one feature per
 * row. The two face queries group consecutive rows by face and feature id, assemble face polygons
 * from boundary edges, and emit them through createStyledFeatures. Every method closes its result
 * set and statement, then records timing in TopThemeQueries.
 */
package oracle.sdovis.theme;

import java.awt.geom.Point2D;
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
import oracle.sdovis.util.Util;

/**
 * Serves theme data through the ThemeDataProducer contract. The owner and def fields must be set
 * before any process method runs, because every method reads styles, names and the SRID from def
 * and the fetch size from owner.
 */
public class TopologyThemeProducer implements ThemeDataProducer
{
    /**
     * One logger shared by all instances: query text is logged at finest, timings at info, and
     * failures at warning before they are rethrown.
     */
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /**
     * Theme whose fetch size is applied to every statement prepared here.
     */
    protected Theme          owner;
    /**
     * Supplies style names, data source, SRID, column names and index table name; the methods here
     * only read it.
     */
    protected TopologyThemeDefinition def;

    /**
     * Loads edges as line features, plus one oriented marker per edge when an edge marker style is
     * set. fcount is the number of entries already in features. The result is fcount plus
     * everything this call appended, markers included: with fcount 40 and 25 edges that each get a
     * marker, it returns 90.
     */
    private int processEdgeQuery(Connection conn,
        boolean clipin, double minX, double minY, double maxX, double maxY,
        ArrayList features, Proj holderProj, boolean attrsInline, int fcount, 
        VisContext vctx) throws DataException
    {
        int j = fcount;
        long t1 = 0, t2 = 0, t3 = 0, t4 = 0;

        ResultSet rs = null;
        PreparedStatement stmt = null;
        // No parameters are bound after preparing, so the returned text must be the complete
        // query, window and clip flag included.
        String query = rewriteEdgeQuery(clipin, minX, minY, maxX, maxY, attrsInline);

        log.finest("Edge query ["+def.name+"]:\n" + query);

        try {
            stmt = conn.prepareStatement(query);
            stmt.setFetchSize(owner.getFetchSize());
            log.finer("Fetch size: " + stmt.getFetchSize());
            // t1 and t2 bracket only execution; loading time is measured later, from t2 to t3.
            t1 = System.currentTimeMillis();
            rs = stmt.executeQuery();
            t2 = System.currentTimeMillis();

            log.info("Edge query executed [" + def.name + "]: "+(t2 - t1) + " ms");
            
            while (rs.next()) {
                JSDOGeometry geom;

                // A row whose geometry loads as null is skipped entirely, so neither an edge
                // feature nor a marker is made for it.
                geom = loadGeometry(rs, holderProj, true, vctx, false);            
                if (geom == null) 
                    continue;

                // Column 2 holds the edge id, used as the feature id and, when labelling is on, as
                // the label text.
                int edgeId = rs.getInt(2);

                // create edge ID and styled geometry
                StyledFeature  sf;
                sf = getNewStyledFeatureInstance();
                sf.setID(String.valueOf(edgeId));
                sf.setGeometry(geom);
                sf.setFeatureStyleName(def.getEdgeStyle());
                sf.setDataSource(def.getDataSourceName());

                if (def.getEdgeLabelStyle() != null) {
                    sf.setLabel(String.valueOf(edgeId));
                    sf.setLabelStyleName(def.getEdgeLabelStyle());
                }
            
                features.add(sf);
                j++;
                // Yields every twentieth entry. Because j starts at fcount, the first yield can
                // come sooner: with fcount 15 it comes after 5 features from this query.
                if (j % 20 == 0) {
                    Thread.currentThread().yield();
                }
            
                if (def.getEdgeMarkerStyle() != null) {
                    double[] nodePt;
                    double[] midPoint;
                    
                    // create a marker at the middle of the edge, oriented along it
                    
                    double[] coords = geom.getOrdinatesArray();
                    // Takes the point at fraction 0.5 of the ordinates. When it is null, no marker
                    // is made, but the edge feature already added stays.
                    Point2D pt = Util.getLinePoint(coords, 0.5);
                    if (pt != null) {
                        nodePt = new double[2];
                        nodePt[0] = pt.getX();
                        nodePt[1] = pt.getY();
                        // The segment at the same fraction gives the direction. Indices 0-1 are
                        // read as its start and 2-3 as its end, so a segment from (2,3) to (5,7)
                        // gives dx 3 and dy 4.
                        midPoint = Util.getLineSegment(coords, 0.5);
                        double angle = 0.0f, length = 0.0f;
                        double dx = (midPoint[2] - midPoint[0]);
                        double dy = (midPoint[3] - midPoint[1]);
                        
                        // The marker is a 2D point in the definition's SRID at the computed
                        // coordinates.
                        JSDOGeometry markerGeom = 
                            JSDOGeometry.recast(JSDOGeometry.createPoint(nodePt, 2, def.getSrid()));
                        
                        StyledFeature markerFeature = getNewStyledFeatureInstance();
                        markerFeature.setGeometry(markerGeom);
                        markerFeature.setDataSource(def.getDataSourceName());
                        markerFeature.setFeatureStyleName(def.getEdgeMarkerStyle());
                        markerFeature.setMarkerStyleSize(def.getEdgeMarkerSize());
                        // Orientation is passed as a direction vector built from dx and dy, with
                        // zero as the third component.
                        markerFeature.setMarkerStyleOrientation(dx, dy, 0.0);
                        
                        // Each marker is appended right after its edge, so the list keeps the
                        // edge-then-marker order.
                        features.add(markerFeature);
                        
                        // Markers count toward j and toward the yield interval exactly like edges.
                        j++;
                        if (j % 20 == 0) {
                            Thread.currentThread().yield();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, from SQL or from geometry handling, is logged and rethrown as
            // DataException, so the statistics after the finally block are skipped.
            log.warning(e.getMessage());
            throw new DataException(e);
        } finally {
            // Result set and statement are closed in separate try blocks. A failure closing one is
            // only logged, so it neither stops the other from closing nor replaces an exception
            // already in flight.
            try {
                if (rs != null)
                    rs.close();
            } catch (Exception e) {
                log.warning(e.getMessage());
            }
            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
                log.warning(e.getMessage());
            }
        }
        
        // t3 is taken after closing, so the logged loading time includes close time.
        // TopThemeQueries receives the whole span from the start of execution, with the query text
        // and this call's feature count.
        t3 = System.currentTimeMillis();
        log.info("[ " + def.name + " ] sql exec time: "+(t2 - t1) + "ms, loading time for " + (j-fcount)+" features: " + (t3 - t2) + "ms.");
        TopThemeQueries.add(t3 - t1, getTheme().getName(), getTheme().getDataSourceName(), query, "features loaded = "+(j-fcount));

        return j;
    }

    /**
     * Loads nodes as point features, one per row, with no markers. It otherwise follows the same
     * flow, timing and count contract as the edge query.
     */
    private int processNodeQuery(Connection conn,
        boolean clipin, double minX, double minY, double maxX, double maxY,
        ArrayList features, Proj holderProj, boolean attrsInline, int fcount, 
        VisContext vctx) throws DataException
    {
        int j = fcount;
        long t1 = 0, t2 = 0, t3 = 0, t4 = 0;

        ResultSet rs = null;
        PreparedStatement stmt = null;
        String query = rewriteNodeQuery(clipin, minX, minY, maxX, maxY, attrsInline);

        log.finest("Node query [" + def.name + "]:\n" + query);

        try {
            stmt = conn.prepareStatement(query);
            stmt.setFetchSize(owner.getFetchSize());
            log.finer("Fetch size: " + stmt.getFetchSize());
            t1 = System.currentTimeMillis();
            rs = stmt.executeQuery();
            t2 = System.currentTimeMillis();

            log.info("Face query executed [" + def.name + "]: "+(t2 - t1) + " ms");
            
            while (rs.next()) {
                JSDOGeometry geom;

                // Unlike the edge and face queries, this call passes false as the third argument
                // to loadGeometry.
                geom = loadGeometry(rs, holderProj, false, vctx, false);            
                if (geom == null) 
                    continue;

                // Column 2 holds the node id, used as the feature id and, when a node label style
                // is set, as the label text.
                int nodeId = rs.getInt(2);
                
                // create node ID and styled geometry
                StyledFeature  sf;
                sf = getNewStyledFeatureInstance();
                sf.setID(String.valueOf(nodeId));
                sf.setGeometry(geom);
                sf.setFeatureStyleName(def.getNodeStyle());
                sf.setDataSource(def.getDataSourceName());

                if (def.getNodeLabelStyle() != null) {
                    sf.setLabel(String.valueOf(nodeId));
                    sf.setLabelStyleName(def.getNodeLabelStyle());
                }
            
                features.add(sf);
                j++;
                // Same yield rule as for edges: every twentieth entry counted from the starting
                // fcount.
                if (j % 20 == 0) {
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
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
                log.warning(e.getMessage());
            }
        }
        
        // Loading time covers reading rows and closing. Only successful runs reach this point and
        // are recorded.
        t3 = System.currentTimeMillis();
        log.info("[ " + def.name + " ] sql exec time: "+(t2 - t1) + "ms, loading time for " + (j-fcount)+" features: " + (t3 - t2) + "ms.");
        TopThemeQueries.add(t3 - t1, getTheme().getName(), getTheme().getDataSourceName(), query, "features loaded = "+(j-fcount));

        return j;
    }

    /**
     * Rebuilds face polygons from their boundary edges and emits styled features once per topology
     * feature. Rows must arrive grouped by feature id (column 12) and, within a feature, by face
     * id (column 11). Grouping only checks whether an id differs from the previous row, so a group
     * split across the result set would be emitted twice.
     */
    private int processTopologyFaceQuery(Connection conn,
        boolean clipin, double minX, double minY, double maxX, double maxY,
        ArrayList features, Proj holderProj, boolean attrsInline, int fcount, 
        VisContext vctx) throws DataException
    {
        int j = fcount;
        long t1 = 0, t2 = 0, t3 = 0, t4 = 0;

        // The topo view column replaces the topo geometry column only when both the view and its
        // column are set.
        String topoColumn = def.getTopoGeometryColumn();
        if (def.getTopoView() != null && def.getTopoViewColumn() != null)
            topoColumn = def.getTopoViewColumn();

        String labelColumn = def.getLabelColumn();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String query = rewriteTopologyFaceQuery(clipin, minX, minY, maxX, maxY, attrsInline);

        // With no query, the method returns the count unchanged and opens no statement.
        if (query == null) {
            log.warning("Topology face query is null.");
            return j;
        }

        log.finest("Topology Face query [" + def.name + "]:\n" + query);

        try {
            stmt = conn.prepareStatement(query);
            stmt.setFetchSize(owner.getFetchSize());
            log.finer("Fetch size: " + stmt.getFetchSize());
            t1 = System.currentTimeMillis();
            rs = stmt.executeQuery();
            t2 = System.currentTimeMillis();

            log.finer("Topology Face query executed.");

            // find total number of columns in the table and index of label and geometry column
            int columnCount = 0;
            ResultSetMetaData rsMetadata;
            int topoGeomIdx = 0;
            int labelColIdx = 0;
            boolean attrs_inline = false;

            rsMetadata = rs.getMetaData();
            columnCount = rsMetadata.getColumnCount();
            // checking Identifiable columns
            int[] indx = null;
            Field[] identifiable = def.getIdentifiableColumns();
            if (identifiable != null) {
                indx = new int[identifiable.length];
            }
            int idx = 0;
            int k = 0;
            // One pass over all columns records, by case-insensitive name, the 1-based positions
            // of the identifiable, topo geometry and label columns. If a name appears in more than
            // one column, the last matching column wins.
            while (k < columnCount) {
                // search identifiable, topo geometry and label columns
                if (identifiable != null) {
                    for (int m = 0; m < identifiable.length; m++) {
                        if (rsMetadata.getColumnName(k + 1).equalsIgnoreCase(
                            identifiable[m].getName())) {
                            indx[m] = k + 1;
                            break;
                        }
                    }
                }
                // An empty topo column name, or the literal string "null", counts as absent, so
                // topoGeomIdx stays 0.
                if (topoColumn != null && 
                        topoColumn.length()>0 &&
                        !topoColumn.equals("null") &&
                        rsMetadata.getColumnName(k + 1).equalsIgnoreCase(
                    topoColumn)) {
                    topoGeomIdx = k + 1;
                    log.finest("Found  Topo Column="+topoColumn+" at column " + topoGeomIdx);
                }
                if (def.getLabelColumn() != null
                    && rsMetadata.getColumnName(k + 1).equalsIgnoreCase(
                        def.getLabelColumn())) {
                    labelColIdx = k + 1;
                    log.finest("Found Label Column="+ def.getLabelColumn()+" at column " + labelColIdx);
                }
                k++;
            }

            // shift identifiable column positions past the topo geometry and label columns
            if (indx != null) {
                // Turns each found 1-based position into a 0-based position among the columns left
                // after removing geometry and label. With geometry at 9, label at 10 and an
                // identifiable column at 14: 14 > 9 gives 13, 13 > 10 gives 12, and subtracting
                // one gives 11. The second comparison uses the already lowered value. An
                // identifiable column that is the label column becomes -1. One that was not found
                // stays 0.
                for (int m = 0; m < indx.length; m++) {
                    if (indx[m] > 0) {
                        if (labelColIdx == indx[m]) {
                            indx[m] = -1; // label already at pos indx
                            continue;
                        }
                        if (topoGeomIdx > 0 && indx[m] > topoGeomIdx)
                            indx[m]--;
                        if (labelColIdx > 0 && indx[m] > labelColIdx)
                            indx[m]--;
                        indx[m] = indx[m] - 1;
                    }
                }
            }
            // Without the topo column no row can be placed, so the method logs a severe message
            // and returns the count unchanged. The finally block still closes the result set and
            // statement.
            if (topoGeomIdx == 0) { // Err msg
                log.severe(RSBundle.getMsg("MAPVIEWER-01045") + " ["
                    + def.getName() + "].");
                return j;
            }
                
            // attributes are inline when there are more columns than the
            // fixed ones (plus the label column, if there is one)
            if (labelColIdx == 0) {
                // The layout has 13 fixed columns. Without a label column, 14 columns turn inline
                // attributes on. With a label column, 15 are needed.
                if (columnCount > 13)
                    attrs_inline = true;
            } else if (columnCount > 14) {
                attrs_inline = true;
            }
            // These hold the group state across rows. An id of 0 means no group has started yet,
            // so a face or feature id of 0 can never mark a boundary.
            int lastFaceId = 0;
            int lastLayerId = 0;
            long lastFeatureId = 0;
            String lastFeatureLabel = null;
            Vector attributes = null;
            TopoFace tface = null;
            TopoFeature feature = null;
            while (rs.next()) {
                int  curFaceId = rs.getInt(11);
                long curFeatureId = rs.getLong(12);
                
                // When the face id changes, the finished face is added to the current feature and
                // a new face is started. For face ids 5, 5, 7: the first row creates face 5, the
                // second reuses it, and the third adds face 5 to the feature and opens face 7.
                if (curFaceId != lastFaceId && lastFaceId != 0) {
                    feature.addFace(tface);
                    tface = new TopoFace(curFaceId);
                } else if (tface == null)
                    tface = new TopoFace(curFaceId);
                
                // The feature boundary is checked after the face boundary. When both change on one
                // row, the old face is already inside the old feature before that feature's
                // polygons become styled features. Label and attributes are then reset so the next
                // feature reads its own.
                if (curFeatureId != lastFeatureId && lastFeatureId != 0) {
                    j = createStyledFeatures(feature.getFeaturePolygons(), 
                        def.getRenderStyle(), lastFeatureLabel, 
                        def.getLabelStyle(), attributes, features, j);
                    feature = new TopoFeature(curFeatureId, 3);  
                    attributes = null;
                    lastFeatureLabel = null;
                } else if (feature == null)
                    feature = new TopoFeature(curFeatureId, 3);
                
                JSDOGeometry geom;
                // Geometry is loaded only after the grouping step, so a row with null geometry can
                // still open new groups but adds no edge.
                geom = loadGeometry(rs, holderProj, true, vctx, false);            

                if (geom == null)
                    continue;

                // Columns 2 to 8 hold the edge id, left and right face, next and previous edge,
                // and start and end node. Next and previous ids can be signed, which is why they
                // are compared through Math.abs.
                int  edge_id = rs.getInt(2);
                int  lfid = rs.getInt(3);
                int  rfid = rs.getInt(4);
                int  nextedge_id = rs.getInt(5);
                int  prevedge_id = rs.getInt(6);
                int  senode = rs.getInt(7);
                int  eenode = rs.getInt(8);

                // Label and attributes come from the first row of each feature that has geometry.
                // Later rows of the same feature do not replace them.
                if (labelColIdx > 0 && lastFeatureLabel == null)
                    lastFeatureLabel = rs.getString(labelColIdx);
                
                if (attrs_inline && attributes == null)
                    attributes = getAttributes(rsMetadata, rs, topoGeomIdx, labelColIdx, columnCount);

                // An edge with the same face on both sides becomes a polygon built from its own
                // ordinates. If it links to itself (its id equals the absolute next or previous
                // id, or next and previous match), it goes to addFacePolygon; for example, edge 12
                // with next edge -12. Any other such edge goes to addFaceOffsetPolygon. The second
                // test is the exact complement of the first within lfid == rfid, so the last
                // branch only receives edges whose two sides differ. Those edges are stored with
                // their faces, nodes and next-edge link.
                if (lfid == rfid
                    && (edge_id == Math.abs(nextedge_id) ||
                    edge_id == Math.abs(prevedge_id) ||
                    Math.abs(nextedge_id) == Math.abs(prevedge_id)))
                    tface.addFacePolygon(edge_id, prevedge_id, nextedge_id, 
                        JSDOGeometry.recast(JSDOGeometry.createLinearPolygon(geom.getOrdinatesArray(), 2, def.getSrid())));
                else
                    if (lfid == rfid && edge_id != Math.abs(nextedge_id) &&
                        edge_id != Math.abs(prevedge_id) &&
                        Math.abs(nextedge_id) != Math.abs(prevedge_id)) 
                        tface.addFaceOffsetPolygon(edge_id, prevedge_id, nextedge_id, 
                            JSDOGeometry.recast(JSDOGeometry.createLinearPolygon(geom.getOrdinatesArray(), 2, def.getSrid())));
                    else {
                        tface.addEdge(edge_id, lfid, rfid, senode, eenode, geom);
                        tface.addNextEdge(edge_id, nextedge_id);
                    }
                    
                // Last ids advance only for rows whose geometry loaded.
                lastFaceId = curFaceId;
                lastFeatureId = curFeatureId;
            } // while (rs.next())
            
            // The loop flushes a group only when a later row differs, so the final face and
            // feature are flushed here. With no rows, feature stays null and nothing is added.
            if (feature != null) {
                feature.addFace(tface);
                j = createStyledFeatures(feature.getFeaturePolygons(), 
                    def.getRenderStyle(), lastFeatureLabel, def.getLabelStyle(), 
                    attributes, features, j);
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
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
                log.warning(e.getMessage());
            }
        }

        // Statistics are recorded only when the query ran and its rows were read without error.
        t3 = System.currentTimeMillis();
        log.info("[ " + def.name + " ] sql exec time: "+(t2 - t1) + "ms, loading time for " + (j-fcount)+" features: " + (t3 - t2) + "ms.");
        TopThemeQueries.add(t3 - t1, getTheme().getName(), getTheme().getDataSourceName(), query, "features loaded = "+(j-fcount));

        return j;
    }

    /**
     * Same face assembly as processTopologyFaceQuery, with two differences: the query is built
     * using the definition's index table name, and the feature id is read from column 14 instead
     * of 12.
     */
    private int processTopologyFaceQueryV2(Connection conn,
        boolean clipin, double minX, double minY, double maxX, double maxY,
        ArrayList features, Proj holderProj, boolean attrsInline, int fcount, 
        VisContext vctx) throws DataException
    {
        int j = fcount;
        long t1 = 0, t2 = 0, t3 = 0, t4 = 0;

        String topoColumn = def.getTopoGeometryColumn();
        if (def.getTopoView() != null && def.getTopoViewColumn() != null)
            topoColumn = def.getTopoViewColumn();

        String labelColumn = def.getLabelColumn();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        // The index table name is looked up through the connection before the try block, so a
        // failure there is not caught, logged or wrapped by the catch below.
        String query = rewriteTopologyFaceQueryV2(clipin, minX, 
            minY, maxX, maxY, attrsInline, def.getIndexTableName(conn));
      
        if (query == null) {
            log.warning("Topology face query is null.");
            return j;
        }

        log.finest("Topology Face query [" + def.name + "]:\n" + query);

        try {
            stmt = conn.prepareStatement(query);
            stmt.setFetchSize(owner.getFetchSize());
            log.finer("Fetch size: " + stmt.getFetchSize());
            t1 = System.currentTimeMillis();
            rs = stmt.executeQuery();
            t2 = System.currentTimeMillis();

            log.info("Topology Face query executed [" + def.name + "]: "+(t2 - t1) + " ms");

            // find total number of columns in the table and index of label and geometry column
            int columnCount = 0;
            ResultSetMetaData rsMetadata;
            int topoGeomIdx = 0;
            int labelColIdx = 0;
            boolean attrs_inline = false;

            rsMetadata = rs.getMetaData();
            columnCount = rsMetadata.getColumnCount();
            // checking Identifiable columns
            int[] indx = null;
            Field[] identifiable = def.getIdentifiableColumns();
            if (identifiable != null) {
                indx = new int[identifiable.length];
            }
            int idx = 0;
            int k = 0;
            // Same column scan as the first face query: 1-based positions found by
            // case-insensitive name, and the last duplicate wins.
            while (k < columnCount) {
                // search identifiable, topo geometry and label columns
                if (identifiable != null) {
                    for (int m = 0; m < identifiable.length; m++) {
                        if (rsMetadata.getColumnName(k + 1).equalsIgnoreCase(
                            identifiable[m].getName())) {
                            indx[m] = k + 1;
                            break;
                        }
                    }
                }
                if (topoColumn != null && 
                        topoColumn.length() > 0 &&
                        !topoColumn.equals("null") &&
                        rsMetadata.getColumnName(k + 1).equalsIgnoreCase(
                    topoColumn)) {
                    topoGeomIdx = k + 1;
                    log.finest("Found  Topo Column=" + topoColumn + " at column " + topoGeomIdx);
                }
                if (def.getLabelColumn() != null
                    && rsMetadata.getColumnName(k + 1).equalsIgnoreCase(
                        def.getLabelColumn())) {
                    labelColIdx = k + 1;
                    log.finest("Found Label Column=" + def.getLabelColumn() + " at column " + labelColIdx);
                }
                k++;
            }

            // shift identifiable column positions past the topo geometry and label columns
            if (indx != null) {
                // Same adjustment as before: positions become 0-based after removing geometry and
                // label, and an identifiable column that is the label becomes -1.
                for (int m = 0; m < indx.length; m++) {
                    if (indx[m] > 0) {
                        if (labelColIdx == indx[m]) {
                            indx[m] = -1; // label already at pos indx
                            continue;
                        }
                        if (topoGeomIdx > 0 && indx[m] > topoGeomIdx)
                            indx[m]--;
                        if (labelColIdx > 0 && indx[m] > labelColIdx)
                            indx[m]--;
                        indx[m] = indx[m] - 1;
                    }
                }
            }
            // A missing topo column ends the call with the count unchanged; the finally block
            // still closes everything.
            if (topoGeomIdx == 0) { // Err msg
                log.severe(RSBundle.getMsg("MAPVIEWER-01045") + " ["
                    + def.getName() + "].");
                return j;
            }
                
            // attributes are inline when there are more columns than the
            // fixed ones of the v2 query (plus the label column, if there is one)
            if (labelColIdx == 0) {
                // This layout has 15 fixed columns. Without a label column, 16 columns turn inline
                // attributes on. With a label column, 17 are needed.
                if (columnCount > 15)
                    attrs_inline = true;
            } else if (columnCount > 16) {
                attrs_inline = true;
            }
            int lastFaceId = 0;
            int lastLayerId = 0;
            long lastFeatureId = 0;
            String lastFeatureLabel = null;
            Vector attributes = null;
            TopoFace tface = null;
            TopoFeature feature = null;
            while (rs.next()) {
                int  curFaceId = rs.getInt(11);
                // Feature id is in column 14 in this layout; face id stays in column 11. Rows must
                // still arrive grouped by both.
                long curFeatureId = rs.getLong(14);
                
                // When the face id changes, the finished face joins the current feature before any
                // feature change is handled.
                if (curFaceId != lastFaceId && lastFaceId != 0) {
                    feature.addFace(tface);
                    tface = new TopoFace(curFaceId);
                } else if (tface == null)
                    tface = new TopoFace(curFaceId);
                
                // On a feature change, the previous feature's polygons are emitted with the label
                // and attributes read from its first row, and then both are reset.
                if (curFeatureId != lastFeatureId && lastFeatureId != 0) {
                    j = createStyledFeatures(feature.getFeaturePolygons(), 
                        def.getRenderStyle(), lastFeatureLabel, 
                        def.getLabelStyle(), attributes, features, j);
                    feature = new TopoFeature(curFeatureId, 3);  
                    attributes = null;
                    lastFeatureLabel = null;
                } else if (feature == null)
                    feature = new TopoFeature(curFeatureId, 3);
                
                // A row with null geometry still takes part in grouping but contributes no edge.
                JSDOGeometry geom = loadGeometry(rs, holderProj, true, vctx, false);            

                if (geom == null)
                    continue;

                int  edge_id = rs.getInt(2);
                int  lfid = rs.getInt(3);
                int  rfid = rs.getInt(4);
                int  nextedge_id = rs.getInt(5);
                int  prevedge_id = rs.getInt(6);
                int  senode = rs.getInt(7);
                int  eenode = rs.getInt(8);

                if (labelColIdx > 0 && lastFeatureLabel == null)
                    lastFeatureLabel = rs.getString(labelColIdx);
                
                if (attrs_inline && attributes == null)
                    attributes = getAttributes(rsMetadata, rs, 
                        topoGeomIdx, labelColIdx, columnCount);

                // Same split as the first face query: same-face edges become self-linked or offset
                // polygons, and edges between two different faces are stored with their nodes and
                // next-edge link.
                if (lfid == rfid
                    && (edge_id == Math.abs(nextedge_id) ||
                    edge_id == Math.abs(prevedge_id) ||
                    Math.abs(nextedge_id) == Math.abs(prevedge_id)))
                    tface.addFacePolygon(edge_id, prevedge_id, nextedge_id, 
                        JSDOGeometry.recast(JSDOGeometry.createLinearPolygon(geom.getOrdinatesArray(), 2,
                        def.getSrid())));
                else
                    if (lfid == rfid && edge_id != Math.abs(nextedge_id) &&
                        edge_id != Math.abs(prevedge_id) &&
                        Math.abs(nextedge_id) != Math.abs(prevedge_id)) 
                        tface.addFaceOffsetPolygon(edge_id, prevedge_id, nextedge_id, 
                            JSDOGeometry.recast(JSDOGeometry.createLinearPolygon(geom.getOrdinatesArray(), 2,
                        def.getSrid())));
                    else {
                        tface.addEdge(edge_id, lfid, rfid, senode, eenode, geom);
                        tface.addNextEdge(edge_id, nextedge_id);
                    }
                    
                lastFaceId = curFaceId;
                lastFeatureId = curFeatureId;
            } // while (rs.next())
            
            // Flushes the final face and feature, which no later row could trigger. With an empty
            // result set nothing is emitted.
            if (feature != null) {
                feature.addFace(tface);
                j = createStyledFeatures(feature.getFeaturePolygons(), 
                    def.getRenderStyle(), lastFeatureLabel, def.getLabelStyle(), 
                    attributes, features, j);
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
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
                log.warning(e.getMessage());
            }
        }

        // Only successful runs record their total time, query text and feature count in
        // TopThemeQueries.
        t3 = System.currentTimeMillis();
        log.info("[ " + def.name + " ] sql exec time: "+(t2 - t1) + "ms, loading time for " + (j-fcount)+" features: " + (t3 - t2) + "ms.");
        TopThemeQueries.add(t3 - t1, getTheme().getName(), getTheme().getDataSourceName(), query, "features loaded = "+(j-fcount));

        return j;
    }
}
