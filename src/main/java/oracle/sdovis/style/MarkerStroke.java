/*
 * Places a repeating cycle of markers along a shape's outline and then draws them. placeMarkers
 * flattens the shape into straight segments and walks them, carrying the distance left to the next
 * marker centre. It keeps each position inside the device window, together with its segment's
 * angle. drawMarkers turns each shared StyleMarker to its stored angle, renders it at its point,
 * and resets every marker of this stroke at the end.
 */
package oracle.sdovis.style;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import oracle.sdovis.VisContext;

public class MarkerStroke
{
	private StyleMarker[] markers;
	private float internalGap;
	private float startingOffset;		// middle starting offset
	/**
	 * Set in the constructor to the sum of all marker widths plus one gap each: widths 10 and 0
	 * with gap 2 give 10+2+9+2 = 23, the 0 falling back to DEFAULT_WIDTH.
	 */
	private float offset;				// total length of one cycle of markers including gaps

	private static float DEFAULT_WIDTH = 9f;

	public MarkerStroke(StyleMarker marker)
	{
		this(new StyleMarker[]{marker}, 0f, 0f);
	}

	/**
	 * A null array throws IllegalArgumentException; the array is copied but the markers themselves
	 * are shared. An empty array makes placeMarkers return no positions.
	 */
	public MarkerStroke(StyleMarker[] markers, float internalGap, float startingOffset)
	{
		if (markers == null)
		{ throw new IllegalArgumentException("Marker styles cannot be null."); }

		this.internalGap = internalGap;
		this.startingOffset = startingOffset;
		this.markers = new StyleMarker[markers.length];

		offset = 0f;
		for (int i = 0 ; i < markers.length ; i++)
		{
			this.markers[i] = markers[i];

			float w = markers[i].getDesiredWidth();
			w = (w > 0) ? w : DEFAULT_WIDTH;
			offset += w;
			offset += internalGap;
		}
	}
		
	public MarkerPosition[] placeMarkers(Shape shape, VisContext ctx)
	{
		List positions = new ArrayList();

		float x1, x0 = 0, y1, y0 = 0; 
		float xs = 0, ys = 0, xe = 0, ye = 0;
		float thisDistance = 0, cosAngle = 0, sinAngle = 0;
		int seg = 0;
		float angle = 0;

		float totalRotation = 0;

		float markerOffset = 0;
		int markerId = 0;
		int markerNum = this.markers.length;

		float[] coords = new float[6];

		// Flattening with flatness 1 replaces curves by lines, so only move, line and close
		// segments reach the switch.
		PathIterator pi = new FlatteningPathIterator(shape.getPathIterator(null), 1);
		// Ellipses and rectangles add pi to every angle, turning their markers half a turn.
		if ( (shape instanceof Ellipse2D) || (shape instanceof Rectangle2D) ) {
			totalRotation = (float) Math.PI;
		}

		// With no context or no device window the bounds are infinite and every position is kept.
		Rectangle2D clipRect = (ctx == null) ? null : ctx.getDeviceWindow();
		double minX = (clipRect == null) ? Double.NEGATIVE_INFINITY : clipRect.getMinX();
		double minY = (clipRect == null) ? Double.NEGATIVE_INFINITY : clipRect.getMinY();
		double maxX = (clipRect == null) ? Double.POSITIVE_INFINITY : clipRect.getMaxX();
		double maxY = (clipRect == null) ? Double.POSITIVE_INFINITY : clipRect.getMaxY();

		// markerId wraps modulo markerNum, so the loop ends only at the end of the path, or at
		// once for an empty marker array.
		while ((markerId < markerNum) && (!pi.isDone()))
		{
			switch( seg = pi.currentSegment(coords) )
			{
			case PathIterator.SEG_MOVETO:
				x0 = xs = coords[0];
				y0 = ys = coords[1];
				// Each subpath restarts the spacing at startingOffset, while the marker cycle goes
				// on where it was.
				markerOffset = startingOffset;
				break;

			// Close falls through into the line case with the subpath start as end point, so the
			// closing edge also gets markers.
			case PathIterator.SEG_CLOSE:
				coords[0] = xs;
				coords[1] = ys;
			case PathIterator.SEG_LINETO:
				x1 = coords[0];
				y1 = coords[1];
				cosAngle = x1 - x0;
				sinAngle = y1 - y0;
				thisDistance = (float) Math.sqrt(cosAngle * cosAngle + sinAngle * sinAngle);
				if (thisDistance >= markerOffset)
				{
					float angleDenom = 1f / thisDistance;

					angle = (float) Math.atan2(sinAngle, cosAngle) + totalRotation;

					StyleMarker thisMarker;
					while ((markerId < markerNum) && (thisDistance >= markerOffset))
					{
						xe = x0 + markerOffset * cosAngle * angleDenom;
						ye = y0 + markerOffset * sinAngle * angleDenom;
						thisMarker = markers[markerId];
						boolean visible = (xe <= maxX) && (xe >= minX) &&
										  (ye <= maxY) && (ye >= minY);
						// Positions outside the window are dropped but still advance the spacing.
						if (visible)
						{
							MarkerPosition mp = new MarkerPosition();
							mp.marker = thisMarker;
							mp.x = xe;
							mp.y = ye;
							mp.angle = angle;
							mp.drawPercentage = 100f;
							positions.add(mp);
						}

						// The next centre is half this width, plus the gap, plus half the next
						// width ahead; the widths used take the same DEFAULT_WIDTH fallback as
						// the cycle length.
						markerOffset = markerOffset + markerWidth(thisMarker) / 2 + internalGap;
						markerId = (markerId + 1) % markerNum;
						markerOffset += markerWidth(markers[markerId]) / 2;
					}
				}

				// Carries the leftover distance into the next segment: an offset of 24 after a
				// 20-long segment leaves 4 to go on the next one.
				markerOffset -= thisDistance;
				x0 = x1;
				y0 = y1;

				break;

			default:
				break;
			}
			pi.next();
		}

		return (MarkerPosition[]) positions.toArray(new MarkerPosition[positions.size()]);
	}

	private static float markerWidth(StyleMarker marker)
	{
		float w = marker.getDesiredWidth();
		return (w > 0) ? w : DEFAULT_WIDTH;
	}

	public void drawMarkers(Graphics2D g2d, MarkerPosition[] positions)
	{
		try
		{
			StyleMarker marker;
			MarkerPosition position;

			for (int i = 0 ; i < positions.length ; i++)
			{
				position = positions[i];
				marker = position.marker;
				marker.setOrientation(position.angle);
				marker.apply(null, g2d, position.x, position.y, null);
			}
		}
		catch (Exception e)
		{ }
		finally
		{
			// Orientation is reset even after a failed draw; any exception ends drawing silently,
			// and later positions are not drawn.
			for (int i = 0 ; i < markers.length ; i++)
			{ markers[i].resetOrientation(); }
		}
	}

	public static class MarkerPosition
	{
		StyleMarker marker;
		float x, y;
		float angle;
		float drawPercentage;
	}
}
