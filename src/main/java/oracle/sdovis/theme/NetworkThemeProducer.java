/*
 * Builds the drawable features of a network map theme for one map request, reading links, nodes,
 * stored paths and shortest-path or within-cost results from the database. prepareData checks the
 * definition, takes a connection (switching to a versioned workspace when the theme names one),
 * maps the view window into the theme's coordinate system and checks the scale limits. It then
 * runs each requested query; every row goes through optional rotation, an SRS shift and projection
 * before it becomes a StyledFeature. Direction markers are gathered in a separate list and
 * appended after all other features. The search window, rotation flag, master SRID, device size
 * and database version are stored in fields that the row helpers and query builders read, so those
 * helpers depend on prepareData having set them first. The finished list is handed to a
 * LocalThemeDataProducer, and the query and selection methods delegate to it.
 */
package oracle.sdovis.theme;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.lbs.mapcommon.SphereCG;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.CacheMgr2;
import oracle.sdovis.DataException;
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
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.Link;
import oracle.spatial.network.MBR;
import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkFactory;
import oracle.spatial.network.NetworkManager;
import oracle.spatial.network.Path;

/**
 * The ThemeDataProducer for network spatial data. 
 * 
 * @see oracle.sdovis.theme.ThemeDataProducer
 * @see oracle.sdovis.LocalTheme
 */
public class NetworkThemeProducer implements ThemeDataProducer
{
	private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
	/**
	 * After every 20th feature added to a list, the row loops call Thread.yield.
	 */
	private static final int YIELD_COUNT = 20;
  
  /**
   * Theme this producer builds features for; getTheme returns it and the decorator, fetch size and
   * scale limits are read from it.
   */
  protected Theme owner;
  /**
   * Network definition from the owning theme; it supplies every query, column name, style, SRID
   * and option used below.
   */
  protected NetworkThemeDefinition def;
  /**
   * Holds the finished features once setStyledFeatures has run; while it is null the accessors
   * return null or 0.
   */
  LocalThemeDataProducer features;
  /**
   * Master SRID of the request, stored by prepareData and used by the query builders as the target
   * SRID of sdo_cs.transform.
   */
  int visSRID = 0;  // SRID
  /**
   * Database version text read in prepareData; getFilter looks for version markers in it to decide
   * whether a min_resolution hint is added.
   */
  String dbVersion = null;
  /**
   * Device window width and height in pixels, stored by prepareData; getFilter divides the window
   * size by them to get map units per pixel.
   */
  double viewResX = Double.MIN_VALUE;
  double viewResY = Double.MIN_VALUE;
  /**
   * Search window bounds set by prepareData: the query window, grown to cover a rotated view when
   * rotation applies, or reset to the untransformed master-SRID window when geometries are
   * reprojected. Their centre is the pivot for every rotation done in this class, and the helpers
   * pass them to the edit hooks.
   */
  double swxl = Double.MIN_VALUE;
  double swxh = Double.MAX_VALUE;
  double swyl = Double.MIN_VALUE;
  double swyh = Double.MAX_VALUE;
  /**
   * True only when prepareData built a rotated search window; each row loop rotates geometries
   * only while it is set.
   */
  boolean applyRotation = false;

  /**
   * The theme's definition is cast to NetworkThemeDefinition, so the theme must carry a network
   * definition or this throws ClassCastException.
   */
  public NetworkThemeProducer(Theme tt) {
    owner = tt;
    def = (NetworkThemeDefinition) tt.getDefinition();
  }


  public Theme getTheme() {
    return owner;
  }


  /**
   * Nothing is held between calls: the connection is opened and closed inside prepareData.
   */
  public void destroy() {
  }

  public void abort() {
  }

  /**
   * Replaces any earlier result with a new LocalThemeDataProducer over the given array.
   */
  public void setStyledFeatures(StyledFeature[] sf) {
    features = new LocalThemeDataProducer(getTheme());
    features.setStyledFeatures(sf);
  }

