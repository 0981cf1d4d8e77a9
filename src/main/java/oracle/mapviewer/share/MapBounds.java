package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * The area a map request asks for, of one of four kinds: a rectangle (type 1), a center and size
 * (2), the extent of some themes (3) or a center and scale (4), with the SRID it is given in.
 */
public class MapBounds implements Serializable
{
  static final long serialVersionUID = -1983125403311908562L;

  public static final int RECTANGLE = 1;
  public static final int CENTER_SIZE = 2;
  public static final int BOUNDING_THEMES = 3;
  public static final int CENTER_SCALE = 4;

  protected int type;
  protected int srid;
  protected double[] rect;
  protected boolean keepBoxAspectRatio;
  protected double[] centerSize;
  protected long scale;
  protected String[] boundingThemes;
  protected double boundingThemeBorderMargin;
  protected boolean boundingThemeKeepAspectRatio;
  protected double boundingThemeSizeHint;

  /** A rectangle, {minx, miny, maxx, maxy}. */
  public MapBounds(double minX, double minY, double maxX, double maxY, int srid,
                   boolean keepBoxAspectRatio)
  {
    type = RECTANGLE;
    rect = new double[] {minX, minY, maxX, maxY};
    this.srid = srid;
    this.keepBoxAspectRatio = keepBoxAspectRatio;
  }

  /** A center and the height of the map in map units. */
  public MapBounds(double cx, double cy, double size, int srid)
  {
    type = CENTER_SIZE;
    centerSize = new double[] {cx, cy, size};
    this.srid = srid;
  }

  /** A center and a scale (1:scale). */
  public MapBounds(double cx, double cy, long scale, int srid)
  {
    type = CENTER_SCALE;
    centerSize = new double[] {cx, cy, 0};
    this.scale = scale;
    this.srid = srid;
  }

  /**
   * The extent of the named themes, grown by a margin (a fraction of the extent), keeping the
   * map's aspect ratio or not; sizeHint, when above 0, is the size to use for a single point.
   */
  public MapBounds(String[] themes, double borderMargin, boolean keepAspectRatio, double sizeHint)
  {
    type = BOUNDING_THEMES;
    boundingThemes = themes;
    boundingThemeBorderMargin = borderMargin;
    boundingThemeKeepAspectRatio = keepAspectRatio;
    boundingThemeSizeHint = sizeHint;
  }

  public int getType() { return type; }
  public int getSrid() { return srid; }
  public double[] getRect() { return rect; }
  public boolean isKeepBoxAspectRatio() { return keepBoxAspectRatio; }
  /** {cx, cy, size} (size 0 for center and scale). */
  public double[] getCenterSize() { return centerSize; }
  public long getScale() { return scale; }
  public String[] getBoundingThemes() { return boundingThemes; }
  public double getBoundingThemeBorderMargin() { return boundingThemeBorderMargin; }
  public boolean isBoundingThemeKeepAspectRatio() { return boundingThemeKeepAspectRatio; }
  public double getBoundingThemeSizeHint() { return boundingThemeSizeHint; }
}
