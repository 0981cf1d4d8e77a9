package oracle.sdovis.stream;

import java.awt.geom.Rectangle2D;

import oracle.sdovis.AnnotationTextTheme;
import oracle.sdovis.VisContext;
import oracle.sdovis.theme.AnnotationTextThemeDefinition;

/**
 * Helpful methods for creating annotation text feature pumps.
 */
public class AnnotationTextGateway
{

    /**
     * Creates and returns an AnnotationText Feature Pump with no clipping. This is useful when working
     * with user-generated themes with no clipping requirements.
     *
     * @param themeName the dynamic theme name
     * @param tableName the table name that contains the text data
     * @param columnName the column that stores the text data
     * @param dataSourceName the dynamic theme datasource name (not null)
     * @param srid the srid
     * @param workspaceName the dynamic theme workspace (can be null)
     * @param baseTable the base table of the dynamic theme
     */
    public static AnnotationTextFeaturePump getFeaturePumpFromDynamicTheme(String themeName,
                                                                           String tableName,
                                                                           String columnName,
                                                                           String dataSourceName,
                                                                           int srid,
                                                                           String workspaceName,
                                                                           String baseTable)
    {
        // Infinite bounds make the window cover every coordinate, and passthrough is always true
        // on this path.
        return getFeaturePumpFromDynamicTheme(themeName, tableName, columnName, dataSourceName,
                                            srid, true, Double.NEGATIVE_INFINITY, 
                                            Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
                                            Double.POSITIVE_INFINITY, workspaceName, baseTable);
    }
    
    /**
     * Creates and returns an AnnotationText Feature Pump. This is useful when working
     * with user-generated dynamic themes.
     *
     * @param themeName the dynamic theme name
     * @param tableName the table name that contains the text data
     * @param columnName the column that stores the text data
     * @param dataSourceName the dynamic theme datasource name (not null)
     * @param srid the querying and data display srid
     * @param passthrough <code>true</code> to indicate map request passthrough; <code>false</code> otherwise
     * @param minX the query window fence (minimum x)
     * @param minY the query window fence (minimum y)
     * @param maxX the query window fence (maximum x)
     * @param maxY the query window fence (maximum y)
     * @param workspaceName the dynamic theme workspace (can be null)
     * @param baseTable the base table of the dynamic theme
     */
    public static AnnotationTextFeaturePump getFeaturePumpFromDynamicTheme(String themeName,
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
        // The base table is passed to the definition here. Argument order for the definition is
        // theme name, data source, table, base table, column, then 0 and passthrough.
        AnnotationTextTheme atTheme = createDynamicTheme(themeName, baseTable, tableName, columnName, dataSourceName, passthrough);
        // A null workspace leaves the theme's own workspace setting untouched.
        if (workspaceName != null)
            atTheme.getDecorator().setWorkspaceName(workspaceName);

        // Each pump gets a fresh context. Its master data source and SRID govern the query and the
        // SRID of the returned data.
        VisContext vc = new VisContext();
        vc.setMasterDataSourceName(dataSourceName);
        vc.setMasterSRID(srid);

        // Bounds arrive as corners and are converted to origin plus width and height. For example,
        // min (10,20) and max (30,50) give width 20 and height 30. With the infinite defaults the
        // width and height become positive infinity.
        Rectangle2D queryWindow = new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
        // The same window is given to both the context and the pump so they query the same area.
        vc.setQueryWindow(queryWindow);
        
        // The pump is returned unstarted. The caller must start it and poll isSuccessful before
        // reading features.
        return new AnnotationTextFeaturePump(atTheme, vc, queryWindow);
    }

    /**
     * Creates and returns an <code>AnnotationTextTheme</code> using the given dynamic theme configuration
     */
    private static AnnotationTextTheme createDynamicTheme(String themeName, 
                                                          String baseTable, 
                                                          String tableName, 
                                                          String columnName, 
                                                          String dataSourceName, 
                                                          boolean passthrough)
    {
        // Create the temporal theme
        AnnotationTextThemeDefinition themeDef = new AnnotationTextThemeDefinition(themeName, 
                                                                                   dataSourceName, 
                                                                                   tableName,
                                                                                   baseTable,
                                                                                   columnName, 
                                                                                   0, 
                                                                                   passthrough);
                                                                                   
        return new AnnotationTextTheme(themeDef, null);
}
}
