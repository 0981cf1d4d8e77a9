package oracle.sdovis.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.sdovis.CacheMgr2;

/**
 * A named group of cached objects in a sub-region of the cache manager. Each object is stored
 * with its size in bytes, counted against the manager's limit. When there is no room the least
 * recently used objects of the group make way, except in a pinned group, which keeps what it
 * holds and stores nothing more once full.
 */
public class CacheGroup
{
  private static class Entry
  {
    final Object value;
    final long size;

    Entry(Object value, long size)
    {
      this.value = value;
      this.size = size;
    }
  }

  private final String name;
  private final int zoomLevel;
  private final boolean pinned;
  private final LinkedHashMap<Object, Entry> entries = new LinkedHashMap<Object, Entry>(64, 0.75f, true);
  private long size = 0L;
  private long hits = 0L, misses = 0L;

  public CacheGroup(String name, int zoomLevel, boolean pinned)
  {
    this.name = name;
    this.zoomLevel = zoomLevel;
    this.pinned = pinned;
  }


  public String getName()
  {
    return name;
  }

  public boolean isPinned()
  {
    return pinned;
  }

  /** The cached object, or null. */
  public synchronized Object get(Object key)
  {
    Entry e = key == null ? null : entries.get(key);
    if (e == null)
    {
      misses++;
      return null;
    }
    hits++;
    return e.value;
  }

  /** Stores the object under the key, replacing what was there, if the cache has room for it. */
  public synchronized void put(Object key, Object value, long objectSize)
  {
    if (key == null || value == null)
      return;
    remove(key);
    int s = (int)Math.min(objectSize, Integer.MAX_VALUE);
    if (!pinned)
    {
      for (Iterator<Entry> it = entries.values().iterator(); !CacheMgr2.hasRoom(s) && it.hasNext(); )
      {
        Entry old = it.next();
        it.remove();
        release(old.size);
      }
    }
    if (!CacheMgr2.hasRoom(s))
      return;
    entries.put(key, new Entry(value, objectSize));
    size += objectSize;
    CacheMgr2.increaseSize(objectSize);
  }

  /** Drops the object of the key. */
  public synchronized void remove(Object key)
  {
    Entry e = key == null ? null : entries.remove(key);
    if (e != null)
      release(e.size);
  }

  /** Drops every object. */
  public synchronized void clear()
  {
    entries.clear();
    CacheMgr2.decreaseSize(size);
    size = 0L;
  }



  private void release(long objectSize)
  {
    size -= objectSize;
    CacheMgr2.decreaseSize(objectSize);
  }

  /** One line of statistics, indented by the given number of tabs. */
  public synchronized String report(int indent)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < indent; i++)
      sb.append('\t');
    sb.append("group ").append(name).append(pinned ? " (pinned)" : "")
      .append(": zoom level=").append(zoomLevel)
      .append(", objects=").append(entries.size())
      .append(", size=").append(size / 1024).append(" kb")
      .append(", hits=").append(hits).append(", misses=").append(misses).append('\n');
    return sb.toString();
  }
}
