/*
 * Describes one spatial reference system (SRID, unit name, unit factor, coordinate system type and
 * spheroid) and uses it to size query windows, convert map scales and move geometries across the
 * ±180 longitude line. An instance is filled either by set() or by getSRS(), which parses the unit
 * name and factor out of a WKT string and classifies the system; until set() runs, the instance
 * methods see the field defaults. shift() sends each geometry down a single point, multipoint,
 * oriented point or general element path, and each path moves x ordinates by multiples of 360 to
 * meet the query window's x range. The static members share the distance and angular unit tables,
 * return fixed bounds for four SRIDs, and split a query rectangle that runs past those bounds into
 * two.
 */
package oracle.sdovis;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;

/**
 * SRS class
 * It provides functions to access Spatial Reference Systems.
 *
 */
public class SRS
{

  // coordination system type
  public static final int  UNDEFINED_CS = 0; // undefined
  /**
   * isGeodetic() compares against this value, and shift() returns geometries unchanged for every
   * other type.
   */
  public static final int  GEODETIC_CS  = 1; // geodetic (e.g., LONG/LAT)
  public static final int  PROJECTED_CS = 2; // projected
  public static final int  LOCAL_CS     = 3; // local (note: all ordinate values
  // are *not* in meters for local CS.)

  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  //This is only used when SRS is constructed by SRS(String) when user directly
  // modify SRTEXT in data source
  // it should *NOT* set for any other cases.
  private String mDataSource = null;

  // bounds of the SRIDs that support wrap around
  public static final double srid54004_minx = -20037508.3;
  /**
   * The x bounds are equal for all three SRIDs, while 54004 has slightly smaller y bounds than
   * 3785 and 3857; getSRSBounds copies them out in min x, min y, max x, max y order.
   */
  public static final double srid54004_maxx =  20037508.3;
  public static final double srid54004_miny = -74256949.8;
  public static final double srid54004_maxy =  74256949.8;
  public static final double srid3785_minx  = -20037508.3;
  public static final double srid3785_maxx  =  20037508.3;
  public static final double srid3785_miny  = -74299743.2;
  public static final double srid3785_maxy  =  74299743.2;
  public static final double srid3857_minx  = -20037508.3;
  public static final double srid3857_maxx  =  20037508.3;
  public static final double srid3857_miny  = -74299743.2;
  public static final double srid3857_maxy  =  74299743.2;

  /**
   * Only records theDataSource; every other field keeps its default until set() is called.
   */
  public SRS(String theDataSource)
  {
    mDataSource = theDataSource;
  }

  /**
   * Leaves SRID 0, a null unit, factor 1, UNDEFINED_CS and no spheroid until set() is called.
   */
  public SRS()
  {
  }

  /**
   * Sets the SRID, unit, conversion factor, coordinate system type and spheroid.
   */
  public void set(int srid, String unit, double conversionFactor, int SRS_Type, Spheroid spheroid)
  {
    // Nothing is checked. A unit not found in distUnitList makes the scale methods return -1 for
    // non-geodetic systems, and a null spheroid does the same for geodetic ones.
    this.srid             = srid;
    this.unit             = unit;
    this.conversionFactor = conversionFactor;
    this.csType           = SRS_Type;
    this.spheroid         = spheroid;
  }

  public boolean isGeodetic()
  {
    // Only csType is tested, so a geodetic system in any unit counts; the query window and scale
    // code also check the unit name where it matters.
    return (csType == GEODETIC_CS);
  }

  public int getCoordSysType()
  {
    return csType;
  }

  public int getSRID()
  {
    return srid;
  }

  public String getUnit()
  {
    return unit;
  }

  public double getConversionFactor()
  {
    return conversionFactor;
  }

  /**
   * Builds a window centred on (x, y) whose height is h in SDO units and whose width follows the
   * screen aspect ratio of dataWindow_loc; in decimal-degree geodetic systems the result is also
   * clamped to valid latitudes.
   */
  public Rectangle2D getOptimalQueryWindow(double x, double y, double h,
                                           Rectangle2D dataWindow_loc,
                                           VisContext theContext)
  {
    // A negative height is accepted and only its size is used.
    h = Math.abs(h);

    // When MapMaker.getUGP() is true, decimal-degree geodetic windows are computed by getQW4GP,
    // which also sets a projection on theContext; in every other case the code falls through to
    // the plain rectangle below.
    if (isGeodetic() && "DECIMAL DEGREE".equals(unit))
    {
      if (MapMaker.getUGP())
        return getQW4GP(x, y, h, dataWindow_loc, theContext);
    }

    // x, y, and h are in SDO units and dataWindow_loc is in screen units
    // compute query window (in SDO units)

    double r_wh = dataWindow_loc.getWidth()/dataWindow_loc.getHeight();

    double qh = h;
    // Example: h = 10 on an 800 by 400 pixel data window gives r_wh = 2 and qw = 20, so the window
    // spans x-10 to x+10 and y-5 to y+5.
    double qw = qh * r_wh;

    log.finest("*** isGeodetic=" + isGeodetic() + ", unit=" + unit);

    Rectangle2D qw_loc = new Rectangle2D.Double(x - qw / 2,
                                                y - qh / 2,
                                                qw,
                                                qh);

    // ===========================================
    // for geodetic coordinate system, we adjust
    // query window's lower-left and upper-right
    // coordinates in order not to exceed the valid
    // domain of latitudes/longtitudes. Only do it
    // for Decimal degree for now.
    // ===========================================
    if (isGeodetic() && "DECIMAL DEGREE".equals(unit))
    {
      // Longitude is changed only when the window is at least 360 wide, so a narrower window may
      // still reach past ±180; latitude is clamped on both sides.
      boolean bAdjusted = false;

      double minx = qw_loc.getMinX();
      double miny = qw_loc.getMinY();
      double maxx = qw_loc.getMaxX();
      double maxy = qw_loc.getMaxY();

      log.finest("before adjusting: minX = " + minx + ", maxX=" + maxx + " minY=" + miny +
                 ", maxY=" + maxy + "  w=" + qw + ", h=" + qh);

      // longitude

      if (qw >= 360)
      {
        double deltax1 = (180 - Math.abs(x));
        double deltax2 = Math.abs(x);
        // deltax1 becomes 180 when x is nearer the date line than the prime meridian (|x| > 90).
        // Example: x = 120 gives 60 < 120, so the window becomes 0..360; x = 30 gives 150 < 30
        // false, so it becomes -180..180.
        deltax1 = (deltax1 < deltax2)?180:0;

        if (Double.compare(deltax1, 0) == 0)
        {
          minx = -180;
          maxx = 180;
        }
        else
        {
          minx = 0;
          maxx = 360;
        }
        bAdjusted = true;
      }

      // latitude
      if (miny < -90)
      {
        // Example: y = 80 with h = 40 gives miny 60 and maxy 100; maxy is cut to 90, so the
        // rebuilt window is 30 high.
        miny = -90;
        bAdjusted = true;
      }

      if (maxy > 90)
      {
        maxy = 90;
        bAdjusted = true;
      }

      log.finest("After adjusting: minX = " + minx + ", maxX=" + maxx + " minY=" + miny +
                 ", maxY=" + maxy + "  w=" + qw + ", h=" + qh);
      if (bAdjusted)
      {
        log.warning("Resizing query window to be within valid bounds.");
      	// The window is rebuilt from the adjusted corners only when something changed; otherwise
      	// the first rectangle is returned unchanged.
      	qw_loc = new Rectangle2D.Double(minx,
                                        miny,
                                        maxx - minx,
                                        maxy - miny);
      }
    }

    return qw_loc;

  } // getOptimalQueryWindow

