/*
 * Builds a topology feature step by step and turns it into a topo_geometry XML element. The scalar
 * properties are set through setters, while primitives, child features and attributes are appended
 * to three lists in call order. The typed getters copy those lists into arrays, and toXML walks
 * the same lists to write the XML. The attributes are counted and returned but are never written
 * by toXML.
 */
package oracle.mapviewer.share;

/**
 * A topology feature: its id, layer and type, the topology, feature table and column, and the primitives or child features it is made of, with its attribute values.
 */
public class TopoFeatureDescriptor implements java.io.Serializable
{
  static final long serialVersionUID = 1L;

  protected int featureId, layerId, topoFeatureType;
  protected String topology, featureTable, topoColumn;
  /**
   * The lists start empty, so the add and count methods work with no setup, and adding order is
   * the order seen in the arrays and in the XML.
   */
  protected java.util.ArrayList primitives = new java.util.ArrayList();
  protected java.util.ArrayList childFeatures = new java.util.ArrayList();
  protected java.util.ArrayList attributes = new java.util.ArrayList();

  public int getFeatureId() { return featureId; }
  public void setFeatureId(int v) { featureId = v; }
  public void setLayerId(int v) { layerId = v; }
  /** 1 point, 2 line, 3 polygon, 4 collection. */
  public int getTopoFeatureType() { return topoFeatureType; }
  public void setTopoFeatureType(int t) { topoFeatureType = t; }
  public String getTopology() { return topology; }
  public void setTopology(String v) { topology = v; }
  public String getFeatureTable() { return featureTable; }
  public void setFeatureTable(String v) { featureTable = v; }
  public String getTopoColumn() { return topoColumn; }
  public void setTopoColumn(String v) { topoColumn = v; }

  public void addPrimitive(TopoPrimitiveDescriptor p) { primitives.add(p); }
  public void addChildFeature(TopoChildFeatureDescriptor c) { childFeatures.add(c); }
  public void addAttribute(Field f) { attributes.add(f); }
  public int getNumberOfPrimitives() { return primitives.size(); }
  public int getNumberOfChildFeatures() { return childFeatures.size(); }
  public int getNumberOfAttributes() { return attributes.size(); }

  public TopoPrimitiveDescriptor[] getPrimitives()
  {
    // Each call fills a new array sized to the list, so changing the array's slots leaves the list
    // unchanged; the element objects themselves are shared.
    return (TopoPrimitiveDescriptor[])primitives.toArray(new TopoPrimitiveDescriptor[primitives.size()]);
  }

  public TopoChildFeatureDescriptor[] getChildFeatures()
  {
    return (TopoChildFeatureDescriptor[])childFeatures.toArray(new TopoChildFeatureDescriptor[childFeatures.size()]);
  }

  public Field[] getAttributes()
  {
    return (Field[])attributes.toArray(new Field[attributes.size()]);
  }

  /** The feature as a topo_geometry element, in the form an edit session reads it back. */
  public String toXML()
  {
    StringBuilder sb = new StringBuilder("<topo_geometry>");
    // The numeric fields are appended as plain digits, which need no escaping; an unset id is
    // written as 0.
    sb.append("<tg_id>").append(featureId).append("</tg_id>");
    sb.append("<tg_layer_id>").append(layerId).append("</tg_layer_id>");
    sb.append("<tg_type>").append(topoFeatureType).append("</tg_type>");
    // A null string is left out entirely rather than written as an empty element, and non-null
    // text goes through XMLUtil so characters such as & and < become entities.
    if (topology != null)
      sb.append("<topology>").append(XMLUtil.replaceXMLEntities(topology)).append("</topology>");
    if (featureTable != null)
      sb.append("<feature_table>").append(XMLUtil.replaceXMLEntities(featureTable)).append("</feature_table>");
    if (topoColumn != null)
      sb.append("<topo_column>").append(XMLUtil.replaceXMLEntities(topoColumn)).append("</topo_column>");
    // An empty list writes no wrapper element at all.
    if (primitives.size() > 0) {
      sb.append("<topo_primitives>");
      for (int i = 0; i < primitives.size(); i++) {
        TopoPrimitiveDescriptor p = (TopoPrimitiveDescriptor)primitives.get(i);
        // A primitive with topo id 12 and type 2 becomes <topo_primitive topo_id="12"
        // topo_type="2"/>.
        sb.append("<topo_primitive topo_id=\"").append(p.getTopoId()).append("\" topo_type=\"").append(p.getTopoType()).append("\"/>");
      }
      sb.append("</topo_primitives>");
    }
    if (childFeatures.size() > 0) {
      sb.append("<child_features>");
      for (int i = 0; i < childFeatures.size(); i++) {
        TopoChildFeatureDescriptor c = (TopoChildFeatureDescriptor)childFeatures.get(i);
        sb.append("<child_feature layer_id=\"").append(c.getLayerId()).append("\" feature_id=\"").append(c.getFeatureId()).append("\"/>");
      }
      sb.append("</child_features>");
    }
    // The attributes list is not serialized here, so anything added with addAttribute does not
    // reach the XML.
    return sb.append("</topo_geometry>").toString();
  }
}
