package oracle.mapviewer.share.style;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Helpers for style definitions: reading "name:value;name:value" style strings and colours, and
 * writing colours and numbers the way the definitions hold them.
 */
public class StyleUtils
{
  private static final String[] TYPE_NAMES = {"COLOR", "MARKER", "LINE", "AREA", "TEXT", "ADVANCED"};
  private static final int[] TYPE_CODES = {StyleModel.COLOR, StyleModel.MARKER, StyleModel.LINE,
                                           StyleModel.AREA, StyleModel.TEXT, StyleModel.ADVANCED};

  /**
   * The value that follows "name:" in a style string such as "fill:#ff0000;stroke-width:2", up to
   * the next ';', trimmed; null when the name is absent.
   */
  public static String getNamedString(String style, String name)
  {
    if (style == null || name == null)
      return null;
    StringTokenizer st = new StringTokenizer(style, ";");
    while (st.hasMoreTokens()) {
      String tok = st.nextToken();
      int c = tok.indexOf(':');
      if (c > 0 && tok.substring(0, c).trim().equalsIgnoreCase(name))
        return tok.substring(c + 1).trim();
    }
    return null;
  }

  /**
   * The colour named in a style string, e.g. getColor("fill", "fill:#ff0000;fill-opacity:128");
   * a "name-opacity" entry (an alpha from 0 to 255, or a fraction up to 1) sets its alpha.
   * @return the colour, or null when the name is absent or its value is no colour
   */
  public static Color getColor(String name, String style)
  {
    Color c = getColor(getNamedString(style, name));
    if (c == null)
      return null;
    String op = getNamedString(style, name + "-opacity");
    if (op != null && op.length() > 0) {
      try {
        double a = Double.parseDouble(op);
        int alpha = (op.indexOf('.') >= 0 && a <= 1.0) ? (int)Math.round(a * 255) : (int)a;
        if (alpha >= 0 && alpha <= 255)
          c = new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
      }
      catch (NumberFormatException e) {
      }
    }
    return c;
  }

  /**
   * A colour from "#rrggbb", "#rgb", "#aarrggbb", "rgb(r,g,b)" or a colour name such as "red".
   * @return the colour, or null for none
   */
  public static Color getColor(String s)
  {
    if (s == null)
      return null;
    s = s.trim();
    if (s.length() == 0 || s.equalsIgnoreCase("none"))
      return null;
    if (s.charAt(0) == '#') {
      String h = s.substring(1);
      try {
        if (h.length() == 3)
          return new Color(Integer.parseInt(h.substring(0, 1), 16) * 17,
                           Integer.parseInt(h.substring(1, 2), 16) * 17,
                           Integer.parseInt(h.substring(2, 3), 16) * 17);
        if (h.length() == 6)
          return new Color(Integer.parseInt(h, 16));
        if (h.length() == 8)
          return new Color((int)Long.parseLong(h, 16), true);
      }
      catch (NumberFormatException e) {
      }
      return null;
    }
    if (s.toLowerCase().startsWith("rgb"))
      return getColorFromRGB(s);
    try {
      java.lang.reflect.Field f = Color.class.getField(s.toLowerCase());
      if (f.getType() == Color.class)
        return (Color)f.get(null);
    }
    catch (Exception e) {
    }
    return null;
  }

  /**
   * A colour from its components, "r,g,b" or "r,g,b,a", optionally written as "rgb(r,g,b)".
   * @return the colour, or null when the text is not such a list
   */
  public static Color getColorFromRGB(String s)
  {
    if (s == null)
      return null;
    s = s.trim();
    int p = s.indexOf('(');
    if (p >= 0)
      s = s.substring(p + 1, s.lastIndexOf(')') > p ? s.lastIndexOf(')') : s.length());
    StringTokenizer st = new StringTokenizer(s, ", ");
    int n = st.countTokens();
    if (n != 3 && n != 4)
      return null;
    try {
      int r = Integer.parseInt(st.nextToken()), g = Integer.parseInt(st.nextToken()),
          b = Integer.parseInt(st.nextToken());
      int a = n == 4 ? Integer.parseInt(st.nextToken()) : 255;
      return new Color(r, g, b, a);
    }
    catch (IllegalArgumentException e) {
      return null;
    }
  }

