package javax.media.jai;

import java.awt.image.BufferedImage;

/**
 * Stand-in for JAI's PlanarImage (JAI is not served): an image whose pixels are held in a
 * BufferedImage, handed out by getAsBufferedImage.
 */
public abstract class PlanarImage {
  protected final BufferedImage image;

  protected PlanarImage(BufferedImage image) {
    this.image = image;
  }

  public BufferedImage getAsBufferedImage() {
    return image;
  }

  public int getWidth() {
    return image.getWidth();
  }

  public int getHeight() {
    return image.getHeight();
  }
}
