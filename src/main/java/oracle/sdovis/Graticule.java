package oracle.sdovis;

import java.util.ArrayList;
import java.util.logging.Logger;

import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.style.Style;

/**
 * The lines of longitude and latitude drawn over a projected map: meridians
 * and parallels every few degrees, each made of short steps so that they bend
 * with the projection, projected like the map's features. The meridian
 * opposite the projection's center is left out, as it cannot be projected.
 */
public class Graticule
{
  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
  private static Style style;

  private final Proj proj;
  private final double centerX;
  private final double spacing;
  private final double step;
  private final int srid;

  /**
   * @param proj the map's projection
   * @param centerX longitude of the projection's center
   * @param centerY latitude of the projection's center
   * @param spacing degrees between two lines
   * @param step degrees between two points of a line
   * @param srid SRID the projected lines get
   */
  public Graticule(Proj proj, double centerX, double centerY, double spacing, double step, int srid)
  {
    this.proj = proj;
    this.centerX = centerX;
    this.spacing = spacing;
    this.step = step;
    this.srid = srid;
  }

  /** The projected meridians and parallels. */
  public JSDOGeometry[] get()
  {
    ArrayList lines = new ArrayList();
    double opposite = centerX + 180;
    for (double lon = -180; lon < 180; lon += spacing)
    {
      double d = Math.abs(((lon - opposite) % 360 + 540) % 360 - 180);
      if (d < step)
        continue;
      add(lines, lon, -90, lon, 90);
    }
    for (double lat = -90 + spacing; lat < 90; lat += spacing)
      add(lines, opposite - 360 + step, lat, opposite - step, lat);
    return (JSDOGeometry[])lines.toArray(new JSDOGeometry[lines.size()]);
  }

  /** Adds the projected line from (x0,y0) to (x1,y1), stepped every step degrees. */
  private void add(ArrayList lines, double x0, double y0, double x1, double y1)
  {
    double len = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
    int n = Math.max(1, (int)Math.ceil(len / step));
    double[] ords = new double[2 * (n + 1)];
    for (int i = 0; i <= n; i++)
    {
      ords[2 * i] = x0 + (x1 - x0) * i / n;
      ords[2 * i + 1] = y0 + (y1 - y0) * i / n;
    }
    JSDOGeometry g = new JSDOGeometry(2002, 0, new int[]{1, 2, 1}, ords);
    g = SRS.proj(g, proj, srid);
    if (g != null)
      lines.add(g);
  }

  /** The thin gray line the graticule is drawn with (null, logged, if it cannot be made). */
  public static synchronized Style getStyle()
  {
    if (style == null)
    {
      try
      {
        style = StyleFactory.createStyleObject(StyleUtils.getTypeCodeFromName("LINE"),
            "<svg width=\"1in\" height=\"1in\"><g class=\"line\" style=\"fill:#a0a0a0;stroke-width:1\"/></svg>",
            null);
      }
      catch (DataException e)
      {
        log.warning("cannot make the graticule style: " + e.getMessage());
      }
    }
    return style;
  }
}
