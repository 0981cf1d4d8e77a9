package oracle.sdovis.stream;

import java.awt.geom.Rectangle2D;

import oracle.sdovis.CustomGeomTheme;
import oracle.sdovis.DynamicGeometryTheme;
import oracle.sdovis.PredefinedGeometryTheme;
import oracle.sdovis.RSBundle;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.theme.CustomGeomThemeDefinition;
import oracle.sdovis.theme.DynGeomThemeDefinition;
import oracle.sdovis.theme.PredGeomThemeDefinition;
import oracle.sdovis.theme.ThemeDefinition;

/**
 * Helpful methods for creating geometry feature pumps.
 */
public class GeometryGateway
{

    /**
     * Creates and returns a Geometry Feature Pump for a predefined theme with no clipping.
     *
     * @param themeName the name of the predefined geometry theme
     * @param dataSourceName the datasource name that predefined geometry theme belongs to
     * @param srid querying and feature display srid
     * @param workspaceName optional value to override workspace associated with predefined theme
     */
    public static GeometryFeaturePump getFeaturePumpFromPT(String themeName, String dataSourceName, int srid,
            String workspaceName) throws Exception
    {
        // Infinite bounds make the window cover every coordinate.
        return getFeaturePumpFromPT(themeName, dataSourceName, srid, Double.NEGATIVE_INFINITY,
            Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, workspaceName);
    }
    
    /**
     * Creates and returns a Geometry Feature Pump for a predefined theme.
     *
     * @param themeName the name of the predefined geometry theme
     * @param dataSourceName the datasource name that predefined geometry theme belongs to
     * @param srid querying and feature display srid
     * @param minX the query window fence (minimum x)
     * @param minY the query window fence (minimum y)
     * @param maxX the query window fence (maximum x)
     * @param maxY the query window fence (maximum y)
     * @param workspaceName optional value to override workspace associated with predefined theme
     */
    public static GeometryFeaturePump getFeaturePumpFromPT(String themeName, String dataSourceName, int srid,
            double minX, double minY, double maxX, double maxY, String workspaceName) throws Exception
    {
        // Fails with an exception for unknown or unsupported theme names before any context is
        // built.
        Theme theme = getPredefinedTheme(themeName, dataSourceName);
        // A null workspace keeps the workspace stored with the predefined theme.
        if (workspaceName != null)
            theme.getDecorator().setWorkspaceName(workspaceName);

        VisContext vc = new VisContext();
        vc.setMasterDataSourceName(dataSourceName);
        vc.setMasterSRID(srid);

        // Corners are converted to origin plus size. For example, min (0,0) and max (100,40) give
        // width 100 and height 40.
        Rectangle2D queryWindow = new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
        vc.setQueryWindow(queryWindow);
        
        // The pump is returned unstarted; the caller starts it and polls for the result.
        return new GeometryFeaturePump(theme, vc, queryWindow);
    }

    /**
     * Loads the named theme from the datasource's theme cache; only predefined
     * and custom geometry themes are accepted.
     */
    static Theme getPredefinedTheme(String themeName, String dataSourceName)
            throws Exception
    {
        Theme theme = null;

        // The definition comes from the data source's theme cache and is loaded on first use. A
        // missing theme raises MAPVIEWER-01002 with the name appended.
        ThemeDefinition themeDef = DSManager.get(dataSourceName).getThemeCache().getOrLoadThemeDefinition(themeName);
        if (themeDef == null) 
            throw new java.lang.Exception(RSBundle.getMsg("MAPVIEWER-01002")+" ["+themeName+"]");

        String themeType = themeDef.getThemeType();
        // Only predefined and custom geometry themes are built here. Other types are rejected even
        // though the pump itself also accepts dynamic themes.
        if ("GEOM_PREDEFINED".equals(themeType))
        {
            PredGeomThemeDefinition def = (PredGeomThemeDefinition)themeDef;
            theme = new PredefinedGeometryTheme(themeName, def, null);
        }
        else if ("GEOM_CUSTOM".equals(themeType))
        {
            CustomGeomThemeDefinition def = (CustomGeomThemeDefinition)themeDef;
            theme = new CustomGeomTheme(def);
        }
        else
        {
            throw new Exception("Theme is not a supported geometry theme.");
        }
        return theme;
    }
    
