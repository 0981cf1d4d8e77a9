/*
 * Static helpers for a map-rendering layer. They parse coordinate strings into double arrays and
 * build AWT shapes and bounding boxes from them. They read bytes or text from URLs, files and JDBC
 * LOBs, and open Oracle JDBC connections and probe their version banners. Through SQL that calls
 * sdo_cs.transform, they move coordinates, rectangles and geometries between spatial reference
 * systems, map SRIDs, and switch Workspace Manager workspaces. Some methods take the caller's
 * Connection and leave it open; others get one from a data-source name through DSUtil or DSManager
 * and release it in their finally block. The only shared state is the static logger and the
 * DDLKeys table, and many failures are logged and turned into null, 0, false or unchanged input
 * instead of being thrown.
 */
package oracle.sdovis.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import oracle.jdbc.OracleConnection;
import oracle.lbs.webmapserver.EPSG2SDO;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyleCache;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.style.Style;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * All members are static, so callers use the class directly; the public no-argument constructor
 * creates an object with no state.
 */
public class Util
{
  /**
   * Single logger for the whole class; methods that swallow an exception usually report it here
   * before returning their fallback value.
   */
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
  
  public Util()
  {
  }
  
  /**
   * Parses numbers separated by whitespace, commas or semicolons, e.g. "1,2;3 4" gives {1,2,3,4}.
   * It stops at the first token that is not a number, so "1,2,x,3" gives {1,2}. Returns null when
   * the text does not start with a number, and also on a read error.
   */
  static public double[] convert( String s )
  {
    int n=0;
    // Upper bound on how many numbers can fit: k one-character numbers with single separators need
    // 2k-1 characters, so k never exceeds length/2+1.
    double[] n_ = new double[s.length()/2+1];
   
    StreamTokenizer st_ = new StreamTokenizer( new StringReader(s.trim()) );
    // Commas and semicolons become plain separators, so the tokenizer returns only the numeric
    // tokens between them.
    st_.whitespaceChars(',', ',');
    st_.whitespaceChars(';',';');
    
    try 
    {
       while( st_.nextToken()==StreamTokenizer.TT_NUMBER )
          n_[n++] = st_.nval; 
    } catch(IOException e_)
    {
        e_.printStackTrace();
        return null;
    } finally 
    {
        st_ = null;
    }
    
    // An empty string, or one whose first token is not a number, yields null rather than an empty
    // array.
    if( n==0 ) return null;
    
    // Copies into an array sized to the count actually parsed, so callers can rely on ret_.length.
    double[] ret_ = new double[n];

    for( int i=0; i<n; i++)
       ret_[i] = n_[i];
    n_ = null;
    
    return ret_;
  }


  /**
   * StringTokenizer treats every character of delim as a separator and drops empty tokens: "a,,b"
   * split by "," gives [a, b], and "a;b,c" split by ";," gives [a, b, c].
   */
  static public ArrayList splitBy( String s, String delim )
  {
     StringTokenizer tk_ = new StringTokenizer( s, delim );
     ArrayList al_ = new ArrayList();

     while( tk_.hasMoreTokens() )
         al_.add( tk_.nextToken() );

     return al_;    
  }

  /**
   * Reads n as x,y pairs: it moves to the first pair and draws lines to the rest, ignoring a
   * trailing odd value. It closes the path when asked. Even-odd winding decides which
   * self-overlapping areas count as inside. The array needs at least two values.
   */
  static public Shape getShape(double[] n,boolean closed)
  {
      GeneralPath gp_ = new GeneralPath(GeneralPath.WIND_EVEN_ODD);

      gp_.moveTo( (float) n[0], (float) n[1] );
      for( int i=1; i<n.length / 2; i++ )
          gp_.lineTo( (float) n[ i*2], (float) n[ i*2 +1] );
      if( closed ) gp_.closePath();

      return gp_;
  }
  /**
   * Scans x,y pairs for their extremes and returns x, y, width and height. For {0,5, 3,1, 2,4}
   * that gives minX 0, maxX 3, minY 1, maxY 5, which is the rectangle (0,1,3,4). The array needs
   * at least two values.
   */
  public static java.awt.geom.Rectangle2D.Double mbr(double[] ord)
  {
    double minX = ord[0], maxX = ord[0];
    double minY = ord[1], maxY = ord[1];
    for (int i = 1; i < ord.length / 2; i++) {
      if (minX > ord[i * 2])
        minX = ord[i * 2];
      if (maxX < ord[i * 2])
        maxX = ord[i * 2];
      if (minY > ord[i * 2 + 1])
        minY = ord[i * 2 + 1];
      if (maxY < ord[i * 2 + 1])
        maxY = ord[i * 2 + 1];
    }
    return new java.awt.geom.Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
  }

    /**
     * Downloads the whole response body into memory. Any exception, including a URL whose
     * connection is not an HttpURLConnection (the cast fails), is logged and turns into null. The
     * finally block closes the stream and disconnects on both paths.
     */
    public static byte[] readBinaryFromURL(URL url)
    {
       HttpURLConnection urlc = null;
       InputStream inputStream = null;

      try
      {
          if(url.getProtocol().equals("https"))
          {
              // For https, SSLUtil may supply a socket factory for the host; when it returns null,
              // the connection keeps the default factory.
              urlc = (HttpsURLConnection) url.openConnection() ;
              SSLSocketFactory sslsf = SSLUtil.getSSLSocketFactory(url.getHost());
              if( sslsf != null )
              {
                  ((HttpsURLConnection)urlc).setSSLSocketFactory( sslsf );
              }
          }
          else
          {
              urlc = (HttpURLConnection )url.openConnection() ;
          }

          // Turns off caching so each call fetches the resource again.
          urlc.setUseCaches(false);
          inputStream = urlc.getInputStream();
          byte buff[] = new byte[65536];
          int bytesRead = 0;
          int count = 0;
          ByteArrayOutputStream boutStream =     new ByteArrayOutputStream();
          // read returns -1 at end of stream, which ends the copy loop; each chunk of up to 64 KiB
          // is appended in order.
          bytesRead = inputStream.read(buff);
          while (bytesRead > 0)
          {
             boutStream.write(buff, 0, bytesRead);
             bytesRead = inputStream.read(buff);
          }

          return boutStream.toByteArray();
      }

      catch(Exception e)
      {
    	  log.log(Level.SEVERE, e.getMessage(), e);
          return null;
      }
       finally
       {
         try
         {
           if (inputStream != null) inputStream.close();
         } catch (java.io.IOException e){}
         if (urlc != null) urlc.disconnect();
	   }
  }

  /**
   * Convenience form: a malformed URL string is logged and gives null, just as a failed download
   * does.
   */
  public static byte[] readBinaryFromURL(String url)
  {
      byte[] ret=null;
      try{
          ret = readBinaryFromURL(new URL(url));
      }
      catch(Exception e)
      {
    	  log.log(Level.SEVERE, e.getMessage(), e);
          ret = null;
      }

      return ret;
  }

  /**
   * Reads a file into one array by collecting 2048-byte blocks in a Vector and joining them at the
   * end. A read that returns fewer than 2048 bytes is taken as the last one, and its count becomes
   * the tail length. For example, 5000 bytes read as 2048, 2048 and 904 give a 5000-byte array. An
   * empty file returns null; I/O errors propagate after the stream is closed.
   */
  public static byte[] readFile( String filename ) throws IOException
  {
    Vector<byte[]> v = new Vector<byte[]>(32);
    byte[] b_ = new byte[2048];
    int nbRead=0;
    int totalSize=0;
    
    FileInputStream fos_ = new FileInputStream( filename );
    try {

    while( true )
    {
       nbRead = fos_.read(b_);
       
       if( nbRead != b_.length ) break;
       
       // The filled buffer is stored and a fresh one allocated, so the next read cannot overwrite
       // a block already kept.
       v.addElement( b_ );
       b_ = new byte[2048];
    }

    } finally {
    fos_.close();
    }

    // A final read of -1 counts as a zero-length tail; with no stored blocks either, the file was
    // empty and null comes back.
    if( nbRead<=0 )
    {
       // the file size may be an exact multiple of the block size
       if( v.size() == 0 ) return null;
       nbRead = 0;
    }
    
    // Size is the full blocks plus the tail: two stored blocks and a 904-byte tail give 2*2048+904
    // = 5000.
    byte[] all_ = new byte[ v.size()*2048 + nbRead ];
    int i=0;
    while( i < v.size() )
    {
       System.arraycopy(  v.elementAt(i++), 0, all_, totalSize, 2048 );
       totalSize += 2048;
    }
    
    System.arraycopy( b_, 0, all_, totalSize, nbRead );
    
    return all_;
  }
  
  /**
   * Opens an OCI connection from a TNS alias. The Oracle driver is registered only when no JDBC
   * driver is registered yet. A prefetch of zero or below becomes 32 rows. Auto-commit is switched
   * off, so the caller must commit or roll back. Any failure is logged with the TNS name and
   * returns null.
   */
  public static Connection connect( String uid, String pwd, String tns, int prefetch )
  {
    String drvStr2Use_ = "jdbc:oracle:oci8:@" + tns;
    Connection conn_ = null;

    if( prefetch<=0 ) prefetch =  32;
    
    try 
    {
          if( !DriverManager.getDrivers().hasMoreElements() )
             DriverManager.registerDriver(new oracle.jdbc.OracleDriver());

          conn_ = DriverManager.getConnection(drvStr2Use_, uid, pwd);
          ((OracleConnection) conn_).setDefaultRowPrefetch(prefetch);
          conn_.setAutoCommit(false);
          
    } catch (Exception e) 
    {
    	  log.severe("Failed to connect using TNS name: " + tns);
    	  log.log(Level.SEVERE, e.getMessage(), e);
          return null;
    }
    
    return conn_;
  }
  
  /**
   * Opens a connection with the driver kind chosen by getConnStr. If that attempt throws an
   * SQLException or any Error, it logs a warning and retries once with a thin-driver URL built
   * from the same host, port and SID. The method returns null only when the retry also fails.
   * Auto-commit is then disabled, and a failure to do so is ignored.
   */
  public static Connection connect(String host, String sid, String port,
                                   String uid, String pwd, String supposedDriverStr2Use,
                                   int prefetch)
  {
    String drvStr2Use_ = null;
    Connection conn_ = null;

    drvStr2Use_ = getConnStr(supposedDriverStr2Use,host, port,sid);
    
    if( prefetch<=0 ) prefetch =  32;
    
    try 
    {
      if( !DriverManager.getDrivers().hasMoreElements() )
         DriverManager.registerDriver(new oracle.jdbc.OracleDriver());

      conn_ = DriverManager.getConnection(drvStr2Use_, uid, pwd);
      ((OracleConnection) conn_).setDefaultRowPrefetch(prefetch);
      
    } catch (SQLException e) 
    {
        log.log(Level.WARNING, e.getMessage(), e );
      
        log.warning("connecting to database using jdbc thin driver...");
        drvStr2Use_ = getConnStr("thin",host,port,sid);

        try 
        {
            if( !DriverManager.getDrivers().hasMoreElements() )
                DriverManager.registerDriver(new oracle.jdbc.OracleDriver());
              
            conn_ = DriverManager.getConnection(drvStr2Use_, uid, pwd);
            ((OracleConnection) conn_).setDefaultRowPrefetch(prefetch);
            
         } catch (SQLException e_) 
          {
              log.log(Level.SEVERE, e_.getMessage(), e_);
              return null;
         }
    } catch (Error e) 
      {
   	      log.log(Level.WARNING, e.getMessage(), e );
         
          log.warning("connecting to database using jdbc thin driver...");
          drvStr2Use_ = getConnStr("thin",host,port,sid);

          try 
          {
              if( !DriverManager.getDrivers().hasMoreElements() )
                 DriverManager.registerDriver(new oracle.jdbc.OracleDriver());
                 
              conn_ = DriverManager.getConnection(drvStr2Use_, uid, pwd);
              ((OracleConnection) conn_).setDefaultRowPrefetch(prefetch);
              
          } catch (SQLException se)
          {
              log.log(Level.SEVERE, se.getMessage(), se);
              return null;
          }
      }
        
      // Every failed path has already returned, so conn_ holds a live connection here.
      try{ conn_.setAutoCommit(false); } catch( SQLException e ){}    
      return conn_;
  }

