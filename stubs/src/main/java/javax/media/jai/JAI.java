package javax.media.jai;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import javax.media.jai.operator.ShearDescriptor;

/**
 * Stand-in for JAI's operation factory (JAI is not served). It runs, at once and on Java2D, the
 * operations this project creates, with JAI's parameter order:
 * <ul>
 * <li>"scale": source; x scale, y scale, x translation, y translation (floats); Interpolation</li>
 * <li>"rotate": source; x and y of the centre, angle in radians (floats); Interpolation</li>
 * <li>"shear": source; shear (float); ShearDescriptor direction; x and y translation (floats);
 * Interpolation</li>
 * <li>"transpose": source; TransposeDescriptor.FLIP_VERTICAL</li>
 * <li>"MedianFilter": source; MedianFilterDescriptor.MEDIAN_MASK_SQUARE; mask size</li>
 * <li>"stream": an InputStream, decoded through ImageIO (TIFF included)</li>
 * </ul>
 * Geometric results are ARGB images of the bounds of the transformed source, with their upper
 * left corner at (0,0); places that no source pixel covers stay transparent.
 */
public final class JAI {
  /** Rendering hint naming the BorderExtender of an area or geometric operation. */
  public static final RenderingHints.Key KEY_BORDER_EXTENDER = new RenderingHints.Key(8101) {
    public boolean isCompatibleValue(Object val) {
      return val instanceof BorderExtender;
    }
  };

  private JAI() {
  }

  public static RenderedOp create(String opName, RenderedImage src, Object param) {
    ParameterBlock pb = new ParameterBlock();
    pb.addSource(src);
    pb.add(param);
    return create(opName, pb, null);
  }

  public static RenderedOp create(String opName, Object param) {
    if (!"stream".equalsIgnoreCase(opName)) {
      throw new IllegalArgumentException("Unsupported JAI operation: " + opName);
    }
    try {
      BufferedImage img = ImageIO.read((InputStream) param);
      if (img == null) {
        throw new IllegalArgumentException("No decoder for the stream");
      }
      return new RenderedOp(img);
    } catch (IOException e) {
      throw new IllegalArgumentException("Unable to decode the stream: " + e.getMessage(), e);
    }
  }

  public static RenderedOp create(String opName, ParameterBlock pb, RenderingHints hints) {
    BufferedImage src = toBuffered((RenderedImage) pb.getSource(0));
    String op = opName.toLowerCase();
    if (op.equals("scale")) {
      double sx = pb.getFloatParameter(0), sy = pb.getFloatParameter(1);
      int w = Math.max(1, (int) Math.round(src.getWidth() * sx));
      int h = Math.max(1, (int) Math.round(src.getHeight() * sy));
      BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = dst.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                         Interpolation.hintOf(pb.getObjectParameter(4)));
      g.drawImage(src, 0, 0, w, h, null);
      g.dispose();
      return new RenderedOp(dst);
    } else if (op.equals("rotate")) {
      AffineTransform at = AffineTransform.getRotateInstance(pb.getFloatParameter(2),
          pb.getFloatParameter(0), pb.getFloatParameter(1));
      return new RenderedOp(transform(src, at, pb.getObjectParameter(3)));
    } else if (op.equals("shear")) {
      double shear = pb.getFloatParameter(0);
      boolean horizontal = ShearDescriptor.SHEAR_HORIZONTAL.equals(pb.getObjectParameter(1));
      double tx = pb.getFloatParameter(2), ty = pb.getFloatParameter(3);
      AffineTransform at = horizontal ? new AffineTransform(1, 0, shear, 1, tx, 0)
                                      : new AffineTransform(1, shear, 0, 1, 0, ty);
      return new RenderedOp(transform(src, at, pb.getObjectParameter(4)));
    } else if (op.equals("transpose")) {
      AffineTransform at = new AffineTransform(1, 0, 0, -1, 0, src.getHeight());
      return new RenderedOp(transform(src, at, null));
    } else if (op.equals("medianfilter")) {
      return new RenderedOp(median(src, pb.getIntParameter(1)));
    }
    throw new IllegalArgumentException("Unsupported JAI operation: " + opName);
  }

  private static BufferedImage toBuffered(RenderedImage img) {
    if (img instanceof BufferedImage) {
      return (BufferedImage) img;
    }
    java.awt.image.WritableRaster r =
        img.getColorModel().createCompatibleWritableRaster(img.getWidth(), img.getHeight());
    img.copyData(r.createWritableTranslatedChild(img.getMinX(), img.getMinY()));
    return new BufferedImage(img.getColorModel(), r,
                             img.getColorModel().isAlphaPremultiplied(), null);
  }

  /** Draws src through at into an image of the transformed bounds, moved to the origin. */
  private static BufferedImage transform(BufferedImage src, AffineTransform at, Object interp) {
    Rectangle b = at.createTransformedShape(
        new Rectangle(0, 0, src.getWidth(), src.getHeight())).getBounds();
    BufferedImage dst = new BufferedImage(Math.max(1, b.width), Math.max(1, b.height),
                                          BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = dst.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, Interpolation.hintOf(interp));
    g.translate(-b.x, -b.y);
    g.drawImage(src, at, null);
    g.dispose();
    return dst;
  }

  /**
   * Median of each colour channel over a size x size square around each pixel. Past the image
   * border the nearest edge pixels are read again, so the result keeps the source size.
   */
  private static BufferedImage median(BufferedImage src, int size) {
    int w = src.getWidth(), h = src.getHeight(), half = size / 2;
    int[] in = src.getRGB(0, 0, w, h, null, 0, w);
    int[] out = new int[in.length];
    int n = size * size;
    int[][] ch = new int[4][n];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int k = 0;
        for (int dy = -half; dy <= half; dy++) {
          int yy = Math.min(h - 1, Math.max(0, y + dy));
          for (int dx = -half; dx <= half; dx++) {
            int p = in[yy * w + Math.min(w - 1, Math.max(0, x + dx))];
            for (int c = 0; c < 4; c++) {
              ch[c][k] = (p >>> (24 - 8 * c)) & 0xff;
            }
            k++;
          }
        }
        int v = 0;
        for (int c = 0; c < 4; c++) {
          Arrays.sort(ch[c], 0, n);
          v |= ch[c][n / 2] << (24 - 8 * c);
        }
        out[y * w + x] = v;
      }
    }
    BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    dst.setRGB(0, 0, w, h, out, 0, w);
    return dst;
  }
}
