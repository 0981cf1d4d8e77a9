/*
 * Holds a MARKER style: which kind of symbol it is, the data for each kind, its size, anchor and
 * rotation, and the label font, colour and offset. toXMLString turns it into one g element. Its
 * style attribute collects only the values that are set, each ending in a semicolon; it then drops
 * the last semicolon and escapes the whole string. One child chosen by markerType follows, then an
 * anchor element only when the anchor is off-center. Sizes live in SizeDefinition objects that the
 * width, height and offset accessors change in place, which is why clone copies them.
 */
package oracle.mapviewer.share.style;

import java.awt.Color;
import java.awt.Font;

import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.SizeDefinition2D;
import oracle.mapviewer.share.XMLUtil;

/**
 * A MARKER style: a vector shape (1 polygon, 2 polyline, 3 circle, 4 rectangle), an image (5),
 * a TrueType glyph (6) or an embedded SVG symbol (7), with its size, anchor, rotation and the font,
 * colour and offset of a label drawn with it. Its definition is
 * <pre>
 * &lt;svg&gt;&lt;g class="marker" style="fill:#ff0000;stroke:#000000;width:16;height:16;font-family:Dialog"&gt;
 *   &lt;polygon points="0,0 10,0 5,10"/&gt;  (or polyline, circle r, rect points, image, ttfSymbol, svgSymbol)
 *   &lt;anchor x="0.5" y="0.5"/&gt;
 * &lt;/g&gt;&lt;/svg&gt;
 * </pre>
 * The image of an image marker is kept beside the definition, not in it.
 */
public class MarkerStyleModel extends AbstractStyleModel
{
  static final long serialVersionUID = -8406563224102562733L;

  /**
   * Selects the child element, 1 to 7 as in the class comment. 0 or any other value writes no
   * child, only the style and any anchor.
   */
  protected int markerType = 0;
  /**
   * Shape data. For polygon, polyline and rect it is a flat x,y list; for circle, the first value
   * is the radius.
   */
  protected double[] vector = null;
  protected Color vectorFillColor = null;
  protected Color vectorStrokeColor = null;
  /**
   * The stroke width is written only with a stroke colour, and only when positive and not 1.
   */
  protected float vectorStrokeWidth = 1.0f;

  /** Image markers: the image bytes, its kind (0 GIF, 1 JPEG, other PNG), or a URL or URL column. */
  protected byte[] markerImageBinary = null;
  protected int markerImageType = 0;
  /**
   * In the image element, url wins over urlColumn. With only a column, or with neither, href is
   * the placeholder dummy.gif.
   */
  protected String url = null;
  protected String urlColumn = null;
  /**
   * Written as the image element's markerType attribute when set; this class has a setter but no
   * getter for it.
   */
  protected String urlMarkerImageFormat = null;

  /**
   * transient, so only the name below is serialized; toXMLString writes that name.
   */
  protected transient TruetypeFont truetypeFont = null;
  protected String truetypeFontName = null;
  /**
   * Glyph code, written as a decimal number in the ttfSymbol element.
   */
  protected int glyphCharCode = 0;

  /**
   * The embedded SVG is escaped as text inside svgSymbol; null writes an empty svgSymbol element.
   */
  protected String rawSVGString = null;
  /**
   * Kept for callers; toXMLString does not write it.
   */
  protected double[] svgNaturalSize = null;

  /** The marker size; the forced width and height are its whole-pixel values. */
  protected SizeDefinition2D markerSize = new SizeDefinition2D(0, 0, null);
  /** The anchor as fractions of the width and height; the center by default. */
  protected double anchorX = 0.5;
  protected double anchorY = 0.5;
  /**
   * toXMLString does not write the rotation.
   */
  protected double rotation = 0;

  protected Font labelFont = null;
  protected Color labelFontColor = null;
  /**
   * Label size starts at 12 with no unit. It is written only when a label font is set.
   */
  protected SizeDefinition labelFontSize = new SizeDefinition(12, null);
  /**
   * An offset of 0 is left out; a non-zero x or y is written on its own.
   */
  protected SizeDefinition2D labelOffsetSize = new SizeDefinition2D(0, 0, null);

  public MarkerStyleModel()
  {
    type = MARKER;
  }

  public String getTypeName()
  {
    return "MARKER";
  }