  /**
   * Corner form of the same query: it uses GlobalVisContext.getUgp() rather than
   * MapMaker.getUGP(), and without that flag it returns the corners as given, with none of the
   * latitude or longitude clamping of the other overload.
   */
  public Rectangle2D getOptimalQueryWindow(double x1,
                                           double y1,
                                           double x2,
                                           double y2,
                                           Rectangle2D dataWindow_loc,
                                           VisContext theContext)
  {

    if (isGeodetic() && "DECIMAL DEGREE".equals(unit))
    {
      if (GlobalVisContext.getUgp())
      {
        // Only the centre and the height go to getQW4GP; that method derives the width itself from
        // dataWindow_loc.
        double x =  x1 + (x2-x1)/2.0;
        double y =  y1 + (y2-y1)/2.0;
        double h = y2-y1;
        return getQW4GP(x, y, Math.abs(h), dataWindow_loc, theContext);
      }
    }

    return new Rectangle2D.Double(x1,y1,x2-x1,y2-y1);

  } // getOptimalQueryWindow

  private Rectangle2D getQW4GP(double x, double y, double h,
                               Rectangle2D dataWindow_loc,
                               VisContext theContext)
  {
    h = Math.abs(h);

    // One-element array used as an out parameter: ProjAzEd.getQueryWindow stores the projection it
    // chose in fProj[0].
    Proj fProj[] = new Proj[1];

    Rectangle2D retQW = null;
    retQW = ProjAzEd.getQueryWindow(x, y, h, dataWindow_loc, fProj);

    // Side effect: the chosen projection is stored on theContext, so theContext must not be null
    // here.
    theContext.setProjection(fProj[0]);

    return retQW;
  } // getQW4GP

  /**
   * Stays null when getSRS found no spheroid in the WKT; the geodetic scale methods then return
   * -1.
   */
  private Spheroid spheroid = null;

  public Spheroid getSpheroid()
  {
    return spheroid;
  }

  /**
   * Computes scale / (meterPerInch * mplun); DPI appears in both mppx and the numerator, so it
   * cancels. Example: a METER system gives mplun = 1 and returns scale / 0.0254, about 39.37 times
   * scale. getScreenInchScale undoes this for the same point.
   */
  public double getRatioScale(double scale, java.awt.geom.Point2D pt)
  {
    Double dopt = getDistanceConversionFactor(unit);
    boolean isGeodetic = isGeodetic();

    // -1 is the failure value: the unit is not in distUnitList (looked up in upper case) and the
    // system is not geodetic, so no length per unit is known.
    if (dopt == null && !isGeodetic)
    {
      return -1;
    }

    double mplun = -1;

    if (isGeodetic)
    {
      // A geodetic system with no spheroid cannot measure a degree, so the method also returns -1.
      if (spheroid == null)
      {
        return -1;
      }

      double[] p1 = new double[2], p2 = new double[2];
      // The two points share a longitude and differ by one degree of latitude, in radians; with no
      // point given they lie on the equator at longitude 0. Non-geodetic systems ignore pt.
      if (pt == null)
      {
        // ((0,0), (0, pi/180))
        p1[0] = 0;
        p2[0] = p1[0];
        p1[1] = 0;
        p2[1] = Math.PI/180;
      }
      else
      {
        // ((pt.x, pt.y), (pt.x, pt.y+1))
        p1[0] = pt.getX()*Math.PI/180;
        p2[0] = p1[0];
        p1[1] = pt.getY()*Math.PI/180;
        p2[1] = (pt.getY()+1)*Math.PI/180;
      }

      // mplun is the reciprocal of the ground distance Util.dist reports for that one-degree step
      // on the spheroid.
      mplun = 1/Util.dist(p1, p2, spheroid.getSemiMajorAxis(),
        Math.sqrt(1-spheroid.getEccentricity2()), spheroid.getFlattening());
    }
    else
    {
      mplun = 1/dopt.doubleValue(); // meter per unit
    }

    double meterPerInch = 0.0254;
    // distUnitList is public and can be changed, so the INCH entry is read at run time and 0.0254
    // is only the fallback when it is missing.
    Double inch = getDistanceConversionFactor("INCH");
    if (inch != null)
    {
      meterPerInch = inch.doubleValue();
    }

    // meter per pixel
    double mppx = meterPerInch/getDPI();
    double ratio = (scale/getDPI())/(mppx*mplun);
    return ratio;
  }

