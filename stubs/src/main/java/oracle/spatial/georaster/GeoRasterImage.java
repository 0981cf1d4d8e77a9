package oracle.spatial.georaster;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

import oracle.spatial.geometry.JGeometry;

/**
 * Stand-in for the GeoRaster API's image object: reads a window of cells of one pyramid level
 * from the raster data table (columns RASTERID, PYRAMIDLEVEL, BANDBLOCKNUMBER, ROWBLOCKNUMBER,
 * COLUMNBLOCKNUMBER, RASTERBLOCK) and turns the red, green, blue and alpha layers (numbered from
 * 1) into an ARGB image. Cells whose value is a NODATA value or in a NODATA range become
 * transparent. Uncompressed blocks hold cells of cellDepth bits, big-endian, in the raster's
 * interleaving; DEFLATE blocks hold such cells deflated; other blocks are images ImageIO decodes.
 * Reprojection and bitmap masks are work of the database's GeoRaster engine, which this
 * stand-in does not have: those calls throw.
 */
public class GeoRasterImage {
  private final Connection conn;
  private final String rdt;
  private final Long rasterId;
  private final JGeoRasterMeta meta;
  private int red = 1, green = 2, blue = 3, alpha = -1;
  private final List<double[]> nodata = new ArrayList<double[]>();

  GeoRasterImage(Connection conn, String rdt, Long rasterId, JGeoRasterMeta meta) {
    this.conn = conn;
    this.rdt = rdt;
    this.rasterId = rasterId;
    this.meta = meta;
    if (meta.getRasterInfo().bands() < 3) {
      red = green = blue = 1;
    }
  }

  public void setRed(int layer) { red = layer; }

  public void setGreen(int layer) { green = layer; }

  public void setBlue(int layer) { blue = layer; }

  public void setAlpha(int layer) { alpha = layer; }

  /** Cells of that value show as mapped (null: transparent). */
  public void addNodataMapping(double value, Object mapped, boolean transparent) {
    nodata.add(new double[] {value, value});
  }

  /** Cells in [lower, upper] show as mapped (null: transparent). */
  public void addNodataMapping(double lower, double upper, Object mapped, boolean transparent) {
    nodata.add(new double[] {lower, upper});
  }

