package oracle.spatial.georaster.image;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

/**
 * Stand-in for the GeoRaster API's image processing utility: per-band operations on the red,
 * green and blue bands of an image (alpha is kept). Each returns a new ARGB image, or null when
 * it cannot be done (an empty image, or for normalize and equalize a band of one value only).
 */
public class GeoRasterImageProcessUtil {
  private BufferedImage image;

  public GeoRasterImageProcessUtil(RenderedImage image) {
    setImage(image);
  }

  public void setImage(RenderedImage img) {
    if (img == null || img instanceof BufferedImage) {
      image = (BufferedImage) img;
      return;
    }
    java.awt.image.WritableRaster r =
        img.getColorModel().createCompatibleWritableRaster(img.getWidth(), img.getHeight());
    img.copyData(r.createWritableTranslatedChild(img.getMinX(), img.getMinY()));
    image = new BufferedImage(img.getColorModel(), r, img.getColorModel().isAlphaPremultiplied(),
                              null);
  }

  private interface BandMap {
    /** The map of each value 0..255 of band b (0 red, 1 green, 2 blue), or null. */
    int[] map(int b, int[] histogram);
  }

  private RenderedImage apply(BandMap m) {
    if (image == null) {
      return null;
    }
    int w = image.getWidth(), h = image.getHeight();
    int[] px = image.getRGB(0, 0, w, h, null, 0, w);
    int[][] luts = new int[3][];
    for (int b = 0; b < 3; b++) {
      int[] hist = new int[256];
      for (int p : px) {
        hist[(p >> (16 - 8 * b)) & 0xff]++;
      }
      luts[b] = m.map(b, hist);
      if (luts[b] == null) {
        return null;
      }
    }
    for (int i = 0; i < px.length; i++) {
      int p = px[i];
      px[i] = (p & 0xff000000) | (luts[0][(p >> 16) & 0xff] << 16) |
              (luts[1][(p >> 8) & 0xff] << 8) | luts[2][p & 0xff];
    }
    BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    out.setRGB(0, 0, w, h, px, 0, w);
    return out;
  }

  private static int clamp(double v) {
    return (int) Math.max(0, Math.min(255, Math.round(v)));
  }

  /** Linear map of [low, high] onto [0, 255]. */
  private static int[] stretch(double low, double high) {
    int[] lut = new int[256];
    for (int v = 0; v < 256; v++) {
      lut[v] = high <= low ? clamp(v) : clamp((v - low) * 255.0 / (high - low));
    }
    return lut;
  }

  /** Stretches each band from its own minimum and maximum to 0..255. */
  public RenderedImage amplitudeRescaling() {
    return apply((b, hist) -> {
      int lo = 0, hi = 255;
      while (lo < 255 && hist[lo] == 0) lo++;
      while (hi > 0 && hist[hi] == 0) hi--;
      return stretch(lo, hi);
    });
  }

  /** Stretches the values low..high of every band to 0..255. */
  public RenderedImage amplitudeRescaling(int low, int high) {
    return apply((b, hist) -> stretch(low, high));
  }

  /** Moves each band to mean 128 and a standard deviation of 255/6. */
  public RenderedImage normalize() {
    return apply((b, hist) -> {
      double n = 0, s = 0, s2 = 0;
      for (int v = 0; v < 256; v++) {
        n += hist[v];
        s += (double) v * hist[v];
        s2 += (double) v * v * hist[v];
      }
      double mean = s / n, sd = Math.sqrt(Math.max(0, s2 / n - mean * mean));
      if (n == 0 || sd == 0) {
        return null;
      }
      int[] lut = new int[256];
      for (int v = 0; v < 256; v++) {
        lut[v] = clamp(128 + (v - mean) * (255.0 / 6) / sd);
      }
      return lut;
    });
  }

  /** Spreads each band's values so that its histogram becomes flat. */
  public RenderedImage equalize() {
    return apply((b, hist) -> {
      long n = 0;
      for (int v = 0; v < 256; v++) n += hist[v];
      int first = 0;
      while (first < 256 && hist[first] == 0) first++;
      if (n == 0 || hist[first] == n) {
        return null;
      }
      int[] lut = new int[256];
      long cum = 0;
      for (int v = 0; v < 256; v++) {
        cum += hist[v];
        lut[v] = clamp((cum - hist[first]) * 255.0 / (n - hist[first]));
      }
      return lut;
    });
  }

  /** Stretches each band from its 2nd to its 98th percentile to 0..255. */
  public RenderedImage piecewiseLinearStretch() {
    return apply((b, hist) -> {
      long n = 0;
      for (int v = 0; v < 256; v++) n += hist[v];
      int lo = -1, hi = -1;
      long cum = 0;
      for (int v = 0; v < 256; v++) {
        cum += hist[v];
        if (lo < 0 && cum >= 0.02 * n) lo = v;
        if (hi < 0 && cum >= 0.98 * n) hi = v;
      }
      return stretch(Math.max(lo, 0), Math.max(hi, 0));
    });
  }

  /** Adds the value to every band. */
  public RenderedImage changeBrightness(int value) {
    return apply((b, hist) -> {
      int[] lut = new int[256];
      for (int v = 0; v < 256; v++) lut[v] = clamp(v + value);
      return lut;
    });
  }

  /** Scales every band about 128 by value/256 (256 leaves it as it is). */
  public RenderedImage changeContrast(int value) {
    return apply((b, hist) -> {
      int[] lut = new int[256];
      for (int v = 0; v < 256; v++) lut[v] = clamp(128 + (v - 128) * value / 256.0);
      return lut;
    });
  }

  /** Sets every band value within [low, high] to the given value. */
  public RenderedImage changeThreshold(double low, double high, double value) {
    return apply((b, hist) -> {
      int[] lut = new int[256];
      for (int v = 0; v < 256; v++) lut[v] = (v >= low && v <= high) ? clamp(value) : v;
      return lut;
    });
  }
}