  /**
   * Returns scale * meterPerInch * mplun, again with DPI cancelling; for the same unit, spheroid
   * and point, feeding it getRatioScale(s) gives back s.
   */
  public double getScreenInchScale(double scale, Point2D pt)
  {
    Double dopt = getDistanceConversionFactor(unit);
    boolean isGeodetic = isGeodetic();

    if (dopt == null && !isGeodetic)
    {
      return -1;
    }

    double mplun = -1;

    if (isGeodetic)
    {
      if (spheroid == null)
      {
        return -1;
      }

      double[] p1 = new double[2], p2 = new double[2];
      if (pt == null)
      {
        // ((0,0), (0, pi/180))
        p1[0] = 0;
        p2[0] = p1[0];
        p1[1] = 0;
        p2[1] = Math.PI/180;
      }
      else
      {
        // ((pt.x, pt.y), (pt.x, pt.y+1))
        p1[0] = pt.getX()*Math.PI/180;
        p2[0] = p1[0];
        p1[1] = pt.getY()*Math.PI/180;
        p2[1] = (pt.getY()+1)*Math.PI/180;
      }

      mplun = 1/Util.dist(p1, p2, spheroid.getSemiMajorAxis(),
        Math.sqrt(1-spheroid.getEccentricity2()), spheroid.getFlattening());
    }
    else
    {
      mplun = 1/dopt.doubleValue(); // meter per unit
    }

    double meterPerInch = 0.0254;
    Double inch = getDistanceConversionFactor("INCH");
    if (inch != null)
    {
      meterPerInch = inch.doubleValue();
    }

    // meter per pixel
    double mppx = meterPerInch/getDPI();
    double ratio = scale * mppx * mplun * getDPI();
    return ratio;
  }

  // srid, cs type (CoordSysType) and unit are used to shift JGeometry
  // for wrap around support
  private int srid = 0;

  private String unit = null;

  /**
   * Stored by set() and returned by getConversionFactor(), but the scale methods look the unit up
   * in distUnitList instead of reading this field.
   */
  private double conversionFactor = 1;
  private int csType = UNDEFINED_CS;

  // ================================
  // Modifications for wrap around support
  // ================================

  public JSDOGeometry shift(JSDOGeometry jg, Rectangle2D query_loc)
  {
    // Wrap around applies only to geodetic systems; projected, local and undefined ones get the
    // same object back.
    if (!isGeodetic())
    {
      return jg;
    }

    // A geometry less than 180 wide whose MBR already lies inside the window's x range is returned
    // as is; any other case is rebuilt, and the result may be null.
    boolean b1 = isMBRSmall(jg);
    boolean b2 = isMBRInWindow(jg, query_loc);

    if (b1 && b2)
    {
      return jg;
    }

    if (jg.isPoint())
    {
      if (jg.isOrientedPoint())
      {
        return shiftOrientedPoint(jg, query_loc);
      }
      else
        return shiftSinglePoint(jg, query_loc);
    }
    else if (jg.isMultiPoint())
    {
      if (jg.isOrientedMultiPoint())
        return shiftOrientedPoint(jg, query_loc);
      else
        return shiftMultiPoint(jg, query_loc);
    }

    return shiftRegularGeometry(jg, query_loc);
  }

  /**
   * The new point carries this SRS's srid rather than the input geometry's, and keeps a third
   * ordinate only when one is present and not NaN.
   */
  private JSDOGeometry shiftSinglePoint(JSDOGeometry jg, Rectangle2D query_loc)
  {
    double[] p = jg.getPoint();
    if (p == null)
    {
      return null;
    }

    double x = shiftPoint(p[0], query_loc.getMinX(), query_loc.getMaxX());
    JSDOGeometry newJg = null;
    if (p.length > 2 && !Double.isNaN(p[2]))
    {
      newJg = new JSDOGeometry(x, p[1], p[2],  srid);
    }
    else
    {
      newJg = new JSDOGeometry(x, p[1], srid);
    }

    return newJg;
  }

  private JSDOGeometry shiftMultiPoint(JSDOGeometry jg,  Rectangle2D query_loc)
  {
    int dim = jg.getDimensions();
    double[] ords = jg.getOrdinatesArray();
    if (ords == null)
    {
      return null;
    }

    int[] elemInfo = jg.getElemInfo();
    // A single triple means one point cluster whose point count sits in elemInfo[2]; otherwise
    // each triple describes one point, so the count is elemInfo.length / 3.
    int b4 = (elemInfo.length == 3)?1:0;
    int numPoints = 0;

    if (b4 != 0)
    {
      numPoints = elemInfo[2];
    }
    else
    {
      numPoints = elemInfo.length/3;
    }

    // An empty point list gives null rather than a geometry.
    if (numPoints < 1)
    {
      return null;
    }

    // The element info is copied unchanged because shifting changes no ordinate count.
    int[] newElemInfo = new int[elemInfo.length];

    for (int iii=0; iii<elemInfo.length; iii++)
    {
      newElemInfo[iii] = elemInfo[iii];
    }

    double[] newOrds = new double[ords.length];

    double queryLeft = query_loc.getMinX();
    double queryRight = query_loc.getMaxX();
    for (int iii=0; iii<numPoints; iii++)
    {
      int ni = iii*dim;
      // Each point's x is moved on its own, so points of one multipoint can end up on different
      // sides of the window.
      newOrds[ni] = shiftPoint(ords[ni], queryLeft, queryRight);
      for (int jjj=1; jjj<dim; jjj++)
      {
        newOrds[ni+jjj] = ords[ni+jjj];
      }
    }

    return copyJGeometry(jg, newElemInfo, newOrds);
  }

