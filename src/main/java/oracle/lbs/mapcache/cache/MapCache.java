package oracle.lbs.mapcache.cache;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import oracle.lbs.mapcache.config.CacheInstanceConfig;
import oracle.lbs.mapclient.MapViewer;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.util.ImageUtils;

/**
 * One map cache instance: a map cut into tiles of a fixed pixel size at a series of zoom levels,
 * over a regular grid that starts at the lower left corner of the cache's extent. For a window
 * and an image size it picks the zoom level, and makes the map image of the window from the
 * level's tiles. A tile is read from the cache's storage folder; a missing one is fetched from the
 * map server that the configuration names (and kept in the storage folder when there is one).
 */
public class MapCache
{
  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /** A zoom level of the cache: its number and the size of its tiles in data units. */
  public static class ZoomLevel
  {
    public int level;
    public double tileWidth;
    public double tileHeight;

    ZoomLevel(int level, double tileWidth, double tileHeight)
    {
      this.level = level;
      this.tileWidth = tileWidth;
      this.tileHeight = tileHeight;
    }
  }

  private final CacheInstanceConfig config;
  private final double[][] levels;
  private final double[] extent;

  public MapCache(CacheInstanceConfig config)
  {
    this.config = config;
    this.levels = config.getZoomLevelTileSizes();
    this.extent = config.getExtent();
  }

  public CacheInstanceConfig getConfig()
  {
    return config;
  }

  /**
   * The zoom level whose resolution comes closest to that of the window drawn at the given size.
   * The resizing option weighs the choice: "unbiased" (the default) takes the nearest level,
   * "expand_biased" leans to coarser levels (tiles enlarged), "contract_biased" to finer levels
   * (tiles reduced). keepWindow tells whether the window will be kept rather than snapped to the
   * level's scale; the level chosen is the same.
   */
  public ZoomLevel getZoomLevel(Rectangle2D window, int width, int height, boolean keepWindow,
                                String tileResizingOption)
  {
    double wanted = Math.max(window.getWidth() / Math.max(1, width),
                             window.getHeight() / Math.max(1, height));
    double weight = 1;
    if ("expand_biased".equalsIgnoreCase(tileResizingOption))
      weight = 4;
    else if ("contract_biased".equalsIgnoreCase(tileResizingOption))
      weight = 0.25;
    int best = 0;
    double bestCost = Double.POSITIVE_INFINITY;
    for (int i = 0; i < levels.length; i++)
    {
      double d = Math.log(resolution(i) / wanted);
      double cost = d >= 0 ? d / weight : -d * weight;
      if (wanted <= 0 || Double.isNaN(cost))
        cost = i;
      if (cost < bestCost)
      {
        bestCost = cost;
        best = i;
      }
    }
    return new ZoomLevel(best, levels[best][0], levels[best][1]);
  }

  /**
   * The window of the map that the cache gives for the request: the window itself when it is to
   * be kept, else the window of the same center that the image size covers at the chosen level's
   * scale.
   */
  public Rectangle2D getMapBoundingBox(Rectangle2D window, int width, int height,
                                       boolean keepWindow, String tileResizingOption)
  {
    if (window == null)
      return null;
    if (keepWindow)
      return (Rectangle2D)window.clone();
    ZoomLevel zl = getZoomLevel(window, width, height, false, tileResizingOption);
    double res = resolution(zl.level);
    double w = width * res, h = height * res;
    return new Rectangle2D.Double(window.getCenterX() - w / 2, window.getCenterY() - h / 2, w, h);
  }

  /** The map image of the window at the given size, made from the tiles of the chosen level. */
  public Image getMap(Rectangle2D window, int width, int height, String tileResizingOption)
    throws Exception
  {
    return getMap(window, width, height, null, tileResizingOption);
  }

