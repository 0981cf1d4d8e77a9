/*
 * Holds the display and editing settings for one edit session: colors, marker sizes, stroke
 * widths, manipulator parameters, a search tolerance and three layer names. Each instance field
 * starts from a public static DEFAULT_ value when the object is built, and the setters then change
 * single fields. The setters do not all validate the same way. Color setters ignore null. Most
 * size and width setters replace a value below 1 with a default. The line segment width setter
 * ignores such a value. The manipulator setters from the gap onward store whatever they are given.
 */
package oracle.sdovis.edit.session;

import java.awt.Color;

public class EditSessionAttributes{
	/**
	 * These defaults are public and not final. The field initializers copy them at construction,
	 * so reassigning one later only affects objects created afterward. It also changes the
	 * fallback value that the validating setters read when they are called.
	 */
	public static Color DEFAULT_MANIPULATOR_COLOR             = new Color(255, 0, 128);
	public static Color DEFAULT_MANIPULATOR_HIGHLITE_COLOR    = Color.blue;
	public static Color DEFAULT_MANIPULATOR_ANIMATION_STROKE_COLOR   = Color.magenta;	
	public static int 	DEFAULT_MANIPULATOR_GAP    			  = 10;
	public static int 	DEFAULT_MANIPULATOR_HANDLE_SIZE       = 8;
	public static double DEFAULT_MANIPULATOR_TRANSLATION_VALUE = 1d;
	public static String DEFAULT_MANIPULATOR_TRANSLATION_UNIT = "px";
	public static float DEFAULT_MANIPULATOR_SCALE_FACTOR      = (float)0.01;
	public static float DEFAULT_MANIPULATOR_ROTATION_ANGLE    = 10;
	public static boolean DEFAULT_MANIPULATOR_HIDE_ON_OBSTRUCT = true;
	
	public static Color DEFAULT_VERTEXES_COLOR                = Color.blue;
	public static int   DEFAULT_MARKER_SIZE                   = 8;
	
	public static Color DEFAULT_TARGETDATA_COLOR              = Color.magenta;
	public static Color DEFAULT_NONTARGETDATA_COLOR           = Color.yellow;
	public static float DEFAULT_STROKE_WIDTH                  = 1;
	
	public static Color DEFAULT_LINESEGMENT_COLOR             = Color.red;
	public static float DEFAULT_LINESEGMENT_WIDTH             = 2;
	public static Color DEFAUL_RUBBERBANDSEGMENT_COLOR        = Color.yellow;
	
	public static Color DEFAULT_CURSORLOCATION_COLOR          = Color.blue;
	
	public static Color DEFAULT_FEATUREHIGHLITE_COLOR         = Color.yellow;
	
	public static Color DEFAULT_FEATUREELEMHIGHLITE_COLOR     = Color.red;
	
	public static Color DEFAULT_SNAPPOINT_COLOR               =  Color.green;
	
	public static int DEFAULT_SEARCH_TOLERANCE                = 3;
	
	/**
	 * Every instance field below is seeded from its static default. No constructor argument can
	 * override a value at creation; it can only be changed through the setters.
	 */
	private Color manipulatorColor = DEFAULT_MANIPULATOR_COLOR;
	private Color manipulatorHighliteColor = DEFAULT_MANIPULATOR_HIGHLITE_COLOR;
	private Color manipulatorAnimationStrokeColor = DEFAULT_MANIPULATOR_ANIMATION_STROKE_COLOR;
	private int   manipulatorGap    			   = DEFAULT_MANIPULATOR_GAP;
	private int   manipulatorHandleSize   = DEFAULT_MANIPULATOR_HANDLE_SIZE;
	private double manipulatorTranslationValue = DEFAULT_MANIPULATOR_TRANSLATION_VALUE;
	private String manipulatorTranslationUnit = DEFAULT_MANIPULATOR_TRANSLATION_UNIT;
	private float manipulatorScaleFactor  = DEFAULT_MANIPULATOR_SCALE_FACTOR;
	private float manipulatorRotationAngle = DEFAULT_MANIPULATOR_ROTATION_ANGLE;
	private boolean manipulatorHideOnObstruct = DEFAULT_MANIPULATOR_HIDE_ON_OBSTRUCT;
	
