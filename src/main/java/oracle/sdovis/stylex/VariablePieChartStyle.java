/*
 * Renders map features as pie charts whose size depends on a summed attribute value: each bucket
 * of the series gets its own pie style, and the radius grows by a fixed increment from one bucket
 * to the next. The style is built from an XML definition, from an existing model or from explicit
 * parameters, and all settings live in the model held in bean. reset() installs the per-bucket pie
 * styles and must run before any drawing, because the legend and map paths cast each bucket's
 * render style to PieChartStyle. Map drawing sums the attribute values, picks the bucket by that
 * total and delegates to its pie style. Column variants first pull the named fields from the
 * tuple.
 */
package oracle.sdovis.stylex;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.SizeDefinition2D;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.stylex.Bucket;
import oracle.mapviewer.share.stylex.BucketSeries;
import oracle.mapviewer.share.stylex.PieSliceInfo;
import oracle.mapviewer.share.stylex.VariablePieChartStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.SVGMap;
import oracle.sdovis.StyleCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleException;
import oracle.sdovis.style.StyleModifiers;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.sdovis.util.ConflictResolver;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Every method casts the inherited bean field to VariablePieChartStyleModel, so the model must be
 * of that type; setModel enforces this, and the constructors create one.
 */
public class VariablePieChartStyle extends BucketStyle {
  /**
   * Used only by the XML constructor, to warn about a bad stroke opacity.
   */
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /**
   * Creates a bucket style for piechart e.g. start radius and increment for
   * the pie chart's size
   */
  public VariablePieChartStyle() {
    super();
    // Starts with an empty model and does not call reset, so no bucket has a pie style until
    // resolveStyles runs.
    bean = new VariablePieChartStyleModel();
  }
  
  public VariablePieChartStyle(StyleModel styleModel) {
    super();
    // No reset here either; per-bucket pie styles come from the model only once resolveStyles or
    // reset is called.
    setModel(styleModel);
  }

