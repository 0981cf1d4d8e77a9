package oracle.sdovis;

import com.sleepycat.bind.EntryBinding;
import com.sleepycat.bind.serial.SerialBinding;
import com.sleepycat.bind.serial.StoredClassCatalog;
import com.sleepycat.je.Cursor;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.FileDataSource;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads base map definitions from a local file and returns map definitions of base maps.
 * A file base map store is associated with a data source of
 * local file system ({@link oracle.sdovis.ds.FileDataSource}).
 *
 * @see oracle.sdovis.ds.FileDataSource
 */

public class FileBasemapStore implements BasemapStore {
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /**
     * Data source for the local file base map store
     */
    private String  dataSource = null;

    /**
     *  Local file data source object
     */
    private FileDataSource fds = null;

    /**
     * A constructor for a base map store given a name of the file data
     * source
     *
     * @param dataSource a file data source name
     * @see oracle.sdovis.ds.FileDataSource#getDataSource
     */
    public FileBasemapStore( String dataSource ) {
        this.dataSource = dataSource;
        fds = FileDataSource.getDataSource( dataSource );
        if( fds == null )
            throw( new IllegalArgumentException( "Local data source environment not initialized." ) );
    }

    /**
     * Retrieves a record from the basemap database
     *
     * @param name the name of the basemap
     */
    public BasemapRowData getBasemapData( String name ) {
        Database db = fds.getBasemapDb();
        Database classDb = fds.getClassDb();

        try {
            // The class catalog is needed to turn the stored serial form back into a
            // BasemapRowData object.
            StoredClassCatalog classCatalog = new StoredClassCatalog( classDb );
            EntryBinding svmData = new SerialBinding(classCatalog, BasemapRowData.class);
    
            // Keys are the upper-case UTF-8 bytes of the name, so lookups ignore case; entries
            // must have been written with the same encoding.
            DatabaseEntry key = new DatabaseEntry( name.toUpperCase().getBytes( "UTF-8" ) );
            DatabaseEntry data = new DatabaseEntry();
    
            OperationStatus status = db.get( null, key, data, LockMode.DEFAULT );

            if( status != OperationStatus.SUCCESS) {
                // A missing entry returns null, the same as a read failure, so callers cannot tell
                // the two apart.
                log.fine( "No style named " + name + " found." );
                return null;
            }
            
            return (BasemapRowData)svmData.entryToObject( data );
        }
        catch( Exception e ) {
            log.log( Level.SEVERE, "Exception getting basemap '" + name + "'.", e );
            return null;
        }
    }

    /**
     * Loads the base map definition with a base map name.
     *
     * @param basemapName the name of the base map to load
     * @return BaseMap object created from the stored base map definition
     */
    @Override
    public BaseMap loadBasemapDefinition( String basemapName ) {
        BasemapRowData bmData = null;
        try {
            bmData = getBasemapData( basemapName );
            if( bmData == null ) {
                return null;
            }
        }
        catch( Exception e ) {
            e.printStackTrace();
           return null;
        }

        BaseMap map = null;

        XMLDOMParser xdp = new XMLDOMParser();
        if ( !xdp.parse( bmData.definition ) ) {
            log.severe( RSBundle.getMsg( "MAPVIEWER-01013" ) );
            xdp.close();
            return null;
        }

        if ( xdp.getDocument() == null ) {
            xdp.close();
            return null;
        }

        Node mapDefNode = xdp.getElementNode( "map_definition" );
        String type = XMLDOMParser.getAttribute( mapDefNode, "type" );
        // A map_definition of type "2" uses the second layout; any other or missing type is read
        // as a plain theme list.
        if ( type!=null && "2".equals(type) ) {
            map = new BaseMap2();
            MapTable.parseType2( xdp, (BaseMap2) map );
        }
        else {
            map = new BaseMap();
            NodeList themes = xdp.getElementNodes( "theme" );
            // The array has one slot per theme element, filled in document order, so theme order
            // in the XML is the drawing order kept here.
            BaseMap.PredefinedThemeDesc[] thd = new BaseMap.PredefinedThemeDesc[themes.getLength()];
            for ( int i=0; i<themes.getLength(); i++ ) {
                Node themeNode = themes.item( i );

                BaseMap.PredefinedThemeDesc t = new BaseMap.PredefinedThemeDesc();
                t.name = XMLDOMParser.getAttribute( themeNode, "name" );
                t.mods = MapTable.extractThemeModifiers( xdp, themeNode );
    		    thd[i] = t;
            }
            map.setThemes( thd );
        }
        map.setCustomTags(MapTable.parseCustomTags(xdp));

        map.setName( bmData.name );
        map.setDescription( bmData.description);
        try {
            // A missing or non-numeric initx or inity falls back to 0 rather than failing the
            // whole map.
            map.setInitX( Double.parseDouble( XMLDOMParser.getAttribute( mapDefNode, "initx" ) ) );
        }
        catch ( Exception e ) {
            map.setInitX( 0 );
        }
        try {
            map.setInitY( Double.parseDouble( XMLDOMParser.getAttribute( mapDefNode, "inity" ) ) );
        }
        catch ( Exception e ) {
            map.setInitY( 0 );
        }
        // The parser is closed here on the success path, as on the early null returns above.
        xdp.close();
        return map;
    }

    @Override
    public List getBasemapNames() {
        Cursor cursor = null;
        // 250 is only a starting capacity; the list grows if more names exist.
        List basemapNames = new ArrayList( 250 );
        Database db = fds.getBasemapDb();
        Database classDb = fds.getClassDb();
    
        try {
            StoredClassCatalog classCatalog = new StoredClassCatalog( classDb );
    
            cursor = db.openCursor( null, null );
            DatabaseEntry key = new DatabaseEntry();
            DatabaseEntry data = new DatabaseEntry();
    
            while (cursor.getNext(key, data, LockMode.DEFAULT) == OperationStatus.SUCCESS) {
                // Names come back as stored, that is in upper case, as getBasemapData writes its
                // keys.
                basemapNames.add( new String(key.getData(), "UTF-8") );
            }
            return basemapNames;
        }
        catch ( Exception e ) {
            log.log( Level.SEVERE, "cannot list basemaps.", e );
            // Null, not an empty list, signals failure, so callers must check for it before
            // iterating.
            return null;
        }
        finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            }
            catch ( Exception e ) {
                log.warning("error closing cursor." + e.getMessage());
            }
        }
    }

    public static void main( String[] args ) throws Exception {
        // Demo entry point; it expects a file data source at the given directory.
        DSManager.registerFileDataSource("mvdemo", "/tmp/mvdemo");
        FileBasemapStore test = new FileBasemapStore( "mvdemo" );
        List bmNames = test.getBasemapNames();
        for ( int i = 0; i < bmNames.size(); i++ ) {
            System.out.println( "basemap: " + bmNames.get( i ) );
        }
    }
}
