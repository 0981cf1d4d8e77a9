package oracle.mapviewer.share;

/**
 * A spatial layer's table as an edit session sees it: owner, name, spatial column, SRID and the kind of spatial data it holds.
 */
public class SpatialTableMetadata implements java.io.Serializable
{
  static final long serialVersionUID = -5283650437619230127L;

  /** One of the kinds below. */
  protected String type;
  protected String owner;
  protected String name;
  protected String spatialColumn;
  protected int SRID = 0;

  public void setType(String v) { type = v; }
  public void setOwner(String v) { owner = v; }
  public void setName(String v) { name = v; }
  public void setSpatialColumn(String v) { spatialColumn = v; }
  public void setSRID(int v) { SRID = v; }

  /** Kinds of spatial layer. */
  public static final String GEOMETRY_TYPE = "GEOMETRY";
  public static final String ANNOTATION_TYPE = "ANNOTATION";
  public static final String GEORASTER_TYPE = "GEORASTER";
  public static final String TOPOFEATURE_TYPE = "TOPOFEATURE";

}
