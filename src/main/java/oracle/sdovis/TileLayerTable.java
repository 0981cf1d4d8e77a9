/*
 * Maps one tile layer's metadata to a row of the cached-maps table and reads such rows back. The
 * setters fill the fields, then insert() writes the plain columns with empty CLOB and BLOB
 * placeholders, locks the new row with SELECT FOR UPDATE, and writes the definition text and
 * optional map adapter bytes into it before one commit. update() deletes the old row on the same
 * connection before inserting, and delete() removes the row by upper-cased name and resets every
 * field. The three lookup methods each open and close their own connection, and getTileLayerData
 * also overwrites this object's fields with the row it reads.
 */
package oracle.sdovis;

import java.io.IOException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.DBTable;
import oracle.sdovis.util.Util;

/**
 * The mapping between TileLayer object and 
 * the USER_SDO_CACHED_MAPS database table.
 */
public class TileLayerTable extends DBTable implements TileLayerStore {

  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
  
  private String mName    = null;
  private String mDescription  = null;
  private String mTilesTable  = null;
  /**
   * The setters keep these as upper-case YES or NO and ignore any other value, but rows read back
   * in updateLocalData are stored exactly as the column holds them.
   */
  private String mIsOnline  = "YES";
  private String mIsInternal  = "YES";
  /**
   * Holds the text written to the DEFINITION CLOB; after a read it is null when that CLOB could
   * not be read.
   */
  private StringBuffer mDefinition = null;
  private String mBaseMap = null;
  /**
   * Optional bytes for the MAP_ADAPTER BLOB; on reading, a BLOB shorter than 5 bytes gives null
   * here.
   */
  private byte [] mMapAdapter = null;
  
  /**
   * Column 'definition' of the table. 
   */
  private Clob mCLOBSVG; 
  /**
   * Locator of the MAP_ADAPTER column of the current row, set by insert() and updateLocalData and
   * cleared by delete().
   */
  private Blob mBLOBImage; 
   
  /**
   * The table name given here is the one used in the SELECT FOR UPDATE of insert() and in the
   * DELETE statement.
   */
  public TileLayerTable(String pDataSource, String tableName) {
    super(pDataSource, tableName);
  }
  
  public String getName() {
    return mName;
  }
 
  public void setName(String pName) {
    mName  = pName;
  }
  
  public String getDescription() {
    return mDescription;
  }
  
  public void setDescription(String pDesc) {
    mDescription  = pDesc;
  }
  
  public String getTilesTable(){
    return mTilesTable;
  }
  
  public void setTilesTable(String pTilesTable){
    mTilesTable = pTilesTable;
  }
  
  public String isOnline() {
    return mIsOnline;
  }
  
  public void setIsOnline(String isOnline) {
    // For example "no" becomes "NO", while null or "maybe" leaves the previous value, initially
    // "YES".
    if (isOnline != null &&
        (isOnline.equalsIgnoreCase("YES") || isOnline.equalsIgnoreCase("NO")))
        mIsOnline = isOnline.toUpperCase();
  }
  
  public String isInternal() {
    return mIsInternal;
  }
  
  public void setIsInternal(String isInternal) {
    if (isInternal != null &&
        (isInternal.equalsIgnoreCase("YES") || isInternal.equalsIgnoreCase("NO")))
        mIsInternal = isInternal.toUpperCase();
  }
  
  public StringBuffer getDefinition() {
    return mDefinition;
  }
  
  public void setDefinition(StringBuffer pDefinition) {
    mDefinition = pDefinition;
  }
  
  public String getBaseMap() {
    return mBaseMap;
  }
  
  public void setBaseMap(String pBaseMap) {
    mBaseMap = pBaseMap;
  }
  
  public byte[] getMapAdapter() {
    return mMapAdapter;
  }
  
  public void setMapAdapter(byte[] pMapAdapter ) {
    mMapAdapter = pMapAdapter;
  }
  
