package oracle.sdovis.query;

import java.awt.geom.Rectangle2D;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sdovis.MapMaker;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;

/**
 * <p> 
 * Title: SDOBoxFilter class
 * </p>
 *
 * <p> 
 * Description: This class represents an SDO_FILTER operation (qwindowpredicate in SQL query)
 * using a rectangular query window.
 * </p>
 * 
  */

public class SDOBoxFilter implements SpatialOp
{
  /**
   * Returned in place of a spatial predicate when the box is special, so the WHERE clause stays
   * valid while filtering nothing.
   */
  public static String TRUE4EVER = "'s'='s'";
  protected String dataSource; // datasource name
  protected String targetGeometryColumn; //geometry column being specified in the table
  /**
   * -9999 marks an unset window srid; getSpatialPredicate refuses to build a predicate until
   * setFilterBox or setOperationGeometry replaces it.
   */
  protected int srid = -9999; // srid of the window
  protected double minx = Double.NaN;  // query rectangle's lower-left coordinte x
  protected double miny = Double.NaN; // query rectangle's lower-left coordinte y
  protected double maxx = Double.NaN; // query rectangle's upper-right coordinte x
  protected double maxy = Double.NaN; // query rectangle's upper-right coordinte y
  /**
   * NaN means no resolution limit; only non-NaN values are written into the filter options.
   */
  protected double minResolution = Double.NaN; // low image resolution to allow
  protected double maxResolution = Double.NaN; // high image resolution to allow

  public SDOBoxFilter(String dataSource, String targetGeometryColumn) {
    this.dataSource = dataSource;
    this.targetGeometryColumn = targetGeometryColumn;
  }

  public double getMinX(){
	return minx;
  }

  public double getMaxX(){
	return maxx;
  }

  public double getMinY(){
	return miny;
  }

  public double getMaxY(){
	return maxy;
  }

  /**
   * Return a SDO_FILTER operation
   * @param targetGeometryColumn table column storing the box filter values
   * @param srid SRID of the query box
   * @param is9i true is the running DB is 9i
   * @param filterOptions options to SDO_FILTER
   * @return filter predicate
   */
  public static String getGenericFilterPredicate(String targetGeometryColumn, int srid, boolean is9i, String filterOptions)
  {

    StringBuffer sb = new StringBuffer (256);
    boolean isGeodetic = Util.isGeodetic(srid);

    // A null means no caller options, so a plain window query is used; the string carries its own
    // SQL quotes.
    if (filterOptions == null)
      filterOptions = "'querytype=WINDOW'";

    // SDO_FILTER(geom_col,MDSYS.SDO_CS.VIEWPORT_TRANSFORM( MDSYS.SDO_GEOMETRY(2003, 0, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(:mvqboxxl, :mvqboxyl,:mvqboxxh, :mvqboxyh)), SRID), options);
      // SDO_FILTER(geom_col, MDSYS.SDO_GEOMETRY( 2003, 0, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(:xl, :yl,  :xh, :yh)), option) = 'TRUE'
    if (is9i && isGeodetic)
    {
      // For a 9i database with a geodetic srid, the box is sent with srid 0 and wrapped in
      // VIEWPORT_TRANSFORM to that srid, and the srid is inlined as a literal.
      sb.append("MDSYS.SDO_FILTER(" + targetGeometryColumn + ", ");
      sb.append("MDSYS.SDO_CS.VIEWPORT_TRANSFORM(");
      sb.append("MDSYS.SDO_GEOMETRY( 2003, 0, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(:mvqboxxl, :mvqboxyl, ");
      sb.append(":mvqboxxh, :mvqboxyh)), " + srid + " ), " + filterOptions + ") = 'TRUE'");

    }
    else
    {
      sb.append("MDSYS.SDO_FILTER(" + targetGeometryColumn + ", ");
      sb.append("MDSYS.SDO_GEOMETRY(2003, ");
      // An srid of 0 is written as SQL NULL, meaning a box with no coordinate system.
      if (srid == 0)
        sb.append("NULL");
      else
        sb.append(srid);
      // The bind names here must match the names prepare binds with setDoubleAtName.
      sb.append(", NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(:mvqboxxl, :mvqboxyl, :mvqboxxh, :mvqboxyh)), ");
      sb.append(filterOptions + ") = 'TRUE'");
    }
    return sb.toString();
  }

  /**
   * Return a SDO_FILTER operation
   * @param targetGeometryColumn table column storing the box filter values
   * @param srid SRID of the query box
   * @param is9i true is the running DB is 9i
   * @return filter predicate
   */
  public String getFilterPredicate(String targetGeometryColumn, int srid, boolean is9i)
  {
    StringBuffer sb = new StringBuffer(256);
    boolean isGeodetic = Util.isGeodetic(srid);
    // The opening quote is left unclosed so resolution options can be appended; every branch below
    // must add the closing quote, e.g. 'querytype=WINDOW min_resolution=2.0'.
    String filterOptions = "'querytype=WINDOW";
    // Resolution options are dropped for 9i with a geodetic srid, matching the VIEWPORT_TRANSFORM
    // form.
    if(is9i && isGeodetic){
       filterOptions +="'";
    }else{
      if(Double.isNaN(this.minResolution) && Double.isNaN(this.maxResolution))
        filterOptions +="'";
      else{
        if(!Double.isNaN(this.minResolution))
          filterOptions +=" min_resolution="+this.minResolution;
        if(!Double.isNaN(this.maxResolution))
          filterOptions +=" max_resolution="+this.maxResolution;
        filterOptions +="'";
      }
    }

    return SDOBoxFilter.getGenericFilterPredicate(targetGeometryColumn, srid, is9i, filterOptions);
  }