  /**
   * Returns the number of features now held, or 0 when the definition is incomplete, the network
   * is not SPATIAL, the scale is out of range, reprojection of the window fails or nothing is
   * found. Query failures are turned into DataException after the connection is switched back to
   * LIVE (when a workspace is set) and closed.
   */
  public int prepareData(Rectangle2D extent, VisContext context)
      throws DataException {
    // A missing network category or geometry type is reported through context.processDataError and
    // 0 is returned before any connection is taken.
    if (def.getNetworkCategory() == null) {
      context.processDataError(null, log, 
      		RSBundle.getMsg("MAPVIEWER-01043"));
      return 0;
    }


    if (def.getGeometryType() == null) {
      context.processDataError(null, log,
      		RSBundle.getMsg("MAPVIEWER-01044"));
      return 0;
    }

    // Any category other than SPATIAL only logs a warning and produces no features.
    if (!def.getNetworkCategory().equals("SPATIAL")) {
			//Only 'SPATIAL' networks of type 'SDO_GEOMETRY'
    	//'LRS_GEOMETRY' or 'TOPO_GEOMETRY' are supported.
			log.warning("Only 'SPATIAL' networks of type 'SDO_GEOMETRY', " +
					"'LRS_GEOMETRY', or 'TOPO_GEOMETRY' are supported.");			
			return 0;
    }

    Connection conn = null;
    try {
      // Any failure to get a connection becomes a DataException with a fixed message.
      conn = DSUtil.getDBConnection(def.getDataSourceName(), context);
		}
		catch(Exception e) {
	    //cannot obtain a connection to database. 
			throw new DataException("Cannot obtain a connection to database.");
		}		

		// Workspace choice follows a fixed order: a workspace date wins over a saved point, which
		// wins over the plain workspace. Every later exit path switches the connection back to
		// LIVE before closing it when a workspace name is set.
		if (getTheme().getDecorator().getWorkspaceName() != null) {
			try {
				if (getTheme().getDecorator().getWorkspaceName() != null) {
					if (getTheme().getDecorator().getWorkspaceDate() != null) {		
						Util.gotoWorkspaceDate(conn, getTheme().getDecorator().getWorkspaceName(), 
								getTheme().getDecorator().getWorkspaceDate(),
								getTheme().getDecorator().getWorkspaceDateFormat(),
								getTheme().getDecorator().getWorkspaceDateNlsParam(),
								getTheme().getDecorator().isWorkspaceDateTsWtz());						
					} else if (getTheme().getDecorator().getWorkspaceSavedPoint() != null) {
						Util.gotoWorkspaceSavedPoint(
								conn, 
								getTheme().getDecorator().getWorkspaceName(), 
								getTheme().getDecorator().getWorkspaceSavedPoint());											
					} else {
						Util.gotoWorkspace(conn, getTheme().getDecorator().getWorkspaceName());
					}
				}
			}
			catch(Exception e) {
				//cannot go to workspace xxx 
				String msgPrefix = "Cannot go to workspace " + getTheme().getDecorator().getWorkspaceName();
				// The error text names the workspace and, if present, the date or saved point that
				// was requested.
				if (getTheme().getDecorator().getWorkspaceDate() != null) {
					msgPrefix = msgPrefix + ", Date " + getTheme().getDecorator().getWorkspaceDate();					
				} else if (getTheme().getDecorator().getWorkspaceSavedPoint() != null) {
					msgPrefix = msgPrefix + ", Saved Point " + getTheme().getDecorator().getWorkspaceSavedPoint();
				}
				log.log(Level.SEVERE, msgPrefix, e);					
				try {
					if (conn != null) DSUtil.closeDBConnection(conn, def.getDataSourceName());
				}
				catch(Exception e1) {
					//
				}				
				throw new DataException(msgPrefix); 
			}
		}    

    // master SRID
    visSRID = context.getMasterSRID();

    ResultSet rs = null;
    PreparedStatement ps = null;
    int count = 0;
	  // Line, path and node features collect in styledFeatures; direction markers go to their own
	  // list and are appended at the very end.
	  ArrayList styledFeatures = new ArrayList(128);
	  ArrayList directionMarkers = new ArrayList(128);		

	  // With no SRS found the theme is treated as non-geodetic; a warning is logged only when the
	  // theme SRID is positive.
	  SRSCache srsCache = DSManager.getSRSCache(def.getDataSourceName());
		SRS srs = srsCache.get(def.getSrid());
    boolean isgeodetic = false;    
    if (srs != null) {
      isgeodetic = srs.isGeodetic();		
      srs.getUnit();      
		}
		else {
			if (def.getSrid() > 0) {
				log.warning("cannot locate an SRS object for srid: " + def.getSrid());
			}			
		}		
		
		// xl..yh begin as the view extent in master coordinates; the saved copies keep those
		// values after the window is converted to the theme SRID.
		double xl = extent.getMinX();
		double yl = extent.getMinY();
		double xh = extent.getMaxX();
		double yh = extent.getMaxY();
		
		boolean isReprojected = false;
		double savedxl = xl;
		double savedxh = xh;
		double savedyl = yl;
		double savedyh = yh;
		
		// An infinite scale skips the window conversion and all scale-limit checks below.
		double scale = context.getCurrentScale();	
		// Labels default to on each call and are turned off only by the label scale check.
		getTheme().setShowLabels(true);
	    
		// Reprojection applies only when both SRIDs are positive and differ. Predefined themes get
		// separate link and node cache groups for the master SRID, so transformed geometries are
		// cached apart from untransformed ones.
		if (context.getMasterSRID() > 0 && def.getSrid() > 0 &&
				def.getSrid() != context.getMasterSRID()) {
			
			if (def.isPredefined()) {
				def.createLinkCacheGroup(context.getMasterSRID());
				def.createNodeCacheGroup(context.getMasterSRID());
			}			
			
			// The view MBR is converted into the theme SRID so the spatial filter can use the
			// theme's own index coordinates; if conversion fails the request stops with
			// MAPVIEWER-01024 and 0 features.
			if (scale != Double.POSITIVE_INFINITY &&
					scale != Double.NEGATIVE_INFINITY) {
				double mbrys[] = new double[4];
				mbrys[0] = xl;
				mbrys[1] = yl;
				mbrys[2] = xh;
				mbrys[3] = yh;
				double ordinates[] = Util.convertMBR(mbrys, context.getMasterSRID(), 
						def.getSrid(), conn);
				if (ordinates != null) {
					xl = ordinates[0];
					yl = ordinates[1];
					xh = ordinates[2];
					yh = ordinates[3];	
					isReprojected = true;
				}
				else {
					//cannot reproject view MBR 
					if (getTheme().getDecorator().getWorkspaceName() != null) {
						try {
							Util.gotoWorkspace(conn, "LIVE");
						}
						catch(Exception e) {
							log.warning(e.getMessage());
						}
					}
					try {
						if (conn != null) DSUtil.closeDBConnection(conn, def.getDataSourceName());
					}
					catch(Exception e) {
						log.warning(e.getMessage());
					}
					context.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01024"));	
					return 0;
				}
			}
			else {
				// With an infinite scale the window is left as is but geometries are still
				// transformed to the master SRID by the queries.
				isReprojected = true;									
			}
		}
    
  	if (scale != Double.POSITIVE_INFINITY &&
  			scale != Double.NEGATIVE_INFINITY) {
      //check scale limits
  		double factor = Math.abs(yh - yl)/Math.abs(savedyh - savedyl);
  		log.finest("[Master scale] " + scale + " [Scale factor for theme " + 
  				getTheme().getName() + "] " + factor);
  		// The comparison scale is the master scale times the height ratio of the converted and
  		// original windows. Example: an original window 0..100 high converted to 10..60 gives
  		// factor 50/100 = 0.5, so scale 20000 is compared as 10000; without reprojection the
  		// factor is 1.
  		double compareScale = scale*factor;
  		// For ratio scales the SRS turns the scale into a ratio at the window midpoint.
  		// Reprojected tile requests use the master SRS, the original window centre and factor 1
  		// instead.
  		if (getTheme().getScaleType() == "RATIO") {
        double midx, midy;
  			if (context.getMasterSRID() > 0 && def.getSrid() > 0 &&
  					def.getSrid() != context.getMasterSRID() &&
  					context.isTileRequest()) {
  				//use original view MBR
  				srs = srsCache.get(context.getMasterSRID());
  				midx = (savedxl + savedxh)/2;
  				midy = (savedyl + savedyh)/2;
  				factor = 1;
  			}
  			else {
  				midx = (xl + xh)/2;
  				midy = (yl + yh)/2;
  			}
  			// Geodetic tile requests take the ratio at the origin rather than the window centre.
  			if (context.isTileRequest() && srs != null && srs.isGeodetic()) {
  				midx = 0;
  				midy = 0;
  			}
        
        if (srs != null) {
      		compareScale = srs.getRatioScale(scale*factor, new Point2D.Double(midx, midy));
      		log.finer("Ratio scale to compare: " + compareScale);
        }
        else {
          //cannot obtain SRS to calculate the ratio scale
  				if (getTheme().getDecorator().getWorkspaceName() != null) {
  					try {
  						Util.gotoWorkspace(conn, "LIVE");
  					}
  					catch(Exception e) {}
  				}
  				try {
  					if (conn != null) DSUtil.closeDBConnection(conn, def.getDataSourceName());
  				}
  				catch(Exception e) {
  		      log.warning(e.getMessage());
  				}        
          // A ratio scale cannot be computed without an SRS, so the request ends with
          // MAPVIEWER-01025 and 0 features.
          context.processDataError(null, log,
          		RSBundle.getMsg("MAPVIEWER-01025"));  	  
          return 0;
        }
  		}
  		// Outside the render scale limits the theme draws nothing; this is logged as a warning,
  		// not reported as a data error.
  		if (!getTheme().withinRenderScaleLimits(compareScale)) {
  			//Scale definition for theme xxx is out of range.
  			log.warning("Scale definition for theme " + 
  										getTheme().getName() + " is out of range." );
  			if (getTheme().getDecorator().getWorkspaceName() != null) {
  				try {
  					Util.gotoWorkspace(conn, "LIVE");
  				}
  				catch(Exception e) {
  		      log.warning(e.getMessage());					
  				}
  			}
  			try {
  				if (conn != null) DSUtil.closeDBConnection(conn, def.getDataSourceName());
  			}
  			catch(Exception e) {
  	      log.warning(e.getMessage());
  			}
  			return 0;
  		}
  		// Outside the label scale limits features are still built but labels are switched off for
  		// the theme.
  		if (!getTheme().getDecorator().withinLabelScaleLimits(
  				compareScale)) {
  			//Label Scale definition for theme xxx is out of range.
  			//Labels will not be rendered.
  	    log.info("Label Scale definition for theme " + 
  									getTheme().getName() + " is out of range." +
  									" Labels will not be rendered.");
  			getTheme().setShowLabels(false);
  		}	
  	}

		// round down the west bound of geodetic windows that are 2 to 120 degrees wide
		if (isgeodetic && (xh-xl) >= 2 && (xh-xl) < 120) {
			// Geodetic windows between 2 and 120 degrees wide get their west bound rounded down to
			// a whole degree: xl = -73.6 with xh = -70 (width 3.6) becomes -74.
			xl = Math.floor(xl);
			log.finest("ptvpxfmfxed: xl=" + xl);
		}			

		Proj proj = context.getProjection();

		// Device size and database version are stored before any query is built, because getFilter
		// reads them.
		viewResX = context.getDeviceWindow().getWidth();
		viewResY = context.getDeviceWindow().getHeight();	  
		dbVersion = Util.getDBVersion(conn);	  

    log.finest("[ " + def.getName()+ " ]: " + " " + xl + "," +  yl + "," +  xh + "," + yh);

		// The search window starts as the (possibly converted) query window.
		swxl = xl;
		swxh = xh;
		swyl = yl;
		swyh = yh;

		applyRotation = false;

		// When MapMaker.isSpecial reports the window, rotation is ignored with a warning.
		if (MapMaker.isSpecial(xl, yl, xh, yh) && context.getRotation() != 0) {
			log.warning("Rotation is currently ignored for full extent.");
		}
		else if (context.getRotation() != 0 && !MapMaker.isSpecial(xl, yl, xh, yh)) {

			// Angles outside -360..360 are ignored rather than normalised.
			if (context.getRotation() < -360 || context.getRotation() > 360) {
				log.warning("Rotation value must be in between -360 to 360 degrees. ignored");
			}
			else {
				double[] ret = Util.rotateMBR(xl, yl, xh, yh, context.getRotation());
				if (ret != null) {
					// The window grows to the union of itself and the rotated MBR so the query
					// still returns every feature that can appear in the rotated view.
					xl = Math.min(ret[0], xl); 
					yl = Math.min(ret[1], yl); 
					xh = Math.max(ret[2], xh); 
					yh = Math.max(ret[3], yh); 

					log.finest("Rotation angle: " + context.getRotation());

					log.finest("Search window for rotation: " + xl + "," +  yl + "," +  xh + "," + yh);	
					applyRotation = true;

					swxl = xl;
					swxh = xh;
					swyl = yl;
					swyh = yh;
				}
				else {
					log.info("Rotated MBR is null. Rotation ignored.");
				}
			}
		}		
  
		// Reprojected rows come back transformed into the master SRID, so the search window and
		// rotation pivot are reset to the original master-coordinate window.
		if (isReprojected) {
			swxl = savedxl;
			swxh = savedxh;
			swyl = savedyl;
			swyh = savedyh;
		}	  

    // Links are read one of three ways: SDO geometry through rewriteLinkQuery and
    // processGeomLinkQuery, LRS geometry through getLRSDirectionQuery, and topology geometry
    // through the link topology theme's producer.
    if (def.getLinkQuery() != null) {
      String query = null;
      try {
        //geom-based
        if (def.getGeometryType().equals("SDO_GEOMETRY")) {
          query = rewriteLinkQuery(isReprojected, xl, yl, xh, yh, isgeodetic);
          if (query != null) {
	    			log.finest("[Geometry Network link query]: " + " " + query);	    			
    			
            count = processGeomLinkQuery(conn, query, styledFeatures, 
            		directionMarkers, count, proj, context, isReprojected);
          }
        }
        //lrs-based link
        else if (def.getGeometryType().equals("LRS_GEOMETRY")){
		  
			// getLRSDirectionQuery builds a join query when labels or direction markers are needed
			// and otherwise falls back to rewriteLinkQuery.
			query = getLRSDirectionQuery(isReprojected,
					xl, yl, xh, yh, isgeodetic);
			if (query != null) {	
				log.finest("[LRS Network link query]: " + " " + query);
			// Since && binds tighter than ||, this reads as (label style and label column) or
			// direction style or bidirection style, the same test getLRSDirectionQuery uses, so
			// the query shape and the reader chosen here stay in step.
			if (def.getLinkLabelStyle() != null &&
					def.getLinkLabelColumn() != null ||
					def.getDirectionStyle() != null ||
					def.getBiDirectionStyle() != null) {
				count = processLRSLinkQuery(conn, query, styledFeatures, 
						directionMarkers, count, proj, context, isReprojected);
				}
				else {
					//not support direction markers and link labeling
					count = processGeomLinkQuery(conn, query, styledFeatures, 
							directionMarkers, count, proj, context, isReprojected);
				}
			}
          
        //topo geometry
        }
        else if (def.getGeometryType().equals("TOPO_GEOMETRY")) {
          if (def.getLinkTopologyTheme() != null) {
            // The topology producer appends the link features itself; only direction markers are
            // added here afterwards.
            TopologyThemeProducer prod = (TopologyThemeProducer) def.getLinkTopologyTheme().getProducer();
            count = prod.processPredefinedQuery(
            		conn, isReprojected, 
            		xl , yl, xh, yh, 
            		styledFeatures, proj, isgeodetic, count, context);
            // For each topology link, a "bidirected" attribute equal to Y (any case) selects the
            // bidirection style, anything else the direction style; no markers are made when the
            // link direction is UNDIRECTED.
            if (styledFeatures.size() > 0 &&
            		(def.getDirectionStyle() != null || def.getBiDirectionStyle() != null)) {
        			int markerSize = getMarkerSize(def.getDirectionStyleSize(), context);
        			String bidirect;
        			for (int i = 0; i < styledFeatures.size(); i++) {
        				StyledFeature sf = (StyledFeature) styledFeatures.get(i);
        				bidirect = "";
        				if (def.hasBidirectionAttribute()) {
        					Field f = Util.getField("bidirected", sf.getAttributes());
        					if (f != null && f.getValue() != null) {
        						bidirect = f.getValue().toString();
        					}
        				}
        				if ((def.getDirectionStyle() != null && !bidirect.equalsIgnoreCase("Y")) ||
        						(def.getBiDirectionStyle() != null && bidirect.equalsIgnoreCase("Y"))) {
        					if (!def.getLinkDirection().equalsIgnoreCase("UNDIRECTED")) {
        						createDirectionMarkerFeature(sf, context, directionMarkers, markerSize, bidirect);
        					}
        				}
        			}
            }
          }
        }
 			}
			catch(Exception e) {
				// Any failure while reading links resets the workspace, closes the connection and
				// rethrows as DataException.
				if (getTheme().getDecorator().getWorkspaceName() != null) {
					try {
						Util.gotoWorkspace(conn, "LIVE");
					}
					catch(Exception e1) {
			      log.warning(e1.getMessage());
					}
				}
				try {
					if (conn != null) DSUtil.closeDBConnection(conn, def.getDataSourceName());
				}
				catch(Exception e1) {
		      log.warning(e1.getMessage());
				}        					
				throw new DataException(e);				
			}
    }    

    // Each non-null path query draws one path; getPathIds and getPathStyles must have at least as
    // many entries as getPathQueries.
    if (def.getPathQueries() != null) {
			String[] queries = def.getPathQueries();
			int[] pathIDs = def.getPathIds();
			for (int i = 0; i < queries.length; i++) {
				if (queries[i] != null) {
					String query = rewritePathQuery(i, isReprojected, xl, yl, xh, yh, isgeodetic);
					log.finest("[Network path query][path_id=" + pathIDs[i] + "] " + query);
					try {
						String[] pathStyles = def.getPathStyles();
						String pathStyle = pathStyles[i];	
						int labelColIndex = 0;
						String pathLabelStyle = null;
						// The label column follows the geometry in SDO and topology path queries
						// (column 2); LRS path queries have direction and two measures first, so
						// the label is column 5. A label index of 0 means no label.
						if (def.getPathLabelStyle() != null &&
								def.getPathLabelColumn() != null) {
							pathLabelStyle = def.getPathLabelStyle();
							if (def.getGeometryType().equals("SDO_GEOMETRY") ||
									def.getGeometryType().equals("TOPO_GEOMETRY")) {
								labelColIndex = 2;
							}
							else {
								labelColIndex = 5;
							}
						}

						if (def.getGeometryType().equals("SDO_GEOMETRY") ||
								def.getGeometryType().equals("TOPO_GEOMETRY")) {		
							count = processPathQuery(conn, query, pathStyle, 
									pathLabelStyle, labelColIndex, styledFeatures, count, proj, context);
						}
						else {		
							count = processLRSPathQuery(conn, query, pathStyle, 
									pathLabelStyle, labelColIndex, styledFeatures, count, proj, context);		
						}
					}
					catch(Exception e) {
						if (getTheme().getDecorator().getWorkspaceName() != null) {
							try {
								Util.gotoWorkspace(conn, "LIVE");
							}
							catch(Exception e1) {
					      log.warning(e1.getMessage());					
							}
						}
						try {
							if (conn != null) DSUtil.closeDBConnection(conn, def.getDataSourceName());
						}
						catch(Exception e1) {
				      log.warning(e1.getMessage());
						}        					
						throw new DataException(e);					
					}					
				}
			}
    }
		// Shortest path runs only for DIJKSTRA or ASEARCH (any case). A full extent loads the
		// whole network (null MBR); otherwise only the network inside the search window is loaded.
		if (def.getShortestPathAlgorithm() != null &&
				(def.getShortestPathAlgorithm().equalsIgnoreCase("DIJKSTRA") ||
						def.getShortestPathAlgorithm().equalsIgnoreCase("ASEARCH") )
		) {

			double[] ordinates = null;

			if (this.isFullExtent(def.getASIS(), xl, yl, xh, yh)) {
				ordinates = runShortestPathAnalysis(conn, null);
			}
			else {
				double[] mbr1 = new double[2];
				mbr1[0] = xl;
				mbr1[1] = yl;
				double[] mbr2 = new double[2];
				mbr2[0] = xh;
				mbr2[1] = yh;
				MBR mbr = NetworkFactory.createMBR(mbr1, mbr2);
				ordinates = runShortestPathAnalysis(conn, mbr);
			}
			JSDOGeometry jg = null;
			if (ordinates != null) {
				// The path ordinates are taken as 2D x,y pairs in the theme SRID.
				jg = JSDOGeometry.recast(JSDOGeometry.createLinearLineString(
						ordinates, 2, def.getSrid())); 
				// The path geometry is computed in memory, so to reproject it a literal
				// SDO_GEOMETRY is sent to the database and transformed there.
				if (isReprojected) {
					String srid = "NULL";
					if (def.getSrid() != 0) {
						srid = String.valueOf(def.getSrid());
					}
					// Example: ordinates {1,2,3,4} with SRID 8307 give MDSYS.SDO_GEOMETRY(2002,
					// 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 2, 1),
					// MDSYS.SDO_ORDINATE_ARRAY(1.0,2.0,3.0,4.0)); SRID 0 is written as NULL.
					String sdoString = "MDSYS.SDO_GEOMETRY(2002, "+ srid + ", NULL, " +
							"MDSYS.SDO_ELEM_INFO_ARRAY(1, 2, 1), " +
							"MDSYS.SDO_ORDINATE_ARRAY(";

					for (int i = 0; i < ordinates.length; i++) {
						if (i > 0) sdoString += "," + ordinates[i];
						else sdoString += ordinates[i];
					}
					sdoString += "))";
					String query = "select sdo_cs.transform(" + sdoString +
							"," + context.getMasterSRID() + ") from dual"; 
					try {
						ps = conn.prepareStatement(query);
						rs = ps.executeQuery();					
						jg = JDBCUtil.loadGeometry(rs, 1, getTheme().getDecorator().isFastUnpickle());					
					}
					catch(Exception e) {
						log.warning(e.getMessage());
						if (getTheme().getDecorator().getWorkspaceName() != null) {
							try {
								Util.gotoWorkspace(conn, "LIVE");
							}
							catch(Exception e1) {
					      log.warning(e1.getMessage());
							}
						}
						try {
							if (conn != null) DSUtil.closeDBConnection(conn, def.getDataSourceName());
						}
						catch(Exception e1) {
				      log.warning(e1.getMessage());
						}        					
						throw new DataException(e);					
					}
					finally {
						try {
							if (rs != null) rs.close();
						}
						catch(Exception e2) {
				      log.warning(e2.getMessage());					
						}
						try {
							if (ps != null) ps.close();
						}
						catch(Exception e2) {
				      log.warning(e2.getMessage());					
						}						
					}					
				}
				StyledFeature sf = getNewStyledFeatureInstance();		

				// A geometry that contains the projection's opposite point is not drawn; otherwise
				// it is rotated about the search window centre, shifted against the query window
				// and projected.
				boolean toDraw = true;
				if (proj != null) {
					Proj.P2 oppo = proj.getOpposite();
					if (jg.pointInPolygon(oppo.x, oppo.y) == true) {
						toDraw = false;
					}		
				}
				if (toDraw) {
					if (applyRotation) {
						JGeometry jgtmp = 
							Util.rotateGeometry(jg, (swxl+swxh)/2, (swyl+swyh)/2, context.getRotation());
						if (jgtmp != null) {
							jg = JSDOGeometry.recast(jgtmp);
						}							
					}				
					jg = context.getSrs().shift(jg, context.getQueryWindow());
					if (proj != null && jg != null) {
						jg = SRS.proj(jg, proj, 0);
					}												
				}
				if (toDraw == true && jg != null) {
					sf.setGeometry(jg);
					sf.setDataSource(def.getDataSourceName());
					sf.setFeatureStyleName(def.getShortestPathStyle());
					styledFeatures.add(sf);
					count++;
					if (count % YIELD_COUNT == 0) {
						//save the current state
						Thread.currentThread().yield();
					}					
				}					
			}

			// Start and end nodes of the path get their own styles. SDO networks read the node
			// geometry from the node table; LRS networks locate the node by its measure on the LRS
			// geometry.
			if (def.getShortestPathStartStyle() != null) {
				try {
					if (def.getGeometryType().equals("SDO_GEOMETRY")) {
						String query = getStyleNodeQuery(isReprojected, def.getShortestPathStartNode());
						if (query != null) {
							log.finest("[Start node style query]:  " + query);
							count = processQuery(conn, query, 
									def.getShortestPathStartStyle(), 
									null, 0, styledFeatures, count, proj, context);							
						}
					}
					else if (def.getGeometryType().equals("LRS_GEOMETRY")) {
						jg = getLRSNodeGeometry(conn, isReprojected, def.getShortestPathStartNode(), proj, context);
						if (jg != null) {
							StyledFeature sf = getNewStyledFeatureInstance();
							sf.setGeometry(jg);
							sf.setFeatureStyleName(def.getShortestPathStartStyle());
							sf.setDataSource(def.getDataSourceName());
							styledFeatures.add(sf);
						}
					}
				}
				catch(Exception e) {
					if (getTheme().getDecorator().getWorkspaceName() != null) {
						try {
							Util.gotoWorkspace(conn, "LIVE");
						}
						catch(Exception e1) {
				      log.warning(e1.getMessage());					
						}
					}
					try {
						if (conn != null) DSUtil.closeDBConnection(conn, def.getDataSourceName());
					}
					catch(Exception e1) {
			      log.warning(e1.getMessage());
					}        					
					throw new DataException(e);							
				}
			}
			if (def.getShortestPathEndStyle() != null) {
				try {
					if (def.getGeometryType().equals("SDO_GEOMETRY")) {
						String query = getStyleNodeQuery(isReprojected, def.getShortestPathEndNode());
						if (query != null) {
							log.finest("[End node style query]:  " + query);
							count = processQuery(conn, query, 
									def.getShortestPathEndStyle(), null, 0, styledFeatures, count, proj, context);							
						}						
					}
					else if (def.getGeometryType().equals("LRS_GEOMETRY")) {
						jg = getLRSNodeGeometry(conn, isReprojected, def.getShortestPathEndNode(), proj, context);
						if (jg != null) {
							StyledFeature sf = getNewStyledFeatureInstance();
							sf.setGeometry(jg);
							sf.setFeatureStyleName(def.getShortestPathEndStyle());
							sf.setDataSource(def.getDataSourceName());
							styledFeatures.add(sf);
						}
					}
				}
				catch(Exception e) {
					if (getTheme().getDecorator().getWorkspaceName() != null) {
						try {
							Util.gotoWorkspace(conn, "LIVE");
						}
						catch(Exception e1) {
				      log.warning(e1.getMessage());					
						}
					}
					try {
						if (conn != null) DSUtil.closeDBConnection(conn, def.getDataSourceName());
					}
					catch(Exception e1) {
			      log.warning(e1.getMessage());
					}        					
					throw new DataException(e);							
				}				
			}    	
		}
		
		// Within-cost analysis gathers every link reachable from the start node within the
		// configured cost and draws those links with the shortest-path style.
		if (def.getShortestPathAlgorithm() != null &&
				def.getShortestPathAlgorithm().equalsIgnoreCase("WITHINCOST")) {		

			int[] linkIds = null;
			if (this.isFullExtent(def.getASIS(), xl, yl, xh, yh)) {
				linkIds = runWithinCostAnalysis(conn, null);
			}
			else {
				double[] mbr1 = new double[2];
				mbr1[0] = xl;
				mbr1[1] = yl;
				double[] mbr2 = new double[2];
				mbr2[0] = xh;
				mbr2[1] = yh;
				MBR mbr = NetworkFactory.createMBR(mbr1, mbr2);
				linkIds = runWithinCostAnalysis(conn, mbr);
			}
			
			if (def.getGeometryType().equals("SDO_GEOMETRY")) {
		    // SDO links are fetched by an IN list of link ids; a null id array produces no query.
		    String query = rewriteSpatialQuery(isReprojected, linkIds);
		    if (query != null) {
					log.finest("[Within Cost path query]:  " + query);
					try {
						count = processQuery(conn, query, 
								def.getShortestPathStyle(), null, 0, styledFeatures, count, proj, context);					
					}
					catch(Exception e) {
						if (getTheme().getDecorator().getWorkspaceName() != null) {
							try {
								Util.gotoWorkspace(conn, "LIVE");
							}
							catch(Exception e1) {
					      log.warning(e1.getMessage());					
							}
						}
						try {
							if (conn != null) DSUtil.closeDBConnection(conn, def.getDataSourceName());
						}
						catch(Exception e1) {
				      log.warning(e1.getMessage());
						}
						throw new DataException(e);

					}
		    }									
			}
			else if (def.getGeometryType().equals("LRS_GEOMETRY")) {
				String query = this.getLRSLinkQuery(isReprojected, linkIds);
				if (query != null) {
					StyledFeature sf = null;
					try {				
						// LRS links are ordered by geom_id, so consecutive rows on the same
						// geometry reuse the one already loaded, rotated and shifted.
						ps = conn.prepareStatement(query);
						ps.setFetchSize(getTheme().getFetchSize());
						log.finer("Fetch size: " + ps.getFetchSize());			
						rs = ps.executeQuery();					
				    int geomid = 0;
				    int oldgeomid = 0;		
				    JSDOGeometry jg;
				    JSDOGeometry oldGeom = null;
				    
						while(rs.next()) {
							jg = null;
							geomid = 0;
					    double smeasure = -9999;
					    double emeasure = -9999;	
							rs.getInt(2);
							geomid = rs.getInt(3);
							smeasure = rs.getDouble(4);
							emeasure = rs.getDouble(5);								
							// Reuse is keyed on geom_id only; the reused geometry is the stored
							// copy from before projection, so each row still projects it afresh.
							if (geomid == oldgeomid) {
								jg = oldGeom;
							}
							else {
								jg =
									JDBCUtil.loadGeometry(rs, 1, getTheme().getDecorator().isFastUnpickle());
							}	
	
							if (jg == null) continue;					

							// Rotation runs only on a newly loaded geometry; a reused one was
							// rotated when it was first loaded.
							if (geomid != oldgeomid && applyRotation) {
								JGeometry jgtmp = 
									Util.rotateGeometry(jg, (swxl+swxh)/2, (swyl+swyh)/2, context.getRotation());
								if (jgtmp == null) continue;
								jg = JSDOGeometry.recast(jgtmp);

								if (jg == null) continue;														
							}		
							jg = context.getSrs().shift(jg, context.getQueryWindow());			

							if (jg == null) continue;					

							oldgeomid = geomid;
							oldGeom = jg;

							if (proj != null) {
								Proj.P2 oppo = proj.getOpposite();
								if (jg.pointInPolygon(oppo.x, oppo.y) == true) {
									continue;
								}		
								else {	
									jg = SRS.proj(jg, proj, 0);
								}					
							}

							if (jg == null) continue;		

							// Cuts the part of the LRS geometry between the row's start and end
							// measures; a null result means a measure was not found and the row is
							// skipped.
							Vector pv = this.getLRSLink(jg, smeasure, emeasure);
							if (pv == null) continue;
							int size = pv.size();
							Point2D p = null;
							// The points are flattened to x,y pairs: points (0,0) and (5,0) become
							// {0,0,5,0}.
							double[] np = new double[size*2];
							for (int j = 0; j < size; j++) {
								p = (Point2D) pv.get(j);
								np[2*j] = p.getX();
								np[2*j + 1] = p.getY();								
							}
							sf = getNewStyledFeatureInstance();
							sf.setGeometry(JSDOGeometry.recast(JSDOGeometry.createLinearLineString(np, 2, def.getSrid())));
							sf.setDataSource(def.getDataSourceName());
							sf.setFeatureStyleName(def.getShortestPathStyle());
							styledFeatures.add(sf);								
						}					
					}
					catch(Exception e) {
						log.warning(e.getMessage());
						if (getTheme().getDecorator().getWorkspaceName() != null) {
							try {
								Util.gotoWorkspace(conn, "LIVE");
							}
							catch(Exception e1) {
					      log.warning(e1.getMessage());
							}
						}
						try {
							if (conn != null) DSUtil.closeDBConnection(conn, def.getDataSourceName());
						}
						catch(Exception e1) {
				      log.warning(e1.getMessage());
						}
						throw new DataException(e);
					}
					finally {
						try {
							if (rs != null) rs.close();
						}
						catch(Exception e1) {
				      log.warning(e1.getMessage());
						}
						try {
							if (ps != null) ps.close();
						}
						catch(Exception e1) {
				      log.warning(e1.getMessage());
						}
					}						
				}
			}


			// Only the start node is marked here, since the within-cost analysis uses a start node
			// and a cost but no end node.
			if (def.getShortestPathStartStyle() != null) {
				try {
					if (def.getGeometryType().equals("SDO_GEOMETRY")) {
						String query = getStyleNodeQuery(isReprojected, def.getShortestPathStartNode());
						if (query != null) {
							log.finest("[Start node style query]:  " + query);
							count = processQuery(conn, query, 
									def.getShortestPathStartStyle(), null, 0, styledFeatures, count, proj, context);							
						}
					}
					else if (def.getGeometryType().equals("LRS_GEOMETRY")) {
						JSDOGeometry jg = 
							getLRSNodeGeometry(conn, isReprojected, 
									def.getShortestPathStartNode(), proj, context);
						if (jg != null) {
							StyledFeature sf = getNewStyledFeatureInstance();
							sf.setGeometry(jg);
							sf.setFeatureStyleName(def.getShortestPathStartStyle());
							sf.setDataSource(def.getDataSourceName());
							styledFeatures.add(sf);
						}
					}
				}
				catch(Exception e) {
					if (getTheme().getDecorator().getWorkspaceName() != null) {
						try {
							Util.gotoWorkspace(conn, "LIVE");
						}
						catch(Exception e1) {
				      log.warning(e1.getMessage());					
						}
					}
					try {
						if (conn != null) DSUtil.closeDBConnection(conn, def.getDataSourceName());
					}
					catch(Exception e1) {
			      log.warning(e1.getMessage());
					}        					
					throw new DataException(e);							
				}				
			}
		}

		// Nodes are drawn last among the queried features, and this branch's finally block closes
		// the connection.
		if (def.getNodeQuery() != null) {
			StyledFeature sf = null;
			// Node marker size comes from the node style size and is stamped on every node
			// feature.
			int markerSize = getMarkerSize(def.getNodeStyleSize(), context);
			try {
				if (def.getGeometryType().equals("TOPO_GEOMETRY")) {
					if (def.getNodeTopologyTheme() != null) {
						TopologyThemeProducer prod = (TopologyThemeProducer) def.getNodeTopologyTheme().getProducer();
						// The topology producer appends node features to the shared list; those
						// added after the size snapshot get the node marker size.
						int size = styledFeatures.size();
						prod.processPredefinedQuery(conn, isReprojected, 
								xl, yl, xh, yh, 
								styledFeatures, proj, isgeodetic, count, context);
						if (styledFeatures.size() > size) {
							for (int i = size; i < styledFeatures.size(); i++) {
								 ((StyledFeature) styledFeatures.get(i)).setMarkerStyleSize(markerSize);
							}
						}
					}	
				}
				else {		
		
					String query = rewriteNodeQuery(isReprojected, xl, yl, xh, yh, isgeodetic);
					log.finest("[Network node query]:  " + query);			
	    		ps = conn.prepareStatement(query);
	    		ps.setFetchSize(getTheme().getFetchSize());
	    		log.finer("Fetch size: " + ps.getFetchSize());	    		
	    		rs = ps.executeQuery();
			
	    		// Column layout read below: non-predefined SDO rows have geometry, label;
	    		// non-predefined LRS rows have geometry, measure, geom_id, label. Predefined rows
	    		// add a cache key in column 1, shifting the geometry to column 2 and the rest up
	    		// by one.
	    		double measure = 0;
			    int geomid = 0;
			    // The -999 start makes the first LRS row load its geometry. For SDO rows geomid
			    // stays 0 and oldgeomid stays -999, so every SDO row loads its own geometry.
			    int oldgeomid = -999;		
			    JSDOGeometry jg;
			    JSDOGeometry oldGeom = null;
					String cacheName = null;
			  	
			    // Predefined SDO nodes use the node cache group; LRS nodes use the link cache
			    // group. Reprojected requests use the group created for the master SRID.
			    if (def.isPredefined()) {
		    		if (def.getGeometryType().equals("SDO_GEOMETRY")) {
							cacheName = def.getNodeCacheGroup();
							if (isReprojected) {
								cacheName = def.getNodeCacheGroup(context.getMasterSRID());			  		
							}
						}
						else if (def.getGeometryType().equals("LRS_GEOMETRY")) {
							cacheName = def.getLinkCacheGroup();			  		
							if (isReprojected) {
								cacheName = def.getLinkCacheGroup(context.getMasterSRID());			  		
							}								
						}  			  		
					}

	    		while(rs.next()) {
						jg = null;
						geomid = 0;
	    			measure = 0;
    				String label = null;
						if (!def.isPredefined()) {
							if (def.getGeometryType().equals("LRS_GEOMETRY")) {
								measure = rs.getDouble(2);		
								geomid = rs.getInt(3);
								if (def.getNodeLabelStyle() != null &&
										def.getNodeLabelColumn() != null) {
									label = rs.getString(4);		
								}									
							}
							else {
		    				if (def.getNodeLabelStyle() != null &&
										def.getNodeLabelColumn() != null) {
		    					label = rs.getString(2);		
		    				}
							}									
							if (geomid == oldgeomid) {
								jg = oldGeom;
							}
							else {
								jg =
									JDBCUtil.loadGeometry(rs, 1, 
											getTheme().getDecorator().isFastUnpickle());
							}
		    		}
						else {
							// The cache key is the first column, with the master SRID appended
							// when reprojected so transformed and untransformed copies never share
							// a key.
							String keyName = rs.getString(1);
							if (isReprojected) {
								keyName += context.getMasterSRID();
							}
							if (def.getGeometryType().equals("LRS_GEOMETRY")) {
								measure = rs.getDouble(3);									
								geomid = rs.getInt(4);
								if (def.getNodeLabelStyle() != null &&
										def.getNodeLabelColumn() != null) {
									label = rs.getString(5);										
								}
							}
							else {
	  						if (def.getNodeLabelStyle() != null &&
											def.getNodeLabelColumn() != null) {
	  							label = rs.getString(3);		
	  						}
							}								
							if (def.getGeometryType().equals("LRS_GEOMETRY") &&
									geomid == oldgeomid) {
								jg = oldGeom;
							}
							else {
								jg = loadGeom(CacheMgr2.getGroup(def.getCacheSubRegion(), cacheName), 
										rs, keyName, false);
							}
		    		}
						
						// SDO nodes are rotated on every row; LRS nodes only when a new geometry
						// was loaded.
						if (applyRotation) {
							if ((def.getGeometryType().equals("LRS_GEOMETRY") && geomid != oldgeomid) ||
									(!def.getGeometryType().equals("LRS_GEOMETRY"))) {
								JGeometry jgtmp  = 
									Util.rotateGeometry(jg, (swxl+swxh)/2, (swyl+swyh)/2, context.getRotation());
								if (jgtmp == null) continue;
								jg = JSDOGeometry.recast(jgtmp);
								if (jg == null) continue;	
							}
						}

						if (jg == null) continue;	
						jg = context.getSrs().shift(jg, context.getQueryWindow());								
						if (jg == null) continue;																		

						// The shifted, unprojected LRS geometry is kept for reuse by the next row
						// with the same geom_id.
						if (def.getGeometryType().equals("LRS_GEOMETRY")) {
							oldgeomid = geomid;
							oldGeom = jg;
						}						
						sf = getNewStyledFeatureInstance();

						boolean toDraw = true;
						if (proj != null) {
							Proj.P2 oppo = proj.getOpposite();
							if (jg.pointInPolygon(oppo.x, oppo.y) == true) {
								toDraw = false;
							}		
							else {	
								jg = SRS.proj(jg, proj, 0);														
								if (jg == null) continue;
							}					
						}
						if (toDraw) {		
							if (def.getGeometryType().equals("SDO_GEOMETRY")) {
								sf.setGeometry(jg);
								sf.setDataSource(def.getDataSourceName());
		  					sf.setFeatureStyleName(def.getNodeStyle());
		  					sf.setMarkerStyleSize(markerSize);
								if (label != null) {
									sf.setLabel(label);
									sf.setLabelStyleName(def.getNodeLabelStyle());
								}								
								styledFeatures.add(sf);
								count++;
								if (count % YIELD_COUNT == 0) {
									//save the current state
									Thread.currentThread().yield();
								}								
							}
							else if (def.getGeometryType().equals("LRS_GEOMETRY")) {
								// LRS ordinates are read as x,y,measure triples. A node whose
								// measure lies outside the geometry's first and last measures is
								// skipped.
								double coords[] = jg.getOrdinatesArray();
								double startMeasure = coords[2];
								double endMeasure = coords[coords.length - 1];
								double[] jcoords = new double[2];
								JSDOGeometry jg1 = null;
								if (measure < startMeasure || measure > endMeasure) continue;
								// The node point is the first vertex whose measure equals the node
								// measure; at the first vertex with a larger measure the point is
								// interpolated instead.
								for (int j = 0; j < coords.length/3; j++) {
									if (coords[3*j + 2] == measure) {
										jcoords[0] = coords[3*j];
										jcoords[1] = coords[3*j + 1];
										break;
									}
									else if (coords[3*j + 2] > measure) {
										// The fraction passed to Util.getLinePoint is the node
										// measure divided by the last measure: triples
										// (0,0,0),(10,0,10),(20,0,20) with measure 5 stop at the
										// second vertex and pass 5/20 = 0.25 along the x,y line.
										double ratio = (measure)/(endMeasure);
										double[] scoords = new double[coords.length/3*2];
										for (int k = 0; k < coords.length/3; k++) {
											scoords[2*k] = coords[3*k];
											scoords[2*k + 1] = coords[3*k + 1];
										}
										Point2D p2d2 = Util.getLinePoint(scoords, ratio);
										jcoords[0] = p2d2.getX();
										jcoords[1] = p2d2.getY();										
										break;
									}
								}
								jg1 = JSDOGeometry.recast(JSDOGeometry.createPoint(jcoords, 2, def.getSrid()));
								sf = getNewStyledFeatureInstance();
								sf.setGeometry(jg1);
								sf.setDataSource(def.getDataSourceName());
								sf.setFeatureStyleName(def.getNodeStyle());	
		  					sf.setMarkerStyleSize(markerSize);
								if (label != null) {
									sf.setLabel(label);
									sf.setLabelStyleName(def.getNodeLabelStyle());
								}								
								styledFeatures.add(sf);
								count++;
								if (count % YIELD_COUNT == 0) {
									//save the current state
									Thread.currentThread().yield();
								}								
							}
					  }			
					}
				}
        // Subclass hooks run after the queried nodes, with the search window as a rectangle.
        loadNewNodes(styledFeatures);
        loadEditNodes(new Rectangle2D.Double(swxl, swyl, swxh - swxl, swyh - swyl), styledFeatures);
			}
			catch(Exception e) {
				log.warning(e.getMessage());
				throw new DataException(e);	
			}
			finally {
				// The workspace reset and connection close happen here whenever a node query
				// exists, whether it succeeded or failed.
				if (getTheme().getDecorator().getWorkspaceName() != null) {
					try {
						Util.gotoWorkspace(conn, "LIVE");
					}
					catch(Exception e) {
			      log.warning(e.getMessage());					
					}
				}
				try {
					if (rs != null) rs.close();
				}
				catch(Exception e1) {
		      log.warning(e1.getMessage());
				}
				try {
					if (ps != null) ps.close();
				}
				catch(Exception e1) {
		      log.warning(e1.getMessage());
				}
				try {
					if (conn != null) DSUtil.closeDBConnection(conn, def.getDataSourceName());
				}
				catch(Exception e1) {
		      log.warning(e1.getMessage());
				}        					
			}				
		} 			
		// Without a node query the connection is still open at this point and is reset and closed
		// here instead.
		if (def.getNodeQuery() == null && getTheme().getDecorator().getWorkspaceName() != null) {
			try {
				Util.gotoWorkspace(conn, "LIVE");
			}
			catch(Exception e) {
	      log.warning(e.getMessage());					
			}
		}		
		try {
			if (conn != null && def.getNodeQuery() == null) DSUtil.closeDBConnection(conn, def.getDataSourceName());
		}
		catch(Exception e1) {
      log.warning(e1.getMessage());
		}        		
		// Direction markers are added after every line, path and node feature.
		for (int i = 0; i < directionMarkers.size(); i++) {
			styledFeatures.add((StyledFeature) directionMarkers.get(i));
		}
    // With nothing found, 0 is returned and any previous features stay in place.
    if (styledFeatures.size() <= 0) return 0;
    this.setStyledFeatures(styledFeatures);
    
    // The returned count comes from the new feature holder, not from the running count, so it also
    // includes features the count did not track.
    return features.size();       
  }