  /**
   * Driver version string from the connection metadata, or null after printing the SQLException to
   * stderr.
   */
  public static String getJDBCDriverVersion( Connection conn )
  {
      String s = null;
      try {
            s = conn.getMetaData().getDriverVersion();
      } catch (SQLException e)
      {
          e.printStackTrace(System.err);
      }
      return s;
  }

  /**
   * Product version banner used by the version tests below; null when the metadata call fails.
   */
  public static String getDBVersion( Connection conn )
  {
      String s = null;
      try {
            s = conn.getMetaData().getDatabaseProductVersion();
      } catch (SQLException e)
      {
          e.printStackTrace(System.err);
      }
      return s;
  }

  public static String getDBName( Connection conn )
  {
      String s = null;
      try {
            s = conn.getMetaData().getDatabaseProductName();
      } catch (SQLException e)
      {
          e.printStackTrace(System.err);
      }
      return s;
  }


  /**
   * Decides from substrings of the banner. "Oracle8i" or "Oracle7" gives true; "Oracle9i", an
   * unknown banner or a null version gives false. 8i and 9i are tested before 7.
   */
  public static boolean isPre9i( Connection conn )
  {
      String ver = getDBVersion( conn );
      if( ver == null ) return false;
      if( ver.indexOf("Oracle8i") >= 0 ) return true;
      else if( ver.indexOf("Oracle9i") >= 0 ) return false;
      else if( ver.indexOf("Oracle7") >= 0 ) return true;
      else return false;

  }

  public static boolean is9i( Connection conn )
  {
      String ver = getDBVersion( conn );
      return ver != null && ver.indexOf("Oracle9i") >= 0;
  }

  /**
   * Needs both the "Oracle10" product text and a " 10." release number later in the banner, so a
   * banner that has only one of them is not reported as 10g.
   */
  public static boolean is10g( Connection conn )
  {
      String ver = getDBVersion( conn );
      if( ver != null && ver.indexOf("Oracle10") >= 0 && ver.indexOf(" 10.") > 0 ) return true;
      else return false;
  }

  /**
   * Matches " 11." anywhere after the first character; the leading space keeps, for example,
   * "1.11." from matching.
   */
  public static boolean is11g( Connection conn )
  {
      String ver = getDBVersion( conn );
      if( ver != null && ver.indexOf(" 11.") > 0 ) return true;
      else return false;
  }

  public static boolean is10gOrAfter( Connection conn )
  {
      String ver = getDBVersion( conn );      
      return is10gOrAfter( ver );
  }

  /**
   * A banner counts as 10g or later when it contains " 10." or passes is11gOrAfter; a null banner
   * gives false.
   */
  public static boolean is10gOrAfter( String dbVer )
  {
      if( dbVer == null ) return false;
      if( dbVer.indexOf(" 10.") > 0 || is11gOrAfter( dbVer ) ) return true;
      else return false;
  }

  public static boolean is11gOrAfter( Connection conn )
  {
      String ver = getDBVersion( conn );
      return is11gOrAfter( ver );
  }

  /**
   * Only the " 11." and " 12." release markers are recognised. For example, "... Release 12.1.0
   * ..." gives true, and a banner with any other release number gives false.
   */
  public static boolean is11gOrAfter( String dbVer )
  {
      if( dbVer == null ) return false;
      if( dbVer.indexOf(" 11.") > 0 || dbVer.indexOf(" 12.") > 0) return true;
      else return false;
  }

  /**
   * Reads the session's current schema through SYS_CONTEXT. It returns null when the connection is
   * null, the query returns no row, or an exception occurs. The statement and result set are
   * closed here, but the connection is left open for the caller.
   */
  public static String getCurrentSchema(Connection conn, String defaultDB )
  {
	  if( conn == null ) return null;
	  
	  String sql = "SELECT SYS_CONTEXT('USERENV','CURRENT_SCHEMA') from DUAL";
	  Statement stmt 			= null;
	  ResultSet rs				= null;
	  
	  try
	  {
		  stmt = conn.createStatement();		  
		  rs = stmt.executeQuery( sql );		  
		  String dbu = null;
		  if( rs.next() )
			 dbu = rs.getString(1);
		  else
		  {
			  log.warning("Empty result set when querying CURRENT_SCHEMA.");
			  return null;
		  }
		  return dbu;
	  }catch(Exception e)
	  {
		  log.log(Level.WARNING, e.getMessage(), e );
		  return null;
	  }
	  finally
	  {
		  try
		  {
			  if( rs != null )
				  rs.close();			  
		  }catch(Exception e){}
		  
	      try
	      {
	    	  if( stmt != null )
	    		  stmt.close();	    	  
	      }catch(Exception e){}	      
	  }
  }  
  
  /**
   * Pure range test on the number: 1 to 32767 gives true, while 0, negatives and 32768 or more
   * give false. No database lookup is made.
   */
  public static boolean isGeodetic( int srid )
  {
      boolean ret = false;
      if( srid > 0 && srid < 32768 )
      {
         ret = true;
      }
      return ret;
  }

  public static String getConnStr( String supposedDriverStr2Use, String host,  String port, String sid )
  {
      String drvStr2Use_ = null;
      if( host==null || host.length()==0 || port==null || port.length()==0
          || sid==null || sid.length()==0 || supposedDriverStr2Use == null )
          return "jdbc:oracle:oci8:@";

      if( supposedDriverStr2Use.equalsIgnoreCase("default") )
      {
        return "jdbc:oracle:oci8:@";
      }
      else if( supposedDriverStr2Use.equalsIgnoreCase("thin") )
      {
          drvStr2Use_ = "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid;
          return drvStr2Use_;
      }
      else if( supposedDriverStr2Use.equalsIgnoreCase("oci8")
               || supposedDriverStr2Use.equalsIgnoreCase("oci") )
      {
          drvStr2Use_ = "jdbc:oracle:oci8:@" +
                                       "(DESCRIPTION = " +
                                       "(ADDRESS_LIST = " +
                                       "(ADDRESS = (PROTOCOL = TCP)(HOST = " +
                                       host +
                                       ")(PORT = " +
                                       port +
                                       ")))" +
                                       "(CONNECT_DATA = (SID = " +
                                       sid +
                                       ")))";
          return drvStr2Use_;
      }
      else if( supposedDriverStr2Use.equalsIgnoreCase("kprb") )
      {
          return null;
      }
      else
          return null;
  }

  /**
   * Centres the component on the primary screen using its current size, so it must already be
   * sized, e.g. after pack(), or the window lands off-centre.
   */
  static public void center(Component aw_)
  {
      Dimension dim_ = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension iD_ = aw_.getSize();
      aw_.setLocation((dim_.width - iD_.width) / 2,
                      (dim_.height - iD_.height) / 2);
  }

  static void which( String name )
  {
    return;
  }

  /**
   * Each keyword carries a trailing space because isQueryAllowed appends a space to every token
   * before comparing; this makes only whole words match, so "CREATED" does not match "CREATE ".
   */
  static String[] DDLKeys = { new String("CREATE "), new String("DROP "), new String("TRUNCATE "),
                              new String("ALTER "), new String("ANALYZE "), new String("AUDIT "), new String("COMMENT "),
                              new String("GRANT "), new String("NOAUDIT "), new String("RENAME "), new String("REVOKE "),
                              new String("DELETE "), new String("INSERT "), new String("UPDATE "), new String("LOCK "), new String("CALL ")
                            };

  /**
   * Rejects null text, text shorter than 10 characters, and text with a whole-word keyword from
   * DDLKeys, alone or directly after ";". Tokens are split on single whitespace characters after
   * upper-casing. For example, "select * from t; drop table t" is rejected because of the token
   * "DROP", while "SELECT name FROM roads" passes.
   */
  public static boolean isQueryAllowed( String s )
  {
    if( s == null || s.length() < 10 ) return false;

    boolean ret = true;

    String[] tokens_ = s.toUpperCase().split("\\s");
    String a_;

    for( int i=0; i<tokens_.length; i++ )
    {
      a_ = tokens_[i];
      // Runs of whitespace produce empty tokens from split, and these are skipped.
      if( a_.length() == 0 ) continue;

      a_ += " ";
      for( int j=0; j< DDLKeys.length; j++ )
        if( DDLKeys[j].equals( a_ ) || (";" + DDLKeys[j]).equals( a_ ) )
        {
          ret = false;
          // The break leaves only the keyword loop; the outer loop keeps scanning, but ret cannot
          // become true again.
          break;
        }
     }

    return ret;
  }

  /**
   * Used by dist to spot latitudes at a pole, where tan would blow up.
   */
  private static final double HalfPI = Math.PI / 2.0;

  /**
   * Transforms a box {minx, miny, maxx, maxy} from one SRID to another on the caller's connection,
   * which is left open. A box with any infinite or NaN corner comes back unchanged, the same test
   * isFullExtent applies. Otherwise the two corners become an optimized-rectangle polygon (element
   * info 1,1003,3), and the bounding box of the transformed geometry is returned. Errors give
   * null, and so does an empty result.
   */
  public static double[] convertMBR( double[] mbr,
                                     int from2d_srid,
                                     int to_srid,
                                     Connection conn )
  {
    if( mbr == null ) return null;
    if( Double.isInfinite(mbr[0] ) || Double.isNaN( mbr[0] ) ||
        Double.isInfinite(mbr[1] ) || Double.isNaN( mbr[1] ) ||
        Double.isInfinite(mbr[2] ) || Double.isNaN( mbr[2] ) ||
        Double.isInfinite(mbr[3] ) || Double.isNaN( mbr[3] ) )
        return mbr;
    
    double[] ret_ = null;
    String sql = "select sdo_cs.transform(MDSYS.SDO_GEOMETRY( 2003," +
	      "?, NULL,MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3),MDSYS.SDO_ORDINATE_ARRAY(?,?,?,?)),?) from dual";
    ResultSet rs = null;
	PreparedStatement ps = null;
	
    try
    {
    	ps = conn.prepareStatement( sql );
		ps.setInt(1, from2d_srid);
		ps.setDouble(2, mbr[0]);
		ps.setDouble(3, mbr[1]);		
		ps.setDouble(4, mbr[2]);
		ps.setDouble(5, mbr[3]);		
		ps.setInt(6, to_srid);

		rs = ps.executeQuery();
        if( rs.next() )
        {
        	STRUCT o = JDBCUtil.getOracleSTRUCT(rs, 1);
        	oracle.spatial.geometry.JGeometry jgeom = JGeometry.load(o);
        	ret_ = jgeom.getMBR();
        }
    }catch(Exception e)
    {
       log.warning("Exception while transforming input MBR: " +e);
       return null;
    }
    finally
    {	 	
       try
       {
         if( rs != null )
            rs.close();
       }catch(Exception e){log.log(Level.WARNING, e.getMessage(), e);}
	   
	   try
	   {
         if( ps != null )
            ps.close();
	   }catch(Exception e){log.log(Level.WARNING, e.getMessage(), e);}	  	 
    }

    return ret_;
  }