  /**
   * Update existing data in DB with the new one.
   * 
   * @return       number of records updated
   * @exception   SQLException
   */
  @Override
  public int update() throws SQLException {
    int performed = 0;
    // Matching on the upper-cased name, this also removes the old CLOB and BLOB contents, which
    // insert() then writes again. The delete is left uncommitted on the connection that insert()
    // goes on with, so it is committed with the new row, or rolled back when the insert fails.
    deleteUncommitted(mName.toUpperCase());
    // The count returned is the insert's, not the number of rows the delete removed.
    performed = insert();
    return performed;
  }
  
  
  /**
   * Insert data in the object into the database table.
   * 
   * @return       number of records inserted
   * @exception   SQLException
   */
  @Override
  public int insert() throws SQLException {
    int performed;
    // A call takes a fresh connection from the data source unless update() hands on its own.
    if (mConnection == null || mConnection.isClosed())
      mConnection = DSUtil.getDBConnection(mDataSource, null);
    mConnection.getAutoCommit();
    // Autocommit is turned off so that the row insert and the later LOB writes are committed
    // together.
    mConnection.setAutoCommit(false);
    
    // Parameters 1 to 6 bind name, description, tiles_table, is_online, is_internal and base_map;
    // definition and map_adapter start as empty_clob() and empty_blob() in the SQL itself.
    initInsertStatement();
    // The name is stored upper-cased, and every lookup and delete upper-cases its argument too, so
    // "World_Map" and "WORLD_MAP" address the same row.
    mInsertStatement.setString(1, mName.toUpperCase());
    mInsertStatement.setString(2, mDescription);
    mInsertStatement.setString(3, mTilesTable);
    mInsertStatement.setString(4, mIsOnline);
    mInsertStatement.setString(5, mIsInternal);
    mInsertStatement.setString(6, mBaseMap );
    try {
      performed = mInsertStatement.executeUpdate();
    } catch (SQLException e) {
      // This rollback also undoes the uncommitted delete made by update(), so a failed update
      // leaves the old row in place.
      mConnection.rollback();
      close();
      throw e;
    }
    mConnection.setAutoCommit(false);
    
    // lock the new row to fill in its empty CLOB and BLOB columns
    String sql = 
      "SELECT definition, map_adapter FROM " + mTableName + 
      " WHERE name=? FOR UPDATE";
    PreparedStatement statement = mConnection.prepareStatement(sql);
    statement.setString(1, mName.toUpperCase());
    // The result set goes into the shared mResultSet field, which updateLocalData() without
    // arguments also reads.
    mResultSet = statement.executeQuery();
    
    if (mResultSet.next()) {
      mCLOBSVG = mResultSet.getClob("DEFINITION");
      mBLOBImage = mResultSet.getBlob("MAP_ADAPTER");
      
      try {
        // mDefinition must be non-null here; a null definition fails and the row is rolled back.
        Util.putClobContents( mCLOBSVG, mDefinition.toString() );
        // With no adapter the BLOB stays empty, and updateLocalData later reads that zero-length
        // BLOB back as null.
        if (mMapAdapter != null) {
          Util.putBlobContents( mBLOBImage, mMapAdapter);
        }
        mConnection.commit();
      } catch (IOException ex) {
        ex.printStackTrace();
        // IOException from the LOB writes is wrapped so callers only handle SQLException; the
        // finally block then rolls back the uncommitted row.
        throw new SQLException(ex);
      } finally {
          try {
            // Nothing is left to roll back after the commit; after a failure this undoes the row,
            // and the delete of an update.
            mConnection.rollback();
            if ( statement != null ) statement.close();
          } catch (Exception E){}
          close();
        }
    } else {
      // When the just-inserted row cannot be selected, delete() is run and its count returned
      // instead of the insert count, after which all fields are reset.
      System.err.println("Query: " + sql);
      System.err.println("Cannot query " + mTableName + "! The inserted row is deleted.");
      return delete();
    }
    return performed;
 }
  
 
  /**
   * Delete the data if existing and reset all members.
   * 
   * @return       number of records deleted
   * @exception   SQLException
   */
 @Override
 public int delete() throws SQLException {
   int performed;
    // Each delete takes its own connection from the data source, replacing mConnection, and
    // commits explicitly.
    mConnection = DSUtil.getDBConnection(mDataSource, null);
    initDeleteStatement();
    mDeleteStatement.setString(1, mName.toUpperCase());
    performed = mDeleteStatement.executeUpdate();
    mConnection.commit();
    
    //Close the database connection
    close();
    
    // reset all members
    mDefinition = null;
    // The fields return to their initial values, so the same object can be filled again for
    // another layer.
    mMapAdapter = null;
    mName = null;
    mTilesTable  = null;
    mDescription = null;
    mCLOBSVG = null;
    mBLOBImage = null;
    mBaseMap = null;
    mIsOnline = "YES";
    mIsInternal  = "YES";
    if (mConnection != null)
      mConnection.close();
    return performed;
 }
 
 @Override
 protected void finalize() {
   // Any SQLException while closing is ignored, since finalize cannot report it.
   try {
     super.close();
   } catch (SQLException e) {
     
   }
  }
 
  /**
   * Update the local data members with the new data from the record database.
   * 
   * @exception   SQLException
   */
  @Override
  protected void updateLocalData() throws SQLException {
    // Reads whichever row mResultSet currently points at, so the caller must have positioned it
    // with next().
    updateLocalData(mResultSet);
  }

