/*
 * Replacement for the Oracle Spatial Java API's well-known text converter, which is not served
 * here: reads OGC WKT (POINT, LINESTRING, POLYGON, their MULTI forms and GEOMETRYCOLLECTION, with
 * Z, M or ZM, EMPTY, and an optional leading SRID=n;) into a JGeometry. Z is kept as a third
 * dimension; measures are dropped.
 */
package oracle.spatial.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import oracle.spatial.geometry.JGeometry;

public class WKT {

  /** The geometry of the WKT given (as text bytes); null for an empty geometry. */
  public JGeometry toJGeometry(byte[] wkt) {
    String text = new String(wkt, StandardCharsets.UTF_8).trim();
    int srid = 0;
    if (text.regionMatches(true, 0, "SRID=", 0, 5)) {
      int semi = text.indexOf(';');
      srid = Integer.parseInt(text.substring(5, semi).trim());
      text = text.substring(semi + 1);
    }
    return new Parser(text).parse(srid);
  }

  private static class Parser {
    private final List<String> tokens = new ArrayList<>();
    private int pos;
    /** Whether z is kept, and whether the fourth value of a tuple (or the third with M) is m. */
    private boolean keepZ;
    private boolean mOnly;

    Parser(String text) {
      int i = 0;
      while (i < text.length()) {
        char c = text.charAt(i);
        if (Character.isWhitespace(c)) {
          i++;
        } else if (c == '(' || c == ')' || c == ',') {
          tokens.add(String.valueOf(c));
          i++;
        } else {
          int j = i;
          while (j < text.length() && "(),".indexOf(text.charAt(j)) < 0
                 && !Character.isWhitespace(text.charAt(j))) {
            j++;
          }
          tokens.add(text.substring(i, j).toUpperCase());
          i = j;
        }
      }
      // The first flag and the length of the first tuple tell what the third value is.
      String flag = tokens.size() > 1 ? tokens.get(1) : "";
      mOnly = flag.equals("M");
      int first = 0;
      while (first < tokens.size() && !isNumber(tokens.get(first))) {
        first++;
      }
      int count = 0;
      while (first + count < tokens.size() && isNumber(tokens.get(first + count))) {
        count++;
      }
      keepZ = count >= 3 && !mOnly;
    }

    private static boolean isNumber(String t) {
      char c = t.charAt(0);
      return Character.isDigit(c) || c == '-' || c == '+' || c == '.'
             || t.equals("NAN") || t.equals("INF") || t.equals("-INF");
    }

    private String next() {
      if (pos >= tokens.size()) {
        throw new IllegalArgumentException("WKT ends too early.");
      }
      return tokens.get(pos++);
    }

    private String peek() {
      return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private void expect(String token) {
      String t = next();
      if (!t.equals(token)) {
        throw new IllegalArgumentException("WKT has '" + t + "' where '" + token + "' belongs.");
      }
    }

    /** A geometry type word and its flags. */
    private String type() {
      String type = next();
      if (peek().equals("Z") || peek().equals("M") || peek().equals("ZM")) {
        pos++;
      }
      return type;
    }

    JGeometry parse(int srid) {
      String type = type();
      if (type.equals("POINT")) {
        if (peek().equals("EMPTY")) {
          return null;
        }
        expect("(");
        double[] p = coord();
        expect(")");
        return SdoElements.point(p, srid);
      }
      SdoElements elements = new SdoElements(keepZ ? 3 : 2);
      int gtype = body(type, elements, false);
      return elements.toGeometry(gtype, srid);
    }

    /** Reads the body of a geometry into elements and returns its SDO type digit. */
    private int body(String type, SdoElements elements, boolean inCollection) {
      boolean empty = peek().equals("EMPTY");
      if (empty) {
        pos++;
      }
      switch (type) {
        case "POINT":
          if (!empty) {
            expect("(");
            elements.addPoint(coord());
            expect(")");
          }
          return JGeometry.GTYPE_POINT;
        case "LINESTRING":
          if (!empty) {
            elements.addLine(coords());
          }
          return JGeometry.GTYPE_CURVE;
        case "POLYGON":
          if (!empty) {
            elements.addPolygon(rings());
          }
          return JGeometry.GTYPE_POLYGON;
        case "MULTIPOINT": {
          List<double[]> points = new ArrayList<>();
          if (!empty) {
            expect("(");
            do {
              if (peek().equals("(")) {
                pos++;
                points.add(coord());
                expect(")");
              } else if (peek().equals("EMPTY")) {
                pos++;
              } else {
                points.add(coord());
              }
            } while (next().equals(","));
          }
          if (inCollection) {
            for (double[] p : points) {
              elements.addPoint(p);
            }
          } else if (!points.isEmpty()) {
            elements.addPoints(join(points));
          }
          return JGeometry.GTYPE_MULTIPOINT;
        }
        case "MULTILINESTRING":
          if (!empty) {
            expect("(");
            do {
              if (peek().equals("EMPTY")) {
                pos++;
              } else {
                elements.addLine(coords());
              }
            } while (next().equals(","));
          }
          return JGeometry.GTYPE_MULTICURVE;
        case "MULTIPOLYGON":
          if (!empty) {
            expect("(");
            do {
              if (peek().equals("EMPTY")) {
                pos++;
              } else {
                elements.addPolygon(rings());
              }
            } while (next().equals(","));
          }
          return JGeometry.GTYPE_MULTIPOLYGON;
        case "GEOMETRYCOLLECTION":
          if (!empty) {
            expect("(");
            do {
              body(type(), elements, true);
            } while (next().equals(","));
          }
          return JGeometry.GTYPE_COLLECTION;
        default:
          throw new IllegalArgumentException("Unknown WKT geometry type " + type + ".");
      }
    }

    /** One tuple: x, y and, when kept, z; a measure is skipped. */
    private double[] coord() {
      List<Double> values = new ArrayList<>();
      while (pos < tokens.size() && isNumber(peek())) {
        values.add(number(next()));
      }
      if (values.size() < 2) {
        throw new IllegalArgumentException("WKT coordinate with fewer than two values.");
      }
      if (keepZ) {
        return new double[] { values.get(0), values.get(1),
                              values.size() > 2 ? values.get(2) : Double.NaN };
      }
      return new double[] { values.get(0), values.get(1) };
    }

    private static double number(String t) {
      return t.equals("NAN") ? Double.NaN
             : t.endsWith("INF") ? (t.startsWith("-") ? Double.NEGATIVE_INFINITY
                                                     : Double.POSITIVE_INFINITY)
             : Double.parseDouble(t);
    }

    /** '(' tuple {, tuple} ')' as one ordinate array. */
    private double[] coords() {
      List<double[]> points = new ArrayList<>();
      expect("(");
      do {
        points.add(coord());
      } while (next().equals(","));
      return join(points);
    }

    private double[][] rings() {
      List<double[]> rings = new ArrayList<>();
      expect("(");
      do {
        rings.add(coords());
      } while (next().equals(","));
      return rings.toArray(new double[rings.size()][]);
    }

    private static double[] join(List<double[]> points) {
      int n = 0;
      for (double[] p : points) {
        n += p.length;
      }
      double[] o = new double[n];
      n = 0;
      for (double[] p : points) {
        System.arraycopy(p, 0, o, n, p.length);
        n += p.length;
      }
      return o;
    }
  }
}