  /**
   * For planar data, returns the geometry's MBR as x, y, width and height. For geodetic data, it
   * passes the first six ordinates to EarthCGUtil.unisphere2LongLat, which fills two-element
   * longitude and latitude arrays. Their low and high entries then become the rectangle. The
   * geodetic branch needs at least six ordinates.
   */
  public static java.awt.geom.Rectangle2D geom2MBR( JGeometry jGeometry, boolean geodetic )
  {
     if( !geodetic )
     {
       double[] mbr = jGeometry.getMBR();

       return new Rectangle2D.Double( mbr[0], mbr[1], mbr[2]-mbr[0], mbr[3]-mbr[1]);  
     }else
     {
       double[] ords = null;           
       ords = jGeometry.getOrdinatesArray();
       
       // longitude range and latitude range
       double[] lon = new double[2];
       double[] lat = new double[2];
	   EarthCGUtil.unisphere2LongLat( ords[0],ords[1],ords[2],ords[3],ords[4],ords[5], lon, lat );
       return new Rectangle2D.Double( lon[0], lat[0], lon[1]-lon[0], lat[1]-lat[0]);
     }
  }

  /**
   * Finds the point at fraction deltaMps (0 to 1) of a polyline's total length. The first pass
   * sums the segment lengths. The second finds the first segment where the running length reaches
   * the target and interpolates inside it. For {0,0, 10,0, 10,10} at 0.75, the total is 20 and the
   * target 15; the second segment brings the running length to 20, so dm=(15-10)/10=0.5, giving
   * (10,5). Returns null for fewer than four ordinates or a fraction outside 0 to 1.
   */
  public static Point2D getLinePoint( double[] ords, double deltaMps )
  {
    double dm = deltaMps;
    double x1=0, y1=0, x2=0, y2=0;
    
    if( ords == null || ords.length < 4 ) return null;    
    if( deltaMps < 0 || deltaMps > 1 ) return null;

    double length = 0;
    for(int j=0; j< ords.length/2-1; j++)
    {                                
       x1 = ords[j*2];
       y1 = ords[1+j*2];                                
       x2 = ords[2+j*2];
       y2 = ords[3+j*2];                                               
       length += Math.sqrt( Math.pow( x1-x2, 2 ) + Math.pow( y1-y2, 2 ) );
    }
        
    length *= deltaMps;
    double l = 0;
    for(int j=0; j< ords.length/2-1; j++)
    {                                
       x1 = ords[j*2];
       y1 = ords[1+j*2];                                
       x2 = ords[2+j*2];
       y2 = ords[3+j*2];                                

       double dx = x2-x1;
       double dy = y2-y1;

       double len = Math.sqrt( dx*dx+dy*dy );
       
       l += len;
       // l-len is the length before this segment, so dm is the share of this segment still needed;
       // a fraction of 0 gives dm 0 and returns the first vertex.
       if( l >= length )
       {                
          dm = (length-(l-len))/len;
          break;
       }
    }
    
    double gx = x1 + (x2-x1)*dm;
    double gy = y1 + (y2-y1)*dm;               
                    
   
    return new java.awt.geom.Point2D.Double( gx, gy );
  }
  
  /**
   * Same length search as getLinePoint, but returns the endpoints {x1,y1,x2,y2} of the segment
   * that holds the target point. For {0,0, 10,0, 10,10} at 0.25, the target is 5 and the result is
   * {0,0,10,0}. Returns null for bad input or when no running length reaches the target.
   */
  public static double[] getLineSegment( double[] ords, double deltaMps )
  {
    double dm = deltaMps;
    double x1=0, y1=0, x2=0, y2=0;
        
    if( ords == null || ords.length < 4 ) return null;    
    if( deltaMps < 0 || deltaMps > 1 ) return null;

    double length = 0;
    for(int j=0; j< ords.length/2-1; j++)
    {                                
       x1 = ords[j*2];
       y1 = ords[1+j*2];                                
       x2 = ords[2+j*2];
       y2 = ords[3+j*2];                                               
       length += Math.sqrt( Math.pow( x1-x2, 2 ) + Math.pow( y1-y2, 2 ) );
    }

    length *= deltaMps;
    double l = 0;
    for(int j=0; j< ords.length/2-1; j++)
    {                                
       x1 = ords[j*2];
       y1 = ords[1+j*2];                                
       x2 = ords[2+j*2];
       y2 = ords[3+j*2];                                

       double dx = x2-x1;
       double dy = y2-y1;

       l += Math.sqrt( dx*dx+dy*dy );
       if( l >= length )
       {                                        
          double ret[] = new double[4];
          ret[0] = x1;          
          ret[1] = y1;
          ret[2] = x2;
          ret[3] = y2;
          
          return ret;
       }
    }
    
    return null;
  }
  
  /**
   * Transforms the east/north coordinates from the source SRID to the target SRID.
   * The map window is presented by its [(minEast, maxNorth), (maxEast, minNorth)] coordinates.
   * 
   * 
   * @param conn database connection
   * @param srcSrid ID/code of the source spatial reference
   * @param targetSrid ID/code of the target spatial reference
   * @param minEast minimimun east coordinate
   * @param minNorth minimum north coordinate
   * @param maxEast maximum east coordinate
   * @param maxNorth maximum north coordinate
   * @return an array of double values presenting the transformed MBR
   */
  public static double[] transform(Connection conn,
		  							double minEast,
		  							double minNorth,
		  							double maxEast,
		  							double maxNorth,
		  							int srcSrid,
		  							int targetSrid)
  {
	  // Equal SRIDs, or 0 on either side, skip the database and echo the corners in min/max order.
	  if( srcSrid == targetSrid || targetSrid == 0 || srcSrid == 0 )
      {
		  return new double[]{minEast,minNorth,maxEast,maxNorth};
  	  }
  	  
      String sql = "SELECT " +
      			   "sdo_cs.transform(MDSYS.SDO_GEOMETRY(2003," +
      			   "?, NULL," +
      			   "MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3)," +
      			   "MDSYS.SDO_ORDINATE_ARRAY(?, ?, ?, ?))," + 
                   "?) FROM dual";

      PreparedStatement pstmt    = null;
      ResultSet rset             = null;
      
      try
      {
         pstmt = conn.prepareStatement( sql );
         pstmt.setInt( 1, srcSrid);
         pstmt.setDouble( 2, minEast);
         pstmt.setDouble( 3, minNorth);
         pstmt.setDouble( 4, maxEast);
         pstmt.setDouble( 5, maxNorth);
         pstmt.setInt( 6, targetSrid);
         
         rset  = pstmt.executeQuery();
         // Only the first row is read; the box of the transformed rectangle is returned, which may
         // be larger than the transformed corners when edges curve in the target system.
         while(rset.next())
         {
        	JGeometry jgeom = JGeometry.load(JDBCUtil.getOracleSTRUCT(rset,1));
        	double[] mbr=jgeom.getMBR();
            return new double[]{mbr[0],mbr[1],mbr[2],mbr[3]};
         }
      }catch(Exception e)
      {
    	  log.warning("unable to transform rectangle due to: " + e.getMessage());
    	  return null;    	  
      }finally
      {
	      try
	      {
	          if( rset != null ) 
	        	  rset.close();
	      }catch(Exception ignore){}
	      try
	      {
	          if( pstmt != null ) 
	        	  pstmt.close();
	      }catch(Exception ignore){}
      }
      // Reached only when the query returns no row.
      return null;
  }
  
  public static double[] transform(Connection conn,
		  							double eastCoordinate,
		  							double northCoordinate,
		  							double mapRadius,
		  							int srcSrid,
		  							int targetSrid)
  {
  	double teleft 		= 0.0;
  	double tbottom 		= 0.0;
  	double tright		= 0.0;
  	  double ttop			= 0.0;
  	
	  // The box is a square of side mapRadius centred on the point. For centre (100,50) and radius
	  // 20, the corners are 90,40 and 110,60.
	  double halfMapRadius = mapRadius * .5;
	  
  	double left	 	= eastCoordinate-halfMapRadius;
  	double bottom 	= northCoordinate-halfMapRadius;
  	double right  	= eastCoordinate+halfMapRadius;
  	double top   	= northCoordinate+halfMapRadius;
  	
  	// The result reuses the array from the rectangle transform: slots 0 to 2 become centre x,
  	// centre y and height. Slot 3 keeps the transformed top. With equal SRIDs, the example above
  	// returns {100,50,20,60}.
  	double[] leftbottomright = transform( conn, left, bottom, right, top, srcSrid, targetSrid);

  	if( leftbottomright == null || leftbottomright.length < 3 )
  	{
  		return null;
  	}
  	
  	teleft 			= leftbottomright[0];
  	tbottom 		= leftbottomright[1];
  	tright			= leftbottomright[2];
  	ttop			= leftbottomright[3];
  	
  	double x = (teleft + tright) * 0.5;
  	double y = (tbottom + ttop) * 0.5;
  	double height = Math.abs(ttop-tbottom);
  	
  	leftbottomright[0] = x;
  	leftbottomright[1] = y;
  	leftbottomright[2]    = height;
 
	  return leftbottomright;
  }
    
  public static double[] transform(Connection conn,
		  							double east,
		  							double north,
		  							int srcSrid,
		  							int targetSrid)
  {
	  // Same identity shortcut as the rectangle form, returning {east, north} with no database
	  // call.
	  if( srcSrid == targetSrid || targetSrid == 0 || srcSrid == 0 )
      {
		  return new double[]{east,north};
  	  }
  	  
      String sql = "SELECT " +
		           "sdo_cs.transform(MDSYS.SDO_GEOMETRY(2001," +
		           "?,MDSYS.SDO_POINT_TYPE(?,?,null),null,null)," +
		           "?) FROM DUAL";

      PreparedStatement pstmt    = null;
      ResultSet rset             = null;
      
      try
      {
         pstmt = conn.prepareStatement( sql );
         pstmt.setInt( 1, srcSrid);
         pstmt.setDouble( 2, east);
         pstmt.setDouble( 3, north);
         pstmt.setInt( 4, targetSrid );
         rset  = pstmt.executeQuery();
         while(rset.next())
         {
        	// For a point geometry, the MBR's minimum corner is the point itself, so its first two
        	// entries are the transformed x and y.
        	JGeometry jgeom = JGeometry.load( (STRUCT)rset.getObject(1) );
        	double[]	mbr		= jgeom.getMBR();
        	
            return new double[]{mbr[0],mbr[1]};
         }
      }catch(Exception e)
      {
    	  log.warning(e.getMessage());
    	  return null;    	  
      }finally
      {
	      try
	      {
	          if( rset != null ) 
	        	  rset.close();
	      }catch(Exception e){}
	      try
	      {
	          if( pstmt != null ) 
	        	  pstmt.close();
	      }catch(Exception e){}
      }

      return null;  	  
  }

