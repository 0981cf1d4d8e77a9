package oracle.sdovis.theme;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Vector3d;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.DataException;
import oracle.sdovis.GeoRasterTheme;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.raytracing.Camera;
import oracle.sdovis.raytracing.Group;
import oracle.sdovis.raytracing.PerspectiveCamera;

/**
 * Producer of a shaded-relief theme: it loads the elevation images of the theme's GeoRaster
 * definition through a GeoRaster theme, and ray traces each one as a height field (the first
 * band's values as heights) lit by the definition's lights, seen from its camera (position,
 * direction, up vector and vertical angle) in an image of its display size (one pixel a cell
 * when none is given), with its ambient light, background colour and number of bounces. The
 * heights are scaled so that the whole elevation range stands weight quarters of the image's
 * larger side (weight 1, as a theme read from the database has it, a quarter); the camera
 * position is read in the same frame, the image's larger side being 1, x eastward from the
 * image's west edge, y northward from its south edge and z up. Where the images lie and how
 * they are turned comes from the GeoRaster producer.
 */
public class ShadedReliefThemeProducer implements ThemeDataProducer
{
  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  private final Theme owner;
  private final ShadedReliefThemeDefinition def;
  private final GeoRasterTheme georTheme;
  private final GeoRasterThemeProducer georProducer;
  /** The shaded images by the decimal string of their index, like the GeoRaster producer's. */
  private final HashMap renderedImages = new HashMap();

  public ShadedReliefThemeProducer(Theme owner)
  {
    this(owner, null);
  }

  public ShadedReliefThemeProducer(Theme owner, Object[] bindValues)
  {
    this.owner = owner;
    this.def = (ShadedReliefThemeDefinition)owner.getDefinition();
    this.georTheme = new GeoRasterTheme((GeoRasterThemeDefinition)def.getGeorDef(), bindValues);
    this.georProducer = (GeoRasterThemeProducer)georTheme.getProducer();
  }

  public Theme getTheme()
  {
    return owner;
  }

  /** Loads the elevation images of the window and shades each; returns their number. */
  public int prepareData(Rectangle2D extent, VisContext context) throws DataException
  {
    renderedImages.clear();
    georTheme.setDecorator(owner.getDecorator());
    int n = georProducer.prepareData(extent, context);
    for (int i = 0; i < georProducer.size(); i++)
    {
      RenderedImage elevations = georProducer.getRenderedImage(i);
      if (elevations == null)
        continue;
      try
      {
        renderedImages.put(String.valueOf(i), shade(elevations));
      }
      catch (Exception e)
      {
        log.log(Level.WARNING, "cannot shade image " + i + " of theme " + def.getName(), e);
      }
    }
    return n;
  }

  /** The shaded image of the elevation image. */
  private RenderedImage shade(RenderedImage elevations) throws Exception
  {
    Raster raster = elevations.getData();
    int w = raster.getWidth(), h = raster.getHeight();
    double[][] z = new double[h][w];
    double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
    for (int r = 0; r < h; r++)
    {
      for (int c = 0; c < w; c++)
      {
        double v = raster.getSampleDouble(raster.getMinX() + c, raster.getMinY() + r, 0);
        z[r][c] = v;
        min = Math.min(min, v);
        max = Math.max(max, v);
      }
    }
    double size = Math.max(w, h);
    double scale = max > min ? def.getWeight() / 4.0 * size / (max - min) : 0;
    for (int r = 0; r < h; r++)
      for (int c = 0; c < w; c++)
        z[r][c] = (z[r][c] - min) * scale;

    Group scene = def.getGroup() != null ? def.getGroup() : new Group(z, null);
    Camera cam = def.getCamera();
    Vector3d p = cam.getPosition();
    // from the frame of the definition (larger side 1, y from the south edge) to grid cells
    Camera gridCam = new PerspectiveCamera(
      new Vector3d(p.x * size, p.y * size - (h - 1), p.z * size),
      cam.getDirection(), cam.getUp(), ((PerspectiveCamera)cam).getVerticalAngle());
    return scene.render(gridCam, def.getDispW(), def.getDispH(), def.getLights(),
                        def.getAmbientLight(), def.getBackgroundColor(), def.getBounces());
  }

  public HashMap getRenderedImages()
  {
    return renderedImages;
  }

  /** The shaded image of the index; null when there is none. */
  public RenderedImage getShadedReliefRenderedImage(int index)
  {
    return (RenderedImage)renderedImages.get(String.valueOf(index));
  }

  public double[][] getMBRs()
  {
    return georProducer.getMBRs();
  }

  public boolean isImageFlipped(int index)
  {
    return georProducer.isImageFlipped(index);
  }

  public double getImageRotation(int index)
  {
    return georProducer.getImageRotation(index);
  }

  public Point2D getImageRotationRefPoint(int index)
  {
    return georProducer.getImageRotationRefPoint(index);
  }

  public JSDOGeometry getImageRotationMask(int index)
  {
    return georProducer.getImageRotationMask(index);
  }

  public int getImageTransformation(int index)
  {
    return georProducer.getImageTransformation(index);
  }

  public JSDOGeometry getPolygonMask()
  {
    return georProducer.getPolygonMask();
  }

  public JSDOGeometry getImageReprojectionMask(int index)
  {
    return georProducer.getImageReprojectionMask(index);
  }

  public String getImageModelLocation(int index)
  {
    return georProducer.getImageModelLocation(index);
  }

  public void postPreparation(VisContext context)
  {
    georProducer.postPreparation(context);
  }

  public int size()
  {
    return georProducer.size();
  }

  public StyledFeature getStyledFeature(int index)
  {
    return null;
  }

  public StyledFeature[] getStyledFeatures()
  {
    return null;
  }

  public void setStyledFeatures(StyledFeature[] features)
  {
    // images carry no styled features
  }

  public double[] getDataMBR()
  {
    return georProducer.getDataMBR();
  }

  public StyledFeature[] getSelectedFeatures(Rectangle2D window)
  {
    return null;
  }

  public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D window, String name)
  {
    return null;
  }

  public StyledFeature getNewStyledFeatureInstance()
  {
    return null;
  }

  public void abort()
  {
    georProducer.abort();
  }

  public void destroy()
  {
    renderedImages.clear();
    georProducer.destroy();
  }
}
