package oracle.sdovis.theme;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleResultSet;
import oracle.mapviewer.share.util.LogFactory;
import oracle.ord.im.OrdImage;
import oracle.sdovis.CacheMgr2;
import oracle.sdovis.DataException;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.MapMaker;
import oracle.sdovis.RSBundle;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.Theme;
import oracle.sdovis.Unpickle81;
import oracle.sdovis.VisContext;
import oracle.sdovis.cache.CacheGroup;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.query.SDOBoxFilter;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.TopThemeQueries;
import oracle.sdovis.util.Util;
import oracle.sql.BFILE;
import oracle.sql.BLOB;

/**
 * A class which encapsulates image theme rendering logic.
 * The images which are rendered are stored in BLOB or ORDImage columns. A pre-defined query or an external query may be used to
 * control which of the images will be rendered based on the current search region.
 */
public class ImageThemeProducer implements ThemeDataProducer {
  
  // separate log channel setup for sdovis
  private static final Logger log =LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
  
  // the theme for which we implement data support
  protected Theme owner;
  // the definition of the theme
  private ImageThemeDefinition def;

  // the image byte arrays which are retrieved
  private byte[][] images;
  // the MBRs of the images which need to be drawn
  private double[][] mbrs;
  // the statement used for retrieving image blocks
  private PreparedStatement pstmt = null;
  // the key for current image object
  private String currentKey = null;
  
  /**
   * Creates a new ImageThemeProducer
   *
   * @param owner the owner theme for this theme producer.
   */
  public ImageThemeProducer(Theme owner) {
    this.owner = owner;
    def = (ImageThemeDefinition)owner.getDefinition();
    if (def.predefined) {
      Connection conn = null;
      try {
        conn = DSUtil.getDBConnection(def.getDataSourceName(), null);
        def.cacheSubRegionName = CacheMgr2.getSubRegionName(conn);
        CacheMgr2.createImageGroup(def.cacheSubRegionName, def.cacheGroupName);
        def.query = defineQuery(false);
      } catch (Exception e) {
	log.severe(e.getMessage());
	throw new IllegalArgumentException(e.getMessage());
      } finally {
        if (conn != null) {
          try {
            DSUtil.closeDBConnection(conn, def.getDataSourceName());
          } catch (Exception e) {
            log.warning(e.getMessage());
          }
        }
      }
    }
  }
  
  /**
   * Return the theme being served.
   */
  public Theme getTheme() {
    return owner;
  }

  /**
   * Returns the number of image objects we have fetched from database
   */
  public int size() {
    return images==null?0:images.length;
  }
  
  /**
   * No-op
   */
  public void setStyledFeatures(StyledFeature[] sFeatures) {
  }