  /**
   * Sends the geometry to sdo_cs.transform as a stored SDO_GEOMETRY and reads the result back with
   * JDBCUtil.loadGeometry as non-geodetic. jgeom is cast to JGeometry for storing. On any error it
   * logs and returns the input unchanged, so a failed call and an identity call look the same
   * apart from the SRID. The caller's connection stays open.
   */
  public static JSDOGeometry transform( Connection conn, JSDOGeometry jgeom, int from_srid, int to_srid )
  {
      String sql = null;

      if( from_srid == to_srid || to_srid == 0 || from_srid == 0 )
      {
          return jgeom;
      }

      sql = "select sdo_cs.transform(?, ?) from dual";
      PreparedStatement pstmt    = null;
      ResultSet rset             = null;

      try
      {

          pstmt = conn.prepareStatement( sql );

          Object dsc[] = createDBGeomDescriptors(conn); 
          pstmt.setObject(1, JGeometry.store((JGeometry)jgeom, conn, dsc));          
          
          pstmt.setInt( 2, to_srid );

          rset  = pstmt.executeQuery();
          rset.next();
          return JDBCUtil.loadGeometry(rset, 1, false);
      }
      catch(Exception e)
      {
    	  log.severe("error transforming geometry: " + e );
    	  return jgeom;
      }
      finally
      {
        // Either handle may still be null if preparing failed; the resulting exceptions are
        // swallowed here.
        try{ rset.close();  }catch(Exception e){}
        try{ pstmt.close(); }catch(Exception e){}
      }      
  }

  /**
   * Ellipsoidal distance between two [longitude, latitude] pairs in radians, in the units of a. b
   * enters only as the factor in tan(u)=b*tan(lat), and f is the flattening used in the correction
   * terms. It returns 0 for coincident points and -1 for near-antipodal cases where the series
   * breaks down, so callers must treat a negative result as no distance.
   */
  public static final double dist( double[] from,double[] to, double  a, double b, double f )
  {
        // reduced latitudes of both points
        double u1;
        // Within 1e-10 of a pole, tan is unbounded, so the geographic latitude is used as the
        // reduced latitude.
        if( HalfPI - Math.abs(from[1]) < 1.0e-10 )
            u1 = from[1];
        else u1 = Math.atan(b * Math.tan(from[1]));
        double u2;
        if( HalfPI - Math.abs(to[1]) < 1.0e-10 )
            u2 = to[1];
        else u2 = Math.atan(b * Math.tan(to[1]));

        double sumU = (u1+u2) / 2.0;
        double delU = (u1-u2) / 2.0;

        // Folds the longitude difference into 0 to pi: lon 3.0 and -3.0 differ by 6.0, which
        // becomes 2*pi-6.0, about 0.283, taking the short way round.
        double l = Math.abs(from[0] -to[0]);
        if( l > Math.PI ) l = 2*Math.PI - l;
        double lha = l/2.0;
        
        // Both half-differences are tiny, so the points coincide within about 5e-8 radians.
        if( lha < 5e-8 && Math.abs(delU) < 5e-8 ) return 0;
        // Near-antipodal geometry, either opposite points near the equator or a half latitude
        // difference near pi/2, where the series used below is not valid.
        if( HalfPI - lha < 5e-8 && Math.abs(sumU) < 5e-8
            || HalfPI - Math.abs(delU) < 5e-8)
            return -1;
       
        double sn = Math.sin(sumU);
        double cs = Math.cos(sumU);
        double sd = Math.sin(delU);
        double cd = Math.cos(delU);
        double sl = Math.sin(lha);

        // a1 is the haversine-style quantity sin^2(s/2), so the central angle s follows from
        // acos(1-2*a1).
        double a1= (sd*sd+sl*sl*(cd*cd-sn*sn));

        double s    = Math.acos( 1-2*a1 );

        double ss   = Math.sin( s );

        double i1 = 2*(1.0-2*a1);
        double x1 = 2.0*sn*sn*cd*cd / (1.0-a1);
        double x2 = 2.0*sd*sd*cs*cs / a1;

        double ii1 = x1+x2;
        double ii2 = x1-x2;

        double sr = s / ss;
        double sr4 = 4.0*sr*sr;
        double sr4i = sr4*i1;
        
        // a*sin(s)*(s/sin(s)) is the spherical arc length; the f and f^2 terms correct it for the
        // ellipsoid using the latitude terms x1 and x2.
        double x = a*ss*(sr - f*(sr*ii1-ii2)/4.0 +
                         f*f*(ii1*(sr4i+(sr-(sr4i-i1)/2.0)*ii1) - ii2*(2.0*sr4+i1*ii2) + sr4*ii1*ii2)/64.0 );
        
        return x;
  }
    
  /**
   * Converts one result-set column into a Field by JDBC type code. FLOAT, DOUBLE, NUMERIC, DECIMAL
   * and REAL all become double Fields. CHAR-like types, ROWID, dates and times pass their value,
   * which may be null, straight through. BLOB and CLOB are read fully into memory. Any other type
   * gives an empty Field.
   */
  public static Field getFieldFromResultSet( int type, ResultSet rs, int index )
     throws SQLException, IOException
     {
     Field f = null;
     switch( type )
     {
         case Types.BOOLEAN:
		     // getBoolean, getShort, getInt, getLong and getDouble return false or 0 for SQL NULL,
		     // so getObject is checked first and NULL becomes an empty Field rather than a zero
		     // value.
		     if( rs.getObject(index) == null )
			    f= new Field();
		     else
		     {
	              boolean value =  rs.getBoolean( index );
	              f = new Field(value);
		     }
	         break;
         case Types.SMALLINT:
		     if( rs.getObject(index) == null )
		    	f = new Field();
		     else
		     {
                  short value =  rs.getShort( index );
                  f =  new Field(value);
		     }
		     break;
         case Types.INTEGER:
		     if( rs.getObject(index) == null )
		    	f = new Field();
		     else
		     {
                  int value =  rs.getInt( index );
	              f =  new Field(value);
		     }
		     break;
         case Types.BIGINT:
		     if( rs.getObject(index) == null )
		    	f = new Field();
		     else
		     {
                  long value =  rs.getLong( index );
                  f =  new Field(value);
		     }
		     break;
         case Types.FLOAT:
		     if( rs.getObject(index) == null )
		    	f = new Field();
		     else
		     {
                  double value =  rs.getDouble( index );
                  f =  new Field(value);
		     }
		     break;
         case Types.DOUBLE:
         case Types.NUMERIC:
         case Types.DECIMAL:
         case Types.REAL:
		     if( rs.getObject(index) == null )
		    	f = new Field();
		     else
		     {
                  double value =  rs.getDouble( index );
                  f =  new Field(value);
		     }
		     break;
         case Types.CHAR:
         case Types.VARCHAR:
         case Types.LONGVARCHAR:
         case Types.ROWID:
		     String value =  rs.getString( index );
             f =  new Field(value);
             break;
         case Types.DATE:
		     f =  new Field(rs.getDate( index ));
             break;
         case Types.TIME:
		   	 f =  new Field(rs.getTime( index ));
                break;
         case Types.TIMESTAMP:
			     f =  new Field(rs.getTimestamp( index ));
	             break;
         case Types.BLOB:
        	 f = new Field(getBlobContents(rs.getBlob(index)));
        	 break;
            case Types.CLOB :
        	 f = new Field(getClobContents(rs.getClob(index)));
        	 break;
         default:
         f = new Field();
         break;
     }
     return f;
     }

  /**
   * Reads the whole CLOB into a String in chunks of the driver's chunk size. The cast to
   * oracle.sql.CLOB means a Clob from another driver throws ClassCastException. A null Clob gives
   * null, and the reader is closed even when reading fails.
   */
  public static final String getClobContents(Clob clob) throws SQLException, IOException
  {
      BufferedReader reader = null;
      if (clob == null)
          return null;
      try
      {
          int chunkSize = ((oracle.sql.CLOB) clob).getChunkSize();
          StringBuffer sb = new StringBuffer(chunkSize);
          char[] buffer = new char[chunkSize];
          int length = -1;
          reader = new BufferedReader(clob.getCharacterStream());
          while ((length = reader.read(buffer, 0, chunkSize)) != -1)
          {
              sb.append(buffer, 0, length);
          }
          return sb.toString();
      } finally
      {
          if (reader != null)
              reader.close();   
      }
  }
  
  /**
   * Writes the string through a character stream that starts at position 1; closing the writer is
   * what hands the written text to the driver.
   */
  public static final void putClobContents(Clob clob, String contents) throws SQLException, IOException
  {
	  //reset the contents by overwriting from the start of the clob
	  Writer writer = clob.setCharacterStream(1);
	  writer.write(contents);
	  writer.flush();
	  writer.close();
  }
  
  /**
   * Copies the BLOB stream into memory in 2048-byte chunks and returns the bytes; a null Blob
   * gives null, and both streams are closed in finally.
   */
  public static final byte[] getBlobContents(Blob blob) throws SQLException, IOException
  {
      InputStream inputStream = null;
      ByteArrayOutputStream bWriter = null;
      if (blob == null)
          return null;
      try
      {
          inputStream = blob.getBinaryStream();
          int length = -1;
          int chunkSize = 2048;
          bWriter = new ByteArrayOutputStream();
          byte[] buffer = new byte[chunkSize];
          while ((length = inputStream.read(buffer)) != -1)
          {
              bWriter.write(buffer, 0, length);
          }
          bWriter.flush();
          return bWriter.toByteArray();
      } finally
      {
          if (bWriter != null)
              bWriter.close();
          if (inputStream != null)
              inputStream.close();
      }
  }
  
  /**
   * Byte counterpart of putClobContents, writing from the first byte and closing the stream to
   * complete the write.
   */
  public static final void putBlobContents(Blob blob, byte[] contents) throws SQLException, IOException
  {
	  OutputStream os = blob.setBinaryStream(1);
	  os.write(contents);
	  os.flush();
	  os.close();
  }

  /**
   * Looks a style up by its upper-cased name, first in the local table and then in the shared
   * StyleCache. A local entry shadows a cached one of the same name, so local keys must be stored
   * upper-case to be found.
   */
  public static final   Style getStyle( String name, StyleCache def, Hashtable local )
  {
      if( name == null )
    	  return null;
      
      String name_ = name.toUpperCase();
      
      Style s = null;
      if( local != null )
         s = (Style) local.get(name_);
      
      if( s== null && def != null )
         s = def.get( name_ );
      
      return s;
  }

