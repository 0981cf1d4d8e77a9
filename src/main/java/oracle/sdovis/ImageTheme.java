package oracle.sdovis;

import java.awt.geom.Rectangle2D;

import oracle.sdovis.ds.DBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.theme.ImageThemeDefinition;
import oracle.sdovis.theme.ImageThemeProducer;

/**
ImageTheme contains one or more images stored in database. A loadable image theme
is defined from a user-supplied image query that retrieves the images and
corresponding MBRs directly from the image source tables. For each image
that needs to be rendered, the MBR of the image needs to be supplied. Also
supplied as input is an image format string indicating the image format.
The format string can be any one of these:
<UL>
<LI>FORMAT_GIF</LI>
<LI>FORMAT_TIFF</LI>
<LI>FORMAT_JPEG</LI>
<LI>FORMAT_PNG</LI>
<LI>FORMAT_ECW</LI></UL>
 */

public class ImageTheme extends Theme
{
  /** Format flag for GIF. */
  public static final String FORMAT_GIF = "GIF";

  /** Format flag for TIFF. */
  public static final String FORMAT_TIFF = "TIFF";

  /** Format flag for JPEG. */
  public static final String FORMAT_JPEG= "JPEG";

  /** Format flag for PNG. */
  public static final String FORMAT_PNG= "PNG";

  /** Format flag for ECW. */
  public static final String FORMAT_ECW = "ECW";

  /**
  Constructor for Theme.
  @param name theme name
  @param dsName data source name
  @param imageQuery query to get images and MBRs
  */
  public ImageTheme(String name, String dsName, String imageQuery)
  {
    ImageThemeDefinition def= new ImageThemeDefinition();
    def.setName(name);
    def.setDataSourceName(dsName);
    def.setImageQuery(imageQuery);
    // DSManager.get must return a DBDataSource for dsName. Any other source type throws
    // ClassCastException here.
    def.set9i(((DBDataSource) DSManager.get(dsName)).is9i());
    // A theme built from a query is marked as user-defined and not predefined.
    def.setPredefined(false);

    setDefinition(def);
    setProducer(new ImageThemeProducer(this));
  }

  /**
  Constructor for user-defined theme.
  @param def user-defined theme definition
  */
  public ImageTheme(ImageThemeDefinition def)
  {
    setDefinition(def);
    setProducer(new ImageThemeProducer(this));
  }

  /**
  Constructor for predefined theme.
  */
  public ImageTheme() {}

  /**
  Destroy method to clean up.
  */
  @Override
  public void destroy()
  {
    // After this call the theme has no definition, and calling producer methods is no longer
    // valid.
    decorator= null;
    producer.destroy();
    definition= null;
  }

  /**
  Check for the theme text label set in the theme decorator.

  @return true if a theme text label was created, false otherwise
  */
  @Override
  public boolean isTextLabelPresent()
  {
    // Image features do not have labels.
    return false;
  }

  /**
  Retrieves the images and corresponding MBRs from the image source specified
  by the user-supplied query, plus any input filter and switch settings.
  @param mbr query window in model coordinates
  @param context context for this query
  @return number of returned features
  @exception DataException if a data error occurs
  */
  @Override
  public int prepareData(Rectangle2D mbr, VisContext context)
    throws DataException
  {
    // The image query and filters are carried out by the ImageThemeProducer attached in the
    // constructors.
    return getProducer().prepareData(mbr, context);
  }

  /**
  Returns all images in this image theme.
  @return array of byte arrays to hold image data from all images
  in this theme
  */
  public byte[][] getImages()
  {
    // The producer must be an ImageThemeProducer, which both data constructors install. Images and
    // MBRs are returned at matching indexes.
    return ((ImageThemeProducer) producer).getImages();
  }

  /**
  Returns the MBRs of all images in this image theme.
  @return array of double arrays to hold MBRs of all images in this
  theme
  */
  public double[][] getMBRs()
  {
    return ((ImageThemeProducer) producer).getMBRs();
  }
}
