/*
 * Opens a Berkeley DB JE repository kept under a root folder as two environments, metadata and
 * data, and registers the instance in a static table keyed by its upper-cased name. The
 * constructor never creates anything, so a repository must first be laid out by
 * createNewRepository, which makes both folders and the eight metadata databases. Metadata
 * databases are opened on demand and their handles kept in dbHandles until closeDb, truncateDb or
 * close releases them. close also shuts both environments and drops the registry entry. Caches are
 * not built here but injected through the setters.
 */
package oracle.sdovis.ds;

import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.BasemapCache;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyleCache;
import oracle.sdovis.ThemeCache;
import oracle.sdovis.TileLayerCache;
import oracle.sdovis.edit.session.EditSessionCache;

/*
 * Berkeley DB file based data source
 * 
 */

public class FileDataSource implements DataSourceI {
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /**
   * Names of the two environment subfolders and of the databases inside them. They are not final,
   * and metaDBNames copies the database names once at class load.
   */
  public static String METADATA_ENV = "metadata";
  public static String STYLE_DB = "style";
  public static String THEME_DB = "theme";
  public static String BASEMAP_DB = "basemap";
  public static String TILELAYER_DB = "tilelayer";
  public static String TILETASK_DB = "tiletask";
  public static String GEOMETA_DB = "geometa";
  public static String SRS_DB = "cs_srs";
  public static String CLASS_DB = "classdb"; // Java class
  public static String CONFIG_FILE = "config.xml";
  public static String DATA_ENV = "data";

  private StyleCache styleCache;
  private ThemeCache themeCache;
  private BasemapCache basemapCache;
  private SRSCache srsCache;
  
  private String name;
  private String rootFolder;
  private boolean closed = false;
  private Environment metadataEnv = null;
  private Environment dataEnv = null;

  /**
   * Registry shared by all instances. Its keys are upper-cased names, so lookups through
   * getDataSource ignore case.
   */
  private static Hashtable fileDataSources = new Hashtable(17);
  /**
   * Open database handles of this instance, keyed by database name, so a metadata database is
   * reused rather than reopened on each call.
   */
  private Hashtable dbHandles = new Hashtable(23);

  /**
   * Names that live in the metadata environment; truncateDb routes every other name to the data
   * environment.
   */
  static private Hashtable metaDBNames = new Hashtable(17);
  static {
    metaDBNames.put(STYLE_DB, STYLE_DB);
    metaDBNames.put(THEME_DB, THEME_DB);
    metaDBNames.put(BASEMAP_DB, BASEMAP_DB);
    metaDBNames.put(TILELAYER_DB, TILELAYER_DB);
    metaDBNames.put(TILETASK_DB, TILETASK_DB);
    metaDBNames.put(GEOMETA_DB, GEOMETA_DB);
    metaDBNames.put(SRS_DB, SRS_DB);
    metaDBNames.put(CLASS_DB, CLASS_DB);
  }

  protected String tempDir = null;
  
  /**
   * The root folder must exist, and allowCreate is false, so both environments must already exist.
   * Any failure while opening them is rethrown as IllegalArgumentException, and the instance is
   * not registered.
   */
  public FileDataSource(String name, String rootFolder) {
    if (!(new File(rootFolder).exists())) {
      throw new IllegalArgumentException("Invalid file data source: root folder not found:"
                                         + rootFolder + "!");
    }
    this.name = name;
    this.rootFolder = rootFolder;

    Environment mvEnv = null;
    Environment dbEnv = null;
    String metadataPath;
    String dataPath;
    // This avoids a doubled separator: with / as separator, both /r and /r/ give /r/metadata and
    // /r/data.
    if (rootFolder.endsWith(File.separator)) {
      metadataPath = rootFolder + METADATA_ENV;
      dataPath = rootFolder + DATA_ENV;
    } else {
      metadataPath = rootFolder + File.separator + METADATA_ENV;
      dataPath = rootFolder + File.separator + DATA_ENV;
    }

    try {
      EnvironmentConfig envConfig = new EnvironmentConfig();
      envConfig.setAllowCreate(false);
      mvEnv = new Environment(new File(metadataPath), envConfig);
      metadataEnv = mvEnv;
      envConfig = new EnvironmentConfig();
      envConfig.setAllowCreate(false);
      dbEnv = new Environment(new File(dataPath), envConfig);
      dataEnv = dbEnv;

      // The instance is registered only after both environments have opened. A second source with
      // the same name, in any case, replaces the first in the registry.
      fileDataSources.put(name.toUpperCase(), this);
      log.info("File-based data source created: " + name + ".");
    } catch (Exception exp) {
      if (mvEnv != null && dbEnv == null) {
        try {
          mvEnv.close();
        } catch (Exception closeExp) {
          log.log(Level.SEVERE, "Error closing a db env.", closeExp);
        }
      }
      throw new IllegalArgumentException("Error opening file data source '" + name + "'.", exp);
    }
  }

