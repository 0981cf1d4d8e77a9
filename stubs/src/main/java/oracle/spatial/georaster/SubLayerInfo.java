package oracle.spatial.georaster;

import java.util.Vector;

/**
 * Stand-in for the GeoRaster API's SubLayerInfo: the NODATA values and NODATA value ranges of one
 * layer (or of the whole raster object), as the raster's metadata gives them.
 */
public class SubLayerInfo {
  private final Vector nodataValues = new Vector();
  private final Vector nodataRanges = new Vector();

  void addNODATAValue(double v) {
    nodataValues.add(Double.valueOf(v));
  }

  void addNODATARange(double lower, double upper) {
    nodataRanges.add(Double.valueOf(lower));
    nodataRanges.add(Double.valueOf(upper));
  }

  /** The single NODATA values (Doubles). */
  public Vector getNODATAValue() {
    return nodataValues;
  }

  /** The NODATA ranges as consecutive (lower, upper) Double pairs. */
  public Vector getNODATARange() {
    return nodataRanges;
  }
}
