package oracle.lbs.mapclient;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.util.HttpConnection;
import oracle.sdovis.util.ImageUtils;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A client of a remote map server: it collects the settings of a map (data source, base map,
 * map cache themes, window, image size and format, background), sends them to the server as an
 * XML map request (the form parameter xml_request of a POST), and reads the answer: the map
 * image, with the window and SRID of the map as the server drew it.
 * <p>
 * The request: {@code <map_request datasource srid width height format antialiasing transparent
 * bgcolor basemap tile_request wraparound><box><coordinates>minx,miny,maxx,maxy</coordinates>
 * </box><themes><theme name><map_cache_theme map_source data_source snap_to_cache_scale/>
 * </theme></themes></map_request>}. For the URL formats the server answers {@code <map_response>}
 * with a map_content element whose url attribute locates the image and a box element (with
 * srsName) giving the map's window; for the stream formats it answers with the image itself.
 */
public class MapViewer
{
  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /** Image formats, by the numbers setImageFormat takes. */
  private static final String[] FORMATS = {null, "GIF_URL", "GIF_STREAM", "JPEG_URL",
    "JPEG_STREAM", "PNG8_URL", "PNG8_STREAM", null, null, "PNG_URL", "PNG_STREAM"};

  /** A PNG image (with transparency) that the server keeps and names by URL. */
  public static final int FORMAT_PNG_URL = 9;

  /** The server's answer to a map request. */
  public static class MapResponse
  {
    private final int srid;
    private final double[] mbr;
    private final String imageURL;

    MapResponse(int srid, double[] mbr, String imageURL)
    {
      this.srid = srid;
      this.mbr = mbr;
      this.imageURL = imageURL;
    }

    /** The SRID of the map drawn. */
    public int getSRID()
    {
      return srid;
    }
  }

  private final String serverURL;
  private String dataSourceName = null;
  private String baseMapName = null;
  private double[] box = null;
  private Dimension deviceSize = new Dimension(500, 375);
  private int imageFormat = FORMAT_PNG_URL;
  private boolean antiAliasing = false;
  private Color backgroundColor = Color.white;
  private boolean backgroundTransparent = false;
  private boolean tileRequest = false;
  private boolean wrapAround = false;
  private int srid = 0;
  private final ArrayList themes = new ArrayList();

  private MapResponse response = null;
  private Image image = null;

  /** A client of the map server at the URL (its map request endpoint). */
  public MapViewer(String serverURL)
  {
    this.serverURL = serverURL;
  }

  public void setDataSourceName(String name)
  {
    dataSourceName = name;
  }

  public void setBaseMapName(String name)
  {
    baseMapName = name;
  }

  /** The window of the map, in the request's coordinate system. */
  public void setBox(double minX, double minY, double maxX, double maxY)
  {
    box = new double[] {minX, minY, maxX, maxY};
  }

  public void setDeviceSize(Dimension size)
  {
    deviceSize = size;
  }

  /** One of the format numbers of this class (9: PNG by URL, 10: PNG stream, …). */
  public void setImageFormat(int format)
  {
    if (format <= 0 || format >= FORMATS.length || FORMATS[format] == null)
      throw new IllegalArgumentException("unsupported image format " + format);
    imageFormat = format;
  }

  public void setAntiAliasing(boolean b)
  {
    antiAliasing = b;
  }

  /** The background colour; null for none. */
  public void setBackgroundColor(Color c)
  {
    backgroundColor = c;
  }

  public void setBackgroundTransparent(boolean b)
  {
    backgroundTransparent = b;
  }

  public void setIsTileRequest(boolean b)
  {
    tileRequest = b;
  }

  public void setWrapAround(boolean b)
  {
    wrapAround = b;
  }

  /** The SRID of the window and of the map asked for; 0 for the data source's own. */
  public void setMapRequestSRID(int srid)
  {
    this.srid = srid;
  }

  /**
   * Adds a theme that draws the tiles of a map cache (tile layer) of a data source of the
   * server; snapToCacheScale tells whether the map window may be changed to a scale of the cache.
   */
  public void addMapCacheTheme(String name, String dataSource, String mapCacheName,
                               boolean snapToCacheScale)
  {
    themes.add("<theme name=\"" + esc(name) + "\"><map_cache_theme map_source=\""
               + esc(mapCacheName) + "\" data_source=\"" + esc(dataSource)
               + "\" snap_to_cache_scale=\"" + snapToCacheScale + "\"/></theme>");
  }