  public String getName() {
    return name;
  }

  /**
   * Handles are closed before the environments that own them. The finally block marks the source
   * closed and removes its registry entry even when a close fails, and that failure is only
   * logged.
   */
  public void close() {
    try {
      // close db handles
      Enumeration e = dbHandles.elements();
      while (e.hasMoreElements()) {
        Database db = (Database) e.nextElement();
        db.close();
      }
      dbHandles.clear();
      if (metadataEnv != null){
        metadataEnv.close(); // metadata Env
      }
      if (dataEnv != null){
        dataEnv.close(); // data Env
      }
    } catch (Exception exp) {
      log.log(Level.SEVERE, "Error closing a db env.", exp);
    } finally {
      closed = true;
      fileDataSources.remove(name.toUpperCase());
    }

  }

  public boolean isClosed() {
    return closed;
  }
  
  public StyleCache getStyleCache() {
    return styleCache;
  }

  public void setStyleCache(StyleCache cache) {
    styleCache = cache;
  }

  public SRSCache getSRSCache() {
    return srsCache;
  }

  public void setSRSCache(SRSCache cache) {
    srsCache = cache;
  }

  public BasemapCache getBasemapCache() {
    return basemapCache;
  }

  public void setBasemapCache(BasemapCache cache) {
    basemapCache = cache;
  }

  public ThemeCache getThemeCache() {
    return themeCache;
  }

  public void setThemeCache(ThemeCache cache) {
    themeCache = cache;
  }

  /**
   * The key is upper-cased like the registry keys, so any case finds the source; a null key throws
   * NullPointerException.
   */
  public static FileDataSource getDataSource(String key) {
    return (FileDataSource) fileDataSources.get(key.toUpperCase());
  }

  /**
   * No edit session or tile layer cache is kept for file sources, so both getters always return
   * null.
   */
  public EditSessionCache getEditSessionCache(){
    return null;
  }
  
  public TileLayerCache getTileLayerCache(){
    return null;
  }
  
  /**
   * The root must already exist; only the two subfolders are created, one level deep, and existing
   * ones are reused. Both environments are opened with allowCreate true, the metadata databases
   * are made, and both environments are closed in finally, so nothing stays open. Returns false
   * after logging any failure; name appears only in messages.
   */
  public static boolean createNewRepository(String name, String rootFolder) {
    if (!(new File(rootFolder).exists())) {
      throw new IllegalArgumentException("Invalid file data source: root folder not found:"
                                         + rootFolder + "!");
    }

    Environment mvEnv = null;
    Environment dbEnv = null;
    String metadataPath;
    String dataPath;
    if (rootFolder.endsWith(File.separator)) {
      metadataPath = rootFolder + METADATA_ENV;
      dataPath = rootFolder + DATA_ENV;
    } else {
      metadataPath = rootFolder + File.separator + METADATA_ENV;
      dataPath = rootFolder + File.separator + DATA_ENV;
    }
    File mvFolder = new File(metadataPath);
    if (!mvFolder.exists()) {
      try {
        if (!mvFolder.mkdir()) {
          log.severe("Cannot create metadata folder under " + name + ".");
          return false;
        }
      } catch (Exception exp) {
        log.log(Level.SEVERE, "cannot create metadata folder under " + name + ".", exp);
        return false;
      }
    }
    File dbFolder = new File(dataPath);
    if (!dbFolder.exists()) {
      try {
        if (!dbFolder.mkdir()) {
          log.severe("Cannot create data folder under " + name + ".");
          return false;
        }
      } catch (Exception exp) {
        log.log(Level.SEVERE, "cannot create data folder under " + name + ".", exp);
        return false;
      }
    }

    try {
      EnvironmentConfig envConfig = new EnvironmentConfig();
      envConfig.setAllowCreate(true);
      mvEnv = new Environment(new File(metadataPath), envConfig);
      envConfig = new EnvironmentConfig();
      envConfig.setAllowCreate(true);
      dbEnv = new Environment(new File(dataPath), envConfig);
      // create default dbs
      if (!createMetaDatabases(mvEnv)) {
        return false;
      }
    } catch (Exception exp) {
      log.log(Level.SEVERE, "Exception creating a new local repository.", exp);
      return false;
    } finally {
      try {
        if (mvEnv != null){
          mvEnv.close();
        }
        if (dbEnv != null)
        	dbEnv.close();
      } catch (Exception exp) {
        log.log(Level.SEVERE, "exception closing envs.", exp);
      }
    }
    // The result is also reported on standard output.
    System.out.println("A new file database has been created in " + rootFolder + ".");
    return true;
  }

