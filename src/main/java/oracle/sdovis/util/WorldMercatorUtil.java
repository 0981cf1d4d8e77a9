/*
 * Converts between longitude/latitude in decimal degrees and world Mercator x/y in metres on the
 * WGS 84 ellipsoid, both for single points and for whole JSDOGeometry objects. The geometry
 * methods walk the ordinate array or the single point and call the point methods for each vertex.
 * The point methods share one set of static constants built at class load: axis, flattening,
 * eccentricity, its powers and the series coefficients. The forward path converts through toRadian
 * and the inverse path through toLatLong.
 */
package oracle.sdovis.util;

import java.awt.geom.Point2D;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.JSDOGeometry;

/**
 * Implement the EPSG 54004 (WGS 84 world Mercator) projection. 
 */
public class WorldMercatorUtil {

	private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    /**
     * Indexes 1 to 4 feed the central meridian (in radians), scale factor, false easting and false
     * northing below.
     */
    private static double[] mercParams = {0., 0., 1., 0., 0.};
    /**
     * WGS 84 semi-major axis in metres and inverse flattening.
     */
    private static double[] geodParams = {6378137. , 298.257223563};
    
    private static double falseEasting = mercParams[3];
    private static double falseNorthing = mercParams[4];
    private static double scaleFactor = mercParams[2];
    private static double centralMeridian = mercParams[1];
    private static double semiMajorAxis = geodParams[0];
    private static double flattening = 1./ geodParams[1];
    
    /**
     * These derived constants rely on static initialization running top to bottom, so each must
     * stay below the fields it reads; e² = 2f − f², about 0.00669 for WGS 84.
     */
    private static double eccentricity = Math.sqrt(2 * flattening - flattening * flattening);
    private static double pow4 = Math.pow(eccentricity, 4);
    private static double pow6 = Math.pow(eccentricity, 6);
    private static double pow8 = Math.pow(eccentricity, 8);
    
    /**
     * p1 to p4 are the e² to e⁸ coefficients of the sin 2χ term in the series that turns conformal
     * latitude χ back into geodetic latitude in mercatorToGeodetic.
     */
    private static double p1 = eccentricity * eccentricity / 2.;
    private static double p2 = 5 * pow4/ 24.;
    private static double p3 = pow6/ 12.;
    private static double p4 = 13 * pow8/ 360.;
	
	/**
	 * Convert lon/lat in decimal degree to world mercator projected x, y
	 * @param longitude longitude in decimal degree
	 * @param latitude latitude in decimal degree
	 * @param out x, y stored in out. if out is null, a new Point2D will be created and returned
	 * @return the x, y in Point2D
	 */
	public static Point2D geodeticToMercator(double longitude, double latitude, Point2D out)
	{
		// out is used as scratch storage for the radian values and is overwritten with x, y at the
		// end, so a caller may reuse one point for many calls.
		Point2D point = toRadian(longitude, latitude, out);
		double localLongitude = point.getX();
		double localLatitude = point.getY();
		// Example: longitude 180 becomes π radians, so x = 6378137 × π ≈ 20037508.34 m.
		double x = falseEasting + semiMajorAxis * scaleFactor * (localLongitude - centralMeridian);
	
		double sinLat = Math.sin(localLatitude);
		// y = a·k0·ln(tan(π/4 + φ/2)·((1 − e·sinφ)/(1 + e·sinφ))^(e/2)); at latitude 0 both
		// factors are 1, the log is 0 and y equals the false northing. Latitude is not clamped, so
		// values near ±90 give very large y.
		double constantPart = Math.tan(Math.PI/ 4. + localLatitude/ 2.);
		double varyingPart =Math.pow((1 - eccentricity * sinLat)/ (1 + eccentricity * sinLat), eccentricity/ 2.);
		double y = falseNorthing + semiMajorAxis * scaleFactor * Math.log(constantPart * varyingPart);
		
		if (out == null)
		{
			out = new Point2D.Double();
		}
		out.setLocation(x, y);
		return out;
	}
	
	/**
	 * Transform world mercator projected x/y to lon/lat in decimal degree
	 * @param x projected x
	 * @param y projected y
	 * @param out is the result point in lon/lat if null will be new Point2D.double
	 * 
	 * @return Point2D
	 */
	public static Point2D mercatorToGeodetic(double x, double y, Point2D out) {

		double xx = x;
		double yy = y;
		
		// First recovers the conformal latitude χ = π/2 − 2·atan(exp((FN − y)/(a·k0))); for y = 0
		// the exponential is 1, atan gives π/4 and χ is 0.
		yy = (Math.PI/2) - 2 * Math.atan2(
				Math.pow(Math.E, (falseNorthing - yy)/ (semiMajorAxis * scaleFactor)), 1.0);
		
		double q = Math.sin (2 * yy);
	
		double u1 = 7 * pow4/ 48.;
		double u2 = 29 * pow6/ 240.;
		double u3 = 811 * pow8/ 11520.;
		double q1 = Math.sin(4 * yy);
		
		double t1 = 7 * pow6/ 120.;
		double t2 = 81 * pow8/ 1120.;
		double r1 = Math.sin(6 * yy);
		
		double s = 4279 * pow8/ 161280.;
		double s1 = Math.sin(8 * yy);
	
		// Adds the series correction from conformal to geodetic latitude; at χ = 0 every sine is
		// 0, so latitude stays 0.
		double y2 = yy + ((p1 + p2 + p3 + p4)* q + (u1 + u2 + u3)* q1 + (t1 + t2)* r1 + s * s1);
	
		double tempx = xx;
		double tempy = y2;
	    
		// Inverts the linear x formula to get longitude in radians; x ≈ 20037508.34 gives π, which
		// toLatLong turns into 180 degrees. The result is not wrapped into −180..180.
		tempx = (tempx - falseEasting)/ (semiMajorAxis * scaleFactor);
	    
		tempx = tempx + centralMeridian;
	
		out = toLatLong(tempx, tempy, out);
	    return out;
	}
		
