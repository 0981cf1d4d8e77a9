package oracle.sdovis.util;

import java.util.HashMap;

/**
 * A hash table keyed by int values, such as a set of SRIDs.
 */
public class IntHashtable
{
  private final HashMap<Integer, Object> map = new HashMap<Integer, Object>();

  public synchronized Object put(int key, Object value)
  {
    return map.put(key, value);
  }

  public synchronized Object get(int key)
  {
    return map.get(key);
  }

  public synchronized int size()
  {
    return map.size();
  }

  public synchronized void clear()
  {
    map.clear();
  }
}
