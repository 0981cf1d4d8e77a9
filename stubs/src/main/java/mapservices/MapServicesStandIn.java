/*
 * Stand-in for the web map services and the remote map server that the program calls (a WFS 1.0
 * server, a WMS server, a WMTS server and the map server that oracle.lbs.mapclient.MapViewer and
 * the map cache post map requests to); no such server runs here. It listens on 127.0.0.1 and works
 * on files the user gives it, read at each request:
 *   /wfs      GetCapabilities and DescribeFeatureType: the given documents; GetFeature (POST XML
 *             or GET with TYPENAME, FILTER, FEATUREID): the featureMembers of the given GML 2
 *             feature collection of the type asked for whose coordinates fall in the BBOX.
 *   /wms      GetMap: the BBOX cut out of the georeferenced image and scaled to WIDTH x HEIGHT.
 *   /wmts     GetCapabilities: the given document; GetTile: the file
 *             tiles/TileMatrix/TileRow/TileCol.* of the given tile folder.
 *   /mapviewer/omserver  POST xml_request=<map_request ...>: the map image of the request's box,
 *             cut from the same image as a PNG, and a map_response naming it.
 * A request it cannot answer gets an exception report, as the real servers send.
 */
package mapservices;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Each path is served by one method whose Reply is sent through answer. answer turns a
 * ServiceException into an exception report with status 200 and any other failure into the same
 * report with status 500. A map image made for /mapviewer/omserver is kept in memory under a
 * counter-numbered name, and the map_response points at it under /mapviewer/images/ on the port in
 * use.
 */
public class MapServicesStandIn
{
  private File wfsCapabilities, wfsDescribeFeatureType, wfsFeatures;
  private File image;
  private double[] imageBounds;
  private File wmtsCapabilities, wmtsTiles;

  private HttpServer server;
  private final Map<String, byte[]> mapImages = new ConcurrentHashMap<String, byte[]>();
  private final AtomicInteger mapImageCount = new AtomicInteger();

  /** The WFS's GetCapabilities and DescribeFeatureType documents and its GML 2 feature collection. */
  public MapServicesStandIn wfs(File capabilities, File describeFeatureType, File gml)
  {
    wfsCapabilities = capabilities;
    wfsDescribeFeatureType = describeFeatureType;
    wfsFeatures = gml;
    return this;
  }

  /** The image that WMS GetMap and the map server cut from, and its bounds {minx, miny, maxx, maxy}. */
  public MapServicesStandIn image(File file, double[] bounds)
  {
    image = file;
    imageBounds = bounds;
    return this;
  }

  /** The WMTS's GetCapabilities document and the folder of its tiles (TileMatrix/TileRow/TileCol.ext). */
  public MapServicesStandIn wmts(File capabilities, File tiles)
  {
    wmtsCapabilities = capabilities;
    wmtsTiles = tiles;
    return this;
  }

