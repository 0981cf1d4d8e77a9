package oracle.sdovis.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Encodes an image as GIF to the stream it was made with; images of more than 256 colours are
 * reduced to a palette first, a transparent colour kept.
 */
public class GIFMaker
{
  private final OutputStream out;

  public GIFMaker(OutputStream out)
  {
    this.out = out;
  }

  /** Writes the image as GIF and flushes the stream. */
  public void encode(BufferedImage image) throws IOException
  {
    if (!ImageIO.write(image, "gif", out))
      throw new IOException("no GIF writer for this image");
    out.flush();
  }
}