  /** Creates a pie chart bucket style from the structured style definition 
   * contained in the passed XML document 
   * <p>Expects a DOM tree corresponding to the following
   * structure: <br>
   * <code>
   * <br>&lt;AdvancedStyle&gt;&lt;VariablePieChartStyle startradius="&lt;start size&gt;"
   * increment="&lt;rad increment value&gt;" <br>
   * stroke="#RRGGBB" stroke-opacity="OPACITY-LEVEL"&gt;<br>
   * &lt;PieSlice color="RRGGBB" name="&lt;slice name&gt;"&gt;<br>
   * &lt;PieSlice ...&gt;<br>
   * &lt;Buckets&gt; &lt;bucket description&gt;
   * &lt;/Buckets&gt;&lt;/VariablePieChartStyle&gt;&lt;/AdvancedStyle&gt;</code>
   * @param domRoot this is the DOM representation of the style definition
   * @throws oracle.sdovis.style.StyleException if style definition is invalid/inappropriate
   */
  public VariablePieChartStyle(Document domRoot)
    throws oracle.sdovis.style.StyleException {
    Node rootNode,node;
    ArrayList nodeList;
    // The model is created before parsing so that each parsed setting has a target.
    bean = new VariablePieChartStyleModel();
    try {
      rootNode = XMLDOMParser.getSubElement(domRoot,
                                            "AdvancedStyle");
      rootNode = XMLDOMParser.getSubElement(rootNode,
                                            "VariablePieChartStyle");

      // Start radius and increment are parsed as one pair, and a null result means the pair is
      // invalid. Like every other failure in this try block, the exception thrown here is caught
      // below and replaced by the generic message.
      SizeDefinition2D sizes = SizeDefinition2D.parse(XMLDOMParser.getAttribute(rootNode, "startradius"),
                                                     XMLDOMParser.getAttribute(rootNode, "increment"));
      if( sizes == null )
          throw new StyleException("Invalid sizes in VariablePieChart style definition.");
      ((VariablePieChartStyleModel) bean).setSizes(sizes);
      String colorStr = XMLDOMParser.getAttribute(rootNode, "stroke");
      // The stroke is optional: an absent or blank attribute leaves the model's stroke colour
      // unset.
      if (colorStr != null && colorStr.trim().length() > 0) {
        Color strokeColor = StyleUtils.getColor(colorStr.trim());
        if (strokeColor != null) {
          String strOpacity = XMLDOMParser.getAttribute(rootNode, "stroke-opacity");

          // The opacity replaces the colour's alpha. For example, "128" gives a half-transparent
          // stroke. A value outside 0-255, or one that is not an integer, is only logged, and the
          // colour is still stored with its own alpha.
          if (strOpacity != null) {
            try {
              int opacity = Integer.parseInt(strOpacity);
              if (opacity >=0 && opacity <= 255)
                strokeColor = new Color(strokeColor.getRed(),
                                        strokeColor.getGreen(),
                                        strokeColor.getBlue(),
                                        opacity);
              else
                log.warning("Stroke opacity value out of range [0,255].");
            } catch (Exception e) {
              log.warning("Invalid stroke opacity value: " + strOpacity);
            }
          }

          ((VariablePieChartStyleModel)bean).setStrokeColor(strokeColor);
        }
      }
      // The number of PieSlice elements becomes the slice count, which the column-based apply
      // methods treat as the minimum number of columns.
      nodeList = XMLDOMParser.getSubElements(rootNode,
                                             "PieSlice");
      ((VariablePieChartStyleModel) bean).setNumSlices(nodeList.size());

      PieSliceInfo[] sliceInfos = new PieSliceInfo[nodeList.size()];
      for (int i=0; i < nodeList.size(); i++) {
        node = (Node) nodeList.get(i);
        PieSliceInfo sliceInfo = new PieSliceInfo();
        sliceInfo.setName(XMLDOMParser.getAttribute(node, "name"));
        // A slice whose colour can't be read keeps a null colour instead of failing the whole
        // definition.
        try {
        sliceInfo.setColor(StyleUtils.getColor(XMLDOMParser.getAttribute(node, "color")));
        } catch (Exception ex) {
          sliceInfo.setColor(null);
        }
        sliceInfos[i] = sliceInfo;
      }
      ((VariablePieChartStyleModel) bean).setPieSlices(sliceInfos);

      // fetchBuckets fills the model's own bucket series from the Buckets element.
      node = XMLDOMParser.getSubElement(rootNode, "Buckets");
      // fetch the buckets for this series, insert into our list
      fetchBuckets(node, bean.getBucketSeries());

    } catch (Exception ex) {
      throw new StyleException("Invalid VariablePieChartStyle style definition.");
    }
  }

	/**
	 * Builds the style from explicit values, then calls reset at once so that every unstyled
	 * bucket gets its pie. The slice count is set only when slices are given; otherwise it keeps
	 * the model's default.
	 */
	public VariablePieChartStyle(BucketSeries bucketSeries,
	                             PieSliceInfo[] pieSlices,
	                             int startRadius,
	                             int increment) {
	  super();
	  bean = new VariablePieChartStyleModel(bucketSeries);
	  ((VariablePieChartStyleModel) bean).setStartRadius(startRadius);
	  ((VariablePieChartStyleModel) bean).setIncrement(increment);
	  ((VariablePieChartStyleModel) bean).setPieSlices(pieSlices);
    if (pieSlices != null)
      ((VariablePieChartStyleModel) bean).setNumSlices(pieSlices.length);
	  reset();
	}
  
  /**
   * Gives the copy its own model object from bean.clone(), so that setModel or reset on the copy
   * works on that object instead of the original's bean.
   */
  public Object clone() {
    VariablePieChartStyle newStyle = (VariablePieChartStyle)super.clone();
    newStyle.setModel((StyleModel)bean.clone());
    return newStyle;
  }

  public StyleModel getModel() { return bean; }
  
  public void setModel(StyleModel model) { 
    if (!(model instanceof VariablePieChartStyleModel))
      throw new IllegalArgumentException("Not a VariablePieChartStyleModel instance.");

    bean = (VariablePieChartStyleModel)model; 
  }
  
  /**
   * The definition is the model's XML form, so it reflects whatever the model currently holds.
   */
  public String getDefinition() {
    return bean.toXMLString();
  }

  

