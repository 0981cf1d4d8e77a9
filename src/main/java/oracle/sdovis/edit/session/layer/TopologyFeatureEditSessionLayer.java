/*
 * Provides the edit session layer for topology features, whose conflict records are
 * TopoFeatureDescriptor objects. The layer reports that it allows data loading and conflict
 * retrieval. It treats a conflict object as its own only when it is a TopoFeatureDescriptor, and
 * turns such an object into text through its toXML form. parseElement goes the other way: it reads
 * a topo_geometry XML element into a new descriptor. Ids and type come from child elements,
 * topology naming comes from the element or from the layer's own settings, and the primitive and
 * child feature lists come from repeated sub-elements.
 */
package oracle.sdovis.edit.session.layer;

import java.util.ArrayList;

import oracle.mapviewer.share.TopoChildFeatureDescriptor;
import oracle.mapviewer.share.TopoFeatureDescriptor;
import oracle.mapviewer.share.TopoPrimitiveDescriptor;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Node;

/*
 DESCRIPTION
 Implements the edit session layer of type "TOPOFEATURE",
 and its conflict record as TopoFeatureDescriptor
 */
public class TopologyFeatureEditSessionLayer extends EditSessionLayer
{

    public TopologyFeatureEditSessionLayer(String name)
    {
        this.name = name;
    }

    public boolean allowDataLoad()
    {
        return true;
    }

    public boolean allowGetConflicts()
    {
        return true;
    }

    /**
     * A true result is what lets object2String cast without checking; any other object passed to
     * object2String fails with a ClassCastException.
     */
    public boolean isMyObjectType(Object conflict)
    {
        return conflict instanceof TopoFeatureDescriptor;
    }

    public String object2String(Object conflict)
    {
        return ((TopoFeatureDescriptor) conflict).toXML();
    }

    @Override
    public Object loadFromDB(Object keyValue)
    {
        return null;
    }

    public String getSpatialType()
    {
        return EditSessionLayer.TOPOFEATURE_TYPE;
    }