  // check if the param should be allowed to bind
  public static final boolean isBindingParameterAllowed(Object o)
  {
      // Every object is accepted; the argument is not inspected.
      return true;
  }

  /**
   * Fetches the type descriptors for SDO_GEOMETRY, SDO_POINT_TYPE and the element-info and
   * ordinate arrays from the given connection. They are returned in the array order that the
   * callers here hand to JGeometry.store.
   */
  public static Object[] createDBGeomDescriptors(Connection conn)
      throws SQLException{

        StructDescriptor geom_sd = StructDescriptor.createDescriptor
                                ("MDSYS.SDO_GEOMETRY", conn);

        StructDescriptor vertex_sd = StructDescriptor.createDescriptor
                                ("MDSYS.SDO_POINT_TYPE", conn);

        ArrayDescriptor elem_info_array_ad = ArrayDescriptor.createDescriptor
                                ("MDSYS.SDO_ELEM_INFO_ARRAY", conn);

        ArrayDescriptor ordinate_array_ad = ArrayDescriptor.createDescriptor
                                ("MDSYS.SDO_ORDINATE_ARRAY", conn);


        return new Object[]{geom_sd, vertex_sd, elem_info_array_ad,
                            ordinate_array_ad};
    }
  
  public static JGeometry processSRIDConversion( String dataSource,
		  										 JGeometry input,
		  										 int targetSrid ) throws Exception
  {
	  // A null input gives null; an input or target SRID of 0 or below returns the input
	  // unchanged.
	  if( input == null ) return null;	    
	  int jsrid = input.getSRID();
	  
	  if( (jsrid <=0) || (targetSrid <=0))
	      return input;
	  else if( input.isPoint() )
	  {
		  // Points take the lighter point path, which returns only x and y, so the result is
		  // rebuilt as a 2D point tagged with the target SRID.
		  double[] p = input.getPoint();	
		  
		  double[] newValue = Util.processPointSRIDConversion(
				  	dataSource,
                  	input.getSRID()+"",
                  	targetSrid+"",
                  	p[0], p[1]);
          
		  if( newValue == null ) return null;
		  
          return new JGeometry( newValue[0], newValue[1], targetSrid );
	  }	      
	  
      String sql = "select sdo_cs.transform(?,?) from dual";
      Connection con = null;
      PreparedStatement pstmt    = null;
      ResultSet rset             = null;
      
      try
      {
    	// Other geometries are transformed on a connection borrowed from the named data source. It
    	// is closed in finally on every path.
    	con = DSUtil.getDBConnection(dataSource, null);
    	if( con.isClosed() )
    	{
    		log.severe("connection obtained is already closed!");
    		throw new Exception( "error obtaining connection!" );
    	}
    	pstmt = null;
    	
    	pstmt = con.prepareStatement( sql );
    	Object dsc[] = createDBGeomDescriptors(con);
    	pstmt.setObject(1, 
    					JGeometry.store(
    							input,
    							con,
    							dsc));
        pstmt.setInt( 2, targetSrid );

        rset  = pstmt.executeQuery();
        if(rset.next())
        {
          return JGeometry.load(JDBCUtil.getOracleSTRUCT(rset,1));
        }
      }catch(Exception e)
      {
    	  log.log(Level.SEVERE, e.getMessage(), e);
        // Unlike the transform methods above, failures here are rethrown, wrapped with the
        // original cause.
        throw new Exception("error while processing info_request.", e );
      }
	  finally
	  {
		 try
		 {
		   if( rset != null )
		     rset.close();
		 } catch( Exception e ){}
		 
		  try
		  {
		    if( pstmt != null )
		       pstmt.close();	     
		  } catch( Exception e ){}
		  
		  try
		  {
			 if( con != null )
				 con.close();				     
		  } catch( Exception e )
		  {
			  log.log(Level.SEVERE, e.getMessage(), e);
		  }    
	  } 
	  
	  // Reached when the transform query returns no row.
	  return null;
  }
  
  // pass two element arrays
  private static double[] processPointSRIDConversion(
		  String dataSource,		  
		  String from,
		  String to,
		  double x,
		  double y) throws Exception
  {	   
	  double[] ret = null;
	  
	  // SRIDs arrive as strings. Null, equal or "0" values echo {x,y} back without a database
	  // call. Otherwise they are parsed outside the try, so a non-numeric SRID throws
	  // NumberFormatException to the caller.
	  if( from == null || to == null 
			  || from.equals( to ) ||
			  from.equals("0" ) || to.equals("0") )
	  {
		  return new double[]{x,y};
	  }
	  
	  int fsrid = Integer.parseInt( from );
	  int tsrid = Integer.parseInt( to );
	  
	  JGeometry p = JGeometry.createPoint( new double[]{x,y}, 2, fsrid );	  
	  
      String sql = "select sdo_cs.transform(\n" +
	               "MDSYS.SDO_GEOMETRY(2001, ?, MDSYS.SDO_POINT_TYPE(?,?,null), null, null), ?)\n" +
	               "from dual";
      Connection con = null;
      PreparedStatement pstmt    = null;
      ResultSet rset             = null;
      
      try
      {
    	con = DSUtil.getDBConnection(dataSource, null);
        if( con.isClosed() )
        {
      	    log.severe("connection obtained is already closed!");
    		throw new Exception( "error obtaining connection!" );
        }
    	pstmt = null;

		pstmt = con.prepareStatement( sql );
		pstmt.setInt( 1, fsrid );
    	pstmt.setDouble( 2, x );
		pstmt.setDouble( 3, y );
		pstmt.setInt( 4, tsrid );
    	
		rset = pstmt.executeQuery();
    	
        if( rset.next() )
        {
          JGeometry jg = JGeometry.load(JDBCUtil.getOracleSTRUCT(rset, 1));	
          // getPoint of the transformed point geometry gives its coordinates; ret stays null when
          // the query returns no row.
          ret = jg.getPoint();
        }
      }catch(Exception e)
      {
    	  log.log(Level.SEVERE, e.getMessage(), e);
        throw new Exception("error while processing info_request.", e );
      }
	  finally
	  {
		 try
		 {
		   if( rset != null )
		     rset.close();
		 } catch( Exception e ){}
		 
		  try
		  {
		    if( pstmt != null )
		       pstmt.close();	     
		  } catch( Exception e ){}
		  
		  try
		  {
			 if( con != null )
				 con.close();				     
		  } catch( Exception e )
		  {
			  log.log(Level.SEVERE, e.getMessage(), e);
		  }    
	  } 
	  
	  return ret;
  }
  
  /**
   * Returns the Oracle SDO_SRID associated with the specified (EPSG) srid
   * 
   * @param dataSource topic's mapviewer data source
   * @param epsgSRID EPSG srid to convert to Oracle/SDO srid
   * @return Oracle/SDO srid corresponding to the specified srid, or 0 if not found or error
   */
  public static int EPSGsrid_To_Oraclesrid( String dataSource, int epsgSRID ) 
  {
	  // A null data source gives 0 without touching the database.
	  if( dataSource == null )
		  return 0;
	  
	  int ret = 0;	  

	  String sql = "select sdo_cs.map_epsg_srid_to_oracle(?) from dual";
	  Connection con = null;
	  PreparedStatement pstmt    = null;
	  ResultSet rset             = null;
	  
	  try 
	  {
		// get a database connection
		con = DSUtil.getDBConnection(dataSource, null);
		if( con == null )
		  return 0;
			
		pstmt = con.prepareStatement( sql );
		pstmt.setInt( 1, epsgSRID );
		rset = pstmt.executeQuery();
		// A SQL NULL result reads as 0 through getInt, so an unmapped code gives 0 just like an
		// error.
		if( rset.next() )
		  ret = rset.getInt(1);
		 
	  } catch(Exception e)
	  {
		  log.severe("Unable to convert EPSG SRID to SDO: " + e.getMessage());
		  ret = 0;
	  }finally
	  {
		try
		{
		  if( rset != null )
			  rset.close();		
		}catch( java.sql.SQLException sqle ){}
		
		try
		{
		  if( pstmt != null )
			  pstmt.close();	
	    }catch( java.sql.SQLException sqle )
	    {}
		
		// Released through DSUtil.closeDBConnection with the data-source name, rather than closed
		// directly.
		if( con != null )
		   DSUtil.closeDBConnection(con, dataSource);
	}
	  
	return ret;
  }  

  /**
   * Returns the EPSG SRID associated with the specified Oracle SDO_SRID
   * 
   * @param dataSource topic's mapviewer data source
   * @param oracleSRID Oracle/SDO srid to convert to EPSG srid
   * @return EPSG srid, or 0 if not found or error
   */
  public static int Oraclesrid_To_EPSGsrid( String dataSource, int oracleSRID ) 
  {
	  if( dataSource == null )
		  return 0;
	  
	  int ret = 0;	  

	  // Mirror of EPSGsrid_To_Oraclesrid, calling the reverse mapping function; no row, NULL or
	  // any error gives 0.
	  String sql = "select sdo_cs.map_oracle_srid_to_epsg(?) from dual";
	  Connection con = null;
	  PreparedStatement pstmt    = null;
	  ResultSet rset             = null;
	  
	  try 
	  {
		// get a database connection
		con = DSUtil.getDBConnection(dataSource, null);
		if( con == null )
		  return 0;
			
		pstmt = con.prepareStatement( sql );
		pstmt.setInt( 1, oracleSRID );
		rset = pstmt.executeQuery();
		if( rset.next() )
		  ret = rset.getInt(1);
		 
	  } catch( Exception e)
	  {
		  log.severe("Unable to convert Oracle SRID to EPSG: " + e.getMessage());
		  ret = 0;
	  }finally
	  {
		try
		{
		  if( rset != null )
			  rset.close();		
		}catch( java.sql.SQLException sqle ){}
		
		try
		{
		  if( pstmt != null )
			  pstmt.close();	
	    }catch( java.sql.SQLException sqle )
	    {}
		
		if( con != null )
		   DSUtil.closeDBConnection(con, dataSource);
	}
	  
	return ret;
  }  
    
  /** Checks if the specified Oracle srid exists
  *
  * @param dataSource topic's mapviewer data source
  * @param srid srid to be validated
  * @return true if the srid is found in cs_srs, false otherwise or on error
  */
 public static boolean existsOracleSRID( String dataSource, int srid ) 
 {
	 if( dataSource == null )
		 return false;
	 
	 // The SRID counts as existing when cs_srs has any row for it. The returns inside try still
	 // run the finally block, so the connection is released on every path.
	 String sql = "select cs_name from cs_srs where srid = ?";
	 Connection con = null;
	 PreparedStatement pstmt    = null;
	 ResultSet rset             = null;
	 
	 try 
	 {
		// get a database connection
		con = DSUtil.getDBConnection(dataSource, null);

		if( con == null )
		  return false;
			
		pstmt = con.prepareStatement( sql );
		pstmt.setInt( 1, srid );
		rset = pstmt.executeQuery();
		
		// the srid is valid if and only if we have something in the result set
		//
		if( rset.next() )
		  return true;
		else
		  return false;
		 
	 } catch( Exception e)
	 {
		 log.severe("Exception in exitsOracleSRID: " + e.getMessage());
		 return false;
	 }finally
	 {
		try
		{
		  if( rset != null )
			  rset.close();		
		}catch( java.sql.SQLException sqle ){}
		
		try
		{
		  if( pstmt != null )
			  pstmt.close();	
	    }catch( java.sql.SQLException sqle )
	    {}
		
		if( con != null )
		   DSUtil.closeDBConnection(con, dataSource);
	}
 }
 