  /**
   * apply the buckets' render styles to determine pie sizes
   */
  public void reset() {

    double curRad, // current radius 
      incr; // radius increment

    curRad = ((VariablePieChartStyleModel) bean).getDoubleStartRadius();
    BucketSeries bucketSeries = bean.getBucketSeries();

    if (bucketSeries != null) {
      for (int i=0; i < bucketSeries.size(); i++) {
        Bucket bin = bucketSeries.getBucket(i);
        if (bin.getRenderStyle() == null && bin.getRenderStyleName() == null) {
          // we set the size based on the bins
          PieChartStyle pieStyle = 
            new PieChartStyle((int)curRad, ((VariablePieChartStyleModel) bean).getPieSlices());   
          pieStyle.setPieRadius(curRad);
          pieStyle.setPieRadiusUnit(((VariablePieChartStyleModel) bean).getRadiusUnit());
          pieStyle.setStrokeColor(((VariablePieChartStyleModel) bean).getStrokeColor());
          bin.setRenderStyle(pieStyle);
          incr = ((VariablePieChartStyleModel) bean).getDoubleIncrement();
          curRad += incr;
        }
      }
    }
  }

  /**
   * The cache and table are not consulted; this just runs reset and always reports success.
   */
  public boolean resolveStyles(StyleCache cache, Hashtable curTable) {
    reset();
    return true;
  }
  
  public int getMaxLegendWidth(Graphics2D g, int maxWidth) {
    return super.getMaxLegendWidth(g, maxWidth);
  }
  

  /** always throws; a point needs an attribute value to pick a pie */
  public void apply(VisContext ctx,
    Graphics2D g, 
    float x, float y,
    StyleModifiers mods) 
    throws oracle.sdovis.style.StyleNotApplicableException {
      // With no attribute value there is no total from which to pick a bucket.
      throw new StyleNotApplicableException("Cannot apply VariablePieChartStyle to a point without attribute.");
    } 

  /** Draws a legend in the rectangle: one pie per bucket, stacked vertically
   *  with its label.
   */
  public void apply(VisContext ctx,
                    Graphics2D  gr,  
                    Rectangle2D rect, 
                    StyleModifiers mods) 
  throws oracle.sdovis.style.StyleNotApplicableException {
    double cx,y,width;
    int i, maxNum;
    cx = rect.getMinX();
    y = rect.getMinY();
    width = rect.getWidth();
    BucketSeries bucketSeries = bean.getBucketSeries();
    maxNum = bucketSeries.size();

    try {
      // The larger of the first and last pie diameters sets the column
      // in which all the pies are centred.
      int maxDiameter = ((PieChartStyle)(bucketSeries.getBucket(maxNum-1).
                                                      getRenderStyle())).
                              getPieRadius() * 2;
      int minDiameter = ((PieChartStyle)(bucketSeries.getBucket(0).
                                                      getRenderStyle())).
                              getPieRadius() * 2;
      // Modifiers keyed "PIECHART_<bucket index>" can override a pie's radius, so the first and
      // last pies' sizes may come from them instead of the bucket styles.
      if (mods != null && mods instanceof AdvancedStyleModifiers) {
        AdvancedStyleModifiers amods = (AdvancedStyleModifiers)mods;
        StyleModifiers smods = amods.getStyleModifiers("PIECHART_" + (maxNum-1));
        if (smods != null && smods instanceof PieChartStyleModifiers) {
          maxDiameter = ((PieChartStyleModifiers)smods).getPieRadius() * 2;
        }

        smods = amods.getStyleModifiers("PIECHART_" + 0);
        if (smods != null && smods instanceof PieChartStyleModifiers) {
          minDiameter = ((PieChartStyleModifiers)smods).getPieRadius() * 2;
        }
      }
      // Each pie is centred in a column of this width. For example, diameters 20 and 40 give a
      // base of 40, and a 20-wide pie is offset by (40-20)/2 = 10 from the left edge.
      int baseDiameter = Math.max(maxDiameter, minDiameter);
      int padding = 2;
      y += padding;
      Rectangle2D.Float br = new Rectangle2D.Float();
      for(i=0;i<maxNum;i++)
      {
        StyleModifiers barStyleMods = null;
        Bucket bin = bucketSeries.getBucket(i);
        PieChartStyle chartStyle = 
          (PieChartStyle) bin.getRenderStyle();
        // The flag is set for this draw and put back afterwards, so drawing the legend doesn't
        // change how this bucket's style draws elsewhere.
        boolean nameIgnored = chartStyle.ignoreSliceDescriptionName();
        chartStyle.ignoreSliceDescriptionName(true);  
        int width1 = chartStyle.getPieRadius() * 2, 
            height1 = chartStyle.getPieRadius() * 2;
        if (mods != null && mods instanceof AdvancedStyleModifiers) {
          AdvancedStyleModifiers amods = (AdvancedStyleModifiers)mods;
          StyleModifiers smods = amods.getStyleModifiers("PIECHART_" + i);
          barStyleMods = smods;
          if (smods != null && smods instanceof PieChartStyleModifiers) {
            width1 = ((PieChartStyleModifiers)smods).getPieRadius() * 2;
            height1 = ((PieChartStyleModifiers)smods).getPieRadius() * 2;
          }
        }
        // The box spans the full legend width but is only as tall as the pie, and the label is
        // drawn beside the pie. The scale is the pie width over the legend width: a 40-wide pie in
        // a 200-wide legend gives 0.2.
        br.setRect(cx + (baseDiameter - width1)/2.0, y, width, height1);   
        float scale = (float)(width1 / width);
        drawBucketWithLabel(gr, bin, br, scale, 0.0f, barStyleMods);   
        chartStyle.ignoreSliceDescriptionName(nameIgnored);
        // The next row starts below this pie, leaving a 2-pixel gap.
        y += height1 + padding;
      }
    } catch (Exception exp) { 
      // Any failure draws a marker instead of the legend, for example a bucket whose render style
      // is not a PieChartStyle because reset has not run.
      gr.drawString(" * bad style *", 10, 10); 
    }
  }

