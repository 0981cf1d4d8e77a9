/*
 * Holds one basemap row (name, description and an XML definition) and moves it between those
 * fields and a database table, using the connection, statements and result set it inherits from
 * DBTable. insert writes the name and description with an empty CLOB, selects the row again FOR
 * UPDATE and fills the CLOB, then commits both steps at once. update first deletes the old row
 * without committing and then calls insert. loadBasemapDefinition queries a row by name, which
 * fills the fields, and parses the XML into a BaseMap, or into a BaseMap2 for type "2" through
 * parseType2; both paths read theme attributes with extractThemeModifiers and read custom tags
 * with parseCustomTags. getBasemapNames lists the stored names on a connection of its own.
 */
package oracle.sdovis;

import java.io.IOException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.mapviewer.share.theme.ThemeDecorator;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.DBTable;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;
import oracle.sql.CLOB;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Map table is represented on the database side by a table USER_SDO_MAPS.
 *
 *  Each row of the table corresponds to one MapTable object.

 */
public class MapTable extends DBTable implements BasemapStore {
    
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    /** Default table name for storing basemap definition */
    public static final String DEF_TABLE_NAME = "USER_SDO_MAPS";

    /**
     * Name of the basemap. The database always stores it upper-cased, so a row read back through
     * updateLocalData holds the upper-cased form.
     */
    String mName;
    String mDescription;
    /**
     * XML definition text. It is null until it is set or loaded, after delete(), and after a
     * failed CLOB read in updateLocalData.
     */
    StringBuffer mDefinition;
    
    /**
     * Passes the table name and data source to DBTable. Name, description and definition stay null
     * until they are set or loaded.
     */
    public MapTable(String aTableName, String aDataSource) {
        super(aTableName, aDataSource);
    }
    
    public String getName() {
            return mName;
    }
    
    public void setName(String aName) {
            mName = aName;
    }

    public void setDescription(String aDescription) {
            mDescription = aDescription;
    }

    public String getDescription() {
            return mDescription;
    }
    
    public String getMapDefinition() {
        // Returns null when no definition has been set or loaded.
        return mDefinition == null ? null : mDefinition.toString();
    }
    
    public void setMapDefinition(String aMapDefinition) {
        // A null argument makes the StringBuffer constructor throw NullPointerException, so the
        // definition cannot be cleared through this setter.
        mDefinition = new StringBuffer(aMapDefinition);
    }
    
    /** Overrides method in DBTable: just deletes & reinserts the record. */
    public int update() throws SQLException {
        // The delete is left uncommitted on the connection that insert() goes on with, so it is
        // committed with the new row, or rolled back when the insert fails.
        deleteUncommitted(mName.toUpperCase());
        return insert();
    }
    
