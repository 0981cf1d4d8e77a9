/*
 * Reads a WFS server's GetCapabilities answer into this object. It either fetches the document
 * itself with a plain GET or hands the work to a WfsGetCapabilitiesThread when a timeout is given.
 * process parses the XML and takes operation URLs from both the WFS 1.0.0 Capability/Request
 * layout and the later OperationsMetadata layout. It then builds a WfsFeatureType for each
 * FeatureType element and swaps the whole list in under its lock. The read flag becomes true only
 * at the end of a successful process, and the timed path reports that flag.
 */
package oracle.sdovis.util;

import java.util.ArrayList;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The capabilities of a WFS server as its GetCapabilities answer tells them: the URLs of its
 * DescribeFeatureType and GetFeature operations (GET and POST) and the feature types it serves.
 * WFS 1.0.0 documents are read, and the operation and feature type parts of later versions.
 */
public class WfsCapabilities
{
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /**
   * The four operation URLs are null until a document names them. When a document has both
   * layouts, the OperationsMetadata entries are written second and so win.
   */
  private String describeFeatureTypeGetURL = null;
  private String describeFeatureTypePostURL = null;
  private String getFeatureGetURL = null;
  private String getFeaturePostURL = null;
  /**
   * Guarded by its own monitor. process replaces its contents in one locked step, so
   * getFeatureType sees either the old list or the new one, never a mix.
   */
  private final ArrayList featureTypes = new ArrayList();
  /** Set when a capabilities document has been read. */
  private volatile boolean read = false;

  public WfsCapabilities()
  {
  }

  /**
   * Reads the capabilities of the server at the service URL with a GetCapabilities GET request.
   * A positive timeout waits at most that many milliseconds for the answer; zero or less waits
   * until it comes.
   * @return true when a capabilities document was read
   */
  public boolean readUsingHttpGet(String serviceUrl, long timeout)
  {
    if (serviceUrl == null || serviceUrl.trim().length() == 0)
      return false;
    if (timeout > 0L)
    {
      // Cleared before the thread starts, so the result reflects only this request.
      read = false;
      WfsGetCapabilitiesThread thread = new WfsGetCapabilitiesThread(this, serviceUrl);
      // A daemon thread that is still waiting after the timeout does not keep the JVM alive.
      thread.setDaemon(true);
      thread.start();
      // The timeout is capped to the int range, so Long.MAX_VALUE becomes 2147483647 ms.
      thread.checkTimeout((int)Math.min(timeout, Integer.MAX_VALUE));
      if (!thread.isCompleted())
      {
        log.warning("GetCapabilities request timeout: " + serviceUrl);
        return false;
      }
      return read;
    }

    String url = serviceUrl.trim();
    if (url.lastIndexOf('?') > -1)
    {
      if (!url.endsWith("?") && !url.endsWith("&"))
        url += "&";
    }
    else
      url += "?";
    String request = url + "SERVICE=WFS&VERSION=1.0.0&REQUEST=GetCapabilities";
    log.info("Request: " + request);
    try
    {
      // A null answer or a document that is not a capabilities document gives false here rather
      // than an exception.
      return process(Util.issueHttpGetRequest(request));
    }
    catch (Exception e)
    {
      log.warning("GetCapabilities request failed: " + e.getMessage());
      return false;
    }
  }

  /** The feature type of the name, with or without its namespace prefix, case ignored; or null. */
  public WfsFeatureType getFeatureType(String featureName)
  {
    if (featureName == null)
      return null;
    String name = featureName.trim();
    WfsFeatureType byLocalName = null;
    synchronized (featureTypes)
    {
      for (int i = 0; i < featureTypes.size(); i++)
      {
        WfsFeatureType ft = (WfsFeatureType)featureTypes.get(i);
        // An alias "topp" with the name "states" gives "topp:states", compared case-insensitively
        // against the trimmed request.
        String full = ft.getNameSpaceAlias() == null ? ft.getName()
                                                     : ft.getNameSpaceAlias() + ":" + ft.getName();
        if (full.equalsIgnoreCase(name))
          return ft;
        // A full-name match returns at once. Otherwise the first local-name match is kept and
        // returned only after the loop finds no full match.
        if (byLocalName == null && ft.getName().equalsIgnoreCase(Util.normalize(name)))
          byLocalName = ft;
      }
    }
    return byLocalName;
  }

  public String describeFeatureTypeGetURL()
  {
    return describeFeatureTypeGetURL;
  }

  public String describeFeatureTypePostURL()
  {
    return describeFeatureTypePostURL;
  }

  public String getFeatureGetURL()
  {
    return getFeatureGetURL;
  }

  public String getFeaturePostURL()
  {
    return getFeaturePostURL;
  }

