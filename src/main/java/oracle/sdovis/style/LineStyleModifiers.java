package oracle.sdovis.style;

/**
 * Holds line rendering parameters; each value keeps its default until a setter overrides it.
 */
public class LineStyleModifiers extends StyleModifiers
{
private float lineWidth = 1;

private float centerLineWidth = 1;
private float[] centerLineDashPattern = null;
private float centerLinePhase = 0;

private float[] wingDashPattern = null;
private float wingWidth = 0;
private float wingPhase= 0;

/**
 * Default hash marks are 3 long and 1 wide, spaced 8.5 apart.
 */
private float hashMarkGap = 8.5f;
private float hashMarkLength = 3;
private float hashMarkWidth = 1;

/**
 * A value of -1 leaves the marker size unset.
 */
private int   markerSizeWidth = -1;
private int   markerSizeHeight = -1;

private float mpStartingOffset = 0;
/**
 * Multi-point markers are placed every 5 units from a starting offset of 0 by default.
 */
private float mpInterval = 5;
/**
 * A value of -1 leaves the multi-point marker size unset.
 */
private int   mpWidth = -1;
private int   mpHeight = -1;

public LineStyleModifiers()
{
	styleType = "LINE";
}

/** Set the new line width */
public void setLineWidth(float lineWidth) {this.lineWidth = lineWidth;}
/** Get the current line width */
public float getLineWidth() {return this.lineWidth;}

/** Set the dash pattern for the Center line */
public void setCenterLineDashPattern(float[] dashPattern) {centerLineDashPattern = dashPattern;}
/** Get the dash pattern for the Center line */
public float[] getCenterLineDashPattern() {return centerLineDashPattern;}

/** Set the dash phase for the Center line */
public void setCenterLinePhase(float phase) {centerLinePhase=phase;}
/** Get the dash phase for the Center line */
public float getCenterLinePhase() {return centerLinePhase;}

/** Set the width of the Center line */
public void setCenterLineWidth(float centerLineWidth) {this.centerLineWidth=centerLineWidth;}
/** Get the width of the Center line */
public float getCenterLineWidth() {return this.centerLineWidth;}

/** Set the gap of the Hash mark */
public void setHashMarkGap(float hashMarkGap) { this.hashMarkGap=hashMarkGap;}
/** Get the gap of the Hash mark */
public float getHashMarkGap() {return this.hashMarkGap;}

/** Set the length of the Hash mark */
public void setHashMarkLength(float hashMarkLength) { this.hashMarkLength=hashMarkLength;}
/** Get the length of the Hash mark */
public float getHashMarkLength() {return this.hashMarkLength;}

/** Set the width of the Hash mark */
public void setHashMarkWidth(float hashMarkWidth) { this.hashMarkWidth=hashMarkWidth;}
/** Get the width of the Hash mark */
public float getHashMarkWidth() {return this.hashMarkWidth;}

/** Set the width of the marker */
public void setMarkerWidth(int width) {this.markerSizeWidth = width;}
/** Get the width of the marker */
public int getMarkerWidth() {return this.markerSizeWidth;}

/** Set the height of the marker */
public void setMarkerHeight(int height) {this.markerSizeHeight = height;}
/** Get the height of the marker */
public int getMarkerHeight() {return this.markerSizeHeight;}

/** Set the starting Offset of the Multi-Point marker */
public void setMpStartingOffset(float offset) {this.mpStartingOffset=offset;}
/** Get the starting Offset of the Multi-Point marker */
public float getMpStartingOffset() {return this.mpStartingOffset;}

/** Set the interval of the Multi-Point marker */
public void setMpInterval(float interval) {this.mpInterval=interval;}
/** get the interval of the Multi-Point marker */
public float getMpInterval() {return this.mpInterval;}

/** Set the width of the Multi-Point marker */
public void setMpWidth(int width) {this.mpWidth=width;} 
/** Get the width of the Multi-Point marker */ 
public int getMpWidth() {return this.mpWidth;}

/** Set the height of the Multi-Point marker */
public void setMpHeight(int height) {this.mpHeight=height;} 
/** Get the height of the Multi-Point marker */ 
public int getMpHeight() {return this.mpHeight;} 

/** Set the DashPattern of wing */
public void setWingDashPattern(float[] dashPattern)
	{ this.wingDashPattern=dashPattern;}
/** Get the DashPattern of wing */
public float[] getWingDashPattern() {return this.wingDashPattern;}

/** Set the width of wing */
public void setWingWidth(float width) {this.wingWidth=width;}
/** Get the width of wing */
public float getWingWidth() {return this.wingWidth;}

/** Set the phase of wing */
public void setWingPhase(float phase) {this.wingPhase=phase;}
/** Get the phase of wing */
public float getWingPhase() {return this.wingPhase;}

}
