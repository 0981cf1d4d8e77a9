/*
 * Converts between JGeometry objects and GML 2 markup. parseGML searches a DOM node depth-first
 * for the first element that GML.fromNodeToGeometry turns into a geometry. toGML builds the
 * srsName and namespace attributes once and hands them to write, which recurses into collection
 * members with no attributes, so only the outermost element carries them. Single lines and
 * polygons go through parts, which straightens arcs and expands rectangles, and coordinates then
 * writes only the x and y of each point.
 */
package oracle.sdovis.util;

import java.util.ArrayList;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GML;

import org.w3c.dom.Node;

/**
 * Geometries to GML 2 text and back: points, line strings, polygons (a single rectangle as a
 * Box), their multi forms and collections, with the SRID written as srsName "SDO:srid".
 */
public class GMLGeometryUtils
{
  private static final String NS = " xmlns:gml=\"http://www.opengis.net/gml\"";

  /**
   * The geometry of a GML geometry element, or of the first GML geometry found below the node
   * (such as the geometry inside a wrapping element); null when there is none.
   */
  public static JGeometry parseGML(Node node)
  {
    if (node == null)
      return null;
    JGeometry g = node.getNodeType() == Node.ELEMENT_NODE ? GML.fromNodeToGeometry(node) : null;
    // Children are tried in document order, depth-first, and the loop stops at the first one that
    // yields a geometry.
    for (Node c = node.getFirstChild(); g == null && c != null; c = c.getNextSibling())
    {
      if (c.getNodeType() == Node.ELEMENT_NODE)
        g = parseGML(c);
    }
    return g;
  }

  /** The geometry as one GML 2 element that declares the gml namespace; null for null. */
  public static String toGML(JGeometry geom)
  {
    if (geom == null)
      return null;
    StringBuffer sb = new StringBuffer();
    // An SRID of 0 gets no srsName; SRID 8307, for example, gives srsName="SDO:8307".
    String srs = geom.getSRID() == 0 ? "" : " srsName=\"SDO:" + geom.getSRID() + "\"";
    write(sb, geom, srs + NS);
    return sb.toString();
  }

  private static void write(StringBuffer sb, JGeometry geom, String attrs)
  {
    int type = geom.getType();
    switch (type)
    {
      case JGeometry.GTYPE_POINT:
        double[] p = geom.getPoint();
        open(sb, "Point", attrs);
        // A point without a point array writes an empty coordinates element.
        coordinates(sb, p == null ? new double[0] : p, p == null ? 2 : p.length);
        close(sb, "Point");
        return;
      case JGeometry.GTYPE_CURVE:
        ArrayList<double[]> lines = parts(geom);
        open(sb, "LineString", attrs);
        // Only the first part returned by parts is written.
        coordinates(sb, lines.isEmpty() ? new double[0] : lines.get(0), dim(geom));
        close(sb, "LineString");
        return;
      case JGeometry.GTYPE_POLYGON:
        if (geom.isRectangle())
        {
          double[] o = geom.getOrdinatesArray();
          int d = dim(geom);
          open(sb, "Box", attrs);
          // A rectangle's ordinates hold the lower-left corner and then the upper-right, each d
          // values long, so o[d] and o[d + 1] are the second corner's x and y; with d = 3 they are
          // indexes 3 and 4.
          coordinates(sb, new double[] {o[0], o[1], o[d], o[d + 1]}, 2);
          close(sb, "Box");
          return;
        }
        ArrayList<double[]> rings = parts(geom);
        open(sb, "Polygon", attrs);
        for (int i = 0; i < rings.size(); i++)
        {
          // The first ring is the outer boundary, and any later rings are holes.
          String b = i == 0 ? "outerBoundaryIs" : "innerBoundaryIs";
          sb.append("<gml:").append(b).append("><gml:LinearRing>");
          coordinates(sb, rings.get(i), dim(geom));
          sb.append("</gml:LinearRing></gml:").append(b).append(">");
        }
        close(sb, "Polygon");
        return;
      default:
        String name = type == JGeometry.GTYPE_MULTIPOINT ? "MultiPoint"
                    : type == JGeometry.GTYPE_MULTICURVE ? "MultiLineString"
                    : type == JGeometry.GTYPE_MULTIPOLYGON ? "MultiPolygon" : "MultiGeometry";
        String member = type == JGeometry.GTYPE_MULTIPOINT ? "pointMember"
                      : type == JGeometry.GTYPE_MULTICURVE ? "lineStringMember"
                      : type == JGeometry.GTYPE_MULTIPOLYGON ? "polygonMember" : "geometryMember";
        open(sb, name, attrs);
        JGeometry[] elements = geom.getElements();
        for (int i = 0; elements != null && i < elements.length; i++)
        {
          sb.append("<gml:").append(member).append(">");
          // Members get no attributes, so srsName and the namespace appear only on the outermost
          // element.
          write(sb, elements[i], "");
          sb.append("</gml:").append(member).append(">");
        }
        close(sb, name);
    }
  }

