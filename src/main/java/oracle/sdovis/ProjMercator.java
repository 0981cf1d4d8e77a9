/*
 * Spherical Mercator projection: forward maps longitude and latitude in degrees to planar x and y
 * on a sphere of radius R, and inverse maps them back. The centre is stored in radians, and only
 * the central longitude shifts x; forward and inverse do not read the centre latitude. A false
 * easting and northing, zero after construction and changed by setOffset, is added by forward and
 * removed by inverse.
 */
package oracle.sdovis;

import java.awt.geom.Rectangle2D;

public class ProjMercator implements Proj
{
    private double R;

    private double clon, clat;
    private double easting, northing; 
    
    public ProjMercator()
    {
        // The default sphere radius is the Clarke 1866 semi-major axis.
        this( Spheroid.clarke1866.getSemiMajorAxis(), 0, 0 );
    }
    
    public ProjMercator( double lon )
    {
        this( Spheroid.clarke1866.getSemiMajorAxis(), lon, 0 );
    }
    
    public ProjMercator( double lon, double lat )
    {
        this( Spheroid.clarke1866.getSemiMajorAxis(), lon, lat );
    }
    
    public ProjMercator( double R, double lon, double lat )
    {
        this.R = R;
        // The central longitude is converted to radians and passed through Proj.util.Clip with
        // bounds of -2π and 2π.
        this.clon = 
            Proj.util.Clip( lon * (Math.PI / 180), 
                           -2.0 * Math.PI, 
                            2.0 * Math.PI);
        this.clat = lat * (Math.PI / 180);
        init();
    }
    
    public double[] save()
    {
        // Projection id 2, followed by R and the centre in radians.
        return new double[] { getProjId(), R, clon, clat };
    }
    
    public double getR()
    {
        return R;
    }
    
    public P2 getCenter()
    {
        return new P2( clon * (180 / Math.PI), clat * (180 / Math.PI) );
    }

    public Proj.P2 getOpposite()
    {
        return null;
    }

    public int getProjId()
    {
        return 2;
    }

    public Rectangle2D getBoundingBox(Rectangle2D src, Rectangle2D dst)
    {
        return null;
    }
    
    public final boolean forward( double lon, double lat, P2 result )
    {
        double x, y;
        double elon = lon * (Math.PI / 180);
        double elat = lat * (Math.PI / 180);
        x = R * util.adjustLon( elon - clon );
        
        final double S = Math.sin( elat );
        final double E = 0;
        // At latitude 90 the sine is exactly 1 and the formula would divide by zero, so y becomes
        // positive infinity, which isOddPoint reports. Latitude 0 gives S = 0 and y = 0, while x
        // is R times the longitude offset in radians.
        if ( S != 1.0 )
        {
            y = R * 0.5 * Math.log( (1.0+S)/(1.0-S) );
        }
        else
        {
            y = Double.POSITIVE_INFINITY;
        }
        
        result.set( x + easting, y + northing );

        return true;
    }

    public final boolean inverse(double x, double y, P2 result)
    {
        // An infinite y from a pole cannot be inverted. For y = 0, exp(0) = 1 and atan(1) = π/4,
        // so the latitude is π/2 − π/2 = 0.
        if ( Double.isInfinite( y ) ) return false;
        x -= easting;
        y -= northing;
        double rlon = clon + x/R;
        double rlat = Math.PI/2 - 2 * Math.atan( Math.exp( -y/R ) );
        rlon = util.adjustLon( rlon );
        result.set( rlon * (180 / Math.PI), rlat * (180 / Math.PI) );
        return true;
    }
    
    public void setOffset( double px, double py )
    {
        easting = px;
        northing = py;
    }
    
    public Proj.P2 getOffset()
    {
        return new P2( easting, northing );
    }

    public boolean isOddPoint(double x, double y)
    {
        return Double.isInfinite( y );
    }
    
    public double[] getBoundingGeom()
    {
        return null;
    }
    
    public double[] getParallel( double lat, 
                             double refLon)
    {
        CoordArray lst = new CoordArray( 180 * 8 );
        int c = 0;
        // Gives 721 points at the given latitude, from longitude 360 down to -360 in one-degree
        // steps.
        for( int i = 360; i >= -360; i-- )
        {
            lst.add( i, lat );
            c++;
        }
        return lst.getAll();
    }

    private void init()
    {
        easting = 0;
        northing = 0;
    }
}