    /**
     * Creates and returns a Geometry Feature Pump with no clipping. This is useful when working
     * with user-generated themes with no clipping requirements.
     *
     * @param themeName the dynamic theme name
     * @param tableName the table name that contains the geometry data
     * @param columnName the column that stores the geometry data
     * @param dataSourceName the dynamic theme datasource name (not null)
     * @param srid the srid
     * @param workspaceName the dynamic theme workspace (can be null)
     * @param baseTable the base table of the dynamic theme (can be null)
     */
    public static GeometryFeaturePump getFeaturePumpFromDynamicTheme(String themeName,
                                                                     String tableName,
                                                                     String columnName,
                                                                     String dataSourceName,
                                                                     int srid,
                                                                     String workspaceName,
                                                                     String baseTable)
    {
        // Infinite bounds cover every coordinate, and passthrough is always true on this path.
        return getFeaturePumpFromDynamicTheme(themeName, tableName, columnName, dataSourceName,
                                            srid, true, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
                                            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, workspaceName,
                                            baseTable);
    }
    
    /**
     * Creates and returns a Geometry Feature Pump. This is useful when working
     * with user-generated dynamic themes.
     *
     * @param themeName the dynamic theme name
     * @param tableName the table name that contains the geometry data
     * @param columnName the column that stores the geometry data
     * @param dataSourceName the dynamic theme datasource name (not null)
     * @param srid the querying and data display srid
     * @param passthrough <code>true</code> to indicate map request passthrough; <code>false</code> otherwise
     * @param minX the query window fence (minimum x)
     * @param minY the query window fence (minimum y)
     * @param maxX the query window fence (maximum x)
     * @param maxY the query window fence (maximum y)
     * @param workspaceName the dynamic theme workspace (can be null)
     * @param baseTable the base table of the dynamic theme (can be null)
     */
    public static GeometryFeaturePump getFeaturePumpFromDynamicTheme(String themeName,
                                                                     String tableName,
                                                                     String columnName,
                                                                     String dataSourceName,
                                                                     int srid,
                                                                     boolean passthrough,
                                                                     double minX,
                                                                     double minY,
                                                                     double maxX,
                                                                     double maxY,
                                                                     String workspaceName,
                                                                     String baseTable)
    {
        // The base table is not part of the definition constructor, so it is set on the definition
        // afterwards.
        Theme analysisTheme = createDynamicTheme(themeName, tableName, columnName, dataSourceName, passthrough);
        if (workspaceName != null)
            analysisTheme.getDecorator().setWorkspaceName(workspaceName);
        // set base table of dynamic theme
        if (baseTable != null)
        	((DynGeomThemeDefinition)analysisTheme.getDefinition()).setBaseTable(baseTable);
        
        // Each pump gets its own context with the master data source and SRID used for the query.
        VisContext vc = new VisContext();
        vc.setMasterDataSourceName(dataSourceName);
        vc.setMasterSRID(srid);

        // The window is given as origin plus width and height derived from the corner bounds.
        Rectangle2D queryWindow = new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
        vc.setQueryWindow(queryWindow);
        
        return new GeometryFeaturePump(analysisTheme, vc, queryWindow);
    }

    /**
     * Creates and returns a <code>DynamicGeometryTheme</code> using the given dynamic theme configuration
     */
    private static Theme createDynamicTheme(String themeName, 
                                            String tableName, 
                                            String columnName, 
                                            String dataSourceName, 
                                            boolean passthrough)
    {
        // Create the temporal theme
        DynGeomThemeDefinition themeDef = new DynGeomThemeDefinition(themeName, 
                                                                     dataSourceName, 
                                                                     tableName,
                                                                     columnName,
                                                                     0);
        // The passthrough argument is applied only when the new definition is not already
        // passthrough. A definition that starts as passthrough stays so even when false is passed.
        if (!themeDef.isPassthrough())
            themeDef.setPassthrough(passthrough);
            
        return new DynamicGeometryTheme(themeDef, null);
}
}
