/*
 * Tile cache edit layer that handles no data. The cache name is kept in the base class through
 * setTileCache, and its parse, string and load methods all return null.
 */
package oracle.sdovis.edit.session.layer;

import org.w3c.dom.Node;

public class TileCacheEditSessionLayer extends EditSessionLayer {

  public TileCacheEditSessionLayer (String name) {
    this.name = name;
  }
  
  public String getSpatialType () {
    return TILECACHE_TYPE;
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
