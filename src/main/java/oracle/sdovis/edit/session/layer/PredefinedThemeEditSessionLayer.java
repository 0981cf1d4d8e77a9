/*
 * Predefined theme edit layer that handles no data. Its type string makes isPredefinedTheme and
 * EditSessionDescriptor.isLayerMVPredefined return true, and its parse, string and load methods
 * return null.
 */
package oracle.sdovis.edit.session.layer;

import org.w3c.dom.Node;

public class PredefinedThemeEditSessionLayer extends EditSessionLayer {

  public PredefinedThemeEditSessionLayer (String name) {
    this.name = name;
  }
  
  public String getSpatialType () {
    return PREDEFINEDTHEME_TYPE;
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
