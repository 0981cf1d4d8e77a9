package oracle.sdovis.theme;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.logging.Logger;

import oracle.lbs.webmapserver.EPSG2SDO;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.DataException;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.MapMaker;
import oracle.sdovis.RSBundle;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.WMSMapTheme;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.ImageUtils;
import oracle.sdovis.util.TopThemeQueries;
import oracle.sdovis.util.Util;

public class WMSMapThemeProducer implements ThemeDataProducer {
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    protected Theme owner;
    private WMSMapThemeDefinition def;
    private Image wmsMap;
    double xl;
    double yl;
    double xh;
    double yh;
    boolean flag = false;
    private boolean isErrorImage = false;

    /**
     * Creates an empty instance of a base ThemeDataProducer.
     * @param owner  the WMS map theme served by this producer
     */
    public WMSMapThemeProducer(Theme owner) {
        this.owner = owner;
        this.def = (WMSMapThemeDefinition)owner.getDefinition();
    }

    /**
     * Gets the VisProducerable this producer is associated with.
     * @return the VisProducerable this producer is associated with.
     */
    @Override
    public Theme getTheme() {
        return this.owner;
    }

    /**
     * Returns the number of features: 1 if map available, and 0 if not.
     * @return the number of features
     */
    @Override
    public int size() {
        return wmsMap == null?0:1;
    }

    /**Sets the styled features.
     * Since WMSMapTheme doesn't have features, not implemented.
     * @param features  the featurs to set.
     */
    @Override
    public void setStyledFeatures(StyledFeature[] features) {
        // nop
    }

