package oracle.sdovis.edit.util;

import java.awt.geom.Point2D;

/**
 * <code>RubberPoint</code> class represents a feedback point to be
 * interactively placed on an editable geometry object against a
 * control gadget.
 */
public class RubberPoint
{
	/** the name of geometry object the feedback point applies. */
	private String id = null;

	/** the shared drag point. */
	private JGeometrySegmentPoint dragPoint = null;

	/** the point(s) fixed in order to draw the rubber band. */
	private Point2D[] fixedPoints = null;

	/** the flag showing the drawing object of rubber band. */
	private boolean isRectangle = false;

	/**
	 * Gets the name of the geometry object the feedback point applies to.
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * Sets the name of the geometry object the feedback point applies to.
	 */
	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * Gets the dragged feedback gadget's control point.
	 */
	public JGeometrySegmentPoint getDragPoint()
	{
		return dragPoint;
	}

	/**
	 * Sets the dragged feedback gadget's control point.
	 */
	public void setDragPoint(JGeometrySegmentPoint dpObj)
	{
		// The drag point is stored as given, not copied, so later changes to it show through this
		// rubber point.
		dragPoint = dpObj;
	}

	/**
	 * Gets the references point of a feedback rubber band.
	 */
	public Point2D[] getFixedPoints()
	{
		return fixedPoints;
	}

	/**
	 * Sets the references point of a feedback rubber band.
	 */
	public void setFixedPoints(Point2D[] fpts)
	{
		// The array is stored as given, not copied, so the caller and this object share it.
		fixedPoints = fpts;
	}

	/**
	 * Gets flag showing the drawing object of rubber band.
	 */
	public boolean appliesToRectangle()
	{
		// Has the same name as the setter and differs only in its parameter.
		return isRectangle;
	}

	/**
	 * Sets flag showing the drawing object of rubber band.
	 */
	public void appliesToRectangle(boolean isRect)
	{
		isRectangle = isRect;
	}
}