  /** Reads the capabilities document; false when it is none (such as an exception report). */
  private boolean process(String xml)
  {
    if (xml == null)
      return false;
    XMLDOMParser parser = new XMLDOMParser();
    if (!parser.parse(xml) || parser.getDocument() == null)
    {
      log.warning("Unable to parse the WFS capabilities document.");
      return false;
    }
    Element root = parser.getDocument().getDocumentElement();
    String rootName = local(root);
    // Accepts any root whose local name ends in "Capabilities", such as WFS_Capabilities. An
    // exception report root is rejected.
    if (!rootName.endsWith("Capabilities"))
    {
      log.warning("Not a WFS capabilities document: " + rootName + ": " + xml);
      return false;
    }
    // The root's namespace URI is later given to every feature type read from this document.
    String xmlns = root.getNamespaceURI();

    // WFS 1.0.0: Capability/Request/<operation>/DCPType/HTTP/Get|Post@onlineResource
    Element request = child(child(root, "Capability"), "Request");
    if (request != null)
    {
      Element op = child(request, "DescribeFeatureType");
      describeFeatureTypeGetURL = dcpURL(op, "DCPType", "Get", "onlineResource");
      describeFeatureTypePostURL = dcpURL(op, "DCPType", "Post", "onlineResource");
      op = child(request, "GetFeature");
      getFeatureGetURL = dcpURL(op, "DCPType", "Get", "onlineResource");
      getFeaturePostURL = dcpURL(op, "DCPType", "Post", "onlineResource");
    }
    // later versions: OperationsMetadata/Operation[@name]/DCP/HTTP/Get|Post@xlink:href
    Element metadata = child(root, "OperationsMetadata");
    if (metadata != null)
    {
      // Operation elements are matched by their name attribute, not their element name, and
      // matching is case-sensitive.
      for (Element op : children(metadata, "Operation"))
      {
        String name = op.getAttribute("name");
        if (name.equals("DescribeFeatureType"))
        {
          describeFeatureTypeGetURL = dcpURL(op, "DCP", "Get", "href");
          describeFeatureTypePostURL = dcpURL(op, "DCP", "Post", "href");
        }
        else if (name.equals("GetFeature"))
        {
          getFeatureGetURL = dcpURL(op, "DCP", "Get", "href");
          getFeaturePostURL = dcpURL(op, "DCP", "Post", "href");
        }
      }
    }

    // Types are collected in a local list first, so a failure partway through leaves the previous
    // list in place.
    ArrayList types = new ArrayList();
    for (Element fe : children(child(root, "FeatureTypeList"), "FeatureType"))
    {
      WfsFeatureType ft = featureType(fe);
      if (ft != null)
      {
        if (xmlns != null)
          ft.setXMLNameSpace(xmlns);
        types.add(ft);
      }
    }
    synchronized (featureTypes)
    {
      featureTypes.clear();
      featureTypes.addAll(types);
    }
    // Set only after the new list is in place, so a true read always comes with the new feature
    // types.
    read = true;
    return true;
  }