 /**
  * 
  * @param url the request url which will be sent as a GET request 
  * @return response of the request in String format
  */
 public static String issueHttpGetRequest(String url) throws IOException
 {
 	  // A null or blank URL gives null. Any I/O error is rethrown after both readers are closed.
 	  if(url == null || url.trim().length()==0)
 		  return null;
   	  
 	  InputStream is 			= null;
 	  BufferedReader br  		= null;
   	  String respStr 			= "";

      try
   	  {
   	  	is =new URL(url).openStream();        
		br = new BufferedReader(new InputStreamReader(is));
		String line = null;
		// A newline is appended after every line, so CRLF and LF responses both end up
		// LF-separated, and the result ends with a newline even if the body did not.
		while ((line = br.readLine()) != null)
			respStr += line + '\n';
		
		return respStr;
   	  }
      catch(IOException ioe)
      {    	  
    	  throw ioe;
      }
   	  finally
   	  {
   		  if( br != null )
   		  {
   			  try{
   				  br.close();
   			  }catch(Exception ignore)
   			  {}
   		  }
   		  if( is != null ) is.close();
   	  }   
 }
  
 	/**
 	 * Drops everything up to and including the first colon: "ns:name" gives "name" and "a:b:c"
 	 * gives "b:c"; text without a colon is returned as is.
 	 */
 	public static String normalize(String s)
	 {
		 if( s==null ) return null;
		 
		 if( s.indexOf( ":" ) >= 0 )
		 {
		   return s.substring( s.indexOf(":") + 1 );
		 }
		 
		 return s;
	 }
 	
 	public static JGeometry linearizeCircle( JGeometry geom )
 	 {
 		double[] mbr = geom.getMBR();
 		// Densifies arcs with a tolerance of one twentieth of half the MBR width: a geometry 100
 		// units wide gets 100/2/20 = 2.5.
 		return geom.densifyArcs( (mbr[2]-mbr[0])/2.0/20.0 );
 	 }
 	
 	public static Field getField( String name, Field[] fields )
	  {
		 // Case-insensitive linear search that returns the first matching field or null; every
		 // array element must be non-null.
		 if( name == null || fields == null ) return null;
		 
		 Field v = null;
		 
		 for( int i=0; i<fields.length; i++ )
			 if( fields[i].getName().equalsIgnoreCase(name) )
			 {
				 v = fields[i];
				 break;
			 }
		 
		 return v;
	  }
 	
 	public static boolean isFullExtent( double minx, double miny, double maxx, double maxy )
 	 {
 		// True when any coordinate is infinite or NaN, the same test convertMBR uses to pass a box
 		// through untouched.
 		return Double.isInfinite(minx) || Double.isNaN(minx) ||
		 	   Double.isInfinite(miny) || Double.isNaN(miny) ||
		 	   Double.isInfinite(maxx) || Double.isNaN(maxx) ||
		 	   Double.isInfinite(maxy) || Double.isNaN(maxy);
 	 }
 	
 	/**
 	 * Looks up a column's data type in ALL_TAB_COLUMNS. The owner comes from an "owner.table"
 	 * prefix if present, e.g. "gis.roads" gives owner GIS and table ROADS; otherwise from the
 	 * session's current schema, or failing that from the data-source user. All three names are
 	 * upper-cased. Any error is logged and gives null, as does an unknown column.
 	 */
 	public static String getColumnTypeName(String ds, String table, String column)
 	{
		if(ds==null|| table==null || column==null) 
			return null;
		
		String sql = "select data_type from all_tab_columns where owner = ? and table_name = ? and column_name = ?";
		
		Connection con 			= null;
		PreparedStatement ps 	= null;
		ResultSet rs 			= null;
		String type				= null;		
		
		try
		{
			// A data source registered under this name that is not an AbstractDBDataSource throws
			// ClassCastException; it is caught below, so the method returns null.
			AbstractDBDataSource adbds = (AbstractDBDataSource) DSManager.get(ds);
			if( adbds == null ) return null;
			
			String dsUser = adbds.getUser();
			con = adbds.getConnection();
			if( con == null )
				return null;
			
		    String owner= dsUser;
		    String tableName = table;
		    int ndx = table.indexOf( "." );
		    if( ndx > -1 )
		    {
		    	owner = table.substring( 0, ndx );
		    	tableName = table.substring( ndx+1, table.length() );
		    }
		    else 
		    {
		    	String cu = Util.getCurrentSchema(con, null);
		    	if( cu != null )
		    		owner = cu;
		    }
		    		    
		    ps = con.prepareStatement( sql );
		    ps.setString(1, owner.toUpperCase());
		    ps.setString(2, tableName.toUpperCase());
		    ps.setString(3, column.toUpperCase() );		    
		    
		    rs = ps.executeQuery();
		    while( rs.next() )
		    {
		    	type = rs.getString(1);
		    	break;
		    }		    	 
		}catch( Exception e )
		{
			log.severe("Exception in getColumnTypeName: " + e.getMessage() );
		}finally
		{			
			try
			{
				if( rs != null )
					rs.close();
			}catch( Exception e ){}
			
			try
			{
				if( ps != null )
					ps.close();
			}catch( Exception e ){}
			
			try
			{
				if( con != null )
					con.close();
			}catch( Exception e ){}
		}
				 
		return type;		
 	}
 	
	public static JGeometry[] getGeometries(
	    	String ds,
	    	String table,
	    	String shapes,
	    	String column,
	    	String[] keys,
			String workspace,
	    	boolean geodetic )
	{
		if (ds == null || table == null || shapes == null || column == null
				|| keys == null || keys.length == 0)
			return null;

		// one bind placeholder per key
		String cl = " in (";
		// Builds one placeholder per key, so keys {"a","b","c"} produce " in (?,?,?)".
		for (int i = 0; i < keys.length; i++) {
			if (i == 0)
				cl += "?";
			else
				cl += ",?";
		}
		cl += ")";
		
		// shapes, table and column are placed in the SQL text as given; only the key values are
		// bound.
		String sql = "select " + shapes + " from " + table + " where "
				+ column + cl;

		ArrayList list = new ArrayList();
		
        Connection con 			= null;
	    PreparedStatement ps 	= null;
	    ResultSet rs 			= null;        
        
	    try
	    {
	    	// The query runs inside the requested workspace. In finally, the session is sent back
	    	// to LIVE before the connection is released to the data source.
	    	con = DSUtil.getDBConnection(ds, null );
	    	
			if (workspace != null) {
				gotoWorkspace(con, workspace);
			}
			
			ps = con.prepareStatement( sql );	
			for (int i = 0; i < keys.length; i++)
				ps.setString(i + 1, keys[i]);
	    	rs = ps.executeQuery();
	    	JSDOGeometry g = null;
	    	// Rows whose geometry loads as null are skipped, so the result may hold fewer entries
	    	// than keys.
	    	while( rs.next() )
	    	{
	    	  g = JDBCUtil.loadGeometry(rs, 1, geodetic );
	    	  if( g != null )
	    	     list.add( g );
	    	}
	    	
	    }catch( Exception e)
	    {
	    	log.severe("Exception in getGeometries: " + e.getMessage());
	    }finally
	    {
	      	try
	    	{
	    		if( rs != null )
	    			rs.close();
	    	}catch( Exception e ){}
	    	
	    	try
	    	{
	    		if( ps != null )
	    			ps.close();
	    	}catch( Exception e ){}
	    	
	    	try
	    	{
	    		if( con != null )
	    		{
	    			if (workspace != null) {
						gotoWorkspace(con, "LIVE");
					}
	    			DSUtil.closeDBConnection(con, ds );
	    		}
	    	}catch( Exception e ){}
	    }
	    
	    int n = list.size();
        // No rows, or an exception during the query, both end here with null.
        if( n == 0 ) return null;
        
	    JGeometry[] ret = new JGeometry[n]; 	    
	    ret = (JGeometry[])list.toArray(ret);
	    
	    return ret;
	}
     
 	/**
 	 * Fetches at most one row of an arbitrary query by wrapping it in a rownum filter. It finds
 	 * the first geometry column, or the one named by gcHint. It returns a map with "gc" (column
 	 * name), "srid" and "hasrecord" as strings. Non-Oracle databases, a missing data source, no
 	 * geometry column and errors all give null.
 	 */
 	public static Map peekDynamicQuery(String sql, String ds, String gcHint)
 	{
 		Connection con = null;
 		Statement stmt = null;
 		ResultSet rs = null;
 		String tempSQL = "select * from ( " + sql + " ) where rownum = 1";
 		
 		try
 		{
 			AbstractDBDataSource adbds = (AbstractDBDataSource) DSManager.get(ds);
 			if( adbds == null ) return null;
 			
 			String dsUser = adbds.getUser();
 			con = adbds.getConnection();
 			if( con == null )
 			{
 				return null;            
 			}
 			
 			String dataBaseName = con.getMetaData().getDatabaseProductName();
 			if (dataBaseName.toUpperCase().indexOf("ORACLE") != -1)
 			{
 				stmt = con.createStatement();
 				rs = stmt.executeQuery( tempSQL );
 				ResultSetMetaData md = rs.getMetaData();
 				String geomcol = null;
 				String columnTypeName = null; 
 				int ndx = -1;
 				for( int i=1; i<=md.getColumnCount(); i++ )
 				{
 					geomcol = md.getColumnName(i);
 					
 					columnTypeName = md.getColumnTypeName(i);
 					// indexOf(...) > 0 needs text before SDO_GEOMETRY, such as
 					// "MDSYS.SDO_GEOMETRY". ST_ types are accepted through isSTGeometryType, and a
 					// gcHint limits the match to that column name.
 					if( (columnTypeName.indexOf("SDO_GEOMETRY") > 0 || isSTGeometryType(columnTypeName)) &&
 							( gcHint == null || gcHint.equalsIgnoreCase( geomcol ) ) )
 					{
 						ndx = i;
 						break;
 					}
 				}
 				
 				if( ndx < 0 )
 				{
 					log.severe("Cannot find a geometry column.");
 					return null;
 				}
 				
 				int srid = 0;
 				boolean hasRecord = false;
 				while( rs.next() )
 				{
 					// The SRID comes from the first row's geometry, loaded in geodetic mode. With
 					// no rows, srid stays 0 and hasrecord is "false".
 					srid = JDBCUtil.loadGeometry(rs, ndx, true).getSRID();
 					hasRecord = true;
 					break;
 				}
 				
 				Map attrib = new HashMap();
 				attrib.put("gc", geomcol);
 				attrib.put("srid", srid+"");
 				attrib.put("hasrecord", hasRecord+"");
 				
 				return attrib;
 			}
 		}catch( Exception e)
 		{
 			log.warning("Exception in peeking a query's result set: " + e.getMessage());
 		}finally
 		{
 			try
 		    {
 			  if(rs != null)
 			     rs.close();
 		    }catch(Exception ignore){}
 		      
            try
 		    {
 			    if(stmt != null )
 			      stmt.close();
 		    }catch(Exception ignore){}
 			
            try
 		    {
 			    if(con!= null )
 			      con.close();
 		    }catch(Exception ignore){}
 		}
 		
 		return null;
 	}
    
