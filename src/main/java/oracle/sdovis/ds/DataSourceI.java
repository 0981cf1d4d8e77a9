/*
 * Declares what every data source exposes: a name, a close and closed lifecycle, caches for
 * styles, themes, basemaps, tile layers, edit sessions and coordinate systems, a temporary
 * directory, an owner and an editable flag.
 */
package oracle.sdovis.ds;

import oracle.sdovis.BasemapCache;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyleCache;
import oracle.sdovis.ThemeCache;
import oracle.sdovis.TileLayerCache;
import oracle.sdovis.edit.session.EditSessionCache;

/*
* a map charting data source contains data, metadata and cache
* such as maps, themes, styles, GeoRaster, tiled maps, 
* and other objects linked to underlying data objects.
*/
public interface DataSourceI {
  public String getName();
  public void close();
  public boolean isClosed();
  public StyleCache getStyleCache();
  public ThemeCache getThemeCache();
  public BasemapCache getBasemapCache();
  public TileLayerCache getTileLayerCache();
  public EditSessionCache getEditSessionCache();
  public SRSCache getSRSCache();
  public String getTemporaryDirectory();
  public void setTemporaryDirectory(String tempDir);
  /**
   * FileDataSource returns null here and for the caches it lacks, so callers must allow for null.
   */
  public String getOwner();
  
  public boolean isEditable();
  public void setIsEditable(boolean isEditable);
  
  
}
