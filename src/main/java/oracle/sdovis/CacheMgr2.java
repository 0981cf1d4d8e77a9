/*
 * Keeps one process-wide, in-memory cache of spatial data, built from named subregions that each
 * hold named cache groups of keyed objects. Everything is static: init() creates the subregion
 * table and sets the initialized flag, and destroy() clears every subregion and resets that flag.
 * Almost every operation first checks that the cache is both initialized and enabled, and quietly
 * does nothing or returns null otherwise. Callers keep the byte total themselves through
 * increaseSize and decreaseSize and test it with hasRoom. A background thread can log
 * collectStatistics about every five minutes.
 */
package oracle.sdovis;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.cache.CacheGroup;
import oracle.sdovis.cache.SubRegion;

public class CacheMgr2
{
    private static Logger log = LogFactory.getLogger( LogFactory.LoggerEnum.SDOVIS );
	
    final static String ROOT_REGION = "SDOVIS_DATA";

    /**
     * Limit in bytes; setMaxCacheSize replaces it, and hasRoom and collectStatistics read it.
     */
    static long MAX_CACHE_SIZE = 32 * 1024 * 1024; // 32 MB
    static int MAX_OBJECTS = 80000000;
    static int REFRESH_INTERVAL = 40;
    
    /**
     * Both flags must be true before the region, group and get methods do anything; isReady
     * reports the same test.
     */
    private static boolean initialized = false;
    private static boolean enabled = true;

    static boolean _poll_statistics = false;
    static PollerThread pollerThread = null;

    private static int count = 0;   /* not used by anyone */
					
    /**
     * Running byte total. Only increaseSize and decreaseSize change it between init, which sets it
     * to zero, and invalidate(), which resets it to zero.
     */
    private static long currentCacheSize = 0L;
    
    /**
     * Maps each subregion name to its SubRegion. It stays null until init runs, and is emptied by
     * destroy.
     */
    static Hashtable subRegions = null;

    public static boolean isReady()
    {
        return ( initialized == true && enabled == true);
    }

    public static void setMaxCacheSize( int maxSize ) {
        // The multiply is done in long, so large megabyte counts cannot overflow int. For example,
        // 64 gives 64*1024*1024 = 67108864 bytes, and 0 gives a limit of 0.
        MAX_CACHE_SIZE = maxSize * 1024L * 1024L;
        // A zero or negative size turns the whole cache off but keeps the rest of its state. A
        // later positive size turns it back on.
        if ( maxSize <= 0 ) {
	    enabled = false;
            log.warning( "In memory cache will be disabled." );
        } else { 
	    enabled = true;
            log.info( "In memory cache limit set to: " + maxSize + "MB") ;
        }
    }
    
    public static long getMaxCacheSize() {
	return MAX_CACHE_SIZE;
    }
    
    public static void setMaxObjects( int n ) {
        MAX_OBJECTS = n;
    }

    public static int getMaxObjects() {
	return MAX_OBJECTS;
    }

    public static void setReportStats( boolean b ) {
	_poll_statistics = b;
    }

    public static synchronized void init() 
    {
	// Synchronized and idempotent: repeated calls do nothing until destroy resets initialized.
	if (initialized == true) return;

	try
	{
            // Initial capacity 11 and load factor 0.95, so the table grows only when it is nearly
            // full.
            subRegions = new Hashtable(11, .95f); 
	    count = 0; currentCacheSize = 0L;
	    // Set even when the cache is disabled. isReady still returns false in that case because it
	    // also checks enabled.
	    initialized = true;

	    log.info( "Spatial Data Cache opened. Region=" + ROOT_REGION + "." ) ;
            log.info( "\tmax_cache_size=" + MAX_CACHE_SIZE/1024/1024 + " MB." ) ;

	    // The poller starts only if setReportStats(true) was called before this first successful
	    // init.
	    if (_poll_statistics) 
		startStatsPoller();		    								
	}
	catch (Exception e)
	{
            log.log( Level.SEVERE, "Error initializing cache manager.", e );
	}
    }
        
    
    public static void destroy()
    {
        // The poller is stopped before the early return, so it halts even when the cache was never
        // initialized or is disabled.
        if (pollerThread != null) pollerThread.stopMe(); 
	pollerThread = null;

        // When the cache is disabled the method returns here, so subregions are not cleared and
        // initialized stays as it was.
        if (!initialized || !enabled) return;

	try
	{
            Enumeration ee = subRegions.elements();
            for( ; ee.hasMoreElements(); )
            {
                ((SubRegion)ee.nextElement()).clear();
            }

            subRegions.clear();           
	    
            if( pollerThread != null) pollerThread.stopMe();
	    pollerThread = null;
	}
	catch( Exception ex)
	{
	    log.severe( ex.getMessage() );
        }
        finally
	{
	    // Resetting the flag in finally lets a later init build a fresh table, even after a failed
	    // clear.
	    initialized = false;
	}
    }
    
    
    public static boolean hasRoom( int proposedObjectSize )
    {
	// The comparison is strict and uses the current total plus the proposed size. For example,
	// with a 32 MB limit, 30 MB used and a 3 MB object gives 33 MB, so the answer is false. An
	// object that exactly fills the cache is also refused.
	return ( currentCacheSize + proposedObjectSize ) < MAX_CACHE_SIZE;
    }
    public static void increaseSize( long size )
    {
	currentCacheSize += size;
    }
    public static void decreaseSize( long size )
    {
	currentCacheSize -= size;
    }
    public static long getCurrentSize()
    {
	return currentCacheSize;
    }
    
