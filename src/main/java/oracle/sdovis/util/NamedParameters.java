package oracle.sdovis.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Utility class for managing parameters. A set of parameters is defined by
 * adding key-value pairs.
 *
 */
public class NamedParameters
{
  /**
   * Keys are Strings. Values may be any object, though get casts to String. Hashtable rejects null
   * keys and null values with NullPointerException.
   */
  Hashtable hm;

  public NamedParameters()
  {
    // The initial capacity of 23 is only a sizing hint and has no effect on behavior.
    hm = new Hashtable(23);
  }

  /**
   * Add parameters from the input parameters into this parameters; parameters in
   * this parameters having the same names as those in the input parameters will
   * be replaced with those in the input parameters.
   *
   * @param nps input parameters
   */
  public void add(NamedParameters nps)
  {
    String key;
    Enumeration e = nps.hm.keys();
    while (e.hasMoreElements())
    {
      key = (String) e.nextElement();

      // The remove is redundant with put, which already replaces. A null value from getObject throws
      // NullPointerException in put. Values of any type are copied through getObject and addObject.
      remove(key);
      addObject(key, nps.getObject(key));
    }
  }

  /**
   * Add a key-value pair. An existing value will be replaced if they have the
   * same key.
   *
   * @param key a key
   * @param value a String value
   */
  public void add(String key, String value)
  {
    hm.put(key, value);
  }

  /**
   * Add a key-value pair. An existing value will be replaced if they have the
   * same key.
   *
   * @param key a key
   * @param value an Object
   */
  public void addObject(String key, Object value)
  {
    hm.put(key, value);
  }

  /**
   * Remove a key-value pair.
   *
   * @param key a key
   */
  public void remove(String key)
  {
    hm.remove(key);
  }

  public int size() {return hm.size();}
  /**
   * Get the value of a key.
   *
   * @param key a key
   * @return a String value
   */
  public String get(String key)
  {
    // Throws ClassCastException if the value was stored through addObject and is not a String.
    Object oo = hm.get(key);
    if (oo == null)
      return null;
    else
      return (String) oo;
  }

  /**
   * Get the value of a key.
   *
   * @param key a key
   * @return an object
   */
  public Object getObject(String key)
  {
    return hm.get(key);
  }

  public void removeAll()
  {
    hm.clear();
  }
}
