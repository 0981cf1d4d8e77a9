package oracle.sdovis;

import com.sleepycat.bind.EntryBinding;
import com.sleepycat.bind.serial.SerialBinding;
import com.sleepycat.bind.serial.StoredClassCatalog;
import com.sleepycat.je.Cursor;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.FileDataSource;
import oracle.sdovis.util.IntHashtable;
import oracle.sdovis.util.Util;

/**
 * This class reads the srs definitions
 * from a local file and returns those definitions as SRSRowData objects.
 * A file SRS store is associated with a data source of
 * local file system ({@link oracle.sdovis.ds.FileDataSource}).
 *
 * @see oracle.sdovis.ds.FileDataSource
 */

public class FileSRSStore implements SRSStore {
    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /**
     * Data source id for this object
     */
    private String  dataSource = null;

    /**
     *  Local file data source object
     */
    private FileDataSource fds = null;

    /**
     * A constructor for FileSRSStore
     *
     * @param dataSource a file data source name
     */
    public FileSRSStore( String dataSource ) {
        this.dataSource = dataSource;
        fds = FileDataSource.getDataSource( dataSource );
        if( fds == null )
            throw( new IllegalArgumentException( "Local data source environment not initialized." ) );
    }
    
    /**
     * Retrieves a record from the srs database
     *
     * @param srid the SRID of the srs
     */
    @Override
    public SRSRowData getSRSRowData( int srid ) {
        Database db = fds.getSrsDb();
        Database classDb = fds.getClassDb();

        try {
            StoredClassCatalog classCatalog = new StoredClassCatalog( classDb );
            EntryBinding srsData = new SerialBinding(classCatalog, SRSRowData.class);
    
            // Keys are the SRID packed by int2bytes; they must match how entries were written, and
            // the cursor below unpacks them with bytes2int.
            DatabaseEntry key = new DatabaseEntry( Util.int2bytes( srid ) );
            DatabaseEntry data = new DatabaseEntry();
    
            OperationStatus status = db.get( null, key, data, LockMode.DEFAULT );

            if( status != OperationStatus.SUCCESS) {
                log.fine( "No SRS with srid " + srid + " found." );
                return null;
            }
            
            return (SRSRowData)srsData.entryToObject( data );
        }
        catch( Exception e ) {
            log.log( Level.SEVERE, "Exception getting SRS '" + srid + "'.", e );
            return null;
        }
    }

    /**
     * Loads the set of Geodetic SRIDs in an IntHashtable object.  The IntHashtable object
     * is cleared before any data is loaded.
     * @param ht IntHashtable object to load with the list of Geodetic SRIDs
     * found in the srs database
     * @return the number of items returned, or 0 on failure
     */
    @Override
    public int loadGeodeticSrids(IntHashtable ht) {
        // The table is cleared first, so if reading fails partway the caller sees only the SRIDs
        // read so far while the return value is 0.
        ht.clear();
        Cursor cursor = null;
        Database db = fds.getSrsDb();
        Database classDb = fds.getClassDb();
    
        int max=0;
    
        try {
            cursor = db.openCursor( null, null );
            StoredClassCatalog classCatalog = new StoredClassCatalog( classDb );
            EntryBinding srsData = new SerialBinding(classCatalog, SRSRowData.class);

            DatabaseEntry key = new DatabaseEntry();
            DatabaseEntry data = new DatabaseEntry();
    
            while (cursor.getNext(key, data, LockMode.DEFAULT) == OperationStatus.SUCCESS) {
                // Despite its name, this holds the SRID decoded from the key.
                int slen = Util.bytes2int( key.getData() );
                // Every record is deserialised to read its WKT, so this scan reads the whole SRS
                // store.
                SRSRowData rData = (SRSRowData)srsData.entryToObject( data );
                String wktext = rData.wktext;
                // Same rule as the database store: only WKT starting with GEOGCS counts as
                // geodetic; a null WKT is skipped.
                if (wktext != null && wktext.startsWith("GEOGCS")) {
                    ht.put(slen, "");
                    max++;
                }
            }
        }
        catch ( Exception e ) {
            log.log( Level.SEVERE, "cannot list SRIDs.", e );
            return 0;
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
        return max;
    }
}
