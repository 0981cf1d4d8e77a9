/*
 * Builds and renders maps from a data source's themes. Callers add predefined themes, looked up by
 * name in the data source's theme cache, or ad-hoc table, topology and annotation themes.
 * Rendering then starts from a MapBounds: the bounds are reprojected into the map's SRID and the
 * query window is settled from a rectangle, centre, scale or bounding themes. A cached base map or
 * map cache/WMTS scales may replace or snap that window. Theme data is loaded in list order,
 * non-spatial provider data is joined, and the render engine draws an image or writes SVG. The
 * clear and invalidate methods drop cached geometry, definitions and base maps through the cache
 * manager.
 */
package oracle.sdovis;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.lbs.mapcache.cache.MapCache;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.MapBounds;
import oracle.mapviewer.share.theme.ThemeDecorator;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.ds.DataSourceI;
import oracle.sdovis.ds.FileDataSource;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.theme.AnnotationTextThemeDefinition;
import oracle.sdovis.theme.CustomGeomThemeDefinition;
import oracle.sdovis.theme.DynGeomThemeDefinition;
import oracle.sdovis.theme.GeoRasterThemeDefinition;
import oracle.sdovis.theme.ImageThemeDefinition;
import oracle.sdovis.theme.MapCacheThemeProducer;
import oracle.sdovis.theme.NetworkThemeDefinition;
import oracle.sdovis.theme.PredGeomThemeDefinition;
import oracle.sdovis.theme.ShadedReliefThemeDefinition;
import oracle.sdovis.theme.ThemeDefinition;
import oracle.sdovis.theme.TopologyThemeDefinition;
import oracle.sdovis.theme.WFSThemeDefinition;
import oracle.sdovis.theme.WMSMapThemeDefinition;
import oracle.sdovis.theme.WMTSThemeDefinition;
import oracle.sdovis.theme.WMTSThemeProducer;
import oracle.sdovis.util.Util;

public class DBMapMaker extends MapMaker
{
	private static Logger    log        = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    //  mapcache subregion name
    String mCacheSubRegion = null;

    // list of base maps (for UI bookeeping)
    Vector mBaseMaps = new Vector ();
  
    /**
     * @param masterDataSourceName
     * @throws SQLException
     */
    public DBMapMaker (String masterDataSourceName) throws SQLException
    {
        // Delegates with the default metadata view names; the four-argument constructor does all
        // the work.
        this (masterDataSourceName, "USER_SDO_MAPS",
              "USER_SDO_THEMES", "ALL_SDO_STYLES");
    }
    /*  
     * @param dataSourceName
     * @throws SQLException
     */
    public DBMapMaker (String dataSourceName, String mapsTable,
                       String themesTable, String stylesTable) throws SQLException
    {
    	// The master data source name is recorded first, so it is set even when the steps below
    	// fail. Later calls that default to the master source, such as getJDBCConnection and the
    	// short addPredefinedTheme overloads, rely on it.
    	vc.setMasterDataSourceName (dataSourceName);
    	Connection conn = null;
    	try
    	{
	    	// The cache manager is initialised before a subregion is requested from it. Any
	    	// exception from here on is logged and swallowed, so construction still succeeds, with
	    	// mCacheSubRegion left null.
	    	CacheMgr2.init ();
	    	
	    	DataSourceI ds = DSManager.get (dataSourceName);
	    	// Only a DBDataSource gets a cache subregion. For any other source type no connection
	    	// is opened and mCacheSubRegion stays null, and later invalidate calls receive that
	    	// null as is.
	    	if (ds instanceof DBDataSource)
	    	{
	    		// The connection serves only to create the subregion and is closed in the finally
	    		// block right after.
	    		conn = DSUtil.getDBConnection (dataSourceName, vc);
	    		//  create subregion for this basemap
	    		mCacheSubRegion = CacheMgr2.createSubRegion (conn);
	    	}
    	}catch(Exception ex)
    	{
    		log.log(Level.SEVERE, ex.getMessage(), ex);
    	}finally
    	{
    		// A failure while closing is only logged, so it cannot replace the constructor's own
    		// outcome.
    		try{if (conn!=null) conn.close();}catch(Exception ex){log.warning(ex.getMessage());}
    	}
    }
        
    /**
     * Returns null when the master source was not a DBDataSource or subregion creation failed in
     * the constructor.
     */
    public String getCacheSubRegionName ()
    {
        return mCacheSubRegion;
    }
    
    @Override
    public void destroy ()
    {
        // clear already invalidates the subregion, empties the theme list and removes the master
        // source's cached theme definitions and base maps. The subregion is then invalidated once
        // more here, and a failure is only logged.
        clear ();
        //  clear the geometry and metadata objects in the subregion
        //  and then invalidate the subregion itself      
        try {CacheMgr2.invalidate (mCacheSubRegion);}catch(Exception ex){log.warning(ex.getMessage());}
    }

    /**
     * Loads a base map by name from the master data source's base map cache, lets it add its
     * content to this map maker and records it in mBaseMaps. A null from the cache makes the call
     * a no-op. The SQLException comes from the cache lookup.
     */
    public void addPredefinedMap (String name) throws SQLException
    {
        BaseMap bm = null;
        bm = DSManager.get (vc.getMasterDataSourceName ()).getBasemapCache ()
                      .getOrLoadBasemap (name);
        if (bm != null)
        {
            // The map is applied to this map maker on every call, even when a map of that name is
            // already listed. Only the bookkeeping list below is kept free of duplicates.
            bm.addMapToMapMaker (this);
            //  add to list of base maps
            for (int i=0; i<mBaseMaps.size (); i++)
            {
                BaseMap tmp = (BaseMap)mBaseMaps.get (i);
                //  we have a match
                if (tmp.getName ().equalsIgnoreCase (bm.getName ()))
                    return;
            }

            mBaseMaps.add (bm);
        }
    }
    
   /**
     * @param name
     * @param index
     * @param minScale
     * @param maxScale
     * @return
     * @throws SQLException
     */
    public Theme addPredefinedTheme (String name, int index, double minScale,
                                     double maxScale) throws SQLException
    {
        // Defaults: master data source, labels not always on, minPointDist -1, no fixed SVG label,
        // no fast unpickle, and reoriented line labels.
        return addPredefinedTheme (name, vc.getMasterDataSourceName (), index,
                                   minScale, maxScale, false, -1, false, false,
                                   true);
    }
    
    /**
     * @param name
     * @param index
     * @param minScale
     * @param maxScale
     * @param labelAlwaysOn
     * @param minPointDist
     * @param fixedSVGLabel
     * @param fastUnpickle
     * @param reOrientLineLabels
     * @return
     * @throws SQLException
     */
    public Theme addPredefinedTheme (String name, int index, double minScale,
                                     double maxScale, boolean labelAlwaysOn,
                                     double minPointDist,
                                     boolean fixedSVGLabel,
                                     boolean fastUnpickle,
                                     boolean reOrientLineLabels) throws SQLException
    {
        // Same as the master-source overload, with every decorator flag supplied by the caller.
        return addPredefinedTheme (name, vc.getMasterDataSourceName (), index,
                                   minScale, maxScale, labelAlwaysOn,
                                   minPointDist, fixedSVGLabel, fastUnpickle,
                                   reOrientLineLabels);
    }
            
    public Theme addPredefinedTheme (String name, String dataSourceName, int index,
                                     double minScale, double maxScale,
                                     boolean labelAlwaysOn, double minPointDist,
                                     boolean fixedSVGLabel,
                                     boolean fastUnpickle,
                                     boolean reOrientLineLabels) throws SQLException
    {
        // Passes no template parameters and continues down the overload chain.
        return addPredefinedTheme(name, dataSourceName, index, minScale, maxScale,
                                  labelAlwaysOn, minPointDist, fixedSVGLabel,
                                  fastUnpickle, reOrientLineLabels, null);
    }
    