  /**
   * Opens each metadata database with allowCreate true, which creates it, and closes every handle
   * that opened in finally. If one open fails the result is false, but the databases created
   * before it remain.
   */
  private static boolean createMetaDatabases(Environment env) throws DatabaseException {
    Database style_db = null;
    Database theme_db = null;
    Database basemap_db = null;
    Database tilelayer_db = null;
    Database tiletask_db = null;
    Database geometa_db = null;
    Database srs_db = null;
    Database class_db = null;

      try {
        // create dbs
        DatabaseConfig dbConfig = new DatabaseConfig();
        dbConfig.setAllowCreate(true);
        style_db = env.openDatabase(null, STYLE_DB, dbConfig);
        theme_db = env.openDatabase(null, THEME_DB, dbConfig);
        basemap_db = env.openDatabase(null, BASEMAP_DB, dbConfig);
        tilelayer_db = env.openDatabase(null, TILELAYER_DB, dbConfig);
        tiletask_db = env.openDatabase(null, TILETASK_DB, dbConfig);
        geometa_db = env.openDatabase(null, GEOMETA_DB, dbConfig);
        srs_db = env.openDatabase(null, SRS_DB, dbConfig);
        class_db = env.openDatabase(null, CLASS_DB, dbConfig);
        return true;
      } catch (Exception exp) {
        log.log(Level.SEVERE, "Exception creating metadata databases.", exp);
        return false;
      } finally {
        if (style_db != null)
          style_db.close();
        if (theme_db != null)
          theme_db.close();
        if (basemap_db != null)
          basemap_db.close();
        if (tilelayer_db != null)
          tilelayer_db.close();
        if (tiletask_db != null)
          tiletask_db.close();
        if (geometa_db != null)
          geometa_db.close();
        if (srs_db != null)
          srs_db.close();
        if (class_db != null)
          class_db.close();
      }
  }

	// getters + setters
	public void setRootFolder(String rootFolder) {
		// Only changes the stored path; the open environments are not moved or reopened.
		this.rootFolder = rootFolder;
	}

	public String getRootFolder() {
		return rootFolder;
	}

	public void setMetadataEnv(Environment metadataEnv) {
		// Replaces the reference without closing the previous environment or the handles in
		// dbHandles that were opened from it.
		this.metadataEnv = metadataEnv;
	}

	public Environment getMetadataEnv() {
		return metadataEnv;
	}

	public void setDataEnv(Environment dataEnv) {
		this.dataEnv = dataEnv;
	}

	public Environment getDataEnv() {
		return dataEnv;
	}

	public static Hashtable getFileDataSources() {
		// Returns the shared table itself, so changes made through it are seen by getDataSource
		// and close.
		return fileDataSources;
  }
  
  /*
    metadata database accessors: each db is opened on first use and its handle
    is kept for later calls; null is returned if the db cannot be opened
  */

