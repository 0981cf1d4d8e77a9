/*
 * Reads and writes rows of a theme table (name, description, base table, geometry column and a
 * styling-rules XML CLOB) and turns a row into a ThemeDefinition. getThemeDefinition selects the
 * row by case-insensitive name and reads the fields that updateLocalData copies from the current
 * row. Unless the rules text names a wfs, wms, wmts or geom_custom type, it looks up the SRID from
 * geometry metadata. It then parses the XML, fills commonAttrs from the root element and picks a
 * type-specific builder by theme_type; the builders share the instance fields and commonAttrs, so
 * they only work after both are loaded. insert, update and delete write the fields back, putting
 * the styling rules into the row's CLOB after the row exists.
 */
package oracle.sdovis;

import java.io.IOException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Vector3d;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.GeoRasterBitmapMask;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.theme.AnnotationTextThemeDefinition;
import oracle.sdovis.theme.CommonThemeAttrs;
import oracle.sdovis.theme.CustomGeomThemeDefinition;
import oracle.sdovis.theme.DynGeomThemeDefinition;
import oracle.sdovis.theme.GeoRasterThemeDefinition;
import oracle.sdovis.theme.ImageThemeDefinition;
import oracle.sdovis.theme.NetworkThemeDefinition;
import oracle.sdovis.theme.PredGeomThemeDefinition;
import oracle.sdovis.theme.ShadedReliefThemeDefinition;
import oracle.sdovis.theme.ThemeDefinition;
import oracle.sdovis.theme.TopologyThemeDefinition;
import oracle.sdovis.theme.VectorThemeDefinition;
import oracle.sdovis.theme.WFSThemeDefinition;
import oracle.sdovis.theme.WMSMapThemeDefinition;
import oracle.sdovis.theme.WMTSThemeDefinition;
import oracle.sdovis.util.DBTable;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.WSAuthenticator;
import oracle.sdovis.util.XMLDOMParser;
import oracle.spatial.security.ChecksumHelper;
import oracle.sql.CLOB;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *   ThemeTable provides an abstraction over a theme table.
 *   Usage: construct a Theme, set and get its properties
 *   via corresponding set* and get* methods and then
 *   execute different database operations, e.g. insert,update or delete
 */
