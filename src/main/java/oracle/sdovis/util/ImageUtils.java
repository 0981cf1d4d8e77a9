package oracle.sdovis.util;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.IdentityHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import oracle.mapviewer.share.util.LogFactory;

/**
 * Loading of images (from a URL, a file or encoded bytes) and waiting for toolkit images to be
 * decoded, through one shared media tracker.
 */
public class ImageUtils
{
  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  private static final MediaTracker tracker = new MediaTracker(new Component() { });
  private static final IdentityHashMap<Image, Integer> trackedIds = new IdentityHashMap<Image, Integer>();
  private static int nextId = 0;

  /** The image at the URL, fully decoded; null when it cannot be read or decoded. */
  public static Image blockingLoad(URL url)
  {
    try (InputStream in = url.openStream())
    {
      return blockingLoad(in.readAllBytes());
    }
    catch (IOException e)
    {
      log.log(Level.WARNING, "cannot load image from " + url, e);
      return null;
    }
  }

  /** The image in the file, fully decoded; null when there is no such file or it cannot be decoded. */
  public static Image blockingLoad(String fileName)
  {
    if (fileName == null || !new File(fileName).isFile())
      return null;
    try
    {
      return blockingLoad(java.nio.file.Files.readAllBytes(new File(fileName).toPath()));
    }
    catch (IOException e)
    {
      log.log(Level.WARNING, "cannot load image file " + fileName, e);
      return null;
    }
  }

  /** The image encoded in the bytes (PNG, GIF, JPEG, BMP, …); null when they hold no image. */
  public static Image blockingLoad(byte[] data)
  {
    if (data == null || data.length == 0)
      return null;
    try
    {
      BufferedImage bi = ImageIO.read(new ByteArrayInputStream(data));
      if (bi != null)
        return bi;
    }
    catch (Exception e)
    {
      log.log(Level.FINEST, "image i/o cannot decode the image, trying the toolkit", e);
    }
    Image img = java.awt.Toolkit.getDefaultToolkit().createImage(data);
    boolean ok = waitForImage(img);
    removeImageFromTracker(img);
    return ok && img.getWidth(null) > 0 ? img : null;
  }

  /**
   * Waits until the image is fully loaded. Returns false when loading failed or was interrupted.
   * The image stays in the tracker until removeImageFromTracker is called.
   */
  public static boolean waitForImage(Image image)
  {
    if (image == null)
      return false;
    if (image instanceof BufferedImage)
      return true;
    int id;
    synchronized (trackedIds)
    {
      Integer known = trackedIds.get(image);
      if (known == null)
      {
        known = nextId++;
        trackedIds.put(image, known);
        tracker.addImage(image, known);
      }
      id = known;
    }
    try
    {
      tracker.waitForID(id);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
      return false;
    }
    return !tracker.isErrorID(id);
  }

  /** Lets the tracker forget the image. */
  public static void removeImageFromTracker(Image image)
  {
    if (image == null)
      return;
    synchronized (trackedIds)
    {
      Integer id = trackedIds.remove(image);
      if (id != null)
        tracker.removeImage(image, id);
    }
  }

  /** The image as a BufferedImage with an alpha channel. */
  public static BufferedImage makeBufferedImage(Image image)
  {
    return makeBufferedImage(image, BufferedImage.TYPE_INT_ARGB);
  }

  /** The image drawn into a new BufferedImage of the given type (a BufferedImage.TYPE_ value). */
  public static BufferedImage makeBufferedImage(Image image, int imageType)
  {
    waitForImage(image);
    int w = Math.max(1, image.getWidth(null));
    int h = Math.max(1, image.getHeight(null));
    BufferedImage bi = new BufferedImage(w, h, imageType);
    Graphics2D g = bi.createGraphics();
    g.drawImage(image, 0, 0, null);
    g.dispose();
    removeImageFromTracker(image);
    return bi;
  }
}