  /** The XML map request of the current settings. */
  public String getMapRequestString()
  {
    StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<map_request");
    attr(sb, "datasource", dataSourceName);
    attr(sb, "basemap", baseMapName);
    if (srid != 0)
      attr(sb, "srid", String.valueOf(srid));
    attr(sb, "width", String.valueOf(deviceSize.width));
    attr(sb, "height", String.valueOf(deviceSize.height));
    attr(sb, "format", FORMATS[imageFormat]);
    attr(sb, "antialiasing", String.valueOf(antiAliasing));
    attr(sb, "transparent", String.valueOf(backgroundTransparent));
    if (backgroundColor != null)
      attr(sb, "bgcolor", String.format("#%06x", backgroundColor.getRGB() & 0xffffff));
    attr(sb, "tile_request", String.valueOf(tileRequest));
    attr(sb, "wraparound", String.valueOf(wrapAround));
    sb.append(">\n");
    if (box != null)
      sb.append("  <box><coordinates>").append(box[0]).append(',').append(box[1]).append(',')
        .append(box[2]).append(',').append(box[3]).append("</coordinates></box>\n");
    if (!themes.isEmpty())
    {
      sb.append("  <themes>\n");
      for (int i = 0; i < themes.size(); i++)
        sb.append("    ").append(themes.get(i)).append('\n');
      sb.append("  </themes>\n");
    }
    sb.append("</map_request>\n");
    return sb.toString();
  }

  /** Sends the map request and reads the map image and the server's answer. */
  public void run() throws Exception
  {
    response = null;
    image = null;
    HttpConnection conn = new HttpConnection();
    conn.connect(serverURL);
    conn.sendXMLRequest("xml_request", getMapRequestString());
    if (FORMATS[imageFormat].endsWith("_STREAM"))
    {
      byte[] bytes = conn.getResponseBytes();
      image = ImageUtils.blockingLoad(bytes);
      if (image == null)
        throw new IOException("the map server sent no image: "
                              + new String(bytes, java.nio.charset.StandardCharsets.UTF_8));
      response = new MapResponse(srid, box == null ? null : box.clone(), null);
      return;
    }
    String xml = conn.getXMLResponse();
    response = parseResponse(xml);
    if (response.imageURL == null)
      throw new IOException("the map server sent no map image: " + xml);
    image = ImageUtils.blockingLoad(new URL(new URL(serverURL), response.imageURL));
    if (image == null)
      throw new IOException("cannot load the map image " + response.imageURL);
  }

  /** The window {minX, minY, maxX, maxY} of the map the server drew; null before run(). */
  public double[] getMapMBR()
  {
    return response == null ? null : response.mbr;
  }

  /** The server's answer to the last run(); null before it. */
  public MapResponse getMapResponse()
  {
    return response;
  }

  /** The map image of the last run(); null before it. */
  public Image getGeneratedMapImage()
  {
    return image;
  }

  private MapResponse parseResponse(String xml) throws IOException
  {
    XMLDOMParser parser = new XMLDOMParser();
    if (xml == null || !parser.parse(xml))
      throw new IOException("invalid answer of the map server: " + xml);
    Document doc = parser.getDocument();
    Element root = doc.getDocumentElement();
    String url = null;
    double[] mbr = box == null ? null : box.clone();
    int responseSrid = srid;
    NodeList all = root.getElementsByTagName("*");
    for (int i = -1; i < all.getLength(); i++)
    {
      Element e = i < 0 ? root : (Element)all.item(i);
      String name = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
      if (name.equals("map_content") && e.hasAttribute("url"))
        url = e.getAttribute("url").trim();
      else if (name.equals("box"))
      {
        String srs = e.getAttribute("srsName");
        int digits = srs.length();
        while (digits > 0 && Character.isDigit(srs.charAt(digits - 1)))
          digits--;
        if (digits < srs.length())
          responseSrid = Integer.parseInt(srs.substring(digits));
        Node c = XMLDOMParser.getFirstRealChildNode(e);
        String[] v = (c == null ? e : c).getTextContent().trim().split("[,\\s]+");
        if (v.length >= 4)
          mbr = new double[] {Double.parseDouble(v[0]), Double.parseDouble(v[1]),
                              Double.parseDouble(v[2]), Double.parseDouble(v[3])};
      }
      else if (name.endsWith("Exception") && e.getTextContent().trim().length() > 0
               && !"OK".equalsIgnoreCase(e.getAttribute("error_code")))
        log.warning("map server: " + e.getTextContent().trim());
    }
    return new MapResponse(responseSrid, mbr, url);
  }

  private static void attr(StringBuffer sb, String name, String value)
  {
    if (value != null)
      sb.append(' ').append(name).append("=\"").append(esc(value)).append('"');
  }

  private static String esc(String s)
  {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }
}