  /**
   * The image of cells row0..row1, col0..col1 (inclusive) of the pyramid level; ref receives
   * the window read.
   */
  public RenderedImage getRasterImage(int level, long row0, long col0, long row1, long col1,
                                      long[] ref) throws Exception {
    JGeoRasterMeta.RasterInfo ri = meta.getRasterInfo();
    long rows = ri.rows() >> level, cols = ri.columns() >> level, bands = ri.bands();
    row1 = Math.min(row1, rows - 1);
    col1 = Math.min(col1, cols - 1);
    if (row1 < row0 || col1 < col0) {
      return null;
    }
    long rb = Math.min(ri.blockSize(0, rows), Math.max(rows, 1));
    long cb = Math.min(ri.blockSize(1, cols), Math.max(cols, 1));
    long bb = ri.blockSize(2, bands);
    int w = (int) (col1 - col0 + 1), h = (int) (row1 - row0 + 1);
    int[] layers = {red, green, blue, alpha};
    double[][] cells = new double[4][w * h];
    boolean[] nd = new boolean[w * h];
    PreparedStatement ps = conn.prepareStatement(
        "select bandBlockNumber, rowBlockNumber, columnBlockNumber, rasterBlock from " + rdt +
        " where rasterId = ? and pyramidLevel = ? and rowBlockNumber between ? and ?" +
        " and columnBlockNumber between ? and ?");
    try {
      ps.setLong(1, rasterId.longValue());
      ps.setInt(2, level);
      ps.setLong(3, row0 / rb);
      ps.setLong(4, row1 / rb);
      ps.setLong(5, col0 / cb);
      ps.setLong(6, col1 / cb);
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        long bandBlock = rs.getLong(1), rowBlock = rs.getLong(2), colBlock = rs.getLong(3);
        Blob blob = rs.getBlob(4);
        if (blob == null) {
          continue;
        }
        Raster block = decode(blob.getBytes(1, (int) blob.length()), (int) rb, (int) cb,
                              (int) Math.min(bb, bands - bandBlock * bb), ri);
        for (int k = 0; k < 4; k++) {
          long band = layers[k] - 1 - bandBlock * bb;
          if (layers[k] < 1 || band < 0 || band >= block.getNumBands()) {
            continue;
          }
          for (int y = 0; y < block.getHeight(); y++) {
            long row = rowBlock * rb + y;
            for (int x = 0; x < block.getWidth(); x++) {
              long col = colBlock * cb + x;
              if (row < row0 || row > row1 || col < col0 || col > col1) {
                continue;
              }
              int i = (int) ((row - row0) * w + (col - col0));
              double v = block.getSampleDouble(x, y, (int) band);
              cells[k][i] = v;
              for (double[] r : nodata) {
                if (k < 3 && v >= r[0] && v <= r[1]) {
                  nd[i] = true;
                }
              }
            }
          }
        }
      }
      rs.close();
    } finally {
      ps.close();
    }
    if (ref != null && ref.length >= 4) {
      ref[0] = row0;
      ref[1] = col0;
      ref[2] = row1;
      ref[3] = col1;
    }
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    for (int i = 0; i < w * h; i++) {
      int a = nd[i] ? 0 : alpha > 0 ? clamp(cells[3][i]) : 255;
      img.setRGB(i % w, i / w, (a << 24) | (clamp(cells[0][i]) << 16) |
                               (clamp(cells[1][i]) << 8) | clamp(cells[2][i]));
    }
    return img;
  }

  private static int clamp(double v) {
    return (int) Math.max(0, Math.min(255, Math.round(v)));
  }

  /** One block's cells as a raster of rows x cols cells and the given bands. */
  private static Raster decode(byte[] data, int rows, int cols, int bands,
                               JGeoRasterMeta.RasterInfo ri) throws Exception {
    String comp = ri.compression == null ? "NONE" : ri.compression.toUpperCase();
    if (!comp.equals("NONE") && !comp.equals("DEFLATE")) {
      BufferedImage bi = ImageIO.read(new ByteArrayInputStream(data));
      if (bi == null) {
        throw new SQLException("Unable to decode a " + comp + " raster block");
      }
      return bi.getRaster();
    }
    if (comp.equals("DEFLATE")) {
      Inflater inf = new Inflater();
      inf.setInput(data);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      while (!inf.finished()) {
        int n = inf.inflate(buf);
        if (n == 0 && (inf.needsInput() || inf.needsDictionary())) {
          break;
        }
        out.write(buf, 0, n);
      }
      data = out.toByteArray();
    }
    java.awt.image.WritableRaster r = Raster.createWritableRaster(
        new java.awt.image.BandedSampleModel(java.awt.image.DataBuffer.TYPE_DOUBLE, cols, rows,
                                             bands), null);
    int bits = ri.cellDepthBits;
    ByteBuffer bb = ByteBuffer.wrap(data);
    String il = ri.interleaving == null ? "BSQ" : ri.interleaving.toUpperCase();
    long n = (long) rows * cols * bands;
    for (long i = 0; i < n; i++) {
      int band, row, col;
      if (il.equals("BIP")) {
        band = (int) (i % bands); col = (int) (i / bands % cols); row = (int) (i / bands / cols);
      } else if (il.equals("BIL")) {
        col = (int) (i % cols); band = (int) (i / cols % bands); row = (int) (i / cols / bands);
      } else {
        col = (int) (i % cols); row = (int) (i / cols % rows); band = (int) (i / cols / rows);
      }
      double v;
      if (bits < 8) {
        long bit = i * bits;
        if (bit / 8 >= data.length) {
          break;
        }
        v = (data[(int) (bit / 8)] >> (8 - bits - (int) (bit % 8))) & ((1 << bits) - 1);
      } else {
        int bytes = bits / 8;
        if ((i + 1) * bytes > data.length) {
          break;
        }
        int p = (int) (i * bytes);
        if (ri.real) {
          v = bytes == 4 ? bb.getFloat(p) : bb.getDouble(p);
        } else if (bytes == 1) {
          v = ri.signed ? data[p] : data[p] & 0xff;
        } else if (bytes == 2) {
          v = ri.signed ? bb.getShort(p) : bb.getShort(p) & 0xffff;
        } else {
          v = ri.signed ? bb.getInt(p) : bb.getInt(p) & 0xffffffffL;
        }
      }
      r.setSample(col, row, band, v);
    }
    return r;
  }

  /** Masked images come from the bitmap masks the database's GeoRaster engine keeps. */
  public RenderedImage getRasterImageWithMask(int level, long row0, long col0, long row1,
                                              long col1, Vector layers, int zeroMapping,
                                              int oneMapping, long[] ref) throws Exception {
    throw new UnsupportedOperationException("Bitmap masks are not read by this stand-in");
  }

  /** Reprojection is done by the database's GeoRaster engine. */
  public RenderedImage getReprojectedRasterImage(int level, long row0, long col0, long row1,
                                                 long col1, String mode, int srid, long[] ref,
                                                 Object options) throws Exception {
    throw new UnsupportedOperationException("Reprojection is not done by this stand-in");
  }

  /** The model area of the last reprojected image: none, as none is made. */
  public JGeometry getOutArea() {
    return null;
  }
}
