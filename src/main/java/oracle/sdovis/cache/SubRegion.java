package oracle.sdovis.cache;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A named part of the cache manager (one per data source user and URL, or per purpose such as
 * WFS capabilities) holding cache groups by name.
 */
public class SubRegion
{
  private final String name;
  private final Hashtable groups = new Hashtable();

  public SubRegion(String name)
  {
    this.name = name;
  }


  /** Creates the group, replacing (and emptying) one of the same name. */
  public synchronized CacheGroup createNewGroup(String groupName, int zoomLevel, boolean pinned)
  {
    CacheGroup old = (CacheGroup)groups.get(groupName);
    if (old != null)
      old.clear();
    CacheGroup group = new CacheGroup(groupName, zoomLevel, pinned);
    groups.put(groupName, group);
    return group;
  }

  public synchronized boolean groupExists(String groupName)
  {
    return groupName != null && groups.containsKey(groupName);
  }

  public synchronized CacheGroup getGroup(String groupName)
  {
    return groupName == null ? null : (CacheGroup)groups.get(groupName);
  }

  /** Empties the group and drops it. */
  public synchronized void removeGroup(String groupName)
  {
    CacheGroup group = getGroup(groupName);
    if (group != null)
    {
      group.clear();
      groups.remove(groupName);
    }
  }

  /** Empties every group and drops them all. */
  public synchronized void clear()
  {
    invalidate();
    groups.clear();
  }

  /** Empties every group; the groups stay. */
  public synchronized void invalidate()
  {
    for (Enumeration e = groups.elements(); e.hasMoreElements(); )
      ((CacheGroup)e.nextElement()).clear();
  }

  /** Statistics of the sub-region and its groups, indented by the given number of tabs. */
  public synchronized String report(int indent)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < indent; i++)
      sb.append('\t');
    sb.append("sub region ").append(name).append(": ").append(groups.size()).append(" groups\n");
    for (Enumeration e = groups.elements(); e.hasMoreElements(); )
      sb.append(((CacheGroup)e.nextElement()).report(indent + 1));
    return sb.toString();
  }
}
