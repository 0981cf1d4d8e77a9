/*
 * Edit layer for geometry that supports loading and conflict retrieval. GML nodes are parsed into
 * JGeometry with GMLGeometryUtils, geometries are written back as GML, and database STRUCT values
 * are loaded with JGeometry.load.
 */
package oracle.sdovis.edit.session.layer;

import java.sql.SQLException;

import oracle.sdovis.util.GMLGeometryUtils;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

import org.w3c.dom.Node;

public class GeometryEditSessionLayer extends EditSessionLayer {

  public GeometryEditSessionLayer (String name) {
    this.name = name;
  }
  
  public String getSpatialType () {
    return GEOMETRY_TYPE;
  }
  
  public boolean allowDataLoad () {
    return true;
  }
  
  public JGeometry parseElement (Node node) 
    throws Exception 
  {   
    return GMLGeometryUtils.parseGML (node); 
  }
  
  public boolean allowGetConflicts () {
    return true;
  }
  
  public String object2String (Object obj) 
    throws Exception 
  {
    // The cast assumes that isMyObjectType returned true for obj.
    return GMLGeometryUtils.toGML ((JGeometry) obj);      
  }
  
  public boolean isMyObjectType (Object obj) {
    if (obj instanceof JGeometry) {
      return true;
    }
    return false;
  }
  
  public JGeometry loadFromDB (Object obj) 
    throws SQLException 
  {
    return JGeometry.load ((STRUCT)obj);
  }
  
  // a layer belongs to a topology or network model if either parameter is set
  public boolean isPartOfSpatialModel() {
    // A "topology" or "network" parameter, set through addParameterValue, is enough to make the
    // layer part of a model. Only when both are absent is the result false.
    if ((getParameterValue("topology") == null) && (getParameterValue("network") == null))
      return false;
    
    return true;
  }
}