  /** The feature type of a FeatureType element; null when it has no name. */
  private static WfsFeatureType featureType(Element fe)
  {
    Element nameElement = child(fe, "Name");
    String fullName = text(nameElement);
    if (fullName == null)
      return null;
    WfsFeatureType ft = new WfsFeatureType();
    // colon > 0 means a name starting with ':' keeps the colon as part of its plain name.
    int colon = fullName.indexOf(':');
    if (colon > 0)
    {
      String alias = fullName.substring(0, colon);
      ft.setNameSpaceAlias(alias);
      // Resolves the alias against the namespace declarations in scope at the Name element.
      ft.setNameSpaceAliasURL(nameElement.lookupNamespaceURI(alias));
      ft.setName(fullName.substring(colon + 1));
    }
    else
      ft.setName(fullName);
    ft.setTitle(text(child(fe, "Title")));
    ft.setAbstract(text(child(fe, "Abstract")));

    Element keywords = child(fe, "Keywords");
    if (keywords != null)
    {
      ArrayList<Element> words = children(keywords, "Keyword");
      // Keywords are either bare text or Keyword children. For the latter, "roads" and "rivers"
      // are joined as "roads,rivers".
      if (words.isEmpty())
        ft.setKeywords(text(keywords));
      else
      {
        StringBuffer sb = new StringBuffer();
        for (Element w : words)
          sb.append(sb.length() > 0 ? "," : "").append(text(w));
        ft.setKeywords(sb.toString());
      }
    }

    // Looks for SRS first, then DefaultSRS, then DefaultCRS; the first non-blank one is used.
    String srs = text(child(fe, "SRS"));
    if (srs == null)
      srs = text(child(fe, "DefaultSRS"));
    if (srs == null)
      srs = text(child(fe, "DefaultCRS"));
    ft.setSRS(shortSRS(srs));

    Element operations = child(fe, "Operations");
    if (operations != null)
    {
      for (Element op : children(operations, null))
      {
        String t = text(op);
        // An empty operation element contributes its local name, so <Query/> adds "Query".
        ft.addOperation(t != null ? t : local(op));
      }
    }

    Element box = child(fe, "LatLongBoundingBox");
    Element wgs84 = child(fe, "WGS84BoundingBox");
    // A missing attribute fails parseDouble, a missing corner gives a null text, and a corner with
    // one number overruns the array. Each of these leaves the bounding box unset and only logs.
    try
    {
      if (box != null)
        ft.setLatLongBoundingBox(new double[] {
          Double.parseDouble(box.getAttribute("minx")), Double.parseDouble(box.getAttribute("miny")),
          Double.parseDouble(box.getAttribute("maxx")), Double.parseDouble(box.getAttribute("maxy"))});
      else if (wgs84 != null)
      {
        String[] lower = text(child(wgs84, "LowerCorner")).split("\\s+");
        String[] upper = text(child(wgs84, "UpperCorner")).split("\\s+");
        ft.setLatLongBoundingBox(new double[] {
          Double.parseDouble(lower[0]), Double.parseDouble(lower[1]),
          Double.parseDouble(upper[0]), Double.parseDouble(upper[1])});
      }
    }
    catch (RuntimeException e)
    {
      log.finest("bad bounding box of feature type " + fullName);
    }

    Element metadataURL = child(fe, "MetadataURL");
    if (metadataURL != null)
    {
      // getAttributeNS gives an empty string when the attribute is absent, hence the fallback to
      // the element's text.
      String href = metadataURL.getAttributeNS("http://www.w3.org/1999/xlink", "href");
      ft.setMetadataURL(href.length() > 0 ? href : text(metadataURL));
      ft.setMetadataType(metadataURL.hasAttribute("type") ? metadataURL.getAttribute("type") : null);
      ft.setMetadataFormat(metadataURL.hasAttribute("format") ? metadataURL.getAttribute("format") : null);
    }
    return ft;
  }

  /** "urn:ogc:def:crs:EPSG::4326" and the like as "EPSG:4326"; other names as given. */
  private static String shortSRS(String srs)
  {
    if (srs == null || !srs.toLowerCase().startsWith("urn:"))
      return srs;
    // "urn:ogc:def:crs:EPSG::4326" splits into urn, ogc, def, crs, EPSG, an empty part and 4326.
    // The part after "crs" is the authority and the last part is the code. A URN without a "crs"
    // part is returned unchanged.
    String[] parts = srs.split(":");
    String authority = null, code = parts[parts.length - 1];
    for (int i = 0; i < parts.length; i++)
    {
      if (parts[i].equalsIgnoreCase("crs") && i + 1 < parts.length)
        authority = parts[i + 1];
    }
    return authority == null ? srs : authority + ":" + code;
  }

  /** The first URL of the operation's DCP (dcpName) HTTP method element (Get or Post). */
  private static String dcpURL(Element op, String dcpName, String method, String attribute)
  {
    for (Element dcp : children(op, dcpName))
    {
      for (Element m : children(child(dcp, "HTTP"), method))
      {
        // A plain attribute is tried first, then the xlink one. The trimmed-length test skips an
        // empty result and moves on to the next method element.
        String url = m.hasAttribute(attribute) ? m.getAttribute(attribute) : null;
        if (url == null)
          url = m.getAttributeNS("http://www.w3.org/1999/xlink", attribute);
        if (url != null && url.trim().length() > 0)
          return url.trim();
      }
    }
    return null;
  }

  private static String local(Node n)
  {
    // getLocalName is null for nodes built without namespace awareness, so the node name is used
    // instead.
    return n.getLocalName() != null ? n.getLocalName() : Util.normalize(n.getNodeName());
  }

  private static Element child(Element e, String name)
  {
    ArrayList<Element> list = children(e, name);
    return list.isEmpty() ? null : list.get(0);
  }

  /** The child elements of e with the local name given (all of them for null). */
  private static ArrayList<Element> children(Element e, String name)
  {
    ArrayList<Element> list = new ArrayList<Element>();
    if (e == null)
      return list;
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
    {
      // Only direct children are scanned, and local names are compared, so a prefixed wfs:Name
      // matches "Name".
      if (c instanceof Element && (name == null || local(c).equals(name)))
        list.add((Element)c);
    }
    return list;
  }

  private static String text(Element e)
  {
    if (e == null)
      return null;
    // Blank text gives null, so callers treat an empty element the same as a missing one.
    String t = e.getTextContent().trim();
    return t.length() == 0 ? null : t;
  }
}
