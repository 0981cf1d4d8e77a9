package oracle.sdovis.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class PNGMakerTest {

  static BufferedImage roundTrip(BufferedImage img) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new PNGMaker(out).encode(img);
    return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
  }

  @Test
  void argbImageReadsBackPixelForPixel() throws Exception {
    BufferedImage img = new BufferedImage(5, 3, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < 3; y++)
      for (int x = 0; x < 5; x++)
        img.setRGB(x, y, ((40 * x + 10) << 24) | (x * 50 << 16) | (y * 80 << 8) | (x + y) * 20);
    BufferedImage back = roundTrip(img);
    for (int y = 0; y < 3; y++)
      for (int x = 0; x < 5; x++)
        assertEquals(img.getRGB(x, y), back.getRGB(x, y), "pixel " + x + "," + y);
  }

  @Test
  void twoColourPaletteImageReadsBack() throws Exception {
    // 1 bit a pixel, a width that does not fill the last byte, and a transparent first entry
    IndexColorModel icm = new IndexColorModel(1, 2, new byte[] {0, (byte) 255},
        new byte[] {0, 0}, new byte[] {0, (byte) 200}, new byte[] {0, (byte) 255});
    BufferedImage img = new BufferedImage(11, 2, BufferedImage.TYPE_BYTE_BINARY, icm);
    for (int x = 0; x < 11; x += 3)
      img.setRGB(x, 1, 0xFFFF00C8);
    BufferedImage back = roundTrip(img);
    for (int y = 0; y < 2; y++)
      for (int x = 0; x < 11; x++)
        assertEquals(img.getRGB(x, y), back.getRGB(x, y), "pixel " + x + "," + y);
  }
}
