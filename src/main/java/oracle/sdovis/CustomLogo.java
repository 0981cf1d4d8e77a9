/*
 * Holds a logo image for one file name or http URL, plus a placement hint. The image is loaded
 * eagerly in the constructor, which throws IllegalArgumentException when it cannot load. It is
 * kept only through a WeakReference, so the garbage collector may reclaim it, and getLogo reloads
 * it from the saved name when that has happened.
 */
package oracle.sdovis;

import java.awt.Image;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.util.ImageUtils;

class CustomLogo 
{
  private static Logger log = LogFactory.getLogger( LogFactory.LoggerEnum.SDOVIS );
	
  /**
   * Weak, so a collected image is reloaded from the file field on the next getLogo call.
   */
  private WeakReference logo;
  private String file;
  private String positionHint;
  
  public static final String NORTH = "NORTH"; 
  public static final String EAST = "EAST"; 
  public static final String SOUTH = "SOUTH"; 
  public static final String WEST = "WEST"; 
  public static final String NORTH_EAST = "NORTH_EAST"; 
  public static final String SOUTH_EAST = "SOUTH_EAST"; 
  public static final String SOUTH_WEST = "SOUTH_WEST"; 
  public static final String NORTH_WEST = "NORTH_WEST"; 
  public static final String CENTER = "CENTER";

  /**
   * The only accepted position names. The match is exact and case-sensitive.
   */
  static String[] POSITIONS = {
                                NORTH,
                                EAST,
                                SOUTH,
                                WEST,
                                NORTH_EAST,
                                SOUTH_EAST,
                                SOUTH_WEST,
                                NORTH_WEST,
                                CENTER
                              };
  
  public  CustomLogo( String fileName, String position )
  {
        if( ( fileName != null ) && ( fileName.length() != 0 ) )
        {
          URL url = null;
          try
          {
            // Only names that start with "HTTP:", in any letter case, are parsed as URLs. All
            // other names, including ones starting "https:", go to the file-path loader.
            if( fileName.toUpperCase().startsWith( "HTTP:" ) )
            {
              url = new URL( fileName );
            }
            
          }
          catch( MalformedURLException mue )
          {
            throw new IllegalArgumentException( "malformed logo image url." );
          }
          Image logoImg = ( url != null ) ? ImageUtils.blockingLoad( url ) : ImageUtils.blockingLoad( fileName );
          
  
          if (logoImg == null)
          {
              log.severe( "cannot load logo image from " + fileName );
              throw new IllegalArgumentException( "no such logo image file." );
          }
          
          // A null or unrecognised position falls back to SOUTH_EAST. For example, "south" is
          // lower case, fails the exact match, and becomes SOUTH_EAST.
          if( position == null || !validPosition( position ) )
          {
            positionHint = SOUTH_EAST; // default
          }
          else
              positionHint = position;

          this.file = fileName; // remember for reload
          this.logo = new WeakReference( logoImg );
        }
        else
          throw new IllegalArgumentException( "no such logo image file." );
  }
  
  
  private boolean validPosition( String s )
  {
    for( int i=0; i < POSITIONS.length; i++ )
      if (POSITIONS[ i ].equals( s ))
          return true;
     return false;
  }
  
  public Image getLogo()
  {
    // Returns the cached image if the collector has not reclaimed it.
    Image img = ( Image ) logo.get();
    
    if( img != null )
        return img;
    
    URL url = null;
    try
    {
      if( file.toUpperCase().startsWith( "HTTP:" ) )
      {
        url = new URL( file );
      }
      
    }
    catch( MalformedURLException mue )
    {
      log.log( Level.SEVERE, mue.getMessage(), mue );
      return null;
    }

    /* reload the logo image */
    log.finest( "reloading logo image..." );
    // Reloads using the same URL-or-file rule as the constructor, and wraps the result in a new
    // WeakReference. If the load fails, the failure is logged and null is returned instead of
    // throwing.
    img = ( url != null ) ? ImageUtils.blockingLoad( url ) : ImageUtils.blockingLoad( file );

    if( img != null )
    {
        this.logo = new WeakReference( img );
        return img;
    }
    else
    {
        log.severe( "cannot load logo image from " + file );
        return null;
    }

  }
  
  public String getPositionHint()
  {
    return positionHint;
  }
  
}
