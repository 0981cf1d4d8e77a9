/*
 * Edit layer for annotation text that supports both data loading and conflict retrieval. It parses
 * an AnnotationText from an XML node, writes one back with toXML, and loads one from a database
 * STRUCT.
 */
package oracle.sdovis.edit.session.layer;

import java.sql.SQLException;

import oracle.sdovis.text.AnnotationText;
import oracle.sql.STRUCT;

import org.w3c.dom.Node;

public class AnnotationTextEditSessionLayer extends EditSessionLayer {

  public AnnotationTextEditSessionLayer (String name) {
    this.name = name;
  }
  
  public String getSpatialType () {
    return ANNOTATION_TYPE;
  }
  
  public boolean allowDataLoad () {
    return true;
  }

  public AnnotationText parseElement (Node node) throws Exception 
  {   
    // The given node is treated as a wrapper and only its first child is parsed, so a node without
    // children passes null to the parser.
    return AnnotationText.fromXMLNodeToAnnotationText (node.getFirstChild()); 
  }
  
  public boolean allowGetConflicts () {
    return true;
  }
  
  public String object2String (Object obj) {
    // The cast assumes that isMyObjectType accepted obj. Any other type throws ClassCastException.
    return ((AnnotationText) obj).toXML ();      
  }
  
  public boolean isMyObjectType (Object obj) {
    if (obj instanceof AnnotationText) {
      return true;
    }
    return false;
  }

  public AnnotationText loadFromDB (Object obj) 
    throws SQLException 
  {
    return AnnotationText.load ((STRUCT) obj);
  }
}
