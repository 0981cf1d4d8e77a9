/*
 * Holds the settings for drawing a bar chart and writes them out as an AdvancedStyle XML document
 * through toXMLString. The settings are one named entry per bar with an optional color, a bar
 * width and height with a unit, an optional value range, shared-scale and x-axis flags, and an
 * optional border color. The array constructor and setBars keep numBars equal to the bar array's
 * length. The width, height and unit setters all write into the single barSize object that
 * getBarSize returns. clone gives the copy its own bar array and barSize.
 */
package oracle.mapviewer.share.stylex;

import java.awt.Color;

import oracle.mapviewer.share.SizeDefinition2D;
import oracle.mapviewer.share.XMLUtil;
import oracle.mapviewer.share.style.AbstractStyleModel;
import oracle.mapviewer.share.style.StyleUtils;

/**
 * A BarChartStyleModel is used to specify the visual properties of bar charts.
 * Indicates how a Bar Chart should be drawn.
 */
public class BarChartStyleModel extends AbstractStyleModel
{
    static final long serialVersionUID = 421486313470893323L;
    /**
     * NaN means unset; toXMLString writes the range only when both bounds are numbers.
     */
    double minValue = Double.NaN;
    double maxValue = Double.NaN;

    /**
     * Tracks bars.length; only the array constructor and setBars update it.
     */
    int numBars = 0;
    BarInfo bars[] = null;

    /**
     * Default bar size is 45 wide by 25 high, with a null unit.
     */
    SizeDefinition2D barSize = new SizeDefinition2D(45D, 25D, null);
    boolean shareScale = true;

    boolean showXAxis = false;
    // stroke color for border. null means no border
    Color strokeColor = null;

    /**
     * Default No Arg Constructor to instantiate a default BarChartStyleModel object.
     */
    public BarChartStyleModel() {
        super();
        // advanced style type
        type = 9;
        // An empty array rather than null, so getBars returns an empty array and toXMLString
        // writes no Bar elements.
        bars = new BarInfo[0]; // normally numBars = 0;
    }


    /**
     * Constructs a BarChartStyleModel with bars.
     * @param bars array of barInfo; must not be null or empty.
     */
    public BarChartStyleModel( BarInfo[] bars) {
        super();
        // check valid arguments
        if ((bars == null) || (bars.length == 0))
            throw new IllegalArgumentException("invalid argument(s).");

        type = 9;
        // The caller's array is kept as is, not copied, so later changes to it show up in this
        // model.
        this.bars = bars;
        numBars = bars.length;
    }

    public Object clone()
    {
        BarChartStyleModel sm = null;

        sm = (BarChartStyleModel)super.clone();
        if (bars != null)
        {
            // Each entry is rebuilt from its name and color, so the clone shares no BarInfo
            // objects with the original; a null entry throws NullPointerException here.
            sm.bars = new BarInfo[bars.length];
            for (int i =0; i<bars.length; i++)
            {
                sm.bars[i] = new BarInfo( bars[i].name, bars[i].color);
            }
        }
        // setBarSize builds a new SizeDefinition2D for the copy, so later size changes on one
        // model do not reach the other.
        sm.setBarSize( barSize );

        return sm;
    }

    public String getTypeName()
    {
        return "ADVANCED";
    }

    public void setBarSize(SizeDefinition2D size)
    {
        // Always starts from a new 45 by 25 object: null leaves that default with a null unit, and
        // otherwise only the caller's width, height and unit are copied, never the object itself.
        barSize = new SizeDefinition2D(45D, 25D, null); 
        if (size == null)
            return;
        barSize.setSize( size.getWidth(), size.getHeight() );
        barSize.setUnit( size.getUnit() );
    }
    
    public SizeDefinition2D getBarSize()
    {
        return barSize;
    }

