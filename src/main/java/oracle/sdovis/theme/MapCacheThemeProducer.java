/*
 * Produces a theme's data as one map image rather than as features. prepareData picks the image
 * source from the theme and its cache configuration: the cache instance itself, an external
 * MapViewer tile request, or a Google or Bing static map URL. It keeps the result in themeImage
 * until destroy clears it. The feature methods return null or do nothing, and size reports whether
 * an image is held. Only the external MapViewer path fills resultWindow and responseSrid, which
 * getMapWindow and getResonseSrid expose.
 */
package oracle.sdovis.theme;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.lbs.mapcache.config.CacheInstanceConfig;
import oracle.lbs.mapclient.MapViewer;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.utils.CSTransformUtils;
import oracle.sdovis.DataException;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.MapCacheTheme;
import oracle.sdovis.SRS;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.util.ImageUtils;

/** Theme producer for Map Cache Theme that gets the data theme as a single
image, either from Map Cache, from an external MapViewer or from a static
map service. */
public class MapCacheThemeProducer implements ThemeDataProducer
{
  private static final Logger log =
        LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
  
  /** Theme in interest for which the producer gets data */
  MapCacheTheme theme = null;

  /** Map image retrieved for the theme */
  Image themeImage    = null;

  Rectangle2D window  = null;
  /**
   * MBR of the image returned by an external MapViewer, stored as x, y, width, height; it stays
   * null when the image came from the cache or a static map service.
   */
  Rectangle2D resultWindow = null;

  /**
   * Pixel size requested for the image, set by prepareData from the device window.
   */
  int mapWidth        = 0;
  int mapHeight       = 0;

  /**
   * SRID reported by the external MapViewer response; 0 until such a request succeeds.
   */
  int responseSrid    = 0;

  /*****************************************************************************
  Constructor to get theme in interest for which the producer gets data
  @param theme theme for which the producer gets data
  ****************************************************************************/
  public MapCacheThemeProducer(MapCacheTheme theme)
  {
    this.theme = theme;
  }

  /*****************************************************************************
  Get the image for the whole data theme
  @return image of the data theme
  ****************************************************************************/
  public Image getThemeImage()
  {
    return themeImage;
  }

  public Theme getTheme()
  {
    return theme;
  }

  public int size()
  {
    // The whole theme is one image, so the count is 1 once an image is stored and 0 before
    // prepareData, after a failed fetch or after destroy.
    return themeImage == null ? 0 : 1;
  }

  public void setStyledFeatures(StyledFeature[] sfs)
  {
    // no op method
  }

