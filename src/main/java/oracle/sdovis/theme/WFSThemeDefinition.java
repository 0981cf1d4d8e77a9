package oracle.sdovis.theme;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.lbs.webmapserver.EPSG2SDO;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.CacheMgr2;
import oracle.sdovis.cache.CacheGroup;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.WSAuthenticator;
import oracle.sdovis.util.WfsCapabilities;
import oracle.sdovis.util.WfsFeatureType;

/**
 * WFS map theme definition
 */
public class WFSThemeDefinition extends VectorThemeDefinition
{
  private static Logger log =
      LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
  // ------------------------------------------------------------------------
  //                              PROPERTIES
  // ------------------------------------------------------------------------
  // ------------------------------------------------------------------------
  // ................................ SERVICES
  // ------------------------------------------------------------------------
  /**
   * WFS Server's online resource URL.
   */
  private String url = null;
  /**
   * The name of the Coordinate Reference System used by this theme.
   */
  private String srsName = null;
  /**
   * The full (qualified) WFS feature name.
   */
  private String featureName = null;
  /**
   * The name of the attribute holding the geometry data.
   */
  private String spatialColumn = null;
  // ------------------------------------------------------------------------
  // ................................ RENDERING
  // ------------------------------------------------------------------------
  /**
   * The name of the associated style for feature rendering.
   */
  private String renderStyle = null;
  /**
   * The label column name.
   */
  private String labelColumn = null;
  /**
   * The style for sl label column rendering.
   */
  private String labelStyle = null;
  // ------------------------------------------------------------------------
  // ................................ FEATURE DEFINITION
  // ------------------------------------------------------------------------
  /**
   * The array of names of the theme feature attributes.
   */
  private String[] attributeList = null;
  /**
   * The array of names of the feature attributes required by styling rules
   * evaluation.
   */
  private String[] renderStyleAttributes = null;
  /**
   * The Feature condition is an attribute filter expression.
   */
  private String queryCondition = null;
  /**
   * The ids of the selected features.
   */
  private String[] featureIds = null;
  // ------------------------------------------------------------------------
  // ................................ FLAGS
  // ------------------------------------------------------------------------
  /**
   * If set then this is a predefined theme.
   */
  private boolean isPredefined = false;
  /**
   * The requested features format.
   */
  private String getFeatureFormat = "GML2";
  /**
   * The key column name, fid set by default.
   */
  private String keyColumn = "fid";
  /**
   * The WFS server capabilities.
   */
  private WfsCapabilities capabilities = new WfsCapabilities();
  /**
   * The WFS feature type associated with this theme.
   */
  private WfsFeatureType featureType = null;
  /**
   * The user name for data server protection.
   */
  String userName = null;
  /**
   * The password for data server protection.
   */
  String password = null;

  // ------------------------------------------------------------------------
  //                               CONSTRUCTOR(S)
  // ------------------------------------------------------------------------
  /**
   * Definition of WFS theme according to base table.
   * @param name The theme base table name.
   * @param url The WFS Server's online resource URL.
   * @param srs The desired CRS.
   * @param featureName The WFS Feature Type.
   * @param spatialColumn The geometry attribute of the requested feature.
   * @param renderStyle The name of the associated style for feature rendering.
   * @param labelColumn The label column name.
   * @param labelStyle The style for sl label column rendering.
   * @param attrs The feature attributes.
   * @param styleAttrs The geometry attributes required by styling rules.
   * @param queryCondition The attribute filter expression.
   */
  public WFSThemeDefinition(String name, String dataSource, String url,
      String srs,
      String featureName,
      String spatialColumn, String renderStyle, String labelColumn,
                            String labelStyle, String[] attrs,
                            String[] styleAttrs, String queryCondition)
  {
    // Registering the shared cache subregion and capabilities group first lets readCapabilities
    // and clearCapabilitiesFromCache find the group for any instance built through this
    // constructor.
    createCacheGroup();
    this.setName(name); this.dataSource = dataSource;
    // setSRS runs before any capabilities are read, so the SRID is resolved from the caller's CRS
    // string; readCapabilities may later replace it with the feature type's own SRS.
    this.url = url; this.setSRS(srs); this.featureName = featureName;
    this.spatialColumn = spatialColumn;
    this.renderStyle = renderStyle;
    this.labelColumn = labelColumn; this.labelStyle = labelStyle;
    attributeList = attrs; renderStyleAttributes = styleAttrs;
    this.queryCondition = queryCondition;
  }

