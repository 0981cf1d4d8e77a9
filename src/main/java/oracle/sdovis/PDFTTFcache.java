/*
 * Keeps a static table, shared by all callers, from font names to TrueType files in a temporary
 * directory, and registers each font with an XDOGraphics2D for PDF output. setTemporaryDirectory
 * must be called before registerTTF, which otherwise returns false and records nothing. cleanCache
 * empties the table and deletes the writable .ttf files in that directory. cleanCacheForDataSource
 * does the same only for files whose name starts with the lower-cased data source name and an
 * underscore.
 */
package oracle.sdovis;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.xdo.generator.graphics2d.XDOGraphics2D;

public class PDFTTFcache {

  //
  // Cache of TTF fonts registered for PDF graphics
  //

  private static Logger log = 
      LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
  
  /**
   * Once set, the path ends with the file separator, so registerTTF can append a bare file name;
   * for example /tmp/fonts becomes /tmp/fonts/ where the separator is /.
   */
  static String ttfTempDir = null;
  /**
   * Keyed by font name; each value is the full path of the font file.
   */
  static Hashtable<String, String> ttfRegs = new Hashtable<String, String>();

  public static void setTemporaryDirectory(String path)
  {
    if (path == null) {
      ttfTempDir = null;
    } else if (path.endsWith(File.separator + "") == false) {
      ttfTempDir = path + File.separator;
    } else {
      ttfTempDir = path;
    }
  }

  public static String getTemporaryDirectory()
  {
    return ttfTempDir;
  }

  public static void cleanCache()
  {
    ttfRegs.clear();
    if (ttfTempDir != null) {
      File tdir = new File(ttfTempDir);  // Test for temp dir ...
      if ((tdir != null) && tdir.isDirectory()) { // Delete all TTFs there ...
        try {
          File[] a_ttfs = tdir.listFiles();
          if (a_ttfs != null && a_ttfs.length > 0) {
            // Delete TTF files ...
            //
            for (int i = 0; i < a_ttfs.length; i++) { // Delete TTFs ...
              // Skips directories, read-only files and names not ending in .ttf (the test is
              // case-sensitive), so other files in the directory are left alone.
              if (a_ttfs[i].isDirectory() == false
                  && a_ttfs[i].canWrite() == true
                  && a_ttfs[i].getName().endsWith(".ttf") == true) {
                a_ttfs[i].delete();
              }
            }
          }
        } catch (Exception ex) {
          log.warning("Unable to delete all temporary TTFs.\n" +
                                  ex.getMessage());
        }
      }
    }
  }

  public static void cleanCacheForDataSource(String dsrc)
  {
    if (dsrc == null)
      return;

    ArrayList alst = new ArrayList();

    Enumeration<String> enu = ttfRegs.keys();
    while (enu.hasMoreElements()) {
      String key = enu.nextElement();
      String pname = ttfRegs.get(key);
      File fl = new File(pname);

      // Matching is on the file name, not the font key: for data source MVDEMO a path ending in
      // mvdemo_arial.ttf matches, while MVDEMO_arial.ttf does not, because the prefix is
      // lower-cased.
      if (fl != null && fl.getName().startsWith(dsrc.toLowerCase() + "_")) {
        alst.add(key);
      }
    }

    // Keys are removed only after the enumeration ends, so the table is not changed while it is
    // being walked.
    for (int i = 0; i < alst.size(); i++) {
      String key = (String) alst.get(i);
      ttfRegs.remove(key);
    }

    if (ttfTempDir != null) {
      File tdir = new File(ttfTempDir);
      if (tdir != null && tdir.isDirectory()) { // Delete all TTFs there ...
        try {
          File[] a_ttfs = tdir.listFiles();
          if (a_ttfs != null && a_ttfs.length > 0) {
            // Delete TTF files ...
            //
            for (int i = 0; i < a_ttfs.length; i++) { // Delete TTFs ...
              if (a_ttfs[i].isDirectory() == false &&
                  a_ttfs[i].canWrite() == true &&
                  a_ttfs[i].getName().startsWith(dsrc.toLowerCase() + "_") ==
                  true &&
                  a_ttfs[i].getName().endsWith(".ttf") == true) {
                a_ttfs[i].delete();
              }// end of if (...
            } // end of for (int i = 0; ...
          } // end of if (a_ttfs != null ...
        } catch (Exception ex) {
          log.warning("Unable to delete all temporary TTFs for data source [" +
                                  dsrc + "].\n" +
                                  ex.getMessage());
        }
      }
    }
  }

  public static String getFilePathForTTF(String tname)
  { // Get file path for the given TTF ...
    if (tname == null) {
      return null;
    }

    // Null when the font was never registered or its entry has been cleaned.
    return ttfRegs.get(tname);
  }

  // Register a font name with its file in the temporary directory:
  //
  public static boolean registerTTF(String tname, String tpath, XDOGraphics2D pdfg)
  {
    boolean res = false;

    if (tname != null && ttfTempDir != null && tpath != null && pdfg != null)
    {
      // tpath is appended straight to the directory, so it is taken as a file name relative to it.
      ttfRegs.put(tname, ttfTempDir + tpath);

      log.finest("TTF font [" +
                              tname +
                              "] being registered with temporary file [" +
                              ttfTempDir + tpath + "] for PDF graphics.");
      pdfg.registerFont(tname, ttfTempDir + tpath);
      res = true;
    }
    return res;
  }

    
}