    /** Overriding base class method.
     * @return the number of rows inserted.
     * @throws SQLException exception while inserting a row.
     */
    public int insert() throws SQLException {
        int count = 0;
        // An open mConnection is reused, so work already pending on it (the delete of update())
        // joins this transaction; a new connection is only fetched when the field is null or
        // closed.
        if (mConnection == null || mConnection.isClosed())
            mConnection = DSUtil.getDBConnection(mDataSource, null);
        PreparedStatement stmt = null;
        try {
        mConnection.getAutoCommit();
            
        // The insert and the definition write below are committed together. If the CLOB write
        // fails, the row is rolled back.
        mConnection.setAutoCommit(false);
        initInsertStatement();
        // The name is upper-cased before it is stored, so that loadBasemapDefinition and delete,
        // which also upper-case, find the row; for example "world_map" is stored as "WORLD_MAP".
        mInsertStatement.setString(1, mName.toUpperCase());
        mInsertStatement.setString(2, mDescription);
        // The positional insert gives the third column empty_clob(). That column must hold a CLOB
        // locator before its contents can be written below, and the statement relies on the
        // table's column order being name, description, definition.
        count = mInsertStatement.executeUpdate();
            
        // FOR UPDATE locks the new row inside this transaction and returns a DEFINITION locator
        // that can be written to.
        stmt = mConnection.prepareStatement("SELECT * FROM " +
            mTableName + " WHERE name=? FOR UPDATE");
        stmt.setString(1, mName.toUpperCase());
        mResultSet = stmt.executeQuery();
        boolean b = mResultSet.next();
        // If the row is missing, only a warning is logged and the method goes on to read the CLOB.
        if (! b) {
            log.warning("Unable to select " + mName.toUpperCase() + " from table " + mTableName + " for update definition.");
        }
        CLOB clob = (CLOB) mResultSet.getObject("DEFINITION");
            // Writes the whole definition into the locked CLOB. A null mDefinition throws
            // NullPointerException here, and the finally block then rolls the insert back.
            Util.putClobContents(clob, mDefinition.toString());
            mConnection.commit();
        } catch (IOException ie) {
            ie.printStackTrace();
            // The IOException from the CLOB write is rethrown as an SQLException that keeps it as
            // the cause, so callers only handle SQLException.
            throw new SQLException(ie.getMessage(), ie);
        } finally {
            try {
                // Nothing is left to roll back after the commit; after a failure this undoes the
                // row, and the delete of an update.
                mConnection.rollback();
                if (stmt != null) stmt.close();
            } catch (Exception e) {};
            close();
        }
            
        // The count comes from the insert statement; it stays 0 if that statement was never
        // reached.
        return count;
    }

    /**
     * Deletes a row from the table.
     * @return the number of rows deleted.
     * @throws SQLException
     */
    public int delete() throws SQLException {

        // Each call takes a fresh connection from the data source instead of checking mConnection
        // as insert does.
        mConnection = DSUtil.getDBConnection(mDataSource, null);
        int count;
        try {
        initDeleteStatement();
        mDeleteStatement.setString(1, mName.toUpperCase());
        count = mDeleteStatement.executeUpdate();
        // The delete is committed here, unlike deleteUncommitted in update().
        mConnection.commit();
        } finally {
        close();
        }
        // The name and definition are cleared only after a successful delete; the description is
        // kept. A second delete() without setName then fails with NullPointerException at
        // mName.toUpperCase().
        mName = null;
        mDefinition = null;
        return count;
    }

    /** Loads definition from the database.
     *  

     * @param aMapName name of basemap whose definition to be loaded.
     * @return definition.
     */
    public BaseMap loadBasemapDefinition(String aMapName) {
        try {
            // The name is upper-cased to match the stored form, and single quotes are doubled for
            // the SQL literal; for example O'Hare becomes 'O''HARE'.
            query("select * from " + mTableName + " where name='" + aMapName.toUpperCase().replace("'", "''") + "'");
            if (! next()) {
                return null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // closeQuery runs on the success path and on both return paths, and its errors are
                // ignored. The field values taken from the row remain after it.
                closeQuery();
            } catch (SQLException e) {}
        }
        
        Node mapNode = null;
        XMLDOMParser dom = new XMLDOMParser();
        // mDefinition is null when the CLOB read failed in updateLocalData, and no basemap is
        // returned then.
        if (mDefinition == null) {
            return null;
        }
        if (!dom.parse(mDefinition.toString())) {
            // A definition that cannot be parsed is logged under message MAPVIEWER-01013 and gives
            // null.
            log.severe(RSBundle.getMsg("MAPVIEWER-01013"));
            dom.close();
            return null;
        } else {
            if (dom.getDocument() == null) {
                dom.close();
                return null;
            }
            mapNode = dom.getElementNode("map_definition");
        }
        
        BaseMap result = null;
        String bmType = XMLDOMParser.getAttribute(mapNode, "type");
        // Only the exact string "2" selects the multi zoom-level form. A missing attribute, or a
        // value such as "02", takes the old-style path.
        if (bmType != null && "2".equals(bmType)) {
            // reading multi zoom-level map definition
            BaseMap2 bm2 = new BaseMap2();
            parseType2(dom, bm2);
            result = bm2;
        } else {
            // reading old style map definition
            result = new BaseMap();
            NodeList themes = dom.getElementNodes("theme");
            // One descriptor per theme node, in document order, each with its name and its
            // modifiers read from the same node.
            BaseMap.PredefinedThemeDesc[] themeDescs = new BaseMap.PredefinedThemeDesc[themes.getLength()];
            for (int i = 0; i < themes.getLength(); i++) {
                Node themeNode = themes.item(i);
                BaseMap.PredefinedThemeDesc ptd = new BaseMap.PredefinedThemeDesc();
                ptd.name = XMLDOMParser.getAttribute(themeNode, "name");
                ptd.mods = extractThemeModifiers(dom, themeNode);
                themeDescs[i] = ptd;
            }

            result.setThemes(themeDescs);
            
        }
        // Custom tags are read for both definition types.
        result.setCustomTags(parseCustomTags(dom));
        // The name comes from the loaded row, so it is the upper-cased stored form rather than
        // aMapName as passed.
        result.setName(mName);
        result.setDescription(mDescription);
        try {
            // A missing or non-numeric initx falls back to 0, because both the null and the parse
            // failure are caught; "12.5" gives 12.5 and "abc" gives 0. inity below works the same
            // way.
            result.setInitX(Double.parseDouble(XMLDOMParser.getAttribute(mapNode, "initx")));
        } catch (Exception e) {
            result.setInitX(0);
        }
        try {
            result.setInitY(Double.parseDouble(XMLDOMParser.getAttribute(mapNode, "inity")));
        } catch (Exception e) {
            result.setInitY(0);
        }
            
        // The parser is closed once the fields have been copied into result.
        dom.close();
	
        return result;
    }
    
