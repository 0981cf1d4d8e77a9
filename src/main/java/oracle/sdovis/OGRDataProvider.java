/*
 * Reads vector features through the GDAL/OGR Java bindings and hands them to the map renderer as
 * an SDataSet of JGeometry shapes with selected attribute Fields. buildDataSet and
 * getAttributeList both get a data source name from the runtime properties through getDataSource,
 * which can fall back to the init-time data directory. They then open that source with ogr.Open
 * and keep the handle in poDS, so a later call with the same name reuses it. Only the first layer
 * of a source is read. buildDataSet narrows that layer with a spatial rectangle and an attribute
 * filter built from the query, bound parameters and optional NSDP key values, then converts each
 * feature's geometry through WKB.
 */
package oracle.sdovis;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import oracle.mapviewer.share.ArrayParameter;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.ext.SDataProvider;
import oracle.mapviewer.share.ext.SDataSet;
import oracle.mapviewer.share.ext.SObject;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.share.util.SharedUtils;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.WKB;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Feature;
import org.gdal.ogr.FeatureDefn;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;

/** 
 * The data provider for OGR/GDAL data source types. 
 * */

public class OGRDataProvider implements SDataProvider
  {

    private static final Logger log =
    LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /**
     * Default directory searched when a file data source is not found at its given path; set by
     * init from "datadir" or "DATADIR", and null when neither is given.
     */
    private        String dataDirectory = null;
    /**
     * Static, so OGR driver registration happens once for the class rather than once per provider
     * instance.
     */
    private static boolean libsRegistered = false;

    /**
     * Open OGR data source kept between calls; it is replaced, and its native handle released,
     * when a call names a different source.
     */
    protected DataSource poDS      = null;
    /**
     * Name that poDS was opened for, compared with the requested name to decide whether to reopen.
     */
    protected String   lastDSname = null;
    
    /**
     * Constructor
     */
    public OGRDataProvider()
      {
      }
      
    public String[] getInitParameterNames() 
    {
      // The only init property that init reads; init also accepts the upper-case spelling.
      return new String[]{"datadir"};
    }

    public String[] getRuntimeParameterNames()
    {
      // The only runtime property read by getDataSource; the upper-case spelling is also accepted
      // there.
      return new String[]{"datasource"};
    }
    
    public String getRuntimeParameterHintValue( String paramName )
    {
      return null;
    }
    
    /**
     * Initializes a data provider for reading from OGR data supported formats.
     * The properties are optional; they may define the default data directory.
     * @param props properties for this data provider.
     */    
    public boolean init(Properties props)
    {
      // Reset first so that a second init without a data directory does not keep the earlier one.
      dataDirectory = null;
      
      if ( props == null )
        return true;

      // The lower-case key wins; the upper-case key is tried only when the lower-case one is
      // missing or blank.
      dataDirectory = props.getProperty( "datadir" );
      if ( ( dataDirectory == null ) || ( dataDirectory.trim().length() == 0 ) )
      {
        dataDirectory = props.getProperty( "DATADIR" );
        if ( ( dataDirectory == null ) || ( dataDirectory.trim().length() == 0 ) )
        {
          log.fine( "Init properties does not define \"datadir\" parameter." );
        }
      }
      
      return true;      
    }

    public void clearCache() 
    {}

    public boolean buildSpatialIndex( Properties props )
    {
      return true;
    }
    
    /**
     * Most common data provider method. Here data are actually read from one
     * of the supported by OGR data source formats.
     * 
     * @see #canBuildSpatialIndex
     * @see #getDataExtents
     */
    public SDataSet buildDataSet( Rectangle2D extent,
                                  String[] categories,
                                  String query,
				  Object[] params,
                                  Properties props )
    {
      // OGR drivers must be registered before ogr.Open can recognise any format, so registration
      // runs on the first call of either data method.
      if ( libsRegistered == false ) {
	ogr.RegisterAll();
	libsRegistered = true;
      }

      String dsName = getDataSource( props );
      if ( dsName == null ) {
        return null;
      }

      // Reopen when nothing is open yet or when the requested name differs from the one last
      // opened; otherwise the cached handle and its layer are reused.
      if ( ( poDS == null )
           || ( ( lastDSname != null )
           && ( ! lastDSname.equals( dsName ) ) ) ) {
	if ( poDS != null ) {
	  // delete frees the native OGR data source before the reference is overwritten.
	  poDS.delete();
	}
	poDS = ogr.Open( dsName, false );
      }

      // ogr.Open returns null when no registered driver can open the name.
      if ( poDS == null ) {
	log.severe( "Unable to get OGR datasource for: " + dsName );
	return null;
      }

      lastDSname = dsName;

      // Get parameters
      //
      boolean fullExtent = isFullExtent( extent );

      SDataSet sds = new SDataSet();
      String sql = null;
      
      Layer poLayer = null;
      // Only layer 0 is read; a source with no layers yields null.
      if ( poDS.GetLayerCount() != 0 ) {
	poLayer = poDS.GetLayer( 0 );
      } else {
	return null;
      }

      if ( poLayer == null ) {
	log.severe( "Unable to get OGR layer for data source: " + dsName );
	return null;
      }
      else {
	// A null or non-finite extent means no spatial restriction: the filter left by an earlier call
	// on the shared layer is cleared and reading restarts at the first feature.
	if ( fullExtent == true ) {
          poLayer.SetSpatialFilter( null );
          poLayer.ResetReading();
	} else {
          // Rectangle filter is passed as minX, minY, maxX, maxY.
          poLayer.SetSpatialFilterRect( extent.getMinX(), extent.getMinY(),
                extent.getMaxX(), extent.getMaxY() );
	}
      }

      sql = query;
      // Bound values are written into the query text as quoted literals. For example, with a
      // binding variable named name and the parameter O'Brien, ":name" becomes 'O''Brien'; an
      // ArrayParameter holding a and b becomes 'a','b'. If the counts differ the call returns
      // null, and if the query has no binding variables the params are ignored.
      if ( ( sql != null ) && ( params != null ) && ( params.length > 0 ) ) {
        // Validate number of binding parameters against number of actual bindings
        // in sql statement.
        //
        String[] bvari = SharedUtils.getBindingVariablesNames( sql );
        if ( ( bvari != null ) && ( bvari.length > 0 ) ) {
          if ( params.length != bvari.length ) {
            log.warning( "Number of binding parameters not equal to binding parameters in query condition." );
            return null;
          }

          // Variable i takes params[i] and replaces only its first occurrence; quoteReplacement
          // keeps any $ or \ in the value literal inside replaceFirst.
          for ( int i = 0; i < bvari.length; i++ ) {
            String val = "";
            if ( params[i] instanceof ArrayParameter ) {
              Object[] oarr = (Object[]) ( (ArrayParameter) params[i] ).getValue();
              for ( int j = 0; j < oarr.length; j++ ) {
                if ( j > 0 )
                  val += ",";
                // Single quotes inside each value are doubled, SQL style, so they stay inside the
                // literal.
                val += "'" + oarr[j].toString().replace( "'", "''" ) + "'";
              }
            }
            else {
              val = "'" + params[i].toString().replace( "'", "''" ) + "'";
            }

            // replace binding variable in sql statement with its value ...
            sql = sql.replaceFirst( ":" + bvari[i], Matcher.quoteReplacement( val ) );
          }
        }
      }
      
      // Restrict the query to the NSDP key values, if these are given.
      //
      String nsdpKeyCol = props.getProperty( "nsdpkeycolumn" );
      // props is non-null here because getDataSource returned a name. With key column ID, values
      // 1,2 and query POP > 10, the filter becomes (POP > 10) and (ID in (1,2)); without a query
      // it is just ID in (1,2). The key values are inserted as given, without quoting.
      String nsdpKeyValues = props.getProperty( "nsdpkeyvalues" );
      if ( ( nsdpKeyCol != null ) && ( nsdpKeyValues != null ) ) {
	// append to sql
	//
	if ( sql != null ) {
	  sql = "(" + sql + ") and (" + nsdpKeyCol 
	      + " in (" + nsdpKeyValues + "))";
	}
	else { 
	  sql = nsdpKeyCol + " in (" + nsdpKeyValues + ")";
	}

	log.finest( "NSDP filter added to base query: "
                  + nsdpKeyCol + " in (?)" );
	log.finest( "NSDP key values: " + nsdpKeyValues );
      }

      // A blank query clears the attribute filter, because the layer of a reused data source would
      // otherwise keep the previous call's filter.
      if ( ( sql != null ) && ( sql.trim().length() > 0 ) ) {
	poLayer.SetAttributeFilter( sql );
      } else {
	poLayer.SetAttributeFilter( null );
      }

      FeatureDefn poDef = poLayer.GetLayerDefn();
      Feature poFeature = null;
      // One WKB converter is shared by every feature in the loop.
      WKB wkb = new WKB();

      while ( ( poFeature = poLayer.GetNextFeature() ) != null ) {
	// The geometry is read via the OGR geometry's WKB export, the
	// attribute values via the requested field names.

        Geometry poGeometry = poFeature.GetGeometryRef();
        // Features without a geometry, or whose WKB cannot be exported or turned into a JGeometry,
        // are skipped rather than failing the whole read.
        if ( poGeometry == null ) {
          continue;
        }
        byte[] wkba = poGeometry.ExportToWkb();
        if ( wkba == null ) {
          continue;
        }

        JGeometry geom = null;
        try {
          geom = wkb.toJGeometry( wkba );
        } catch ( Exception ex ) {
          geom = null;
        }

        if ( geom == null )
          continue;

        // Get the attributes values from feature ...
        ArrayList afields = new ArrayList();
        // Each requested category name is looked up in the layer definition and names not found
        // are dropped, so the Field array can be shorter than categories while keeping their
        // order.
        if ( ( categories != null ) && ( categories.length > 0 ) ) {
          for ( int i = 0; i < categories.length; i++ ) {
            Field fld = null;
            String fname = categories[i];

            int fi = poDef.GetFieldIndex( fname );
            if ( fi >= 0 ) {
              FieldDefn fdef = poDef.GetFieldDefn( fi );
              // Integer and real columns keep their numeric value; every other OGR field type is
              // read in its string form.
              if ( fdef.GetFieldType() == ogr.OFTInteger ) {
                fld = new Field( poFeature.GetFieldAsInteger( fi ) );
                fld.setName( fname );
              }
              else if ( fdef.GetFieldType() == ogr.OFTReal ) {
                fld = new Field( poFeature.GetFieldAsDouble( fi ) );
                fld.setName( fname );
              }
              else if ( fdef.GetFieldType() == ogr.OFTString ) {
                fld = Field.createField( poFeature.GetFieldAsString( fi ), "string" );
                fld.setName( fname );
              }
              else {
                fld = Field.createField( poFeature.GetFieldAsString( fi ), "string" );
                fld.setName( fname );
              }
            }

            if ( fld != null ) {
              afields.add( fld );
            }
          }
        }

        Field[] flds = null;
        // When no field matches, the SObject gets a null array rather than an empty one.
        if ( afields.size() > 0 ) {
          flds = (Field[]) afields.toArray( new Field[afields.size()] );
        }
        sds.addObject( new SObject( geom, flds ) );
      } // End of while ( ( poFeature = poLayer.GetNextFeature() ) ...

      // An empty result is reported as null, not as an empty SDataSet.
      if ( sds.getSize() == 0 ) {
	return null;
      } else {
        return sds;
      }
    }

    /** Returns the attribute fields of the first layer of the data source.
     * 
     * @return attribute fields, or <code>null</code> if there are none.
     * @param props properties for this provider.
     */
    public Field[] getAttributeList(Properties props)
      {
        // Same registration and open-or-reuse steps as buildDataSet, on the same poDS, so
        // alternating calls with different names reopen the source each time.
        if ( libsRegistered == false ) {
	  ogr.RegisterAll();
	  libsRegistered = true;
	}

        String dsName = getDataSource( props );
        if ( dsName == null ) {
          return null;
        }

        if ( ( poDS == null )
             || ( ( lastDSname != null )
             && ( ! lastDSname.equals( dsName ) ) ) ) {
	  if ( poDS != null ) {
	    poDS.delete();
	  }
	  poDS = ogr.Open( dsName, false );
	}

	if ( poDS == null ) {
	  log.severe( "Unable to get OGR datasource for: " + dsName );
	  return null;
	}

	lastDSname = dsName;

	int i = 0;
	Layer poLayer = null;

	if ( poDS.GetLayerCount() != 0 ) {
	  poLayer = poDS.GetLayer( 0 );
	} else {
	  return null;
	}

	if ( poLayer == null ) {
	  return null;
	}

        FeatureDefn poDef = poLayer.GetLayerDefn();
	Vector vflds = new Vector();

	// Maps each OGR field type to a Java class: OFTInteger to Integer, OFTReal to Double, and
	// anything else to String; only name and type are filled in.
	for ( i = 0; i < poDef.GetFieldCount(); i++ ) {
	  Class jclass = null;
	  FieldDefn fdef = poDef.GetFieldDefn( i );
	  if ( fdef.GetFieldType() == ogr.OFTInteger ) {
	    jclass = Integer.class;
          }
          else if ( fdef.GetFieldType() == ogr.OFTReal ) {
	    jclass = Double.class;
          }
          else if ( fdef.GetFieldType() == ogr.OFTString ) {
	    jclass = String.class;
          }
          else {
	    jclass = String.class;
          }

          if ( jclass != null ) {
            Field gfld = new Field();
            gfld.setName( fdef.GetName() );
            gfld.setJavaType( jclass );
            vflds.add( gfld );
          }
	}

	// A layer with no attribute columns gives null.
	if ( vflds.size() == 0 ) {
	  return null;
	} else {
	  return (Field[]) vflds.toArray( new Field[vflds.size()] );
	}

      }

    /** Data extents are not provided by this data provider.
     * 
     * @return <code>null</code>
     * @param props properties for this provider.
     * @see #canBuildSpatialIndex
     */

    public Rectangle2D getDataExtents( Properties props )
      {
        return null;
      }

    public String[] getParametersToQuerySpatialMetadata()
      {
        return null;
      }

    public String[][] getSpatialTables(Properties props)
      {
        return null;
      }

    /** Asks data provider about the information on ability to build spatial index. If the data 
     * provider you implement does not have such ability, return <code>false</code>. 
     * @return <code>false</code>
     */
    public boolean canBuildSpatialIndex()
      {
        return false;
      }

    /**
     * Treats a null extent, or one with any infinite or NaN bound, as the whole data set. For
     * example, a rectangle running from negative to positive infinity gives true, while 0,0 to
     * 10,10 gives false.
     */
    private boolean isFullExtent( Rectangle2D extent )
      {
        if ( extent == null ) {
          return true;
        }

        boolean res = false;

        double minx = extent.getMinX();
        double miny = extent.getMinY();
        double maxx = extent.getMaxX();
        double maxy = extent.getMaxY();

        if ( ( Double.isInfinite( minx ) )
             || ( Double.isNaN( minx ) )
             || ( Double.isInfinite( miny ) )
             || ( Double.isNaN( miny ) )
             || ( Double.isInfinite( maxx ) )
             || ( Double.isNaN( maxx ) )
             || ( Double.isInfinite( maxy ) )
             || ( Double.isNaN( maxy ) ) ) {
          res = true;
        }

        return res;
      }

    /**
     * Takes the source name from "datasource", then from "DATASOURCE", and logs and returns null
     * when both are missing or blank.
     */
    private String getDataSource( Properties props )
      {
        if ( props == null ) {
          return null;
        }

        String dataSource = props.getProperty( "datasource" );
        if ( ( dataSource == null ) || ( dataSource.trim().length() == 0 ) ) {
          dataSource = props.getProperty( "DATASOURCE" );
          if ( ( dataSource == null ) || ( dataSource.trim().length() == 0 ) ) {
            log.severe( "Input properties must define \"datasource\" parameter." );
            return null;
          }
        }

        // Only names with a known file extension are checked on disk; other names, such as
        // connection strings, pass through unchanged.
        if ( isFileDataSource( dataSource ) && ( !( new File( dataSource ).exists() ) ) )
          {
            log.warning( "Can not access file: " + dataSource );
            if ( dataDirectory == null ) {
              return null;
            }
            log.info( "Provider default data directory will be used: " + dataDirectory );
            // Keeps only the last path part, looking for / first and for \ only when there is no
            // /. For example, a missing C:\data\roads.shp with datadir /maps becomes /maps, the
            // separator and roads.shp, which must then exist or null is returned.
            int ind = dataSource.lastIndexOf( "/" );
            if ( ind < 0 ) {
              ind = dataSource.lastIndexOf( "\\" );
            }
            if ( ind == -1 ) {
              dataSource = dataDirectory + File.separator + dataSource;
            } else {
              dataSource = dataDirectory
                         + File.separator
                         + dataSource.substring( ind + 1, dataSource.length() );
            }
            log.info( "File to be processed: " + dataSource );
            if ( ! new File( dataSource ).exists() ) {
              log.severe( "File can not be accessed on provider data directory. Copy files there." );
              return null;
            }
          }

        return dataSource;
      }

    private boolean isFileDataSource( String dataSource )
      {
        if ( dataSource == null )
          return false;
        // The suffix test ignores case, so ROADS.SHP also counts as a file source.
        String sdsrc = dataSource.toLowerCase();
        boolean res =
          sdsrc.endsWith( ".shp" )
          || sdsrc.endsWith( ".e00" )
          || sdsrc.endsWith( ".mdb" )
          || sdsrc.endsWith( ".tab" )
	  || sdsrc.endsWith( ".mif" )
          || sdsrc.endsWith( ".dxf" )
          || sdsrc.endsWith( ".dgn" )
          || sdsrc.endsWith( ".bna" )
          || sdsrc.endsWith( ".csv" )
          || sdsrc.endsWith( ".dat" )
          || sdsrc.endsWith( ".fdd" )
          || sdsrc.endsWith( ".txt" )
          || sdsrc.endsWith( ".gxt" )
          || sdsrc.endsWith( ".gmt" )
          || sdsrc.endsWith( ".gml" )
          || sdsrc.endsWith( ".gtm" )
          || sdsrc.endsWith( ".gtz" )
          || sdsrc.endsWith( ".htf" )
          || sdsrc.endsWith( ".kml" )
          || sdsrc.endsWith( ".kmz" )
          || sdsrc.endsWith( ".rec" )
          || sdsrc.endsWith( ".ddf" )
          || sdsrc.endsWith( ".sua" )
          || sdsrc.endsWith( ".ntf" )
          || sdsrc.endsWith( ".vkf" );

        return res;
      }

}
