package oracle.sdovis;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.IntHashtable;

/**
 * This class loads SRS information from database table needed by the MapViewer
 * core engine.
 */

public class DBSRSStore implements SRSStore {

    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    
    /**
     * The name of the data source used by this SRS store instance
     */
    String           dataSource;

    /**
     * Constructor requiring the data source name as parameter
     * @param dataSource the name of the data source to be used by this SRS store
     */
    public DBSRSStore( String dataSource ) {
        this.dataSource = dataSource;
    }

    /**
     * Returns an SRS row data object representing information in MDSYS.CS_SRS table for 
     * the input SRID
     * @param srid the SRID value for which to return information from the MDSYS.CS_SRS table
     * @return an SRSRowData object representing information in MDSYS.CS_SRS table for 
     * the input SRID
     */
    @Override
    public SRSRowData getSRSRowData( int srid ) {
        Connection           conn = null;
        PreparedStatement    stmt = null;
        ResultSet            rs = null;

        try {
            conn = DSUtil.getDBConnection( dataSource, null );
            // The SRID is bound as a parameter, so the same prepared text is reused for every
            // lookup and nothing from the caller is spliced into the SQL.
            stmt = conn.prepareStatement( "select cs_name,srid, auth_srid, auth_name, wktext from MDSYS.cs_srs where srid=?" );
            stmt.setInt( 1, srid );

            rs = stmt.executeQuery();
            // Only the first matching row is used; any further rows for the same SRID are ignored.
            if( rs.next() ) {
                final SRSRowData srsRow = new SRSRowData();
                srsRow.csName = rs.getString( 1 );
                // The srid is taken from the argument, not from column 2, because the WHERE clause
                // already makes them equal.
                srsRow.srid = srid;
                srsRow.authSrid = rs.getInt( 3 );
                srsRow.authName = rs.getString( 4 );
                srsRow.wktext = rs.getString( 5 );
                return srsRow;
            }
        }
        catch( Exception e ) {
            // Any failure, including a failed connection, is logged as a warning and
            // ends in a null return, the same result as an unknown SRID.
            log.log( Level.WARNING, "failed to query mdsys.cs_srs for srid: " + srid, e );
        }
        finally {
            if( rs != null )
                try { rs.close(); } catch( Exception e ) {}
            if( stmt != null )
                try { stmt.close(); } catch( Exception e ) {}
            if( conn != null )
                try { conn.close(); } catch( Exception e ) {}
            // This runs on every path, so a lookup is logged even when it failed or found nothing.
            log.finest( "Query mdsys.cs_srs for srid: " + srid );
        }
        return null;
    }

    /**
     * Loads the set of Geodetic SRIDs in an IntHashtable object.  The IntHashtable object
     * is cleared before any data is loaded.
     * @param ht IntHashtable object to load with the list of Geodetic SRIDs
     * as defined in MDSYS.CS_SRS table
     * @return the number of items returned, or 0 on failure
     */
    @Override
    public int loadGeodeticSrids(IntHashtable ht) {
        // The table is cleared before the query, so on failure the caller is left with an empty
        // table, not its old contents.
        ht.clear();
    
        Connection           conn = null;
        PreparedStatement    stmt = null;
        ResultSet            rs = null;
    
        int max=0;
    
        try {
            conn = DSUtil.getDBConnection( dataSource, null );
            // Geodetic systems are recognised only by a WKT string that begins with GEOGCS;
            // projected systems begin differently and are skipped.
            stmt = conn.prepareStatement( "SELECT srid FROM MDSYS.cs_srs where WKTEXT like 'GEOGCS%'" );
    
            rs = stmt.executeQuery();
            while( rs.next() ) {
                ht.put(rs.getInt( 1 ), "");
                // The count tracks rows read, not distinct keys, so a repeated SRID would be
                // counted twice while the table holds it once.
                max++;
            }
            log.finest( "Number of geodetic srids loaded: " + ht.size() + "." );
        }
        catch ( Exception e ) {
            log.finest( "falling to fetch geodetic srids." );
            log.log( Level.WARNING, e.getMessage(), e );
            // A return from inside the try still runs the finally block, so the result set,
            // statement and connection are closed on failure too.
            return 0;
        }
        finally {
            try { 
                if( rs != null ) rs.close(); 
            } catch(Exception e) { 
            }
            try { 
                if( stmt != null ) stmt.close(); 
            } catch( Exception e ) {}
            if( conn != null )
                try { conn.close(); } catch( Exception e ) {}
        }
        return max;
    }
}
