package oracle.sdovis;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.Writer;
import java.util.Hashtable;

import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.util.RectArray;

/**
 * The SVG document the styles write a map into. Its content is in data units with y turned
 * downwards (a shape's y is written negated), inside a view box of the query window; the map
 * has one or more zoom levels, each twice the scale (pixels per data unit) of the one before,
 * and keeps per level the boxes its markers and labels cover. Markers are written once as
 * definitions and then used by id.
 */
public class SVGMap
{
  private final Rectangle2D queryWindow;
  private final Rectangle2D deviceWindow;
  private final double baseScale;
  private final int zoomLevels;
  private final boolean layersOnly;
  private final RectArray[] coverLists;
  private final StringBuffer defs = new StringBuffer();
  private final StringBuffer body = new StringBuffer();
  private final Hashtable markerIds = new Hashtable();

  /**
   * @param zoomLevels the number of zoom levels (1 for a map of one scale)
   * @param layersOnly true when only the layers' content is written, with markers placed at
   *        the given points as they are
   */
  public SVGMap(Rectangle2D queryWindow, Rectangle2D deviceWindow, int zoomLevels,
                boolean layersOnly)
  {
    this.queryWindow = queryWindow;
    this.deviceWindow = deviceWindow;
    this.baseScale = Math.min(deviceWindow.getWidth() / queryWindow.getWidth(),
                              deviceWindow.getHeight() / queryWindow.getHeight());
    this.zoomLevels = Math.max(1, zoomLevels);
    this.layersOnly = layersOnly;
    coverLists = new RectArray[this.zoomLevels];
    for (int i = 0; i < coverLists.length; i++)
      coverLists[i] = new RectArray(64);
  }

  public int getZoomLevels() { return zoomLevels; }

  /** True for a map of a single zoom level. */
  public boolean isTiny() { return zoomLevels == 1; }

  public boolean renderLayersOnly() { return layersOnly; }

  /** Pixels per data unit at the zoom level; a negative level is the first one. */
  public double getScale(int level)
  {
    return level <= 0 ? baseScale : baseScale * Math.pow(2, level);
  }

  /** The boxes covered at each zoom level. */
  public RectArray[] getCoverLists() { return coverLists; }

  public RectArray getCoverList(int level) { return coverLists[Math.max(0, level)]; }

  /** The id of the marker's definition, null before addPredefinedMarker. */
  public String getPredefinedId(StyleMarker marker)
  {
    return (String)markerIds.get(marker);
  }

  /** Writes the marker's definition and returns its id. */
  public String addPredefinedMarker(StyleMarker marker)
  {
    String id = "m" + markerIds.size();
    String def = marker.toSVG(id, false);
    if (def != null)
      defs.append(def).append('\n');
    markerIds.put(marker, id);
    return id;
  }

  /**
   * Uses a marker definition at x, y (its lower left corner), width x height, turned by angle
   * (radians) and scaled by xScale, yScale (all in data units); with its label as a title.
   */
  public void drawPredefinedShape(String defId, double x, double y, double angle, double width,
                                  double height, double xScale, double yScale, String label,
                                  String className, int level, boolean selected, String id)
  {
    body.append("<use xlink:href=\"#").append(defId).append('"');
    if (id != null) body.append(" id=\"").append(esc(id)).append('"');
    if (className != null) body.append(" class=\"").append(esc(className)).append('"');
    body.append(" transform=\"translate(").append(x).append(',').append(-y - height)
        .append(')');
    if (angle != 0)
      body.append(" rotate(").append(-Math.toDegrees(angle)).append(',')
          .append(width / 2).append(',').append(height / 2).append(')');
    body.append(" scale(").append(xScale).append(',').append(yScale).append(")\"");
    if (label != null)
      body.append("><title>").append(esc(label)).append("</title></use>\n");
    else
      body.append("/>\n");
  }

  public void drawText(String text, double x, double y, double angle, Font font, Color color)
  {
    drawText(text, x, y, angle, font, color, -1);
  }

  /** Writes text at x, y (data units) turned by angle (radians), its font sized for the level. */
  public void drawText(String text, double x, double y, double angle, Font font, Color color,
                       int level)
  {
    if (text == null)
      return;
    double s = 1 / getScale(level);
    body.append("<text x=\"").append(x).append("\" y=\"").append(-y).append('"');
    if (font != null)
      body.append(" font-family=\"").append(esc(font.getFamily())).append("\" font-size=\"")
          .append(font.getSize2D() * s).append('"')
          .append(font.isBold() ? " font-weight=\"bold\"" : "")
          .append(font.isItalic() ? " font-style=\"italic\"" : "");
    if (color != null)
      body.append(" fill=\"").append(rgb(color)).append('"').append(opacity("fill", color));
    if (angle != 0)
      body.append(" transform=\"rotate(").append(-Math.toDegrees(angle)).append(',').append(x)
          .append(',').append(-y).append(")\"");
    body.append('>').append(esc(text)).append("</text>\n");
  }

  public void drawRectangle(double x, double y, double w, double h, Color border, Color fill)
  {
    body.append("<rect x=\"").append(x).append("\" y=\"").append(-y - h).append("\" width=\"")
        .append(w).append("\" height=\"").append(h).append("\" ")
        .append(getStrokeFillString(border, 1f, fill)).append("/>\n");
  }