    public Object parseElement(Node pNode) throws Exception
    {
        // Expects a single topo_geometry child element; missing topology,
        // feature_table and topo_column values fall back to the layer settings.
        TopoFeatureDescriptor result = null;
        // A null node, a missing child or a wrongly named child is reported by an exception rather
        // than a null result, so callers get either a descriptor or an exception.
        if(pNode == null)
            throw new Exception("Input node value is null.");

        // Only the first child node is examined, so topo_geometry must come first; a leading text
        // node such as whitespace has the DOM name "#text" and fails the name check below.
        Node topoNode = pNode.getFirstChild();
        if(topoNode == null)
            throw new Exception("Input node has no child node.");

        String nodeName = topoNode.getNodeName();
        if(nodeName == null)
            throw new Exception("Node name is null.");

        // The match ignores case, so TOPO_GEOMETRY is accepted as well.
        if(!nodeName.equalsIgnoreCase("topo_geometry"))
            throw new Exception("Invalid child node name. Must be topo_geometry.");

        result = new TopoFeatureDescriptor();

        // The three numeric fields are optional and lenient. A missing element, a null value or
        // text that Integer.parseInt rejects, such as "12a", leaves that property as the new
        // descriptor set it, with no error.
        Node tmpNode = XMLDOMParser.getSubElement(topoNode, "tg_id");
        if(tmpNode != null)
        {
            String sValue = XMLDOMParser.getElementValue(tmpNode);
            if(sValue != null)
            {
                try
                {
                    result.setFeatureId(Integer.parseInt(sValue));
                }
                catch(Exception e)
                {
                }
            }
        }

        tmpNode = XMLDOMParser.getSubElement(topoNode, "tg_layer_id");
        if(tmpNode != null)
        {
            String sValue = XMLDOMParser.getElementValue(tmpNode);
            if(sValue != null)
            {
                try
                {
                    result.setLayerId(Integer.parseInt(sValue));
                }
                catch(Exception e)
                {
                }
            }
        }

        tmpNode = XMLDOMParser.getSubElement(topoNode, "tg_type");
        if(tmpNode != null)
        {
            String sValue = XMLDOMParser.getElementValue(tmpNode);
            if(sValue != null)
            {
                try
                {
                    result.setTopoFeatureType(Integer.parseInt(sValue));
                }
                catch(Exception e)
                {
                }
            }
        }

        // The layer fallback applies only when the element is absent; an element that is present
        // is used as read, even if its value is empty or null.
        tmpNode = XMLDOMParser.getSubElement(topoNode, "topology");
        if(tmpNode != null)
            result.setTopology(XMLDOMParser.getElementValue(tmpNode));
        else
            result.setTopology(getParameterValue("topology"));

        tmpNode = XMLDOMParser.getSubElement(topoNode, "feature_table");
        if(tmpNode != null)
            result.setFeatureTable(XMLDOMParser.getElementValue(tmpNode));
        else
            result.setFeatureTable(baseTable);

        tmpNode = XMLDOMParser.getSubElement(topoNode, "topo_column");
        if(tmpNode != null)
            result.setTopoColumn(XMLDOMParser.getElementValue(tmpNode));
        else
            result.setTopoColumn(spatialColumn);

        tmpNode = XMLDOMParser.getSubElement(topoNode, "topo_primitives");
        if(tmpNode != null)
        {

            // Each topo_primitive carries topo_id and topo_type attributes, both parsed as
            // integers, and primitives are added in document order.
            ArrayList list =
                XMLDOMParser.getSubElements(tmpNode, "topo_primitive");
            if(list != null && list.size() > 0)
            {
                for(int i = 0;i < list.size();i++)
                {
                    Node primitiveNode = (Node) list.get(i);
                    String sPrimitiveId =
                        XMLDOMParser.getAttribute(primitiveNode, "topo_id");
                    String sPrimitiveType =
                        XMLDOMParser.getAttribute(primitiveNode, "topo_type");
                    // Unlike the top-level ids, a bad primitive value is fatal and the whole parse
                    // fails with both raw values in the message. For example, topo_id "7" with
                    // topo_type "x" gives "Invalid topo primitive value [7,x]." followed by the
                    // parse error text.
                    try
                    {
                        result.addPrimitive(new TopoPrimitiveDescriptor(Integer.parseInt(sPrimitiveId),
                                                                        Integer.parseInt(sPrimitiveType)));
                    }
                    catch(Exception e)
                    {
                        throw new Exception("Invalid topo primitive value [" +
                                            sPrimitiveId + "," +
                                            sPrimitiveType + "]. " +
                                            e.getMessage());
                    }
                }
            }
        }

        tmpNode = XMLDOMParser.getSubElement(topoNode, "child_features");
        if(tmpNode != null)
        {
            // Child features follow the same rules as primitives, using layer_id and feature_id
            // attributes; one unparsable pair aborts the parse, so no partially filled descriptor
            // is returned.
            ArrayList list =
                XMLDOMParser.getSubElements(tmpNode, "child_feature");
            if(list != null && list.size() > 0)
            {
                for(int i = 0;i < list.size();i++)
                {
                    Node childNode = (Node) list.get(i);
                    String sLayerId =
                        XMLDOMParser.getAttribute(childNode, "layer_id");
                    String sFeatureId =
                        XMLDOMParser.getAttribute(childNode, "feature_id");
                    try
                    {
                        result.addChildFeature(new TopoChildFeatureDescriptor(Integer.parseInt(sLayerId),
                                                                              Integer.parseInt(sFeatureId)));
                    }
                    catch(Exception e)
                    {
                        throw new Exception("Invalid topo child feature value [" +
                                            sLayerId + "," +
                                            sFeatureId + "]. " +
                                            e.getMessage());
                    }
                }
            }
        }

        return result;
    }
}