    /**
     * reads a DOMparser and extracts basemap definition of type 2.
     * @param aParser the DOM parser.
     * @param aBasemap the basemap that receives the zoom levels and themes.
     */
    public static void parseType2(XMLDOMParser aParser, BaseMap2 aBasemap) {
        NodeList zlNodes = aParser.getElementNodes("zoom_level");
        if (zlNodes == null || zlNodes.getLength() == 0) {
            // A type 2 definition with no zoom_level element is rejected with an unchecked
            // exception, which loadBasemapDefinition does not catch.
            throw new RuntimeException("invalid type 2 basemap definition.");
        } else {
            Vector _zoomLevels = new Vector();
            Vector _themes = new Vector();
            // Records the upper-cased theme names already added, so that the overall theme list
            // holds each name once.
            Hashtable themeNameUsed = new Hashtable(57);
            for (int i = 0; i < zlNodes.getLength(); i++) {
                Node zlNode = zlNodes.item(i);
                BaseMap2.ZoomLevel zl = new BaseMap2.ZoomLevel();
                try {
                    zl.id = Integer.parseInt(XMLDOMParser.getAttribute(zlNode, "id"));
                } catch (Exception e) {
                    // A missing or invalid id falls back to the level's position; for example, the
                    // third zoom_level without an id gets 2. srid and scale below fall back to 0.
                    zl.id = i;
                }
                try {
                    zl.srid = Integer.parseInt(XMLDOMParser.getAttribute(zlNode, "srid"));
                } catch (Exception e) {
                    zl.srid = 0;
                }

                try {
                    zl.scale = Double.parseDouble(XMLDOMParser.getAttribute(zlNode, "scale"));
                } catch (Exception e) {
                    zl.scale = 0;
                }

                // Each zoom level gets its own descriptors for the theme elements found under it,
                // in the order XMLDOMParser.getSubElements returns them.
                ArrayList themeNodes = XMLDOMParser.getSubElements(zlNode, "theme");
                BaseMap.PredefinedThemeDesc[] ptds = new BaseMap.PredefinedThemeDesc[themeNodes.size()];
                for (int j = 0; j < themeNodes.size(); j++) {
                    Node themeNode = (Node) themeNodes.get(j);
                    BaseMap.PredefinedThemeDesc ptd = new BaseMap.PredefinedThemeDesc();
                    ptd.name = XMLDOMParser.getAttribute(themeNode, "name");
                    ptd.mods = extractThemeModifiers(aParser, themeNode);
                    // make sure we don't keep old min/max scale for the
                    // thememodifiers.
                    ptd.mods.minScale = Double.POSITIVE_INFINITY;
                    ptd.mods.maxScale = Double.NEGATIVE_INFINITY;
                    ptd.mods.minLabelScale = Double.POSITIVE_INFINITY;
                    ptd.mods.maxLabelScale = Double.NEGATIVE_INFINITY;
                    ptds[j] = ptd;
                    // Hashtable.put returns null only for a new key, so only the first descriptor
                    // of a name, compared without case, enters _themes. "Roads" at level 0 and
                    // "ROADS" at level 3 give one overall entry, the level-0 descriptor, while
                    // both levels keep their own.
                    if (themeNameUsed.put(ptd.name.toUpperCase(), "v") == null) {
                        _themes.add(ptd);
                    }
                }
                zl.themes = ptds;
                _zoomLevels.add(zl);
            }
            // Zoom levels keep document order and are not sorted by id or scale.
            aBasemap.setZoomLevels((BaseMap2.ZoomLevel[])_zoomLevels.toArray(new BaseMap2.ZoomLevel[zlNodes.getLength()]));
            aBasemap.setThemes((BaseMap.PredefinedThemeDesc[])_themes.toArray(new BaseMap.PredefinedThemeDesc[_themes.size()]));
        }
    }

