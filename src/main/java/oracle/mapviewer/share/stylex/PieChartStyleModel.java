/*
 * Describes a pie chart as a radius with an optional unit, an array of named, optionally colored
 * slices, and a border color, and renders them as an AdvancedStyle XML document. The radius
 * setters and getters read and write one SizeDefinition directly. numSlices is set only by the
 * array constructor and setNumSlices; setPieSlices does not change it. clone rebuilds the slices
 * and the radius object for the copy.
 */
package oracle.mapviewer.share.stylex;

import java.awt.Color;

import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.XMLUtil;
import oracle.mapviewer.share.style.AbstractStyleModel;
import oracle.mapviewer.share.style.StyleUtils;

/**
 * Indicates how a Pie Chart should be drawn.
 */
public class PieChartStyleModel extends AbstractStyleModel
{

    static final long serialVersionUID = 4490848579357926061L;
    /**
     * Radius starts at 0 with a null unit, and the no-arg constructor leaves it there.
     */
    SizeDefinition pieRadiusSize = new SizeDefinition( 0D, null );
    int numSlices = 0;
    PieSliceInfo pieSlices[] = null;
    /**
     * Defaults to opaque black, which toXMLString leaves out, so a default model writes no stroke
     * attribute.
     */
    Color strokeColor = Color.black;

    public PieChartStyleModel()
    {
        super();
        // advanced style type
        type = 9;
        pieSlices = new PieSliceInfo[0]; // normally numSlices = 0;
    }

    public PieChartStyleModel( int pieRadius, PieSliceInfo[] pieSlices )
    {
        super();
        type = 9;
        // Rejects a radius below 1 and a null or empty slice array.
        if ((pieRadius < 1) || (pieSlices == null) || (pieSlices.length == 0))
            throw new IllegalArgumentException("invalid argument(s).");

        this.pieRadiusSize.setValue( pieRadius );
        this.pieSlices = pieSlices;
        numSlices = pieSlices.length;
    }

    public Object clone()
    {
        PieChartStyleModel sm = null;

        sm = (PieChartStyleModel)super.clone();
        if (pieSlices != null)
        {
            sm.pieSlices = new PieSliceInfo[pieSlices.length];
            for (int i =0; i<pieSlices.length; i++)
            {
                // Each slice is rebuilt from its name and color, so the clone shares no
                // PieSliceInfo objects; a null entry throws NullPointerException.
                sm.pieSlices[i] = new PieSliceInfo( pieSlices[i].name, pieSlices[i].color);
            }
        }
        // Gives the copy its own radius object, so later radius changes on one model do not reach
        // the other.
        sm.setPieRadiusSize( pieRadiusSize );
        return sm;
    }

    public SizeDefinition getPieRadiusSize()
    {
        return pieRadiusSize;
    }

    public void setPieRadiusSize( SizeDefinition size )
    {
        // A null argument resets the radius to 0 with a null unit; otherwise only the value and
        // unit are copied.
        this.pieRadiusSize = new SizeDefinition( 0D, null );
        if( size == null )
            return;
        pieRadiusSize.setValue( size.getValue() );
        pieRadiusSize.setUnit( size.getUnit() );
    }

    public String getTypeName()
    {
        return "ADVANCED";
    }

    public String toXMLString()
    {
        String sizeUnit = "";

        // A null unit or "px" in any case adds no suffix to the radius.
        if( pieRadiusSize.getUnit() != null && !pieRadiusSize.getUnit().equalsIgnoreCase( "px" ) )
        {
            sizeUnit = pieRadiusSize.getUnit();
        }

        String pieradius = StyleUtils.cleanDecimalZeros(StyleUtils.getUSLocaleFormat(pieRadiusSize.getValue()), 1);

        // A pixel radius is truncated, e.g. 12.9 is written as "12".
        if( pieRadiusSize.isPixelUnit() )
        {
            pieradius = String.valueOf((int)pieRadiusSize.getValue() );        
        }

        String xml =
            "<?xml version=\"1.0\" ?>\n" +
            "<AdvancedStyle>\n" +
            "   <PieChartStyle" +
            " pieradius=\"" + pieradius + sizeUnit + "\"";

        // Opaque black (0,0,0,255) is the default and is skipped; Color(0,0,0,128) is written with
        // stroke-opacity="128".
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
                    xml += " color=\"" + StyleUtils.getHexidecimalString( b.color ) + "\"";
                xml += " />\n";
            }
        }

        xml += "   </PieChartStyle>\n" +
            "</AdvancedStyle>\n";

        return xml;
    }

    public void setPieRadius( int pieRadius )
    {
        this.pieRadiusSize.setValue( pieRadius );
    }

    public void setPieRadius( double pieRadius )
    {
        this.pieRadiusSize.setValue( pieRadius );
    }


    public int getPieRadius()
    {
        return (int)pieRadiusSize.getValue();
    }

    public double getDoublePieRadius()
    {
        return pieRadiusSize.getValue();
    }

    public String getPieRadiusUnit()
    {
        return pieRadiusSize.getUnit();
    }

    public void setPieRadiusUnit( String pieRadiusUnit )
    {
        pieRadiusSize.setUnit( pieRadiusUnit );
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
    }

    public PieSliceInfo[] getPieSlices()
    {
        return pieSlices;
    }

    public PieSliceInfo getPieSlice( int index )
    {
        // Returns null when there is no array, but an out-of-range index still throws.
        return pieSlices == null ? null : pieSlices[index];
    }

    public String[] getStyleDependency()
    {
        return null;
    }

    // set stroke color for border
    public void setStrokeColor( java.awt.Color strokeColor )
    {
        // null is mapped to black, so getStrokeColor never returns null.
        if( strokeColor == null )
            this.strokeColor = Color.black;
        else
            this.strokeColor = strokeColor;
    }

    public Color getStrokeColor()
    {
        return strokeColor;
    }
}
