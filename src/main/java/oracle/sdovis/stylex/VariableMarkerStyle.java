package oracle.sdovis.stylex;

import java.util.Hashtable;

import oracle.mapviewer.share.SizeDefinition2D;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.stylex.Bucket;
import oracle.mapviewer.share.stylex.BucketSeries;
import oracle.mapviewer.share.stylex.VariableMarkerStyleModel;
import oracle.sdovis.StyleCache;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleException;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A bucket style that draws each bucket's features with one base marker, the first bucket at a
 * start size and each following bucket larger by an increment. Its definition reads
 * <pre>
 * &lt;AdvancedStyle&gt;&lt;VariableMarkerStyle basemarker="M.CIRCLE" startsize="7"
 *     increment="4"&gt;&lt;Buckets&gt; ... &lt;/Buckets&gt;&lt;/VariableMarkerStyle&gt;&lt;/AdvancedStyle&gt;
 * </pre>
 * where the sizes may carry a distance unit.
 */
public class VariableMarkerStyle extends BucketStyle
{
  public VariableMarkerStyle()
  {
    super();
    bean = new VariableMarkerStyleModel();
  }

  public VariableMarkerStyle(StyleModel model)
  {
    super();
    setModel(model);
  }

  public VariableMarkerStyle(Document doc) throws StyleException
  {
    bean = new VariableMarkerStyleModel();
    try {
      Node root = XMLDOMParser.getSubElement(XMLDOMParser.getSubElement(doc, "AdvancedStyle"),
                                             "VariableMarkerStyle");
      VariableMarkerStyleModel vm = (VariableMarkerStyleModel)bean;
      vm.setBaseMarkerName(XMLDOMParser.getAttribute(root, "basemarker"));
      SizeDefinition2D sizes =
        SizeDefinition2D.parse(XMLDOMParser.getAttribute(root, "startsize"),
                               XMLDOMParser.getAttribute(root, "increment"));
      if (vm.getBaseMarkerName() == null || sizes == null)
        throw new StyleException("Invalid VariableMarkerStyle definition.");
      vm.setSizes(sizes);
      fetchBuckets(XMLDOMParser.getSubElement(root, "Buckets"), bean.getBucketSeries());
    }
    catch (StyleException e) {
      throw e;
    }
    catch (Exception e) {
      throw new StyleException("Invalid VariableMarkerStyle definition.", e);
    }
  }

  public StyleModel getModel()
  {
    return bean;
  }

  public void setModel(StyleModel model)
  {
    if (!(model instanceof VariableMarkerStyleModel))
      throw new IllegalArgumentException("Not a VariableMarkerStyleModel instance.");
    bean = (VariableMarkerStyleModel)model;
  }

  public String getDefinition()
  {
    return bean.toXMLString();
  }

  /** The name of the marker every bucket draws with. */
  public String getBaseMarkerName()
  {
    return ((VariableMarkerStyleModel)bean).getBaseMarkerName();
  }

  /**
   * Finds the base marker and gives each bucket without a style of its own a copy of it, sized
   * from the start size and the increment; then resolves the buckets as any bucket style does.
   */
  public boolean resolveStyles(StyleCache cache, Hashtable table)
  {
    VariableMarkerStyleModel vm = (VariableMarkerStyleModel)bean;
    Style base = Util.getStyle(vm.getBaseMarkerName(), cache, table);
    if (!(base instanceof StyleMarker))
      return false;
    base.resolveStyles(cache, table);

    double size = vm.getStartSize();
    BucketSeries series = bean.getBucketSeries();
    for (int i = 0; i < series.size(); i++) {
      Bucket b = series.getBucket(i);
      if (b.getRenderStyle() == null && b.getRenderStyleName() == null) {
        StyleMarker m = (StyleMarker)((StyleMarker)base).clone();
        m.setDesiredWidth(size);
        m.setDesiredHeight(size);
        m.setDesiredUnit(vm.getSizesUnit());
        b.setRenderStyle(m);
      }
      size += vm.getIncrement();
    }
    return super.resolveStyles(cache, table);
  }
}