    /**
     * Builds a ThemeDecorator from optional attributes of one theme element. Most attributes
     * change the decorator only when present and valid, so otherwise its own defaults stay.
     * Minimum pixels (0), opacity (1.0), fetch size (100), timeout (0), snap to tile scale
     * (false), tile resizing ("unbiased") and current threads (8) are always set, with those
     * values when the attribute is absent or invalid.
     */
    public static ThemeDecorator extractThemeModifiers (XMLDOMParser aParser, Node aThemeNode) {
        // modifiers
        ThemeDecorator modifiers = new ThemeDecorator();
        String minScale = XMLDOMParser.getAttribute(aThemeNode, "min_scale");
        // Empty or unparsable scale values are skipped, and the decorator keeps its default.
        if (minScale != null && minScale.length() > 0) {
            try {
                modifiers.setMinScale(Double.parseDouble(minScale));
            } catch (Exception parseE) {
                // ignore, this is optional anyway
            }
        }
        String maxScale = XMLDOMParser.getAttribute(aThemeNode, "max_scale");
        if (maxScale != null && maxScale.length() > 0) {
            try {
                modifiers.setMaxScale(Double.parseDouble(maxScale));
            } catch (Exception parseE) {
                // ignore - it is optional anyway
            }
        }

        // label min. scale
        String labelMinScale = XMLDOMParser.getAttribute(aThemeNode, "label_min_scale");
        if (labelMinScale != null && labelMinScale.length() > 0) {
            try {
                modifiers.setLabelMinScale(Double.parseDouble(labelMinScale));
            } catch (Exception parseE) {
                // ignore - it is optional anyway
            }
        }

        // label max. scale
        String labelMaxScale = XMLDOMParser.getAttribute(aThemeNode, "label_max_scale");
        if (labelMaxScale != null && labelMaxScale.length() > 0) {
            try {
                modifiers.setLabelMaxScale(Double.parseDouble(labelMaxScale));
            } catch (Exception parseE) {
                // ignore - it is optional anyway
            }
        }

        // scale type
        String scaleMode = XMLDOMParser.getAttribute(aThemeNode, "scale_mode");
        if (scaleMode != null && scaleMode.trim().length() > 0) {
            // Only RATIO, in any case and with surrounding spaces, is recognized; any other value
            // leaves the scale type untouched.
            if (scaleMode.trim().equalsIgnoreCase("RATIO")) {
                modifiers.setScaleType("RATIO");
            }
        }

        // info columns
        String infoColumns = XMLDOMParser.getAttribute(aThemeNode, "info_columns");
        if (infoColumns != null && infoColumns.length() > 0) {
            // Each piece returned by Util.splitBy is trimmed before it becomes an info column;
            // when no pieces come back, the info columns stay unset.
            ArrayList icList = Util.splitBy(infoColumns, ",\n");
            if (icList.size() > 0) {
                String[] columns = new String[icList.size()];
                for (int k=0; k<icList.size(); k++)
                    columns[k] = ((String) icList.get(k)).trim();
                modifiers.setInfoColumns(columns);                
            }
        }

        // label always on
        String labelAlwaysOn = XMLDOMParser.getAttribute(aThemeNode, "label_always_on");
        if (labelAlwaysOn != null && labelAlwaysOn.equalsIgnoreCase("TRUE"))
            modifiers.setLabelAlwaysOn(true);

        // fast unpickle
        String fastUnpickle = XMLDOMParser.getAttribute(aThemeNode, "fast_unpickle");
        // The setting has three states: TRUE and FALSE, in any case, set it; any other value
        // leaves the decorator's default.
        if (fastUnpickle != null && "TRUE".equalsIgnoreCase(fastUnpickle)) {
            modifiers.setFastUnpickle(true);
        } else if (fastUnpickle != null && "FALSE".equalsIgnoreCase(fastUnpickle)) {
            modifiers.setFastUnpickle(false);
        }

        // upside down labels
        String uDownLabels = XMLDOMParser.getAttribute(aThemeNode, "upside_down_labels");
        if (uDownLabels != null && "TRUE".equalsIgnoreCase(uDownLabels)) {
            modifiers.upsideDownLabels = true;
        }           

        // min distance between two successive points in line
        String minDistBetweenPoints = XMLDOMParser.getAttribute(aThemeNode, "min_dist");
        // There is no empty check here, but an empty string fails to parse and is ignored, which
        // has the same effect.
        if (minDistBetweenPoints != null) {
            try {
                modifiers.setMinDistBetweenPoints(Double.parseDouble(minDistBetweenPoints));
            } catch (Exception parseE) {
                // ignore - it is optional anyway
            }
        }

        // Fixed SVG label
        String fixedSVGLabel = XMLDOMParser.getAttribute(aThemeNode, "fixed_svglabel");
        if (fixedSVGLabel != null && fixedSVGLabel.equalsIgnoreCase("TRUE")) {
            modifiers.setFixedSVGLabel(true);
        }

        // Whether the feature can be selected in SVG
        String selectableInSVG = XMLDOMParser.getAttribute(aThemeNode, "selectable_in_svg");
        if (selectableInSVG != null && selectableInSVG.equalsIgnoreCase("TRUE")) {
            modifiers.setSelectableInSVG(true);
        }

        // SVG event scripts
        String onClick = XMLDOMParser.getAttribute(aThemeNode, "onclick");
        if (onClick != null) modifiers.setOnClickInSVG(onClick);
        String onMouseOver = XMLDOMParser.getAttribute(aThemeNode, "onmouseover");
        if (onMouseOver != null) modifiers.setOnMouseOverInSVG(onMouseOver);
        String onMouseMove = XMLDOMParser.getAttribute(aThemeNode, "onmousemove");
        if (onMouseMove != null) modifiers.setOnMouseMoveInSVG(onMouseMove);
        String onMouseOut = XMLDOMParser.getAttribute(aThemeNode, "onmouseout");
        if (onMouseOut != null) modifiers.setOnMouseOutInSVG(onMouseOut);
        
        // Workspace Name
        String workspaceName = XMLDOMParser.getAttribute(aThemeNode, "workspace_name");
        if (workspaceName != null && workspaceName.length() > 0) 
            modifiers.setWorkspaceName(workspaceName);
        
        // Workspace Savepoint
        String workspaceSavepoint = XMLDOMParser.getAttribute(aThemeNode, "workspace_savepoint");
        // The spelling workspace_savedpoint is read when workspace_savepoint is missing or empty.
        if (workspaceSavepoint == null || workspaceSavepoint.length() == 0)
            workspaceSavepoint = XMLDOMParser.getAttribute(aThemeNode, "workspace_savedpoint");
        if (workspaceSavepoint != null && workspaceSavepoint.length() > 0) 
            modifiers.setWorkspaceSavedPoint(workspaceSavepoint);
        
        // Workspace Date
        String workspaceDate = XMLDOMParser.getAttribute(aThemeNode, "workspace_date");
        if (workspaceDate != null && workspaceDate.length() > 0) 
            modifiers.setWorkspaceDate(workspaceDate);
        
        // Workspace Date format (optional)
        String workspaceDateFormat = XMLDOMParser.getAttribute(aThemeNode, "workspace_date_format");
        if (workspaceDateFormat != null && workspaceDateFormat.length() > 0) 
            modifiers.setWorkspaceDateFormat(workspaceDateFormat);
        
        // Workspace NLS parameters for date format (optional)
        String workspaceDateNlsParam = XMLDOMParser.getAttribute(aThemeNode, "workspace_date_nlsparam");
        if (workspaceDateNlsParam != null && workspaceDateNlsParam.length() > 0) 
            modifiers.setWorkspaceDateNlsParam(workspaceDateNlsParam);

        // Workspace date is a timeStamp With Time Zone
        String workspaceDateTswtz = XMLDOMParser.getAttribute(aThemeNode, "workspace_date_tswtz");
        if (workspaceDateTswtz != null && workspaceDateTswtz.length() > 0 && workspaceDateTswtz.equalsIgnoreCase("true")) 
            modifiers.setWorkspaceDateTsWtz(true);
        
        // minimum pixels
        String mPixelsString = XMLDOMParser.getAttribute(aThemeNode, "minimum_pixels");
        int mPixels = 0;
        if (mPixelsString != null && mPixelsString.trim().length() > 0) {
            try {
                // The value is checked with trim but parsed untrimmed, so " 5" fails to parse and
                // gives 0.
                mPixels = Integer.parseInt(mPixelsString);
            } catch (Exception e) {
                mPixels = 0;
            }
        }
        modifiers.setMinimumFeatureSizePx(mPixels);
                
        // transparency
        String transparencyString = XMLDOMParser.getAttribute (aThemeNode, "transparency");
        float opacity = 1.0F;
        if (transparencyString != null && transparencyString.trim().length() > 0) {
            try {
                opacity = Float.parseFloat (transparencyString);
                // Values outside 0 to 1 are reset to 1.0; for example 1.5 and -0.2 both become
                // 1.0, while "0.4" is kept and passed on as the opacity.
                if (0 > opacity || opacity > 1)
                        opacity = 1.0F;
            } catch (Exception ex) {
                opacity = 1.0F;
            }
        }
        modifiers.setOpacity(opacity);
        
        // simplify shapes
        String simplifyShapes = XMLDOMParser.getAttribute (aThemeNode, "simplify_shapes");
        // Only "false" turns simplification off; any other value leaves the decorator's default.
        if (simplifyShapes != null && simplifyShapes.trim().length()>0 && "false".equalsIgnoreCase(simplifyShapes))
            modifiers.setSimplifiedShapes(false);
        
        // fetch size
        String fetchSizeS = XMLDOMParser.getAttribute (aThemeNode, "fetch_size");
        int fetchSize = 100;
        if (fetchSizeS != null && fetchSizeS.trim().length() > 0) {
            // A non-numeric fetch_size falls back to 100, and a non-numeric timeout below falls
            // back to 0.
            try { fetchSize = Integer.parseInt(fetchSizeS);} 
            catch (Exception e) {fetchSize = 100;}
        }
        modifiers.setFetchSize(fetchSize);
        
        // request timeout
        String timeoutS = XMLDOMParser.getAttribute (aThemeNode, "timeout");
        long timeout = 0;
        if (timeoutS != null && timeoutS.trim().length() > 0) {
            try { timeout = Long.parseLong(timeoutS);} 
            catch (Exception e) {timeout = 0;}
        }
        modifiers.setRequestTimeout(timeout);

        // No repetitive labels (theme definition)
        String noRepetitiveLabel = XMLDOMParser.getAttribute (aThemeNode, "no_repetitive_label");
        if (noRepetitiveLabel != null && noRepetitiveLabel.trim().length() > 0 && "true".equalsIgnoreCase(noRepetitiveLabel)) {
            modifiers.noRepetitiveLabel = true;
        }

        // Allow naked points (theme definition)
        String allow_naked_points = XMLDOMParser.getAttribute (aThemeNode, "allow_naked_points");
        // Only "false" changes allowNakedPoints; any other value leaves the field's default.
        if (allow_naked_points != null && allow_naked_points.trim().length() > 0 && "false".equalsIgnoreCase(allow_naked_points)) {
            modifiers.allowNakedPoints = false;
        }

        // "snap to tile scale" property for theme.
        // It is set to false by default.
        String snapToTileScale = XMLDOMParser.getAttribute(aThemeNode, "snap_to_tile_scale");
        boolean isSnap = false;
        if (snapToTileScale != null && snapToTileScale.trim().length() > 0 && "true".equalsIgnoreCase(snapToTileScale)) {
            isSnap = true;
        }
        modifiers.setSnapToTileScale(isSnap);
        
        // "tile resizing option" property for theme.
        // It is "unbiased" by default.
        String tileResizingOption = XMLDOMParser.getAttribute(aThemeNode, "tile_resizing_option");
        String resizeOption = "unbiased";
        if (tileResizingOption != null && tileResizingOption.trim().length() > 0) {
            // Any non-blank value is passed on as it is, untrimmed and unchecked.
            resizeOption = tileResizingOption;
        }
        modifiers.setTileResizingOption(resizeOption);

        // Concurrent request params
        String concurrentThreadsParam = XMLDOMParser.getAttribute(aThemeNode, "current_threads");
        int concurrentThreads = 8;
        if (concurrentThreadsParam != null && concurrentThreadsParam.trim().length() > 0) {
            // Unlike the other numbers, this parse is not caught, so a value such as "abc" throws
            // NumberFormatException out of this method and out of loadBasemapDefinition.
            concurrentThreads = Integer.parseInt(concurrentThreadsParam);
        }
        modifiers.setCurrentThreads(concurrentThreads);
        
        return modifiers;
    }
	
