package oracle.sdovis.svg;

import java.io.IOException;
import java.io.StringReader;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgent;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.XMLResourceDescriptor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads SVG symbols (such as the SVG markers of a style) with Batik: the SVG document of a
 * string, its preferred size and the graphics tree that paints it.
 */
public class SVGDomUtil
{
  /** The SVG document of the text. */
  public static Document parseSVGFromString(String svg) throws IOException
  {
    SAXSVGDocumentFactory factory =
      new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
    return factory.createSVGDocument("file:/symbol.svg", new StringReader(svg));
  }

  /**
   * The width and height of the document's root element: its width and height attributes in
   * user units, else the size of its viewBox, else the bounds of what it draws.
   */
  public static double[] getSVGPreferredSize(Document doc)
  {
    Element root = doc.getDocumentElement();
    double w = length(root.getAttribute("width"));
    double h = length(root.getAttribute("height"));
    String[] box = root.getAttribute("viewBox").trim().split("[\\s,]+");
    if (box.length == 4)
    {
      double bw = Double.parseDouble(box[2]), bh = Double.parseDouble(box[3]);
      if (w <= 0 && h <= 0)
      {
        w = bw;
        h = bh;
      }
      else if (w <= 0)
        w = bh == 0 ? 0 : h * bw / bh;
      else if (h <= 0)
        h = bw == 0 ? 0 : w * bh / bw;
    }
    if (w <= 0 || h <= 0)
    {
      java.awt.geom.Rectangle2D b = getGraphicsRootNode(doc).getBounds();
      if (b != null)
      {
        if (w <= 0) w = b.getMaxX();
        if (h <= 0) h = b.getMaxY();
      }
    }
    return new double[] {w, h};
  }

  /** The graphics tree of the document, ready to paint. */
  public static GraphicsNode getGraphicsRootNode(Document doc)
  {
    UserAgent agent = new UserAgentAdapter();
    BridgeContext ctx = new BridgeContext(agent, new DocumentLoader(agent));
    ctx.setDynamicState(BridgeContext.STATIC);
    return new GVTBuilder().build(ctx, doc);
  }

  /** A length attribute in user units (px, pt, mm, cm, in); 0 when absent or a percentage. */
  private static double length(String v)
  {
    v = v == null ? "" : v.trim();
    if (v.isEmpty() || v.endsWith("%"))
      return 0;
    double scale = 1;
    String[][] units = {{"px", "1"}, {"pt", "1.25"}, {"pc", "15"}, {"mm", "3.543307"},
                        {"cm", "35.43307"}, {"in", "90"}};
    for (String[] u : units)
    {
      if (v.endsWith(u[0]))
      {
        scale = Double.parseDouble(u[1]);
        v = v.substring(0, v.length() - 2).trim();
        break;
      }
    }
    try
    {
      return Double.parseDouble(v) * scale;
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }
}
