package oracle.sdovis.theme;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.GeoRasterBitmapMask;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.share.util.SharedUtils;
import oracle.sdovis.DataException;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.MapMaker;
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
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.LayerInfo;
import oracle.spatial.georaster.SubLayerInfo;
import oracle.spatial.georaster.image.GeoRasterImageProcessUtil;
import oracle.sql.STRUCT;

/**
 * Theme producer used by a GeoRaster theme. It loads georaster objects to be
 * displayed.
 * 
 */

public class GeoRasterThemeProducer implements ThemeDataProducer {

  private static Logger log =
          LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /** Theme Definition able to produce this georaster */
  protected GeoRasterThemeDefinition def;

  /** The theme that will use this data */
  protected Theme owner;

  /** Array of Mbr of images to be rendered */
  double[][] mbrs = null;

  /**
   * Model coordinate location of each image, in imgIndex order.
   */
  Vector<String> imgModelLocations = new Vector<String>();

  /**
   * HashMap with image to be rendered and their position in the array of
   * mbrs
   */
  HashMap renderImages = new HashMap();

  /**
   * HashTable with image rotation (if any) and their position in the array
   * of mbrs
   */
  private Hashtable<String, Double> imgRotations =
          new Hashtable<String, Double>();

  /**
   * HashTable with image rotation reference point (if any) and their
   * position in the array of mbrs
   */
  private Hashtable<String, Point2D> imgRotRefPoint =
          new Hashtable<String, Point2D>();

  /**
   * HashTable with image flip (if any) and their position in the array of
   * mbrs
   */
  private Hashtable<String, Boolean> imgRotFlip =
          new Hashtable<String, Boolean>();

  /**
   * HashTable of image rotation masks (if any) and their position in the
   * array of mbrs
   */
  private Hashtable<String, JSDOGeometry> imgRotMask =
          new Hashtable<String, JSDOGeometry>();

  /**
   * HashTable of image rotation transformation (if any) and their position
   * in the array of mbrs
   */
  private Hashtable<String, Integer> imgTransf =
          new Hashtable<String, Integer>();

  /**
   * HashTable of image masks (if any) and their position in the array of
   * mbrs
   */
  private Hashtable<String, JSDOGeometry> imgReprojMask =
          new Hashtable<String, JSDOGeometry>();

  /** Polygon mask of this theme */
  private JSDOGeometry themePolyMask = null;

  /** Stores binding parameters specified in the theme definition */
  private Object[] bindingParameters = null;

  /** Array for names of operations that overwrite theme definition */
  private String[] overoperationNames = null;

  /**
   * Hashtable that stores a hashtable of parameters for each operation in
   * overoperationNames array
   */
  private Hashtable overoperationParameters = null;

  /** Hashtable that stores bitmap masks assign to this theme */
  private Hashtable overbitmapMasks = null;

  /**
   * Map units per device pixel, driving pyramid level selection. Zero or less means "use the
   * configured level".
   */
  private double screenResolution = 0;
  
  /**
   * True only when an image MBR came from a reprojected output area during the last prepareData.
   */
  private boolean preparedWithReprojection = false;

  /** Default Constructor */
  public GeoRasterThemeProducer() {

  }

  /**
   * Constructor.
   * 
   * @param owner -
   *          Theme that owns this producer.
   * 
   */
  public GeoRasterThemeProducer(Theme owner) {
    this.owner = owner;
    this.def = (GeoRasterThemeDefinition) owner.getDefinition();
  }

  /**
   * Constructor.
   * 
   * @param owner -
   *          Theme that owns this producer.
   * @param bindingParameters -
   *          Theme binding parameters.
   * 
   */
  public GeoRasterThemeProducer(Theme owner, Object[] bindingParameters) {
    this.owner = owner;
    this.def = (GeoRasterThemeDefinition) owner.getDefinition();
    this.bindingParameters = bindingParameters;
  }

  public Theme getTheme() {
    return this.owner;
  }

  /**
   * Set binding parameters for this theme.
   * 
   * @param bindingParameters -
   *          parameters to bind
   */
  public void setBindingParameters(Object[] bindingParameters) {
    this.bindingParameters = bindingParameters;

  }

  /**
   * Return the binding parameters for this theme.
   * 
   * @return bindingParameters
   */
  public Object[] getBindingParameters() {
    return this.bindingParameters;
  }

  /**
   * Returns number of GeoRaster objects loaded from database for this
   * theme.
   * 
   * @return int number of GeoRaster objects
   */
  public int size() {
    return mbrs == null ? 0 : mbrs.length;
  }

  /**
   * Sets the array of StyledFeatures for this producer. This is usually
   * done in case of selections.
   * 
   * @param features -
   *          Array of StyledFeatures to add to this producer.
   */
  public void setStyledFeatures(StyledFeature[] features) {
    // NO-OP.
  }