  public Database getStyleDb() {
    // allowCreate is false, so the database must already exist, and a failed open is not cached,
    // so the next call tries again. The other metadata getters below follow the same pattern with
    // their own names.
    Database style_db = (Database) dbHandles.get(STYLE_DB);
    if (style_db == null) {
      try {
        DatabaseConfig dbConfig = new DatabaseConfig();
        dbConfig.setAllowCreate(false);
        style_db = metadataEnv.openDatabase(null, STYLE_DB, dbConfig);
        dbHandles.put(STYLE_DB, style_db);
      } catch (Exception exp) {
        log.severe("cannot open style db." + exp.getMessage());
        return null;
      }
    }
    return style_db;
  }
  public Database getThemeDb() {
    Database theme_db = (Database) dbHandles.get(THEME_DB);
    if (theme_db == null) {
      try {
        DatabaseConfig dbConfig = new DatabaseConfig();
        dbConfig.setAllowCreate(false);
        theme_db = metadataEnv.openDatabase(null, THEME_DB, dbConfig);
        dbHandles.put(THEME_DB, theme_db);
      } catch (Exception exp) {
        log.severe("cannot open theme db." + exp.getMessage());
        return null;
      }
    }
    return theme_db;
  }
  public Database getBasemapDb() {
    Database basemap_db = (Database) dbHandles.get(BASEMAP_DB);
    if (basemap_db == null) {
      try {
        DatabaseConfig dbConfig = new DatabaseConfig();
        dbConfig.setAllowCreate(false);
        basemap_db = metadataEnv.openDatabase(null, BASEMAP_DB, dbConfig);
        dbHandles.put(BASEMAP_DB, basemap_db);
      } catch (Exception exp) {
        log.severe("cannot open basemap db." + exp.getMessage());
        return null;
      }
    }
    return basemap_db;
  }
  public Database getTileLayerDb() {
    Database tilelayer_db = (Database) dbHandles.get(TILELAYER_DB);
    if (tilelayer_db == null) {
      try {
        DatabaseConfig dbConfig = new DatabaseConfig();
        dbConfig.setAllowCreate(false);
        tilelayer_db = metadataEnv.openDatabase(null, TILELAYER_DB, dbConfig);
        dbHandles.put(TILELAYER_DB, tilelayer_db);
      } catch (Exception exp) {
        log.severe("cannot open tile layer db." + exp.getMessage());
        return null;
      }
    }
    return tilelayer_db;
  }
  public Database getTiletaskDb() {
    Database tiletask_db = (Database) dbHandles.get(TILETASK_DB);
    if (tiletask_db == null) {
      try {
        DatabaseConfig dbConfig = new DatabaseConfig();
        dbConfig.setAllowCreate(false);
        tiletask_db = metadataEnv.openDatabase(null, TILETASK_DB, dbConfig);
        dbHandles.put(TILETASK_DB, tiletask_db);
      } catch (Exception exp) {
        log.severe("cannot open tile layer db." + exp.getMessage());
        return null;
      }
    }
    return tiletask_db;
  }
  public Database getGeometaDb() {
    Database geometa_db = (Database) dbHandles.get(GEOMETA_DB);
    if (geometa_db == null) {
      try {
        DatabaseConfig dbConfig = new DatabaseConfig();
        dbConfig.setAllowCreate(false);
        geometa_db = metadataEnv.openDatabase(null, GEOMETA_DB, dbConfig);
        dbHandles.put(GEOMETA_DB, geometa_db);
      } catch (Exception exp) {
        log.severe("cannot open geo-meta db." + exp.getMessage());
        return null;
      }
    }
    return geometa_db;
  }
  public Database getSrsDb() {
    Database cs_srs_db = (Database) dbHandles.get(SRS_DB);
    if (cs_srs_db == null) {
      try {
        DatabaseConfig dbConfig = new DatabaseConfig();
        dbConfig.setAllowCreate(false);
        cs_srs_db = metadataEnv.openDatabase(null, SRS_DB, dbConfig);
        dbHandles.put(SRS_DB, cs_srs_db);
      } catch (Exception exp) {
        log.severe("cannot open SRS db." + exp.getMessage());
        return null;
      }
    }
    return cs_srs_db;
  }
  public Database getClassDb() {
    Database classdb = (Database) dbHandles.get(CLASS_DB);
    if (classdb == null) {
      try {
        DatabaseConfig dbConfig = new DatabaseConfig();
        dbConfig.setAllowCreate(false);
        classdb = metadataEnv.openDatabase(null, CLASS_DB, dbConfig);
        dbHandles.put(CLASS_DB, classdb);
      } catch (Exception exp) {
        log.severe("cannot open class db." + exp.getMessage());
        return null;
      }
    }
    return classdb;
  }
  public void closeDb(String dbName) {
    // Unknown or unopened names do nothing. The handle is removed even if close throws, so the
    // next getter call reopens the database.
    Database db = (Database) dbHandles.get(dbName);
    if (db != null) {
      try {
        db.close();
      } catch (Exception exp) {
        log.log(Level.SEVERE, "error closing a db: " + dbName, exp);
      } finally {
        dbHandles.remove(dbName);
      }
    }
  }
  public boolean isMetaDatabase(String db_name) {
    // This is a plain key lookup, so it is case-sensitive: style is a metadata name, STYLE is not.
    return (metaDBNames.get(db_name) == null) ? false : true;
  }

  public long truncateDb(String db_name) {
    // The cached handle is closed first so no handle from this instance stays open on the database
    // while it is truncated.
    closeDb(db_name); // close the db first
    try {
      if (isMetaDatabase(db_name)) {
        // With returnCount true the result is the number of records discarded; -1 means the
        // truncate failed.
        return metadataEnv.truncateDatabase(null, db_name, true);
      } else {
        return dataEnv.truncateDatabase(null, db_name, true);
      }
    } catch (Exception exp) {
      log.log(Level.SEVERE, "Error truncating a database: " + db_name, exp);
      return -1;
    }
  }


  public String getTemporaryDirectory() {
    return tempDir;
  }
  
  public void setTemporaryDirectory(String tempDir) {
    this.tempDir = tempDir;
  }

  public static void main(String [] argv) {
    // Creates a repository at a fixed path and ignores the result.
    createNewRepository("mvdemo", "/ul/file-ds/mvdemo");
  }

  public String getOwner() {
    // No owner is recorded for file sources.
    return null;
  }

	@Override
	public boolean isEditable() {
		return isEditable;
	}

	@Override
	public void setIsEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}

  /**
   * Starts false; only setIsEditable changes it.
   */
  protected boolean isEditable = false;

}
