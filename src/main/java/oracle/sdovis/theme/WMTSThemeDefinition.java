package oracle.sdovis.theme;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;

import oracle.lbs.webmapserver.EPSG2SDO;
import oracle.lbs.webmaptileserver.v100.jaxb.Capabilities;
import oracle.lbs.webmaptileserver.v100.jaxb.ObjectFactory;
import oracle.lbs.webmaptileserver.v100.jaxb.TileMatrixSet;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.util.Util;

/**
 * The definition of a theme of tiles from a Web Map Tile Service (WMTS 1.0):
 * the service URL, layer, style, image format, tile matrix set, optional
 * credentials and top-left corner, and the service's capabilities document
 * once it has been read.
 */
public class WMTSThemeDefinition extends ThemeDefinition
{
  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  private final String serviceUrl;
  private final String wmtsVersion;
  private final String style;
  private final String layer;
  private final String format;
  private final String tileMatrixSetID;
  private String capabilitiesUrlPrefix;
  private String getTileUrlPrefix;
  private String userName;
  private String password;
  private double topLeftCornerX = Double.NaN;
  private double topLeftCornerY = Double.NaN;
  private String srsName;
  private Capabilities capabilities;

  public WMTSThemeDefinition(String name, String dataSource, String serviceUrl, String version,
                             String style, String layer, String format, String tileMatrixSetID)
  {
    this.name = name;
    this.dataSource = dataSource;
    this.serviceUrl = serviceUrl;
    this.wmtsVersion = version;
    this.style = style;
    this.layer = layer;
    this.format = format;
    this.tileMatrixSetID = tileMatrixSetID;
  }

  public String getWmtsVersion() { return wmtsVersion; }
  public String getStyle() { return style; }
  public String getLayer() { return layer; }
  public String getFormat() { return format; }
  public String getTileMatrixSetID() { return tileMatrixSetID; }

  /** Where GetCapabilities is asked: the URL given for it, else the service URL. */
  public String getCapabilitiesUrlPrefix()
  {
    return capabilitiesUrlPrefix != null ? capabilitiesUrlPrefix : serviceUrl;
  }
  public void setCapabilitiesUrlPrefix(String prefix) { capabilitiesUrlPrefix = prefix; }

  /** Where GetTile is asked, as found in the capabilities. */
  public String getGetTileUrlPrefix() { return getTileUrlPrefix; }
  public void setGetTileUrlPrefix(String prefix) { getTileUrlPrefix = prefix; }

  public void setAuthentication(String user, String pwd)
  {
    userName = user;
    password = pwd;
  }
  public boolean hasAuthentication() { return userName != null && password != null; }
  public String getUserName() { return userName; }
  public String getPassword() { return password; }

  public double getTopLeftCornerX() { return topLeftCornerX; }
  public void setTopLeftCornerX(double x) { topLeftCornerX = x; }
  public double getTopLeftCornerY() { return topLeftCornerY; }
  public void setTopLeftCornerY(double y) { topLeftCornerY = y; }

  /** The capabilities document, or null until readCapabilities succeeded. */
  public Capabilities getCapabilities() { return capabilities; }

