package oracle.spatial.security;

/**
 * Stand-in for the Spatial Java API's ChecksumHelper. DECODES NOTHING: decAsc hands back its
 * argument as given. The stored values it is called on are hidden by the original library on
 * purpose, and no decoder for them is written here.
 */
public class ChecksumHelper {
  private ChecksumHelper() {
  }

  /** Returns s unchanged (no decoding is done). */
  public static String decAsc(String s) {
    return s;
  }
}