  /** applies style using Rectangle2D */
  public void apply(VisContext ctx,
    Graphics2D  g,
    Shape geo,
    int geoIdx,
    StyleModifiers mods)
    throws oracle.sdovis.style.StyleNotApplicableException {
      // A rectangle is taken as a legend box, and the context is dropped.
      if (geo instanceof Rectangle2D) {
	apply(null, g, (Rectangle2D) geo, mods);
	return;
      }
      throw new StyleNotApplicableException("VariablePieChartStyle not applicable without an attr value.");
    }

  /** applies style using attribute value */
  public void apply(VisContext ctx,
    Graphics2D  g,
    Shape    geo, 
    int geoIdx,
    String label,
    Point2D loc,
    ConflictResolver resolver,
    Field[] attrVal,
    StyleModifiers mods)
    throws StyleNotApplicableException {
      // Every value, whether numeric or a numeric string, is added to one total. For example, "3"
      // plus 4.5 gives 7.5. A non-numeric string raises the exception. The total, wrapped in a
      // Field, picks the bucket through chooseRenderStyle together with the modifiers.
      if (attrVal == null) 
        throw new StyleNotApplicableException("VariablePieChartStyle not applicable without an attr value.");

      // Compute total value
      double total = 0;
      for (int i = 0; i < attrVal.length; i++)  {
        if (attrVal[i].getShortJavaTypeName().equalsIgnoreCase("string")){
          try {
            total += Double.parseDouble(attrVal[i].getString());
          }
          catch (Exception ex) {
            throw new StyleNotApplicableException("VariablePieChartStyle needs numeric attributes.");
          }
        }
        else
          total += attrVal[i].getDouble();
      }
 
      // Setup temporary Field to bucket matching
      Field tmpField = new Field(total);

      BucketDescription searchBucket = chooseRenderStyle(tmpField, mods);

      // If no bucket matches, a message is printed to standard output and nothing is drawn.
      if (searchBucket.style != null)
        searchBucket.style.apply(null, g, geo, geoIdx, label, loc, resolver, attrVal,
                        searchBucket.styleMods);
      else
        System.out.println("Pie chart style not found for value: " + total);
    }