	private Color vertexesColor            = DEFAULT_VERTEXES_COLOR;
	private int   vertexesMarkerSize       = DEFAULT_MARKER_SIZE;
	
	private Color targetdataStrokeColor    = DEFAULT_TARGETDATA_COLOR;
	private float targetdataStrokeWidth    = DEFAULT_STROKE_WIDTH;
	private Color nontargetdataStrokeColor = DEFAULT_NONTARGETDATA_COLOR;
	private float nontargetdataStrokeWidth = DEFAULT_STROKE_WIDTH;
	
	private Color lineSegmentColor         = DEFAULT_LINESEGMENT_COLOR;
	private float lineSegmentWidth         = DEFAULT_LINESEGMENT_WIDTH;
	private Color rubberbandSegmentColor   = DEFAUL_RUBBERBANDSEGMENT_COLOR;
	
	private Color cursorlocationColor      = DEFAULT_CURSORLOCATION_COLOR;
	/**
	 * The cursor marker, the vertex marker and the snap point marker all start from the same
	 * DEFAULT_MARKER_SIZE of 8.
	 */
	private int   cursorlocationMarkerSize = DEFAULT_MARKER_SIZE;
	
	private Color feathighliteColor         = DEFAULT_FEATUREHIGHLITE_COLOR;
	
	private Color featelemhighliteColor         = DEFAULT_FEATUREELEMHIGHLITE_COLOR;
	/**
	 * This width starts from DEFAULT_LINESEGMENT_WIDTH (2), not from DEFAULT_STROKE_WIDTH.
	 */
	private float   featelemhighliteStrokeWidth = DEFAULT_LINESEGMENT_WIDTH;
	
	private Color  snapPointColor = DEFAULT_SNAPPOINT_COLOR;
	private int    snapPointMarkerSize =  DEFAULT_MARKER_SIZE;
	
	private int    searchTolerance  = DEFAULT_SEARCH_TOLERANCE;
	
	/**
	 * The layer names stay null until they are set. Their setters accept null, so a layer name can
	 * be cleared again.
	 */
	private String snapLayer = null;
	private String selectionLayer = null;
	private String targetLayer = null;

	/**
	 * Takes no arguments; all state comes from the field initializers above.
	 */
	public EditSessionAttributes(){
	}
	
	public Color getManipulatorColor()
	{
		return manipulatorColor;
	}
	
	public void setManipulatorColor(Color c)
	{
		// A null argument is silently ignored and the previous color is kept. The other color
		// setters follow the same rule.
		if (c==null) return;
		this.manipulatorColor = c;
	}
    public Color getVertexesColor()
    {
    	return vertexesColor;
    }
    public void setVertexesColor(Color c)
    {
    	if (c==null) return;
    	this.vertexesColor = c;
    }
    public int getVertexesMarkerSize()
    {
    	return vertexesMarkerSize;
    }
    public void setVertexesMarkerSize(int size)
    {
    	// A size below 1 is replaced by DEFAULT_MARKER_SIZE as it stands at call time. For
    	// example, 0 or -3 gives 8, while 5 is stored as 5.
    	if (size <1)
    		vertexesMarkerSize = DEFAULT_MARKER_SIZE;
    	else
    		vertexesMarkerSize = size;
    }
    