  /**
   * The coordinates of each line or ring of a single line or polygon, arcs made straight and
   * rectangles given their five corners.
   */
  private static ArrayList<double[]> parts(JGeometry geom)
  {
    int[] info = geom.getElemInfo();
    for (int i = 0; info != null && i + 2 < info.length; i += 3)
    {
      // Taking etype modulo 1000 drops the outer or inner digit, so 1003 and 2003 both become 3.
      // Etypes 4 and 5 are compound lines and polygons, interpretation 2 is arcs and 4 is circles.
      int etype = info[i + 1] % 1000, interp = info[i + 2];
      if (etype == 4 || etype == 5 || interp == 2 || interp == 4)
      {
        double[] mbr = geom.getMBR();
        double size = mbr == null ? 0 : Math.max(mbr[2] - mbr[0], mbr[3] - mbr[1]);
        // The tolerance is one thousandth of the larger MBR side, so a geometry 2000 units wide is
        // densified with a tolerance of 2.
        geom = geom.densifyArcs(size / 1000);
        info = geom.getElemInfo();
        break;
      }
    }
    ArrayList<double[]> parts = new ArrayList<double[]>();
    double[] ords = geom.getOrdinatesArray();
    if (info == null || ords == null)
      return parts;
    int d = dim(geom);
    for (int i = 0; i + 2 < info.length; i += 3)
    {
      int start = info[i] - 1;
      // A part runs from its 1-based offset to the next triplet's offset, or to the end of the
      // ordinates for the last triplet.
      int end = i + 3 < info.length ? info[i + 3] - 1 : ords.length;
      double[] part = java.util.Arrays.copyOfRange(ords, start, end);
      // Interpretation 3 is a rectangle stored as two corners, which is expanded into a closed
      // five-point ring. Element types 2xxx are interior rings and are walked in the opposite
      // direction from exterior ones.
      if (info[i + 2] == 3 && part.length >= 2 * d)
      {
        double x0 = part[0], y0 = part[1], x1 = part[d], y1 = part[d + 1];
        part = info[i + 1] / 1000 == 2
             ? new double[] {x0, y0, x0, y1, x1, y1, x1, y0, x0, y0}
             : new double[] {x0, y0, x1, y0, x1, y1, x0, y1, x0, y0};
        // With more than two dimensions, the x,y pairs are spread into d-wide slots, leaving the
        // other ordinates 0, so that coordinates can step by d.
        if (d != 2)
        {
          double[] wide = new double[5 * d];
          for (int k = 0; k < 5; k++)
          {
            wide[k * d] = part[k * 2];
            wide[k * d + 1] = part[k * 2 + 1];
          }
          part = wide;
        }
      }
      parts.add(part);
    }
    return parts;
  }

  private static int dim(JGeometry geom)
  {
    // The result is never below 2, so stepping always advances by at least an x,y pair.
    return Math.max(2, geom.getDimensions());
  }

  private static void open(StringBuffer sb, String name, String attrs)
  {
    sb.append("<gml:").append(name).append(attrs).append(">");
  }

  private static void close(StringBuffer sb, String name)
  {
    sb.append("</gml:").append(name).append(">");
  }

  /** The x,y pairs of the ordinates (dim values a point) as a GML 2 coordinates element. */
  private static void coordinates(StringBuffer sb, double[] ords, int dim)
  {
    sb.append("<gml:coordinates decimal=\".\" cs=\",\" ts=\" \">");
    // Stepping by dim writes only the x and y of each point, and the i + 1 test skips a trailing
    // lone ordinate.
    for (int i = 0; i + 1 < ords.length; i += dim)
    {
      if (i > 0)
        sb.append(' ');
      sb.append(number(ords[i])).append(',').append(number(ords[i + 1]));
    }
    sb.append("</gml:coordinates>");
  }

  private static String number(double v)
  {
    // Whole numbers below 1e15 print without a fraction, so 12.0 becomes "12" while 12.5 stays
    // "12.5".
    if (v == Math.rint(v) && Math.abs(v) < 1e15)
      return Long.toString((long)v);
    return Double.toString(v);
  }
}
