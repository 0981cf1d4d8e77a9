/*
 * Keeps a process-wide static registry of data sources keyed by upper-cased name, so lookups
 * ignore case. Each register method first checks the name against every key with ensureUnique,
 * then builds the concrete data source and passes it to enlist_. enlist_ stores the source and,
 * for database and file sources, builds and attaches the style, theme, basemap and SRS caches,
 * plus tile layer and edit session caches for databases. delist drops an entry without closing it,
 * while remove and closeAll close before dropping; get, getAllNames and the cache helpers only
 * read the table.
 */
package oracle.sdovis.ds;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.BasemapCache;
import oracle.sdovis.DBSRSStore;
import oracle.sdovis.FileBasemapStore;
import oracle.sdovis.FileSRSStore;
import oracle.sdovis.FileStyleStore;
import oracle.sdovis.FileThemeStore;
import oracle.sdovis.MapTable;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyleCache;
import oracle.sdovis.ThemeCache;
import oracle.sdovis.ThemeTable;
import oracle.sdovis.TileLayerCache;
import oracle.sdovis.TileLayerTable;
import oracle.sdovis.edit.session.EditSessionCache;
import oracle.sdovis.edit.session.store.EditSessionTable;
import oracle.sdovis.style.AllStyleTable;

public  class DSManager {
    private static final Logger log =
              LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /**
     * The registered Data Source list.
     */
    static Hashtable visList = new Hashtable(13);

    /**
     * Simply create a new data source and add to a list of data sources
     * managed by this class.  The datasource will be labeled by name.
     * @param name the name of the data source
     * @param loc the location of the data source
     */
    public static void registerContainerDS(String name, String loc) throws Exception
    {
        // Throws a plain Exception before anything is constructed if the name is already taken in
        // any case.
        ensureUnique (name);
        AbstractDBDataSource ds = new OracleDBDataSource(name, loc);
        enlist_(ds);
    }

    /**
     * The datasource is not necessary a container data source. However
     * it is a data source made of an Oracle JDBC thin driver.<br>
     *
     * @param name cannot be null
     * @param host original name or an IP
     * @param port eg. 1521
     * @param sid site instance identifier
     * @param owner null if not known
     * @param pwd null if not known
     * @param connectString
     * @param nls_lang  for NLS support
     */
    public static void registerOracleJdbcDS(final String name, final String host, final String port,
            final String sid, final String owner, final String pwd, final String connectString,
            final int nls_lang) throws Exception
    {
        ensureUnique (name);
        DataSourceI s = new NativeOracleDataSource(name, null, host, port, sid, owner, pwd,connectString,nls_lang);
        enlist_ (s);
    }

    public static void registerOracleJdbcDS (final String name, final String jdbcURL,
            final String owner, final String pwd, final String connectString,
            final int nls_lang) throws Exception {

        ensureUnique (name);
        NativeOracleDataSource s = new NativeOracleDataSource(name, jdbcURL, null,
                 null, null, owner, pwd,connectString,nls_lang);
        enlist_ (s);
    }

    public static void registerOracleJdbcDS(final String name, final String host,
            final String sid, final String archive, int charset) throws Exception
    {
        ensureUnique (name);
        NativeOracleDataSource s = new NativeOracleDataSource(name, host, sid, archive, charset);
        enlist_ (s);
    }

    /**
     * Add a file based data source.
     * @param name name for the data source
     * @param base The base folder for the file based data source
     */
    public static void registerFileDataSource(String name, String base) throws Exception {
        ensureUnique (name);
        FileDataSource s = new FileDataSource(name, base);
        enlist_ (s);
    }

    /**
     * A method will enlist a new DataSource
     * @see #delist
     */
    public static void enlist (final DataSourceI ds) throws Exception {
        // A null ds throws NullPointerException here from getName, before enlist_ can ignore it.
        ensureUnique (ds.getName());
        enlist_ (ds);
    }