public class ThemeTable extends DBTable implements ThemeStore {
  /**
   * One static logger serves every instance, including the static builders getWMSThemeDefinition
   * and getCustomGeomTheme.
   */
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS); 
  /**
   * Theme name; insert, update and delete upper-case it before binding, so stored names are
   * matched in upper case.
   */
  private String     mName;
  private String     mDescription;
  /**
   * May hold an "OWNER.TABLE" form; updateLocalData splits the owner into mBaseTableOwner and the
   * SRID lookups strip or keep the prefix accordingly.
   */
  private String     mBaseTable;
  private String     mBaseTableOwner;
  private String     mSpatialColumn;
  /**
   * Styling-rules XML text; updateLocalData replaces it with the CLOB contents and sets it to null
   * if the CLOB cannot be read.
   */
  private StringBuffer mStylingRulesData;
  /**
   * SRID handed to most builders; set to 0 whenever both metadata lookups fail and never touched
   * for service-based types.
   */
  private int        mSRID;
  /**
   * Filled afresh by getAttributes on each getThemeDefinition call and read by every builder;
   * getWFSTheme also overwrites its keyColumn.
   */
  CommonThemeAttrs   commonAttrs = new CommonThemeAttrs();
  /**
   *   Constructor, simply makes a call to super() to initialize
   *   the connection and returns.
   *
   *   @param dataSourceName     The datasource name in DSManager
   *   @param tableName          The name of the theme table
   */
  public ThemeTable(String dataSourceName, String tableName) {
	super(dataSourceName, tableName);
	
	mName           = null;
	mDescription    = null;
	mBaseTable      = null;
	mSpatialColumn  = null;
	mSRID = 0;
	// Starts as an empty buffer with room for 4096 characters, so getStylingRules returns an empty
	// string before any row is loaded.
	mStylingRulesData  = new StringBuffer(4096);
  }

  /**
   *   Get the list of defined themes in the theme table.
   *
   *   @return    A List of Strings, where each string is a theme name.
   */
  public List getThemeNames(String filterString) {
	PreparedStatement   s     = null;
	String              theme = null;
	List                list  = new ArrayList(32);
  
	try {
	  // Each call takes a connection from the data source and stores it in mConnection, because
	  // the inherited query and closeQuery work on that field.
	  mConnection = ((AbstractDBDataSource)DSManager.get(mDataSource)).getConnection();
	  String query;

	  // A null or empty filter lists every row; otherwise the filter is matched against the
	  // description column, not the name.
	  if (filterString == null || filterString.length() == 0) {
		query = "select name from " + mTableName;
		  s = mConnection.prepareStatement(query);
	  } else {
		query = "select name from " + mTableName+" where description like ?";
		  s = mConnection.prepareStatement(query);
		  // The filter is wrapped in % on both sides so it matches anywhere in the text, e.g.
		  // "road" matches a description "Main roads".
		  s.setString(1, "%" + filterString + "%");
	  }

	  query(s);
	  while (mResultSet.next()) {
			theme = mResultSet.getString(1);

			// Rows whose name is null are skipped, so the list can be shorter than the number of
			// rows.
			if (theme != null) {
		  list.add(theme);
			}
	  }
	} catch (SQLException e) {
	  log.log(Level.SEVERE, e.getMessage(), e);
	  e.printStackTrace(System.err);
	  // On a database error the method returns null rather than a partial list, so callers must
	  // tell null apart from an empty list.
	  return null;
	}finally {
	  try {
		// The statement is closed before closeQuery; failures while closing are ignored so they
		// cannot hide the result.
		if (s != null)
		  s.close();
		closeQuery();
	  } catch (SQLException e) {
	  }
	}
	return list;
  }

  /**
   *   Get the list of defined themes in the theme table, including the theme type
   *   where the styling rules define one.
   *
   *   @param typeList    List of theme type strings
   *   @return    A List of Strings, each either a theme name or "name:type".
   */
 	public List getThemeNamesAndTypes(String[] typeList) {
		PreparedStatement   s     = null;
		List                list  = new ArrayList(32);
		List                params = new ArrayList();
	
		String query;
		String type = null;

		// Both columns are read because the type is taken from the parsed XML below; the WHERE
		// clause built next only narrows the rows by plain text matching.
		query = "select name,styling_rules from " + mTableName;
		
		// Conditions for the requested types are joined with OR; a null or empty typeList lists
		// every row.
		if (typeList != null && typeList.length > 0) {
			query = query + " where ";
			for(int i=0; i<typeList.length; i++) {
				if (i > 0)
					query = query + " or ";
				
				// if type is "geometry", return all that has no theme_type attribute or theme_type=geometry
				if (typeList[i].equalsIgnoreCase("geometry")) { 
					// The geometry condition is inlined without a bind variable, so params only
					// holds values for non-geometry types. Example: {"geometry","WMS"} gives the
					// inlined geometry test, then " or styling_rules like ?" bound to
					// %theme_type="wms"%.
					query = query + "styling_rules not like '%theme_type=%' or styling_rules like '%theme_type=\"geometry\"%'";
				} else {
					query = query + "styling_rules like ?";
					// The type is lower-cased and quoted, so the text match only finds rules
					// written exactly as theme_type="wms" with no spaces around the equals sign.
					params.add("%theme_type=\"" + typeList[i].toLowerCase() + "\"%");
				}
			}
		}

		log.finest("Theme type query: " + query);
		
		try {
			mConnection = ((AbstractDBDataSource)DSManager.get(mDataSource)).getConnection(); 
			s = mConnection.prepareStatement(query);
			for (int i = 0; i < params.size(); i++) {
				// JDBC parameter indexes start at 1, hence i + 1.
				s.setString(i + 1, (String) params.get(i));
			}
			// Asks the driver to fetch 50 rows per round trip while the CLOBs are read row by row.
			s.setFetchSize(50);
			query(s);

			log.finest("Parsing themes type in styling rules...");
	
			while (mResultSet.next()) {
				String theme =  mResultSet.getString(1);
				// Reset for each row so a type from the previous row never leaks into this one.
				type = null;

				Clob ruleClob = this.mResultSet.getClob(2); 
				StringBuffer stylingRulesData = null;
				try {
					// The whole CLOB is read as one string, its length cast to int; a read failure
					// leaves stylingRulesData null and the theme is listed by name only.
					stylingRulesData  = new StringBuffer(ruleClob.getSubString(1, (int)ruleClob.length()));
				} catch (SQLException sqle) {
					// dont do anything
					stylingRulesData = null;
				}
		
				if (stylingRulesData != null) {
					XMLDOMParser parser = new XMLDOMParser();

					boolean parsed = false;
					try {
						// Parse exceptions are treated like a false result, so one bad document
						// only produces a warning and the loop continues.
						parsed  = parser.parse(stylingRulesData.toString());
					} catch (Exception e) {
						// parse errors are reported below as unparsable styling rules
						parsed = false;
					}
					if (parsed) {
						// A parsed document defaults to "geometry"; when a styling_rules root
						// exists, whatever getAttribute returns for theme_type replaces that
						// default.
						type = "geometry";
						
						Node root = parser.getElementNode("styling_rules");
						if (root != null) {
							type = parser.getAttribute(root, "theme_type");
						}
					} else {
						log.warning("Unable to parse styling rules for theme: " + theme);
					}
				}
		
				if (theme != null) {
					// With no usable type the bare name is added; otherwise "name:type", e.g.
					// "ROADS:wms".
					if (type == null) {
						list.add(theme);
					} else {
						list.add(theme + ":" + type);
					}
				}
			}
		
			log.finest("Returned " + list.size() + " themes.");
		} catch (SQLException e) {
			log.log(Level.SEVERE, e.getMessage(), e);
			e.printStackTrace(System.err);
			// Any SQL error discards the rows already collected and returns null.
			return null;
		}finally {
			try {
				if (s != null)
					s.close();
				closeQuery();
			} catch (SQLException e) {
			}
		}
		return list;
	}

  /**
   *   Get theme name.
   *
   *   @return    Theme's name property.
   */
  public String getName() {
	return mName;
  }

  /**
   *   Set theme name.
   *
   *   @param name     The theme name
   */
  public void setName(String name) {
	mName = name;
  }

  /**
   *   Get theme description.
   *
   *   @return     The theme description
   */
  public String getDescription() {
	return mDescription;
  }

  /**
   *   Set theme description.
   *
   *   @param desc    The theme description
   */
  public void setDescription(String desc) {
	mDescription = desc;
  }

  /**
   *   Get underlying base table.
   *
   *   @return      The theme base table
   */
  public String getBaseTable() {
	return mBaseTable;
  }

  /**
   *   Set underlying base table.
   *
   *   @param baseTable   The theme base table
   */
  public void setBaseTable(String baseTable) {
	mBaseTable = baseTable;
  }

  /**
   *   Get the spatial column
   *
   *   @return    The spatial column
   */
  public String getSpatialColumn() {
	return mSpatialColumn;
  }

  /**
   *   Set the spatial column
   *
   *   @param spatialColumn     The spatial colmn for this theme.
   */
  public void setSpatialColumn(String spatialColumn) {
	mSpatialColumn = spatialColumn;
  }

  /**
   *   Get the XML styling rules
   *
   *   @return       Styling rules XML, or null if none are loaded.
   */
  public String getStylingRules() {
	// Null only after updateLocalData failed to read the CLOB.
	return (mStylingRulesData == null) ? null : mStylingRulesData.toString();
  }

  /**
   *   Set the XML styling rules.
   *
   *   @param stylingRules   The XML styling rules
   */
  public void setStylingRules(String stylingRules) {
	// Replaces the buffer rather than appending, so earlier rules are dropped.
	mStylingRulesData = new StringBuffer(stylingRules);
  }

  /**
   *  Reads theme definition from the theme table
   *  and fills the corresponding member data -- mName, mDescription,
   *  mBaseTable, mSpatialColumn and mStylingRules.
   *  
   *  @param themeName
   */
  public ThemeDefinition getThemeDefinition(final String themeName) {
	PreparedStatement s = null;
	try {
	    mConnection = ((AbstractDBDataSource)DSManager.get(mDataSource)).getConnection();
		// Both sides are upper-cased, so "roads" finds a row stored as "ROADS"; SELECT * gives
		// updateLocalData all the named columns it reads.
		String query = "SELECT * FROM " + mTableName + " WHERE upper(name)=?";
        s = mConnection.prepareStatement(query);
        s.setString(1, themeName.toUpperCase());
        query(s);
        // When no row matches, the method logs and returns null; the fields then still hold
        // whatever the previous load left in them.
        if(next() == false) {
        	log.severe(RSBundle.getMsg("MAPVIEWER-01015") + " [" + themeName + "]");
        	return null;
        }
	} catch (SQLException e) {
		log.log(Level.SEVERE, e.getMessage(), e);
		return null;
	} finally {
		try {
			if(s!=null) {
				s.close();
			}
			// The query is closed here, so everything below works only from the fields already
			// copied out of the row.
			closeQuery();
		} catch (SQLException e) {
		}
    }
    // A lower-cased copy is used only for the substring checks, so theme_type="WMS" is recognised
    // as well.
    String  stylingRulesStr = mStylingRulesData.toString().toLowerCase();
    // Service-based and custom themes have no table column in geometry metadata, so the SRID
    // lookup is skipped for them and mSRID keeps its current value.
    if( stylingRulesStr.indexOf("theme_type=\"wfs\"") < 0
    		&& stylingRulesStr.indexOf("theme_type=\"wms\"") < 0
    		&& stylingRulesStr.indexOf("theme_type=\"wmts\"") < 0
    		&& stylingRulesStr.indexOf("theme_type=\"geom_custom\"") < 0 ) {

    	// getSrid searches ALL_SDO_GEOM_METADATA with an owner filter; only if that fails is the
    	// per-user view tried, and either failure leaves mSRID at 0.
    	if(getSrid(themeName) == false) {
    		getSridFromUser(themeName);
    	}
    }  	

    /*
	 ** Parse the styling rules XML document.
	 */
	try {
	  XMLDOMParser parser = new XMLDOMParser();

	  // A document that cannot be parsed yields null after a logged message.
	  if (parser.parse(mStylingRulesData.toString()) == false) {
		log.severe(RSBundle.getMsg("MAPVIEWER-01014") + " [" + themeName + "]");
		return null;
	  } else {

		// This is the root element of the document. Get all attributes here.
		Node elmOwner = parser.getElementNode("styling_rules");

		// Without a styling_rules root element there is nothing to read attributes from, so the
		// theme cannot be built.
		if (elmOwner == null) { // The document is not complete.
		  log.severe(RSBundle.getMsg("MAPVIEWER-01016") + " [" + themeName + "]");
		  return null;
		}

		// Must run before any builder below, since they read styleRules, keyColumn,
		// identifiableColumns, cacheMode and other values from commonAttrs.
		commonAttrs.getAttributes(themeName, parser, elmOwner, mBaseTable, mSpatialColumn);

		String attr = parser.getAttribute(elmOwner, "theme_type");

		// An absent or empty theme_type means a geometry theme; upper-casing makes the comparisons
		// below case-insensitive.
		String themeType = "GEOMETRY";

		if (attr != null && attr.length() != 0) {
		  themeType = attr.toUpperCase();
		}

    // Create a theme based on the theme definition
		ThemeDefinition theme = null;
		if (themeType.equals("GEOMETRY")) {
		  theme = getGeometryTheme(themeName, parser, elmOwner);
		  // The cast requires whichever definition getGeometryTheme returns to be a
		  // VectorThemeDefinition; the highlight style is only set when one was configured.
		  if (theme != null && this.commonAttrs.highlightStyleName != null) {
            ((VectorThemeDefinition)theme).setHighlightStyleName(this.commonAttrs.highlightStyleName);
		  }
		} else if (themeType.equals("IMAGE")) {
		  theme = getImageTheme(themeName, parser, elmOwner);
		} else if (themeType.equals("GEORASTER")) {
			theme = getGeoRasterTheme(themeName, parser, elmOwner);
		} else if (themeType.equals("NETWORK")) {
		  theme = getNetworkTheme(themeName, parser, elmOwner);
		} else if (themeType.equals("SHADED_RELIEF")) {
		  theme = getShadedReliefTheme(themeName, parser, elmOwner);
		} else if (themeType.equals("TOPOLOGY")) {
		  theme = getTopologyTheme(themeName, parser, elmOwner);
		} else if (themeType.equals("WFS")) {
		  theme = getWFSTheme(themeName, parser, elmOwner);
		} else if (themeType.equals("GEOM_CUSTOM")) {
		  // The custom builder is static and gets no data source, so it is attached here when a
		  // theme was built.
		  theme = getCustomGeomTheme(themeName, parser, elmOwner, this.commonAttrs);
		  if( theme != null ) {
			  theme.setDataSourceName(mDataSource);
          }
		} else if (themeType.equals("ANNOTATION")) {
		  theme = getAnnotationTheme(themeName, parser, elmOwner);
		} else if (themeType.equals("WMS")) {
			// The WMS and WMTS builders look elements up in the whole parsed document instead of
			// under elmOwner.
			theme = getWMSTheme(themeName, parser);
		} else if (themeType.equals("WMTS")) {
			theme = getWMTSTheme(themeName, parser);
		} else { // Default to geometry theme 
		  // Unknown types are not rejected; they are built as geometry themes after a warning.
		  log.warning("Invalid theme type specified: " + themeType + ". Will treat as geometry theme.");
		  theme = getGeometryTheme(themeName, parser, elmOwner);
		  if (theme != null && this.commonAttrs.highlightStyleName != null) {
            ((VectorThemeDefinition)theme).setHighlightStyleName(this.commonAttrs.highlightStyleName);
		  }
		}

		// Description, fetch size and the scale settings are copied onto every theme that was
		// built, whatever its type.
		if (theme != null) {
		  theme.setDescription                  (mDescription);
		  theme.setFetchSize                    (commonAttrs.fetchSize);
		  theme.setScaleType                    (commonAttrs.scaleType);
		  theme.setMinRenderScale(commonAttrs.minRenderScale);
		  theme.setMaxRenderScale(commonAttrs.maxRenderScale);
		  theme.setMinLabelScale(commonAttrs.minLabelScale);
		  theme.setMaxLabelScale(commonAttrs.maxLabelScale);
		}

		return theme;
	  }
	} catch (Exception e) {
	  // Any exception from parsing or a builder, e.g. a non-numeric camera coordinate, ends here
	  // and the caller receives null.
	  log.log(Level.SEVERE, e.getMessage(), e);
	  return null;
	}
  }

  /**
   *   Create a Geometry theme based on the passed in theme parameter.
   *
   *   @param themeName  The theme name
   *   @param parser     The DOM parser
   *   @param ruleNode   The styling rules node
   *
   *   @return           The Theme object.
   */
  private ThemeDefinition getGeometryTheme(final String themeName, XMLDOMParser parser, Node ruleNode) {
    // If any style rule is a complete sql query, convert the theme
    // to a jdbc theme.
    for (int i = 0; i < commonAttrs.styleRules.length; i++) {
      // The first style rule holding a complete SQL query decides the outcome: the whole theme
      // becomes a query-based definition and the remaining rules are ignored.
      if (commonAttrs.styleRules[i].isCompleteSQLQuery()) {
        return convertToJDBCTheme(themeName, mSpatialColumn, mSRID,
          commonAttrs.styleRules[i], commonAttrs.keyColumn);
      }
    }

    // This is a predefined geometry theme
    PredGeomThemeDefinition theme = 
        new PredGeomThemeDefinition(themeName, this.mDataSource, 
                          mBaseTable, mSpatialColumn, commonAttrs.keyColumn, 
                          commonAttrs.styleRules, mSRID);
    // Caching mode and table alias come from commonAttrs filled for this theme.
    theme.setCachingMode(commonAttrs.cacheMode);
    theme.setTableAlias(commonAttrs.table_Alias);

    // identifiableNames is indexed in step with identifiableColumns, so it must be at least as
    // long; each column becomes a Field whose display name comes from the matching entry.
    if (commonAttrs.identifiableColumns != null) {
      Field[] fields = new Field[commonAttrs.identifiableColumns.length];

      for (int i = 0; i < fields.length; i++) {
        Field f = new Field(commonAttrs.identifiableColumns[i], (String)null);
        f.setDisplayName(commonAttrs.identifiableNames[i]);
        fields[i] = f;
      }

      theme.setIdentifiableColumns(fields);
    }

    // generate subregion name for this theme
    String subregionName = null;
	Connection c = null;
    try {
		// A separate connection is used for index and subregion lookups and is always closed in
		// finally, leaving mConnection untouched.
		c = DSUtil.getDBConnection(mDataSource, null);
		// Failures here are only printed; the theme is still returned, possibly with a null
		// subregion name and no index information.
		subregionName = CacheMgr2.getSubRegionName(c);
		theme.setCacheSubRegionName(subregionName);
		// fill in spatial index information
		theme.populateIndexInfo(c);
		// The index extent is only read when populateIndexInfo found an R-tree index name.
		if(theme.getRtreeIndexName() != null) {
			theme.populateIndexMBR(c, theme.getRtreeIndexName());
		}
    } catch (Exception e) {
		e.printStackTrace();
	} finally {
		if(c != null) {
			try {
				c.close();
			} catch(Exception e) {
			}
		}
	}
	
    // create group partition for holding geometry cache
    boolean createTraverseCache = commonAttrs.cacheMode == 2;
    try {
      // The group is created even when subregionName stayed null above; an error is logged and the
      // theme is still returned.
      CacheMgr2.createGeomGroup(subregionName, theme.getCacheGroupName(), 0, createTraverseCache);
    } catch (Exception e) {
      log.log(Level.SEVERE, e.getMessage(), e);
    }
    
    theme.setResourceClassName(commonAttrs.resourceClass);

    // Custom tags are applied last, after all other settings of the definition.
    commonAttrs.updateThemeDefinitionCustomTags(theme);	
    return theme;
  }

  /**
   *   Convert a geometry theme to a JDBCTheme
   *
   *   @param themeName        The theme name
   *   @param spatialColumn    The spatial column name 
   *   @param srid             The SRID
   *   @param styleRule        The style rule
   *   @param keyColumn        The key column
   *
   *   @return    The JDBCTheme object
   */
  private ThemeDefinition convertToJDBCTheme(final String themeName, String spatialColumn, 
                                     int srid, StylingRule styleRule, String keyColumn) {
    // For a complete-query rule the feature condition holds the whole SQL statement, which becomes
    // the theme's query.
    String query           = styleRule.getFeatureCond(); // The query string
    boolean passThrough = styleRule.isQueryPassThrough();

    // Make a JDBCTheme from a geometry theme.
    DynGeomThemeDefinition theme = new DynGeomThemeDefinition( themeName, this.mDataSource,
      query, spatialColumn, srid);
    // The pass-through flag is copied from the rule so the query is handled the way the rule asks.
    theme.setPassthrough(passThrough);
    theme.setFeatureStyleName(styleRule.getFeatureStyleName());

    theme.setLabelColumn(styleRule.getLabelColumn());
    theme.setLabelStyleName(styleRule.getLabelStyleName());

    // Same column-to-Field mapping as the geometry theme; names must line up index by index with
    // the columns.
    if (commonAttrs.identifiableColumns != null) {
      Field[] fields = new Field[commonAttrs.identifiableColumns.length];

      for (int i = 0; i < fields.length; i++) {
        Field f = new Field(commonAttrs.identifiableColumns[i], (String)null);
        f.setDisplayName(commonAttrs.identifiableNames[i]);
        fields[i] = f;
      }

      theme.setIdentifiableColumns(fields);
    }
    
    // Only a non-null key column is set, leaving the definition's own default otherwise.
    if (keyColumn != null)
      theme.setKeyColumn(keyColumn);

    theme.setRenderingRules(styleRule.getRenderingRules());

    return theme;
  }

  /**
   *   Create an ImageTheme using the theme's parameters.
   *
   *   @param themeName  The theme's name
   *   @param parser     The DOM parser
   *   @param ruleNode   The styling rules node
   *
   *   @return   The ImageTheme object, or null if column or format is missing
   */
  private ThemeDefinition getImageTheme(final String themeName, XMLDOMParser parser, Node ruleNode) {
	String   imageFormat     = null;
	String   imageColumn     = null;
	String   imageResolution = null;
	String   imageUnit       = null;
	
	// All four image attributes come from the styling_rules root element.
	imageColumn     = parser.getAttribute(ruleNode, "image_column");
	imageFormat     = parser.getAttribute(ruleNode, "image_format");
	imageUnit       = parser.getAttribute(ruleNode, "image_unit");
	imageResolution = parser.getAttribute(ruleNode, "image_resolution");
	
	// Missing column and missing format are reported separately so both problems show in the log
	// before the method gives up.
	if ((imageColumn == null) || (imageColumn.length() == 0)) {
	  log.severe(RSBundle.getMsg("MAPVIEWER-01017") + " [" + themeName + "]");
	}
	
	if ((imageFormat == null) || (imageFormat.length() == 0)) {
	  log.severe(RSBundle.getMsg("MAPVIEWER-01018") + " [" + themeName + "]");
	}
	
	// A theme is built only when both image_column and image_format are non-empty.
	if ((imageFormat != null) && (imageFormat.length() > 0)
			&& (imageColumn != null) && (imageColumn.length() > 0)) {
		log.finest("Loading image theme " + themeName + "[image_column is: " + imageColumn +"] " +
	  	  "[image_resolution is: " + imageResolution + "].");

		ImageThemeDefinition image = new ImageThemeDefinition( themeName, mDataSource, 
		  mBaseTable, mSpatialColumn, commonAttrs.keyColumn,
		  imageColumn, imageFormat, commonAttrs.styleRules, mSRID);

		// Resolution is only applied when a unit is given; a missing or non-numeric resolution
		// makes parseDouble throw, which is logged as a warning and the theme is still returned.
		if( imageUnit != null ) {
			try {
				image.setImageResolution(imageUnit, Double.parseDouble(imageResolution));
			} catch(Exception e) {
				log.log(Level.WARNING, e.getMessage(), e);
			}
		}
		
		commonAttrs.updateThemeDefinitionCustomTags(image);	

		return image;
	}
	
	// Reached only when column or format is missing.
	log.severe(RSBundle.getMsg("MAPVIEWER-01019") + " [" + themeName + "]");
    return null;
  }
  
  /**
   *   Create a ShadedReliefTheme using the theme's parameters.
   *  
   *   @param themeName  The theme's name
   *   @param parser     The DOM parser
   *   @param ruleNode   The styling rules node
   *   
   *   @return  The ShadedReliefTheme  
   */  
  private ThemeDefinition getShadedReliefTheme(final String themeName, XMLDOMParser parser, Node ruleNode) {
	  // The raster part is built by the GeoRaster builder from the same node and then wrapped
	  // together with the camera settings.
	  GeoRasterThemeDefinition themeDef = (GeoRasterThemeDefinition)getGeoRasterTheme(themeName, parser, ruleNode);
	  
	  Vector3d      cameraCoordinate = null;
	  
	  // get the camera coordinates and angle
	  String x = parser.getAttribute(ruleNode, "camera_coordinate_x");
	  // Blank attributes are turned into null, the same as missing ones.
	  if(x != null && x.trim().length() < 1) {
		x=null;
	  }
	  String y = parser.getAttribute(ruleNode, "camera_coordinate_y");
	  if(y != null && y.trim().length() < 1) {
		y=null;
	  }
	  String z = parser.getAttribute(ruleNode, "camera_coordinate_z");
	  if(z != null && z.trim().length() < 1) {
		z=null;
	  }
	  String degree = parser.getAttribute(ruleNode, "camera_degrees");
	  if(degree != null && degree.trim().length() < 1) {
		degree=null;
	  }
	  
	  // All three coordinates and camera_degrees must be present and numeric; otherwise an
	  // exception propagates to getThemeDefinition, which returns null.
	  x = x.trim();
	  y = y.trim();
	  z = z.trim();
	  
	  // Each coordinate is parsed separately, e.g. "10", "20", "5000" give the camera vector
	  // (10.0, 20.0, 5000.0).
	  cameraCoordinate = new Vector3d(Double.parseDouble(x), Double.parseDouble(y), Double.parseDouble(z));
		  

	  ShadedReliefThemeDefinition ret =  new ShadedReliefThemeDefinition(themeName, themeDef, cameraCoordinate, Double.parseDouble(degree), 1, 1);

	  System.out.println("ThemeTable.getShadedReliefTheme. here");
	  
	  return ret;
  }
  
  /**
   *   Create a GeoRasterTheme using the theme's parameters.
   *
   *   @param themeName  The theme's name
   *   @param parser     The DOM parser
   *   @param ruleNode   The styling rules node
   *
   *   @return  The GeoRasterTheme  
   */
  private ThemeDefinition getGeoRasterTheme(final String themeName, XMLDOMParser parser, Node ruleNode) {
    String   rasterTableName = null;
    String   rasterId        = null;
    String   rasterPyramid   = null;
    String   rasterBands     = null;
    String   imageUnit, imageResolution = null;
    String alphaBandStr;
    boolean transparentNODATA = false;
    
    // Each raster attribute follows one rule: a value that is blank after trimming counts as
    // absent and becomes null.
    rasterTableName     = parser.getAttribute(ruleNode, "raster_table");
    if(rasterTableName != null && rasterTableName.trim().length() < 1) {
        rasterTableName=null;
    }
    rasterId     = parser.getAttribute(ruleNode, "raster_id");
    if(rasterId != null && rasterId.trim().length() < 1) {
        rasterId=null;
    }
    rasterPyramid     = parser.getAttribute(ruleNode, "raster_pyramid");
    if(rasterPyramid != null && rasterPyramid.trim().length() < 1) {
        rasterPyramid=null;
    }
    rasterBands     = parser.getAttribute(ruleNode, "raster_bands");
    if(rasterBands != null && rasterBands.trim().length() < 1) {
        rasterBands=null;
    }
    
	imageUnit     = parser.getAttribute(ruleNode, "image_unit");
    if(imageUnit != null && imageUnit.trim().length() < 1) {
        imageUnit=null;
    }
	imageResolution     = parser.getAttribute(ruleNode, "image_resolution");
    if(imageResolution != null && imageResolution.trim().length() < 1) {
    	imageResolution=null;
    }
    // Only "true" in any letter case turns NODATA transparency on; any other non-blank value and a
    // missing attribute both give false.
    String transparentNODATAStr =
      	parser.getAttribute(ruleNode, "transparent_nodata");
    if (transparentNODATAStr != null && transparentNODATAStr.trim().length() > 0) {
      transparentNODATA =
      	transparentNODATAStr.trim().equalsIgnoreCase("true") ? true
              : false;
    }  
    
    // alpha_band is not blanked here; the check before parsing skips blank values.
    alphaBandStr     = parser.getAttribute(ruleNode, "alpha_band");
    String tableName = null, id = null, pyramid = null, bands = null;
    
    // Trimmed copies are passed on; absent values stay null in the definition.
    if (rasterTableName != null) {
      tableName = rasterTableName.trim();
    } 
    if (rasterId != null) {
    	id = rasterId.trim();
    } 
    if (rasterPyramid != null) {
     	pyramid = rasterPyramid.trim();
    } 
    if (rasterBands != null) {
     	bands = rasterBands.trim();
    } 

    GeoRasterThemeDefinition themeDef = new GeoRasterThemeDefinition(themeName, mDataSource, mBaseTable, mSpatialColumn, 
    		commonAttrs.keyColumn, tableName, id, pyramid, bands, commonAttrs.styleRules, mSRID );
    if (alphaBandStr != null && alphaBandStr.trim().length() > 0) {
    	try {
    		// Parsed without trimming, so " 3" fails like "x"; a failure is logged and no alpha
    		// band is set.
    		themeDef.setAlphaBand(Integer.parseInt(alphaBandStr));
    	} catch (Exception ex) {
    		log.log(Level.WARNING, ex.getMessage(), ex);
    	}
    } 
    
	// Same rule as image themes: resolution only with a unit, and a bad number only costs a
	// warning.
	if( imageUnit != null ) {
		try {
			themeDef.setImageResolution(imageUnit, Double.parseDouble(imageResolution));
		} catch(Exception e) {
			log.log(Level.WARNING, e.getMessage(), e);
		}
	}    
    
    // The mask SRID defaults to the theme SRID and falls back to it when polygon_mask_srid is not
    // an integer.
    int polygonMaskSrid = this.mSRID;
    String  polygonMaskSridStr      = parser.getAttribute(ruleNode, "polygon_mask_srid");
    
    if( polygonMaskSridStr != null && polygonMaskSridStr.trim().length() > 0 ) {
    	try {
    		polygonMaskSrid = Integer.parseInt(polygonMaskSridStr);
    	} catch(Exception e) {
    		polygonMaskSrid = this.mSRID;
    	}
    }
    
    String polyMaskStr = parser.getAttribute(ruleNode, "polygon_mask");
    
    // The mask needs at least two non-space characters; "1,2,3,4" becomes {1.0, 2.0, 3.0, 4.0}.
    if( polyMaskStr != null && polyMaskStr.trim().length() > 1 ) {
	    ArrayList strs = Util.splitBy(polyMaskStr, ",");

	    boolean parseError = false;

	    double[] polyMask = new double[strs.size()];

        for (int i = 0; i < strs.size(); i++) {
            try {
            	polyMask[i] = Double.parseDouble((String) strs.get(i));
            } catch (Exception e) {
            	// One bad number drops the whole mask rather than a single coordinate.
            	log.warning("Invalid GeoRaster polygon mask coordinates.");
            	parseError = true;
                break;
            }
        }
	    if( !parseError ) {
	    	themeDef.setPolygonMask(polyMask, polygonMaskSrid);
	    }
    }  
    
    Node imgProcNode = parser.getElementNode("operations");
    if (imgProcNode != null) {
    	// getElementNodes collects operation elements from the whole document, not only those
    	// under the operations element found above.
    	NodeList procNodeList = parser.getElementNodes("operation");
     	if(procNodeList.getLength() > 0) {
     		Vector procVect = new Vector();
     		Hashtable procParams = new Hashtable();
     		String procIdStr;
    		for(int i = 0; i < procNodeList.getLength(); i++) {
    			Node procNode = procNodeList.item(i);
    			// An operation without a name is skipped with an info message; named ones keep
    			// their document order in procVect, duplicates included.
    			procIdStr = parser.getAttribute(procNode, "name");
    		   	if(procIdStr != null && procIdStr.trim().length() >= 1) {	
    		   		log.finer("Operation name: " + procIdStr);
    				procVect.add(procIdStr);    		    					    		
    		   					    			
    	          	// Child nodes can include text nodes; only children with a non-blank name and
    	          	// value attribute become parameters.
    	          	NodeList paramNodeList = procNode.getChildNodes();
    		    	if((paramNodeList!= null)) {
    		         	if(paramNodeList.getLength() > 0) {
    		         		Hashtable procParamTable = new Hashtable();
    		        		for(int j = 0; j < paramNodeList.getLength(); j++) {
    		        			Node paramNode = paramNodeList.item(j);
    		        			String paramName = parser.getAttribute(paramNode, "name");
    		        		   	if(paramName != null && paramName.trim().length() >= 1) {
    		        		   		paramName = paramName.trim();
    		        		   		String paramValue = parser.getAttribute(paramNode, "value");
    		        		   		if(paramValue != null && paramValue.trim().length() >= 1) {
    		        		   			paramValue = paramValue.trim();
    		        		   			log.finer("Parameter name: "+paramName);
    		        		   			log.finer("Parameter value: "+paramValue);
    		        			   		// Parameter names are lower-cased, so Gamma and gamma
    		        			   		// refer to the same entry and the later one wins.
    		        			   		procParamTable.put(paramName.toLowerCase(), paramValue);
    		        		   		}
    		        		   	}
    		        		}
    		    
    			         	if(procParamTable.size() > 0) {
    			         		// Parameter tables are keyed by operation name, so a repeated
    			         		// operation name replaces the earlier table.
    			         		procParams.put(procIdStr, procParamTable);
    			         	}
    		        	}
    		    	}   	   		
    		   	} else {
    		   		log.info("Theme operation name must be defined.");
    		   	}
    		}
    		// No valid names gives null ids and no parameters gives null params, rather than empty
    		// arrays or tables.
    		String[] procIds = null;
    		if(procVect.size() > 0) {
    			procIds = (String[])procVect.toArray(new String[procVect.size()]) ;
    		}
    		if(procParams.size() == 0) {
    			procParams = null;
    		}
    		themeDef.setImageProcess(procIds, procParams);
    	}
    }
    
    Node maskNode = parser.getElementNode("bitmap_masks");
    if (maskNode != null) {
    	// Mask elements are also collected document-wide, not only under bitmap_masks.
    	NodeList maskNodeList = parser.getElementNodes("mask");
     	if(maskNodeList.getLength() > 0) {
     		Vector imgMaskVect = new Vector();
    		for(int i = 0; i < maskNodeList.getLength(); i++) {
    			Node node = maskNodeList.item(i);
    		   
    		   	String maskIdStr = parser.getAttribute(node, "raster_id");
    		   	// A mask is kept only with a numeric raster_id, a non-blank raster_table and
    		   	// parseable layers; each failure logs the mask index and skips that mask.
    		   	if(maskIdStr != null && maskIdStr.trim().length() >= 1) {
    		   		int maskId;
    		   		try {
    		   			maskId = Integer.parseInt(maskIdStr);
    		   		} catch(Exception e) {
    		   			log.warning("Image mask raster id must be numeric. Mask " + i + " ignored.");
    		   			continue;
    		   		}
    		   		String maskTabNameStr = parser.getAttribute(node, "raster_table");
    		   		if(maskTabNameStr != null && maskTabNameStr.trim().length() >= 1) {
    		   			GeoRasterBitmapMask imgMask = new GeoRasterBitmapMask();
    		   			imgMask.setRasterId(maskId);
    		   			imgMask.setRasterDataTableName(maskTabNameStr.trim());

    		   			String layerStr = null;
    		   			// Defaults for the bit mappings, used when the attributes are missing or
    		   			// invalid.
    		   			int zeroMapping = 0, oneMapping = 255;
    			   	   		
    		   			layerStr = parser.getAttribute(node, "layers");
    		   			if(layerStr != null && layerStr.trim().length() > 0) {
    		   				ArrayList strs = Util.splitBy(layerStr, ",");

    		   				boolean parseError = false;

    		   				int[] layers = new int[strs.size()];

    		   				for (int k = 0; k < strs.size(); k++) {
    		   					try {
    		   						// Layers are parsed as a comma list, e.g. "1,2,3" gives {1, 2,
    		   						// 3}; any non-integer entry drops the whole mask.
    		   						layers[k] = Integer.parseInt((String) strs.get(k));
    		   					} catch (Exception e) {
    		   						log.warning("Invalid GeoRaster image mask layers.");
    		   						parseError = true;
    		   						break;
    		   					}
    		   				}
    		   				if( !parseError ) {
    		   					imgMask.setLayers(layers);
    		   					String oneZeroMapping = parser.getAttribute(node, "zeromapping");

    		   					if(oneZeroMapping != null && oneZeroMapping.trim().length() > 0) {
    		   						try {
    		   							zeroMapping = Integer.parseInt(oneZeroMapping);
    		   							// Values outside 0 to 255 fall back to the default, e.g.
    		   							// zeromapping "300" becomes 0.
    		   							if(zeroMapping < 0 || zeroMapping > 255) {
    		   								log.warning("Invalid zero mapping value. Must be between 0-255. Assuming value equal 0.");
    		   								zeroMapping = 0;
    		   							}
    		   						} catch(Exception e) {
    		   							log.warning("Invalid zero mapping value. Assuming value equal 0.");
    		   							zeroMapping = 0;
    		   						}
    		   					}
    		   					oneZeroMapping = parser.getAttribute(node, "onemapping");
    		   					if(oneZeroMapping != null && oneZeroMapping.trim().length() > 0) {
    		   						try {
    		   							oneMapping = Integer.parseInt(oneZeroMapping);
    		   							// Same range rule for the one mapping; e.g. "-1" becomes
    		   							// 255.
    		   							if(oneMapping < 0 || oneMapping > 255) {
    		   								log.warning("Invalid one mapping value. Must be between 0-255. Assuming value equal 255.");
    		   								oneMapping = 255;
    		   							}
    		   						} catch(Exception e) {
    		   							log.warning("Invalid one mapping value. Assuming value equal 255.");
    		   							oneMapping = 255;
    		   						}
    		   					}
    		   					imgMask.setZeroMapping(zeroMapping);
    		   					imgMask.setOneMapping(oneMapping);
    		   					imgMaskVect.add(imgMask);
    		   				} else {
    		   					log.warning("Mask layers must be defined. Mask ignored.");
    		   				}
    		   			} else {
    		   				log.warning("Mask layers must be defined. Mask ignored.");	    		   				
    		   			}
    		   		} else {
    		   			log.warning("Image mask raster data table name must be defined. Mask " + i + " ignored.");
    		   		}
    		   	} else {
    		   		log.warning("Image mask raster id must be defined. Mask " + i + " ignored.");
    		   	}
    		}
    		// Masks are set only when at least one survived the checks above.
    		if(imgMaskVect.size() > 0) {
    			themeDef.setBitmapMasks((GeoRasterBitmapMask[])imgMaskVect.toArray(new GeoRasterBitmapMask[imgMaskVect.size()])) ;
    		}
    	}
    }
      
    commonAttrs.updateThemeDefinitionCustomTags(themeDef);
    // The NODATA flag is set on every GeoRaster definition, false by default.
    themeDef.setNODATATransparent(transparentNODATA);
    
    // The reprojection mode is passed on trimmed; filter_reproj only switches filtering on with
    // the literal "true".
    String reprojMode = parser.getAttribute(ruleNode, "reproj_mode");
    if( reprojMode != null && reprojMode.trim().length() > 0 ) {
	    themeDef.setReprojectionMode(reprojMode.trim());
    }
	String filterReprojection = parser.getAttribute(ruleNode, "filter_reproj");
	if( filterReprojection != null && filterReprojection.trim().length() > 0 && filterReprojection.trim().equalsIgnoreCase("true")) {
		themeDef.setFilterReprojectionResult(true);
	}
    	
    // The interpolation hint is passed on as trimmed text without further checks.
    String renderInterpolation = parser.getAttribute(ruleNode, "render_interpolation_hint");
    if( renderInterpolation != null && renderInterpolation.trim().length() > 0 ) {
    	themeDef.setRenderInterpolationHint(renderInterpolation.trim());
    }
    	
    return themeDef;
  }

  /**
   *   Create a NetworkTheme using the theme's parameters.
   *
   *   @param themeName     The theme's name
   *   @param parser        The DOM parser
   *   @param elmOwner      The styling rules node
   *
   *   @return   The NetworkTheme object
   */
  private ThemeDefinition getNetworkTheme(final String themeName, XMLDOMParser parser, Node elmOwner) {
    // network_name is required; without it the method returns null after logging.
    String   networkName  = parser.getAttribute(elmOwner, "network_name");

    int  networkLevel = 1;

    String   tmp = parser.getAttribute(elmOwner, "network_level");

    boolean error = false;

    if ((networkName == null) || (networkName.length() < 1)) {
      log.severe(RSBundle.getMsg("MAPVIEWER-01020") + " [" + themeName + "]");
      error = true;
    }

    if (error)
      return null;

    // network_level defaults to 1, and a non-integer value also gives 1.
    if ((tmp != null) && (tmp.length() > 0)) {
      try {
		networkLevel = Integer.parseInt(tmp);
      } catch (Exception e) {
		networkLevel = 1;
      }
    }
    
    // Cache mode and style rules come from commonAttrs as for the other database-backed themes.
    NetworkThemeDefinition themeDef = new NetworkThemeDefinition(themeName, mDataSource, networkName, networkLevel, 
    		commonAttrs.styleRules, mSRID, commonAttrs.cacheMode);

        commonAttrs.updateThemeDefinitionCustomTags(themeDef);        
    return themeDef;
  }

  private ThemeDefinition getTopologyTheme(final String themeName, XMLDOMParser parser, Node elmOwner) {
    // topology_name is required; an empty value returns null after logging.
    String   topologyName = parser.getAttribute(elmOwner, "topology_name");

    boolean error = false;

    if ((topologyName == null) || (topologyName.length() == 0)) {
      log.severe(RSBundle.getMsg("MAPVIEWER-01021") + " [" + themeName + "]");
      error = true;
    }
    if (error)
      return null;
    
    TopologyThemeDefinition theme = new TopologyThemeDefinition(themeName, this.mDataSource, topologyName, 
    		mBaseTable, mSpatialColumn, commonAttrs.keyColumn, commonAttrs.styleRules, mSRID, commonAttrs.cacheMode);
    
    // topology view
    Node topoView = parser.getElementNode("topo_view_info");
    // View settings are read only when a topo_view_info element exists, and they are looked up
    // document-wide by element name.
    if( topoView != null ) {
    	String topoViewName = null, topoViewColumnName = null;
    	Node viewNode = parser.getElementNode("topo_view_name");
    	if( viewNode != null ) {
    		NodeList nl = viewNode.getChildNodes();
    		if (nl != null && nl.getLength() > 0) {
    			// Only the first child node is read. An element with no children leaves the view
    			// name null.
    			topoViewName = nl.item(0).getNodeValue();
    			if( topoViewName != null && topoViewName.trim().length() < 1 ) {
    				topoViewName = null;
    			}
    		}
    	}
    	viewNode = parser.getElementNode("topo_view_column_name");
    	if( viewNode != null ) {
    		NodeList nl = viewNode.getChildNodes();
    		if (nl != null) {
    			// The column name is taken from the element's first child node.
    			topoViewColumnName = nl.item(0).getNodeValue();
    			if( topoViewColumnName != null && topoViewColumnName.trim().length() < 1 ) {
    				topoViewColumnName = null;
    			}
    		}
    	}
    	// View parameters are set only when both the view name and column name are present and
    	// non-blank.
    	if( topoViewName != null && topoViewColumnName != null ) {
    		theme.setTopoViewParameters(topoViewName.trim(), topoViewColumnName.trim());
    	}
    }

    commonAttrs.updateThemeDefinitionCustomTags(theme);    
      
    return theme;
  }
  
  private ThemeDefinition getWFSTheme(final String themeName, XMLDOMParser parser, Node elmOwner) {
	  String svcUrl = parser.getAttribute(elmOwner, "service_url");
	    boolean error = false;

	    // service_url is required and is trimmed before use.
	    if ((svcUrl == null) || (svcUrl.trim().length() == 0)) {
	      log.severe(RSBundle.getMsg("MAPVIEWER-01022") + " [" + themeName + "]");
	      error = true;
	    }

	    if (error)
	      return null;
	    
	    svcUrl = svcUrl.trim();
	    
	    String tmp;
	    
		tmp = parser.getAttribute(elmOwner, "key_column");
		if (tmp != null && tmp.length() > 0) {
			// The key column is written into the shared commonAttrs, so the WFS value replaces
			// what getAttributes read; "fid" is used when none is given.
			commonAttrs.keyColumn = tmp;
		        log.finest("WFS key_column specified by user: " + commonAttrs.keyColumn);
		} else {
			// WFS uses "fid" as default.
			commonAttrs.keyColumn = "fid";
		        log.finest("WFS key_column using default: fid");
		}

		String srs_value = parser.getAttribute(elmOwner, "srs");
		if( srs_value != null ) {
			srs_value = srs_value.trim();
		}
			
		// The trimmed feature_ids text is split on commas into an id array; absent or blank leaves
		// it null.
		String feature_ids_str = parser.getAttribute(elmOwner, "feature_ids");
		String[]    feature_ids = null;
		if( feature_ids_str != null && feature_ids_str.trim().length() > 0 ) {
			ArrayList strs = Util.splitBy(feature_ids_str.trim(), ",");
			feature_ids = (String[]) strs.toArray(new String[strs.size()] );
		}
        String wfs_user = null;
        String wfs_password = null;
        wfs_user = parser.getAttribute(elmOwner, "user");
        wfs_password = parser.getAttribute(elmOwner, "password");
        // Passwords of 32 or more characters are passed through ChecksumHelper.decAsc; shorter
        // ones are used as given.
        if (wfs_password != null && wfs_password.length() >= 32) {
        	wfs_password = ChecksumHelper.decAsc(wfs_password);
        }
		WFSThemeDefinition theme = new WFSThemeDefinition(themeName, this.mDataSource, 
				svcUrl, srs_value, mBaseTable, mSpatialColumn,
				commonAttrs.styleRules, feature_ids, commonAttrs.keyColumn);
        theme.setAuthentication(wfs_user, wfs_password);

		// Same column-to-Field mapping as the geometry theme, names aligned by index.
		if (commonAttrs.identifiableColumns != null) {
			Field[] fields = new Field[commonAttrs.identifiableColumns.length];

			for (int i = 0; i < fields.length; i++) {
				Field f = new Field(commonAttrs.identifiableColumns[i],
						(String) null);
				f.setDisplayName(commonAttrs.identifiableNames[i]);
				fields[i] = f;
			}

			theme.setIdentifiableColumns(fields);
		}
		commonAttrs.updateThemeDefinitionCustomTags(theme);
		return theme;
  }

  private ThemeDefinition getWMSTheme(final String themeName, XMLDOMParser parser)
  {
	  // The static builder has no data source, so it is set here before custom tags are applied.
	  WMSMapThemeDefinition wmsTheme = getWMSThemeDefinition(themeName, parser);
	  if( wmsTheme == null ) {
		  return null;
	  }
	  wmsTheme.setDataSourceName(mDataSource);
  
	  commonAttrs.updateThemeDefinitionCustomTags(wmsTheme);
	  return wmsTheme;
  }

  public static WMSMapThemeDefinition getWMSThemeDefinition(String themeName, XMLDOMParser parser){

		String serviceUrl=null;
		// Defaults apply whenever an element is missing or blank, since getElementNodeValue
		// returns null for both.
		String version="1.1.1";
		String styles[] = null;
		String layers[] = null;
		String srs="EPSG:4326";
		String format = "image/png";
		boolean transparent = true;
		String bgColor = "0xffffff";
		String exceptions = "application/vnd.ogc.se_inimage";
		String vendorParams[][] = null;		
		String userName=null;
		String passwordStr=null;
        String capUrlPrefix;
		
		// mandatory
		String serviceUrlStr = getElementNodeValue(parser, "service_url");
		if( serviceUrlStr != null ) {
			serviceUrl = serviceUrlStr;
		} else {
			log.severe("WMS service URL parameter must be defined");
			return null;
		}
		
		// optional
		serviceUrlStr = getElementNodeValue(parser, "user");
		if( serviceUrlStr != null ) {
			userName = serviceUrlStr;
		}
		serviceUrlStr = getElementNodeValue(parser, "password");
		if( serviceUrlStr != null ) {
			// Same password rule as WFS: 32 or more characters go through ChecksumHelper.decAsc.
			if(serviceUrlStr.length() >= 32) {
				passwordStr = ChecksumHelper.decAsc(serviceUrlStr);
			} else {
				passwordStr = serviceUrlStr;
			}
		}		
		
		// mandatory
		String layersStr = getElementNodeValue(parser, "layers");
		if( layersStr == null ) {
			log.severe("Layers parameter must be defined");
			return null;
		}
		// Layers are mandatory and split on commas with each entry trimmed, e.g. "roads, rivers"
		// gives {"roads", "rivers"}.
		layers = parseCommaSeparatedList(layersStr);
		if( layers == null ) {
			log.severe("Layers parameters must be defined");
			return null;
		}
		
		String strVal = getElementNodeValue(parser, "version");
		if( strVal != null ) {
			version = strVal;
		}
		
		strVal = getElementNodeValue(parser, "format");
		if( strVal != null ) {
			format = strVal;
		}
		
		strVal = getElementNodeValue(parser, "srs");
		if( strVal != null ) {
			srs = strVal;
		}
		
		strVal = getElementNodeValue(parser, "transparent");
		// Transparency is on by default and only the literal "false" turns it off.
		if( strVal != null && strVal.trim().equalsIgnoreCase("false") ) {
			transparent = false;
		}

		strVal = getElementNodeValue(parser, "exceptions");
		if( strVal != null ) {
			exceptions = strVal;
		}
		
		strVal = getElementNodeValue(parser, "bgcolor");
		if( strVal != null ) {
			bgColor  = strVal;
		}
		
		strVal = getElementNodeValue(parser, "styles");
		if( strVal != null ) {
			styles = parseCommaSeparatedList(strVal);
		}

		Node vendorSpecificsNode = parser.getElementNode("vendor_specific_parameters");
		if( vendorSpecificsNode != null ) {
			// Each real child of vendor_specific_parameters is read as a name/value pair whatever
			// its own element name is.
			ArrayList vectNodes = XMLDOMParser.getRealChildNodes(vendorSpecificsNode);
			if( vectNodes != null ) {
				// Row 0 holds names and row 1 values, one column per child; blank entries become
				// "", so a pair with only a value keeps an empty name at the same index.
				String[][] params = new String[2][vectNodes.size()];
				for( int i = 0; i < vectNodes.size(); i++ ) {
					Node node = (Node) vectNodes.get(i);

					Node nameNode = XMLDOMParser.getSubElement(node, "name");
					Node valNode = XMLDOMParser.getSubElement(node, "value");
					String name = XMLDOMParser.getElementValue(nameNode);
					String valStr = XMLDOMParser.getElementValue(valNode);
			
					if( name != null && name.trim().length() > 0 ) {
						params[0][i] = name;
					} else {
						params[0][i] = "";						
					}
					if( valStr != null && valStr.trim().length() > 0 ) {
						params[1][i] = valStr;
					} else {
						params[1][i] = "";						
					}
					
				}
				vendorParams = params;
			}
		}
			
		WMSMapThemeDefinition theme = new WMSMapThemeDefinition(themeName,  
				serviceUrl,  version,  layers,  styles,  srs,  format,  
				transparent,  bgColor,  exceptions,  vendorParams);
		// An optional capabilities URL prefix is stored trimmed.
		capUrlPrefix = getElementNodeValue(parser, "capabilities_url");
		if( capUrlPrefix != null && capUrlPrefix.trim().length() > 0 && theme != null ) {
			theme.setCapabilitiesUrlPrefix(capUrlPrefix.trim());
		}
		
		theme.setAuthentication(userName, passwordStr);
		
	    // With credentials set, the service URL and any capabilities prefix are registered with
	    // the shared WSAuthenticator; a trailing "?" is removed first, so "svc?" is registered as
	    // "svc".
	    if( theme.hasAuthentication() ) {
	        WSAuthenticator authenticator = WSAuthenticator.getInstance();
	        if( serviceUrl.endsWith("?") ) {
	          authenticator.addProtectedURL(serviceUrl.substring(0,serviceUrl.length()-1), theme.getUserName(), theme.getPassword());
	        } else {
	          authenticator.addProtectedURL(serviceUrl, theme.getUserName(), theme.getPassword());
	        }
	        if(theme.getCapabilitiesUrlPrefix()!= null) {
		        if( theme.getCapabilitiesUrlPrefix().endsWith("?") ) {
			          authenticator.addProtectedURL(theme.getCapabilitiesUrlPrefix().substring(0,theme.getCapabilitiesUrlPrefix().length()-1), theme.getUserName(), theme.getPassword());
		        } else {
		          authenticator.addProtectedURL(theme.getCapabilitiesUrlPrefix(), theme.getUserName(), theme.getPassword());
		        }
	        }
	    }
	    
		return theme;
  }
  
  /**
   * Return the trimmed text of the element with the passed in node name,
   * or null if it is missing or blank.
   */
  private static String getElementNodeValue(XMLDOMParser parser, String nodeName) {
	  // Missing parser or name, a missing element and blank text all give null, so callers need
	  // only one null check.
	  if( parser == null || nodeName == null )
		  return null;
	  Node node =parser.getElementNode(nodeName);
	  if( node != null ) {
		  String val = XMLDOMParser.getElementValue(node);
		  if( val != null && val.trim().length() > 0 ) {
			  return val.trim();
		  }
	  }
	  return null;
  }


  private static String[] parseCommaSeparatedList(String str)
  {
	  String[] ret = null;
	  
	  // Null or empty input yields null rather than an empty array.
	  if( str == null || str.length() <= 0 )
		  return ret;
		  
	  // The input is trimmed before splitting and each element afterwards, so " a , b " gives
	  // {"a", "b"}.
	  ArrayList strs = Util.splitBy(str.trim(), ",");
	  
	  if( strs != null && strs.size() > 0 )
		  ret = (String[]) strs.toArray(new String[strs.size()]);
	  
	  // trim each element in the array
	  for( int i = 0; i < ret.length; i++ ) {
		  ret[i] = ret[i].trim();
	  }
	  
	  return ret;
  }

  /*
   * The node is the <styling_rules> node of a custom geometry theme; style
   * rules are taken from the already parsed common attributes. Parameters
   * are read from:
   *   <parameters>
   *     <parameter name="..." value="..." encrypted="..."/>
   *   </parameters>
   */
  public static ThemeDefinition getCustomGeomTheme(String themeName, XMLDOMParser parser, Node ruleNode, CommonThemeAttrs commonAttrs) {
	 String keyColumn = null;
	 String providerId =null;
	 // key_column is optional and trimmed; when absent the key column stays null.
	 String tmp = parser.getAttribute(ruleNode, "key_column");

     if (tmp != null && tmp.trim().length() > 0) {
         keyColumn = tmp.trim();
 	     log.finest("key_column specified by user: " + keyColumn + " for Custom Geom theme.");
     } 
	 tmp = parser.getAttribute(ruleNode, "provider_id");
     if (tmp != null && tmp.trim().length() > 0) {
    	 providerId = tmp.trim();
     }
     // srid defaults to 0; a negative or non-integer value also gives 0.
     int srid = 0;
     String sridStr = parser.getAttribute(ruleNode, "srid");
     if (sridStr != null && sridStr.trim().length() > 0) {
    	 try {
    		 srid = Integer.parseInt(sridStr);
    		 if( srid < 0 )
    			 srid = 0;
    	 } catch (Exception ex) {
    		 srid = 0;
    	 }
     }      
		/* parsing parameters */
     Properties parameters = new Properties();
     // Parameters are read only from a parameters element that is a direct child of the rule node.
     Node paramNode = XMLDOMParser.getSubElement(ruleNode, "parameters");
     Properties runtimeParameters = new Properties();

     if (paramNode != null) {
    	 ArrayList list = XMLDOMParser.getSubElements(paramNode, "parameter"); 
    	 if( list != null ) {
    		 for( int i = 0; i < list.size(); i++ ) {
    			 Node node = (Node)list.get(i);
    			 String pName = parser.getAttribute(node, "name");
    			 String pValue = parser.getAttribute(node, "value");
    			 String isEncyptedValue = parser.getAttribute(node, "encrypted");
    			 
    			 // A parameter is kept only if both name and value are non-blank; both are trimmed
    			 // and a repeated name replaces the earlier value.
    			 if( pName != null && pName.trim().length() > 0 && 
    					pValue != null && pValue.trim().length() > 0 ) {
    					 pName = pName.trim();
    					 pValue = pValue.trim();
    				 String pValueTmp = pValue;
    				 // Only values marked encrypted="true" and at least 32 characters long go
    				 // through ChecksumHelper.decAsc; shorter ones are kept as given.
    				 if( isEncyptedValue != null && isEncyptedValue.equalsIgnoreCase("true")) {
    					 if( pValue.length() >= 32 ) {
    						 pValueTmp = ChecksumHelper.decAsc(pValue);
    					 }
    				 }	
    				 runtimeParameters.put(pName, pValueTmp);
    			 }
    		 }
    	 }
     }

 	CustomGeomThemeDefinition theme = new CustomGeomThemeDefinition(
			themeName, providerId, parameters, srid, commonAttrs.styleRules,
			keyColumn);
 	// The collected name/value pairs reach the definition through setRuntimeProperties.
 	theme.setRuntimeProperties(runtimeParameters);
	if (commonAttrs.identifiableColumns != null) {
		Field[] fields = new Field[commonAttrs.identifiableColumns.length];
		for (int i = 0; i < fields.length; i++) {
			Field f = new Field(commonAttrs.identifiableColumns[i],
					(String) null);
			f.setDisplayName(commonAttrs.identifiableNames[i]);
			fields[i] = f;
		}
		theme.setIdentifiableColumns(fields);
	}

     commonAttrs.updateThemeDefinitionCustomTags(theme);
     return theme;
  }

  private ThemeDefinition getAnnotationTheme(final String themeName, XMLDOMParser parser, Node ruleNode) {
	// Annotation themes use the same table, column, key and style inputs as predefined geometry
	// themes.
	AnnotationTextThemeDefinition theme = new AnnotationTextThemeDefinition(themeName, mDataSource, mBaseTable,
			mSpatialColumn, commonAttrs.keyColumn, commonAttrs.styleRules, mSRID);
	// Identifiable columns map to Fields as in the other builders, names aligned by index.
	if (commonAttrs.identifiableColumns != null) {
		Field[] fields = new Field[commonAttrs.identifiableColumns.length];
		for (int i = 0; i < fields.length; i++) {
			Field f = new Field(commonAttrs.identifiableColumns[i],
					(String) null);
			f.setDisplayName(commonAttrs.identifiableNames[i]);
			fields[i] = f;
		}
		theme.setIdentifiableColumns(fields);
	}
	commonAttrs.updateThemeDefinitionCustomTags(theme);
	return theme;
  }

  /**
   *   Update this theme in mTableName, including its styling rules.
   *
   *   @return    The number of updated records.
   */
  public int update() throws SQLException{
	// The connection comes from DSUtil and replaces mConnection for this call.
	mConnection = DSUtil.getDBConnection(mDataSource, null);

	int i = 0;
	// The update statement is prepared only on first use and then reused for later calls.
	initUpdateStatement();

	// This runs as one transaction: the row update resets STYLING_RULES to an empty CLOB, the row
	// is locked FOR UPDATE, the CLOB is written, and then everything is committed. The caller's
	// auto-commit setting is restored afterwards. On an SQLException the transaction is rolled
	// back, the setting restored and the table closed before the exception propagates.
	boolean savedState = mConnection.getAutoCommit();
	mConnection.setAutoCommit(false);
	try {
	
	// Parameter 4 is the WHERE name; the name is upper-cased to match how insert stores it.
	mUpdateStatement.setString(4, mName.toUpperCase());
	mUpdateStatement.setString(1, mDescription);
	mUpdateStatement.setString(2, mBaseTable);
	mUpdateStatement.setString(3, mSpatialColumn);

	// Number of rows the UPDATE matched; this is also the method's result.
	i = mUpdateStatement.executeUpdate();

	PreparedStatement s = mConnection.prepareStatement("SELECT * FROM " + mTableName 
							    	+ " WHERE name=? FOR UPDATE");
	s.setString(1, mName.toUpperCase());
	mResultSet  = s.executeQuery();
	
	// No matching row means the update changed nothing; the method restores auto-commit, closes
	// and returns the count without committing.
	if(!mResultSet.next()) {
		s.close();
		mConnection.setAutoCommit(savedState);
		close();
		return i;
	}

	// The CLOB reset to empty by the update is written through the locator of the locked row.
	Clob imageClob = this.mResultSet.getClob("STYLING_RULES"); 
	try {
		Util.putClobContents(imageClob, mStylingRulesData.toString());
	} catch (IOException e) {
		e.printStackTrace();
		// Wrapping the IOException as an SQLException sends it to the catch below, so the row
		// update is rolled back too.
		throw new SQLException(e.getMessage(), e);
	}
	
	// Row fields and styling rules are committed together in this single commit.
	mConnection.commit();
	
	mResultSet.close();
	s.close();

	mConnection.setAutoCommit(savedState);

        close();
	return i;
	} catch (SQLException e) {
		rollbackAndClose(savedState);
		throw e;
	}
  }

  /**
   *   Rolls back the open transaction, restores the auto-commit setting and closes the table.
   */
  private void rollbackAndClose(boolean savedState) throws SQLException {
	try {
		// close runs in finally, so the table is closed even when rollback or restoring
		// auto-commit throws.
		mConnection.rollback();
		mConnection.setAutoCommit(savedState);
	} finally {
		close();
	}
  }
  /**
   *   Insert this theme into mTableName
   *
   *   @return    The number of inserted records.
   */
  public int insert() throws SQLException {
	mConnection = DSUtil.getDBConnection(mDataSource, null);

	int i = 0; 
	
	boolean savedState = mConnection.getAutoCommit();
    // The insert statement is prepared only on first use and then reused.
    initInsertStatement();

	mConnection.setAutoCommit(false);
	
	try {
	// Positions follow the VALUES list: name, description, base table, geometry column, then an
	// empty CLOB.
	mInsertStatement.setString(1, mName.toUpperCase());
	mInsertStatement.setString(2, mDescription);
	mInsertStatement.setString(3, mBaseTable);
	mInsertStatement.setString(4, mSpatialColumn);

	i = mInsertStatement.executeUpdate();
	
	// The new row with its empty CLOB is committed before the rules are written; a later failure
	// rolls back only the CLOB write and leaves the row with empty styling rules.
	mConnection.commit();

	PreparedStatement s = mConnection.prepareStatement("SELECT * FROM " + mTableName 
							    	+ " WHERE name=? FOR UPDATE");
	s.setString(1, mName.toUpperCase());
	mResultSet  = s.executeQuery();
	
	if(!mResultSet.next()) {
		s.close();
		mConnection.setAutoCommit(savedState);
		close();
		return i;
	}

	// The value is cast to the driver's CLOB class, so the driver must return that type for
	// STYLING_RULES.
	CLOB theClob = (CLOB)this.mResultSet.getObject("STYLING_RULES"); 
	try {
		Util.putClobContents(theClob, mStylingRulesData.toString());
	} catch (IOException e) {
		e.printStackTrace();
		throw new SQLException(e.getMessage(), e);
	}
	// Second commit, covering the styling-rules content.
	mConnection.commit();
	
	mResultSet.close();
	s.close();

	mConnection.setAutoCommit(savedState);
	
        close();
	
	return i;
	} catch (SQLException e) {
		rollbackAndClose(savedState);
		throw e;
	}
  }

  /**
   *   Delete the record with this theme's name from mTableName.
   *
   *   @return    The number of deleted records.
   */
  public int delete() throws SQLException {
    mConnection = DSUtil.getDBConnection(mDataSource, null);

	initDeleteStatement();

	// The name is upper-cased to match stored names; the WHERE clause compares exactly.
	mDeleteStatement.setString (1, mName.toUpperCase());

	int i = mDeleteStatement.executeUpdate();

	// The delete is committed explicitly before the fields are cleared.
	mConnection.commit();

    // The fields are cleared so the instance no longer describes the deleted theme; the styling
    // buffer is emptied in place.
    mName           = null;
	mDescription    = null;
	mBaseTable      = null;
	mSpatialColumn  = null;
	mSRID           = 0;

    mStylingRulesData.delete(0, mStylingRulesData.length());
    
	close();

	return i;
  }

  /**
   *   Initialize deleteStatement for DBTable
   */
  protected void initDeleteStatement() throws SQLException {
	// Prepared only the first time; later calls reuse the same statement.
	if (mDeleteStatement == null) {	
		String query = "DELETE FROM " + mTableName + " WHERE name = ?" ;
		mDeleteStatement = mConnection.prepareStatement(query);
	}
  }

  /**
   * Initialize insertStatement for DBTable
   */
  protected void initInsertStatement() throws SQLException {
	if (mInsertStatement == null) {
		// No column list is given, so the table must have exactly these five columns in this
		// order, the last being STYLING_RULES.
		String query = "INSERT INTO " + mTableName + 
					" VALUES (?, ?, ?, ?, " +" empty_clob()) ";

		mInsertStatement = mConnection.prepareStatement(query);
	}
  }

  /**
   * Initialize updateStatement for DBTable
   */
  protected void initUpdateStatement() throws SQLException {
	if (mUpdateStatement == null) { 
		// Parameters 1 to 3 set description, base table and geometry column, parameter 4 the name;
		// STYLING_RULES is reset to an empty CLOB for update to fill.
		String query = "UPDATE " + mTableName + 
					" set DESCRIPTION=?, BASE_TABLE =?,  " +
					" GEOMETRY_COLUMN = ?, " + 
					" STYLING_RULES = empty_clob() WHERE name = ?" ;
		
		mUpdateStatement = mConnection.prepareStatement(query);
	}
  }
  
  
  /**
   *   Update local data members with results from mResultSet
   */
  protected void updateLocalData() throws SQLException {
	// Cleared first so an owner from a previously loaded row never sticks to this one.
	mBaseTableOwner    = null;

	mName           = mResultSet.getString("NAME");
	mDescription    = mResultSet.getString("DESCRIPTION");
	mBaseTable      = mResultSet.getString("BASE_TABLE");
	
	// An owner is split off only when the dot is after the first character, e.g. "gis.roads" gives
	// owner "GIS"; ".roads" gives none.
	int i = mBaseTable.indexOf('.');
	if( i > 0 ) {
		mBaseTableOwner = mBaseTable.substring(0, i);
		if ((mBaseTableOwner == null) || (mBaseTableOwner.length() <= 0)) 
		        mBaseTableOwner = null;
		else
			mBaseTableOwner = mBaseTableOwner.toUpperCase();
	} 
	mSpatialColumn  = mResultSet.getString("GEOMETRY_COLUMN");

	Clob stylingRulesClob = mResultSet.getClob("STYLING_RULES");
	try {
		// The whole CLOB becomes the buffer; on a read error the buffer becomes null and
		// getStylingRules returns null.
		mStylingRulesData  = new StringBuffer(stylingRulesClob.getSubString(1, (int)stylingRulesClob.length()));
	} catch (SQLException e) {
		e.printStackTrace();
		mStylingRulesData = null;
	}
  }

  protected void finalize() {
	try {
	  // Closes the inherited resources when the object is collected; errors are ignored.
	  super.close();
	} catch (SQLException e) {
	}
  }

  /**
   * Get the SRID of the base table's spatial column from ALL_SDO_GEOM_METADATA,
   * using the data source's SRID cache when possible.
   */
  private boolean getSrid(String themeName) {

	// tableName first holds the upper-cased spatial column, copied into distinctName, and is then
	// reassigned to the base table name without any owner prefix.
	String tableName = mSpatialColumn.toUpperCase();
	String distinctName = tableName;
	// The owner is the explicit one from BASE_TABLE, otherwise mUser; the latter may be replaced
	// by the session schema below.
	String ownerName = (mBaseTableOwner == null) ? this.mUser : mBaseTableOwner;
	tableName = (mBaseTableOwner == null) ? mBaseTable.toUpperCase() : mBaseTable.substring(mBaseTable.indexOf('.')+1).toUpperCase();
	PreparedStatement s = null;
	// The column may be registered as the plain column or with a .SPATIALEXTENT or
	// .PRIVATEENVELOPE suffix, so all three forms are matched.
	String sqlStr = "select SRID from "+"ALL_SDO_GEOM_METADATA"+" where TABLE_NAME=? and (COLUMN_NAME=? OR COLUMN_NAME=? or COLUMN_NAME=?) and OWNER=?";
	try {
	    AbstractDBDataSource ds = (AbstractDBDataSource) DSManager.get(mDataSource);
		// Cache key is owner_table_column, e.g. "GIS_ROADS_GEOM"; it is built before the owner may
		// change to the current schema.
		String tableKey = ownerName.toUpperCase() + "_" + tableName + "_" + distinctName;
		Hashtable cache = ds.getOwnerTableSridCache();
		Integer sridObject;
		if (cache != null) {
			sridObject = (Integer) cache.get(tableKey);
			if (sridObject != null) {
				// A cache hit returns without touching the database.
				this.mSRID = (int) sridObject;
				log.finer("Got SRID for base table "+tableName+" from data source cache");
				return true;
		   }
		}
		this.mConnection = ds.getConnection();
		if (mBaseTableOwner == null) {
			// Without an explicit owner the query uses the session's current schema when it can be
			// found.
			String currSchema = Util.getCurrentSchema(mConnection, null);
			if (currSchema != null)
				ownerName = currSchema;
		}

		
		s = mConnection.prepareStatement(sqlStr);
		s.setString(1, tableName);
		s.setString(2, distinctName);
		s.setString(3, distinctName+".SPATIALEXTENT");
		s.setString(4, distinctName+".PRIVATEENVELOPE");
		s.setString(5, ownerName);

		query(s);

		// When no metadata row matches, getInt on the unpositioned result set throws and the catch
		// sets mSRID to 0 and returns false, which makes getThemeDefinition try getSridFromUser.
		mResultSet.next();

		this.mSRID = mResultSet.getInt(1);
		// The found SRID is cached under the key built above for later calls.
		cache.put(tableKey, new Integer(this.mSRID));
	} catch (Exception e) {
		log.severe(RSBundle.getMsg("MAPVIEWER-01023")+" ["+themeName + "]\n"+ sqlStr);
		log.log(Level.SEVERE, e.getMessage(), e);

		this.mSRID = 0;
		return false;
    } finally {
    	try {
    		if (s != null) {
      			s.close();
    		}
    		closeQuery();
		} catch (Exception e) {
		}
	}
	return true;
  }

  private void getSridFromUser(String themeName) {
	  log.finer("looking at USER_SDO_GEOM_METADATA for srid of theme: "+themeName);

	  String tableName = mSpatialColumn.toUpperCase();
	  
	  PreparedStatement s = null;
	  String sqlStr;
	  try {
	    // The per-user view has no owner column, so only table and column names are matched.
	    sqlStr = "select SRID from "+"USER_SDO_GEOM_METADATA"+" where TABLE_NAME=? and (COLUMN_NAME=? OR COLUMN_NAME=? or COLUMN_NAME=?)";
	    AbstractDBDataSource ds = (AbstractDBDataSource) DSManager.get(mDataSource);
		// Key built from mUser and the full base table name, including any owner prefix.
		String tableKey = mUser.toUpperCase() + "_" + mBaseTable.toUpperCase() + "_" + tableName;
		Hashtable cache = ds.getOwnerTableSridCache();
		Integer sridObject;
		if (cache != null) {
			sridObject = (Integer) cache.get(tableKey);
			if (sridObject != null) {
				this.mSRID = (int) sridObject;
				log.finer("Got SRID for base table " + mBaseTable.toUpperCase() + " from data source cache");
				return;
		   }
		}
		this.mConnection = ds.getConnection();
		 
		s = mConnection.prepareStatement(sqlStr);
		// mBaseTable is bound as stored, upper-cased, so an owner-qualified name is looked up with
		// its prefix.
		s.setString(1, this.mBaseTable.toUpperCase());
		s.setString(2, tableName);
		s.setString(3, tableName+".SPATIALEXTENT");
		s.setString(4, tableName+".PRIVATEENVELOPE");
 	    
		query(s);
		mResultSet.next();
		// As in getSrid, a missing row makes getInt throw and the catch leaves mSRID at 0.
		this.mSRID = mResultSet.getInt(1);
		cache.put(tableKey, new Integer(this.mSRID));
	} catch (Exception e) {
		log.severe(RSBundle.getMsg("MAPVIEWER-01023")+" ["+themeName + "]");
		log.log(Level.SEVERE, e.getMessage(), e);

		this.mSRID = 0;
		return;
    } finally {
    	try {
    		if (s != null) {
      			s.close();
    		}
    		closeQuery();
		} catch (Exception e) {
		}
	}
  }
  
  private ThemeDefinition getWMTSTheme(final String themeName, XMLDOMParser parser) {
		// Custom tags are applied only when the definition could be built.
		WMTSThemeDefinition wmtsTheme = getWMTSThemeDefinition(themeName, parser);
		if (wmtsTheme == null) {
			return null;
		}
		commonAttrs.updateThemeDefinitionCustomTags(wmtsTheme);
	    return wmtsTheme;
	  }

  public WMTSThemeDefinition getWMTSThemeDefinition(String themeName, XMLDOMParser parser){

		String serviceUrl=null;
		// Defaults are replaced only by non-blank elements.
		String version="1.0.0";
		String layer = null;
		String matrixSetId = null;
		String style = null;
		String format = "image/png";

		String userName=null;
		String passwordStr=null;
		double topLeftCornerX  = Double.NaN;
		double topLeftCornerY  = Double.NaN;
		String capUrlPrefix;
		
      // mandatory
      String serviceUrlStr = getElementNodeValue(parser, "service_url");
      // service_url is mandatory; without it no theme is built.
      if (serviceUrlStr != null) {
        serviceUrl = serviceUrlStr;
      } else {
        log.severe("WMTS service URL parameter must be defined");
        return null;
      }
      
      serviceUrlStr = getElementNodeValue(parser, "user");
      if( serviceUrlStr != null ) {
      	userName = serviceUrlStr;
      }
      serviceUrlStr = getElementNodeValue(parser, "password");
      if( serviceUrlStr != null ) {
      	// Same password rule as WMS: 32 or more characters go through ChecksumHelper.decAsc.
      	if(serviceUrlStr.length() >= 32) {
      		passwordStr = ChecksumHelper.decAsc(serviceUrlStr);
      	} else {
      		passwordStr = serviceUrlStr;
      	}
      }
      
      // mandatory
      String  layerStr = getElementNodeValue(parser, "layer");
		// layer is the second mandatory element.
		if( layerStr != null ) {
			layer = layerStr;
		} else {
			log.severe("Layer parameter must be defined");
			return null;			
		}
		
		String strVal = getElementNodeValue(parser, "version");
		if( strVal != null ) {
			version = strVal;
		}
		
		strVal = getElementNodeValue(parser, "format");
		if( strVal != null ) {
			format = strVal;
		}
		
		strVal = getElementNodeValue(parser, "matrix_set_id");
		if( strVal != null ) {
			matrixSetId = strVal;
		}
		
		strVal = getElementNodeValue(parser, "style");
		if( strVal != null ) {
			style = strVal;
		}
		
		// Each corner coordinate stays NaN when missing or non-numeric.
		strVal = getElementNodeValue(parser, "top_left_corner_x");
		if( strVal != null && strVal.trim().length() > 0 ) {
	      try {
	          topLeftCornerX = Double.parseDouble(strVal.trim());
	        } catch (Exception e) {
	        	topLeftCornerX = Double.NaN;
	         }

		}
		
		strVal = getElementNodeValue(parser, "top_left_corner_y");
		if( strVal != null && strVal.trim().length() > 0 ) {
	      try {
	          topLeftCornerY = Double.parseDouble(strVal.trim());
	        } catch (Exception e) {
	          topLeftCornerY = Double.NaN;
	        }

		}
	      
		
		// Unlike the WMS builder this is an instance method, because it passes mDataSource to the
		// definition.
		WMTSThemeDefinition theme = new WMTSThemeDefinition(themeName, this.mDataSource,  
				serviceUrl,  version,  style,  layer,  format,  
				matrixSetId);		
		capUrlPrefix = getElementNodeValue(parser, "capabilities_url");
		if( capUrlPrefix != null && capUrlPrefix.trim().length() > 0 && theme != null ) {
			theme.setCapabilitiesUrlPrefix(capUrlPrefix.trim());
		}
		
		theme.setAuthentication(userName, passwordStr);
		
	    // Credentials are registered like WMS: service URL and capabilities prefix, each without a
	    // trailing "?".
	    if( theme.hasAuthentication() ) {
	        WSAuthenticator authenticator = WSAuthenticator.getInstance();
	        if( serviceUrl.endsWith("?") ) {
	          authenticator.addProtectedURL(serviceUrl.substring(0,serviceUrl.length()-1), theme.getUserName(), theme.getPassword());
	        } else {
	          authenticator.addProtectedURL(serviceUrl, theme.getUserName(), theme.getPassword());
	        }
	        if(theme.getCapabilitiesUrlPrefix()!= null) {
		        if( theme.getCapabilitiesUrlPrefix().endsWith("?") ) {
			          authenticator.addProtectedURL(theme.getCapabilitiesUrlPrefix().substring(0,theme.getCapabilitiesUrlPrefix().length()-1), theme.getUserName(), theme.getPassword());
		        } else {
		          authenticator.addProtectedURL(theme.getCapabilitiesUrlPrefix(), theme.getUserName(), theme.getPassword());
		        }
	        }
	    }

	    // set top left corner if valid.
	    if( !Double.isNaN(topLeftCornerX) && !Double.isNaN(topLeftCornerY) ) {
	    	// Both corners must parse; e.g. x "100" with y "abc" leaves neither set.
	    	theme.setTopLeftCornerX(topLeftCornerX);
	    	theme.setTopLeftCornerY(topLeftCornerY);
	    }

	    return theme;
  }
}