    public static String getSubRegionName( Connection conn )
    {
        try
	{
	    DatabaseMetaData dm = conn.getMetaData();
	    // Any failure reading the connection metadata is logged and gives null instead of a name.
	    return getSubRegionName( dm.getUserName(), dm.getURL() );
	}
	catch( Exception ex)
	{
	    log.severe( ex.getMessage() );
	    return null;
	}
    }
    
    
    public static String getSubRegionName( String user, String dbUrl )
    {
        // The user is lower-cased and the URL is kept as given, with "default" or "url" used for
        // nulls. For example, user "GIS" with URL "U" gives "sdovis_subreg_gis_U".
        return "sdovis_subreg_" 
                + ( user == null ? "default" : user.toLowerCase()) 
                + "_" 
		+ ( dbUrl == null ? "url" : dbUrl );
    }
    
    public static synchronized String createSubRegion( Connection conn )
    {
	try 
	{
	    DatabaseMetaData md = conn.getMetaData();
	    return createSubRegion(md.getUserName(), md.getURL() );
	}
	catch( Exception ex) 
	{
	    log.severe( ex.getMessage() );
	    return null;
	}		
    }

    
    public static synchronized String createSubRegion( String user, String dbUrl )
    {
      // When the cache is not ready, null is returned and nothing is created.
      if( initialized == true && enabled == true){

	String subRegionName = getSubRegionName(user, dbUrl );
	// An existing name is returned unchanged, so repeated calls for the same user and URL share
	// one SubRegion.
	if( subRegionExists( subRegionName ) )
	{
	    return subRegionName;
	}
	
	SubRegion region = new SubRegion( subRegionName );
	subRegions.put( subRegionName, region );

	log.info( "sub region " + subRegionName + " created in cache." );
	return subRegionName;
      }
      else
	  return null;
    }

    
    /**
     * Same as the user/URL form, but it takes a finished name. A null name returns null.
     */
    public static synchronized String createSubRegion( String subRegionName )
    {
	if (initialized == false || enabled == false || subRegionName == null)
	    return null;

	if( subRegionExists( subRegionName ) )
	{
		return subRegionName;
	}
	
	SubRegion region = new SubRegion( subRegionName );
	subRegions.put( subRegionName, region );

	log.info( "sub region " + subRegionName + " created in cache." );
	return subRegionName;
    }

    
    public static void createGroup( String subRegionName, String groupName )
    {
	if (initialized == false || enabled == false)
	    return;

        // An existing group is left alone. groupExists is false when the cache is not ready, but
        // the check above has already returned in that case.
        if( groupExists( subRegionName, groupName))
	    return;

    log.info( "creating a cache group: " + subRegionName + " : " + groupName + "." );
	
	try
	{
	    // A missing subregion becomes an exception that is logged, so the caller sees no error.
	    SubRegion subRegion = getSubRegion( subRegionName );
	    if( subRegion == null)
		throw new Exception( "cannot find the specified subregion: " + subRegionName );
	
	    subRegion.createNewGroup( groupName, 0, false );
	}
	catch( Exception ex )
	{
	    log.severe( ex.getMessage() );
	}
    }

    
    //
    //   Region management methods
    //
    
    public static synchronized boolean subRegionExists( String name )
    {
        if (initialized == false || enabled == false)
            return false;

	return subRegions.containsKey( name );
    }

        
    public static synchronized SubRegion getSubRegion( String name )
    {
	return (SubRegion) subRegions.get( name );
    }
    
    
    public static synchronized boolean groupExists( String subRegionName, String groupName )
    {
        if (initialized == false || enabled == false)
            return false;

	SubRegion subRegion = getSubRegion( subRegionName );
	if( subRegion == null)
	    return false;
	
	return subRegion.groupExists( groupName );
    }
    
    
    public static synchronized CacheGroup getGroup( String subRegionName, String groupName )
    {
	if (initialized == false || enabled == false)
            return null;

	SubRegion subRegion = getSubRegion( subRegionName );
	if( subRegion == null)
	    return null;
	
	return subRegion.getGroup( groupName );
    }