    public Theme addPredefinedTheme (String name, String dataSourceName, int index,
                                     double minScale, double maxScale,
                                     boolean labelAlwaysOn, double minPointDist,
                                     boolean fixedSVGLabel,
                                     boolean fastUnpickle,
                                     boolean reOrientLineLabels,
                                     Object[] templateParams) throws SQLException
    {
    	// No template theme name, so the definition is looked up by the theme's own name.
    	return addPredefinedTheme (name, dataSourceName, index,
                minScale, maxScale,
                labelAlwaysOn, minPointDist,
                fixedSVGLabel,
                fastUnpickle,
                reOrientLineLabels,
                templateParams,null);
    }
	
    
    /**
     * @param name
     * @param index
     * @param minScale
     * @param maxScale
     * @param labelAlwaysOn
     * @param minPointDist
     * @param fixedSVGLabel
     * @param fastUnpickle
     * @param reOrientLineLabels
     * @param templateParams
     * @param templateThemeName optional template theme name
     * @return
     * @throws SQLException
     */
    public Theme addPredefinedTheme (String name, String dataSourceName, int index,
                                     double minScale, double maxScale,
                                     boolean labelAlwaysOn, double minPointDist,
                                     boolean fixedSVGLabel,
                                     boolean fastUnpickle,
                                     boolean reOrientLineLabels,
                                     Object[] templateParams, 
                                     String templateThemeName) throws SQLException
    {
        // Packs the scale range and the label and unpickle options into a fresh ThemeDecorator.
        // The final overload attaches it to the created theme before that theme joins the list.
        ThemeDecorator tDec = new ThemeDecorator ();
        tDec.setLabelAlwaysOn (labelAlwaysOn);
        tDec.setMinScale (minScale);
        tDec.setMaxScale (maxScale);
        tDec.setMinDistBetweenPoints (minPointDist);
        tDec.setFixedSVGLabel (fixedSVGLabel);
        tDec.setFastUnpickle (fastUnpickle);
        tDec.setReorientLines (reOrientLineLabels);
        return addPredefinedTheme(name, dataSourceName, index, tDec,
        						  templateParams, templateThemeName);
    }

    
    /**
     * Creates a theme from a stored definition and inserts it into the theme list at index. The
     * definition is fetched, loading it if absent, from the named data source's theme cache. The
     * key is the upper-cased name, or templateThemeName when one is given. The definition's type
     * string picks the theme class. The method returns null after a severe log entry when no
     * definition is found or the type is not a handled string.
     */
    public Theme addPredefinedTheme (String name, String dataSourceName, int index, 
    								 ThemeDecorator tDec, Object[] templateParams, 
    								 String templateThemeName) 
    	throws SQLException
    {
    	Theme           theme = null;
    	ThemeDefinition td = null;
        ThemeCache cache = null;
        // Upper-casing lets callers pass any case: roads and ROADS resolve to the same stored
        // definition and the same theme name.
        String curName = name.toUpperCase ();
        if (templateThemeName!=null)
        	 log.finest ("using template theme [name="+templateThemeName+"]");

        // The data source must be registered with DSManager; its result is used without a null
        // check.
        cache = DSManager.get (dataSourceName).getThemeCache ();
        
        //  try to retrieve theme properties
        if (templateThemeName == null) td = cache.getOrLoadThemeDefinition (curName);
        else td = cache.getOrLoadThemeDefinition (templateThemeName);
        
        // A template name that is not found fails the same way as a missing theme, but the log
        // entry reports curName, not the template name.
        if (td == null)
        {
            log.severe (RSBundle.getMsg ("MAPVIEWER-01002")+" ["+curName+"]");
            return null;
        }

        //  create theme
        String tdt = td.getThemeType ();
        // Only the predefined-geometry constructor is passed curName explicitly; the other
        // constructors receive the definition alone.
        if ("GEOM_PREDEFINED".equals (tdt))
        {
        	// Template parameters reach only the predefined, dynamic and custom geometry,
        	// GeoRaster and shaded relief themes. Image, network, topology, WFS, annotation, WMS
        	// and WMTS themes are built from the definition only.
        	PredGeomThemeDefinition def = (PredGeomThemeDefinition)td;
            theme = new PredefinedGeometryTheme (curName, def, templateParams);
        }
        else if ("GEOM_DYNAMIC".equals (tdt))
            theme = new DynamicGeometryTheme ((DynGeomThemeDefinition)td, templateParams);
        else if ("GEORASTER".equals (tdt))
            theme = new GeoRasterTheme ((GeoRasterThemeDefinition)td, templateParams);
        else if ("SHADED_RELIEF".equals (tdt))
            theme = new ShadedReliefTheme ((ShadedReliefThemeDefinition)td, templateParams);
        else if ("IMAGE".equals (tdt))
            theme = new ImageTheme ((ImageThemeDefinition)td);
        else if ("NETWORK".equals (tdt))
            theme = new NetworkTheme ((NetworkThemeDefinition)td);
        else if ("SHADED_RELIEF".equals (tdt))
            theme = new ShadedReliefTheme ((ShadedReliefThemeDefinition)td);
        else if ("TOPOLOGY".equals (tdt))
            theme = new TopologyTheme ((TopologyThemeDefinition)td);
        else if ("WFS".equals (tdt))
            theme = new WFSTheme ((WFSThemeDefinition)td);
	    else if ("GEOM_CUSTOM".equals (tdt))
            theme = new CustomGeomTheme ((CustomGeomThemeDefinition)td, templateParams);
	    else if ("ANNOTATION".equals (tdt))
            theme = new AnnotationTextTheme ((AnnotationTextThemeDefinition)td);
        else if ("WMS".equals (tdt))
        	theme = new WMSMapTheme ((WMSMapThemeDefinition)td);
        else if ("WMTS".equals (tdt))
        	theme = new WMTSTheme ((WMTSThemeDefinition)td);
        else
        {
            // Reached for a definition type string outside the handled set; nothing is added to
            // the theme list.
            log.severe ("Invalid theme definition type returned.");
            return null;
        }

        //  add theme properties
        theme.setDecorator (tDec);
        // The decorator is set before insertion, so the theme's scale limits and label settings
        // already hold when it enters the list.
        vc.getThemeList ().addTheme (theme, index);
        return theme;
    }
	    
    /**
     * @param name
     * @param index
     * @return
     * @throws SQLException
     */
    public Theme addPredefinedTheme (String name, int index) throws SQLException
    {
        // minScale POSITIVE_INFINITY and maxScale NEGATIVE_INFINITY are the defaults used by every
        // overload that takes no scale range.
        return addPredefinedTheme (name, vc.getMasterDataSourceName (), index,
                				   Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
                                   false, -1, false, false, true);
    }

    /**
     * @param name
     * @return
     * @throws SQLException
     */
    public Theme addPredefinedTheme (String name) throws SQLException
    {
        // Passes the theme list's current size as the index, together with the default scale range
        // and flags.
        return addPredefinedTheme (name, vc.getMasterDataSourceName (),
        						   vc.getThemeList ().size (),
                                   Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
                                   false, -1, false, false,
                                   true);
    }

    public Theme addPredefinedTheme(String name,String dataSourceName) throws SQLException
    {
        // Like the name-only overload, but looks the definition up in the given data source
        // instead of the master one.
        return addPredefinedTheme (name, dataSourceName,
        						   vc.getThemeList ().size (),
                                   Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
                                   false, -1, false, false,
                                   true);
    }
    
    /**
     * @param name
     * @return
     * @throws SQLException
     */
    public Theme addPredefinedTheme (String name, double minScale,
                                     double maxScale) throws SQLException
    {
        // The caller supplies the scale range; every other flag takes the usual default.
        return addPredefinedTheme (name, vc.getMasterDataSourceName (),
                                   vc.getThemeList ().size (),
                                   minScale, maxScale,
                                   false, -1, false, false,
                                   true);
    }
    /**
     * @param name
     * @param minScale
     * @param maxScale
     * @param fastUnpickle
     * @param reorientLineLabels
     * @return
     * @throws SQLException
     */
    public Theme addPredefinedTheme (String name, double minScale, double maxScale,
                                     boolean fastUnpickle,
                                     boolean reorientLineLabels) throws SQLException
    {
        // The caller picks fastUnpickle and line-label reorientation; labelAlwaysOn stays false
        // and minPointDist is -1.
        return addPredefinedTheme (name, vc.getMasterDataSourceName (),
                                   vc.getThemeList ().size (),
                                   minScale, maxScale,
                                   false, -1, false,
                                   fastUnpickle, reorientLineLabels);
    }
    /**
     * @param name
     * @param minScale
     * @param maxScale
     * @param showAlways
     * @return
     * @throws SQLException
     */
    public Theme addPredefinedTheme (String name, double minScale, double maxScale,
                                     boolean showAlways) throws SQLException
    {
        // showAlways becomes the decorator's labelAlwaysOn flag; the other options keep their
        // defaults.
        return addPredefinedTheme (name, vc.getMasterDataSourceName (),
                vc.getThemeList ().size(),
                minScale, maxScale,
                showAlways, -1, false, false, true);
    }

    /**
     * @param tableOwner
     * @param table
     * @param geomColumn
     * @param srid
     * @param styleName
     * @param labelColumnName
     * @param labelStyleName
     * @param index
     * @param idColumns
     * @param idColumnLabels
     * @param minPointDist
     * @param showAlways
     * @return
     */
    public Theme addJDBCTheme (String name, String tableOwner, String table, String geomColumn,
                               String srid, String styleName, String labelColumnName,
                               String labelStyleName, boolean passthru, int index,
                               String[] idColumns, String[] idColumnLabels,
                               double minPointDist, boolean showAlways,
                               boolean hideFixedSVGLabel)
    {
        // Builds a dynamic geometry theme straight from table and column names, without a stored
        // definition, and adds it at index. The name is upper-cased as for predefined themes.
        String curName = name.toUpperCase ();
        int rSRID = 0;
        // A srid that is null or not an integer leaves rSRID at 0: for example "123" gives 123,
        // while "abc" gives 0.
        try {rSRID = Integer.parseInt (srid);}catch(Exception ex){}
        
        DynGeomThemeDefinition td =
            new DynGeomThemeDefinition (curName, tableOwner, table, geomColumn, rSRID);
        td.setFeatureStyleName (styleName);
        td.setLabelColumn (labelColumnName);
        td.setLabelStyleName (labelStyleName);
        
        // Identity columns become Field objects with no type, each taking the label at the same
        // position as its display name. idColumnLabels must be non-null and at least as long as
        // idColumns, or the loop throws. A null or empty idColumns skips this block.
        if (idColumns!=null && idColumns.length>0)
        {
            Field[] iFields = new Field[idColumns.length];
            for (int i=0; i<iFields.length; i++)
            {
                iFields[i] = new Field (idColumns[i], (String)null);
                iFields[i].setDisplayName (idColumnLabels[i]);
            }
            td.setIdentifiableColumns (iFields);
        }

        //  Passthrough version of DynamicGeometryTheme
        td.setPassthrough (passthru);
        // A null template-parameter array is passed because an ad-hoc theme carries no template.
        DynamicGeometryTheme dt = new DynamicGeometryTheme (td, null);
        // These settings go onto the theme's own decorator instead of a freshly built one. No
        // scale range is set here.
        dt.getDecorator().setLabelAlwaysOn (showAlways);
        dt.getDecorator().setMinDistBetweenPoints (minPointDist);
        // hideFixedSVGLabel feeds the decorator's fixed SVG label flag unchanged.
        dt.getDecorator().setFixedSVGLabel (hideFixedSVGLabel);

        // The same theme object that is inserted is returned, so callers can adjust it further.
        addTheme (dt, index);
        return dt;
    }
        
    /**
     * @param tableOwner
     * @param table
     * @param geomColumn
     * @param srid
     * @param styleName
     * @param labelColumnName
     * @param labelStyleName
     * @param index
     * @param idColumns
     * @param idColumnLabels
     * @param minPointDist
     * @param showAlways
     * @return
     */
    public Theme addJDBCTheme (String name, String tableOwner, String table, String geomColumn,
                               String srid, String styleName, String labelColumnName,
                               String labelStyleName, int index,
                               String[] idColumns, String[] idColumnLabels,
                               double minPointDist, boolean showAlways)
    {
        // Not passthrough, and the fixed SVG label flag stays off.
        return addJDBCTheme (name, tableOwner, table, geomColumn, srid, styleName,
                             labelColumnName, labelStyleName, false, index, idColumns,
                             idColumnLabels, minPointDist, showAlways, false);
    }
                               
    /**
     * @param tableOwner
     * @param table
     * @param geomColumn
     * @param srid
     * @param styleName
     * @param labelColumnName
     * @param labelStyleName
     * @param index
     * @return
     */
    public Theme addJDBCTheme (String name, String tableOwner, String table, String geomColumn,
                               String srid, String styleName, String labelColumnName,
                               String labelStyleName, int index)
    {
        // Defaults: no identity columns, minPointDist 1 and labels not always on. The
        // predefined-theme overloads use -1 for minPointDist instead.
        return addJDBCTheme (name, tableOwner, table, geomColumn, srid, styleName,
                             labelColumnName, labelStyleName, index, null, null, 1, false);
    }


    public Theme addJDBCTheme (String name, String tableOwner, String table, String geomColumn,
                               String srid, String styleName, String labelColumnName,
                               String labelStyleName, boolean passthrough, int index)
    {
        // Passthrough variant with the same defaults as the overload above.
        return addJDBCTheme (name, tableOwner, table, geomColumn, srid, styleName,
                             labelColumnName, labelStyleName, passthrough, index,
                             null, null, 1, false, false);
    }
    
