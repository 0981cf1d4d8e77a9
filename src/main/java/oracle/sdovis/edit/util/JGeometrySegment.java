package oracle.sdovis.edit.util;

/**
 * <code>JGeometrySegment</code> class represents one atomic primitive
 * component with singular geometric type as either arc, line, point, or
 * circle or rectangle within a higher level compound primitive. This class
 * is equivalent to a single geometric shape component of an oracle.spatial
 * geometry object.
 */
public class JGeometrySegment
{
	/**
	 * These codes are public and non-final, so any code can reassign them; setSegmentType stores
	 * whatever int it receives.
	 */
	public static int UNDEFINED_TYPE = 0;
	public static int POINT_TYPE     = 1;
	public static int LINE_TYPE      = 2;
	public static int RECTANGLE_TYPE = 3;
	public static int ARC_TYPE       = 4;
	public static int CIRCLE_TYPE    = 5;

	/** 
	 * the atomic primitive component's index in the compound primitive.	
	 */
	private int	segIndex = -1;

	/** 
	 * the compound primitive's index in the geometry object.	
	 */
	private int	elemIndex = -1;

	/** 
	 * the higher level component's index for sub-element.	
	 */
	private int	subElemIndex = -1;

	/**
	 * the segment type.
	 */
	private	int segType = JGeometrySegment.UNDEFINED_TYPE;


	/**
	 * Gets the segment's index in the compound primitive.
	 */
	public int getSegmentIndex()
	{
		return segIndex;
	}

	/**
	 * Sets the segment's index in the compound primitive.
	 */
	public void setSegmentIndex(int index)
	{
		segIndex = index;
	}

	/**
	 * Gets the compound primitive's index in the geometry object.
	 */
	public int getElementIndex()
	{
		return elemIndex;
	}

	/**
	 * Sets the compound primitive's index in the geometry object.
	 */
	public void setElementIndex(int index)
	{
		elemIndex = index;
	}

	/**
	 * Gets the high level geometry component's sub-element index.
	 */
	public int getSubElementIndex()
	{
		return subElemIndex;
	}

	/**
	 * Sets the high level geometry component's sub-element index.
	 */
	public void setSubElementIndex(int index)
	{
		subElemIndex = index;
	}

	/**
	 * Gets the segment's type.
	 */
	public int getSegmentType()
	{
		return segType;
	}

	/**
	 * Sets the segment's type.
	 */
	public void setSegmentType(int type)
	{
		// The type is not checked against the type constants above.
		segType = type;
	}
}