  /************************************
   * private utility functions
   ***********************************/
  private int processQuery(Connection conn, String query, String style, String labelStyle, 
  		int labelCol, ArrayList styledFeatures, 
      int count, Proj proj, VisContext context) throws DataException {

    // Generic single-style reader: geometry in column 1 and an optional label at labelCol (0 for
    // none). Each row is loaded, rotated, shifted and projected; a row is dropped when any step
    // returns null or the geometry contains the projection's opposite point. Returns the running
    // count plus the rows added; the connection is left open for the caller to close.
    PreparedStatement ps = null;
    ResultSet rs = null;
    JSDOGeometry jg;
    StyledFeature sf = null;
    int labelIndex = labelCol;

		try {
			ps = conn.prepareStatement(query); 
      ps.setFetchSize(getTheme().getFetchSize());
      log.finer("[ " + def.getName()+ " ] Fetch size: " + ps.getFetchSize());	
      rs = ps.executeQuery();
            		
      while(rs.next()) {
        jg = null;
        String label = null;

				if((jg = JDBCUtil.loadGeometry(rs, 1, getTheme().getDecorator().isFastUnpickle())) == null) continue;				                     

				if (applyRotation) {
					JGeometry jgtmp = 
						Util.rotateGeometry(jg, (swxl+swxh)/2, (swyl+swyh)/2, context.getRotation());
					if (jgtmp == null) continue;
					jg = JSDOGeometry.recast(jgtmp);

					if (jg == null) continue;											
				}
				jg = context.getSrs().shift(jg, context.getQueryWindow());
				if (jg == null) continue;									

				if (proj != null) {
					Proj.P2 oppo = proj.getOpposite();
					if (jg.pointInPolygon(oppo.x, oppo.y) == true) {
						continue;
					}		
					else {	
						jg = SRS.proj(jg, proj, 0);
						if (jg == null) continue;							
					}					
				}
				// Label index 0 means the query has no label column.
				if (labelIndex > 0) {
					label = rs.getString(labelIndex);
				}
    		
				sf = getNewStyledFeatureInstance();
				sf.setGeometry(jg);
				sf.setFeatureStyleName(style);
		    sf.setDataSource(def.getDataSourceName());
        if (label != null) {
        	sf.setLabel(label);
          sf.setLabelStyleName(labelStyle);
        }
        
        styledFeatures.add(sf);
        count++;
		    if (count % YIELD_COUNT == 0) {
		      //save the current state
		      Thread.currentThread().yield();
		    }        
			}
		}
		catch(Exception e) {
	    log.warning(e.getMessage());
	    throw new DataException(e);
		}
		finally {	
	    try {
	      if (rs != null) rs.close();
	    }
	    catch(Exception e1) {
	      log.warning(e1.getMessage());
	    }
	    try {
	      if (ps != null) ps.close();
	    }
	    catch(Exception e1) {
	      log.warning(e1.getMessage());
	    }
		}
    return count;
  }  
  
