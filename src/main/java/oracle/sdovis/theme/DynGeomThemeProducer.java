/*
 * Loads map features for a dynamic theme by running the theme definition's SQL query, wrapped with
 * a spatial window filter, and keeps the result in a LocalThemeDataProducer that answers every
 * feature lookup. prepareData opens a connection, optionally enters a workspace, splits the query
 * window where it crosses the anti-meridian, and calls loadFeaturesInAdjustedMBR once per part.
 * That method asks rewriteQuery for the final SQL, binds the stored parameters, and turns each row
 * into a StyledFeature with geometry, label, key and attributes. The statement is kept in a field
 * so abort can cancel it, and a volatile flag stops the row loop; prepareData must run before the
 * accessors return data.
 */
package oracle.sdovis.theme;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.ArrayParameter;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.DataException;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.Proj;
import oracle.sdovis.RSBundle;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.TopThemeQueries;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;

/**
 * Implements ThemeDataProducer by handing every read method to the features producer built at the
 * end of prepareData; until then those methods return null or zero.
 */
public class DynGeomThemeProducer implements ThemeDataProducer {
    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    /**
     * Set once by the public constructors; its definition is cast to DynGeomThemeDefinition, so an
     * owner with another definition type fails with ClassCastException.
     */
    protected Theme                     owner;
    private DynGeomThemeDefinition      def;
    /**
     * Replaced wholesale by each setStyledFeatures call, and set back to null by destroy.
     */
    LocalThemeDataProducer              features;
    /**
     * Filled by rewriteQuery on the filtered path and read by getFilter to decide whether a
     * min_resolution hint can be added.
     */
    String                              dbVersion = null;

    /**
     * Starts at Double.MIN_VALUE, the smallest positive double, so it is not zero even before
     * rewriteQuery copies the device window width in pixels into it; getFilter divides the window
     * width by it.
     */
    double viewResX = Double.MIN_VALUE; // used for min size constraints for spatial filtering
    double viewResY = Double.MIN_VALUE;

