package oracle.mapviewer.share;

/**
 * An annotation text table's metadata: the spatial table data plus its text expression, text attributes and map base scale.
 */
public class AnnotationTextMetadata extends SpatialTableMetadata implements java.io.Serializable
{
  static final long serialVersionUID = 4518237806620372841L;

  protected String textExpression;
  protected String textAttributes;
  protected double mapBaseScale = 0;

  public String getTextExpression() { return textExpression; }
  public void setTextExpression(String v) { textExpression = v; }
  public String getTextAttributes() { return textAttributes; }
  public void setTextAttributes(String v) { textAttributes = v; }
  public double getMapBaseScale() { return mapBaseScale; }
  public void setMapBaseScale(double v) { mapBaseScale = v; }

  /** The text attributes as stored (the spelling the stream writers call). */
  public String getTextAtttributes() { return textAttributes; }

}