  /**
   * Loads the images which intersect the request window.
   * @return number of images loaded for drawing
   */
  public int prepareData(Rectangle2D requestMBR, VisContext ctx) throws DataException {
    double minx = requestMBR.getMinX();
    double miny = requestMBR.getMinY();
    double maxx = requestMBR.getMaxX();
    double maxy = requestMBR.getMaxY();
    int count = 0;
    
    Connection conn = null;
    boolean isFullQuery = false;

    // check if we should use the full query
    if (minx==Double.NEGATIVE_INFINITY || miny==Double.NEGATIVE_INFINITY ||
        maxx==Double.POSITIVE_INFINITY || maxy==Double.POSITIVE_INFINITY) {
      isFullQuery = true;
    }
    
    try {
      conn = DSUtil.getDBConnection(def.getDataSourceName(), ctx);
    } catch (Exception e) {
      throw new DataException("cannot obtain a connection to database.");
    }
    
    // obtain the original mbr location. Needed later for scaling filtering
    double minx2 = minx;
    double maxx2 = maxx;
    double miny2 = miny;
    double maxy2 = maxy;
    
    // obtain the scale of the UI.
    double currentScale = ctx.getCurrentScale();
    
    // if context srid is not the same as geometry srid,
    // we need to transform the search window into geometry srid.
    if (ctx.getMasterSRID() > 0 && def.getSrid() > 0 &&
        def.getSrid()!= ctx.getMasterSRID() && 
        currentScale != Double.POSITIVE_INFINITY &&
        currentScale != Double.NEGATIVE_INFINITY) {
      double[] mbr = {minx, miny, maxx, maxy};
      double[] mbr1 = Util.convertMBR(mbr, ctx.getMasterSRID(), def.getSrid(), conn);
      if (mbr1 == null) {
        try {
          DSUtil.closeDBConnection(conn, def.getDataSourceName());
        } catch (Exception e) {
          log.warning(e.getMessage());
        }
        ctx.processDataError(null, log, 
            "Conversion of SRIDs returned null.");
        return 0;
      }
      minx = mbr1[0];
      miny = mbr1[1];
      maxx = mbr1[2];
      maxy = mbr1[3];
    }

    // check if scale is within limits
    if (currentScale != Double.POSITIVE_INFINITY && currentScale != Double.NEGATIVE_INFINITY) {
      // calculate the scale factor between the background theme and the current theme
      double scaleFactor = Math.abs(maxy - miny) / Math.abs(maxy2 - miny2);
      log.finer("[Master scale] "+currentScale+" [Scale factor for theme "+getTheme().getName() +"] "+scaleFactor);
      
      // define the current scale
      double theScale = currentScale * scaleFactor;
      
      // evaluate the scale
      // if using ratio scale
      if (getTheme().getScaleType() == "RATIO") {
	// scales for geodetic tiles have a different use 
        double centerX = 0;
        double centerY = 0;
        // obtain current SRS
        SRSCache scache = DSManager.getSRSCache(def.getDataSourceName());
        SRS srs = scache.get(def.getSrid());
	
	// if requested srid is not same as the storage
	// use master srid for calculating scale factor
        if (ctx.getMasterSRID() > 0 && def.getSrid() > 0 &&  
            def.getSrid() != ctx.getMasterSRID() && 
            ctx.isTileRequest() ) { 
	  // use loaded srs object and request srid for display                                
          srs = scache.get(ctx.getMasterSRID());
          centerX = (minx2 + maxx2) / 2;
          centerY = (miny2 + maxy2) / 2;
          scaleFactor = 1;
        } else {
          centerX = (minx + maxx) / 2;
          centerY = (miny + maxy) / 2;
        }

	// if tile request and geodetic srid then use 0,0 for center
        if (ctx.isTileRequest() && srs != null && srs.isGeodetic()) {
          centerX = 0;
          centerY = 0;
        }
        
        if (srs == null) {
	  try {
            if (conn != null) {
	      DSUtil.closeDBConnection(conn, def.getDataSourceName());
	    }
          } catch (Exception e) {
            log.warning(e.getMessage());
          }
          ctx.processDataError(null, log, 
              "Theme must have SRS when using ratio scale mode.");
          return 0;
        }

        theScale = srs.getRatioScale(currentScale * scaleFactor,
                                     new java.awt.geom.Point2D.Double(centerX, 
                                                                      centerY));
        log.finer("Ratio scale to compare: " + theScale);
        
      }

 
      if (!getTheme().withinRenderScaleLimits(theScale)) {
        log.warning("Scale definition for theme " + getTheme().getName() + " is out of range.");
	try {
          if (conn != null) {
	    DSUtil.closeDBConnection(conn, def.getDataSourceName());
	  }
        } catch (Exception e) {
          log.warning(e.getMessage());
        }
        // no point in bringing images since they cannot be displayed.
        return 0;
      }
    }

    // go to workspace if necessary
    if (getTheme().getDecorator().getWorkspaceName() != null) {
      try {
	if (getTheme().getDecorator().getWorkspaceName() != null) {
	  if (getTheme().getDecorator().getWorkspaceDate() != null) {
            Util.gotoWorkspaceDate(conn, 
                getTheme().getDecorator().getWorkspaceName(), 
                getTheme().getDecorator().getWorkspaceDate(), 
                getTheme().getDecorator().getWorkspaceDateFormat(),
                getTheme().getDecorator().getWorkspaceDateNlsParam(),
                getTheme().getDecorator().isWorkspaceDateTsWtz());
          } else if (getTheme().getDecorator().getWorkspaceSavedPoint() != null) {
            Util.gotoWorkspaceSavedPoint(conn, 
                getTheme().getDecorator().getWorkspaceName(), 
                getTheme().getDecorator().getWorkspaceSavedPoint());
          } else {
            Util.gotoWorkspace(conn, 
                getTheme().getDecorator().getWorkspaceName()); 
          }
	}
      } catch (Exception e) {
	String msg = "Cannot go to workspace "+getTheme().getDecorator().getWorkspaceName();
	if (getTheme().getDecorator().getWorkspaceDate() != null) {
	  msg += ", Date "+getTheme().getDecorator().getWorkspaceDate();
	}
	else if (getTheme().getDecorator().getWorkspaceSavedPoint() != null) {
	  msg += ", Saved Point "+getTheme().getDecorator().getWorkspaceSavedPoint();
	}
        try {
          DSUtil.closeDBConnection(conn, def.getDataSourceName());
        } catch (Exception ex) {
          log.warning(ex.getMessage());
        }
        ctx.processDataError(e, log, msg);
        return 0;
      }
    }

    try {
      // enlarge the search MBR to accommodate rotation
      if (!def.passThrough) {
        if (!MapMaker.isSpecial(minx, miny, maxx, maxy)) {
          // extend the search mbr so that it contains the rotated search window;
          // not done when the input MBR has special values
          if (ctx.getRotation() != 0) {
          
            if (ctx.getRotation() < -360 || ctx.getRotation() > 360) {
              log.warning("Rotation value must be in between -360 to 360 degrees. ignored");
            } else {
              double[] rotatedMBRCoords = Util.rotateMBR(minx, miny, maxx, maxy, ctx.getRotation());
              
              if (rotatedMBRCoords != null) {
                minx = Math.min(rotatedMBRCoords[0], minx);
                miny = Math.min(rotatedMBRCoords[1], miny);
                maxx = Math.max(rotatedMBRCoords[2], maxx);
                maxy = Math.max(rotatedMBRCoords[3], maxy);
                log.finest("Rotation angle: " + ctx.getRotation());
                log.finest("Search window for rotation: " + minx+","+miny+","+maxx+","+maxy);
              } else {
                log.info("Rotated MBR is null. Rotation ignored.");
              }
            }
          }
        } else if (ctx.getRotation() != 0){
          log.warning("Rotation is currently ignored for full extent.");
        }
      }

      // refresh all images
      int res;
      if (!def.predefined) {
        String query;
        Rectangle2D.Double rect = new Rectangle2D.Double(minx,miny,0.0,0.0);
        rect.add(maxx,maxy);
        query = rewriteQuery(rect, isFullQuery);
        if (!Util.isQueryAllowed(query)) {
          ctx.processDataError(null, log, "Invalid query!");
          res = 0;
        } else {
          log.info("[ImageTheme] query:  "+query);
          res = loadImagesFromDB(query, minx, miny, maxx, maxy, conn, ctx);
        }
      } else {
        def.query = defineQuery(isFullQuery);
        res = loadImagesFromDBCached(minx, miny, maxx, maxy, conn, ctx, isFullQuery);
      }
      return res;
    } catch (Exception e) {
      ctx.processDataError(e, log, null);
      return 0;
    } finally {
      // ignore workspace exception
      if (getTheme().getDecorator().getWorkspaceName() != null) {
	try {
          Util.gotoWorkspace(conn, "LIVE");
	} catch (Exception e) {
          log.warning(e.getMessage());
        }
      }
      if (conn != null) {
	try {
          DSUtil.closeDBConnection(conn, def.getDataSourceName());
	} catch (Exception e) {
          log.warning(e.getMessage());
        }
      }
    } 
  }
  
