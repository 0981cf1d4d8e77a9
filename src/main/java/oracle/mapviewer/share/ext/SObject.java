package oracle.mapviewer.share.ext;

import java.io.Serializable;

import oracle.mapviewer.share.Field;
import oracle.spatial.geometry.JGeometry;

/**
 * One feature of a data set built by an SDataProvider: its geometry and attribute values.
 */
public class SObject implements Serializable
{
  static final long serialVersionUID = -5101815917425101290L;

  protected Object object;
  protected Field[] attributes;

  public SObject(JGeometry geometry, Field[] attributes)
  {
    this.object = geometry;
    this.attributes = attributes;
  }

  /** The geometry. */
  public Object getObject()
  {
    return object;
  }

  /** The attribute values (the spelling the theme producers call). */
  public Field[] getAtttributes()
  {
    return attributes;
  }
}