	private static Point2D toRadian(double longitude, double latitude, Point2D point)
	{
		// Wraps longitude into −180..180 by whole turns, e.g. 190 becomes −170 and 540 becomes
		// 180; latitude is only converted to radians.
		while (longitude < -180.)
			longitude = longitude + 360.;
		while (longitude > 180.)
			longitude = longitude - 360.;
		longitude = longitude * Math.PI/ 180.;
		latitude = latitude * Math.PI/ 180.;

		if (point == null)
		{
			point = new Point2D.Double();
		}
		point.setLocation(longitude, latitude);
		return point;
	}
	
	private static Point2D toLatLong(double longitude, double latitude, Point2D point)
	{
		// Converts radians back to degrees without any range wrapping.
		latitude = latitude * 180./ Math.PI;
		longitude = longitude * 180./ Math.PI;
		
		if (point == null)
		{
			point = new Point2D.Double();
		}
		
		point.setLocation(longitude, latitude);
		
	    return point;
	}
	
	/**
	 * Projects a whole geometry, tagging the result with 54004, the code named in the class
	 * comment, and keeping the input's type and element info.
	 */
	public final static JSDOGeometry geodeticToMercator(JSDOGeometry input)
	{
		// Ordinates are read as tuples of getDimensions() values, and the first two of each tuple
		// are projected; one Point2D is reused as the out parameter for every vertex.
		final double[] ordinatesArray = input.getOrdinatesArray();
		final Point2D lonLat = new Point2D.Double();
		JSDOGeometry geo = null;
		if (ordinatesArray != null)
		{
			final double[] projOrdinatesArray = ordinatesArray.clone();

			final int dim = input.getDimensions();
			for(int i = 0; i < ordinatesArray.length; i += dim)
			{
				geodeticToMercator(ordinatesArray[i], ordinatesArray[i+1], lonLat);
				projOrdinatesArray[i] = lonLat.getX();
				projOrdinatesArray[i+1] = lonLat.getY();
			}
			geo = new JSDOGeometry(input.getType(), 54004, input.getElemInfo(), projOrdinatesArray);
		}
		else
		{
			double[] point = input.getPoint();
			if (point != null)
			{
				WorldMercatorUtil.geodeticToMercator(point[0], point[1], lonLat);
				// A third point value is carried over only when present and not NaN; otherwise a
				// two-value point is built.
				if (point.length > 2 && !Double.isNaN(point[2]))
				{
					geo = new JSDOGeometry(lonLat.getX(), lonLat.getY(), point[2], 54004);
				}
				else
				{
					geo = new JSDOGeometry(lonLat.getX(), lonLat.getY(), 54004);
				}
			}
			else
			{
				// With neither ordinates nor a point, the problem is logged and the input is
				// returned unchanged instead of throwing.
				log.severe("Invalid input geometry.");
				geo = input;
			}
		}
		return geo;
	}

	/**
	 * Mirror of the forward geometry conversion: each vertex goes through the point inverse and
	 * the result is tagged with 8307.
	 */
	public final static JSDOGeometry mercatorToGeodetic(JSDOGeometry input)
	{
		final double[] ordinatesArray = input.getOrdinatesArray();
		final Point2D lonLat = new Point2D.Double();
		JSDOGeometry geo = null;
		if (ordinatesArray != null)
		{
			final double[] resultOrdinatesArray = ordinatesArray.clone();

			final int dim = input.getDimensions();
			for(int i = 0; i < ordinatesArray.length; i += dim)
			{
				mercatorToGeodetic(ordinatesArray[i], ordinatesArray[i+1], lonLat);
				resultOrdinatesArray[i] = lonLat.getX();
				resultOrdinatesArray[i+1] = lonLat.getY();
			}
			geo = new JSDOGeometry(input.getType(), 8307, input.getElemInfo(), resultOrdinatesArray);
		}
		else
		{
			double[] point = input.getPoint();
			if (point != null)
			{
				WorldMercatorUtil.mercatorToGeodetic(point[0], point[1], lonLat);
				if (point.length > 2 && !Double.isNaN(point[2]))
				{
					geo = new JSDOGeometry(lonLat.getX(), lonLat.getY(), point[2], 8307);
				}
				else
				{
					geo = new JSDOGeometry(lonLat.getX(), lonLat.getY(), 8307);
				}
			}
			else
			{
				log.severe("Invalid input geometry.");
				geo = input;
			}
		}
		return geo;
	}
}
