package oracle.sdovis.theme;

import java.util.logging.Logger;

import oracle.lbs.webmapserver.EPSG2SDO;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.util.Util;

/**
 * WMS map theme definition
 */
public class WMSMapThemeDefinition extends ThemeDefinition
{
  /**
   * These defaults match the ones the full constructor applies for a null format or exceptions
   * value.
   */
  public WMSMapThemeDefinition()
  {
    this.wmtVersion = "1.1.1";
    this.format = "image/png";
    this.transparent = false;
    this.bgColor = "0xffffff";
    this.exceptions = "application/vnd.ogc.se_xml";
  }

  /**
   * Constructor defining its properties.
   * @param name The theme name.
   * @param serverUrlPrefix The WMS Server's online resource URL.
   * @param wmtVersion The OpenGIS Web Service Common version.
   * @param layerNames The ordered list of requested theme layers.
   * @param styleNames The ordered list of layer styles.
   * @param srs The desired CRS.
   * @param format The MIME-type of the requested image format.
   * @param transparent If the theme image is required transparent.
   * @param bgColor The theme image background color.
   * @param exceptions The desired format for exceptions.
   * @param vsps The table containing the optional VSP parameters values.
   */
  public WMSMapThemeDefinition(String name, String serverUrlPrefix,
                               String wmtVersion, String[] layerNames,
                               String[] styleNames, String srs, String format,
                               boolean transparent, String bgColor,
                               String exceptions, String[][] vsps)
  {
    // Only one trailing "?" is removed from the prefix; a null prefix throws NullPointerException
    // here.
    if (serverUrlPrefix.endsWith("?"))
    {
      this.serverUrlPrefix = serverUrlPrefix.substring(0,
          serverUrlPrefix.length() - 1);
    }
    else
    {
      this.serverUrlPrefix = serverUrlPrefix;
    }
    this.setName(name);
    this.wmtVersion = wmtVersion;
    this.transparent = transparent;
    // setSrs runs while dataSource is still unset in this constructor, so an EPSG code can only be
    // resolved through the EPSG2SDO table at this point.
    setSrs(srs);
    this.bgColor = bgColor;
    if (format == null)
    {
      this.format = "image/png";
    }
    else
    {
      // The format is stored in lower case, so format values that differ only by case are treated
      // the same.
      this.format = format.toLowerCase();
    }
    if (layerNames != null)
    {
      layers = new String[layerNames.length];
      for (int i = 0; i < layerNames.length; i++)
      {
        // Each name is copied into a new String; a null element throws NullPointerException.
        layers[i] = new String(layerNames[i]);
      }
    }
    else
    {
      layers = null;
    }
    if (styleNames != null)
    {
      styles = new String[styleNames.length];
      for (int i = 0; i < styleNames.length; i++)
      {
        styles[i] = new String(styleNames[i]);
      }
    }
    else
    {
      styles = null;
    }
    if (exceptions == null)
    {
      this.exceptions = "application/vnd.ogc.se_xml";
    }
    else
    {
      this.exceptions = exceptions;
    }

    // Only a two-row table is kept (names and values); any other shape is dropped without error.
    if (vsps != null && vsps.length == 2)
    {
      this.vsps = vsps;
    }
    else
    {
      this.vsps = null;
      log.finer("No VSPs");
    }
  }

  /**
   * Sets the username/password for accessing the server.
   * @param userName the user name.
   * @param passwrd the password.
   */
  public void setAuthentication(String userName, String passwrd)
  {
    this.userName = userName;
    this.password = passwrd;
  }