	/**
     * @param tableOwner
     * @param table
     * @param geomColumn
     * @param srid
     * @param styleName
     * @param labelColumnName
     * @param labelStyleName
     * @return
     */
    public Theme addJDBCTheme (String name, String tableOwner, String table, String geomColumn,
                               String srid, String styleName, String labelColumnName,
                               String labelStyleName)
    {
        // Inserts with an index equal to the theme list's current size.
        return addJDBCTheme (name, tableOwner, table, geomColumn, srid, styleName,
                             labelColumnName, labelStyleName, vc.getThemeList ().size ());
    }

    public Theme addJDBCTheme (String name, String tableOwner, String table, String geomColumn,
                               String srid, String styleName, String labelColumnName,
                               String labelStyleName, boolean passthrough)
    {
        // Passthrough variant using the theme list's current size as index.
        return addJDBCTheme (name, tableOwner, table, geomColumn, srid, styleName,
                             labelColumnName, labelStyleName, passthrough,
                             vc.getThemeList().size ());
    }
    
    /**
     * @param tableOwner
     * @param table
     * @param geomColumn
     * @param srid
     * @param styleName
     * @param labelColumnName
     * @param labelStyleName
     * @param idColumns
     * @param idColumnLabels
     * @param minPointDist
     * @param showAlways
     * @return
     */
    public Theme addJDBCTheme (String name, String tableOwner, String table, String geomColumn,
                               String srid, String styleName, String labelColumnName,
                               String labelStyleName,
                               String[] idColumns, String[] idColumnLabels,
                               double minPointDist, boolean showAlways)
    {
        // Identity columns with the theme list's current size as index.
        return addJDBCTheme (name, tableOwner, table, geomColumn, srid, styleName,
                             labelColumnName, labelStyleName, vc.getThemeList ().size (),
                             idColumns, idColumnLabels, minPointDist, showAlways);
    }                               
    
    public Theme addJDBCTheme (String name, String tableOwner, String table, String geomColumn,
                               String srid, String styleName, String labelColumnName,
                               String labelStyleName, boolean passthrough,
                               String[] idColumns, String[] idColumnLabels,
                               double minPointDist)
    {
        // Passthrough with identity columns; labels are not always on and the fixed SVG label flag
        // is off.
        return addJDBCTheme (name, tableOwner, table, geomColumn, srid, styleName,
                             labelColumnName, labelStyleName, passthrough, 
                             vc.getThemeList ().size (),
                             idColumns, idColumnLabels, minPointDist, false, false);
    }                               
    
    /**
     * @param tableOwner
     * @param table
     * @param column
     * @param nodeOwner
     * @param nodeTable
     * @param nodeColumn
     * @param edgeColumn
     * @param nodeIDCol
     * @param edgeIDCol
     * @param asIS
     * @param index
     * @param idColumns
     * @param idColumnLabels
     */
    public void addJDBCTopologyTheme (String name, String tableOwner, String table,
                                      String column, String nodeOwner,
                                      String nodeTable, String nodeColumn,
                                      String edgeColumn, String nodeIDCol,
                                      String edgeIDCol, boolean asIS, int index,
                                      String[] idColumns, String[] idColumnLabels,
                                      double minPointDist, boolean showAlways)
    {
        // Builds a topology theme from feature and node table and column names, with optional
        // identity columns, and adds it at index. Unlike addJDBCTheme, nothing is returned.
        String curName = name.toUpperCase ();
        Theme topoTheme = null;

        TopologyThemeDefinition tpd =
            new TopologyThemeDefinition (curName, tableOwner, table, nodeTable, column,
                nodeOwner, nodeColumn, edgeColumn, nodeIDCol, edgeIDCol, asIS);
        
        // minPointDist is applied twice: to the definition as the minimum node distance and,
        // further down, to the decorator's point distance.
        tpd.setMinDistBetweenNodes (minPointDist);
        
        tpd.setASIS (asIS);
        
        // Same precondition as in addJDBCTheme: the labels array must cover every identity column.
        if (idColumns!=null && idColumns.length>0)
        {
            Field[] iFields = new Field[idColumns.length];
            for (int i=0; i<iFields.length; i++)
            {
                iFields[i] = new Field (idColumns[i], (String)null);
                iFields[i].setDisplayName (idColumnLabels[i]);
            }
            tpd.setIdentifiableColumns (iFields);
        }

        TopologyTheme tr = new TopologyTheme (tpd);
        // showAlways becomes labelAlwaysOn on the theme's own decorator.
        tr.getDecorator().setLabelAlwaysOn (showAlways);
        tr.getDecorator().setMinDistBetweenPoints (minPointDist);
        addTheme (tr, index);
    }

    public void addJDBCTopologyDebugTheme (String name, String dataSource, String topologyName,
                                      String featureTable, String sridText,
                                      String edgeStyle, String edgeMarkerStyle, int edgeMarkerSize,
                                      String edgeLabelStyle, String nodeStyle, 
                                      String nodeLabelStyle, String faceStyle,
                                      String faceLabelStyle, boolean asIS, int index)
    {
        // Builds a topology definition from a topology name, a feature table, an SRID text and
        // per-element style names for edges, edge markers, nodes, faces and their labels. The
        // theme is added at index.
        String curName = name.toUpperCase ();
        Theme topoTheme = null;

        TopologyThemeDefinition tpd =
            new TopologyThemeDefinition (curName, dataSource, sridText, topologyName, featureTable,
                edgeStyle, edgeMarkerStyle, edgeMarkerSize, edgeLabelStyle, nodeStyle, nodeLabelStyle, 
                faceStyle, faceLabelStyle, asIS);

        
        tpd.setASIS (asIS);

        TopologyTheme tr = new TopologyTheme (tpd);
        // Labels are switched on for every theme built here; no scale range is set.
        tr.getDecorator().setLabelAlwaysOn (true);
        addTheme (tr, index);
    }
    
    public void addJDBCAnnotationTheme (String name, String tableOwner,
                                        String table, String geomCol,
                                        String textCol, int srid, boolean project)
    {
        // Appends an annotation text theme at an index equal to the theme list's current size.
        addJDBCAnnotationTheme (name, tableOwner, table, geomCol, textCol, srid,
                                project, vc.getThemeList ().size ());
    }

    public void addJDBCAnnotationTheme (String name, String tableOwner,
                                        String table, String geomCol,
                                        String textCol, int srid, boolean project,
                                        int index)
    {
        // srid and project go unchanged into the definition; the name is upper-cased.
        String curName = name.toUpperCase ();
        Theme aTheme = null;
        
        AnnotationTextThemeDefinition atd =
            new AnnotationTextThemeDefinition (curName, tableOwner, table, geomCol,
                                               textCol, srid, project);

        aTheme = new AnnotationTextTheme (atd);
        addTheme (aTheme, index);
    }
    
    public void addJDBCAnnotationTheme (String name, String tableOwner,
                                      String table, String geomCol,
                                      String textCol, String otherCols, int srid,
                                      boolean project)
    {
        // Variant with an extra otherCols string, passed through unchanged to the definition.
        addJDBCAnnotationTheme (name, tableOwner, table, geomCol, textCol,
                                otherCols, srid, project, vc.getThemeList ().size ());
    }

    public void addJDBCAnnotationTheme (String name, String tableOwner,
                                      String table, String geomCol,
                                      String textCol, String otherCols,
                                      int srid, boolean project, int index)
    {
        // Same construction as the four-column overload, with otherCols added to the definition.
        String curName = name.toUpperCase ();
        Theme aTheme = null;
        
        AnnotationTextThemeDefinition atd =
            new AnnotationTextThemeDefinition (curName, tableOwner, table, geomCol,
                                               textCol, otherCols, srid, project);

        aTheme = new AnnotationTextTheme (atd);
        addTheme (aTheme, index);
    }
    
    public Style loadStyleFromDB (String aStyleName)
    {
        // Looks the style up in the master data source.
        return loadStyleFromDB (aStyleName, vc.getMasterDataSourceName ());
    }
    
    /**
     * @param aStyleName
     * @return
     */
    public Style loadStyleFromDB (String aStyleName, String dataSourceName)
    {
        // Returns the style from the named DBDataSource's style cache, or null.
        Style s = null;
        
        // A null or empty name returns null without touching any data source.
        if (aStyleName == null || aStyleName.length () == 0)
            return null;
            
        try
		{
			// The cast requires a DBDataSource. Another source type, an unknown name or a
			// style-cache error all land in the catch and give null, so callers cannot tell a
			// missing style from a failed lookup.
			s = ((DBDataSource)DSManager.get(dataSourceName)).getStyleCache().get (aStyleName);
		}catch(Exception ex)
		{
			return null;
		}
        return s;
	}
    
    /**
     * @param rules
     */
    public void loadStylesFromDB (StylingRule[] rules)
    {
        // A null rules array is ignored. The styles are requested only for the effect of the cache
        // lookup; the returned objects are dropped.
        if (rules == null)
            return;
        
        for (int i=0; i<rules.length; i++)
        {
            StylingRule sr = rules[i];
            // loadStyleFromDB ignores null or empty names, so a rule without a feature style costs
            // nothing.
            loadStyleFromDB (sr.getFeatureStyleName ());
            
            // Label styles are requested only for rules marked as labeled.
            if (sr.getLabeled ())
                loadStyleFromDB (sr.getLabelStyleName ());
        }
    }
    
    public void loadStylesFromDB (Theme aTheme)
    {
        if (aTheme == null)
            return;
        
        // Both the feature style and the label style of each styled feature are requested, whether
        // or not it is labeled. Empty names are skipped inside loadStyleFromDB.
        for (int i=0; i<aTheme.size (); i++)
        {
            StyledFeature cur = aTheme.getStyledFeature (i);
            String str = cur.getFeatureStyleName ();
            loadStyleFromDB (str);
            str = cur.getLabelStyleName ();
            loadStyleFromDB (str);
        }
    }
    
