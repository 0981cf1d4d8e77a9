package oracle.spatial.georaster;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the GeoRaster API's metadata object: what this stand-in reads from a raster's
 * metadata document. Elements are found by their local names:
 * <ul>
 * <li>rasterInfo: cellDepth (e.g. 8BIT_U), dimensionSize elements (attribute type ROW, COLUMN or
 * BAND, child size), ULTCoordinate (row, column), blocking (rowBlockSize, columnBlockSize,
 * bandBlockSize), interleaving (BSQ, BIL or BIP), pyramid (maxLevel), compression (type: NONE,
 * DEFLATE, or an image format ImageIO decodes such as JPEG-F)</li>
 * <li>spatialReferenceInfo: SRID, modelCoordinateLocation (CENTER or UPPERLEFT), and the affine
 * cell-to-model relation of a polynomialModel: rowOff, columnOff, xOff, yOff and the two
 * polynomialCoefficients lists (the first gives the row, the second the column), each the
 * coefficients of 1, x and y, where x and y are model coordinates less xOff and yOff</li>
 * <li>layerInfo: objectLayer and subLayer elements (child layerNumber), each with NODATA values
 * (child NODATA, or NODATA elements with value, or rangeLower and rangeUpper)</li>
 * </ul>
 */
public class JGeoRasterMeta {
  private final RasterInfo rasterInfo = new RasterInfo();
  private final SpatialReferenceInfo sri = new SpatialReferenceInfo();
  private final LayerInfo layerInfo = new LayerInfo();

  JGeoRasterMeta(String xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    Element root = doc.getDocumentElement();

    Element ri = first(root, "rasterInfo");
    if (ri != null) {
      String depth = text(ri, "cellDepth");
      if (depth != null) {
        String digits = depth.replaceAll("[^0-9].*$", "");
        rasterInfo.cellDepthBits = digits.isEmpty() ? 8 : Integer.parseInt(digits);
        rasterInfo.signed = depth.endsWith("_S");
        rasterInfo.real = depth.endsWith("REAL");
      }
      NodeList dims = ri.getElementsByTagNameNS("*", "dimensionSize");
      for (int i = 0; i < dims.getLength(); i++) {
        Element d = (Element) dims.item(i);
        String type = d.getAttribute("type");
        Long size = number(text(d, "size"));
        int idx = "ROW".equalsIgnoreCase(type) ? 0 : "COLUMN".equalsIgnoreCase(type) ? 1
                  : "BAND".equalsIgnoreCase(type) ? 2 : -1;
        if (idx >= 0) {
          rasterInfo.dims[idx] = size;
        }
      }
      Element ult = first(ri, "ULTCoordinate");
      if (ult != null) {
        rasterInfo.ult[0] = number(text(ult, "row"));
        rasterInfo.ult[1] = number(text(ult, "column"));
      }
      Element bl = first(ri, "blocking");
      if (bl != null) {
        rasterInfo.blockSize[0] = number(text(bl, "rowBlockSize"));
        rasterInfo.blockSize[1] = number(text(bl, "columnBlockSize"));
        rasterInfo.blockSize[2] = number(text(bl, "bandBlockSize"));
      }
      rasterInfo.interleaving = text(ri, "interleaving");
      Element pyr = first(ri, "pyramid");
      if (pyr != null) {
        rasterInfo.pyramidMaxLevel = number(text(pyr, "maxLevel"));
      }
      Element comp = first(ri, "compression");
      if (comp != null) {
        rasterInfo.compression = text(comp, "type");
      }
    }

    Element sr = first(root, "spatialReferenceInfo");
    if (sr != null) {
      Long srid = number(text(sr, "SRID"));
      sri.srid = srid == null ? 0 : srid.intValue();
      sri.location = text(sr, "modelCoordinateLocation");
      Element pm = first(sr, "polynomialModel");
      if (pm != null) {
        sri.rowOff = dbl(pm.getAttribute("rowOff"), text(pm, "rowOff"));
        sri.colOff = dbl(pm.getAttribute("columnOff"), text(pm, "columnOff"));
        sri.xOff = dbl(pm.getAttribute("xOff"), text(pm, "xOff"));
        sri.yOff = dbl(pm.getAttribute("yOff"), text(pm, "yOff"));
        NodeList coefs = pm.getElementsByTagNameNS("*", "polynomialCoefficients");
        if (coefs.getLength() >= 2) {
          sri.setCoefficients(coefs(coefs.item(0)), coefs(coefs.item(1)));
        }
      }
    }

    Element li = first(root, "layerInfo");
    if (li != null) {
      Element ol = first(li, "objectLayer");
      if (ol != null) {
        layerInfo.setObjectLayer(subLayer(ol));
      }
      NodeList subs = li.getElementsByTagNameNS("*", "subLayer");
      for (int i = 0; i < subs.getLength(); i++) {
        Element s = (Element) subs.item(i);
        Long n = number(text(s, "layerNumber"));
        if (n != null) {
          layerInfo.setSubLayer(n.intValue(), subLayer(s));
        }
      }
    }
  }

  private static SubLayerInfo subLayer(Element e) {
    SubLayerInfo s = new SubLayerInfo();
    NodeList nd = e.getElementsByTagNameNS("*", "NODATA");
    for (int i = 0; i < nd.getLength(); i++) {
      Element n = (Element) nd.item(i);
      if (n.getParentNode() != e) {
        continue;
      }
      String value = text(n, "value");
      String lo = text(n, "rangeLower"), hi = text(n, "rangeUpper");
      if (lo != null && hi != null) {
        s.addNODATARange(Double.parseDouble(lo), Double.parseDouble(hi));
      } else if (value != null) {
        s.addNODATAValue(Double.parseDouble(value));
      } else if (n.getTextContent().trim().length() > 0) {
        s.addNODATAValue(Double.parseDouble(n.getTextContent().trim()));
      }
    }
    return s;
  }