    /**
     * Prepares the data that will be consumed by the server.
     *
     * @param searchWindow  the data retrieval area (search window) for this theme.
     * @param ctx  the visual context for this request.
     *
     * @throws DataException if any inconsistency is found related with the visual context or the data.
     */
    @Override
    public int prepareData(Rectangle2D searchWindow, VisContext ctx) throws DataException {
        isErrorImage = false;
        flag = false;
        long startTime = System.currentTimeMillis();
        boolean modifiedSrid = false;
        xl = searchWindow.getMinX();
        yl = searchWindow.getMinY();
        xh = searchWindow.getMaxX();
        yh = searchWindow.getMaxY();
        int w = (int)ctx.getDeviceWindow().getWidth();
        int h = (int)ctx.getDeviceWindow().getHeight();
        double xl_orig = xl;
        double xh_orig = xh;
        double yl_orig = yl;
        double yh_orig = yh;
        double oAbsolute_scale = ctx.getCurrentScale();

        double themeScale = 0d;
        double masterScale = 0d;
        double scale = 0d;

        String srsName = def.getSrs();
        int srid = def.getSrid();

    	  // if WMS srid is NULL, get the EPSG srid
    	  if(srid <= 0 
    		     && ctx.getMasterDataSourceName() != null && srsName != null) {
    		  String epsg = null;
    		  int x = srsName.indexOf(":");
    		  if (x > -1) {
    			  epsg = srsName.substring(x + 1, srsName.length());
    		  }
    		  int id2 = 0;
    		  try {
    			  id2 = Integer.parseInt(epsg);
    			  if (srsName.toUpperCase().indexOf("EPSG:") > -1) {
    				  String sdo = EPSG2SDO.EPSGtoSDO(epsg);
    				  if (sdo != null) {
    					  srid = Integer.parseInt(sdo);
    					  log.info("EPSG:" + epsg + " is mapped to SDO:" +
    							  srid);
    				  } else {
    					  srid = Util.EPSGsrid_To_Oraclesrid(ctx.getMasterDataSourceName(),
        							  id2);
    				  }
    			  }
    		  } catch (Exception e) {
    		    // Any failure while parsing or mapping the EPSG code, including a name without
    		    // ':', leaves the theme with no srid, so no SRS conversion is done.
    		    srid = 0;
          }
        }
    	            
    	  SRSCache srsCache = DSManager.getSRSCache(ctx.getMasterDataSourceName());
        SRS currentSRS = null;
        if (srsCache != null )
          currentSRS = srsCache.get(srid);
        

        // modify the search window from the master SRS to the theme SRS.
        if ((ctx.getMasterSRID() > 0) && (srid > 0) &&
            (srid != ctx.getMasterSRID()) &&
            (ctx.getMasterDataSourceName() != null)) {
              Connection conn = null;
              // without a data connection the theme is not rendered
              try 
              {
                 conn = DSUtil.getDBConnection(ctx.getMasterDataSourceName(), ctx);                   
              } catch (Exception e)
              { 
                  log.info("Unable to get datasource connection to convert SRID");
                  return 0;
              }
              
              // with an infinite scale the search window is not converted here
              if (oAbsolute_scale == Double.POSITIVE_INFINITY ||
                  oAbsolute_scale == Double.NEGATIVE_INFINITY) {
                  // With an infinite scale the window is left unconverted and not flagged as
                  // modified, so no conversion back to the master SRID is done after the image
                  // is loaded.
                  modifiedSrid = false;
              } else {
                      double[] mbr = {
                          xl, yl, xh, yh };
                      double[] newmbr= Util.convertMBR(mbr, ctx.getMasterSRID(), srid,
                                    conn);
                      if (newmbr == null) {
                     	  // The connection is released before the early return here; on the other
                     	  // paths it is released after the if/else below.
                     	  DSUtil.closeDBConnection(conn, ctx.getMasterDataSourceName());
                          ctx.processDataError(null, log,
                                               RSBundle.getMsg("MAPVIEWER-01024"));
                          return 0;
                      } else {
                          xl = newmbr[0];
                          yl = newmbr[1];
                          xh = newmbr[2];
                          yh = newmbr[3];
                      }
                      modifiedSrid = true;
              }
        	DSUtil.closeDBConnection(conn, ctx.getMasterDataSourceName());
        }

        // Check for scale.
        if (oAbsolute_scale == Double.POSITIVE_INFINITY ||
            oAbsolute_scale == Double.NEGATIVE_INFINITY) {
            // nop: no scale to evaluate.
        } else {
            // Ratio of the theme-SRS height to the master-SRS height of the same window, so the
            // master scale can be restated in theme units; e.g. a window 2 units tall in the
            // master SRS and 200000 units tall in the theme SRS gives a factor of 100000. If the
            // window was not converted the factor is 1.
            themeScale = Math.abs(yh - yl) / Math.abs(yh_orig - yl_orig);
            log.finer("[Master scale] " + oAbsolute_scale +
                      " [Theme scale factor] " + themeScale);


            masterScale = oAbsolute_scale * themeScale;
            scale = masterScale;


            // For ratio scales the scale is evaluated at the center of the search window.
            // Tile requests with a theme SRID different from the master SRID use the
            // original search window in the master SRS and no theme scale factor.
            if (getTheme().getScaleType() == "RATIO") {
                double x, y;
                // This test uses def.getSrid(), not the srid resolved from the EPSG code, so a
                // theme whose srid came only from its SRS name never takes this branch.
                if ((ctx.getMasterSRID() > 0) && (def.getSrid() > 0) &&
                    (def.getSrid() != ctx.getMasterSRID()) &&
                    (ctx.isTileRequest())) {
                    currentSRS = srsCache != null ? srsCache.get(ctx.getMasterSRID()) : null;
                    x = (xl_orig + xh_orig) / 2d;
                    y = (yl_orig + yh_orig) / 2d;
                    themeScale = 1d;
                } else {
                    x = (xl + xh) / 2d;
                    y = (yl + yh) / 2d;
                }
                if (ctx.isTileRequest()) {
                    if (currentSRS != null && currentSRS.isGeodetic()) {
                        // For a geodetic SRS on a tile request the ratio scale is evaluated at
                        // (0,0) rather than at the window center, so every tile of one zoom level
                        // gets the same scale regardless of its latitude.
                        x = y = 0;
                    }
                }

                // currentSRS is null when the master data source has no SRS cache or the srid is
                // unknown to it; without it the ratio scale cannot be computed, so the theme is
                // dropped with an error.
                if (currentSRS == null) {
                    // We don't get current SRS info, we don't know geometry area.
                    ctx.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01025"));
                    return 0;
                }
                    
                scale= currentSRS.getRatioScale(oAbsolute_scale * themeScale, new Point2D.Double(x,y));
                log.finer("Ratio scale to compare: " + scale);
            }
 
            if(!getTheme().withinRenderScaleLimits(scale))
            {
                  log.warning("Scale definition for theme " + getTheme().getName() + " is out of range.");
                    return 0;
            }
        }


        // A window MapMaker marks as special is never widened for rotation.
        if(MapMaker.isSpecial(xl, yl, xh, yh) && ctx.getRotation() != 0)
        {
              log.warning("Rotation is currently ignored for full extent.");
        }
        else if(ctx.getRotation() != 0 && !MapMaker.isSpecial(xl, yl, xh, yh))
        {
            if (ctx.getRotation()<-360 || ctx.getRotation()>360){
                log.warning("Rotation value must be in between -360 to 360 degrees. Ignored");
            } else {
              double[] mbr = Util.rotateMBR(xl, yl, xh, yh, ctx.getRotation());
              if(mbr != null)
              {
                  // this is a rough mbr that is bigger than the search window.
                  // since the WMS map will be rotated according to any angel, we
                  // could render more data using the biggest bounding window at anytime.
                  xl = Math.min(mbr[0], xl);
                  yl = Math.min(mbr[1], yl);
                  xh = Math.max(mbr[2], xh);
                  yh = Math.max(mbr[3], yh);
                  log.finest("Rotation angle: " + ctx.getRotation());
                  log.finest("Search window for rotation: " + xl + "," + yl + "," + xh + "," + yh);
              } else {
                log.info("Rotated MBR is null. Rotation ignored.");
              }
            }
        }

        // The URL is built only after the window is converted and widened, because constructURL
        // writes the current xl, yl, xh, yh into BBOX.
        String url = constructURL(ctx);
        
        String serverUrlPrefix = def.getServerUrlPrefix();
        try {
            URL _url = null;
            if (serverUrlPrefix == null) {
                ctx.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01047") + " [" + owner.getName() + "]");
                return 0;
            } else {
                // check if the url param string appended to server prefix string includes
                // extra '?' or '&'
                if (serverUrlPrefix.indexOf('?') > 0) {
                  if (!serverUrlPrefix.endsWith("&")) 
                  { 
                    _url = new URL(serverUrlPrefix + "&" + url);
                    log.finest("WMS map url: " + serverUrlPrefix + "&" + url);
                  }  
                  else
                  {
                    _url = new URL(serverUrlPrefix + url);
                    log.finest("WMS map url: " + serverUrlPrefix + url);
                  }  
                }   
                else
                {  
                  _url = new URL(serverUrlPrefix + "?" + url);
                  log.finest("WMS map url: " + serverUrlPrefix + "?" + url);
                }  
            }  
            byte[] result = Util.readBinaryFromURL(_url);

            wmsMap = ImageUtils.blockingLoad(result);
            // A null image means the server response could not be decoded as an image, usually a
            // text or XML error document, so the body is logged as text and a placeholder image is
            // drawn with the message.
            if (wmsMap == null) {
                isErrorImage = true;
                log.severe("Failure accessing WMS theme image:\n" + new String(result));
                ctx.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01048"));
                // create a dummy image
                initMapImage(ctx, "Failure accessing WMS theme " + this.owner.getName());
            } else {
                long finishedTime = System.currentTimeMillis();
                TopThemeQueries.add(finishedTime - startTime, getTheme().getName(),
                                    getTheme().getDataSourceName(),
                                    serverUrlPrefix, "WMS request.");
            }
        } catch (Exception e) {
            // Any failure while building the URL, reading it or decoding it discards a partly
            // loaded image, so size() returns 0 afterwards.
            destroyImage();
            ctx.processDataError(e, log, "Exception loading WMS map image");
            return 0;
        }
     
        /* Convert the search window back to the master SRID */
        if( modifiedSrid ) 
        {
        	  Connection conn = null;
        	
        	  try 
        	  {
        		  conn = DSUtil.getDBConnection(ctx.getMasterDataSourceName(), ctx);     

        		  double[] mbr = {xl, yl, xh, yh };
        		  double[] newmbr = Util.convertMBR(mbr, srid, ctx.getMasterSRID(), conn);
                      
        		  if( newmbr  != null) 
        		  {
        			  xl = newmbr[0];
        			  yl = newmbr[1];
        			  xh = newmbr[2];
        			  yh = newmbr[3];
        		  }
        	  } 
        	  catch (Exception e) 
        	  {
        		  // the search window stays in the theme SRID
        	  }
        	  finally 
        	  {
        		  if( conn != null) DSUtil.closeDBConnection(conn, ctx.getMasterDataSourceName());
        	  }             
        }

        return 1;
    }

