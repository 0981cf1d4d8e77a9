package oracle.spatial.edit.model;

import oracle.mapviewer.share.Field;

/**
 * Stand-in for the Spatial editing API's AbstractFeature: a feature under edit, held in memory
 * as its id and its attribute values.
 */
public class AbstractFeature {
  private final String id;
  private final Field[] attributes;

  public AbstractFeature(String id, Field[] attributes) {
    this.id = id;
    this.attributes = attributes;
  }

  public String getID() {
    return id;
  }

  /** The attribute of that (column) name, compared ignoring case, or null. */
  public Field getAttribute(String name) {
    for (int i = 0; attributes != null && i < attributes.length; i++) {
      if (attributes[i] != null && attributes[i].getName() != null &&
          attributes[i].getName().equalsIgnoreCase(name)) {
        return attributes[i];
      }
    }
    return null;
  }
}