  /**
   * Joins all rows of a path query into one polyline feature, taking rows as consecutive links
   * that share end points. Each later link's first two ordinates are dropped: {0,0,1,1} followed
   * by {1,1,2,0} gives {0,0,1,1,2,0}. The first row carrying a label names the whole path. At most
   * one feature is added.
   */
  private int processPathQuery(Connection conn, String query, String pathStyle, String labelStyle, 
  		int labelCol, ArrayList styledFeatures, 
      int count, Proj proj, VisContext context) throws DataException {

    PreparedStatement ps = null;
    ResultSet rs = null;
    JSDOGeometry jg;
    StyledFeature sf = null;
    double np[] = null;
    int labelIndex = labelCol;
    
		try {
			ps = conn.prepareStatement(query); 
      ps.setFetchSize(getTheme().getFetchSize());
      log.finer("[ " + def.getName()+ " ] Fetch size: " + ps.getFetchSize());	
      rs = ps.executeQuery();
            		
      // The label is kept from the first row that supplies one; later rows do not overwrite it.
      String label = null;
      while(rs.next()) {
        jg = null;

				if((jg = JDBCUtil.loadGeometry(rs, 1, getTheme().getDecorator().isFastUnpickle())) == null) continue;				

				if (applyRotation) {
					JGeometry jgtmp = 
						Util.rotateGeometry(jg, (swxl+swxh)/2, (swyl+swyh)/2, context.getRotation());
					if (jgtmp == null) continue;
					jg = JSDOGeometry.recast(jgtmp);

					if (jg == null) continue;											
				}
				
				jg = context.getSrs().shift(jg, context.getQueryWindow());
				if (jg == null) continue;									

				if (proj != null) {
					Proj.P2 oppo = proj.getOpposite();
					if (jg.pointInPolygon(oppo.x, oppo.y) == true) {
						continue;
					}		
					else {	
						jg = SRS.proj(jg, proj, 0);
					}					
				}			
				
        if (labelIndex > 0 && label == null) {
        	label = rs.getString(labelIndex);
        }
    		if (np == null) {
      		np = jg.getOrdinatesArray();
      	}
        else {
      		// The merge copies into a new array each time, so the cost grows with the square of
      		// the path's vertex count.
      		double nnp[] = jg.getOrdinatesArray();
      		double ttnp[] = new double[np.length];
      		System.arraycopy(np, 0, ttnp, 0, np.length);
      		np = null;
      		np = new double[ttnp.length + nnp.length - 2];
      		System.arraycopy(ttnp, 0, np, 0, ttnp.length);
      		for (int i = 2; i < nnp.length; i++) {
      			np[ttnp.length + i - 2] = nnp[i];
      		}
      	}
			}
      if (np != null) {
      	double holder;
      	double holder1;
      	// A labelled path whose first x is greater than its last x is reversed pair by pair so the
      	// labelled line runs toward larger x: {5,0,3,1,0,2} becomes {0,2,3,1,5,0}.
      	if (label != null) { //reverse path coordinates in reverse drawing case
      		if (np[0] > np[np.length - 2]) {
      			for (int k = 0; k < (np.length - 2)/2; k += 2) {
      				holder = np[k];
      				holder1 = np[k + 1];
      				np[k] = np[np.length - 2 - k];
      				np[k + 1] = np[np.length - 1 - k];
      				np[np.length - 2 - k] = holder;
      				np[np.length - 1 - k] = holder1;
      			}
      		}
      	}
  			// The merged ordinates are treated as 2D x,y pairs in the theme SRID.
  			jg = JSDOGeometry.recast(JSDOGeometry.createLinearLineString(np, 2, def.getSrid())); 
    		
				sf = getNewStyledFeatureInstance();
				sf.setGeometry(jg);
				sf.setFeatureStyleName(pathStyle);
		    sf.setDataSource(def.getDataSourceName());
        if (label != null) {
        	sf.setLabel(label);
          sf.setLabelStyleName(labelStyle);
        }
        
        styledFeatures.add(sf);
        count++;
		    if (count % YIELD_COUNT == 0) {
		      //save the current state
		      Thread.currentThread().yield();
		    }        
			}
		}
		catch(Exception e) {
	    log.warning(e.getMessage());
	    throw new DataException(e);
		}
		finally {	
	    try {
	      if (rs != null) rs.close();
	    }
	    catch(Exception e1) {
	      log.warning(e1.getMessage());
	    }
	    try {
	      if (ps != null) ps.close();
	    }
	    catch(Exception e1) {
	      log.warning(e1.getMessage());
	    }
		}
    return count;
  }  
  
  /**
   * LRS version of path merging: each row holds geometry, direction, start measure and end
   * measure, with an optional label at labelCol. The part of each link between its measures is cut
   * out, reversed when the direction is 0 or less, then merged like processPathQuery into one
   * polyline feature.
   */
  private int processLRSPathQuery(Connection conn, String query, String pathStyle, String labelStyle, 
  		int labelCol, ArrayList styledFeatures, 
      int count, Proj proj, VisContext context) throws DataException {

    PreparedStatement ps = null;
    ResultSet rs = null;
    JSDOGeometry jg;
    StyledFeature sf = null;
    double np[] = null;
    int labelIndex = labelCol;
    
		try {
			ps = conn.prepareStatement(query); 
      ps.setFetchSize(getTheme().getFetchSize());
      log.finer("[ " + def.getName()+ " ] Fetch size: " + ps.getFetchSize());	
      rs = ps.executeQuery();
            		
      double smeasure = 0;
      double emeasure = 0;
      int linkdir = 0;
      String label = null;
      while(rs.next()) {
        jg = null;

				if((jg = JDBCUtil.loadGeometry(rs, 1, getTheme().getDecorator().isFastUnpickle())) == null) continue;				

				if (applyRotation) {
					JGeometry jgtmp = 
						Util.rotateGeometry(jg, (swxl+swxh)/2, (swyl+swyh)/2, context.getRotation());
					if (jgtmp == null) continue;
					jg = JSDOGeometry.recast(jgtmp);

					if (jg == null) continue;											
				}
				
				jg = context.getSrs().shift(jg, context.getQueryWindow());
				if (jg == null) continue;									

				if (proj != null) {
					Proj.P2 oppo = proj.getOpposite();
					if (jg.pointInPolygon(oppo.x, oppo.y) == true) {
						continue;
					}		
					else {	
						jg = SRS.proj(jg, proj, 0);
						if (jg == null) continue;							
					}					
				}
	
				// These columns are read after projection, so a row dropped earlier never reads
				// them.
				linkdir = rs.getInt(2);
				smeasure = rs.getDouble(3);
				emeasure = rs.getDouble(4);
				if (labelIndex > 0 && label == null) {
        	label = rs.getString(labelIndex);
        }
				// getLRSLink returns null when either measure is not found on the geometry, and
				// that link is left out of the path.
				Vector pv = this.getLRSLink(jg, smeasure, emeasure);
				if (pv == null) continue;
				int size = pv.size();
				Point2D p = null;
				double[] npt = new double[size*2];
				// A positive direction keeps the points in measure order; 0 or a negative value
				// writes them from last to first.
				if (linkdir > 0) { //forward
					for (int j = 0; j < size; j++) {
						p = (Point2D) pv.get(j);
						npt[2*j] = p.getX();
						npt[2*j + 1] = p.getY();								
					}					
				}
				else { //reverse
					int j = 0;
					for (int k = size - 1; k >= 0; k--) {
						p = (Point2D) pv.get(k);
						npt[2*j] = p.getX();
						npt[2*j + 1] = p.getY();						
						j++;
					}					
				}	
        
        if (np == null) {
        	np = new double[size*2];
        	System.arraycopy(npt, 0, np, 0, npt.length);
        }
        else { 
      		// As with SDO paths, the first point of each later link is taken to repeat the
      		// previous link's last point and is dropped.
      		double ttnp[] = new double[np.length];
      		System.arraycopy(np, 0, ttnp, 0, np.length);
      		np = null;
      		np = new double[ttnp.length + npt.length - 2];
      		System.arraycopy(ttnp, 0, np, 0, ttnp.length);
      		for (int i = 2; i < npt.length; i++) {
      			np[ttnp.length + i - 2] = npt[i];
      		}
      	}     
         
			}
      if (np != null) {
      	double holder;
      	double holder1;
      	if (label != null) { //reverse path coordinates in reverse drawing case
      		// Same reversal as for SDO paths, applied only when the path has a label.
      		if (np[0] > np[np.length - 2]) {
      			for (int k = 0; k < (np.length - 2)/2; k += 2) {
      				holder = np[k];
      				holder1 = np[k + 1];
      				np[k] = np[np.length - 2 - k];
      				np[k + 1] = np[np.length - 1 - k];
      				np[np.length - 2 - k] = holder;
      				np[np.length - 1 - k] = holder1;
      			}
      		}
      	}
  			jg = JSDOGeometry.recast(JSDOGeometry.createLinearLineString(np, 2, def.getSrid())); 
    		
				sf = getNewStyledFeatureInstance();
				sf.setGeometry(jg);
				sf.setFeatureStyleName(pathStyle);
		    sf.setDataSource(def.getDataSourceName());
        if (label != null) {
        	sf.setLabel(label);
          sf.setLabelStyleName(labelStyle);
        }
        
        styledFeatures.add(sf);
        count++;
		    if (count % YIELD_COUNT == 0) {
		      //save the current state
		      Thread.currentThread().yield();
		    }        
			}
		}
		catch(Exception e) {
	    log.warning(e.getMessage());
	    throw new DataException(e);
		}
		finally {	
	    try {
	      if (rs != null) rs.close();
	    }
	    catch(Exception e1) {
	      log.warning(e1.getMessage());
	    }
	    try {
	      if (ps != null) ps.close();
	    }
	    catch(Exception e1) {
	      log.warning(e1.getMessage());
	    }
		}
    return count;
  }    
  
  
  /**
   * Builds an SDO_FILTER window clause. Example: column geom, SRID 8307, window 0,0,10,5 with no
   * minimum size gives MDSYS.SDO_FILTER(geom, MDSYS.SDO_GEOMETRY(2003, 8307, NULL,
   * MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(0.0,0.0,10.0,5.0)),
   * 'querytype=WINDOW') = 'TRUE'.
   */
  final String getFilter(String geomCol, int srid, double xl, double yl, double xh, double yh, 
  		boolean is9i, boolean isgeodetic) {
    StringBuffer buf = new StringBuffer(256);
  	
  	String queryhint = "'querytype=WINDOW'";
  	// A min_resolution hint is added only when a minimum feature size is set and the version text
  	// contains one of the listed releases after its first character or is 11g or later.
  	if (getTheme().getDecorator().getMinimumFeatureSizePx() > 0) {
  		//this feature is supported after 10.2, 10.1.0.3, and 10.1.0.4 and 11g: 
  		if (dbVersion != null && (dbVersion.indexOf(" 10.2") > 0 || dbVersion.indexOf(" 10.1.0.3") > 0 || 
  				dbVersion.indexOf(" 10.1.0.4") > 0 || Util.is11gOrAfter(dbVersion))) {
  			// Resolution is map units per pixel times the minimum size: a 1000 by 500 window on a
  			// 500 by 250 pixel device with size 3 gives min(2, 2) * 3 = 6.
  			double resolution = 
  				Math.min(((xh - xl)/viewResX), 
            ((yh - yl)/viewResY))*getTheme().getDecorator().getMinimumFeatureSizePx();
  			//approximately convert resolution in degrees to meters
  			if (isgeodetic) {
  				//assume Earth's radius is 6378137.0 in meters
  	      resolution = resolution*Math.PI*6378137.0/180.0;
  			}
  			// Geodetic resolutions in degrees are scaled by pi * 6378137 / 180, about 111319.5
  			// metres per degree, so 6 becomes about 667917.
  			queryhint = "'min_resolution=" + resolution + " querytype=WINDOW'";
  		}
  	}

   	// For 9i geodetic data the window is written with SRID 0 and converted with
   	// SDO_CS.VIEWPORT_TRANSFORM to the theme SRID.
   	if (is9i && isgeodetic) { //filter through a viewport transform of the window 
      buf.append("MDSYS.SDO_FILTER(" + geomCol + ", ");
      buf.append(
          "MDSYS.SDO_CS.VIEWPORT_TRANSFORM(");           
      buf.append("MDSYS.SDO_GEOMETRY( 2003, " + 0 + ", NULL, " +
          "MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY("
          + xl + "," + yl + ","
          + xh + "," + yh + "))" + ", " + srid + " ), " + queryhint + ") = 'TRUE'");               
      return buf.toString();
		}    
		buf.append("MDSYS.SDO_FILTER(" + geomCol + ", ");
		buf.append("MDSYS.SDO_GEOMETRY(2003, ");
		// SRID 0 is written as NULL in the window geometry.
		if (srid == 0) {
			buf.append("NULL" );
		}
		else {
			buf.append(srid );
		}
		buf.append(", NULL, " +
				"MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY("
				+ xl + "," + yl + ","
				+ xh + "," + yh + ")), " + queryhint + ") = 'TRUE'");   
    return buf.toString();
  }              
 