  private static Element first(Element e, String name) {
    NodeList l = e.getElementsByTagNameNS("*", name);
    return l.getLength() == 0 ? null : (Element) l.item(0);
  }

  private static String text(Element e, String name) {
    Element c = first(e, name);
    return c == null ? null : c.getTextContent().trim();
  }

  private static Long number(String s) {
    return s == null || s.isEmpty() ? null : Long.valueOf((long) Double.parseDouble(s));
  }

  private static double dbl(String attr, String elem) {
    String s = attr != null && !attr.isEmpty() ? attr : elem;
    return s == null || s.isEmpty() ? 0 : Double.parseDouble(s);
  }

  private static double[] coefs(Node n) {
    String[] t = n.getTextContent().trim().split("[\\s,]+");
    double[] c = new double[3];
    for (int i = 0; i < 3 && i < t.length; i++) {
      c[i] = Double.parseDouble(t[i]);
    }
    return c;
  }

  public RasterInfo getRasterInfo() {
    return rasterInfo;
  }

  public SpatialReferenceInfo getSpatialReferenceInfo() {
    return sri;
  }

  public LayerInfo getLayerInfo() {
    return layerInfo;
  }

  /** Size, layout and pyramid of the cells. Dimension 0 is rows, 1 columns, 2 bands. */
  public static class RasterInfo {
    int cellDepthBits = 8;
    boolean signed, real;
    final Long[] dims = new Long[3];
    final Long[] ult = new Long[2];
    final Long[] blockSize = new Long[3];
    String interleaving = "BSQ";
    Long pyramidMaxLevel;
    String compression;

    public Long getDimensionSize(int dim) {
      return dim < dims.length ? dims[dim] : null;
    }

    public int getCellDepthBits() {
      return cellDepthBits;
    }

    public String getInterleaving() {
      return interleaving;
    }

    /** The cell coordinate (0 row, 1 column) of the upper left cell, or null. */
    public Long getULTCoordinate(int dim) {
      return dim < ult.length ? ult[dim] : null;
    }

    public Long getPyramidMaxLevel() {
      return pyramidMaxLevel;
    }

    long rows() {
      return dims[0] == null ? 0 : dims[0].longValue();
    }

    long columns() {
      return dims[1] == null ? 0 : dims[1].longValue();
    }

    long bands() {
      return dims[2] == null ? 1 : dims[2].longValue();
    }

    long blockSize(int dim, long whole) {
      return blockSize[dim] == null || blockSize[dim].longValue() <= 0 ? whole
             : blockSize[dim].longValue();
    }
  }

  /**
   * The affine relation between cells and the model: row = rowOff + r0 + rx (x - xOff) +
   * ry (y - yOff), and the same for columns. At pyramid level L cell coordinates are divided by
   * 2^L.
   */
  public static class SpatialReferenceInfo {
    int srid;
    String location;
    double rowOff, colOff, xOff, yOff;
    double[] r = {0, 0, -1}, c = {0, 1, 0};
    private final FunctionalFittingModel model = new FunctionalFittingModel();

    void setCoefficients(double[] row, double[] col) {
      r = row;
      c = col;
      model.set(row, col);
    }

    public int getModelSRID() {
      return srid;
    }

    public String getModelCoordinateLocation() {
      return location;
    }

    /** Model (x, y) of the cell (row, column) at the pyramid level. */
    public double[] getModelCoordinate(double row, double column, long level) {
      double s = Math.pow(2, level);
      double dr = row * s - rowOff - r[0], dc = column * s - colOff - c[0];
      double det = r[1] * c[2] - r[2] * c[1];
      if (det == 0) {
        return null;
      }
      double x = (dr * c[2] - r[2] * dc) / det;
      double y = (r[1] * dc - dr * c[1]) / det;
      return new double[] {x + xOff, y + yOff};
    }

    /** Cell (row, column) of the model point (x, y) at the pyramid level. */
    public double[] getCellCoordinate(double x, double y, long level) {
      double s = Math.pow(2, level);
      double dx = x - xOff, dy = y - yOff;
      return new double[] {(rowOff + r[0] + r[1] * dx + r[2] * dy) / s,
                           (colOff + c[0] + c[1] * dx + c[2] * dy) / s};
    }

    public FunctionalFittingModel getFunctionalFittingModel() {
      return model;
    }
  }

  /**
   * The cell-to-model relation as numerator polynomials over x, y and z, with terms ordered by
   * index 4 px + 2 py + pz: 1, z, y, yz, x, xz, xy, xyz. For the affine relation read here only
   * terms 0, 2 and 4 are set.
   */
  public static class FunctionalFittingModel {
    private final Vector rowNum = new Vector(), colNum = new Vector();

    FunctionalFittingModel() {
      set(new double[] {0, 0, -1}, new double[] {0, 1, 0});
    }

    void set(double[] row, double[] col) {
      fill(rowNum, row);
      fill(colNum, col);
    }

    private static void fill(Vector v, double[] a) {
      v.clear();
      double[] t = {a[0], 0, a[2], 0, a[1], 0, 0, 0};
      for (int i = 0; i < t.length; i++) {
        v.add(Double.valueOf(t[i]));
      }
    }

    public Vector getRowNumerator() {
      return rowNum;
    }

    public Vector getColNumerator() {
      return colNum;
    }
  }
}
