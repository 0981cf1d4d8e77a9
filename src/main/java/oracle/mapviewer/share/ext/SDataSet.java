/*
 * Holds the features of one data set in the order they were added: addObject appends, getSize
 * counts and getObject reads by zero-based position.
 */
package oracle.mapviewer.share.ext;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The features an SDataProvider built for a window.
 */
public class SDataSet implements Serializable
{
  static final long serialVersionUID = 6614920417040458373L;

  protected ArrayList objects = new ArrayList();

  public void addObject(SObject o)
  {
    objects.add(o);
  }

  public int getSize()
  {
    return objects.size();
  }

  public SObject getObject(int i)
  {
    return (SObject)objects.get(i);
  }
}
