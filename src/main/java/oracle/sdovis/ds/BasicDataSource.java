/*
 * Minimal data source with a name, a closed flag, a style cache and an SRS cache, both caches
 * created in the constructor. The theme, basemap, tile layer and edit session caches are always
 * null, and getOwner always returns null.
 */
package oracle.sdovis.ds;

import oracle.sdovis.BasemapCache;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyleCache;
import oracle.sdovis.ThemeCache;
import oracle.sdovis.TileLayerCache;
import oracle.sdovis.edit.session.EditSessionCache;

public class BasicDataSource implements DataSourceI {

    String name = null;
    boolean closed = false;
    StyleCache styles = null;
    SRSCache srs = null;
    protected String tempDir = null;
    protected boolean isEditable = false;

    public BasicDataSource(String name) {
        this.name = name;
        // Both caches are created once here and handed out by reference through their getters.
        styles = new StyleCache(name, 9999);
        srs = new SRSCache(name, null);
    }

    public String getName() {
        return name;
    }

    /**
     * Only sets the flag; the caches stay in place and remain readable after close.
     */
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public StyleCache getStyleCache() {
        return styles;
    }

    public SRSCache getSRSCache() {
        return srs;
    }

    public ThemeCache getThemeCache() {
        return null;
    }

    public BasemapCache getBasemapCache() {
        return null;
    }

    public TileLayerCache getTileLayerCache() {
        return null;
    }

    public EditSessionCache getEditSessionCache() {
        return null;
    }

    public String getTemporaryDirectory() {
      return tempDir;
    }
    public void setTemporaryDirectory(String tempDir) {
      this.tempDir=tempDir;
    }

    public String getOwner()
    {
       return null;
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