    public Color getTargetDataStrokeColor()
    {
    	return targetdataStrokeColor;
    }
    public void setTargetDataStrokeColor(Color c)
    {
    	if (c==null) return;
    	this.targetdataStrokeColor = c;
    }
    public float getTargetDataStrokeWidth()
    {
    	return targetdataStrokeWidth;
    }
    public void setTargetDataStrokeWidth(float width)
    {
    	// A width below 1 falls back to DEFAULT_STROKE_WIDTH. For example, 0.5f becomes 1, while
    	// 1.5f is kept.
    	if (width < 1)
    		this.targetdataStrokeWidth = DEFAULT_STROKE_WIDTH;
    	else
    		this.targetdataStrokeWidth = width;
    }
    public Color getNonTargetDataStrokeColor()
    {
    	return nontargetdataStrokeColor;
    }
    public void setNonTargetDataStrokeColor(Color c)
    {
    	if (c==null) return;
    	this.nontargetdataStrokeColor = c;
    }
    public float getNonTargetDataStrokeWidth()
    {
    	return nontargetdataStrokeWidth;
    }
    public void setNonTargetDataStrokeWidth(float width)
    {
    	if (width < 1)
    		this.nontargetdataStrokeWidth = DEFAULT_STROKE_WIDTH;
    	else
    		this.nontargetdataStrokeWidth = width;
    }
    
    public float getLineSegmentWidth()
    {
    	return lineSegmentWidth;
    }
    public void setLineSegmentWidth(float size)
    {
    	// Unlike the stroke width setters, a too-small value is dropped rather than replaced. For
    	// example, if the width is 2 and the call passes 0.5f, the width stays 2.
    	if (size < 1)
    		return;
    	
    	lineSegmentWidth = size;    		
    }
    public Color getLineSegmentColor()
    {
    	return   lineSegmentColor;
    }
    public void setLineSegmentColor(Color c)
    {
    	if (c==null) return;
    	this.lineSegmentColor = c;
    }
    public Color getRubberbandSegmentColor()
    {
    	return rubberbandSegmentColor;   	
    }
    public void setRubberbandSegmentColor(Color c)
    {
    	if (c==null) return;
    	this.rubberbandSegmentColor = c;
    }
    
    public Color getCursorLocationColor()
    {
    	return cursorlocationColor;
    }
    public void setCursorLocationColor(Color c)
    {
    	if (c==null) return;
    	this.cursorlocationColor = c;
    }
    public int getCursorLocationMarkerSize()
    {
    	return cursorlocationMarkerSize;
    }
    public void setCursorLocationMarkerSize(int size)
    {
    	// Only a negative size resets to DEFAULT_MARKER_SIZE. So -1 gives 8, but 0 is accepted and
    	// stored as is, unlike the other marker size setters, which reset anything below 1.
    	if (size < 0)
    		cursorlocationMarkerSize = DEFAULT_MARKER_SIZE;
    	else
    		cursorlocationMarkerSize = size;
    }

	public Color getFeatureHighliteColor() {
		return feathighliteColor;
	}

	public void setFeatureHighliteColor(Color featurehighliteColor) {
		if (featurehighliteColor ==null) return;
		this.feathighliteColor = featurehighliteColor;
	}
	
	public Color getFeatureElementHighliteColor()
	{
		return featelemhighliteColor;
	}
	public void setFeatureElementHighliteColor(Color c)
	{
		if (c==null) return;
		this.featelemhighliteColor = c;
	}
	public float getFeaturElementStrokeWidth()
	{
		return featelemhighliteStrokeWidth;
	}
	public void setFeatureElementStrokeWidth(float width)
	{
		// A width below 1 resets to DEFAULT_STROKE_WIDTH (1). So after 0.5f is passed the value is
		// 1, even though a fresh object starts at 2.
		if (width < 1)
    		this.featelemhighliteStrokeWidth = DEFAULT_STROKE_WIDTH;
    	else
    		this.featelemhighliteStrokeWidth = width;		
	}
	public Color getSnapPointColor()
	{
		return this.snapPointColor;
	}
	public void setSnapPointColor(Color c)
	{
		if (c==null) return;
		this.snapPointColor = c;
	}
	public int getSnapPointMarkerSize()
	{
		return this.snapPointMarkerSize;
	}
	public void setSnapPointMarkerSize(int size)
	{
		if (size <1)
    		this.snapPointMarkerSize= DEFAULT_MARKER_SIZE;
    	else
    		this.snapPointMarkerSize = size;
	}

	public int getSearchTolerance() {
		return searchTolerance;
	}