  private JSDOGeometry shiftOrientedPoint(JSDOGeometry jg,  Rectangle2D query_loc)
  {
    int dim = jg.getDimensions();
    double[] ords = jg.getOrdinatesArray();
    if (ords == null)
    {
      return null;
    }

    int[] elemInfo = jg.getElemInfo();

    int numPoints = 0;

    // Six element info entries are counted per point, and the ordinates are read in groups of
    // dim+2; for example, dim 2 gives four ordinates per point, of which only the first is
    // shifted.
    numPoints = elemInfo.length/(6);

    if (numPoints < 1)
    {
      return null;
    }

    int[] newElemInfo = new int[elemInfo.length];

    for (int iii=0; iii<elemInfo.length; iii++)
    {
      newElemInfo[iii] = elemInfo[iii];
    }

    double[] newOrds = new double[ords.length];

    double queryLeft = query_loc.getMinX();
    double queryRight = query_loc.getMaxX();
    for (int iii=0; iii<numPoints; iii++)
    {
      int ni = iii*(dim+2);
      newOrds[ni] = shiftPoint(ords[ni], queryLeft, queryRight);
      for (int jjj=1; jjj<dim+2; jjj++)
      {
        newOrds[ni+jjj] = ords[ni+jjj];
      }
    }

    return copyJGeometry(jg, newElemInfo, newOrds);
  }


  /**
   * Walks the element triples (offset, etype, interpretation), prepares each element's ordinates,
   * picks a shift with computeShiftDirection and emits zero, one or two copies through addElement,
   * renumbering the offsets as it goes.
   */
  private JSDOGeometry shiftRegularGeometry(JSDOGeometry jg,
                                       Rectangle2D query_loc)
  {
    double[] ords = jg.getOrdinatesArray();
    if (ords == null)
    {
      return null;
    }

    boolean bSmallMBR = isMBRSmall(jg);
    int dim = jg.getDimensions();

    int[] elemInfo = jg.getElemInfo();

    // First check mbr property and see if any shifting is necessary
    boolean b4 = (elemInfo.length > 3);

    int k=0;
    int o;
    int oo;
    int etype;
    int interp;

    ArrayList ol =
      new ArrayList(ords.length);  // ordinates list
    ArrayList ail =
      new ArrayList(elemInfo.length); // elem info list
    ArrayList ol2 =
      new ArrayList();
    int iii = 0;

    // When the first two triples share an offset, the first triple is copied unchanged and
    // processing starts from the second one.
    if (b4 && (elemInfo[3] - elemInfo[0] == 0))
    {
      // check to see if we do not need to process optimization point
      iii= 3;

      ail.add(new Integer(elemInfo[0]));
      ail.add(new Integer(elemInfo[1]));
      ail.add(new Integer(elemInfo[2]));
    }
    else
      iii = 0;

    while (iii < elemInfo.length)
    {

      o = elemInfo[iii] - 1; // get offset

      etype = elemInfo[iii+1];
      interp = elemInfo[iii+2];

      if (iii + 3 < elemInfo.length)
      {
        // k is the element's ordinate count. Example: elemInfo [1,1003,1, 11,2003,1] with 20
        // ordinates gives k = 11 - 1 = 10 for the first element and 20 - 11 + 1 = 10 for the last.
        k = elemInfo[iii+3] - elemInfo[iii];
      }
      else
        k = ords.length - elemInfo[iii] + 1;

      ol2.clear();

      // Point elements (etype ending in 01), and any element when the whole MBR is under 180 wide,
      // are copied raw. Other elements are made contiguous: optimized rectangles (etype ending in
      // 03 with interpretation 3) by prepareRectangle, everything else by prepareOtherShape.
      if ((etype % 100 != 1) && (!bSmallMBR))
      {
        if ((etype % 100 == 3) && (interp == 3))
          prepareRectangle(ol2, dim, ords, o);
        else
          prepareOtherShape(ol2, dim, ords, o, k);
      }
      else
      {
        for (oo=o; oo< o+k; oo++)
          ol2.add(new Double(ords[oo]));
      }

      int keep = computeShiftDirection(ol2, dim, query_loc.getMinX(), query_loc.getMaxX());

      boolean wrapped = false;

      // keep 1, 4 and 5 add the element in place, 2 and 4 add a copy shifted -360, and 3 and 5 add
      // one shifted +360; keep 0 drops the element entirely.
      if (keep == 1 || keep == 4 || keep == 5)
        addElement(ail, ol, ol2, dim, etype, interp, 0);

      // add left parts
      if (keep == 2 || keep == 4)
        addElement(ail, ol, ol2, dim, etype, interp, -360);

      // add right parts
      if (keep == 3 || keep == 5)
        addElement(ail, ol, ol2, dim, etype, interp, 360);

      iii += 3;

      wrapped = (keep == 4 || keep == 5) ? true : false;

    }

    // Null when every element was dropped for lying outside the window.
    if (ail.size() == 0)
      return null;

    // reconstruct jgeometry
    double[] newOrds = new double[ol.size()];
    for (iii=0; iii<newOrds.length; iii++)
    {
      newOrds[iii] = ((Double) ol.get(iii)).doubleValue();
    }

    int[] newElemInfo = new int[ail.size()];
    for (iii=0; iii<newElemInfo.length; iii++)
    {
      newElemInfo[iii] = ((Integer) ail.get(iii)).intValue();
    }

    return copyJGeometry(jg, newElemInfo, newOrds);
  }