    private static void enlist_ (final DataSourceI ds) {
        if (ds == null) return;

        // Keys are upper-cased names, so "myDs" is stored as "MYDS" and get("mYdS") finds it. A
        // null name throws NullPointerException here.
        String key = ds.getName ().toUpperCase ();
        DataSourceI temp = (DataSourceI)visList.get(key);
        // A source already under the same key is closed and replaced rather than kept alongside.
        // The register methods reach this point only after ensureUnique has found no such key.
        if (temp != null) {
           temp.close ();
           visList.remove (key);
        }
        // The source is stored before postRegistration runs, and is dropped again if cache setup
        // throws.
        visList.put (key, ds);

        // Sources of any other DataSourceI type match neither branch and keep whatever caches they
        // built themselves.
        try {
            if (ds instanceof AbstractDBDataSource) {
                postRegistration((AbstractDBDataSource)ds);
            }
            else if (ds instanceof FileDataSource) {
                postRegistration((FileDataSource)ds);
            }
        }
        catch (RuntimeException ex) {
            visList.remove (key);
            throw ex;
        }
    }

    /**
     * A call to delist will remove a named DataSource from this manager without
     * closing the data source.
     * @see #enlist
     */
    public static void delist (final DataSourceI ds)   {
        // Leaves the data source open; whoever holds it must close it.
        if (ds == null) return;

        String key = ds.getName ().toUpperCase ();
        visList.remove (key);
    }

    /**
     * call visList.remove (name.toUpperCase ());
     * without closing the data source.
     */
    public static void delist (final String name)  {
        visList.remove (name.toUpperCase ());
    }

    /**
     * Remmove a DataSource. This will close the underline data source before
     * remove from the list.
     */
    public static void remove (final String name) {
        // A null name throws NullPointerException; an unknown name does nothing.
        String key = name.toUpperCase ();
        DataSourceI ds = (DataSourceI)visList.get(key);
        if (ds != null) {
           ds.close ();
           visList.remove (key);
        }
    }
    
    /**
     * Default is 120. The setter stores any value with no range check, so zero or negative values
     * are kept as given.
     */
    static int connectionWaitTimeout = 120;    
    public static void setConnectionWaitTimeout( int timeout )
    {
      connectionWaitTimeout = timeout;
    }
    
    public static int getConnectionWaitTimeout()
    {
      return connectionWaitTimeout;
    }

    /**
     * Remove all datasources
     */
    public static void closeAll() {
        DataSourceI ds = null;
        for (Enumeration e = visList.keys(); e.hasMoreElements();) {
            String key = (String)e.nextElement();
            ds = (DataSourceI)visList.get(key);
            // Already-closed sources are skipped, and clear() afterwards drops every entry either
            // way.
            if (!ds.isClosed()) {
                ds.close();
            }
        }
        visList.clear();
    }

    /**
     * @return the data source with the given name, or null
     */
    public static DataSourceI get(String name)  {
        // Null or empty names return null without touching the table; other names are upper-cased,
        // so the lookup ignores case.
        if (name == null || name.length () == 0) return null;

        return (DataSourceI)visList.get(name.toUpperCase ());
    }

    /**
     * @return the names for all data sources
     * @return null if no data source exists
     */
    public static String[] getAllNames()  {

        // Returns null, not an empty array, when nothing is registered. The names returned are the
        // upper-cased keys, not the original spellings, in Hashtable enumeration order.
        if (visList == null || visList.size () == 0) return null;

        Vector v = new Vector ();

        for (Enumeration e = visList.keys(); e.hasMoreElements();)
            v.add ((String)e.nextElement());

        return (String[])v.toArray (new String [v.size ()]);
    }

    public static String findOracleJdbcDS (String host, String port, String sid,
                        String owner, String pwd, String connectDescriptor) {
        // Returns the name of the first NativeOracleDataSource whose matches call succeeds. If
        // several sources match, which one wins depends on Hashtable enumeration order.
        for(Enumeration e = visList.elements(); e.hasMoreElements();) {
            DataSourceI ds = (DataSourceI)e.nextElement();
            if (ds instanceof NativeOracleDataSource) {
                 NativeOracleDataSource orads = (NativeOracleDataSource)ds;
                 if (orads.matches(host, port, sid,
                                   owner, pwd, connectDescriptor)) {
                     return orads.getName();
                 }
            }
        }
        return null;
    }

    public static boolean isRegistered(String name) {
        // Uses the same case-insensitive test as ensureUnique; a null name never matches because
        // equalsIgnoreCase(null) is false.
        for (Enumeration e = visList.keys(); e.hasMoreElements();) {
          String key = (String)e.nextElement();
          if (key.equalsIgnoreCase(name)) {
            return true;
          }
        }
        return false;
    }

