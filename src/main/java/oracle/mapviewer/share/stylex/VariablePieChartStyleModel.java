/*
 * Describes a variable pie chart in which pieSize holds a start radius as its width and a radius
 * increment as its height, both sharing one unit. It also holds named slices, a border color
 * defaulting to black, and a BucketSeries from AbstractBucketStyleModel. toXMLString writes the
 * radius, increment, stroke and slices, then appends the bucket series' own XML inside the same
 * element. clone gives the copy a new pieSize and leaves the slice array as super.clone returns
 * it.
 */
package oracle.mapviewer.share.stylex;

import java.awt.Color;

import oracle.mapviewer.share.SizeDefinition2D;
import oracle.mapviewer.share.XMLUtil;
import oracle.mapviewer.share.style.StyleUtils;

/**
 * A VariablePieChartStyleModel is used to specify the visual properties of variable pie charts.
 * Indicates how a VariablePieChart should be drawn.
 */
public class VariablePieChartStyleModel extends AbstractBucketStyleModel
{
    static final long serialVersionUID = 4360058909925091486L;
    /**
     * Width is the start radius and height is the increment; the defaults are 10 and 5 with a null
     * unit.
     */
    SizeDefinition2D pieSize = new SizeDefinition2D(10D, 5D, null);
    int numSlices = 0;
    PieSliceInfo pieSlices[] = null;
    Color strokeColor = Color.black;

    /**
     * Default no arg Constructor
     */
    public VariablePieChartStyleModel() {
        super();
        // advanced style type
        type = 9;
        // An empty BucketSeries lets toXMLString append it safely; pieSlices stays null, so no
        // PieSlice elements are written.
        bucketSeries = new BucketSeries();
    }

    /**
     * Constructs a VariablePieChartStyleModel.
     * @param bs the bucket series to use
     */
    public VariablePieChartStyleModel( BucketSeries bs )
    {
        super();
        type = 9;
        // Stored as given; if it is null, toXMLString throws when it appends the bucket series.
        bucketSeries = bs;
    }

    public Object clone()
    {
        VariablePieChartStyleModel sm = null;
        sm = (VariablePieChartStyleModel)super.clone();
        // setSizes builds a new SizeDefinition2D, so size changes on the copy do not reach the
        // original.
        sm.setSizes( pieSize );
        return sm;
    }
    
    public void setSizes( SizeDefinition2D size )
    {
        // A null argument resets to 10 by 5 with a null unit; otherwise only width, height and
        // unit are copied.
        pieSize = new SizeDefinition2D(10D, 5D, null); 
        if (size == null)
            return;
        pieSize.setSize( size.getWidth(), size.getHeight() );
        pieSize.setUnit( size.getUnit() );
    }


    public String getTypeName()
    {
        return "ADVANCED";
    }

    public String toXMLString()
    {
        String radiusUnit = "";

        // One unit suffix serves both startradius and increment; a null unit or "px" adds none.
        if( pieSize.getUnit() != null &&
            !pieSize.getUnit().equalsIgnoreCase( "px" ) )
        {
            radiusUnit = pieSize.getUnit();
        }
        String oRadius = null;
        String oInc = null;
        oRadius = StyleUtils.cleanDecimalZeros(StyleUtils.getUSLocaleFormat(pieSize.getWidth()), 1); 
        oInc = StyleUtils.cleanDecimalZeros(StyleUtils.getUSLocaleFormat(pieSize.getHeight()), 1);

        // Pixel values are truncated, e.g. a start radius of 10.6 is written as "10".
        if(pieSize.isPixelUnit())
        {
            oRadius =String.valueOf((int)pieSize.getWidth());
            oInc = String.valueOf((int)pieSize.getHeight());
        }

        String xml =
            "<?xml version=\"1.0\" ?>\n" +
            "<AdvancedStyle>\n" +
            "  <VariablePieChartStyle";
        xml += " startradius=\"" + oRadius + radiusUnit +"\"";
        xml += " increment=\"" +  oInc + radiusUnit +"\"";

        // Opaque black is the default and is not written; any other color, or black with alpha
        // below 255, is written.
        if( strokeColor != null && (strokeColor.getRed() != 0 ||
            strokeColor.getGreen() != 0 || strokeColor.getBlue() != 0 ||
            strokeColor.getAlpha() != 255) )
        {
            String strk = " stroke=\"" + StyleUtils.getHexidecimalString( strokeColor ) + "\"";
            int alpha = strokeColor.getAlpha();
            if( alpha < 255 )
                strk += " stroke-opacity=\"" + alpha + "\"";

            xml += strk;
        }

        xml += ">\n";

        if (pieSlices != null)
        {
            for (int i=0; i<pieSlices.length; i++)
            {
                PieSliceInfo b = pieSlices[i];
                xml += "       <PieSlice name=\"" + XMLUtil.replaceXMLEntities(b.name) + "\"";

                if( b.color != null )
                {
                    xml += " color=\"" + StyleUtils.getHexidecimalString( b.color ) + "\"";
                }

                xml += " />\n";
            }
        }


        // The bucket series XML follows the slices and comes before the closing
        // VariablePieChartStyle tag.
        xml += bucketSeries.toXMLString();
        xml += "\n   </VariablePieChartStyle>\n"+
            "</AdvancedStyle>\n";

        return xml;
    }

    /**
     * The start radius is stored as pieSize's width.
     */
    public void setStartRadius( int radius )
    {
        pieSize.setWidth( radius );
    }

    public void setStartRadius( double radius )
    {
        pieSize.setWidth( radius );
    }


    public int getStartRadius()
    {
        return (int)pieSize.getWidth();
    }

    public double getDoubleStartRadius()
    {
        return pieSize.getWidth();
    }

    /**
     * The increment is stored as pieSize's height.
     */
    public void setIncrement( int inc )
    {
        pieSize.setHeight( inc );
    }

    public void setIncrement( double inc )
    {
        pieSize.setHeight( inc );
    }

    public int getIncrement()
    {
        return (int)pieSize.getHeight();
    }

    public double getDoubleIncrement()
    {
        return pieSize.getHeight();
    }

    public String getRadiusUnit()
    {
        return pieSize.getUnit();
    }

    public void setRadiusUnit(String sizeUnit)
    {
        pieSize.setUnit(sizeUnit);
    }

    public void setNumSlices( int s )
    {
        numSlices = s;
    }

    public int getNumSlices()
    {
        return numSlices;
    }

    public void setPieSlices( PieSliceInfo[] p )
    {
        pieSlices = p;
        // Unlike setNumSlices, this keeps numSlices equal to the array length, and sets it to 0
        // for null.
        if (pieSlices == null) {
            numSlices = 0;
        }
        else {
            numSlices = pieSlices.length;
        }
    }

    public PieSliceInfo[] getPieSlices()
    {
        return pieSlices;
    }

    public PieSliceInfo getPieSlice( int index )
    {
        // Returns null when there is no array; an out-of-range index still throws.
        return pieSlices == null ? null : pieSlices[index];
    }

    public String[] getStyleDependency()
    {
        return null;
    }

    // set stroke color for border
    public void setStrokeColor( java.awt.Color color )
    {
        // null is mapped to black, so the stroke color is never null.
        if( color == null )
            strokeColor = Color.black;
        else
            strokeColor = color;
    }

    public java.awt.Color getStrokeColor()
    {
        return strokeColor;
    }
}
