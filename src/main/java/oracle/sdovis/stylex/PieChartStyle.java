/*
 * Renders pie charts from a PieChartStyleModel onto Java2D graphics or an SVGMap; the model is
 * either parsed from an XML AdvancedStyle definition or supplied directly. The model holds the
 * radius, the radius unit, the stroke color and each slice's name and color, and the getters and
 * setters below only delegate to it. Overloads that take column names resolve them into a Field
 * array in slice order and pass it to the core attribute-based apply. That apply reads one numeric
 * value per slice and draws a PieChart centered on a label point. Bounds-based overloads draw a
 * legend sample instead: equal slices for Java2D, and colored swatches with names for SVG.
 * convertToPixelSize turns a radius given in a distance unit into a pixel radius carried by
 * PieChartStyleModifiers, and the apply methods use that radius in place of the model's.
 */
package oracle.sdovis.stylex;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.lbs.mapcommon.SphereCG;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.stylex.PieChartStyleModel;
import oracle.mapviewer.share.stylex.PieSliceInfo;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.LabelHelper;
import oracle.sdovis.SRS;
import oracle.sdovis.SVGMap;
import oracle.sdovis.StyleCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.charts.piechart.PieChart;
import oracle.sdovis.charts.types.PieSliceDesc;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleException;
import oracle.sdovis.style.StyleModifiers;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.sdovis.util.ConflictResolver;
import oracle.sdovis.util.RectArray;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class PieChartStyle implements AdvancedStyle {
    /**
     * Receives the warnings logged while parsing and drawing, for cases where the code returns
     * instead of throwing.
     */
    private static Logger log =
      LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    /**
     * Holds all style state. clone replaces it with a cloned model, so a copy does not share it
     * with the original.
     */
    private PieChartStyleModel bean;
    /**
     * Only the bounds-based Graphics2D apply reads this flag. The attribute-driven and SVG paths
     * ignore it.
     */
    private boolean ignoreSliceDescName = false;   // Whether to ignore slice description name when plotting

    public PieChartStyle() {
        bean = new PieChartStyleModel();
    }

    public PieChartStyle(StyleModel styleModel) {
        // Goes through setModel, so a model of any other type throws IllegalArgumentException.
        setModel(styleModel);
    }

    public PieChartStyle(int numSlices, PieSliceInfo[] pieSlices) {
        bean = new PieChartStyleModel(numSlices, pieSlices);
    }

    /**
     * Constructor to create PieChartStyle from a DOM node containing
     * the style definition.
     */
    public PieChartStyle(Document thePCSDefinition) throws StyleException {
        bean = new PieChartStyleModel();
        // The model is created before parsing so the values set below land in it. Any exception in
        // this block, including the radius check, surfaces as the single generic StyleException at
        // the end.
        try {
            Node advNode =
                XMLDOMParser.getSubElement(thePCSDefinition, "AdvancedStyle");
           
            // The PieChartStyle element is looked for under AdvancedStyle. Its attributes and its
            // PieSlice children carry the whole definition.
            Node pcsNode = XMLDOMParser.getSubElement(advNode, "PieChartStyle");

            String radiusSize = XMLDOMParser.getAttribute(pcsNode, "pieradius");
            SizeDefinition size = SizeDefinition.parse(radiusSize);
            // A null result from SizeDefinition.parse counts as a missing or malformed radius. The
            // unit it reports is also stored on the model separately from the size.
            if(size == null) {
                throw new StyleException("Invalid pie radius size in PieChartStyle definition.");
            }
            bean.setPieRadiusSize(size);
            bean.setPieRadiusUnit(size.getUnit());
            
            //get the optional stroke color
            String strokeIt = XMLDOMParser.getAttribute(pcsNode, "stroke");
            // Stroke is optional. A blank or unparseable color leaves the model's stroke color
            // untouched.
            if (strokeIt != null && strokeIt.trim().length() > 0) {
                Color col = StyleUtils.getColor(strokeIt.trim());
                if (col != null) { //only if it is a valid color
                    //now check if stroke-opacity is specified in the definition
                    String opacity = XMLDOMParser.getAttribute(pcsNode, "stroke-opacity");
                    if (opacity != null) {
                        try {
                            int op = Integer.parseInt(opacity);
                            // The opacity is an integer alpha from 0 to 255 that replaces the
                            // color's own alpha; for example, a parsed color (255,0,0) with
                            // opacity 128 becomes Color(255,0,0,128). Out-of-range or non-numeric
                            // values are only logged, and the parsed color is kept.
                            if (op >= 0 && op <= 255){
                                col = new Color(col.getRed(), col.getGreen(), col.getBlue(), op);
                            }
                            else {
                                log.warning("Stroke opacity value out of range [0,255].");
                            }
                        } catch (Exception ex) {
                            log.warning("Invalid stroke opacity value: "+opacity);
                        }
                    }
                    bean.setStrokeColor(col);
                }
            }

            ArrayList sliceNodes = XMLDOMParser.getSubElements(pcsNode,
                                                               "PieSlice");

            // The slice count is the number of PieSlice children, so after parsing the count and
            // the slice array agree.
            bean.setNumSlices(sliceNodes.size());

            PieSliceInfo[] pieSlices = new PieSliceInfo[sliceNodes.size()];
            for (int i = 0; i < sliceNodes.size(); i++) {
                Node sliceNode = (Node)sliceNodes.get(i);
                PieSliceInfo slice = new PieSliceInfo();
                slice.setName(XMLDOMParser.getAttribute(sliceNode, "name"));
                // A slice whose color fails to parse keeps a null color, and the rest of the
                // definition still loads.
                try {
                    slice.setColor(StyleUtils.getColor(XMLDOMParser.getAttribute(sliceNode,
                                                                                 "color")));
                }catch(Exception e) {
                    slice.setColor(null);
                }
                pieSlices[i] = slice;
            }
            bean.setPieSlices(pieSlices);

        } catch (Exception ex) {
            throw new StyleException("Invalid PieChartStyle definition.");
        }
    }

    /**
     * Clone this PieChartStyle object.
     */
    @Override
    public Object clone() {
        try {
            // super.clone copies fields shallowly. The model is therefore swapped for its own
            // clone, so later edits on the copy do not reach this style.
            PieChartStyle copy = (PieChartStyle)super.clone();
            copy.setModel((StyleModel)bean.clone());
            return copy;
        } catch (CloneNotSupportedException cns) {
            // Wraps the checked exception so that clone can keep its unchecked signature.
            throw new InternalError(cns.toString());
        }
    }

    /**
     * Return an XML representation of this PieChartStyle.
     */
    @Override
    public String getDefinition() {
        // Built from the model, so the XML reflects any setter calls made after parsing.
        return bean.toXMLString();
    }

    /**
     * Get the pie radius.
     */
    public int getPieRadius() {
        return bean.getPieRadius();
    }

    /**
     * Get the pie radius.
     */
    public double getDoublePieRadius() {
        return bean.getDoublePieRadius();
    }

    /**
     * Set the base radius used to compute the radius of a pie.
     * @param pieRadius the pie radius
     */
    public void setPieRadius(int pieRadius) {
        // The value is read in the unit returned by getPieRadiusUnit. convertToPixelSize converts
        // it to pixels when that unit is not px or pt.
        bean.setPieRadius(pieRadius);
    }

    public void setPieRadius(double pieRadius) {
        bean.setPieRadius(pieRadius);
    }

    public void setPieRadiusUnit(String unit) {
        // isPixelUnit treats a null, px or pt unit as pixels. Any other unit is converted through
        // SRS.getDistanceConversionFactor.
        bean.setPieRadiusUnit(unit);
    }

    public String getPieRadiusUnit() {
        return bean.getPieRadiusUnit();
    }

    /**
     * Get the number of slices.
     */
    public int getNumSlices() {
        return bean.getNumSlices();
    }

    /**
     * Set the number of slices.
     */
    public void setNumSlices(int numSlices) {
        // Callers keep this no larger than the slice array, because the apply methods index that
        // array up to this count.
        bean.setNumSlices(numSlices);
    }

    public Color getStrokeColor() {
        return bean.getStrokeColor();
    }

    public void setStrokeColor(Color color) {
        bean.setStrokeColor(color);
    }

    /**
     * Return the maximum legend text width. The basic implementation
     * returns the maximum text width.
     */
    @Override
    public int getMaxLegendWidth(Graphics2D globalGraphics, int globalFontSize) {
        // Measures each non-empty slice name in a plain Serif font of the given size and returns
        // the widest width, truncated to whole pixels. With no named slices the result is 0.
        int maxLabelLength = 0;
        int maxLabelWidth = 0;
        Font globalFont = new Font("Serif", Font.PLAIN, globalFontSize);
        Rectangle2D maxLabelBounds = null;
        PieSliceInfo[] pieSlices = bean.getPieSlices();
        FontRenderContext frc;
        if (globalGraphics == null) {
            // Without a Graphics2D, a context with an identity transform, antialiasing on and
            // fractional metrics off is used for measuring.
            frc = new FontRenderContext(null, true, false);
        } else {
            frc = globalGraphics.getFontRenderContext();
        }

        for (int i = 0; i < getNumSlices(); i++) {
            String name = pieSlices[i].getName();
            if (name != null && name.length() != 0) {
                Rectangle2D fontBounds = globalFont.getStringBounds(name, frc);
                int labelWidth = (int)fontBounds.getWidth();
                if (labelWidth > maxLabelWidth) {
                    maxLabelWidth = labelWidth;
                }
            }
        }

        return maxLabelWidth;
    }

    /**
     * Resolves sub-styles contained within the referring style using the input styleMap
     * @param styleCache
     * @param styleMap
     * @return true if the styles were successfully resolved, otherwise false.
     */
    @Override
    public boolean resolveStyles(StyleCache styleCache, Hashtable styleMap) {
        // Slices carry their colors directly, so there are no referenced styles to look up, and
        // resolution always succeeds.
        return true; //nothing to be resolved for a PieChartStyle
    }

    @Override
    public StyleModel getModel() {
        return bean;
    }

    @Override
    public void setModel(StyleModel styleModel) {
        // The cast below depends on this check. Passing another style's model fails here rather
        // than later during drawing.
        if (!(styleModel instanceof PieChartStyleModel))
            throw new IllegalArgumentException("Not a PieChartStyleModel instance.");

        bean = (PieChartStyleModel)styleModel;
    }

    @Override
    public void apply(VisContext context, Graphics2D g2, float x, float y,
                      StyleModifiers styleModifiers) throws StyleNotApplicableException {
        // not applicable
        throw new StyleNotApplicableException("PieChartStyle not applicable to a point.");
    }

    @Override
    public void apply(VisContext context, Graphics2D g2, Rectangle2D bounds,
                      StyleModifiers styleModifiers)
        throws StyleNotApplicableException {
        // Saved before the try so the translate below can be undone at the end, whether drawing
        // succeeds or its exception is logged.
        AffineTransform store = g2.getTransform();
        try {
            // The bounds are truncated to integers. The chart is drawn in its own space and moved
            // to the bounds' top-left corner by the translate.
            int x = (int)bounds.getMinX();
            int y = (int)bounds.getMinY();

            int numSlices =  bean.getNumSlices();
            PieSliceInfo[] pieSlices = bean.getPieSlices();
            PieSliceDesc[] slices = new PieSliceDesc[numSlices];
            
            // Every slice gets the same value, 25.0, so the chart is a legend sample with equal
            // shares; with four slices each gets a quarter of the total.
            for (int i = 0; i < numSlices; i++){
                if (!ignoreSliceDescName)   // Use the slice name unless slice names are ignored
                    slices[i] = new PieSliceDesc(pieSlices[i].getName(), 25.0);
                else
                    slices[i] = new PieSliceDesc(null, 25.0);  // Ignore any Slice Name              
                slices[i].setBackground(pieSlices[i].getColor());
            }
                    
            PieChart pc = new PieChart();
            pc.setSize((int)bounds.getWidth(), (int)bounds.getHeight());
            pc.setBackground(null);
            pc.setBackgroundRectOff();
            pc.setSeries(slices);
            // The last-word newline setting is applied only when slice names are passed to the
            // chart.
            if (!ignoreSliceDescName)
                pc.setLastWordNewline();
            pc.setBorderLeft(0);
            pc.setBorderRight(0);
            pc.setBorderTop(0);
            pc.setBorderBottom(0);
            
            //get the stroke/border color from the bean
            pc.setForeground(this.bean.getStrokeColor());
                        
            g2.translate(x, y);
            pc.drawBuffer(g2);
        }
        catch (Exception ex) {
            // Errors are logged and not rethrown, so the transform restore below still runs.
            log.log(Level.WARNING, ex.getMessage(), ex);
        }
        g2.setTransform(store);
    }

    @Override
    public void apply(VisContext context, Graphics2D g2, Shape shape, int geomType,
                      StyleModifiers styleModifiers)
        throws StyleNotApplicableException {
        // Without values, only a Rectangle2D can be drawn, as the equal-slice sample of the bounds
        // overload. Other shapes need attribute values.
        if (shape instanceof Rectangle2D)
            apply(null, g2, (Rectangle2D)shape, styleModifiers);
        else
            throw new StyleNotApplicableException("PieChartStyle not applicable without values.");
    }

    @Override
    public void apply(VisContext visContext, Graphics2D g2, Shape shape, int geomType,
                      String labelName, Point2D labelLocation,
                      ConflictResolver conflictResolver, Field[] attributes,
                      StyleModifiers styleModifiers)
        throws StyleNotApplicableException {

        // the pie radius may be modified by modifiers, get the modified pie radius
        int radius2 = this.bean.getPieRadius() * 2;
        // radius2 is the diameter. The modifiers' radius replaces the model's: a model radius of
        // 10 gives a 20-pixel box, but modifiers with radius 4 give an 8-pixel box.
        if (styleModifiers != null && styleModifiers instanceof PieChartStyleModifiers) {
            radius2 = ((PieChartStyleModifiers)styleModifiers).getPieRadius() * 2;
        }
        // A diameter below one pixel, for example from a zero radius, draws nothing and reserves
        // no space.
        if (radius2 < 1)
          return;

        int width = radius2;
        int height = width;

        // anchor point for pie chart style; without a location only polygon types (3, 7) are placed
        if(labelLocation == null) {
          if(geomType != 3 && geomType != 7)
            return;

          // The polygon and the resolver, which must be a RectArray here, go to LabelHelper. A
          // null result leaves the location unset, and the pie is skipped further down.
          float[] anchor = LabelHelper.findLoc4RectInPolygon
              (shape, 5.0, 5.0, (RectArray)conflictResolver, true, false,
               null);
          if(anchor != null) {
            labelLocation = new Point2D.Float(anchor[0], anchor[1]);
          }
        }
        // A square the size of the diameter, centered on the location, is reserved before the
        // attribute checks, so the space is claimed even if the values turn out to be unusable.
        // For example, location (100,50) with diameter 20 reserves x 90, y 40, 20 by 20.
        if(labelLocation != null && conflictResolver != null) {
          conflictResolver.insert(labelLocation.getX() - width / 2,
                                  labelLocation.getY() - height / 2, width,
                                  height);
        }

        int numSlices =  this.bean.getNumSlices();
        // Fields map to slices by position, so at least one field per slice is required. Extra
        // fields are ignored.
        if (attributes == null || attributes.length < numSlices) {
          log.warning("Insufficient attribute fields for the given pie chart style.");
          return;
        }

        double[] data = new double[numSlices];
        try {
          for(int i = 0; i < numSlices; i++) {
            // String fields are parsed as doubles, and other types are read with getDouble. A
            // single bad value abandons the whole pie with a warning.
            if (attributes[i].getShortJavaTypeName().equalsIgnoreCase("string"))
              data[i] = Double.parseDouble(attributes[i].getString());
            else
              data[i] = attributes[i].getDouble();
          }
        } catch (Exception ex) {
          log.warning("invalid (type of) values for PieChartStyle.");
          return;
        }

        // Reached when neither the caller nor the polygon search supplied a center.
        if (labelLocation == null)
          return;
        int centerX = (int)labelLocation.getX();
        int centerY = (int)labelLocation.getY();

        // Set colors and name
        PieSliceInfo[] pieSlices = this.bean.getPieSlices();

        PieSliceDesc[] slices = new PieSliceDesc[numSlices];
        for (int i = 0; i < numSlices; i++){
          // Slices are unnamed here regardless of ignoreSliceDescName. The value from attribute i
          // sizes slice i, and the color comes from the model's slice i.
          slices[i] = new PieSliceDesc(null, data[i]);
          slices[i].setBackground(pieSlices[i].getColor());
        }

        PieChart pc = new PieChart();

        // the pie chart size may be modified by modifiers, get the modified pie radius
        int pcWidth = (int)(this.bean.getPieRadius() * 2.);
        // The same modifier rule as for radius2 above, computed again for the chart size.
        if (styleModifiers != null && styleModifiers instanceof PieChartStyleModifiers) {
            pcWidth = ((PieChartStyleModifiers)styleModifiers).getPieRadius() * 2;
        }
        int pcHeight = pcWidth;

        pc.setSize(pcWidth, pcHeight);
        pc.setBackground(null);
        pc.setBackgroundRectOff();
        pc.setBorderLeft(0);
        pc.setBorderRight(0);
        pc.setBorderTop(0);
        pc.setBorderBottom(0);

        //get the stroke/border color from the bean
        pc.setForeground(this.bean.getStrokeColor());
        
        AffineTransform store = g2.getTransform();
        try {
          pc.setSeries(slices);
          // Places the chart's top-left at the center minus half the size. With center (100,50)
          // and width 20 the chart is drawn from (90,40), which matches the reserved box.
          g2.translate(centerX - pcWidth / 2, centerY - pcHeight / 2);

          pc.drawBuffer(g2);
        } catch (Exception ex) {
          // Errors on this path go to standard error, not the logger. The transform is restored
          // either way.
          ex.printStackTrace(System.err);
        }
        g2.setTransform(store);
    }

    @Override
    public void apply(VisContext context, Graphics2D g2, Shape shape, int geomType,
                      String labelName, Point2D labelLocation,
                      ConflictResolver conflictResolver, Field[] attributes,
                      String[] colorFields, StyleModifiers styleModifiers)
        throws StyleNotApplicableException {

        // Checked before the branch, so a null attribute array fails even when colorFields is
        // null.
        if(attributes == null) {
          throw new
              StyleNotApplicableException("PieChartStyle not applicable without attribute values.");
        }

        int numSlices =  this.bean.getNumSlices();
        // Without column names, the attributes are used in their given order as the slice values.
        if(colorFields == null) {
          apply(null, g2, shape, geomType, labelName, labelLocation,
                conflictResolver, attributes, styleModifiers);
        } else {
          if(numSlices < 1) {
            throw new
                StyleNotApplicableException("PieChartStyle must have at least one slice.");
          }
          // With names, at least one name per slice is needed. Extra names are ignored.
          if(colorFields.length < numSlices) {
            throw new
                StyleNotApplicableException("Not enough style columns for PieChartStyle.");
          }
          Field[] fields = new Field[numSlices];
          for(int i = 0; i < numSlices; i++) {
            fields[i] = null;
            String fieldName = colorFields[i];
            // Each name is resolved against the attributes with Util.getField, which builds a
            // field array in slice order. A name with no match aborts the draw with an exception.
            fields[i] = Util.getField(fieldName, attributes);
            if(fields[i] == null) {
              throw new
                  StyleNotApplicableException("Unable to find attribute " + fieldName +
                                              " for PieChartStyle.");
            }
          }
          apply(null, g2, shape, geomType, labelName, labelLocation,
                conflictResolver, fields, styleModifiers);
        }
    }

    /**
     * Draw a pie chart; the color provider and label settings are not used.
     */
    @Override
    public void apply(VisContext context, Graphics2D g2, Shape shape, int geomType,
                      String labelName, Point2D labelLocation,
                      ConflictResolver conflictResolver, Field[] attributes,
                      String[] colorFields, Style colorProvider,
                      String[] labelFields, String labelFormat,
                      StyleModifiers styleModifiers)
        throws StyleNotApplicableException {


        // The color provider, label fields and label format are not used. Only whether column
        // names are present decides which overload runs.
        if(colorFields == null) {
          apply(null, g2, shape, geomType, labelName, labelLocation,
                conflictResolver, attributes, styleModifiers);
        } else {
          apply(null, g2, shape, geomType, labelName, labelLocation,
                conflictResolver, attributes, colorFields, styleModifiers);
        }

    }

    @Override
    public void apply(VisContext context, SVGMap map, float x, float y,
                      StyleModifiers styleModifiers)
        throws StyleNotApplicableException {
    }

    @Override
    public void apply(VisContext context, SVGMap svgMap, Rectangle2D bounds,
                      StyleModifiers styleModifiers)
        throws StyleNotApplicableException {

        try {
            // Draws an SVG legend with one row per slice: a color swatch and the slice name.
            int x = (int)bounds.getMinX();
            int y = (int)bounds.getMinY();

            int numSlices =  bean.getNumSlices();
            int width = (int)bounds.getWidth();
            int height = (int)bounds.getHeight();

            int dy = y;
            // Integer division splits the height evenly into rows; a height of 60 with three
            // slices gives dh 20. With zero slices the division throws, and the catch draws the
            // bad-style text.
            int dh = height / numSlices;

            PieSliceInfo[] pieSlices = this.bean.getPieSlices();

            Rectangle2D rect = new Rectangle2D.Float();
            for(int i = 0;i < numSlices;i++){
                Color color = pieSlices[i].getColor();
                StyleColor scol = new StyleColor(color, Color.BLACK);
                // The swatch width is 20 percent of the bounds width. Row i spans from y + i*dh to
                // y + (i+1)*dh.
                int lw = (int)(width * .2);
                int dh2 = dh;
                int dw2 = (int)(x + width * .1);
                int dy2 = y + i * dh + dh/2;
                rect.setRect(x, y + i * dh, lw, dh2);
                scol.apply(null, svgMap, rect, null);
                String name = pieSlices[i].getName();
                if(name != null) {
                    // The text starts 3 pixels right of the swatch, with its baseline 3 pixels
                    // above the row bottom. In the example above, slice 1's baseline is at y + 37.
                    svgMap.drawText(name, (int)(x + width * .2 + 3), y + dh*i + dh - 3, 0, new Font("Dialog", 0, 10), Color.black);
                }
            }
        }
        catch(Exception e) {
            // Any failure replaces the legend with fixed marker text near the top-left of the SVG.
            svgMap.drawText(" * bad style *", 10, 10, 0, new Font("Dialog", 0, 10), Color.black);
        }
    }

    @Override
    public void apply(VisContext context, SVGMap svgMap, Shape shape, int geomType,
                      String labelName, Point2D labelLocation,
                      ConflictResolver conflictResolver, Field[] attributes,
                      StyleModifiers styleModifiers)
        throws StyleNotApplicableException {

        int centerX = 0;
        int centerY = 0;

        // The label location takes precedence. Otherwise the center of the shape's integer
        // bounding box is used.
        if(labelLocation != null) {
            centerX = (int)labelLocation.getX();
            centerY = (int)labelLocation.getY();
        }
        else {
            centerX = (int)shape.getBounds().getCenterX();
            centerY = (int)shape.getBounds().getCenterY();
        }

        int numSlices =  bean.getNumSlices();
        PieSliceInfo[] pieSlices = bean.getPieSlices();
        double[] values = new double[numSlices];
        Color[] colors = new Color[numSlices];
        String[] slicenames = new String[numSlices];
        try {
            // Values, colors and names are gathered per slice, and blank names become null. Any
            // parse failure or missing attribute logs a warning and draws nothing.
            for(int i = 0; i < values.length && i < numSlices; i++) {
                if(attributes[i].getShortJavaTypeName().equalsIgnoreCase("string"))
                    values[i] = Double.parseDouble(attributes[i].getString());
                else
                    values[i] = attributes[i].getDouble();
                colors[i] = pieSlices[i].getColor();
                slicenames[i] = pieSlices[i].getName();
                if(slicenames[i].trim().length() == 0)
                    slicenames[i] = null;
            }
        }catch (Exception ex) {
            log.warning("invalid (type of) values for PieChartStyle.");
            return;
        }

        // the pie radius may be modified by modifiers, get the modified pie radius
        int radius = this.bean.getPieRadius();
        // The same modifier rule as in the Graphics2D path, but here the radius itself is passed,
        // not the diameter.
        if (styleModifiers != null && styleModifiers instanceof PieChartStyleModifiers) {
            radius = ((PieChartStyleModifiers)styleModifiers).getPieRadius();
        }

        // No conflict resolver is consulted on this SVG path.
        svgMap.drawPieChart(centerX, centerY, radius, values, colors, slicenames);
    }

    @Override
    public void apply(VisContext context, SVGMap svgMap, Shape shape, int geomType,
                      String labelName, Point2D labelLocation,
                      ConflictResolver conflictResolver, Field[] attributes,
                      String[] colorFields, StyleModifiers styleModifiers)
        throws StyleNotApplicableException {

        // Checked before the branch, so a null attribute array fails even when colorFields is
        // null, as in the Graphics2D column overload.
        if(attributes == null) {
          throw new
              StyleNotApplicableException("PieChartStyle not applicable without attribute values.");
        }

        int numSlices =  this.bean.getNumSlices();
        if(colorFields == null) {
          apply(null, svgMap, shape, geomType, labelName, labelLocation,
                conflictResolver, attributes, styleModifiers);
        } else {
          if(numSlices < 1) {
            throw new
                StyleNotApplicableException("PieChartStyle must have at least one slice.");
          }
          if(colorFields.length < numSlices) {
            throw new
                StyleNotApplicableException("Not enough style columns for PieChartStyle.");
          }
          // Builds the same slice-ordered field array as the Graphics2D overload, and aborts on
          // the first unknown name.
          Field[] fields = new Field[numSlices];
          for(int i = 0; i < numSlices; i++) {
            fields[i] = null;
            String fieldName = colorFields[i];
            fields[i] = Util.getField(fieldName, attributes);
            if(fields[i] == null) {
              throw new
                  StyleNotApplicableException("Unable to find attribute " + fieldName +
                                              " for PieChartStyle.");
            }
          }
          apply(null, svgMap, shape, geomType, labelName, labelLocation,
                conflictResolver, fields, styleModifiers);
        }
    }

    @Override
    public String applyToSVG(VisContext context, SVGMap svgMap, Shape shape, int geomType,
                             Field[] vals, Rectangle2D bounds, String Id,
                             Style secondStyle, String title, double miterLimit,
                             boolean forAll, String orpos, StyleModifiers modifiers)
        throws StyleNotApplicableException {

        // Id becomes the label name, and no location or resolver is passed, so the pie centers on
        // the shape's bounds. The return value is always null.
        apply(null, svgMap, shape, geomType, Id, null, null, vals, modifiers);
        return null;
    }

    @Override
    public String applyToSVG(VisContext context, SVGMap svgMap, Shape shape, int geomType,
                             Field[] vals, Rectangle2D bounds, String Id,
                             Style secondStyle, String title, double miterLimit,
                             boolean forAll, String orpos, String[] fills,
                             StyleModifiers modifiers)
        throws StyleNotApplicableException {

        if(vals == null) {
          throw new
              StyleNotApplicableException("PieChartStyle not applicable without attribute values.");
        }

        int numSlices =  this.bean.getNumSlices();
        // Without fills the values are used by position. With fills, each name is resolved to a
        // field in slice order, as in the apply overloads.
        if(fills == null) {
          return applyToSVG(null, svgMap, shape, geomType, vals, bounds, Id,
                            secondStyle, title, miterLimit, forAll, orpos,
                            modifiers);
        } else {
          if(numSlices < 1) {
            throw new
                StyleNotApplicableException("PieChartStyle must have at least one slice.");
          }
          if(fills.length < numSlices) {
            throw new
                StyleNotApplicableException("Not enough style columns for PieChartStyle.");
          }
          Field[] fields = new Field[numSlices];
          for(int i = 0; i < numSlices; i++) {
            fields[i] = null;
            String fieldName = fills[i];
            fields[i] = Util.getField(fieldName, vals);
            if(fields[i] == null) {
              throw new
                  StyleNotApplicableException("Unable to find attribute " + fieldName +
                                              " for PieChartStyle.");
            }
          }
          return applyToSVG(null, svgMap, shape, geomType, fields, bounds, Id,
                            secondStyle, title, miterLimit, forAll, orpos,
                            modifiers);
        }
    }

    /**
     * Draw a pie chart into the SVG map, using the label fields as the
     * slice value columns.
     */
    @Override
    public String applyToSVG(VisContext context, SVGMap svgMap, Shape shape,
                             int geomType,
                             Field[] vals, Rectangle2D bounds, String Id,
                             Style secondStyle, String title, double miterLimit,
                             boolean forAll, String orpos, String[] fills,
                             Style colorProvider, String[] labelFields,
                             String labelFormat, StyleModifiers modifiers)
        throws StyleNotApplicableException {

        // labelFields serve as the value columns. The fills array and colorProvider are not used.
        return applyToSVG(null, svgMap, shape, geomType, vals, bounds, Id,
                          secondStyle, title, miterLimit, forAll, orpos,
                          labelFields, modifiers);
    }

    @Override
    public Object getPropertyValue(String propertyName) {
        // No properties are exposed, so every name yields null.
        return null;
    }
    
    /**
     * Whether the slice description name is ignored when plotting.
     * @return boolean ignoreSliceDescName
     */
    public boolean ignoreSliceDescriptionName() {
        return ignoreSliceDescName;
    }
    
    /**
     * Tell this class whether to ignore the slice description name when plotting.
     * @param ignoreSliceDescriptionName
     */
    public void ignoreSliceDescriptionName(boolean ignoreSliceDescriptionName) {        
        // Affects only later calls of the bounds-based Graphics2D apply.
        ignoreSliceDescName = ignoreSliceDescriptionName;
    }

    
    @Override
    public StyleModifiers convertToPixelSize(VisContext context) {
        // already in pixel unit, no modifiers
        if(isPixelUnit(bean.getPieRadiusUnit()))
          return null;

        // From here on a non-null modifiers object is always returned. Its radius keeps the
        // PieChartStyleModifiers default unless set below.
        PieChartStyleModifiers modifiers = new PieChartStyleModifiers();
        // no context, full extent or zero query window
        if (context == null
          || Util.isFullExtent(context.getQueryWindow().getMinX(),
            context.getQueryWindow().getMinY(), context.getQueryWindow().getMaxX(),
            context.getQueryWindow().getMaxY())
          || (context.getQueryWindow().getWidth() == 0
          && context.getQueryWindow().getHeight() == 0)) {
              if (isPixelUnit(bean.getPieRadiusUnit()))
                // in pixel units, return the current radius
                modifiers.setPieRadius(bean.getPieRadius());
            return modifiers;
        }

        // get the VisContext to device/pixel ratio
        Rectangle2D dvWindow = context.getDeviceWindow();
        Rectangle2D qryWindow = context.getQueryWindow();
        // Query-window units per device pixel on each axis; a window 1000 units high shown 500
        // pixels high gives ratioY 2. Only ratioY is used below.
        double ratioX = qryWindow.getWidth() / dvWindow.getWidth();
        double ratioY = qryWindow.getHeight() / dvWindow.getHeight();

        // convert the pie radius unit to distance unit
        Double radDistanceUnit = null;
        if (bean.getPieRadiusUnit() != null)
          radDistanceUnit = SRS.getDistanceConversionFactor(bean.getPieRadiusUnit());

        if (isPixelUnit(bean.getPieRadiusUnit()))
          // radius is already in pixel, no adjustment, just return the style bean value
          modifiers.setPieRadius(bean.getPieRadius());
        else if (radDistanceUnit != null) {
             // the radius is a distance unit (other than pixel)  
             // convert the pie radius from <unit> to query window coordinate space unit first
             double radDistance = bean.getDoublePieRadius() * radDistanceUnit;
             // In the projected case, a radius of 20 query units with ratioY 2 gives (int)(10 +
             // 0.5) = 10 pixels; the 0.5 rounds to the nearest pixel. In the geodetic case the
             // distance first goes through SphereCG.convertRadius and is then divided by ratioY in
             // the same way.
             if (context.getSrs() != null && context.getSrs().isGeodetic()){
                 // geodetic
                 radDistance =
                     SphereCG.convertRadius(0, 0, radDistance);
                ratioY = radDistance / ratioY;
                modifiers.setPieRadius((int)(ratioY + 0.5));
             }
             else modifiers.setPieRadius((int)(radDistance/ratioY + 0.5)); 

        }
        return modifiers;
    }
    
    /**
     * whether the given unit is pixels (px/pt)
     * @param unit
     * @return true if the unit is null, px or pt
     */
    private boolean isPixelUnit(String unit) {
      // A null unit counts as pixels, so a style with no unit is never converted.
      if(unit != null && !unit.equalsIgnoreCase("px")
          && !unit.equalsIgnoreCase("pt"))
        return false;
      else
        return true;
    }
}