 	 /**
 	  * Case-insensitive match against the ST_ geometry type names, bare or qualified with MDSYS;
 	  * null gives false.
 	  */
 	 public static boolean isSTGeometryType( String s )
 	 {
 		 if( s == null )
    		 return false;
    	
 		 String ss = s.toUpperCase();
 		 if(( ss.equals("ST_GEOMETRY") ||  ss.equals("MDSYS.ST_GEOMETRY") ||
  			    ss.equals("ST_POINT") ||  ss.equals("MDSYS.ST_POINT") ||
  			    ss.equals("ST_LINESTRING") ||  ss.equals("MDSYS.ST_LINESTRING") ||
  			    ss.equals("ST_POLYGON") ||  ss.equals("MDSYS.ST_POLYGON") ||
  			    ss.equals("ST_GEOMCOLLECTION") ||  ss.equals("MDSYS.ST_GEOMCOLLECTION") ||  
  			    ss.equals("ST_CURVE") ||  ss.equals("MDSYS.ST_CURVE") ||
  			    ss.equals("ST_SURFACE") ||  ss.equals("MDSYS.ST_SURFACE") ||
  			    ss.equals("ST_CIRCULARSTRING") ||  ss.equals("MDSYS.ST_CIRCULARSTRING") ||   
  			    ss.equals("ST_COMPOUNDCURVE") ||  ss.equals("MDSYS.ST_COMPOUNDCURVE")  ||  
  			    ss.equals("ST_MULTIPOINT") ||  ss.equals("MDSYS.ST_MULTIPOINT") ||
  			    ss.equals("ST_MULTILINESTRING") ||  ss.equals("MDSYS.ST_MULTILINESTRING") ||
  			    ss.equals("ST_MULTIPOLYGON") ||  ss.equals("MDSYS.ST_MULTIPOLYGON") ||
  			    ss.equals("ST_MULTICURVE") ||  ss.equals("MDSYS.ST_MULTICURVE")  ||  
  			    ss.equals("ST_MULTISURFACE") ||  ss.equals("MDSYS.ST_MULTISURFACE") ||
  			    ss.equals("ST_CURVEPOLYGON") ||  ss.equals("MDSYS.ST_CURVEPOLYGON")))
 		 {
 			 return true;
 		 }
 		 return false;
 	 }
 	 
     /**
      * Rotates (x1,y1) about (cx,cy) by degree, counter-clockwise with y pointing up: (1,0) about
      * (0,0) by 90 gives about (0,1). Angles outside -360 to 360 give null.
      */
     public static  java.awt.geom.Point2D rotatePoint( double x1, double y1, double cx, double cy, double degree )
     {      	
    	if(degree < -360 || degree > 360 )
    		return null;
    	
    	double ang = degree * Math.PI / 180.0;
    	
       double xx = cx;
       double yy = cy;
      
      // first translate the obj so it is centered on 0, 0
      double transX = x1 - xx;
      double transY = y1 - yy;

      // now rotate the point
      double rotX = transX * Math.cos(ang) - transY * Math.sin(ang);
      double rotY = transX * Math.sin(ang) + transY * Math.cos(ang);

      double origX = rotX + xx;
      double origY = rotY + yy;
     
       return new java.awt.geom.Point2D.Double( origX, origY );
     }
     
     /**
      * Rotates all four corners about the box centre and returns the bounding box
      * {minx,miny,maxx,maxy} of the results. The square 0,0 to 2,2 at 45 degrees gives about
      * (-0.414, -0.414, 2.414, 2.414).
      */
     public static double[] rotateMBR( double x1, double y1, double x2, double y2, double degree )
     {
    	double cx = (x1+x2)/2.0;
    	double cy = (y1+y2)/2.0;
         
        double[] ret = new double[4];
        java.awt.geom.Point2D p_ = rotatePoint( x1, y1, cx, cy, degree );
        if( p_ == null ) return null;
        
        ret[0] = p_.getX();
        ret[1] = p_.getY();
        ret[2] = p_.getX();
        ret[3] = p_.getY();
         
         p_ = rotatePoint( x1, y2, cx, cy, degree );
         if( p_ == null ) return null;
         
         ret[0] = Math.min( ret[0], p_.getX() );
         ret[1] = Math.min( ret[1], p_.getY() );
         ret[2] = Math.max( ret[2], p_.getX() );
         ret[3] = Math.max( ret[3], p_.getY() );
         
         p_ = rotatePoint( x2, y2, cx, cy, degree );
         if( p_ == null ) return null;
         
         ret[0] = Math.min( ret[0], p_.getX() );
         ret[1] = Math.min( ret[1], p_.getY() );
         ret[2] = Math.max( ret[2], p_.getX() );
         ret[3] = Math.max( ret[3], p_.getY() );
         
         p_ = rotatePoint( x2, y1, cx, cy, degree );
         if( p_ == null ) return null;
         
         ret[0] = Math.min( ret[0], p_.getX() );
         ret[1] = Math.min( ret[1], p_.getY() );
         ret[2] = Math.max( ret[2], p_.getX() );
         ret[3] = Math.max( ret[3], p_.getY() );
         
         return ret;
     }

     public static oracle.spatial.geometry.JGeometry rotateGeometry( JGeometry geom,
    		                                                         double cx,
    		                                                         double cy,
    		                                                         double degree)
     {
    	 if( geom == null ) return null;
    	 
    	 // Anchor point for the rotation, built as a 2D point with SRID 0.
    	 JGeometry point = new JGeometry( JGeometry.GTYPE_POINT, 0, new int[]{1,1,1}, new double[]{cx, cy} );    	 
    	 JGeometry ret_ = null;
    	 
    	 try
    	 {
    	   // Only the rotation group of arguments is switched on, with the anchor point and the
    	   // angle in radians; the other groups are off. Errors are logged and give null.
    	   ret_ = geom.affineTransforms(false, 0, 0, 0,
                false, null, 0, 0, 0,
                true, point, null, degree*Math.PI / 180.0,
                -1, false, 0, 0, 0, 0, 0, 0, false, null,
                null, 0, false, null, null );
    	 }catch( Exception e )
    	 {
    		 log.severe( e.getMessage() );
    	 }
         
         return ret_;
     }
     
     /**
      * Parses the SRID from "prefix:number" or a bare number, and the width from ws. It asks the
      * data source's cached SRS for the ratio scale and returns it rounded to the nearest whole
      * number as text, e.g. 12345.6 gives "12346". Bad input, a missing cache or SRS, or a result
      * of zero or below gives null.
      */
     public static String getRatioScale( 
              String ds,
              String geodeticSRS,
              String ws)
     {
    	if( ds == null || geodeticSRS == null || ws == null  )
    	  return null;
    	
    	int g_srid = 0;
    	double w=0.0;
    	int ndx = geodeticSRS.indexOf( ":" );
    	String g_srid_ = null;
    	if( ndx == -1 ) g_srid_ = geodeticSRS;
    	else g_srid_ = geodeticSRS.substring( ndx+1, geodeticSRS.length() );
    	
    	try
    	{
    	   g_srid = Integer.parseInt( g_srid_ );
    	   w = Double.parseDouble( ws );
    	}catch( Exception e )
    	{    		
    		return null;
    	}
    	
		SRSCache cache = DSManager.getSRSCache( ds );
		if( cache == null ) return null;
		
		SRS srs = cache.get( g_srid );
		if( srs == null ) return null;
		
		double ret = srs.getRatioScale( w, null );
		
		if( ret <= 0 ) return null;
		
		return String.valueOf( (long) ( ret + 0.5 ) );
    	
     }
     
     /**
      * Collects the point elements of a collection geometry as Point2D objects. It walks the
      * element info in triplets (offset, type, count) and keeps only elements whose type ends in
      * 1. For elemInfo {1,1,1, 3,2,1}, ords {5,6,7,8,9,10} and 2 dimensions, only (5,6) is
      * returned. A non-collection or no points gives null.
      */
     public static java.awt.geom.Point2D[] getJavaPointsForGeometryCollection( JSDOGeometry ORGeom )
     {
    	 
     if(  ORGeom == null ) return null;
     if( ORGeom.getType() != JGeometry.GTYPE_COLLECTION ) return null;
     
     double[] ords = ORGeom.getOrdinatesArray();
     int[] di = ORGeom.getElemInfo();
     int dim = ORGeom.getDimensions();
     
     java.util.Vector v = new java.util.Vector();
     
      double x2, y2;
      for(int j=0; j< di.length; )
      {                                                      
          if( di[1+j]%10 != 1 )
          {
              j += 3;
              continue;
          }
         int l = di[j+2];
         int offset = di[j];         
         for(int k=0; k<l; k++)
         {
            // The offset is 1-based, so x is at offset-1; stepping by dim skips any extra
            // ordinates per vertex.
            x2 = ords[offset-1 + k*dim];
            y2 = ords[offset + k*dim];
            v.add( new java.awt.geom.Point2D.Double( x2, y2) );               
          }
         
         j += 3;         
      }
      
      if( v.size() == 0 ) return null;
      
      java.awt.geom.Point2D[] ret = new java.awt.geom.Point2D[v.size()];
      return (java.awt.geom.Point2D[]) v.toArray( ret );
          
    }    
 
    /**
     * Shorthand for entering a workspace with no savepoint or date; exceptions are rewrapped in a
     * plain Exception.
     */
    static public boolean gotoWorkspace(Connection conn, String wsName) throws Exception {
        try {
            return Util.gotoWorkspace(conn, wsName, null, null, null, null, false);
        } catch (Exception ex) {
            throw new Exception(ex);
        }
    }

    static public boolean gotoWorkspaceSavedPoint(Connection conn, String wsName, String savedPoint) throws Exception {
        try {
            return Util.gotoWorkspace(conn, wsName, savedPoint, null, null, null, false);
        } catch (Exception ex) {
            throw new Exception(ex);
        }
    }

    static public boolean gotoWorkspaceDate(Connection conn, String wsName, String strdate, String dateFormat, 
    		String savepoint, boolean savedPoint) throws Exception {
        try {
            return Util.gotoWorkspace(conn, wsName, null, strdate, dateFormat, savepoint, savedPoint);
        } catch (Exception ex) {
            throw new Exception(ex);
        }
    }

