/*
 * A Theme backed by a PredGeomThemeDefinition, whose features come from a PredGeomThemeProducer
 * built in each constructor with the optional args. The theme can carry a name different from its
 * definition, in which case the definition's name is kept as templateTheme. fetchStyledFeatures
 * only delegates to the producer. destroy drops the definition, so isTextLabelPresent cannot be
 * used afterwards.
 */
package oracle.sdovis;

import java.util.Vector;

import oracle.sdovis.query.SpatialOp;
import oracle.sdovis.theme.PredGeomThemeDefinition;
import oracle.sdovis.theme.PredGeomThemeProducer;

public class PredefinedGeometryTheme extends Theme {

    protected String themeName = null;
    protected String templateTheme = null; // Definition name when the theme name is overridden ...

    public PredefinedGeometryTheme( PredGeomThemeDefinition def )
    {
        this(def, null);
        themeName = def.getName();
    }

    public PredefinedGeometryTheme( PredGeomThemeDefinition def, 
                                    Object[] args )
    {
        setDefinition(def);
        themeName = def.getName();
        setProducer(new PredGeomThemeProducer(this, args));
    }

    // Overide the theme name (and the theme template as well) ...
    //
    public PredefinedGeometryTheme( String name, 
                                    PredGeomThemeDefinition def, 
                                    Object[] args )
    {
        setDefinition(def);
        themeName = def.getName();
        // An override applies only when the name is non-null and differs from the definition's; a
        // null or equal name keeps the definition name and leaves templateTheme null.
        if (name != null && name.equals(def.getName()) == false) { // Override ...
          themeName = name;
          templateTheme = def.getName();
        }
        setProducer(new PredGeomThemeProducer(this, args));
    }

    public boolean isTextLabelPresent() {
      return ((PredGeomThemeDefinition)definition).hasTextLabel();
    }

    public void destroy()
    {
        decorator = null;
        producer.destroy();
        definition = null;
    }

    public String getName() {
      return themeName;
    }

    public void setName(String name) {
      themeName = name;
    }

    public String getTemplateTheme() {
      return templateTheme;
    }

    public void setTemplateTheme(String template) {
      templateTheme = template;
    }

    /** Fetches styled features in the given spatial query context
     * through the theme's producer.
     */
    public Vector fetchStyledFeatures( SpatialOp visibleOp,
                                   VisContext context,
                                   boolean doTransforms )
      throws Exception
    {
        PredGeomThemeProducer producer = 
          (PredGeomThemeProducer)getProducer();
        // Returns null rather than an empty Vector when no producer is set.
        if ( producer == null )
            return null;
        return producer.fetchFeatures( visibleOp, context, doTransforms );
    }
    
}
