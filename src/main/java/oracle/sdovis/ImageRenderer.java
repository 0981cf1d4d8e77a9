package oracle.sdovis;

import com.sun.media.jai.codec.ByteArraySeekableStream;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.jai.BorderExtender;
import javax.media.jai.Interpolation;
import javax.media.jai.InterpolationBicubic;
import javax.media.jai.InterpolationBicubic2;
import javax.media.jai.InterpolationBilinear;
import javax.media.jai.InterpolationNearest;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.MedianFilterDescriptor;
import javax.media.jai.operator.ShearDescriptor;
import javax.media.jai.operator.TransposeDescriptor;
import javax.vecmath.Vector3d;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.raytracing.Render3DException;
import oracle.sdovis.theme.GeoRasterThemeDefinition;
import oracle.sdovis.theme.GeoRasterThemeProducer;
import oracle.sdovis.theme.ImageThemeDefinition;
import oracle.sdovis.theme.ShadedReliefThemeDefinition;
import oracle.sdovis.theme.ShadedReliefThemeProducer;
import oracle.sdovis.theme.WMTSThemeDefinition;
import oracle.sdovis.util.ImageUtils;

/**
 * Renderer for image, WMTS, shaded-relief and GeoRaster themes; the only per-instance state is
 * currentFormat, so interleaved image-theme calls on one instance would read each other's format.
 */
public class ImageRenderer implements Renderer {
  /**
   * Static so that the static renderImage helper further down can log through the same logger as
   * the instance methods.
   */
  private static Logger log = 
    LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
  /**
   * Format of the image currently being drawn; written by renderImageTheme just before each
   * renderImage call and read there to route TIFF bytes. It is null until the first image theme is
   * rendered.
   */
  private String currentFormat = null;

  public ImageRenderer() {
  }

  /**
   * Nothing needs setting up before render is called.
   */
  public void prepare() {
  }

  /**
   * Chooses the rendering path from the theme's runtime type. Any theme that is neither an
   * ImageTheme nor a ShadedReliefTheme is cast to GeoRasterTheme; a failing cast is logged and the
   * call returns without drawing.
   */
  public void render(java.awt.Graphics2D g2, oracle.sdovis.Theme theme, VisContext vContext) {
    if (theme instanceof ImageTheme) {
      ImageTheme imTheme = null;

      try {
        imTheme = (ImageTheme) theme;
      } catch (Exception ex) {
        log.severe(ex.getMessage());
        return;
      }
  
      // WMTS themes keep their format on a WMTSThemeDefinition and other image themes on an
      // ImageThemeDefinition; both are upper-cased so the checks below ignore case.
      String format = null;
      if(imTheme instanceof WMTSTheme) {
        format = ((WMTSThemeDefinition)imTheme.getDefinition()).
                         getFormat().toUpperCase();
      } else {
        format = ((ImageThemeDefinition)imTheme.getDefinition()).
                         getImageFormat().toUpperCase();
      }
  
      log.finer("format of image theme data: " + format);
      // Built-in decoding covers the listed names and any MIME-style value; for example
      // "image/png" becomes "IMAGE/PNG" and passes the prefix test. Only the prefix test trims
      // whitespace.
      if ("GIF".equals(format) || "JPEG".equals(format) || 
                                          "JPG".equals(format) || 
                                          "PNG".equals(format) || 
                                          "TIFF".equals(format) || 
                                          format.trim().startsWith("IMAGE/")) {
        // The context's image-scaling preference decides whether images are stretched to their MBR
        // or drawn at native size.
        renderImageTheme(g2, imTheme,  vContext.getImageScaling(), vContext);
      } else {
        //check if there's a custom image renderer registered
        CustomImageRenderer customImageRenderer =
          GlobalVisContext.findCustomImageRenderer(format);
        if (customImageRenderer != null) {
          //custom image rendering
          renderImageThemeUsingCIR(g2, imTheme, customImageRenderer,
                                   vContext.getImageScaling(), vContext);
        } else {
          //unknown format
          log.severe(RSBundle.getMsg("MAPVIEWER-01011") + format);
        }
      }
    } else if (theme instanceof ShadedReliefTheme) {
      ShadedReliefTheme shadedReliefTheme = null;

      try {
        shadedReliefTheme = (ShadedReliefTheme)theme;
      } catch (Exception ex) {
        log.log(Level.SEVERE, ex.getMessage(), ex);
        return;
      }

      // Shaded relief gets its own method because its interpolation is fixed to bilinear rather
      // than taken from the theme definition.
      renderShadedReliefTheme(g2, shadedReliefTheme, vContext.getImageScaling(), 
                              vContext);
    } else {
      GeoRasterTheme georTheme = null;

      try {
        georTheme = (GeoRasterTheme)theme;
      } catch (Exception ex) {
        log.log(Level.SEVERE, ex.getMessage(), ex);
        return;
      }

      // The GeoRaster path scales every image regardless of the scaling flag passed here.
      renderGeoRasterTheme(g2, georTheme, vContext.getImageScaling(), vContext);
    }
  }

  /**
   * Raster themes produce no labels, so labelling draws nothing.
   */
  public void label(java.awt.Graphics2D g2, oracle.sdovis.Theme theme, VisContext ctx) {
  }

  /**
   * Draws each encoded image of the theme; getImages and getMBRs are parallel arrays, so image i
   * is placed using MBR i.
   */
  private void renderImageTheme(Graphics2D g2, ImageTheme aImageTheme,
                                boolean imageScaling, VisContext vContext) {
    byte[][] image = aImageTheme.getImages();
    double[][] imageMBR = aImageTheme.getMBRs();

    // A theme with no images returns quietly.
    if ((image == null) || (image.length == 0)) {
      return;
    }

    float alpha = 0.0f;
    float themeOpacity = 0.0f;
    // alpha and opacity are reset for every image, so a value from the previous image never
    // carries over.
    for (int i = 0; i < image.length; i++) {
      alpha = 0.0f;
      themeOpacity = 0.0f;
      // WMTS images have no definition alpha, so they start at 0. renderImage treats 0 as fully
      // opaque.
      if(aImageTheme instanceof WMTSTheme) {
        currentFormat = ((WMTSThemeDefinition)aImageTheme.getDefinition()).
                            getFormat();
        themeOpacity = aImageTheme.getDecorator().getOpacity();
        // A decorator opacity in [0, 1) overrides the alpha. Example: definition alpha 0.5 and
        // opacity 1.0 keep 0.5; opacity 0.3 gives 0.3. Opacity 0 yields alpha 0, which renderImage
        // draws without any composite.
        if((themeOpacity >= 0) && (themeOpacity < 1)) {
          alpha = themeOpacity;
        }
      } else {
        currentFormat =
            ((ImageThemeDefinition)aImageTheme.getDefinition()).getImageFormat();
        alpha = ((ImageThemeDefinition)aImageTheme.getDefinition()).getAlpha();
        themeOpacity = aImageTheme.getDecorator().getOpacity();
        if((themeOpacity >= 0) && (themeOpacity < 1)) {
          alpha = themeOpacity;
        }
      }
      // currentFormat was set above, so renderImage knows whether these bytes are TIFF.
      renderImage(g2, image[i], imageMBR[i], imageScaling, alpha, vContext);
    }
  }