    public static synchronized void removeGroup( String subRegionName, String groupName )
    {
	if (initialized == false || enabled == false)
            return;

	SubRegion subRegion = getSubRegion( subRegionName );
	if( subRegion == null)
	    return;
	
	subRegion.removeGroup( groupName);
    }

    public static void createGeomGroup( String subRegionName, String groupName, int zoomLevel, boolean preferPinned )
    {
	if (initialized == false || enabled == false)
	    return;

        // Skips only when the group exists and its pinned flag already matches preferPinned. An
        // existing group whose flag differs reaches createNewGroup again with the new zoom level
        // and flag.
        if( groupExists( subRegionName, groupName) && getSubRegion( subRegionName).getGroup( groupName).isPinned() == preferPinned)
	    return;

    log.info( "Creating/replacing a geometry cache group: " + subRegionName + " : " + groupName + "." );
	
	try
	{
	    SubRegion subRegion = getSubRegion( subRegionName );
	    if( subRegion == null)
		throw new Exception( "cannot find the specified subregion: " + subRegionName );
	
	    subRegion.createNewGroup( groupName, zoomLevel, preferPinned );
	}
	catch( Exception ex )
	{
	    log.severe( ex.getMessage() );
	}
    }
    
    public static void createImageGroup( String subRegionName, String groupName )
    {
	if (initialized == false || enabled == false)
	    return;

        if( groupExists( subRegionName, groupName))
	    return;

    log.info( "creating an image cache group: " + subRegionName + " : " + groupName + "." );
	
	try
	{
            // If the subregion is missing, getSubRegion returns null. The resulting
            // NullPointerException is caught and logged, and no group is created.
            getSubRegion( subRegionName).createNewGroup( groupName, 0, false);
	}
	catch( Exception ex )
	{
	    log.severe( ex.getMessage() );
	}
    }

    

    public static void createGeoRasterGroup( String subRegionName, String groupName )
    {
	if (initialized == false || enabled == false)
	    return;

	if( groupExists( subRegionName, groupName))
	    return;

	log.info( "creating an image cache group: " + subRegionName + " : " + groupName + "." );
	
	try
	{
	    getSubRegion( subRegionName).createNewGroup( groupName, 0, false);
	}
	catch( Exception ex )
	{
	    log.severe( ex.getMessage() );
	}
    }
    
    
    
    public static void createImageURLGroup( String subRegionName, String groupName )
    {
	if (initialized == false || enabled == false)
	    return;

	if( groupExists( subRegionName, groupName))
	    return;

	log.info( "creating an image URL cache group: " + subRegionName + " : " + groupName + "." );
	
	try
	{
	    getSubRegion( subRegionName).createNewGroup( groupName, 0, false);
	}
	catch( Exception ex )
	{
	    log.severe( ex.getMessage() );
	}
    }
    

    public static void createWFSGroup( String subRegionName, String groupName )
    {
	if (initialized == false || enabled == false)
	    return;

        if( groupExists( subRegionName, groupName))
	    return;
		    
	log.info( "creating an WFS cache group: " + subRegionName + " : " + groupName + "." );
	
	try
	{
	    getSubRegion( subRegionName).createNewGroup( groupName, 0, false);
	}
	catch( Exception ex )
	{
	    log.severe( ex.getMessage() );
	}
    }

    
    //////////////////// --------------- operational methods  -----------------
    
