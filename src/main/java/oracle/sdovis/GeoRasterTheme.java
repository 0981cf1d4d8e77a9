package oracle.sdovis;

import java.awt.geom.Rectangle2D;

import oracle.sdovis.theme.GeoRasterThemeDefinition;
import oracle.sdovis.theme.GeoRasterThemeProducer;
import oracle.sdovis.util.Util;

/**
 * A theme of GeoRaster images: its GeoRasterThemeProducer loads, for the query window, one image
 * per raster with the ground MBR it covers, and the ImageRenderer draws them. Raster features
 * carry no labels.
 */
public class GeoRasterTheme extends Theme
{
  /**
   * @param bindValues values of the binding variables of the theme's query; each must be of a
   *        kind Util.isBindingParameterAllowed accepts
   */
  public GeoRasterTheme(GeoRasterThemeDefinition definition, Object[] bindValues)
  {
    if (bindValues != null)
      for (int i = 0; i < bindValues.length; i++)
      {
        if (!Util.isBindingParameterAllowed(bindValues[i]))
          throw new IllegalArgumentException(bindValues[i] + ":Invalid binding variable!.");
      }
    setDefinition(definition);
    setProducer(new GeoRasterThemeProducer(this, bindValues));
  }

  public void destroy()
  {
    decorator = null;
    producer.destroy();
    definition = null;
  }

  public int prepareData(Rectangle2D extent, VisContext vtx) throws DataException
  {
    return getProducer().prepareData(extent, vtx);
  }

  public boolean isTextLabelPresent()
  {
    return false;
  }

  /** The ground MBR (minX, minY, maxX, maxY) of each loaded image. */
  public double[][] getMBRs()
  {
    return ((GeoRasterThemeProducer) producer).getMBRs();
  }
}