  /**
   * Reads the service's capabilities document.
   * @param timeout connect and read timeout in milliseconds; 0 waits without limit
   * @return false when it cannot be read
   */
  public boolean readCapabilities(long timeout)
  {
    String prefix = getCapabilitiesUrlPrefix();
    if (prefix == null)
      return false;
    String sep = prefix.indexOf('?') < 0 ? "?" : (prefix.endsWith("?") || prefix.endsWith("&") ? "" : "&");
    String url = prefix + sep + "SERVICE=WMTS&REQUEST=GetCapabilities&VERSION=" + wmtsVersion;
    try
    {
      URLConnection c = new URL(url).openConnection();
      c.setConnectTimeout((int)timeout);
      c.setReadTimeout((int)timeout);
      InputStream in = c.getInputStream();
      try
      {
        capabilities = (Capabilities)JAXBContext.newInstance(Capabilities.class, ObjectFactory.class)
                                                .createUnmarshaller().unmarshal(in);
      }
      finally
      {
        in.close();
      }
      return capabilities != null;
    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, "cannot read WMTS capabilities from " + url, e);
      return false;
    }
  }

  /** The CRS the theme's tile matrix set is in, per the capabilities, or null. */
  public String getSupportedSrs()
  {
    if (capabilities == null || capabilities.getContents() == null)
      return null;
    List sets = capabilities.getContents().getTileMatrixSet();
    for (int i = 0; i < sets.size(); i++)
    {
      TileMatrixSet s = (TileMatrixSet)sets.get(i);
      if (s.getIdentifier() != null && s.getIdentifier().getValue().equalsIgnoreCase(tileMatrixSetID))
        return s.getSupportedCRS();
    }
    return null;
  }

  /**
   * Sets the theme's CRS from its name ("EPSG:3857", "urn:ogc:def:crs:EPSG::3857", ...):
   * an EPSG code is turned into the matching SRID when one is known, any other code is
   * taken as the SRID.
   */
  public void setSRS(String srs)
  {
    srsName = srs;
    if (srs == null)
      return;
    int i = srs.lastIndexOf(':');
    int code;
    try
    {
      code = Integer.parseInt(srs.substring(i + 1).trim());
    }
    catch (Exception e)
    {
      return;
    }
    if (srs.toUpperCase().indexOf("EPSG") < 0)
    {
      srid = code;
      return;
    }
    String sdo = EPSG2SDO.EPSGtoSDO(String.valueOf(code));
    if (sdo != null)
    {
      srid = Integer.parseInt(sdo);
      return;
    }
    int o = 0;
    try
    {
      o = Util.EPSGsrid_To_Oraclesrid(dataSource, code);
    }
    catch (Exception e)
    {
      log.fine("no SRID lookup for EPSG " + code + ": " + e.getMessage());
    }
    srid = o > 0 ? o : code;
  }

  /**
   * The order of the axes of the theme's CRS: geographic EPSG codes
   * (4000-4999) give latitude first ("north", "east"), the others easting
   * first.
   */
  public String[] getSRSAxisOrder()
  {
    String s = srsName != null ? srsName : getSupportedSrs();
    if (s != null && s.toUpperCase().indexOf("CRS84") < 0)
    {
      try
      {
        int code = Integer.parseInt(s.substring(s.lastIndexOf(':') + 1).trim());
        if (code >= 4000 && code < 5000)
          return new String[]{"north", "east"};
      }
      catch (Exception e)
      {
      }
    }
    return new String[]{"east", "north"};
  }

  public String getThemeType() { return "WMTS"; }

  public String getXMLDefinition()
  {
    StringBuffer b = new StringBuffer(512);
    b.append("<?xml version=\"1.0\" standalone=\"yes\"?>\n<styling_rules theme_type=\"WMTS\">\n");
    element(b, "service_url", serviceUrl);
    element(b, "capabilities_url", capabilitiesUrlPrefix);
    element(b, "user", userName);
    element(b, "layer", layer);
    element(b, "version", wmtsVersion);
    element(b, "format", format);
    element(b, "matrix_set_id", tileMatrixSetID);
    element(b, "style", style);
    if (!Double.isNaN(topLeftCornerX) && !Double.isNaN(topLeftCornerY))
    {
      element(b, "top_left_corner_x", String.valueOf(topLeftCornerX));
      element(b, "top_left_corner_y", String.valueOf(topLeftCornerY));
    }
    b.append("</styling_rules>");
    return b.toString();
  }

  private static void element(StringBuffer b, String tag, String value)
  {
    if (value == null)
      return;
    b.append("  <").append(tag).append('>')
     .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
     .append("</").append(tag).append(">\n");
  }

  public BasicThemeInfo getBasicThemeInfo()
  {
    BasicThemeInfo info = new BasicThemeInfo();
    info.setName(getName());
    info.setType("WMTS");
    info.setSrid(getSrid());
    return info;
  }

  /** Tiles are images; there are no styles or label columns. */
  public String[] getRenderingStyles() { return null; }
  public String[] getLabelingStyles() { return null; }
  public String[] getHighlightStyles() { return null; }
  public String[] getLabelColumns() { return null; }
}