  /**
   * Definition of WFS theme according to base table.
   * @param name The theme base table name.
   * @param url The WFS Server's online resource URL.
   * @param srs The desired CRS.
   * @param featureName The WFS Feature Type.
   * @param spatialColumn The geometry attribute of the requested feature.
   * @param renderStyle The name of the associated style for feature rendering.
   * @param labelColumn The label column name.
   * @param labelStyle The style for sl label column rendering.
   * @param attrs The feature attributes.
   * @param styleAttrs The geometry attributes required by styling rules.
   * @param fids The Ids of required feature (instances).
   */
  public WFSThemeDefinition(String name, String dataSource, String url,
                            String srs,
                            String featureName, String spatialColumn,
      String renderStyle, String labelColumn,
      String labelStyle, String[] attrs,
      String[] styleAttrs, String[] fids)
  {
    createCacheGroup();
    this.setName(name); this.dataSource = dataSource;
    this.url = url; this.setSRS(srs); this.featureName = featureName;
    this.spatialColumn = spatialColumn;
    this.renderStyle = renderStyle;
    this.labelColumn = labelColumn; this.labelStyle = labelStyle;
    attributeList = attrs; renderStyleAttributes = styleAttrs;
    featureIds = fids;
  }

  public WFSThemeDefinition(String name,
                            String dataSource,
                            String url,
                            String srs,
                            String featureName,
                            String spatialColumn,
                            StylingRule[] rules,
                            String[] fids, String keyColumn)
  {
    // The cache group is registered before any other state is set, as in the other constructors.
    createCacheGroup();
    // Only this constructor marks the theme predefined; its styling comes from rules instead of
    // separate render and label arguments.
    this.isPredefined = true;
    this.setName(name); this.dataSource = dataSource;
    // dataSource is assigned before setSRS, because setSRS needs it to map an EPSG code to an
    // Oracle SRID and returns early without it.
    this.url = url; this.setSRS(srs); this.featureName = featureName;
    this.spatialColumn = spatialColumn;
    featureIds = fids;
    // A null key column keeps the default "fid" rather than clearing the field, so
    // adjustAttributeNames can always call keyColumn.equalsIgnoreCase.
    if (keyColumn != null)
    {
      this.keyColumn = keyColumn;
    }
    // Only the first styling rule is used.
    if (rules == null)
    {
      return;
    }
    // Any rules after index 0 are ignored, and an empty array fails here with an index exception
    // rather than being treated like null.
    StylingRule rule = rules[0];
    this.renderStyle = rule.getFeatureStyleName();
    this.labelColumn = rule.getLabelColumn();
    this.labelStyle = rule.getLabelStyleName();
    this.queryCondition = rule.getFeatureCond();
    // renderStyleAttributes stays null on this path; only attributeList is filled from the rule.
    this.attributeList = rule.getAttributeColumnsAsArray();
  }

  // ------------------------------------------------------------------------
  //                               ACCESSORS
  // ------------------------------------------------------------------------
  @Override
  public String getKeyColumn()
  {
    return keyColumn;
  }

  public void setKeyColumn(String kColumn)
  {
    if (kColumn == null)
    {
      // Null falls back to "fid" so keyColumn is never null for adjustAttributeNames and
      // getBasicThemeInfo.
      keyColumn = "fid"; // WFS standard, fid set by default.
    }
    else
    {
      keyColumn = kColumn;
    }
  }

  public String getURL()
  {
    return this.url;
  }

  public String getFeatureName()
  {
    return this.featureName;
  }

  public String getSpatialColumn()
  {
    return this.spatialColumn;
  }

  public String getLabelColumn()
  {
    return this.labelColumn;
  }

  public String[] getFeatureAttributes()
  {
    return this.attributeList;
  }

  public String getRenderStyle()
  {
    return this.renderStyle;
  }

  public String getLabelStyle()
  {
    return this.labelStyle;
  }

  public String[] getFeatureIds()
  {
    return this.featureIds;
  }

  @Override
  public String getXMLDefinition()
  {
    return ("");
  }

  @Override
  public String getThemeType()
  {
    return ("WFS");
  }

  public String getSRS()
  {
    return this.srsName;
  }

