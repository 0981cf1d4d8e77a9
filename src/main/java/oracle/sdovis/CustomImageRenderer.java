/*
 * Contract for a pluggable renderer that names one supported image format and draws byte-array
 * images with double extents into a Graphics2D, using the given boxes, view transform and flip
 * flag.
 */
package oracle.sdovis;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public interface CustomImageRenderer
{
    public String getSupportedFormat();

    public void renderImages( Graphics2D g2d, byte[][] imgArray, 
                              double[][] extentArray, 
                              Rectangle2D imgBox, 
                              Rectangle2D visBox, 
                              AffineTransform viewTransform, 
                              boolean flip );    
}