	/**
	 * Adds direction markers along one feature's line to directionMarkers, styled by the
	 * bidirected flag. Nothing is added for a null argument, a null geometry or fewer than two
	 * points.
	 */
	private void createDirectionMarkerFeature(StyledFeature sf, VisContext context, 
			ArrayList directionMarkers, int markerSize, String bidirected) {
		
		if (sf == null || context == null || directionMarkers == null) return;
		
		JSDOGeometry tmp_jg = sf.getGeometry();
		if (tmp_jg == null) return;
		
		double[] np = tmp_jg.getOrdinatesArray();

		if (np == null) return;
		if(np.length < 4) return;
		boolean toDraw = false;    					        							
		double visualLinkLength = 0;
		double minimalLinkLength = 0; 

		double scale = context.getCurrentScale();

		if(scale != Double.POSITIVE_INFINITY &&
				scale != Double.NEGATIVE_INFINITY) {
			// The length threshold is the marker size divided by 96 times the current scale: size
			// 8 at scale 12000 gives 1000.
			minimalLinkLength = markerSize/96.0 * scale;
			double x0 = np[0];
			double y0 = np[1];
			double x1 = np[2];
			double y1 = np[3];
			// The first segment alone qualifies when 0.6 of its length reaches the threshold; with
			// threshold 1000 that needs a segment of about 1666.7. Otherwise the whole line length
			// is summed and tested the same way.
			if((0.6 * Math.sqrt((x1-x0) * (x1-x0) + (y1-y0) * (y1-y0)) >=
				minimalLinkLength)) {
				toDraw = true;
			} 
			else { 
				x0 = np[0];
				y0 = np[1];
				for (int j = 2; j < np.length; j+=2) {
					double x = np[j];
					double y = np[j + 1];
					double len = Math.sqrt((x-x0) * (x-x0) + (y-y0) * (y-y0));
					visualLinkLength += len;
					x0 = x;
					y0 = y;    							
				}
			}        								   
		}          						
			else {
				// At an infinite scale markers are always drawn.
				toDraw = true;    							
			}         
			if (toDraw == true || (minimalLinkLength <= 0.6 * visualLinkLength)) {
				double position = def.getLinkDirectionPosition();
				// Markers sit at multiples of the configured position while they stay inside
				// (0,1): position 0.3 with multiple markers gives 0.3, 0.6 and about 0.9; a
				// position of 0 or less, or 1 or more, gives none.
				while (position > 0 && position < 1) {
					Point2D p2d = Util.getLinePoint(np, position);
					if (p2d != null) {
						double[] jcoords = new double[2];
						jcoords[0] = p2d.getX();
						jcoords[1] = p2d.getY();
						// The marker is turned to the direction of the segment that contains the
						// position.
						double[] line = Util.getLineSegment(np, position);
						double x0 = line[0];
						double y0 = line[1];
						double x1 = line[2];
						double y1 = line[3];
						double dx = x1 - x0;
						double dy = y1 - y0;
						tmp_jg = JSDOGeometry.recast(JSDOGeometry.createPoint(jcoords, 2, def.getSrid()));
						StyledFeature sfd = getNewStyledFeatureInstance();
						sfd.setGeometry(tmp_jg);
						sfd.setDataSource(def.getDataSourceName());
						// Anything other than Y (any case) uses the one-way direction style.
						if (!bidirected.equalsIgnoreCase("Y")) {
							sfd.setFeatureStyleName(def.getDirectionStyle());	    					
						}
						else {
							sfd.setFeatureStyleName(def.getBiDirectionStyle());	    					    						
						}
						sfd.setMarkerStyleSize(markerSize);
						sfd.setMarkerStyleOrientation(dx, dy, 0);
						directionMarkers.add(sfd);
					}
					// Without multiple markers only the first position is used.
					if (def.hasMultipleDirectionMarkers() == false) break;
					position += def.getLinkDirectionPosition();   						
				}	        						
			}      
  }
  
  /**
   * Returns the link query limited to the window, or null for topology or any other geometry type.
   * When reprojected, the first match of the geometry column name is replaced by a transform
   * aliased back to that name: select geom, link_id from links with SRID 8307 becomes select
   * sdo_cs.transform(geom,8307) geom, link_id from links.
   */
  private String rewriteLinkQuery(boolean reprojected, double xl, double yl, double xr, double yh,
  		boolean isgeodetic) {
    String query = null;
    String column;
    if (def.getLinkQuery() == null) return null;
    String linkQueryCol = null;

    // @geometry is not supported
    if (def.getGeometryType().equals("SDO_GEOMETRY")) {
      linkQueryCol = def.getLinkGeometryColumn();
    }
    else if (def.getGeometryType().equals("LRS_GEOMETRY")) {
      linkQueryCol = def.getLRSGeometryColumn();
    }
    else {
      return null;
    }

    if (reprojected) {
      column = linkQueryCol;
      // replaceFirst takes the column name as a regular expression and changes only its first
      // match, so the select-list column must be the first place that text appears.
      query = def.getLinkQuery().replaceFirst(
          column,
          "sdo_cs.transform(" + column + "," + visSRID + ") " + column);
    } else {
    	query = def.getLinkQuery();
    }

    // For a full extent the query runs without a spatial filter.
    if(isFullExtent(def.getASIS(), xl, yl, xr, yh)) {
      return query;
    }

    String spatialCond;
    
    // The filter is appended after WHERE, so the stored link query must not already have a WHERE
    // clause.
    spatialCond = getFilter(linkQueryCol, def.getSrid(), xl, yl, xr, yh, def.is9i(), isgeodetic);
    query = query + " WHERE " + spatialCond;

    return query;
  }

  /**
   * Same rewriting as rewriteLinkQuery, applied to the node query and its node or LRS geometry
   * column.
   */
  private String rewriteNodeQuery(boolean reprojected, double xl, double yl, double xr, double yh,
  		boolean isgeodetic) {
    String query = null;
    String spatialCond = null;
    String column;
    if (def.getNodeQuery() == null) return null;
    String nodeQueryCol = null;

    // @geometry is not supported
    if (def.getGeometryType().equals("SDO_GEOMETRY")) {
      nodeQueryCol = def.getNodeGeometryColumn();
    }
    else if (def.getGeometryType().equals("LRS_GEOMETRY")) {
      nodeQueryCol = def.getLRSGeometryColumn();
    }
    else {
      return null;
    }

    if (reprojected) {
      column = nodeQueryCol;
      query = def.getNodeQuery().replaceFirst(
          column,
          "sdo_cs.transform(" + column + "," + visSRID + ") " + column);
    } else {
    	query = def.getNodeQuery();
    }

    if(isFullExtent(def.getASIS(), xl, yl, xr, yh)) {
      return query; 
    }
    
    // The node query must likewise end without a WHERE clause.
    spatialCond = getFilter(nodeQueryCol, def.getSrid(), xl, yl, xr, yh, def.is9i(), isgeodetic);
    query = query + " WHERE " + spatialCond;

    return query;
  }   

  /**
   * Path queries get the reprojection rewrite only; no spatial filter is added, so each stored
   * path is read in full. Topology networks use the path geometry column.
   */
  private String rewritePathQuery(int index, boolean reprojected, double xl, double yl, double xr, double yh,
  		boolean isgeodetic) {
    String query = null;
    String column;
    String[] pathQueries = def.getPathQueries();
    if (pathQueries != null) {
      if (pathQueries[index] == null) return null;
    }
    String pathQueryCol = null;

    // @geometry is not supported
    if (def.getGeometryType().equals("SDO_GEOMETRY")) {
      pathQueryCol = def.getLinkGeometryColumn();
    }
    else if (def.getGeometryType().equals("LRS_GEOMETRY")) {
      pathQueryCol = def.getLRSGeometryColumn();
    }
	  else if (def.getGeometryType().equals("TOPO_GEOMETRY")) {
		pathQueryCol = def.getPathGeometryColumn();
	  }    
    else {
      return null;
    }

    if (reprojected) {
    	// Labelled SDO path queries name the geometry qualified by the link table, so that
    	// qualified text is what gets replaced.
    	if (def.getGeometryType().equals("SDO_GEOMETRY") &&
    			def.getPathLabelColumn() != null && def.getPathLabelStyle() != null) {
	      column = def.getLinkTableName() + "." + pathQueryCol;
	      query = pathQueries[index].replaceFirst(
	          column,
	          "sdo_cs.transform(" + pathQueryCol + "," + visSRID + ") " + pathQueryCol);    		    		
    	}
    	else {
	      column = pathQueryCol;
	      query = pathQueries[index].replaceFirst(
	          column,
	          "sdo_cs.transform(" + pathQueryCol + "," + visSRID + ") " + pathQueryCol);        		
    	}
    } else {
    	query = pathQueries[index];
    }
    return query;
  }    
   
  /**
   * Builds a query for the geometries of the given links by id: ids {4,9} on table LINKS with
   * column GEOM give select GEOM from LINKS where link_id in (4,9). Returns null for a null id
   * array.
   */
  private String rewriteSpatialQuery(boolean reprojected, int linkIDs[]) {

		if (linkIDs == null) return null;

		String query = null;		
		String column = null;

		// The network owner prefixes the table only when it differs (ignoring case) from the
		// connection user.
		String ownerName = "";
		if (def.getConnectionUser() != null && def.getNetworkOwner() != null) {
			if (!def.getConnectionUser().equalsIgnoreCase(
							def.getNetworkOwner())) {
				ownerName = def.getNetworkOwner() + ".";
			}
		}

		String geometryCol = null;
		geometryCol = def.getLinkGeometryColumn();
		
		String linkTable = def.getLinkTableName();

		query = "select " + geometryCol + " from " + ownerName + linkTable +
				" where link_id in (";

		for (int i = 0; i < linkIDs.length; i++) {
			if (i == 0) {
				query += linkIDs[i];
			}
			else {
				query += "," + linkIDs[i];
			}
		}
		query += ")";

		// The transform replaces the first match of the column name, which is the select-list
		// column.
		if (reprojected) {	
			column = geometryCol;
			query = query.replaceFirst(column,
		        "sdo_cs.transform(" + column + "," + visSRID + ") " + column);			
		}
			
		return query;
	}
  
