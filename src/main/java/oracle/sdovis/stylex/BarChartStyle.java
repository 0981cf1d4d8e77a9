/*
 * Draws a small bar chart for a map feature with Java2D, using bar colors, size, scale and axis
 * flags from a BarChartStyleModel held in the bean field. The style is built from an XML
 * definition, from a model, or from an explicit size and bar list. The feature apply methods pick
 * each bar's attribute field (by name when names are given) and convert it to a double. They then
 * choose a location, reserve it with the conflict resolver and hand off to drawBarChart. The
 * rectangle apply draws a fixed sample chart, for instance as a legend entry, and the SVG methods
 * produce nothing. convertToPixelSize builds the modifiers that the feature apply uses to override
 * the model's bar width and height.
 */
package oracle.sdovis.stylex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.lbs.mapcommon.SphereCG;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.LabelingHints;
import oracle.mapviewer.share.SizeDefinition2D;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.stylex.BarChartStyleModel;
import oracle.mapviewer.share.stylex.BarInfo;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.LabelHelper;
import oracle.sdovis.SRS;
import oracle.sdovis.SVGMap;
import oracle.sdovis.StyleCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleException;
import oracle.sdovis.style.StyleModifiers;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.util.ConflictResolver;
import oracle.sdovis.util.RectArray;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This is the implementation class for a bar chart style.
 *
 */
