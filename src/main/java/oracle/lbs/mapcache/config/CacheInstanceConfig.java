package oracle.lbs.mapcache.config;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The configuration of one map cache instance (a tile layer), read from its XML definition. Every
 * attribute of every element and the text of every leaf element is a property, by its lower-case
 * name (the first one found wins), so the layer's attributes can sit on any element. The
 * properties read here:
 * <ul>
 * <li>name: the tile layer's name; srid, minx, miny, maxx, maxy: its coordinate system and extent;</li>
 * <li>tile_image_width, tile_image_height: the tile size in pixels (256 by default);
 *     image_format: PNG (default), GIF or JPEG;</li>
 * <li>zoom_level elements, each with a tile_width attribute (the width of a tile in data units)
 *     and an optional tile_height; without them, levels (default 10) levels each halving the
 *     tile size of the one before, starting from one tile over the whole extent;</li>
 * <li>storage_path: the folder where tiles are kept;</li>
 * <li>external_map_service_url, data_source, base_map: the map server that makes missing tiles
 *     (as the base map of the data source) or that serves the tiles to clients;</li>
 * <li>client_side_tile_access_type (mapviewer, google or bing): tiles accessed by the client
 *     instead, with tile_layer_name, key and static_map_url.</li>
 * </ul>
 */
public class CacheInstanceConfig
{
  /** mapviewer, google or bing when tiles are accessed on the client side, else null. */
  public String clientSideTileAccessType = null;

  /** The map server that makes this cache's tiles or serves them. */
  public String externalMapServiceURL = null;

  private final Hashtable properties = new Hashtable();
  private final ArrayList zoomLevelWidths = new ArrayList();

  /** The configuration of the XML definition. */
  public CacheInstanceConfig(String definition)
  {
    XMLDOMParser parser = new XMLDOMParser();
    if (definition == null || !parser.parse(definition))
      throw new IllegalArgumentException("invalid map cache definition");
    read(parser.getDocument().getDocumentElement());
    clientSideTileAccessType = getProperty("client_side_tile_access_type");
    externalMapServiceURL = getProperty("external_map_service_url");
  }

  private void read(Element e)
  {
    NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++)
    {
      Node a = attrs.item(i);
      String key = a.getNodeName().toLowerCase(Locale.ROOT);
      if (!key.startsWith("xmlns") && !properties.containsKey(key))
        properties.put(key, a.getNodeValue().trim());
    }
    String name = e.getNodeName().toLowerCase(Locale.ROOT);
    if (name.equals("zoom_level"))
    {
      double w = number(e.getAttribute("tile_width"));
      double h = number(e.getAttribute("tile_height"));
      if (w > 0)
        zoomLevelWidths.add(new double[] {w, h > 0 ? h : w});
    }
    boolean leaf = true;
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
    {
      if (c instanceof Element)
      {
        leaf = false;
        read((Element)c);
      }
    }
    String text = e.getTextContent().trim();
    if (leaf && text.length() > 0 && !properties.containsKey(name))
      properties.put(name, text);
  }

  private static double number(String s)
  {
    try
    {
      return s == null || s.trim().length() == 0 ? 0 : Double.parseDouble(s.trim());
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }

  /** The property of the name (case ignored); null when the definition has none. */
  public String getProperty(String name)
  {
    return name == null ? null : (String)properties.get(name.toLowerCase(Locale.ROOT));
  }

  /** Whether the tiles are accessed on the client side rather than through this cache. */
  public boolean isClientSideTileAccess()
  {
    return clientSideTileAccessType != null && clientSideTileAccessType.length() > 0;
  }

  /** The tile size in data units of each zoom level, {width, height}, from the largest tiles. */
  public double[][] getZoomLevelTileSizes()
  {
    if (!zoomLevelWidths.isEmpty())
      return (double[][])zoomLevelWidths.toArray(new double[zoomLevelWidths.size()][]);
    double[] mbr = getExtent();
    int n = (int)number(getProperty("levels"));
    n = n > 0 ? n : 10;
    double tw = getTileImageWidth(), th = getTileImageHeight();
    // level 0: one tile covers the whole extent at one resolution for both axes
    double res = Math.max((mbr[2] - mbr[0]) / tw, (mbr[3] - mbr[1]) / th);
    double[][] sizes = new double[n][];
    for (int i = 0; i < n; i++, res /= 2)
      sizes[i] = new double[] {res * tw, res * th};
    return sizes;
  }

  /** The extent of the cache {minx, miny, maxx, maxy}; the whole earth in degrees if not given. */
  public double[] getExtent()
  {
    double[] d = {-180, -90, 180, 90};
    String[] k = {"minx", "miny", "maxx", "maxy"};
    for (int i = 0; i < 4; i++)
    {
      if (getProperty(k[i]) != null)
        d[i] = number(getProperty(k[i]));
    }
    return d;
  }

  public int getSrid()
  {
    return (int)number(getProperty("srid"));
  }

  public int getTileImageWidth()
  {
    int w = (int)number(getProperty("tile_image_width"));
    return w > 0 ? w : 256;
  }

  public int getTileImageHeight()
  {
    int h = (int)number(getProperty("tile_image_height"));
    return h > 0 ? h : 256;
  }

  /** PNG, GIF or JPEG. */
  public String getImageFormat()
  {
    String f = getProperty("image_format");
    return f == null ? "PNG" : f.toUpperCase(Locale.ROOT);
  }
}
