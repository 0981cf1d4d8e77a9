package oracle.sdovis.edit.util;

import java.awt.geom.Point2D;

/**
 * <code>JGeometrySegmentPoint</code> class represents a point location
 * on a compound shape segment of a geometry object.
 */
public class JGeometrySegmentPoint
{
  /**
   * These constants are used to classify the point's location along
   * the primitive segment.
   */
  public final static int UNDEFSEG_POINT = -1;
  /**
   * These values match the 0 to 2 range accepted by setPointLocation.
   */
  public final static int STARTSEG_POINT = 0;
  public final static int ENDSEG_POINT   = 1;
  public final static int MIDSEG_POINT   = 2;

  private String id = null;
  private Point2D point = null;
  private JGeometrySegment segment = null;
  /**
   * Stays -1, which equals UNDEFSEG_POINT, until a location is set.
   */
  private int pointPos = -1;

  /**
   * Creates a new empty segment point.
   */
  public JGeometrySegmentPoint()
  {
  }

  /**
	 * Creates a new tuple of location, primitive, location position and id.
	 */
	public JGeometrySegmentPoint(Point2D location, JGeometrySegment segment, int pos, String id)
	{
		this.point = location;
		this.segment = segment;
		// The location goes through the range check rather than being assigned directly.
		setPointLocation(pos);
		this.id = id;
	}

	/**
	 * Gets the point's position.
	 */
	public Point2D getPoint()
	{
		return point;
	}

	/**
	 * Sets the point's position.
	 */
	public void setPoint(Point2D point)
	{
		this.point = point;
	}

	/**
	 * Gets the point's primitive.
	 */
	public JGeometrySegment getSegment()
	{
		return segment;
	}

	/**
	 * Sets the point's primitive.
	 */
	public void setSegment(JGeometrySegment segment)
	{
		this.segment = segment;
	}

	/**
	 * Gets the point's junction type as either start,
	 * terminal or middle of its primitive.
	 */
	public int getPointLocation()
	{
		return pointPos;
	}

	/**
	 * Sets the point's junction type as either start,
	 * terminal or middle of its primitive.
	 */
	public void setPointLocation(int pos)
	{
		// Any value outside 0 to 2 becomes UNDEFSEG_POINT.
		pointPos = (pos >= 0 && pos <= 2) ? pos: UNDEFSEG_POINT;
	}

	/**
	 * Gets the point's identifier.
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * Sets the point's identifier.
	 */
	public void setId(String id)
	{
		this.id = id;
	}
}