  /** Picks the fields named by <code>columns</code> from the
   *  <code>attrVal</code> tuple as slice values and applies the style
   *  to them.
   */
  public void apply(VisContext ctx,
    Graphics2D  g,
    Shape    geo, 
    int geoIdx,
    String label,
    Point2D location,
    ConflictResolver resolver,
    Field[] attrVal,
    String columns[],
    StyleModifiers mods)
    throws StyleNotApplicableException {
      if (attrVal == null) 
        throw new StyleNotApplicableException("PieChartStyle not applicable without attribute values.");

      // The slice count from the model decides how many columns are read.
      int numSlices = ((VariablePieChartStyleModel) bean).getNumSlices(); // used for variable # of pie slices

      // With no columns, the whole tuple is summed.
      if (columns == null) {
        apply(null,g,geo, geoIdx, label, location, resolver, attrVal,mods);
      } else {
        // Only the first numSlices columns are used, and any extra ones are ignored. For example,
        // with 3 slices and 5 columns, columns 0 to 2 are read.
        if (numSlices < 1) 
          throw new StyleNotApplicableException("VariablePieChartStyle must have at least one slice.");
        if (columns.length < numSlices) 
          throw new StyleNotApplicableException("Not enough style columns for VariablePieChartStyle.");
        Field sliceFields[] = new Field[numSlices];
        for (int i =0; i < numSlices; i++) {
          sliceFields[i] = null;
          String columnSpec = columns[i];
          // Util.getField resolves the column spec against the tuple; a column it can't find stops
          // the draw with an exception.
          sliceFields[i] = Util.getField(columnSpec, attrVal);
          if (sliceFields[i] == null)
            throw new StyleNotApplicableException("Unable to find attribute " + columnSpec + " for VariablePieChartStyle.");
        }    
        apply(null,g,geo, geoIdx, label, location, resolver, sliceFields, mods);
      }
    }
            
  public void apply(VisContext ctx, Graphics2D g, 
    Shape geo,
    int geoIdx, String geosetName, Point2D loc,
    ConflictResolver resolver,
    Field[] attrValues,
    String bucketTypeColumns[],
    Style backgroundStyle,
    String bgColumns[], String alternativeGeosetName,
    StyleModifiers mods)
    throws StyleNotApplicableException {

      // The background style, its columns and the alternative geoset name are dropped, and the
      // geoset name is passed on as the label.
      apply(null,g,geo, geoIdx, geosetName, loc, resolver, 
            attrValues, bucketTypeColumns,mods);
    }

  /** always throws; a point needs an attribute value to pick a pie */
  public void apply(VisContext ctx, SVGMap g, 
    float x, float y,
    StyleModifiers mods) 
    throws oracle.sdovis.style.StyleNotApplicableException {
      throw new StyleNotApplicableException("Cannot apply VariablePieChartStyle to a point without attribute.");
    } 

  /** Draws the legend for SVG output: one pie per bucket with its label. */
  public void apply(VisContext ctx, SVGMap g,  
    Rectangle2D rect, 
    StyleModifiers mods) 
    throws oracle.sdovis.style.StyleNotApplicableException {
      // In the SVG legend, each pie is drawn into a 9x9 box at the left of a column starting at cx
      // - width/4, whatever its radius. Rows advance by 10 when the diameter is under 10, and by
      // the diameter plus 3 otherwise. For example, diameters 6 and 16 give offsets of 10 and then
      // 29.
      int cx, cy, width, height, x, y;
      PieChartStyle chartStyle = null;
      int i, maxNum;
      cx = (int)(rect.getCenterX());
      cy = (int)(rect.getCenterY());
      width = (int)rect.getWidth();
      height = (int)rect.getHeight();
      BucketSeries bucketSeries = bean.getBucketSeries();
      maxNum = bucketSeries.size();
        
      try {
        x = (cx - width/4);
        y = (cy - height/2);
        int acc = 0;
        int width1, height1;
        // The last bucket's diameter sets how far right of the column every label starts.
        int maxWidth =((PieChartStyle)(bucketSeries.getBucket(maxNum-1).
                        getRenderStyle())).
                        getPieRadius() * 2;
        Rectangle2D.Float br = new Rectangle2D.Float();
        Font f = new Font("Dialog", Font.PLAIN, 10);
        for(i=0;i<maxNum;i++)
        {
          Bucket bin = bucketSeries.getBucket(i);
          chartStyle = 
            (PieChartStyle) bin.getRenderStyle();
          width1 = chartStyle.getPieRadius() * 2;
          height1 = chartStyle.getPieRadius() * 2;
          x = (cx - width/4);
          y = (cy - height/2 + acc + (height1/2));
          br.setRect(x,cy - height/2 + acc,9,9);   
          if(chartStyle!=null)
            chartStyle.apply(null,g,br,null);
          acc += height1<10?10:(height1+3);
                    
          // Draw label to the right of the pie
          String name = bin.getBucketLabel();
          // A label is drawn only for a bucket that has one, with its baseline 3 pixels above the
          // next row's offset.
          if(name != null)
            g.drawText(name,cx - width/4 + maxWidth/2 + 2,
                            cy - height/2 + acc - 3, 0, f, Color.black);          
        }
      } catch (Exception exp) { 
                // Any failure draws a marker in place of the legend.
                g.drawText(" * bad style *", 10, 10, 0, 
                  new Font("Dialog", Font.PLAIN, 10), Color.black); }
    }