    /**
     * Reprojects the requested bounds into the map's SRID, records the resulting SRID for the
     * query window, then dispatches on the bounds type to the matching renderMap or
     * renderMapWithScale variant.
     */
    public void renderMap (MapBounds bounds, Graphics2D graphics)
        throws DataException
    {    
        MapBounds tmp = transformBounds (bounds);
        // The SRID is taken from the transformed bounds. When transformation was skipped or
        // failed, those are the original bounds, and their SRID is recorded.
        vc.setQueryWindowSrid (tmp.getSrid ());
		switch (tmp.getType ())
        {
            case 1: //  rectangle
                {
                    double[] rect = tmp.getRect ();
                    // With keep-aspect-ratio set, the box is widened or heightened around its
                    // centre to match the device window's shape before rendering.
                    if (tmp.isKeepBoxAspectRatio ())
                    {
                        // The rect array holds minX, minY, maxX, maxY, so width and height are
                        // differences of opposite corners.
                        Rectangle2D.Double rect2d = new Rectangle2D.Double (rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
                        // The cast holds because getMBRWithAspectRatio builds and returns a
                        // Rectangle2D.Double for any non-null input.
                        rect2d = (Rectangle2D.Double)getMBRWithAspectRatio(vc, rect2d);
                        rect[0] = rect2d.getMinX();
                        rect[1] = rect2d.getMinY();
                        rect[2] = rect2d.getMaxX();
                        rect[3] = rect2d.getMaxY();
                    }
                    renderMap (rect[0], rect[1], rect[2], rect[3], graphics);
                }
                break;
            case 2: //  center and size
                {
                    double[] centerSize = tmp.getCenterSize ();
                    renderMap (centerSize[0], centerSize[1], centerSize[2], graphics);
                }
                break;
            case 3: //  bounding themes
                // For bounding themes only the theme names, border margin, aspect flag and size
                // hint are stored here. renderEm later turns them into a query window through
                // prepareBoundingThemes.
                vc.setBoundingThemes (tmp.getBoundingThemes (), tmp.getBoundingThemeBorderMargin (),
                                      tmp.isBoundingThemeKeepAspectRatio ());
                vc.setBoundingThemesSizeHint (tmp.getBoundingThemeSizeHint ());
                renderMap (graphics);
                break;
            case 4: //  center and scale
                {
                    double[] centerSize = tmp.getCenterSize ();
                    long scale = tmp.getScale ();
                    // Centre and scale: the scale value goes to the scale-based renderer in place
                    // of a size.
                    renderMapWithScale (centerSize[0],centerSize[1], scale, graphics);
                }
                break;
            default:
                // Any other type renders with the query window vc already holds.
                renderMap (graphics);
        }
    }
    
    public Image renderMap (MapBounds bounds) throws DataException
    {
        // Draws into the image from vc.getMapImage(). The Graphics2D is disposed even if rendering
        // throws, and the image is fetched again from vc for the return value.
        Image im = vc.getMapImage ();
        Graphics2D graphics = (Graphics2D)im.getGraphics ();
        try
        {
            renderMap (bounds, graphics);
        }
        finally
        {
            graphics.dispose ();
        }
        return (vc.getMapImage ());
    }
	/**
	 * Get the map bounds of the data using width/height while reserving the aspect ratio
	 * @param rect Initial map bounds
	 * @return map bounds with the same aspect ratio as device while reserving the initial data bounds 
	 */
    private Rectangle2D getMBRWithAspectRatio(VisContext vcontext, Rectangle2D rect)
	{
		if(rect == null)
			return null;
		
		// Works on a copy, so the caller's rectangle is left unchanged.
		Rectangle2D.Double mbr = new Rectangle2D.Double(rect.getMinX(), rect.getMinY(), rect.getWidth(), rect.getHeight());
		
		double minx = mbr.getMinX();
		double miny = mbr.getMinY();
		double maxx = mbr.getMaxX();
		double maxy = mbr.getMaxY();
		
		double height = Math.abs(maxy - miny);
		double width  = Math.abs(maxx - minx);
		// A box with zero width or height is returned unchanged, which also avoids a division by
		// zero below.
		if(height == 0 || width == 0)	return mbr;
		Rectangle2D deviceRect = vcontext.getDeviceWindow();
		// Aspect ratios are width over height, for the device window from vcontext and for the
		// data box.
		double deviceAspectRatio = deviceRect.getWidth()/deviceRect.getHeight();
		double dataAspectRatio = width/height;
		// Only the short side grows. Example: data 0..100 by 0..50 (aspect 2) on an 800x600 device
		// (aspect 1.333) gives height 100/1.333 = 75 while the width stays 100. Equal aspects
		// change nothing.
		if(dataAspectRatio > deviceAspectRatio)
		{
			height = width/deviceAspectRatio;
		}
		else if(dataAspectRatio < deviceAspectRatio)
		{
			width = height*deviceAspectRatio;
		}
		
		// The enlarged box is centred on the original centre. In the example the centre is (50,
		// 25), so the box becomes x 0..100 and y -12.5..62.5.
		double xc = (minx + maxx)/2;
		double yc = (miny + maxy)/2;
		double new_minx = xc - width/2;
		double new_miny = yc - height/2;
		double new_maxx = xc + width/2;
		double new_maxy = yc + height/2;

		// Rectangle2D.add only grows the rectangle to take in each point. Since the new width and
		// height are at least the old ones, the result is exactly the centred box.
		mbr.add(new_minx,new_miny);
		mbr.add(new_maxx,new_maxy);
		
		return mbr;
	}
	
    /**
     * Mirrors renderMap(MapBounds, Graphics2D), but writes SVG to writer; withHeader is handed to
     * each SVG variant.
     */
    public void renderSVGMap (Writer writer, MapBounds bounds, boolean withHeader)
        throws DataException, IOException
    {
        MapBounds tmp = transformBounds (bounds);
        // As for raster output, the SRID of the possibly transformed bounds becomes the query
        // window SRID.
        vc.setQueryWindowSrid (tmp.getSrid ());
        switch (tmp.getType ())
        {
            case 1: //  rectangle
                {
                    double[] rect = tmp.getRect ();
                    // Aspect-ratio correction identical to the raster path, applied before the SVG
                    // rectangle is rendered.
                    if (tmp.isKeepBoxAspectRatio ())
                    {
                        Rectangle2D.Double rect2d = new Rectangle2D.Double (rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
                        rect2d = (Rectangle2D.Double)getMBRWithAspectRatio(vc, rect2d);
                        rect[0] = rect2d.getMinX();
                        rect[1] = rect2d.getMinY();
                        rect[2] = rect2d.getMaxX();
                        rect[3] = rect2d.getMaxY();
                    }
                    renderSVGMap (writer,
                                  rect[0], rect[1], rect[2], rect[3], withHeader);
                }
                break;
            case 2: //  center and size
                {
                    double[] centerSize = tmp.getCenterSize ();
                    renderSVGMap (writer,
                                  centerSize[0], centerSize[1], centerSize[2],
                                  withHeader);
                }
                break;
            case 3: //  bounding themes
                // Bounding themes are stored only here; renderSVGEm later turns them into a
                // window.
                vc.setBoundingThemes (tmp.getBoundingThemes (), tmp.getBoundingThemeBorderMargin (),
                                      tmp.isBoundingThemeKeepAspectRatio ());
                vc.setBoundingThemesSizeHint (tmp.getBoundingThemeSizeHint ());
                renderSVGMap (writer, withHeader);
                break;
            case 4: //  center and scale
                {
                    double[] centerSize = tmp.getCenterSize ();
                    long scale = tmp.getScale ();
                    renderSVGMapWithScale (writer,
                                  centerSize[0], centerSize[1], scale,
                                  withHeader);
                }
                break;
            default:
                renderSVGMap (writer, withHeader);
        }
    }
    
    /**
     * Returns bounds reprojected from their own SRID into the map's SRID, or the input unchanged
     * when no work is needed or anything fails. The map SRID is vc.getMasterSRID(), or, when that
     * is 0, the SRID of the first theme in the list.
     */
    protected MapBounds transformBounds (MapBounds bounds)
    {
        int reqSrid = bounds.getSrid ();
        int dmSrid = vc.getMasterSRID ();
        // A null first theme leaves dmSrid at 0, which the check below treats as no transformation
        // needed.
        if (dmSrid==0 && vc.getThemeList ()!=null)
        {
            Theme t = vc.getThemeList ().getTheme (0);
            if (t!=null)
                dmSrid = t.getSRID ();
        }
        
        //  no srid on requested MapBounds, or Map has no srid 
        //  or the requested MapBounds is the same as the map srid
        //  no transformation is necessary
        
        if (reqSrid==0 || dmSrid==0 ||
            reqSrid==dmSrid || bounds.getType ()==3)
            return bounds;

        double[] corners;
        //  tempoaray transformed rectangle coordinates
        double[] trCoords;

        //  we need to transform on the fly
        MapBounds retval = null;
        // A fresh connection is opened for the coordinate transform and closed in the finally
        // block. Without one, the bounds come back untransformed with a warning.
        Connection c = getJDBCConnection ();
        if (c==null)
        {
            log.warning (
                "error getting a database connection.");
            return bounds;
        }

        try
        {
            // Bounding-theme bounds (type 3) never get here; they return earlier because they name
            // themes rather than coordinates.
            switch (bounds.getType ())
            {
                case 1: //  rectangle
                    corners = bounds.getRect ();
                    trCoords =
                        Util.transform (c, corners[0], corners[1],
                            corners[2], corners[3], reqSrid, dmSrid);
                    // A null transform result becomes a DataException, which the catch below turns
                    // into a warning and the original bounds.
                    if (trCoords == null)
                        throw new DataException ("cannot transform rectangle.");
                    // The result is in the map SRID and keeps the keep-aspect-ratio flag of the
                    // request.
                    retval =
                        new MapBounds (trCoords[0], trCoords[1], trCoords[2],
                                       trCoords[3], dmSrid,
                                       bounds.isKeepBoxAspectRatio ());
                    break;
                case 2: //  center and size
					corners = bounds.getCenterSize();
                    trCoords =
                        Util.transform (c, corners[0], corners[1], corners[2], reqSrid, dmSrid);
						
					// When the three-value transform gives null, control falls into the
					// centre-and-scale case. Only the centre is transformed, and the result is a
					// centre-and-scale MapBounds built with bounds.getScale().
					if(trCoords != null)
					{
						retval = new MapBounds (trCoords[0], trCoords[1], trCoords[2], dmSrid);
						break;
					}
					//  fall through: transform the center point only
                case 4: //  center and scale
                    corners = bounds.getCenterSize ();
                    trCoords = Util.transform (c, corners[0], corners[1], reqSrid, dmSrid);
                    if (trCoords == null)
                        throw new DataException ("cannot transform center point");
                    // The requested scale is kept; only the centre moves into the map SRID.
                    retval = new MapBounds (trCoords[0], trCoords[1], bounds.getScale(), dmSrid);
                    break;
                default:
                    // Types other than 1, 2 and 4 pass through unchanged.
                    retval = bounds;
            }
        }
        catch (Exception ex)
        {
            // Every failure, including a failed transform, falls back to the original bounds, so
            // rendering goes on in the requested SRID.
            log.warning (ex.getMessage ());
            retval = bounds;
        }
		finally
        {
            // The connection is closed on every path after it was obtained; a close error is only
            // logged.
            try {c.close ();}catch(Exception ex){log.severe(ex.getMessage());}
        }
        return retval;
    }
    
    
    @Override
    protected Image renderEm (Graphics2D gr) throws DataException
    {
        // Settles the query window and theme data, then renders. In order: the scale is set,
        // bounding themes may fill a missing window, a cached base map may supply a background
        // image that skips the map-cache and WMTS steps, and providers start and theme data loads.
        // A still-missing window then becomes the data extent, provider data is joined, and the
        // engine renders.
        long startTime = System.currentTimeMillis();
        // Any edge at plus or minus infinity in the checks below means no query window was
        // requested; in that case the rotation is cleared.
        Rectangle2D qw = vc.getQueryWindow ();
        Rectangle2D dw = vc.getDeviceWindow ();
	
	    //  reset if we get -INF/INF bounds
        if (qw.getMinX () == Double.NEGATIVE_INFINITY ||
            qw.getMinY () == Double.NEGATIVE_INFINITY ||
            qw.getMaxX () == Double.POSITIVE_INFINITY ||
            qw.getMaxY () == Double.POSITIVE_INFINITY)
	    {
			//  bounds missing, reset rotation vector
			clearRotation ();
	    }
        // The interrupted flag is reset at the start of each render, so an interruption set
        // earlier does not carry into this request.
        vc.setInterrupted (false);

		//  determine the scale for the current query window
		vc.setScale(qw, dw);

        //  refresh bounding themes if only a display region exists
        if (vc.getBoundingThemes () != null &&
            (qw.getMinX () == Double.NEGATIVE_INFINITY ||
             qw.getMinY () == Double.NEGATIVE_INFINITY ||
             qw.getMaxX () == Double.POSITIVE_INFINITY ||
             qw.getMaxY () == Double.POSITIVE_INFINITY) &&
            !vc.getNoQuery ())
        {
            // Bounding themes load only when no window was given and querying is on. A null result
            // aborts rendering with a bundled message, both logged and thrown.
            if (prepareBoundingThemes (vc) == null)
            {
                log.info (RSBundle.getMsg ("MAPVIEWER-01004"));
                throw new DataException (RSBundle.getMsg ("MAPVIEWER-01004"));
            }
            else
                qw = vc.getQueryWindow ();
        }
        
		//  check for and handle cached base maps
		if (qw.getMinX () != Double.NEGATIVE_INFINITY && 
			qw.getMinY () != Double.NEGATIVE_INFINITY && 
			qw.getMaxX () != Double.POSITIVE_INFINITY && 
			qw.getMaxY () != Double.POSITIVE_INFINITY && 
			vc.shouldUseCachedBaseMap ())
		{
			// Needs a finite window and vc.shouldUseCachedBaseMap(). On success it sets the
			// background image that the next two conditions test.
			processCachedBaseMap ();
		}
		
		//  adjust query window and data coverage based on map cache themes, this process will not be taken if base map is applied.
		if (qw.getMinX () != Double.NEGATIVE_INFINITY && 
		    qw.getMinY () != Double.NEGATIVE_INFINITY && 
			qw.getMaxX () != Double.POSITIVE_INFINITY && 
			qw.getMaxY () != Double.POSITIVE_INFINITY && 
			vc.getBgImage() == null && 
			vc.mapCacheThemeExists())
		{
			// Skipped once a cached base map has set the background image.
			adjustQueryWindowForMapCacheTheme();
		}
		
		//  Adjust query window based on cached scale set for WMTS themes.
		if (qw.getMinX () != Double.NEGATIVE_INFINITY && 
				qw.getMinY () != Double.NEGATIVE_INFINITY && 
				qw.getMaxX () != Double.POSITIVE_INFINITY && 
				qw.getMaxY () != Double.POSITIVE_INFINITY && 
				vc.getBgImage() == null && 
				vc.mapWMTSThemeExists())
			{
				// Same conditions as the map-cache step, applied to WMTS themes that snap to tile
				// scales.
				adjustQueryWindowForWMTSTheme();
			}
		
        //  start up any proxy threads
        beginHandlingNSProviders (vc, null);
        
        //  obtain data for all themes
        try
        {
            // With noQuery set, data loading is skipped for this call only. The finally block
            // clears the flag even when prepareThemes throws, so the next render queries again.
            if (!vc.getNoQuery ())
                prepareThemes (vc);
        }
        finally
        {
            //  always reset noQuery flag, so it will work next time
            vc.setNoQuery (false);
        }
        
        //  no query window given, use the entire data extent
        if (qw.getMinX () == Double.NEGATIVE_INFINITY ||
            qw.getMinY () == Double.NEGATIVE_INFINITY ||
            qw.getMaxX () == Double.POSITIVE_INFINITY ||
            qw.getMaxY () == Double.POSITIVE_INFINITY)
        {
            // With still no window, the extent of the loaded data becomes the query window and the
            // scale is recomputed for it. If no extent can be built, rendering fails.
            Rectangle2D dataWin = buildDataMBR ();

            if (dataWin != null)
            {
                vc.setQueryWindow (dataWin);
                vc.setScale (dataWin, dw);
            }else //  no data extent could be determined
            {
                throw new DataException(RSBundle.getMsg("MAPVIEWER-01005"));
            }
        }
        
        //  join the data of the NS data providers
        endHandlingNSProviders (vc, null);
        
        // Loading time covers everything from the start of the method, including the bounding
        // themes and the provider joins.
        long loadingFeatureTime = System.currentTimeMillis() - startTime;
		log.info (" **** time spent on loading features: "+loadingFeatureTime+"ms.");
		
		
        startTime = System.currentTimeMillis();
		// The engine reads everything prepared above from vc. The rotation is stored as the last
		// rotation only after a render that did not throw.
		mRenderEng.render (gr, vc);
		long renderingTime = System.currentTimeMillis() - startTime;
		log.info (" **** time spent on rendering: "+renderingTime+"ms");
        vc.setLastRotation (vc.getRotation ());//set last rotation after rendering
        return (vc.getMapImage ());
    }
    
	/*
     * Find the mapcache theme (typically used for base map) and adjust query window
     * for its coverage. That is, query window becomes the bounding box in the cache.
     */
    private void adjustQueryWindowForMapCacheTheme() throws DataException 
    {
    	// Only the first MapCacheTheme in list order computes a map window. That same window is
    	// copied to every later MapCacheTheme, and it replaces the query window only when the
    	// first theme snaps to cached scales.
    	ThemeList tlist = vc.getThemeList();
		MapCacheTheme mcTheme = null;
		
		for(int i=0; i< tlist.size(); i++)
		{
			Theme t = tlist.getTheme(i);
			if(t instanceof MapCacheTheme)
			{
				Rectangle2D mapWindow = null;
				mcTheme = (MapCacheTheme)t;
				// Without an external URL, the theme's cache instance computes the covering box
				// for the current window and device pixel size. Otherwise the producer prepares
				// data for the window and reports the window it used.
				if(mcTheme.getExternalMapViewerURL() == null)
				{
				  mapWindow = mcTheme.getCacheInstance().getMapBoundingBox(vc.getQueryWindow(), 
						(int)vc.getDeviceWindow().getWidth(), 
						(int)vc.getDeviceWindow().getHeight(),
						false, ((MapCacheTheme)t).getTileResizingOption());
				}
				else
				{
					 MapCacheThemeProducer producer = (MapCacheThemeProducer) t.getProducer();
					 producer.prepareData(vc.getQueryWindow(), vc);
					 mapWindow = producer.getMapWindow();
				}
				  
				// The map window is recorded on the theme even when snapping is off and the query
				// window stays as requested.
				mcTheme.setMapWindow(mapWindow);
				if(mcTheme.snapToCachedScale())
				  vc.setQueryWindow(mapWindow);
				
				//  set map window for all remaining mapcache themes
				for(int j=i+1; j<tlist.size(); j++)
				{
					Theme kt = tlist.getTheme(j);
					if( kt instanceof MapCacheTheme)
						((MapCacheTheme)kt).setMapWindow(mapWindow);
				}
				// Stops after the first MapCacheTheme; later ones were already given the same
				// window by the inner loop.
				break;
			}
		}
	}
    
	private void processCachedBaseMap ()
	{
		Rectangle2D baseMapWindow = null;
		Image im = null;
		
		/*
         * Get basemap from map cache
         */
        MapCache localMapCache;

        // This map maker is registered with vc before the map cache is requested; a null cache
        // means no cached base map applies.
        vc.setMapCacheInstance (this);
    	localMapCache = vc.getMapCache ();
        
        if (localMapCache == null)
        	return;
        	
		//  retrieve available map 
        baseMapWindow =
        	localMapCache.getMapBoundingBox (
        		vc.getQueryWindow (), 
				(int)vc.getDeviceWindow ().getWidth (), 
				(int)vc.getDeviceWindow ().getHeight (),
				!vc.snapToCachedScale(),
				"unbiased");
		
		//  try to get the base map image
		if (baseMapWindow != null)
		{
			try
			{
				// The image is requested for the cached box at the device window's pixel size. The
				// box call above passes the negation of vc.snapToCachedScale() as its fourth
				// argument.
				im = localMapCache.getMap (baseMapWindow, 
					(int)vc.getDeviceWindow ().getWidth (), 
					(int)vc.getDeviceWindow ().getHeight (),
					"unbiased");
			}catch(Exception ex)
			{
				// A failed fetch is logged and leaves im null, so the regular theme path draws the
				// map instead.
				log.log (Level.SEVERE, "Failed to generated cached base map!", ex);
			}
		}
		
		//  use cached base map only if we got the image
		if (im != null)
		{
			// Only with an image in hand is the query window switched to the cached box, the
			// base-map themes dropped from the list and the image set as background. The three
			// steps happen together or not at all.
			vc.setQueryWindow (baseMapWindow); 
			
			//  remove all base map themes from the theme list
            vc.removeBaseMapThemes ();
			
			vc.setBgImage (im);
		}
	}
    
    /**
     * Starts threads for handling all non-spatial providers
     */
    public void beginHandlingNSProviders (VisContext vc, String theme) throws DataException
    {
        // Starts the thread of each handler whose definition's theme matches theme
        // case-insensitively, or of every handler when theme is null. It then waits for the same
        // handlers in list order. All threads start before any wait, and an exception during
        // waiting becomes a DataException that stops the remaining waits.
        Vector h = vc.getNsDpHandlers ();
        if (h==null || h.size ()==0)
            return;
        for (int i=0; i<h.size (); i++)
        {
            NsDpHandler dh = (NsDpHandler)h.get (i);
            if (theme == null || dh.getDef().getTheme ().equalsIgnoreCase (theme))
            	dh.startThread ();
        }
        try
        {
	        //  wait for responses from NS providers
	        for (int i=0; i<h.size (); i++)
	        {
	            NsDpHandler dh = (NsDpHandler)h.get (i);
	
	            if (theme != null && !dh.getDef().getTheme ().equalsIgnoreCase (theme))
	            	continue;
	            
	            dh.waitForThread ();
	        }
        }catch (Exception ex)
        {
        	throw new DataException ("Error processing NS data provider(s).", ex);
        }
    }
    
    public void endHandlingNSProviders (VisContext vc, String theme) throws DataException 
    {
        // Joins each matching handler's data into vc, in list order; a null theme means all
        // handlers. It is called after beginHandlingNSProviders has waited for them, and the first
        // failure stops the loop as a DataException.
        Vector h = vc.getNsDpHandlers ();
        if (h==null || h.size ()==0)
            return;
        
        try
        {
	        for (int i=0; i<h.size (); i++)
	        {
	            NsDpHandler dh = (NsDpHandler)h.get (i);
	            
	            if (theme == null || dh.getDef().getTheme ().equalsIgnoreCase (theme))
	            	dh.doDataJoin (vc);
	        }
        }catch (Exception ex)
        {
        	throw new DataException ("Error processing NS data provider(s).", ex);
        }
    }
    
    public Connection getJDBCConnection ()
    {
        try
        {
            // Opens a new connection to the master data source on every call, and returns null
            // with a severe log on failure. The caller must close it, as transformBounds does.
            return DSUtil.getDBConnection (vc.getMasterDataSourceName (), vc);
        }catch (Exception ex)
        {
            log.severe (ex.getMessage ());
            return null;
        }
    }
    
    @Override
    public Style getStyleWithName (String name)
    {
        // Resolves styles against the master data source.
        return getStyleWithName (name, vc.getMasterDataSourceName (),vc);
    }

    public void invalidateThemeDataCache (String themeName)
    {
        // Invalidates the theme's cached data in the master data source.
        invalidateThemeDataCache (themeName, vc.getMasterDataSourceName ());
    }
    
    private void invalidateThemeDataCache (ThemeDefinition td, ThemeCache cache)
    {
        String tmp, cacheSubRegion;
        // Drops a definition's cached groups from the cache manager by definition type. Predefined
        // geometry, network and topology definitions each carry a subregion, main groups and maps
        // of extra groups; WFS definitions only clear their capabilities cache.
        String themeName = td.getName ();
        //  remove theme's cache
        if (td instanceof PredGeomThemeDefinition)
        {
            PredGeomThemeDefinition pTd = (PredGeomThemeDefinition)td;
            // Predefined geometry themes keep one main group plus the groups held in
            // getSRidCache(), all invalidated in the definition's own subregion.
            String cacheGroupName = pTd.getCacheGroupName ();
            cacheSubRegion = pTd.getCacheSubRegionName ();
            Connection conn = null;
            try
            {
                //  main group's cache
                CacheMgr2.invalidate (cacheSubRegion, cacheGroupName);
                // A failure on the main group is swallowed without a log entry; failures on the
                // extra groups below are logged as warnings.
                log.info ("Invalidated theme "+themeName+"'s cached data: "+cacheGroupName);
            } catch(Exception ex) {}

            if (pTd.getSRidCache ().size () > 0)
            {
                // delete group caches under each srid.
                Enumeration cacheGroupNames = pTd.getSRidCache ().elements ();

                while (cacheGroupNames.hasMoreElements ())
                {
                    try
                    {
                        // Each stored value is turned into a group name with toString(), and a
                        // failing group does not stop the others.
                        tmp = cacheGroupNames.nextElement ().toString ();
                        CacheMgr2.invalidate (cacheSubRegion, tmp);
                        log.info ("Invalidated theme "+themeName+"'s cached data: "+tmp);
                    } catch(Exception ex)
                    {
                        log.warning (ex.getMessage ());
                    }
                }
                
                // The map is emptied after the loop, so a later invalidation finds no extra groups
                // to drop again.
                pTd.getSRidCache ().clear ();
            }
            
            //  remove metadata from theme cache too
            cache.remove (themeName);
        }

        // Network themes have separate link and node groups, each with its own map of extra
        // groups, handled like the predefined case. The theme's entry stays in the theme cache.
        if (td instanceof NetworkThemeDefinition)
        {
            NetworkThemeDefinition pTd = (NetworkThemeDefinition)td;
            String cacheGroupName = pTd.getLinkCacheGroup ();
            cacheSubRegion = pTd.getCacheSubRegion ();
            Connection conn = null;
            try
            {
                CacheMgr2.invalidate (cacheSubRegion, cacheGroupName);
                log.info ("Invalidated theme "+themeName+"'s cached data: "+cacheGroupName);
            } catch(Exception ex) {}

            if (pTd.getLinkSRidCache ().size () > 0)
            {
                Enumeration cacheGroupNames = pTd.getLinkSRidCache ().elements ();
                while (cacheGroupNames.hasMoreElements ())
                {
                    try
                    {
                        tmp = cacheGroupNames.nextElement ().toString ();
                        CacheMgr2.invalidate (cacheSubRegion, tmp);
                        log.info ("Invalidated theme "+themeName+"'s cached data: "+tmp);
                    }catch (Exception ex)
                    {
						log.warning (ex.getMessage ());
                        continue;
                    }
                }
                
                pTd.getLinkSRidCache ().clear ();
            }
            
            // Node groups use the same subregion as the link groups.
            cacheGroupName = pTd.getNodeCacheGroup ();
            try
            {
                CacheMgr2.invalidate (cacheSubRegion, cacheGroupName);
                log.info ("Invalidated theme "+themeName+"'s cached data: "+cacheGroupName);
            } catch(Exception ex) {}
            
            if (pTd.getNodeSRidCache ().size () > 0)
            {
                Enumeration cacheGroupNames = pTd.getNodeSRidCache ().elements ();
                while (cacheGroupNames.hasMoreElements ())
                {
                    try
                    {
                        String tmp2 = cacheGroupNames.nextElement ().toString ();
                        CacheMgr2.invalidate (cacheSubRegion, tmp2);
						log.info ("Invalidated theme "+themeName+"'s cached data: "+tmp2);
                    }catch(Exception ex)
                    {
                        log.warning (ex.getMessage ());
                        continue;
                    }
                }
                
                pTd.getNodeSRidCache ().clear ();
            }
        }
        
        // Topology themes mirror the network case with edge and node groups, and also remove the
        // theme's entry from the theme cache.
        if (td instanceof TopologyThemeDefinition)
        {
            TopologyThemeDefinition pTd = (TopologyThemeDefinition)td;
            String cacheGroupName = pTd.getCacheEdgeGroup ();
            cacheSubRegion = pTd.getCacheSubRegion ();
            Connection conn = null;
            try
            {
                CacheMgr2.invalidate (cacheSubRegion, cacheGroupName);
                log.info ("Invalidated theme "+themeName+"'s cached data: "+cacheGroupName);
            } catch(Exception ex) {}

            if (pTd.getSRidEdgeCache ().size () > 0)
            {
                Enumeration cacheGroupNames = pTd.getSRidEdgeCache ().elements ();
                while (cacheGroupNames.hasMoreElements ())
                {
                    try
                    {
                        tmp = cacheGroupNames.nextElement ().toString ();
                        CacheMgr2.invalidate (cacheSubRegion, tmp);
                        log.info ("Invalidated theme "+themeName+"'s cached data: "+tmp);
                    }catch (Exception ex)
                    {
                        log.warning (ex.getMessage ());
                    }
                }
                
                pTd.getSRidEdgeCache ().clear ();
            }
            
            // Node groups are invalidated in the same subregion as the edge groups.
            cacheGroupName = pTd.getCacheNodeGroup ();
            try
            {
                CacheMgr2.invalidate (cacheSubRegion, cacheGroupName);
                log.info ("Invalidated theme "+themeName+"'s cached data: "+cacheGroupName);
            } catch(Exception ex) {}
            
            if (pTd.getSRidNodeCache ().size () > 0)
            {
                Enumeration cacheGroupNames = pTd.getSRidNodeCache ().elements ();
                while (cacheGroupNames.hasMoreElements ())
                {
                    try
                    {
                        String tmp2 = cacheGroupNames.nextElement ().toString ();
                        CacheMgr2.invalidate (cacheSubRegion, tmp2);
                        log.info ("Invalidated theme "+themeName+"'s cached data: "+tmp2);
                    }catch(Exception ex)
                    {
                        log.warning (ex.getMessage ());
                    }
                }
                
                pTd.getSRidNodeCache ().clear ();
            }

            //  remove metadata from theme cache too

            cache.remove (themeName);
        }

        //remove WFS Capabilities and FeatureType Description Cahce
        if(td instanceof WFSThemeDefinition){
        	((WFSThemeDefinition)td).clearCapabilitiesFromCache();
        }
    }

    /**
     * Invalidates any data cached for a theme in the cache subregion
     * associated with a data source.
     * 
     * @param themeName theme's name
     * @param dataSourceName data source name
     */
    public void invalidateThemeDataCache (String themeName, String dataSourceName)
    {
        // Looks the definition up with getThemeDefinition, not getOrLoadThemeDefinition. A null
        // definition or any lookup error ends the call, the error with a warning.
        ThemeDefinition td = null;
        ThemeCache cache = null;
        
        try
        {
            cache = DSManager.get (dataSourceName).getThemeCache ();
            
            //  try to retrieve theme properties
            td = cache.getThemeDefinition (themeName);
            if (td == null)
            	return;
        }catch(Exception ex)
        {
            log.warning (ex.getMessage ());
            return;
        }
        invalidateThemeDataCache (td, cache);
    }
    
    /**
     * Invalidates cached data for all themes in the 
     * cache subregion associated with a data source.
     * 
     * @param dataSourceName data source name
     */
    public void inavlidateAllThemeDataCaches (String dataSourceName)
    {
        // Invalidates every definition named by getCachedThemeNames(). Any exception that escapes,
        // whether from the lookup or from one theme, ends the whole loop with a warning.
        ThemeDefinition td = null;
        ThemeCache cache = null;
        
        try
        {
            cache = DSManager.get (dataSourceName).getThemeCache ();
            if (cache == null)
                return;
            String themeNames[] = cache.getCachedThemeNames ();
            for (int i=0; i<themeNames.length; i++)
            {
                td = cache.getThemeDefinition (themeNames[i]);
                if (td!=null)
                    invalidateThemeDataCache (td, cache);
            }
        }catch(Exception ex)
        {
            log.warning (ex.getMessage ());
            return;
        }
    }
    /**
     * Delegates to prepareThemes2, which does all the loading.
     */
    public void prepareThemes (VisContext context)
        throws DataException
    {
        //  load geometry data for all themes
        prepareThemes2 (context);
    }
    
    public void prepareThemes2 (VisContext context)
        throws DataException
    { 
        // Clears the stored exception, so a DataException left by an earlier pass is not rethrown
        // below.
        context.setDataException (null);
        Theme cTheme = null;

        for (int i=0; i<context.getThemeList ().size (); i++)
        {
            cTheme = context.getThemeList ().getTheme  (i);
            
            // Themes already marked prepared are skipped. The rest are loaded for the current
            // query window or, when isThemeToBePrepared rejects them, given empty features.
            if (!cTheme.getDecorator ().isPrepared ())
            {
            	if (isThemeToBePrepared (cTheme, context))
            	{
            		Rectangle2D originWin = context.getQueryWindow ();
            		LoadThemeData2 current = new LoadThemeData2 (cTheme, originWin, context);

            		// run() is invoked directly and its outcome checked right after. Themes
            		// therefore load one after another in list order, and a reported error stops
            		// the pass before later themes load.
            		current.run ();
				    if (context.shouldReportError ())
				    {
				    	log.log (Level.SEVERE, "Aborting map rendering because of severe error!");
				    	// Rethrows the DataException recorded in context during loading.
				    	throw context.getDataException ();
				    }
            	}
            	else
            	{
            		setEmptyFeatures (cTheme);
            	}
            }
        }
    }

    /**
     * Decides whether a theme needs data for the current window.
     */
    private boolean isThemeToBePrepared (Theme aTheme, VisContext context)
    {
    	//Themes must have srids to be reprojected
    	if (context.getMasterSRID () > 0 &&
    		aTheme.getDefinition ().getSrid () > 0)
    	{
    		//Theme is in different srid so needs to be reprojected
    		if (aTheme.getDefinition ().getSrid () != context.getMasterSRID ())
    			return true;
    	}
    	// Past the reprojection check, the window and scale decide. A full-extent window or an
    	// infinite scale loads every theme, as does a missing SRS cache. Otherwise the scale must
    	// fall within the theme's render limits.
    	Rectangle2D qw = context.getQueryWindow ();
    	double currentScale = context.getCurrentScale ();
    	
    	//Note: when the scale is not yet determined, always render
    	if (Util.isFullExtent (qw.getMinX (), qw.getMinY (), qw.getMaxX (), qw.getMaxY ()) ||
    			currentScale == Double.POSITIVE_INFINITY ||
    			currentScale == Double.NEGATIVE_INFINITY)
    		return true;
    	
	    // The SRS cache is looked up by the theme definition's data source name, and the SRS by
	    // the definition's SRID.
	    SRSCache srsCache = DSManager.getSRSCache (aTheme.getDefinition ().getDataSourceName ());
	    if (srsCache == null)
	    	return true;
	    
	    SRS srs = srsCache.get (aTheme.getDefinition ().getSrid ());
    	/*
    	 * For ratio scale mode the current screen inch scale is converted to
    	 * a ratio scale; then the theme's scale range is checked against it.
    	 */
    	double ratioScale = 1;
    	// For themes not in ratio mode, the current scale from context is tested as is.
    	ratioScale = ratioScale*currentScale;
    	if (aTheme.getScaleType ()=="RATIO")
    	{
	    	// Ratio mode needs the theme's SRS; without one the theme is skipped with a severe
	    	// log.
	    	if (srs == null)
	    	{
	    		log.severe ("Theme must have SRS when using ratio scale mode. [" + aTheme.getName () + "]");
	    		return false;
	    	}

	    	// The ratio scale is computed at the window centre; for example, a window x -10..30, y
	    	// 0..20 uses (10, 10).
	    	double cx = (qw.getMaxX () + qw.getMinX ()) / 2;
	    	double cy = (qw.getMaxY () + qw.getMinY ()) / 2;

	    	//  tile requests on geodetic data use the origin as center
			if (context.isTileRequest () && srs.isGeodetic ())
			{
				// Tile requests on geodetic data use (0, 0) instead of the window centre.
				cx = 0;
				cy = 0;
			}
	    	
			ratioScale = srs.getRatioScale (ratioScale, new Point2D.Double (cx, cy));
    	}
			
		// Out-of-range themes are logged at finer level, with the ratio value rounded for the
		// message.
		if (!aTheme.withinRenderScaleLimits (ratioScale))
		{
			if (aTheme.getScaleType ()=="RATIO")
			{
				log.finer ("Scale range for theme "+aTheme.getName ()+" is out of map scale [Ratio scale= 1:"+(long)Math.rint (ratioScale)+"].");
			}else
			{
				log.finer ("Scale range for theme "+aTheme.getName ()+" is out of map scale [Screen inch scale= "+ratioScale+"].");
			}

			return false;
		}
    	return true;
	}

	public void setEmptyFeatures (Theme theme)
    {
        // Gives a skipped theme nothing to draw. A null theme is ignored. GeoRaster, image, WMS
        // and map cache themes have their producer destroyed instead, and LocalTheme instances are
        // left as they are.
        if (theme == null)
            return;
        //  for an image theme no need to set empty styled features
        if(theme instanceof GeoRasterTheme || 
           theme instanceof ImageTheme ||
           theme instanceof WMSMapTheme ||
		   theme instanceof MapCacheTheme)
	    {
			//  release the producer's resources
			theme.getProducer ().destroy ();
            return;
	    }else if(theme instanceof LocalTheme)
			return;
        
        //*** Set the features on the producer rather than on the theme, so the
        //*** theme's existing styled features are not cleared
        theme.getProducer ().setStyledFeatures (new StyledFeature[0]);
    }
    
    /**
     * Query windows must be set before this is called. Bounding themes are 
     * aggregated and use their union for query window as well as scales
     */
    public Rectangle2D prepareBoundingThemes (VisContext context)
        throws DataException
    {
        // Loads each named bounding theme that is not yet prepared, runs the non-spatial providers
        // for those themes, then builds the union of their extents into a new query window.
        log.finest ("Preparing bounding themes...");
        Theme theme = null; 
        String[] boundingThemes = context.getBoundingThemes ();
        for (int i=0; i<boundingThemes.length; i++)
        {
            // For each name the last matching theme in the list is used; names with no match are
            // skipped.
            theme = context.getThemeList ().getLastMatchingTheme (boundingThemes[i]);
            if (theme!=null && !theme.getDecorator ().isPrepared ())
            {
            	LoadThemeData2 current = null;
                Rectangle2D originWin = context.getQueryWindow ();
                current = new LoadThemeData2 (theme, originWin, context);
                current.run ();
            }
        }
        // Providers are started and awaited per bounding theme, and only then joined, so every
        // bounding theme has its provider data before the extent is built.
        for (int i=0; i<boundingThemes.length; i++)
            beginHandlingNSProviders (vc, boundingThemes[i]);
        for (int i=0; i<boundingThemes.length; i++)
            endHandlingNSProviders (vc, boundingThemes[i]);
        
        //  build union of qualified themes
        Rectangle2D retval = null;
        Rectangle2D qWindow = vc.getQueryWindow ();
        Rectangle2D dWindow = vc.getDeviceWindow ();
        
        // A size hint of 0 or less selects the buildDataMBR overload without a size hint; both
        // receive the border margin, aspect flag and device window.
        if (context.getBoundingThemesSizeHint () <= 0)
        {
            retval = buildDataMBR (boundingThemes, context.getBorderMarginForBoundingThemes (),
                                   context.boundingThemesRespectAspectRatio (), dWindow);
        }else
        {
            retval = buildDataMBR (boundingThemes, context.getBoundingThemesSizeHint (),
                                   context.getBorderMarginForBoundingThemes (),
                                   context.boundingThemesRespectAspectRatio (),
                                   dWindow);
        }
        
        // On success the union becomes the query window and the scale is recalculated for the
        // device window. A null result is returned as is, and the callers treat it as failure.
        if (retval != null)
        {
            vc.setQueryWindow (retval);
            //  set current data scale        
            vc.setScale (retval, dWindow);
        }
        
        return retval;
    }

    public void clear ()
    {
        // Invalidates this map maker's subregion, empties the theme list and removes every cached
        // theme definition and base map of the master data source. mBaseMaps is not touched.
        log.info ("Clearing in-memory geometry and metadata caches.");
        try{CacheMgr2.invalidate (mCacheSubRegion);}catch(Exception ex){log.warning(ex.getMessage());}
        
        ThemeList tList = vc.getThemeList ();
        if (tList != null)
            tList.clear ();
        
        ThemeCache tCache = null;
        BasemapCache bmCache = null;
        
        DataSourceI ds = DSManager.get (vc.getMasterDataSourceName ());
        if (ds != null)
        {
            tCache = ds.getThemeCache ();
            if (tCache != null)
                tCache.removeAll ();
            bmCache = ds.getBasemapCache (); 
            if (bmCache != null)
                bmCache.removeAll ();
        }        
    }
    
    public void clearOwnerTableSridCache ()
    {
        log.info ("clearing data source owner-table-srid cache");
        // A FileDataSource returns early. Any other non-null source is cast to
        // AbstractDBDataSource without a check, so it must be one.
        DataSourceI ds = DSManager.get (vc.getMasterDataSourceName ());
        if (ds != null && ds instanceof FileDataSource)
        {
            return;
        }
        
        // The source is looked up a second time, and a null result ends the call.
        AbstractDBDataSource adbds = (AbstractDBDataSource)DSManager.get (vc.getMasterDataSourceName ());
        
        if (adbds == null)
        {
        	return;
        }
        Hashtable tbl = adbds.getOwnerTableSridCache ();
    	
        if (tbl != null)
        {
            tbl.clear ();
        }
    }
    
    /**
     * Returns current theme's features as a SVG document. 
     *  
     * @param writer xml writer
     * @param withHeader write XML and DOCTYPE header?
     * @throws DataException
     * @throws IOException
     */
    @Override
    @SuppressWarnings("static-access")
	protected void renderSVGEm (Writer writer, boolean withHeader)
        throws DataException, IOException
    {
		// Follows renderEm up to loading and joining theme data, without the interrupt reset, the
		// cached base map or the map-cache and WMTS steps, then writes SVG through the render
		// engine.
		long startTime = System.currentTimeMillis();
        Rectangle2D qw = vc.getQueryWindow ();
        Rectangle2D dw = vc.getDeviceWindow ();
		
	    //  reset if we get -INF/INF bounds
        if (qw.getMinX () == Double.NEGATIVE_INFINITY ||
            qw.getMinY () == Double.NEGATIVE_INFINITY ||
            qw.getMaxX () == Double.POSITIVE_INFINITY ||
            qw.getMaxY () == Double.POSITIVE_INFINITY)
	    {
			//  bounds missing, reset rotation vector
			clearRotation ();
	    }
        
        vc.setScale(qw, dw);
        
        //  refresh bounding themes if only a display region exists
        if (vc.getBoundingThemes () != null &&
            (qw.getMinX () == Double.NEGATIVE_INFINITY ||
             qw.getMinY () == Double.NEGATIVE_INFINITY ||
             qw.getMaxX () == Double.POSITIVE_INFINITY ||
             qw.getMaxY () == Double.POSITIVE_INFINITY) &&
            !vc.getNoQuery ())
        {
            // A null bounding-theme union aborts with a bundled message, both logged and thrown.
            if (prepareBoundingThemes (vc) == null)
            {
                log.info (RSBundle.getMsg ("DBMapMaker-error-3"));
                throw new DataException (RSBundle.getMsg ("DBMapMaker-error-3"));
            }else
            {
                qw = vc.getQueryWindow ();
            }
        }
        
        //  start up any proxy threads
        beginHandlingNSProviders (vc, null);
        
        //  obtain data for all themes
        try
        {
            // As in renderEm, the noQuery flag skips loading for this call only and is always
            // cleared afterwards.
            if (!vc.getNoQuery ())
                prepareThemes (vc);
        } finally
        {
            //  always reset noQuery flag, so it will work next time
            vc.setNoQuery (false);
        }
        
        //  no query window given, use the entire data extent
        if (qw.getMinX () == Double.NEGATIVE_INFINITY ||
            qw.getMinY () == Double.NEGATIVE_INFINITY ||
            qw.getMaxX () == Double.POSITIVE_INFINITY ||
            qw.getMaxY () == Double.POSITIVE_INFINITY)
        {
            // The scale is set for the data extent before that extent becomes the query window; qw
            // is updated as well.
            Rectangle2D dataWin = buildDataMBR ();
            //  no data extent could be determined
            if (dataWin == null)
                throw new DataException(RSBundle.getMsg("MAPVIEWER-01005"));
            //build pixel coordinates
            vc.setScale (dataWin, dw);
            //Set query window coordinates
            qw = dataWin;
            vc.setQueryWindow (qw);
        }
        
        //  join the data of the NS data providers
        endHandlingNSProviders (vc, null);
        
        long loadingFeatureTime = System.currentTimeMillis() - startTime;
		log.info (" **** time spent on loading features: "+loadingFeatureTime+"ms.");
        
        startTime = System.currentTimeMillis();
		
        //
        //  generate SVG representation
        //
        mRenderEng.renderSVG (writer, vc, withHeader);
		
		long renderingTime = System.currentTimeMillis() - startTime;
		// The rotation is stored as the last rotation after SVG output, as in renderEm.
		vc.setLastRotation (vc.getRotation ());//also set rotation after svg rendering
		log.info (" **** time spent on rendering SVG: "+renderingTime+"ms");
    }
    
    /**
     * Returns list of predefined base maps.
     *
     * @return vector of BaseMap objects
     */
    public Vector getPredefinedMapList ()
    {
        // Returns the field itself, not a copy, so changes made by the caller change this map
        // maker's list.
        return mBaseMaps;
    }
    
    public void clearPredefinedMapList ()
    {
        // Only empties the bookkeeping list; the theme list and caches are left alone.
        mBaseMaps.clear ();
    }
    
    /**
     * Retrieves a base map by its name
     *
     * @param mapName base map's name
     * @return BaseMap object (or null)
     */
    public BaseMap getPredefinedBaseMap (String mapName)
    {
        // Matches names case-insensitively and returns the first match, or null for a null or
        // unknown name.
        if (mapName == null)
            return null;
            
        for (int i=0; i<mBaseMaps.size (); i++)
        {
            BaseMap bm = (BaseMap)mBaseMaps.get (i);
                
            if (bm.getName ().equalsIgnoreCase (mapName))
                return bm;
        }
            
        return null;
    }
    
    
    /*
     * Find the WMTS theme (typically used for base map) and snap query window
     * for its coverage as per cached scale.
     */
    private void adjustQueryWindowForWMTSTheme() throws DataException 
    {
    	// Finds the first WMTS theme that snaps to tile scale and lets its producer compute an
    	// adjusted query window, which is installed. That theme's tile resizing option is set to
    	// "unbiased", and snapping is turned off on every later snapping WMTS theme. WMTS themes
    	// that do not snap are passed over.
    	ThemeList tlist = vc.getThemeList();
		WMTSTheme wmtsTheme = null;
		for(int i=0; i< tlist.size(); i++)
		{
			Theme t = tlist.getTheme(i);
			if(t instanceof WMTSTheme)
			{
				wmtsTheme = (WMTSTheme)t;
				if (wmtsTheme.getSnapToTileScale()) {
					Rectangle2D tqw = ((WMTSThemeProducer)t.getProducer()).calAdjustedQueryWindow(vc.getQueryWindow(),vc);
					vc.setQueryWindow(tqw);
					wmtsTheme.setTileResizingOption("unbiased");
					for(int j=i+1; j<tlist.size(); j++)
					{
						Theme wt = tlist.getTheme(j);
						if (wt instanceof WMTSTheme && 
								((WMTSTheme)wt).getSnapToTileScale()) {
							((WMTSTheme)wt).setSnapToTileScale(false);
						}
					}
					break;
				}
			}
		}
	}

    /**
     * @param name
     * @param index
     * @param minScale
     * @param maxScale
     * @return
     * @throws SQLException
     */
	public Theme addPredefinedTheme (String name, int index, double minScale,
            double maxScale,  boolean snapToTileScale, String tileResizingOption, int cThreads) throws SQLException
	{
		// Master-source entry to the tile-aware chain, with the plain defaults for the label and
		// unpickle flags.
		return addPredefinedTheme (name, vc.getMasterDataSourceName (), index,
		                               minScale, maxScale, false, -1, false, false,
		                               true, snapToTileScale, tileResizingOption, cThreads);
    }
    
    public Theme addPredefinedTheme (String name, String dataSourceName, int index,
            double minScale, double maxScale,
            boolean labelAlwaysOn, double minPointDist,
            boolean fixedSVGLabel,
            boolean fastUnpickle,
            boolean reOrientLineLabels,boolean snapToTileScale, String tileResizingOption,int cThreads) throws SQLException
    {
		// Passes no template parameters.
		return addPredefinedTheme(name, dataSourceName, index, minScale, maxScale,
		                          labelAlwaysOn, minPointDist, fixedSVGLabel,
		                          fastUnpickle, reOrientLineLabels, null, snapToTileScale, tileResizingOption,cThreads);
	}

    public Theme addPredefinedTheme (String name, String dataSourceName, int index,
                                     double minScale, double maxScale,
                                     boolean labelAlwaysOn, double minPointDist,
                                     boolean fixedSVGLabel,
                                     boolean fastUnpickle,
                                     boolean reOrientLineLabels,
                                     Object[] templateParams,boolean snapToTileScale, String tileResizingOption,int cThreads) throws SQLException
	{
		// No template theme name, so the definition is looked up by the theme's own name.
		return addPredefinedTheme (name, dataSourceName, index,
		                           minScale, maxScale,
		                           labelAlwaysOn, minPointDist,
		                           fixedSVGLabel,
		                           fastUnpickle,
		                           reOrientLineLabels,
		                           templateParams,null, snapToTileScale, tileResizingOption,cThreads);
	}
	
	public Theme addPredefinedTheme (String name, String dataSourceName, int index,
                                     double minScale, double maxScale,
                                     boolean labelAlwaysOn, double minPointDist,
                                     boolean fixedSVGLabel,
                                     boolean fastUnpickle,
                                     boolean reOrientLineLabels,
                                     Object[] templateParams, 
                                     String templateThemeName,boolean snapToTileScale, String tileResizingOption,int cThreads) throws SQLException
	{
		// Builds the same decorator as the plain chain, plus snapToTileScale, tileResizingOption
		// and cThreads, then takes the common creation path.
		ThemeDecorator tDec = new ThemeDecorator ();
		tDec.setLabelAlwaysOn (labelAlwaysOn);
		tDec.setMinScale (minScale);
		tDec.setMaxScale (maxScale);
		tDec.setMinDistBetweenPoints (minPointDist);
		tDec.setFixedSVGLabel (fixedSVGLabel);
		tDec.setFastUnpickle (fastUnpickle);
		tDec.setReorientLines (reOrientLineLabels);
		tDec.setSnapToTileScale(snapToTileScale);
		tDec.setTileResizingOption(tileResizingOption);
		tDec.setCurrentThreads(cThreads);
		
		return addPredefinedTheme(name, dataSourceName, index, tDec,
		                          templateParams, templateThemeName);
	}
	
	/**
     * @param name
     * @return
     * @throws SQLException
     */
    public Theme addPredefinedTheme (String name, boolean snapToTileScale) throws SQLException
    {
        // Defaults tileResizingOption to "unbiased" and cThreads to 8, with the usual infinite
        // scale defaults and an index equal to the list size.
        return addPredefinedTheme (name, vc.getMasterDataSourceName (),
        						   vc.getThemeList ().size (),
                                   Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
                                   false, -1, false, false,
                                   true, snapToTileScale, "unbiased", 8);
    }      

    /**
     * @param name
     * @return
     * @throws SQLException
     */
    public Theme addPredefinedTheme (String name, boolean snapToTileScale,String tileResizingOption, int cThreads) throws SQLException
    {
        // The caller supplies all three tile options; everything else takes the defaults.
        return addPredefinedTheme (name, vc.getMasterDataSourceName (),
        						   vc.getThemeList ().size (),
                                   Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
                                   false, -1, false, false,
                                   true, snapToTileScale, tileResizingOption, cThreads);
    }      

	/**
     * @param name
     * @return
     * @throws SQLException
     */
    public Theme addPredefinedTheme (String name, boolean snapToTileScale,String tileResizingOption) throws SQLException
    {
        // The caller supplies snapping and the resizing option; cThreads defaults to 8.
        return addPredefinedTheme (name, vc.getMasterDataSourceName (),
        						   vc.getThemeList ().size (),
                                   Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
                                   false, -1, false, false,
                                   true, snapToTileScale, tileResizingOption, 8);
    }
    
	/**
     * @param name
     * @param index
     * @param minScale
     * @param maxScale
     * @param labelAlwaysOn
     * @param minPointDist
     * @param fixedSVGLabel
     * @param fastUnpickle
     * @param reOrientLineLabels
     * @return
     * @throws SQLException
     */
    public Theme addPredefinedTheme (String name, int index, double minScale,double maxScale, 
    								 boolean labelAlwaysOn, double minPointDist,
                                     boolean fixedSVGLabel, boolean fastUnpickle, 
                                     boolean reOrientLineLabels, boolean snapToTileScale, String tileResizingOption, int cThreads) throws SQLException
    {
        // Uses the master data source with caller-supplied flags and tile options.
        return addPredefinedTheme (name, vc.getMasterDataSourceName (), index,
                                   minScale, maxScale, labelAlwaysOn,
                                   minPointDist, fixedSVGLabel, fastUnpickle,
                                   reOrientLineLabels, snapToTileScale, tileResizingOption, cThreads);
    }

}
