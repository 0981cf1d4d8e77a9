/*
 * Loads the features of a database geometry theme for one map request and hands them to a
 * LocalThemeDataProducer, which then answers every lookup, selection and MBR call. prepareData
 * chooses between two paths. When the theme's caching mode is 2 and its SRID matches the master
 * SRID (or the master SRID is 0), pinAll loads every row once into a cache group and the
 * definition's R-tree, and each request is then answered from that tree. Otherwise a windowed SQL
 * query runs per request; the box may be split in two, converted to the native SRID and
 * scale-checked first. Both paths rotate, shift and project each geometry and drop features that
 * fall out, reading rows laid out as id, geometry, style name, label, label style, label flag,
 * rule name and then attribute columns. Per-request state lives in fields (abort flag, request
 * MBRs, data extent), while the definition holds the state shared across requests.
 */
package oracle.sdovis.theme;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleResultSet;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.BuiltinStyles;
import oracle.sdovis.CacheMgr2;
import oracle.sdovis.DataException;
import oracle.sdovis.Graticule;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.MapMaker;
import oracle.sdovis.Proj;
import oracle.sdovis.RSBundle;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.cache.CacheGroup;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.query.SDOBoxFilter;
import oracle.sdovis.query.SpatialOp;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.util.I18nUtil;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.TopThemeQueries;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;

/**
 * Data fetching and caching for a predefined geometry theme.
 */
public class PredGeomThemeProducer implements ThemeDataProducer {
    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /**
     * Theme whose definition, decorator settings and fetch size drive every query; set once in the
     * constructor.
     */
    protected Theme owner;
    /**
     * Definition cast from the owner's. It holds the query helper, styling rules, caching mode,
     * cache group names and R-tree, and is the lock pinAll synchronizes on, so its state is shared
     * with any other producer built from the same definition.
     */
    protected PredGeomThemeDefinition def;
    /**
     * Result of the last load; every delegating method answers null or 0 while it is null.
     */
    LocalThemeDataProducer features;
    /**
     * Union of the MBRs of geometries kept by the last query; reset to null when a query starts
     * and grown by extendMbr, or inline in fetchFeatures.
     */
    Rectangle2D mDataExtent;

    /**
     * binding paramaters for the query
     */
    private Object[] bindingParameters = null;
    /**
     * Statement of a running fetchFeatures query, kept in a field so abort can cancel it from
     * another thread; the other query paths use local statements that abort cannot reach.
     */
    private PreparedStatement stmt = null;
    /**
     * Set by abort and cleared by prepareData; the window loading loop checks it before each row,
     * and its finally block empties the result when it is set.
     */
    private boolean aborted = false;

