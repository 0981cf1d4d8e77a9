/*
 * Holds the drawing options for a pie chart: a style type chosen from three integer constants and,
 * for the 3D style, an extrusion angle, an extrusion thickness ratio and a vanishing-point factor.
 * Setters with a bounded value check it and call Errorfcn.chartError, with a message looked up by
 * key, when it is out of range. The getters just return the stored fields, so the defaults are
 * basic style, angle 315, thickness 0.1 and factor 10.
 */
package oracle.sdovis.charts.types;

import oracle.sdovis.charts.internal.Errorfcn;
import oracle.sdovis.charts.internal.MsgUtil;

/**
    Represents a pie chart drawing style description.
*/


public class PieStyleDesc {

    /**
     * Starts as STYLE_BASIC; only setStyleType changes it.
     */
    int styleType = STYLE_BASIC;    

    public static final int STYLE_BASIC = 0;
    public static final int STYLE_DROP_SHADOW = 1;
    public static final int STYLE_EFFECT_3D = 2;
    
    /**
        Sets the dimension and style type of the pie chart.
        The default is STYLE_BASIC type.
        @param styleType The dimension and style type of the pie chart. Acceptable values are: <br>
                    STYLE_BASIC<br>
                    STYLE_DROP_SHADOW<br>
                    STYLE_EFFECT_3D
    */
    public void setStyleType(int styleType) throws ChartException {
        // Only the three constants 0, 1 and 2 are stored. Any other value, such as 3 or -1, falls
        // to the default branch and leaves the previous style in place.
        switch (styleType) {
        case STYLE_BASIC:
        case STYLE_DROP_SHADOW:
        case STYLE_EFFECT_3D:
            this.styleType = styleType;
            break;
        default:
            Errorfcn.chartError("setStyleType()", MsgUtil.getMsg("CHT-007"));
        }
    }
    /**
        Gets the dimension and style type of the pie chart.
        @return the dimension and style type of the pie chart.
    */
    public int getStyleType() {
        return styleType;
    }  

    /**
     * There is no range check on the angle: setExtrusionAngle stores any double as given.
     */
    double extrusionAngle = 315.0;
    /**
     * Read and written through the PerspectiveDistance methods and setParallel; no accessor
     * carries the field's own name.
     */
    double vanishConstant = 10.0;
    /**
        Sets the extrusion angle for 3D style type
        The default is 315.
    */
    public void setExtrusionAngle(double angle) {
        this.extrusionAngle = angle;
    }
    /**
        Gets the extrusion angle for 3D style type
        @return the extrusion angle for 3D pie.
    */

    public double getExtrusionAngle() {
        return extrusionAngle;
    }
    double extrusionThickness = 0.10;
    /**
     * Upper bound used by setExtrusionThickness; 0.3 means the extruded part may be at most 30% of
     * the pie diameter.
     */
    static final double extrusionThicknessMax = 0.3;
    /**
        Sets the extrusion size of the pie for 3D style type as
        the ratio of the extrude portion to the pie diameter.
        Specifies values where 0&lt;=value&lt;=0.3.The default is 0.1.
        @param size The extrusion size
    */
    public void setExtrusionThickness(double size) throws ChartException {
        // Both bounds are inclusive: 0.0 and 0.3 pass, while -0.01 or 0.31 reach chartError.
        if (size < 0.0 || size > extrusionThicknessMax)
            Errorfcn.chartError("setExtrusionThickness()", MsgUtil.getMsg("CHT-008"));
        this.extrusionThickness = size;
    }
    /**
        Gets the extrusion size of the pie for 3D style type
        @return the extrusion size for 3D pie.
    */

    public double getExtrusionThickness() {
        return this.extrusionThickness;
    }
    /**
        Sets the vanish point constant used for 3D style type. 
        @param vanishPointFactor largest size to pie thickness ratio given the
        vanish point is at (width/2,height/2). The default is 10.
    */
    public void setPerspectiveDistance(double vanishPointFactor) throws ChartException {
        // The factor must be at least 1.0; exactly 1.0 is accepted.
        if (vanishPointFactor < 1.0)
            Errorfcn.chartError("setpPerspectiveDistance()", MsgUtil.getMsg("CHT-009"));            
        this.vanishConstant = vanishPointFactor;
    }
    /**
        Gets the vanish point constant used for 3D style type
        @return the vanish point factor
    */
    public double getPerspectiveDistance() {
        return this.vanishConstant;
    }
    /**
        Sets parallel projection. This will make the vanish point
        very far off &lt;--&gt;Infinity
    */

    public void setParallel() {
        // Sets the factor to 100, ten times the default of 10, with no check, and overwrites any
        // value set through setPerspectiveDistance.
        this.vanishConstant = 100;
    }
}