    /**
     * extract and return custom tag definitions. 
     * @param aParser the DOM parser.
     * @return Map to the tag definitions.
     */
    public static Hashtable parseCustomTags(XMLDOMParser aParser) {
	Hashtable result = new Hashtable();
	// Returns an empty table when there is no parser, no custom_tags element or no tag element.
	if (aParser == null) return result;
	
	Node tagsNode = aParser.getElementNode("custom_tags");
	if (tagsNode == null) return result;
	
	NodeList tags = aParser.getElementNodes("tag");
	if (tags == null || tags.getLength() <= 0) return result;
	
	for (int i=0; i < tags.getLength(); i++) {
	    Node tagNode = tags.item(i);
	    NodeList tagPieces = tagNode.getChildNodes();
	    if (tagPieces == null) {
		// definition incomplete
	    } else {
		String name = null;
		String value = null;
		// Children are matched by node name without regard to case; a later name or value child
		// overwrites an earlier one in the same tag.
		for (int j=0; j < tagPieces.getLength(); j++) {
		    Node n = tagPieces.item(j);		    
		    if (n != null && n.getNodeName().equalsIgnoreCase("name")) {
			// Reads the first child's text. An empty name element has no child and leaves the name
			// null.
			name = n.getFirstChild() == null ? null : n.getFirstChild().getNodeValue();
			if (name != null && name.trim().length() < 1) name = null;
		    } else if (n != null && n.getNodeName().equalsIgnoreCase("value")) {
			value = n.getFirstChild() == null ? null : n.getFirstChild().getNodeValue();
			if (value != null && value.trim().length() < 1) value = null;
		    }
		}
		// A tag is kept only when both its name and value are non-blank, and both are trimmed. For
		// a repeated name the later tag wins, so two tags named "owner" with values "a" and "b"
		// give owner=b.
		if (name != null && value != null)
		    result.put(name.trim(), value.trim());
	    }
	}	
	
	return result;	    
    }

   	
    /** Initializes mDeleteStatement. 
     * @throws SQLException
     */
    protected void initDeleteStatement() throws SQLException {
            // Prepared once and then reused while mDeleteStatement stays set.
            if (mDeleteStatement == null)                
                mDeleteStatement = mConnection.prepareStatement(
                       "DELETE FROM " + mTableName + " WHERE name = ?");
    }
    