  /*****************************************************************************
  Prepare data for the given data window and vis. context, affects the image.

  @param dataWindow data window for which data is prepared
  @param context vis. context
  @return 0 if the theme's srid doesn't match the master srid, 1 otherwise
  ****************************************************************************/
  public int prepareData(Rectangle2D dataWindow, VisContext context)
    throws DataException
  {
    // sridsAreSame treats 0 as matching any SRID, so a theme or master SRID of 0 always proceeds.
    if(!sridsAreSame(theme.getSRID(), context.getMasterSRID()))
      return 0; // we can't handle this request

    // Later calls reuse the stored image whatever the new window; destroy must run first to force
    // a new fetch.
    if(themeImage != null)
      return 1; // theme image is already prepared

   Rectangle2D queryWindow = context.getQueryWindow();

   // External MapViewer themes and themes without a map window get exactly the device size.
   if(theme.getExternalMapViewerURL() != null || theme.getMapWindow() == null )
   {
     mapWidth  = (int)context.getDeviceWindow().getWidth();
     mapHeight = (int)context.getDeviceWindow().getHeight();
   }
   else {
   // scale the map size by the ratio of the query window to the cache map window
   mapWidth  = (int)(context.getDeviceWindow().getWidth()*queryWindow.getWidth()/theme.getMapWindow().getWidth());
   // For example, an 800 pixel wide device, a query window 50 units wide and a map window 100
   // units wide give mapWidth = 800*50/100 = 400; the height uses the same rule, and the casts
   // truncate.
   mapHeight = (int)(context.getDeviceWindow().getHeight()*queryWindow.getHeight()/theme.getMapWindow().getHeight());
   }

    // Must run before the fetches below, because they read the wrap-around flag from the context.
    if (!SRS.isWrapAroundSupported(context.getMasterSRID()))
      context.setWrapAround(false);         // unsupported srid
   
    // get the image for the bounding window
    try
    {
      if(theme.getExternalMapViewerURL() == null)
      {
        CacheInstanceConfig config = theme.getCacheInstance().getConfig();
        // check whether the tiles are accessed on the client side
        if (config.isClientSideTileAccess())
        {
           // Client-side access of type mapviewer asks a MapViewer or the cache for the tile
           // layer; any other type builds a static map service request.
           if ("mapviewer".equalsIgnoreCase(config.clientSideTileAccessType))
           {
             String tileLayerName = config.getProperty("tile_layer_name");
             // a "<data source>.<layer>" name means calling an external MapViewer
             int index = tileLayerName.indexOf(".");
             // A name such as ds.layer has its dot at index 2, giving data source ds and layer
             // layer; a name without a dot, or starting with one, is read from the cache instance
             // instead.
             if (index > 0)
             {
               String mvUrl = config.externalMapServiceURL;
               // The service URL is cut just before mcserver, so prefix/mcserver becomes prefix/,
               // and getExternalTileMap then appends omserver; a URL with mcserver absent or at
               // index 0 is kept whole.
               int spIndex = mvUrl.indexOf("mcserver");
               if (spIndex > 0)
                   mvUrl = mvUrl.substring(0, spIndex);
               String dsName = tileLayerName.substring(0,index);
               String layerName = tileLayerName.substring(index+1);
               themeImage = getExternalTileMap(mvUrl, dsName, layerName, queryWindow, mapWidth, mapHeight, context.getWrapAround(), context.getMasterSRID());
             }
             else
               themeImage = theme.getCacheInstance().getMap(queryWindow, 
                                                            mapWidth, 
                                                            mapHeight,
                                                            theme.getTileResizingOption());
           }
           else
           {
             // A null static_map_url makes the static map methods fall back to their own default
             // base URL.
             String key = config.getProperty("key");
             String mapType = theme.getParameter("map_type");
             String staticMapUrl  = config.getProperty("static_map_url");
				 // get zoom from cache instance
             int zoomLevel = theme.getCacheInstance().getZoomLevel(queryWindow,
                                       mapWidth,
									   mapHeight,
									   false,
                                       theme.getTileResizingOption()).level;
			 double[] newCenter = new double[2];
             // Static services take a center and zoom rather than a box, so the window center is
             // converted out of Google Mercator; index 0 is passed as longitude and index 1 as
             // latitude.
             CSTransformUtils.inverseGoogleMercator(queryWindow.getCenterX(), queryWindow.getCenterY(), newCenter);
             if("google".equalsIgnoreCase(config.clientSideTileAccessType))
                 themeImage = getStaticGoogleMap(newCenter[0], newCenter[1],
                                                 mapWidth, 
                                                 mapHeight,
                                                 zoomLevel, 
                                                 key, 
                                                 mapType, 
                                                 staticMapUrl);
             else if("bing".equalsIgnoreCase(config.clientSideTileAccessType))
                 themeImage = getStaticBingMap(newCenter[0], newCenter[1],
                                                 mapWidth, 
                                                 mapHeight,
                                                 zoomLevel, 
                                                 key, 
                                                 mapType, 
                                                 staticMapUrl);

             else {
               // Any other access type leaves the theme without an image.
               themeImage = null;
               }
           }
        }
        else if (!context.getWrapAround()) {
          themeImage = theme.getCacheInstance().getMap(queryWindow, 
                                                       mapWidth, 
                                                       mapHeight,
                                                       theme.getTileResizingOption());
        } else {
		  // Wrap-around requests pass the flag and the master SRID to the cache instance as
		  // properties.
		  Properties cparams = new Properties();
		  cparams.setProperty("wraparound","true");
		  cparams.setProperty("srid", "" + context.getMasterSRID());
          themeImage = theme.getCacheInstance().getMap(queryWindow, 
                                                       mapWidth, 
                                                       mapHeight,
													   cparams,
                                                       theme.getTileResizingOption());
        }
      }
      else
        themeImage = getExternalTileMap(theme.getExternalMapViewerURL(), 
                                        theme.getDataSourceName(),
                                        theme.getTileLayerName(),
                                        queryWindow, mapWidth, mapHeight,
                                        context.getWrapAround(), context.getMasterSRID());
    }
    catch(Exception e)
    {
      // A failure is only logged: the method still returns 1 with themeImage left null, so size
      // then reports 0.
      log.log(Level.WARNING,"Failed to get cached map image for " +
                             "theme " + theme.getDefinition().name + "!", e);
    }

    return 1;
  }

