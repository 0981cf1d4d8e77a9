/*
 * Keeps a rendered network theme in step with an in-memory edit model, so that unsaved edits win
 * over the base producer's stored data. loadGeom picks the link or node set from the cache group's
 * name. A removed feature returns no geometry, an edited feature returns its edited geometry, and
 * anything else falls through to the superclass. loadNewLinks and loadNewNodes append features
 * created in the model, while loadEditLinks and loadEditNodes append indexed features inside an
 * extent that the list does not already hold. The model and both indexed sets must be set before
 * loading; while they are null, each load method returns without adding anything.
 */
package oracle.sdovis.theme.edit;

import java.awt.geom.Rectangle2D;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import oracle.mapviewer.share.Field;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.cache.CacheGroup;
import oracle.sdovis.theme.NetworkThemeProducer;
import oracle.spatial.edit.index.geometry.IndexedGeometrySet;
import oracle.spatial.edit.model.AbstractFeature;
import oracle.spatial.edit.model.geometry.GeometrySet;
import oracle.spatial.edit.model.network.NetworkModel;
import oracle.spatial.geometry.JGeometry;

public class EditNetworkThemeProducer extends NetworkThemeProducer {

  /**
   * When null, loadGeom defers entirely to the superclass and every load method adds nothing.
   */
  private NetworkModel editModel = null;
  /**
   * Spatial index that loadEditLinks queries by extent; it is also the source of the key column
   * and geometries for links.
   */
  private IndexedGeometrySet linkSet = null;
  private IndexedGeometrySet nodeSet = null;

  private boolean editingMode = false;

  public EditNetworkThemeProducer(Theme theme) {
    super(theme);
  }

  public void setNetworkModel(NetworkModel editModel) {
    this.editModel = editModel;
  }

  public NetworkModel getNetworkModel() {
    return editModel;
  }

  public void setIndexedLinkSet(IndexedGeometrySet linkSet) {
    this.linkSet = linkSet;
  }

  public IndexedGeometrySet getIndexedLinkSet() {
    return linkSet;
  }

  public void setIndexedNodeSet(IndexedGeometrySet nodeSet) {
    this.nodeSet = nodeSet;
  }

  public IndexedGeometrySet getIndexedNodeSet() {
    return nodeSet;
  }

  public boolean isEditingMode() {
    return editingMode;
  }

  public void setEditingMode(boolean editingMode) {
    this.editingMode = editingMode;
  }

  /**
   * Returns null, not the stored copy, for an id the edit set marks as removed, so deleted
   * features drop out of rendering. If the edit set has no geometry for the id, the stored
   * geometry is used.
   */
  protected JSDOGeometry loadGeom(CacheGroup cacheType, ResultSet cacheRst, String id,
      boolean useCacheVersion) throws Exception {
    Object geom = null;
    if (cacheType == null)
      return null;

    if (editModel != null) {
      GeometrySet gset = null;
      // "_LINK" is tested first, so a group name containing both markers goes to the link set. A
      // name with neither marker returns null without asking the superclass.
      if (cacheType.getName().indexOf("_LINK") > -1) {
        gset = editModel.getLinkSet();
      } else if (cacheType.getName().indexOf("_NODE") > -1) {
        gset = editModel.getNodeSet();
      } else {
        return null;
      }

      if (gset.isRemovedFeature(id)) {
        return null;
      }
      geom = gset.getFeatureGeometry(id);
      if (geom != null) {
        return JSDOGeometry.recast((JGeometry) geom);
      }
    }
    return super.loadGeom(cacheType, cacheRst, id, useCacheVersion);
  }

  /**
   * Every new link id that has a geometry becomes a styled feature with the theme's data source
   * and the first rendering style. The list is only appended to, never checked for duplicates.
   */
  protected void loadNewLinks(ArrayList styledFeatures) {
    if (styledFeatures == null || editModel == null)
      return;
    String[] newLinks = editModel.getLinkSet().getNewFeatures();

    if (newLinks == null || newLinks.length < 1)
      return;

    String[] styles = owner.getRenderingStyles();
    // Fallback style when the theme defines no rendering styles.
    String defaultStyle = "C.RED";
    if (styles != null && styles.length > 0) {
      defaultStyle = styles[0];
    }

    for (int i = 0; i < newLinks.length; i++) {
      Object geom = editModel.getLinkSet().getFeatureGeometry(newLinks[i]);
      if (geom != null) {
        StyledFeatureI sf = getNewStyledFeatureInstance();
        sf.setGeometry(JSDOGeometry.recast((JGeometry) geom));
        sf.setID(newLinks[i]);
        sf.setDataSource(def.getDataSourceName());
        sf.setFeatureStyleName(defaultStyle);
        styledFeatures.add(sf);
      }
    }
  }