  /**
   * Decodes one encoded image and draws it over the device rectangle of its MBR, which is ordered
   * minX, minY, maxX, maxY. TIFF is handed to renderTIFFImage, which decodes through JAI; other
   * formats use the AWT toolkit.
   */
  private void renderImage(Graphics2D g2, byte[] anImage, double[] aMBR,
                           boolean imageScaling, float alpha,
                           VisContext vContext) {
    log.finest("image[].length=" + anImage.length);

    Image image = null;
    if ((currentFormat != null) && (currentFormat.equalsIgnoreCase("TIFF"))) {
      renderTIFFImage(g2, anImage, aMBR, imageScaling, alpha, vContext);
      return;
    } else {
      // Toolkit images load asynchronously; until loading completes, getWidth(null) and
      // getHeight(null) report -1, so the wait below must succeed before any size is read.
      image = java.awt.Toolkit.getDefaultToolkit().createImage(anImage);
      // needs to get the image ready for rendering.
      if (!ImageUtils.waitForImage(image)) {
        log.severe(RSBundle.getMsg("MAPVIEWER-01012"));
        return;
      }
    }

    log.finest("image ground mbr=" + aMBR[0] + "," + aMBR[1] + " " + aMBR[2] +
                       "," + aMBR[3]);
    // Both corners stay at (0, 0) when the context has no affine transform.
    Point2D upperLeft = new java.awt.geom.Point2D.Double();
    Point2D lowerRight = new java.awt.geom.Point2D.Double();

    // transfer image mbr from map data encoding to screen coordinate
    AffineTransform xf = vContext.getAffineXF();
    if (xf != null) {
      // The top-left device corner comes from (minX, maxY) because device y grows downward while
      // map y grows upward; likewise (maxX, minY) gives the bottom-right corner.
      xf.transform(new java.awt.geom.Point2D.Double(aMBR[0], aMBR[3]),
                   upperLeft);
      xf.transform(new java.awt.geom.Point2D.Double(aMBR[2], aMBR[1]),
                   lowerRight);
    }

    if (image != null) {
      // Casting truncates, so a corner at 10.7 is drawn from pixel 10.
      int x = (int)upperLeft.getX();
      int y = (int)upperLeft.getY();
      int width = image.getWidth(null);
      int height = image.getHeight(null);

      log.finest("image width: " + width + ", height:" + height);

      log.finest("rendering image at: " + x + ", " + y);

      Composite origComposite = null;
      // A composite is installed only for alpha strictly between 0 and 1; 0 and 1 both draw opaque
      // and leave the Graphics2D composite untouched.
      if ((alpha > 0.0f) && (alpha < 1.0f)) {
        // for alpha transparency
        origComposite = g2.getComposite();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                                                   alpha));
      }

      // save current tranform
      AffineTransform origTransform = g2.getTransform();
      // A null hint is replaced by nearest neighbour so that the later restore always sets a
      // concrete value.
      Object origInterpolationHint =
        g2.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
      if (origInterpolationHint == null) {
        origInterpolationHint = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
      }

