/*
 * Abstract base for the layers of an edit session. It stores the settings all layers share: name,
 * the editable, visible and shared-boundary flags, table and column names, tile cache name, named
 * parameters and live scale. It also declares the hooks each subclass fills in for its type.
 * Callers check allowDataLoad and allowGetConflicts first and use isMyObjectType to find the layer
 * that owns an object. They then use parseElement, object2String and loadFromDB to convert between
 * XML nodes, strings and database values. getSpatialType returns one of the type constants, and
 * type checks such as isPredefinedTheme rely on it.
 */
package oracle.sdovis.edit.session.layer;

import java.util.Hashtable;

import oracle.mapviewer.share.SpatialTableMetadata;

import org.w3c.dom.Node;

public abstract class EditSessionLayer {

  //EDIT LAYER TYPE
  public static String GEOMETRY_TYPE = SpatialTableMetadata.GEOMETRY_TYPE;
  public static String ANNOTATION_TYPE = SpatialTableMetadata.ANNOTATION_TYPE;
  public static String GEORASTER_TYPE = SpatialTableMetadata.GEORASTER_TYPE;
  public static String TOPOFEATURE_TYPE = SpatialTableMetadata.TOPOFEATURE_TYPE;

  //read only
  public static String NETWORKMODEL_TYPE = "network";
  public static String TOPOMODEL_TYPE = "topology";
  public static String TILECACHE_TYPE = "tilecache";
  public static String BASEMAP_TYPE = "basemap";
  public static String PREDEFINEDTHEME_TYPE = "predefined";

  // attributes of an edit session layer
  protected String name = null;
  /**
   * A new layer starts not editable, visible and without a shared boundary.
   * EditSessionDescriptor.hasEditableLayers counts only layers on which setEditable(true) was
   * called.
   */
  protected boolean isEditable = false;
  protected boolean isVisible = true;
  protected boolean sharedBoundary = false;

  protected String baseTable = null;
  protected String spatialColumn = null;
  protected String keyColumn = null;
  protected String tilecacheName = null;
  /**
   * Hashtable rejects null keys and values, which is why addParameterValue, getParameterValue and
   * removeParameter return early on null.
   */
  protected Hashtable<String, String> paramValues = new Hashtable<String, String>();

  /**
   * NaN means no live scale is set. setLiveScale keeps this field either NaN or strictly positive.
   */
  protected double liveScale = Double.NaN;


  public EditSessionLayer() {

  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isEditable() {
    return isEditable;
  }

  public void setEditable(boolean isEditable) {
    this.isEditable = isEditable;
  }

  public boolean isVisible() {
    return isVisible;
  }

  public void setVisible(boolean isVisible) {
    this.isVisible = isVisible;
  }

  public boolean isPredefinedTheme() {
    // The comparison ignores case and handles a null type, so a subclass returning "PREDEFINED"
    // matches and one returning null gives false.
    String type = getSpatialType();
    if ((type != null) && type.equalsIgnoreCase(PREDEFINEDTHEME_TYPE))
      return true;

    return false;
  }

  public boolean isSharedBoundary() {
    return sharedBoundary;
  }

  public void setSharedBoundary(boolean sharedBoundary) {
    this.sharedBoundary = sharedBoundary;
  }

  public String getBaseTable() {
    return baseTable;
  }

  public void setBaseTable(String baseTable) {
    this.baseTable = baseTable;
  }

  public String getSpatialColumn() {
    return spatialColumn;
  }

  public void setSpatialColumn(String spatialColumn) {
    this.spatialColumn = spatialColumn;
  }

  public String getKeyColumn() {
    return keyColumn;
  }

  public void setKeyColumn(String keyColumn) {
    this.keyColumn = keyColumn;
  }



  public void setTileCache(String tileCacheName) {
    this.tilecacheName = tileCacheName;
  }

  public String getTileCache() {
    return tilecacheName;
  }

  public String getParameterValue(String parameter) {
    if (parameter == null)
      return null;

    return paramValues.get(parameter);
  }

  /**
   * Returns the live table itself, so any change made through it changes this layer's parameters.
   */
  public Hashtable<String, String> getParameterValues() {
    return paramValues;
  }

  public void addParameterValue(String param, String value) {
    if ((param == null) ||
        (value == null))
      return;

    paramValues.put(param, value);
  }

  public void removeParameter(String param) {
    if (param == null)
      return;

    paramValues.remove(param);
  }

  public double getLiveScale() {
    return liveScale;
  }

  public void setLiveScale(double scale) {
    // For example, 0 or -5 is stored as NaN while 2500 is kept, so any non-NaN value read back is
    // greater than zero.
    if ((Double.isNaN(scale)) || ((scale) <= 0))
      this.liveScale = Double.NaN;
    else
      liveScale = scale;
  }


  public abstract boolean allowDataLoad();

  public abstract Object parseElement(Node node) throws Exception;

  public abstract boolean allowGetConflicts();

  public abstract String object2String(Object obj) throws Exception;

  public abstract boolean isMyObjectType(Object obj);

  /**
   * Subclasses narrow the return type or drop the checked exception where they can. For example,
   * GeometryEditSessionLayer returns JGeometry and throws only SQLException.
   */
  public abstract Object loadFromDB(Object obj) throws Exception;

  public abstract String getSpatialType();
}