    /**
     * Changes the session's workspace state on the given connection. It first calls GotoWorkspace,
     * then GotoSavepoint if a savepoint name is given, then GotoDate if a date is given, so the
     * later calls act inside the workspace just entered. It returns false without any call when
     * the connection or wsName is null, and true when all calls succeed. The change stays on the
     * connection until another call changes it.
     */
    static public boolean gotoWorkspace(Connection conn, String wsName, String savedPoint, String strdate, String dateFormat, 
    		String savepoint, boolean savedPointFlag ) throws Exception {
        if (conn == null)
            return false;
        boolean result = false;
        CallableStatement cs = null;

        if (wsName != null) {
            try {
                // goto workspace first
                String sql = "{ call dbms_wm.GotoWorkspace(?) }";
                cs = conn.prepareCall(sql);
                cs.setString(1, wsName);
                cs.execute();
                cs.close();

                // goto savepoint
                if (savedPoint != null) {
                    sql = "{ call dbms_wm.GotoSavepoint(?) }";
                    cs = conn.prepareCall(sql);
                    cs.setString(1, savedPoint);
                    cs.execute();
                    cs.close();
                }

                // goto date
                if (strdate != null) {
                    // The boolean flag goes into the SQL text, not a bind. With savepoint "sp" and
                    // flag true, the statement is "{ call dbms_wm.GotoDate(?,?,?,true) }"; without
                    // a savepoint the third argument is the literal null.
                    sql = "{ call dbms_wm.GotoDate(?,?";
                    if (savepoint != null)
                        sql += ",?," + savedPointFlag + ") }";
                    else
                        sql += ",null," + savedPointFlag + ") }";
                    cs = conn.prepareCall(sql);
                    cs.setString(1, strdate);
                    cs.setString(2, dateFormat);
                    if (savepoint != null)
                        cs.setString(3, savepoint);
                    cs.execute();
                    cs.close();
                }

                result = true;
            } catch (Exception ex) {
                throw new Exception(ex);
            } finally {
                try {
                    if (cs != null) {
                        cs.close();
                        cs = null;
                    }
                } catch (Exception ex1) {
                    //NoOP
                }
            }
        }
        return result;
    }
    
    public static final byte[] int2bytes( int v ){
		// Big-endian split: 258 gives {0,0,1,2}, and -1 gives four bytes of 0xff.
		return new byte[]{ (byte)(v>>>24), (byte)(v>>>16),(byte)(v>>>8),(byte)(v) };
    }
    
    public static final int bytes2int( byte b[])
    {
    	// Inverse of int2bytes. The masks stop the lower bytes from sign-extending, while the top
    	// byte's sign is shifted into place: {0,0,1,2} gives 258 and {-1,-1,-1,-1} gives -1.
    	return (b[0]<<24) + ((b[1]&0xff)<<16)+((b[2]&0xff)<<8)+(b[3]&0xff);
	}
    
    public static java.awt.geom.Rectangle2D getOptimalFilterQueryWindow( double minx, double miny, double maxx, double maxy,
    		boolean geodetic, String unit )
    {
		// override the filter in case the extent is bigger than 180*360 deg
        double minx_ = minx;
        double miny_ = miny;
        double maxx_= maxx;
        double maxy_ = maxy;     
        boolean diff = false;
        // Clamping applies only to geodetic data in "DECIMAL DEGREE" units; any other unit passes
        // the window through untouched.
        if ( geodetic && unit!= null && "DECIMAL DEGREE".equals(unit) )
        {
          if( Math.abs( maxx_ -  minx_ ) > 360 )
          {  
           double xx;
           // The test is true when the centre's absolute longitude is at most 90. Then the window
           // becomes -180..180; otherwise 0..360. For example, -200..250 has centre 25 and becomes
           // -180..180.
           if(  (  180 - Math.abs(( minx_ + maxx_  )/ 2.0 )  ) >= Math.abs(( minx_ + maxx_  )/ 2.0 )  )
        	   xx = 0;
           else
        	   xx = 180;
           if( xx == 0 )
           {
        	   minx_ = -180;
               maxx_ = 180;              
           }
           else
           {
        	   minx_ = 0;
               maxx_ = 360;
           }
           diff = true;
          }
        
          if( Math.abs( maxy_-miny_ ) > 180 )
          {
           double yy;
           // The same rule for latitude: a centre within 45 of zero gives -90..90, otherwise
           // 0..180.
           if( (  90 - Math.abs( ( miny_ + maxy_  )/ 2.0 )  ) >= Math.abs(( miny_ + maxy_  )/ 2.0 )  )
        	   yy = 0;
           else
        	   yy=90;
           if( yy==0 )
           {
             miny_ = -90;
             maxy_ = 90;
           }
           else
           {
             miny_ = 0;
             maxy_ = 180;
           }
           diff = true;
          }
        
          if( diff )
              log.info( "Adjusted filter query window: " + minx_ + " , " + miny_ + " , " + maxx_ + " , " + maxy_ );
        }
        
        return new java.awt.geom.Rectangle2D.Double(minx_, miny_, maxx_ - minx_, maxy_ - miny_);
    }
    
    /**
     * Encodes the bytes through Base64OutputStream and returns the text in the platform default
     * charset. Null or empty input gives "", and so does any exception.
     */
    public static String base64Encode( byte [] b )
    {
    	if( b == null || b.length == 0 )
    		return "";
    	
    	String s = "";
    	
      	try
		{    			     
		     ByteArrayOutputStream bout = new ByteArrayOutputStream();
		     Base64OutputStream bos = new Base64OutputStream(bout, false);
		     bos.write( b );
		     
		     bos.flush();
		     bos.close();
		     
		     s = bout.toString();		     
		}catch( Exception e )
		{
			s = "";
		}
		return s;
    }
    
    /**
     * Returns the axis orientations of an SRS ordered by axis number, using the coordinate-system
     * tables. "ORDER" is quoted because it is an SQL reserved word. No rows, a non-Oracle
     * database, a missing data source or an error all give null.
     */
    public static String[] getSRSAxisOrder( String ds, int srid )
    {
    	if( ds == null )
    		return null;
    	
    	String sql = 
    		"select COORD_AXIS_ORIENTATION, \"ORDER\" from sdo_coord_axes a, sdo_coord_ref_sys b where b.srid = ? "
    		+ "and a.COORD_SYS_ID = b.COORD_SYS_ID order by \"ORDER\"";
    	
		Connection con = null;
		PreparedStatement pstmt    = null;
		ResultSet rset             = null;
		
		ArrayList<String> al = new ArrayList<String>();
		    
		try 
		{
		  AbstractDBDataSource adbds = (AbstractDBDataSource) DSManager.get(ds);
		  if( adbds == null ) return null;

		  con = adbds.getConnection();
		  if( con == null )
		  {
			     return null;            
		  }
		     
		  String dataBaseName = con.getMetaData().getDatabaseProductName();
		  if (dataBaseName.toUpperCase().indexOf("ORACLE") != -1) 
		  {      
		       pstmt = con.prepareStatement( sql );
		       pstmt.setInt(1, srid );
		       rset = pstmt.executeQuery();
		       
		       String s;
		       while( rset.next() )
		       {
		    	   s = rset.getString(1);
		    	   al.add( s );
		       }		     
		  }
		} catch( Exception e)
		{
		   log.severe("Exception in getSRSAxisOrder: " + e.getMessage());
		   return null;
		}finally
		{
		   try
		   {
			  if( rset != null )
			      rset.close();		
		   }catch( java.sql.SQLException sqle ){}
				
		   try
		   {
			  if( pstmt != null )
			      pstmt.close();	
		   }catch( java.sql.SQLException sqle )
		   {}
		
		   try
		   {
			  if( con != null )
				 con.close();
							
		   }catch( java.sql.SQLException sqle ){}
		}
		 
		if( al.size() == 0 ) return null;
		 
		int n = al.size();
		String[] ret = new String[n];
					
		return al.toArray( ret );
    }
    
    // returns true is the table is a versioned table
    public static boolean isVersionedTable( Connection conn, String user, String tableName) throws Exception
    {
    	if(conn == null)
    		throw new Exception("Connection is null.");
    	
    	if(tableName == null)
    		throw new Exception("Table name name is null.");
    	
		PreparedStatement ps 	= null;
		ResultSet rs 			= null;
		String sql = null;
		
		String u = user;
		
    	try
    	{
    		if( u == null )
    		{
    			u = conn.getMetaData().getUserName();
    		}
    		
    		sql = "select table_name from all_wm_versioned_tables where " +
    		" owner = ? and table_name = ?";
			
    		ps = conn.prepareStatement(sql);
    	    ps.setString(1, u.toUpperCase());
    		ps.setString( 2, tableName.toUpperCase() );
    		rs = ps.executeQuery();
    	    if( !rs.next() )
    	    	return false;
    	}catch( Exception de )
    	{
    		log.severe(sql +"\n" + de.getMessage() );
    		throw de;
    	}
    	finally
    	{
    		try
    		{
    			if( rs != null )
    				rs.close();
    		}catch( Exception e ){}
    		
    		try
    		{
    			if( ps != null )
    				ps.close();
    		}catch( Exception e ){}
    	}    	
    	return true;
    }
    
    /**
     * Retrieves SRID associated with the specified text
     * 
     * @param ds Oracle datasource
     * @param srsName srid text, either EPSG code, Oracle code or full value 
     * 			such as object of spatialReferenceSystem, spatialReference, or as reflected in GML
     * @return corresponding Oracle's cs_srs SRID, or 0 if not found or error
     */
    public static int getOracleSRID( String ds, String srsName )
    {	    	
    	if( srsName == null )
    		return 0;
    	
    	String v = srsName;
    	int extraction_tag = 0;
    	// A URL-style name such as "...epsg.xml#1234" is rewritten to "EPSG:1234" from the text
    	// after '#'.
    	if( v.indexOf("epsg.xml") > -1 || v.indexOf("#") > -1 ) //it's a URL object
    	{    		
    		int ndx = v.indexOf("#");
    		if( ndx > -1 )
    		  v = "EPSG:" + v.substring( ndx + 1, v.length() );    		  
    	}
    	String epsg = "";
    	
    	// Everything after the first colon is parsed as an integer. A non-numeric value gives 0.
    	// Text without "EPSG:" is taken as an Oracle SRID and returned directly, so "1234" gives
    	// 1234.
    	int ndx = v.indexOf( ":" );
    	String spat = v;
    	if( ndx > -1 )
    	  spat = v.substring( ndx + 1, v.length() );
    	
    	int ret = 0;
    	try
    	{
    		ret = Integer.parseInt(spat);
    	}catch( Exception e )
    	{
    		return 0;
    	}
    	
    	if( v.toUpperCase().indexOf("EPSG:") == -1 )
    		return ret;
    	
    	epsg = spat;
    	// Re-formatting drops leading zeros, so "EPSG:007" is looked up as "7"; epsg keeps the
    	// original digits, which parse to the same number.
    	spat = String.valueOf(ret); //in case logical srids are passed in
    	
		if( ds == null )
			return 0;
		
		// the input is a EPSG SRID, find out the corresponding standid SDO_SRID
		//
		ret = 0;
		// EPSG codes go through three lookups in order: the static EPSG2SDO table, then the
		// database mapping function, then whether the EPSG number itself exists in cs_srs. The
		// first hit is returned, and 0 means none matched.
		String standid = EPSG2SDO.EPSGtoSDO( spat );
		if( standid != null )
			ret = Integer.parseInt(standid);
		else
        	ret = Util.EPSGsrid_To_Oraclesrid( ds, Integer.parseInt(epsg) );
		
		if( ret > 0 ) return ret;
		
    	if( Util.existsOracleSRID( ds, Integer.parseInt(epsg) ) )
    		return Integer.parseInt(epsg);
    	else
    		return 0;    	    	    	    		
    }
}
