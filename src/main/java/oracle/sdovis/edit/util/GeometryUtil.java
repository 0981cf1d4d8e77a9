package oracle.sdovis.edit.util;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class GeometryUtil
{
	/**
	 * Calculates the distance from point <i>P</i> to line segment <i>AB</i>.
	 *
	 * The returned array contains two double values. The first value is the
	 * distance of the point to the line segment. The second value is the
	 * situation of the segment to the point: 0 means the nearest point to
	 * the segment is point A of the segment, 1 means the nearest point to
	 * the segment is point B of the segment, and 2 means the nearest point
	 * to the segment is the perpendicular point to the segment.
	 */
	public static double[] distToLine(Point2D P, Point2D A, Point2D B) {
		return distToLine(P.getX(), P.getY(), A.getX(), A.getY(), B.getX(), B.getY());
	}

	/**
	 * Returns {distance, situation} as described above. Example: P=(1,1), A=(0,0), B=(2,0) gives
	 * {1, 2}.
	 */
	public static double[] distToLine(double X, double Y, double Ax, double Ay, double Bx, double By)
	{
		double[] ret = new double[2]; //distance, situation.
		// cd is the cross product of AB and AP; its absolute value divided by |AB| is the
		// perpendicular distance.
		double	d, cd = (By-Ay)*(X-Ax) - (Bx-Ax)*(Y-Ay);

		// A non-positive dot product of AB and AP means P projects at or before A.
		if((Bx-Ax)*(X-Ax)+(By-Ay)*(Y-Ay) <= 0) //nearest point is A
		{
			ret[0] = Math.sqrt((X-Ax)*(X-Ax)+(Y-Ay)*(Y-Ay));
			ret[1] = 0;
			return ret;
		}
		else if((Ax-Bx)*(X-Bx)+(Ay-By)*(Y-By) <= 0) //nearest point is B
		{
			ret[0] = Math.sqrt((X-Bx)*(X-Bx)+(Y-By)*(Y-By));
			ret[1] = 1;
			return ret;
		}
		else //the nearest point is the perpendicular to the line
		{
			ret[1] = 2;

			d = Math.sqrt((Bx-Ax)*(Bx-Ax)+(By-Ay)*(By-Ay));

			// A zero-length segment falls back to the distance to A, avoiding a division by zero.
			if(d == 0)
			{
				ret[0] = Math.sqrt((X-Ax)*(X-Ax)+(Y-Ay)*(Y-Ay));

				return ret;
			}

			ret[0] = Math.abs(cd)/d;

			return ret;
		}
	}

	/**
	 * Returns NaN when either point is null. Unlike the other helpers this is an instance method.
	 */
	public double distToPoint(Point2D Pi, Point2D Pj)
	{
		double	dist = Double.NaN;

		if(Pi != null && Pj != null)
			dist = Math.sqrt((Pi.getX()-Pj.getX())*(Pi.getX()-Pj.getX())+
							(Pi.getY()-Pj.getY())*(Pi.getY()-Pj.getY()));

		return dist;
	}

	/**
	 * Giving the coordinates of a point and the coordinates of start and
	 * end points of a line segment, function getIntersectionPoint()
	 * calculates the intersection point of the perpendicular of the given
	 * point to the given line segment. The perpendicular to the line
	 * segment is not limited to the line segment.
	 */
	public static Point2D getIntersectionPoint(Point2D P, Point2D A, Point2D B)
	{
		double	Ax = A.getX(), Bx = B.getX();
		double	Ay = A.getY(), By = B.getY();
		double	X = P.getX(), Y = P.getY();
		double	Ix, Iy, m = Bx - Ax;

		// Vertical and horizontal segments are handled apart because the general formula divides
		// by the slope k.
		if(m == 0) //vertical line
		{
			Ix = Ax;
			Iy = Y;
		}
		else if((By-Ay) == 0) //horizontal line
		{
			Ix = X;
			Iy = Ay;
		}
		else
		{
			double	k = (By-Ay)/m;

			// Foot of the perpendicular from P onto the infinite line through A with slope k.
			// Example: A=(0,0), B=(1,1), P=(0,2) gives I=(1,1).
			Ix = (X+k*(Y-Ay)+k*k*Ax)/(1+k*k);
			Iy = (X-Ix)/k + Y;
		}

		return new Point2D.Double(Ix, Iy);
	}

	/*
	 A simple implementation of ray casting algorithm.
	 This algorithm is essentially counting the number of crossings of a ray
	 along y line starting at a given point and going towards INF. In case of such a counting,
	 if there is an intersection point being exactly a vertex of the polygon(P),
	 + when the two edges near the common vertex are at different side of the ray,
     		one crossing should be counted
	 + when the two edges near the common vertex are at the same side of the ray,
     		two crossings (or none) should be counted
	*/
	public static boolean pointInPolygon(Point2D pnt, Point2D[] pts)
	{
		boolean in = false;

		// The polygon is expected to be closed, with the last point repeating the first; edge
		// (last, first) is never tested.
		if(pts.length > 1)
		{
			Point2D pktPlus = pts[0], pktI;

			for(int i=0; i<pts.length-1; i++)
			{
				pktI = pktPlus;
				pktPlus = pts[i+1];
	
				// Skips edges that do not straddle the vertical line through the point; the strict
				// < counts a vertex on that line for only one of its two edges.
				if((pktI.getX()<pnt.getX())==(pktPlus.getX()<pnt.getX()))
					continue;

				// edge lies completely below the point
				if(pktI.getY()<pnt.getY() && pktPlus.getY()<pnt.getY())
					continue;

				// Toggles when the edge crosses the upward ray from the point: both ends at or
				// above it, or the interpolated y at the point's x is at or above it.
				if((pktI.getY()>=pnt.getY() && pktPlus.getY()>=pnt.getY()) ||
					(pktI.getY()+(pnt.getX()-pktI.getX())*(pktPlus.getY()-pktI.getY())
					/(pktPlus.getX()-pktI.getX()) >= pnt.getY()))
					in = !in;
			}
		}

		return in;
	}

	/**
	 * Shoelace sum over consecutive points; a negative sum counts as clockwise here. The polygon
	 * must repeat its first point at the end to include the closing edge.
	 */
	public static boolean isClockwise(Point2D[] pts)
	{
		double	area = 0.0;

		for(int i=0; i<pts.length-1; i++)
			area += pts[i].getX()*pts[i+1].getY() - pts[i+1].getX()*pts[i].getY();

		if(area < 0.0)
			return true;

		return false;
	}

	/**
	 * The returned value is based on the subtending area of the polygon
	 * defined by the ordinate array. If the ordinate array represents a
	 * contour, a negative area indicates anticlockwise of the
	 * contour, a positive one represents clockwise.
	 */
	public static boolean isClockwise(double[] ordinates)
	{
		// Returns true for a zero area as well as a positive one.
		if(getPolygonArea(ordinates) < 0.0)
			return false;

		return true;
	}

	/**
	 * Returns half of (sum y_i*x_{i+1} - sum x_i*y_{i+1}) over interleaved x,y pairs, which is the
	 * negated usual shoelace area. Only 2D ordinates are read, and an array shorter than 2 throws.
	 */
	public static double getPolygonArea(double[] ordinates)
	{
		if(ordinates == null)
			return 0;

		double	accumA = 0, accumB = 0, accumC = 0, ptAx, ptAy, ptBx, ptBy;

		ptAx = ordinates[0];
		ptAy = ordinates[1];

		for(int i = 2; i < ordinates.length-1; i += 2)
		{
			ptBx = ordinates[i];
			ptBy = ordinates[i+1];
			accumA += ptAx * ptBy;
			accumB += ptAy * ptBx;
			ptAx = ptBx;
			ptAy = ptBy;
		}

		return (accumB - accumA)/2;
	}

	/**
	 * The method returns the ordinate array with its content reversed.
	 */
	public static double[] reverseCoordinates(double[] ordinates, int dimension)
	{
		// A dimension of 0 passes this check and then loops forever.
		if(ordinates == null || ordinates.length == 0 || dimension < 0)
			return null;

		double[] newOrdinates = new double[ordinates.length];
		int j, length=ordinates.length;

		// Reverses point order but keeps each point's ordinates in order. Example with dimension
		// 2: {1,2,3,4} becomes {3,4,1,2}.
		for(int i = 0; i < length; i += dimension)
			for(j = 0; j < dimension; j++)
				newOrdinates[length-dimension-i+j] = ordinates[i+j];

		return newOrdinates;
	}

	/**
	 * The method removes the duplicated points (if exists) of the initial
	 * contour (line string) and returns a new ordinate array without
	 * duplicate points.
	 */
	public static double[] removePointRepetition(double[] ordinates, int dimension)
	{
		if(ordinates == null || ordinates.length == 0 || dimension < 0)
			return null;

		ArrayList	pts = new ArrayList();
		double		Px, Py, Qx, Qy;

		// Only x and y are compared and copied; any further ordinates per point come out as 0.
		pts.add(new Point2D.Double(ordinates[0], ordinates[1]));

		int length=ordinates.length;

		for(int i = dimension; i < length; i += dimension)
		{
			Px = ordinates[i-dimension];
			Py = ordinates[i-dimension+1];
			Qx = ordinates[i];
			Qy = ordinates[i+1];

			// Only consecutive repeats are removed; equal points further apart are kept.
			if(Px != Qx || Py != Qy)
				pts.add(new Point2D.Double(Qx, Qy));
		}

		double[] newOrdinates = new double[pts.size()*dimension];
		double x, y;

		for(int i = 0; i < pts.size(); i++)
		{
			x = ((Point2D) pts.get(i)).getX();
			y = ((Point2D) pts.get(i)).getY();
			newOrdinates[i*dimension]= x;
			newOrdinates[i*dimension+1] = y;
		}

		return newOrdinates;
	}

	/**
	 * The method returns the minimum bounding rectangle of the three points
	 * defining a circular arc.
	 */
	public static double[] getArcMBR(double X1, double Y1, double Xs, double Ys, double X2, double Y2)
	{
		// Result is {xmin, ymin, xmax, ymax} over the three points only, so an arc bulging past
		// them is not fully covered.
		double Xmin1 = Math.min(X1, X2); //get the MBR of the two points
		double Xmax1 = Math.max(X1, X2);
		double Ymin1 = Math.min(Y1, Y2);
		double Ymax1 = Math.max(Y1, Y2);
		double Xmin = Math.min(Xmin1, Xs);//get the MBR of the arc
		double Xmax = Math.max(Xmax1, Xs);
		double Ymin = Math.min(Ymin1, Ys);
		double Ymax = Math.max(Ymax1, Ys);

		double[] tmpArray = new double[4];

		tmpArray[0] = Xmin;
		tmpArray[1] = Ymin;
		tmpArray[2] = Xmax;
		tmpArray[3] = Ymax;

		return tmpArray;
	}

	public static boolean pointInMBR(Point2D pnt, Rectangle2D MBR)
	{
		if(MBR == null)
			return false;

		// The rectangle's edges count as inside.
		if(pnt.getX() < MBR.getMinX() || pnt.getY() < MBR.getMinY() ||
				pnt.getX() > MBR.getMaxX() || pnt.getY() > MBR.getMaxY())
			return false;

		return true;
	}

    /**
     * Same crossing test as pointInPolygon, but toggles the passed-in state so several rings can
     * be tested in turn with one result.
     */
    public static boolean incPointInPolygon(Point2D pnt, Point2D[] pts, boolean in)
    {
        if(pts.length > 1) {
            Point2D pktPlus = pts[0], pktI;

            for (int i=0; i<pts.length-1; i++)
            {
                pktI = pktPlus;
                pktPlus = pts[i+1];

                if ((pktI.getX()<pnt.getX())==(pktPlus.getX()<pnt.getX()))
                continue;

                if (pktI.getY()<pnt.getY() && pktPlus.getY()<pnt.getY())
                continue;

                if ((pktI.getY()>=pnt.getY() && pktPlus.getY()>=pnt.getY()) ||
                    (pktI.getY()+(pnt.getX()-pktI.getX())*(pktPlus.getY()-pktI.getY())
                    /(pktPlus.getX()-pktI.getX()) >= pnt.getY()))
                    in = !in;
            }
        }
        return in;
    }

  /**
	 * The method determines whether a point is located in the sector or not.
	 *
	 * pts[1] is the center point O, pts[0] is the point A and pts[2] is the
	 * point C bounding the sector.
	 */
    public static boolean inSector(Point2D pnt, Point2D[] pts)
    {
        double Ox = pts[1].getX();
        double Oy = pts[1].getY();
        double Ax = pts[0].getX() - Ox;
        double Ay = pts[0].getY() - Oy;
        double Cx = pts[2].getX() - Ox;
        double Cy = pts[2].getY() - Oy;
        double Px = pnt.getX() - Ox;
        double Py = pnt.getY() - Oy;
        // The sign of this cross product picks the sector rule: when positive both bounds must
        // hold, otherwise either one suffices.
        double productOA_OC = Cx*Ay-Ax*Cy;

        if (productOA_OC > 0) {
           if ((Cx*Py-Px*Cy)>0 && (Ax*Py-Px*Ay)<0)
                return true;
        }
        else if ((Cx*Py-Px*Cy)>0 || (Ax*Py-Px*Ay)<0)
                return true;

        return false;
    }

	/**
	 * The method <i>onLine()</i> determines whether a point <i>Q</i> lies
	 * strictly inside a line segment <i>AB</i> or not. A point equal to
	 * <i>A</i> or <i>B</i> is not on the segment. The distance of <i>Q</i>
	 * to the line must be below a tolerance relative to <i>xQ</i>.
	 */
	public static boolean onLine(double qx, double qy, double ax, double ay, double bx, double by)
	{
		if((qx == ax && qy == ay) || (qx == bx && qy == by)) //equal one of the points
			return false;

		double kax = bx - ax;

		double kay = by - ay;

		if(((qx - ax)*kax + (qy - ay)*kay <= 0) ||		// not beyond A
			(-(qx - bx)*kax - (qy - by)*kay <= 0))		// not before B
			return false;

		// The tolerance scales with |qx|, e.g. 1e-9 for qx = 100000, and falls to an absolute
		// 1e-13 when qx is 0.
		double tol = qx == 0 ? 1e-13 : 1e-14*Math.abs(qx);

		if(Math.abs((qx-ax)*kay - (qy-ay)*kax)/Math.sqrt(kax*kax+kay*kay) < tol)
			return true;

		return false;
	}

	public static boolean onLine(Point2D pktQ, Point2D pktA, Point2D pktB)
	{
		return onLine(pktQ.getX(), pktQ.getY(), pktA.getX(), pktA.getY(), pktB.getX(), pktB.getY());
	}

	/**
	 * This method determines whether two line segments <i>AB</i> and <i>CD</i> intersect and
	 * stores the coordinates of the intersection point in <i>interP</i> if it is not null.
	 * <p>
	 * The equation of the intersect point (X, Y) is:
	 * X = xA + tA*(xB-xA), Y = yA + tA*(yB-yA),
	 * where
	 * tA = (xA*(yD-yC) + xC*(yA-yD) + xD*(yC-yA))/((yB-yA)*(xD-xC)-(yD-yC)*(xB-xA)); (*a)
	 * also tB can be calculated. The segments intersect only if both tA and tB are
	 * strictly between 0 and 1.
	 */
	public static boolean lineLineIntersect(double xA, double yA, double xB, double yB,
									double xC, double yC, double xD, double yD, double[] interP)
	{
		// Zero means parallel or collinear segments, which are reported as not intersecting.
		double dDenominator = (yB-yA)*(xD-xC)-(yD-yC)*(xB-xA);

		if(dDenominator == 0) //parallel lines
			return false;

		// Touching at a shared vertex or at an end point on the other segment is not counted as a
		// crossing.
		if((xA == xC && yA == yC) || (xA == xD && yA == yD) ||
			(xB == xC && yB == yC) || (xB == xD && yB == yD)) //having common vertex
			return false;

		if(onLine(xA, yA, xC, yC, xD, yD) || onLine(xB, yB, xC, yC, xD, yD) ||
			onLine(xC, yC, xA, yA, xB, yB) || onLine(xD, yD, xA, yA, xB, yB))
			return false;

		double tA = (xA*(yD-yC)+xC*(yA-yD)+xD*(yC-yA))/(dDenominator), //(*a)
			tB = -(xA*(yC-yB)+xB*(yA-yC)+xC*(yB-yA))/(dDenominator),
			tmpTA = tA*(xB-xA);

		// Example: A=(0,0), B=(2,2), C=(0,2), D=(2,0) gives tA = tB = 0.5 and the point (1,1).
		if(tA > 0 && tA < 1 && tB > 0 && tB < 1) //intersect point lies between the end points of both segments
		{
			if(interP != null) {
				interP[0] = xA + tmpTA;
				interP[1] = yA + tA*(yB-yA);
			}
			return true;
		}
		return false;
	}

	public static boolean lineLineIntersect(Point2D pA, Point2D pB, Point2D pC, Point2D pD, Point2D pInt)
	{
		double [] interPointArr = null;

		if (pInt != null)
			interPointArr = new double[2];

		boolean bCrossing = lineLineIntersect(pA.getX(), pA.getY(), pB.getX(), pB.getY(),
						pC.getX(), pC.getY(), pD.getX(), pD.getY(), interPointArr);
		// pInt is overwritten even when there is no crossing; it then gets the zeros of the fresh
		// array.
		if (pInt != null)
			pInt.setLocation(interPointArr[0], interPointArr[1]);

		return bCrossing;
	}


	/**
	 * Counts repeated points, a vertex lying on another segment, or a proper crossing of two
	 * segments. Adjacent segments share a vertex, which lineLineIntersect ignores.
	 */
	public static boolean lineStringSelfIntersects(Point2D[] pts, boolean isClosed)
	{
		for(int i=0; i < pts.length-1;i++)
			for(int j=i+1;j<pts.length;j++)
			{
				// the first and last points of a closed line string may coincide
				if(!(i==0 && j==(pts.length-1) && isClosed) && pts[i].equals(pts[j]))
					return true;

				if(((j<(pts.length-1)) && onLine(pts[i], pts[j], pts[j+1])) ||
					onLine(pts[j], pts[i], pts[i+1]) ||(j<(pts.length-1) &&
					lineLineIntersect(pts[i], pts[i+1], pts[j], pts[j+1], null)))
					return true;
			}
		return false;
	}

	public static boolean lineStringsIntersect(Point2D[] pts1, Point2D[] pts2, boolean isClosed)
	{
		// Two identical two-point segments, in either direction, count as intersecting.
		if(pts1.length == 2 && pts2.length == 2 && (pts1[0].equals(pts2[0]) || pts1[0].equals(pts2[1])) &&
			(pts1[1].equals(pts2[0]) || pts1[1].equals(pts2[1])))
			return true;

		for(int i=0; i < pts1.length;i++)
			for(int j=0;j<pts2.length;j++)
			{
				if(pts1[i].equals(pts2[j]))
				{
					// In closed mode a shared point counts only if it is interior to at least one
					// of the strings.
					if(!isClosed || (i != 0 && i != pts1.length-1) ||
						(j != 0 && j != pts2.length-1))
						return true;
				}
				
				if(((j<(pts2.length-1)) && onLine(pts1[i], pts2[j], pts2[j+1])) ||
					(i< (pts1.length-1) && onLine(pts2[j], pts1[i], pts1[i+1])) ||
					(i<(pts1.length-1) && j<(pts2.length-1) &&
					lineLineIntersect(pts1[i], pts1[i+1], pts2[j], pts2[j+1], null)))
					return true;
		    }
		return false;
	}

    /**
	 * Calculates the subtended area of the polygon defined by Pts.
	 */
	public static double subtendedArea(Point2D[] pts)
	{
		double	accum = 0;

		// No closing term is added, so a closed ring must repeat its first point at the end.
		for(int i=0; i<pts.length-1; i++)
			accum += pts[i].getX()*pts[i+1].getY() - pts[i+1].getX()*pts[i].getY();

		return accum/2;
	}

	/**
	 * Computes the minimum bounding rectangle for a polygon defined by
	 * points pts.
	 */
	public static Rectangle2D computeMBR(Point2D[] pts)
	{
		// Returns null for a null or empty array; a single point gives a zero-size rectangle.
		if(pts == null || pts.length == 0)
			return null;

		double	minx, maxx, miny, maxy;

		minx = maxx = pts[0].getX();
		miny = maxy = pts[0].getY();

		for(int i=1; i<pts.length; i++)
		{
			minx = Math.min(minx, pts[i].getX());
			maxx = Math.max(maxx, pts[i].getX());
			miny = Math.min(miny, pts[i].getY());
			maxy = Math.max(maxy, pts[i].getY());
		}

		return new Rectangle2D.Double(minx, miny, maxx-minx, maxy-miny);
	}

	public static boolean lineStringSelfIntersects(double[] ordinates, int dimension, boolean isClosed)
	{
		if(ordinates == null || ordinates.length == 0 || dimension < 0)
			return false;

		// Any trailing ordinates that do not fill a whole point are ignored; a dimension of 0
		// passes the check above and then divides by zero.
		int		num = ordinates.length / dimension;
		double	x_co, y_co;
		Point2D[] pts = new Point2D[num];


		for(int i=0; i < num;i++)
		{
			x_co = ordinates[i*dimension];
			y_co = ordinates[i*dimension+1];
			pts[i] = new Point2D.Double(x_co, y_co);
		}

		return lineStringSelfIntersects(pts, isClosed);
	}
}
