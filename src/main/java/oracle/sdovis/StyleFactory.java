package oracle.sdovis;

import java.awt.Color;

import oracle.mapviewer.share.style.LineStyleModel;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleArea;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleException;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.stylex.BarChartStyle;
import oracle.sdovis.stylex.BucketStyle;
import oracle.sdovis.stylex.CollectionStyle;
import oracle.sdovis.stylex.ColorSchemeStyle;
import oracle.sdovis.stylex.DotDensityStyle;
import oracle.sdovis.stylex.HeatMapStyle;
import oracle.sdovis.stylex.PieChartStyle;
import oracle.sdovis.stylex.VariableMarkerStyle;
import oracle.sdovis.stylex.VariablePieChartStyle;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Makes style objects: from a stored style's type and XML definition (and image, for image
 * markers and area patterns), or the default style for a kind of geometry.
 */
public class StyleFactory
{
  /** The definition of the default point marker: a red circle with a black border. */
  private static final String DEFAULT_MARKER =
    "<svg width=\"1in\" height=\"1in\"><g class=\"marker\" " +
    "style=\"width:8;height:8;fill:#ff0000;stroke:#000000\"><circle r=\"4\"/></g></svg>";

  /**
   * Makes a style from its definition.
   * @param type the style's type code (StyleUtils.getTypeCodeFromName)
   * @param definition the style's XML definition
   * @param image the marker image or area fill pattern, or null
   * @return the style, or null for a type that has no style object (e.g. a TrueType font)
   * @throws DataException when the definition is not valid for its type
   */
  public static Style createStyleObject(int type, String definition, byte[] image)
    throws DataException
  {
    String typeName = StyleUtils.getTypeNameFromCode(type);
    if (typeName == null)
      return null;
    try {
      if (typeName.equalsIgnoreCase("COLOR"))
        return new StyleColor(definition);
      if (typeName.equalsIgnoreCase("LINE"))
        return new StyleLine(definition);
      if (typeName.equalsIgnoreCase("AREA"))
        return new StyleArea(definition, image);
      if (typeName.equalsIgnoreCase("TEXT"))
        return new StyleText(definition);
      if (typeName.equalsIgnoreCase("MARKER")) {
        if (image != null && image.length > 0)
          return new StyleMarker(imageType(image), image, definition);
        return new StyleMarker(definition);
      }
      if (typeName.equalsIgnoreCase("ADVANCED"))
        return createAdvancedStyle(definition);
    }
    catch (StyleException e) {
      throw new DataException("Invalid " + typeName + " style definition.", e);
    }
    return null;
  }

  /** 0 for a GIF image, 1 for a JPEG one, 2 otherwise (PNG), as StyleMarker numbers them. */
  private static int imageType(byte[] image)
  {
    if (image.length > 3 && image[0] == 'G' && image[1] == 'I' && image[2] == 'F')
      return 0;
    if (image.length > 1 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8)
      return 1;
    return 2;
  }

  /** An advanced style, by the element inside its AdvancedStyle root. */
  private static Style createAdvancedStyle(String definition) throws StyleException
  {
    XMLDOMParser parser = new XMLDOMParser();
    if (definition == null || !parser.parse(definition))
      throw new StyleException("Invalid advanced style definition.");
    Document doc = parser.getDocument();
    Node root = XMLDOMParser.getSubElement(doc, "AdvancedStyle");
    Node kind = (root == null) ? null : XMLDOMParser.getFirstRealChildNode(root);
    if (kind == null)
      throw new StyleException("Invalid advanced style definition.");

    String name = kind.getNodeName();
    if (name.equals("BucketStyle"))
      return new BucketStyle(doc);
    if (name.equals("ColorSchemeStyle"))
      return new ColorSchemeStyle(doc);
    if (name.equals("VariableMarkerStyle"))
      return new VariableMarkerStyle(doc);
    if (name.equals("CollectionStyle"))
      return new CollectionStyle(doc);
    if (name.equals("DotDensityStyle"))
      return new DotDensityStyle(doc);
    if (name.equals("BarChartStyle"))
      return new BarChartStyle(doc);
    if (name.equals("PieChartStyle"))
      return new PieChartStyle(doc);
    if (name.equals("VariablePieChartStyle"))
      return new VariablePieChartStyle(doc);
    if (name.equals("HeatMapStyle"))
      return new HeatMapStyle(doc);
    throw new StyleException("Unknown advanced style " + name + ".");
  }

  /** A plain text style with the default font and colour. */
  public static Style getDefaultTextStyle()
  {
    return new StyleText();
  }

  /**
   * The default style for a geometry type: a marker for points, a thin black line for lines, a
   * grey area with a black border for polygons and anything else.
   * @param gtype the geometry type (1 point, 2 line, 3 polygon, 5 multi-point, 6 multi-line,
   *        7 multi-polygon)
   */
  public static Style getDefaultStyle(int gtype)
  {
    switch (gtype) {
      case 1:
      case 5:
        try {
          return new StyleMarker(DEFAULT_MARKER);
        }
        catch (StyleException e) {
          return new StyleColor(Color.red, Color.black);
        }
      case 2:
      case 6:
        StyleLine line = new StyleLine();
        ((LineStyleModel)line.getModel()).setFillColor(Color.black);
        return line;
      default:
        return new StyleColor(Color.lightGray, Color.black);
    }
  }
}