  /** Draws the pie chosen by the summed attribute values at the location,
   *  or at the centre of the geometry's bounds. */
  public void apply(VisContext ctx, SVGMap g, 
                    Shape geo, 
                    int geoIdx, 
                    String label, 
                    Point2D loc, 
                    ConflictResolver resolver, 
                    Field[] attrVal, 
                    StyleModifiers mods)
  throws StyleNotApplicableException {
    PieChartStyle pieStyle;
    Rectangle2D bound;
    // Nothing is drawn when there is neither a location nor a geometry to place the pie.
    if (loc == null && geo == null)
      return;

    // Without a location, the pie is centred on the geometry's bounding box.
    if (loc == null) {
      bound = geo.getBounds2D();
      loc = new Point2D.Double(bound.getCenterX(), bound.getCenterY());
    }
    
  	// A missing value is a silent no-op here, unlike the Graphics2D path, which throws.
  	if (attrVal == null) return;

    int x = (int)loc.getX();
    int y = (int)loc.getY();
    
    // Compute total value
    double total = 0;
    // The values are summed as in the Graphics2D path, with numeric strings parsed and anything
    // else rejected.
    for(int i = 0; i < attrVal.length; i++) {
      if (attrVal[i].getShortJavaTypeName().equalsIgnoreCase("string")) {
        try {
          total += Double.parseDouble(attrVal[i].getString());
        }
        catch (Exception ex) {
          throw new StyleNotApplicableException("VariablePieChartStyle needs numeric attributes.");
        }
      }
      else
        total += attrVal[i].getDouble();
    }

    // Setup temporary Field to bucket matching
    Field tmpField = new Field(total);

    // The bucket is picked by the total alone, through chooseStyle, so the modifiers play no part
    // in the choice.
    pieStyle = (PieChartStyle)chooseStyle(tmpField);

    if (pieStyle == null) {
      System.out.println("cannot find a suitable variable pie chart style based on " +
                         "your values [" + attrVal[0] + "].");
      return;
    }

    // Compute width/height
    int width = pieStyle.getPieRadius() * 2;
    int height = pieStyle.getPieRadius() * 2;
    // The pie is centred on the location. For example, location (100, 50) with radius 8 gives the
    // box (92, 42, 16, 16).
    pieStyle.apply(null, g, new Rectangle2D.Float(x - width/2, y - height/2, width, height), null);

  }

  public void apply(VisContext ctx,
    SVGMap  g,
    Shape geo,
    int geoIdx,
    String label,
    Point2D loc,
    ConflictResolver resolver,
    Field[] attrVal,
    String[] columns,
    StyleModifiers mods)
    throws StyleNotApplicableException {
    if (attrVal == null) {
      throw new StyleNotApplicableException("VariablePieChartStyle not applicable without an attribute value.");
    }

    if (columns == null) {
      apply(null,g,geo, geoIdx, label, loc, resolver, attrVal,mods);
    }
    else {
      // The SVG path reads every given column, so the pie size is chosen from the total of all
      // slices.
      Field sliceFields[] = new Field[columns.length];
      for (int i = 0; i < columns.length; i++) {
        sliceFields[i] = null; 
        String columnSpec = columns[i];
        // Each column is looked up in the tuple, and the first one that is not found aborts with
        // an exception.
        sliceFields[i] = Util.getField(columnSpec, attrVal);
        if (sliceFields[i] == null) {
          throw new StyleNotApplicableException("Unable to find column " + columnSpec + 
                          " for VariablePieChartStyle."); 
        }
      }
      apply(null, g, geo, geoIdx, label, loc, resolver, sliceFields, mods);
    }
  }
            