      try {
        // for image rotation
        boolean setRotation = false;
        // Map rotation turns the drawing about the device position of the query-window centre,
        // except for windows that MapMaker treats as special. Degrees are negated and converted to
        // radians: 90 degrees becomes -pi/2.
        if ((vContext.getRotation()!= 0) && !MapMaker.isSpecial(vContext.getQueryWindow())) {
          double radRotation =
            (-1.0 * vContext.getRotation() * Math.PI) / 180.0;
          java.awt.geom.Point2D refPoint = new java.awt.geom.Point2D.Double();
          xf.transform(new java.awt.geom.Point2D.Double(vContext.getQueryWindow().getCenterX(),
                                                       vContext.getQueryWindow().getCenterY()),
                       refPoint);
          // setTransform replaces the whole Graphics2D transform rather than concatenating onto
          // it, which is why the original transform was saved first.
          g2.setTransform(AffineTransform.getRotateInstance(radRotation,
                                                             refPoint.getX(),
                                                             refPoint.getY()));

          // Bilinear sampling smooths the pixels of the rotated image; the original hint is put
          // back after drawing.
          g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                              RenderingHints.VALUE_INTERPOLATION_BILINEAR);
          setRotation = true;
        }
        //check preference to for resampling or original image
        if (imageScaling) {
          // The image is stretched over the MBR's device extent; the +1 makes both edge pixels
          // count. Example: corners at x 10.0 and 109.0 give a width of 100.
          g2.drawImage(image, x, y,
                       (int)(lowerRight.getX() - upperLeft.getX() + 1),
                       (int)(lowerRight.getY() - upperLeft.getY() + 1),
                       null);
        } else {//original image
          log.finest("Drawing image in original resolution.");
          // In native-resolution mode the image is drawn at its own pixel size when the device
          // window contains neither point (10, height - y) nor (width - x, 10); otherwise it is
          // drawn one pixel wider and taller.
          if (!vContext.getDeviceWindow().contains(10, height - y) &&
              !vContext.getDeviceWindow().contains(width - x, 10)) {
            // draw in original size
            g2.drawImage(image, x, y, null);
          } else {
            // add additional pixels to rendering
            g2.drawImage(image, x, y, width + 1, height + 1, null);
          }
        }
        // Transform and interpolation hint are restored only when rotation changed them; the catch
        // block below restores both unconditionally.
        if (setRotation) {
          g2.setTransform(origTransform);
          g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                              origInterpolationHint);
        }
      } catch (Exception ex) {
        g2.setTransform(origTransform);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            origInterpolationHint);
        // A drawing failure is logged and not rethrown, so the remaining images of the theme are
        // still drawn.
        log.severe(ex.getMessage());
      } finally {
        // restore composite
        if ((alpha > 0.0f) && (alpha < 1.0f)) {
          try {
            // Restores the composite saved above; this runs even when drawing failed.
            g2.setComposite(origComposite);
          } catch (Exception ex) {}
        }

        // The decoded image is removed from the tracker and flushed, so its pixel memory does not
        // outlive this call.
        if (image != null) {
          // remove image from imagetracker
          ImageUtils.removeImageFromTracker(image);
          image.flush();
          image = null;
        }
      }
    }

  }

  /**
   * Hands all images and MBRs to the custom renderer in one call, together with the query window,
   * device window and affine transform needed to place them itself.
   */
  private void renderImageThemeUsingCIR(Graphics2D g, ImageTheme itheme,
                                        CustomImageRenderer cir,
                                        boolean iScaling, VisContext vCtx) {
    byte[][] image = itheme.getImages();
    double[][] imageMBR = itheme.getMBRs();

    // With no images the custom renderer is not called at all.
    if ((image == null) || (image.length == 0)) {
      return;
    }

    try {
      //call custom image renderer method
      cir.renderImages(g, image, imageMBR, vCtx.getQueryWindow(),
                       vCtx.getDeviceWindow(), vCtx.getAffineXF(), iScaling);
    } catch (Exception ex) {
      // Exceptions from the custom renderer are logged with their stack trace and not rethrown, so
      // the rest of the map still renders.
      log.log(Level.SEVERE, ex.getMessage(), ex);
    }
    image = null;
    imageMBR = null;
  }

  /**
   * Draws the shaded-relief images prepared by the producer, one per MBR index. Alpha comes from
   * the underlying GeoRaster definition and interpolation is always bilinear. Reprojection masks
   * are applied but, unlike the GeoRaster path, are not gathered for boundary filtering.
   */
  private void renderShadedReliefTheme(Graphics2D g2,
                                       ShadedReliefTheme shadedReliefTheme,
                                       boolean imageScaling,
                                       VisContext vContext) {
    RenderedImage shadedReliefRenderedImage = null;
    double[][] mbrs = shadedReliefTheme.getMBRs();

    ShadedReliefThemeProducer srtProducer = 
      (ShadedReliefThemeProducer)shadedReliefTheme.getProducer();

    ShadedReliefThemeDefinition srtDef = 
      (ShadedReliefThemeDefinition)shadedReliefTheme.getDefinition();

    
    // The theme is skipped with a warning when there are no MBRs or the producer rendered no
    // images.
    if ((mbrs == null) || (mbrs.length == 0) ||
        (srtProducer.getRenderedImages().size() == 0)) {
      log.warning("Shaded Relief theme " + shadedReliefTheme.getName() + 
                          " has no rendered images.");
      return;
    }

    GeoRasterThemeDefinition georDef = 
      (GeoRasterThemeDefinition)srtDef.getGeorDef();

    // For each geor data object in the result set
    for (int i = 0; i < mbrs.length; i++) {

      shadedReliefRenderedImage = 
          srtProducer.getShadedReliefRenderedImage(i);

      // An index without an MBR or without an image is skipped, so gaps in either list do not stop
      // the loop.
      if ((mbrs[i] == null) || (shadedReliefRenderedImage == null)) {
        continue;
      }
      double rotation = 0.0;
      Point2D rotationRefPoint = null;
      boolean imageFlipped = srtProducer.isImageFlipped(i);
      JSDOGeometry rotationMask = null;
      int rotationTransform = 0; 
      double imageRotation = srtProducer.getImageRotation(i);
      // Rotation details are fetched only for a non-zero angle; otherwise rotation stays 0 and
      // renderGeoRasterImage skips the transform step.
      if (imageRotation != 0.0) {
        rotation = imageRotation;
        rotationRefPoint = srtProducer.getImageRotationRefPoint(i);
        rotationMask = srtProducer.getImageRotationMask(i);
        rotationTransform = srtProducer.getImageTransformation(i);
      }

      float currentAlpha = georDef.getAlpha();
      float themeOpacity = shadedReliefTheme.getDecorator().getOpacity();
      // Same opacity rule as for image themes: a decorator opacity in [0, 1) replaces the
      // definition alpha.
      if((themeOpacity >= 0) && (themeOpacity < 1)) {
        currentAlpha = themeOpacity;
      }
      
      Vector polygonMasks = null;
      // Add polygon which encloses the image
      if (srtProducer.getPolygonMask() != null) {
        polygonMasks = new Vector();
        polygonMasks.add(srtProducer.getPolygonMask());
      }
      // Add to the mask vector the reprojection mask if different than null
      JSDOGeometry reprojectionMask = srtProducer.getImageReprojectionMask(i);
      if (reprojectionMask != null) {
        if (polygonMasks == null) {
          polygonMasks = new Vector();
        }
        polygonMasks.add(reprojectionMask);
      }
      String imageModelLocation = srtProducer.getImageModelLocation(i);
      // render image.
      renderGeoRasterImage(g2, shadedReliefRenderedImage, mbrs[i], 
                           imageScaling, currentAlpha,
                           vContext, polygonMasks, rotation, rotationRefPoint, 
                           imageFlipped, rotationMask, rotationTransform,
                           imageModelLocation,
                           GeoRasterThemeDefinition.RENDER_INTERPOLATE_BILINEAR);
      mbrs[i] = null;
    } // end for loop
    mbrs = null;
    return;
  }

  /**
   * Draws each GeoRaster image the producer rendered. The interpolation hint comes from the theme
   * definition. If the producer reprojected, a median-filter post-pass then runs over the map
   * image: either the whole image is filtered, or only a band along the reprojection boundaries.
   */
  private void renderGeoRasterTheme(Graphics2D g2,
                                    GeoRasterTheme georTheme,
                                    boolean imageScaling, 
                                    VisContext vContext) {

    RenderedImage renderedImage = null;
    double[][] mbrs = georTheme.getMBRs();
    GeoRasterThemeProducer georProducer =
      (GeoRasterThemeProducer)georTheme.getProducer();

    GeoRasterThemeDefinition georDef = 
      (GeoRasterThemeDefinition)georTheme.getDefinition();

    if ((mbrs == null) || (mbrs.length == 0) ||
        (georProducer.getRenderedImages().size() == 0)) {
      log.warning("GeoRaster theme " + georTheme.getName() +
                          " has no rendered images.");
      return;
    }

    // Collects every reprojection mask drawn in the loop; the boundary filter after the loop uses
    // them.
    Vector mergeAreaGeoms = new Vector();
    
    // For each geor data object in the result set
    for (int i = 0; i < mbrs.length; i++) {

      renderedImage = georProducer.getRenderedImage(i);
        
      if ((mbrs[i] == null) || (renderedImage == null)) {
        continue;
      }
        
      double rotation = 0.0;
      Point2D rotationRefPoint = null;
      // Whether the image is flipped vertically is decided per image by the producer, and the flip
      // happens before any rotation.
      boolean imageFlipped = georProducer.isImageFlipped(i);
      JSDOGeometry rotationMask = null;
      int rotationTransform = 0; 
      double imageRotation = georProducer.getImageRotation(i);
      if (imageRotation != 0.0) {
        rotation = imageRotation;
        rotationRefPoint = georProducer.getImageRotationRefPoint(i);
        rotationMask = georProducer.getImageRotationMask(i);
        rotationTransform = georProducer.getImageTransformation(i);
      }

      float currentAlpha = georDef.getAlpha();
      float themeOpacity = georTheme.getDecorator().getOpacity();
      if((themeOpacity >= 0) && (themeOpacity < 1)) {
        currentAlpha = themeOpacity;
      }

        
      Vector polygonMasks = null;
      // Add polygon which encloses the image
      if (georProducer.getPolygonMask() != null) {
        polygonMasks = new Vector();
        polygonMasks.add(georProducer.getPolygonMask());
      }
      // Add to the mask vector the reprojection mask if different than null
      JSDOGeometry reprojectionMask = georProducer.getImageReprojectionMask(i);
      if (reprojectionMask != null) {
        if (polygonMasks == null) {
          polygonMasks = new Vector();
        }
        polygonMasks.add(reprojectionMask);
        // Each reprojection mask is also stored for the post-pass, so seams between adjacent
        // reprojected pieces can be located later.
        mergeAreaGeoms.add(reprojectionMask);
      }
        
      String imageModelLocation = georProducer.getImageModelLocation(i);
      // render image.
      renderGeoRasterImage(g2, renderedImage, mbrs[i], imageScaling,
                           currentAlpha, vContext, polygonMasks,
                           rotation, rotationRefPoint, imageFlipped,
                           rotationMask, rotationTransform, imageModelLocation,
                           georDef.getRenderInterpolationHint());
        
      mbrs[i] = null;
    } // end for loop

    mbrs = null;

    // Apply post-reprojection merging operations
    if (georProducer.isPreparedWithReprojection() &&
        (georProducer.getRenderedImages().size() > 0)) {
      BufferedImage mapImage = vContext.getMapImage();
      if (mapImage != null) {
        // First option: Apply median filter on the result
        if ((((GeoRasterThemeDefinition)georProducer.getTheme().getDefinition()).getFilterReprojectionResult())) {
          ParameterBlock pb = new ParameterBlock();
          pb.addSource(mapImage);
          // MEDIAN_MASK_SQUARE with size 3 makes each output pixel the median of its 3x3
          // neighbourhood: nine values.
          pb.add(MedianFilterDescriptor.MEDIAN_MASK_SQUARE);
          pb.add(3);
          RenderedOp medianOp = JAI.create("MedianFilter", pb, null);

          // Render result 
          BufferedImage medianImage = medianOp.getAsBufferedImage();
          if (medianImage != null) {
            // The filtered image is drawn at (0, 0), over what the map already shows.
            g2.drawImage(medianImage, 0, 0, null);
            log.info("Median filter applied on reprojected result.");
            medianImage.flush();
            medianImage = null;
          }
        } else {
          // Second option: isolate adjacent areas along the reprojection
          // geometry boundaries
          // - Filter (median filter) the whole result
          // - Rendering filter result within the boundaries
          if ((mergeAreaGeoms.size() > 0) && (georProducer.getRenderedImages().size() > 1)) {
            ParameterBlock pb = new ParameterBlock();
            pb.addSource(mapImage);
            pb.add(MedianFilterDescriptor.MEDIAN_MASK_SQUARE);
            pb.add(3);
            RenderedOp medianOp = JAI.create("MedianFilter", pb, null);

            // Render result
            BufferedImage resultImage = medianOp.getAsBufferedImage();
            BufferedImage filterImage = null;
            // filterReprojectionBoundaries leaves pixels only along the mask outlines, so drawing
            // its result changes the map just near the seams and leaves the rest untouched.
            filterImage = filterReprojectionBoundaries(resultImage, mergeAreaGeoms, vContext.getQueryWindow()); 
            if (filterImage != null) {
                g2.drawImage(filterImage, 0, 0, null);
                log.info("Filter applied on adjacent boundaries of reprojected result.");
                filterImage.flush();
                filterImage = null;
            }
          }
        }
      }
    }
    mergeAreaGeoms = null;
  }

  /**
   * Processes one raster in a fixed order: convert to BufferedImage, flip, rotate or shear, apply
   * the rotation mask, apply the polygon masks, scale with JAI to the device size of the MBR, then
   * draw. The masks are mapped onto the image's final pixel dimensions through aMBR, so they
   * follow the flip and rotation.
   */
  private void renderGeoRasterImage(Graphics2D g2, RenderedImage aImage,
                                    double[] aMBR, boolean imageScaling,
                                    float alpha, VisContext vContext,
                                    Vector polygonMasks,
                                    double rotation, Point2D rotationRefPoint,
                                    boolean isImageFlipped,
                                    JSDOGeometry rotationMask,
                                    int rotationTransform,
                                    String imageModelLocation, 
                                    String interpolationHint) {
    log.finest("image ground mbr=" + aMBR[0] + "," + aMBR[1] + " " + aMBR[2] +
                       "," + aMBR[3]);

    Point2D upperLeft = new java.awt.geom.Point2D.Double();
    Point2D lowerRight = new java.awt.geom.Point2D.Double();

    int imgWidth = aImage.getWidth();
    int imgHeight = aImage.getHeight();

    // transfer image mbr from map data encoding to screen coordinate
    AffineTransform xf = vContext.getAffineXF();
    if (xf != null) {
      xf.transform(new java.awt.geom.Point2D.Double(aMBR[0], aMBR[3]),
                   upperLeft);
      xf.transform(new java.awt.geom.Point2D.Double(aMBR[2], aMBR[1]),
                   lowerRight);
    }

    if (aImage != null) {

      log.finest("Upper Left cell: " + upperLeft.getX() + ", " +
                         upperLeft.getY() + "\nLower right cell " +
                         lowerRight.getX() + ", " + lowerRight.getY());

      // With an adjustment of 0, the casts below simply truncate; for example 99.9 becomes 99.
      double adjustForRounding = 0.00;
      int x1 = (int)(upperLeft.getX() - adjustForRounding);
      int y1 = (int)(upperLeft.getY() - adjustForRounding);
      int x2 = (int)(lowerRight.getX() + adjustForRounding);
      int y2 = (int)(lowerRight.getY() + adjustForRounding);

      log.finest("image width: " + imgWidth + ", height:" + imgHeight);

      log.finest("rendering image at: " + x1 + ", " + y1 + ", " + x2 + ", " +
                         y2);

      BufferedImage img = null;
      // JAI images are converted with getAsBufferedImage, which computes their pixels; any other
      // RenderedImage type cannot be drawn and is skipped.
      if (aImage instanceof BufferedImage) {
        log.finer("Rendered Image is buffered image.");
        img = (BufferedImage) aImage;
      } else {
        log.finer("Rendered Image is not buffered image.");
        if (aImage instanceof PlanarImage) {
          img = ((PlanarImage) aImage).getAsBufferedImage();
          log.finer("Planar Image converted to BufferedImage.");
        } else {
          // Not rendered image. Image probably not exists.
          log.info("Unable to render this type of Java Image.");
          return;
        }
      }

      if (img == null) {
        // Not rendered image. Image probably not exists.
        log.info("Unable to render null image.");
        return;
      }

      // Processing image
      // Flipping image
      if (isImageFlipped) {
        img = flipImage(img);
      }
      // Image may be rotated. Apply proper transformation
      if (rotation != 0.0) {
        img = transformImage(img, rotation, rotationRefPoint, 
                             rotationTransform);
      }
      // Apply the image transformation mask
      if (rotationMask != null) {
        Vector rtMasks = new Vector();
        rtMasks.add(rotationMask);
        img = applyPolygonMask(img, aMBR, rtMasks,imageModelLocation);
      }
      // Apply polygon masks
      if (polygonMasks != null) {
        img = applyPolygonMask(img, aMBR, polygonMasks,imageModelLocation);
      }

      Composite origComposite = null;
      // Same alpha rule as for encoded images: a composite is installed only for 0 < alpha < 1.
      if ((alpha > 0.0f) && (alpha < 1.0f)) {
        // for alpha transparency
        origComposite = g2.getComposite();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                                                   alpha));
      }
      AffineTransform origTransform = null;
      BufferedImage scaledImg = null;
      // resample the original image
      origTransform = g2.getTransform();
      try {
        // The scaling preference is ignored here; GeoRaster images are always resampled to the
        // device size of their MBR.
        if (!imageScaling) {
          //Message with recommendation for appropriate image scaling settings.
          log.warning("Image scaling set to false is ignored. GeoRaster image is always scaled");
        }

        // Scale factors map image pixels to device pixels. Example: x1 10 and x2 109 give 100
        // device pixels; an image 50 wide then gets scaleX 2.0.
        double scaleX = (x2 - x1 + 1) / (double)img.getWidth();
        double scaleY = (y2 - y1 + 1) / (double)img.getHeight();
          
        // scale the image to its device size

        ParameterBlock pInfo = new ParameterBlock();
        // The scale operator takes, in this order: x scale, y scale, x translation, y translation,
        // interpolation.
        pInfo.addSource(img);
        pInfo.add((float)scaleX);
        pInfo.add((float)scaleY);
        pInfo.add(0.0f);
        pInfo.add(0.0f);

        // With a copy border extender, resampling kernels that read past the image edge reuse the
        // edge pixels. Nearest neighbour reads no neighbours, so it keeps null hints.
        BorderExtender borderExtender =
          BorderExtender.createInstance(BorderExtender.BORDER_COPY);

        // Determine interpolation method for rendering
        Interpolation interpolation;
        RenderingHints hints = null;

        if (interpolationHint == null) {
          interpolation = new InterpolationNearest();
        } else {
          if (interpolationHint.
              equalsIgnoreCase(GeoRasterThemeDefinition.RENDER_INTERPOLATE_BILINEAR)) {
            interpolation = new InterpolationBilinear();
            hints = new RenderingHints(JAI.KEY_BORDER_EXTENDER, borderExtender);
          } else if ((interpolationHint.
                      equalsIgnoreCase(GeoRasterThemeDefinition.RENDER_INTERPOLATE_BICUBIC))) {
            // 8 is the subsample precision in bits for the bicubic kernel; an unrecognised hint
            // falls back to nearest neighbour.
            interpolation = new InterpolationBicubic(8);
            hints = new RenderingHints(JAI.KEY_BORDER_EXTENDER, borderExtender);
          } else if ((interpolationHint.
                      equalsIgnoreCase(GeoRasterThemeDefinition.RENDER_INTERPOLATE_BICUBIC2))) {
            interpolation = new InterpolationBicubic2(8);
            hints = new RenderingHints(JAI.KEY_BORDER_EXTENDER, borderExtender);
          } else {
            interpolation = new InterpolationNearest();
          }
        }
        log.finest("Rendering interpolation hint: " + interpolationHint);

        pInfo.add(interpolation);


        RenderedOp rOp = JAI.create("scale", pInfo, hints);

        // Requesting the BufferedImage makes JAI compute the scaled pixels here, inside the try,
        // so a failure is caught and logged below.
        scaledImg = rOp.getAsBufferedImage();

        //check for image rotation - not for special images
        boolean setRotation = false;
        // Map rotation works as in renderImage, but the interpolation hint is left unchanged
        // because the image was already resampled.
        if ((vContext.getRotation() != 0) && !MapMaker.isSpecial(vContext.getQueryWindow())) {
          double angle =
            -1 * ((vContext.getRotation() * Math.PI) / 180.0);
          java.awt.geom.Point2D refPoint = new java.awt.geom.Point2D.Double();
          xf.transform(new java.awt.geom.Point2D.Double(vContext.getQueryWindow().getCenterX(),
                                                       vContext.getQueryWindow().getCenterY()),
                       refPoint);
          g2.setTransform(AffineTransform.getRotateInstance(angle,
                                                             refPoint.getX(),
                                                             refPoint.getY()));
          setRotation = true;
        }

        // paint image
        g2.drawImage(scaledImg, x1, y1, null);

        if (setRotation) {
          g2.setTransform(origTransform);
        }
      } catch (Exception ex) {
        g2.setTransform(origTransform);
        log.severe(ex.getMessage());
      } finally {
        // restore composite
        if ((alpha > 0.0f) && (alpha < 1.0f)) {
          try {
            g2.setComposite(origComposite);
          } catch (Exception ex) {}
        }

        // The scaled copy is flushed after drawing to release its pixel buffers.
        if (scaledImg != null) {
          scaledImg.flush();
          scaledImg = null;
        }
      }

    }
  }


  /**
   * This method is used to clip images and apply masks on images.
   * @param img - Buffered image to be clipped or masked
   * @param imgMBR - The MBR of the image
   * @param polygonMasks - Vector of masks to apply
   * @param imageModelLocation - image model location
   * @return Clipped image
   */
  private BufferedImage applyPolygonMask(BufferedImage img, double[] imgMBR,
                                         Vector polygonMasks, String imageModelLocation) {
    // A null image is returned unchanged, and so is an image when the mask list is null or empty.
    if (img == null) {
      return img;
    }
    // Each mask is filled into a blank ARGB image and then drawn onto the working copy with
    // DST_IN. That keeps destination pixels only where the mask has alpha, so successive masks
    // intersect.
    if ( (polygonMasks != null) && (polygonMasks.size() > 0)) {
      // This viewport manages mask-image affine transform.
      XFViewPort imgViewPort = null;
      // Shape for holding polygon path
      Shape clipShape = null;
      // Masked image
      BufferedImage newImage =
        new BufferedImage(img.getWidth(), img.getHeight(),
                          BufferedImage.TYPE_INT_ARGB);
      // Temporary image for generating mask
      BufferedImage maskImg = null;
      // Graphics object for mask processing
      Graphics2D newImageG = newImage.createGraphics();
      // Antialiasing gives masked edges partial alpha instead of hard steps.
      newImageG.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                 RenderingHints.VALUE_ANTIALIAS_ON);
      newImageG.drawImage(img, 0, 0, null);
      // AffineTransform for the untransformed image
      AffineTransform xfImg = null;
      Graphics2D g2;
      // Create affine transformation holding object
      imgViewPort = new XFViewPort();
      imgViewPort.setStrict(true);
      // The viewport maps the image MBR onto the pixel grid of the image, so ground-coordinate
      // mask geometries land on the right pixels.
      imgViewPort.setDataView(imgMBR[0], imgMBR[1], imgMBR[2], imgMBR[3]);
      imgViewPort.setDeviceView(0, 0, img.getWidth(), img.getHeight());
      xfImg = imgViewPort.getAffineTransform();

      // Masks application
      JSDOGeometry polygonMask = null;
      for (int j = 0; j < polygonMasks.size(); j++) {
        //Original mask
        polygonMask = (JSDOGeometry)polygonMasks.get(j);
        // Shape in screen coord of this mask
        clipShape = polygonMask.createShape(xfImg);
        // creating mask image
        maskImg = new
          BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        g2 = maskImg.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
        // Only the alpha of the fill matters to DST_IN; the colour never reaches the output.
        g2.setPaint(Color.blue);
        g2.fill(clipShape);
        g2.dispose();
        // applying mask
        newImageG.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN,
                                                          1.0f));
        // After the first mask the composite stays DST_IN, and every later mask drawn here clips
        // further.
        newImageG.drawImage(maskImg, 0, 0, null);
      }

      newImageG.dispose();
      newImageG = null;

      return newImage;
    } else {
      return img;
    }
  }

  /**
   * This method keeps the image only along the reprojection boundaries.
   * @param img - Buffered image to be masked
   * @param maskBoundary - Vector of boundaries to keep the image along
   * @param queryWindow - Area of interest (query window)
   * @return Masked image
   */
  private BufferedImage filterReprojectionBoundaries(BufferedImage img, Vector maskBoundary, Rectangle2D queryWindow) {
    // Reduces the median-filtered map image to a band along the reprojection-mask outlines and
    // makes every other pixel transparent. Returns null when there is no image or no outline; the
    // caller checks for null before drawing.
    if (img == null) {
      return null;
    }

    if ((maskBoundary == null) || (maskBoundary.size() < 1)) {
        return null;
    }

    // This viewport manages mask-image affine transform.
    XFViewPort imgViewPort = null;
    // Shape for holding polygon path
    Shape clipShape = null;
    // Masked image
    BufferedImage newImage =
      new BufferedImage(img.getWidth(), img.getHeight(),
                        BufferedImage.TYPE_INT_ARGB);
    // Graphics object for mask processing
    Graphics2D newImageG = newImage.createGraphics();

    newImageG.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                               RenderingHints.VALUE_ANTIALIAS_ON);
    newImageG.drawImage(img, 0, 0, null);
    // AffineTransform for the untransformed image
    AffineTransform xfImg = null;
    BufferedImage boundaryImage;
    Graphics2D bImgGraphics;
    // Create affine transformation holding object
    imgViewPort = new XFViewPort();
    imgViewPort.setStrict(true);
    // Here the whole query window, not one image's MBR, is mapped onto the pixel grid, because the
    // image covers the entire map.
    imgViewPort.setDataView(queryWindow.getMinX(), queryWindow.getMinY(), 
                            queryWindow.getMaxX(), queryWindow.getMaxY());
    imgViewPort.setDeviceView(0, 0, img.getWidth(), img.getHeight());
    xfImg = imgViewPort.getAffineTransform();

    // Create mask for reprojection boundaries
    boundaryImage = new
        BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
    bImgGraphics = boundaryImage.createGraphics();
    bImgGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                       RenderingHints.VALUE_ANTIALIAS_ON);
      
    // boundaries application
    JSDOGeometry polygonMask = null;
    for (int j = 0; j < maskBoundary.size(); j++) {
        //Original mask
        polygonMask = (JSDOGeometry)maskBoundary.get(j);
        // Shape in screen coord of this mask
        clipShape = polygonMask.createShape(xfImg);
        
         bImgGraphics.setColor(Color.red);
         // A 4-pixel stroke keeps roughly two pixels on each side of every outline; the red colour
         // is irrelevant, since only the stroke's alpha is used.
         bImgGraphics.setStroke(new BasicStroke(4f));
         bImgGraphics.draw(clipShape);
     }

     // applying mask
     bImgGraphics.dispose();
     // DST_IN with the stroke image keeps filtered pixels inside the band and clears all others.
     newImageG.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN,
                                                       1.0f));
     newImageG.drawImage(boundaryImage, 0, 0, null);

     newImageG.dispose();
     newImageG = null;
     bImgGraphics = null;
     imgViewPort = null;
     boundaryImage = null;
     return newImage;
  }

  /**
   * FLIP_VERTICAL mirrors rows top to bottom; a null image stays null.
   */
  private BufferedImage flipImage(BufferedImage img){
      if (img == null) {
            return null;
      }

      RenderedOp op = JAI.create("transpose",img,TransposeDescriptor.FLIP_VERTICAL);
      return op.getAsBufferedImage();
  }

  /**
   * This method apply a transformation to the buffered image.
   * @param img - Buffered image to transform
   * @param theta - Transformation angle defined in degrees.
   * @param referencePoint - reference point of rotation (image center if null)
   * @param transformation - transformation kind: 2 shear right (skew), 3 shear left, otherwise rotation
   */
 private BufferedImage transformImage(BufferedImage img, double theta, 
                                       Point2D referencePoint,
                                       int transformation) {
    // The angle in degrees is negated and converted to radians: 30 degrees becomes about -0.5236.
    if (img == null) {
      return null;
    }
    double angle =
      -1 * ((theta * Math.PI) / 180.0);

    RenderedOp dst = null;
    //note that x- and y- axes in image processing are directed to right and downwards respectively
    ParameterBlock pb = new ParameterBlock();
    pb.addSource(img);
    // Transformation 2 shears horizontally and 3 vertically, passing the radian value as the shear
    // amount; any other value rotates.
    if ((transformation == 2) ||
        (transformation == 3)) {
      // Apply shear 
      pb.add((float )angle); // shear angle
      if (transformation == 2) {
        // Skew right
        pb.add(ShearDescriptor.SHEAR_HORIZONTAL); // shear alignment
      } else {
       // Skew Left
       pb.add(ShearDescriptor.SHEAR_VERTICAL); // shear alignment
      }
      pb.add(0.0f); // translate
      pb.add(0.0f); // translate
      // Nearest-neighbour sampling keeps the original cell values instead of blending them.
      pb.add(new InterpolationNearest());
      dst = JAI.create("shear", pb,null);
    } else {
        // Apply rotation
        if ( referencePoint == null) {
            // Integer division puts the default centre on a whole pixel: an image 101 wide rotates
            // about x 50.
            pb.add((float) (img.getWidth() / 2)); // rotation center x
            pb.add((float) (img.getHeight() / 2)); // rotation center y
        } else {
            pb.add((float) referencePoint.getX()); // rotation center x
            pb.add((float) referencePoint.getY()); // rotation center y
        }
        pb.add((float) angle); // rotation angle
        pb.add(new InterpolationNearest());
        dst = JAI.create("rotate", pb, null);
      }
    // Requesting the BufferedImage computes the transformed pixels of the shear or rotation here.
    return dst.getAsBufferedImage();
  }

  /**
   * Writes the raster as an uncompressed 24-bit TGA file: an 18-byte header, then one row of 3 *
   * width bytes per raster row. Band values are expected in 0 to 1 and converted by clampToByte.
   */
  public void saveTGA(String fileName, int width, int height,
                      Raster imageData) throws FileNotFoundException, IOException,
                                               Render3DException {
    byte[] header = null;
    byte[] line = null;
    int i = 0 , j = 0;
    double[] values = null;
    Vector3d color = null;
    int k;

    fileName = fileName.trim ( );
    if ( !fileName.endsWith ( ".tga" ) ) {
    }
    FileOutputStream out = new FileOutputStream ( fileName );
    try {

    // TGA header is 18 bytes long
    header = new byte[18];

    // Header sizes are little-endian 16-bit values; a width of 640 is written as 128 then 2.
    for ( i = 0 ; i < 18 ; i++ ) {
      if ( i == 2 )
        //uncompressed true-color image
        header[i] = 2;
      else if ( i == 12 )
        //width is in 2 bytes
        header[i] = ( byte ) ( width % 256 );
      else if ( i == 13 )
        header[i] = ( byte ) ( width / 256 );
      else if ( i == 14 )
        //height is in 2 bytes
        header[i] = ( byte ) ( height % 256 );
      else if ( i == 15 )
        header[i] = ( byte ) ( height / 256 );
      else if ( i == 16 )
        //24 bits per pixel
        header[i] = 24;
      //image descriptor: top-left origin
      else if ( i == 17 )
        header[i] = 32;
      else
        header[i] = 0;
    }

    //write the header first
    out.write ( header );
    out.flush ( );

    // Rows go out from j = 0 downward, matching the top-left origin set in the header.
    for ( j = 0 ; j < height ; j++ ) {
      //get line by line
      //calculate the line length with 3 bytes per pixel
      line = new byte[3 * width];

      //fill the pixels in this line
      k = 0;
      for ( i = 0 ; i < width ; i++ ) {
        // getPixel fills one entry per band.
        values = new double[imageData.getNumBands ( )];
        //get the pixel value for the imageData(arrays)
        values = imageData.getPixel ( i , j , values );

        // The Vector3d constructor takes the first three entries as x, y and z, so bands 0, 1 and
        // 2 become red, green and blue.
        color = new Vector3d ( values );

        //pixels are written in BGR order
        line[k] = clampToByte ( color.z );
        line[k + 1] = clampToByte ( color.y );
        line[k + 2] = clampToByte ( color.x );

        k += 3;
      }

      //write the line to file
      out.write ( line );

    }
    // The stream is closed in finally, even when a write or pixel read throws.
    out.flush ( );
    } finally {
    //close the stream
    out.close ( );
    }
  }
  
  /**
   * Static helper that draws an already decoded AWT Image over the device rectangle of its MBR,
   * always scaled. Alpha and map rotation are handled as in the instance method, but the image is
   * neither removed from a tracker nor flushed, so it stays with the caller.
   */
  public static void renderImage(Graphics2D g2, Image image,
                                 double[] aMBR, float alpha,
                                 VisContext vContext){
      if(image == null) {
          log.finest("Image is null. Rendering aborted.");
          return;
      }
      
      // Without an MBR there is nowhere to place the image, so nothing is drawn.
      if (aMBR == null) {
        log.warning("Image MBR not defined. Rendering aborted.");
        return;        
      }
      
     log.finest("Image ground mbr="+aMBR[0]+","+aMBR[1]+
                          " "+aMBR[2]+","+aMBR[3]);
     Point2D upperLeft = new java.awt.geom.Point2D.Double();
     Point2D lowerRight = new java.awt.geom.Point2D.Double();

     // transfer image mbr from map data encoding to screen coordinate
     AffineTransform xf = vContext.getAffineXF();
     if(xf != null){
        xf.transform(new java.awt.geom.Point2D.Double(aMBR[0],aMBR[3]),upperLeft);
        xf.transform(new java.awt.geom.Point2D.Double(aMBR[2],aMBR[1]),lowerRight);
     }
    
     if (image != null) {
        int x = (int)upperLeft.getX();
        int y = (int)upperLeft.getY();
        int width = image.getWidth(null);
        int height = image.getHeight(null);

        log.finest("image width: "+width+", height:"+height);

        log.finest("rendering image at: "+x+", "+y);
      
        Composite origComposite = null;
        if ((alpha > 0.0f) && (alpha < 1.0f)) {
              // for alpha transparency
            origComposite = g2.getComposite();
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                                                                 alpha));
         }
      
         // save current tranform
         AffineTransform origTransform = g2.getTransform();
         Object origInterpolationHint = 
             g2.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
         if (origInterpolationHint == null) {
          origInterpolationHint = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
         }
      
         try {
          // for image rotation
          boolean setRotation = false;
          if ((vContext.getRotation()!= 0) && !MapMaker.isSpecial(vContext.getQueryWindow())) {
                  double radRotation =
                      (-1.0 * vContext.getRotation() * Math.PI) / 180.0;
                  java.awt.geom.Point2D refPoint = new java.awt.geom.Point2D.Double();
                  xf.transform(new java.awt.geom.Point2D.Double(vContext.getQueryWindow().getCenterX(),
                           vContext.getQueryWindow().getCenterY()),
                           refPoint);
                  g2.setTransform(AffineTransform.getRotateInstance(radRotation,
                         refPoint.getX(),
                         refPoint.getY()));
          
                  g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                         RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                  setRotation = true;
            }
            // The +1 includes both edge pixels; corners at y 0.0 and 49.0 give a height of 50.
            g2.drawImage(image, x, y,
                   (int)(lowerRight.getX() - upperLeft.getX() + 1),
                   (int)(lowerRight.getY() - upperLeft.getY() + 1),
                   null);
         
          if (setRotation) {
                  g2.setTransform(origTransform);
                  g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                      origInterpolationHint);
            }
         } catch (Exception ex) {
                g2.setTransform(origTransform);
          g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                               origInterpolationHint);
          log.severe(ex.getMessage());
         } finally {
            // restore composite
            if ((alpha > 0.0f) && (alpha < 1.0f)) {
                try {
                      g2.setComposite(origComposite);
                } catch (Exception ex) {}
          }
         }        
      }
  }

  // Parse the float to byte
  private byte clampToByte ( double d ) {
    // Scales a 0-to-1 value to 0 to 255 with truncation: 0.5 becomes 127, 1.2 becomes 306 and is
    // clamped to 255, and -0.1 becomes 0. The byte cast keeps the bit pattern, so 255 is stored as
    // 0xFF.
    int t;

    t = ( int ) ( d * 255 );
    if ( t < 0 )
      t = 0;
    if ( t > 255 )
      t = 255;
    return ( byte ) t;
  }  

  /**
   * Render TIFF image
   * @param g2 (Graphics2D)
   * @param anImage the image to render (byte array)
   * @param aMBR the image MBR
   * @param imageScaling boolean flag that indicates if the image should be scaled
   * @param alpha indicates the transparency level to be used
   * @param vContext the VisContext
   */
  private void renderTIFFImage(Graphics2D g2, byte[] anImage, double[] aMBR,
                           boolean imageScaling, float alpha,
                           VisContext vContext) {
        
    // Decodes TIFF bytes through JAI and then places the result exactly as renderImage places
    // toolkit images.
    if (anImage == null) {
        return;
    }
    ByteArraySeekableStream s = null;

    try {
        // The seekable stream lets the JAI stream operator detect the codec and seek within the
        // TIFF data.
        s = new ByteArraySeekableStream(anImage);
    } catch (Exception e) {
        log.severe("Unable to create TIFF image.");
        return;
    }
    
    // The "stream" operator returns a RenderedOp, which is a PlanarImage, so the conversion below
    // uses getAsBufferedImage.
    RenderedOp img = JAI.create("stream", s);
    
    log.finest("image ground mbr=" + aMBR[0] + "," + aMBR[1] + " " + aMBR[2] +
                           "," + aMBR[3]);
    Point2D upperLeft = new java.awt.geom.Point2D.Double();
    Point2D lowerRight = new java.awt.geom.Point2D.Double();

    // transfer image mbr from map data encoding to screen coordinate
    AffineTransform xf = vContext.getAffineXF();
    if (xf != null) {
      xf.transform(new java.awt.geom.Point2D.Double(aMBR[0], aMBR[3]),
                   upperLeft);
      xf.transform(new java.awt.geom.Point2D.Double(aMBR[2], aMBR[1]),
                   lowerRight);
    }

    if (img != null) {
      int x = (int)upperLeft.getX();
      int y = (int)upperLeft.getY();
      int width = img.getWidth();
      int height = img.getHeight();

      log.finest("image width: " + width + ", height:" + height);

      log.finest("rendering image at: " + x + ", " + y);

      BufferedImage bIng = null;
      if ((Object) img instanceof BufferedImage) {
          log.finer("Rendered Image is buffered image.");
          bIng = (BufferedImage) (Object) img;
      } else {
          log.finer("Rendered Image is not buffered image.");
          if (img instanceof PlanarImage) {
            bIng = ((PlanarImage)img).getAsBufferedImage();
            log.finer("Planar Image converted to BufferedImage.");
          } else {
              // Not rendered image. Image probably not exists.
              log.info("Unable to render this type of Java Image.");
              return;
          }
      }
      
      if (bIng == null) {
          // Not rendered image. Image probably not exists.
          log.info("Unable to render null image.");
          return;
      }
      
      Composite origComposite = null;
      if ((alpha > 0.0f) && (alpha < 1.0f)) {
            // for alpha transparency
          origComposite = g2.getComposite();
          g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                                                               alpha));
       }
    
       // save current tranform
       AffineTransform origTransform = g2.getTransform();
       Object origInterpolationHint = g2.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
       if (origInterpolationHint == null) {
        origInterpolationHint = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
       }
    
       try {
        // for image rotation
        boolean setRotation = false;
        if ((vContext.getRotation()!= 0) && !MapMaker.isSpecial(vContext.getQueryWindow())) {
                double radRotation =
                    (-1.0 * vContext.getRotation() * Math.PI) / 180.0;
                java.awt.geom.Point2D refPoint = new java.awt.geom.Point2D.Double();
                xf.transform(new java.awt.geom.Point2D.Double(vContext.getQueryWindow().getCenterX(),
                         vContext.getQueryWindow().getCenterY()),
                         refPoint);
                g2.setTransform(AffineTransform.getRotateInstance(radRotation,
                       refPoint.getX(),
                       refPoint.getY()));
        
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                       RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                setRotation = true;
          }
          //check preference to for resampling or original image
          if (imageScaling) {
                g2.drawImage(bIng, x, y,
                       (int)(lowerRight.getX() - upperLeft.getX() + 1),
                       (int)(lowerRight.getY() - upperLeft.getY() + 1),
                       null);
          } else {//original image
              log.finest("Drawing image in original resolution.");
                if (!vContext.getDeviceWindow().contains(10,
                     height - y) &&
                    !vContext.getDeviceWindow().contains(width -
                     x, 10)) {
                    // draw in original size
                    g2.drawImage(bIng, x, y, null);
                } else {
                    // add additional pixels to rendering
                    g2.drawImage(bIng, x, y, width + 1,
                             height + 1, null);
                }
          }
          if (setRotation) {
                g2.setTransform(origTransform);
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                    origInterpolationHint);
          }

       } catch (Exception ex) {
              g2.setTransform(origTransform);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                             origInterpolationHint);
        log.severe(ex.getMessage());
       } finally {
          // restore composite
          if ((alpha > 0.0f) && (alpha < 1.0f)) {
              try {
                    g2.setComposite(origComposite);
              } catch (Exception ex) {}
        }
          // The decoded TIFF pixels are flushed in finally once drawing is done.
          bIng.flush();
          bIng = null;
       }
    
    }    
    
  }
}
