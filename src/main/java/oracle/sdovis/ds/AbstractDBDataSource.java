/*
 * Base for database-backed data sources that keeps the state every implementation shares: database
 * version flags, the per-source style, theme, basemap, tile layer, edit session and SRS caches,
 * proxy-session settings, the web user type, a temporary directory and an editable flag.
 * Subclasses supply connections, close, OLS support, the unwrapped DataSource and the user, and
 * getOwner simply returns getUser. The caches start as null and are filled through the setters,
 * which DSManager.postRegistration calls right after enlisting the source, so the cache getters
 * return null before that.
 */
package oracle.sdovis.ds;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.sql.DataSource;

import oracle.sdovis.BasemapCache;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyleCache;
import oracle.sdovis.ThemeCache;
import oracle.sdovis.TileLayerCache;
import oracle.sdovis.edit.session.EditSessionCache;
import oracle.sdovis.util.UserIdentity;

public abstract  class AbstractDBDataSource implements DBDataSource {

    protected String name = null;
    /**
     * Nothing in this class sets this to true, so isClosed reports only what a subclass close
     * implementation records.
     */
    protected boolean closed = false;
    /**
     * Version flags read by isPre9i, is9i and is10g. All start false, and no method in this class
     * changes them.
     */
    protected boolean pre9i = false;
    protected boolean tenG = false;
    protected boolean is9i = false;
    protected String dbProductVersion;
    protected StyleCache styleCache = null;
    protected ThemeCache themeCache = null;
    protected BasemapCache basemapCache = null;
    protected TileLayerCache tilelayerCache = null;
    protected EditSessionCache editsessionCache = null;
    protected SRSCache srsCache = null;
    /**
     * One Hashtable is created per data source, and getOwnerTableSridCache hands out this same
     * object. Entries added by any caller are therefore seen by every other user of this data
     * source.
     */
    protected Hashtable ownerTableSrid = new Hashtable();
    protected String userInfoPackageName = null;
    protected boolean userIfnoPackageValid = false;
    protected boolean useProxySession = false;
    protected String proxyType = null;
    /**
     * Stays UserIdentity.J2EE_USER until setWebUserType replaces it; that setter accepts any
     * string, null included.
     */
    protected String authenticatedUserType = UserIdentity.J2EE_USER;
    protected String tempDir = null;
    protected boolean isEditable = false;

    @Override
    public abstract Connection getConnection() throws SQLException;

    @Override
    public abstract Connection getConnection(String user, String pwd) throws SQLException;

    @Override
    public boolean isPre9i() {
        return pre9i;
    }

    @Override
    public boolean is9i() {
        return is9i;
    }

    @Override
    public boolean is10g() {
        return tenG;
    }

    public abstract boolean supportOLS();

    @Override
    public abstract DataSource getUnwrappedDataSource();

    @Override
    public String getName() {
        return name;
    }

    @Override
    public abstract void close();

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public StyleCache getStyleCache() {
        return styleCache;
    }

    @Override
    public ThemeCache getThemeCache() {
        return themeCache;
    }

    @Override
    public BasemapCache getBasemapCache() {
        return basemapCache;
    }

    @Override
    public TileLayerCache getTileLayerCache() {
        return tilelayerCache;
    }

    @Override
    public EditSessionCache getEditSessionCache() {
        return editsessionCache;
    }

    @Override
    public SRSCache getSRSCache() {
        return srsCache;
    }

    public void setStyleCache(StyleCache styles) {
        styleCache = styles;
    }

    public void setThemeCache(ThemeCache ts) {
        themeCache = ts;
    }

    public void setBasemapCache(BasemapCache bm) {
        basemapCache = bm;
    }

    public void setTileLayerCache(TileLayerCache cm) {
        tilelayerCache = cm;
    }

    public void setEditSessionCache(EditSessionCache ec) {
        editsessionCache = ec;
    }

    public void setSRSCache(SRSCache ss) {
        srsCache = ss;
    }

    public Hashtable getOwnerTableSridCache() {
        return ownerTableSrid;
    }

    public void setDbProductVersion(String dbProductVersion)
    {
      this.dbProductVersion=dbProductVersion;
    }

    public String getDbProductVersion()
    {
      return dbProductVersion;
    }

    public void setUserIfnoPackageValid(boolean valid) {
        userIfnoPackageValid = valid;
    }

    @Override
    public boolean isUserIfnoPackageValid() {
        return userIfnoPackageValid;
    }

    public abstract String getUser();

    public boolean useProxySession() {
        return useProxySession;
    }

    public String getProxyType() {
        return proxyType;
    }

    public void setUseProxySession(boolean use) {
        useProxySession = use;
    }

    public void setProxyType(String type) {
        // Matching ignores case, so "user_name" is stored as "USER_NAME". Only the two listed
        // spellings are accepted; any other string, or null, throws IllegalArgumentException and
        // leaves the previous proxy type unchanged.
        if ("USER_NAME".equalsIgnoreCase(type))
            proxyType = "USER_NAME";
        else if ("DISTINGUISED_NAME".equalsIgnoreCase(type))
            proxyType = "DISTINGUISED_NAME";
        else
            throw new IllegalArgumentException("Invalid proxy type specified.");
    }

    public void setWebUserType(String webUserType) {
        this.authenticatedUserType = webUserType;
    }

    public String getWebUserType() {
        return this.authenticatedUserType;
    }

    public String getTemporaryDirectory() {
      return tempDir;
    }
    public void setTemporaryDirectory(String tempDir) {
      this.tempDir=tempDir;
    }

    /**
     * The owner here is the same as the connecting user reported by the subclass.
     */
    public String getOwner()
    {
      return getUser();
    }

    public boolean isEditable()
    {
      return isEditable;
    }

    public void setIsEditable(boolean isEditable)
    {
      this.isEditable=isEditable;
    }
}
