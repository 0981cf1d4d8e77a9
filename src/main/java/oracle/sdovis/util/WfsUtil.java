package oracle.sdovis.util;

import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Helpers for reading the XML documents of a WFS server.
 */
public class WfsUtil
{
  /**
   * The child nodes of the node whose name (with its prefix, as the document writes it) is the
   * name given, in document order; null when there are none.
   */
  public static Vector getChildNodes(Node node, String name)
  {
    if (node == null || name == null)
      return null;
    Vector v = new Vector();
    for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
    {
      if (name.equals(c.getNodeName()))
        v.add(c);
    }
    return v.isEmpty() ? null : v;
  }
}
