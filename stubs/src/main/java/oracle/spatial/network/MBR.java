package oracle.spatial.network;

/**
 * Stand-in for the Spatial network API's MBR: an axis-aligned rectangle given by its lower left
 * and upper right corners, used to read only the part of a network that lies in a window.
 */
public class MBR {
  final double minX, minY, maxX, maxY;

  MBR(double[] lowerLeft, double[] upperRight) {
    minX = Math.min(lowerLeft[0], upperRight[0]);
    minY = Math.min(lowerLeft[1], upperRight[1]);
    maxX = Math.max(lowerLeft[0], upperRight[0]);
    maxY = Math.max(lowerLeft[1], upperRight[1]);
  }

  /** Whether the rectangle (x1,y1)-(x2,y2) touches this one. */
  boolean intersects(double x1, double y1, double x2, double y2) {
    return x1 <= maxX && x2 >= minX && y1 <= maxY && y2 >= minY;
  }

  public String toString() {
    return "MBR(" + minX + "," + minY + "," + maxX + "," + maxY + ")";
  }
}
