package oracle.sdovis.stylex;

import java.awt.Color;
import java.util.Hashtable;

import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.stylex.Bucket;
import oracle.mapviewer.share.stylex.BucketSeries;
import oracle.mapviewer.share.stylex.ColorSchemeStyleModel;
import oracle.sdovis.StyleCache;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleException;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A bucket style whose buckets are filled with shades of one base colour, from a light tint for
 * the first bucket to the base colour for the last, each with the same border colour. Its
 * definition reads
 * <pre>
 * &lt;AdvancedStyle&gt;&lt;ColorSchemeStyle basecolor="#ff0000" strokecolor="#000000"&gt;
 *   &lt;Buckets&gt; ... &lt;/Buckets&gt;&lt;/ColorSchemeStyle&gt;&lt;/AdvancedStyle&gt;
 * </pre>
 * A bucket that names a style of its own keeps it.
 */
public class ColorSchemeStyle extends BucketStyle
{
  public ColorSchemeStyle()
  {
    super();
    bean = new ColorSchemeStyleModel();
  }

  public ColorSchemeStyle(StyleModel model)
  {
    super();
    setModel(model);
  }

  public ColorSchemeStyle(Document doc) throws StyleException
  {
    bean = new ColorSchemeStyleModel();
    try {
      Node root = XMLDOMParser.getSubElement(XMLDOMParser.getSubElement(doc, "AdvancedStyle"),
                                             "ColorSchemeStyle");
      ColorSchemeStyleModel cm = (ColorSchemeStyleModel)bean;
      Color base = StyleUtils.getColor(XMLDOMParser.getAttribute(root, "basecolor"));
      if (base == null)
        throw new StyleException("Invalid ColorSchemeStyle definition (no base color).");
      cm.setBaseColor(base);
      String stroke = XMLDOMParser.getAttribute(root, "strokecolor");
      if (stroke != null && stroke.trim().length() > 0)
        cm.setStrokeColor(StyleUtils.getColor(stroke.trim()));
      fetchBuckets(XMLDOMParser.getSubElement(root, "Buckets"), bean.getBucketSeries());
    }
    catch (StyleException e) {
      throw e;
    }
    catch (Exception e) {
      throw new StyleException("Invalid ColorSchemeStyle definition.", e);
    }
  }

  public StyleModel getModel()
  {
    return bean;
  }

  public void setModel(StyleModel model)
  {
    if (!(model instanceof ColorSchemeStyleModel))
      throw new IllegalArgumentException("Not a ColorSchemeStyleModel instance.");
    bean = (ColorSchemeStyleModel)model;
  }

  public String getDefinition()
  {
    return bean.toXMLString();
  }

  /**
   * Gives each bucket without a style of its own a colour style in its shade, then resolves the
   * buckets as any bucket style does.
   */
  public boolean resolveStyles(StyleCache cache, Hashtable table)
  {
    ColorSchemeStyleModel cm = (ColorSchemeStyleModel)bean;
    Color base = cm.getBaseColor();
    BucketSeries series = bean.getBucketSeries();
    int n = series.size();
    for (int i = 0; base != null && i < n; i++) {
      Bucket b = series.getBucket(i);
      if (b.getRenderStyle() == null && b.getRenderStyleName() == null) {
        // the first bucket is 80% white, the last one the base colour
        float white = (n == 1) ? 0f : 0.8f * (n - 1 - i) / (n - 1);
        Color c = new Color(mix(base.getRed(), white), mix(base.getGreen(), white),
                            mix(base.getBlue(), white), base.getAlpha());
        b.setRenderStyle(new StyleColor(c, cm.getStrokeColor()));
      }
    }
    return super.resolveStyles(cache, table);
  }

  private static int mix(int component, float white)
  {
    return Math.round(component + (255 - component) * white);
  }
}