  /**
   * Loads the data to be used by the theme. The query is obtained from
   * GeoRasterThemeDefinition object and substitutes the window in the query
   * (if it is a rectangular window). Then base on the passed parameters,
   * this method handles rotation, polygon mask, bands, masking, and image
   * processing parameters.
   * 
   * @param extent
   *          Geographical area to be handled by the producer. This may be
   *          used to filter the data fetch from the data source.
   * 
   * @param context
   *          Visualization context from which data is needed.
   */
  public int prepareData(Rectangle2D extent, VisContext context)
          throws DataException {

    // Clears all results of a previous call first, so indexes and MBRs always restart at 0 for
    // this load.
    preparedWithReprojection = false;
    this.destroy();

    if (def.getImageQuery() == null && def.getRasterId() == null) {
      log.warning("Unable to prepare data. GeoRaster query or raster id must be defined.");
      return 0;
    }

    if (def.getSrid() == 0) {
      log.warning("GeoRaster SRID can not be 0.");
      return 0;
    }

    // check for full extent
    double minX = extent.getMinX();
    double minY = extent.getMinY();
    double maxX = extent.getMaxX();
    double maxY = extent.getMaxY();
    boolean fullExtent = false;
    // Any infinite bound marks a full-extent request. This disables window filtering, window cell
    // clipping and screen-resolution computation from the window.
    if (minX == Double.NEGATIVE_INFINITY
            || minY == Double.NEGATIVE_INFINITY
            || maxX == Double.POSITIVE_INFINITY
            || maxY == Double.POSITIVE_INFINITY) {
      fullExtent = true;
    }

    Connection conn = null;

    try {
      conn =
              DSUtil.getDBConnection(def.getDataSourceName(), context);
    } catch (Exception e) {
      log.warning(e.getMessage());
      throw new DataException(
              "cannot obtain a connection to database.");
    }

    // Every exit path after this point returns the connection to the LIVE workspace before closing
    // it, because the workspace setting stays on the pooled session.
    if (getTheme().getDecorator().getWorkspaceName() != null) {
      try {
        if (getTheme().getDecorator().getWorkspaceName() != null) {

          if (getTheme().getDecorator().getWorkspaceDate() != null) {
            Util.gotoWorkspaceDate(conn,
                    getTheme().getDecorator().getWorkspaceName(),
                    getTheme().getDecorator().getWorkspaceDate(),
                    getTheme().getDecorator()
                            .getWorkspaceDateFormat(),
                    getTheme().getDecorator()
                            .getWorkspaceDateNlsParam(),
                    getTheme().getDecorator()
                            .isWorkspaceDateTsWtz());
          } else if (getTheme().getDecorator()
                  .getWorkspaceSavedPoint() != null) {
            Util.gotoWorkspaceSavedPoint(conn,
                    getTheme().getDecorator().getWorkspaceName(),
                    getTheme().getDecorator()
                            .getWorkspaceSavedPoint());
          } else {
            Util.gotoWorkspace(conn, getTheme().getDecorator()
                    .getWorkspaceName());
          }
        }
      } catch (Exception e) {
        // Builds a message naming the workspace and the date or saved point that failed, and turns
        // it into a DataException.
        String msg =
                "Cannot go to workspace "
                        + getTheme().getDecorator().getWorkspaceName();
        if (getTheme().getDecorator().getWorkspaceDate() != null)
          msg +=
                  ", Date "
                          + getTheme().getDecorator()
                                  .getWorkspaceDate();
        else if (getTheme().getDecorator().getWorkspaceSavedPoint() != null)
          msg +=
                  ", Saved Point "
                          + getTheme().getDecorator()
                                  .getWorkspaceSavedPoint();
        log.log(Level.SEVERE, msg, e);
        try {
          Util.gotoWorkspace(conn, "LIVE");
        } catch (Exception ex) {
          log.warning(ex.getMessage());
        }
        try {
          DSUtil.closeDBConnection(conn, def.getDataSourceName());
        } catch (Exception ex) {
          log.warning(ex.getMessage());
        }
        throw new DataException(msg);
      }
    }

    // get the srid associated with the base table's georaster column
    SRSCache srsCache =
            DSManager.getSRSCache(def.getDataSourceName());
    SRS srs = srsCache.get(def.getSrid());
    boolean isGeodetic = false;
    // The SRS only decides whether the filter uses a geodetic predicate. A missing SRS leaves the
    // theme treated as non-geodetic.
    if (srs != null) {
      isGeodetic = srs.isGeodetic();
      srs.getUnit();
    } else if (def.getSrid() > 0)
      log.warning("cannot locate an SRS object for srid: "
              + def.getSrid());

    // original query window
    double origMinX = minX;
    double origMaxX = maxX;
    double origMinY = minY;
    double origMaxY = maxY;
    double masterScale = context.getCurrentScale();

    // SRID consideration
    if (context.getMasterSRID() > 0
            && def.getSrid() > 0
            && def.getSrid() != context.getMasterSRID()
            && def.getSrid() != 999999
            && def.getSrid() != 262148
            && masterScale != Double.POSITIVE_INFINITY
            && masterScale != Double.NEGATIVE_INFINITY) {

      // The query filter works in the theme's SRID, so the master window is converted first.
      // Infinite scales are excluded. A failed conversion ends the load with 0, after returning to
      // LIVE and closing the connection.
      double[] mbrin = new double[4];
      mbrin[0] = minX;
      mbrin[1] = minY;
      mbrin[2] = maxX;
      mbrin[3] = maxY;

      // convert from master SRS to this theme SRS
      double[] mbr =
              Util.convertMBR(mbrin, context.getMasterSRID(),
                      def.getSrid(), conn);

      if (mbr == null) {

        if (getTheme().getDecorator().getWorkspaceName() != null) {
          try {
            Util.gotoWorkspace(conn, "LIVE");
          } catch (Exception e) {
            log.warning(e.getMessage());
          }
        }

        try {
          if (conn != null)
            DSUtil.closeDBConnection(conn,
                    def.getDataSourceName());
        } catch (Exception e) {
          log.warning(e.getMessage());
        }

        context.processDataError(
                null,
                log,
                RSBundle.getMsg("MAPVIEWER-01024"));

        return 0;
      }

      minX = mbr[0];
      minY = mbr[1];
      maxX = mbr[2];
      maxY = mbr[3];
    }

    // do SRID conversion for polygon mask
    themePolyMask = def.getPolygonMask();
    JSDOGeometry poly_mask = def.getPolygonMask();
    int maskSRID = 0;
    if (poly_mask != null)
      maskSRID = poly_mask.getSRID();
    // Converts the polygon mask into the master SRID through the database. On any failure the mask
    // is dropped (null), not kept in its own SRID.
    if (poly_mask != null && context.getMasterSRID() > 0
            && maskSRID > 0 && maskSRID != context.getMasterSRID()
            && maskSRID != 999999
            && maskSRID != 262148) {

      String maskSRIDString = "NULL";
      if (maskSRID != 0)
        maskSRIDString = String.valueOf(maskSRID);
      String sql_geom =
              "MDSYS.SDO_GEOMETRY(2003, " + maskSRIDString + ", NULL, "
                      + "MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 1), "
                      + "MDSYS.SDO_ORDINATE_ARRAY(";
      // Ordinates are written as literals into a single-ring polygon (etype 1003, interpretation
      // 1), so the mask must be one exterior ring.
      double[] ord = def.getPolygonMask().getOrdinatesArray();
      for (int i = 0; i < ord.length; i++)
        if (i > 0)
          sql_geom += "," + ord[i];
        else
          sql_geom += ord[i];
      sql_geom += "))";
      String query =
              "select sdo_cs.transform(" + sql_geom + ","
                      + context.getMasterSRID() + ") from dual";

      PreparedStatement ps = null;
      ResultSet rs = null;

      try {
        ps = conn.prepareStatement(query);
        rs = ps.executeQuery();
        if (rs.next())
          themePolyMask =
                  JDBCUtil.loadGeometry(rs, 1, false);
        else
          log.warning("No conversion record returned. Mask will be ignored.");
      } catch (Exception e) {
        log.warning(e.getMessage());
        log.warning("Conversion of polygon mask was not successfull. Mask will be ignored.");
        themePolyMask = null;
      } finally {
        try {
          if (rs != null)
            rs.close();
        } catch (Exception e) {
          log.warning(e.getMessage());
        }
        try {
          if (ps != null)
            ps.close();
        } catch (Exception e) {
          log.warning(e.getMessage());
        }
      }

    }

    // Band processing
    int numberOfBandsToUse = 0;
    // set the band numbers
    int redBand = 0;
    int greenBand = 1;
    int blueBand = 2;
    // Band list parsing. One entry drives all three channels (grey), for example "3" gives
    // r=g=b=3. Entries past the third are ignored. "0,2" gives red 0 and green 2, while blue keeps
    // its default of 2. A non-number ends the load with 0 after restoring the workspace and
    // closing the connection.
    if (def.mBands != null) {

      ArrayList list = Util.splitBy(def.mBands, ",");
      String[] bands =
              (String[]) list.toArray(new String[list.size()]);

      try {

        numberOfBandsToUse = bands.length;

        if (bands.length == 1) {
          redBand = Integer.parseInt(bands[0]);
          greenBand = redBand;
          blueBand = redBand;
        } else {
          for (int i = 0; i < bands.length; i++) {
            switch (i) {
            case 0:
              redBand = Integer.parseInt(bands[i]);
              break;
            case 1:
              greenBand = Integer.parseInt(bands[i]);
              break;
            case 2:
              blueBand = Integer.parseInt(bands[i]);
              break;
            }
          }
        }
      } catch (Exception e) {
        log.warning(e.getMessage());
        log.warning("Invalid band number. " + e.getMessage());
        if (getTheme().getDecorator().getWorkspaceName() != null) {
          try {
            Util.gotoWorkspace(conn, "LIVE");
          } catch (Exception ex) {
            log.warning(ex.getMessage());
          }
        }

        if (conn != null) {
          try {
            DSUtil.closeDBConnection(conn,
                    def.getDataSourceName());
          } catch (Exception ex) {
            log.warning(ex.getMessage());
          }
        }
        return 0;
      }

      log.finest("Bands: Red - " + redBand + " Green - "
              + greenBand + " Blue - " + blueBand);
    }

    log.finer("Original query window: " + minX + "," + minY + ","
            + maxX + "," + maxY);

    // rotation consideration
    boolean rotToUse = false;
    // Rotation widens the search window to the bounding box of the rotated window, so corners that
    // come into view after rotation are fetched. Full-extent windows and pass-through themes skip
    // this.
    if (!def.passThrough) {
      if (MapMaker.isSpecial(minX, minY, maxX, maxY)
              && context.getRotation() != 0.0) {
        log.warning("Rotation is currently ignored for full extent.");
      } else {
        if (context.getRotation() != 0.0
                && !MapMaker.isSpecial(minX, minY, maxX, maxY)) {

          // Angles outside -360..360 are logged and rotation is not applied.
          if (context.getRotation() < -360.0
                  || context.getRotation() > 360.0)
            log.warning("Rotation value must be in between -360 to 360 degrees. ignored");
          else {

            // convert window due to rotation (create
            // external polygon)
            double[] rotmbr =
                    Util.rotateMBR(minX, minY, maxX, maxY, context
                            .getRotation());
            if (rotmbr != null) {
              minX = Math.min(rotmbr[0], minX);
              minY = Math.min(rotmbr[1], minY);
              maxX = Math.max(rotmbr[2], maxX);
              maxY = Math.max(rotmbr[3], maxY);
              log.finest("Rotation angle: "
                      + context.getRotation());
              log.finest("Search window for rotation: " + minX
                      + "," + minY + "," + maxX + "," + maxY);
              rotToUse = true;
            } else
              log.info("Rotated MBR is null. Rotation ignored.");
          }
        }
      }
    }

    // A raster id query is used as defined. Otherwise the query is either built from the base
    // table (predefined) or wraps the user query with the window filter.
    String sQuery = def.getImageQuery();
    if (def.getRasterId() == null) {
      if (def.predefined)
        sQuery = getPredefinedQuery(minX, minY, maxX, maxY, isGeodetic);
      else {
        sQuery = rewriteQuery(minX, minY, maxX, maxY, isGeodetic);
      }
    }

    if (sQuery == null) {

      if (getTheme().getDecorator().getWorkspaceName() != null) {
        try {
          Util.gotoWorkspace(conn, "LIVE");
        } catch (Exception e) {
        }
      }

      if (conn != null)
        try {
          DSUtil.closeDBConnection(conn, def.getDataSourceName());
        } catch (Exception e) {
        }

      context.processDataError(null, log,
              "PrepareData - Invalid query: null.");
      return 0;
    }

    log.finer("[Query] " + sQuery);

    PreparedStatement stmt = null;
    ResultSet resSet = null;

    double[] reslution;
    int imgIndex = 0;
    Vector mbrVector = new Vector(3);
    long stime = System.currentTimeMillis();
    long etime;

    try {

      String dbVersion = Util.getDBVersion(conn);
      // prepare statement
      stmt = conn.prepareStatement(sQuery);

      // set the windowPolygon
      int ind = 0;
      // Window ordinates are bound to parameters 1 to 4 in the order minX, minY, maxX, maxY,
      // matching the four placeholders from getFilter. ind records this, so predefined binding
      // variables start after them.
      if (def.getRasterId() == null) {
        if (!isFullExtent(def.passThrough, minX, minY, maxX, maxY)) {
          ind = 4;
          stmt.setDouble(1, minX);
          stmt.setDouble(2, minY);
          stmt.setDouble(3, maxX);
          stmt.setDouble(4, maxY);
        }
      } else {
        // With a raster id, the id is bound to parameter 1 and the upper-cased table name, if any,
        // to parameter 2.
        String rId = def.getRasterId();
        String tName = def.getRasterTable();
        stmt.setDouble(1, Double.parseDouble(rId));
        if (tName != null)
          stmt.setString(2, tName.toUpperCase());
      }

      if (def.predefined) {

        // Fewer binding values than placeholders in the query ends the load with an error instead
        // of executing.
        if (bindingParameters != null && bindingParameters != null) {
          int ncount = SharedUtils.countBindingVariables(sQuery) - ind;
          if (ncount > 0 && bindingParameters.length < ncount) {
            context.processDataError(null, log,
                    RSBundle.getMsg("MAPVIEWER-01031"));
            return 0;
          }

          if (ncount > 0) {
            for (int i = 0; i < ncount; i++) {
              // Binding variables are assigned positionally in array order, after any window
              // parameters.
              setBindingVariable(stmt, bindingParameters[i], ind
                      + i + 1);
            }
          }

        }

      }

      // The owning theme's fetch size limits rows per round trip, since every row carries a full
      // GeoRaster object.
      stmt.setFetchSize(owner.getFetchSize());
      log.finer("Fetch size: " + stmt.getFetchSize());
      stime = System.currentTimeMillis();
      resSet = stmt.executeQuery();
      etime = System.currentTimeMillis();

      // do SRID conversion for loaded immage mbr
      int modelSRIDtoConvert = 0;
      double inMinX = origMinX;
      double inMinY = origMinY;
      double inMaxX = origMaxX;
      double inMaxY = origMaxY;
      boolean firstTime = true;
      // now get the raster objects and set other parameters
      while (resSet.next()) {
        // Column 1 must hold the GeoRaster object. A row that cannot be turned into a JGeoRaster
        // aborts the whole load.
        STRUCT struct =
                JDBCUtil.getOracleSTRUCT(resSet, 1);

        JGeoRaster newRaster = null;
        try {
          newRaster = new JGeoRaster(struct);
        } catch (Exception ex) {
          context.processDataError(null, log, ex.getMessage());
          return 0;
        }

        if (newRaster == null)
          continue;

        double rId;
        String tName;
        int dataSRID;

        if (newRaster.getMetadataObject().getRasterInfo()
                .getDimensionSize(2) != null)
          newRaster.getMetadataObject().getRasterInfo()
                  .getDimensionSize(2).longValue();

        newRaster.getMetadataObject().getRasterInfo()
                .getCellDepthBits();
        newRaster.getMetadataObject().getRasterInfo()
                .getInterleaving();

        rId = newRaster.getRasterID().doubleValue();
        tName = newRaster.getRasterDataTable();
        dataSRID =
                newRaster.getMetadataObject()
                        .getSpatialReferenceInfo().getModelSRID();

        log.finest("Data SRID: " + dataSRID);

        // check the scale limits once, on the first raster
        if (firstTime) {
          if (!isDataWithinScale(conn, context, masterScale,
                  fullExtent, dataSRID, origMinX, origMinY,
                  origMaxX, origMaxY)) {
            return 0;
          }
        }
        // get the upper left transformation
        long ulxOffset = 0;
        if (newRaster.getMetadataObject().getRasterInfo()
                .getULTCoordinate(1) != null)
          ulxOffset =
                  newRaster.getMetadataObject().getRasterInfo()
                          .getULTCoordinate(1);

        long ulyOffset = 0;
        if (newRaster.getMetadataObject().getRasterInfo()
                .getULTCoordinate(0) != null)
          ulyOffset =
                  newRaster.getMetadataObject().getRasterInfo()
                          .getULTCoordinate(0);

        log.finer("ULT offset: [row] " + ulyOffset
                + ", [column] " + ulxOffset);

        String imgModelLocation =
                newRaster.getMetadataObject()
                        .getSpatialReferenceInfo()
                        .getModelCoordinateLocation();
        log.finest("Model Location: " + imgModelLocation);

        // Get image mMbr and coordonates in model space
        if (newRaster.getSpatialExtent() == null) {
          context.processDataError(null, log,
                  RSBundle.getMsg("MAPVIEWER-01032") + " [id="
                          + rId + "]");
          return 0;
        }

        if (newRaster.getSpatialExtent().getMBR() == null) {
          context.processDataError(null, log,
                  RSBundle.getMsg("MAPVIEWER-01032") + " [id="
                          + rId + "]");
          return 0;
        }

        // Model coordinates of cells (0,0), (0,1) and (1,0) at level 0 give the length of one cell
        // step along each axis. Example: ul (100, 200) and ur (130, 200) give a row resolution of
        // 30.
        double[] ul =
                newRaster
                        .getMetadataObject()
                        .getSpatialReferenceInfo()
                        .getModelCoordinate(0.0, 0.0, 0L);
        if (ul == null) {
          context.processDataError(null, log,
                  "GeoRaster data extent for raster Id " + rId
                          + " is null.");
          return 0;
        }

        double[] ur =
                newRaster
                        .getMetadataObject()
                        .getSpatialReferenceInfo()
                        .getModelCoordinate(0.0, 1.0, 0L);
        double[] ll =
                newRaster
                        .getMetadataObject()
                        .getSpatialReferenceInfo()
                        .getModelCoordinate(1.0, 0.0, 0L);

        reslution = new double[2];
        // row resolution
        double xd = ur[0] - ul[0];
        double yd = ur[1] - ul[1];
        reslution[0] = Math.sqrt(xd * xd + yd * yd);
        // column resolution
        xd = ll[0] - ul[0];
        yd = ll[1] - ul[1];
        reslution[1] = Math.sqrt(xd * xd + yd * yd);

        if (reslution == null) {
          context.processDataError(null, log,
                  "GeoRaster spatial resolution for raster Id "
                          + rId + " is null.");
          return 0;
        }
        log.finer("Original spatial resolution: " + reslution[0]
                + "," + reslution[1]);

        // upper left modelcoordinate
        ul[0] = ul[0] + ulxOffset * reslution[0];
        ul[1] = ul[1] - ulyOffset * reslution[1];
        log.finest("Upper Left Model Coordinate: " + ul[0]
                + " , " + ul[1]);

        newRaster.getMetadataObject().getRasterInfo()
                .getDimensionSize(1).longValue();
        long work_dim2 =
                newRaster.getMetadataObject().getRasterInfo()
                        .getDimensionSize(0);

        boolean dataConv = false;
        if (context.getMasterSRID() > 0 && dataSRID > 0
                && dataSRID != context.getMasterSRID()
                && dataSRID != 999999
                && dataSRID != 262148
                && def.getSrid() != 999999
                && def.getSrid() != 262148) {

          log.finest("DB version: " + dbVersion);

          dataConv = true;
          log.info("Raster data will be reprojected");
          // do extent conversion
          if (masterScale != Double.POSITIVE_INFINITY
                  && masterScale != Double.NEGATIVE_INFINITY) {
            // The window is converted only when the data SRID differs from the one last converted.
            // Rasters sharing an SRID reuse the result. A failed conversion falls back to the
            // original window.
            if (modelSRIDtoConvert != dataSRID) {
              double[] conv = new double[4];
              conv[0] = origMinX;
              conv[1] = origMinY;
              conv[2] = origMaxX;
              conv[3] = origMaxY;
              double[] res =
                      Util.convertMBR(conv, context
                              .getMasterSRID(), dataSRID,
                              conn);
              modelSRIDtoConvert = dataSRID;
              if (res != null) {
                inMinX = res[0];
                inMinY = res[1];
                inMaxX = res[2];
                inMaxY = res[3];
              } else {
                log.finest("Unable to convert query window to data SRID "
                        + dataSRID + ". Conversion ignored");
                inMinX = origMinX;
                inMinY = origMinY;
                inMaxX = origMaxX;
                inMaxY = origMaxY;
              }
            }
          }
        } else {
          inMinX = origMinX;
          inMinY = origMinY;
          inMaxX = origMaxX;
          inMaxY = origMaxY;
        }

        // The rotation widening is repeated here because the window was reset to the original
        // master coordinates above.
        double cellMinX = inMinX;
        double cellMinY = inMinY;
        double cellMaxX = inMaxX;
        double cellMaxY = inMaxY;
        if (rotToUse) {

          double[] rotmbr =
                  Util.rotateMBR(inMinX, inMinY, inMaxX, inMaxY, context
                          .getRotation());
          if (rotmbr != null) {
            cellMinX = Math.min(rotmbr[0], inMinX);
            cellMinY = Math.min(rotmbr[1], inMinY);
            cellMaxX = Math.max(rotmbr[2], inMaxX);
            cellMaxY = Math.max(rotmbr[3], inMaxY);
          }
        }

        // For a full extent with no user-set pyramid level, the screen resolution is derived from
        // the whole raster height. Example: 10000 rows at 1 unit over a 500-pixel-high device
        // gives 20 units per pixel. It must be set before computePyramidLevel.
        if (fullExtent && def.getOriginalPyramidLevel() == null)
          screenResolution =
                  work_dim2 * reslution[1]
                          / context.getDeviceWindow().getHeight();

        // Uses screenResolution as set either here or by isDataWithinScale. The field is not
        // cleared at the start of prepareData, so a value from an earlier call stays in effect
        // when neither sets it.
        long pyramidLevel = computePyramidLevel(newRaster, reslution);
        if (pyramidLevel == -1) {
          context.processDataError(null, log,
                  "Unable to compute the best pyramid level.");
          return 0;
        }

        log.finest("Pyramid level to use: " + pyramidLevel
                + " , GeoRaster: " + rId
                + " , screen resolution: " + screenResolution);

        // Resolution at the chosen level. Example: a base resolution of 30 at level 2 becomes 120.
        reslution[0] = reslution[0] * Math.pow(2, pyramidLevel);
        reslution[1] = reslution[1] * Math.pow(2, pyramidLevel);

        if (reslution == null) {
          context.processDataError(null, log,
                  "GeoRaster spatial resolution for raster Id "
                          + rId + " is null.");
          return 0;
        }

        log.finer("Spatial resolution to use: " + reslution[0]
                + "," + reslution[1]);

        // init work extent
        long worldULx = 0;
        long worldULy = 0;
        long xCount = 0;
        long yCount = 0;

        // Each pyramid level halves the dimensions. Example: 1000 columns at level 2 gives scalef
        // 4 and a last column index of 249.
        long scalef = (long) Math.pow(2, pyramidLevel);
        log.finer("GeoRaster Dimension: width= "
                + newRaster.getMetadataObject().getRasterInfo()
                        .getDimensionSize(1)
                + " height= "
                + newRaster.getMetadataObject().getRasterInfo()
                        .getDimensionSize(0));
        long imgMaxX =
                newRaster.getMetadataObject().getRasterInfo()
                        .getDimensionSize(1)
                        / scalef - 1;// column size (Transversal)
        long imgMaxY =
                newRaster.getMetadataObject().getRasterInfo()
                        .getDimensionSize(0)
                        / scalef - 1;// row size (Vertical)

        log.finer("[DimX] " + imgMaxX + "[DimY] " + imgMaxY);

        double[] offs = new double[2];
        offs[0] = 0.0;
        offs[1] = 0.0;
        if (ulxOffset != 0 || ulyOffset != 0) {
          offs =
                  newRaster
                          .getMetadataObject()
                          .getSpatialReferenceInfo()
                          .getCellCoordinate(ul[0], ul[1],
                                  pyramidLevel);
          log.finer("[Pyramid level] " + pyramidLevel
                  + " [Offset (row,column)] " + (long) offs[0]
                  + "," + (long) offs[1]);
        }

        // Note the naming: xCount holds the last row index and yCount the last column index. The
        // image calls take them in that (row, column) order after worldULy and worldULx.
        if (fullExtent) {
          // whole image at this pyramid level
          worldULx = 0;
          worldULy = 0;
          xCount = imgMaxY;
          yCount = imgMaxX;
        } else {
          // Converts the query window, already in data SRID and widened for rotation, into cell
          // bounds at this level. The bounds are clamped to the image, so a partly covered raster
          // yields only the overlapping block.
          long[] cellCoords =
                  computeCellCoordinate(newRaster, pyramidLevel,
                          cellMinX, cellMinY, cellMaxX, cellMaxY, offs);
          if (cellCoords[0] < 0)
            worldULy = 0;
          else
            worldULy = cellCoords[0];

          if (cellCoords[1] < 0)
            worldULx = 0;
          else
            worldULx = cellCoords[1];

          if (cellCoords[2] > imgMaxY)
            xCount = imgMaxY;
          else
            xCount = cellCoords[2];

          if (cellCoords[3] > imgMaxX)
            yCount = imgMaxX;
          else
            yCount = cellCoords[3];
        }

        // A window whose start lies past the last cell, or whose end lies before the first, does
        // not touch this raster. The raster is skipped without using an index.
        if (worldULx > imgMaxX || worldULy > imgMaxY) {
          log.warning("Query window  is out of GeoRaster area, for raster Id "
                  + rId);
          continue;
        }
        if (yCount < 0 || xCount < 0) {
          log.warning("Query window  is out of GeoRaster area, for raster Id "
                  + rId);
          continue;
        }

        // Band numbers in the definition are zero-based, and the image object is given them plus
        // one. With exactly two bands, blue is left at the image object's own setting.
        if (def.mBands != null) {
          newRaster.getGeoRasterImageObject().setRed(
                  redBand + 1);
          newRaster.getGeoRasterImageObject().setGreen(
                  greenBand + 1);
          if (numberOfBandsToUse != 2)
            newRaster.getGeoRasterImageObject().setBlue(
                    blueBand + 1);
        }

        // set alpha band
        if (def.getAlphaBand() >= 0) {
          newRaster.getGeoRasterImageObject().setAlpha(
                  def.getAlphaBand() + 1);
        }

        // check nodata consideration if needed
        if (def.isNODATATransparent()) {

          // get the image ayer info object
          LayerInfo imgLayerInfo =
                  newRaster.getMetadataObject()
                          .getLayerInfo();
          if (imgLayerInfo != null) {
            // first check the object layer
            SubLayerInfo objLr =
                    imgLayerInfo.getObjectLayer();
            if (objLr != null) {
              processNodata(newRaster, objLr);
            }
            // process red band
            SubLayerInfo rLr =
                    imgLayerInfo
                            .getSubLayer(redBand + 1);
            if (rLr != null) {
              processNodata(newRaster, rLr);
            }

            if (numberOfBandsToUse == 2) {
              // process green band
              SubLayerInfo gLr =
                      imgLayerInfo
                              .getSubLayer(greenBand + 1);
              if (gLr != null) {
                processNodata(newRaster, gLr);
              }
            } else {
              if (numberOfBandsToUse == 3) {
                // process green band
                SubLayerInfo gLr =
                        imgLayerInfo
                                .getSubLayer(greenBand + 1);
                if (gLr != null) {
                  processNodata(newRaster, gLr);
                }
                // process blue band
                SubLayerInfo bLr =
                        imgLayerInfo
                                .getSubLayer(blueBand + 1);
                if (bLr != null) {
                  processNodata(newRaster, bLr);
                }
              }
            }
          }
        }

        // load the image
        RenderedImage img = null;
        long[] refCoordinate = new long[4];
        JGeometry reprojMaskGeo = null;
        try {

          // In reprojection mode the image is produced directly in the master SRID. Its output
          // area is kept to serve as the image MBR.
          if (dataConv) {
            log.info("Reprojection mode: "
                    + def.getReprojectionMode());
            log.finer("Calling JGeoRaster.getRasterImage.getReprojectedRasterImage - area: "
                    + worldULx
                    + " , "
                    + worldULy
                    + " , "
                    + " , "
                    + yCount
                    + " , "
                    + xCount);
            img =
                    newRaster
                            .getGeoRasterImageObject()
                            .getReprojectedRasterImage(
                                    (int) pyramidLevel,
                                    worldULy, worldULx,
                                    xCount, yCount,
                                    def.getReprojectionMode(),
                                    context
                                            .getMasterSRID(),
                                    refCoordinate,
                                    null);
            log.finer("End of JGeoRaster.getRasterImage.getReprojectedRasterImage call.");
            if (img == null)
              log.warning("JGeoRaster.getRasterImage.getReprojectedRasterImage returned null image.");
            else
              reprojMaskGeo =
                      newRaster
                              .getGeoRasterImageObject()
                              .getOutArea();

          } else {
            // call with or without mask depending on the
            // parameters
            GeoRasterBitmapMask bitMask = null;
            // Bitmap masks are looked up by "rasterId:table". An override set from
            // OverwriteBitmapMasks replaces the definition's masks entirely, even when it lacks
            // this raster. Override keys use the upper-cased table name.
            if (overbitmapMasks == null)
              bitMask =
                      def.getBitmapMask(""
                              + (long) rId + ":"
                              + tName);
            else
              bitMask =
                      (GeoRasterBitmapMask) overbitmapMasks
                              .get(""
                                      + (long) rId
                                      + ":"
                                      + tName);

            if (bitMask == null) {
              log.finer("Calling JGeoRaster.getRasterImage - area: "
                      + worldULx
                      + " , "
                      + worldULy
                      + " , "
                      + " , "
                      + yCount
                      + " , "
                      + xCount);
              img =
                      newRaster.getGeoRasterImageObject()
                              .getRasterImage(
                                      (int) pyramidLevel,
                                      worldULy,
                                      worldULx, xCount,
                                      yCount,
                                      refCoordinate);
              if (img == null)
                log.warning("JGeoRaster.getRasterImage returned null image.");
              log.finer("End of JGeoRaster.getRasterImage call.");
            } else {
              // Layer numbers from the mask are boxed into the Vector form that the masked image
              // call takes.
              Vector layers = new Vector();
              int[] bmlayers = bitMask.getLayers();
              for (int i = 0; i < bmlayers.length; i++) {
                layers.add(new Integer(bmlayers[i]));
              }

              log.finer("Calling JGeoRaster.getRasterImageWithMask - area: "
                      + worldULx
                      + " , "
                      + worldULy
                      + " , "
                      + " , "
                      + yCount
                      + " , "
                      + xCount);
              img =
                      newRaster
                              .getGeoRasterImageObject()
                              .getRasterImageWithMask(
                                      (int) pyramidLevel,
                                      worldULy,
                                      worldULx,
                                      xCount,
                                      yCount,
                                      layers,
                                      bitMask.getZeroMapping(),
                                      bitMask.getOneMapping(),
                                      refCoordinate);
              if (img == null)
                log.warning("JGeoRaster.getRasterImageWithMask returned null image.");
              log.finer("End of JGeoRaster.getRasterImageWithMask call.");
            }
          }
        } catch (Exception ex) {
          context.processDataError(ex, log,
                  "Exception in getRasterImage procedure: ");
          return 0;
        }

        // A raster with no image consumes no index, so renderImages keys stay 0..n-1 without gaps.
        if (img == null) {
          log.info("Null rendered image for GeoRaster [" + rId
                  + "," + tName + "]. Ignored.");
          continue;
        }

        // check flip and rotation info in case the srid is
        // not converted before
        boolean flipped = false;
        int transfCode = 0;
        double rotation = 0.0;
        Point2D.Double rotationRefPoint = null;
        JSDOGeometry rotMask = null;
        JSDOGeometry reprojMask = null;

        double[] mbr = new double[4];
        // Computes the MBR from the model coordinates of the three requested cell corners. This is
        // skipped for SRID 999999 or 0, or when the theme SRID is 262148.
        if (dataSRID != 999999 && dataSRID != 0
                && def.getSrid() != 262148) {
          Vector rowNumVec =
                  newRaster
                          .getMetadataObject()
                          .getSpatialReferenceInfo()
                          .getFunctionalFittingModel()
                          .getRowNumerator();
          Vector colNumVec =
                  newRaster
                          .getMetadataObject()
                          .getSpatialReferenceInfo()
                          .getFunctionalFittingModel()
                          .getColNumerator();

          double[] modelCoord =
                  newRaster
                          .getMetadataObject()
                          .getSpatialReferenceInfo()
                          .getModelCoordinate(worldULy, worldULx,
                                  pyramidLevel);
          // With a CENTER (or unset) model location, the model coordinate refers to the cell
          // centre. Half a cell is therefore removed to reach the cell edge: x moves left and y
          // moves up.
          if (imgModelLocation == null
                  || imgModelLocation.equalsIgnoreCase("CENTER")) {
            modelCoord[0] = modelCoord[0] - reslution[0] / 2.0;
            modelCoord[1] = modelCoord[1] + reslution[1] / 2.0;
          }
          double[] modelCoord1 =
                  newRaster
                          .getMetadataObject()
                          .getSpatialReferenceInfo()
                          .getModelCoordinate(xCount + 1,
                                  yCount + 1,
                                  pyramidLevel);
          if (imgModelLocation == null
                  || imgModelLocation.equalsIgnoreCase("CENTER")) {
            modelCoord1[0] =
                    modelCoord1[0] - reslution[0] / 2.0;
            modelCoord1[1] =
                    modelCoord1[1] + reslution[1] / 2.0;
          }
          double xMin =
                  Math.min(modelCoord[0], modelCoord1[0]);
          double xMax =
                  Math.max(modelCoord[0], modelCoord1[0]);
          double yMin =
                  Math.min(modelCoord[1], modelCoord1[1]);
          double yMax =
                  Math.max(modelCoord[1], modelCoord1[1]);

          // check for more rigorous extent
          modelCoord1 =
                  newRaster
                          .getMetadataObject()
                          .getSpatialReferenceInfo()
                          .getModelCoordinate(xCount + 1,
                                  worldULx,
                                  pyramidLevel);
          if (imgModelLocation == null
                  || imgModelLocation.equalsIgnoreCase("CENTER")) {
            modelCoord1[0] =
                    modelCoord1[0] - reslution[0] / 2.0;
            modelCoord1[1] =
                    modelCoord1[1] + reslution[1] / 2.0;
          }
          xMin = Math.min(xMin, modelCoord1[0]);
          xMax = Math.max(xMax, modelCoord1[0]);
          yMin = Math.min(yMin, modelCoord1[1]);
          yMax = Math.max(yMax, modelCoord1[1]);

          modelCoord1 =
                  newRaster
                          .getMetadataObject()
                          .getSpatialReferenceInfo()
                          .getModelCoordinate(worldULy,
                                  yCount + 1,
                                  pyramidLevel);
          if (imgModelLocation == null
                  || imgModelLocation.equalsIgnoreCase("CENTER")) {
            modelCoord1[0] =
                    modelCoord1[0] - reslution[0] / 2.0;
            modelCoord1[1] =
                    modelCoord1[1] + reslution[1] / 2.0;
          }
          xMin = Math.min(xMin, modelCoord1[0]);
          xMax = Math.max(xMax, modelCoord1[0]);
          yMin = Math.min(yMin, modelCoord1[1]);
          yMax = Math.max(yMax, modelCoord1[1]);

          // Applies the same upper-left offset shift used for the ul coordinate, at the chosen
          // pyramid resolution.
          mbr[0] = xMin + ulxOffset * reslution[0];
          mbr[1] = yMin - ulyOffset * reslution[1];
          mbr[2] = xMax + ulxOffset * reslution[0];
          mbr[3] = yMax - ulyOffset * reslution[1];

          // in case of no rotation
          // get the ORCL extent and check for flipping
          double[] realExtent =
                  newRaster
                          .getMetadataObject()
                          .getSpatialReferenceInfo()
                          .getCellCoordinate(mbr[0], mbr[3],
                                  pyramidLevel);
          double[] tempv =
                  newRaster
                          .getMetadataObject()
                          .getSpatialReferenceInfo()
                          .getCellCoordinate(mbr[2], mbr[3],
                                  pyramidLevel);
          double[] realExtent1 = new double[2];
          realExtent1[1] = -1 * tempv[0];
          realExtent1[0] = tempv[1];

          tempv =
                  newRaster
                          .getMetadataObject()
                          .getSpatialReferenceInfo()
                          .getCellCoordinate(mbr[2], mbr[1],
                                  pyramidLevel);
          double[] realExtent2 = new double[2];
          realExtent2[1] = -1 * tempv[0];
          realExtent2[0] = tempv[1];

          tempv =
                  newRaster
                          .getMetadataObject()
                          .getSpatialReferenceInfo()
                          .getCellCoordinate(mbr[0], mbr[1],
                                  pyramidLevel);
          double[] realExtent3 = new double[2];
          realExtent3[1] = -1 * tempv[0];
          realExtent3[0] = tempv[1];

          // make the ring
          double[] ring = new double[10];
          ring[0] = realExtent[1];
          ring[1] = -1 * realExtent[0];
          ring[2] = realExtent1[0];
          ring[3] = realExtent1[1];
          ring[4] = realExtent2[0];
          ring[5] = realExtent2[1];
          ring[6] = realExtent3[0];
          ring[7] = realExtent3[1];
          ring[8] = realExtent[1];
          ring[9] = -1 * realExtent[0];

          // check clockwise-ness
          if (!isClockwise(ring)) {
            flipped = true;
          }

          // check for rotation
          if (Double.valueOf(rowNumVec.get(5).toString())
                  .doubleValue() == 0
                  && Double.valueOf(
                          colNumVec.get(6).toString())
                          .doubleValue() == 0) {
            if (dataConv) {
              reprojMask =
                      changeMaskSRID(
                              conn,
                              JSDOGeometry
                                      .recast(newRaster
                                              .getSpatialExtent()),
                              context
                                      .getMasterSRID());
            }
          } else {
            // there is rotation base one the two
            // interpretation
            double x1 = realExtent[1];
            double y1 = realExtent[0];
            double x2 = realExtent1[0];
            double y2 = -1 * realExtent1[1];

            // get rotation angle
            rotation = computeRotation(x1, y1, x2, y2);

            // there is rotation
            if (rotation != 0.0) {
              transfCode = 1;

              double rot2 =
                      computeRotation(x1, y1,
                              realExtent3[0],
                              -1 * realExtent3[1]);
              // Compares the angle of the first edge with the angle of the edge toward the third
              // corner. When they differ by about 90 degrees, the raster is a plain rotation (code
              // 1); otherwise it is a general transformation (code 3). Example: 30 and 120 degrees
              // give 90, so the code stays 1. 30 and 100 degrees give 70, so the code becomes 3.
              rot2 = Math.abs(rot2 - rotation);
              // Rounds to the nearest whole degree before the comparison, so 89.6 still counts as
              // 90.
              int irot2 = (int) (rot2 + 0.5);

              if (irot2 != 90)
                transfCode = 3;

              // A rotation reference point, the cell position of the MBR centre, is stored only
              // for a plain rotation (code 1).
              if (transfCode == 1) {
                // compute the rotation reference point
                realExtent1 =
                        newRaster
                                .getMetadataObject()
                                .getSpatialReferenceInfo()
                                .getCellCoordinate(
                                        mbr[0]
                                                + (mbr[2] - mbr[0])
                                                / 2,
                                        mbr[1]
                                                + (mbr[3] - mbr[1])
                                                / 2,
                                        pyramidLevel);
                rotationRefPoint =
                        new Point2D.Double(
                                realExtent1[1],
                                realExtent1[0]);
              }

              // Negates the angle for a flipped image, because the angle was measured in cell
              // space with the row axis reversed.
              if (flipped)
                rotation = -1 * rotation;
              rotMask =
                      changeMaskSRID(
                              conn,
                              JSDOGeometry
                                      .recast(newRaster
                                              .getSpatialExtent()),
                              context
                                      .getMasterSRID());
            } else {
              if (dataConv)
                reprojMask =
                        changeMaskSRID(
                                conn,
                                JSDOGeometry
                                        .recast(newRaster
                                                .getSpatialExtent()),
                                context
                                        .getMasterSRID());
            }
          }
        } else {
          // no conversion needed
          // init the coord values
          mbr[0] =
                  ul[0]
                          + worldULx
                          * reslution[0];
          mbr[1] =
                  ul[1]
                          - (xCount + 1)
                          * reslution[1];
          mbr[2] =
                  ul[0]
                          + (yCount + 1)
                          * reslution[0];
          mbr[3] =
                  ul[1]
                          - worldULy
                          * reslution[1];
        }

        // compute the image extent in the master SRID
        if (reprojMaskGeo != null && dataConv) {
          mbr = reprojMaskGeo.getMBR();
          preparedWithReprojection = true;
        } else {
          // A failed MBR conversion aborts the whole load with 0, instead of skipping this one
          // raster.
          if (context.getMasterSRID() > 0 && dataSRID > 0
                  && dataSRID != context.getMasterSRID()
                  && dataSRID != 999999
                  && dataSRID != 262148) {
            double[] conv =
                    Util.convertMBR(mbr, dataSRID, context
                            .getMasterSRID(), conn);
            if (conv != null) {
              mbr = conv;
            } else {
              context.processDataError(null, log,
                      "Unable to convert MBR SRID from "
                              + dataSRID + " to "
                              + context.getMasterSRID());
              return 0;
            }
          }
        }

        // call image process operations if specified
        if (def.getImageProcessNames() != null || overoperationNames != null) {
          img = performImageProcessing(img);
        }

        // A single imgIndex keys every per-image map and also the MBR order. An image dropped by
        // processing therefore leaves no gap in the indexes.
        if (img != null) {
          mbrVector.add(mbr);

          // collect also the model space location
          imgModelLocations.add(imgModelLocation);

          // add rendered image to the hash map, and set the
          // same index to its rotation info (if any) and
          // position in the mbrs array
          renderImages.put(String.valueOf(imgIndex), img);
          if (flipped)
            imgRotFlip.put(String.valueOf(imgIndex),
                    new Boolean(flipped));
          if (rotation != 0.0) {
            imgRotations.put(String.valueOf(imgIndex),
                    new Double(rotation));
            imgTransf.put(String.valueOf(imgIndex),
                    new Integer(transfCode));
            if (rotationRefPoint != null)
              imgRotRefPoint.put(String.valueOf(imgIndex),
                      rotationRefPoint);
            if (rotMask != null)
              imgRotMask.put(String.valueOf(imgIndex),
                      rotMask);
          }

          if (reprojMask != null) {
            imgReprojMask.put(String.valueOf(imgIndex),
                    reprojMask);
          }
          imgIndex++;
        }

        // Only reached by a raster that was not skipped.
        firstTime = false;
      }
    } catch (Exception e) {
      log.log(Level.SEVERE, "GeoRaster load Exception: ", e);
      throw new DataException("GeoRaster load Exception: "
              + e.getMessage());
    } finally {
      // Runs on success, on early return and on exception: it restores the LIVE workspace, then
      // closes the result set, statement and connection in that order.
      if (getTheme().getDecorator().getWorkspaceName() != null) {
        try {
          Util.gotoWorkspace(conn, "LIVE");
        } catch (Exception e) {
          log.warning(e.getMessage());
        }
      }

      if (resSet != null)
        try {
          resSet.close();
        } catch (Exception e) {
          log.warning(e.getMessage());
        }

      if (stmt != null)
        try {
          stmt.close();
        } catch (Exception e) {
          log.warning(e.getMessage());
        }

      if (conn != null)
        try {
          DSUtil.closeDBConnection(conn, def.getDataSourceName());
        } catch (Exception e) {
          log.warning(e.getMessage());
        }
    }

    // copy array mbrs
    mbrs = new double[mbrVector.size()][];
    for (int i = 0; i < mbrs.length; i++) {
      mbrs[i] = (double[]) mbrVector.get(i);
    }
    mbrVector.clear();

    long ftime = System.currentTimeMillis();

    // etime is measured right after query execution, so the second figure is fetch and image
    // loading time only.
    log.info("[ " + def.name + " ] sql exec time: "
            + (etime - stime) + "ms, loading time for " + mbrs.length
            + " GeoRaster objects: " + (ftime - etime) + "ms.");

    TopThemeQueries.add(ftime - stime, getTheme().getName(),
            getTheme().getDataSourceName(), sQuery,
            "GeoRaster objects loaded = " + mbrs.length);

    return mbrs.length;
  }

