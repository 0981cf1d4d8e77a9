package oracle.mapviewer.share.style;

/**
 * The name, description and type code that every style model has.
 */
public abstract class AbstractStyleModel implements StyleModel
{
  static final long serialVersionUID = -1772062296419520245L;

  protected String name;
  protected String description;
  /** One of the StyleModel type codes. */
  protected int type;

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public String[] getStyleDependency()
  {
    return null;
  }

  /** A shallow copy; subclasses replace what they must not share. */
  public Object clone()
  {
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  /** The header and the opening svg element of a COLOR, AREA, LINE, MARKER or TEXT definition. */
  static String svgHeader()
  {
    return "<?xml version=\"1.0\" standalone=\"yes\"?>\n<svg width=\"1in\" height=\"1in\">\n<desc></desc>\n";
  }
}
