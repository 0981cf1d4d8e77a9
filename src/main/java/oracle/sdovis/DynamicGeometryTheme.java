package oracle.sdovis;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.theme.DynGeomThemeDefinition;
import oracle.sdovis.theme.DynGeomThemeProducer;
import oracle.sdovis.util.Util;

/**
 * This class represents a dynamic geometry theme.  For a detailed discussion, please
 * refer to {@link #DynamicGeometryTheme(String, String, String, String, String, String, String, String, boolean) the constructor} 
 * of this theme class.
 */

public class DynamicGeometryTheme extends Theme {
    
    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /**
     * Constructs a dynamic geometry theme.
     * <p>
     * The query must pass {@link oracle.sdovis.util.Util#isQueryAllowed(String)}, otherwise
     * an <tt>IllegalArgumentException</tt> is thrown.  A schema prefix in <tt>labelColumn</tt>
     * (anything up to and including the first '.') is removed.
     *
     * @param name the theme name
     * @param dataSource the name of the data source to use for the theme
     * @param query an SQL query for the theme
     * @param spatialColumn the name of the spatial column
     * @param sridText the SRID of the spatial column as text; 0 is used if it cannot be parsed
     * @param featureStyleName a name of stored style used to render features
     * @param labelColumn the name of the label column
     * @param labelStyleName a name of stored style used to render labels, or null if there are no
     * labels to be displayed
     * @param passthrough indicates if the geometry data for features in this theme should 
     * be returned as is
     *
     * @see oracle.sdovis.ds.DBDataSource
     */
    public DynamicGeometryTheme( String name, String dataSource, 
                                 String query, String spatialColumn,
                                 String sridText,
                                 String featureStyleName, String labelColumn,
                                 String labelStyleName, 
                                 boolean passthrough ) {
        // The query is checked before any state is set, so a rejected query leaves the theme
        // without a definition or producer.
        if ( !Util.isQueryAllowed( query ) ) {
            throw( new IllegalArgumentException( "Invalid query type!." ) );
        }

        final DynGeomThemeDefinition def = new DynGeomThemeDefinition();
        setDefinition( def );
        // The producer is given this theme before the definition is filled in; it must not read
        // definition values while it is being built.
        setProducer( new DynGeomThemeProducer( this));
       
        def.setName( name );
        def.setDataSourceName( dataSource );
        def.setQuery( query );
        def.setSpatialColumn( spatialColumn );
        def.setLabelColumn( labelColumn );
        def.setFeatureStyleName( featureStyleName );
        def.setLabelStyleName( labelStyleName );
        def.setPassthrough( passthrough );
        
		// there should not be schema name in label column
		if ((labelColumn != null) && (labelColumn.indexOf('.') >= 0)) {
			// Everything up to and including the first dot is dropped, so "S.T.COL" becomes
			// "T.COL", not "COL".
			labelColumn = labelColumn.substring(labelColumn.indexOf('.')+1,
					labelColumn.length());
			def.setLabelColumn(labelColumn);
			log.finer("label column cannot have schema name in it; changing to: " + labelColumn);
		}
		
        int srid = 0;
        try {
            // A null or non-numeric SRID text falls back to 0 and only logs a warning; the theme
            // is still built.
            srid = Integer.parseInt( sridText );
        }
        catch (Exception e) {
            log.log(Level.WARNING, e.getMessage(), e);
        }

        def.setSrid( srid );
        // The data source must be registered and be a database source; otherwise the cast or the
        // null lookup throws here, after the definition has already been set.
        def.set9i(((DBDataSource) DSManager.get(dataSource)).is9i());
       
        log.finest("new DynGeomTheme [name="+name+",query="+query+",spatialCol="+spatialColumn+
                                      ", srid="+sridText+", featureStyleName="+featureStyleName+", labelCol="+labelColumn+", labelStyleName="+labelStyleName+", passthrough="+passthrough);
    }

    /**
     * Constructs a dynamic geometry theme from a definition and the values of its
     * binding variables.  Each value must pass
     * {@link oracle.sdovis.util.Util#isBindingParameterAllowed(Object)}, and there must be
     * at least as many values as the definition has binding variables.
     *
     * @param def the theme definition
     * @param bindingVariables the values of binding variables
     */
    public DynamicGeometryTheme( DynGeomThemeDefinition def, Object[] bindingVariables ) {
        if ( bindingVariables != null ) {
            for (int i = 0; i < bindingVariables.length; i++ ) {
                // Every value is checked before the count check, so an unallowed value is reported
                // even when there are too few values.
                if ( !Util.isBindingParameterAllowed( bindingVariables[i] ) )
                    throw( new IllegalArgumentException( 
                        bindingVariables[i] + ":Invalid binding variable!." ) );
            }
        }
        
        final int bindingParams = ( bindingVariables == null ) ? 0 : bindingVariables.length;
        // Extra values beyond those the definition needs are accepted; only too few are rejected.
        // A null array counts as zero values.
        if ( def.getBindingVariablesNumber() > bindingParams ) {
            throw( new IllegalArgumentException( "Not enough binding variables!." ) );
        }


        setDefinition( def );
        setProducer( new DynGeomThemeProducer( this, bindingVariables ) );
        
    }
        /**
         * Constructs a dynamic geometry theme from an existing definition.
         *  
         * @param definition a definition for the theme
         */
        public DynamicGeometryTheme( DynGeomThemeDefinition definition ) {
            setDefinition( definition );
            setProducer( new DynGeomThemeProducer( this));
        }

    /**
     * Destroys the theme and its {@link #getProducer() theme producer}.
     */
    @Override
    public void destroy() {
        decorator = null;
        // The producer is destroyed before the definition is cleared, in case it still reads the
        // definition while shutting down.
        producer.destroy();
        definition = null;
    }

    /**
     * Tells if the theme has also labels
     * @return <tt>true</tt> if both a label column and a label style name are set
     */
    @Override
    public boolean isTextLabelPresent() {
        final DynGeomThemeDefinition gDef = (DynGeomThemeDefinition)definition;
        // A label column alone is not enough; without a label style no labels are drawn.
        return gDef.getLabelColumn() != null &&
               gDef.getLabelStyleName() != null;
    }

    public String getFeatureStyleName() {
        final DynGeomThemeDefinition gDef = (DynGeomThemeDefinition)definition;
        return gDef.getFeatureStyleName();
    }

    public String getLabelStyleName() {
        final DynGeomThemeDefinition gDef = (DynGeomThemeDefinition)definition;
        return gDef.getLabelStyleName();
    }
}