  /**
   * Clones the three size objects so that in-place setters on the copy (setMarkerWidth,
   * setLabelOffsetSizeX and others) leave this model alone. Arrays, fonts and colours stay shared.
   */
  public Object clone()
  {
    MarkerStyleModel m = (MarkerStyleModel)super.clone();
    m.markerSize = (SizeDefinition2D)markerSize.clone();
    m.labelFontSize = (SizeDefinition)labelFontSize.clone();
    m.labelOffsetSize = (SizeDefinition2D)labelOffsetSize.clone();
    return m;
  }

  public int getMarkerType() { return markerType; }
  public void setMarkerType(int t) { markerType = t; }
  public double[] getVector() { return vector; }
  public void setVector(double[] v) { vector = v; }
  public Color getVectorFillColor() { return vectorFillColor; }
  public void setVectorFillColor(Color c) { vectorFillColor = c; }
  public Color getVectorStrokeColor() { return vectorStrokeColor; }
  public void setVectorStrokeColor(Color c) { vectorStrokeColor = c; }
  public float getVectorStrokeWidth() { return vectorStrokeWidth; }
  public void setVectorStrokeWidth(float w) { vectorStrokeWidth = w; }

  public byte[] getMarkerImageBinary() { return markerImageBinary; }
  public void setMarkerImageBinary(byte[] b) { markerImageBinary = b; }
  public int getMarkerImageType() { return markerImageType; }
  public void setMarkerImageType(int t) { markerImageType = t; }
  public String getUrl() { return url; }
  public void setUrl(String u) { url = u; }
  public String getUrlColumn() { return urlColumn; }
  public void setUrlColumn(String c) { urlColumn = c; }
  public void setUrlMarkerImageFormat(String f) { urlMarkerImageFormat = f; }

  /** The glyph font; its name stays set, so the font can be found again after deserializing. */
  public TruetypeFont getTruetypeFont() { return truetypeFont; }

  /**
   * A null font clears the entry but keeps truetypeFontName. Otherwise a name set earlier wins
   * over the font's own name, and the font's name is adopted only when none was set. For example,
   * setting the name A and then a font named B leaves the entry and the field both named A.
   */
  public void setTruetypeFont(Font font)
  {
    if (font == null) {
      truetypeFont = null;
      return;
    }
    truetypeFont = new TruetypeFont();
    truetypeFont.setFont(font);
    truetypeFont.setName(truetypeFontName != null ? truetypeFontName : font.getFontName());
    if (truetypeFontName == null)
      truetypeFontName = truetypeFont.getName();
  }

  public String getTruetypeFontName() { return truetypeFontName; }

  /** Names the glyph font; it is looked up again (getTruetypeFont gives a font-less entry till then). */
  public void setTruetypeFontName(String n)
  {
    truetypeFontName = n;
    // Replaces any font attached before, so a later setTruetypeFont call is needed to attach one
    // again.
    truetypeFont = new TruetypeFont();
    truetypeFont.setName(n);
  }

  public int getGlyphCharCode() { return glyphCharCode; }
  public void setGlyphCharCode(int c) { glyphCharCode = c; }
  /**
   * The char overload stores the character's code, so setGlyphCharCode('A') equals
   * setGlyphCharCode(65).
   */
  public void setGlyphCharCode(char c) { glyphCharCode = c; }

  public String getRawSVGString() { return rawSVGString; }
  public void setRawSVGString(String s) { rawSVGString = s; }
  public double[] getSVGNaturalSize() { return svgNaturalSize; }
  public void setSVGNaturalSize(double[] s) { svgNaturalSize = s; }

  public SizeDefinition2D getMarkerSize() { return markerSize; }

  public void setMarkerSize(SizeDefinition2D s)
  {
    // Null is ignored and the current size kept.
    if (s != null)
      markerSize = s;
  }

  public double getMarkerWidth() { return markerSize.getWidth(); }
  public void setMarkerWidth(double w) { markerSize.setWidth(w); }
  public double getMarkerHeight() { return markerSize.getHeight(); }
  public void setMarkerHeight(double h) { markerSize.setHeight(h); }
  public void setMarkerSizeUnit(String u) { markerSize.setUnit(u); }