	/**
	 * Builds the LRS link query that joins the LRS geometry table with the link table on geom_id.
	 * Predefined themes put the LRS rowid first as the cache key. The label column and the
	 * bidirected column are appended when used, and rows are ordered by geom_id so rows sharing a
	 * geometry arrive together for reuse.
	 */
	private String getLRSDirectionQuery(boolean reprojected, double xl, double yl, 
			double xh, double yh, boolean isgeodetic) {

		String query = null;		
		String column = null;

		String lrsQueryCol = null;

		if (def.getGeometryType().equals("LRS_GEOMETRY")) {
			lrsQueryCol = def.getLRSGeometryColumn();
		}		
		else {
			return null;
		}
		String ownerName = "";
		if (def.getConnectionUser() != null && def.getNetworkOwner() != null) {
			if (!def.getConnectionUser().equalsIgnoreCase(
							def.getNetworkOwner())) {
				ownerName = def.getNetworkOwner() + ".";
			}
		}
		// The layout built here must match the column positions processLRSLinkQuery reads:
		// geometry, a direction value, geom_id, start and end measures, then label and bidirected,
		// all one column later when a rowid leads.
		if (def.getLinkLabelStyle() != null && def.getLinkLabelColumn() != null ||
				def.getDirectionStyle() != null ||
				def.getBiDirectionStyle() != null) {

			String bidirectcol = "";
			if (def.hasBidirectionAttribute()) {
				bidirectcol = ", bidirected";
			}
			String lrsTableName = def.getLRSTableName();
			String lrsGeomCol = def.getLRSGeometryColumn();
			String lrsLinkTable = def.getLinkTableName();

			if (!def.isPredefined()) {
				if (def.getLinkLabelStyle() != null &&
						def.getLinkLabelColumn() != null) {

					query = "select " + lrsGeomCol + ", link_id, " +
						ownerName + lrsTableName	+ ".geom_id, start_measure, end_measure, " +
						ownerName + lrsLinkTable + "." +
						def.getLinkLabelColumn() + bidirectcol + 
						" from " +
						ownerName + lrsTableName + " inner join "
						+ ownerName + lrsLinkTable
						+ " on "
						+ ownerName + lrsTableName + ".geom_id = "
						+ ownerName + lrsLinkTable + ".geom_id";
				}
				else {

					query = "select " + lrsGeomCol + ", link_id, " +
						ownerName + lrsTableName	+ ".geom_id, start_measure, end_measure "
						+ bidirectcol +  
						" from " +
						ownerName + lrsTableName + " inner join "
						+ ownerName + lrsLinkTable
						+ " on "
						+ ownerName + lrsTableName + ".geom_id = "
						+ ownerName + lrsLinkTable + ".geom_id";
				}
			}
			else {
				if (def.getLinkLabelStyle() != null &&
						def.getLinkLabelColumn() != null) {
					// need to add ROWID for cacheKey 
					query = "select " + 
					ownerName + lrsTableName + ".rowid, " +
					lrsGeomCol + ", link_id, " +
					ownerName + lrsTableName + ".geom_id, start_measure, end_measure, " +
					ownerName + lrsLinkTable + "." +
					def.getLinkLabelColumn() + bidirectcol + 
					" from " +
					ownerName + lrsTableName + " inner join "
					+ ownerName + lrsLinkTable
					+ " on "
					+ ownerName + lrsTableName	+ ".geom_id = "
					+ ownerName + lrsLinkTable + ".geom_id";						
				}
				else {
					// need to add ROWID for cacheKey 
					query = "select " + 
					ownerName + lrsTableName + ".rowid, " +
					lrsGeomCol + ", link_id, " +
					ownerName + lrsTableName + ".geom_id, start_measure, end_measure "
					+ bidirectcol + 
					" from " +
					ownerName + lrsTableName + " inner join "
					+ ownerName + lrsLinkTable
					+ " on "
					+ ownerName + lrsTableName	+ ".geom_id = "
					+ ownerName + lrsLinkTable + ".geom_id";					
				}
			}
		}
		else {
			// Without labels or markers the plain link query is used, which processGeomLinkQuery
			// reads instead.
			return rewriteLinkQuery(reprojected, xl, yl, xh, yh, isgeodetic);
		}

		if (reprojected) {	
			column = lrsQueryCol;
			query = query.replaceFirst(column,
		        "sdo_cs.transform(" + column + "," + visSRID + ") " + column);			
		}
		
		// Ordering is added last, after the optional WHERE filter, so the clauses come out in
		// valid SQL order.
		if (isFullExtent(def.getASIS(), xl, yl, xh, yh)) {
			query += " order by "
				+ ownerName + def.getLRSTableName() + ".geom_id"; 
		}
		else {			
			query += " WHERE "	+ getFilter(lrsQueryCol, def.getSrid(), xl, yl, xh, yh, def.is9i(), isgeodetic);
			query += " order by "
				+ ownerName + def.getLRSTableName() + ".geom_id"; 		
		}
		
		return query;
	}
	/**
	 * Builds the LRS join query for a list of link ids, ordered by geom_id so the within-cost
	 * reader can reuse geometries; returns null for non-LRS networks or a null id array.
	 */
	private String getLRSLinkQuery(boolean reprojected, int[] linkIds) {

		String query = null;		
		String column = null;

		String lrsQueryCol = null;

		if (def.getGeometryType().equals("LRS_GEOMETRY")) {
			lrsQueryCol = def.getLRSGeometryColumn();
		}
		else {
			return null; 
		}
		if (linkIds == null) return null;
		String ownerName = "";
		if (def.getConnectionUser() != null && def.getNetworkOwner() != null) {
			if (!def.getConnectionUser().equalsIgnoreCase(
					def.getNetworkOwner())) {
				ownerName = def.getNetworkOwner() + ".";
			}
		}

		String lrsTableName = def.getLRSTableName();
		String lrsGeomCol = def.getLRSGeometryColumn();
		String lrsLinkTable = def.getLinkTableName();

		query = "select " + lrsGeomCol + ", link_id, " +
		ownerName + lrsTableName	+ ".geom_id, start_measure, end_measure" +
		" from " +
		ownerName + lrsTableName + " inner join "
		+ ownerName + lrsLinkTable
		+ " on "
		+ ownerName + lrsTableName + ".geom_id = "
		+ ownerName + lrsLinkTable + ".geom_id";

		if (reprojected) {	
			column = lrsQueryCol;
			query = query.replaceFirst(column,
					"sdo_cs.transform(" + column + "," + visSRID + ") " + column);			
		}

		// The IN list follows the join, so the transform rewrite above only touches the select
		// list.
		query += " where link_id in (";
		for (int i = 0; i < linkIds.length; i++) {
			if (i == 0) {
				query += linkIds[i];
			}
			else {
				query += "," + linkIds[i];
			}
		}
		query += ")";

		query += " order by "
			+ ownerName + def.getLRSTableName() + ".geom_id"; 

		return query;
	}  
  
	/**
	 * Loads the network (the whole one for a null MBR, else the part inside it) and runs Dijkstra
	 * or A* between the configured start and end nodes. Returns the path's ordinates, or null when
	 * the nodes are equal, loading or the search fails, or no path is found.
	 */
	private double[] runShortestPathAnalysis(Connection conn, MBR mbr) {
		Path iPath = null;
		Network iNetwork = null;
		double[] resultArray = null;
		int[] linkIds = null;
		int startNode = def.getShortestPathStartNode();
		int endNode = def.getShortestPathEndNode();
		if (startNode == endNode) {
			log.severe("Start Node (" + startNode + ") and End Node ("
					+
					endNode + ") must be different.");
			return null;
		}
		try {
			long start = 0, end = 0;
			log.finest("SP: Calling NetworkManager.readNetwork to load network data.");
			start = System.currentTimeMillis();			
			// Loading happens on every call; no network object is kept between requests.
			iNetwork = NetworkManager.readNetwork(conn, def.getNetworkName(), mbr, false);
			end = System.currentTimeMillis();
			log.finest("Time spent loading network (mbr:"+(mbr!=null?mbr.toString():"null") +"): "
					+ (end - start) + " ms");
			log.finest("network: #nodes=" + iNetwork.getNoOfNodes() 
				        + ", #links=" + iNetwork.getNoOfLinks());
			log.finest("End of NetworkManager.readNetwork call.");
		}
		catch(Exception e) {
			log.severe(e.getMessage());
			return null;
		}		

		try {
			log.finest("Calling NetworkManager Shortest Path Algorithm");
			// Any algorithm name other than DIJKSTRA reaches A*, which prepareData only allows for
			// ASEARCH.
			if (def.getShortestPathAlgorithm().equalsIgnoreCase("DIJKSTRA")) {
				iPath = NetworkManager.shortestPathDijkstra(iNetwork, startNode, endNode);
			}
			else {
				iPath = NetworkManager.shortestPathAStar(iNetwork, startNode, endNode);
			}						
		}
		catch(Exception e) {
			log.severe(e.getMessage());
			return null;
		}
		log.finest("End of Shortest Path Algorithm.");
		if (iPath != null) {
			Link[] linkArray;
			// get paths
			linkArray = iPath.getLinkArray();
	
			// get path Ids
			linkIds = new int[linkArray.length];
			for (int i = 0; i < linkArray.length; i++) {
				linkIds[i] = linkArray[i].getID();
	
			}
			// Path geometry is computed with tolerance 0.0 before its ordinates are read.
			iPath.computeGeometry(0.0);
			JGeometry jg = iPath.getGeometry();
			resultArray = jg.getOrdinatesArray();
		}
		else {
			log.warning("Result of Shortest Path algorithm is null.");
		}
		// The path's link ids are stored on the definition, or null when there is no path, so the
		// result of the last run stays available there.
		def.setShortestPathIds(linkIds);
		return resultArray;
	}

	/**
	 * Loads the network like runShortestPathAnalysis and returns the distinct ids of every link on
	 * every path reachable from the start node within the configured cost, or null when loading or
	 * the analysis fails.
	 */
	private int[] runWithinCostAnalysis(Connection conn, MBR mbr) {
		Network iNetwork = null;
		Path[] iPaths;
		int[] linkIds = null;
		try {
			log.finest("WC: Calling NetworkManager.readNetwork to load network data.");
			long start = System.currentTimeMillis();
			iNetwork = NetworkManager.readNetwork(conn, def.getNetworkName(), mbr, false);
			long end = System.currentTimeMillis();
			log.finest("Time spent loading network (mbr:"+(mbr!=null?mbr.toString():"null") +"): "
					+ (end - start) + " ms");
			log.finest("network: #nodes=" + iNetwork.getNoOfNodes() 
				        + ", #links=" + iNetwork.getNoOfLinks());

		}
		catch(Exception e) {
			log.severe(e.getMessage());
			return null;
		}

		int startNode = def.getShortestPathStartNode();
		double cost = def.getShortestPathCost();

		try {
			log.finest("Calling NetworkManager.withinCost method.");
			iPaths = NetworkManager.withinCost(iNetwork, startNode, cost);
		}
		catch(Exception e) {
			log.severe(e.getMessage());
			return null;
		}
		log.finest("End of NetworkManager.withinCost call.");
		// get paths
		if (iPaths != null) {
			// The table removes duplicates: paths [1,2] and [1,3] yield ids 1, 2 and 3, in the
			// table's own iteration order.
			Hashtable idhash = new Hashtable();
			Link[] linkArray = null;
			for (int i = 0; i < iPaths.length; i++) {
				linkArray = iPaths[i].getLinkArray();
				for (int j = 0; j < linkArray.length; j++) {
					if(!idhash.containsKey(String.valueOf(linkArray[j].getID()))) {
						String id = String.valueOf(linkArray[j].getID());
						idhash.put(id, id);
					} 
				}
			}
			Object[] lids = idhash.values().toArray();
			linkIds = new int[lids.length];
			for (int i = 0; i < lids.length; i++) {
				linkIds[i] = Integer.parseInt(lids[i].toString());
			}
		}
		// The reachable link ids are also stored on the definition, as for the shortest path.
		def.setShortestPathIds(linkIds);
		return linkIds;
	}    
  
  /**
   * Builds the query for one node's geometry: node 17 on table NODES with column GEOM gives select
   * GEOM from NODES where node_id = 17, wrapped in a transform when reprojected.
   */
  private String getStyleNodeQuery(boolean reprojected, int nid) {
    String query = null;		
		String column = null;

    String ownerName = "";
    if (def.getConnectionUser() != null && def.getNetworkOwner() != null) {
      if (!def.getConnectionUser().equalsIgnoreCase(
          def.getNetworkOwner())) {
        ownerName = def.getNetworkOwner() + ".";
      }
    }

    String geometryCol = def.getNodeGeometryColumn();
    String nodeTab = def.getNodeTableName();

    query = "select " + geometryCol + " from " + ownerName + nodeTab +
    		" where node_id = " + nid;

    if (reprojected) {	
    	column = geometryCol;
    	query = query.replaceFirst(column,
    			"sdo_cs.transform(" + column + "," + visSRID + ") " + column);			
    }

    return query;
  } 
  
	/**
	 * Finds a node's point on its LRS geometry. The first joined row is used; the point is the
	 * vertex whose measure equals the node's, or is interpolated at the first vertex with a larger
	 * measure. Returns null for non-LRS networks, no row, a null geometry, a geometry dropped by
	 * the checks, or no vertex at or beyond the measure.
	 */
	private JSDOGeometry getLRSNodeGeometry(Connection conn, boolean reprojected, int nid, Proj proj, VisContext context) 
	throws DataException {
		String query = null;		
		String column = null;
		if (!def.getGeometryType().equals("LRS_GEOMETRY")) {
			return null;
		}
		String ownerName = "";
		if (def.getConnectionUser() != null && def.getNetworkOwner() != null) {
			if (!def.getConnectionUser().equalsIgnoreCase(
							def.getNetworkOwner())) {
				ownerName = def.getNetworkOwner() + ".";
			}
		}
		String lrsGeomCol = def.getLRSGeometryColumn();
		String lrsTableName = def.getLRSTableName();
		String nodeTab = def.getNodeTableName();
		query = "select "
				+ lrsGeomCol + ", measure from "
				+ ownerName + lrsTableName
				+ " inner join "
				+ ownerName + nodeTab
				+ " on "
				+ ownerName + lrsTableName + ".geom_id = "
				+ ownerName + nodeTab + ".geom_id"
				+ " where node_id = " + nid;
		if (reprojected) {	
			column = lrsGeomCol;
			query = query.replaceFirst(column,
		        "sdo_cs.transform(" + column + "," + visSRID + ") " + column);			
		}
	  PreparedStatement ps = null;
	  ResultSet rs = null;
		try {
			ps = conn.prepareStatement(query); 
			ps.setFetchSize(getTheme().getFetchSize());
			log.finer("[ " + def.getName()+ " ] Fetch size: " + ps.getFetchSize());	
			rs = ps.executeQuery();
					
			// Only the first row is read, so a node is assumed to sit on one LRS geometry.
			if (rs.next()) {
				JSDOGeometry jg = null;
				if((jg = JDBCUtil.loadGeometry(rs, 1, getTheme().getDecorator().isFastUnpickle())) == null) 
					return null;
				double measure = rs.getDouble(2);	

				// The opposite-point test runs on the raw geometry here, before rotation and
				// shift.
				boolean toDraw = true;
				if (proj != null) {
					Proj.P2 oppo = proj.getOpposite();
					if (jg.pointInPolygon(oppo.x, oppo.y) == true) {
						toDraw = false;
					}		
				}
				if (toDraw) {
					if (applyRotation) {
						JGeometry jgtmp = 
							Util.rotateGeometry(jg, (swxl+swxh)/2, (swyl+swyh)/2, context.getRotation());
						if (jgtmp == null) {
							toDraw = false;
						}
						else {
							jg = JSDOGeometry.recast(jgtmp);
							if (jg == null) {
								toDraw = false;
							}
						}
					}
							
					jg = context.getSrs().shift(jg, context.getQueryWindow());
					if (jg == null) {
						toDraw = false;
					}
					
					if (proj != null) {
						jg = SRS.proj(jg, proj, 0);
						if (jg == null) {
							toDraw = false;							
						}
					}
				}
				if (toDraw == true) {
					double coords[] = jg.getOrdinatesArray();
					double endMeasure = coords[coords.length - 1];
					for (int j = 0; j < coords.length/3; j++) {
						if (coords[3*j + 2] == measure) {
							double[] jcoords = new double[2];
							jcoords[0] = coords[3*j];
							jcoords[1] = coords[3*j + 1];
							return JSDOGeometry.recast(JSDOGeometry.createPoint(jcoords, 2, def.getSrid()));
						}
						else if (coords[3*j + 2] > measure) {
							// The fraction is the node measure over the last measure: measure 5 on
							// measures 0..20 passes 0.25 to Util.getLinePoint.
							double ratio = (measure)/(endMeasure);
							double[] scoords = new double[coords.length/3*2];
							for (int k = 0; k < coords.length/3; k++) {
								scoords[2*k] = coords[3*k];
								scoords[2*k + 1] = coords[3*k + 1];
							}
							Point2D p2d = Util.getLinePoint(scoords, ratio);
							double[] jcoords = new double[2];
							jcoords[0] = p2d.getX();
							jcoords[1] = p2d.getY();
							return JSDOGeometry.recast(JSDOGeometry.createPoint(jcoords, 2, def.getSrid()));

						}
					}
				}				
			}		
			return null;
		}
		catch(Exception e) {
			log.warning(e.getMessage());
			throw new DataException(e);	
		}
		finally {
			try {
				if (rs != null) rs.close();
			}
			catch(Exception e1) {
	      log.warning(e1.getMessage());
			}
			try {
				if (ps != null) ps.close();
			}
			catch(Exception e1) {
	      log.warning(e1.getMessage());
			}
		}		
	}  
	