    public String toXMLString()
    {
        // Sizes are formatted through the US-locale helper, so the text does not depend on the
        // default locale.
        String width = StyleUtils.cleanDecimalZeros(StyleUtils.getUSLocaleFormat(barSize.getWidth()), 1);
        String height = StyleUtils.cleanDecimalZeros(StyleUtils.getUSLocaleFormat(barSize.getHeight()), 1);
        String sizeUnit = "";

        // A null unit or "px" in any case adds no suffix to width and height.
        if( barSize.getUnit() != null &&
            !barSize.getUnit().equalsIgnoreCase( "px" ) )
        {
            sizeUnit = barSize.getUnit();
        }

        int tempWidth=0;
        int tempHeight =0;
        // Pixel sizes are truncated to whole numbers, e.g. a width of 45.7 is written as "45".
        if(barSize.isPixelUnit())
        {
            tempWidth = (int)barSize.getWidth();
            tempHeight = (int)barSize.getHeight();
            width = String.valueOf(tempWidth);
            height = String.valueOf(tempHeight);

        }
        String xml =
            "<?xml version=\"1.0\" ?>\n" +
            "<AdvancedStyle>\n" +
            "   <BarChartStyle";
        xml += " width=\"" + width + sizeUnit + "\"" +
            " height=\"" + height + sizeUnit + "\" " ;
            xml += "share_scale=\"" + (shareScale ? "true" : "false") +"\"";

        // Only when both bounds are set; after setMinValue(0) alone, no range is written.
        if(!Double.isNaN(maxValue) && !Double.isNaN(minValue))
            xml += "\n      min_value=\"" + minValue + "\" max_value=\"" + maxValue + "\"";
        if(showXAxis)
             xml += " show_x_axis=\"true\"";

        if (strokeColor != null) {
            String strk = " stroke=\"" + StyleUtils.getHexidecimalString( strokeColor ) + "\"";
            // The opacity attribute is written only for translucent colors, as the 0 to 255 alpha,
            // e.g. 128, not as a fraction.
            int alpha = strokeColor.getAlpha();
            if( alpha < 255 )
                strk += " stroke-opacity=\"" + alpha + "\"";

            xml += strk;
        }

        xml += ">\n";

        if (bars != null) {
            for (int i=0; i<bars.length; i++)
            {
                BarInfo b = bars[i];
                // Bar names go through replaceXMLEntities so they can hold XML special characters.
                xml += "       <Bar name=\"" + XMLUtil.replaceXMLEntities(b.name) + "\"";
                if( b.color != null )
                    xml += " color=\"" + StyleUtils.getHexidecimalString( b.color ) + "\"";
                xml += " />\n";
            }
        }

        xml += "   </BarChartStyle>\n" +
            "</AdvancedStyle>\n";

        return xml;
    }

    /**
     * Width and height setters change the shared barSize in place, so an object obtained earlier
     * from getBarSize sees the change.
     */
    public void setWidth(int width)
    {
        barSize.setWidth(width);
    }

    public void setWidth(double width)
    {
        barSize.setWidth(width);
    }

    public int getWidth()
    {
        return (int)barSize.getWidth();
    }

    public double getDoubleWidth()
    {
        return barSize.getWidth();
    }

    public void setHeight(int height)
    {
        barSize.setHeight(height);
    }

    public void setHeight(double height)
    {
        barSize.setHeight(height);
    }

    public int getHeight()
    {
        return (int)barSize.getHeight();
    }

    public double getDoubleHeight()
    {
        return barSize.getHeight();
    }

    public String getSizeUnit()
    {
        return barSize.getUnit();
    }

    public void setSizeUnit(String sizeUnit)
    {
        barSize.setUnit(sizeUnit);
    }

    public int getNumBars()
    {
        return numBars;
    }

    public void setBars(BarInfo[] b)
    {
        bars = b;
        // A null array gives numBars 0, and toXMLString then writes no Bar elements.
        numBars = ((b == null) ? 0 : bars.length);
    }

    public BarInfo[] getBars()
    {
        return bars;
    }

    public void setMinValue(double min)
    {
        minValue = min;
    }

    public double getMinValue()
    {
        return minValue;
    }

    public void setMaxValue(double max)
    {
        maxValue = max;
    }

    public double getMaxValue()
    {
        return maxValue;
    }

    /**
     * Sets the min and max values from the two given values, in either order.
     */
    public void setMinMaxValues(double v1, double v2)
    {
        // The arguments may come in either order: setMinMaxValues(10, 2) gives min 2 and max 10.
        minValue = Math.min( v1, v2 );
        maxValue = Math.max( v1, v2 );
    }

    public void setShareScale( boolean share )
    {
        shareScale = share;
    }

    public boolean isShareScale()
    {
        return shareScale;
    }

    public BarInfo getBarInfo(int index) {
        // No null or bounds check; a bad index throws.
        return bars[index];
    }

    public void setShowXAxis(boolean showAxis)
    {
        showXAxis = showAxis;
    }

    public boolean isShowXAxis()
    {
        return showXAxis;
    }

    public String[] getStyleDependency()
    {
        return null;
    }

    public void setStrokeColor(Color col)
    {
        strokeColor = col;
    }

    public Color getStrokeColor()
    {
        return strokeColor;
    }

};