  public void setSRS(String srs)
  {
    // A CRS string equal, ignoring case, to the current one is a no-op, so the SRID lookup, which
    // may hit the database, is skipped when the value is set again.
    if (this.srsName != null && srs != null)
    {
      if (this.srsName.equalsIgnoreCase(srs))
      {
        return;
      } // Do nothing
    }
    this.srsName = srs;
    String epsg_str = null;
    // Parse the SRS string for extracting the EPSG code.
    // Check if the string format is an URL ending in "epsg.xml#27572"
    if (srs != null && (srs.indexOf("epsg.xml") > -1 || srs.indexOf("#") > -1))
    {
      int i = srs.indexOf("#");
      if (i > -1)
      {
        // Everything after the first "#" is taken as the code, e.g. ".../epsg.xml#27572" becomes
        // srsName "EPSG:27572".
        epsg_str = srs.substring(i + 1, srs.length());
        // Still need a an "EPSG:27572" form
        this.srsName = "EPSG:" + epsg_str;
        epsg_str = "";
      }
    }
    // Check if the SRS string format is "EPSG:27572" or "27572"
    epsg_str = "";
    if (this.srsName == null)
    {
      return; // unknown srid
    }
    epsg_str = this.srsName;
    // Both "EPSG:27572" and a bare "27572" reduce to the digits after the first colon, or the
    // whole string when there is no colon.
    int i = this.srsName.indexOf(":");
    if (i > -1)
    {
      epsg_str = this.srsName.substring(i + 1, this.srsName.length());
    }
    int checkEPSG = 0;
    try
    {
      // A code part that is not a whole number leaves srid unchanged, though srsName has already
      // been updated.
      checkEPSG = Integer.parseInt(epsg_str);
    }
    catch (Exception e)
    {
      return; // unknown srid
    }
    // If non EPSG srs then return immediately
    if (this.srsName.toUpperCase().indexOf("EPSG:") == -1)
    {
      srid = checkEPSG; return;
    }
    // If EPSG srs then check the mapping with ORACLE SRIDS.
    if (dataSource == null)
    {
      return;
    }
    int o_srid = 0;
    // The static EPSG2SDO table is tried first; the database lookup is only used when the table
    // has no entry.
    String sdoSRID = EPSG2SDO.EPSGtoSDO(String.valueOf(checkEPSG));
    if (sdoSRID != null)
    {
      o_srid = Integer.parseInt(sdoSRID);
    }
    else
    {
      o_srid = Util.EPSGsrid_To_Oraclesrid(dataSource, checkEPSG);
    }

    // A result of zero or less means no mapping was found; the code is then accepted as-is only if
    // it also exists as an Oracle SRID.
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
        // srid 0 marks the CRS as unknown to Oracle.
        srid = 0;
      }
    }
  }

  public String getQueryCondition()
  {
    return this.queryCondition;
  }

  public String[] getRenderStyleAttributes()
  {
    return renderStyleAttributes;
  }

  public boolean isPredefined()
  {
    return isPredefined;
  }

  public String getFeatureFormat()
  {
    return this.getFeatureFormat;
  }

  public void setFeatureFormat(String format)
  {
    this.getFeatureFormat = format;
  }

  // ------------------------------------------------------------------------
  // ................................ WFS CAPABILITIES SERVICE
  // ------------------------------------------------------------------------
  public boolean readCapabilities(long connTimeout)
  {
    if (url == null)
    {
      return false;
    }
    WfsCapabilities cachedCapabilities = null;
    // Look for it into the cache first.
    // The capabilities are kept in a specific group of the WFS subregion.
    CacheGroup cacheGroup = CacheMgr2.getGroup("WFS_URL",
                                               "WFS_CAPABILITIES");
    // The key to access a server cached capabilities is its GetCapabilities
    // prefix. WARNING: if parameters are passed they should be replaced by
    // some ordered method
    if (cacheGroup != null)
    {
      // The cache key is the exact url string, so URLs with the same parameters in a different
      // order are cached separately.
      cachedCapabilities = (WfsCapabilities)cacheGroup.get(url);
    }
    if (cachedCapabilities != null)
    {
      capabilities = cachedCapabilities;
    }
    else
    {
        
      // The service URL is registered with the authenticator before the first HTTP request,
      // because that request may need credentials.
      if(hasAuthentication() && url != null)
      {
       WSAuthenticator authenticator = WSAuthenticator.getInstance();
       addProtectedURL(authenticator, url);
      }    
      // Read capabilities from service and put it into the cache
      capabilities = new WfsCapabilities();
      boolean readSucceeded = capabilities.readUsingHttpGet(url, connTimeout);
      if (!readSucceeded)
      {
        log.warning("Unable to get Capabilities for url: " + url);
        return false;
      }
      if (cacheGroup != null)
      {
        // The cached capabilities object is shared by every theme that uses the same url.
        cacheGroup.put(url, capabilities, 0L);
      }
    }
    // This runs on cache hits as well, so credentials are registered for the operation URLs even
    // when no request was made here.
    doCompleteAuthentication();
    // Find the definition according to the theme's attr name of the feature
    // type.
    featureType = capabilities.getFeatureType(featureName);
    if (featureType != null)
    {
      // The feature type's SRS overrides the CRS given at construction.
      setSRS(featureType.getSRS());
      // Attribute types are read only once per feature type; since capabilities may come from the
      // cache, a later theme can reuse what an earlier one read.
      if (featureType.getAttributeTypes() == null)
      {
        // Read the feature type attributes
        String describeFeatureURL = capabilities.describeFeatureTypeGetURL();
        String describeFeatureURLPost =
            capabilities.describeFeatureTypePostURL();
        if (describeFeatureURL != null)
        {
          // The GET endpoint is preferred; POST is used only when no GET URL is advertised.
          featureType.readAttributesWithTypesUsingHttpGet(describeFeatureURL,
              connTimeout);
        }
        else if (describeFeatureURLPost != null)
        {
          featureType.readAttributesWithTypesUsingHttpPost(
                describeFeatureURLPost,connTimeout);
        }
        else
        {
          log.warning("Null describeFeatureType URLs.");
        }

        if (featureType.getAttributeTypes() == null)
        {
          log.warning("Feature attribute types are null.");
        }
      } // Done reading attribute types
      // Runs even when attribute types could not be read; in that case every lookup returns null
      // and names stay as given, except a non-"fid" key column, which falls back to "fid".
      adjustAttributeNames();
    } // Done reading WFS feature type
    else
    {
      log.warning("Unable to get information for feature: " + featureName);
    }
    return true;
  }

  public WfsCapabilities getCapabilities()
  {
    return capabilities;
  }

  public WfsFeatureType getFeatureType()
  {
    return featureType;
  }

  /**
   * Mapviewer handles attribute names in a case insensitive way and tries
   * to be as tolerant as possible accepting any user's suggestions.
   * Here we have to check if any attribute defined in the theme really exists.
   * Since some WFS servers are despite to this, we accept the attribute
   * name in a case insensitive way.
   */
  private void adjustAttributeNames()
  {
    String realName = null;
    // 1. Check the values of many attributes
    // spatial attribute
    realName = getRealAttributeName(spatialColumn);
    if (realName != null)
    {
      spatialColumn = realName;
    }
    // label attribute
    realName = getRealAttributeName(labelColumn);
    if (realName != null)
    {
      labelColumn = realName;
    }
    // others
    if (attributeList != null)
    {
      for (int i = 0; i < attributeList.length; i++)
      {
        realName = getRealAttributeName(attributeList[i]);
        if (realName != null)
        {
          attributeList[i] = realName;
        }
      }
    }
    // 2. The same for the key column.
    if (!keyColumn.equalsIgnoreCase("fid"))
    {
      realName = getRealAttributeName(keyColumn);
      if (realName != null)
      {
        keyColumn = realName;
      }
      else
      {
        log.warning("Specified key column " + keyColumn +
                       " is not a feature attribute. Using default \"fid\".");
        // A key column that is not an attribute is replaced rather than kept, so later requests
        // use a column the server has.
        keyColumn = "fid";
      }
    }
  }

  /**
   * Returns the feature name defined within the capabilities, according to
   * an intensive case insensitive search.
   * Returns null if not found.
   * @param checkedName The name to verify.
   * @return The capabilities attribute name.
   */
  public String getRealAttributeName(String checkedName)
  {
    String result = null;
    if (checkedName == null)
    {
      return result;
    }
    if (featureType == null)
    {
      return result;
    }
    Hashtable attrs = featureType.getAttributeTypes();
    // With no attribute types known, every name is reported as not found.
    if (attrs == null || attrs.size() == 0)
    {
      return result;
    }
    // Loop on the set of the names
    Enumeration definedAttrs = attrs.keys();
    String definedName = null;
    while (definedAttrs.hasMoreElements())
    {
      definedName = (String)definedAttrs.nextElement();
      if (definedName.equalsIgnoreCase(checkedName))
      {
        return definedName;
      }
    }
    return result;
  }

  /**
   * Creates the WFS cache subregion and its capabilities group.
   */
  private void createCacheGroup()
  {
    // The capabilities group is created here if it does not already exist; readCapabilities still
    // checks for null when it fetches the group.
    CacheMgr2.createSubRegion("WFS_URL");
    // create the capabilities group if it doesn't already exist
    CacheMgr2.createWFSGroup("WFS_URL", "WFS_CAPABILITIES");
  }

  /**
   * Removes this url's capabilities from the shared cache, so the next readCapabilities call on
   * any theme with this url fetches them again.
   */
  public void clearCapabilitiesFromCache()
  {
    if (url == null)
    {
      return;
    }
    CacheGroup capabilitiesCacheGroup = CacheMgr2.getGroup(
                                              "WFS_URL",
                                              "WFS_CAPABILITIES");
    if (capabilitiesCacheGroup == null)
    {
      return;
    }
    // Remove any previously loaded capabilities document.
    capabilitiesCacheGroup.remove(url);
  }

  public String getCacheSubRegion()
  {
    return "WFS_URL";
  }

  public String getCacheGroup()
  {
    return "WFS_CAPABILITIES";
  }

  @Override
  public BasicThemeInfo getBasicThemeInfo()
  {
    BasicThemeInfo basicThemeInfo = new BasicThemeInfo();
    basicThemeInfo.setName(this.getName());
    basicThemeInfo.setBaseTable(url);
    basicThemeInfo.setType("WFS");
    basicThemeInfo.setKeyColumn(this.getKeyColumn());
    basicThemeInfo.setSrid(getSrid());
    basicThemeInfo.setSpatialColumn(spatialColumn);
    return basicThemeInfo;
  }

  @Override
  public String[] getRenderingStyles()
  {
    if (renderStyle == null)
    {
      return null;
    }
    String[] renderStyles = new String[1];
    // The style name is upper-cased, so lookups by this name do not depend on the case used at
    // definition time.
    renderStyles[0] = renderStyle.toUpperCase(); // getRenderStyle
    return renderStyles;
  }

  @Override
  public String[] getLabelingStyles()
  {
    if (labelStyle == null)
    {
      return null;
    }
    String[] labelingStyles = new String[1];
    labelingStyles[0] = labelStyle.toUpperCase(); // getLabelStyle
    return labelingStyles;
  }

  @Override
  public String[] getLabelColumns()
  {
    String[] themeLabelColumns = null;
    if (labelColumn != null)
    {
      themeLabelColumns = new String[1];
      themeLabelColumns[0] = labelColumn;
    }
    return themeLabelColumns;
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
        // Authentication counts as set only when both user name and password are non-null; empty
        // strings still count.
        if (userName == null || password == null)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Perform authentication for all urls.
     */
    private void doCompleteAuthentication()
    {
        // Every endpoint advertised in the capabilities is registered, because requests after
        // GetCapabilities may go to different URLs.
        if (hasAuthentication() && url != null)
        {
            WSAuthenticator authenticator = WSAuthenticator.getInstance();
            addProtectedURL(authenticator, url);
            if (capabilities != null)
            {
                addProtectedURL(authenticator,
                                capabilities.describeFeatureTypeGetURL());
                addProtectedURL(authenticator,
                                capabilities.describeFeatureTypePostURL());

                addProtectedURL(authenticator,
                                capabilities.getFeatureGetURL());
                addProtectedURL(authenticator,
                                capabilities.getFeaturePostURL());
            }
        }
    }

    /**
     * Adds the url to the authenticator. Replaces the "?" from the end
     * of the string.
     *
     * @param authenticator the WSAuthenticator
     * @param urlStr the url
     */
    private void addProtectedURL(WSAuthenticator authenticator,
                                 String urlStr)
    {
        if (authenticator != null && urlStr != null)
        {
            if (urlStr.endsWith("?"))
            {
                String s = urlStr.substring(0, (urlStr.length() - " ?".length() + 1));
                authenticator.addProtectedURL(s,
                                              userName, password);
            } else authenticator.addProtectedURL(urlStr,
                                                 userName, password);
        }
    }
}
