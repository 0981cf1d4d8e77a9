/*
 * Holds a LINE style as plain fields grouped by part: base line, parallel wings, center line, hash
 * marks, one marker along the line and interval markers. toXMLString serializes them into one g
 * element, with a child for each part that is set. A part's colour decides whether it is written
 * at all; for the two marker parts, the style name or list decides. The part's other fields are
 * then written as they stand. The marker names are also what getStyleDependency reports as the
 * other styles this one draws with.
 */
package oracle.mapviewer.share.style;

import java.awt.BasicStroke;
import java.awt.Color;

import oracle.mapviewer.share.SizeDefinition;

/**
 * A LINE style: the base line (colour, width, cap and join, cased or not), wings or casing,
 * a center line, hash marks, a marker along the line and markers at intervals. Its definition is
 * <pre>
 * &lt;svg&gt;&lt;g class="line" cased="true" style="fill:#ffc800;stroke-width:8;stroke-linecap:round"&gt;
 *   &lt;line class="parallel" style="fill:#000000;stroke-width:1" dash="4,2"/&gt;
 *   &lt;line class="center" style="fill:#ffffff;stroke-width:1" dash="10,4" dash-unit="m"/&gt;
 *   &lt;line class="hashmark" style="fill:#003333;stroke-width:1;length:3;gap:8.5"/&gt;
 *   &lt;marker style="M.ARROW" width="10" height="10"/&gt;
 *   &lt;markers styles="M.STAR,M.CIRCLE" offset="0" interval="5" width="8" height="8"/&gt;
 * &lt;/g&gt;&lt;/svg&gt;
 * </pre>
 */
public class LineStyleModel extends AbstractStyleModel
{
  static final long serialVersionUID = 6286377404813990339L;

  /**
   * When true, the definition carries cased="true" on the g element; nothing else in this class
   * reads it.
   */
  protected boolean cased = false;
  /**
   * Base line colour. Null leaves fill out of the style, but stroke-width, stroke-linecap and
   * stroke-linejoin are still written.
   */
  protected Color fillColor = null;
  /**
   * Width sizes start as 1 with no unit, and their setters ignore null, so width() is never handed
   * a null size.
   */
  protected SizeDefinition lineWidthSize = new SizeDefinition(1, null);
  /**
   * Cap and join hold BasicStroke constants. toXMLString maps the known ones to names and writes
   * any other value as round.
   */
  protected int cap = BasicStroke.CAP_ROUND;
  protected int join = BasicStroke.JOIN_ROUND;

  /**
   * Wing (parallel line) colour. Null drops the whole parallel element, whatever width or dash is
   * set.
   */
  protected Color wingColor = null;
  protected SizeDefinition wingWidthSize = new SizeDefinition(1, null);
  /**
   * Dash lengths and an optional unit. A null or empty pattern writes no dash attribute, and the
   * unit is then dropped too.
   */
  protected float[] wingDashPattern = null;
  protected String wingDashPatternUnit = null;

  protected Color centerLineColor = null;
  protected SizeDefinition centerLineWidthSize = new SizeDefinition(1, null);
  protected float[] centerLineDashPattern = null;
  protected String centerLineDashPatternUnit = null;

  /**
   * The hash-mark colour decides whether the element is written. Width, length and gap default to
   * 0 and are written even when 0.
   */
  protected Color hashMarkColor = null;
  protected float hashMarkWidth = 0;
  protected float hashMarkLength = 0;
  protected float hashMarkGap = 0;

  /**
   * Name of one marker along the line. A width or height of -1, or any value not above 0, is left
   * out of the element.
   */
  protected String markerStyleName = null;
  protected int markerWidth = -1;
  protected int markerHeight = -1;

  /**
   * Interval markers: a list of style names written comma-separated. The starting offset and
   * interval are always written when the list is non-empty.
   */
  protected String[] mpMarkerStyles = null;
  protected float mpStartingOffset = 0;
  protected float mpInterval = 0;
  protected int mpWidth = -1;
  protected int mpHeight = -1;

  public LineStyleModel()
  {
    type = LINE;
  }

  public String getTypeName()
  {
    return "LINE";
  }

  /**
   * super.clone copies fields shallowly, so the three SizeDefinition objects are cloned; edits
   * made through getLineWidthSize and the like on the copy then don't reach this model. The dash
   * arrays and the marker name array stay shared with the original.
   */
  public Object clone()
  {
    LineStyleModel m = (LineStyleModel)super.clone();
    m.lineWidthSize = (SizeDefinition)lineWidthSize.clone();
    m.wingWidthSize = (SizeDefinition)wingWidthSize.clone();
    m.centerLineWidthSize = (SizeDefinition)centerLineWidthSize.clone();
    return m;
  }

