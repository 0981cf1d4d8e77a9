/*
 * Supplies the edit session layer for topology models, which takes no part in data loading or
 * conflict handling: it claims no conflict object, parses nothing, returns null from loading and
 * string conversion, and only reports its spatial type.
 */
package oracle.sdovis.edit.session.layer;

import org.w3c.dom.Node;

/*
 DESCRIPTION
 Built in support to "TOPOMODEL" layer type.
 It does not support conflicts and data loading.
 */
public class TopologyModelEditSessionLayer extends EditSessionLayer
{
    public TopologyModelEditSessionLayer(String name)
    {
        this.name = name;
    }

    public boolean allowDataLoad()
    {
        return false;
    }

    public boolean allowGetConflicts()
    {
        return false;
    }

    public boolean isMyObjectType(Object conflict)
    {
        return false;
    }


    public Object parseElement(Node pNode)
    {
        return null;
    }

    public String getSpatialType()
    {
        return EditSessionLayer.TOPOMODEL_TYPE;
    }


    @Override
    public Object loadFromDB(Object keyValue)
    {
        return null;
    }


    @Override
    public String object2String(Object o)
    {
        return null;
    }
}
