/*
 * Pools BufferedImages process-wide, keyed by width, height and image type, so that canvases can
 * be reused. getImage hands out a cached image that is not busy and marks it busy, or creates a
 * new one; freeImage clears the busy flag, so callers must pair the two calls. Entries are stored
 * under "<base>_c<n>", and countMap records the highest n issued per base. The access-ordered map
 * evicts its least recently used entry once the limit is passed, unless that entry is busy. The
 * static mutators synchronize on the class.
 */
package oracle.sdovis.util;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CanvasCache {
  public final static int DEFAULT_LIMIT = 120;

  private static int canvasLimit = DEFAULT_LIMIT;
  /**
   * Maps entry key to ImageEntry.
   */
  private static LinkedHashMap cache;
  /**
   * Maps a size/type key base to the highest suffix index in use.
   */
  private static HashMap countMap;
  private static long hitCount = 0;
  private static long missCount = 0;

  private CanvasCache() {
    init();
  }

  public static synchronized void init() {
    destroy();
    // The true flag selects access order, so each get moves an entry to the young end and eviction
    // targets the least recently accessed entry.
    cache = new LinkedHashMap(canvasLimit+1, 0.75F, true) {
        public boolean removeEldestEntry(Map.Entry eldest) {
          // Runs after each put and can remove at most the eldest entry. If that entry is busy,
          // the map is left above the limit.
          boolean doRemove = (size() > canvasLimit);

          if (doRemove) {
            ImageEntry ie = (ImageEntry)eldest.getValue();
            if (ie.busy == true) {
              // We never close an image that is still being used.
              doRemove = false;
            }
            else {
              String keyBase = getKeyBase(ie.image);
              int cnt = ((Integer)countMap.get(keyBase)).intValue();
              // The count drops only when the evicted key holds the highest index. For example,
              // with _c1.._c3, evicting _c3 leaves 2, but evicting _c1 keeps 3 and leaves a gap
              // that the scans step over.
              if (eldest.getKey().equals(keyBase + "_c" + cnt)) { cnt--; }
              countMap.put(keyBase, new Integer(cnt));
            }
          }
          
          return doRemove;
        }
      };
    countMap = new HashMap();
  }

  /**
   * Flushes every cached image, busy ones included, and nulls both maps; the next getImage
   * rebuilds them through init.
   */
  public static synchronized void destroy() {
    if (cache == null) {
      return;
    }

    Iterator it = cache.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry me = (Map.Entry)it.next();
      ImageEntry ie = (ImageEntry)me.getValue();
      ie.image.flush();
      ie.image = null;
      me = null;
    }

    cache.clear();
    cache = null;

    if (countMap != null) {
      countMap.clear();
      countMap = null;
    }
  }

  /**
   * The new limit is read at the next put; it does not shrink the cache at once.
   */
  public static synchronized void setCanvasLimit(int limit) {
    canvasLimit = limit;
  }

  public static synchronized int getCanvasLimit() {
    return canvasLimit;
  }

  public static synchronized BufferedImage getImage(int width, int height, int imageType) {
    if (cache == null) {
      init();
    }
    String keyBase = getKeyBase(width, height, imageType);
    Integer n = (Integer)countMap.get(keyBase);
    if (n == null) {
      // Don't have any image of this size.
      return createImage(width, height, imageType, 0);
    }

    // Already have at least one image of the given size.
    String key = keyBase + "_c";
    int cnt = n.intValue();
    // Example: with count 3, _c1 busy and _c2 free, _c2 is returned. If all three are busy, the
    // new image is stored as _c4.
    for (int i=1; i<=cnt; i++) {
      ImageEntry ie = null;
      String entryKey = key + i;
      try {
        ie = (ImageEntry)cache.get(entryKey);
        if (ie.busy == true) {
          // Is being used -- try next image.
          continue;
        }

        // Found one that is available.
        ie.busy = true;
        ie.lastAccessedTime = System.currentTimeMillis();
        ie.accessCount++;
        hitCount++;
        return ie.image;
      }
      catch (NullPointerException npe) {
	System.out.println("NPE caught on key: " + entryKey);
      }
    }

    // Didn't find any available image -- create and cache a new one.
    return createImage(width, height, imageType, cnt);
  }

  private static final String getKeyBase(int width, int height, int imageType) {
    return "img_w" + width + "_h" + height + "_t" + imageType;
  }

  private static final String getKeyBase(BufferedImage image) {
    return getKeyBase(image.getWidth(), image.getHeight(), image.getType());
  }

  /**
   * Stores the new image already busy at startIndex+1 and raises the count to match. The miss is
   * counted before allocating, so a failed allocation, which returns null, still counts.
   */
  protected static synchronized BufferedImage createImage(int width, int height, int imageType,
							  int startIndex) {
    try {
      missCount++;
      String keyBase = getKeyBase(width, height, imageType);
      BufferedImage image = new BufferedImage(width, height, imageType);
      ImageEntry ie = new ImageEntry();
      ie.image = image;
      ie.busy = true;
      ie.lastAccessedTime = System.currentTimeMillis();
      ie.accessCount++;
      startIndex++;
      // This put can trigger eviction of the eldest entry.
      cache.put(keyBase + "_c" + startIndex, ie);
      countMap.put(keyBase, new Integer(startIndex));
      
      return image;
    }
    catch (OutOfMemoryError oome) {
      System.out.println("OOM error!  Current stats: " + printStats());
      System.out.println("width: " + width + ", height: " + height);
      return null;
    }
  }

  /**
   * Matches by identity against the entries of the image's size, so the image should come from
   * getImage and its key base must still be in countMap. The image stays cached for reuse after
   * being flushed.
   */
  public static synchronized void freeImage(BufferedImage image) {
    String keyBase = getKeyBase(image.getWidth(), image.getHeight(), 
				image.getType());
    int cnt = ((Integer)countMap.get(keyBase)).intValue();
    String key = keyBase + "_c";

    for (int i=1; i<=cnt; i++) {
      String entryKey = key + i;
      ImageEntry ie = (ImageEntry)cache.get(entryKey);
      if (ie != null && image == ie.image) {
        image.flush();
	ie.busy = false;
	return;
      }
    }
  }

  public static long getImageCount() {
    return (long)((cache != null)?cache.size(): 0);
  }

  public static long getHitCount() {
    return hitCount;
  }

  public static long getMissCount() {
    return missCount;
  }

  public static String printStats() {
    String ret = new String("\ntotal # of cached images: " + getImageCount() + "\n");
    ret += "total hit count: " + getHitCount() + "\n";
    ret += "total miss count: " + getMissCount() + "\n";
    return ret;
  }

  /**
   * busy is true while the image is handed out; lastAccessedTime and accessCount are updated on
   * each handout.
   */
  public static class ImageEntry {
    BufferedImage image;
    boolean busy = false;
    long lastAccessedTime;
    long accessCount;
  }

}
