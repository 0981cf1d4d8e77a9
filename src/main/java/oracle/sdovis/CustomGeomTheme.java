/*
 * Theme whose features come from a CustomGeomThemeProducer driven by a CustomGeomThemeDefinition.
 * One constructor builds that definition from separate values, and the others take a ready-made
 * definition, optionally with runtime parameters for the producer. Each constructor attaches the
 * definition before making the producer from this theme.
 */
package oracle.sdovis;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.theme.CustomGeomThemeDefinition;
import oracle.sdovis.theme.CustomGeomThemeProducer;

public class CustomGeomTheme extends Theme
{
  private static final Logger log = LogFactory.getLogger( LogFactory.LoggerEnum.SDOVIS );
  
  public CustomGeomTheme( String name,
                          String providerId, 
                          Properties runtimeProperties,
                          String geoColumnName,
                          String srid, 
                          String featureStyleName,
                          String labelColumnName,
                          String labelStyleName )
  {   
    
    CustomGeomThemeDefinition definition = new CustomGeomThemeDefinition();
    // The definition is attached before the producer is created, and its fields are filled in
    // afterwards.
    setDefinition( definition );

    setProducer( new CustomGeomThemeProducer( this ) );
    
    definition.setName( name );
    definition.setProviderID( providerId );
    definition.setRuntimeProperties( runtimeProperties );
    definition.setSpatialColumn( geoColumnName );
    definition.setLabelColumn( labelColumnName );
    definition.setFeatureStyleName( featureStyleName );
    definition.setLabelStyleName( labelStyleName );
    
    int i = 0;
    try
    {
      // A null or non-numeric srid is logged as a warning and leaves the SRID at 0. For example,
      // "8307" gives 8307 and "abc" gives 0.
      i = Integer.parseInt( srid );
    }
    catch( Exception e)
    {
        log.log( Level.WARNING, e.getMessage(), e );
    }

    definition.setSrid( i );
  }
  
  public CustomGeomTheme( CustomGeomThemeDefinition definition )
  {   
    setDefinition( definition );
    setProducer( new CustomGeomThemeProducer( this ) );
  }
  
  public CustomGeomTheme( CustomGeomThemeDefinition definition, Object[] producerRuntimeParameters )
  {   
    setDefinition( definition );
    setProducer( new CustomGeomThemeProducer( this, producerRuntimeParameters ) );
  }
  
  /**
   * The producer is released and the definition and decorator references are dropped, so the theme
   * is not meant for use afterwards.
   */
  public void destroy()
  {
    decorator = null;
    producer.destroy();
    definition = null;
  }
  
  public boolean isTextLabelPresent()
  {
    CustomGeomThemeDefinition definition = (CustomGeomThemeDefinition)this.definition;
    // Labels are reported only when both a label column and a label style name are set.
    return ( definition.getLabelColumn() != null && definition.getLabelStyleName() != null );
  }

}