  protected void loadNewNodes(ArrayList styledFeatures) {
    if (styledFeatures == null || editModel == null) {
      return;
    }

    String[] newNodes = editModel.getNodeSet().getNewFeatures();

    if (newNodes == null || newNodes.length < 1)
      return;

    String[] styles = owner.getRenderingStyles();
    String defaultStyle = "M.STAR";
    if (styles != null && styles.length > 0) {
      // Nodes take the second style when one exists. For example, {"A","B"} gives "B", {"A"} gives
      // "A", and null keeps the fallback.
      defaultStyle = styles.length > 1 ? styles[1] : styles[0];
    }

    for (int i = 0; i < newNodes.length; i++) {
      Object geom = editModel.getNodeSet().getFeatureGeometry(newNodes[i]);
      if (geom != null) {
        StyledFeatureI sf = getNewStyledFeatureInstance();
        sf.setGeometry(JSDOGeometry.recast((JGeometry) geom));
        sf.setID(newNodes[i]);
        sf.setDataSource(def.getDataSourceName());
        sf.setFeatureStyleName(defaultStyle);
        styledFeatures.add(sf);
      }
    }
  }

  /**
   * First indexes the existing line entries (geometry type 2) by their real key value. It then
   * adds only those extent features whose key is not in that index, so a link already loaded from
   * storage is not drawn twice.
   */
  protected void loadEditLinks(Rectangle2D extent, ArrayList styledFeatures) {
    if (editModel == null || linkSet == null || styledFeatures == null || extent == null) {
      return;
    }

    String fieldName = linkSet.getGeometrySet().getKeyColumn();

    Hashtable cache = new Hashtable();
    for (int i = 0; i < styledFeatures.size(); i++) {
      // Every element of the list must be a StyledFeature, or this cast throws.
      StyledFeature sf = (StyledFeature) styledFeatures.get(i);
      // geometry type 2: line features
      if (sf != null && sf.getID() != null && sf.getGeomType() == 2) {
        String idValue = linkSet.getGeometrySet().getRealKeyValue(fieldName, sf.getID());
        if (idValue != null) {
          cache.put(idValue, sf);
        }
      }
    }
    Vector features = linkSet.getFeatures(extent);
    if (features != null) {
      String[] styles = owner.getRenderingStyles();
      String defaultStyle = "C.RED";
      if (styles != null && styles.length > 0) {
        defaultStyle = styles[0];
      }

      for (int i = 0; i < features.size(); i++) {
        AbstractFeature feature = (AbstractFeature) features.get(i);
        Field attribute = feature.getAttribute(fieldName);
        if (attribute != null && attribute.getValue() != null) {
          // The attribute's string form is compared with the real key values collected above.
          if (cache.get(attribute.getValue().toString()) == null) {
            // The geometry comes from the geometry set by key, not from the feature object
            // returned by the index.
            Object geom = linkSet.getGeometrySet().getFeatureGeometry(attribute.getValue().toString());
            if (geom != null) {
              StyledFeatureI sf = getNewStyledFeatureInstance();
              sf.setGeometry(JSDOGeometry.recast((JGeometry) geom));
              sf.setID(attribute.getValue().toString());
              sf.setDataSource(def.getDataSourceName());
              sf.setFeatureStyleName(defaultStyle);
              styledFeatures.add(sf);
            }
          }
        }
      }
    }
  }

  /**
   * Same two-pass merge as loadEditLinks, but it matches point entries (geometry type 1) and uses
   * the node style rule.
   */
  protected void loadEditNodes(Rectangle2D extent, ArrayList styledFeatures) {
    if (editModel == null || nodeSet == null || styledFeatures == null || extent == null) {
      return;
    }

    String fieldName = nodeSet.getGeometrySet().getKeyColumn();

    Hashtable cache = new Hashtable();
    for (int i = 0; i < styledFeatures.size(); i++) {
      StyledFeature sf = (StyledFeature) styledFeatures.get(i);
      // geometry type 1: point features
      if (sf != null && sf.getID() != null && sf.getGeomType() == 1) {
        String idValue = nodeSet.getGeometrySet().getRealKeyValue(fieldName, sf.getID());
        if (idValue != null) {
          cache.put(idValue, sf);
        }
      }
    }
    Vector features = nodeSet.getFeatures(extent);
    if (features != null) {
      String[] styles = owner.getRenderingStyles();
      String defaultStyle = "M.STAR";
      if (styles != null && styles.length > 0) {
        if (styles.length > 1) {
          defaultStyle = styles[1];
        } else {
          defaultStyle = styles[0];
        }
      }

      for (int i = 0; i < features.size(); i++) {
        AbstractFeature feature = (AbstractFeature) features.get(i);
        Field attribute = feature.getAttribute(fieldName);
        if (attribute != null && attribute.getValue() != null) {
          if (cache.get(attribute.getValue().toString()) == null) {
            Object geom = nodeSet.getGeometrySet().getFeatureGeometry(attribute.getValue().toString());
            if (geom != null) {
              StyledFeatureI sf = getNewStyledFeatureInstance();
              sf.setGeometry(JSDOGeometry.recast((JGeometry) geom));
              sf.setID(attribute.getValue().toString());
              sf.setDataSource(def.getDataSourceName());
              sf.setFeatureStyleName(defaultStyle);
              styledFeatures.add(sf);
            }
          }
        }
      }
    }
  }

}