    public static synchronized Object getWFSCapabilities( String key, String subRegionName, String groupName)
    {
	  if (initialized == false || enabled == false)
	      return null;

    
	try
	{
	    // getGroup returns null for an unknown subregion or group. The dereference then throws,
	    // and the catch turns that into a warning and a null result. The same pattern serves the
	    // geometry, image and GeoRaster getters below.
	    return getGroup( subRegionName, groupName).get( key );
	}
	catch( Exception ex )
	{
	    log.warning( "cannot get object using WFS cache loader." );
	    return null;
	}
    }

    
    public static synchronized void put( String subRegionName, String groupName, Object key, Object value, long size)
    {
        try
        {
            CacheGroup group = getGroup( subRegionName, groupName);
            // Values are dropped silently when the cache is not ready or the group does not exist,
            // because getGroup returns null in both cases.
            if( group == null)
            {
                return;
            }
            group.put( key, value, size);
        }
        catch( Exception ex)
        {
	    log.severe( ex.getMessage());
        }
    }


    
    public static synchronized Object getGeometry( String key, Object desiredPrecision, String subRegionName, String groupName)
    {
	  if (initialized == false || enabled == false)
          return null;

	  try {
        return getGroup( subRegionName, groupName).get( key);
      }
      catch( Exception ex)
      {
        log.warning( "cannot get object using geom cache loader." );
        return null;
      }
    }


    
    public static synchronized Object getImage( String key, Object desiredPrecision, String subRegionName, String groupName)
    {
	  if (initialized == false || enabled == false)
          return null;

      try {
        return getGroup( subRegionName, groupName).get( key);
      }
      catch( Exception ex)
      {
	    log.warning( "cannot get image from cache." );
            return null;
      }
    }
   

    
    public static synchronized Object getGeoRasterBlock( String key, Object desiredPrecision, String subRegionName, String groupName)
    {
    if (initialized == false || enabled == false)
      return null;

    try {
      return getGroup( subRegionName, groupName).get( key);
    }
    catch( Exception ex)
    {
      log.warning( "cannot load image using cache loader." );
      return null;
    }
  }
    
    
    public static void invalidate( String subRegionName)
    {
        if (initialized == false || enabled == false)
            return;

	    try
	    {
            // Clears one subregion. An unknown name throws a NullPointerException here, which is
            // logged.
            getSubRegion( subRegionName).clear();
            log.info( "Invalidated subregion " + subRegionName);
        }
        catch( Exception ex)
        {
	      log.severe( ex.getMessage() );
        }
    } 
    
    public static void invalidate( String subRegionName, String groupName)
    {
        if (initialized == false || enabled == false)
            return;

	    try
	    {
            getGroup( subRegionName, groupName).clear();
            log.info( "Invalidated group " + groupName + " in subregion " + subRegionName);
        }
        catch( Exception ex)
        {
	      log.severe( ex.getMessage() );
        }
    }    

    
    public static void invalidate()
    {
        if (initialized == false || enabled == false)
            return;

        try
        {
	    Enumeration ee = subRegions.elements();
	    for( ; ee.hasMoreElements(); )
	    {
                ((SubRegion) ee.nextElement()).invalidate();            	
	    }
            // The byte total is reset only after every subregion has been invalidated. An
            // exception part-way through skips this reset.
            currentCacheSize = 0L;
        }
        catch( Exception ex)
        {
	    log.severe( ex.getMessage() );
        }
    }

    public static String collectStatistics()
    {
        if (initialized == false || enabled == false)
            return "Cache Info: cache not initialized or enabled.";

	try 
	{  
            // Sizes are shown in kilobytes using integer division. For example, a limit of
            // 33554432 bytes prints as 32768kb, and a total of 1536000 bytes prints as 1500 kb.
            StringBuffer info = new StringBuffer("\nMapViewer Spatial Data Cache info (upper limit="+ MAX_CACHE_SIZE/1024 +"kb):\n" +
		    "\tIn Memory Cache Size:     " + currentCacheSize/1024 + " kb\n");
	    
	    Enumeration ee = subRegions.elements();
	    for( ; ee.hasMoreElements(); )
	    {
                // Each subregion adds its own report, in the Hashtable's enumeration order, which
                // is not the order of creation.
                info.append(((SubRegion) ee.nextElement()).report(1));
	    }
	
	    return info.toString();
	}
	catch( Exception ex) 
	{ 
	    log.severe( ex.getMessage() );
	    return ex.getMessage();
	}		
     }
    
    
    /**
     * Daemon-less thread that logs collectStatistics about every five minutes until stopMe sets
     * the volatile stop flag.
     */
    static class PollerThread extends Thread
    {
        volatile boolean stop = false;
        public void stopMe () { stop = true; }
	public boolean getStop() { return stop; }
        
        public void run()
        {
            long started = System.currentTimeMillis();
            while (!stop)
            {
                long now = System.currentTimeMillis();
                // The first pass always sleeps, because almost no time has passed since started.
                // After the sleep the elapsed time reaches five minutes, a report is logged, the
                // clock resets, and the cycle repeats.
                if (now - started >= 1000*60*5) // 5 mins
                {
                    started = now;
                    log.info(collectStatistics());
                }
                else
                {
                    try 
                    {
                        // The sleep is never interrupted by stopMe, so a stop request takes effect
                        // only after the current sleep ends, up to five minutes later. Interrupts
                        // are swallowed.
                        Thread.sleep (1000*60*5); // 5 min
                    } catch (Exception ex) {}
                }
            }
        }
    }
    
    private static void startStatsPoller()
    {
	// Any poller still running is told to stop before it is replaced, so at most one keeps
	// reporting.
	if (pollerThread != null) 
	    if (!pollerThread.getStop()) pollerThread.stopMe();
        
        pollerThread = new PollerThread();
        pollerThread.start();
    }    
}