  /**
   * Cuts the points between two measures out of an LRS geometry read as x,y,measure triples.
   * Triples (0,0,0),(10,0,10),(20,0,20) with measures 0 and 15 give (0,0), (10,0) and the point at
   * 15/20 = 0.75 along the line. Returns null unless both measures are reached.
   */
  private Vector getLRSLink(JSDOGeometry jg, double st_measure, double ed_measure) {
  	Vector v = new Vector(10);
  	Point2D p2;
  	double[] coords = jg.getOrdinatesArray();
  	double endMeasure = coords[coords.length - 1];
  	double startMeasure = coords[2];
  	int f = -1;
  	int t = -1;
  	// The x,y pairs without measures, used for interpolation along the line.
  	double[] scoords = new double[coords.length/3*2];
			for (int k = 0; k < coords.length/3; k++) {
				scoords[2*k] = coords[3*k];
				scoords[2*k + 1] = coords[3*k + 1];
			}
		  	
  	for (int i = 0; i < coords.length/3; i++) {
  		// The start is set at the first vertex whose measure equals the start measure, or
  		// interpolated at the first vertex whose measure exceeds it.
  		if (f == -1) {
  			if (coords[3*i + 2] == st_measure) {
  				f = i;
					p2 = new Point2D.Double();
					p2.setLocation(coords[3*i], coords[3*i + 1]);
					v.add(p2);
  			}
  			else if (coords[3*i + 2] > st_measure) {
  				// Interpolation uses the measure divided by the last measure as the fraction of
  				// the line.
  				double ratio = (st_measure)/(endMeasure);
  				p2 = Util.getLinePoint(scoords, ratio);
					v.add(p2);
					f = i;
  			}
  			
  		}
			// The end is found the same way; vertices between start and end are added as they
			// pass, except one whose measure equals the start measure, which was already added.
			if (t == -1) {
				if (coords[3*i + 2] == ed_measure) {
					t = i;
					p2 = new Point2D.Double();
					p2.setLocation(coords[3*i], coords[3*i + 1]);
					v.add(p2);
				}
				else if (coords[3*i + 2] > ed_measure) {
					double ratio = (ed_measure)/(endMeasure);
					p2 = Util.getLinePoint(scoords, ratio);
					v.add(p2);
					t = i;
				}
  			else if (coords[3*i + 2] != st_measure && f != -1) {
					p2 = new Point2D.Double();
					p2.setLocation(coords[3*i], coords[3*i + 1]);
					v.add(p2);
  			}			
			}
  		// The walk stops once both ends are found.
  		if (f > -1 && t > -1) break;
  	}
  	if (f == -1 || t == -1) {
  		v = null;
  	}
  	return v;
  }
  
  /**
   * ArrayList form of setStyledFeatures, used by prepareData with the collected list.
   */
  public void setStyledFeatures(ArrayList ppS) {
    features = new LocalThemeDataProducer(getTheme());
    features.setStyledFeatures(ppS);
  }

  /**
   * The accessors below return null (or 0 for size) until features exist, and otherwise delegate
   * to the feature holder.
   */
  public StyledFeature[] getStyledFeatures() {
		if (features != null) {
			return features.getStyledFeatures();
		}
		else {
			return null;
		}
  }
	
	public StyledFeature[] getSelectedFeatures(Rectangle2D extent) {
		if (features == null) return null;
		else return features.getSelectedFeatures(extent);
	}

  public StyledFeature getStyledFeature(int i) {
		if (features == null) return null;
    else return features.getStyledFeature(i);
  }

