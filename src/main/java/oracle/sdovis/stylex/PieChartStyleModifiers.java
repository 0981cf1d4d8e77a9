/*
 * Carries the pixel pie radius, 5 unless set, that PieChartStyle's apply methods use in place of
 * the model radius.
 */
package oracle.sdovis.stylex;

import oracle.sdovis.style.StyleModifiers;

public class PieChartStyleModifiers extends StyleModifiers {
    private int pieRadius = 5;

    public PieChartStyleModifiers() {
        super();

        this.styleType = "ADVANCED";
    }

    public int getPieRadius() {
        return this.pieRadius;
    }

    public void setPieRadius(int pieRadius) {
        this.pieRadius = pieRadius;
    }

}
