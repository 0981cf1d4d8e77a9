package oracle.xdo.generator.graphics2d;

import java.io.File;
import java.util.Hashtable;

/**
 * Plain stand-in for the PDF generator's Graphics2D (no served PDF library is used here). The
 * project only registers TrueType font files with it (PDFTTFcache.registerTTF); this stand-in
 * records each font name with its file and draws no PDF.
 */
public class XDOGraphics2D {
  private final Hashtable<String, String> fonts = new Hashtable<String, String>();

  /** Records the TrueType file of a font name; a file that does not exist is not recorded. */
  public void registerFont(String fontName, String ttfPath) {
    if (fontName != null && ttfPath != null && new File(ttfPath).isFile()) {
      fonts.put(fontName, ttfPath);
    }
  }
}
