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

import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.style.TruetypeFont;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.FileDataSource;
import oracle.sdovis.style.Style;

/**
 * This class implements StyleStore using BerkeleyDB . It stores and
 * returns style objects to the MapViewer core. A file style store is associated
 * with a data source of local file system ({@link oracle.sdovis.ds.FileDataSource}).
 *
 * @see oracle.sdovis.ds.FileDataSource
 * @see com.sleepycat.je.Database
 *
 */

public class FileStyleStore implements StyleStore {
    private static Logger log = LogFactory.getLogger( LogFactory.LoggerEnum.SDOVIS );

    private String dataSource = null;

    private FileDataSource fds = null;

    public FileStyleStore( String dataSource ) {
        this.dataSource = dataSource;
        fds = FileDataSource.getDataSource( dataSource );
        if( fds == null )
            throw( new IllegalArgumentException( "Local data source environment not initialized." ) );
    }

    /**
     * Retrieves a record from the style database
     *
     * @param name the name of the style to retrieve
     */
    @Override
    public StyleRowData getStyleData( String name ) {
        Database db = fds.getStyleDb();
        Database classDb = fds.getClassDb();
    
        try {
            StoredClassCatalog classCatalog = new StoredClassCatalog( classDb );
            EntryBinding svmData = new SerialBinding(classCatalog, StyleRowData.class);
    
            // get the style from db; it is not cached
            DatabaseEntry key = new DatabaseEntry( name.toUpperCase().getBytes( "UTF-8" ) );
            DatabaseEntry data = new DatabaseEntry();
    
            OperationStatus status = db.get( null, key, data, LockMode.DEFAULT );

            if( status != OperationStatus.SUCCESS) {
                log.fine( "No style named " + name + " found." );
                return null;
            }
            
            return (StyleRowData)svmData.entryToObject( data );
        }
        catch( Exception e ) {
            log.log( Level.SEVERE, "Exception getting style '" + name + "'.", e );
            return null;
        }
    }

    /**
     * Retrieves the style row data from the data source specified in the
     * constructor.  Creates and returns a {@link oracle.sdovis.style.Style}
     * object from the stored style information.
     *
     * @param styleName the name of the style to retrieve
     * @return Style object representing the style with the specified name
     *         retrieved from the data source, or null if it could not be created.
     * @exception DataException thrown if the specified
     *         style could not be retrieved from the data source.
     */
    @Override
    public Style getStyleObject( String styleName ) throws DataException {
        StyleRowData srd = null;

        // A null name is a caller error and throws, while an unknown name throws the checked
        // DataException below.
        if( styleName == null )
            throw( new IllegalArgumentException( "style name cannot be null." ) );

        srd = getStyleData( styleName );
        if( srd == null )
            throw( new DataException( "cannot get style definition for '" + styleName + "'." ) );

        try {
            // A failure while building the style is logged and yields null rather than a
            // DataException, so callers must handle both outcomes.
            Style style = StyleFactory.createStyleObject( StyleUtils.getTypeCodeFromName( srd.type ),
                                                          srd.definition, srd.image );
            if( style != null )
                style.getModel().setDescription( srd.description );
            return style;
        }
        catch( Exception e ) {
            log.warning( e.getMessage() );
            return null;
        }
    }

    /**
     * Not supported by the file-based style store; always returns null.
     * @param name the name of the TT Font file to load.
     */
    @Override
    public TruetypeFont getTTFont( String name ) throws DataException {
        return null;
    }

    public void open() throws Exception {
        // nothing to open; only logs
        log.info( "MapViewer file-based styles store opened with " + 
                0 + " style objects." );
    }

    /**
     * This changes only the stored name; fds stays bound to the data source given to the
     * constructor.
     */
    public void setDataSource( String dataSource ) {
        this.dataSource = dataSource;
    }

    public String getDataSource() {
        return dataSource;
    }

    public long removeAllStyles() {
        // Empties the whole style database of this data source; the result is whatever truncateDb
        // reports.
        return fds.truncateDb( FileDataSource.STYLE_DB );
    }

    @Override
    public List getStyleNames( String theType ) {
        Cursor cursor = null;
        List styleNames = new ArrayList( 250 );
        Database db = fds.getStyleDb();
        Database classDb = fds.getClassDb();
    
        try {
            StoredClassCatalog classCatalog = new StoredClassCatalog( classDb );
            EntryBinding svmData = new SerialBinding(classCatalog, StyleRowData.class);
    
            cursor = db.openCursor( null, null );
            DatabaseEntry key = new DatabaseEntry();
            DatabaseEntry data = new DatabaseEntry();
    
            while (cursor.getNext(key, data, LockMode.DEFAULT) == OperationStatus.SUCCESS) {
                String style = new String(key.getData(), "UTF-8");
                // With no type filter the stored data is never deserialised; with one, the type is
                // compared without regard to case.
                if (theType != null) {
                    StyleRowData rData = (StyleRowData)svmData.entryToObject( data );
                    if( theType.equalsIgnoreCase( rData.type ) )
                        styleNames.add( style );
                }
                else {
                    styleNames.add( style );
                }
            }
            return styleNames;
        }
        catch ( Exception e ) {
            log.log( Level.SEVERE, "cannot list styles.", e );
            // Null, not an empty list, signals failure.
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
        // Demo entry point; the data source created here is closed at the end so the store files
        // are released.
        FileDataSource dsrc = new FileDataSource( "mvdemo", "/tmp/mvdemo" );
        FileStyleStore test = new FileStyleStore( "mvdemo" );
        test.getStyleNames( "COLOR" );
        dsrc.close();
    }
}