  public boolean isCased() { return cased; }
  public void setCased(boolean cased) { this.cased = cased; }
  public Color getFillColor() { return fillColor; }
  public void setFillColor(Color fillColor) { this.fillColor = fillColor; }
  public SizeDefinition getLineWidthSize() { return lineWidthSize; }
  /**
   * A null size is ignored and the current size is kept.
   */
  public void setLineWidthSize(SizeDefinition s) { if (s != null) lineWidthSize = s; }
  public int getCap() { return cap; }
  public void setCap(int cap) { this.cap = cap; }
  public int getJoin() { return join; }
  public void setJoin(int join) { this.join = join; }

  public Color getWingColor() { return wingColor; }
  public void setWingColor(Color c) { wingColor = c; }
  public SizeDefinition getWingWidthSize() { return wingWidthSize; }
  public void setWingWidthSize(SizeDefinition s) { if (s != null) wingWidthSize = s; }
  public float[] getWingDashPattern() { return wingDashPattern; }
  public void setWingDashPattern(float[] d) { wingDashPattern = d; }
  public String getWingDashPatternUnit() { return wingDashPatternUnit; }
  public void setWingDashPatternUnit(String u) { wingDashPatternUnit = u; }

  public Color getCenterLineColor() { return centerLineColor; }
  public void setCenterLineColor(Color c) { centerLineColor = c; }
  public SizeDefinition getCenterLineWidthSize() { return centerLineWidthSize; }
  public void setCenterLineWidthSize(SizeDefinition s) { if (s != null) centerLineWidthSize = s; }
  public float[] getCenterLineDashPattern() { return centerLineDashPattern; }
  public void setCenterLineDashPattern(float[] d) { centerLineDashPattern = d; }
  public String getCenterLineDashPatternUnit() { return centerLineDashPatternUnit; }
  public void setCenterLineDashPatternUnit(String u) { centerLineDashPatternUnit = u; }

  public Color getHashMarkColor() { return hashMarkColor; }
  public void setHashMarkColor(Color c) { hashMarkColor = c; }
  public float getHashMarkWidth() { return hashMarkWidth; }
  public void setHashMarkWidth(float w) { hashMarkWidth = w; }
  public float getHashMarkLength() { return hashMarkLength; }
  public void setHashMarkLength(float l) { hashMarkLength = l; }
  public float getHashMarkGap() { return hashMarkGap; }
  public void setHashMarkGap(float g) { hashMarkGap = g; }

  public String getMarkerStyleName() { return markerStyleName; }
  public void setMarkerStyleName(String n) { markerStyleName = n; }
  public int getMarkerWidth() { return markerWidth; }
  public void setMarkerWidth(int w) { markerWidth = w; }
  public int getMarkerHeight() { return markerHeight; }
  public void setMarkerHeight(int h) { markerHeight = h; }

  public String[] getMpMarkerStyles() { return mpMarkerStyles; }
  public void setMpMarkerStyles(String[] s) { mpMarkerStyles = s; }
  public float getMpStartingOffset() { return mpStartingOffset; }
  public void setMpStartingOffset(float o) { mpStartingOffset = o; }
  public float getMpInterval() { return mpInterval; }
  public void setMpInterval(float i) { mpInterval = i; }
  public int getMpWidth() { return mpWidth; }
  public void setMpWidth(int w) { mpWidth = w; }
  public int getMpHeight() { return mpHeight; }
  public void setMpHeight(int h) { mpHeight = h; }

  /** The marker along the line and the interval markers. */
  public String[] getStyleDependency()
  {
    // Counts the single marker name plus each interval style. For example, M.ARROW with {M.STAR,
    // M.CIRCLE} gives 3. A count of 0 returns null rather than an empty array.
    int n = (markerStyleName != null ? 1 : 0) + (mpMarkerStyles != null ? mpMarkerStyles.length : 0);
    if (n == 0)
      return null;
    String[] s = new String[n];
    int i = 0;
    if (markerStyleName != null)
      s[i++] = markerStyleName;
    // Entries of mpMarkerStyles are copied as they are, null ones included, after the single
    // marker name.
    if (mpMarkerStyles != null)
      for (int j = 0; j < mpMarkerStyles.length; j++)
        s[i++] = mpMarkerStyles[j];
    return s;
  }

  /**
   * Number text used for every numeric attribute: StyleUtils' US-locale format passed through
   * cleanDecimalZeros.
   */
  private static String num(double d)
  {
    return StyleUtils.cleanDecimalZeros(StyleUtils.getUSLocaleFormat(d), 0);
  }