    protected void initInsertStatement() throws SQLException {
        if (mInsertStatement == null) {
            // Prepared once and cached in mInsertStatement; the CLOB column starts empty and
            // insert fills it afterwards.
            mInsertStatement = mConnection.prepareStatement("INSERT INTO " + mTableName + " VALUES(?,  ?, empty_clob())");
        }
    }
    /**
     * Left empty because update() deletes and reinserts the row instead of updating it in place.
     */
    protected void initUpdateStatement() throws SQLException {}
    /**
     * Copies the current row of mResultSet into the fields; loadBasemapDefinition depends on these
     * values after next().
     */
    protected void updateLocalData() throws SQLException {
        Object o = null;
        
        mName = mResultSet.getString("NAME");
        mDescription = mResultSet.getString("DESCRIPTION");
        Clob clob = mResultSet.getClob("DEFINITION");
        try {
            // Reads the whole CLOB as one string from position 1, since getSubString counts from
            // 1. A NULL column gives a null Clob, and the NullPointerException from length() is
            // not caught here.
            mDefinition = new StringBuffer(clob.getSubString(1, (int)clob.length()));
        }  catch (SQLException e) {
            e.printStackTrace();
            // Only an SQLException during the read leaves the name and description set and the
            // definition null, which loadBasemapDefinition turns into a null basemap.
            mDefinition = null;
        }
    }