  public void postPreparation(VisContext context)
  {
    // no op method
  }

  public StyledFeature getStyledFeature(int index)
  {
    return null;
  }

  /*****************************************************************************
  Get MBR of the data handled by producer.
  @return MBR of data
  ****************************************************************************/
  public double[] getDataMBR()
  {
    // Returns minX, minY, maxX, maxY of the theme's own map window, not of the last fetched image.
    Rectangle2D mapWindow = theme.getMapWindow();
    return new double[]{mapWindow.getMinX(), mapWindow.getMinY(),
                        mapWindow.getMaxX(), mapWindow.getMaxY()};
  }

  public StyledFeature[] getStyledFeatures()
  {
    return null;
  }

  public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D area, String name)
  {
    return null;
  }

  public StyledFeature[] getSelectedFeatures(Rectangle2D area)
  {
    return null;
  }

  public void destroy()
  {
    // Flushing releases the image's resources, and clearing the field lets the next prepareData
    // fetch again.
    if (themeImage !=null){
      themeImage.flush();
      themeImage = null;
    }
  }

  public void abort()
  {
    // no op method
  }

  /*****************************************************************************
  Check if srids are the same.
  @param srid1
  @param srid2
  @return true if srids are the same, false otherwise
  ****************************************************************************/
  private boolean sridsAreSame(int srid1, int srid2)
  {
    // Zero counts as an unknown SRID that matches any other.
    if(srid1 == srid2 || srid1 == 0 || srid2 == 0)
      return true;

    // 8307 and 8265 are treated as the same srid
    if(srid1 == 8265 && srid2 == 8307 ||
       srid1 == 8307 && srid2 == 8265   )
      return true;

    return false;
  }

  public StyledFeature getNewStyledFeatureInstance()
  {
    return null;
  }
  
  private Image getExternalTileMap(String mvUrl,
                                   String mvDsName,
                                   String mvLayerName,
                                   Rectangle2D queryBox,
                                   int width,
                                   int height,
                                   boolean wrapAround,
                                   int srid)
   throws Exception
  {
        // The request URL is mvUrl followed directly by omserver, so mvUrl must already end with
        // its own separator.
        MapViewer mapViewer = new MapViewer(mvUrl + "omserver");
        mapViewer.setAntiAliasing(true);
        mapViewer.setBox(queryBox.getMinX(), queryBox.getMinY(),
            queryBox.getMaxX(), queryBox.getMaxY());
        mapViewer.setDeviceSize(new Dimension(width, height));
        mapViewer.addMapCacheTheme("tile_theme", mvDsName, mvLayerName, true);
        mapViewer.setImageFormat(9);
        mapViewer.setDataSourceName(mvDsName);
        mapViewer.setBackgroundColor(null);
        mapViewer.setBackgroundTransparent(true);
        mapViewer.setIsTileRequest(true);
        mapViewer.setWrapAround(wrapAround);
        mapViewer.setMapRequestSRID(srid);
        
        log.log(Level.FINEST, mapViewer.getMapRequestString());
        
        // run sends the request; the MBR and SRID read afterwards come from the response rather
        // than from queryBox.
        mapViewer.run();
        
        double[] mbr = mapViewer.getMapMBR();
        responseSrid = mapViewer.getMapResponse().getSRID();
        // The response MBR is minX, minY, maxX, maxY; for example, 10, 20, 30, 50 becomes a
        // rectangle at 10, 20 sized 20 by 30.
        resultWindow = new Rectangle2D.Double(mbr[0], mbr[1], mbr[2]-mbr[0], mbr[3]-mbr[1]);

        return mapViewer.getGeneratedMapImage();
   }
    private Image getStaticGoogleMap(double longitude, 
                                     double latitude, 
                                     int width, 
                                     int height, 
                                     int zoomLevel, 
                                     String googleKey, 
                                     String mapType,
                                     String googleGeocoderUrl) throws Exception
    {
        // A null map type or road gives roadmap, hybrid and satellite keep their names, shaded
        // gives terrain, and any other value stays roadmap.
        String mType = "roadmap"; //default
        if (mapType == null || mapType.equalsIgnoreCase("road"))
           mType = "roadmap"; 
        else if (mapType.equalsIgnoreCase("hybrid"))
           mType = "hybrid";
        else if (mapType.equalsIgnoreCase("satellite"))
           mType = "satellite";
        else if (mapType.equalsIgnoreCase("shaded"))
           mType = "terrain";
        if (googleGeocoderUrl == null)
            googleGeocoderUrl = "http://maps.google.com/maps/api/staticmap?sensor=false";
        // Each parameter is appended after an ampersand, so the base URL must already carry a
        // query string, as the default does.
        String url = googleGeocoderUrl + "&" + "size=" + width + "x" + height;
        url = url + "&" + "key=" + googleKey;
        url = url + "&" + "maptype=" + mType;
        // The zoom is one above the cache level, so cache level 5 requests zoom 6; the center is
        // written latitude first.
        url = url + "&" + "zoom=" + (zoomLevel+1);
        url = url + "&" + "center=" + latitude + "," + longitude;
        return (loadImageFromURL(url));
    }
    
    private Image getStaticBingMap(double longitude, 
                                     double latitude, 
                                     int width, 
                                     int height, 
                                     int zoomLevel, 
                                     String bingKey, 
                                     String mapType,
                                     String bingGeocoderUrl) throws Exception
    {
        // A null map type or road gives Road, hybrid gives AerialWithLabels, satellite gives
        // Aerial, and anything else, shaded included, stays Road.
        String mType = "Road"; //default
        if (mapType == null || mapType.equalsIgnoreCase("road"))
           mType = "Road"; 
        else if (mapType.equalsIgnoreCase("hybrid"))
           mType = "AerialWithLabels";
        else if (mapType.equalsIgnoreCase("satellite"))
           mType = "Aerial";
         
        if (bingGeocoderUrl == null)
           bingGeocoderUrl = "http://dev.virtualearth.net/REST/V1/Imagery/Map/";

        // The path holds the imagery set, the center as latitude,longitude and the zoom plus one,
        // so level 3 yields Road/lat,lon/4, followed by the query parameters.
        String url = bingGeocoderUrl + mType + "/";
        url = url + latitude + "," + longitude + "/";
        url = url + (zoomLevel+1) + "?";
        url = url + "&" + "mapSize=" + width + "," + height;
        url = url + "&" + "key=" + bingKey;
        return (loadImageFromURL(url));
    }
   
  
    public Rectangle2D getMapWindow()
    {
       return resultWindow;
    }
     
     /**
      * SRID of the last external MapViewer response, or 0 if there was none.
      */
     public int getResonseSrid()
     {
        return responseSrid;
     }
    
    private Image loadImageFromURL(String mapURL)
    {
        try
        {
            // Blocks until the image is loaded; a null image or any exception is logged and gives
            // null, so no exception reaches the caller from this step.
            Image image = ImageUtils.blockingLoad(new URL(mapURL));
            if (image != null)
              return image;
            else
              log.warning("cannot load background image from: "+mapURL);

        }
        catch (Exception ex)
        {
           log.severe(ex.getMessage()); // just log the error and return null;
        }
        return null;
    }
}