  /**
   * Computes rotation angle using coordinates of to points extracted from a
   * rectangle.
   * 
   * @param x1
   *          Column coordinate of point 1.
   * @param y1
   *          Row coordinate of point 1.
   * @param x2
   *          Column coordinate of point 2.
   * @param y2
   *          Row coordinate of point 2.
   * 
   * @returns double Rotation angle.
   */
  private double computeRotation(double x1, double y1, double x2, double y2) {
    // compute the orientation from the rectangle definition

    // compute the rotation angle
    double x11 = x2 - x1;
    double y11 = y2 - y1;
    double x22;
    double y22;
    // normalize by the larger component
    if (Math.abs(x11) > Math.abs(y11)) {
      y22 = y11 / Math.abs(x11);
      x22 = x11 / Math.abs(x11);
    } else {
      x22 = x11 / Math.abs(y11);
      y22 = y11 / Math.abs(y11);
    }

    return (180.0 * Math.atan2(y22, x22) / Math.PI);
  }

  /**
   * Returns polygon mask used by the theme.
   * 
   * @returns JSDOGeometry Polygon mask.
   */
  public JSDOGeometry getPolygonMask() {
    return themePolyMask;
  }

  /**
   * Changes SRID of a previously initialized polygon mask.
   * 
   * @param conn
   *          Database connection.
   * @param polygonMask
   *          JSDOGeometry
   * @param newSRID
   *          new SRID
   * 
   * @returns Polygon mask (JSDOGeometry) using the new SRID passed.
   */
  private JSDOGeometry changeMaskSRID(Connection conn,
          JSDOGeometry polygonMask, int newSRID) {
    // Returns the mask unchanged when no conversion applies (SRIDs equal, either not positive, or
    // the mask SRID is 999999 or 262148). Returns null when the database conversion fails or gives
    // no row.
    if (polygonMask == null)
      return null;

    JSDOGeometry result = null;
    int maskSRID = polygonMask.getSRID();

    if (newSRID > 0 && maskSRID > 0 && maskSRID != newSRID
            && maskSRID != 999999
            && maskSRID != 262148) {
      String maskSRIDString = "NULL";
      if (maskSRID != 0)
        maskSRIDString = String.valueOf(maskSRID);

      String sql_geom =
              "MDSYS.SDO_GEOMETRY(2003, " + maskSRIDString
                      + ", NULL, "
                      + "MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 1), "
                      + "MDSYS.SDO_ORDINATE_ARRAY(";
      double[] ord = polygonMask.getOrdinatesArray();
      for (int i = 0; i < ord.length; i++)
        if (i > 0)
          sql_geom += "," + ord[i];
        else
          sql_geom += ord[i];

      sql_geom += "))";

      String query =
              "select sdo_cs.transform(" + sql_geom
                      + "," + newSRID + ") from dual";

      PreparedStatement ps = null;
      ResultSet rs = null;
      try {
        ps = conn.prepareStatement(query);
        rs = ps.executeQuery();

        if (rs.next()) {
          result = JDBCUtil.loadGeometry(rs, 1, false);
        } else {
          log.finest("Polygon mask SRID convertion ("
                  + maskSRID + " to " + newSRID
                  + " returned null value.");
        }
      } catch (Exception e) {
        log.warning(e.getMessage());
      } finally {
        try {
          if (rs != null)
            rs.close();
        } catch (Exception e) {
        }
        try {
          if (ps != null)
            ps.close();
        } catch (Exception e) {
        }
      }
    } else
      result = polygonMask;
    return result;
  }