    /**
     * Does any update/action/way of keeping record or post preparation cleanup.
     * @param ctx the VisContext associated with the current preparation
     */
    @Override
    public void postPreparation(VisContext ctx) {
        // nop
    }

    /**
     * Gets the datamodel feature stored at this index. Not implemented here.
     * @param index  the feature position
     * @return NULL
     */
    @Override
    public StyledFeature getStyledFeature(int index) {
        return null;
    }

    /**
     * Gets the Minimum Bounding Rectangle of the dataset or search window.
     *
     * @return Minimum Bounding Rectangle of the dataset or search window.
     */
    @Override
    public double[] getDataMBR() {
        // After prepareData this is the window actually requested, including any widening for
        // rotation, in master SRID coordinates when the conversion back succeeded.
        return new double[] { xl, yl, xh, yh };    
    }

    /**
     * Gets the array of styled features in this producer. Not implemented here.
     * @return null
     */
    @Override
    public StyledFeature[] getStyledFeatures() {
        return null;
    }

    /**
     * Gets the selected features in the search window. Not implemented.
     * @param sw the search window
     * @param n the name of the theme
     * @return null
     */
    @Override
    public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D sw, String n) {
        return null;
    }

    /**
     * Gets the selected features in the search window. Not implemented.
     * @param sw  the search window
     * @return null
     */
    @Override
    public StyledFeature[] getSelectedFeatures(Rectangle2D sw) {
        return null;
    }

    /**
     * Used to destroy all data objects associated with the current data request.
     * Destroys the wms map image.
     */
    @Override
    public void destroy() {
        destroyImage();
    }

    /**
     * Abort any data fetching or processing.
     */
    @Override
    public void abort() {
        // nop
    }

    /**
     * The image is taken off the image tracker and flushed before the reference is cleared, so its
     * resources are released at once.
     */
    private void destroyImage() {
        if (wmsMap != null) {
            ImageUtils.removeImageFromTracker(wmsMap);
            wmsMap.flush();
            wmsMap = null;
        }
    }

    /**
     * Gets the WMS map image for rendering.
     * @return the WMS map image.
     */
    public Image getWMSMap() {
        return wmsMap;
    }


    private void initMapImage(VisContext ctx, String message) {
        
        int w = (int) ctx.getDeviceWindow().getWidth();
        int h = (int) ctx.getDeviceWindow().getHeight();
        try {
            // An existing image of the device size is reused; otherwise it is replaced by a new
            // ARGB buffer.
            if ((wmsMap == null) || (wmsMap.getWidth(null) != w) || 
                (wmsMap.getHeight(null) != h)) {
                destroyImage();
                wmsMap = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            }
        }
        catch (OutOfMemoryError e) {
            log.severe("Out of memory allocating buffer image for wms-map theme " + this.def.getName());
            return;
        }
        Color c = new Color(255, 255, 255, 0);
        Graphics2D g = (Graphics2D) wmsMap.getGraphics();
        // The fill uses the transparent color c.
        g.setColor(c);
        g.fillRect(0, 0, wmsMap.getWidth(null), wmsMap.getHeight(null));
        g.setFont(new Font("DialogInput", Font.BOLD, 18));
        g.setColor(Color.RED);
        // The message is drawn one tenth of the way in from the top-left corner.
        g.drawString(message,
                      wmsMap.getWidth(null) / 10,
                      wmsMap.getHeight(null) / 10);
        g.dispose();
    }
    
    
    private String constructURL(VisContext ctx)
    {
        StringBuffer sb = new StringBuffer(1024);
              
        String wmsversion = def.getWmtVersion();
        // WMS 1.0.0 uses WMTVER and REQUEST=Map; later versions use VERSION and REQUEST=GetMap.
        if ("1.0.0".equalsIgnoreCase(wmsversion))
        {
            sb.append("WMTVER" + "=" + wmsversion);
            sb.append("&" + "REQUEST" +"="+ "Map");
        }
        else
        {
            sb.append("VERSION" + "=" + wmsversion);
            sb.append("&" + "REQUEST" +"="+ "GetMap");
        }

        String srsLabel = "SRS";
        // WMS 1.3.0 names the coordinate system parameter CRS instead of SRS.
        if ((wmsversion != null) && wmsversion.equalsIgnoreCase("1.3.0"))
        {
          srsLabel = "CRS";
        }
        sb.append("&" + srsLabel +"="+ def.getSrs());

        // BBOX takes the current window, so it must be called after xl..yh are final for this
        // request.
        sb.append("&" + "BBOX" +"="+ xl + "," + yl + "," + xh + "," + yh);
        // WIDTH and HEIGHT should come from the request width & height NOT the previous map size
        sb.append("&" + "WIDTH" +"="+ (int)ctx.getDeviceWindow().getWidth());
        sb.append("&" + "HEIGHT" +"="+ (int)ctx.getDeviceWindow().getHeight());
        String format = def.getFormat();
        // Spaces become '+', the form encoding of a space in a query string; other characters are
        // passed as they stand.
        format = format.replace(' ','+');
        sb.append("&" + "FORMAT" +"="+ format);
        sb.append("&" + "BGCOLOR" +"="+ def.getBgColor());
        String tf =  def.isTransparent() ? "TRUE" :"FALSE";
        sb.append("&" + "TRANSPARENT" +"="+ tf);        
        
        log.finer("Added to URL. Version = " + wmsversion + " " + srsLabel + " = " + def.getSrs() +
                  " FORMAT = " + def.getFormat() + " BGCOLOR = " + def.getBgColor());


        if(def.getLayers()!=null)
        {
            String [] layerList = def.getLayers();
            String layer = null;
            sb.append("&" + "LAYERS" +"=");
            for(int i=0; i<layerList.length-1; i++) 
            {
                layer = layerList[i].replace(' ','+');
                sb.append(layer + ",");
            }
            // An empty layer array leaves LAYERS empty.
            if (layerList.length > 0)
            {
                layer = layerList[layerList.length-1].replace(' ','+');
                sb.append(layer);
            }
        }    

        String [] styleList = def.getStyles();
        String style = null;
        // STYLES is always sent, empty when no styles are defined.
        sb.append("&" + "STYLES" +"=");
        if(styleList!=null && styleList.length>0)
        {
            for(int j=0; j<styleList.length-1; j++)   // For Style regardless of the layers
            {
                style = styleList[j].replace(' ','+');
                sb.append(style + ",");
            }
            style = styleList[styleList.length-1].replace(' ','+');
            sb.append(style);
        }    
        
        if ((wmsversion != null) && wmsversion.equalsIgnoreCase("1.3.0"))
        {
            // WMS 1.3.0 always asks for XML exceptions, ignoring the configured value.
            sb.append("&" + "EXCEPTIONS" +"=XML");
        }
        else
        {
            sb.append("&" + "EXCEPTIONS" +"=" + def.getExceptions());
        }


        if(def.getVsps()!=null)
        {
          log.finer("Adding VSPs to URL");
          String [][] vsps = def.getVsps();
          String param = null;
          String value = null;
          // vsps[0] holds parameter names and vsps[1] the matching values at the same index; both
          // rows must have at least vsps[0].length entries.
          for(int j=0; j<vsps[0].length; j++)
          {
              param = vsps[0][j];
              value = vsps[1][j];
              sb.append("&" + param +"=" + value);
              log.finer("Appending" + " &" + param +"=" + value);
          }
        }
        else
          log.finer("No VendorSpecificParameters defined");
        
        String msg = sb.toString();
        // if the url requrest needs be encoded before sending to the wms server.
        if (((WMSMapTheme)owner).getUseURLEncoding()) {
          try {
            // This encodes the whole query string, including its '=' and '&' separators, so the
            // server receives it as one encoded string. If encoding fails, the unencoded string is
            // returned.
            msg = URLEncoder.encode(msg, "UTF-8");
          } 
          catch (Exception e) {
            log.severe(e.getMessage());
          }
        }
        return msg; 
    }


  /**
   * Gets an empty StyledFeature to be used in VisContext testing.
   * @return a suitable styled feature for this theme.
   */
  @Override
  public StyledFeature getNewStyledFeatureInstance() {
    return null;
  }
  
  /**
   * True only when the server answered but its response could not be decoded, so the current image
   * is a drawn error placeholder rather than a map.
   */
  public boolean isErrorImage()
  {
    return isErrorImage;
  }
}