  /**
   * Writes a shape (in data units) as a path with its stroke and fill, class and id; a rotation
   * turns it about the centre of mbr. Returns the element written.
   */
  public String drawShape(Shape shape, Color stroke, float strokeWidth, Color fill,
                          String className, String rotField, Rectangle2D mbr, double rotation,
                          boolean absRotation, String id)
  {
    StringBuffer sb = new StringBuffer("<path");
    if (id != null) sb.append(" id=\"").append(esc(id)).append('"');
    if (className != null) sb.append(" class=\"").append(esc(className)).append('"');
    if (rotation != 0 && mbr != null)
      sb.append(" transform=\"rotate(").append(-rotation).append(',').append(mbr.getCenterX())
        .append(',').append(-mbr.getCenterY()).append(")\"");
    sb.append(" d=\"").append(pathData(shape)).append("\" ")
      .append(getStrokeFillString(stroke, (float)(strokeWidth / baseScale), fill))
      .append("/>\n");
    body.append(sb);
    return sb.toString();
  }

  /** Writes a pie of the values at cx, cy (data units) with the radius in pixels. */
  public void drawPieChart(int cx, int cy, int radius, double[] values, Color[] colors,
                           String[] names)
  {
    double total = 0;
    for (int i = 0; i < values.length; i++) total += Math.max(0, values[i]);
    if (total <= 0)
      return;
    double r = radius / baseScale, a0 = 0;
    for (int i = 0; i < values.length; i++)
    {
      double a1 = a0 + 2 * Math.PI * Math.max(0, values[i]) / total;
      double x0 = cx + r * Math.cos(a0), y0 = -cy - r * Math.sin(a0);
      double x1 = cx + r * Math.cos(a1), y1 = -cy - r * Math.sin(a1);
      body.append("<path d=\"M").append(cx).append(',').append(-cy).append(" L").append(x0)
          .append(',').append(y0).append(" A").append(r).append(',').append(r).append(" 0 ")
          .append(a1 - a0 > Math.PI ? 1 : 0).append(",0 ").append(x1).append(',').append(y1)
          .append(" Z\" ")
          .append(getStrokeFillString(Color.black, (float)(0.5 / baseScale),
                                      colors[i % colors.length]));
      if (names != null && i < names.length && names[i] != null)
        body.append("><title>").append(esc(names[i])).append("</title></path>\n");
      else
        body.append("/>\n");
      a0 = a1;
    }
  }

  /** The stroke and fill attributes of an element (none for a null colour). */
  public static String getStrokeFillString(Color stroke, float width, Color fill)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("stroke=\"").append(stroke == null ? "none" : rgb(stroke)).append('"');
    if (stroke != null)
      sb.append(" stroke-width=\"").append(width).append('"').append(opacity("stroke", stroke));
    sb.append(" fill=\"").append(fill == null ? "none" : rgb(fill)).append('"');
    if (fill != null)
      sb.append(opacity("fill", fill));
    return sb.toString();
  }

  /** As getStrokeFillString, for a selected feature: its stroke drawn twice as wide. */
  public static String getSelectedStrokeFillString(Color stroke, float width, Color fill)
  {
    return getStrokeFillString(stroke == null ? Color.black : stroke, width * 2, fill);
  }

  /** Writes the whole document, with the XML header and doctype when asked. */
  public void write(Writer w, boolean withHeader) throws IOException
  {
    if (withHeader)
      w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE svg PUBLIC "
              + "\"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n");
    w.write("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\""
            + " width=\"" + (int)deviceWindow.getWidth() + "\" height=\""
            + (int)deviceWindow.getHeight() + "\" viewBox=\"" + queryWindow.getMinX() + " "
            + (-queryWindow.getMaxY()) + " " + queryWindow.getWidth() + " "
            + queryWindow.getHeight() + "\">\n");
    if (defs.length() > 0)
      w.write("<defs>\n" + defs + "</defs>\n");
    w.write(body.toString());
    w.write("</svg>\n");
    w.flush();
  }

  private static String pathData(Shape shape)
  {
    StringBuffer sb = new StringBuffer();
    double[] c = new double[6];
    for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next())
    {
      switch (it.currentSegment(c))
      {
        case PathIterator.SEG_MOVETO:
          sb.append('M').append(c[0]).append(',').append(-c[1]).append(' '); break;
        case PathIterator.SEG_LINETO:
          sb.append('L').append(c[0]).append(',').append(-c[1]).append(' '); break;
        case PathIterator.SEG_QUADTO:
          sb.append('Q').append(c[0]).append(',').append(-c[1]).append(' ').append(c[2])
            .append(',').append(-c[3]).append(' '); break;
        case PathIterator.SEG_CUBICTO:
          sb.append('C').append(c[0]).append(',').append(-c[1]).append(' ').append(c[2])
            .append(',').append(-c[3]).append(' ').append(c[4]).append(',').append(-c[5])
            .append(' '); break;
        case PathIterator.SEG_CLOSE:
          sb.append("Z "); break;
      }
    }
    return sb.toString().trim();
  }

  private static String rgb(Color c)
  {
    return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
  }

  private static String opacity(String what, Color c)
  {
    return c.getAlpha() == 255 ? "" : " " + what + "-opacity=\"" + c.getAlpha() / 255f + "\"";
  }

  private static String esc(String s)
  {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
