/*
 * Replacement for the Oracle Spatial Java API's GML converter, which is not served here: reads a
 * GML 2 or 3 geometry element (Point, LineString, Curve, LinearRing, Polygon, Surface, Box,
 * Envelope, MultiPoint, MultiLineString, MultiCurve, MultiPolygon, MultiSurface, MultiGeometry)
 * into a two-dimensional JGeometry, with the SRID that ends its srsName where there is one.
 */
package oracle.spatial.util;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.geometry.JGeometry;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GML {

  /** The geometry of a GML geometry element; null when the element is not one that is read. */
  public static JGeometry fromNodeToGeometry(Node node) {
    if (!(node instanceof Element)) {
      return null;
    }
    Element e = (Element) node;
    int srid = srid(e.getAttribute("srsName"));
    try {
      String name = localName(e);
      if (name.equals("Point")) {
        double[] p = xy(e);
        return p.length < 2 ? null : SdoElements.point(new double[] { p[0], p[1] }, srid);
      }
      if (name.equals("Box") || name.equals("Envelope")) {
        double[] c = xy(e);
        if (c.length < 4) {
          return null;
        }
        return new JGeometry(Math.min(c[0], c[2]), Math.min(c[1], c[3]), Math.max(c[0], c[2]),
                             Math.max(c[1], c[3]), srid);
      }
      SdoElements elements = new SdoElements(2);
      int gtype = add(e, elements, false);
      return gtype == 0 ? null : elements.toGeometry(gtype, srid);
    } catch (RuntimeException ex) {
      return null; // malformed coordinates
    }
  }

  /** Adds the elements of a geometry element; returns its SDO type digit, 0 if not read. */
  private static int add(Element e, SdoElements elements, boolean inCollection) {
    String name = localName(e);
    switch (name) {
      case "Point":
        double[] p = xy(e);
        if (p.length >= 2) {
          elements.addPoint(new double[] { p[0], p[1] });
        }
        return JGeometry.GTYPE_POINT;
      case "LineString":
        elements.addLine(xy(e));
        return JGeometry.GTYPE_CURVE;
      case "Curve": {
        List<double[]> parts = new ArrayList<>();
        for (Element segments : children(e, "segments")) {
          for (Element segment : children(segments, null)) {
            parts.add(xy(segment));
          }
        }
        elements.addLine(join(parts));
        return JGeometry.GTYPE_CURVE;
      }
      case "LinearRing":
        elements.addPolygon(new double[][] { xy(e) });
        return JGeometry.GTYPE_POLYGON;
      case "Polygon":
      case "PolygonPatch":
        elements.addPolygon(rings(e));
        return JGeometry.GTYPE_POLYGON;
      case "Surface": {
        int n = 0;
        for (Element patches : children(e, "patches")) {
          for (Element patch : children(patches, null)) {
            elements.addPolygon(rings(patch));
            n++;
          }
        }
        return n > 1 ? JGeometry.GTYPE_MULTIPOLYGON : JGeometry.GTYPE_POLYGON;
      }
      case "MultiPoint": {
        List<double[]> points = new ArrayList<>();
        for (Element member : members(e)) {
          double[] xy = xy(member);
          if (xy.length >= 2) {
            points.add(new double[] { xy[0], xy[1] });
          }
        }
        if (inCollection) {
          for (double[] point : points) {
            elements.addPoint(point);
          }
        } else if (!points.isEmpty()) {
          elements.addPoints(join(points));
        }
        return JGeometry.GTYPE_MULTIPOINT;
      }
      case "MultiLineString":
      case "MultiCurve":
        for (Element member : members(e)) {
          add(member, elements, true);
        }
        return JGeometry.GTYPE_MULTICURVE;
      case "MultiPolygon":
      case "MultiSurface":
        for (Element member : members(e)) {
          add(member, elements, true);
        }
        return JGeometry.GTYPE_MULTIPOLYGON;
      case "MultiGeometry":
        for (Element member : members(e)) {
          add(member, elements, true);
        }
        return JGeometry.GTYPE_COLLECTION;
      default:
        return 0;
    }
  }

  /** The exterior ring (outerBoundaryIs or exterior) first, then the interior ones. */
  private static double[][] rings(Element polygon) {
    List<double[]> rings = new ArrayList<>();
    for (Element boundary : children(polygon, null)) {
      String n = localName(boundary);
      boolean outer = n.equals("outerBoundaryIs") || n.equals("exterior");
      if (outer || n.equals("innerBoundaryIs") || n.equals("interior")) {
        for (Element ring : children(boundary, null)) {
          rings.add(outer ? 0 : rings.size(), xy(ring));
        }
      }
    }
    return rings.toArray(new double[rings.size()][]);
  }

  /** The geometry elements inside the member properties (pointMember, polygonMembers, …). */
  private static List<Element> members(Element multi) {
    List<Element> members = new ArrayList<>();
    for (Element property : children(multi, null)) {
      if (localName(property).endsWith("Member") || localName(property).endsWith("Members")) {
        members.addAll(children(property, null));
      }
    }
    return members;
  }

  /**
   * The x, y pairs of the coordinates directly inside an element: a coordinates element (with its
   * cs, ts and decimal separators), a posList (srsDimension values a position), pos elements or
   * coord elements.
   */
  private static double[] xy(Element e) {
    List<double[]> points = new ArrayList<>();
    for (Element c : children(e, null)) {
      String n = localName(c);
      String text = c.getTextContent().trim();
      if (n.equals("coordinates")) {
        String cs = attribute(c, "cs", ",");
        String ts = attribute(c, "ts", " ");
        String decimal = attribute(c, "decimal", ".");
        String tsRegex = ts.trim().isEmpty() ? "\\s+" : java.util.regex.Pattern.quote(ts);
        for (String tuple : text.split(tsRegex)) {
          if (tuple.trim().isEmpty()) {
            continue;
          }
          String[] v = tuple.trim().split(java.util.regex.Pattern.quote(cs));
          points.add(new double[] { number(v[0], decimal), number(v[1], decimal) });
        }
      } else if (n.equals("posList") || n.equals("pos")) {
        String[] v = text.split("\\s+");
        int stride = n.equals("pos") ? v.length : dimension(c);
        for (int i = 0; i + 1 < v.length; i += stride) {
          points.add(new double[] { Double.parseDouble(v[i]), Double.parseDouble(v[i + 1]) });
        }
      } else if (n.equals("coord")) {
        double x = Double.parseDouble(children(c, "X").get(0).getTextContent().trim());
        double y = Double.parseDouble(children(c, "Y").get(0).getTextContent().trim());
        points.add(new double[] { x, y });
      } else if (n.equals("lowerCorner") || n.equals("upperCorner")) {
        String[] v = text.split("\\s+");
        points.add(new double[] { Double.parseDouble(v[0]), Double.parseDouble(v[1]) });
      }
    }
    return join(points);
  }

  /** The srsDimension of a posList or of the nearest element above it that has one; else 2. */
  private static int dimension(Element e) {
    for (Node n = e; n instanceof Element; n = n.getParentNode()) {
      String d = ((Element) n).getAttribute("srsDimension");
      if (!d.isEmpty()) {
        return Integer.parseInt(d.trim());
      }
    }
    return 2;
  }

  private static double number(String v, String decimal) {
    v = v.trim();
    return Double.parseDouble(decimal.equals(".") ? v : v.replace(decimal, "."));
  }

  private static String attribute(Element e, String name, String fallback) {
    return e.hasAttribute(name) ? e.getAttribute(name) : fallback;
  }

  /** The number that ends an srsName such as EPSG:4326 or urn:ogc:def:crs:EPSG::4326; else 0. */
  private static int srid(String srsName) {
    int end = srsName.length();
    int start = end;
    while (start > 0 && Character.isDigit(srsName.charAt(start - 1))) {
      start--;
    }
    return start < end ? Integer.parseInt(srsName.substring(start, end)) : 0;
  }

  private static String localName(Node n) {
    String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    return name.substring(name.indexOf(':') + 1);
  }

  /** The child elements of e with the local name given, or all of them for a null name. */
  private static List<Element> children(Element e, String name) {
    List<Element> list = new ArrayList<>();
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c instanceof Element && (name == null || localName(c).equals(name))) {
        list.add((Element) c);
      }
    }
    return list;
  }

  private static double[] join(List<double[]> parts) {
    int n = 0;
    for (double[] p : parts) {
      n += p.length;
    }
    double[] o = new double[n];
    n = 0;
    for (double[] p : parts) {
      System.arraycopy(p, 0, o, n, p.length);
      n += p.length;
    }
    return o;
  }
}
