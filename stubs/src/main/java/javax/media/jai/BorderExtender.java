package javax.media.jai;

/**
 * Stand-in for JAI's BorderExtender (JAI is not served). Java2D's scaling reads edge pixels
 * again past the image border, which is what BORDER_COPY asks for; no other kind is called.
 */
public class BorderExtender {
  public static final int BORDER_COPY = 2;

  private BorderExtender() {
  }

  public static BorderExtender createInstance(int kind) {
    return new BorderExtender();
  }
}