  protected void updateLocalData(ResultSet aResultSet) throws SQLException {
    mName    = aResultSet.getString("NAME");
    mDescription  = aResultSet.getString("DESCRIPTION");
    mTilesTable = aResultSet.getString("TILES_TABLE");
    mIsOnline  = aResultSet.getString("IS_ONLINE");
    mIsInternal  = aResultSet.getString("IS_INTERNAL");
    mBaseMap = aResultSet.getString("BASE_MAP");
    mCLOBSVG  = aResultSet.getClob("DEFINITION");
    mBLOBImage = aResultSet.getBlob("MAP_ADAPTER");
    
    try{
      // JDBC LOB positions start at 1, so this reads the whole CLOB in one call; a failed read
      // logs and leaves mDefinition null instead of failing the whole row.
      mDefinition = 
        new StringBuffer(mCLOBSVG.getSubString(1, (int)mCLOBSVG.length()) );
    }catch(SQLException ex){
      ex.printStackTrace();
      mDefinition = null;
    }
    
    try {
      if (mBLOBImage == null) {
        mMapAdapter = null;         
      } else if (mBLOBImage.length() < 5) {
        mMapAdapter = null;        
      } else {
        mMapAdapter = mBLOBImage.getBytes(1, (int)mBLOBImage.length());
      }
    } catch (SQLException ex) {
      ex.printStackTrace();
      mMapAdapter = null;
    }
  }

  @Override
  protected void initDeleteStatement() throws SQLException {
    // Prepared once on first use and reused by later calls.
    if (mDeleteStatement == null)
      mDeleteStatement = mConnection.prepareStatement("DELETE FROM " + mTableName + " " +
            "WHERE name = ?");
    
  }

  @Override
  protected void initInsertStatement() throws SQLException {
    if (mInsertStatement == null)
      mInsertStatement = mConnection.prepareStatement(
              "INSERT INTO user_sdo_cached_maps (name,description,tiles_table,is_online,is_internal,definition,base_map,map_adapter) " +
              "VALUES(?, ?, ?, ?, ?, empty_clob(), ?, empty_blob())");
  }

  /**
   * Nothing to prepare, because update() is done as a delete followed by an insert.
   */
  @Override
  protected void initUpdateStatement() throws SQLException {
  }
  
  /**
   * Reads the row of the named tile layer from the database.
   */
  @Override
  public TileLayerRowData getTileLayerData( String tileLayerName ) throws DataException {
    // A null name returns null without touching the database; an unknown name logs a warning and
    // returns null, and SQL errors are wrapped in DataException.
    if ( tileLayerName == null )
      return null;
    
    Connection conn = null; 
    PreparedStatement stmt = null;
    ResultSet    rset = null;
      
    try
    {
      conn = DSUtil.getDBConnection( mDataSource, null );
      stmt        = conn.prepareStatement( "select * from user_sdo_cached_maps where name=?" );
      stmt.setString(1, tileLayerName.toUpperCase() );

      rset        = stmt.executeQuery();

      if ( rset.next() ) {
        // This overwrites this object's fields with the row just read. mDefinition may be
        // null if its CLOB could not be read.
        updateLocalData(rset);
        TileLayerRowData currentTheme = new TileLayerRowData();
        currentTheme.name           = mName;
        currentTheme.description    = mDescription;
        currentTheme.tilesTable     = mTilesTable;
        currentTheme.isOnline       = mIsOnline;
        currentTheme.isInternal     = mIsInternal;
        currentTheme.definition     = mDefinition == null ? null : mDefinition.toString();
        currentTheme.baseMap        = mBaseMap;
        currentTheme.mapAdapter     = mMapAdapter;

        return currentTheme;
      }

    } catch ( SQLException e ) {
      e.printStackTrace();
      throw new DataException( e );
    } finally {
      // Each resource is closed in its own try so that a failure closing one still lets the others
      // close.
      try {
        if ( rset != null )
          rset.close();
      } catch ( SQLException E ) {
      }
      try {
        if ( stmt != null )
          stmt.close();
      } catch ( SQLException E ) {
      }
      try {
        if ( conn != null )
          conn.close();
      } catch ( SQLException E ) {
      }
    }

    log.warning( "Cannot find tile layer named " + tileLayerName + " in all_sdo_styles" );
    return null;
  }
 
