/*
 * Pairs a shaded-relief theme definition with a producer built around this theme, and hands data
 * preparation, rendered images and bounding rectangles to that producer. The bind-value
 * constructor checks every value before it sets the definition or creates the producer. Calling
 * destroy releases the producer and drops the definition and decorator.
 */
package oracle.sdovis;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.theme.ShadedReliefThemeDefinition;
import oracle.sdovis.theme.ShadedReliefThemeProducer;
import oracle.sdovis.util.Util;

/*
A Theme object is made up of two elements: a ThemeDefinition and a
ThemeProducer.
 */
public class ShadedReliefTheme extends Theme
{
    private static Logger log =
        LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    public ShadedReliefTheme(ShadedReliefThemeDefinition definition)
    {
        setDefinition(definition);
        ThemeProducer producer = new ShadedReliefThemeProducer(this);
        setProducer(producer);
    }

    public ShadedReliefTheme(ShadedReliefThemeDefinition definition,
                             Object[] bindValues)
    {
        // A null array skips validation entirely, and the first value that is not allowed throws
        // before any state is set.
        if (bindValues != null)
            for (int i=0; i<bindValues.length; i++)
            {
                if (!Util.isBindingParameterAllowed(bindValues[i]))
                    throw new IllegalArgumentException(bindValues[i] +
                        ":Invalid binding variable!.");
            }
        setDefinition(definition);
        ThemeProducer producer =
            new ShadedReliefThemeProducer(this, bindValues);
        setProducer(producer);
    }

    public void destroy()
    {
        decorator = null;
        producer.destroy();
        definition = null;
    }

    public int prepareData(Rectangle2D extent, VisContext vtx)
    throws DataException
    {
        return getProducer().prepareData(extent, vtx);
    }

    public boolean isTextLabelPresent()
    {
        return false;
    }

    public HashMap getRenderedImages()
    {
        // Both constructors install a ShadedReliefThemeProducer, and this cast relies on that.
        return ((ShadedReliefThemeProducer)producer).getRenderedImages();
    }

    public double[][] getMBRs()
    {
        return ((ShadedReliefThemeProducer)producer).getMBRs();
    }

}