  /** "#rrggbb" for a colour (its alpha is left out); null for null. */
  public static String getHexidecimalString(Color c)
  {
    if (c == null)
      return null;
    String h = Integer.toHexString(c.getRGB() & 0xffffff);
    while (h.length() < 6)
      h = "0" + h;
    return "#" + h;
  }

  /** The stroke-width of a style string; -1 when it is absent or no number. */
  public static float getStrokeWidth(String style)
  {
    String w = getNamedString(style, "stroke-width");
    if (w == null)
      return -1;
    try {
      return Float.parseFloat(w);
    }
    catch (NumberFormatException e) {
      return -1;
    }
  }

  /** The number with a '.' decimal point whatever the default locale, e.g. "12.5" or "3.0". */
  public static String getUSLocaleFormat(double d)
  {
    DecimalFormat f = new DecimalFormat("0.0#########", new DecimalFormatSymbols(Locale.US));
    return f.format(d);
  }

  /**
   * Drops the trailing zeros of a decimal number but keeps at least minDecimals decimals:
   * ("12.500", 1) gives "12.5", ("3.000", 1) gives "3.0" and ("3.0", 0) gives "3".
   */
  public static String cleanDecimalZeros(String s, int minDecimals)
  {
    if (s == null)
      return null;
    int dot = s.indexOf('.');
    if (dot < 0 || s.indexOf('E') >= 0 || s.indexOf('e') >= 0) {
      if (dot < 0 && minDecimals > 0 && s.indexOf('E') < 0 && s.indexOf('e') < 0) {
        StringBuilder sb = new StringBuilder(s).append('.');
        for (int i = 0; i < minDecimals; i++)
          sb.append('0');
        return sb.toString();
      }
      return s;
    }
    int end = s.length();
    while (end > dot + 1 + minDecimals && s.charAt(end - 1) == '0')
      end--;
    if (end == dot + 1)
      end = dot;
    return s.substring(0, end);
  }

  /** The StyleModel type code of a stored type name (any case); -1 for an unknown name. */
  public static int getTypeCodeFromName(String typeName)
  {
    if (typeName != null)
      for (int i = 0; i < TYPE_NAMES.length; i++)
        if (TYPE_NAMES[i].equalsIgnoreCase(typeName.trim()))
          return TYPE_CODES[i];
    return -1;
  }

  /** The stored type name of a StyleModel type code; null for an unknown code. */
  public static String getTypeNameFromCode(int type)
  {
    for (int i = 0; i < TYPE_CODES.length; i++)
      if (TYPE_CODES[i] == type)
        return TYPE_NAMES[i];
    return null;
  }

  /**
   * A gradient of n colours through the stops, spread evenly, each with the given alpha; for
   * example stops green, red and n = 3 gives green, the mix of both, and red.
   */
  public static Color[] createMultiStopGradient(Color[] stops, int n, int alpha)
  {
    if (stops == null || stops.length == 0 || n < 1)
      throw new IllegalArgumentException("no colour stops or steps");
    Color[] c = new Color[n];
    for (int i = 0; i < n; i++) {
      double t = n == 1 ? 0 : (double)i * (stops.length - 1) / (n - 1);
      int k = Math.min((int)t, stops.length - 1);
      double f = t - k;
      Color a = stops[k], b = stops[Math.min(k + 1, stops.length - 1)];
      c[i] = new Color((int)Math.round(a.getRed() + f * (b.getRed() - a.getRed())),
                       (int)Math.round(a.getGreen() + f * (b.getGreen() - a.getGreen())),
                       (int)Math.round(a.getBlue() + f * (b.getBlue() - a.getBlue())), alpha);
    }
    return c;
  }

  /** The colour as "fill:#rrggbb" (with "fill-opacity:a" when not opaque) for a style string. */
  static String colorEntry(String name, Color c)
  {
    String s = name + ":" + getHexidecimalString(c);
    if (c.getAlpha() < 255)
      s += ";" + name + "-opacity:" + c.getAlpha();
    return s;
  }
}
