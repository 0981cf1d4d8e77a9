package oracle.sdovis.edit.session;

import java.io.Serializable;

import oracle.spatial.geometry.JGeometry;

/**
 *
 * Row data of an edit session definition.
 *
 */
public class EditSessionRowData implements Serializable {

  // attributes for a normal row
  public String name = "";
  /**
   * Strings start empty rather than null, except editor and the workspace field.
   */
  public String description = "";
  public String editor = null;
  public JGeometry area = null;
  public String worksapce;
  public String status = "";
  public String definition = "";

  public EditSessionRowData() {

  }

  // ***********************************
  // ***********************************
  // Methods related with the entity
  // ***********************************
  // ***********************************
  public String toXmlFileFormat() {
    // The buffer is never filled, so this always returns an empty string.
    StringBuffer buffer = new StringBuffer(1024);

    return buffer.toString();
  }

}