    /*
     * the request mbr before transformation to the native SRS
     */
    private double[] queryMBR = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
    // second MBR if query is split into two
    private double[] queryMBR2 = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};

    private PredGeomThemeProducer() {
    }

    /**
     * Resource bundle class used to translate labels; when it is null, or the request has no user
     * language, labels are copied untranslated.
     */
    private String resourceClass = null;
    /* how often the sdo loading thread yields to other threads, in number of features */
    private static final int YIELD_COUNT = 20;

    /**
     * Constructs a producer for the persistent geometry theme
     * @param theme  the <code>Theme</code> this producer belongs to.
     * @param binds bind variables for the Theme base query
     */
    public PredGeomThemeProducer(Theme theme, Object[] binds) {
        // binds are kept by reference and passed to every statement the query helper prepares,
        // including the full load in pinAll.
        owner = theme;
        def = (PredGeomThemeDefinition) owner.getDefinition();
        // The query helper is created lazily and stored on the definition, so later producers for
        // the same definition reuse it instead of building their own.
        if (def.getQueryHelper() == null) {
            PredGeomThemeQueryHelper helper = new PredGeomThemeQueryHelper(def);
            def.setQueryHelper(helper);
        }
        bindingParameters = binds;
        resourceClass = def.getResourceClassName();
    }

    @Override
    public Theme getTheme() {
        return owner;
    }

    @Override
    public int size() {
        if (features != null) return features.size();
        return 0;
    }

    @Override
    public void setStyledFeatures(StyledFeature[] feats) {
        // Replaces any earlier result with a fresh delegate; the previous delegate is not
        // destroyed here.
        features = new LocalThemeDataProducer(getTheme());
        features.setStyledFeatures(feats);
    }

    /**
     * @param mw The windows on the master device ( not the data device )
     * @return Number of features loaded
     */
    @Override
    public int prepareData(Rectangle2D mw, VisContext vc) throws DataException {
        // Clears an earlier abort so it does not cut short this new request.
        aborted = false;
        double xl = 0, xh = 0, yl = 0, yh = 0;
        // A special master window stands for an unbounded request, so the corners become
        // infinities and are passed on as the query corners of the SQL path.
        if( MapMaker.isSpecial( mw ) ) {
            xl = Double.NEGATIVE_INFINITY; yl = Double.NEGATIVE_INFINITY;
            xh = Double.POSITIVE_INFINITY; yh = Double.POSITIVE_INFINITY;
        } else {
            xl = mw.getMinX(); yl = mw.getMinY();
            xh = mw.getMaxX(); yh = mw.getMaxY();
        }

        // This local list shadows the field of the same name; the field is replaced only at the
        // end, by setStyledFeatures(Vector).
        Vector features = null;
        //use RTree only when the SRid of the data is the same as that of the master device (w/srid)
        if ((def.getSrid() == vc.getMasterSRID() || vc.getMasterSRID() == 0) && def.getCachingMode() == 2) {
            // When no tree exists yet, pinAll loads every feature using a context whose master
            // SRID is the theme's own SRID, so the cached geometries stay in native coordinates.
            if (def.getTree() == null) {
                try {
                    VisContext ctx = new VisContext();
                    ctx.setMasterSRID(def.getSrid());
                    pinAll(ctx);
                } catch (Throwable t) {
                	// Any failure, Errors included, drops the definition to caching mode 1 before
                	// the retry, so the recursive call takes the windowed SQL branch instead of
                	// trying to pin again.
                	log.severe(t.getMessage());
                	def.setCachingMode(1);
                    return this.prepareData(mw, vc);
                }
            }
            features = fetchFromInMemoryCache(mw, vc);
        } else {
            try {
                // The corners are in master device coordinates; loadFeaturesInWindow converts them
                // to the native SRID when the two SRIDs differ.
                features = loadFeaturesInWindow(xl, yl, xh, yh, vc);
            } catch (Exception e) {
                String msg = e.getMessage();
                // A null message, or one containing the ORA-01013 code, is reported as a user
                // abort; any other failure is logged with the theme name and then wrapped.
                if (msg == null || msg.indexOf("ORA-01013") >= 0) throw new DataException("Aborted by user.", e);
                else {
                    log.log(Level.SEVERE, "*** Exception while querying theme: " + def.getName(), e);
                    throw new DataException("Exception while querying theme: " + def.getName(), e);
                }
            }
        }
        // Returns the number of features handed to the delegate: 0 when the load returned null,
        // for example after a scale miss, a failed transform or no connection.
        return setStyledFeatures(features);
    }

    /*
     * Note: if rotation is specified, than both the query window and the theme data has to be rotated.
     */
    Vector fetchFromInMemoryCache(Rectangle2D mdw, VisContext vc) throws DataException {
        // isRotated turns on per-feature rotation only after a rotated window has actually been
        // computed below.
        boolean isRotated = false;
        Rectangle2D mquery = mdw;   // store the original query window.
        double xl = mdw.getMinX(), xh = mdw.getMaxX(), yl = mdw.getMinY(), yh = mdw.getMaxY();
        log.finest( "Search window: " + xl + ',' + yl + ',' + xh + ',' + yh );
        Vector ret = new Vector(128, 128);
        // dataScale starts as the request scale and is replaced by a ratio scale for RATIO themes;
        // an infinite scale skips every scale and rotation check.
        double scale = vc.getCurrentScale();
        double dataScale = scale;
        // Labels are shown by default; the scale checks below may turn them off.
        getTheme().setShowLabels(true);
        if (scale != Double.POSITIVE_INFINITY && scale != Double.NEGATIVE_INFINITY) {
            // The ratio is measured at the window centre in the theme SRS, which on this path
            // equals the master SRS unless the master SRID is 0.
            if (getTheme().getScaleType() == "RATIO") {
                SRS msrs = DSManager.getSRSCache(def.getDataSourceName()).get(def.getSrid());
                // Without a cached SRS no ratio can be computed, so a data error is reported and
                // an empty list is returned.
                if (msrs == null) {
                    vc.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01025"));
                    return ret;
                }
                if (mdw != null) {
                    dataScale = msrs.getRatioScale(scale, new Point2D.Double(mdw.getCenterX(), mdw.getCenterY()));
                } else {
                    dataScale = msrs.getRatioScale(scale, null);
                }
                log.finer("Ratio scale to compare: " + dataScale);
            }

            // Outside the render scale limits nothing is drawn and an empty list is returned;
            // outside only the label limits, the features are kept with labels turned off.
            if (!getTheme().withinRenderScaleLimits( dataScale ) ) {
                log.finer("Scale definition for theme "+getTheme().getName( )+" is out of range.");
                return ret;
            }
            if( !getTheme().withinLabelScaleLimits( dataScale ) ) {
            	log.finer("Label Scale definition for theme "+getTheme().getName( )+" is out of range. Labels will not be rendered.");
            	getTheme().setShowLabels(false);
            }
            // The search window grows to the union of itself and its rotated MBR, so features that
            // rotate into view are found. For example, x 0..10 with a rotated MBR of -2..12
            // becomes -2..12, while a rotated MBR inside the window leaves it unchanged.
            if (vc.getRotation() != 0) {
                // Usually, set as "query extent".
                double[] rotMBR = Util.rotateMBR(xl, yl, xh, yh, vc.getRotation());
                if (rotMBR != null) {
                    xl = Math.min(rotMBR[0], xl);
                    yl = Math.min(rotMBR[1], yl);
                    xh = Math.max(rotMBR[2], xh);
                    yh = Math.max(rotMBR[3], yh);
                    log.finest("Rotation angle: " + vc.getRotation());
                    log.finest( "Search window for rotation: " + xl + ',' + yl + ',' + xh + ',' + yh );
                    isRotated = true;
                    mquery = new Rectangle2D.Double(xl, yl, xh - xl, yh - yl);
                } else
                    log.info("Rotated MBR is null. Rotation ignored.");
            }
        }

        // A bundle is looked up only when both a resource class and a user language exist.
        ResourceBundle rb = null;
        if (resourceClass != null && vc.getUserLanguage() != null) {
            rb = I18nUtil.getRB(resourceClass, vc.getUserLanguage());
        }

        // Candidates come from the R-tree that pinAll built on the definition. The transformed
        // geometry and the copied fields go into a new StyledFeature, and no setter of the cached
        // feature is called.
        Vector svs = def.searchStyledFeatures(mquery);
        if (svs != null) {
            Proj proj = vc.getProjection();

            for(int j=0; j<svs.size( ); j++) {
                StyledFeature feat = (StyledFeature) svs.get(j);
                JSDOGeometry g = feat.getGeometry();
                // Geometries are rotated about the centre of the enlarged search window.
                if (isRotated) {
                    // rotate the geometry directly about the window center
                    JGeometry jb = Util.rotateGeometry(g, (xl + xh) / 2.0, (yl + yh) / 2.0,
                            vc.getRotation());
                    if (jb == null) continue;
                    // back to JSDOGeometry
                    g = JSDOGeometry.recast(jb);
                    if (g == null) continue;
                }

                // Tile requests shift against the tile window itself and other requests against
                // the context's query window; a null result drops the feature.
                g = vc.getSrs().shift(g, vc.isTileRequest()? mdw: vc.getQueryWindow());
                // g is null if is not in world box
                if (g == null) continue;
                // With a projection, a geometry containing the point opposite the projection
                // centre is skipped, and so is one the projection fails to map.
                if (proj != null) {
                    Proj.P2 opp = proj.getOpposite();
                    if (g.pointInPolygon(opp.x, opp.y)) continue;
                    g = SRS.proj(g, proj, 0);
                    if (g == null) continue;
                }

                StyledFeature sf = getNewStyledFeatureInstance();
                sf.setShapeSimplified(feat.isShapeSimplified());
                sf.setID(feat.getID());
                sf.setFeatureStyleName(feat.getFeatureStyleName());
                sf.setDataSource(feat.getDataSource());
                sf.setThemeName( def.getName());
                String label = feat.getLabel();
                sf.setLabel(feat.getLabel());
                // A translation is attempted only for a non-null label when a bundle was found;
                // the untranslated label is always set.
                if (label != null && rb != null) {
                    sf.setTranslatedLabel(I18nUtil.getTranslation(label, rb));
                }
                sf.setLabelStyleName(feat.getLabelStyleName());
                sf.setRenderableAttributes(feat.getRenderableAttributes());
                sf.setIdentifiableAttributes(feat.getIdentifiableAttributes());
                sf.setRenderingRules(feat.getRenderingRules());
                sf.setGeometry(g);
                ret.addElement(sf);
            }
        }

        return ret;
    }

    @Override
    public void postPreparation(VisContext vc) {
        if (features != null) features.postPreparation(vc);
    }

    @Override
    public StyledFeature getStyledFeature(int nth) {
        if (features != null)
            return features.getStyledFeature(nth);
        return null;
    }

    /**
     * Returns the MBR of the loaded features, or null if nothing is loaded.
     */
    @Override
    public double[] getDataMBR() {
        if( features == null ) return null;
        return features.getDataMBR();
    }

    @Override
    public StyledFeature[] getStyledFeatures() {
        if (features != null) return features.getStyledFeatures();
        return null;
    }

    @Override
    public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D rect, String order) {
        if (features != null)
        return features.getSelectedFeaturesAsTheme(rect, order);
        return null;
    }

    @Override
    public StyledFeature[] getSelectedFeatures(Rectangle2D rect) {
        if (features != null) return features.getSelectedFeatures(rect);
        return null;
    }

    /**
     * Returns null both when no connection is available and when obtaining one throws, reporting a
     * data error through the context each time; callers treat null as "load nothing".
     */
    public Connection getDBConnection(VisContext vc) throws DataException {
        Connection conn = null;
        try {
            conn = DSUtil.getDBConnection(def.getDataSourceName(), vc);
            if (conn == null) {
                vc.processDataError(null, log, "Cannot obtain connection for data source: "+def.getDataSourceName( )+". " +
                                  "Max connection limit reached?");
                return null;
            }
        } catch (Exception e) {
            vc.processDataError(e, log, "Exception when obtaining connection for data source: "+def.getDataSourceName( ));
            return null;
        }
        return conn;
    }

    /*
     *  Simply merge the two sub mbrs to get one request mbr;
     */
    private void mergeReqMBRs(double[] qmbr1, double[] qmbr2, double[] newQmbr) {
        // A NaN minX in the first box means no request box was stored, so newQmbr is left
        // untouched.
        if (Double.isNaN(qmbr1[0])) {
            log.finest("Error in qmbr1: request window not properly specified. ");
            return;
        }

        // The y range always comes from the first box; only the x range is widened, by the width
        // of the second box.
        newQmbr[1] = qmbr1[1];
        newQmbr[3] = qmbr1[3];
        if (Double.isNaN(qmbr2[0])) {
            newQmbr[0] = qmbr1[0];
            newQmbr[2] = qmbr1[2];
        } else {
            // If the first box lies east of the second, the width is added to its right edge, else
            // subtracted from its left. For example, [170,-10,180,10] with [-180,-10,-170,10]
            // gives [170,-10,190,10], and [-180,-10,-170,10] with [170,-10,180,10] gives
            // [-190,-10,-170,10].
            if (qmbr1[0] > qmbr2[2]) {
                newQmbr[0] = qmbr1[0];
                newQmbr[2] = qmbr1[2] + (qmbr2[2] - qmbr2[0]);
            } else {
                newQmbr[0] = qmbr1[0] - (qmbr2[2] - qmbr2[0]);
                newQmbr[2] = qmbr1[2];
            }
        }
    }

    /**
     * Decides whether the theme is drawn at this request's scale and turns labels off when only
     * the label range fails; it also returns false when a RATIO theme has no SRS.
     */
    private boolean checkThemeScale(double xl, double yl, double xh, double yh,
                                    double[] q_mbr, double[] q_mbr2, Connection conn, VisContext vc, boolean split) throws DataException {
        // Check the theme scale range
        double x0 = Double.NaN;
        double y0 = Double.NaN;
        double x1 = Double.NaN;
        double y1 = Double.NaN;

        // For a split query the two boxes are merged first, so the height used below spans the
        // whole request.
        if (split) { // to construct a new mbr from the sub mbrs if query is splitted;
            double[] new_q_mbr = new double[4];
            mergeReqMBRs(q_mbr, q_mbr2, new_q_mbr);
            x0 = new_q_mbr[0];
            y0 = new_q_mbr[1];
            x1 = new_q_mbr[2];
            y1 = new_q_mbr[3];
        } else {
            x0 = q_mbr[0];
            y0 = q_mbr[1];
            x1 = q_mbr[2];
            y1 = q_mbr[3];
        }

        // use the cached srs object
        SRSCache sc = DSManager.getSRSCache(def.getDataSourceName());
        SRS msrs = sc.get(def.getSrid());

        // factor turns the master scale into data units. For example, a device window 100 high
        // against a native box 50 high gives 0.5, so a master scale of 20000 becomes 10000. A zero
        // device height makes factor infinite, or NaN when both heights are 0.
        double dataWindowHeight = Math.abs(y1 - y0);
        double deviceWindowHeight = Math.abs(yh - yl);
        double factor = dataWindowHeight / deviceWindowHeight;
        double scale = vc.getCurrentScale();

        log.finer( "[Master scale] "+scale+" [Theme scale factor] "+factor );
        scale *= factor;
        // For RATIO themes with two different positive SRIDs, the master SRS and the device window
        // centre are used and factor is reset to 1; otherwise the centre of the native box is
        // used.
        if (getTheme().getScaleType() == "RATIO") {
            double midX = Double.NaN,
                   midY = Double.NaN;
            if (vc.getMasterSRID() > 0 && def.getSrid() > 0 && def.getSrid() != vc.getMasterSRID()) {
                msrs = sc.get(vc.getMasterSRID());
                midX = (xl + xh) / 2;
                midY = (yl + yh) / 2;
                factor = 1;
            } else {
                midX = (x0 + x1) / 2;
                midY = (y0 + y1) / 2;
            }

            // Geodetic tile requests measure the ratio at (0,0), so the ratio does not vary with
            // the tile's midpoint.
            if (vc.isTileRequest()) {
                if (msrs != null && msrs.isGeodetic()) {
                    midX = midY = 0;
                }
            }
            if (msrs == null) {
                vc.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01025"));
                return false;
            }
            // The ratio scale is rounded to a whole number before the limit checks.
            scale = Math.round(msrs.getRatioScale(vc.getCurrentScale() * factor, new Point2D.Double(midX, midY)));
            log.finer("Ratio scale to compare: " + scale);
        }

        if (!getTheme().withinRenderScaleLimits(scale)) {
            log.finer("Scale definition for theme " + getTheme().getName() + " is out of range.");
            return false;
        }
        if (!getTheme().withinLabelScaleLimits(scale)) {
            log.finer("Label Scale definition for theme " + getTheme().getName() + " is out of range. Labels will not be rendered.");
            getTheme().setShowLabels(false);
        }

        return true;
    }

    /**
     * @param xl x-coord of lower left corner in device units
     * @param yl y-coord of lower left corner in device units
     * @param xh x-coord of upper right corner in device units
     * @param yh y-coord of upper right corner in device units
     */
    public Vector loadFeaturesInWindow(double xl, double yl, double xh, double yh, VisContext vc) throws Exception {
        Vector ret = null;
        Connection conn = null;

        // The SRS lookup only decides whether the data is geodetic; a missing SRS for a positive
        // SRID logs a warning and the data is treated as non-geodetic.
        SRS msrs = DSManager.getSRSCache(def.getDataSourceName()).get(def.getSrid());
        log.finest( "Srid is " + def.getSrid());
        boolean isGeodetic = false;
        if (msrs != null) {
            isGeodetic = msrs.isGeodetic();
        } else if (def.getSrid() > 0) {
        	log.warning("cannot locate an SRS object for srid: " + def.getSrid());
        }

        // The original device corners are kept for the scale check and for rotation centres,
        // because the q_mbr arrays may hold native coordinates.
        double xl0 = xl, yl0 = yl, xh0 = xh, yh0 = yh;
        double[] q_mbr = { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
        double[] q_mbr2 = { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
        double[] query_box = { xl, yl, xh, yh };
        double[] querybox = { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
        double[] querybox2 = { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
        boolean split = false;
        boolean nativeReproject = false;

        /* Connect to the DB */
        conn = getDBConnection( vc );
        // A null connection, already reported by getDBConnection, makes this method return null,
        // which prepareData turns into zero features.
        if (conn == null)
            return null;

        // splitQueryMBR fills querybox, and also querybox2 when it returns true, from the master
        // box. The request MBRs are stored before any transformation, so getRequestMBR reports
        // master coordinates.
        try {
            // the requested minX is outside of world mbr
            split = SRS.splitQueryMBR(query_box, querybox, querybox2, vc.getMasterSRID());
            // Ignore the wrap around request if the master SRID does not support it
            if (vc.getWrapAround() && !SRS
                .isWrapAroundSupported(vc.getMasterSRID()))
                vc.setWrapAround(false);

            log.finest("Original query box to be transformed from " + vc.getMasterSRID() +
                         " to " + def.getSrid() +
                         " (" + query_box[ 0 ] + "," + query_box[ 1 ] +
                         " " + query_box[ 2 ] + "," + query_box[ 3 ] + ")");
            log.finest("Original query box is ajusted to: (" + querybox[ 0 ] + "," +
                         querybox[ 1 ] + " " + querybox[ 2 ] + "," + querybox[ 3 ] + ")");

            // store the query (request) mbr to a global var;
            setRequestMBR(querybox);
            if (split) {
                setRequestMBR2(querybox2);
                log.finest("Query box2 is st to: (" + querybox2[ 0 ] + "," +
                             querybox2[ 1 ] + " " + querybox2[ 2 ] + "," + querybox2[ 3 ] + ")");
            }
            // With two different positive SRIDs the boxes are converted to the native SRID through
            // the database, and nativeReproject makes the loader key cache entries by master SRID;
            // a failed conversion returns null.
            if (vc.getMasterSRID() > 0 && def.getSrid() > 0 &&
                def.getSrid() != vc.getMasterSRID()) {
                boolean res = this.transformQueryMBRFromMasterToNative(querybox, querybox2, q_mbr, q_mbr2, conn, vc, split);
                if (!res) {
                    return ret;
                } else {
                    nativeReproject = true;
                }
            } else {
                // With equal SRIDs, or a zero SRID on either side, both boxes are copied
                // unchanged.
                for (int i = 0; i < 4; i++) {
                    q_mbr[ i ] = querybox[ i ];
                    q_mbr2[ i ] = querybox2[ i ];
                }
            }
            // Labels are reset to shown before each scale check, because checkThemeScale can only
            // turn them off.
            getTheme().setShowLabels(true);
            double scale = vc.getCurrentScale();
            // An infinite scale skips the scale check entirely.
            if (scale != Double.POSITIVE_INFINITY && scale != Double.NEGATIVE_INFINITY) {
                boolean chk = checkThemeScale(xl0, yl0, xh0, yh0, q_mbr, q_mbr2, conn, vc, split);
                if (!chk) {
                    return ret;
                }
            }

            final boolean doCacheTile = isGeodetic && xh - xl >= 1.8 && xh - xl < 120;
            if( doCacheTile) {
                double dx = Math.floor(xl);
                log.finest("ptvpxfmfxed: xl=" + dx);
            }

            // The workspace is entered before each box load because loadFeaturesInAdjustedMBR
            // returns the connection to LIVE in its finally block; that is also why the second box
            // enters it again.
            if( getTheme().getDecorator( ).getWorkspaceName( ) != null )
                gotoWorkspace(conn);
            // load the features
            ret = loadFeaturesInAdjustedMBR(q_mbr, xl0, yl0, xh0, yh0, isGeodetic, conn, vc, nativeReproject);
            if (split) {
                if( getTheme().getDecorator( ).getWorkspaceName( ) != null )
                    gotoWorkspace(conn);
                // Rows of the second box are appended to the first result, so a row returned by
                // both queries appears twice.
                Vector ret2 = this.loadFeaturesInAdjustedMBR(q_mbr2, xl0, yl0, xh0, yh0, isGeodetic, conn, vc, nativeReproject);
                for (int i = 0; i < ret2 .size(); i++)
                    ret.add(ret2 .get(i));
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                // The connection is released on every exit, including the early returns above.
                if( conn != null ) DSUtil.closeDBConnection(conn, def.getDataSourceName( ) );
            } catch (Exception ec) {
                log.warning(ec.getMessage());
            }
        }
        return ret;
    }

    /**
     * Runs one box query and turns its rows into StyledFeatures; mbr holds native coordinates,
     * while xl0..yh0 are the original master device corners.
     */
    private Vector loadFeaturesInAdjustedMBR(double[] mbr, double xl0, double yl0, double xh0, double yh0, boolean isGeodetic,
                                             Connection conn, VisContext vc,
                                             boolean nativeReproject) throws Exception {
        long t_start = System.currentTimeMillis();
        PreparedStatement pst = null;
        ResultSet rset = null;
        Vector ret = new Vector(/* approximate */128, 128);

        double xl = mbr[ 0 ], yl = mbr[ 1 ], xh = mbr[ 2 ], yh = mbr[ 3 ];
        int featCount = 0;
        long sql_start = 0, sql_end = 0;
        String sql = null;
        try { // Query DB with theme name and MBR
            // The cache group is resolved before the query; a null group makes loadGeom read every
            // geometry straight from its row.
            CacheGroup group = getOrCreateCacheGroup(nativeReproject, vc);
            // A special box makes the query helper build an unfiltered query, and rotation is then
            // ignored.
            boolean bWindowFull = MapMaker.isSpecial(xl, yl, xh, yh );
            SDOBoxFilter filter = new SDOBoxFilter(def.getDataSourceName(), def.getQueryHelper().getGeomColumn());
            log.finest( "[ "+def.getName()+" ]:  " + xl + "," + yl + "," + xh + "," + yh );
            /* rotation specified? */
            boolean isRotated = false;
            if (bWindowFull && vc.getRotation() != 0)  {
            	log.warning("Rotation is currently ignored for full extent.");
            } else if (vc.getRotation() != 0 && !bWindowFull) {
            	// Angles outside -360..360 are ignored with a warning rather than normalised.
            	if (vc.getRotation() < -360 || vc.getRotation() > 360) {
            		log.warning("Rotation value must be in between -360 to 360 degrees. ignored");
            	} else {
            		double[] rotMBR = Util.rotateMBR(xl, yl, xh, yh, vc.getRotation());
                    if (rotMBR != null) {
                        xl = Math.min(rotMBR[0], xl);
                        yl = Math.min(rotMBR[1], yl);
                        xh = Math.max(rotMBR[2], xh);
                        yh = Math.max(rotMBR[3], yh);
                        log.finest("Rotation angle: " + vc.getRotation());
                        log.finest( "Search window for rotation: " + xl + ',' + yl + ',' + xh + ',' + yh );
                        isRotated = true;
                    } else
                        log.info("Rotated MBR is null. Rotation ignored.");
            	}
            }

            // The filter box, possibly enlarged for rotation, is given in the theme's native SRID.
            filter.setFilterBox(xl, yl, xh, yh, def.getSrid());
            AbstractDBDataSource ids = (AbstractDBDataSource) DSManager.get(def.getDataSourceName());
            String dbVer = ids.getDbProductVersion();
            // A minimum resolution is set only when the theme asks for a minimum feature size and
            // the database version matches one of the listed releases or Util.is11gOrAfter accepts
            // it.
            if (getTheme().getDecorator().getMinimumFeatureSizePx() > 0 && (dbVer.indexOf(" 10.2") > 0 || dbVer.indexOf(" 10.1.0.3") > 0 ||
                    dbVer.indexOf(" 10.1.0.4") > 0 || Util.is11gOrAfter(dbVer)) ) {
                // Resolution is box units per device pixel on the finer axis, times the minimum
                // size. For example, 1000 wide over 500 px gives 2, 800 high over 400 px gives 2,
                // and a 3 px minimum gives 6.
                double minRes = Math.min((xh - xl) / vc.getDeviceWindow().getWidth(),
                                         (yh - yl) / vc.getDeviceWindow().getHeight());
                minRes *= getTheme().getDecorator().getMinimumFeatureSizePx();
                // degrees to meters
                if (isGeodetic) minRes *= Math.PI * 6378137.0D / 180.0D;
                filter.setMinResoultion( minRes );
            }
            sql = def.getQueryHelper().buildQueryString(bWindowFull, filter, vc);
            log.finest( "Theme query [ "+def.name+" ]: " + sql );

            /* prepare the statement */
            pst = def.getQueryHelper().prepare(conn, sql, filter, bindingParameters, vc);
            pst.setFetchSize(owner.getFetchSize());
            log.finer( "[ "+def.getName()+" ] Fetch size: " + pst.getFetchSize() );

            sql_start = System.currentTimeMillis();
            rset = pst.executeQuery();
            sql_end = System.currentTimeMillis();
            if (rset == null) return null;

            // get metadata from result set
            ResultSetMetaData rsmd = rset.getMetaData();
            int colCount = rsmd.getColumnCount();
            mDataExtent = null; // will be validated later if necessary.
            Proj proj = vc.getProjection( );
            boolean reorientLines = owner.getDecorator( ).isReorientLines( );
            boolean fastUnpickle = owner.getDecorator().isFastUnpickle();
            boolean isSS = owner.getDecorator().isSimplifiedShapes();
            boolean allowNakedPoint = owner.getDecorator( ).allowNakedPoints;
            // Rule lookups key on the upper-cased style name plus the rule's index, as built by
            // buildRenderingRuleHash.
            Hashtable renderRulesHash = this.buildRenderingRuleHash();
            // Starts at -1 so the first kept row gets result set position 0; skipped rows do not
            // advance it.
            int geomInsertCount = -1;
            ResourceBundle rb = null;
            if (resourceClass != null && vc.getUserLanguage() != null) {
                rb = I18nUtil.getRB(resourceClass, vc.getUserLanguage());
            }
            Rectangle2D qw = null;
            // Tile requests shift against the search box built above, other requests against the
            // context's query window.
            if (vc.isTileRequest()) {
                qw = new Rectangle2D.Double(xl, yl, xh - xl, yh - yl);
            } else {
                qw = vc.getQueryWindow();
            }

            // Once abort is called the loop stops at the next row, and the finally block discards
            // what was already loaded.
            while( !aborted && rset.next( ) )  {
                StyledFeature sf = getNewStyledFeatureInstance();
                sf.setShapeSimplified(isSS);
                String sfid = rset.getString( 1 );
                // When reprojecting, the master SRID is appended to the id, so id "42" with master
                // SRID 99 becomes "4299". This keeps the reprojection's entries apart from those
                // keyed by the plain id.
                String cacheId = sfid;
                if (nativeReproject) {
                    cacheId = sfid + vc.getMasterSRID();
                }
                JSDOGeometry g = loadGeom( group, rset, cacheId, fastUnpickle );
                if( g == null ) continue;
                // Rotation uses the search box centre, except when reprojecting: the search box is
                // then in native units, so the centre of the original device window is used.
                if (isRotated) {
                    double cx = (xl + xh) / 2.0;
                    double cy = (yl + yh) / 2.0;
                    if (nativeReproject) {
                        cx = (xl0 + xh0) / 2.0;
                        cy = (yl0 + yh0) / 2.0;
                    }

                    // rotate the geometry directly about the center
                    JGeometry jb = Util.rotateGeometry(g, cx, cy, vc.getRotation());
                    if (jb == null) {
                        log.finer("Unable to rotate geometry. Key: " + sfid);
                        continue;
                    }
                    // back to JSDOGeometry
                    g = JSDOGeometry.recast(jb);
                    if (g == null) continue;
                }

                g = vc.getSrs().shift(g, qw);
                if (g == null) {
                    continue;
                }
                if (proj != null) {
                    Proj.P2 opp = proj.getOpposite();
                    if (g.pointInPolygon(opp.x, opp.y)) continue;
                    g = SRS.proj(g, proj, 0);
                    if (g == null) continue;
                }
                // Only geometries that survive every filter widen mDataExtent.
                extendMbr( g.getMBR( ) );
                sf.setGeometry(g);
                sf.setID( sfid );
                geomInsertCount++;
                sf.setResultSetPosition( geomInsertCount );
                sf.setDataSource( def.getDataSourceName( ) );
                sf.setThemeName(def.getName( ));
                sf.setFeatureStyleName( rset.getString( 3 ) );
                // Labels are read only when column 6 holds a positive number.
                if( rset.getFloat( 6 ) > 0 ) {
                    loadLabel( rset, sf, rsmd, rb);
                }
                sf.setAllowNakedPoints( allowNakedPoint );

                // Load attributes
                if (colCount > 7) {
                    loadAttributeData(rset, sf, colCount, rsmd);
                }
                // set rendering rules
                if (renderRulesHash != null) {
                    // Column 7 must hold text whose part after the first five characters parses as
                    // an integer; otherwise parseInt throws and the whole load fails. A key
                    // missing from the table leaves the feature with null rendering rules.
                    int ruleNum = Integer.parseInt(rset.getString(7).substring(5));
                    sf.setRenderingRules((RenderingRule[]) renderRulesHash.get(sf.getFeatureStyleName().toUpperCase() + "#" + ruleNum));
                }
                featCount++;
                ret.addElement(sf);
                // Every 20 features the loading thread yields, so long loads leave CPU time for
                // other threads.
                if (featCount % YIELD_COUNT == 0) {
                    Thread.currentThread();
                    Thread.yield();
                }
                if (featCount % 5000 == 0)
                    log.finest( "# of features loaded so far: " + featCount );
            }
            // Let the derived class apply specific features.
            loadNewFeatures( ret );
            // Both hooks do nothing in this class; the edit hook receives the search box in native
            // units.
            loadEditFeatures( new Rectangle2D.Double( xl, yl, xh - xl, yh - yl ), ret );
            // If a projection is set, add a graticule to the window which suits that projection
            if( proj != null && yh - yl > 45.0 ) {
                // When a projection is set and the box is more than 45 units tall, graticule lines
                // are appended as extra features with the graticule style; they get no id and do
                // not widen the data extent.
                Proj.P2 center = proj.getCenter();
                Graticule graticule = new Graticule( proj, center.x , center.y , 15, 3, 0 );
                JSDOGeometry[] geoms = graticule.get( );
                Style style = Graticule.getStyle();
                StyledFeature sf;
                for( int i = 0; i < geoms.length; i++ ) {
                	sf = this.getNewStyledFeatureInstance();
                	sf.setGeometry( geoms[ i ] );
                    sf.setFeatureStyle( style );
                    ret.add( sf );
                }
            }
        } catch (Exception e) {
        	throw e;
        } finally {
            // The connection is returned to LIVE so the workspace switch does not carry over to
            // later use of the connection; a failure here is only logged.
            if( getTheme().getDecorator( ).getWorkspaceName( ) != null ) {
                try {
                    Util.gotoWorkspace( conn, "LIVE" );
                } catch (Exception e) {
                    log.warning(e.getMessage());
                }
            }
            long t_l04 = System.currentTimeMillis();
            try {
                if( rset != null ) rset.close( );
            } catch (Exception eCh) {
                log.warning(eCh.getMessage());
            }
            try {
                if( pst != null ) pst.close( );
            } catch (Exception eCh2) {
                log.warning(eCh2.getMessage());
            }

            // An aborted load always returns an empty list, even if rows were read.
            if (aborted) ret.clear();

            log.info( "[ "+def.name + " ] sql exec time: " + (sql_end-sql_start) + "ms, " +
            		"total time loading "+featCount+" features: " +
                             (t_l04 - t_start) + "ms." );
            // Elapsed time and SQL are recorded with TopThemeQueries even when the load failed.
            TopThemeQueries.add((t_l04 - t_start), getTheme().getName(), getTheme().getDataSourceName(), sql,
                    "features loaded = " + featCount);
        }
        return ret;
    }

    /**
     * A workspace date takes precedence over a saved point, and a saved point over the plain
     * workspace name. Any failure is logged and rethrown as a DataException naming the workspace
     * and its date or saved point.
     */
    void gotoWorkspace( Connection conn ) throws DataException {
    	try {
    		if( getTheme().getDecorator().getWorkspaceName() != null ) {
    			if( getTheme().getDecorator().getWorkspaceDate() != null ) {
    				Util.gotoWorkspaceDate( conn,
                                    getTheme().getDecorator().getWorkspaceName(),
                                    getTheme().getDecorator().getWorkspaceDate(),
                                    getTheme().getDecorator().getWorkspaceDateFormat(),
                                    getTheme().getDecorator().getWorkspaceDateNlsParam(),
                                    getTheme().getDecorator().isWorkspaceDateTsWtz() );
    			}
    			else if( getTheme().getDecorator().getWorkspaceSavedPoint() != null ) {
                		Util.gotoWorkspaceSavedPoint( conn,
                                    getTheme().getDecorator().getWorkspaceName(),
                                    getTheme().getDecorator().getWorkspaceSavedPoint() );
    			}
                else {
                	Util.gotoWorkspace( conn,
                                getTheme().getDecorator().getWorkspaceName() );
                }
    		}
    	} catch (Exception wsEx ) {
    		String msg = "Cannot go to workspace "
    			       + getTheme().getDecorator().getWorkspaceName();
    		if( getTheme().getDecorator().getWorkspaceDate() != null ) {
    			msg += ", Date "+getTheme().getDecorator().getWorkspaceDate();
    		} else if( getTheme().getDecorator().getWorkspaceSavedPoint() != null )
    			msg += ", Saved Point "+getTheme().getDecorator().getWorkspaceSavedPoint();
    		log.log(Level.SEVERE, msg, wsEx);
    		throw new DataException( msg );
    	}
    }

    /**
     * Uses the definition's default group name, or the per-master-SRID name when reprojecting. In
     * the second case it registers that SRID's group first unless caching mode is 3, and returns
     * null if registration fails.
     */
    CacheGroup getOrCreateCacheGroup( boolean nativeReproject, VisContext vc ) {
        String csrid = def.getCacheGroupName( );
        if (nativeReproject) {
            csrid = def.getCacheGroupName(vc.getMasterSRID());
            if (csrid == null && def.cachingMode != 3 ) {
                if (!def.createCacheGroup(vc.getMasterSRID())) {
                    log.severe("Could not create Cache group for SRid = " + vc.getMasterSRID());
                    return null;
                }
                csrid = def.getCacheGroupName(vc.getMasterSRID());
            }
        }
        /* caching group */
        CacheGroup group = CacheMgr2.getGroup( def.getCacheSubRegionName(), csrid );
        // A missing group is created unpinned on first use, except in caching mode 3, where it
        // stays null and geometries go uncached.
        if (group == null && def.getCachingMode() != 3 ) {
            CacheMgr2.createGeomGroup( def.getCacheSubRegionName(), csrid, 0, false );
            group = CacheMgr2.getGroup( def.getCacheSubRegionName(), csrid );
        }
        return group;
    }

    /**
     * Loads every feature of the theme into a cache group and builds the definition's R-tree; it
     * fails at once with a DataException when the cache manager is not ready.
     */
    public void pinAll(VisContext vc) throws DataException, SQLException {
		if (!CacheMgr2.isReady()) {
			/*
			 * check if cache is ready, if not, throw exception
			 */
			throw new DataException("Cache not available.");
		}
		
        // Locking on the definition lets one thread load while the others wait, and re-checking
        // the tree lets the waiting threads return without loading again.
        synchronized(def) {
        	if (def.getTree() != null) return;

        	Connection conn = null;
        	try {
        		conn = DSUtil.getDBConnection( def.getDataSourceName( ), vc );
        	} catch (Exception e) {
        		log.severe( "Cannot obtain connection for data source: "+def.getDataSourceName( ) );
        		throw new DataException( e );
        	}

        	// Mode 1 holds during the load and becomes 2 only after success, so a failure leaves
        	// the theme on the SQL path.
        	def.setCachingMode( 1 );
        	// The query is built for the full window with no filter, so every row is loaded.
        	String loadAllQuery = def.getQueryHelper().buildQueryString( true, null, vc );
        	log.finest( "loading all: "+def.getName( )+"..." );

        	try {
        		_loadAllFeatures( conn, loadAllQuery );
        		def.setCachingMode( 2 );
            } catch (Exception e) {
            	log.log(Level.SEVERE, "*** Exception while pinning theme: " + def.getName(), e);
            	log.warning("*** Will use normal caching scheme for theme: " + def.getName());
                def.setCachingMode( 1 );
                // The partly filled default cache group is removed so no partial pinned data
                // remains.
                CacheMgr2.removeGroup(def.getCacheSubRegionName(), def.getCacheGroupName());
                throw new DataException("Exception while pinning theme: " + def.getName(), e);
            } catch (OutOfMemoryError me) {
            	log.log(Level.SEVERE, "*** Reached cache memory limit while pinning theme: " + def.getName(), me);
                log.warning("*** Will use normal caching scheme for theme: " + def.getName());
                def.setCachingMode( 1 );
                CacheMgr2.removeGroup(def.getCacheSubRegionName(), def.getCacheGroupName());
                System.gc( );
                throw new DataException("Exception while pinning theme: " + def.getName(), me);
            } finally {
            	try {
            		if( conn != null ) DSUtil.closeDBConnection(conn, def.getDataSourceName( ));
            	} catch (Exception eCh) {
            		log.warning(eCh.getMessage());
            	}
            }
        }
    }

    /**
     * free any resources
     */
    @Override
    public void destroy() {
        if (features != null) features.destroy();
        features = null;
    }

    /**
     * abort preparing data
     */
    @Override
    public void abort() {
        // Only fetchFeatures assigns stmt, so the cancel reaches that query; the window loading
        // path notices the flag between rows instead. A cancel failure is only logged.
        aborted = true;
        try {
        	if (stmt != null) stmt.cancel();
        } catch (Exception e) {
            log.warning( e.getMessage( ) );
        }
    }

    /**
     * Runs a query built from a SpatialOp instead of a box and returns the features without
     * storing them in this producer. With isTemporaryTheme, every feature gets the definition's
     * highlight style, or the built-in one, and no rendering rules.
     */
    public Vector fetchFeatures(SpatialOp sop, VisContext vc, boolean isTemporaryTheme) throws Exception {
        long t_start = System.currentTimeMillis();
        Vector ret = new Vector(/* approximate */128, 128);
        SRS msrs = DSManager.getSRSCache(def.getDataSourceName()).get(def.getSrid());
        int featCount = 0;
        boolean isGeodetic = false;
        if (msrs != null) {
        	isGeodetic = msrs.isGeodetic();
        } else if (def.getSrid() > 0) {
        	log.warning("cannot locate an SRS object for srid: " + def.getSrid());
        }

        Connection conn = null;
        try {
            // A connection failure is reported through the context and returns null.
            conn = DSUtil.getDBConnection( def.getDataSourceName(), vc );
        } catch (Exception e) {
            vc.processDataError(e, log, "Cannot obtain connection for data source: "+def.getDataSourceName( ));
            return null;
        }

        stmt = null;
        
        OracleResultSet rset = null;
        long sql_start = 0, sql_end = 0;
        try { // Query DB with theme name and MBR
            // The workspace is entered before the query and left again in finally.
            if( getTheme().getDecorator( ).getWorkspaceName( ) != null ) gotoWorkspace(conn);
            AbstractDBDataSource ids = (AbstractDBDataSource) DSManager.get(def.getDataSourceName());
            String dbVer = ids.getDbProductVersion();
            boolean querySplit = false;
            if (vc.getMasterSRID() > 0 && def.getSrid() > 0 &&
                def.getSrid() != vc.getMasterSRID()) {
            	querySplit = true;
            }
            String sql = def.getQueryHelper().buildQueryString( false, sop, vc );
            log.finest( "Theme SpatialOp query [ "+def.name+" ]: " + sql );

            /* prepare the statement */
            stmt = def.getQueryHelper().prepare(conn, sql, sop, bindingParameters, vc);
            stmt.setFetchSize(owner.getFetchSize());

            log.finer( "Fetch size: " + stmt.getFetchSize() );

            sql_start = System.currentTimeMillis();
            rset = (OracleResultSet) stmt.executeQuery( );
            sql_end = System.currentTimeMillis();
            if (rset == null) return null;

            ResultSetMetaData rsmd = rset.getMetaData( );
            int colCount = rsmd.getColumnCount( );
            mDataExtent = null; // will be validated later if necessary.
            Proj proj = vc.getProjection( );
            boolean sanitizePolys = owner.getDecorator( ).isReorientLines( );
            boolean fastUnpickle = owner.getDecorator().isFastUnpickle( );
            boolean isSS = owner.getDecorator().isSimplifiedShapes();
            Hashtable render_rules_hash = this.buildRenderingRuleHash();

            StyledFeature feat;
            while( rset.next( ) )  {
                feat = this.getNewStyledFeatureInstance( );
                feat.setShapeSimplified( isSS );
                String sfid = rset.getString(1);
                String cacheId = sfid;
                if ( querySplit ) {
                    cacheId = sfid + vc.getMasterSRID();
                }
                // This path reads geometries straight from column 2, without the cache.
                JSDOGeometry g = loadGeom( rset, fastUnpickle );
                if (g == null) continue;
                g = vc.getSrs().shift(g, vc.getQueryWindow());
                if (g == null) continue;

                if (proj != null) {
                    Proj.P2 opp = proj.getOpposite();
                    if (g.pointInPolygon(opp.x, opp.y)) continue;
                    g = SRS.proj(g, proj, 0);
                    if (g == null) continue;
                }

                // The data extent grows inline here, as extendMbr does for four-entry MBRs.
                double[] gmbr = g.getMBR();
                if (mDataExtent == null) mDataExtent = new Rectangle2D.Double(gmbr[0], gmbr[1], 0, 0);
                else mDataExtent.add(gmbr[0], gmbr[1]);
                mDataExtent.add(gmbr[2], gmbr[3]);

                feat.setGeometry(g);
                feat.setID( sfid);
                feat.setDataSource( def.getDataSourceName( ) );
                feat.setThemeName(def.getName( ));
                /* Get the name of the style (Rule) that was assigned to the data by the database.
                   Look up that style from the Theme styling rule file.
                   The name is expected to be in field #3.
                  */
                if (!isTemporaryTheme){
                    feat.setFeatureStyleName( rset.getString( 3 ) );
                }else {
                	//use latest highlight style
                	String highlightStyle = def.getHighlightStyleName();
                	if (highlightStyle == null) highlightStyle = BuiltinStyles.highlightColorStyleName;
                    feat.setFeatureStyleName( highlightStyle );
                }
                // Labels are copied untranslated on this path.
                if( rset.getFloat( 6 ) > 0 ) {
                    feat.setLabel( rset.getString( 4) );
                    feat.setLabelStyleName( rset.getString( 5 ) );
                }

                // Load attributes
                if (colCount > 7)
                    loadAttributeData( rset, feat, colCount, rsmd );

                if (!isTemporaryTheme) {
                    // set rendering rules
                    if (render_rules_hash != null) {
                        int ruleNum = Integer.parseInt(rset.getString(7).substring(5));
                        feat.setRenderingRules((RenderingRule[]) render_rules_hash.get(feat.getFeatureStyleName().toUpperCase() + "#" + ruleNum));
                    }
                }
                featCount++;
                ret.addElement( feat );
                if (featCount % YIELD_COUNT == 0) {
                    Thread.currentThread();
                    Thread.yield();
                }
            }
        } catch (Exception e) {
        	throw e;
        } finally {
            if( getTheme().getDecorator( ).getWorkspaceName( ) != null ) {
                try {
                    Util.gotoWorkspace( conn, "LIVE" );
                } catch (Exception e) {
                    log.warning(e.getMessage());
                }
            }
            long t_l04 = System.currentTimeMillis();
            try {
                if( rset != null ) rset.close( );
            } catch (Exception eCh) {
                log.warning(eCh.getMessage());
            }
            try {
                if( stmt != null ) stmt.close( );
            } catch (Exception eCh2) {
                log.warning(eCh2.getMessage());
            }
            try {
                // Unlike the window path, this method closes its own connection.
                if( conn != null ) DSUtil.closeDBConnection(conn, def.getDataSourceName( ));
            } catch (Exception eCh3) {
                log.warning(eCh3.getMessage());
            }
            log.info( "[ " + def.name + " ] SpatialOp sql exec time: " + (sql_end-sql_start)
                             + "ms, total time loading "+featCount+" features: " +
                             (t_l04 - t_start) + "ms." );
        }
        return ret;
    }

    /**
     * Reads the geometry from column 2 of the current row.
     */
    protected JSDOGeometry loadGeom( ResultSet rset, boolean fastUnpickle )
    throws Exception {
        return JDBCUtil.loadGeometry( rset, 2, fastUnpickle);
    }

    protected JSDOGeometry loadGeom( CacheGroup group, ResultSet rs,
                                     String key, boolean fastUnpickle ) throws Exception {
        JSDOGeometry g = null;
        // The cache is skipped in mode 3, when there is no group, or when a workspace is set, so
        // workspace data is neither read from nor written to the shared cache.
        if ( def.getCachingMode() != 3
             && group != null
             && getTheme().getDecorator().getWorkspaceName( ) == null ) {
            g = (JSDOGeometry) group.get(key);
            // On a miss the geometry is read from the row and stored with its size; a null
            // geometry is not cached and is read again next time.
            if( g == null ) {
                g = loadGeom( rs, fastUnpickle );
                if( g != null ) group.put( key, g, g.getSize( ) );
            }
        } else {
            g = loadGeom( rs, fastUnpickle );
        }
        return g;
    }

    /**
     * Reads every row of the full query into the default cache group, keyed by the plain feature
     * id, and collects StyledFeatures for the R-tree built at the end.
     */
    private void _loadAllFeatures(Connection conn, String loadAllQuery) throws Exception {
        log.finest( "[" + def.name + " loadAll Query] " + loadAllQuery );
        PreparedStatement pst = null;
        OracleResultSet rset = null;
        int featCount = 0;
        long t_start = 0L;
        long t_l04 = 0L, sql_start = 0L, sql_end = 0L;
        Vector geometries = new Vector(1024);

        try {
            t_start = System.currentTimeMillis();
            pst = def.getQueryHelper().prepare(conn, loadAllQuery, null, bindingParameters, null);
            pst.setFetchSize(owner.getFetchSize());

            log.finer( "Fetch size: " + pst.getFetchSize() );

            sql_start = System.currentTimeMillis();
            rset = (OracleResultSet) pst.executeQuery( );
            ResultSetMetaData rsmd = rset.getMetaData( );
            int colCount = rsmd.getColumnCount( );
            sql_end = System.currentTimeMillis();
            if (rset == null) return;

            JSDOGeometry g = null;
            CacheGroup group = CacheMgr2.getGroup( def.cacheSubRegionName,
                                                  def.getCacheGroupName( ) );
            if (group == null) {
                // The group is created with the last argument true, the pinned flag, unlike the
                // groups made on the window path.
                CacheMgr2.createGeomGroup( def.cacheSubRegionName, def.getCacheGroupName( ), 0, true );
                group = CacheMgr2.getGroup( def.cacheSubRegionName, def.getCacheGroupName( ) );
            }
            boolean sanitizePolys = owner.getDecorator( ).isReorientLines( );
            boolean fastUnpickle = owner.getDecorator().isFastUnpickle( );
            boolean isSS = owner.getDecorator().isSimplifiedShapes();
            Hashtable render_rules_hash = this.buildRenderingRuleHash();
            StyledFeature feat;
            while( rset.next( ) )  {
                String sfid = rset.getString( 1 );
                g = loadGeom( rset, fastUnpickle );
                if( g == null ) continue;
                group.put( sfid, g, g.getSize( ) );

                feat = this.getNewStyledFeatureInstance();
                feat.setShapeSimplified( isSS );
                feat.setGeometry( g );
                feat.setID( sfid);
                feat.setDataSource( def.getDataSourceName( ) );
                feat.setThemeName(def.getName( ));
                feat.setFeatureStyleName( rset.getString( 3 ) );
                if( rset.getFloat( 6 ) > 0 ) {
                    feat.setLabel( rset.getString( 4) );
                    feat.setLabelStyleName( rset.getString( 5 ) );
                }

                // Load attributes
                if (colCount > 7)
                    loadAttributeData( rset, feat, colCount, rsmd );

                // set rendering rules
                if (render_rules_hash != null) {
                    int ruleNum = Integer.parseInt(rset.getString(7).substring(5));
                    feat.setRenderingRules((RenderingRule[]) render_rules_hash.get(feat.getFeatureStyleName().toUpperCase() + "#" + ruleNum));
                }

                // The R-tree is built only after the loop completes and only if at least one
                // feature was kept; with none, the tree stays null and prepareData calls pinAll
                // again on the next request.
                geometries.addElement( feat );
                featCount++;
                if (featCount % YIELD_COUNT == 0) {
                    Thread.currentThread();
                    Thread.yield();
                }
            }
        } catch (SQLException sqle) {
        	// Only SQLExceptions are caught by name; other exceptions still propagate through the
        	// finally block.
        	throw sqle;
        } finally {
            t_l04 = System.currentTimeMillis();
            try {
                if( rset != null ) rset.close( );
            } catch (Exception eCh) {
                log.warning(eCh.getMessage());
            }
            try {
                if( pst != null ) pst.close( );
            } catch (Exception eCh2) {
                log.warning(eCh2.getMessage());
            }
            log.info( "[ " + def.name + ".loadAll ] sql exec time: " + (sql_end-sql_start) + "ms, " +
                        "total time loading "+featCount+" features: "
                              + (t_l04 - t_start)+ "ms." );

            TopThemeQueries.add((t_l04 - t_start), getTheme().getName() + "#loadAll", getTheme().getDataSourceName(),
                    loadAllQuery, "features loaded = " + featCount);
        }
        // Generate a Rtree from the geometries
        if (geometries.size() > 0)
            def.buildRTree(geometries);
    }

    /**
     * loads attribute data values from the database
     */
    public void loadAttributeData( ResultSet rs, StyledFeature feat, int colCount,
                                   ResultSetMetaData rsmd )
    throws SQLException, IOException {
        // Columns 8 to colCount become Fields named after their column and tagged with its SQL
        // type; with 10 columns, for example, columns 8, 9 and 10 give three Fields.
        int sqlType = -1;
        Vector vector = new Vector(colCount - 7);
        Field feild = null;

        for( int i = 8; i < colCount + 1; i++ ) {
            feild = null;
            String columnName = rsmd.getColumnName( i );
            sqlType = rsmd.getColumnType( i );

            feild = Util.getFieldFromResultSet( sqlType, rs, i );
            feild.setName( columnName );
            feild.setSqlType( sqlType );
            vector.add(feild);
        }

        // Update the identifiable attributes
        Field[] identAttrFromTheme = def.getIdentifiableColumns();
        // Without identifiable columns on the definition, every attribute becomes renderable.
        if( identAttrFromTheme == null ) {
            feat.setRenderableAttributes( (Field[]) vector.toArray( new Field[ vector.size() ] ) );
        }
        else {
            // Each identifiable column takes the first attribute whose name matches
            // case-insensitively, either exactly or after removing spaces, vertical bars and
            // apostrophes, so "Pop Total" matches POPTOTAL. Entries with no match stay null.
            Field[] identAttrFromFile = new Field[ identAttrFromTheme.length ];
            for( int i=0; i<identAttrFromTheme.length; i++ ) {
                Field field = identAttrFromTheme[ i ];
                String fldName = field.getName( );
                for( int j=0; j<vector.size( ); j++ ) {
                    Field cols = (Field) vector.get( j );
                    String colsName = cols.getName();
                    if( fldName.equalsIgnoreCase( colsName )
                        || fldName.replaceAll("[ |']","").equalsIgnoreCase(colsName.replaceAll("[ |']","")) ) {
                        identAttrFromFile[ i ] = cols;
                        cols.setDisplayName( field.getDisplayName( ) );
                        // A matched column stays renderable only when a styling rule uses it;
                        // otherwise it is removed, and the break right after keeps the shifted
                        // indices from being read.
                        if( columnDefinedInStylingRules( field.getName( ) ) ) {
                            // This column can be part of a styling rule as well as an identifiable attribute
                        } else {
                            // This columns should only be part of an identifiable attribute and not used in rendering
                            vector.remove( j );
                        }
                        break;
                    }
                }
            }
            feat.setIdentifiableAttributes( identAttrFromFile );
            // If every attribute was claimed as identifiable only, the renderable attributes are
            // left unset.
            if( vector.size( ) > 0 ) {
                feat.setRenderableAttributes( (Field[]) vector.toArray( new Field[ vector.size() ] ) );
            }
        }
    }

    protected void loadLabel( ResultSet rs, StyledFeature feat, ResultSetMetaData rsmd,
	                          ResourceBundle rb)
    throws SQLException {
        // Columns 4 and 5 hold the label and its style; a translation is added only when both the
        // label and a bundle exist.
        String label = rs.getString( 4 );
        feat.setLabel( label );
        feat.setLabelStyleName( rs.getString( 5 ) );
        if (label != null && rb != null) { // set translated label
            feat.setTranslatedLabel(I18nUtil.getTranslation(label, rb));
        }
    }

    /**
     * Registers one cache group per SRID in the definition's SRID map and keeps an existing entry.
     * The name joins base table, geometry column, SRID and data source; the group is pinned in
     * caching mode 2, and the map entry is written even if group creation throws.
     */
    public void createCacheGroup(int srid) {
        Integer msrid = new Integer( srid );
        Object o = def.getSRidCache().get( msrid );
        if( o != null ) {
        	 log.info("Cache group for SRid "+srid+" already exists.");
             return;
        }

        log.finer( "Creating a cache group for SRID: "+srid );
        String cacheGroup = def.getBaseTable()+"_"+def.getGeomColumn()+"_"+srid+"_PDT_GEOM#"+def.getDataSourceName();
        log.finer( "Cache group: " + cacheGroup );

        boolean pinned = false;
        if (def.getCachingMode() == 2 )
            pinned = true;
        try {
            CacheMgr2.createGeomGroup( def.getCacheSubRegionName(), cacheGroup, 0, pinned );
        } catch (Exception e) {
        	log.log(Level.SEVERE, "error creating geom cache group.", e);
        }
        def.getSRidCache().put(msrid, cacheGroup);
    }

    /* ********************************************************************* *
     *                        HELPER METHODS                                 *
     * ********************************************************************* */

    public int setStyledFeatures(Vector svs) {
        // Builds a new delegate for the owner from the vector and returns its size, 0 for null.
        features = new LocalThemeDataProducer(owner);
        features.setStyledFeatures(svs);
        return svs == null ? 0 : svs.size();
    }

    protected boolean columnDefinedInStylingRules(String column) {
        // Searches the attribute columns of every styling rule case-insensitively; rules without
        // columns are skipped, and a null rule array gives false.
        StylingRule[] rules = def.getStylingRules( );
        if( rules == null ) return false;
        for( int i=0; i<rules.length; i++ ) {
        	String[] cols = rules[ i ].getAttributeColumnsAsArray( );
            if( cols == null ) continue;
            for( int j=0; j<cols.length; j++ )
	        	if( column.equalsIgnoreCase( cols[ j ] ) ) return true;
        }
        return false;
    }

    public void setBindingParameters(Object[] binds) {
        bindingParameters = binds;
    }

    public Object[] getBindingParameters() { return bindingParameters; }

    @Override
    public StyledFeature getNewStyledFeatureInstance() {
    		// Every load path creates features through this method, so a subclass can supply its
    		// own StyledFeature type.
    		return new StyledFeature();
    }

    /**
     *
     * @param m mbr of entire objects loaded
     */
    private void extendMbr(double[] m ) {
        // The first MBR starts a zero-size rectangle at its lower corner, which later add calls
        // grow.
        if (mDataExtent == null)
            mDataExtent = new Rectangle2D.Double(m[ 0 ], m[ 1 ], 0, 0);
        else
            mDataExtent.add(m[ 0 ], m[ 1 ]);
        // A four-entry MBR gives its upper corner at positions 2 and 3; for any other length the
        // code reads positions 3 and 4.
        if (m.length == 4) {
            mDataExtent.add(m[ 2 ], m[ 3 ]);
        } else {
            mDataExtent.add(m[ 3 ], m[ 4 ]);
        }
    }

    /*
     * Note: the key is the name of style plus row number, not a style instance.
     */
    private Hashtable buildRenderingRuleHash() {
        // Keys use the rule's position in the definition's array, so a third rule with style name
        // roads gives "ROADS#2". Rules without a style name or rendering rules are left out, and
        // an empty table becomes null.
        if (def.getStylingRules() == null) return null;
        StylingRule[] rules = def.getStylingRules();
        if (rules.length == 0) return null;

        // Build rendering rule hash
        String fStyleName = null;
        RenderingRule[] rRules = null;
        Hashtable hash = new Hashtable();
        for (int i = 0; i < rules.length; i++) {
        	fStyleName = rules[i].getFeatureStyleName();
            rRules = rules[i].getRenderingRules();
            if (fStyleName != null && rRules != null) {
                hash.put(fStyleName.toUpperCase() + "#" + i, rRules);
            }
        }
        if (hash.size() == 0) return null;
        return hash;
    }
    /*
     *  Transform the query MBR from master device to the native.
     */
    private boolean transformQueryMBRFromMasterToNative(double[] q_mbr, double[] q_mbr2,
                                                        double[] transed_qmbr, double[] transed_qmbr2, Connection conn, VisContext vc, boolean split) throws DataException {
        // Check the theme scale range
        double scale = vc.getCurrentScale();
        // Conversion runs in the database through the connection, and only for a finite scale; for
        // an infinite scale the method returns true without writing the output arrays.
        if (scale != Double.POSITIVE_INFINITY && scale != Double.NEGATIVE_INFINITY) {
        	double[] trans_q_mbr = Util
                .convertMBR(q_mbr, vc.getMasterSRID(), def.getSrid(), conn);
	        if (trans_q_mbr != null) {
	            for (int i = 0; i < 4; i++) {
	                transed_qmbr[ i ] = trans_q_mbr[ i ];
	            }
	            log.finest("Transformed query box:[" + transed_qmbr[ 0 ] + "," + transed_qmbr[ 1 ] +
	                         " " + transed_qmbr[ 2 ] + "," + transed_qmbr[ 3 ] + "]");
	            double[] trans_q_mbr2 = null;
	            // A failed conversion of the second box only logs a warning and still returns
	            // true, leaving that output box as passed in; a failed first box reports a data
	            // error and returns false.
	            if (split) {
	                trans_q_mbr2 = Util
	                    .convertMBR(q_mbr2, vc.getMasterSRID(), def.getSrid(), conn);
	                if (trans_q_mbr2 != null) {
	                    for (int i = 0; i < 4; i++) {
	                        transed_qmbr2[ i ] = trans_q_mbr2[ i ];
	                    }
	                    log.finest("Transformed query box2:[" + transed_qmbr2[ 0 ] + "," + transed_qmbr2[ 1 ] +
	                                 " " + transed_qmbr2[ 2 ] + "," + transed_qmbr2[ 3 ] + "]");
	                } else {
	                	log.warning("Error in converting query MBR2");
	                }
	            }
	        } else {
	            vc.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01024"));
	            return false;
	        }
        }

        return true;
    }

    /**
     * Hook for subclasses to add features after the row loop; it receives the result list itself.
     */
    protected void loadNewFeatures( Vector features ) {
    	// does nothing
    }

    protected void loadEditFeatures( Rectangle2D parent, List features ) {
    	// does nothing
    }

    /*
     * Stores the query MBR.
     */
    public void setRequestMBR( double[] mbr ) {
        // Copies the first four entries into the field, so later changes to the caller's array do
        // not affect it.
        for (int i = 0; i < 4; i++) {
            queryMBR[ i ] = mbr[ i ];
        }
    }

    /*
     * Stores the second query MBR.
     */
    public void setRequestMBR2( double[] mbr ) {
        for (int i = 0; i < 4; i++) {
            queryMBR2[ i ] = mbr[ i ];
        }
    }

    /* Get global mem */
    public double[] getRequestMBR() {
        // Returns the field array itself, not a copy.
        return queryMBR;
    }

    /* Get global mem */
    public double[] getRequestMBR2() {
        return queryMBR2;
    }
}