  public String applyToSVG(VisContext ctx, 
                           SVGMap g,
                           Shape geo,
                           int geoIdx,
                           Field[] attrVal,
                           Rectangle2D symbolBounds,
                           String shapePaint,
                           Style shapeStrokeStyle,
                           String shapeStroke,
                           double shapeStrokeWidth,
                           boolean addText,
                           String text,
                           StyleModifiers mods)
                           throws StyleNotApplicableException {
    // shapePaint is passed on as the label, and no location is given, so the pie sits at the
    // centre of the geometry's bounds. The symbol bounds, stroke and text arguments are ignored,
    // and no SVG string is returned.
    apply(null, g, geo, geoIdx, shapePaint, null, null,attrVal,mods);
    return null;
  }

  public String applyToSVG(VisContext ctx, 
                           SVGMap g,
                           Shape geo,
                           int geoIdx,
                           Field[] attrVal,
                           Rectangle2D symbolBounds,
                           String shapePaint,
                           Style shapeStrokeStyle,
                           String shapeStroke,
                           double shapeStrokeWidth,
                           boolean addText,
                           String text,
                           String bucketTypeColumns[],
                           StyleModifiers mods) 
  throws StyleNotApplicableException {
    if (attrVal == null) 
      throw new StyleNotApplicableException("PieChartStyle not applicable without attribute values.");

    // As in the Graphics2D column path, only the first numSlices columns are read, and a shortfall
    // in columns raises an exception.
    int numSlices = ((VariablePieChartStyleModel) bean).getNumSlices(); // used for variable # of pie slices

    if (bucketTypeColumns == null) {
      return applyToSVG(null, g, geo, geoIdx, attrVal, symbolBounds,
                        shapePaint, shapeStrokeStyle, shapeStroke,
                        shapeStrokeWidth, addText, text,mods);
    } else {
      if (numSlices < 1) 
        throw new StyleNotApplicableException("VariablePieChartStyle must have at least one slice.");
      if (bucketTypeColumns.length < numSlices) 
        throw new StyleNotApplicableException("Not enough style columns for VariablePieChartStyle.");
      Field sliceFields[] = new Field[numSlices];
      for (int i =0; i < numSlices; i++) {
        sliceFields[i] = null;
        String columnSpec = bucketTypeColumns[i];
        // Fields are looked up by column spec, and a column that is not found raises an exception
        // before anything is drawn.
        sliceFields[i] = Util.getField(columnSpec, attrVal);
        if (sliceFields[i] == null)
          throw new StyleNotApplicableException("Unable to find attribute " + columnSpec + " for VariablePieChartStyle.");
      }    

      return applyToSVG(null, g, geo, geoIdx, sliceFields, symbolBounds,
                        shapePaint, shapeStrokeStyle, shapeStroke,
                        shapeStrokeWidth, addText, text, mods);
    }
  }

  public String applyToSVG(VisContext ctx, 
                           SVGMap g,
                           Shape geo,
                           int geoIdx,
                           Field[] attrVal,
                           Rectangle2D symbolBounds,
                           String shapePaint,
                           Style shapeStrokeStyle,
                           String shapeStroke,
                           double shapeStrokeWidth,
                           boolean addText,
                           String text,
                           String bucketTypeColumns[],
                           Style backgroundStyle,
                           String bgColumns[],
                           String alternativeGeosetName,
                           StyleModifiers mods)
  throws StyleNotApplicableException {
    // The background style, its columns and the alternative geoset name are dropped before
    // delegating.
    return applyToSVG(null, g, geo, geoIdx, attrVal, symbolBounds,
                      shapePaint, shapeStrokeStyle, shapeStroke, shapeStrokeWidth,
                      addText, text,bucketTypeColumns,mods);

  }

  /**
   * Returns null for every property name.
   */
  public Object getPropertyValue(String name) {
    return null;
  } 
}