  /**
   * The unit string is appended right after the number with no space; a null unit adds nothing.
   */
  private static String width(SizeDefinition s)
  {
    return num(s.getValue()) + (s.getUnit() == null ? "" : s.getUnit());
  }

  /**
   * Returns the dash and optional dash-unit attributes with a leading space, so the caller can
   * append them right after the closing quote of style. Lengths are joined by commas.
   */
  private static String dash(float[] d, String unit)
  {
    if (d == null || d.length == 0)
      return "";
    StringBuilder sb = new StringBuilder(" dash=\"");
    for (int i = 0; i < d.length; i++)
      sb.append(i > 0 ? "," : "").append(num(d[i]));
    sb.append("\"");
    if (unit != null)
      sb.append(" dash-unit=\"").append(unit).append("\"");
    return sb.toString();
  }

  public String toXMLString()
  {
    StringBuilder sb = new StringBuilder(svgHeader());
    sb.append("<g class=\"line\"");
    // cased is an attribute of g itself, outside the style string.
    if (cased)
      sb.append(" cased=\"true\"");
    sb.append(" style=\"");
    // fill comes first and carries its own semicolon. stroke-width always follows, so the style
    // never starts with a separator.
    if (fillColor != null)
      sb.append(StyleUtils.colorEntry("fill", fillColor)).append(";");
    sb.append("stroke-width:").append(width(lineWidthSize));
    // CAP_ROUND and any unknown cap both give round; likewise JOIN_ROUND and any unknown join both
    // give round.
    sb.append(";stroke-linecap:").append(cap == BasicStroke.CAP_BUTT ? "butt" :
                                          cap == BasicStroke.CAP_SQUARE ? "square" : "round");
    sb.append(";stroke-linejoin:").append(join == BasicStroke.JOIN_MITER ? "miter" :
                                           join == BasicStroke.JOIN_BEVEL ? "bevel" : "round");
    sb.append("\">\n");
    // Children are written in a fixed order: parallel, center, hashmark, marker, markers.
    if (wingColor != null)
      sb.append("<line class=\"parallel\" style=\"").append(StyleUtils.colorEntry("fill", wingColor))
        .append(";stroke-width:").append(width(wingWidthSize)).append("\"")
        .append(dash(wingDashPattern, wingDashPatternUnit)).append(" />\n");
    if (centerLineColor != null)
      sb.append("<line class=\"center\" style=\"").append(StyleUtils.colorEntry("fill", centerLineColor))
        .append(";stroke-width:").append(width(centerLineWidthSize)).append("\"")
        .append(dash(centerLineDashPattern, centerLineDashPatternUnit)).append(" />\n");
    if (hashMarkColor != null)
      sb.append("<line class=\"hashmark\" style=\"").append(StyleUtils.colorEntry("fill", hashMarkColor))
        .append(";stroke-width:").append(num(hashMarkWidth)).append(";length:").append(num(hashMarkLength))
        .append(";gap:").append(num(hashMarkGap)).append("\" />\n");
    if (markerStyleName != null) {
      // Only the marker style names pass through XMLUtil.replaceXMLEntities here; colours and
      // numbers are written as produced.
      sb.append("<marker style=\"").append(oracle.mapviewer.share.XMLUtil.replaceXMLEntities(markerStyleName)).append("\"");
      if (markerWidth > 0)
        sb.append(" width=\"").append(markerWidth).append("\"");
      if (markerHeight > 0)
        sb.append(" height=\"").append(markerHeight).append("\"");
      sb.append(" />\n");
    }
    // An empty list writes nothing, the same as null.
    if (mpMarkerStyles != null && mpMarkerStyles.length > 0) {
      sb.append("<markers styles=\"");
      for (int i = 0; i < mpMarkerStyles.length; i++)
        sb.append(i > 0 ? "," : "").append(oracle.mapviewer.share.XMLUtil.replaceXMLEntities(mpMarkerStyles[i]));
      // Offset and interval are written even when they are 0; width and height only when positive.
      sb.append("\" offset=\"").append(num(mpStartingOffset)).append("\" interval=\"").append(num(mpInterval)).append("\"");
      if (mpWidth > 0)
        sb.append(" width=\"").append(mpWidth).append("\"");
      if (mpHeight > 0)
        sb.append(" height=\"").append(mpHeight).append("\"");
      sb.append(" />\n");
    }
    sb.append("</g>\n</svg>\n");
    return sb.toString();
  }
}