  /** Starts listening on 127.0.0.1 at the port (0: a free one); returns the port. */
  public int start(int port) throws IOException
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/wfs", ex -> answer(ex, () -> wfs(ex)));
    server.createContext("/wms", ex -> answer(ex, () -> wms(ex)));
    server.createContext("/wmts", ex -> answer(ex, () -> wmts(ex)));
    server.createContext("/mapviewer", ex -> answer(ex, () -> mapServer(ex)));
    server.start();
    return server.getAddress().getPort();
  }

  public void stop()
  {
    if (server != null)
      server.stop(0);
  }

  /**
   * java mapservices.MapServicesStandIn PORT [--wfs CAPABILITIES DESCRIBEFEATURETYPE GML]
   * [--image FILE MINX,MINY,MAXX,MAXY] [--wmts CAPABILITIES TILEFOLDER]
   */
  public static void main(String[] args) throws Exception
  {
    MapServicesStandIn s = new MapServicesStandIn();
    for (int i = 1; i < args.length; i++)
    {
      if (args[i].equals("--wfs"))
        s.wfs(new File(args[++i]), new File(args[++i]), new File(args[++i]));
      else if (args[i].equals("--image"))
      {
        File f = new File(args[++i]);
        String[] b = args[++i].split(",");
        s.image(f, new double[] {Double.parseDouble(b[0]), Double.parseDouble(b[1]),
                                 Double.parseDouble(b[2]), Double.parseDouble(b[3])});
      }
      else if (args[i].equals("--wmts"))
        s.wmts(new File(args[++i]), new File(args[++i]));
      else
        throw new IllegalArgumentException("unknown argument " + args[i]);
    }
    int port = s.start(Integer.parseInt(args[0]));
    System.out.println("Listening on http://127.0.0.1:" + port + "/ (wfs, wms, wmts, mapviewer/omserver)");
  }

  /** An answer: status, content type, body. */
  private static class Reply
  {
    final int status;
    final String type;
    final byte[] body;

    Reply(int status, String type, byte[] body)
    {
      this.status = status;
      this.type = type;
      this.body = body;
    }
  }

  private interface Handler
  {
    Reply handle() throws Exception;
  }

  /** Thrown for a request that gets an exception report. */
  private static class ServiceException extends Exception
  {
    ServiceException(String message)
    {
      super(message);
    }
  }

  private static void answer(HttpExchange ex, Handler h) throws IOException
  {
    Reply r;
    try
    {
      r = h.handle();
    }
    catch (Exception e)
    {
      String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ServiceExceptionReport version=\"1.2.0\">"
                   + "<ServiceException>" + esc(String.valueOf(e.getMessage()))
                   + "</ServiceException></ServiceExceptionReport>\n";
      r = new Reply(e instanceof ServiceException ? 200 : 500, "text/xml; charset=UTF-8",
                    xml.getBytes(StandardCharsets.UTF_8));
    }
    ex.getResponseHeaders().set("Content-Type", r.type);
    ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
    try (OutputStream out = ex.getResponseBody())
    {
      out.write(r.body);
    }
  }

  // ---------------------------------------------------------------- WFS

  private Reply wfs(HttpExchange ex) throws Exception
  {
    Map<String, String> q = query(ex);
    if (ex.getRequestMethod().equals("POST"))
    {
      Element root = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                     .getDocumentElement();
      if (!local(root).equals("GetFeature"))
        throw new ServiceException("unsupported request " + local(root));
      Element query = child(root, "Query");
      if (query == null)
        throw new ServiceException("GetFeature without a Query");
      return getFeature(query.getAttribute("typeName"), child(query, "Filter"));
    }
    String request = q.getOrDefault("REQUEST", "");
    if (request.equalsIgnoreCase("GetCapabilities"))
      return xml(wfsCapabilities);
    if (request.equalsIgnoreCase("DescribeFeatureType"))
      return xml(wfsDescribeFeatureType);
    if (request.equalsIgnoreCase("GetFeature"))
    {
      Element filter = null;
      if (q.containsKey("FILTER"))
        filter = parse(q.get("FILTER")).getDocumentElement();
      else if (q.containsKey("FEATUREID"))
      {
        StringBuilder sb = new StringBuilder("<Filter>");
        for (String id : q.get("FEATUREID").split(","))
          sb.append("<FeatureId fid=\"").append(esc(id)).append("\"/>");
        filter = parse(sb.append("</Filter>").toString()).getDocumentElement();
      }
      // MAXFEATURES and PROPERTYNAME are not read, so every matching member comes back with all
      // its properties; a WFS 1.0 server limits the count to MAXFEATURES and the properties to
      // PROPERTYNAME.
      return getFeature(q.get("TYPENAME"), filter);
    }
    throw new ServiceException("unsupported request " + request);
  }

  /** The feature collection of the GML file, kept to the members of the type that pass the filter. */
  private Reply getFeature(String typeName, Element filter) throws Exception
  {
    if (typeName == null || typeName.length() == 0)
      throw new ServiceException("no TYPENAME");
    String type = typeName.substring(typeName.indexOf(':') + 1);
    double[] bbox = null;
    List<String> fids = null;
    // Only BBOX and FeatureId are taken from the filter, and any other predicate, such as
    // PropertyIsEqualTo, is ignored, so it keeps every member of the type; a WFS applies the whole
    // filter.
    if (filter != null)
    {
      Element box = descendant(filter, "BBOX");
      if (box != null)
      {
        Element coords = descendant(box, "coordinates");
        double[] c = coords == null ? null : numbers(coords.getTextContent());
        if (c == null || c.length != 4)
          throw new ServiceException("BBOX without two coordinate pairs");
        bbox = c;
      }
      for (Element id : descendants(filter, "FeatureId"))
      {
        if (fids == null)
          fids = new ArrayList<String>();
        fids.add(id.getAttribute("fid"));
      }
    }
    boolean known = false;
    for (Element name : descendants(parse(read(wfsCapabilities)).getDocumentElement(), "Name"))
      known |= local(name.getParentNode()).equals("FeatureType")
               && name.getTextContent().trim().replaceFirst("^.*:", "").equalsIgnoreCase(type);
    if (!known)
      throw new ServiceException("unknown feature type " + typeName);
    Document doc = parse(read(wfsFeatures));
    Element root = doc.getDocumentElement();
    for (Element member : children(root, "featureMember"))
    {
      Element feature = child(member, null);
      boolean keep = feature != null && local(feature).equalsIgnoreCase(type);
      if (keep && fids != null)
        keep = fids.contains(feature.getAttribute("fid"));
      if (keep && bbox != null)
        keep = inBox(feature, bbox);
      if (!keep)
        root.removeChild(member);
    }
    return new Reply(200, "text/xml; charset=UTF-8", write(doc));
  }

  /** Whether the envelope of the feature's coordinates meets the box. */
  private static boolean inBox(Element feature, double[] b)
  {
    // This tests the envelope of all coordinates, not the shape, so a feature whose envelope meets
    // the box is kept even if its geometry does not. The box's srsName is not read either. A WFS
    // BBOX test looks at the geometry itself.
    double[] env = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    List<Element> all = descendants(feature, "coordinates");
    all.addAll(descendants(feature, "coord"));
    for (Element c : all)
    {
      double[] v;
      if (local(c).equals("coord"))
        v = new double[] {numbers(child(c, "X").getTextContent())[0],
                          numbers(child(c, "Y").getTextContent())[0]};
      else
        v = numbers(c.getTextContent());
      for (int i = 0; i + 1 < v.length; i += 2)
      {
        env[0] = Math.min(env[0], v[i]);
        env[1] = Math.min(env[1], v[i + 1]);
        env[2] = Math.max(env[2], v[i]);
        env[3] = Math.max(env[3], v[i + 1]);
      }
    }
    return env[0] <= b[2] && env[2] >= b[0] && env[1] <= b[3] && env[3] >= b[1];
  }

  // ---------------------------------------------------------------- WMS

  private Reply wms(HttpExchange ex) throws Exception
  {
    Map<String, String> q = query(ex);
    String request = q.getOrDefault("REQUEST", "");
    if (!request.equalsIgnoreCase("GetMap") && !request.equalsIgnoreCase("Map"))
      throw new ServiceException("unsupported request " + request);
    // LAYERS, STYLES and SRS are not read, so every GetMap is cut from the one given image; a WMS
    // draws the layers and styles named, in the SRS asked for.
    double[] bbox = numbers(q.getOrDefault("BBOX", ""));
    if (bbox.length != 4)
      throw new ServiceException("BBOX must have four numbers");
    int w = Integer.parseInt(q.getOrDefault("WIDTH", "0"));
    int h = Integer.parseInt(q.getOrDefault("HEIGHT", "0"));
    String format = q.getOrDefault("FORMAT", "image/png").replace(' ', '+');
    Color bg = "TRUE".equalsIgnoreCase(q.get("TRANSPARENT")) ? null : color(q.get("BGCOLOR"));
    return new Reply(200, format, encode(cut(bbox, w, h, bg), format));
  }

  /** The part bbox of the georeferenced image at w x h pixels; outside it bg (null: transparent). */
  private BufferedImage cut(double[] bbox, int w, int h, Color bg) throws Exception
  {
    if (w <= 0 || h <= 0 || bbox[2] <= bbox[0] || bbox[3] <= bbox[1])
      throw new ServiceException("empty window or image size");
    if (image == null)
      throw new ServiceException("no image given");
    BufferedImage src = ImageIO.read(image);
    if (src == null)
      throw new ServiceException("cannot read the image " + image);
    BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = out.createGraphics();
    if (bg != null)
    {
      g.setColor(bg);
      g.fillRect(0, 0, w, h);
    }
    double sx = w / (bbox[2] - bbox[0]), sy = h / (bbox[3] - bbox[1]);
    // image pixel -> map coordinates -> output pixel
    AffineTransform t = new AffineTransform();
    t.scale(sx, sy);
    t.translate(imageBounds[0] - bbox[0], bbox[3] - imageBounds[3]);
    t.scale((imageBounds[2] - imageBounds[0]) / src.getWidth(),
            (imageBounds[3] - imageBounds[1]) / src.getHeight());
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    g.drawImage(src, t, null);
    g.dispose();
    return out;
  }

  // ---------------------------------------------------------------- WMTS

  private Reply wmts(HttpExchange ex) throws Exception
  {
    Map<String, String> q = query(ex);
    String request = q.getOrDefault("REQUEST", "");
    if (request.equalsIgnoreCase("GetCapabilities"))
      return xml(wmtsCapabilities);
    if (!request.equalsIgnoreCase("GetTile"))
      throw new ServiceException("unsupported request " + request);
    // LAYER, STYLE, TILEMATRIXSET and FORMAT are not read. The tile is picked only by matrix, row
    // and column, and its content type comes from the file's extension. A WMTS chooses the tile by
    // all of these.
    String matrix = q.get("TILEMATRIX"), row = q.get("TILEROW"), col = q.get("TILECOL");
    if (matrix == null || row == null || col == null)
      throw new ServiceException("GetTile needs TileMatrix, TileRow and TileCol");
    if (wmtsTiles == null)
      throw new ServiceException("no tile folder given");
    File dir = new File(new File(wmtsTiles, matrix), row);
    File[] found = dir.listFiles((d, n) -> n.startsWith(col + "."));
    if (found == null || found.length == 0)
      return new Reply(404, "text/xml; charset=UTF-8",
                       ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ExceptionReport><Exception exceptionCode="
                        + "\"TileOutOfRange\"><ExceptionText>no tile " + esc(matrix + "/" + row + "/" + col)
                        + "</ExceptionText></Exception></ExceptionReport>\n").getBytes(StandardCharsets.UTF_8));
    String name = found[0].getName().toLowerCase(Locale.ROOT);
    String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "image/jpeg";
    return new Reply(200, type, Files.readAllBytes(found[0].toPath()));
  }

  // ---------------------------------------------------------------- map server

  private Reply mapServer(HttpExchange ex) throws Exception
  {
    String path = ex.getRequestURI().getPath();
    if (path.startsWith("/mapviewer/images/"))
    {
      byte[] img = mapImages.get(path.substring("/mapviewer/images/".length()));
      if (img == null)
        return new Reply(404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
      return new Reply(200, "image/png", img);
    }
    Map<String, String> form = decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    form.putAll(query(ex));
    String xml = form.get("XML_REQUEST");
    if (xml == null)
      throw new ServiceException("no xml_request");
    Element req = parse(xml).getDocumentElement();
    if (!local(req).equals("map_request"))
      throw new ServiceException("not a map_request: " + local(req));
    Element coords = descendant(req, "coordinates");
    double[] box = coords == null ? new double[0] : numbers(coords.getTextContent());
    if (box.length != 4)
      throw new ServiceException("map_request without a box");
    int w = Integer.parseInt(req.getAttribute("width"));
    int h = Integer.parseInt(req.getAttribute("height"));
    Color bg = "true".equalsIgnoreCase(req.getAttribute("transparent")) ? null : color(req.getAttribute("bgcolor"));
    String name = mapImageCount.incrementAndGet() + ".png";
    mapImages.put(name, encode(cut(box, w, h, bg), "image/png"));
    String srs = req.hasAttribute("srid") ? " srsName=\"SDO:" + esc(req.getAttribute("srid")) + "\"" : "";
    String answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<map_response>\n  <map_image>\n"
                    + "    <map_content url=\"http://127.0.0.1:" + server.getAddress().getPort()
                    + "/mapviewer/images/" + name + "\"/>\n"
                    + "    <box" + srs + "><coordinates>" + box[0] + "," + box[1] + " " + box[2] + ","
                    + box[3] + "</coordinates></box>\n"
                    + "    <WMTException version=\"1.0.0\" error_code=\"OK\"></WMTException>\n"
                    + "  </map_image>\n</map_response>\n";
    return new Reply(200, "text/xml; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
  }

  // ---------------------------------------------------------------- helpers

  private static Reply xml(File f) throws Exception
  {
    return new Reply(200, "text/xml; charset=UTF-8", read(f).getBytes(StandardCharsets.UTF_8));
  }

  /** The query parameters, names upper-cased; a query sent wholly URL-encoded is decoded first. */
  private static Map<String, String> query(HttpExchange ex)
  {
    String raw = ex.getRequestURI().getRawQuery();
    if (raw != null && raw.indexOf('=') < 0)
      raw = URLDecoder.decode(raw, StandardCharsets.UTF_8);
    return decode(raw);
  }

  private static Map<String, String> decode(String form)
  {
    Map<String, String> m = new HashMap<String, String>();
    if (form == null)
      return m;
    for (String p : form.split("&"))
    {
      int eq = p.indexOf('=');
      if (eq > 0)
        m.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8).toUpperCase(Locale.ROOT),
              URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return m;
  }

  private static byte[] encode(BufferedImage img, String mime) throws Exception
  {
    String fmt = mime.toLowerCase(Locale.ROOT);
    fmt = fmt.contains("png") ? "png" : fmt.contains("gif") ? "gif" : fmt.contains("jp") ? "jpeg" : null;
    if (fmt == null)
      throw new ServiceException("unsupported format " + mime);
    if (fmt.equals("jpeg"))
    {
      BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D g = rgb.createGraphics();
      g.drawImage(img, 0, 0, Color.white, null);
      g.dispose();
      img = rgb;
    }
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    ImageIO.write(img, fmt, bo);
    return bo.toByteArray();
  }

  /** A colour written 0xRRGGBB or #RRGGBB; white when none is given. */
  private static Color color(String s)
  {
    if (s == null || s.trim().length() == 0)
      return Color.white;
    s = s.trim();
    return new Color(Integer.parseInt(s.startsWith("#") ? s.substring(1) : s.substring(2), 16));
  }

  private static double[] numbers(String s)
  {
    String[] parts = s.trim().split("[,\\s]+");
    if (parts.length == 1 && parts[0].length() == 0)
      return new double[0];
    double[] v = new double[parts.length];
    for (int i = 0; i < parts.length; i++)
      v[i] = Double.parseDouble(parts[i]);
    return v;
  }

  private static String read(File f) throws Exception
  {
    if (f == null)
      throw new ServiceException("no document given for this request");
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  private static Document parse(String xml) throws Exception
  {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }

  private static byte[] write(Document doc) throws Exception
  {
    javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    StringWriter w = new StringWriter();
    t.transform(new DOMSource(doc), new StreamResult(w));
    return w.toString().getBytes(StandardCharsets.UTF_8);
  }

  private static String local(Node n)
  {
    String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    return name.substring(name.indexOf(':') + 1);
  }

  /** The first child element of the local name (any for null). */
  private static Element child(Element e, String name)
  {
    List<Element> l = children(e, name);
    return l.isEmpty() ? null : l.get(0);
  }

  private static List<Element> children(Element e, String name)
  {
    List<Element> l = new ArrayList<Element>();
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
    {
      if (c instanceof Element && (name == null || local(c).equals(name)))
        l.add((Element)c);
    }
    return l;
  }

  private static Element descendant(Element e, String name)
  {
    List<Element> l = descendants(e, name);
    return l.isEmpty() ? null : l.get(0);
  }

  private static List<Element> descendants(Element e, String name)
  {
    List<Element> l = new ArrayList<Element>();
    for (Element c : children(e, null))
    {
      if (local(c).equals(name))
        l.add(c);
      l.addAll(descendants(c, name));
    }
    return l;
  }

  private static String esc(String s)
  {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }
}