  private JSDOGeometry copyJGeometry(JSDOGeometry jg, int[] elemInfo,
                                     double[] ordinates)
  {

    // Rebuilds a full SDO-style type code from the geometry type, the dimension in the thousands
    // and, for LRS geometries, the measure position in the hundreds. Example: type 3 in 2D gives
    // 2003; an LRS line of type 2 in 3D gives 3302.
    int newType = jg.getType();
    int dim = jg.getDimensions();
    newType += dim*1000;

    if (jg.isLRSGeometry())
      newType += dim*100;

    return new JSDOGeometry(newType, jg.getSRID(), elemInfo, ordinates);
  }

  // fills ol2 with the element's ordinates, moving the parts that lie
  // across the date line by 360 degrees so the element stays contiguous
  private void prepareOtherShape(ArrayList ol2, int dim,
                                 double[] ords, int o, int num)
  {

    // num / dim is the vertex count, so num is taken to be a whole multiple of dim and at least
    // dim.
    boolean jumpEdge = false;
    boolean rightDirection = false;
    int jj = 0;

    boolean[] keepPart = new boolean[num/dim];

    keepPart[jj] = true;
    // jj indexes the x of vertex kk in ords, starting with the second vertex so each x can be
    // compared with the one before it.
    jj = o + dim;

    ol2.clear();

    int kk=1;

    while (kk < keepPart.length)
    {
      // A jump of more than 180 between neighbouring x values is taken as a crossing of the ±180
      // line, and each crossing flips the part flag.
      if (Math.abs(ords[jj] - ords[jj-dim]) > 180)
      {
        // this is part that involves crossing International Date line
        keepPart[kk] = !keepPart[kk-1];

        if (!jumpEdge)
        {
          // The direction comes only from the first crossing. A jump upward (for example from 179
          // to -179 is downward, from -179 to 179 is upward) puts the far part on the left, so it
          // gets -360; a downward jump gives +360.
          if (ords[jj] > ords[jj-dim])
            rightDirection = false;
          else
            rightDirection = true;
        }

        jumpEdge = true;
      }
      else
      {
        keepPart[kk] = keepPart[kk-1];
      }

      kk++;
      jj = o + dim*kk;
    }

    if (!jumpEdge)
    {
      for (kk = o; kk< o+num; kk++)
        ol2.add(new Double(ords[kk]));
    }
    else
    {

      for (kk=0; kk< keepPart.length; kk++)
      {
        double x = ords[o+kk*dim];

        // Example: x values 170, 179, -179, -170, 175 flip at -179 and again at 175, giving 170,
        // 179, 181, 190, 175, one contiguous run.
        if (keepPart[kk] != keepPart[0])
        {
          if (rightDirection)
            ol2.add(new Double(x + 360));
          else
            ol2.add(new Double(x - 360));
        }
        else
          ol2.add(new Double(x));

        for (int jjj=1; jjj < dim; jjj++)
        {
          ol2.add(new Double(ords[o+kk*dim+jjj]));
        }
      }
    }
  }

  private static boolean isMBRSmall(JGeometry jg)
  {
    double[] mbr = jg.getMBR();

    if (mbr == null)
      return true;

    // The MBR holds all minimums then all maximums, so mbr[length/2] is max x (index 2 in 2D, 3 in
    // 3D). A width under 180 counts as small, and a missing MBR also counts as small.
    return (mbr[mbr.length/2] - mbr[0]) < 180;
  }

  private static boolean isMBRInWindow(JGeometry jg, Rectangle2D query_loc)
  {
    double queryLeft = query_loc.getMinX();
    double queryRight = query_loc.getMaxX();

    // A full-extent window contains everything; otherwise only the x range is compared, and y is
    // ignored.
    if (Util.isFullExtent(queryLeft, queryRight, query_loc.getMinY(), query_loc.getMaxY()))
    {
      return true;
    }

    double[] mbr = jg.getMBR();

    if (mbr == null)
      return true;

    boolean bInWindow =  (mbr[0] >=  queryLeft && mbr[mbr.length/2] <=  queryRight);

    return  bInWindow;
  }

  private void prepareRectangle(ArrayList ol, int dim, double[] ords, int o)
  {
    // first position is the left corner, second the right corner

    double x_left = ords[o];
    // The two corners are lower-left then upper-right, so a right x below the left x means the box
    // crosses ±180. Example: 170 and -170 become 170 and 190.
    double x_right = ords[o+dim];

    if (x_right < x_left)
      x_right += 360;

    // first position
    ol.add(new Double(x_left));

    for (int jjj=1; jjj < dim; jjj++)
      ol.add(new Double(ords[o+jjj]));

    ol.add(new Double(x_right));

    for (int jjj=1; jjj < dim; jjj++)
      ol.add(new Double(ords[o+dim+jjj]));
  }

  private void addElement(ArrayList ail, ArrayList ol, ArrayList ol2, int dim,
                          int etype, int interp, double delta)
  {

    Double dd;

    int oo;

    // Offsets are 1-based positions in the output ordinates, so each copy points just past what
    // has already been written. Example: after a 10-ordinate element the next triple gets offset
    // 11.
    ail.add(new Integer(ol.size() + 1));
    ail.add(new Integer(etype));
    ail.add(new Integer(interp));

    double x;
    for (oo=0; oo < ol2.size(); oo = oo + dim)
    {
      x = ((Double) ol2.get(oo)).doubleValue();
      // Only x is moved by delta; the other ordinates are the same Double objects as in ol2.
      dd = new Double(x + delta);
      ol.add(dd);

      for (int jjj=1; jjj< dim; jjj++)
      {
        ol.add(ol2.get(oo+jjj));
      }
    }
  }

