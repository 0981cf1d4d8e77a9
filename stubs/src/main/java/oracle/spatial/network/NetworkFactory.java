package oracle.spatial.network;

/** Stand-in for the Spatial network API's NetworkFactory: makes the MBR of a window. */
public class NetworkFactory {
  private NetworkFactory() {
  }

  /**
   * @param lowerLeft x and y of one corner
   * @param upperRight x and y of the opposite corner
   */
  public static MBR createMBR(double[] lowerLeft, double[] upperRight) {
    return new MBR(lowerLeft, upperRight);
  }
}