  /**
   * Returns if the theme has authentication enabled.
   * @return true if the theme has authentication enables
   */
  public boolean hasAuthentication()
  {
    if (userName == null || password == null)
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  public String getUserName()
  {
    return userName;
  }

  public String getPassword()
  {
    return password;
  }

  public void setServerUrlPrefix(String serverUrlPrefix)
  {
    // Unlike the constructor, this setter keeps a trailing "?".
    this.serverUrlPrefix = serverUrlPrefix;
  }

  public String getServerUrlPrefix()
  {
    return serverUrlPrefix;
  }

  public void setWmtVersion(String wmtVersion)
  {
    this.wmtVersion = wmtVersion;
  }

  public String getWmtVersion()
  {
    return wmtVersion;
  }

  public void setSrs(String srs)
  {
    // Setting the same CRS again, ignoring case, is a no-op and skips the SRID lookup.
    if (this.srs != null && srs != null)
    {
      if (this.srs.equalsIgnoreCase(srs))
      {
        return;
      } // Do nothing
    }
    this.srs = srs;
    String epsg_str = null;
    //
    // Parse the SRS string for extracting the EPSG code.
    // Check if the string format is an URL ending in "epsg.xml#27572"
    if (srs != null && (srs.indexOf("epsg.xml") > -1 || srs.indexOf("#") > -1))
    {
      int i = srs.indexOf("#");
      if (i > -1)
      {
        epsg_str = srs.substring(i + 1, srs.length());
        // "...#27572" is rewritten to "EPSG:27572" before the code is parsed.
        this.srs = "EPSG:" + epsg_str;
        epsg_str = "";
      }
    }
    epsg_str = "";
    if (this.srs == null)
    {
      return; // unknown srid
    }
    int i = 0;
    epsg_str = this.srs;
    i = this.srs.indexOf(":");
    if (i > -1)
    {
      epsg_str = this.srs.substring(i + 1, this.srs.length());
    }
    int checkEPSG = 0;
    try
    {
      checkEPSG = Integer.parseInt(epsg_str);
    }
    catch (Exception e)
    {
      srid = 0;
      return; // unknown srid
    }
    // If non EPSG srs then return immediately
    if (this.srs.toUpperCase().indexOf("EPSG:") == -1)
    {
      // A code under any prefix other than "EPSG:" is used directly as the SRID.
      srid = checkEPSG; return;
    }
    // If EPSG srs then check the mapping with ORACLE SRIDS.
    int o_srid = 0;
    String sdoSRID = EPSG2SDO.EPSGtoSDO(String.valueOf(checkEPSG));
    if (sdoSRID != null)
    {
      o_srid = Integer.parseInt(sdoSRID);
    }
    else if (dataSource != null)
    {
      o_srid = Util.EPSGsrid_To_Oraclesrid(dataSource, checkEPSG);
    }

    if (o_srid > 0)
    {
      srid = o_srid;
      log.info("Theme SRID set to " + srid + " for EPSG " + checkEPSG);
    }
    else
    {
      boolean isORACLE_SREPSG = Util.existsOracleSRID(dataSource, checkEPSG);
      if (isORACLE_SREPSG)
      {
        srid = checkEPSG; log.info("Theme SRID set to " + srid);
      }
      else
      {
        log.warning("Unable to find an equivalent SDO SRID for EPSG " +
                    checkEPSG);
        srid = 0;
      }
    }
  }

  public String getSrs()
  {
    return srs;
  }

  public String getExceptions()
  {
    return exceptions;
  }

  public void setExceptions(String exceptions)
  {
    // A null value is ignored and the current format is kept.
    if (exceptions != null)
    {
      this.exceptions = exceptions;
    }
  }

  public void setFormat(String format)
  {
    if (format == null)
    {
      this.format = "image/png";
    }
    else
    {
      this.format = format.toLowerCase();
    }
  }

  public String getFormat()
  {
    return format;
  }

  public String getBgColor()
  {
    return bgColor;
  }

  public void setBgColor(String bgColor)
  {
    this.bgColor = bgColor;
  }

  public void setTransparent(boolean transparent)
  {
    this.transparent = transparent;
  }

  public boolean isTransparent()
  {
    return transparent;
  }

  public void setLayers(String[] layerNames)
  {
    if (layerNames != null)
    {
      layers = new String[layerNames.length];
      for (int i = 0; i < layerNames.length; i++)
      {
        layers[i] = new String(layerNames[i]);
      }
    }
    else
    {
      layers = null;
    }
  }

  public String[] getLayers()
  {
    return layers;
  }

  public void setStyles(String[] styleNames)
  {
    if (styleNames != null)
    {
      styles = new String[styleNames.length];
      for (int i = 0; i < styleNames.length; i++)
      {
        styles[i] = new String(styleNames[i]);
      }
    }
    else
    {
      styles = null;
    }
  }

  public String[] getStyles()
  {
    return styles;
  }

  public void setVsps(String[][] vsps)
  {
    if (vsps != null)
    {
      // The copy always has two rows, sized by the length of the first row. More than two rows in
      // the input would overflow, and rows longer than the first would not fit.
      this.vsps = new String[2][vsps[0].length];
      for (int i = 0; i < vsps.length; i++)
      {
        for (int j = 0; j < vsps[i].length; j++)
        {
          this.vsps[i][j] = new String(vsps[i][j]);
        }
      }
    }
    else
    {
      this.vsps = null;
    }
  }

  public String[][] getVsps()
  {
    return vsps;
  }

  @Override
  public String getThemeType()
  {
    return ("WMS");
  }

  @Override
  public String getXMLDefinition()
  {
    return ("");
  }

  @Override
  public BasicThemeInfo getBasicThemeInfo()
  {
    BasicThemeInfo basicThemeInfo = new BasicThemeInfo();
    basicThemeInfo.setName(this.getName());
    basicThemeInfo.setBaseTable(serverUrlPrefix);
    basicThemeInfo.setType("WMS");
    basicThemeInfo.setKeyColumn(null);
    basicThemeInfo.setSrid(getSrid());
    basicThemeInfo.setSpatialColumn(null);
    return basicThemeInfo;
  }

  @Override
  public String[] getRenderingStyles()
  {
    return null;
  }

  @Override
  public String[] getLabelingStyles()
  {
    return null;
  }

  public void setCapabilitiesUrlPrefix(String url)
  {
    capabilitiesUrlPrefix = url;
  }

  /**
   * This method can be used to return the url that has already been used
   * to probe the capabilities or null if the capabilities have not been
   * retrieved yet.
   * @return String - the url with the first part of the request GetCapabilities
   * request.
   */
  public String getCapabilitiesUrlPrefix()
  {
    return capabilitiesUrlPrefix;
  }

  @Override
  public String[] getHighlightStyles()
  {
    return null;
  }

  @Override
  public String[] getLabelColumns()
  {
    return null;
  }

    @Override
    public Field[] getDistinctAttrColumns() {
        return null;
    }

  String serverUrlPrefix; // The WMS Server's online resource URL
  String wmtVersion; // The OpenGIS Web Service Common version
  String srs; // The "desired" CRS (SRID in Oracle terms)
  String format; // MIME-type of the requested image format
  String bgColor; // image background color expressed in hex (optional)
  String exceptions; // expected format for exceptions (se_xml is
  // preferred if this parameter is not declared as optional
  boolean transparent; // Map transparency flag
  String[] layers; // Ordered list of names of the requested theme layers
  String[] styles; // Ordered list of requested layer styles
  String[][] vsps; // table containing the vsp parameters names
  // and values

  String capabilitiesUrlPrefix = null;

  /**
   * The user name for data server protection.
   */
  String userName = null;

  /**
   * The password for data server protection.
   */
  String password = null;

  private static Logger log =
      LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
}