  // 0: not within the query window
  // 1: keep in place
  // 2: shift left by 360
  // 3: shift right by 360
  // 4: keep in place and add a copy shifted left
  // 5: keep in place and add a copy shifted right
  private int computeShiftDirection(ArrayList al, int dim,
                                    double queryLeft, double queryRight)
  {
    // assume, X = Longtitude, Y = Latitude
    // queryLeft = Left = least X, queryRight = Right, greatest X

    if (al.size() < 1)
      return 0;

    // A window wider than 360 already overlaps every position, so the element is kept in place
    // with no copies.
    if (Math.abs(queryRight - queryLeft) > 360)
      return 1; // save out

    // The element's x extent is taken from every dim-th value starting at index 0, that is, from
    // each vertex's first ordinate.
    double minX = ((Double) al.get(0)).doubleValue();
    double maxX = minX;

    double x;
    boolean b0 = false;
    boolean b1 = false;
    boolean b2 = true;

    for (int i=dim; i < al.size(); i=i+dim)
    {
      x = ((Double) al.get(i)).doubleValue();

      if (x < minX) minX = x;
      if (x > maxX) maxX = x;
    }

    // b0, b1 and b2 test whether the x extent overlaps the window unshifted, shifted -360 or
    // shifted +360. Example: a window 160..200 and an element from -175 to -165 overlap only at
    // +360 (185..195), so the method returns 3.
    b0 = !(minX > queryRight || maxX < queryLeft);
    b1 = !(minX - 360 > queryRight || maxX - 360 < queryLeft);
    b2 = !(minX + 360 > queryRight || maxX + 360 < queryLeft);

    if (!b0 && !b1 && !b2)
      return 0; // nothing to return

    if (b0 && !b1 && !b2)
      return 1;

    if (!b0 && b1 && !b2)
      return 2;

    if (!b0 && !b1 && b2)
      return 3;

    if (b0 && b1 && !b2)
      return 4;

    if (b0 && !b1 && b2)
      return 5;

    // Reached when the -360 and +360 copies would both overlap; the element is then kept in place
    // only.
    return 1;
  }

  private static double shiftPoint(double x, double queryLeft, double queryRight)
  {
    double xp = x;
    // Moves x by whole turns of 360 into the window. Example: window 170..200 turns -175 into 185.
    // When no turn lands inside (window 10..20, x = 25 reaches -335), the first x is returned
    // unchanged.
    while (xp < queryLeft)
      xp += 360;

    while (xp > queryRight)
      xp -= 360;

    if (xp >= queryLeft && xp <= queryRight)
    {
      return xp;
    }

    return x;
  }

  //====================================
  // End of Modifications for wrap around support
  //====================================

  public static final JSDOGeometry proj(JSDOGeometry jg, Proj proj, int newSRID)
  {
    // Sends the first two ordinates of every vertex through proj.forward, reusing one Proj.P2 for
    // each call; ordinates past the second in each vertex are not copied, so they stay 0.0 in
    // out_xy. Element info and type are reused, and the SRID becomes newSRID.
    double[] xy = jg.getOrdinatesArray();
    Proj.P2 out = new Proj.P2();
    if (xy != null)
    {
      double[] out_xy = new double[xy.length];
      int dim = jg.getDimensions();
      for (int i=0; i<xy.length; i+=dim)
      {
        proj.forward(xy[i], xy[i+1], out);
        out_xy[i] = out.x;
        out_xy[i+1] = out.y;
      }
      return new JSDOGeometry(jg.getType(), newSRID, jg.getElemInfo(), out_xy);
    }
    else
    {
      // Geometries with no ordinate array are taken as single points; without a point either, null
      // is returned after logging.
      double[] pt = jg.getPoint();
      if (pt == null)
      {
        log.severe("Invalid input geometry in proj().");
        return null;
      }

      proj.forward(pt[0], pt[1], out);

      if (pt.length > 2 && !Double.isNaN(pt[2]))
      {
        return new JSDOGeometry(out.x, out.y, pt[2], newSRID);
      }
      else
      {
        return new JSDOGeometry(out.x, out.y, newSRID);
      }
    }
  }

  /**
   * Distance units are in metres per unit and angular units in radians per unit (RADIAN is 1.0).
   * Keys are upper case because lookups upper-case the name first, and both tables are public and
   * shared by every caller.
   */
  public static Hashtable distUnitList = new Hashtable(79);
  public static Hashtable angularUnitList = new Hashtable(17);
  static
  {
    distUnitList.put("CENTIMETER", new Double(0.01));
    distUnitList.put("CHAIN", new Double(20.1168));
    distUnitList.put("CHN_BEN", new Double(20.116782500000000));
    distUnitList.put("CHN_SRS", new Double(20.1167651));
    distUnitList.put("CL_FT", new Double(0.304797265));
    distUnitList.put("CM", new Double(0.01));
    distUnitList.put("FATHOM", new Double(1.8288));
    distUnitList.put("FOOT", new Double(0.3048));
    distUnitList.put("U.S. FOOT", new Double(0.3048));
    distUnitList.put("INCH", new Double(0.0254));
    distUnitList.put("IND_FT", new Double(0.304799518));
    distUnitList.put("IND_YARD", new Double(0.914398554));
    distUnitList.put("KILOMETER", new Double(1000));
    distUnitList.put("KM", new Double(1000));
    distUnitList.put("LINK", new Double(0.201166195));
    distUnitList.put("LINK_BEN", new Double(0.201167651));
    distUnitList.put("LINK_SRS", new Double(0.201167651));
    distUnitList.put("M", new Double(1));
    distUnitList.put("METER", new Double(1));
    distUnitList.put("METRE", new Double(1));
    distUnitList.put("MILE", new Double(1609.344));
    distUnitList.put("MILLIMETER", new Double(0.001));
    distUnitList.put("MM", new Double(0.001));
    distUnitList.put("MOD_USFT", new Double(0.304812253));
    distUnitList.put("NAUT_MILE", new Double(1852));
    distUnitList.put("ROD", new Double(5.0292));
    distUnitList.put("SRS_YARD", new Double(0.914398415));
    distUnitList.put("SURVEY_FOOT", new Double(0.3048006));
    distUnitList.put("YARD", new Double(0.9144));

    angularUnitList.put("DECIMAL DEGREE",   new Double(0.017453292519943295));
    angularUnitList.put("RADIAN",           new Double(1.0));
    angularUnitList.put("DECIMAL MINUTE",   new Double(0.0002908882086657216));
    angularUnitList.put("DECIMAL SECOND",   new Double(0.00000484813681109536));
    angularUnitList.put("GON",              new Double(0.015707963267948967));
    angularUnitList.put("GRAD",             new Double(0.015707963267948967));
  }