  /**
   * No-op. This method is not needed for non-StyledFeature-based
   * image themes
   */
  public void postPreparation(VisContext vctx) {
  }
  
  /**
   * No-op. This method is not needed for non-StyledFeature-based
   * image themes
   */
  public StyledFeature getStyledFeature(int i) {
    return null;
  }
  
  /**
   * Return the MBR for all the data in this theme.
   */
  public double[] getDataMBR() {
    if (mbrs == null || mbrs.length == 0) {
      return null;
    }

    Rectangle2D.Double rect = null;
    for (int i = 0; i < mbrs.length; i++) {
      double[] mbr = mbrs[i];
      if (rect == null) {
        rect = new Rectangle2D.Double(mbr[0],mbr[1],0.0,0.0);
      } else {
        rect.add(mbr[0],mbr[1]);
      }
      rect.add(mbr[2],mbr[3]);
    }
    double[] res = new double[4];
    res[0] = rect.getMinX();
    res[1] = rect.getMinY();
    res[2] = rect.getMaxX();
    res[3] = rect.getMaxY();
    return res;
  }
  
  /**
   * no-op
   */
  public StyledFeature[] getStyledFeatures() {
    return null;
  }
  
  /**
   * no-op
   */
  public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D r, String name) {
    return null;
  }
  
  /**
   * no-op
   */
  public StyledFeature[] getSelectedFeatures(Rectangle2D r) {
    return null;
  }
  
  /**
   * Return the array of byte arrays which represent the images
   * which will be drawn.
   */
  public byte[][] getImages() {
    return images;
  }
  
  /**
   * Set the array of byte arrays which represent the images
   * which will be drawn.
   */
  public void setImages(byte[][] images) {
    this.images = images;
  }

  /**
   * Return the array of MBRs for each image which will be drawn.
   */
  public double[][] getMBRs() {
    return mbrs;
  }
  
  /**
   * Set the array of MBRs for each image which will be drawn.
   */
  public void setImageMBRs(double[][] mbrs) {
    this.mbrs = mbrs;
  }
  
  /**
   * Destroys all cached images and MBRs.
   */
  public void destroy() {
    if (images != null) {
      for (int i=0; i<images.length; i++) {
        images[i] = null;
      }
    }
    if (mbrs != null) {
      for (int i=0; i<mbrs.length; i++) {
        mbrs[i] = null;
      }
    }
    if (def.predefined) {
      try {
	if (pstmt != null) {
	  pstmt.close();
	}
      } catch (Exception e) {
        log.warning(e.getMessage());
      }
    }
    images = null;
    mbrs = null;
  }

  /**
   * No-op
   */  
  public void abort() {
  }

  /**
   * Perform the actual fetching from database of the image data and geometry
   */
  private int loadImagesFromDB(String query, double minx, double miny, double maxx,
      double maxy, Connection conn, VisContext ctx) throws SQLException, IOException {
    
    PreparedStatement st = null;
    ResultSet rs = null;
    
    // store the images data and their MBRs, before converting to arrays and pass in to data theme
    Vector imagesV = new Vector(3);
    Vector mbrsV = new Vector(3);   
    long t1 = 0;
    long t2 = 0;
    
    try {
      // do query
      st = conn.prepareStatement(query);
      st.setFetchSize(owner.getFetchSize());
      log.finer("Fetch size: "+st.getFetchSize());
      t1 = System.currentTimeMillis();
      rs = st.executeQuery();
      t2 = System.currentTimeMillis();
      String typeName = rs.getMetaData().getColumnTypeName(1);
      if (typeName.toUpperCase().indexOf("BLOB") < 0 &&
          typeName.toUpperCase().indexOf("ORDIMAGE") < 0) {
          log.severe(RSBundle.getMsg("MAPVIEWER-01042"));
          return 0;
      }
      
      // collect the image data and MBR of each row in the result
      while ( rs.next() ) {
        BLOB img_blob = null;
	OrdImage ordimage = null;
	if (typeName.toUpperCase().indexOf("ORDIMAGE") > -1) {
	  ordimage = (OrdImage)((OracleResultSet)rs).getCustomDatum(1, OrdImage.getFactory());
	  if (ordimage == null) {
	    log.finest("Image column is null for current row.");
	    continue;
	  }
	} else {
	  // get the image blob
          img_blob = JDBCUtil.safeCastBLOB(((OracleResultSet)rs).getBlob(1));
	  if (img_blob == null) {
	    log.finest("Image column is null for current row.");
	    continue;
	  }
	}
	
	// get the geometry
        JSDOGeometry geom = null;
	if (this.getTheme().getDecorator().isFastUnpickle()) {
          byte[] raw_bytes = ((OracleResultSet)rs).getBytes(2);
          try {
            geom = Unpickle81.unpickle(raw_bytes);
          } catch (Exception e) {
            log.severe(e.getMessage());
          }
	} else {
	  try {
	    geom = JDBCUtil.loadGeometry(rs,2, false);
          } catch (Exception e) {
            log.log(Level.WARNING,"cannot load geometry due to exception.", e);
          }
        }
	
	// if geometry is null, skip
	if (geom == null) {
	  log.finest("Null MBR geometry for current row.");
	  continue;
	}

	// we transfer the images and their corresponding geometry MBRs in two vectors, to pass to the image maker
	
	if (typeName.toUpperCase().indexOf("ORDIMAGE") > -1) {
	  byte[] image = null;
	  if (!ordimage.isLocal()) {
	    BFILE bfile = ordimage.getBFILE();
	    long theLength = bfile.length();
	    bfile.open();
	    InputStream is = null;
	    try {
	      is = bfile.getBinaryStream();
	      image = new byte[(int)theLength];
	      int off = 0;
	      int n;
	      while (off < image.length && (n = is.read(image, off, image.length - off)) > 0) {
	        off += n;
	      }
	    } finally {
	      if (is != null) {
	        try {
	          is.close();
	        } catch (IOException ignore) {}
	      }
	      bfile.close();
	    }
	  } else {
	    image = ordimage.getDataInByteArray();
	  }
	  imagesV.add(image);
	} else {
          imagesV.add(readBLOB(img_blob));
	  img_blob = null;
	}


	if (ctx.getMasterSRID() > 0 && def.getSrid() > 0 &&
	    def.getSrid()!= ctx.getMasterSRID()) {
	  mbrsV.add(Util.convertMBR(geom.getMBR(), def.getSrid(), ctx.getMasterSRID(), conn));
	} else {
          mbrsV.add(geom.getMBR());
	}

      }
      
      // clean up vectors and transfer to arrays
      images = new byte[imagesV.size()][];
      mbrs = new double[mbrsV.size()][];
      for (int i = 0 ; i < images.length; i++) {
	images[i] = (byte[])imagesV.get(i);
	mbrs[i] = (double[])mbrsV.get(i);
      }
      imagesV.clear();
      imagesV = null;
      mbrsV.clear();
      mbrsV = null;

      long t3 = System.currentTimeMillis();
      log.info("[ "+def.name+" ] sql exec time: "+(t2-t1)+"ms, loading time for "+images.length+" images: "+(t3-t2)+"ms.");
      TopThemeQueries.add(t3-t1, getTheme().getName(), getTheme().getDataSourceName(), query, "Image objects loaded = "+images.length);
      return images.length;
    } catch (Exception e) {
      log.severe(e.getMessage());
      imagesV.clear();
      imagesV = null;
      mbrsV.clear();
      mbrsV = null;
      return 0;
    }
    finally {
      if (rs != null) {
	try {
          rs.close();
	} catch (Exception ignore) {}
      }
      if (st != null) {
	try {
          st.close();
	} catch (Exception ignore) {}
      }
    }
  }

  int loadImagesFromDBCached(double minx, double miny, double maxx,
      double maxy, Connection conn, VisContext ctx, boolean isFullQuery) throws SQLException, IOException {
    
    PreparedStatement st = null;
    ResultSet rs = null;
    
    // store the images data and their MBRs, before converting to arrays and pass in to data theme
    Vector imagesV = new Vector(3);
    Vector mbrsV = new Vector(3);   
    long t1 = 0;
    long t2 = 0;
    
    try {
      this.pstmt = prepareImageFetchStmt(conn);

      String query = def.getImageQuery();
      
      log.finest("[ImageTheme p] query=" + query);
      
      // do query
      st = conn.prepareStatement(query);

      // For pass-through query, no need to set the filters.
      boolean bPassThrough = def.passThrough;
      if (def.mSRule != null)
        bPassThrough = def.mSRule.isQueryPassThrough();

      // no need to set any parameter if pass-through query or full extent query
      if (!bPassThrough && !isFullQuery) {
	st.setDouble(1, minx);
	st.setDouble(2, miny);
	st.setDouble(3, maxx);
	st.setDouble(4, maxy);
      }
      
      pstmt.setFetchSize(owner.getFetchSize());
      st.setFetchSize(owner.getFetchSize());
      log.finer("Fetch size: "+st.getFetchSize());

      t1 = System.currentTimeMillis();
      rs = st.executeQuery();
      t2 = System.currentTimeMillis();
            
      // images are looked up in the cache group before being fetched from the database
      CacheMgr2.createImageGroup(def.cacheSubRegionName, def.cacheGroupName);
      CacheGroup cacheGroup = CacheMgr2.getGroup(def.cacheSubRegionName,def.cacheGroupName);
      
      while ( rs.next() ) {
        currentKey = rs.getString(1);
	if (currentKey == null || currentKey.length() == 0) {
	  log.finest("Key column value is empty for current row");
	  continue;
	}

	// take the image from the cache or load it
        byte[] img_data = cacheGroup != null ? (byte[])cacheGroup.get(currentKey):null;
	if (img_data == null) {
	  img_data = loadImageBlock(currentKey);
	  // add it to cache
	  if (img_data != null && cacheGroup != null) {
	    cacheGroup.put(currentKey, img_data, img_data.length);
	  }
	}
	if (img_data == null) {
	  log.warning("cannot load image for key: "+currentKey);
	  continue;
	}
	
	// get the geometry
        JSDOGeometry geom = null;
	if (this.getTheme().getDecorator().isFastUnpickle()) {
          byte[] raw_bytes = ((OracleResultSet)rs).getBytes(2);
          try {
            geom = Unpickle81.unpickle(raw_bytes);
          } catch (Exception e) {
            log.severe(e.getMessage());
          }
	} else {
	  try {
	    geom = JDBCUtil.loadGeometry(rs,2, false);
          } catch (Exception e) {
            log.severe(e.getMessage());
          }
        }
	
	// if geometry is null, skip
	if (geom == null) {
	  log.warning("null geometry in the current image row.");
	  continue;
	}
	
	imagesV.add(img_data);
	
	if (ctx.getMasterSRID() > 0 && def.getSrid() > 0 &&
	    def.getSrid()!= ctx.getMasterSRID()) {
	  mbrsV.add(Util.convertMBR(geom.getMBR(), def.getSrid(), ctx.getMasterSRID(), conn));
	} else {
          mbrsV.add(geom.getMBR());
	}

      }
      
      // clean up vectors and transfer to arrays
      images = new byte[imagesV.size()][];
      mbrs = new double[mbrsV.size()][];
      for (int i = 0 ; i < images.length; i++) {
	images[i] = (byte[])imagesV.get(i);
	mbrs[i] = (double[])mbrsV.get(i);
      }
      imagesV.clear();
      imagesV = null;
      mbrsV.clear();
      mbrsV = null;

      long t3 = System.currentTimeMillis();
      log.info("[ "+def.name+" ] sql exec time: "+(t2-t1)+"ms, loading time for "+images.length+" images: "+(t3-t2)+"ms.");
      TopThemeQueries.add(t3-t1, getTheme().getName(), getTheme().getDataSourceName(), def.getImageQuery(), "Image objects loaded = "+images.length);
      return images.length;
    }
    finally {
      if (rs != null) {
	try {
          rs.close();
	} catch (Exception ignore) {}
      }
      if (st != null) {
	try {
          st.close();
	} catch (Exception ignore) {}
      }
      if (pstmt != null) {
	try {
          pstmt.close();
	} catch (Exception ignore) {}
      }
    }
  }

  /**
   * Returns the given BLOB as an array of bytes.
   * @param blob the blob
   * @return a byte array as the blob value
   */
  public static byte[] readBLOB(BLOB blob) throws SQLException, IOException {
    if (blob == null)
      return null;
    long len = blob.length();
    return blob.getBytes(1,(int)len);
  }
  
  /**
   * Reformat the original query so that we take into consideration the filter which will make query faster.
   *
   * @param mbr the search mbr.
   * @param isEntireWorld - true if the filter need not be applied
   *
   * @return the rewritten query.
   */
  protected String rewriteQuery(Rectangle2D mbr, boolean isEntireWorld) {
    // no need to alter query if pass-through query option is ON
    if (def.passThrough || isEntireWorld)
      return def.query;
    
    double minx = mbr.getMinX();
    double miny = mbr.getMinY();
    double maxx = mbr.getMaxX();
    double maxy = mbr.getMaxY();
    
    // the filtering is done on the MBR column
    String filterCond = getFilter(def.imageColumn, def.mbrColumn, def.getSrid(), minx,
                                  miny, maxx, maxy, def.is9i());
    
    return "SELECT * FROM ( "+def.query+" ) WHERE "+filterCond;
  }

  /**
   * Builds the SDO_FILTER window predicate on the MBR column
   */
  final String getFilter(String imgCol, String mbrCol, int srid,
                         double minx, double miny, double maxx,
                         double maxy, boolean is9i) {
    StringBuffer filterCond = new StringBuffer(256);
    boolean isGeodetic = Util.isGeodetic(srid);    
    // if is_9i, but geographic data, use new SDO_FILTER expr
    if (is9i && isGeodetic) {
      filterCond.append("MDSYS.SDO_FILTER(" + mbrCol + ", ");
      filterCond.append("MDSYS.SDO_CS.VIEWPORT_TRANSFORM(");
      filterCond
          .append("MDSYS.SDO_GEOMETRY( 2003, 0, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(")
          .append(minx).append(",").append(miny).append(",");
      filterCond.append(maxx).append(",").append(maxy);
      filterCond.append("))").append(", ").append(srid).append(" ), ");
      filterCond.append("'querytype=WINDOW') = 'TRUE'");
    } else {
      filterCond.append("MDSYS.SDO_FILTER(").append(mbrCol).append(", ");
      filterCond.append("MDSYS.SDO_GEOMETRY(2003, ");
      if (srid==0)
        filterCond.append("NULL");
      else
        filterCond.append(srid);
      filterCond
          .append(", NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(")
          .append(minx).append(",").append(miny).append(",");
      filterCond.append(maxx).append(",").append(maxy);
      filterCond.append(")), ").append("'querytype=WINDOW') = 'TRUE'");
    }
    return filterCond.toString();
  }

  /**
   * Store the resulting query
   */
  private String defineQuery(boolean isEntireWorld) {
    
    // based on various other parameters, and the query type,
    // pick the ideal filter 
    String filterCond = SDOBoxFilter.getGenericFilterPredicate(def.mbrColumn,
        def.srid, def.is9i, null);
    
    // original query or modified, depending on parameters
    String query = "SELECT " + def.mKeyColumn + ", " + def.mbrColumn + " " + " FROM " +
	def.mBaseTable;

    // apply styling rule conditional filter, if any
    String sRuleCond = null;
    if (def.mSRule != null)
      sRuleCond = def.mSRule.getFeatureCond();
    
    // final query will have optional style rule conditional and bounding-box filters
    // according to passThrough query option and scale-dependent rendering option
    boolean bPassThrough = def.passThrough;
    if (def.mSRule != null)
      bPassThrough = def.mSRule.isQueryPassThrough();
    
    if (filterCond!=null && !bPassThrough && !isEntireWorld) {
      query += " WHERE " + filterCond;
      if (sRuleCond != null){
        query += " AND " + sRuleCond;
      }
    } 
    else {
      if (sRuleCond != null) {
        query += " WHERE " + sRuleCond;
      }
    }
    
    return query;
  }

  /**
   * Prepare the statement necessary for image block fetching
   */  
  public PreparedStatement prepareImageFetchStmt(Connection conn) throws SQLException {
    return conn.prepareStatement("select "+def.imageColumn+" FROM "+
                                    def.mBaseTable + " WHERE "+
				    def.mKeyColumn+"=?");
  }

  public PreparedStatement getImageFetchStmt() {
    return pstmt;
  }
  
  public String getCurrentKey() {
    return currentKey;
  }

    /**
   * Fetch the image data for the given key from the database
   */
  private byte[] loadImageBlock(String key) {
    
    ResultSet rs = null;
    OracleResultSet orsToClose = null;
    
    try {
      PreparedStatement st = this.getImageFetchStmt();
      st.setString(1, key);
      
      // do query
      rs = st.executeQuery();
      orsToClose = (OracleResultSet)rs;
      String typeName = rs.getMetaData().getColumnTypeName(1);
      // only the first row is used
      while ( rs.next() ) {
        if (typeName.toUpperCase().indexOf("ORDIMAGE") > -1) {
          OrdImage ordImg = (OrdImage)orsToClose.getCustomDatum(1, OrdImage.getFactory());
          if (ordImg == null) {
            return null;
          }
          byte[] img_data = null;
          if (!ordImg.isLocal()) {
            BFILE bfile = ordImg.getBFILE();
            long theLength = bfile.length();
            bfile.open();
            InputStream is = bfile.getBinaryStream();
            img_data = new byte[(int)theLength];
            int off = 0;
            int n;
            while (off < img_data.length && (n = is.read(img_data, off, img_data.length - off)) > 0) {
              off += n;
            }
            is.close();
            bfile.close();
          } else {
            img_data = ordImg.getDataInByteArray();
          }
          return img_data;
        }

	// read the image from the BLOB column
	BLOB img_blob = JDBCUtil.safeCastBLOB(rs.getBlob(1));
	return readBLOB(img_blob);
      }
    } catch (Exception e) {
      log.severe(e.getMessage());
    }
    return null;
  }
  
  /**
   * no-op
   */
  public StyledFeature getNewStyledFeatureInstance() {
    return null;
  }
}