    private static void postRegistration(final AbstractDBDataSource ds) {
        // Each store is built from the data source name plus a table or view name. A SQLException
        // from the style store is logged and rethrown as IllegalArgumentException, which
        // propagates out of enlist and the register methods.
        StyleCache styles = new StyleCache(ds.getName(), 200);
        try {
            styles.setStyleStore(new AllStyleTable(ds.getName(), "ALL_SDO_STYLES"));
        }
        catch (SQLException sequelX) {
            log.log(Level.SEVERE, sequelX.getMessage(), sequelX);
            throw new IllegalArgumentException("cannot create a style table.");
        }

        ThemeTable themeStore = new ThemeTable(ds.getName(), "USER_SDO_THEMES");
        ThemeCache themes = new ThemeCache(ds.getName(), 9999,themeStore);

        // Basemap, tile layer and edit session setup catch any Exception the same way. Theme and
        // SRS construction is not wrapped, so their exceptions pass through unchanged.
        BasemapCache maps = null;
        try {
            MapTable mapStore = new MapTable(ds.getName(), "USER_SDO_MAPS");
            maps = new BasemapCache(ds.getName(), mapStore);
        }
        catch (Exception sequelX) {
            log.log(Level.SEVERE, sequelX.getMessage(), sequelX);
            throw new IllegalArgumentException("cannot create a basemap table.");
        }

        TileLayerCache tilemaps = null;
        try {
            TileLayerTable tilemapTable = new TileLayerTable(ds.getName(), "USER_SDO_CACHED_MAPS");
            tilemaps = new TileLayerCache(ds.getName(), tilemapTable);
        }
        catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new IllegalArgumentException("cannot create a tile layer table.");
        }

        EditSessionCache editmaps = null;
        try {
            EditSessionTable editmapTable = new EditSessionTable(ds.getName(), "USER_SDO_EDIT_SESSIONS");
            editmaps = new EditSessionCache(ds.getName(), editmapTable);
        }
        catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new IllegalArgumentException("cannot create an edit session table.");
        }

        DBSRSStore srsStore = new DBSRSStore(ds.getName());
        SRSCache srs = new SRSCache(ds.getName(), srsStore);

        // Caches are attached only after all of them have been built, so a failure above leaves
        // every cache on the data source unset rather than half-filled.
        ds.setStyleCache(styles);
        ds.setThemeCache(themes);
        ds.setBasemapCache(maps);
        ds.setSRSCache(srs);
        ds.setTileLayerCache(tilemaps);
        ds.setEditSessionCache(editmaps);
    }

    /**
     * Unlike the database path, a failed style store is only logged: the cache is still attached
     * without a store and registration goes on. No tile layer or edit session cache is created for
     * file sources.
     */
    private static void postRegistration (final FileDataSource ds) {
        // create a style cache
        StyleCache styles = new StyleCache (ds.getName(), 200);
        try {
            styles.setStyleStore(new FileStyleStore (ds.getName()));
        }
        catch (Exception e) {
            log.log(Level.SEVERE, "Cannot create file style store.", e);
        }
        ds.setStyleCache(styles);

        // create a theme cache
        FileThemeStore thStore = new FileThemeStore (ds.getName());
        ThemeCache ths = new ThemeCache(ds.getName(), 9999, thStore);
        ds.setThemeCache(ths);

        // create a basemap cache
        FileBasemapStore bmStore = new FileBasemapStore (ds.getName());
        BasemapCache bms = new BasemapCache (ds.getName(), bmStore);
        ds.setBasemapCache(bms);

        // create a SRS cache
        FileSRSStore srsStore = new FileSRSStore (ds.getName());
        SRSCache srss = new SRSCache (ds.getName(), srsStore);
        ds.setSRSCache(srss);
    }

    /**
     * Scans all keys linearly and throws a generic Exception that names no key. A null name passes
     * because equalsIgnoreCase(null) is false.
     */
    private static void ensureUnique (final String name) throws Exception {
        for (Enumeration e = visList.keys(); e.hasMoreElements();) {
            String key = (String)e.nextElement();
            if (key.equalsIgnoreCase(name))
                throw new Exception ("Data source with the same name already exists.");
        }
    }

    ///////////////////////////////////////////////////////

    public static StyleCache getStyleCache(String dsName) {
        // Both helpers return null when the name is unknown, null or empty.
        DataSourceI ds = get(dsName);
        return ds == null ? null : ds.getStyleCache();
    }

    public static SRSCache getSRSCache(String dsName) {
        DataSourceI ds = get(dsName);
        return ds == null ? null : ds.getSRSCache();
    }

 }