  /**
   * Delegates to SRSConstants, so both scale methods follow that setting.
   */
  public static int getDPI()
  {
    return SRSConstants.getDPI();
  }

  /**
   * Example: "meter" is looked up as "METER" and gives 1.0; a null or unknown name gives null.
   */
  public static Double getDistanceConversionFactor(String unitStr)
  {
    if (unitStr == null)
    {
      return null;
    }

    unitStr = unitStr.toUpperCase();

    return (Double) distUnitList.get(unitStr);
  }

  /**
   * Both getters return the live shared tables, so any change a caller makes is seen everywhere.
   */
  public static Hashtable getDistanceUnitList()
  {
    return distUnitList;
  }

  public static Hashtable getAngularUnitList()
  {
    return angularUnitList;
  }

  //this api decides the type of coord sys and only impact on shift function by
  // looking at whether "==GEODETIC" only.
  // unit and spheroid are used in getRatioScale() for geodetic coord sys only.
  public static SRS getSRS(int srid, String wkt)
  {
    // Returns null for SRID 0 or below. With no WKT, only 999999 gives an SRS, a unitless
    // undefined system with factor 1; any other SRID gives null.
    SRS srs = null;

    if (srid <= 0)
    {
      return null;
    }

    if (wkt == null || wkt.length() == 0)
    {
      // cartesian coord sys.
      if (srid == 999999)
      {
        srs = new SRS();
        srs.set(srid, null, 1, UNDEFINED_CS, null);

        return srs;
      }

      return null;
    }

    srs = new SRS(null);

    int     l = 0;
    int     m = 0;
    String  v = null;
    double  k = 0;

    int CS_TYPE = UNDEFINED_CS;

    // Upper-casing here means the stored unit name is also upper case, which matches the unit
    // table keys.
    wkt = wkt.toUpperCase();
    // PROJCS is tested first because projected WKT nests a GEOGCS section; text that matches none
    // of the three keywords stays UNDEFINED_CS.
    if (wkt.indexOf("PROJCS") >= 0)
      CS_TYPE = PROJECTED_CS;

    else if (wkt.indexOf("GEOGCS") >= 0)
      CS_TYPE = GEODETIC_CS;

    else if (wkt.indexOf("LOCAL_CS") >= 0)
      CS_TYPE = LOCAL_CS;

    Spheroid SRS_Spheroid = Spheroid.getSpheroid(wkt);// null if no spheroid

    // Now find the unit name

    l = wkt.lastIndexOf("UNIT");

    // The last UNIT in the text is used, which in projected WKT is the outer linear unit after the
    // nested geographic one. Example: ...GEOGCS[...UNIT["DEGREE",...]]...UNIT["METER",1.0]] yields
    // METER.
    if (l < 0)
    {
      log.severe("cannot find UNIT parameter in wkt.");
      return null;
    }

    Hashtable dd = null;

    try
    {
      // These scans do no bounds checks; malformed text runs past the end, and the outer catch
      // turns that into a logged null.
      while (wkt.charAt(l) != '[')
      {
        l++;
      }
      while (wkt.charAt(l) != '"')
      {
        l++;
      }

      l++;

      m = l;

      while (wkt.charAt(l) != '"')
        l++;

      v = wkt.substring(m, l);  // get unit name

      if (v== null || v.length() == 0)
      {
        log.severe("no unit name.");
        return null;
      }

      while (wkt.charAt(l) != ',')
      {
        l++; m=l;
      }

      // On entry l sits on the comma after the name. The factor is the text from just past that
      // comma up to the next ']' or ',', so both UNIT["METER",1.0] and
      // UNIT["METER",1.0,AUTHORITY[...]] give k = 1.0.
      l++; m = l;

      while (wkt.charAt(m) != ']' && wkt.charAt(m) != ',')
        m++;

      try
      {
        // A factor that is not a number, for example empty text, is caught here and gives null.
        k = Double.valueOf(wkt.substring(l, m)).doubleValue();
      }
      catch (Exception ex)
      {
        log.severe("cannot parse unit conversion factor.");
        return null;
      }
    }
    catch (Exception ex)
    {
      log.severe("error parsing UNIT parameter in wkt.");
      return null;
    }

    // update unit hashtable
    if (CS_TYPE == GEODETIC_CS)
    {
      // A unit name not already known is added to the SRSConstants table with the factor from the
      // WKT, and existing entries are never overwritten. Geodetic systems go to the angular table;
      // every other type, including local and undefined, goes to the distance table.
      dd = SRSConstants.getAngularUnitList();
      if (dd.get(v) == null)
      {
        dd.put(v, new Double(k));
      }
    }
    else
    {
      dd = SRSConstants.getDistanceUnitList();
      if (dd.get(v) == null)
      {
        dd.put(v, new Double(k));
      }
    }
    // END OF update unit hashtable

    srs.set(srid, v, k, CS_TYPE, SRS_Spheroid);

    return srs;

  }

