/*
 * Network model edit layer that handles no data. It refuses data loading and conflict retrieval,
 * claims no object type, and its parse, string and load methods all return null.
 */
package oracle.sdovis.edit.session.layer;

import org.w3c.dom.Node;

public class NetworkModelEditSessionLayer extends EditSessionLayer {

  public NetworkModelEditSessionLayer (String name) {
    this.name = name;
  }
  
  public String getSpatialType () {
    return NETWORKMODEL_TYPE;
  }
  
  public boolean allowDataLoad () {
    return false;
  }
  
  public boolean allowGetConflicts () {
    return false;
  }
  
  public boolean isMyObjectType (Object obj) {
    return false;
  }

  public Object parseElement (Node node) 
  {   
    return null; 
  }
  
  public String object2String (Object obj) {
    return null;      
  }
  
  public Object loadFromDB (Object obj) 
  {
    return null;
  }  
}
