/*
 * Encodes a 5 by 3 ARGB image with PNGMaker, decodes the bytes with ImageIO, and requires every
 * pixel, alpha included, to read back unchanged.
 */
package oracle.sdovis.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class PNGMakerTest {

  @Test
  void argbImageReadsBackPixelForPixel() throws Exception {
    BufferedImage img = new BufferedImage(5, 3, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < 3; y++)
      for (int x = 0; x < 5; x++)
        img.setRGB(x, y, ((40 * x + 10) << 24) | (x * 50 << 16) | (y * 80 << 8) | (x + y) * 20);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new PNGMaker(out).encode(img);
    BufferedImage back = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));

    for (int y = 0; y < 3; y++)
      for (int x = 0; x < 5; x++)
        assertEquals(img.getRGB(x, y), back.getRGB(x, y), "pixel " + x + "," + y);
  }
}