  /**
   * The map image of the window at the given size. With the parameter wraparound=true the tiles
   * repeat east and west of the cache's extent.
   */
  public Image getMap(Rectangle2D window, int width, int height, Properties params,
                      String tileResizingOption) throws Exception
  {
    if (window == null || width <= 0 || height <= 0)
      return null;
    boolean wrap = params != null && "true".equalsIgnoreCase(params.getProperty("wraparound"));
    ZoomLevel zl = getZoomLevel(window, width, height, true, tileResizingOption);
    double tw = zl.tileWidth, th = zl.tileHeight;
    int columns = (int)Math.ceil((extent[2] - extent[0]) / tw - 1e-9);
    int rows = (int)Math.ceil((extent[3] - extent[1]) / th - 1e-9);
    int c0 = (int)Math.floor((window.getMinX() - extent[0]) / tw);
    int c1 = (int)Math.ceil((window.getMaxX() - extent[0]) / tw) - 1;
    int r0 = Math.max(0, (int)Math.floor((window.getMinY() - extent[1]) / th));
    int r1 = Math.min(rows - 1, (int)Math.ceil((window.getMaxY() - extent[1]) / th) - 1);
    if (!wrap)
    {
      c0 = Math.max(0, c0);
      c1 = Math.min(columns - 1, c1);
    }

    BufferedImage map = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = map.createGraphics();
    g.setComposite(AlphaComposite.SrcOver);
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    double sx = width / window.getWidth(), sy = height / window.getHeight();
    try
    {
      for (int c = c0; c <= c1; c++)
      {
        int column = wrap ? Math.floorMod(c, Math.max(1, columns)) : c;
        for (int r = r0; r <= r1; r++)
        {
          Image tile = getTile(zl, column, r);
          if (tile == null)
            continue;
          double minX = extent[0] + c * tw, maxY = extent[1] + (r + 1) * th;
          int x0 = (int)Math.floor((minX - window.getMinX()) * sx);
          int y0 = (int)Math.floor((window.getMaxY() - maxY) * sy);
          int x1 = (int)Math.ceil((minX + tw - window.getMinX()) * sx);
          int y1 = (int)Math.ceil((window.getMaxY() - maxY + th) * sy);
          g.drawImage(tile, x0, y0, x1 - x0, y1 - y0, null);
        }
      }
    }
    finally
    {
      g.dispose();
    }
    return map;
  }

  /** Data units per pixel at the level. */
  private double resolution(int level)
  {
    return Math.max(levels[level][0] / config.getTileImageWidth(),
                    levels[level][1] / config.getTileImageHeight());
  }

  /** The tile of the level at the column and row: from storage, else from the map server. */
  private Image getTile(ZoomLevel zl, int column, int row)
  {
    File file = tileFile(zl.level, column, row);
    if (file != null && file.isFile())
    {
      Image img = ImageUtils.blockingLoad(file.getPath());
      if (img != null)
        return img;
    }
    String url = config.externalMapServiceURL;
    String dataSource = config.getProperty("data_source");
    if (url == null || dataSource == null)
      return null;
    try
    {
      double minX = extent[0] + column * zl.tileWidth, minY = extent[1] + row * zl.tileHeight;
      MapViewer mv = new MapViewer(url);
      mv.setDataSourceName(dataSource);
      mv.setBaseMapName(config.getProperty("base_map"));
      mv.setBox(minX, minY, minX + zl.tileWidth, minY + zl.tileHeight);
      mv.setDeviceSize(new Dimension(config.getTileImageWidth(), config.getTileImageHeight()));
      mv.setMapRequestSRID(config.getSrid());
      mv.setIsTileRequest(true);
      mv.setBackgroundTransparent(true);
      mv.setImageFormat(MapViewer.FORMAT_PNG_URL);
      mv.run();
      Image img = mv.getGeneratedMapImage();
      if (img != null && file != null)
      {
        file.getParentFile().mkdirs();
        int type = formatName().equals("jpg") ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
        ImageIO.write(ImageUtils.makeBufferedImage(img, type), formatName(), file);
      }
      return img;
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "cannot fetch tile " + zl.level + "/" + column + "/" + row
              + " of map cache " + config.getProperty("name"), e);
      return null;
    }
  }

  /** The storage file of a tile: storage_path/layer/level/column/row.ext; null without storage. */
  private File tileFile(int level, int column, int row)
  {
    String root = config.getProperty("storage_path");
    if (root == null)
      return null;
    String name = config.getProperty("name");
    File dir = new File(root, name == null ? "tiles" : name);
    return new File(dir, level + File.separator + column + File.separator + row + "."
                         + formatName());
  }

  private String formatName()
  {
    String f = config.getImageFormat().toLowerCase(Locale.ROOT);
    return f.startsWith("jp") ? "jpg" : f.startsWith("gif") ? "gif" : "png";
  }
}