  /**
   * Return SDO_FILTER predicate representing applying this spatial operation
   * @return filter predicate
   */
  public String getSpatialPredicate()
  {
	 if(srid==-9999)
		throw new IllegalArgumentException("Box srid must be set before calling getSpatialPredicate.");
     // A special box yields the constant-true predicate, and prepare and getNumBindingVariables
     // then bind nothing, so these three checks must stay in agreement.
     if(MapMaker.isSpecial(minx,miny,maxx,maxy))
       return TRUE4EVER;

     //check whether the data source is set.
     AbstractDBDataSource ds = (AbstractDBDataSource)DSManager.get(dataSource);
     if(ds == null)
       throw new IllegalArgumentException("invalid data source.");
     boolean is9i = ds.is9i();
     return getFilterPredicate(targetGeometryColumn, srid, is9i);

  }

  /**
   * Set leaf variables into an oracle.jdbc.OraclePreparedStatement object
   * @param s oracle.jdbc.OraclePreparedStatement object
   */
  public void prepare(PreparedStatement s) throws SQLException
  {
    // Nothing is bound for a special box because the predicate has no placeholders.
    if(MapMaker.isSpecial(minx,miny,maxx,maxy))
      return;


    // Named binding needs the Oracle statement type; any other PreparedStatement fails with
    // ClassCastException.
    OraclePreparedStatement stmt = (OraclePreparedStatement)s;
    stmt.setDoubleAtName("mvqboxxl", minx);
    stmt.setDoubleAtName("mvqboxyl", miny);
    stmt.setDoubleAtName("mvqboxxh", maxx);
    stmt.setDoubleAtName("mvqboxyh", maxy);
  }

  public void setDataSource(String ds)
  {
    this.dataSource = ds;
  }

  public String getDataSource()
  {
    return this.dataSource;
  }

  public void setTargetGeometryColumn(String col)
  {
    this.targetGeometryColumn = col;
  }

  public String getTargetGeometryColumn()
  {
    return this.targetGeometryColumn;
  }


  public void setMinResoultion(double resoultion)
  {
     this.minResolution = resoultion;
  }

  public double getMinResoultion()
  {
    return this.minResolution;
  }

  public void setMaxResoultion(double resoultion)
  {
     this.maxResolution = resoultion;
  }

  public double getMaxResoultion()
  {
    return this.maxResolution;
  }

  /**
   * The box is stored as given first; only for a geodetic srid found in the data source's SRS
   * cache is it replaced by Util.getOptimalFilterQueryWindow. With no data source, no cache or an
   * unknown srid, the raw box stays.
   */
  public void setFilterBox(double minX,double minY, double maxX, double maxY,int srid)
  {
     this.minx = minX;
     this.miny = minY;
     this.maxx = maxX;
     this.maxy = maxY;

     this.srid = srid;

     if(MapMaker.isSpecial(minX,minY,maxX,maxY))
       return;

     if(dataSource != null){
       SRS srs = null;
       boolean isGeodetic = false;
       int srid2 = 0;
       String unit = null;

       SRSCache srsCache = DSManager.getSRSCache(dataSource);
       if(srsCache != null){
         srs = srsCache.get(srid);
         if(srs != null){
           isGeodetic = srs.isGeodetic();
           unit = srs.getUnit();

           if(isGeodetic){
             Rectangle2D rect = Util.getOptimalFilterQueryWindow(minX,minY,maxX,maxY, isGeodetic, unit);
             this.minx = rect.getMinX();
             this.miny = rect.getMinY();
             this.maxx = rect.getMaxX();
             this.maxy = rect.getMaxY();
           }
         }  
       }
     }

  }

  /**
   * Return number of binding variables used in the predicate.
   * srid is not a bind variable
   * @return number of binding variables
   */
  public int getNumBindingVariables()
  {
     if(MapMaker.isSpecial(this.minx, this.miny, this.maxx, this.maxy))
       return 0;
     else
       return 4;
  }


  public void setOperationGeometry(JGeometry geom)
  {
    if(geom == null)
      throw new IllegalArgumentException("null geometry argument.");
    if(geom.isRectangle()){
      double[] coords = geom.getOrdinatesArray();
      int dim = geom.getDimensions();
      this.minx = coords[0];
      this.miny = coords[1];
      // Ordinates are laid out point by point, so the upper-right corner starts at index dim, e.g.
      // coords[3] and coords[4] when dim is 3.
      this.maxx = coords[0+dim];
      this.maxy = coords[1+dim];
      this.srid = geom.getSRID();
    }else { //just compute mbr.
      // Any other shape is reduced to its bounding rectangle, so the filter may return more rows
      // than the exact geometry would.
      double[] mbr = geom.getMBR();
      // The MBR holds the lower-left corner then the upper-right corner, each with one value per
      // dimension.
      int dim = mbr.length / 2;
      this.minx = mbr[0];
      this.miny = mbr[1];
      this.maxx = mbr[dim];
      this.maxy = mbr[1+dim];
      this.srid = geom.getSRID();
    }
  }

  public JGeometry getOperationGeometry()
  {
    double[] coords = new double[]{minx, miny, maxx, maxy};
    // The result is always a 2D optimized rectangle, element info (1, 1003, 3), whatever the
    // dimension of the geometry that was set.
    return new JGeometry(2003, this.srid, new int[]{1, 1003, 3}, coords);
  }

  public int getSrid()
  {
    return this.srid;
  }

}
