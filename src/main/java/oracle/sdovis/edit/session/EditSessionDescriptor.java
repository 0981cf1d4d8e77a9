package oracle.sdovis.edit.session;

import java.awt.Color;
import java.util.Vector;

import oracle.sdovis.edit.session.layer.EditSessionLayer;
import oracle.spatial.geometry.JGeometry;

/**
 *
 * This class provides all template meta data of a edit session definition.
 *
 */
public class EditSessionDescriptor {

  // constants for status
  public static String INACTIVE_STATUS = "INACTIVE";
  /**
   * Status is kept as a free string, so setStatus accepts any value and the default is
   * INACTIVE_STATUS.
   */
  public static String ACTIVE_STATUS = "ACTIVE";

  // attributes of an edit session
  private String name = null;
  private String description = null;
  private String editor = null;
  private JGeometry area = null;
  private String workspace = null;
  private String status = INACTIVE_STATUS;
  private String definition = null;

  /**
   * Layer order is drawing order: index 0 is the top-most layer and the last index the
   * bottom-most.
   */
  private Vector<EditSessionLayer> layers = new Vector<EditSessionLayer>();
  private EditSessionView view = new EditSessionView();
  private EditSessionAttributes attributes = new EditSessionAttributes();


  // *****************************
  // *****************************
  // Initialization
  // *****************************
  // *****************************
  public EditSessionDescriptor(String name) {
    // Only the name is set here; the layer list, view and attributes start as fresh empty
    // instances.
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getEditor() {
    return editor;
  }

  public void setEditor(String editor) {
    this.editor = editor;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setArea(JGeometry area) {
    this.area = area;
  }

  public JGeometry getArea() {
    return area;
  }

  public String getWorkspace() {
    return workspace;
  }

  public void setWorkspace(String workspace) {
    // The workspace is mirrored into the view, so a null workspace leaves the view showing "LIVE"
    // while getWorkspace returns null.
    this.workspace = workspace;
    view.setWorkspaceName(workspace);
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  // *****************************
  // *****************************
  // Methods for layers
  // *****************************
  // *****************************

  public EditSessionLayer getLayer(String name) {
    // Name lookup ignores case, so "Roads" and "ROADS" find the same layer; the first match in
    // list order wins.
    if ((name == null) || (layers == null) || (layers.size() == 0))
      return null;

    for (int i = 0; i < layers.size(); i++) {
      EditSessionLayer layer = layers.get(i);
      // Layers with a null name are skipped here rather than matched.
      if ((layer.getName() != null) && layer.getName().equalsIgnoreCase(name))
        return layer;
    }

    return null;
  }

  public EditSessionLayer getLayer(int index) {
    // Out-of-range indexes return null instead of throwing.
    if ((index < 0) || (index >= layers.size()))
      return null;

    return layers.get(index);
  }

  public boolean addLayer(EditSessionLayer layer) {
    // A layer whose name matches an existing one ignoring case is refused, which keeps names
    // unique in the list.
    if ((layer == null) || (getLayer(layer.getName()) != null))
      return false;

    return layers.add(layer);
  }

  public void clearLayers() {
    layers.clear();
  }

  public boolean removeLayer(String name) {
    if (name == null)
      return false;

    for (int i = 0; i < layers.size(); i++) {
      EditSessionLayer layer = layers.get(i);
      // Unlike getLayer, this and getLayerIndex call getName without a null check, so a layer with
      // a null name in the list throws here.
      if (layer.getName().equalsIgnoreCase(name))
        return layers.remove(layer);
    }

    return false;
  }

  /**
   * Returns the index of the specified layer. Layers in the list are ordered
   * with the top-most layer first to the bottom-most layer last. Returns -1 if
   * there is no layer with the specified name.
   *
   * @param name The name of the layer.
   * @return The index of the layer, -1 if there is no such layer.
   */
  public int getLayerIndex(String name) {
    if (name == null)
      return -1;

    for (int i = 0; i < layers.size(); i++) {
      EditSessionLayer layer = layers.get(i);
      if (layer.getName().equalsIgnoreCase(name))
        return i;
    }

    return -1;
  }

  /**
   * Moves the specified layer upwards by one rank. Note that moving a layer
   * upwards decreases its index i.e. a layer in the second row is moved to
   * the first row. Moving the layer that is already in the first row does
   * not change anything.
   *
   * @param name The name of the layer.
   */
  public void moveLayerUp(String name) {
    int index = getLayerIndex(name);
    // Index 0 (already top) and -1 (not found) both fall below 1, so one test covers both cases.
    if (index < 1)
      return;

    // Remove then reinsert at index - 1; with layers [A,B,C], moving C gives [A,C,B].
    EditSessionLayer layer = layers.remove(index);
    layers.insertElementAt(layer, index - 1);
  }

  /**
   * Moves the specified layer downwards by one rank. Note that moving a layer
   * downwards increases its index i.e. a layer in the first row is moved to
   * the second row. Moving the layer that is already in the last row does not
   * change anything.
   *
   * @param name The name of the layer.
   */
  public void moveLayerDown(String name) {
    int index = getLayerIndex(name);
    // Both the not-found case and the last row leave the list unchanged.
    if (index == -1 || index == layers.size() - 1)
      return;

    EditSessionLayer layer = layers.remove(index);
    // After the remove the list is one shorter, so index + 1 is still a valid insert position;
    // with [A,B,C], moving A gives [B,A,C].
    layers.insertElementAt(layer, index + 1);
  }

  /**
   * Moves the specified layer to the first row. Moving the layer that is
   * already in the first row does not change anything.
   *
   * @param name The name of the layer.
   */
  public void moveLayerAllUp(String name) {
    int index = getLayerIndex(name);
    if (index < 1)
      return;

    // Moving C in [A,B,C] gives [C,A,B]; the relative order of the other layers is kept.
    EditSessionLayer layer = layers.remove(index);
    layers.insertElementAt(layer, 0);
  }

  /**
   * Moves the specified layer to the last row. Moving the layer that is
   * already in the last row does not change anything.
   *
   * @param name The name of the layer.
   */
  public void moveLayerAllDown(String name) {
    int index = getLayerIndex(name);
    if (index == -1 || index == layers.size() - 1)
      return;

    EditSessionLayer layer = layers.remove(index);
    // layers.size() is taken after the remove, so this appends at the end.
    layers.insertElementAt(layer, layers.size());
  }

  /**
   * Returns the live list, so callers changing it bypass the duplicate-name check in addLayer.
   */
  public Vector<EditSessionLayer> getEditLayers() {
    return layers;
  }

  public int getNumberOfLayers() {
    if (layers == null)
      return 0;

    return layers.size();
  }

  // ******************************************************
  // ******************************************************
  // Methods related with edit session view and attributes
  // ******************************************************
  // ******************************************************

  public EditSessionView getEditView() {
    return view;
  }

  public EditSessionAttributes getEditAttributes() {
    return attributes;
  }

  /**
   * Null is accepted and replaces the current attributes object.
   */
  public void setEditAttributes(EditSessionAttributes attributes) {
    this.attributes = attributes;
  }


  public String getDefinition() {
    return definition;
  }

  public void setDefinition(String definition) {
    this.definition = definition;
  }

  /**
   * Returns NaN for null or unparsable text instead of throwing, so callers test the result with
   * Double.isNaN.
   */
  private double parseDoubleNumber(String value) {
    if (value == null)
      return Double.NaN;

    try {
      return Double.parseDouble(value);
    } catch (Exception e) {
      return Double.NaN;
    }
  }

  // *************************************
  // Per-layer flag accessors by layer name
  // *************************************
  public boolean isLayerEditable(String name) {
    EditSessionLayer layer = getLayer(name);
    if (layer == null)
      return false;

    return layer.isEditable();
  }

  public void setLayerEditable(String name, boolean isEditable) {
    EditSessionLayer layer = getLayer(name);
    if (layer == null)
      return;

    layer.setEditable(isEditable);
  }

  public boolean isLayerVisible(String name) {
    EditSessionLayer layer = getLayer(name);
    if ( layer== null)
      return false;

    return layer.isVisible();
  }

  public void setLayerVisible(String name, boolean isVisible) {
    EditSessionLayer layer = getLayer(name);
    if (layer == null)
      return;

    layer.setVisible(isVisible);
  }

  public boolean isLayerShareBoundary(String name) {
    EditSessionLayer layer = getLayer(name);
    if (layer == null)
      return false;

    return layer.isSharedBoundary();
  }

  public void setLayerShareBoundary(String name, boolean shareBoundary) {
    EditSessionLayer layer = getLayer(name);
    if (layer == null)
      return;

    layer.setSharedBoundary(shareBoundary);
  }

  /**
   * True only when the layer's spatial type equals PREDEFINEDTHEME_TYPE ignoring case; an unknown
   * name gives false.
   */
  public boolean isLayerMVPredefined(String name) {
    EditSessionLayer layer = getLayer(name);
    if (layer == null)
      return false;

    String type = layer.getSpatialType();
    if ((type != null) && type.equalsIgnoreCase(EditSessionLayer.PREDEFINEDTHEME_TYPE)) {
      return true;
    }

    return false;
  }

  public EditSessionLayer[] getLayers() {
    // An empty list gives null, not a zero-length array, so callers must check for null.
    if (layers.size() == 0)
      return null;

    EditSessionLayer[] array = new EditSessionLayer[layers.size()];
    return layers.toArray(array);
  }

  public boolean hasEditableLayers() {
    if (layers.size() == 0)
      return false;

    for (int i = 0; i < layers.size(); i++) {
      EditSessionLayer layer = layers.get(i);
      if (layer.isEditable())
        return true;
    }

    return false;
  }

  public boolean hasValidArea() {
    // The area counts as valid only once the center and height have all been set; the view starts
    // with NaN for each.
    if (Double.isNaN(view.getMapCenterX()) || Double.isNaN(view.getMapCenterY()) ||
        Double.isNaN(view.getMapHeight()))
      return false;

    return true;
  }

  private boolean haveEqualRGB(Color color1, Color color2) {
    // A null on either side counts as not equal; alpha is ignored, so colors differing only in
    // transparency compare equal.
    if ((color1 == null) || (color2 == null))
      return false;

    int r1 = color1.getRed();
    int g1 = color1.getGreen();
    int b1 = color1.getBlue();

    int r2 = color2.getRed();
    int g2 = color2.getGreen();
    int b2 = color2.getBlue();

    if ((r1 == r2) && (g1 == g2) && (b1 == b2))
      return true;

    return false;
  }
} // end EditSessionDescriptor
