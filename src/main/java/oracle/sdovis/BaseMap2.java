package oracle.sdovis;

/**
 * A base map kept by zoom levels (map definition type 2): each level has an
 * id, an SRID, a scale and its themes; the base map's own theme list holds
 * each theme once.
 */
public class BaseMap2 extends BaseMap
{
  /** One zoom level of the base map. */
  public static class ZoomLevel
  {
    public int id;
    public int srid;
    public double scale;
    public PredefinedThemeDesc[] themes;
  }

  protected ZoomLevel[] zoomLevels;

  public void setZoomLevels(ZoomLevel[] levels) { zoomLevels = levels; }
}
