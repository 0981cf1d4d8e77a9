package oracle.spatial.edit.model;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Spatial editing API's set of features under edit: features of one table held
 * in memory by id, each with its spatial attribute (a geometry or an annotation text) and its
 * MBR, and the ids of the features added to and removed from the table. Its user (the editing
 * client) puts in the changed, new and removed features; nothing is loaded from the database.
 */
public class FeatureSet {
  private final String keyColumn;
  private final Map<String, AbstractFeature> features = new LinkedHashMap<String, AbstractFeature>();
  private final Map<String, Object> spatial = new LinkedHashMap<String, Object>();
  private final Map<String, Rectangle2D> mbrs = new LinkedHashMap<String, Rectangle2D>();
  private final Set<String> newIds = new LinkedHashSet<String>();
  private final Set<String> removedIds = new LinkedHashSet<String>();

  /** @param keyColumn the table's key column */
  public FeatureSet(String keyColumn) {
    this.keyColumn = keyColumn;
  }

  public String getKeyColumn() {
    return keyColumn;
  }

  /**
   * Puts in a feature with its spatial attribute and that attribute's MBR: a changed one under the
   * id of its row, or a new one when isNew.
   */
  protected void putFeature(AbstractFeature feature, Object spatialAttribute, Rectangle2D mbr, boolean isNew) {
    features.put(feature.getID(), feature);
    spatial.put(feature.getID(), spatialAttribute);
    mbrs.put(feature.getID(), mbr);
    if (isNew)
      newIds.add(feature.getID());
  }

  /** Takes out the feature of that id as removed from the table. */
  public void removeFeature(String id) {
    features.remove(id);
    spatial.remove(id);
    mbrs.remove(id);
    removedIds.add(id);
  }

  public boolean isRemovedFeature(String id) {
    return removedIds.contains(id);
  }

  /** The ids of the features added under edit, or null when none. */
  public String[] getNewFeatures() {
    return newIds.isEmpty() ? null : newIds.toArray(new String[newIds.size()]);
  }

  public AbstractFeature getFeature(String id) {
    return features.get(id);
  }

  public Object getFeatureSpatialAttribute(String id) {
    return spatial.get(id);
  }

  /**
   * The key column value of the feature held under id, as text; the id itself when no such
   * feature (or value) is held, as ids of unedited rows are their key values.
   */
  public String getRealKeyValue(String keyColumnName, String id) {
    AbstractFeature f = features.get(id);
    if (f != null && f.getAttribute(keyColumnName) != null &&
        f.getAttribute(keyColumnName).getValue() != null) {
      return f.getAttribute(keyColumnName).getValue().toString();
    }
    return id;
  }

  /** The features held whose MBR touches the window. */
  public List<AbstractFeature> getFeatures(Rectangle2D window) {
    List<AbstractFeature> r = new ArrayList<AbstractFeature>();
    for (Map.Entry<String, Rectangle2D> e : mbrs.entrySet()) {
      Rectangle2D m = e.getValue();
      if (m != null && m.getMinX() <= window.getMaxX() && m.getMaxX() >= window.getMinX() &&
          m.getMinY() <= window.getMaxY() && m.getMaxY() >= window.getMinY()) {
        r.add(features.get(e.getKey()));
      }
    }
    return r;
  }
}