  @Override
  public List getTileLayerNamesWithSRID() {
    // Ordered by name, so the returned entries come out sorted by layer name.
    String sql = "SELECT name,definition from USER_SDO_CACHED_MAPS order by name";
    List result = null;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    Connection conn = null;
    
    try {
      conn = DSUtil.getDBConnection(mDataSource, null);
      if (conn == null) {
        return null;
      }
      // The result is null only when no connection is obtained; an error after this point is
      // logged and the entries read so far are returned.
      result = new ArrayList();
      stmt = conn.prepareStatement(sql);      
      rset = stmt.executeQuery();
      
      while (rset.next()) {
        // srid and extent are read from the attributes of the definition
        String name = rset.getString(1);
        Clob tmp = rset.getClob(2);
        String definition = null;
        // These defaults, srid 0 and NaN bounds, remain when an attribute is missing or its value
        // does not parse.
        int srid = 0;
        double minx = Double.NaN; 
        double miny = Double.NaN;
        double maxx = Double.NaN; 
        double maxy = Double.NaN; 
        
        try {
          definition = new StringBuffer(tmp.getSubString(1, (int)tmp.length())).toString();
        } catch (SQLException e) {
          definition = null;
        }
        
        if(definition != null){
          String mark = "SRID=\"";
          // The search runs on an upper-cased copy, so srid="..." in any case matches, and the
          // position found is then used to cut the original text. For example srid="4326" gives
          // the text between the opening and the next quote, "4326", parsed to 4326. A value with
          // no closing quote makes substring throw, which the outer catch logs.
          int p = definition.toUpperCase().indexOf(mark);
          String ss = null;
          if(p > -1){
            ss = definition.substring(p+mark.length(), definition.indexOf("\"", p+mark.length()+1));
            try{
                srid = Integer.parseInt(ss);
            }catch(Exception ee){
                srid = 0;
            }
          }
          
          mark = "MINX=\"";
          p = definition.toUpperCase().indexOf(mark);
          if(p > -1){
            ss = definition.substring(p+mark.length(), definition.indexOf("\"", p+mark.length()+1));
            try{
              minx = Double.parseDouble(ss);
            }catch(Exception ee){
              minx = Double.NaN;
            }
          }
          mark = "MINY=\"";
          p = definition.toUpperCase().indexOf(mark);
          if(p > -1){
            ss = definition.substring(p+mark.length(), definition.indexOf("\"", p+mark.length()+1));
            try{
              miny = Double.parseDouble(ss);
            }catch(Exception ee){
              miny = Double.NaN;
            }
          }
          mark = "MAXX=\"";
          p = definition.toUpperCase().indexOf(mark);
          if(p > -1){
            ss = definition.substring(p+mark.length(), definition.indexOf("\"", p+mark.length()+1));
            try{
              maxx = Double.parseDouble(ss);
            }catch(Exception ee){
              maxx = Double.NaN;
            }
          }
          mark = "MAXY=\"";
          p = definition.toUpperCase().indexOf(mark);
          if(p > -1){
            ss = definition.substring(p+mark.length(), definition.indexOf("\"", p+mark.length()+1));
            try{
              maxy = Double.parseDouble(ss);
            }catch(Exception ee){
              maxy = Double.NaN;
            }
          }
        } // if
        
        // Each entry reads "name:srid:minx,miny,maxx,maxy", for example
        // "WORLD:4326:-180.0,-90.0,180.0,90.0", and missing values print as 0 and NaN.
        result.add(name + ":"+ srid + ":"  
             + minx +","+miny+","+maxx+","+maxy); 
      } // while
    } catch (Exception e) {
      log.severe(e.getMessage());
    } finally {
      try {
        if (rset != null)
          rset.close();
      } catch (SQLException e1) {
        log.severe(e1.getMessage());
      }
      try {
        if (stmt != null)
          stmt.close();
      } catch (SQLException e2) {
        log.severe(e2.getMessage());
      }
      try {
        if (conn != null)
          conn.close();
      } catch (SQLException e3) {
      }
    }
    return result;
  }

  @Override
  public String getTileLayerDefinition(String pName) {
    // Returns the full definition text, or null when there is no connection, no matching row, or
    // the CLOB cannot be read. A null pName fails at toUpperCase, and that failure is logged and
    // returns null like any other error.
    String sql = "SELECT definition from USER_SDO_CACHED_MAPS where name = ?";
    String result = null;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    Connection conn = null;
    
    try {
      conn = DSUtil.getDBConnection(mDataSource, null);
      if (conn == null) {
        return null;
      }
      stmt = conn.prepareStatement(sql);  
      stmt.setString(1, pName.toUpperCase() );
      rset = stmt.executeQuery();
      
      if (rset.next()) {
        Clob tmp = rset.getClob("DEFINITION");
        try {
          result = new StringBuffer(tmp.getSubString(1, (int)tmp.length())).toString();
        } catch (SQLException e) {
          result = null;
        }
      } // if
    } catch (Exception e) {
      log.severe(e.getMessage());
      result = null;
    } finally {
      try {
        if (rset != null)
          rset.close();
      } catch (SQLException e1) {
        log.severe(e1.getMessage());
      }
      try {
        if (stmt != null)
          stmt.close();
      } catch (SQLException e2) {
        log.severe(e2.getMessage());
      }
      try {
        if (conn != null)
          conn.close();
      } catch (SQLException e3) {
      }
    }
    return result;
  }
}
