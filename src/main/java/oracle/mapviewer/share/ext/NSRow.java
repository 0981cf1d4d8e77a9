package oracle.mapviewer.share.ext;

import java.io.Serializable;

import oracle.mapviewer.share.Field;

/**
 * One row of a non-spatial data provider's result: the key attribute that joins it to a theme's
 * features and its other attributes.
 */
public class NSRow implements Serializable
{
  static final long serialVersionUID = 2230197003458163741L;

  protected Field keyAttribute;
  protected Field[] attributes;

  public NSRow(Field keyAttribute, Field[] attributes)
  {
    this.keyAttribute = keyAttribute;
    this.attributes = attributes;
  }

  public Field getKeyAttribute()
  {
    return keyAttribute;
  }
}
