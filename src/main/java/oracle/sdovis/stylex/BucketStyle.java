/*
 * Maps one attribute value of a feature to a bucket of a series and draws with the render style
 * stored in that bucket, falling back to the series' default style when no bucket matches. Buckets
 * come either from an XML definition parsed by fetchBuckets or from addBucket calls. Styles are
 * attached by name first and turned into Style instances by resolveStyles, which must run before
 * drawing because every apply path reads only the resolved instances. convertToPixelSize builds
 * per-bucket modifiers keyed as upper-cased style name plus "_" plus bucket index, and
 * chooseRenderStyle and the legend code read them back with the same key. A second BucketStyle can
 * act as a sub-style that supplies a replacement fill colour for the base bucket's style.
 */
package oracle.sdovis.stylex;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.LabelingHints;
import oracle.mapviewer.share.RenderingRule;
import oracle.mapviewer.share.style.LineStyleModel;
import oracle.mapviewer.share.style.MarkerStyleModel;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.style.TextStyleModel;
import oracle.mapviewer.share.stylex.AbstractBucketStyleModel;
import oracle.mapviewer.share.stylex.Bucket;
import oracle.mapviewer.share.stylex.BucketSeries;
import oracle.mapviewer.share.stylex.BucketStyleModel;
import oracle.mapviewer.share.stylex.CollectionBucket;
import oracle.mapviewer.share.stylex.PieChartStyleModel;
import oracle.mapviewer.share.stylex.RangedBucket;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.DataException;
import oracle.sdovis.SVGMap;
import oracle.sdovis.StyleCache;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.VisContext;
import oracle.sdovis.style.MarkerStyleModifiers;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleException;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleModifiers;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.sdovis.style.StyleTable;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.util.ConflictResolver;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class BucketStyle implements AdvancedStyle
{
  /**
   * Receives warnings when no bucket or style fits a value and when a modifier set cannot be keyed
   * because a style name is null.
   */
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /**
   * Numeric bucket scheme codes; fetchBuckets records RANGEDBUCKET on the series when it builds
   * buckets from the nbuckets attribute form.
   */
  public static final int EQUALRANGED = 1;
  public static final int RANGEDBUCKET = 2;
  public static final int COLLECTIONBUCKET = 3;
 

  /**
   * Shared context for measuring label text when getMaxLegendWidth is called without a Graphics2D;
   * a null transform is the identity, with antialiasing on and fractional metrics off.
   */
  private static FontRenderContext fontRenderContext = new FontRenderContext(null, true, false);
  

  /**
   * Holds the BucketSeries with every bucket, the default render and label styles and their names,
   * so clone and setModel replace the whole state by swapping this one object.
   */
  protected AbstractBucketStyleModel bean;
 
  /**
   * Both start at 0 and are only read back by getEqualRangeMinValue and getEqualRangeMaxValue; no
   * method of this class assigns them.
   */
  double equalRangeMin = 0;
  double equalRangeMax = 0;

  /**
   * Set by resolveStyles when any bucket's resolved render style is a line style that supports
   * casing; each resolveStyles call recomputes it from scratch.
   */
  private boolean hasCasedLineStyles = false;

  /**
   * Create a BucketStyle instance. The style has no Buckets. One should add
   * buckets via the addBucket method
   */
  public BucketStyle()
  {    
    bean = new BucketStyleModel();    
  }
  
  /**
   * The model is built around the given series rather than an empty one.
   */
  public BucketStyle(BucketSeries bs)
  {    
    bean = new BucketStyleModel(bs);    
  }
 
  public BucketStyle(StyleModel sm)
  {    
    // Routed through setModel, so any model that is not a BucketStyleModel is rejected with
    // IllegalArgumentException.
    setModel(sm);
  }
   
  /**
   * Create a BucketStyle instance from XML document.
   */
  public BucketStyle(Document doc) throws StyleException
  {
    // A fresh model is created first; the parsed buckets are then written into its own series,
    // found under the element path AdvancedStyle, BucketStyle, Buckets.
    bean =new BucketStyleModel ();
    try
    {
      //load the buckets of the style's model from xml 
      fetchBuckets(XMLDOMParser.
                getSubElement(XMLDOMParser.
                 getSubElement(XMLDOMParser.getSubElement(doc, "AdvancedStyle"),         
                    "BucketStyle"), "Buckets"), bean.getBucketSeries());
    }
    catch (Exception e)
    {
      // Every failure while parsing, such as a missing element, an unparsable number or an empty
      // collection element, ends up as this one StyleException; the underlying exception is not
      // attached.
      throw new StyleException("Invalid Bucket style definition.");
    }
  }

  public Object clone()
  {
    try
    {
      // super.clone copies the fields, including the bean reference, so the next step is needed to
      // give the copy a model object of its own from bean.clone instead of sharing the original's.
      BucketStyle bktStyle = (BucketStyle) super.clone();
      bktStyle.setModel((StyleModel) bean.clone());      
      return bktStyle;
    }
    catch (CloneNotSupportedException e)
    {
      throw new InternalError(e.toString());
    }
  }

  public String  getDefinition()
  {
     // The definition is whatever XML the model writes for its current series.
     return  bean.toXMLString();
  }

  //Default style name of a bucket style
  public void setDefaultStyleName(String name)
  {
    // Clearing the instance matters: resolveStyles only looks a default name up when no default
    // instance is set, so the new name is resolved on the next resolveStyles call.
    bean.getBucketSeries().setDefaultRenderStyleName(name);
    bean.getBucketSeries().setDefaultRenderStyle(null);
  }

  //Default Style of a bucket
  public void setDefaultStyle(Style style)
  {    
    // The name is cleared together with setting the instance; convertToPixelSize keys default
    // modifiers by this name and so skips them with a warning while it is null.
    bean.getBucketSeries().setDefaultRenderStyleName(null);
    bean.getBucketSeries().setDefaultRenderStyle(style);
  }

  public Style getDefaultStyle()
  {
    return (Style)bean.getBucketSeries().getDefaultRenderStyle();
  }

  public String getDefaultStyleName()
  {
    return bean.getBucketSeries().getDefaultRenderStyleName();
  }

  /**
   * to load/set the buckets that constitute the bucket style from an xml.
   */
  public static BucketSeries fetchBuckets(Node node, BucketSeries buckets)
  {    
    String value;

    boolean equals = false;

    // The element's child elements decide the form: with none, the buckets are generated from the
    // nbuckets, low, high and styles attributes; otherwise each child element describes one
    // bucket.
    ArrayList clist = XMLDOMParser.getRealChildNodes(node);
    int nBuckets = 0;
    if (clist != null)
        nBuckets = clist.size();
    if (nBuckets == 0) // it is one of the pre-defined schemes
    {
      equals = true;
      String keyword = XMLDOMParser.getAttribute(node, "nbuckets");
      // nbuckets must be present and an integer; Integer.parseInt throws NumberFormatException on
      // a missing or non-numeric value.
      nBuckets = Integer.parseInt(keyword);
    }

    // A given series is emptied and refilled in place, so the caller's object, such as the model's
    // own series, receives the buckets; a null argument gets a new series.
    if(buckets == null)
      buckets = new BucketSeries();
    else
      buckets.removeAll();

    // Only the name is stored here; resolveStyles later turns it into a Style instance.
    value = XMLDOMParser.getAttribute(node, "default_style");

    if (value != null && value.length() > 0)
      buckets.setDefaultRenderStyleName(value);

    if (equals == true)
    {
      // low and high are required in this form; Double.parseDouble throws on a missing attribute
      // or a non-numeric text.
      double low = Double.parseDouble(XMLDOMParser.getAttribute(node, "low"));
      double high = Double.parseDouble(XMLDOMParser.getAttribute(node, "high"));

      value = XMLDOMParser.getAttribute(node, "styles");

      // schema definition
      buckets.setupEqualRangedBuckets(low, high, nBuckets);
      // Style names are assigned by position: entry k of the comma list goes to the bucket whose
      // id is the string k, so "A,B,C" gives bucket "0" style A, "1" style B and "2" style C.
      if (value != null && value.length() > 0)
      {
        ArrayList bStyles = Util.splitBy(value, ",");
        String ss[] = (String []) bStyles.toArray(new String[bStyles.size()]);

        for(int s = 0; s < ss.length; s++)
        {
          Bucket b = buckets.getBucketById(s+"");
          b.setRenderStyleName(ss[s]);
        }

      }
      
      // Label style names follow the same positional rule as the render style names above.
      value = XMLDOMParser.getAttribute(node, "label_styles");

      if (value != null && value.length() > 0)
      {
        ArrayList bStyles = Util.splitBy(value, ",");
        String ss[] = (String []) bStyles.toArray(new String[bStyles.size()]);

        for(int s = 0; s < ss.length; s++)
        {
          Bucket b = buckets.getBucketById(s+"");    
          b.setLabelStyleName(ss[s]);
        }

      }
      buckets.setScheme(RANGEDBUCKET);
     }
    else
    {      
      buckets.setScheme(1);

      // Each child's position becomes its bucket id, and elements that are neither RangedBucket
      // nor CollectionBucket are skipped while still using up a position, so children
      // RangedBucket, Other, RangedBucket yield ids "0" and "2".
      for (int ii = 0; ii < nBuckets; ii++)
      {
        Node cNode = (Node) clist.get(ii);

        if (cNode.getNodeName().equalsIgnoreCase("RangedBucket"))
        {          
          value = XMLDOMParser.getAttribute(cNode, "label");
          Field low1 = null, high1 = null;
          // A missing or empty low or high leaves that bound as a null Field rather than a number.
          String llow = XMLDOMParser.getAttribute(cNode, "low");
          if (llow != null && llow.length() > 0)
            low1 = new Field(Double.parseDouble(llow));

          String hhigh = XMLDOMParser.getAttribute(cNode, "high");
          if (hhigh != null && hhigh.length() > 0)
            high1 = new Field(Double.parseDouble(hhigh));

          // The bucket is added to the series before its style names are set; both steps act on
          // the same object, so the order does not change the result.
          RangedBucket b = new RangedBucket(ii + "", low1, high1);
          if (value != null && value.length() > 0)
            b.setBucketLabel(value);
          buckets.add(b);

          value = XMLDOMParser.getAttribute(cNode, "style");
          if (value != null && value.length() > 0)
           b.setRenderStyleName(value);

          value = XMLDOMParser.getAttribute(cNode, "label_style");
          if (value != null && value.length() > 0)
           b.setLabelStyleName(value);
        }
        else if (cNode.getNodeName().equalsIgnoreCase("CollectionBucket"))
        {
         //fetch the attributes of the node :       
          String label = XMLDOMParser.getAttribute(cNode, "label");         
          // An absent delimiter attribute is replaced by a comma below, and type is passed
          // unchanged to Field.createField for each value.
          String delimiter = XMLDOMParser.getAttribute(cNode, "delimiter");
          String typeName = XMLDOMParser.getAttribute(cNode, "type");
          boolean keep_white_space = false;
          // Whitespace is kept only when the attribute reads TRUE in any letter case; every other
          // value, or none, leaves it false.
          value = XMLDOMParser.getAttribute(cNode, "keep_white_space");
          if (value != null && value.length() > 0)
             if("TRUE".equalsIgnoreCase(value))
                keep_white_space = true;
          
          if (delimiter == null || delimiter.length() == 0)
            delimiter = ",";
          
          //get text from the the text node .
          Node textChild = cNode.getFirstChild();
          // The values are the text of the element's first child node; an element with no content
          // has no child, and this call then fails.
          value = textChild.getNodeValue();
          if(!keep_white_space)
             value = value.trim();            
          // With whitespace not kept, the whole text is trimmed before splitting and each piece is
          // trimmed again below, so " a , b " gives the values "a" and "b".
          ArrayList list = Util.splitBy(value,delimiter);
          
          //to parse the collectionBucket's content and store it in the array list     
          ArrayList flist = new ArrayList(list.size());
          //let us try to split the content string with respect to a delimiter and
          //store it in array list 
          if (list.size() > 0)
          {
              for(int i = 0 ; i < list.size();i++)
              {                
                String str = (String) list.get(i);
                if(!keep_white_space)
                   str = str.trim();
                // Any entry that starts with #DEFAULT# in any letter case is collapsed to exactly
                // "#DEFAULT#", so "#default#rest" becomes "#DEFAULT#".
                if(str.toUpperCase().indexOf("#DEFAULT#") == 0)
                  str = "#DEFAULT#";
                // Each string is converted to a Field according to the type attribute of the
                // collection.
                flist.add(Field.createField(str,typeName));
              }
          }else
          {
            // nothing was split off: use the whole text as a single value
            String str = value;
            // When splitting yields nothing, the whole text, trimmed unless whitespace is kept,
            // becomes the single value, with the same #DEFAULT# rule applied.
            if(str.toUpperCase().indexOf("#DEFAULT#") == 0)
              str = "#DEFAULT#";            
            flist.add(Field.createField(str,typeName));
          }
                    
          //create bucket and set it with the arraylist.   
          CollectionBucket b = new CollectionBucket(ii + "", flist);
          if (label != null && label.length() > 0)
            b.setBucketLabel(label);
          //add to the bucket series
          buckets.add(b);           
          
          value = XMLDOMParser.getAttribute(cNode, "style");
          if (value != null && value.length() > 0)
            b.setRenderStyleName(value);

          value = XMLDOMParser.getAttribute(cNode, "label_style");
          if (value != null && value.length() > 0)
            b.setLabelStyleName(value);
          
          // The parsing settings are stored on the bucket together with its values.
          b.setDelimiter(delimiter);
          b.setType(typeName);
          b.setKeepWhiteSpace(keep_white_space); 
        }
      }
    }

    
    return buckets;
  }

  public double getEqualRangeMinValue()
  {
    return equalRangeMin;
  }

  public double getEqualRangeMaxValue()
  {
    return equalRangeMax;
  }

  // This is used to defined a BucketStyle programmatically without
  // using an XML definition.
  public void addBucket(Bucket bucket)
  {
    // The bucket is appended to the series as given, keeping whatever id it already carries.
    bean.getBucketSeries().add(bucket);
  }
  
  public void linkStyleToBucket (Style s, String id)
  {
    // An id with no matching bucket is ignored without any error.
    Bucket b = bean.getBucketSeries().getBucketById(id);
    if (b != null)
      b.setRenderStyle(s);
  }

  public void linkLabelStyleToBucket(Style s, String id)
  {
    Bucket b = bean.getBucketSeries().getBucketById(id);
    if (b != null)
      b.setLabelStyle(s);
  }

  // Get the number of buckets this advanced style defines
  public int getNumBuckets()
  {
    // The count is the size of the model's series, so buckets added through the model are
    // included.
    return bean.getBucketSeries().size();
  }

  /**
   * Gets a bucket by its id. The bucket ids are managed internally by
   * the BucketStyle object automatically. The id is just a string name
   * in an increasing order.
   */
  public Bucket getBucketById (String id)
  {
    return bean.getBucketSeries().getBucketById(id);
  }

  public Bucket getBucket(int num)
  {
    // num is a position in the series, from 0 to getNumBuckets minus one, not an id.
    return bean.getBucketSeries().getBucket(num);
  }

  public int getBucketIndex(Field attr)
  {
    // chooseRenderStyle treats a negative index from this lookup as no matching bucket.
    return bean.getBucketSeries().getBucketIndex(attr);
  }

  public Style chooseStyle(Field attr)
  {
    // When no bucket matches, the series default render style is used; a matched bucket whose
    // style is unresolved yields null with no fallback to the default.
    Bucket b = pickBucket(attr);
    if (b == null)
      return (Style)bean.getBucketSeries().getDefaultRenderStyle();
    else
      return (Style) b.getRenderStyle();
  }

  public Style chooseLabelStyle(Field attr)
  {
    // Mirrors chooseStyle but with label styles: no match falls back to the series default label
    // style.
    Bucket b = pickBucket(attr);
    if (b == null)
      return (Style)bean.getBucketSeries().getDefaultLabelStyle();
    else
      return (Style)b.getLabelStyle();
  }

  public boolean hasCasedLineStyles()
  {
    return hasCasedLineStyles;
  }

  /**
   * Style names are resolved to style instance.
   */
  public boolean resolveStyles (StyleCache cache, Hashtable argTable)
  {
    // Reset on every call so the flag reflects only the styles resolved now.
    hasCasedLineStyles = false;
    boolean result = true;

    // An empty series returns true at once, so in that case the default render and label styles
    // are not resolved either.
    if (bean.getBucketSeries().size() == 0)
      return true;

    // Resolve buckets' render and label style names
    ArrayList bucketList = bean.getBucketSeries().getBuckets();
    for (int i = 0; i < bucketList.size(); i++)
    {
      Bucket bucket = (Bucket)bucketList.get(i);

      String styleName = bucket.getRenderStyleName();
      if (styleName != null)
      {
        // Names are looked up through Util.getStyle with the cache and the table of styles being
        // resolved.
        Style style = Util.getStyle(styleName, cache, argTable);
        if (style != null)
        {
          bucket.setRenderStyle (style);
          // Plain styles are resolved so their own named parts are ready; advanced styles are not
          // resolved from here.
          if (!(style instanceof AdvancedStyle))
            style.resolveStyles (cache, argTable);
          if (style instanceof StyleLine && ((StyleLine)style).supportCasedLine())
            hasCasedLineStyles = true;
        }
        else
          result = false;
      }

      styleName = bucket.getLabelStyleName();
      if (styleName != null)
      {
        Style style = Util.getStyle(styleName, cache, argTable);
        if (style != null)
        {
          bucket.setLabelStyle(style);
          if (!(style instanceof AdvancedStyle))
            style.resolveStyles(cache, argTable);
        }
        else
          result = false;
      }
    }

    // Resolve default style name
    String defStyleName = bean.getBucketSeries().getDefaultRenderStyleName();
    Style defStyle = (Style)bean.getBucketSeries().getDefaultRenderStyle();
    // The default name is looked up only when no instance is set, so an instance given through
    // setDefaultStyle is kept; a failed lookup stores null and does not change the result.
    if (defStyleName != null && defStyle == null)
    {
      defStyle = Util.getStyle(defStyleName, cache, argTable);
      bean.getBucketSeries().setDefaultRenderStyle(defStyle);
    }

    if (defStyle != null && !(defStyle instanceof AdvancedStyle))
      defStyle.resolveStyles (cache, argTable);

    // Resolve default label style name
    String defLabelStyleName = bean.getBucketSeries().getDefaultLabelStyleName();
    Style defLabelStyle = (Style)bean.getBucketSeries().getDefaultLabelStyle();
    // Same rule as for the default render style: looked up only when a name exists and no instance
    // is set.
    if (defLabelStyleName != null && defLabelStyle == null)
    {
      defLabelStyle = Util.getStyle(defLabelStyleName, cache, argTable);
      bean.getBucketSeries().setDefaultLabelStyle(defLabelStyle);
    }

    if (defLabelStyle != null && !(defLabelStyle instanceof AdvancedStyle))
      defLabelStyle.resolveStyles(cache, argTable);

    return result;
  }

  public Bucket pickBucket(Field attr)
  {
    // Matching a value to a bucket is left entirely to the series.
    return bean.getBucketSeries().getBucket(attr);
  }

  public Style getStyle(String id)
  {
    // Looks the bucket up by id, not position; an unknown id returns null.
    Bucket b = bean.getBucketSeries().getBucketById(id);
    if (b != null)
      return (Style)b.getRenderStyle();
    else
     return null;
  }

  public Style getLabelStyle(String id)
  {
    Bucket b = bean.getBucketSeries().getBucketById(id);
    if (b != null)
      return (Style)b.getLabelStyle();
    else
     return null;
  }

  /**
   * Based on whether it has marker style, labels and their style,
   * get the maximum legend width
   */
  public int getMaxLegendWidth (Graphics2D g, int fontSize)
  {
    int width = 0;
    int maxLabelWidth = 0;
    // Buckets without a text label style are measured in this Serif font at the caller's size.
    Font defLabelFont = new Font("Serif", Font.PLAIN, fontSize);
    Font labelFont = defLabelFont;
    Style style = null, labelStyle = null;
    int width_marker = 0;
   //need to use pixel width instead of point width:
    
    //if is of type VariableMarkerStyle
    StyleModifiers modMods = convertToPixelSize(null);
    for (int i = 0; i < getNumBuckets(); i ++)
    {
      Bucket b = getBucket (i);
      style = (Style)b.getRenderStyle();
	  
      // The marker column width comes from three sources: variable marker styles key modifiers by
      // base marker name and index, variable pie charts by PIECHART and index using the diameter,
      // and plain markers by render style name and index; a matching modifier overrides the
      // style's own width.
      if(style != null && this instanceof VariableMarkerStyle && modMods != null)
      {//get the base name and style mods for the particular bucket
        int w =  ((StyleMarker)style).getDesiredWidth();
        String baseMarkerName  = ((VariableMarkerStyle)this).getBaseMarkerName();
        StyleModifiers styleMods = ((AdvancedStyleModifiers)modMods).getStyleModifiers(baseMarkerName.toUpperCase()+"_"+i);
        if(styleMods!=null && styleMods instanceof MarkerStyleModifiers)
          w = ((MarkerStyleModifiers)styleMods).getWidth();

        if(width_marker<w) width_marker=w;
      }else 
      if (style != null && this instanceof VariablePieChartStyle && modMods != null)
      {
          int w =  ((PieChartStyle)style).getPieRadius() * 2;
          StyleModifiers styleMods = ((AdvancedStyleModifiers)modMods).getStyleModifiers("PIECHART_"+i);
          if(styleMods!=null && styleMods instanceof PieChartStyleModifiers)
            w = ((PieChartStyleModifiers)styleMods).getPieRadius() * 2;

          if(width_marker<w) width_marker=w;
      }
      else if (style != null && style instanceof StyleMarker)
      {
        int w =  ((StyleMarker)style).getDesiredWidth();
        if (modMods != null && modMods instanceof AdvancedStyleModifiers && bean.getBucketSeries().getBucket(i).getRenderStyleName() != null)
        {
          StyleModifiers styleMods = ((AdvancedStyleModifiers)modMods).getStyleModifiers(bean.getBucketSeries().getBucket(i).getRenderStyleName().toUpperCase()+"_"+i);
          if(styleMods!=null && styleMods instanceof MarkerStyleModifiers)
            w = ((MarkerStyleModifiers)styleMods).getWidth();
        }

        if(width_marker<w) width_marker=w;
      }

      String label = b.getBucketLabel();
      if (label != null && label.length() != 0)
      {
        // A trailing space is measured with the label so there is a small gap in the width.
        label = label + " ";

        labelStyle = (Style) b.getLabelStyle();
        if (labelStyle != null && labelStyle instanceof StyleText)
          labelFont = ((StyleText)labelStyle).getFont();
        else
          labelFont = defLabelFont;

        int labelWidth = 0;
        // A caller's Graphics2D gives the actual render context; without one the shared context is
        // used.
        if (g != null)
          labelWidth = (int)labelFont.getStringBounds(label, g.getFontRenderContext()).getWidth();
        else
          labelWidth = (int)labelFont.getStringBounds(label, fontRenderContext).getWidth();
        if (labelWidth > maxLabelWidth)
          maxLabelWidth = labelWidth;
      }
    }

    // The label is given 80% of the width and the marker 20%: a widest label of 80 gives 80 / 0.8
    // * 0.2 + 3 = 23, so a marker of 30 yields 80 + 33 = 113, while a marker of 10 yields 80 + 23
    // = 103.
    double marker_width_20 = maxLabelWidth / 0.8 *0.2 + 3;  
    if(width_marker > marker_width_20)
      width = maxLabelWidth + (width_marker+3);
    else
      width = (int)(maxLabelWidth + marker_width_20);

    return width;
  }

  public void print()
  {
    int num = bean.getBucketSeries().size();
    String str = "";
    String buckets[] = { "UNDEFINEDBUCKET", "EQUALRANGED", "RANGEDBUCKET", "COLLECTIONBUCKET" };

    // Writes each bucket's position, label and render style name to standard output.
    System.out.println("Bucket contents:");
    System.out.println("#buckets: " + num);
    
    for (int i = 0; i < num; i++)
    {
      String label="";
      Bucket b = bean.getBucketSeries().getBucket(i);
	    
      if(b.getBucketLabel() != null)
        label = b.getBucketLabel();

      str = b.getRenderStyleName();
    
      System.out.println("  " + i + " - " + "label: " + label  + "  style: " + str+'\n');
     }

  }

  /**
   * To create an instance of class BucketStyle from the Document of XML definition
   * string
   */
  public static AdvancedStyle create(Document doc, StyleCache resolver,
                                   Hashtable stylesBeingResolved)
         throws DataException
  {
    return null;
  }

  /**
   * To create an instance of class BucketStyle from the Document of XML definition
   * string
   */
  public static AdvancedStyle create(Document doc, StyleTable styleTable)
         throws DataException
  {
    return null;
  }

  /**
   * Return names of advanced styles defined in a style string
   */
  public static String[] getStyleNames(Document doc)
         throws DataException
  {
    return new String[0];
  }

  public StyleModel getModel()
  {   
    // Returns the live model, so changes made to it change this style.
    return bean;    
  }

  public void setModel(StyleModel sm)
  {
    // Only a BucketStyleModel is accepted even though the field is declared as the abstract model
    // type.
    if (! (sm instanceof BucketStyleModel))
      throw new IllegalArgumentException("Not a BucketStyleModel instance.");
    bean = (BucketStyleModel) sm;
  }
  
  //draws the bucket's style in the left part of rect (style_width_ratio of its width)
  //and the bucket label next to it; a positive labeldrop places the label
  //at that fraction of the width from the right edge
  protected void drawBucketWithLabel(Graphics2D g,Bucket b, Rectangle2D rect,
                                     float style_width_ratio, float labeldrop,StyleModifiers modMods)
                                     throws StyleNotApplicableException
  {   
        
    // The bucket's style is drawn into the left part of rect whose width is style_width_ratio of
    // the whole, and then the label is drawn beside it.
    double rect_height_point = rect.getHeight();
    double rect_width_point = rect.getWidth();
    float labelDrop = labeldrop;
  
    Style style = null;
    
    style = (Style)b.getRenderStyle();
    if (style != null)
    {      
    // The style receives the caller's modifiers, which apply passes per bucket.
    style.apply(null, g,
                new Rectangle2D.Double(rect.getMinX(),rect.getMinY(),rect_width_point * style_width_ratio, rect_height_point),modMods);
    }

    String label = b.getBucketLabel();
    // A bucket without a label still has its style drawn; only the label step is skipped.
    if(label == null) return;

    Style labelStyle = (Style)b.getLabelStyle();
    StyleText styleText = null;
    int ascent = 0;
    int ascent_used = 0;

    if (labelStyle != null && labelStyle instanceof StyleText)
    {
      Font font = ((StyleText)labelStyle).getFont();
      Color color = null ;
      Font scaledFont = null;
      float haloWidth = -1;

      //we do scalling only when needed otherwise use it as is
      if(rect_height_point <= font.getSize())
      {
        styleText = (StyleText) labelStyle;
        scaledFont = new Font(font.getName(),font.getStyle(),(int)rect_height_point);
        color = styleText.getColor();
        haloWidth = ((TextStyleModel)styleText.getModel()).getHaloWidth();
        labelStyle = new StyleText(scaledFont,color,haloWidth);
      }
      else
        scaledFont = font;
      
      g.setFont(scaledFont);

      int label_start_x = 0;
      int label_start_y = 0;
      // get the label start point .
      if(labelDrop <= 0)
        label_start_x = (int)(rect.getMinX() + (rect_width_point * style_width_ratio) + 3);
      else
        label_start_x = (int)(rect.getMaxX() - (rect_width_point * labelDrop) + 3);
      
      // The vertical midpoint of the row is passed as the anchor together with a start-aligned
      // horizontal hint.
      label_start_y = (int)(rect.getMinY() + (rect.getHeight()/2));

      //to paint the label  -  using StyleText.apply
      ((StyleText)labelStyle).apply(g,
                                  label_start_x,
                                  label_start_y,
                                  LabelingHints.VALUE_OPOINT_HALIGN_START,
                                  0, 0, label, null);
    }
    else //it is null , most of the cases it will be
    {      
      Font labelFont = null;

      // Without a text label style the label uses Serif 9 for rows lower than 10 and Serif 10
      // otherwise, always in black.
      if (rect_height_point < 9 + 1)
        labelFont = new Font("Serif", Font.PLAIN, 9);
      else
        labelFont = new Font("Serif", Font.PLAIN, 10);

      g.setFont(labelFont);
      
      LineMetrics metrics = labelFont.getLineMetrics(label, g.getFontRenderContext ());
      ascent = (int)metrics.getAscent();
      int height = (int)metrics.getHeight();
      //draw it with black always:
      g.setColor(Color.black);

      int offset = 0;
      int x = 0 ,y = 0;
      if(labelDrop <= 0)
        x = (int)(rect.getMinX() + (rect_width_point * style_width_ratio) + 3);
      else
        x = (int)(rect.getMaxX() - (rect_width_point * labelDrop) + 3);
      
      // The baseline is centred: a 20 high row with line height 12 and ascent 9 gives an offset of
      // 4 and a baseline at minY + 13; a row lower than the line height gets offset 0 so the text
      // never moves upward.
      ascent_used = (int)(rect_height_point - height)/2;

      //no use going down with negative offset. 
      if(ascent_used < 0)
       ascent_used = 0;
      y = (int)(rect.getMinY() + ascent + ascent_used );
      
      g.drawString(label,x,y);
    }

  
  }

  public void apply(VisContext ctx, Graphics2D g, float x, float y, StyleModifiers modMods)
                       throws StyleNotApplicableException
  {
   throw new StyleNotApplicableException("Cannot apply BucketStyle to a point.");
  }

  public void apply(VisContext ctx, Graphics2D g, Rectangle2D rect, StyleModifiers modMods)
                       throws StyleNotApplicableException
  {
    
    // Draws a legend: one row per bucket stacked down rect, each with its style on the left and
    // its label to the right.
    Style style = null;
    int num = bean.getBucketSeries().size();

    try
    {
      
      double sx = rect.getMinX();
      double sy = rect.getMinY();

      // Four units of height are held back and the rest is shared equally, so a 104 high rect with
      // 4 buckets gives rows of 25.
      double height = rect.getHeight() - 4;
      double rect_height = height/num;
    
      int width_marker = 0;

      // The widest marker or pie diameter over all buckets, taking per-bucket modifiers keyed by
      // render style name and index, decides how wide the style column must be.
      for (int i = 0; i < num; i++)
      {
        style = (Style)bean.getBucketSeries().getBucket(i).getRenderStyle();
        if (style != null && style instanceof StyleMarker)
        {
          int w =  ((StyleMarker)style).getDesiredWidth();
          if (modMods != null && modMods instanceof AdvancedStyleModifiers && bean.getBucketSeries().getBucket(i).getRenderStyleName() != null)
          {
            StyleModifiers styleMods = ((AdvancedStyleModifiers)modMods).getStyleModifiers(bean.getBucketSeries().getBucket(i).getRenderStyleName().toUpperCase()+"_"+i);
            if(styleMods!=null && styleMods instanceof MarkerStyleModifiers)
              w = ((MarkerStyleModifiers)styleMods).getWidth();
          }

          if(width_marker<w) width_marker=w;
        }
        else
        if (style != null && style instanceof PieChartStyle)
        {
          int w =  ((PieChartStyle)style).getPieRadius()*2 ;
          if (modMods != null && modMods instanceof AdvancedStyleModifiers && bean.getBucketSeries().getBucket(i).getRenderStyleName() != null)
          {
            StyleModifiers styleMods = ((AdvancedStyleModifiers)modMods).getStyleModifiers(bean.getBucketSeries().getBucket(i).getRenderStyleName().toUpperCase()+"_"+i);
            if(styleMods!=null && styleMods instanceof PieChartStyleModifiers)
              w = ((PieChartStyleModifiers)styleMods).getPieRadius() * 2;
          }

          if(width_marker<w) width_marker=w;
        }
      }

      // The style column normally takes 20% of the width: at width 200 a widest marker of 30 keeps
      // 0.2, while a marker of 60 exceeds 40 and widens it to 60 / 200 = 0.3.
      float labelDrop = 0.2f;
      if ((rect.getWidth() * 0.2) < width_marker) 
       labelDrop =(float) (width_marker / rect.getWidth());

      Rectangle2D rectBkt = new Rectangle2D.Float();
      

      for (int i = 0; i < num; i++)
      {
        StyleModifiers styleMods = null;
        // Each row gets the modifiers stored for its own bucket under the same name and index key
        // used above.
        if (modMods != null && modMods instanceof AdvancedStyleModifiers && bean.getBucketSeries().getBucket(i).getRenderStyleName() != null)
            styleMods = ((AdvancedStyleModifiers)modMods).getStyleModifiers(bean.getBucketSeries().getBucket(i).getRenderStyleName().toUpperCase()+"_"+i);

        Bucket b = bean.getBucketSeries().getBucket(i);

        rectBkt.setRect(sx,sy + i * rect_height,rect.getWidth(),rect_height);
       
        // labelDrop is passed as the style width ratio and 1 - labelDrop as the drop, so the label
        // starts just right of the style column.
        drawBucketWithLabel(g,b,rectBkt,labelDrop,1 - labelDrop,styleMods);       
      }
    }

    catch (Exception e)
    {
      // Any exception while drawing the legend is swallowed and replaced by this text at a fixed
      // position; nothing is rethrown.
      g.drawString(" * bad style *", 10, 10);
    }
  }

  public void apply(VisContext ctx, Graphics2D g, Shape shape, int num, StyleModifiers modMods)
                       throws StyleNotApplicableException
  {
    // Only a rectangle is accepted here, and it is drawn as a legend.
    if (shape instanceof Rectangle2D)
      apply(null, g, (Rectangle2D) shape, modMods);
    else
      throw new StyleNotApplicableException("BucketStyle not applicable without an attr value.");
  }

  public void apply(VisContext ctx, Graphics2D g, Shape shape, int attrIdx, String id,
                         Point2D origin, ConflictResolver cr, Field[] attrValues, StyleModifiers modMods)
                         throws StyleNotApplicableException
  {
    if (attrValues == null)
      throw new StyleNotApplicableException("BucketStyle not applicable without an attribute value.");
    // The first attribute value decides the bucket, and the description also carries that bucket's
    // modifiers.
    BucketDescription bktDesc = chooseRenderStyle(attrValues[0], modMods);
    if (bktDesc.style != null)
    {
      // A marker whose modifiers reduce its width or height below 1 is not drawn at all, for
      // example after scaling to 0.
      if (bktDesc.style instanceof StyleMarker && bktDesc.styleMods != null && bktDesc.styleMods instanceof MarkerStyleModifiers &&
          (((MarkerStyleModifiers)bktDesc.styleMods).getWidth() < 1 || ((MarkerStyleModifiers)bktDesc.styleMods).getHeight() < 1))
        return;
      // The bucket-specific modifiers are passed on in place of the caller's full set.
      bktDesc.style.apply(null, g, shape, attrIdx, id, origin,cr, attrValues, bktDesc.styleMods);
    }
  }

  /**
   * All methods of Style interface with columns specified.
   * For BucketStyle, only if columns is not null, we use its first column as
   * the bucket criterion. Otherwise, just ignore columns.
   */
  public void apply(VisContext ctx, Graphics2D g, Shape shape, int attrIdx, String id, 
                    Point2D origin, ConflictResolver cr, Field[] attrValues, String columns[], StyleModifiers modMods)
                    throws StyleNotApplicableException
  {
    if (attrValues == null)
      throw new StyleNotApplicableException("BucketStyle not applicable without an attribute value.");
    if (columns == null)
      apply(null, g, shape, attrIdx, id, origin, cr, attrValues, modMods);
    else
    {
      // Only columns[0] is used: its value is looked up among the attributes and passed as the
      // single deciding value.
      Field[] filteredAttrVals = new Field[1];
      filteredAttrVals[0] = null;

      String attrName = columns[0];
      filteredAttrVals[0] = Util.getField(attrName, attrValues);
      if (filteredAttrVals[0] == null)
        throw new StyleNotApplicableException("Unable to find column " + attrName + " for BucketStyle.");
      apply(null, g, shape, attrIdx, id, origin, cr, filteredAttrVals, modMods);
    }
  }

    public void apply(VisContext ctx, Graphics2D g, Shape shape, int attrIdx, String id,
                      Point2D origin, ConflictResolver cr, Field[] attrValues, String columns[],
                      Style subStyle, String styleColumns[], String changeProperty, StyleModifiers modMods)
                      throws StyleNotApplicableException
    {
        if (attrValues == null)
            throw new StyleNotApplicableException("BucketStyle not applicable without an attribute value.");
        
        // Without a sub-style and without style columns this is the plain column-based case;
        // otherwise the sub-style logic takes over.
        if (subStyle == null && (styleColumns == null || styleColumns.length == 0))
        {
            apply(null, g, shape, attrIdx, id, origin, cr, attrValues, columns, modMods);
        }
        else
        {
            applySubStyle(g, shape, attrIdx, id, origin, cr, attrValues, columns, subStyle, styleColumns, changeProperty, modMods, false, null, null);
        }

    }
    private void applySubStyle(Graphics2D g, Shape shape, int attrIdx, String id,
    Point2D origin, ConflictResolver cr, Field[] attrValues, String columns[],
    Style subStyle, String styleColumns[], String changeProperty, StyleModifiers modMods, 
    boolean deferCasedLines, VisContext ctx, StyledFeature feature )
    throws StyleNotApplicableException
    {
        // Nothing is drawn when there is neither a sub-style nor a style column.
        if (subStyle == null && (styleColumns == null || styleColumns.length == 0))
          return;
          
        if (subStyle == null)
        {
			// Without a sub-style only the marker scale factor property is handled, with the
			// factor read from the value of styleColumns[0]; any other property throws below.
			if (changeProperty != null && changeProperty.equalsIgnoreCase(RenderingRule.MARKER_SIZE_SCALE_FACTOR_CHANGE))
			{
				Field colVal = null;
				double sizeFactor = Double.NaN;
				String col = styleColumns[0];
				colVal = Util.getField(col, attrValues);
				if (colVal == null)
				  throw new StyleNotApplicableException("Unable to find attribute " + col + " for Sub style column.");
				
				// A value that fails to parse and a factor at or below zero both end in the same
				// exception, since the inner throw is caught and replaced.
				try
				{
					sizeFactor = Double.parseDouble(colVal.toString());
					if (sizeFactor <= 0)
						throw new StyleNotApplicableException("Size [" + colVal.toString() + "] is not a valid scale factor");
				}
				catch (Exception ex)
				{
					throw new StyleNotApplicableException("Size [" + colVal.toString() + "] is not a valid scale factor");
				}
				
				// The bucket is chosen by the value of columns[0] when given, otherwise by the
				// first attribute value.
				Field[] filteredAttrVals = new Field[1];
				filteredAttrVals[0] = attrValues[0];
			
				if (columns != null)
				{
				   String attrName = columns[0];
				   filteredAttrVals[0] = Util.getField(attrName, attrValues);
				   if (filteredAttrVals[0] == null)
					  throw new StyleNotApplicableException("Unable to find attribute " + attrName + " for Bucket Style.");
				}
				
				BucketDescription bktDesc = chooseRenderStyle(filteredAttrVals[0], modMods);
                Style style = bktDesc.style;
				// When no bucket or default style fits, a warning is logged and nothing is drawn.
				if (style == null)
				{
				  log.warning("Cannot find a suitable style based on your values [" + filteredAttrVals[0] + "].");
				}
				else
				{
					if (!(style instanceof StyleMarker))
						throw new StyleNotApplicableException(RenderingRule.MARKER_SIZE_SCALE_FACTOR_CHANGE + " change property can just be applied in marker styles");
					
					StyleModifiers markerModifiers = bktDesc.styleMods;
					// Without marker modifiers for the bucket, a new set is built from the marker
					// model's width, height, label font size (12 if it has no font), label offsets
					// and the marker's orientation.
					if (markerModifiers == null || !(markerModifiers instanceof MarkerStyleModifiers))
					{
						markerModifiers = new MarkerStyleModifiers();
						((MarkerStyleModifiers)markerModifiers).setWidth((int)((MarkerStyleModel)style.getModel()).getMarkerWidth());
						((MarkerStyleModifiers)markerModifiers).setHeight((int)((MarkerStyleModel)style.getModel()).getMarkerHeight());
						if (((MarkerStyleModel)style.getModel()).getLabelFont() != null)
							((MarkerStyleModifiers)markerModifiers).setFontSize(((MarkerStyleModel)style.getModel()).getLabelFont().getSize());
						else
							((MarkerStyleModifiers)markerModifiers).setFontSize(12);
						((MarkerStyleModifiers)markerModifiers).setLabelOffsetX((int)((MarkerStyleModel)style.getModel()).getLabelOffsetSizeX());
						((MarkerStyleModifiers)markerModifiers).setLabelOffsetY((int)((MarkerStyleModel)style.getModel()).getLabelOffsetSizeY());
						((MarkerStyleModifiers)markerModifiers).setOrientationAngle(((StyleMarker)style).getOrientation());
					}
					
					// The size is scaled and then put back, because the modifier object may be the
					// one held in modMods and reused for later features: 10 by 8 with factor 1.5
					// draws 15 by 12, and int truncation turns 7 * 1.5 into 10.
					int oldWidth = ((MarkerStyleModifiers)markerModifiers).getWidth();
					int oldHeight = ((MarkerStyleModifiers)markerModifiers).getHeight();
					
					((MarkerStyleModifiers)markerModifiers).setWidth((int)(((MarkerStyleModifiers)markerModifiers).getWidth() * sizeFactor));
					((MarkerStyleModifiers)markerModifiers).setHeight((int)(((MarkerStyleModifiers)markerModifiers).getHeight() * sizeFactor));
					
					// The full attribute array is passed to the marker, not the filtered one.
					style.apply(null, g, shape, attrIdx, id, origin, cr, attrValues, markerModifiers);
					
					((MarkerStyleModifiers)markerModifiers).setWidth(oldWidth);
					((MarkerStyleModifiers)markerModifiers).setHeight(oldHeight);
				}
  	            return;
			}
	        throw new StyleNotApplicableException("Currently just " + RenderingRule.MARKER_SIZE_SCALE_FACTOR_CHANGE + " change property is supported for null sub style");
        }
        
        // Any non-advanced sub-style is rejected, and only a BucketStyle is handled further.
        if (!(subStyle instanceof AdvancedStyle))
		{
		  throw new StyleNotApplicableException("Just Bucket Styles are accepted as sub-styles");
		}
		
		if (styleColumns == null)
		  throw new StyleNotApplicableException("Sub style column must be defined.");

		if (subStyle instanceof BucketStyle)
		{
		  Field colVal = null;
		  String col = styleColumns[0];
		  colVal = Util.getField(col, attrValues);
		  if (colVal == null)
			throw new StyleNotApplicableException("Unable to find attribute " + col + " for Sub style.");
		  
		  // The sub-style picks its own bucket from the value of styleColumns[0]; that bucket's
		  // style supplies only the fill colour.
		  Style style = ((BucketStyle)subStyle).chooseStyle(colVal);
		  if (style == null) 
		  {
			log.warning("cannot find a suitable sub style based on your values [" + colVal + "].");
			return;
		  }
		  
		  Field[] filteredAttrVals = new Field[1];
		  filteredAttrVals[0] = attrValues[0];
		
		  if (columns != null)
		  {
			 String attrName = columns[0];
			 filteredAttrVals[0] = Util.getField(attrName, attrValues);
			 if (filteredAttrVals[0] == null)
				throw new StyleNotApplicableException("Unable to find attribute " + attrName + " for Bucket Style.");
		  }
		  
          // The base bucket is chosen by chooseRenderStyle so its per-bucket modifiers come along
          // for the line and marker cases.
          BucketDescription bktDesc = chooseRenderStyle(filteredAttrVals[0], modMods);
          Style baseStyle = bktDesc.style;
		  if (baseStyle == null)
		  {
            log.warning("cannot find a suitable style based on your values [" + filteredAttrVals[0] + "].");
			return;
          }
		  
          Color subStyleColor = null;
          // The colour is the fill colour of a colour style, of a line model, or of a marker's
          // colour style; any other style type throws.
          if (style instanceof StyleColor)
            subStyleColor = ((StyleColor)style).getFillColor();
          else if (style instanceof StyleLine)
            subStyleColor = ((LineStyleModel)style.getModel()).getFillColor();
          else if (style instanceof StyleMarker)
          {
            int markerType = ((MarkerStyleModel)((StyleMarker)style).getModel()).getMarkerType();
            // marker types 5 and 6 are not vector markers
            if (markerType == 5 || markerType == 6)
              throw new StyleNotApplicableException("Substyle marker type must be of vector type.");
            subStyleColor = ((StyleMarker)style).getColorStyle().getFillColor();
          }
          else
            throw new StyleNotApplicableException("Invalid bucket style type of substyle.");

          // A null sub-style colour means nothing is drawn in this path.
          if (subStyleColor != null)
          {
             if (baseStyle instanceof StyleColor)
             {
			   // The colour style is cloned so the cached base style keeps its fill, and it is
			   // drawn without modifiers.
			   StyleColor styleColor = (StyleColor)((StyleColor)baseStyle).clone();
               styleColor.setFillColor(subStyleColor);
			   styleColor.apply(null, g, shape, attrIdx, id, origin, cr, attrValues, null);
             }
             else if (baseStyle instanceof StyleLine)
             {
               // The fill colour is changed on a clone so the cached base style keeps its own
               // colour; a deferred cased line keeps the clone.
               StyleLine lineStyle = (StyleLine)((StyleLine)baseStyle).clone();
               ((LineStyleModel)lineStyle.getModel()).setFillColor(subStyleColor);
                 
               // geometry types 2 and 6 are lines
               if (deferCasedLines && baseStyle instanceof StyleLine &&
                  ((StyleLine)baseStyle).supportCasedLine() && 
                  (attrIdx == 2 || attrIdx == 6))
               {
                    // A casing-capable line on geometry types 2 or 6 is handed, as the recoloured
                    // clone with its feature, to the context's cased-line list instead of being
                    // drawn; ctx is only used here because deferCasedLines is true only when
                    // called from applyDeferringCasedLines.
                    ctx.getCasedLines().addStyledFeature(feature, shape, lineStyle);
               }        
               else
                  lineStyle.apply(null, g, shape, attrIdx, id, origin, cr, attrValues, bktDesc.styleMods);
             }
             else if (baseStyle instanceof StyleMarker)
             {
               // The marker is cloned and given a new colour style that keeps the original stroke
               // colour and takes the sub-style's fill.
               Color oldlineColor = ((StyleMarker)baseStyle).getColorStyle().getStrokeColor();
               StyleMarker styleMarker = (StyleMarker)((StyleMarker)baseStyle).clone();
               StyleColor styleColor = new StyleColor(subStyleColor, oldlineColor);
               styleMarker.setColorStyle(styleColor);
               styleMarker.apply(null, g, shape, attrIdx, id, origin, cr, attrValues, bktDesc.styleMods);
             }
             else
               throw new StyleNotApplicableException("Invalid bucket style type of base style.");
          }      
		}
		else
		{
		  // Advanced sub-styles other than BucketStyle are refused by name.
		  throw new StyleNotApplicableException("Can not use Advanced Style " + subStyle.getModel().getName() + " as sub-style");
		}
    }

  /**
   * Below are methods of Style interface
   */

  public void apply(VisContext ctx, SVGMap svgMap, float x, float y, StyleModifiers modMods)
                    throws StyleNotApplicableException
  {
    throw new StyleNotApplicableException("Cannot apply BucketStyle to a point.");
  }

  public void apply(VisContext ctx, SVGMap svgMap, Rectangle2D rect, StyleModifiers modMods)
                    throws StyleNotApplicableException
  {
    // SVG legend with integer layout: a 100 high rect with 3 buckets gives rows of 33, and the
    // style column is 20% of the width.
    int x = (int)rect.getCenterX();
    int y = (int)rect.getCenterY();
    int width = (int)rect.getWidth();
    int height = (int)rect.getHeight();
    int num = bean.getBucketSeries().size();

    try {

      int sx = x - width/2;
      int swidth = (int) (width*0.2);
      int sy = y - height/2;

      int rect_height = height/num;
      int cy = y;

      Rectangle2D rectBkt = new Rectangle2D.Float();
      
      for (int i = 0; i < num; i++)
      {
        Bucket b = bean.getBucketSeries().getBucket(i);
        Style style = (Style)b.getRenderStyle();
        
        cy = sy + i * rect_height + rect_height/2;

        rectBkt.setRect(sx, sy + i * rect_height,swidth,rect_height);
        // Each bucket's render style is drawn into its row without modifiers.
        style.apply(null, svgMap, rectBkt, null);

        String label = b.getBucketLabel();
        if (label != null)
        {
          int scx =(int)(sx + width*0.2 + 3);
          // The label starts 3 to the right of the style column with its baseline 3 above the
          // bottom of the row, in Dialog 10 and black.
          svgMap.drawText(label, scx, sy + i * rect_height + rect_height - 3, 0,
                          new Font("Dialog", Font.PLAIN, 10), Color.black);
        }
      }

    }

    catch (Exception e)
    {
      // Any exception while drawing is replaced by this text; nothing is rethrown.
      svgMap.drawText(" * bad style *", 10, 10, 0, new Font("Dialog", Font.PLAIN, 10), Color.black);
    }
  }

  public void apply(VisContext ctx, SVGMap svgMap, Shape shape, int num, String id, Point2D origin,
                    ConflictResolver cr, Field[] attrValues, StyleModifiers modMods)
                    throws StyleNotApplicableException
  {
    // The first attribute value chooses the style, and the caller's modifiers are forwarded
    // unchanged instead of being looked up per bucket.
    Style style = chooseStyle(attrValues[0]);
    if (style != null)
      style.apply(null, svgMap, shape, num, id, origin, cr, attrValues, modMods);
    else log.warning("cannot find a suitable style based on your values [" + attrValues[0] + "].");
  }

  public void apply(VisContext ctx, SVGMap svgMap, Shape shape, int attrIdx, String id,
                    Point2D origin, ConflictResolver cr, Field[] attrValues, String columns[], StyleModifiers modMods)
                    throws StyleNotApplicableException
  {
    
    if (attrValues == null)
      throw new StyleNotApplicableException("BucketStyle not applicable without an attribute value.");
      
    if (columns == null)
      apply(null, svgMap, shape, attrIdx, id, origin, cr, attrValues, modMods);
    else
    {
      // As in the Graphics2D variant, only the value of columns[0] decides the bucket.
      Field[] filteredAttrVals = new Field[1];
      filteredAttrVals[0] = null;

      String attrName = columns[0];
      filteredAttrVals[0] = Util.getField(attrName, attrValues);
      if (filteredAttrVals[0] == null)
        throw new StyleNotApplicableException("Unable to find column " + attrName + " for BucketStyle.");
      apply(null, svgMap, shape, attrIdx, id, origin, cr, filteredAttrVals, modMods);
    }
  }

  public String applyToSVG(VisContext ctx, SVGMap svgMap, Shape shape, int num, Field[] attrValues, Rectangle2D _bounds,
                           String id, Style defaultFill, String jas, double jasm, boolean outputTextFlag, String txt, StyleModifiers modMods)
                           throws StyleNotApplicableException
  {
    // The chosen style's SVG string is returned with null modifiers; with no matching style a
    // warning is logged and null is returned.
    Style style = chooseStyle(attrValues[0]);
    if (style != null)
      return style.applyToSVG(null,svgMap, shape, num, attrValues, _bounds, id, defaultFill, jas, jasm, outputTextFlag, txt, null);
    else log.warning("cannot find a suitable style based on your values [" + attrValues[0] + "].");
    return null;
  }

  public String applyToSVG(VisContext ctx, SVGMap svgMap, Shape shape, int attrIdx, Field[] attrValues,
                                Rectangle2D _bounds, String id, Style defaultFill, String jas, double jasm,
                                boolean outputTextFlag, String txt, String columns[], StyleModifiers modMods)
                                throws StyleNotApplicableException
  {
    if (attrValues == null)
      throw new StyleNotApplicableException("BucketStyle not applicable without an attribute value.");
    if (columns == null)
      return applyToSVG(null,svgMap, shape, attrIdx, attrValues, _bounds, id, defaultFill, jas, jasm, outputTextFlag, txt, modMods);
    else
    {
      // Only columns[0] is looked up, and its value becomes the single deciding value.
      Field[] filteredAttrVals = new Field[1];
      filteredAttrVals[0] = null;

      String attrName = columns[0];
      filteredAttrVals[0] = Util.getField(attrName, attrValues);
      if (filteredAttrVals[0] == null)
        throw new StyleNotApplicableException("Unable to find column " + attrName + " for BucketStyle.");
      return applyToSVG(null,svgMap, shape, attrIdx, filteredAttrVals, _bounds, id, defaultFill, jas, jasm, outputTextFlag, txt, modMods);
    }
  }

  public String applyToSVG(VisContext ctx, SVGMap svgMap, Shape shape, int attrIdx, Field[] attrValues, Rectangle2D _bounds,
                                String id, Style defaultFill, String jas, double jasm, boolean outputTextFlag,
                                String txt, String columns[], Style subStyle, String styleColumns[], 
                                String changeProperty, StyleModifiers modMods)
                                throws StyleNotApplicableException
  {
      if (attrValues == null)
          throw new StyleNotApplicableException("BucketStyle not applicable without an attribute value.");

      // Without a sub-style the call reduces to the column variant, and styleColumns and
      // changeProperty are not consulted.
      if (subStyle == null)
      {
          return applyToSVG(null, svgMap, shape, attrIdx, attrValues, _bounds, id,
                  defaultFill, jas, jasm, outputTextFlag, txt, columns, modMods);
      }

      if (!(subStyle instanceof AdvancedStyle))
      {
          throw new StyleNotApplicableException("Just Bucket Styles are accepted as sub-styles");
      }

      if (styleColumns == null)
          throw new StyleNotApplicableException("Sub style column must be defined.");

      if (subStyle instanceof BucketStyle)
      {
          Field colVal = null;
          String col = styleColumns[0];
          colVal = Util.getField(col, attrValues);
          if (colVal == null)
              throw new StyleNotApplicableException("Unable to find attribute " + col + " for Sub style.");

          Style style = ((BucketStyle)subStyle).chooseStyle(colVal);
          if (style == null)
          {
              log.warning("cannot find a suitable sub style based on your values [" + colVal + "].");
              return null;
          }

          Field[] filteredAttrVals = new Field[1];
          filteredAttrVals[0] = attrValues[0];

          if (columns != null)
          {
              String attrName = columns[0];
              filteredAttrVals[0] = Util.getField(attrName, attrValues);
              if (filteredAttrVals[0] == null)
                  throw new StyleNotApplicableException("Unable to find attribute " + attrName + " for Bucket Style.");
          }
          // The base style is chosen with chooseStyle, so no per-bucket modifiers are looked up,
          // and each call below passes null modifiers.
          Style baseStyle = chooseStyle(filteredAttrVals[0]);
          if (baseStyle == null)
          {
              log.warning("cannot find a suitable style based on your values [" + filteredAttrVals[0] + "].");
              return null;
          }

          Color subStyleColor = null;
          if (style instanceof StyleColor)
              subStyleColor = ((StyleColor)style).getFillColor();
          else if (style instanceof StyleLine)
              subStyleColor = ((LineStyleModel)style.getModel()).getFillColor();
          else if (style instanceof StyleMarker)
          {
              int markerType = ((MarkerStyleModel)((StyleMarker)style).getModel()).getMarkerType();
              // marker types 5 and 6 are not vector markers
              if (markerType == 5 || markerType == 6)
                  throw new StyleNotApplicableException("Substyle marker type must be of vector type.");
              subStyleColor = ((StyleMarker)style).getColorStyle().getFillColor();
          }
          else
              throw new StyleNotApplicableException("Invalid bucket style type of substyle.");

          // A null sub-style colour throws here, whereas the Graphics2D path draws nothing in that
          // case.
          if (subStyleColor != null)
          {
              if (baseStyle instanceof StyleColor)
              {
                  StyleColor styleColor = (StyleColor)((StyleColor)baseStyle).clone();
                  styleColor.setFillColor(subStyleColor);
                  styleColor.applyToSVG(null, svgMap, shape, attrIdx, attrValues, _bounds, id,
                          defaultFill, jas, jasm, outputTextFlag, txt, null);
              }
              else if (baseStyle instanceof StyleLine)
              {
                  StyleLine lineStyle = (StyleLine)((StyleLine)baseStyle).clone();
                  ((LineStyleModel)lineStyle.getModel()).setFillColor(subStyleColor);
                  lineStyle.applyToSVG(null, svgMap, shape, attrIdx, attrValues, _bounds, id,
                          defaultFill, jas, jasm, outputTextFlag, txt, null);
              }
              else if (baseStyle instanceof StyleMarker)
              {
                  // Here the base marker itself is recoloured: its colour style is swapped for one
                  // with the sub-style fill and the old stroke, drawn, and the old colour style is
                  // set back afterwards.
                  Color borderColor = ((StyleMarker)baseStyle).getColorStyle().getStrokeColor();
                  StyleColor oldStyle = ((StyleMarker)baseStyle).getColorStyle();
                  StyleColor newStyle = new StyleColor(subStyleColor, borderColor);
                  ((StyleMarker)baseStyle).setColorStyle(newStyle);
                  baseStyle.applyToSVG(null, svgMap, shape, attrIdx, attrValues, _bounds, id,
                          defaultFill, jas, jasm, outputTextFlag, txt, null);
                  ((StyleMarker)baseStyle).setColorStyle(oldStyle);
              }
              else
                  throw new StyleNotApplicableException("Invalid bucket style type of base style.");
          }
          else
              throw new StyleNotApplicableException("Unable to get substyle color.");
      }
      else
      {
          throw new StyleNotApplicableException("Can not use Advanced Style " + subStyle.getModel().getName() + " as sub-style");
      }
      return null;
  }
  
  public Object getPropertyValue(String propertyName)
  {
    // No properties are exposed; every name yields null.
    return null;
  }
  
  public StyleModifiers convertToPixelSize(VisContext ctx)
  {
    boolean fullExtent = false;
    // Full extent holds when there is no context, when the query window covers the full extent, or
    // when the window has both zero width and zero height.
    if (ctx == null || 
        Util.isFullExtent(ctx.getQueryWindow().getMinX(), ctx.getQueryWindow().getMinY(), ctx.getQueryWindow().getMaxX(), ctx.getQueryWindow().getMaxY()) ||
        (ctx.getQueryWindow().getWidth()==0 &&ctx.getQueryWindow().getHeight()==0))
    {
      fullExtent = true;
    }
      
    // Under full extent, successive bucket sizes not given in pixels get 7, 11, 15 and so on, so a
    // legend of three such buckets shows 7, 11 and 15 pixel symbols.
    int pixelSize = 7;
    int pixelIncrement = 4;
    
    AdvancedStyleModifiers asModifiers = new AdvancedStyleModifiers();
    StyleModifiers thisModifier = null;
    
    // The default style's modifiers are stored under its upper-cased name without an index.
    Style style = getDefaultStyle();
    if (style != null)
    {
      StyleModifiers mods = style.convertToPixelSize(ctx);
      if (mods != null)
      { 
        if (getDefaultStyleName() != null)
           asModifiers.addStyleModifiers(getDefaultStyleName().toUpperCase(), mods);
        else
           log.warning("Default style name is null. Not added to style modifiers list.");
      }
    }
    
    int num = getNumBuckets();
    for(int i=0; i<num; i++)
    {
      style  = (Style)getBucket(i).getRenderStyle();
      if (style != null)
      {
        StyleModifiers styleMod = style.convertToPixelSize(ctx);
        if (styleMod != null)
        {
          String name = getBucket(i).getRenderStyleName();
          // The key name is the base marker name for variable marker styles, PIECHART for variable
          // pie charts, and otherwise the bucket's render style name; the index suffix keeps
          // buckets apart even when they share a style.
          if (this instanceof VariableMarkerStyle) // check if it is a VariableMarkerStyle as sub style
          {
            name = ((VariableMarkerStyle)this).getBaseMarkerName();
            if (fullExtent && !((MarkerStyleModel)(style.getModel())).getMarkerSize().isPixelUnit())
            {
              ((MarkerStyleModifiers)styleMod).setWidth(pixelSize);
              ((MarkerStyleModifiers)styleMod).setHeight(pixelSize);
              pixelSize = pixelSize + pixelIncrement;
            }
          }
          else if (this instanceof VariablePieChartStyle)
          {
            name = "PIECHART";
            if (fullExtent && !((PieChartStyleModel)(style.getModel())).getPieRadiusSize().isPixelUnit())
            {
              ((PieChartStyleModifiers)styleMod).setPieRadius(pixelSize);
              pixelSize = pixelSize + pixelIncrement;
            }
          }
          
          if (name != null)
            asModifiers.addStyleModifiers(name.toUpperCase()+"_"+i, styleMod);
          else
            log.warning("Bucket "+ i + " render style name is null. Not added to style modifiers list.");
        }
      }
      // Label style modifiers are stored under the upper-cased label style name plus index.
      style = (Style)getBucket(i).getLabelStyle();
      if (style != null)
      {
        StyleModifiers labelStyleMod = style.convertToPixelSize(ctx);
        if (labelStyleMod != null)
        {
          String labelStyleName = getBucket(i).getLabelStyleName();
          if (labelStyleName != null)
            asModifiers.addStyleModifiers(labelStyleName.toUpperCase() + "_" + i, labelStyleMod);
          else
            log.warning("Bucket "+ i + " label style name is null. Not added to style modifiers list.");
        }
          
      }
    }
    
    // Null, not an empty set, is returned when no style produced modifiers.
    if (asModifiers.getStyleModifiers().size() == 0)
      thisModifier = null;
    else
      thisModifier = asModifiers;
    
    return thisModifier; 
  }

/**
 * Choose which style to render the value based on the style bucket.
 * return a BucketDescription with specified render style if 
 * attrs is not null, else returns empty BucketDescription
 * @param attrs field value to render 
 */
public BucketDescription chooseRenderStyle (Field attrs, StyleModifiers modMods)
{    
    // A null value returns an empty description with no style, no modifiers and index -1.
    BucketDescription bktDesc = new BucketDescription();
    if (attrs == null) 
        return bktDesc;
    
    
    int buckIdx = bean.getBucketSeries().getBucketIndex(attrs);
  
    bktDesc.bucketIndex = buckIdx;
    // A negative index selects the series default render style, and the index is still recorded.
    if(buckIdx < 0)
        bktDesc.style = (Style)bean.getBucketSeries().getDefaultRenderStyle();
    else 
        bktDesc.style = (Style) bean.getBucketSeries().getBucket(buckIdx).getRenderStyle();
    
    // Modifiers are looked up only for a real bucket with a style, using the same name and index
    // key as convertToPixelSize; the default style never gets bucket modifiers here.
    if (bktDesc.style != null && buckIdx > -1 && modMods != null && modMods instanceof AdvancedStyleModifiers)
    {
        String baseStyleName = bean.getBucketSeries().getBucket(buckIdx).getRenderStyleName();
        if (this instanceof VariableMarkerStyle) // check if it is a VariableMarkerStyle as sub style
            baseStyleName = ((VariableMarkerStyle)this).getBaseMarkerName();
        else if (this instanceof VariablePieChartStyle)
            baseStyleName = "PIECHART";
        if (baseStyleName != null)
            bktDesc.styleMods = ((AdvancedStyleModifiers)modMods).getStyleModifiers(baseStyleName.toUpperCase()+"_"+buckIdx);
    }   
    return bktDesc;     
}

  public void applyDeferringCasedLines(Graphics2D g, Shape shape,
                                       int pgType, String id,
                                       Point2D origin,
                                       ConflictResolver cr,
                                       Field[] attrValues,
                                       StyleModifiers modMods,
                                       VisContext ctx,
                                       StyledFeature feature)                      
    throws StyleNotApplicableException
    {
    if (attrValues == null)
      throw new StyleNotApplicableException("BucketStyle not applicable without an attribute value.");
    // Same bucket choice and marker size check as apply, except that casing-capable lines are
    // deferred instead of drawn.
    BucketDescription bktDesc = chooseRenderStyle(attrValues[0], modMods);
    if (bktDesc.style != null)
    {
      if (bktDesc.style instanceof StyleMarker && bktDesc.styleMods != null && bktDesc.styleMods instanceof MarkerStyleModifiers &&
          (((MarkerStyleModifiers)bktDesc.styleMods).getWidth() < 1 || ((MarkerStyleModifiers)bktDesc.styleMods).getHeight() < 1))
        return;

      // geometry types 2 and 6 are lines
      if (bktDesc.style instanceof StyleLine && ((StyleLine)bktDesc.style).supportCasedLine()&&
          (pgType == 2 || pgType == 6))
      {
          // The resolved bucket style itself is stored with the feature, without its modifiers, on
          // the context's cased-line list.
          ctx.getCasedLines().addStyledFeature(feature, shape, bktDesc.style);
      }        
      else   
         bktDesc.style.apply(null, g, shape, pgType, id, origin,cr, attrValues, bktDesc.styleMods);
    }
  }
  
    public void applyDeferringCasedLines(Graphics2D g, Shape shape,
                                       int pgType, String id,
                                       Point2D origin,
                                       ConflictResolver cr,
                                       Field[] attrValues,
                                       String columns[],
                                       Style subStyle,
                                       String styleColumns[],
                                       String changeProperty,
                                       StyleModifiers modMods,
                                       VisContext ctx,
                                       StyledFeature feature)                      
    throws StyleNotApplicableException
    {
        if (attrValues == null)
            throw new StyleNotApplicableException("BucketStyle not applicable without an attribute value.");

        // Without a sub-style the column, if any, is turned into the single deciding value and the
        // deferring variant above is used.
        if (subStyle == null && (styleColumns == null || styleColumns.length == 0))
        {
            if (columns == null)
              applyDeferringCasedLines(g, shape, pgType, id, origin, cr, 
              attrValues, modMods, ctx, feature);
            else{
            Field[] filteredAttrVals = new Field[1];
            filteredAttrVals[0] = null;

            String attrName = columns[0];
            filteredAttrVals[0] = Util.getField(attrName, attrValues);
            if (filteredAttrVals[0] == null)
                throw new StyleNotApplicableException("Unable to find column " + attrName + " for BucketStyle.");
            applyDeferringCasedLines(g, shape, pgType, id, origin, cr, 
                filteredAttrVals, modMods, ctx, feature);
            }
        }
        else
        {
            // Sub-style drawing is asked to defer cased lines, with the context and feature passed
            // along for that.
            applySubStyle(g, shape, pgType, id, origin, cr, attrValues, columns, subStyle, 
                    styleColumns, changeProperty, modMods, true, ctx, feature);
        }
    }

 public boolean hasMarkerWithURLColumn()
 {
    boolean hasUrlColum = false;
    // The default style is checked first, then each bucket's render style in order; the first
    // marker of type 5 that has a URL column makes the result true.
    Style style = getDefaultStyle();
    // marker type 5 is an image marker
    if (style != null && style instanceof StyleMarker)
    {
      MarkerStyleModel mm = (MarkerStyleModel)((StyleMarker)style).getModel();
      if(mm.getMarkerType() == 5
         && mm.getUrlColumn()!=null)
      {
        hasUrlColum = true;
        return hasUrlColum;
      }
    }
    
    int num = getNumBuckets();
    for (int i = 0; i < num; i++)
    {
      style = (Style) getBucket(i).getRenderStyle();
      if (style != null && style instanceof StyleMarker)
      {
        MarkerStyleModel mm = (MarkerStyleModel)((StyleMarker)style).getModel();
        if(mm.getMarkerType() == 5
           && mm.getUrlColumn()!=null)
        {
          hasUrlColum = true;
          return hasUrlColum;
        }
      }
    }
    return hasUrlColum;
  }
  
  /**
   * Result of chooseRenderStyle: the chosen style, the modifiers stored for that bucket, and the
   * bucket index.
   */
  public class BucketDescription{
    public Style style = null;
    public StyleModifiers styleMods = null;
    /**
     * Stays -1 when the value was null or matched no bucket.
     */
    public int bucketIndex = -1;
        
  }
}