  /** The marker width in whole pixels; 0 when none is set. */
  public int getForcedWidth() { return (int)markerSize.getWidth(); }
  /**
   * Forced and plain sizes share markerSize. The int cast truncates toward zero, so a stored width
   * of 12.7 reads back as a forced width of 12.
   */
  public void setForcedWidth(int w) { markerSize.setWidth(w); }
  public int getForcedHeight() { return (int)markerSize.getHeight(); }
  public void setForcedHeight(int h) { markerSize.setHeight(h); }

  public double getAnchorX() { return anchorX; }
  public void setAnchorX(double x) { anchorX = x; }
  public double getAnchorY() { return anchorY; }
  public void setAnchorY(double y) { anchorY = y; }

  /** The anchor, {x, y}, as fractions of the marker's width and height. */
  public double[] getAnchorPoint()
  {
    return new double[] {anchorX, anchorY};
  }

  /** The rotation in radians. */
  public double getRotation() { return rotation; }
  public void setRotation(double r) { rotation = r; }
  /**
   * The int overload stores the value as radians too, with no conversion.
   */
  public void setRotation(int r) { rotation = r; }

  /**
   * Turns the marker along the direction (dx, dy) plus rad radians.
   * @return the new rotation in radians
   */
  public double setOrientation(double rad, double dx, double dy)
  {
    // atan2 gives the angle of (dx, dy) from the positive x axis, and a zero vector adds nothing.
    // For example, rad 0 with dx 0 and dy 1 gives pi/2, and rad 0.1 with dx and dy both 0 gives
    // 0.1.
    rotation = rad + ((dx == 0 && dy == 0) ? 0 : Math.atan2(dy, dx));
    return rotation;
  }

  /** Back to no rotation. */
  public void resetOrientation()
  {
    rotation = 0;
  }

  public Font getLabelFont() { return labelFont; }
  public void setLabelFont(Font f) { labelFont = f; }
  public Color getLabelFontColor() { return labelFontColor; }
  public void setLabelFontColor(Color c) { labelFontColor = c; }
  public SizeDefinition getLabelFontSize() { return labelFontSize; }
  /**
   * Value and unit of the one label size object are set separately; there is no setter that
   * replaces the object.
   */
  public void setLabelFontSizeValue(float v) { labelFontSize.setValue(v); }
  public String getLabelFontSizeUnit() { return labelFontSize.getUnit(); }
  public void setLabelFontSizeUnit(String u) { labelFontSize.setUnit(u); }

  public SizeDefinition2D getLabelOffsetSize() { return labelOffsetSize; }
  public double getLabelOffsetSizeX() { return labelOffsetSize.getWidth(); }
  public void setLabelOffsetSizeX(double x) { labelOffsetSize.setWidth(x); }
  public double getLabelOffsetSizeY() { return labelOffsetSize.getHeight(); }
  public void setLabelOffsetSizeY(double y) { labelOffsetSize.setHeight(y); }
  public void setLabelOffsetUnit(String u) { labelOffsetSize.setUnit(u); }
  /** The label offset in whole pixels. */
  public int getLabelOffsetX() { return (int)labelOffsetSize.getWidth(); }
  public int getLabelOffsetY() { return (int)labelOffsetSize.getHeight(); }

  private static String num(double d)
  {
    return StyleUtils.cleanDecimalZeros(StyleUtils.getUSLocaleFormat(d), 0);
  }

  /**
   * The unit is appended right after the number; a null unit adds nothing.
   */
  private static String size(double v, String unit)
  {
    return num(v) + (unit == null ? "" : unit);
  }

  /**
   * Writes pairs as x,y separated by spaces: index 0 has no separator, odd indexes get a comma and
   * later even indexes a space, so {0,0,10,0,5,10} gives 0,0 10,0 5,10 in form. An odd count
   * leaves the last x without a y, and null gives an empty string.
   */
  private String points()
  {
    StringBuilder sb = new StringBuilder();
    if (vector != null)
      for (int i = 0; i < vector.length; i++)
        sb.append(i == 0 ? "" : (i % 2 == 0 ? " " : ",")).append(num(vector[i]));
    return sb.toString();
  }