  /**
   * Called after the data was successfully processed.
   */
  public void postPreparation(VisContext context) {
    // NO-OP
  }

  /**
   * Gets a styled feature with some associated properties for a specified
   * index.
   * 
   * @param feature_index
   *          Index of feature in data.
   * 
   * @returns StyledFeature Styled feature.
   */
  public StyledFeature getStyledFeature(int feature_index) {
    return null;
  }

  /**
   * Gets the mbr with all the geographical objects fetched when load data
   * was called.
   * 
   * @returns the combined MBR of the loaded images, or null.
   */
  public double[] getDataMBR() {
    // Union of all image MBRs. Example: (0,0,10,10) and (5,-5,20,8) give (0,-5,20,10). Returns
    // null when nothing was loaded.
    if (mbrs != null && mbrs.length != 0) {
      Rectangle2D rect = null;
      for (int i = 0; i < mbrs.length; i++) {
        double[] mbr = mbrs[i];
        if (rect == null)
          rect =
                  new Rectangle2D.Double(mbr[0], mbr[1], 0.0, 0.0);
        else
          rect.add(mbr[0], mbr[1]);
        rect.add(mbr[2], mbr[3]);
      }
      double[] res = new double[4];
      res[0] = rect.getMinX();
      res[1] = rect.getMinY();
      res[2] = rect.getMaxX();
      res[3] = rect.getMaxY();
      return res;
    }
    return null;

  }