public class BarChartStyle implements AdvancedStyle
{
  /**
   * Shared logger for warnings about bad stroke opacity, missing fields or unparsable values;
   * these warnings replace exceptions on the drawing path.
   */
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /**
   * Holds every setting this style draws with, so all drawing reads it. The rectangle apply also
   * changes its flags for the length of one draw, and clone gives the copy its own model object.
   */
  private BarChartStyleModel bean;
  /**
   * One-pixel outline stroke with butt caps and bevel joins, set only when the model has a stroke
   * color.
   */
  private BasicStroke barStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);

  public BarChartStyle()
  {
    bean = new BarChartStyleModel();
  }

  public BarChartStyle(StyleModel styleModel)
  {
    // setModel rejects any model that is not a BarChartStyleModel, so this constructor can throw
    // IllegalArgumentException.
    this.setModel(styleModel);
  }

  public BarChartStyle( int width, int height, BarInfo[] bars )
  {
    bean = new BarChartStyleModel( bars );
    bean.setWidth(width);
    bean.setHeight(height);
  }

  /**
   * Expects a BarChartStyle element inside an AdvancedStyle element. Any exception not caught
   * locally, including a malformed min_value or max_value number, ends up as a StyleException.
   */
  public BarChartStyle(Document doc) throws StyleException
  {
    bean = new BarChartStyleModel();

    try
    {
      Node root = XMLDOMParser.getSubElement(doc, "AdvancedStyle");
      Node barChart = XMLDOMParser.getSubElement(root, "BarChartStyle");

      // get bar chart size
      SizeDefinition2D size = SizeDefinition2D.parse(XMLDOMParser.getAttribute(barChart, "width"),
                                                     XMLDOMParser.getAttribute(barChart, "height"));
      // A size that cannot be parsed stops parsing here; the catch at the end wraps this in the
      // generic definition error.
      if ( size == null)
        throw new StyleException("Invalid bar size in BarChartStyle definition.");
      bean.setWidth(size.getWidth());
      bean.setHeight(size.getHeight());
      bean.setSizeUnit(size.getUnit());

      // see whether to share scale
      String shareAxis = XMLDOMParser.getAttribute(barChart, "share_scale");
      // Scale sharing is switched off only by a case-insensitive "false"; any other value leaves
      // the model's default.
      if (shareAxis != null && "false".equalsIgnoreCase(shareAxis))
        bean.setShareScale(false);

      // see whether to show x axis
      shareAxis = XMLDOMParser.getAttribute(barChart, "show_x_axis");
      // The x axis is switched on only by a case-insensitive "true".
      if (shareAxis != null && "true".equalsIgnoreCase(shareAxis))
        bean.setShowXAxis(true);
      
      // get min/max value
      double minValue = Double.NaN, maxValue = Double.NaN;
      String attrValue = XMLDOMParser.getAttribute(barChart, "min_value");
      if (attrValue != null && attrValue.length() > 0)
        minValue = Double.parseDouble(attrValue);
      attrValue = XMLDOMParser.getAttribute(barChart, "max_value");
      if (attrValue != null && attrValue.length() > 0)
        maxValue = Double.parseDouble(attrValue);
      // A fixed value range is stored only when both bounds are present; one bound on its own is
      // ignored.
      if (!Double.isNaN(minValue) && !Double.isNaN(maxValue))
        bean.setMinMaxValues(minValue, maxValue);
      
      // get stroke color and opacity
      attrValue = XMLDOMParser.getAttribute(barChart, "stroke");
      // A blank stroke attribute, or a color that getColor cannot resolve, leaves the bars without
      // outlines.
      if(attrValue!=null)
      {
          attrValue=attrValue.trim();
          if(attrValue.length()>0)
          {
			  Color strokeColor=StyleUtils.getColor(attrValue);
			  if(strokeColor!=null)
			  {
				attrValue = XMLDOMParser.getAttribute(barChart, "stroke-opacity");
				int opacity;
				// The opacity must be an integer from 0 to 255, for example "128" for a
				// half-transparent outline. A value out of range or not an integer only logs a
				// warning, and the color keeps its own alpha.
				if(attrValue!=null)
				{
					try
					{
						opacity=java.lang.Integer.parseInt(attrValue);
						if(opacity<0 || opacity >255)
						{
							log.warning("Stroke opacity value out of range [0,255].");
						}
						else
						{
							strokeColor=new Color(strokeColor.getRed(),strokeColor.getGreen(),
									strokeColor.getBlue(),opacity);
						}
					}
					catch(Exception e)
					{
						log.warning("Invalid stroke opacity value: "+attrValue);
					}
				}
				
				bean.setStrokeColor(strokeColor);
			  }
          }
      }

      // get bar styles
      ArrayList barNodes = XMLDOMParser.getSubElements(barChart, "Bar");
      // One BarInfo per Bar element, in document order. That order decides which attribute field
      // feeds which bar in the feature apply methods.
      BarInfo[] barList = new BarInfo[barNodes.size()];
      for (int i=0; i<barNodes.size(); i++)
      {
        Node barNode = (Node) barNodes.get(i);
        BarInfo bar = new BarInfo();
        bar.setName(XMLDOMParser.getAttribute(barNode, "name"));
        // A bar whose color cannot be parsed falls back to black instead of failing the whole
        // style.
        try
        {
          bar.setColor(StyleUtils.getColor(XMLDOMParser.getAttribute(barNode, "color")));
        }
        catch (Exception ex)
        {
          bar.setColor(java.awt.Color.black);
        }
        barList[i] = bar;
      }
      bean.setBars(barList);
    }
    catch (Exception ex)
    {
      throw new StyleException("Invalid BarChartStyle definition.", ex);
    }
  }

  /**
   * Clones itself.
   */
  public Object clone()
  {
    try
    {
      // super.clone copies fields shallowly, so the copy would share the bean. Installing the
      // model's clone gives the copy its own model object; barStroke stays shared, which is
      // harmless because BasicStroke is immutable.
      BarChartStyle sty = (BarChartStyle)super.clone();
      sty.setModel((StyleModel)this.bean.clone());
      return sty;
    }
    catch (CloneNotSupportedException ex)  // should never happen
    {
      throw new InternalError(ex.toString());
    }
  }


  /**
   * Estimates the maximum width of the style legend.
   * @return the maximum width of the style legend
   */
  public int getMaxLegendWidth(Graphics2D g, int fontSize)
  {
    // Measures only the bar names, in a plain Serif font of the given size, and returns 0 when no
    // bar has a non-empty name.
    int maxWidth = 0;
    int strWidth;
    int i = 0;

    Font font = new Font("Serif", Font.PLAIN, fontSize);
    String label;
    Style style=null;
    BarInfo[] bars = bean.getBars();

    // Without a Graphics2D, text is measured with a default context (antialiased, no fractional
    // metrics), so widths can differ slightly from those measured on a real device.
    FontRenderContext frc = g == null ? new FontRenderContext(null, true, false) :
      g.getFontRenderContext();
    for ( i = 0; i < bean.getNumBars(); i++ )
    {
      label = bars[i].getName();
      if (label == null || label.length() == 0)
        continue;
      strWidth =(int) (font.getStringBounds(label, frc)).getWidth();
      if (strWidth > maxWidth)
        maxWidth = strWidth;
    }

    return maxWidth;
  }

  //------------------------------------- Implements Style ---------------------------------

  public StyleModel getModel()
  {
      return bean;
  }
  
  public void setModel( StyleModel model )
  {
      if(!(model instanceof BarChartStyleModel))
          throw new IllegalArgumentException("Not a BarChartStyleModel instance.");
      bean = (BarChartStyleModel)model;
  }

  public String getDefinition()
  {
      // The definition is whatever XML the model produces, not the original document text.
      return bean.toXMLString();
  }
  
  public void setDimension(int width, int height)
  {
    bean.setWidth(width);
    bean.setHeight(height);
  }

  public boolean resolveStyles(StyleCache styleCache, Hashtable params)
  {
    // A bar chart references no other styles, so there is nothing to look up.
    return true;  // no subitems
  }

  public void apply(VisContext ctx, java.awt.Graphics2D g, float x, float y, StyleModifiers modifiers)
        throws StyleNotApplicableException
  {
    throw new StyleNotApplicableException("BarChartStyle not applicable to a point.");
  }

  /**
   * Draws a sample chart with made-up values, highest in the middle and falling off evenly on both
   * sides. For 5 bars, avg = 100/3 = 33 and mid = 2, giving 34, 67, 96, 67, 34.
   */
  public void apply(VisContext ctx, java.awt.Graphics2D g,
                    java.awt.geom.Rectangle2D rect, StyleModifiers modifiers)
        throws StyleNotApplicableException
  {
    int barNum = bean.getNumBars();
    if ( barNum <= 0 )
      return;

    // For an even count the left side runs out first: with 4 bars, mid = 1, so values[-1] throws
    // and is skipped, giving 67, 96, 67, 34.
    int avg = 100 / (barNum/2 + 1), mid = (int)Math.ceil((double)barNum/2.0) - 1;
    double[] values = new double[barNum];
    values[mid] = 96;

    int i;
    for (i=1; i <= barNum/2; i++)
    {
      try
      {
        values[mid-i] = 100-i*avg;
      }
      catch (Exception exp)
      {
        // mid-i must be negative, just ignore it
      }

      try
      {
        values[mid+i] = 100-i*avg;
      }
      catch (Exception exp)
      {
        // mid+i must be beyond the array boundary, just ignore it
      }
    }

    // Forces the chart onto its own scale so the sample values fill the rectangle, and turns the
    // axis on. The finally block restores both model flags even if drawing throws.
    boolean shareScale = bean.isShareScale(), showXAxis = bean.isShowXAxis();
    bean.setShareScale(false);
    bean.setShowXAxis(true);
    try
    {
      drawBarChart(g, rect, values, true);
    }
    finally
    {
      bean.setShareScale(shareScale);
      bean.setShowXAxis(showXAxis);
    }
  }

  public void apply(VisContext ctx, java.awt.Graphics2D g, Shape shape,
                    int ptOnSurface, StyleModifiers modifiers)
        throws StyleNotApplicableException
  {
    // Only a rectangle can be drawn without data; it is routed to the sample-chart apply.
    if ( shape instanceof Rectangle2D )
    {
      apply(null, g, (Rectangle2D)shape, modifiers);
    }
    else
      throw new StyleNotApplicableException("BarChartStyle not applicable without values.");
  }

  /**
   * Draws one feature's chart centered on pt, or on a spot found inside the shape, and sizes it
   * from the model unless pixel modifiers are supplied.
   */
  public void apply( oracle.sdovis.VisContext ctx, Graphics2D g, Shape shape, int ptOnSurface,
                     java.lang.String label, java.awt.geom.Point2D pt,
                     ConflictResolver resolver, Field[] fields, StyleModifiers modifiers)
        throws StyleNotApplicableException
  {
    int width = bean.getWidth();
    int height = bean.getHeight();

    // Modifiers from convertToPixelSize replace the model size; the instanceof test already
    // rejects null.
    if ( modifiers != null && modifiers instanceof BarChartStyleModifiers )
    {
        width = ((BarChartStyleModifiers)modifiers).getBarWidth();
        height = ((BarChartStyleModifiers)modifiers).getBarHeight();
    }

    // Without a given point, only point-on-surface modes 3 and 7 search the polygon for a free
    // spot, using 5-pixel gaps. Any other mode returns without drawing.
    if ( pt == null )
    {
        // only these point-on-surface modes search for a location inside the shape
        switch ( ptOnSurface )
        {
            case 3:
            case 7:
                double xGap = 5.0, yGap = 5.0;
                // The resolver is cast to RectArray, so in these modes it must be one.
                float[] locAtAngle = LabelHelper.findLoc4RectInPolygon(shape, xGap, yGap, (RectArray)resolver, true, false, null);
                if ( locAtAngle != null )
                    pt = new Point2D.Float( locAtAngle[0], locAtAngle[1] );
                break;
            default: return;
        }
    }

    if ( pt != null && resolver != null )
    {
        // Reserves the chart area before the values are checked, so the space stays reserved even
        // if drawing is later skipped. Integer division centers it; for a width of 21 the offset
        // is 10.
        resolver.insert(pt.getX()-width/2, pt.getY()-height/2, width, height);
    }

    // draw the bar chart
    int barNum = bean.getNumBars();
    // Fields are matched to bars by position; with fewer fields than bars nothing is drawn.
    if (fields == null || fields.length < barNum)
      {
        log.warning("Insufficient attribute fields for the given bar chart style.");
        return;
      }
    double [] values = new double[barNum];

    try
      {
        for (int i=0; i<barNum; i++)
          {
            // No-data fields become NaN, which drawBarChart leaves as an empty slot. String fields
            // are parsed as numbers, and one bad value cancels the whole chart.
            if ( fields[i].isNoData() )
              values[i] = Double.NaN;
            else
              {
                if ( fields[i].getShortJavaTypeName().equalsIgnoreCase("string") )
                  values[i] = Double.parseDouble(fields[i].getString());
                else
                  values[i] = fields[i].getDouble();
              }
          }
      }
    catch (Exception ex)
      {
        log.warning("invalid (type of) values for BarChartStyle.");
        return;
      }

    if ( pt == null )
      return;

    // The center is truncated to whole pixels. For example, pt (100.7, 50.2) with width 40 and
    // height 30 gives the rectangle (80, 35, 40, 30).
    int x = (int)pt.getX(), y = (int)pt.getY();
    drawBarChart(g, new Rectangle2D.Double(x-width/2, y-height/2, width, height), values, false);
  }

  /**
   * Reorders the attribute values so field i is the one named attrNames[i]. Names beyond the bar
   * count are ignored, and a name with no matching field throws.
   */
  public void apply( VisContext ctx, java.awt.Graphics2D g,
                     java.awt.Shape shape, int ptOnSurface,
                     String label, java.awt.geom.Point2D point, ConflictResolver resolver,
                     Field[] attrValues, java.lang.String[] attrNames, StyleModifiers modifiers )
      throws StyleNotApplicableException
  {
    if (attrValues == null)
      throw new StyleNotApplicableException("BarChartStyle not applicable without attribute values.");

    // check if we have the attribute names
    int barNum = bean.getNumBars();
    // Without names, the fields are used in the order given.
    if (attrNames == null)
      apply(null, g, shape, ptOnSurface, label, point, resolver, attrValues, modifiers);
    else
      {
        if (barNum < 1)
          throw new StyleNotApplicableException("BarChartStyle must have at least one bar.");
        if (attrNames.length < barNum)
          throw new StyleNotApplicableException("Not enough style columns for BarChartStyle.");

        Field[] newAttrs = new Field[barNum];
        String attrName;
        for (int i=0; i<barNum; i++)
          {
            newAttrs[i] = null;
            attrName = attrNames[i];
            newAttrs[i] = Util.getField(attrName, attrValues);
            if (newAttrs[i] == null)
              throw new StyleNotApplicableException("Unable to find attribute " +
                                                    attrName + " for BarChartStyle.");
          }
        apply(null, g, shape, ptOnSurface, label, point, resolver, newAttrs, modifiers);
      }
  }


  /**
   * The SVG style, bind names and visibility are ignored; only the presence of attribute names
   * chooses the delegate.
   */
  public void apply( VisContext ctx, java.awt.Graphics2D g, java.awt.Shape shape,
                     int ptOnSurface, java.lang.String label, java.awt.geom.Point2D point,
                     ConflictResolver resolver, Field[] attrValues, java.lang.String[] attrNames,
                     Style svgStyle, java.lang.String[] bindNames, java.lang.String visibility,
                     StyleModifiers modifiers)
      throws StyleNotApplicableException
  {
    if (attrNames == null)
      apply(null, g, shape, ptOnSurface, label, point, resolver, attrValues, modifiers);
    else
      apply(null, g, shape, ptOnSurface, label, point, resolver, attrValues, attrNames, modifiers);
  }

  /**
   * The SVGMap overloads draw nothing and do not throw, so a bar chart produces no SVG output.
   */
  public void apply( VisContext ctx, SVGMap svgMap, float x, float y, StyleModifiers modifiers )
      throws StyleNotApplicableException
  {
    // SVG not supported by BarChartStyle
  }


  public void apply( VisContext ctx, SVGMap svgMap, Rectangle2D barRect, StyleModifiers modifiers )
      throws StyleNotApplicableException
  {
    // SVG not supported by BarChartStyle
  }
  
  public void apply( VisContext ctx, SVGMap svgMap, java.awt.Shape shape, int ptOnSurface,
                     java.lang.String label, java.awt.geom.Point2D center, ConflictResolver resolver,
                     Field[] attrValues, StyleModifiers modifiers )
          throws StyleNotApplicableException
  {
    // SVG not supported by BarChartStyle
  }

  public void apply( VisContext ctx, SVGMap svgMap, java.awt.Shape shape, int ptOnSurface,
                     java.lang.String label, java.awt.geom.Point2D point, ConflictResolver resolver,
                     Field[] attrValues, java.lang.String[] attrNames, StyleModifiers modifiers )
    throws StyleNotApplicableException
  {
    // SVG not supported by BarChartStyle
  }

  /**
   * Returning null means no SVG fragment is produced for this feature.
   */
  public java.lang.String applyToSVG( VisContext ctx, SVGMap svgMap, java.awt.Shape shape, int ptOnSurface,
                                      Field[] attrValues, Rectangle2D transform, java.lang.String bindName1,
                                      Style style1, java.lang.String bindName2, double angle, boolean autoRotate,
                                      java.lang.String visibility, StyleModifiers modifiers )
                  throws StyleNotApplicableException
  {
    // SVG not supported by BarChartStyle
    return null;
  }

  public java.lang.String applyToSVG( VisContext ctx, SVGMap svgMap, java.awt.Shape shape, int ptOnSurface,
                                      Field[] attrValues, Rectangle2D transform, java.lang.String bindName1,
                                      Style style1, java.lang.String bindName2, double angle, boolean autoRotate,
                                      java.lang.String bindName3, java.lang.String[] bindArgs, StyleModifiers modifiers)
                  throws StyleNotApplicableException
  {
    // SVG not supported by BarChartStyle
    return null;
  }

  public java.lang.String applyToSVG( VisContext ctx, SVGMap svgMap, java.awt.Shape shape, int ptOnSurface,
                                      Field[] attrValues, Rectangle2D transform, java.lang.String bindName1,
                                      Style style1, java.lang.String bindName2, double angle, boolean autoRotate,
                                      java.lang.String bindName3, java.lang.String[] bindArgs, Style svgStyle2,
                                      java.lang.String[] bindNames2, java.lang.String visibility,
                                      StyleModifiers modifiers ) throws StyleNotApplicableException
  {
    // SVG not supported by BarChartStyle
    return null;
  }


  /**
   * Draws a bar chart at the position specified by the given rectangle.
   */
  public void drawBarChart(java.awt.Graphics2D g, Rectangle2D rect, double[] values,
                           boolean plotValueLabel)
  {
    // Lays bars out left to right with one-pixel gaps and scales heights to the rectangle.
    // Optional name labels and an x axis are drawn last.
    int barNum=bean.getNumBars(), i, j;
    double width=rect.getWidth(), height=rect.getHeight();
    // Leaves room for the gaps between bars. For example, width 50 with 5 bars gives (50 - 5 + 1)
    // / 5 = 9.2, which the drawing truncates to 9. Widths are never less than 1.
    double barWidth=(width-barNum+1)/barNum, pos=0.0;
    double maxValue, minValue;
    double maxV = bean.getMaxValue(), minV = bean.getMinValue();

    if (barWidth < 1.0)
      barWidth = 1.0;

    // Starts from values[0]. If that entry is NaN, it is replaced by the first value that is not
    // NaN, so min and max stay NaN only when every value is NaN.
    maxValue = values[0];
    minValue = values[0];
    for (i=0; i<values.length; i++)
      {
        if ( !Double.isNaN(values[i]) )
          {
            if ( Double.isNaN(maxValue) || maxValue < values[i] )
              maxValue = values[i];
            if ( Double.isNaN(minValue) || minValue > values[i] )
              minValue = values[i];
        }
    }

    // The model's fixed range is used only when scale sharing is on and both bounds are set;
    // otherwise each chart scales to its own values.
    if ( !bean.isShareScale() || Double.isNaN(maxV) || Double.isNaN(minV) )
    {
        maxV = maxValue;
        minV = minValue;
    }

    // The scale runs from the maximum down to zero, or down to the minimum when that is negative.
    // Values 10..40 give a range of 40, and -10..30 also give 40.
    double yrange = maxV - (minV < 0 ? minV : 0);
    int xBase=0, barValue;
    // When labels are drawn, 6 pixels are taken off the height used for scaling.
    int valueLabelPos=6;
    if ( !plotValueLabel )
        valueLabelPos=0;

    // Pixels per data unit. For example, height 30, no labels and a range of 40 give 0.75.
    double yfactor = (height-valueLabelPos)/yrange;
    // Pixel depth of the negative part, from this chart's own minimum. A minimum of -10 at a
    // factor of 0.75 gives 7 (7.5 truncated).
    if (minValue < 0)
      xBase = (int)(Math.abs(minValue)*yfactor);

    float[] posX=null, posY=null;
    if (plotValueLabel)
      {
        posX = new float[barNum];
        posY = new float[barNum];
      }

    double xPos;
    xPos = rect.getMinX();
    for (j=0; j<barNum; j++)
      {
        g.setColor( bean.getBarInfo(j).getColor() );
        barValue = xBase;
        double d = values[j];
        // Starts at the zero baseline. Positive bars are then moved up by their height, and
        // negative bars hang down from the baseline.
        double y = rect.getMaxY() - barValue + valueLabelPos;
        double h = 0;
        if ( !Double.isNaN(d) )
          h = Math.abs(d) * yfactor;

        if ( d >= 0 )
          y -= h;

        // Adds a pixel when truncation leaves the bar's bottom short of the rectangle's bottom
        // edge, closing the rounding gap.
        if ( (int)y + (int)h < (int)rect.getMaxY() )
      	  h += 1;

        // A NaN value draws no bar, but its slot still advances, leaving a visible gap.
        if ( !Double.isNaN(d) )
      {
		g.fillRect( (int)xPos, (int)y, (int)barWidth, (int)h );
		Color sc=bean.getStrokeColor();
		if(sc!=null)
		{
		  g.setStroke(barStroke);
          g.setColor(sc);
          g.drawRect( (int)xPos,(int)y, (int)barWidth, (int)h );
	    }
       }

        // Anchors each label 6 pixels above the bar's top, or above the baseline for a negative
        // bar.
        if (plotValueLabel)
        {
            posX[j] = (float) (xPos + barWidth/2.0);
            posY[j] = (float) (y - 6);
        }
        // Steps to the next slot by the truncated width plus a 1-pixel gap. The extra pixel with
        // outlines is needed because drawRect covers one pixel more than its width.
        if(bean.getStrokeColor()==null)
        xPos = (int)xPos + (int)barWidth+1;
        else
        xPos = (int)xPos + (int)barWidth+2;
      }

    // draw the labels (from co-ordinates stored in the previous loop)
    if (plotValueLabel)
      {
        // The labels are the bar names, not their values, drawn centered in 9-point black serif. A
        // label that fails to draw is skipped without stopping the others.
        StyleText labelStyle =
          new StyleText(new Font("serif", Font.PLAIN, 9), Color.black, 2.0f);
        for (j=0; j<barNum; j++)
          {
            BarInfo bar = bean.getBarInfo(j);
            String name = bar.getName();
			try
			{
              labelStyle.apply(g, posX[j], posY[j], LabelingHints.VALUE_OPOINT_HALIGN_CENTER,
                               0.0, 0, name, null);
            }
			catch (Exception ex)
			{
				// just ignore
			}
          }
      }

    // draw x axis if necessary
    if ( bean.isShowXAxis() )
    {
        // The gray axis is drawn at the zero baseline. It moves up one pixel if it would land on
        // or below the rectangle's bottom, and runs from just left of the rectangle to past the
        // last bar.
        g.setColor( Color.gray );
        int ypos = (int) rect.getMaxY() - xBase + valueLabelPos;
        if ( ypos >= rect.getMaxY() )
            ypos --;
		g.drawLine( (int)rect.getMinX() - 1, ypos, (int)(xPos+1), ypos );
    }
  }

  public Object getPropertyValue(String propName)
  {
    // Exposes no named properties; any name gives null.
    return null;
  }

  /**
   * Converts the bar size to pixel size for the given context. Returns null when the
   * bar size is already given in pixels.
   */
  public StyleModifiers convertToPixelSize(VisContext ctx)
  {
      // Null tells the feature apply to keep the model's pixel size.
      if( bean.getBarSize().isPixelUnit() )
          return null;

      BarChartStyleModifiers modifiers = new BarChartStyleModifiers();
      
      // Ground-to-pixel conversion needs a context whose query window is not the full extent and
      // has some non-zero size. Otherwise the modifiers come back with no size set by this method.
      if( ctx != null &&
          !Util.isFullExtent( ctx.getQueryWindow().getMinX(), ctx.getQueryWindow().getMinY(), 
                              ctx.getQueryWindow().getMaxX(), ctx.getQueryWindow().getMaxY() ) &&
          (ctx.getQueryWindow().getWidth() != 0.0 || ctx.getQueryWindow().getHeight() != 0.0) )
      {
          Rectangle2D dr = ctx.getDeviceWindow();
          Rectangle2D qr = ctx.getQueryWindow();
          // Ground units per pixel. For example, a 1000-unit query width on a 500-pixel device
          // window gives 2.
          double scaleX = qr.getWidth()/dr.getWidth();
          double scaleY = qr.getHeight()/dr.getHeight();
          
          Double factor = null;
          // With no unit, or no conversion factor for it, the bar size is left unset.
          String unit = bean.getSizeUnit();
          if( unit != null )
              factor = SRS.getDistanceConversionFactor( unit );
          
          if( bean.getBarSize().isPixelUnit() )
          {
              modifiers.setBarWidth( bean.getWidth() );
              modifiers.setBarHeight( bean.getHeight() );
          }
          else if( factor != null )
          {
              // Converts with the unit factor, then divides by the scale and rounds. For example,
              // width 40, factor 1 and scale 2 give (int)(20 + 0.5) = 20 pixels. For geodetic
              // systems the length first goes through SphereCG.convertRadius.
              double actualWidth = bean.getDoubleWidth() * factor.doubleValue();
              if(ctx.getSrs()!=null && ctx.getSrs().isGeodetic()==true)
                  modifiers.setBarWidth( (int)(SphereCG.convertRadius( 0, 0, actualWidth ) / scaleX + 0.5 ) );
              else
                  modifiers.setBarWidth( (int)(actualWidth / scaleX + 0.5) );

              // The height follows the same steps as the width but uses the vertical scale.
              double actualHeight = bean.getDoubleHeight() * factor.doubleValue();
              if(ctx.getSrs()!=null && ctx.getSrs().isGeodetic()==true)
                  modifiers.setBarHeight( (int)(SphereCG.convertRadius( 0, 0, actualHeight ) / scaleY + 0.5 ) );
              else
                  modifiers.setBarHeight( (int)(actualHeight / scaleY + 0.5) );
          }
      }
      else if( bean.getBarSize().isPixelUnit() )
      {
          modifiers.setBarWidth( bean.getWidth() );
          modifiers.setBarHeight( bean.getHeight() );
      }

      return modifiers;
  }
}