	public void setSearchTolerance(int searchTolerance) {
		// A tolerance below 1 resets to DEFAULT_SEARCH_TOLERANCE. For example, 0 gives 3, while 7
		// is kept.
		if (searchTolerance <1)
    		this.searchTolerance = DEFAULT_SEARCH_TOLERANCE;
    	else
    		this.searchTolerance = searchTolerance;
	}
	
	public void setSnapLayer(String snapLayer)
	{
		// The name is stored with no null or empty check, and it is not converted to upper case.
		this.snapLayer = snapLayer;
	}
	
	public String getSnapLayer()
	{
		return this.snapLayer;
	}
	
	public void setSelectionLayer(String selectorLayer)
	{
		this.selectionLayer = selectorLayer;
	}
	
	public String getSelectionLayer()
	{
		return this.selectionLayer;
	}
	
	public void setTargetLayer(String targetLayerName)
	{
		this.targetLayer =  targetLayerName;
	}
	
	public String getTargetLayer()
	{
		return this.targetLayer;
	}

	public Color getManipulatorHighliteColor() {
		return manipulatorHighliteColor;
	}

	public void setManipulatorHighliteColor(Color manipulatorHighliteColor) {
		// A null argument leaves the current highlight color in place, the same as the other color
		// setters.
		if (manipulatorHighliteColor ==null) return;
		this.manipulatorHighliteColor = manipulatorHighliteColor;
	}

	public Color getManipulatorAnimationStrokeColor() {
		return manipulatorAnimationStrokeColor;
	}

	public void setManipulatorAnimationStrokeColor(
			Color manipulatorAnimationStrokeColor) {
		if (manipulatorAnimationStrokeColor ==null) return;
		this.manipulatorAnimationStrokeColor = manipulatorAnimationStrokeColor;
	}

	public int getManipulatorGap() {
		return manipulatorGap;
	}

	/**
	 * From this setter to the end of the class, values are stored with no range or null check. For
	 * example, a negative gap or a handle size of 0 is kept as given.
	 */
	public void setManipulatorGap(int manipulatorGap) {
		this.manipulatorGap = manipulatorGap;
	}

	public int getManipulatorHandleSize() {
		return manipulatorHandleSize;
	}

	public void setManipulatorHandleSize(int manipulatorHandleSize) {
		this.manipulatorHandleSize = manipulatorHandleSize;
	}

	public double getManipulatorTranslationValue() {
		return manipulatorTranslationValue;
	}

	public void setManipulatorTranslationValue(double manipulatorTranslationValue) {
		this.manipulatorTranslationValue = manipulatorTranslationValue;
	}

	public String getManipulatorTranslationUnit() {
		return manipulatorTranslationUnit;
	}

	public void setManipulatorTranslationUnit(String manipulatorTranslationUnit) {
		// Null is accepted here, so the getter can return null even though the field starts as
		// DEFAULT_MANIPULATOR_TRANSLATION_UNIT.
		this.manipulatorTranslationUnit = manipulatorTranslationUnit;
	}

	public float getManipulatorScaleFactor() {
		return manipulatorScaleFactor;
	}

	public void setManipulatorScaleFactor(float manipulatorScaleFactor) {
		// The factor is stored as given, so 0 or a negative value is kept.
		this.manipulatorScaleFactor = manipulatorScaleFactor;
	}

	public float getManipulatorRotationAngle() {
		return manipulatorRotationAngle;
	}

	public void setManipulatorRotationAngle(float manipulatorRotationAngle) {
		this.manipulatorRotationAngle = manipulatorRotationAngle;
	}

	/**
	 * Uses the get prefix rather than is for a boolean property. Any caller that looks up bean
	 * properties by name sees it under that accessor.
	 */
	public boolean getManipulatorHideOnObstruct() {
		return manipulatorHideOnObstruct;
	}

	public void setManipulatorHideOnObstruct(boolean manipulatorHideOnObstruct) {
		this.manipulatorHideOnObstruct = manipulatorHideOnObstruct;
	}	
}