  public String toXMLString()
  {
    // Each entry ends with its own semicolon; the trailing one is trimmed after all entries are
    // added.
    StringBuilder st = new StringBuilder();
    if (vectorFillColor != null)
      st.append(StyleUtils.colorEntry("fill", vectorFillColor)).append(";");
    if (vectorStrokeColor != null)
      st.append(StyleUtils.colorEntry("stroke", vectorStrokeColor)).append(";");
    if (vectorStrokeColor != null && vectorStrokeWidth > 0 && vectorStrokeWidth != 1.0f)
      st.append("stroke-width:").append(num(vectorStrokeWidth)).append(";");
    // Size is written only when both width and height are positive, and both use the one unit.
    if (markerSize.getWidth() > 0 && markerSize.getHeight() > 0)
      st.append("width:").append(size(markerSize.getWidth(), markerSize.getUnit()))
        .append(";height:").append(size(markerSize.getHeight(), markerSize.getUnit())).append(";");
    // Font entries need a label font; without one, the label colour is skipped even if set.
    if (labelFont != null) {
      st.append("font-family:").append(labelFont.getFamily()).append(";");
      st.append("font-size:").append(size(labelFontSize.getValue(), labelFontSize.getUnit())).append(";");
      if (labelFont.isItalic())
        st.append("font-style:italic;");
      if (labelFont.isBold())
        st.append("font-weight:bold;");
      if (labelFontColor != null)
        st.append(StyleUtils.colorEntry("font-fill", labelFontColor)).append(";");
    }
    if (labelOffsetSize.getWidth() != 0)
      st.append("text-offset-x:").append(size(labelOffsetSize.getWidth(), labelOffsetSize.getUnit())).append(";");
    if (labelOffsetSize.getHeight() != 0)
      st.append("text-offset-y:").append(size(labelOffsetSize.getHeight(), labelOffsetSize.getUnit())).append(";");
    // Removes the final semicolon. An empty builder is left as is, giving an empty style
    // attribute.
    if (st.length() > 0)
      st.setLength(st.length() - 1);

    StringBuilder sb = new StringBuilder(svgHeader());
    // The whole style string is escaped, which also covers font family names.
    sb.append("<g class=\"marker\" style=\"").append(XMLUtil.replaceXMLEntities(st.toString())).append("\">\n");
    switch (markerType) {
      case 1: sb.append("<polygon points=\"").append(points()).append("\" />\n"); break;
      case 2: sb.append("<polyline points=\"").append(points()).append("\" />\n"); break;
      // A circle with no vector data uses radius 8.
      case 3: sb.append("<circle r=\"").append(vector != null && vector.length > 0 ? num(vector[0]) : "8").append("\" />\n"); break;
      case 4: sb.append("<rect points=\"").append(points()).append("\" />\n"); break;
      case 5:
        // A fixed 9999 by 9999 box; the image bytes are not embedded in the definition.
        sb.append("<image x=\"0\" y=\"0\" width=\"9999\" height=\"9999\"");
        if (urlMarkerImageFormat != null)
          sb.append(" markerType=\"").append(XMLUtil.replaceXMLEntities(urlMarkerImageFormat)).append("\"");
        if (url != null)
          sb.append(" href=\"").append(XMLUtil.replaceXMLEntities(url)).append("\"");
        else if (urlColumn != null)
          sb.append(" href=\"dummy.gif\" hrefColumn=\"").append(XMLUtil.replaceXMLEntities(urlColumn)).append("\"");
        else
          sb.append(" href=\"dummy.gif\"");
        sb.append(" />\n");
        break;
      case 6:
        // Uses the name field, which survives serialization even though the font entry does not.
        sb.append("<ttfSymbol fontName=\"").append(XMLUtil.replaceXMLEntities(truetypeFontName))
          .append("\" charCode=\"").append(glyphCharCode).append("\" />\n");
        break;
      case 7:
        sb.append("<svgSymbol>").append(rawSVGString == null ? "" : XMLUtil.replaceXMLEntities(rawSVGString)).append("</svgSymbol>\n");
        break;
    }
    // Only an off-center anchor is written; exactly 0.5, 0.5 is left implied.
    if (anchorX != 0.5 || anchorY != 0.5)
      sb.append("<anchor x=\"").append(num(anchorX)).append("\" y=\"").append(num(anchorY)).append("\" />\n");
    sb.append("</g>\n</svg>\n");
    return sb.toString();
  }
}