  /**
   * Get data as StyledFeatures.
   * 
   * @return an array of <code>StyledFeature</code>. The result could be
   *         null.
   */
  public StyledFeature[] getStyledFeatures() {
    return null;

  }

  /**
   * Returns selected data as a local theme. This is used by internal theme
   * "hilited-one".
   * 
   * @param selMBR
   *          Selected MBR.
   * @param theName
   *          Theme name.
   * 
   * @return A LocalTheme.
   */
  public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D selMBR,
          String theName) {

    return null;
  }

  /**
   * Get data that crosses a specific MBR as an array of StyledFeature.
   * 
   * @param mbr
   *          the minimum bounding rectangle
   * @return an array of <code>StyledFeature</code>
   */
  public StyledFeature[] getSelectedFeatures(Rectangle2D mbr) {
    return null;
  }

  /**
   * Returns the MBRs of the GeoRaster objects loaded.
   * 
   * @return an array of mbr
   */
  public double[][] getMBRs() {
    return mbrs;
  }

  public void setImageMBRs(double[][] mbrs) {
    this.mbrs = mbrs;
  }

  /**
   * Converts coordinates in model space to cell space.
   * 
   * @param newRaster -
   *          Current JRaster.
   * @param pyramidLevel -
   *          Pyramid level.
   * @param xl -
   *          Minimal X.
   * @param yl -
   *          Minimal Y.
   * @param xh -
   *          Maximal X.
   * @param yh -
   *          Maximal Y.
   * @param offset -
   *          Image offset.
   * 
   * @return long []
   */
  private long[] computeCellCoordinate(JGeoRaster newRaster,
          long pyramidLevel, double xl, double yl, double xh, double yh,
          double[] offset) {

    // Converts all four window corners and keeps the min/max rows and columns, so a rotated or
    // flipped raster still gets a covering cell block.
    double[] coordinate = new double[2];
    long xlc, ylc = 0;
    long xhc, yhc = 0;

    // convert to cell coordinate the mbr Min (left, low)
    log.finer("Converting to cell coordinate: [pyramidLevel] "
            + pyramidLevel + " [Xl] " + xl + " [Yl] " + yl);
    coordinate =
            newRaster
                    .getMetadataObject()
                    .getSpatialReferenceInfo()
                    .getCellCoordinate(xl, yl, pyramidLevel);
    log.finer("Cell coordinates: Row=" + coordinate[0]
            + ", Column=" + coordinate[1]);

    // Rounds by adding 0.5 and truncating toward zero, then removes the upper-left offset.
    // Example: 12.6 becomes 13. Note that -0.7 becomes 0, not -1.
    xlc = (long) (coordinate[1] + 0.5) - (long) offset[1];
    ylc = (long) (coordinate[0] + 0.5) - (long) offset[0];
    xhc = xlc;
    yhc = ylc;

    // convert to cell coordinate the mbr Max (left, high)
    log.finer("Converting to cell coordinate: [pyramidLevel] "
            + pyramidLevel + " [Xl] " + xl + " [Yh] " + yh);
    coordinate =
            newRaster
                    .getMetadataObject()
                    .getSpatialReferenceInfo()
                    .getCellCoordinate(xl, yh, pyramidLevel);
    log.finer("Cell coordinates: Row=" + coordinate[0]
            + ", Column=" + coordinate[1]);

    xlc = Math.min(xlc, (long) (coordinate[1] + 0.5) - (long) offset[1]);
    ylc = Math.min(ylc, (long) (coordinate[0] + 0.5) - (long) offset[0]);
    xhc = Math.max(xhc, (long) (coordinate[1] + 0.5) - (long) offset[1]);
    yhc = Math.max(yhc, (long) (coordinate[0] + 0.5) - (long) offset[0]);

    // convert to cell coordinate the mbr Max (right, high)
    log.finer("Converting to cell coordinate: [pyramidLevel] "
            + pyramidLevel + " [Xh] " + xh + " [Yh] " + yh);
    coordinate =
            newRaster
                    .getMetadataObject()
                    .getSpatialReferenceInfo()
                    .getCellCoordinate(xh, yh, pyramidLevel);
    log.finer("Cell coordinates: Row=" + coordinate[0]
            + ", Column=" + coordinate[1]);

    xlc = Math.min(xlc, (long) (coordinate[1] + 0.5) - (long) offset[1]);
    ylc = Math.min(ylc, (long) (coordinate[0] + 0.5) - (long) offset[0]);
    xhc = Math.max(xhc, (long) (coordinate[1] + 0.5) - (long) offset[1]);
    yhc = Math.max(yhc, (long) (coordinate[0] + 0.5) - (long) offset[0]);

    // convert to cell coordinate the mbr Max (right, low)
    log.finer("Converting to cell coordinate: [pyramidLevel] "
            + pyramidLevel + " [Xh] " + xh + " [Yl] " + yl);
    coordinate =
            newRaster
                    .getMetadataObject()
                    .getSpatialReferenceInfo()
                    .getCellCoordinate(xh, yl, pyramidLevel);
    log.finer("Cell coordinates: Row=" + coordinate[0]
            + ", Column=" + coordinate[1]);

    xlc = Math.min(xlc, (long) (coordinate[1] + 0.5) - (long) offset[1]);
    ylc = Math.min(ylc, (long) (coordinate[0] + 0.5) - (long) offset[0]);
    xhc = Math.max(xhc, (long) (coordinate[1] + 0.5) - (long) offset[1]);
    yhc = Math.max(yhc, (long) (coordinate[0] + 0.5) - (long) offset[0]);

    // swap (use row ,col fashion)
    return new long[]{ylc, xlc, yhc, xhc};
  }

  /**
   * Destroys this producer.
   */
  public void destroy() {

    // destroy mbr array
    if (mbrs != null) {
      // Flushes buffered images to release their pixel data, and empties every per-index map so
      // getters return defaults.
      for (int i = 0; i < mbrs.length; i++)
        mbrs[i] = null;
    }
    mbrs = null;

    // destroy rendered images map
    if (renderImages.size() > 0) {
      Object[] ar = renderImages.values().toArray();
      renderImages.clear();
      for (int i = 0; i < ar.length; i++) {
        if (ar[i] instanceof BufferedImage)
          ((BufferedImage) ar[i]).flush();
        ar[i] = null;
      }
    }

    // destroy image rotation and flipping map
    if (imgRotations.size() > 0) {
      imgRotations.clear();
    }

    // destroy image rotation reference point
    if (imgRotRefPoint.size() > 0) {
      imgRotRefPoint.clear();
    }

    // destroy image flip map
    if (imgRotFlip.size() > 0) {
      imgRotFlip.clear();
    }

    // destroy rotation mask map
    if (imgRotMask.size() > 0) {
      imgRotMask.clear();
    }

    // destroy image transformaton map
    if (imgTransf.size() > 0) {
      imgTransf.clear();
    }

    // destroy image reprojection mask map
    if (imgReprojMask.size() > 0) {
      imgReprojMask.clear();
    }

    // destroy image model locations array
    imgModelLocations.clear();
  }

  /**
   * Does nothing for this producer.
   */
  public void abort() {
    // NO-OP
  }

  /**
   * Wraps the user query with a spatial filter on the georaster column
   * using the given query window. The query is returned unchanged in pass
   * through mode or for a full extent window.
   * 
   * @param minX -
   *          Minimal X.
   * @param minY -
   *          Minimal Y.
   * @param maxX -
   *          Maximal X.
   * @param maxY -
   *          Maximal Y.
   * @param isGeodetic -
   *          True if the theme SRID is geodetic.
   * 
   * @returns String query.
   */
  protected String rewriteQuery(double minX, double minY, double maxX,
          double maxY, boolean isGeodetic) {
    String query = def.getImageQuery();
    if (query == null)
      return null;
    // Pass-through and infinite windows return the user query unchanged, so it then has no window
    // placeholders to bind.
    if (def.passThrough || minX == Double.NEGATIVE_INFINITY
            || minY == Double.NEGATIVE_INFINITY
            || maxX == Double.POSITIVE_INFINITY
            || maxY == Double.POSITIVE_INFINITY) {
      // pass through mode or full extent
      return query;
    } else {
      // for regular user query, rewrite the query
      String queryFilter =
              getFilter(def.getGeoRasterColumn(), def.getSrid(),
                      minX, minY, maxX, maxY, def.is9i(), isGeodetic);
      // The user query is wrapped as subquery alias grt, which getFilter references.
      return "SELECT * FROM ( " + query + " ) grt WHERE "
              + queryFilter;
    }
  }

  final String getFilter(String column, int srid, double minX, double minY,
          double maxX, double maxY, boolean is9i, boolean isGeodetic) {
    StringBuffer window = new StringBuffer(256);
    // A non-geodetic SRS uses SDO_FILTER with a window query type. A geodetic one uses
    // SDO_ANYINTERACT. Both take an optimized rectangle (1003, 3) given by the lower-left and
    // upper-right points in the four placeholders.
    if (!isGeodetic) {

      window.append("MDSYS.SDO_FILTER(grt.");
      window.append(column);
      window.append(".spatialextent, ");
      window.append("MDSYS.SDO_GEOMETRY(2003, ");

      // SRID 0 is written as NULL in the window geometry.
      if (srid == 0)
        window.append("NULL");
      else
        window.append(srid);
      window
              .append(", NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(?,?,?,?)), 'querytype=WINDOW') = 'TRUE'");

    } else {
      // predicate = ANYINTERACT
      window.append("MDSYS.SDO_ANYINTERACT(grt.");
      window.append(column);
      window.append(".spatialextent, ");
      window.append("MDSYS.SDO_GEOMETRY(2003, ");

      if (srid == 0)
        window.append("NULL");
      else
        window.append(srid);
      window
              .append(", NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(?,?,?,?))) = 'TRUE'");

    }
    return window.toString();
  }

  // for predefined themes
  // construct a selection sql
  private String getPredefinedQuery(double minX, double minY, double maxX,
          double maxY, boolean isGeodetic) {

    // Selects the GeoRaster column first, because prepareData reads the object from column 1. The
    // metadata CLOB comes as a second column.
    String sQuery =
            "select grt."
                    + def.getGeoRasterColumn()
                    + ", grt."
                    + def.getGeoRasterColumn()
                    + ".metadata.getClobVal()" + " from "
                    + def.mBaseTable + " grt";
    String qFilter = null;

    if (def.passThrough || minX == Double.NEGATIVE_INFINITY
            || minY == Double.NEGATIVE_INFINITY
            || maxX == Double.POSITIVE_INFINITY
            || maxY == Double.POSITIVE_INFINITY) {
      // full extent
    } else {
      qFilter =
              getFilter(def.getGeoRasterColumn(), def
                      .getSrid(), minX, minY, maxX, maxY, def
                      .is9i(), isGeodetic);
    }

    String selValue =
            (def.mSRule != null) ? def.mSRule.getFeatureCond() : null;

    // The selection rule condition is ANDed with the window filter, or used alone as the WHERE
    // clause when there is no window.
    if (qFilter != null) {
      sQuery += " WHERE " + qFilter;
      if (selValue != null) {
        // there's a selection
        sQuery += " AND " + selValue;
      }
    } else {
      if (selValue != null) {
        // there is a selection only
        sQuery += " WHERE " + selValue;
      }
    }
    return sQuery;
  }

  /**
   * Returns the hash map of image objects to be rendered when this producer
   * is used for drawing. Each image will have an index, which is exactly the
   * same index in the MBR array.
   * 
   * @return HashMap of renderedImages wit key as indexes
   */
  public HashMap getRenderedImages() {
    return renderImages;
  }

  /**
   * Returns the hash table of rotation angles (if any) for images to be
   * rendered. An image rotation angle has the same index in the hash table
   * as in the HashMap of images renderedImages.
   * 
   * @return Hashtable of images rotation angle .
   */
  public Hashtable getImagesRotation() {
    return imgRotations;
  }

  /**
   * Gets the image object at the specified position
   * 
   * @param index
   * 
   * @return Image object
   */
  public RenderedImage getRenderedImage(int index) {
    // Images are keyed by the decimal string of their index. Out-of-range indexes return null.
    if (renderImages == null) {
      return null;
    } else if (index < 0 || index > renderImages.size() - 1) {
      return null;
    } else {
      return (RenderedImage) renderImages.get(String
              .valueOf(index));
    }
  }

  /**
   * Returns the image rotation angle at the specified position.
   * 
   * @param index
   * 
   * @return double Image rotation angle
   */
  public double getImageRotation(int index) {
    if (imgRotations == null) {
      return 0.0;
    } else {
      Double v = imgRotations.get(String.valueOf(index));
      if (v == null)
        return 0.0;
      else
        return v.doubleValue();
    }
  }

  /**
   * Returns the image rotation transformation code at the specified
   * position.
   * 
   * @param index
   * 
   * @return int
   */
  public int getImageTransformation(int index) {
    if (imgTransf == null) {
      return 0;
    } else {
      Integer v = imgTransf.get(String.valueOf(index));
      if (v == null)
        return 0;
      else
        return v.intValue();
    }
  }

  /**
   * Returns the image rotation reference point at the specified position.
   * 
   * @param index
   * 
   * @return Point2D.
   */
  public Point2D getImageRotationRefPoint(int index) {
    if (imgRotRefPoint == null) {
      return null;
    } else {
      return imgRotRefPoint.get(String
              .valueOf(index));
    }
  }

  /**
   * Returns the image rotation mask at the specified position.
   * 
   * @param index
   * 
   * @return JSDOGeometry Image rotation mask.
   */
  public JSDOGeometry getImageRotationMask(int index) {
    if (imgRotMask == null) {
      return null;
    } else {
      return imgRotMask.get(String
              .valueOf(index));
    }
  }

  /**
   * Returns the reprojection mask at the specified position.
   * 
   * @param index
   * 
   * @return JSDOGeometry reprojection mask.
   */
  public JSDOGeometry getImageReprojectionMask(int index) {
    if (imgReprojMask == null) {
      return null;
    } else {
      return imgReprojMask.get(String
              .valueOf(index));
    }
  }

  /**
   * Returns the image model coordinate location at the specified position
   * 
   * @param index
   * 
   * @return String The image model coordinate location (CENTER or
   *         UPPERLEFT).
   */
  public String getImageModelLocation(int index) {
    // Out-of-range indexes report CENTER, the same default the MBR computation assumes for an
    // unset location.
    if (imgModelLocations == null) {
      return "CENTER";
    } else if (index < 0 || index > imgModelLocations.size() - 1) {
      return "CENTER";
    } else {
      return imgModelLocations.elementAt(index);
    }
  }

  /**
   * Return the flip flag for the image at the specified position.
   * 
   * @param index
   * 
   * @return boolean True if the image is to be flipped.
   */
  public boolean isImageFlipped(int index) {
    if (imgRotFlip == null) {
      return false;
    } else {
      Boolean v = imgRotFlip.get(String
              .valueOf(index));
      if (v == null)
        return false;
      else
        return v.booleanValue();
    }
  }

  /**
   * Apply image processing according to the names passed
   * GeoRasterThemeProducer.setOverwriteImageProcess() depending on the
   * parameters passed by the overwrite method (if any), or the theme
   * definition (in case nothing is passed by the overwrite method). Image
   * processing is performed in the order of the names in the array and uses
   * the parameters with the same key as name.
   * 
   * @param img
   *          Rendered image
   * 
   * @return Image to be rendered
   */
  public RenderedImage performImageProcessing(RenderedImage img) {
    RenderedImage image = img;

    String[] operNames = def.getImageProcessNames();
    Hashtable operParameters =
            def.getImageProcessParameters();

    // Override names replace the definition's names and parameters together, including a null
    // parameter table.
    if (overoperationNames != null) {
      operNames = overoperationNames;
      operParameters = overoperationParameters;
    }

    if (operNames != null) {
      // Operations run in array order, each on the result of the previous one. Names that match no
      // branch are ignored. A failed operation keeps the previous image.
      for (int i = 0; i < operNames.length; i++) {
        log.finer("Operation name: " + operNames[i]);
        Hashtable dt = null;
        if (operParameters != null)
          dt = (Hashtable) operParameters.get(operNames[i]);

        if (operNames[i].equalsIgnoreCase("NORMALIZE")) {
          log.finer("Normalize operation.");
          GeoRasterImageProcessUtil utility =
                  new GeoRasterImageProcessUtil(image);

          // rescale amplitudes first
          utility
                  .setImage(utility.amplitudeRescaling());

          RenderedImage processed = utility.normalize();
          if (processed == null) // normalisation not done, use the
            // default image.
            log.info("Unable to normalize image.");
          else
            image = processed;
        } else if (operNames[i].equalsIgnoreCase("EQUALIZE")) {
          log.finer("Equalize operation");
          GeoRasterImageProcessUtil utility =
                  new GeoRasterImageProcessUtil(image);

          // rescale amplitudes first
          utility
                  .setImage(utility.amplitudeRescaling());

          RenderedImage processed = utility.equalize();
          if (processed == null) // equalisation not done, use the
            // regular image.
            log.info("Unable to equalize image.");
          else
            image = processed;
        } else if (operNames[i].equalsIgnoreCase("PIECEWISELINEARSTRETCH")) {
          log.finer("Piecewise operation");
          GeoRasterImageProcessUtil utility =
                  new GeoRasterImageProcessUtil(image);

          // rescale amplitudes first
          utility
                  .setImage(utility.amplitudeRescaling());

          RenderedImage processed = utility.piecewiseLinearStretch();
          if (processed == null) // piecewise linear stretch not done, use
          // the regular image.
            log
                    .info("Unable to perform piecewise operation on image.");
          else
            image = processed;
        } else if (operNames[i].equalsIgnoreCase("LINEARSTRETCH")) {
          log.finer("Linear stretch operation");
          String auto = null;
          if (dt != null)
            auto = (String) dt.get("autostretch");

          // Auto-stretch unless autostretch is exactly "false" after trimming. The manual branch
          // is therefore reached only when dt is present.
          if (auto == null || auto.trim().length() < 1
                  || !auto.trim().equals("false")) {
            // auto stretch
            log.finer("Performing automatic linear stretch.");
            GeoRasterImageProcessUtil utility =
                    new GeoRasterImageProcessUtil(image);
            RenderedImage processed = utility.amplitudeRescaling();
            if (processed == null) // stretch not done, use the
              // default image.
              log
                      .info("Unable to perform automatic linear stretch on image.");
            else
              image = processed;
          } else {
            // manual stretch
            log.finer("Performing manual linear stretch.");
            GeoRasterImageProcessUtil utility =
                    new GeoRasterImageProcessUtil(image);
            int lowValue = 0;
            String lowStringValue =
                    (String) dt.get("lowstretch");
            if (lowStringValue != null) {
              // try to convert the string
              try {
                lowValue =
                        Integer.parseInt(lowStringValue);
                log.info("Manual low stretch value: "
                        + lowValue);
              } catch (Exception ex) {
                // A bad low or high value skips only this operation and goes on with the next
                // name.
                log.severe(RSBundle.getMsg("MAPVIEWER-01033"));
                continue;
              }

            } else {
              log
                      .info("Low stretch value not defined: 0 is assumed.");
            }

            // Defaults for a manual stretch are low 0 and high 256.
            int highValue = 256;
            String highStringValue =
                    (String) dt.get("highstretch");
            if (highStringValue != null) {
              // try to convert the string
              try {
                highValue =
                        Integer.parseInt(highStringValue);
                log.info("Manual high stretch value: "
                        + highValue);
              } catch (Exception ex) {
                log.severe(RSBundle.getMsg("MAPVIEWER-01034"));
                continue;
              }
            } else {
              log
                      .info("High stretch value not defined: 256 is assumed.");
            }

            RenderedImage processed =
                    utility.amplitudeRescaling(lowValue,
                            highValue);
            if (processed == null) // stretch not done, use the
              // default image.
              log
                      .info("Unable to perform manual linear stretch on image.");
            else
              image = processed;
          }
        } else if (operNames[i].equalsIgnoreCase("BRIGHTNESS")) {
          if (dt == null) {
            log
                    .info("Parameter element for brightness must be defined.");
          } else {
            String brightnessValue =
                    (String) dt.get("value");

            int bValue = 0;
            if (brightnessValue != null
                    && brightnessValue.trim().length() > 0) {
              // check is is an integer first
              try {
                int val =
                        Integer.parseInt(brightnessValue);

                log.info("Brightness value: " + val);

                // A brightness outside 0..256 is replaced by 0 instead of being rejected.
                if (val >= 0 && val <= 256)
                  bValue = val;
                log.finer("Changing brightness.");
                GeoRasterImageProcessUtil utility =
                        new GeoRasterImageProcessUtil(
                                image);
                RenderedImage processed =
                        utility.changeBrightness(bValue);

                if (processed == null) // brightness not changed, use
                  // the regular image.
                  log.info("Unable to change image brightness.");
                else
                  image = processed;
              } catch (Exception ex) {
                log.severe(RSBundle.getMsg("MAPVIEWER-01035"));
              }

            } else {
              log.severe(RSBundle.getMsg("MAPVIEWER-01036"));
            }
          }
        } else if (operNames[i].equalsIgnoreCase("CONTRAST")) {
          if (dt == null) {
            log.info("Parameter element for contrast must be defined.");
          } else {
            String contrastValue = (String) dt.get("value");

            int cValue = 256;
            if (contrastValue != null
                    && contrastValue.trim().length() > 0) {
              // check is is an integer first
              try {
                int val = Integer.parseInt(contrastValue);

                cValue = val;
                log.finer("Changing contrast.");
                GeoRasterImageProcessUtil utility =
                        new GeoRasterImageProcessUtil(
                                image);
                RenderedImage processed =
                        utility.changeContrast(cValue);

                if (processed == null) // contrast not changed, use
                  // the regular image.
                  log.info("Unable to change image contrast.");
                else
                  image = processed;
              } catch (Exception ex) {
                log.severe(RSBundle.getMsg("MAPVIEWER-01037"));
              }

            } else {
              log.severe(RSBundle.getMsg("MAPVIEWER-01038"));
            }
          }
        } else if (operNames[i].equalsIgnoreCase("CHANGETHRESHOLD")) {
          if (dt == null) {
            log
                    .info("Parameter elements for threshold must be defined.");
          } else {

            // get the threshold
            String val = (String) dt.get("threshold");
            // Threshold values default to 0.0 when absent. A value that is present but not a
            // number skips the operation.
            double thvalue = 0.0;
            if (val != null)
              try {
                thvalue = Double.parseDouble(val);
              } catch (Exception e) {
                log.severe(RSBundle.getMsg("MAPVIEWER-01039"));
                continue;
              }

            // get the low range
            val = (String) dt.get("lowthreshold");
            double lowthreshold = 0.0;
            if (val != null)
              try {
                lowthreshold = Double.parseDouble(val);
              } catch (Exception e) {
                log.severe(RSBundle.getMsg("MAPVIEWER-01040"));
                continue;
              }

            // get the high range
            val = (String) dt.get("highthreshold");
            double highthreshold = 0.0;
            if (val != null)
              try {
                highthreshold = Double.parseDouble(val);
              } catch (Exception e) {
                log.severe(RSBundle.getMsg("MAPVIEWER-01041"));
                continue;
              }

            log.finer("Changing threshold");
            GeoRasterImageProcessUtil utility =
                    new GeoRasterImageProcessUtil(image);
            RenderedImage processed =
                    utility.changeThreshold(
                            lowthreshold, highthreshold,
                            thvalue);

            if (processed == null) // threshold not changed, use the
              // regular image.
              log.info("Unable to change image threshold.");
            else
              image = processed;
          }
        }
      }
    }

    return image;
  }

  private void setBindingVariable(PreparedStatement stmt, Object obj,
          int pos) throws SQLException, IllegalArgumentException {
    // The Java type of each binding value picks the JDBC setter. Unsupported types raise
    // IllegalArgumentException, which the load reports as a DataException.
    if (obj instanceof String) {
      stmt.setString(pos, (String) obj);
    } else if (obj instanceof Integer) {
      stmt.setInt(pos, ((Integer) obj).intValue());
    } else if (obj instanceof Double) {
      stmt.setDouble(pos, ((Double) obj).doubleValue());
    } else if (obj instanceof Float) {
      stmt.setFloat(pos, ((Float) obj).floatValue());
    } else if (obj instanceof Long) {
      stmt.setLong(pos, ((Long) obj).longValue());
    } else if (obj instanceof Short) {
      stmt.setShort(pos, ((Short) obj).shortValue());
    } else if (obj instanceof Byte) {
      stmt.setByte(pos, ((Byte) obj).byteValue());
    } else if (obj instanceof BigDecimal) {
      stmt.setBigDecimal(pos, (BigDecimal) obj);
    } else if (obj instanceof byte[]) {
      stmt.setBytes(pos, (byte[]) obj);
    } else if (obj instanceof Date) {
      stmt.setDate(pos, (Date) obj);
    } else if (obj instanceof Time) {
      stmt.setTime(pos, (Time) obj);
    } else if (obj instanceof Timestamp) {
      stmt.setTimestamp(pos, (Timestamp) obj);
    } else
      throw new IllegalArgumentException(
              "Binding data type not supported:"
                      + obj.getClass().toString());

  }

  private boolean isFullExtent(boolean passThrough, double minX,
          double minY, double maxX, double maxY) {
    // Unlike the infinity checks elsewhere, NaN bounds also count as a full extent here, which
    // means no window parameters are bound.
    return (passThrough || Double.isInfinite(minX)
            || Double.isNaN(minX) || Double.isInfinite(minY)
            || Double.isNaN(minY) || Double.isInfinite(maxX)
            || Double.isNaN(maxX) || Double.isInfinite(maxY) || Double
            .isNaN(maxY));
  }

  /**
   * Check if the data is within the scale limits. The query window is
   * converted to the data SRID when needed, and for a RATIO scale type the
   * ratio scale is computed from the SRS of the data (or of the master SRID
   * for tile requests). The screen resolution is also computed from the
   * query window when it is not a full extent.
   * 
   * @param conn
   *          Database connection.
   * @param context
   *          Visualization contest.
   * @param masterScale
   *          Master scale.
   * @param fullExtent
   *          Is the query window full extent (or infinites). The screen
   *          resolution is not computed here in this case.
   * @param dataSRID
   *          Data Srid.
   * @param winMinX
   *          Min X of the query window.
   * @param winMinY
   *          Min Y of the query window.
   * @param winMaxX
   *          Max X of the query window.
   * @param winMaxY
   *          Max Y of the query window.
   * 
   * @return boolean True if the data is within the scale limits, false
   *         otherwise.
   */
  private boolean isDataWithinScale(Connection conn, VisContext context,
          double masterScale, boolean fullExtent, int dataSRID,
          double winMinX, double winMinY, double winMaxX, double winMaxY) {

    // validate data srid
    if (dataSRID == 0) {
      // Without a data SRID the scale cannot be checked, and the load returns 0 raster objects.
      log.warning("Data SRID is equal 0. Can not verify if theme is within scale limits.");
      return false;
    }

    double inMinX = winMinX;
    double inMinY = winMinY;
    double inMaxX = winMaxX;
    double inMaxY = winMaxY;

    if (masterScale != Double.POSITIVE_INFINITY
            && masterScale != Double.NEGATIVE_INFINITY) {

      // check draw scale
      if (context.getMasterSRID() > 0 && dataSRID > 0
              && dataSRID != context.getMasterSRID()
              && dataSRID != 999999
              && dataSRID != 262148
              && (masterScale != Double.POSITIVE_INFINITY)
              && (masterScale != Double.NEGATIVE_INFINITY)) {

        double[] conv = new double[4];
        conv[0] = winMinX;
        conv[1] = winMinY;
        conv[2] = winMaxX;
        conv[3] = winMaxY;
        double[] res =
                Util.convertMBR(conv, context.getMasterSRID(),
                        dataSRID, conn);
        if (res != null) {
          inMinX = res[0];
          inMinY = res[1];
          inMaxX = res[2];
          inMaxY = res[3];
        } else {
          log.finest("Unable to convert query window to data SRID "
                  + dataSRID + ".");
          return false;
        }
      }
      // Ratio of the window height in data units to the height in master units, used to bring the
      // master scale into data units. Example: 1000 master units mapping to 10 data units gives
      // 0.01.
      double scf =
              (Math.abs(inMaxY - inMinY)) / (Math.abs(winMaxY - winMinY));
      log.finer("[Master scale] " + masterScale
              + " [Scale factor for theme " + getTheme().getName() + "] "
              + scf);

      double scaleToCompare = masterScale * scf;
      if (getTheme().getScaleType() == "RATIO") {
        SRSCache cache =
                DSManager.getSRSCache(def.getDataSourceName());
        SRS srs = cache.get(dataSRID);
        // get a center point.
        double cx = 0.0;
        double cy = 0.0;

        // Tile requests in a different SRID take the ratio scale from the master SRS at the master
        // window centre, with no scale factor.
        if (context.getMasterSRID() > 0 && dataSRID > 0
                && dataSRID != context.getMasterSRID()
                && context.isTileRequest()) {
          srs = cache.get(context.getMasterSRID());
          cx = (winMinX + winMaxX) / 2.0;
          cy = (winMinY + winMaxY) / 2.0;
          scf = 1.0;
        } else {
          cx = (inMinX + inMaxX) / 2.0;
          cy = (inMinY + inMaxY) / 2.0;
        }

        // For a geodetic SRS on tile requests the ratio scale is taken at (0,0), so every tile
        // uses the same value.
        if (context.isTileRequest() && srs != null && srs.isGeodetic()) {
          cx = 0.0;
          cy = 0.0;
        }

        if (srs == null) {
          log.severe(RSBundle.getMsg("MAPVIEWER-01025"));
          return false;
        }

        scaleToCompare =
                srs.getRatioScale(masterScale * scf,
                        new Point2D.Double(cx, cy));
        log.finer("Ratio scale to compare: " + scaleToCompare);
      }

      if (!getTheme().withinRenderScaleLimits(scaleToCompare)) {
        log.warning("Scale definition for theme "
                + getTheme().getName() + " is out of range.");
        return false;
      }
    }

    // Screen resolution is the data-unit window height per device pixel. Full extents leave it to
    // prepareData.
    if (!fullExtent) {
      screenResolution = (Math.abs(inMaxY - inMinY))
              / context.getDeviceWindow().getHeight();

      log.info("Screen resolution: " + screenResolution);
    }

    return true;
  }

  /**
   * Computes the best pyramid level for the current screen resolution. The
   * pyramid level of the theme definition is used when no screen resolution
   * is available or when the user has set a pyramid level.
   * 
   * @param newRaster
   *          The new JRaster.
   * @param reslution
   *          Spatial resolution.
   * 
   * @return long Pyramid Level, or -1 if an argument is null.
   */
  public long computePyramidLevel(JGeoRaster newRaster, double[] reslution) {

    if (newRaster == null || reslution == null)
      return -1;

    long pyramidLevel = def.getPyramidLevel();

    // With no screen resolution, or a pyramid level set by the user, the configured level is used
    // as is.
    if (screenResolution <= 0.0) {
      // no screen resolution available: use the configured level
      return pyramidLevel;
    } else {
      if (def.getOriginalPyramidLevel() != null) {
        // the user has set its own pyramid level
        return pyramidLevel;
      }
    }

    long pyramidMax = 0;
    Long pm =
            newRaster.getMetadataObject().getRasterInfo()
                    .getPyramidMaxLevel();
    if (pm != null)
      pyramidMax = pm.longValue();

    // compute levels from screen resolution
    if (screenResolution <= reslution[1]) {
      pyramidLevel = 0;
    } else if (screenResolution >= reslution[1] * Math.pow(2, pyramidMax)) {
      pyramidLevel = pyramidMax;
    } else {
      double prevRes = reslution[1];
      for (int i = 1; i <= pyramidMax; i++) {
        double res = reslution[1] * Math.pow(2, i);
        if (screenResolution <= res) {
          if (screenResolution - prevRes < res - screenResolution)
            return (long) (i - 1);
          else
            return (long) i;
        } else
          prevRes = res;
      }
    }

    return pyramidLevel;
  }

  /**
   * Checks if a ring of 2D points is clockwise.
   * 
   * @param ring
   *          Array of double cointaining [x0,y0,x1,y1.....]
   * 
   * @return boolean True if the ring is clockwise, false otherwise.
   */
  private boolean isClockwise(double[] ring) {
    // Shoelace sum over the closed ring. It is taken with reversed sign, so a non-negative result,
    // including a degenerate ring, reports clockwise.
    if (ring == null)
      return true;

    double sum = 0.0;
    double sum1 = 0.0;
    double sum2 = 0.0;
    double x0 = ring[0];
    double y0 = ring[1];
    int len = ring.length - 1;

    // Stops at the last x so that i+1 is always within the array. The closing point is included
    // because the ring repeats its first point.
    for (int i = 2; i < len; i += 2) {
      double x = ring[i];
      double y = ring[i + 1];
      sum1 += x0 * y;
      sum2 += y0 * x;
      x0 = x;
      y0 = y;
    }

    sum = (sum2 - sum1) / 2.0;

    if (sum < 0.0)
      return false;
    else
      return true;
  }

  public StyledFeature getNewStyledFeatureInstance() {
    return null;
  }

  /**
   * Overwrite the image process names and parameters for this theme.
   * 
   * @param operationNames
   *          Array of names of operations.
   * @param operationParameters
   *          Hash table with key being the operation name and value the
   *          Hashtable of key-value pairs.
   * 
   */
  public void OverwriteImageProcess(String[] operationNames,
          Hashtable operationParameters) {

    overoperationNames = operationNames;
    overoperationParameters = operationParameters;

  }

  /**
   * Clear overwritten image process settings. Theme definition will be used.
   * 
   */
  public void ClearOverwriteImageProcess() {

    overoperationNames = null;
    overoperationParameters = null;

  }

  /**
   * Set the overwrite bitmap masks objects for this theme.
   * 
   * @param bitmapMasks
   *          Array of GeoRasterBitmapMask objects.
   * 
   * 
   */
  public void OverwriteBitmapMasks(GeoRasterBitmapMask[] bitmapMasks) {

    if (bitmapMasks == null || bitmapMasks.length == 0) {
      overbitmapMasks = null;
      return;
    }

    overbitmapMasks = new Hashtable();
    for (int i = 0; i < bitmapMasks.length; i++) {
      int rid = bitmapMasks[i].getRasterId();
      String tName =
              bitmapMasks[i].getRasterDataTableName();
      // Keys match the lookup in prepareData: raster id, colon, upper-cased table name.
      overbitmapMasks.put("" + rid + ":" + tName.toUpperCase(),
              bitmapMasks[i]);
    }
  }

  /**
   * Clears the overwritten bitmap masks objects for this theme.
   * 
   */
  public void ClearOverwriteBitmapMasks() {

    overbitmapMasks = null;
  }

  private void processNodata(JGeoRaster newRaster, SubLayerInfo srcLayer) {
    // process nodata values first
    if (newRaster == null || srcLayer == null)
      return;

    Vector nod = srcLayer.getNODATAValue();

    // Single NODATA values are mapped before ranges.
    if (nod != null && nod.size() > 0) {
      Double val;
      for (int i = 0; i < nod.size(); i++) {
        val = (Double) nod.get(i);
        newRaster.getGeoRasterImageObject().addNodataMapping(
                val.doubleValue(), null, true);
      }
    }

    // then process nodata ranges
    nod = srcLayer.getNODATARange();
    if (nod != null && nod.size() > 0) {
      Double lbound;
      Double ubound;
      // Ranges come as consecutive (lower, upper) pairs. A trailing single value is ignored.
      for (int i = 0; i < nod.size() / 2; i++) {
        lbound = (Double) nod.get(2 * i);
        ubound = (Double) nod.get(2 * i + 1);

        newRaster.getGeoRasterImageObject().addNodataMapping(
                lbound.doubleValue(), ubound.doubleValue(), null,
                true);
      }
    }
  }

  public boolean isPreparedWithReprojection() {
    return preparedWithReprojection;
  }
}