    /**
     * Returns null when no connection is available, and an empty or partial list if the query
     * fails. It reads the names from mTableName.
     */
    public List getBasemapNames() {
    	List names = null;
    	Connection conn = null;  
    	PreparedStatement pst= null;
    	ResultSet rs = null;
    	ArrayList l = null;
    	try {    		 
    		// Uses a connection of its own, not mConnection, and closes it before returning.
    		conn = DSUtil.getDBConnection(mDataSource, null);
    		if (conn == null) {
    			return null;
    		}
    		l = new ArrayList();
    		names = l;
    		// The ORDER BY returns the names sorted, in their stored upper-cased form.
    		pst = conn.prepareStatement("SELECT name from " + mTableName + " order by name");
    		rs = pst.executeQuery();
    		while(rs.next()) {
	    	   l.add(rs.getString(1));
	    	}
    	}     	
    	catch (Exception e) {
    		// Errors are only logged, so the caller gets whatever names were read before the
    		// failure.
    		log.severe(e.getMessage());
    	}
    	finally {
    		// The result set, statement and connection are closed in that order, each in its own
    		// try, so one failed close does not skip the ones after it.
    		try {                            
    			if (rs != null)
        			rs.close();
                rs = null;
            } catch (SQLException sqlEx) { 
            	log.severe(sqlEx.getMessage());
            }
            try {                            
            	if (pst != null)
        			pst.close();
        		pst = null;
            } catch (SQLException sqlEx) { 
            	log.severe(sqlEx.getMessage());
            }
	    	try {
	    		if (conn != null)
	    			conn.close();
	            conn = null;
	        } catch (SQLException sqlEx) { /* ignore */ }
        }

    	return names;
    }
 
    
    
}