  /**
   * arrBnds needs at least four slots and receives min x, min y, max x, max y; for any other SRID
   * it is left untouched and false is returned.
   */
  public static boolean getSRSBounds(int srid, double[] arrBnds)
  {
    boolean bHasBounds = false;

    switch (srid)
    {
      case 3785:  // Popular Visualisation Pseudo Mercator
        arrBnds[0] = srid3785_minx;
        arrBnds[1] = srid3785_miny;
        arrBnds[2] = srid3785_maxx;
        arrBnds[3] = srid3785_maxy;
        bHasBounds = true;
        break;
      case 3857: // Web Mercator
        arrBnds[0] = srid3857_minx;
        arrBnds[1] = srid3857_miny;
        arrBnds[2] = srid3857_maxx;
        arrBnds[3] = srid3857_maxy;
        bHasBounds = true;
        break;
      case 8307: // LongLat WGS84
        arrBnds[0] =  -180.0;
        arrBnds[1] =   -90.0;
        arrBnds[2] =   180.0;
        arrBnds[3] =    90.0;
        bHasBounds = true;
        break;
      case 54004: // World Mercator
        arrBnds[0] = srid54004_minx;
        arrBnds[1] = srid54004_miny;
        arrBnds[2] = srid54004_maxx;
        arrBnds[3] = srid54004_maxy;
        bHasBounds = true;
        break;
    }

    return bHasBounds;
  }


  // Only SRIDs with bounds known to getSRSBounds() support wrap around.
  public static boolean isWrapAroundSupported(int srid) {

    // Returns true for the same four SRIDs that getSRSBounds covers, so splitQueryMBR always finds
    // bounds for a supported SRID.
    boolean bSupported = false;

    switch(srid) {

      case 3785: // Popular Visualisation Pseudo Mercator
      case 3857: // Web Mercator
      case 8307: // LongLat WGS84
      case 54004: // World Mercator
        bSupported = true;
        break;
    }

    return bSupported;
  }

  // When wraparound is supported, splits the query MBR (minx, miny, maxx, maxy)
  // at the SRS bounds.
  // return value:
  //     true if query window is split into two (query1 and query2).
  //     false otherwise (result in query1 only)
  public static  boolean splitQueryMBR(double [] query,
                                       double [] query1, double[] query2, int srid) {
    // All arrays are laid out as min x, min y, max x, max y. query2 is written only when true is
    // returned, and only its x values differ from query's.
    double bnds[] = new double[4];
    double fMinx = query[0];
    double fMaxx = query[2];


    // for non SDO COORD Systems, skip
    if (!isWrapAroundSupported(srid)) {

      query1[0] = query[0]; query1[2] = query[2];
      query1[1] = query[1]; query1[3] = query[3];

      return false;
    }

    getSRSBounds(srid, bnds);


    // Do not attempt to split when the query covers the entire world.
    if (MapMaker.isSpecial(query[0], query[1], query[2], query[3])) {
      // The special whole-world query becomes an infinite window, so nothing is clipped or split.
      query1[0] = Double.NEGATIVE_INFINITY;
      query1[2] =  Double.POSITIVE_INFINITY;

      query1[1] = Double.NEGATIVE_INFINITY;
      query1[3] = Double.POSITIVE_INFINITY;

      return false;
    }

    // A window already inside the bounds is copied through; one reaching past both edges is
    // clamped to the full x range instead.
    if (fMinx >= bnds[0] && fMaxx <= bnds[2])
    {
      for (int iii =0; iii < 4; iii++)
        query1[iii] = query[iii];

      return false;

    }
    else if (fMinx <= bnds[0] && fMaxx >= bnds[2])
    {

      // whole
      query1[0] = bnds[0];
      query1[2] = bnds[2];

      query1[1] = query[1];
      query1[3] = query[3];

      return false;
    }
    else {

      if (fMinx < bnds[0]) {

        double fLength1 = fMaxx - bnds[0];
        double fLength2 = bnds[0] - fMinx;
        double fSRSLength = bnds[2] - bnds[0];

        // fLength1 + fLength2 is the query width; when it spans the whole system, a single
        // full-width window replaces the split.
        if (fLength1 + fLength2 >= fSRSLength)
        {
          // whole coord
          query1[0] = bnds[0];
          query1[2] = bnds[2];

          query1[1] = query[1];
          query1[3] = query[3];

          return false;
        }
        else {
          // Example with 8307: x from -200 to -150 gives query1 -180..-150 and query2 160..180,
          // the 20 degrees of overhang moved to the right edge.
          query1[0] = bnds[0];  query1[2] = fMaxx;
          query2[0] = bnds[2]  - fLength2;
          query2[2] = bnds[2];

          for (int iii =1; iii < 4; iii += 2)
          {
            query1[iii] = query[iii];
            query2[iii] = query[iii];
          }
        }
      }
      else if (fMaxx > bnds[2]) {

        double fLength1 = bnds[2] - fMinx;
        double fLength2 = fMaxx - bnds[2];
        double fSRSLength = bnds[2] - bnds[0];

        // whole
        if (fLength1 + fLength2 >= fSRSLength)
        {
          query1[0] = bnds[0];
          query1[2] = bnds[2];

          query1[1] = query[1];
          query1[3] = query[3];

          return false;
        }
        else {
          // Example with 8307: x from 170 to 190 gives query1 170..180 and query2 -180..-170.
          query1[0] = fMinx;  query1[2] = bnds[2];
          query2[0] = bnds[0];
          query2[2] = bnds[0] + fLength2;

          for (int iii =1; iii < 4; iii += 2) {

            query1[iii] = query[iii];
            query2[iii] = query[iii];
          }

        }
      }
      else {
        return false;
      }
    }

    return true;
  }
}