  public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D extent, String name) {
		if (features == null) return null;
    else return features.getSelectedFeaturesAsTheme(extent, name);
  }

  public double[] getDataMBR() {
		if (features == null) return null;
    else return features.getDataMBR();
  }

  /**
   * Post-processing is passed to the feature holder only when features exist.
   */
  public void postPreparation(VisContext context) {
    if (features != null) {
    	features.postPreparation(context);
    }
  }  

  public int size() {
	  if (features != null) {
    	return features.size();
	  }
	  else {
		  return 0;
	  }
  }

  /**
   * Subclass hook run after the node rows are read, to add new nodes to the list; it does nothing
   * here.
   */
  protected void loadNewNodes(ArrayList styledFeatures) {
  }

  /**
   * Subclass hook run after the SDO link rows are read, to add new links to the list; it does
   * nothing here.
   */
  protected void loadNewLinks(ArrayList styledFeatures) {
	}  

  /**
   * Subclass hooks, called after the new nodes and links with the search window (swxl..swyh,
   * in the coordinates the features come back in). They do nothing here.
   */
  protected void loadEditNodes(Rectangle2D extent, ArrayList styledFeatures) {
  }

  /**
   * Link counterpart of loadEditNodes, called at the end of processGeomLinkQuery with the search
   * window; it does nothing here.
   */
  protected void loadEditLinks(Rectangle2D extent, ArrayList styledFeatures) {
  }
  
  /**
   * Reads SDO link rows (and plain LRS link rows) into one feature per link with the link style,
   * and adds direction markers for SDO links. Column layout: non-predefined rows have geometry,
   * then label and bidirected when used; predefined rows start with the cache key and load the
   * geometry from column 2. On failure this method closes the connection itself before rethrowing.
   */
  private int processGeomLinkQuery(Connection conn, String query, ArrayList styledFeatures, 
  		ArrayList directionMarkers, int count, Proj proj, VisContext context, boolean reprojected) 
      throws DataException {

    PreparedStatement ps = null;
    ResultSet rs = null;
    JSDOGeometry jg;
    StyledFeature sf = null;    
		String bidirect;

		try {
			int markerSize = getMarkerSize(def.getDirectionStyleSize(), context);
	    
	    // Reprojected predefined links use the cache group created for the master SRID.
	    String cacheName = null;
	    if (def.isPredefined()) {
	    	cacheName = def.getLinkCacheGroup();
    		if (reprojected) {
    			cacheName = def.getLinkCacheGroup(context.getMasterSRID());
    		}
			}
    	
      ps = conn.prepareStatement(query);
      ps.setFetchSize(getTheme().getFetchSize());
			log.finer("[ " + def.getName()+ " ] Fetch size: " + ps.getFetchSize());	
      rs = ps.executeQuery();
            		
      while(rs.next()) {
				bidirect = "";
        jg = null;
				if (!def.isPredefined()) {
					jg = JDBCUtil.loadGeometry(rs, 1, getTheme().getDecorator().isFastUnpickle());
					if (def.hasBidirectionAttribute()) {
						if (def.getLinkLabelStyle() != null &&
								def.getLinkLabelColumn() != null) {
							bidirect = rs.getString(3);
						}
						else {
							bidirect = rs.getString(2);
						}
	  			}			
				}
				else {
					// The cache key gets the master SRID appended when reprojected, matching the
					// separate cache group.
					String keyName = rs.getString(1);
					if (reprojected) {
						keyName += context.getMasterSRID();
					}					
					jg = loadGeom(CacheMgr2.getGroup(def.getCacheSubRegion(), cacheName), rs, keyName, false);
	  			// Bidirected moves one column to the right when a label column comes before it.
	  			if (def.hasBidirectionAttribute()) {
						if (def.getLinkLabelStyle() != null &&
								def.getLinkLabelColumn() != null) {
							bidirect = rs.getString(4);
						}
						else {
							bidirect = rs.getString(3);
						}
	  			}			
				}

    		if (jg == null) continue;
				if (applyRotation) {
					JGeometry jgtmp = 
						Util.rotateGeometry(jg, (swxl+swxh)/2, (swyl+swyh)/2, context.getRotation());
					if (jgtmp == null) continue;
					jg = JSDOGeometry.recast(jgtmp);
					if (jg == null) continue;										
				}					

				jg = context.getSrs().shift(jg, context.getQueryWindow());
				if (jg == null) continue;																		
 
        String label = null;
        if (def.getLinkLabelStyle() != null && def.getLinkLabelColumn() != null) {
					if (!def.isPredefined()) {
						label = rs.getString(2);
					}
					else {
						label = rs.getString(3);
					}
        }
				sf = getNewStyledFeatureInstance();

				// A link containing the projection's opposite point, or one whose projection
				// returns null, is skipped entirely.
				boolean toDraw = true;
	      if (proj != null) {
	        Proj.P2 oppo = proj.getOpposite();
	        if (jg.pointInPolygon(oppo.x, oppo.y) == true) {
	          toDraw = false;
	      	}		
	      	else {
	      		jg = SRS.proj(jg, proj, 0);
	      		if (jg == null) {
	      			toDraw = false;
	      		}
	      	}
	      }
	      if (toDraw == false) continue;
	      	
				// For a labelled link whose first x exceeds its last x, a reversed copy is built
				// for the feature so the label line runs toward larger x: {5,0,0,0} becomes
				// {0,0,5,0}. The unreversed geometry is still used for direction markers.
				if (label != null) {
					//reverse label if needed
	    		double[] np = jg.getOrdinatesArray();
	    		int length = np.length;
	    		double[] nnp = new double[length];
	    		JSDOGeometry jg1 = jg;
	    		if (np[0] > np[length - 2]) {
	    			for (int i = 0; i < np.length; i+=2) {
	    				nnp[i] = np[np.length - 1 - i - 1];
	    				nnp[i + 1] = np[np.length - 1 - i];
	    			}	    			
	    			jg1 = JSDOGeometry.recast(JSDOGeometry.createLinearLineString(nnp, 2, def.getSrid()));
	    		}
					sf.setLabel(label);
					sf.setLabelStyleName(def.getLinkLabelStyle());
	    		sf.setGeometry(jg1);	    		
				}
				else {
					sf.setGeometry(jg);
				}							
				sf.setFeatureStyleName(def.getLinkStyle());
			    sf.setDataSource(def.getDataSourceName());

				styledFeatures.add(sf);
				count++;
				if (count % YIELD_COUNT == 0) {
					//save the current state
					Thread.currentThread().yield();
				}					
				
	      // Markers are skipped for UNDIRECTED networks and for LRS geometry, which gets its
	      // markers in processLRSLinkQuery; the link feature itself has already been added by
	      // then.
	      if ((def.getDirectionStyle() != null && !bidirect.equalsIgnoreCase("Y")) ||
	      		(def.getBiDirectionStyle() != null && bidirect.equalsIgnoreCase("Y"))) {
	      	if (def.getLinkDirection().equalsIgnoreCase("UNDIRECTED")) continue;
	      	//to draw direction markers
	      	if (def.getGeometryType().equals("LRS_GEOMETRY")) continue;    				
	      	
	      	// The marker rules below are the same as in createDirectionMarkerFeature: a length
	      	// threshold from marker size and scale, then markers at multiples of the configured
	      	// position.
	      	double[] np = jg.getOrdinatesArray();

	      	if(np.length < 4) continue;
	      	boolean toDraw1 = false;    					        							
	      	double visualLinkLength = 0;
	      	double minimalLinkLength = 0; 

	    		double scale = context.getCurrentScale();

					if(scale != Double.POSITIVE_INFINITY &&
							scale != Double.NEGATIVE_INFINITY) {
						minimalLinkLength = markerSize/96.0 * scale;
						double x0 = np[0];
						double y0 = np[1];
						double x1 = np[2];
						double y1 = np[3];
						if((0.6 * Math.sqrt((x1-x0) * (x1-x0) + (y1-y0) * (y1-y0)) >=
							minimalLinkLength)) {
							toDraw1 = true;
						} 
						else { 
							x0 = np[0];
							y0 = np[1];
							for (int j = 2; j < np.length; j+=2) {
								double x = np[j];
								double y = np[j + 1];
								double len = Math.sqrt((x-x0) * (x-x0) + (y-y0) * (y-y0));
								visualLinkLength += len;
								x0 = x;
								y0 = y;    							
							}
						}        								   
					}          						
	      		else {
	      			toDraw1 = true;    							
	      		}         
	      		if (toDraw1 == true || (minimalLinkLength <= 0.6 * visualLinkLength)) {
	      			double position = def.getLinkDirectionPosition();
	      			while (position > 0 && position < 1) {
	      				Point2D p2d = Util.getLinePoint(np, position);
	      				if (p2d != null) {
	      					double[] jcoords = new double[2];
	      					jcoords[0] = p2d.getX();
	      					jcoords[1] = p2d.getY();
	      					double[] line = Util.getLineSegment(np, position);
	      					double x0 = line[0];
	      					double y0 = line[1];
	      					double x1 = line[2];
	      					double y1 = line[3];
	      					double dx = x1 - x0;
	      					double dy = y1 - y0;
	      					jg = JSDOGeometry.recast(JSDOGeometry.createPoint(jcoords, 2, def.getSrid()));
			      			StyledFeature sfd = getNewStyledFeatureInstance();
			      			sfd.setGeometry(jg);
			      			sfd.setDataSource(def.getDataSourceName());
	  							if (!bidirect.equalsIgnoreCase("Y")) {
			      				sfd.setFeatureStyleName(def.getDirectionStyle());	    					
	  							}
	  							else {
			      				sfd.setFeatureStyleName(def.getBiDirectionStyle());	    					    						
	  							}
	      					sfd.setMarkerStyleSize(markerSize);
	      					sfd.setMarkerStyleOrientation(dx, dy, 0);
	
	      					directionMarkers.add(sfd);
	      				}
	      				if (def.hasMultipleDirectionMarkers() == false) break;
	      				position += def.getLinkDirectionPosition();    							
	      			}	        						
	      		}          				
	        }
		    }
      // The link hooks run only when the query reads without error.
      loadNewLinks(styledFeatures);
      loadEditLinks(new Rectangle2D.Double(swxl, swyl, swxh - swxl, swyh - swyl), styledFeatures);
		}
		catch(Exception e) {
	    log.warning(e.getMessage());
	    try {
				if (conn != null) DSUtil.closeDBConnection(conn, def.getDataSourceName());
			}
			catch(Exception e1) {
	      log.warning(e1.getMessage());
			}        					
	    throw new DataException(e);
		}
		finally {	
	    try {
	      if (rs != null) rs.close();
	    }
	    catch(Exception e1) {
	      log.warning(e1.getMessage());
	    }
	    try {
	      if (ps != null) ps.close();
	    }
	    catch(Exception e1) {
	      log.warning(e1.getMessage());
	    }
		}
    return count;
  }
  
	/**
	 * Reads LRS link rows: each row's part between its start and end measures becomes one link
	 * feature, ordered by the row's direction value. Predefined rows have key, geometry,
	 * direction, geom_id, start and end measures, label, bidirected; non-predefined rows drop the
	 * key and start with the geometry. Unlike processGeomLinkQuery it leaves the connection open
	 * on failure.
	 */
	private int processLRSLinkQuery(Connection conn, String query, ArrayList styledFeatures, 
			ArrayList directionMarkers, int count, Proj proj, VisContext context, boolean reprojected) 
	throws DataException {

		PreparedStatement ps = null;
		ResultSet rs = null;
		JSDOGeometry jg;
		StyledFeature sf = null;    
		String bidirect;

		try {


			int markerSize = getMarkerSize(def.getDirectionStyleSize(), context);


			ps = conn.prepareStatement(query);
			ps.setFetchSize(getTheme().getFetchSize());
			log.finer("[ " + def.getName()+ " ] Fetch size: " + ps.getFetchSize());	
			rs = ps.executeQuery();

			// Reprojected predefined rows use the link cache group for the master SRID.
			String cacheName = null;
			if (def.isPredefined()) {
				cacheName = def.getLinkCacheGroup();
				if (reprojected) {
					cacheName = def.getLinkCacheGroup(context.getMasterSRID());
				}
			}      		

			// Rows are ordered by geom_id, so a geometry loaded once is reused for the following
			// rows with the same geom_id.
			int geomid = 0;
			int oldgeomid = 0;		
			JSDOGeometry jg1;
			JSDOGeometry oldGeom = null;

			while(rs.next()) {
				bidirect = "";
				jg = null;
				geomid = 0;
		    int linkdir = 0;
		    String label = null;
		    
		    double smeasure = -9999;
		    double emeasure = -9999;		    

				if (!def.isPredefined()) {
					linkdir = rs.getInt(2);
					geomid = rs.getInt(3);
					smeasure = rs.getDouble(4);
					emeasure = rs.getDouble(5);
	
					if (def.getLinkLabelStyle() != null &&
							def.getLinkLabelColumn() != null) {
						label = rs.getString(6);
					}
					
					if (geomid == oldgeomid) {
						jg = oldGeom;
					}
					else {
						jg = JDBCUtil.loadGeometry(rs, 1, getTheme().getDecorator().isFastUnpickle());
					}
					
					if (def.hasBidirectionAttribute()) {
						if (def.getLinkLabelStyle() != null &&
								def.getLinkLabelColumn() != null) {
							bidirect = rs.getString(7);
						}
						else {
							bidirect = rs.getString(6);
						}
					}			
				}
				else {
					// The key gets the master SRID appended when reprojected, as in the other
					// readers.
					String keyName = rs.getString(1);
					if (reprojected) {
						keyName += context.getMasterSRID();
					}					

					linkdir = rs.getInt(3);
					geomid = rs.getInt(4);	
					smeasure = rs.getDouble(5);
					emeasure = rs.getDouble(6);
					
	  			if (def.getLinkLabelStyle() != null &&
	  					def.getLinkLabelColumn() != null) {
	  				label = rs.getString(7);
	  			}						
					if (geomid == oldgeomid) {
						jg = oldGeom;
					}
					else {
						// The cache is bypassed for caching mode 3 or when a workspace is set;
						// otherwise the cached copy is used and a freshly loaded geometry is
						// stored with its size.
						if (def.getCachingMode() == 3 ||
								getTheme().getDecorator().getWorkspaceName() != null) { //always reload geometry
							jg = JDBCUtil.loadGeometry(rs, 2, false);
						}
						else {
							//check cache first
							CacheGroup cacheA = CacheMgr2.getGroup(def.getCacheSubRegion(), cacheName);
							if (cacheA != null) {								
								jg = (JSDOGeometry) cacheA.get(keyName);
							}
							if (jg == null) {
								jg = JDBCUtil.loadGeometry(rs, 2, false);
								if (cacheA != null && jg != null) {
									cacheA.put(keyName, jg, jg.getSize());
								}
							}
						}
					}

	  			if (def.hasBidirectionAttribute()) {
						if (def.getLinkLabelStyle() != null &&
								def.getLinkLabelColumn() != null) {
							bidirect = rs.getString(8);
						}
						else {
							bidirect = rs.getString(7);
						}
	  			}		
				}	
				
	  		if (jg == null) continue;
	  		
	  		// Rotation runs only for a newly loaded geometry.
	  		if (geomid != oldgeomid && applyRotation) {
					JGeometry jgtmp = 
						Util.rotateGeometry(jg, (swxl+swxh)/2, (swyl+swyh)/2, context.getRotation());
					if (jgtmp == null) continue;
					jg = JSDOGeometry.recast(jgtmp);
					if (jg == null) continue;										
				}					
						
				jg = context.getSrs().shift(jg, context.getQueryWindow());				

	  		if (jg == null) continue;
	  		
				// The shifted, unprojected geometry is kept for the next row with the same
				// geom_id.
				oldgeomid = geomid;
				oldGeom = jg;
								
	      if (proj != null) {
	        Proj.P2 oppo = proj.getOpposite();
	        if (jg.pointInPolygon(oppo.x, oppo.y) == true) {
	          continue;
	      	}		
	      	else {
	      		jg = SRS.proj(jg, proj, 0);
	      		if (jg == null) continue;	      		
	      	}
	      }				
				Vector pv = this.getLRSLink(jg, smeasure, emeasure);

				if (pv == null) continue;
				int size = pv.size();
				Point2D p = null;
				double[] np = new double[size*2];
				// A positive direction keeps measure order; 0 or less writes the points in
				// reverse.
				if (linkdir > 0) { //forward
					for (int i = 0; i < size; i++) {
						p = (Point2D) pv.get(i);
						np[2*i] = p.getX();
						np[2*i + 1] = p.getY();								
					}					
				}
				else { //reverse
					int j = 0;
					for (int i = size - 1; i >= 0; i--) {
						p = (Point2D) pv.get(i);
						np[2*j] = p.getX();
						np[2*j + 1] = p.getY();						
						j++;
					}					
				}						

				// Markers follow the direction-adjusted points, so they point along the link's
				// travel direction; UNDIRECTED networks get none.
				if ((def.getDirectionStyle() != null && !bidirect.equalsIgnoreCase("Y") || 
						def.getBiDirectionStyle() != null && bidirect.equalsIgnoreCase("Y")) &&
						!def.getLinkDirection().equalsIgnoreCase("UNDIRECTED")) {

					// With markers requested, a cut of fewer than two points skips the row before
					// its line feature is created.
					if(np.length < 4) continue;
					boolean toDraw1 = false;    					        							
					double visualLinkLength = 0;
					double minimalLinkLength = 0; 

					double scale = context.getCurrentScale();

					if(scale != Double.POSITIVE_INFINITY &&
							scale != Double.NEGATIVE_INFINITY) {
						minimalLinkLength = markerSize/96.0 * scale;
						double x0 = np[0];
						double y0 = np[1];
						double x1 = np[2];
						double y1 = np[3];
						if((0.6 * Math.sqrt((x1-x0) * (x1-x0) + (y1-y0) * (y1-y0)) >=
							minimalLinkLength)) {
							toDraw1 = true;
						} 
						else { 
							x0 = np[0];
							y0 = np[1];
							for (int j = 2; j < np.length; j+=2) {
								double x = np[j];
								double y = np[j + 1];
								double len = Math.sqrt((x-x0) * (x-x0) + (y-y0) * (y-y0));
								visualLinkLength += len;
								x0 = x;
								y0 = y;    							
							}
						}        								   
					}          						
					else {
						toDraw1 = true;    							
					}         
					if (toDraw1 == true || (minimalLinkLength <= 0.6 * visualLinkLength)) {
						double position = def.getLinkDirectionPosition();
						while (position > 0 && position < 1) {
							Point2D p2d = Util.getLinePoint(np, position);
							if (p2d != null) {
								double[] line = Util.getLineSegment(np, position);
								double x0 = line[0];
								double y0 = line[1];
								double x1 = line[2];
								double y1 = line[3];
								double dx = x1 - x0;
								double dy = y1 - y0;
								double[] jcoords = new double[2];
								jcoords[0] = p2d.getX();
								jcoords[1] = p2d.getY();
								jg = JSDOGeometry.recast(
									JSDOGeometry.createPoint(jcoords, 2, def.getSrid()));
								StyledFeature sfd = getNewStyledFeatureInstance();
								sfd.setGeometry(jg);
								sfd.setDataSource(def.getDataSourceName());
								if (!bidirect.equalsIgnoreCase("Y")) {
									sfd.setFeatureStyleName(def.getDirectionStyle());	    					
								}
								else {
									sfd.setFeatureStyleName(def.getBiDirectionStyle());	    					    						
								}
								sfd.setMarkerStyleSize(markerSize);
								sfd.setMarkerStyleOrientation(dx, dy, 0);
								directionMarkers.add(sfd);
							}
							if (def.hasMultipleDirectionMarkers() == false) break;
							position += def.getLinkDirectionPosition();    							
						}	        						
					}          				
				}
				// A labelled link running toward smaller x is reversed for the feature, as in
				// processGeomLinkQuery; unlabelled links keep their direction order.
				jg1 = null;
				if (label != null) {
					//reverse label if needed
					double[] npt = np;
					int length = np.length;
					double[] nnpt = new double[length];
					if (npt[0] > npt[length - 2]) {
						for (int i = 0; i < npt.length; i+=2) {
							nnpt[i] = npt[npt.length - 1 - i - 1];
    					nnpt[i + 1] = npt[npt.length - 1 - i];
    				}	    			
						jg1 = JSDOGeometry.recast(
									JSDOGeometry.createLinearLineString(nnpt, 2, def.getSrid()));
					}
					else {
						jg1 = JSDOGeometry.recast(JSDOGeometry.createLinearLineString(np, 2, def.getSrid())); 
					}		
					sf = getNewStyledFeatureInstance();		
					sf.setLabel(label);
					sf.setLabelStyleName(def.getLinkLabelStyle());					
					sf.setGeometry(jg1);		    		
				}
				else {
					jg1 = JSDOGeometry.recast(JSDOGeometry.createLinearLineString(np, 2, def.getSrid())); 
					
					sf = getNewStyledFeatureInstance();
					sf.setGeometry(jg1);
				}				
				
				sf.setFeatureStyleName(def.getLinkStyle());			    
				sf.setDataSource(def.getDataSourceName());
				styledFeatures.add(sf);
				count++;
				if (count % YIELD_COUNT == 0) {
					//save the current state
					Thread.currentThread().yield();
				}							
			}
		}
		catch(Exception e) {
			log.warning(e.getMessage());
			throw new DataException(e);	
		}
		finally {	
			try {
				if (rs != null) rs.close();
			}
			catch(Exception e1) {
	      log.warning(e1.getMessage());
			}
			try {
				if (ps != null) ps.close();
			}
			catch(Exception e1) {
	      log.warning(e1.getMessage());
			}
		}
		return count;
	}

  /**
   * True when the definition asks for the query as is, or any bound is infinite or NaN; callers
   * then skip the spatial filter and load the whole network.
   */
  private boolean isFullExtent(boolean asis, double xl, double yl, double xr, double yh) {
    if ((asis) || (Double.isInfinite(xl)) || (Double.isNaN(xl)) ||
        (Double.isInfinite(yl)) || (Double.isNaN(yl)) ||
        (Double.isInfinite(xr)) || (Double.isNaN(xr)) ||
        (Double.isInfinite(yh)) || (Double.isNaN(yh))) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Loads the geometry in column 2 of an SQL result.
   *
   * Subclasses may override this method to impose their own caching or load
   * technique.
   *
   * @param rs the result set
   * @param fastunpickle whether fast unpickling is used
   *
   * @return The loaded geometry.
   * @exception Exception If load fails for any reason.
   */
  protected JSDOGeometry loadGeom(ResultSet rs, boolean fastunpickle) throws
      Exception {
    // Column 2 because predefined queries put the cache key in column 1.
    return JDBCUtil.loadGeometry(rs, 2, fastunpickle);
  }
  
  /**
   * Loads the geometry from an SQL result, looking it up in the given cache
   * group first when caching applies.
   *
   * Subclasses may override this method to impose their own caching or load
   * technique.
   *
   * @param c The cache group in which a geometry is looked for.
   * @param rs the result set
   * @param pkbase The cache key of the geometry.
   * @param fastunpickle whether fast unpickling is used
   *
   * @return The loaded geometry.
   * @exception Exception If load fails for any reason.
   */
  protected JSDOGeometry loadGeom(CacheGroup c, ResultSet rs, String pkbase,
                              boolean fastunpickle) throws Exception
  {
      // The cache is bypassed for caching mode 3, a missing cache group, or when a workspace is
      // set; otherwise a cache miss loads the geometry and stores it under the key with its size.
      JSDOGeometry JG = null;
      if (def.getCachingMode() == 3 || c == null ||
      		getTheme().getDecorator().getWorkspaceName() != null) { //always reload geometry
          JG = loadGeom(rs, fastunpickle);
      }
      else {
          JG = (JSDOGeometry) c.get(pkbase);
          if(JG == null )
          {
             JG = loadGeom(rs, fastunpickle);
             if(JG != null)
                c.put(pkbase, JG, JG.getSize());
          }
      }
      return JG;
  }

	/**
	 * Creates and returns a new feature instance.
	 *
	 * @return Returns the new feature instance.
	 */   
	public StyledFeature getNewStyledFeatureInstance() {
		// Every feature built in this class comes from here, so a subclass override changes the
		// feature type throughout.
		return new StyledFeature();
	}
	
	/**
	 * Returns a marker size in pixels: a pixel-unit size is truncated to int; other sizes are
	 * converted from ground distance, and 8 is used when there is no size, a full-extent or empty
	 * window, or an unknown unit.
	 */
	private int getMarkerSize(SizeDefinition size, VisContext context) {
		int markerSize;
		if (size != null && size.isPixelUnit()) {
			markerSize = (int) size.getValue();
		}
		else {
			markerSize = 8;
			if (size != null && context != null 
					&& !Util.isFullExtent(context.getQueryWindow().getMinX(),
							context.getQueryWindow().getMinY(), 
							context.getQueryWindow().getMaxX(), context.getQueryWindow().getMaxY())) {
			
				if (context.getQueryWindow().getWidth() != 0 || context.getQueryWindow().getHeight() != 0) {
					Rectangle2D deviceWindow = context.getDeviceWindow();
					// Map units per pixel along the height: a window 5000 high on a 500 pixel
					// device gives 10.
					double scaleFactor = context.getQueryWindow().getHeight()/deviceWindow.getHeight();
												
					Double toMeterConversionFactor = SRS.getDistanceConversionFactor(size.getUnit());
					if (toMeterConversionFactor == null) {
						markerSize = 8;																
					}
					else {
						// The size is converted to metres; for a projected SRS, 100 m at 10 units
						// per pixel gives (int)(10 + 0.5) = 10 pixels.
						double markerSizeDU = size.getValue()*toMeterConversionFactor.doubleValue();
						// For geodetic SRS the metre size is first converted by
						// SphereCG.convertRadius at (0,0) before dividing by the units per pixel.
						if (context.getSrs() != null && context.getSrs().isGeodetic()) {
							markerSize = (int) (SphereCG.convertRadius(0, 0, markerSizeDU)/scaleFactor + 0.5);									
						}
						else {
							markerSize = (int) (markerSizeDU/scaleFactor + 0.5);									
						}	
					}
				}
			}
		}		
		return markerSize;
	}	
}
