package oracle.mapviewer.share.style;

import java.io.Serializable;

/**
 * The data of a style, apart from how it draws: its name, description, type and the XML
 * definition that it is stored as.
 */
public interface StyleModel extends Serializable, Cloneable
{
  /** Type codes of the stored style types (see StyleUtils.getTypeCodeFromName). */
  int COLOR = 1;
  int MARKER = 2;
  int LINE = 3;
  int AREA = 4;
  int TEXT = 5;
  int ADVANCED = 9;

  String getName();
  void setName(String name);
  String getDescription();
  void setDescription(String description);
  /** The stored type name: COLOR, MARKER, LINE, AREA, TEXT or ADVANCED. */
  String getTypeName();
  /** The XML definition of the style, with its XML header. */
  String toXMLString();
  /** The names of the other styles that this one draws with, or null. */
  String[] getStyleDependency();
}