    // used for jdbc prepared statement.
    private Object[] bindingParameters = null;
    /**
     * Kept as a field rather than a local so abort can cancel the statement that is running; each
     * load call replaces it and closes it in its finally block.
     */
    private PreparedStatement stmt = null;
    /**
     * Volatile so a value set by abort is seen by the row loop in loadFeaturesInAdjustedMBR;
     * prepareData resets it at the start of each run.
     */
    private volatile boolean aborted = false;
    /**
     * Holds minX, minY, maxX, maxY of the main query window in the master SRS; NaN until
     * setRequestMBR runs.
     */
    private double[] queryMBR = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
    /**
     * Only written when the window is split at the anti-meridian, so it keeps NaN, or the values
     * of an earlier split request, when the current window is not split.
     */
    private double[] queryMBR2 = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};

    // yield the loading thread every this many features
    private static final int YIELD_COUNT = 20;

    /**
     * Private so that no instance exists without an owning theme.
     */
    private DynGeomThemeProducer() {
    }

    public DynGeomThemeProducer(Theme owner) {
        this.owner = owner;
        this.def = (DynGeomThemeDefinition) owner.getDefinition();
    }
    
    /**
     * The params array becomes bindingParameters: element 0 binds to placeholder 1, element 1 to
     * placeholder 2, and so on, both for the main query and for the column-name probe queries in
     * rewriteQuery.
     */
    public DynGeomThemeProducer(Theme owner, Object[] params) {
        this.owner = owner;
        this.def = (DynGeomThemeDefinition) owner.getDefinition();
        this.bindingParameters = params;
    }

    /**
     * Get the theme that contains this data producer.
     * 
     * @return Theme
     */
    @Override
    public Theme getTheme() {
        return this.owner;
    }

    /**
     * Get the number of features that this theme contains for the last prepared
     * data.
     * 
     * @return Number of features
     */
    @Override
    public int size() {
        // Zero until prepareData has stored features, and again after destroy.
        return (features != null) ? features.size() : 0;
    }

    /**
     * Get a feature from the theme by index.
     * 
     * @param i feature index
     * @return Feature as StyledFeature
     */
    @Override
    public StyledFeature getStyledFeature(int i) {
        return (features == null) ? null : features.getStyledFeature(i);
    }

    /**
     * Returns the extent of the prepared features, or null before any are prepared.
     */
    @Override
    public double[] getDataMBR() {
        return (features == null) ? null : features.getDataMBR();
    }

    /**
     * Get prepared features in StyledFeature format.
     * 
     * @return Prepared features
     */
    @Override
    public StyledFeature[] getStyledFeatures() {
        return (features == null) ? null : features.getStyledFeatures();
    }

    /**
     * Get selected features as a local theme.
     * 
     * @param screenWindow Screen window of the map that the theme is drawn. This
     *      is used for feature selection.
     * @param sql          SQL query to select features at the back end    
     * @return Selected features as a local theme object.
     */
    @Override
    public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D screenWindow, String sql) {
        return (features == null) ? null : features.getSelectedFeaturesAsTheme(screenWindow, sql);
    }

    /**
     * Get selected features.
     * 
     * @param screenWindow Screen window of the map that the theme is drawn. This
     *    is used for feature selection.
     * @return Selected features.
     */
    @Override
    public StyledFeature[] getSelectedFeatures(Rectangle2D screenWindow) {
        return (features == null) ? null : features.getSelectedFeatures(screenWindow);
    }

    /**
     * This is used by subclasses to set the prepared data.
     * 
     * @param st Prepared features.
     */
    @Override
    public void setStyledFeatures(StyledFeature[] st) {
        // Discards any previously prepared producer and builds a fresh one bound to the same
        // theme.
        features = new LocalThemeDataProducer(getTheme());
        features.setStyledFeatures(st);
    }

    /**
     * This is used by subclasses to set the prepared data
     * @param cst ArrayList of StyledFeature
     */
    public void setStyledFeatures(ArrayList cst) {
        // Used by prepareData to install the merged list of loaded features; any earlier producer
        // is replaced.
        features = new LocalThemeDataProducer(getTheme());
        features.setStyledFeatures(cst);
    }

    /**
     * Create a database connection.
     * 
     * @param visCtx Vis context
     * @return Database connection created
     * @throws DataException DataException
     */
    public Connection getDBConnection(VisContext visCtx) throws DataException {
        // Returns null after reporting through processDataError when the data source yields no
        // connection or throws; prepareData treats a null connection as nothing to load and
        // returns 0.
        Connection conn = null;
        try {
            conn = DSUtil.getDBConnection(def.getDataSourceName(), visCtx);
            if(conn != null)
                return conn;
            else
                visCtx.processDataError(null, log, "Cannot obtain connection for data source: "+def.getDataSourceName()+
                                        ". Max connection limit reached?");
        }
        catch(Exception se) {
            visCtx.processDataError(se, log, "Exception when obtaining connection for data source: "+
                                    def.getDataSourceName());
        }
        return null;
    }

    /**
     * Picks the workspace target by precedence: a workspace date first, then a saved point,
     * otherwise the plain workspace; nothing happens when no workspace name is set. Any failure is
     * logged with the workspace name plus the date or saved point and rethrown as DataException.
     * loadFeaturesInAdjustedMBR returns the connection to LIVE in its finally block, which is why
     * prepareData calls this again before loading the second part of a split window.
     */
    void gotoWorkspace(Connection conn)  throws DataException {
        try {
            if(getTheme().getDecorator().getWorkspaceName()!=null)  {
                if(getTheme().getDecorator().getWorkspaceDate()!=null)  {
                    Util.gotoWorkspaceDate(conn, getTheme().getDecorator().getWorkspaceName(),
                                           getTheme().getDecorator().getWorkspaceDate(),
                                           getTheme().getDecorator().getWorkspaceDateFormat(),
                                           getTheme().getDecorator().getWorkspaceDateNlsParam(),
                                           getTheme().getDecorator().isWorkspaceDateTsWtz());
                }
                else if(getTheme().getDecorator().getWorkspaceSavedPoint()!=null)
                    Util.gotoWorkspaceSavedPoint(conn, getTheme().getDecorator().getWorkspaceName(),
                                                 getTheme().getDecorator().getWorkspaceSavedPoint());
                else
                    Util.gotoWorkspace(conn, getTheme().getDecorator().getWorkspaceName());
            }
        }
        catch(Exception e) {
            String ms = "Cannot go to workspace "+getTheme().getDecorator().getWorkspaceName();
            if(getTheme().getDecorator().getWorkspaceDate()!=null)
                ms+=", Date "+getTheme().getDecorator().getWorkspaceDate();
            else if(getTheme().getDecorator().getWorkspaceSavedPoint()!=null)
                ms+=", Saved Point "+getTheme().getDecorator().getWorkspaceSavedPoint();
            log.log(Level.SEVERE, ms, e);
            throw new DataException(ms);
        }
    }

    /**
     * Runs the rewritten query for one rectangle in the master SRS and converts each row into a
     * feature. Returns null when rewriteQuery returns null (scale outside limits, failed SRID
     * conversion or missing SRS) or when neither a geometry column nor both point columns can be
     * found; otherwise returns a list, which may be empty.
     */
    private ArrayList loadFeaturesInAdjustedMBR(Rectangle2D mbr, Connection conn, 
                                                VisContext visCtx) throws DataException {
        ArrayList alst = new ArrayList(1000);
        ResultSet rs = null;
        int geomIndex = 0;
        int labelIndex = 0;
        int keyIndex = 0;
        int pointXIndex = 0;
        int pointYIndex = 0;
        int numFeatures = 0;
        int numColumns = 0;
        
        JSDOGeometry g = null;
        
        double pointx = 0L;
        double pointy = 0L;
        
        long sTimer1 = System.currentTimeMillis();
        try {
            Proj proj = visCtx.getProjection();
            
            String query = this.rewriteQuery(conn, mbr, visCtx);
            
            // A null query means the theme is not to be drawn for this window, so no SQL is
            // executed.
            if(query == null)
                return null;
            
            log.finer("[DynGeomTheme] rewritten query:  "+query);
            
            stmt = conn.prepareStatement(query);
            
            // Placeholders are numbered from 1, hence i+1 for array element i.
            if(bindingParameters != null) {
           	    for(int i=0; i < bindingParameters.length; i++) {
        	        DynGeomThemeProducer.setBindingVariable(conn, stmt, bindingParameters[i], i+1);
        	    }
            }
            
            stmt.setFetchSize(owner.getFetchSize());
            log.finer("Fetch size: "+stmt.getFetchSize());
            long sTime = System.currentTimeMillis();
            rs = stmt.executeQuery();
            long eTime = System.currentTimeMillis();

            ResultSetMetaData resultSetMetaData = rs.getMetaData();

            // Set to true when the rows carry columns beyond geometry, label and point columns, or
            // when the definition lists identifiable columns; it decides whether fillAttributes
            // runs per row.
            boolean isSIdoogByAttributes = false;

            // Get the index of the geometry column, label column and key column
            numColumns = resultSetMetaData.getColumnCount();
            String sqlType;
            // check for identifiable attributes
            if(def.getIdentifiableColumns()!=null)
                isSIdoogByAttributes = true;
            
            int numXYColumns = 0;

            // Every column is matched by name without regard to case, so if several columns match,
            // the last one wins.
            for (int col=0; col<numColumns; col++) {
	                // With a named spatial column the geometry is found by name; the literal text
	                // "null" counts as no name, and then, for themes without X/Y columns, the last
	                // column whose SQL type name contains SDO_GEOMETRY is used.
	                String geomField = def.getSpatialColumn();
	                if(geomField!=null && geomField.length()>0 && !geomField.equals("null")) {
                    if (resultSetMetaData.getColumnName(col + 1).equalsIgnoreCase(geomField)) {
                        geomIndex = col + 1;
                    }
	                }
	                else if(!isXYjdbc()) {
					     sqlType = resultSetMetaData.getColumnTypeName(col+1);
					     log.finest("sqlType="+sqlType);
					     if (sqlType.indexOf("SDO_GEOMETRY")>=0)
                              geomIndex = col + 1;
	           }

                // use original column name to check label and key columns
                if (def.getLabelColumn() != null &&
                        resultSetMetaData.getColumnName(col + 1).equalsIgnoreCase(
                                def.getLabelColumn())) {
                    labelIndex = col + 1;
                }
                if (def.getKeyColumn() != null &&
                        resultSetMetaData.getColumnName(col + 1).equalsIgnoreCase(
                                def.getKeyColumn())) {
                    keyIndex = col + 1;
                }
                
                if (def.getPointXColumn() != null &&
                    resultSetMetaData.getColumnName(col + 1).equalsIgnoreCase(
                    def.getPointXColumn())) {
                    pointXIndex = col + 1;
                }

                if (def.getPointYColumn() != null &&
                    resultSetMetaData.getColumnName(col + 1).equalsIgnoreCase(
                    def.getPointYColumn())) {
                    pointYIndex = col + 1;
                }

            } // for

            // if column index for geometry is 0
            // then check pointXIndex and pointYIndex
            if(geomIndex == 0) {
                // Without a geometry column, both point columns must be present, otherwise the
                // theme is reported and nothing is loaded.
                if(pointXIndex == 0 || pointYIndex == 0) {
                    visCtx.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01029")+
                      " [" + getTheme().getName() + "].");
                    return null;
                }
            }
            else if(isXYjdbc())  {
                 // A theme configured for X/Y columns needs both of them in the result even when a
                 // geometry column was also found.
                 if(pointXIndex == 0 || pointYIndex == 0) {
                    visCtx.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01049")+
                      " [" + getTheme().getName() + "].");
                    return null;
                }
            }

            // Check if the table has attributes
            if (pointXIndex == 0 || pointYIndex == 0) {
                // Without point columns, a geometry plus a label takes 2 columns, so anything
                // beyond counts as attributes. Example: GEOM, LABEL, NAME is 3 columns and sets
                // the flag; GEOM, LABEL is 2 and does not; GEOM, ID with no label column is 2 and
                // sets it, because the key column is not subtracted here.
                if (numColumns > 2 || (labelIndex == 0 && numColumns > 1))
                    isSIdoogByAttributes = true;
            }
            else {
                // With point columns the base is 4 columns when a geometry is also present and 3
                // when not. Example: X, Y, LABEL gives 3 columns and no flag, while X, Y, LABEL,
                // POP gives 4 and sets it.
                if (geomIndex > 0) {
                    if (numColumns > 4 || (labelIndex == 0 && numColumns > 3))
                        isSIdoogByAttributes = true;
                } else {
                    if (numColumns > 3 || (labelIndex == 0 && numColumns > 2))
                        isSIdoogByAttributes = true;
                }
            }

            boolean isRotated = false;
            // Rotation is applied only for a nonzero angle between -360 and 360 and a finite
            // window; a full-extent window ignores rotation.
            if(visCtx.getRotation() == 0 ||
               visCtx.getRotation() < -360 || visCtx.getRotation() > 360) {
            }
            else if(mbr.getWidth() == java.lang.Double.POSITIVE_INFINITY ||
               mbr.getHeight() == java.lang.Double.POSITIVE_INFINITY)  {
                 log.info("Rotation is currently ignored for full extent.");
            }
            else {
                log.info("Map rotation: "+visCtx.getRotation());
                isRotated = true;
            }

            log.finer("Retrieving geometries...");

            // Decorator flags are read once here so the row loop does not look them up for every
            // row.
            boolean isSimplified = getTheme().getDecorator().isSimplifiedShapes();
            boolean isFastUnpickle = getTheme().getDecorator().isFastUnpickle();
            boolean allowNakedPoints = getTheme().getDecorator().allowNakedPoints;
            
            int yc = -1;

            double mbrcx = 0, mbrcy=0;
            JGeometry jgeom, jgeom0;
            
            // Geometries are shifted toward the request rectangle for tile requests and toward the
            // context's query window otherwise.
            Rectangle2D qmbr = visCtx.isTileRequest()?mbr:visCtx.getQueryWindow();
            
            // The loop checks the abort flag before each row, so an abort ends loading without
            // reading the remaining rows.
            while(!aborted && rs.next()) {
               jgeom = null;
                // When both point columns exist they take precedence over any geometry column: a
                // point is built in the theme SRID and converted to the master SRID when both
                // SRIDs are positive and differ. A failed conversion leaves g null, so the row is
                // skipped.
                if (pointXIndex != 0 && pointYIndex != 0) {
                    pointx = rs.getDouble(pointXIndex);
                    pointy = rs.getDouble(pointYIndex);
                    jgeom = new JGeometry(pointx, pointy, def.getSrid());
                    if(visCtx.getMasterSRID()>0 && def.getSrid()>0 && def.getSrid() != visCtx.getMasterSRID()) {
                        try {
                            jgeom0 = Util.processSRIDConversion(owner.getDataSourceName(), jgeom, visCtx.getMasterSRID());
                            g = JSDOGeometry.recast(jgeom0);
                        }
                        catch(Exception ee) {
                            g = null;
                        }
                    }
                    else
                        g = JSDOGeometry.recast(jgeom);
                } else {
                    // Otherwise the geometry is unpickled from its column.
                    g = JDBCUtil.loadGeometry(rs, geomIndex, isFastUnpickle);
                }
                

                // Rows without a usable geometry are skipped and not counted.
                if (g == null)
                    continue;

                // The geometry is rotated about the centre of the request rectangle; a null result
                // at either step drops the row.
                if (isRotated) {
                    mbrcx = (mbr.getMinX() + mbr.getMaxX()) / 2;
                    mbrcy = (mbr.getMinY() + mbr.getMaxY()) / 2;
                    jgeom = Util.rotateGeometry(g, mbrcx, mbrcy,
                                                visCtx.getRotation()); // rotate
                    if (jgeom == null)
                        continue;

                    g = JSDOGeometry.recast(jgeom);
                    if (g == null)
                        continue;
                }

                // shift to window
                JSDOGeometry shiftG = visCtx.getSrs().shift(g, qmbr);
                // A geometry the SRS cannot shift into the window is dropped.
                if(shiftG == null)
                    continue;
                    
                // Created through the overridable factory so subclasses can supply their own
                // StyledFeature subtype.
                StyledFeature fts = getNewStyledFeatureInstance();
                fts.setShapeSimplified(isSimplified);
                fts.setRenderingRules(def.getRenderingRules());
                
                // reproject to target srs
                if(proj != null) {
                    // Features whose geometry contains the point given by getOpposite are skipped
                    // before projecting, and so are those for which SRS.proj returns null.
                    Proj.P2 origin = proj.getOpposite();
                    if(shiftG.pointInPolygon(origin.x, origin.y))
                        continue;
                        
                    shiftG = SRS.proj(shiftG, proj, 0);
                    if(shiftG == null)
                        continue;
                }
                
                fts.setGeometry(shiftG);
                fts.setDataSource(def.getDataSourceName());
                fts.setThemeName(def.getName());
                // The first rendering rule's style wins when rules exist; otherwise the theme's
                // feature style is used.
                if(def.getRenderingRules()!=null && def.getRenderingRules().length>0) {
                    fts.setFeatureStyleName(def.getRenderingRules()[0].getStyleName());
                } 
                else
                    fts.setFeatureStyleName(def.getFeatureStyleName());

                // The label is read only when a label column was found, while the label style is
                // set on every feature.
                if (labelIndex > 0) // if there is a label
                    fts.setLabel(rs.getString(labelIndex));

                fts.setLabelStyleName(def.getLabelStyleName());

                if (keyIndex > 0) {
                    fts.setID(rs.getString(keyIndex));
                }

                // The label, key and point values already read are passed in so fillAttributes can
                // rebuild those columns as identifiable fields without reading them again.
                if (isSIdoogByAttributes || def.identifiableColumns != null) {
                    fillAttributes(fts, resultSetMetaData, rs, geomIndex, labelIndex,
                                   fts.getLabel(), keyIndex, fts.getID(), numColumns,
                                   pointXIndex, pointx, pointYIndex, pointy);
                }
                fts.setAllowNakedPoints(allowNakedPoints);
                alst.add(fts);
                
                numFeatures++;

                // With YIELD_COUNT 20 the thread yields after the 20th, 40th, 60th feature and so
                // on, giving other threads a turn during long loads.
                if(numFeatures % YIELD_COUNT == 0) {
                    Thread.currentThread().yield();
                }
        }
        log.finer("Read all geometries.");
        long sTimer2 = System.currentTimeMillis();
        log.info("["+def.getName()+"] sql exec time: "+(eTime-sTime)+"ms, total time loading "+
                 numFeatures+" feature:"+
                 (sTimer2 - sTimer1)+"ms");
        
        // Records the total load time, theme, data source, query text and feature count with
        // TopThemeQueries.
        TopThemeQueries.add((sTimer2 - sTimer1),
                            getTheme().getName(),
                            getTheme().getDataSourceName(),
                            query,
                            "features loaded = "+numFeatures);
        return alst;
        }
        catch(Exception se) {
            // An abort is recognised either from the flag or from an error message containing
            // ORA-01013, which the code treats as a user interruption; both become "Aborted by
            // user." Any other exception, including an IllegalStateException from rewriteQuery, is
            // logged and wrapped in DataException.
            if(aborted || (se.getMessage() != null && se.getMessage().indexOf("ORA-01013")>=0))  // user interrupted
                throw new DataException("Aborted by user.", se);
            else {
                log.log(Level.SEVERE, "Error fetching data.", se);
                throw new DataException(se);
            }
        }
        finally {
            // restore to LIVE
            if(getTheme().getDecorator().getWorkspaceName()!=null) {
                // The connection is returned to LIVE whenever a workspace name is set, even after
                // an error or an early return; a failure here is only logged so it cannot hide the
                // original exception.
                try {
                    Util.gotoWorkspace(conn, "LIVE");
                }
                catch(Exception ese) {
                    log.warning(ese.getMessage());
                }
            }
                
            // The result set and the statement are closed in separate try blocks so a failure
            // closing one does not skip the other.
            try {
              if(rs!=null) rs.close();
            }
            catch(Exception ese) {
                log.warning(ese.getMessage());
            }

            try {
                if(stmt!=null) stmt.close();
            }
            catch(Exception e2) {
                log.warning(e2.getMessage());
            }
        }
    }

    /**
     * This method is to be called before getFeature() so that the data
     * will get prepared ready for being rendered by the caller.
     * 
     * @param mbr     MBR to use for querying the theme data
     * @param visCtx  VisContext
     * @return the number of styledfeatures retrieved
     * @throws DataException DataException
     */
    @Override
    public int prepareData(Rectangle2D mbr, VisContext visCtx) throws DataException {
        // Clears any abort left from an earlier run so it does not stop this one.
        aborted = false;

        // The query must be present and pass Util.isQueryAllowed; otherwise the error is reported
        // and 0 features are prepared.
        if (def.getQuery() == null || !Util.isQueryAllowed(def.getQuery())) {
            visCtx.processDataError(null, log, "Invalid or null query string.");
            return 0;
        }

        Connection conn = null;
        ArrayList cst = null;
        int count = 0;
        
        Proj proj = visCtx.getProjection();
 
        Connection primaryConnection = null;

        long sTimer1 = System.currentTimeMillis();

        try {
                conn = getDBConnection(visCtx);
                if(conn == null)
                    return 0;

                if (def.getQuery() != null) { // if query is not null
                    if (getTheme().getDecorator().getWorkspaceName() != null) {
                        gotoWorkspace(conn);
                    }

                    // request the MBR from the visual context, taking into account whether or not this is
                    // a 'query of all features'
                    double[] mbrqd = {Double.NaN,Double.NaN,Double.NaN,Double.NaN};

                    // handle the case of query for full extent, so we can query all features.
                    // NOTE: it is possible to have a full extent with coordinates that are actually valid, so we
                    // need to differentiate between the query for full extent and a union of coordinates
                    // containing in the data.
                    if (Util.isFullExtent(
                          mbr.getMinX(),
                          mbr.getMinY(),
                          mbr.getMaxX(),
                          mbr.getMaxY()
                          )
                    ) {
                        // A full-extent request becomes infinite bounds so the split and the later
                        // query cover all features.
                        mbrqd[0] = java.lang.Double.NEGATIVE_INFINITY;
                        mbrqd[1] = java.lang.Double.NEGATIVE_INFINITY;
                        mbrqd[2] = java.lang.Double.POSITIVE_INFINITY;
                        mbrqd[3] = java.lang.Double.POSITIVE_INFINITY;
                    } else {
                        mbrqd[0] = mbr.getMinX();
                        mbrqd[1] = mbr.getMinY();
                        mbrqd[2] = mbr.getMaxX();
                        mbrqd[3] = mbr.getMaxY();
                    }

                    // get the adjusted MBR probably crossing the anti-meridian
                    double[] mbrArrayd = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};

                    // Filled by SRS.splitQueryMBR with the second part of the window when it
                    // crosses the anti-meridian; the returned flag says whether this part exists.
                    double[] wrappedMbrArrayd = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};

                    // NOTE: need to use the view SRID (masterSRID), rather than the theme SRID when splitting the Query MBR
                    boolean isWrapped = SRS.splitQueryMBR(mbrqd, mbrArrayd, wrappedMbrArrayd, visCtx.getMasterSRID());

                    // turn wrap-around off if the view SRS does not support it
                    if (visCtx.getWrapAround() && !SRS.isWrapAroundSupported( visCtx.getMasterSRID() ) )
                        visCtx.setWrapAround(false);

                    log.finest( "Original query box to be transformed from "+ visCtx.getMasterSRID() + " to " + def.getSrid() +
                                " (" + mbrqd[0] + "," + mbrqd[1] + " " + mbrqd[2] + "," + mbrqd[3] + ")" );

                    log.finest( "Original query box is ajusted to: (" + mbrArrayd[0] + "," + mbrArrayd[1] + " " + mbrArrayd[2] + "," + mbrArrayd[3] + ")" );

                    // The request windows are stored for the following mapping request;
                    // getRequestMBR hands out these arrays.
                    setRequestMBR(mbrArrayd);
                    if(isWrapped) {
                        setRequestMBR2(wrappedMbrArrayd);
                        log.finest("Query box2 is set to: ("+wrappedMbrArrayd[0]+","+wrappedMbrArrayd[1]+" "+wrappedMbrArrayd[2]+","+wrappedMbrArrayd[3]+")");
                    }

                    // The rectangle is rebuilt from min and max corners: for (170, -10, 180, 10)
                    // it starts at x 170, y -10 with width 10 and height 20.
                    cst = loadFeaturesInAdjustedMBR(
                          new Rectangle2D.Double(
                             mbrArrayd[0], mbrArrayd[1], 
                             mbrArrayd[2]-mbrArrayd[0], 
                             mbrArrayd[3]-mbrArrayd[1]
                          ),
                          conn, visCtx);
                    // load the second part of the wrapped query box
                    if(isWrapped) {
                        ArrayList wst = null;
                        // The first load restored LIVE in its finally block, so the workspace must
                        // be entered again before the second load.
                        if (getTheme().getDecorator().getWorkspaceName() != null) {
                            gotoWorkspace(conn);
                        }
                        wst = loadFeaturesInAdjustedMBR(
                              new Rectangle2D.Double(
                                 wrappedMbrArrayd[0], wrappedMbrArrayd[1], 
                                 wrappedMbrArrayd[2]-wrappedMbrArrayd[0], 
                                 wrappedMbrArrayd[3]-wrappedMbrArrayd[1]
                              ), 
                              conn, visCtx);
                        // If the first part returned null its list is replaced by the second
                        // part's; otherwise the second part's features are appended.
                        if(cst == null)
                            cst = wst;
                        else if(wst != null)
                            for(int i=0; i<wst.size(); i++)
                                cst.add(wst.get(i));
                        wst = null;
                    }
                }
            }
            catch(DataException dex) {
                // DataException passes through unchanged; the finally block still closes the
                // connection through DSUtil, logging any failure.
                throw dex;
            } finally {                        
                try {
                    if (conn != null)      DSUtil.closeDBConnection(conn, owner.getDataSourceName());
                } catch (Exception se) {
                    log.warning(se.getMessage());
                }
            }

            // Features loaded before an abort are discarded, so the method returns 0 and leaves
            // the features field as it was.
            if(aborted && cst != null) {
                cst.clear();
            }                
                            
            if( cst == null || cst.size() <= 0 ) // no features loaded
                return 0;
                
            // size() then reports the count held by the new producer.
            setStyledFeatures( cst ); 
            cst = null;
            
            return size();
     }

    /**
     * See comment for ThemeDataProducer interface.
     * 
     * @param visCtx VisContext
     */
    @Override
    public void postPreparation(VisContext visCtx) {
        // Does nothing when no data has been prepared.
        if (features != null) {
            features.postPreparation(visCtx);
        }
    }

    String getFeatureStyleName() {
        return def.getFeatureStyleName();
    }

    String getLabelStyleName() {
        return def.getLabelStyleName();
    }

    /**
     * Collects every column other than geometry, label, key, X and Y as a Field built by
     * Util.getFieldFromResultSet, named from the result metadata. Without identifiable columns all
     * of them become renderable attributes. With identifiable columns, those are returned in the
     * user-defined order and matching fields leave the renderable list unless a rendering rule
     * needs them.
     */
    protected void fillAttributes(StyledFeature fts,
                                  ResultSetMetaData metaData,
                                  ResultSet rs, int geomIndex, int labelIndex,
                                  String label, int keyIndex, String key,
                                  int numColumns, int pointXIndex,
                                  double pointX, int pointYIndex,
                                  double pointY) throws SQLException,
        IOException {
        int fieldsLength =
                labelIndex > 0 ? numColumns - 2 : numColumns - 1;

        if (pointXIndex > 0 && pointYIndex > 0) {
            if (geomIndex > 0) { // if there is a geometry column, attributes remaining should deduct that column
                fieldsLength =
                        labelIndex > 0 ? numColumns - 4 : numColumns - 3;
            } else {
                fieldsLength =
                        labelIndex > 0 ? numColumns - 3 : numColumns - 2;
            }

        }
                
        Field field = null;            
        int type;
        String name;
        
        Vector<Field> vFields = new Vector<Field>();
            
        // Result columns are numbered from 1; an index of 0 means the column was not found and
        // matches no column here.
        for (int col = 1; col < numColumns + 1; col++) { // if not label or key columns
                if (col != geomIndex && col != labelIndex &&
                    col != keyIndex &&      //geometry, label or key columns, 
                    col != pointXIndex && col != pointYIndex) 
                {
                        // use the column names from the metadata, rather than
                        // the view definition

                        field = null;

                        name = metaData.getColumnName(col);
                        type = metaData.getColumnType(col);
                    
                        // Field values and names come from the result set rather than the view
                        // definition, so aliases in the query become field names.
                        field = Util.getFieldFromResultSet(type, rs, col);
                        field.setName(name);
		        field.setSqlType(type);
                    
                        vFields.add(field);
           }
        }
            
        // The definition's identifiable fields supply the names, display names and their order.
        Field[] identifiableColumns = def.getIdentifiableColumns();
        
        // create field array for attributes based on vFields
        if(identifiableColumns == null) {
            fts.setRenderableAttributes(vFields.toArray(new Field[vFields.size()]));
        }
        else { // sort query columns according to user defined order
            // One slot per identifiable column; a slot stays null when its name matches no column.
            int n = identifiableColumns.length;
            Field[] fieldNamesSorted = new Field[n];
            Field cf;
            String fname; // field name
            Field cursfield;
            for(int k=0; k<n; k++) {
                cursfield = identifiableColumns[k];
                fname = cursfield.getName();
                // Label, key, X and Y columns were left out of vFields, so they are rebuilt from
                // the values already read; a null column name in the definition never matches,
                // because equalsIgnoreCase returns false for null.
                if(fname.equalsIgnoreCase(def.getLabelColumn())) {
                    cf = new Field(fname, label);
                    cf.setDisplayName(cursfield.getDisplayName());
                    fieldNamesSorted[k] = cf;
                }
                else if(fname.equalsIgnoreCase(def.getKeyColumn())) {
                    cf = new Field(fname, key);
                    cf.setDisplayName(cursfield.getDisplayName());
                    fieldNamesSorted[k] = cf;
                }
                else if(fname.equalsIgnoreCase(def.getPointXColumn())) {
                    cf = new Field(fname, pointX);
                    cf.setDisplayName(cursfield.getDisplayName());
                    fieldNamesSorted[k] = cf;
                }
                else if(fname.equalsIgnoreCase(def.getPointYColumn())) {
                    cf = new Field(fname, pointY);
                    cf.setDisplayName(cursfield.getDisplayName());
                    fieldNamesSorted[k] = cf;
                }
                else {
                    // The first attribute field with the same name takes the display name.
                    // Example: identifiable NAME and POP, a rule styling on POP, and attributes
                    // NAME, POP, AREA give identifiable NAME, POP and renderable POP, AREA.
                    for(int j=0; j<vFields.size(); j++) {
                        cf = vFields.get(j);
                        if(fname.equalsIgnoreCase(cf.getName())) {
                            cf.setDisplayName(cursfield.getDisplayName());
                            fieldNamesSorted[k] = cf;
                            if(!columnDefinedInRenderingRules(cursfield.getName()))
                                vFields.remove(j);      // remove those displayed as identifiables   
                            break;                                                     
                        }
                    }
                }
            }
            fts.setIdentifiableAttributes(fieldNamesSorted);
            // Renderable attributes are set only when some remain after identifiable ones are
            // removed.
            if(vFields.size()>0)
                fts.setRenderableAttributes(vFields.toArray(new Field[vFields.size()]));
        }
    }
    
    /**
     * Searches the style columns and sub-style columns of every rendering rule without regard to
     * case; false when the definition has no rules.
     */
    private boolean columnDefinedInRenderingRules(String colName) {
        
        RenderingRule[] rules = def.getRenderingRules();
        if(rules == null)
            return false;
            
        String[] cols;
        
        for(int k=0; k<rules.length; k++) {
            cols = rules[k].getStyleColumns();
            if(cols!=null && cols.length>0) {
                for(int m=0; m<cols.length; m++) {
                    if(colName.equalsIgnoreCase(cols[m]))
                        return true;
                }                    
            }
            cols = rules[k].getSubStyleColumns();
            if(cols!=null && cols.length>0) {
                for(int m=0; m<cols.length; m++) {
                    if(colName.equalsIgnoreCase(cols[m]))
                        return true;
                }                    
            }
        }
        
        return false;
    }

    /**
     * Builds the final SQL for one window: converts the window to the theme SRID, applies the
     * scale limits (returning null when outside), widens it for rotation, then picks between
     * parameter substitution, a spatial window filter, an X/Y range filter or the query unchanged.
     * When SRIDs differ the select list is rebuilt so the geometry comes back in the master SRID.
     * It also switches the theme's label display on or off.
     */
    protected String rewriteQuery(Connection conn, Rectangle2D mbra,
                                  VisContext visCtx) {

        double xlo, ylo, xhi, yhi;
		xlo = mbra.getMinX();
		ylo = mbra.getMinY();
		xhi = mbra.getMaxX();
		yhi = mbra.getMaxY();

        SRS srs = null;
        int srid = def.getSrid();
        boolean tranqued = false; // transformed query area if needed
        double masterscale =  java.lang.Double.MIN_VALUE;
        boolean isGeodetic = false;
        String unit = null;
        String finalQuery;

        // The theme SRS comes from the data source's SRS cache; if it is missing for a positive
        // SRID only a warning is logged and the window is treated as not geodetic.
        SRSCache mc = DSManager.getSRSCache(owner.getDataSourceName());
        srs = mc.get(srid);
        if(srs != null) {
            isGeodetic = srs.isGeodetic();
            unit = srs.getUnit();
        }
        else if(def.getSrid()>0)
            log.warning("cannot locate an SRS object for srid: "+def.getSrid());

        // Keep a copy of the original query window
        double _llx = xlo;
        // The unconverted window is kept so the scale factor can compare heights before and after
        // conversion.
        double _lurx = xhi;
        double _lly = ylo;
        double _lury = yhi;

        double crtScaleL = visCtx.getCurrentScale(); // master scale

        // Labels are switched on for every call and switched off again only by the label scale
        // check below.
        getTheme().setShowLabels(true);

        // transform the query window into the theme SRID when it differs from the master SRID
        if ( visCtx.getMasterSRID()>0 && srid>0 &&
             (srid != visCtx.getMasterSRID())) {

            // An infinite current scale marks a full-extent request: the window is not converted,
            // but the flag is still set so the select list gets the SRID transform.
            if(crtScaleL == java.lang.Double.POSITIVE_INFINITY || crtScaleL == java.lang.Double.NEGATIVE_INFINITY)  {   // getFullExtent
                tranqued = true;
            }
            else {        
                double _url[] = new double[4];
                _url[0] = _llx;
                _url[1] = _lly;
                _url[2] = _lurx;
                _url[3] = _lury;

                // Util.convertMBR converts the corner array from the master SRID to the theme
                // SRID; a null result stops the query.
                double _lrl[] = Util.convertMBR(_url, visCtx.getMasterSRID(), srid, conn);

                if(_lrl == null) {
                    log.severe("Conversion of SRIDs returned null.");
                    return null;
                }

                xlo = _lrl[0];
                ylo = _lrl[1];
                xhi = _lrl[2];
                yhi = _lrl[3];
                tranqued = true;
            }
        }

        if(crtScaleL == java.lang.Double.POSITIVE_INFINITY || crtScaleL == java.lang.Double.NEGATIVE_INFINITY) {
            // full extent: no scale check
        }
        else {
            // compensate the theme scale for the SRID conversion
            double refneo = (_lury-_lly);
            // The theme scale factor is the ratio of window heights after and before conversion.
            // Example: height 2 in the master SRS and 4 in the theme SRS gives a factor of 2, so a
            // master scale of 1000 is compared as 2000; without conversion the factor is 1.
            double tempneo = (yhi-ylo);
            double themeScaleDelta = java.lang.Math.abs(tempneo/refneo);
            log.finer("[Master scale] "+crtScaleL+" [Theme scale factor] "+themeScaleDelta);
            masterscale = crtScaleL * themeScaleDelta;

            // In ratio mode the scale is turned into a ratio with srs.getRatioScale at a reference
            // point: for tile requests with differing SRIDs the master SRS and the request centre
            // are used and the factor is reset to 1; otherwise the centre of the converted window
            // is used. A missing SRS stops the query.
            if( getTheme().getScaleType() == "RATIO" ) {
                double _lx =0, _ly=0;
                if ( visCtx.getMasterSRID()>0 && srid>0 && ( srid != visCtx.getMasterSRID() ) && visCtx.isTileRequest() ) {
                    srs     = mc.get(visCtx.getMasterSRID());
                    _lx = (mbra.getCenterX()) ; // get view center
                    _ly = (mbra.getCenterY());
                    themeScaleDelta = 1.0;
                }
                else {  // NOTE: using window instead of view center
                    _lx = (xlo+xhi)/2.0 ; // window local centers
                    _ly = (ylo+yhi)/2.0;
                }
                // Geodetic tile requests measure the ratio at the origin instead of the window
                // centre.
                if(visCtx.isTileRequest() && srs != null && srs.isGeodetic()) {
                    _lx = 0; // centered at origin for geodetic
                    _ly = 0;
                }
                
                if(srs==null) {
                    log.severe("Theme must have SRS when using ratio scale mode.");
                    return null;
                }
                masterscale = srs.getRatioScale(crtScaleL * themeScaleDelta, new Point2D.Double(_lx,_ly));
                log.finer("Ratio scale to compare: "+masterscale);
            }

            // Outside the render scale limits the theme is not queried at all.
            if (!getTheme().withinRenderScaleLimits(masterscale)) {
                log.finer("Scale definition for theme " + getTheme().getName() +
                          " is out of range.");
                return null;
            }

            // Outside the label scale limits features are still loaded, but labels are hidden.
            if (!getTheme().withinLabelScaleLimits(masterscale)) {
                log.finer("Label Scale definition for theme " + getTheme().getName() +
                          " is out of range. Labels will not be rendered.");
                getTheme().setShowLabels(false);
            }
      }

        // round down the lower x bound for geodetic windows of moderate width
        if (isGeodetic &&
             (xhi - xlo) > 2 && (xhi - xlo) < 120)
        {
            // Geodetic windows wider than 2 and narrower than 120 units get their lower x bound
            // rounded down, e.g. -3.7 becomes -4, which only enlarges the window.
            xlo = java.lang.Math.floor(xlo);
            log.finest("jtvpxfmfxed: xl="+xlo);
        }
        
        log.finest("[ "+def.getName()+" ]:  "+xlo+","+ylo+","+xhi+","+yhi);
        
        // rotate
        if(visCtx.getRotation() != 0 && !def.isPassthrough() &&
           !(mbra.getWidth() == java.lang.Double.POSITIVE_INFINITY ||
              mbra.getHeight() == java.lang.Double.POSITIVE_INFINITY))  {
           // should include the query center when calculating rotated MBR
            // for the case of large rotation angel
            double[] rmbra = Util.rotateMBR(xlo, ylo, xhi, yhi, visCtx.getRotation());
            // The window becomes the union of itself and the MBR of the rotated window, so
            // features that rotate into view are also fetched; passthrough themes and infinite
            // windows skip this.
            if(rmbra != null) {
                xlo = java.lang.Math.min(rmbra[0],xlo);
                ylo = java.lang.Math.min(rmbra[1],ylo);
                xhi = Math.max(rmbra[2],xhi);
                yhi = java.lang.Math.max(rmbra[3],yhi);
                log.finest("Rotation angle: "+visCtx.getRotation());
                log.finest("Search window for rotation: "+xlo+","+ylo+","+xhi+","+yhi);
            }
        }

        String _q = def.getQuery();

        // A query that already holds SDO_ORDINATE_ARRAY with four ? placeholders gets the window
        // values put in place of them and is returned without any further filter or SRID
        // transform.
        if(passThruWithFilterParams(_q.toUpperCase())) // we have filter criteria
             return substituteFilterParams(_q, xlo, ylo, xhi, yhi); // and substitue it with given mbr

        // The filter branch runs only for themes that are not passthrough and windows that are
        // finite.
        if(!(def.isPassthrough() ||
           (mbra.getWidth() == java.lang.Double.POSITIVE_INFINITY ||
              mbra.getHeight() == java.lang.Double.POSITIVE_INFINITY))) {
             // The device window size in pixels feeds the min_resolution calculation in getFilter.
             if(visCtx.getDeviceWindow() !=null)  {
                 viewResX = visCtx.getDeviceWindow().getWidth();
                 viewResY = visCtx.getDeviceWindow().getHeight();
                 log.finer("View ResX: "+viewResX+" View resY: "+viewResY);
             }

             dbVersion = Util.getDBVersion(conn);
             log.finer("Database Version: "+dbVersion);

            // The filter is built on the possibly converted and widened window, in the theme SRID.
            String filter = getFilter(def.getSpatialColumn(),
                                         def.getSrid(),
                                         xlo, ylo, xhi, yhi,
                                         def.is9i(), isGeodetic);

            // When the SRIDs differ, a probe query wrapped with rownum < 1 returns no rows, only
            // column names; the select list is rebuilt with the spatial column wrapped in
            // sdo_cs.transform and aliased back to its own name so loadFeaturesInAdjustedMBR still
            // finds it by name. Example: columns ID, GEOM, NAME with master SRID 3857 give select
            // ID, sdo_cs.transform(GEOM,3857) GEOM, NAME.
            if (tranqued && !isXYjdbc() && visCtx.getMasterSRID()>0 && srid>0 ) {
                String ns = "select ";
               
                // empty query used only to read the column names
                String ndnc1 = "SELECT * FROM ( "+_q+" ) WHERE rownum < 1";
                	
                ResultSet rs1 = null;
                PreparedStatement stmt1 = null;
                            
                try {                        
                        stmt1 = conn.prepareStatement(ndnc1);

                        // The probe wraps the same query, so the same parameters must be bound to
                        // its placeholders.
                        if(bindingParameters != null) {
                        	for(int i=0; i < bindingParameters.length; i++) {
                        		DynGeomThemeProducer.setBindingVariable(conn, stmt1, bindingParameters[i], i+1);
                        	}
                        }
           
                       rs1= stmt1.executeQuery();
                       
                       ResultSetMetaData md1 = rs1.getMetaData();
                       int numCols1 = md1.getColumnCount();
                       String column1;

                       for(int i1 = 1; i1 <= numCols1; ++i1) {
                           if(i1 > 1)
                                ns += ", ";
                           column1 = md1.getColumnName(i1);
                            if(column1.equalsIgnoreCase(def.getSpatialColumn()))
                                ns += "sdo_cs.transform("+def.getSpatialColumn()+","+visCtx.getMasterSRID()+") "+def.getSpatialColumn();
                            else
                                ns += column1;
                        } // for
                }
                catch(Exception dnce) {
                    log.warning("Exception while retrieving column names:\n" + dnce);
                    // The IllegalStateException leaves rewriteQuery; inside
                    // loadFeaturesInAdjustedMBR it is caught and rethrown as a DataException.
                    throw new IllegalStateException("Exception while retrieving column names", dnce);
                }
                finally {
                    try {
                        if(rs1!=null)  rs1.close();
                    }
                    catch(Exception ex) {
                        log.warning(ex.getMessage());
                    }
                    try {
                        if(stmt1!=null)  stmt1.close();
                    }
                    catch(Exception ex) {
                        log.warning(ex.getMessage());
                    }
                }

                // The rebuilt select list replaces SELECT * around the original query, followed by
                // the spatial filter.
                finalQuery = ns+" FROM ( "+_q+" ) WHERE "+filter;

                 log.finest("["+def.getName()+"] Query changed: "+finalQuery);

             }
             else if(!(isXYjdbc())) {
                 // Geometry themes in the same SRID keep every column and only add the spatial
                 // filter.
                 finalQuery = "SELECT * FROM ( "+_q+" ) WHERE "+filter;
             }
             else {
                String filter2  = "";
                if(def.getPointXColumn() == null || def.getPointYColumn() == null) {
               // do nothing
                }
                else {
                    // X/Y themes filter on an inclusive range of both columns, e.g. X >= 0.0 and X
                    // <= 10.0 and Y >= 5.0 and Y <= 6.0.
                    filter2 += (""+def.getPointXColumn() + " >= " + xlo + 
                                " and " + def.getPointXColumn() + " <= " + xhi);
                    filter2 += (" and " +
                                def.getPointYColumn() + " >= " + ylo + 
                                " and " + def.getPointYColumn() + " <= " + yhi);
                }
                finalQuery = "SELECT * FROM ( "+_q+" ) WHERE "+filter2;
             }                 
        }
        else { // pass-through or full extent: no spatial filter
            if (tranqued && !isXYjdbc() && visCtx.getMasterSRID()>0 && srid>0 ) {
                String ns = "select ";
                ResultSet rs1 = null;
                PreparedStatement stmt1 = null;
                // Same probe as above, for the case without a spatial filter, so the geometry
                // still comes back in the master SRID.
                String ndnc1 = "SELECT * FROM ( "+def.getQuery()+" ) WHERE rownum < 1";
                    	
                try {                        

                   stmt1 = conn.prepareStatement(ndnc1);
                       if(bindingParameters != null) {
                       	   for(int i=0; i < bindingParameters.length; i++) {
                       	      DynGeomThemeProducer.setBindingVariable(conn, stmt1, bindingParameters[i], i+1);
                       	   }
                      }
                      rs1= stmt1.executeQuery();
                      ResultSetMetaData md1 = rs1.getMetaData();
                      int numCols1 = md1.getColumnCount();
                      String column1;

                      for(int i1 = 1; i1 <= numCols1; ++i1) {
                          if(i1 > 1)
                               ns += ", ";
                          column1 = md1.getColumnName(i1);
                          if(column1.equalsIgnoreCase(def.getSpatialColumn()))
                               ns += "sdo_cs.transform("+def.getSpatialColumn()+","+visCtx.getMasterSRID()+") "+def.getSpatialColumn();
                           else
                               ns += column1;
                          } // for
                      }
                      catch(Exception dnce) {
                          log.warning("Exception while retrieving attribute names: " + dnce);
                          throw new IllegalStateException("Exception while retrieving attribute names", dnce);
                       }
                       finally {
                           try {
                               if(rs1!=null)  rs1.close();
                           }
                           catch(Exception ex) {
                               log.warning(ex.getMessage());
                           }
                           try {
                               if(stmt1!=null)  stmt1.close();
                           }
                           catch(Exception ex) {
                               log.warning(ex.getMessage());
                           }
                       }

                       // No WHERE clause is added here, since passthrough and infinite windows
                       // take all rows of the query.
                       finalQuery = ns+" FROM ( "+def.getQuery()+" )";
                       log.finest("Query changed: "+finalQuery);
                }
                else {

                     // Without an SRID difference the definition's query is used as written.
                     finalQuery = def.getQuery();
                }     
        }
            
        return finalQuery;
    }

    /**
     * Builds an SDO_FILTER predicate with a rectangle given by its lower-left and upper-right
     * corners. A min_resolution hint is added when a minimum feature size is set and the database
     * version string matches one of the listed releases or Util.is11gOrAfter accepts it.
     */
    final String getFilter(String geomColumn,
                           int srid,
                           double xlo, double ylo, 
                           double xhi, double yhi,
                           boolean is9i,
                           boolean isGeodetic) {

        StringBuffer sb = new StringBuffer(256);
        String spatialQueryType = "'querytype=WINDOW'";

        if(getTheme().getDecorator().getMinimumFeatureSizePx()>0 && dbVersion != null &&
           (dbVersion.indexOf(" 10.2")>0 ||
              dbVersion.indexOf(" 10.1.0.3")>0 ||           
              dbVersion.indexOf(" 10.1.0.4")>0 ||
              Util.is11gOrAfter(dbVersion)))
        {
            // The resolution is the smaller of window units per pixel in x and y, times the
            // minimum size in pixels. Example: width 1000 over 500 px gives 2, height 600 over 400
            // px gives 1.5, so 1.5; a minimum of 3 px makes it 4.5.
            double minRes = java.lang.Math.min((xhi - xlo)/viewResX,
                                               (yhi - ylo)/viewResY);
            minRes *= getTheme().getDecorator().getMinimumFeatureSizePx();
            if(isGeodetic) {
                // For geodetic data the degree value is turned into metres using an Earth radius
                // of 6378137 m, about 111319.49 m per degree.
                minRes *= (java.lang.Math.PI * 6378137.0 / 180.0);
            }
            spatialQueryType = "'min_resolution="+minRes+" querytype=WINDOW'";                
        }

        // In this case the rectangle is built with SRID 0 and passed through
        // SDO_CS.VIEWPORT_TRANSFORM to the theme SRID; an early return skips the shared return
        // below.
        if(is9i && isGeodetic) {
            sb.append("MDSYS.SDO_FILTER("+geomColumn+", ");
            sb.append("MDSYS.SDO_CS.VIEWPORT_TRANSFORM(");
            sb.append("MDSYS.SDO_GEOMETRY( 2003, 0, NULL, "+
                        "MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), "+
                        "MDSYS.SDO_ORDINATE_ARRAY("+xlo+","+ylo+","+xhi+","+yhi+"))"+
                        ", "+srid+" ), " + spatialQueryType + ") = 'TRUE'");

            return sb.toString();                    
        }
        else {
            sb.append("MDSYS.SDO_FILTER("+geomColumn+", ");
            sb.append("MDSYS.SDO_GEOMETRY(2003, ");

            // An SRID of 0 is written as NULL so the rectangle carries no coordinate system.
            if(srid==0)
                sb.append("NULL");
            else
                sb.append(srid);

            sb.append(", NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(" +
                       xlo + "," + ylo + "," + xhi + "," + yhi + ")), "+spatialQueryType+") = 'TRUE'");
        }

        return sb.toString();
    }

    /**
     * The caller passes the query in upper case. It needs SDO_ORDINATE_ARRAY and a ?, then takes
     * the text from the first ? to the last one inclusive and requires its first four tokens,
     * split on commas and whitespace, to be ?. Example: "(?, ?, ?, ?)" gives "?, ?, ?, ?" and
     * true; "(?, ?) AND A = ?" yields the token "?)" and false.
     */
    final boolean passThruWithFilterParams(String query) { // SQL to check
        if(query.indexOf("SDO_ORDINATE_ARRAY") == -1)
            return false;

        int firstParamIndex = query.indexOf("?");   

        if(firstParamIndex == -1)
            return false;
            
        try {
            // Fewer than four tokens make nextToken throw, which is caught below, logged and
            // answered with false.
            String filter = query.substring(firstParamIndex, query.lastIndexOf("?")+1);

            StringTokenizer st = new StringTokenizer(filter, ", \n\t\r\f");

            String token = null;

            token = st.nextToken();
            if(!token.equals("?"))
                return false;
            token = st.nextToken();
            if(!token.equals("?"))
                return false;
            token = st.nextToken();
            if(!token.equals("?"))
                return false;
            token = st.nextToken();
            if(!token.equals("?"))
                return false;
            return true;
        }
        catch(Exception ef) {
            log.severe(RSBundle.getMsg("MAPVIEWER-01030"));    // invalid filter criteria
            return false;
        }
    }

    /**
     * Replaces everything from the first ? to the last ? inclusive with the four window values.
     * Example: "ARRAY(?, ?, ?, ?))" with window 0, 1, 2, 3 becomes "ARRAY(0.0, 1.0, 2.0, 3.0))";
     * text between the first and last ? is dropped.
     */
    final String substituteFilterParams(String query,
                                        double xlo, double ylo, 
                                        double xhi, double yhi) {
                                                                             
        StringBuffer sret = new StringBuffer(query.length()+50);
        
        int fpi = query.indexOf("?");
        
        if(fpi == -1)
            return query;
            
        int lpi = query.lastIndexOf("?");

        if(lpi == -1)
            return query;
            
        sret.append(query.substring(0, fpi));
        sret.append(""+xlo+", "+ylo+", "+xhi+", "+yhi);
        sret.append(query.substring(lpi+1));
        
        return sret.toString();        
    }

    /**
     * After this the accessors return null or zero until prepareData runs again.
     */
    @Override
    public void destroy() {
        if (features != null) {
            features.destroy();
        }
        features = null;
    }
    
    /**
     * Sets the flag first, so the row loop stops even if cancelling fails, then cancels the
     * statement currently held; cancel errors are only logged.
     */
    @Override
    public void abort() {
        aborted = true;
        try {
        if(stmt != null)
            stmt.cancel();
        }
        catch(Exception se) {
            log.warning(se.getMessage());
        }
    }

    /**
     * Dispatches on the value's runtime type to the matching PreparedStatement setter; a type not
     * listed here raises IllegalArgumentException naming its class.
     */
    public static void setBindingVariable(Connection conn, PreparedStatement stmt, Object value, int index)
    throws SQLException, IllegalArgumentException {
        if(value instanceof String) {
            stmt.setString(index, (String) value);
        }
        else if(value instanceof Integer) {
            stmt.setInt(index, ((Integer) value).intValue());
        }
        else if(value instanceof Double) {
            stmt.setDouble(index, ((Double) value).doubleValue());
        }
        else if(value instanceof Float) {
            stmt.setFloat(index, ((Float) value).floatValue());
        }
        else if(value instanceof Long) {
            stmt.setLong(index, ((Long) value).longValue());
        }
        else if(value instanceof Short) {
            stmt.setShort(index, ((Short) value).shortValue());
        }
        else if(value instanceof Byte) {
            stmt.setByte(index, ((Byte) value).byteValue());
        }
        else if(value instanceof BigDecimal) {
            stmt.setBigDecimal(index, (BigDecimal) value);
        }
        else if(value instanceof byte[]) {
            stmt.setBytes(index, (byte[]) value);
        }
        else if(value instanceof Date) {
            stmt.setDate(index, (Date )value);
        }
        else if(value instanceof Time) {
            stmt.setTime(index, (Time )value);
        }
        else if(value instanceof Timestamp) {
            stmt.setTimestamp(index, (Timestamp )value);
        }
        else if(value instanceof ArrayParameter) {
            // An ArrayParameter is turned into an SQL array on the same connection before binding.
            stmt.setArray(index, ((ArrayParameter) value).createSQLArray(conn));
        }
        else if(value instanceof JGeometry) {
	    JGeometry jgeom = (JGeometry) value;
	    // For a geodetic SRID a circle is linearized before storing, then the geometry is
	    // converted into a database object with descriptors created for this connection.
	    if(Util.isGeodetic(jgeom.getSRID())) {
                if (jgeom != null && jgeom.isCircle())
		    jgeom = Util.linearizeCircle(jgeom);
	    }
	    
	    Object gobj = JGeometry.store(jgeom, conn, Util.createDBGeomDescriptors(conn));
	    
            stmt.setObject(index, gobj);
        }
        else
            throw new IllegalArgumentException("Binding data type not supported:"+value.getClass().toString());
    }

    /**
     * Takes effect on the next prepareData; the array itself is stored, not a copy.
     */
    public void setBindingParameters(Object[] bindingParameters) {
    	this.bindingParameters = bindingParameters;
     }

    public Object[] getBindingParameters() {
    	return this.bindingParameters;
    }

    /**
     * Overridable factory used for every feature created in loadFeaturesInAdjustedMBR.
     */
    @Override
    public StyledFeature getNewStyledFeatureInstance() {
        return new StyledFeature();
    }

    // true when the theme uses X/Y point columns instead of a geometry column
    public boolean isXYjdbc() {
       // Both column names must be present and non-blank after trimming; one blank name makes the
       // theme a geometry theme.
       if (def.getPointXColumn() == null ||
           def.getPointXColumn().trim().length() <1 ||
           def.getPointYColumn() == null ||
           def.getPointYColumn().trim().length() <1) {
           return false;
       }
       return true;
    }

    // set the query mbr. used to perform query request and for the subsequent mapping request
    public void setRequestMBR(double[] mbr) {
       // Copies the first four values into the existing array, so references returned by
       // getRequestMBR see the new values.
       for (int i=0;i<4;i++) {
          queryMBR[i] = mbr[i];
       }
    }
    // set the second query mbr, in case we are querying for data in wrapped regions
    public void setRequestMBR2(double[] mbr) {
       // Called only when the window is split; the array is updated in place.
       for (int i=0;i<4;i++) {
          queryMBR2[i] = mbr[i];
       }
    }
    // get the query mbr. used to perform query request and for the subsequent mapping request
    public double[] getRequestMBR() {
       // Returns the internal array itself, so changes by the caller alter the stored window.
       return queryMBR;
    }
    // get the second query mbr, in case we are querying for data in wrapped regions
    public double[] getRequestMBR2() {
       // Returns the internal array, which still holds NaN or older values when the latest window
       // was not split.
       return queryMBR2;
    }


}
