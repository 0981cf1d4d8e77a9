/*
 * Describes a map theme drawn from the geometry column of one database table. It holds the table,
 * geometry and key columns, the styling rules and the caching settings, and writes them back out
 * as styling-rules XML. The constructor sets the default cache group name and the pass-through
 * flag from the rules, and createCacheGroup adds one more group per SRID in sridCache. buildRTree
 * packs already loaded styled features into styTree, whose extent is treeMBR, and
 * searchStyledFeatures then answers window queries against that tree. populateIndexInfo finds the
 * spatial index name, which populateIndexMBR then uses to fill the table MBR in both native and
 * lat/long form.
 */
package oracle.sdovis.theme;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.mapviewer.share.RenderingRule;
import oracle.mapviewer.share.ThemeStyleInfo;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.CacheMgr2;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.MapMaker;
import oracle.sdovis.StyleCache;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.util.EarthCGUtil;
import oracle.sdovis.util.GeomMetaTable;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.Util;
import oracle.spatial.util.RTree;

/**
 This class defines a predefined geometry theme built on a given table from an Oracle database.
*/
public class PredGeomThemeDefinition extends VectorThemeDefinition
{
    private static Logger          log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    
    /**
     Variable to save styling rules, which is part of the theme defintion.
     */
    protected StylingRule[]        styleRules = null;
      
    /**
     Variable to save the name of the base table containing geometry column.
     */
    protected String               baseTable; 
      
    /**
     Variable to save the name of the Geometry column defined in the base table.
     */
    protected String               spatialColumn; 
  
    /**
    Variable to save the key column
    */
    protected String               keyColumn = "ROWID";

    /**
     Variable to save the sub region name in the seed file to which this theme is
     mapped.
    */
    protected String               cacheSubRegionName = null;

    /**
     * Variable to save the cache group name in the seed file. 
     * This name is generated in the constructor,
     * but can be changed later.
    */
    protected String               cacheGroupName = null;
    
    /**
    Variable to save the caching specification.
    */
    protected int                  cachingMode = 1;
    
    /**
    Variables to save the MBR read from the spatial metadata
    */
    protected double mXMin, mYMin, mXMax, mYMax;
    
    /**
    Mapping key SRid -> cache group name for each different SRid
    */
    protected Hashtable sridCache = new Hashtable(5);
	    
    /**
     * Don't unpickle Oracle geometries from the cache
     */
    protected boolean no_Unpickler = false;
    
    /**
     * Reorient line features
     */
    protected boolean reorient_Lines = true;
    
    /** 
     R-tree over the styled features, its MBR and the indexed features
     */
    protected RTree styTree = null;
    /**
     * Union of all feature MBRs packed by buildRTree. It is null whenever styTree is null, and in
     * that state searchStyledFeatures returns an empty result.
     */
    protected Rectangle2D treeMBR = null;
    /**
     * Features of the latest tree, cleared by each buildRTree call and when packing fails.
     * searchStyledFeatures returns this whole list when the query window covers treeMBR.
     */
    protected Vector styFeats = new java.util.Vector(100,100);

    /**
     * Boolean indicating whether the shape of this theme is submitted by query string or not.
     */
    protected boolean mPassThrough = false;

    /**
     * The alias for the table of this theme
     */
    protected String table_Alias = null;

    /**
     * The query helper used while retrieving feature from this theme.
     */
    protected transient PredGeomThemeQueryHelper queryHelper = null;
    
    /**
     * The base column type.
     */
    protected String baseColumnType = null;
    
    /* rtree index name */
    private String rtreeIndexName;
    
    /* the MBR of the geometries of the table */
    private Rectangle2D baseTableMBR;
    
    /* the MBR of the geometries of the table in the lat/long coordinate system */
    private Rectangle2D baseTableLatLonMBR;
    
    /* whether the baseTableMBR is geodetic or not */
    private boolean basetableGeodetic;
    
    /* whether spatial index hint should be constructed in the query. */
    private boolean spatialIndexHintEnabled = true;

    /**
     * dataSource must name a registered AbstractDBDataSource, because the constructor casts it to
     * read the version flag and also queries the geometry column type through it. The default
     * cache group name is baseTable_spatialColumn_PDT_GEOM; for example, ROADS and GEOM give
     * ROADS_GEOM_PDT_GEOM.
     */
    public PredGeomThemeDefinition(String name, String dataSource, String baseTable,
				  String spatialColumn, String keyColumn,
				  StylingRule[] styleRules, int srid)
    {
    	this.name = name;
    	this.dataSource = dataSource;
    	this.baseTable = baseTable;	    
    	this.spatialColumn = spatialColumn;
    	this.keyColumn = keyColumn;
    	this.styleRules = styleRules;
    	this.srid = srid;

        // check version
        is9i = ((AbstractDBDataSource)DSManager.get(dataSource)).is9i();
	    
    	// generate cache group name
    	cacheGroupName = baseTable+"_"+spatialColumn+"_PDT_GEOM";
    	// A single pass-through rule marks the whole theme as pass-through, and the loop stops at
    	// the first one it finds.
    	if (styleRules != null )
    	{
    	    for (int i=0; i<styleRules.length; i++)
    	    {
    		if ( styleRules[i].isQueryPassThrough() )
    		{
    		    mPassThrough = true;
    		    break;
    		}
    	    }
    	}
	    
    	// get the base column type
    	baseColumnType = Util.getColumnTypeName(dataSource, baseTable, spatialColumn);
    }

    /**
     * Whether this theme uses a query string as the shape access instead of
     * accessing database column.
     *@return Whether this theme uses a query string as the shape access instead of
     * accessing database column.
     */
    public boolean isQueryPassThrough()
    {
	    return mPassThrough;	
    }
    
    /**
      Get the base table of the OGC geometry theme.
       
     */
    public String getBaseTable()
    {
		return baseTable;
    }

    /**
      Set the base table of OGC geometry theme.
      @param baseTable name of base table.
     */
    public void setBaseTable(String baseTable)
    {
		this.baseTable = baseTable;
    }	
    
    /**
      Get the geometry column of the base table.
      
    */
    public String getGeomColumn()
    {
    	return spatialColumn;
    }

    /**
      Set the geometry column.
      @param spatialColumn name of spatial column.
    */
    public void setGeomColumn(String spatialColumn)
    {
    	this.spatialColumn = spatialColumn;
    }
    
    /**
      Set the key column.
      @param keyColumn name of key column.
     */
    public void setKeyColumn(String keyColumn)
    {
    	this.keyColumn = keyColumn;
    }
    
    /**
      Get the key column.
     */
    public String getKeyColumn()
    {
    	return this.keyColumn;
    }

    /**
     Get the sub-region name used by the theme.
    */
    public String getCacheSubRegionName()
    {
    	return this.cacheSubRegionName;
    }

    /**
     Set the sub-region name to be used for theme.
    */
    public void setCacheSubRegionName(String name)
    {
	this.cacheSubRegionName = name;
    }

    /**
      Get the caching types for the theme.
     */
    public int getCachingMode()
    {
    	return cachingMode;
    }

    /**
      Set the caching mode.
      @param cachingMode the critieria used to cache data source.
     */
    public void setCachingMode(int cachingMode)
    {
    	this.cachingMode = cachingMode;
    }
    
    /**
      Get the cache group name.
    */
    public String getCacheGroupName()
    {
	return cacheGroupName;
    }

    /**
     Set the cache group name.
     @param cgn the cache group name.
     */
    public void setCacheGroupName(String cgn)
    {
	cacheGroupName=cgn;
    }

  public void setStylingRules(StylingRule[] styleRules)
  {
	  this.styleRules = styleRules;
  }	    
	    
    public StylingRule[] getStylingRules()
    {
		return styleRules;
    }

    /**
     * A rule counts as a text label only when it names a label style and its label function parses
     * as a number above zero. For example, "2" counts, while "0" or "abc" does not.
     */
    public boolean hasTextLabel()
    {
    	if (styleRules == null) return false;
    	
    	for (int i=0; i<styleRules.length; i++)
    	{
    		StylingRule rule = styleRules[i];
    		if (rule == null) continue;
		
    		String label = rule.getLabelStyleName();
    		if (label == null) continue;
    		
	    	String func = rule.getLabelFunction();
    		double w = 0;

    		// parseDouble throws on null as well as on non-numeric text. In either case w stays 0
    		// and the rule is passed over.
    		try
    		{
    			w = Double.parseDouble(func);
    		}
    		catch (Exception e)
    		{
    		}

    		if (w > 0)
    			return true;
    	}

    	return false;
    }

  /**
	 Get the type of predefined geometry theme definition ("GEOM_PREDEFINED").
	  
	*/
  public String getThemeType()
  {
	  return "GEOM_PREDEFINED";
  }
  
  /**
	 Get a stored cache group name related to a SRid, if any, null otherwise.

	*/
  public String getCacheGroupName(int srid)
  {
    Object value;
    // The key is boxed as an Integer to match the keys that createCacheGroup stores. The method
    // returns null when no group was created for this SRID.
    Integer sridKey = new Integer(srid);

    if(null != (value = sridCache.get(sridKey))) return value.toString();
	  else return null;
  }
  
  /**
	 Obtain a mapping SRID -> cache group name

	*/
  public Hashtable getSRidCache()
  {
	  return sridCache;
  }
  
  /**
	 Create a cache group for a spatial reference system.

	*/
  public boolean createCacheGroup(int newsrid)
  {
    Integer sridKey = new Integer(newsrid);
    // A second request for the same SRID leaves the existing group untouched and returns false. A
    // false result therefore means either a duplicate or a creation failure.
    if(sridCache.get(sridKey) != null)
	  {
  	  log.info("Cache group for SRid "+newsrid+" already exists.");
  	  return false;
	  }
	  log.finer("Creating a cache group for SRID: "+newsrid);
  	// Per-SRID names insert the SRID before the suffix, which keeps them apart from the default
  	// cacheGroupName. For example, SRID 100 on ROADS.GEOM gives ROADS_GEOM_100_PDT_GEOM.
  	String cgn = baseTable+"_"+spatialColumn+"_"+newsrid+"_PDT_GEOM";
	  log.finer("Cache group: "+cgn);
    // withContents is true only for caching mode 2, which getCommonAttributes writes as
    // caching="all". Modes 1 and 3 pass false.
    boolean withContents = (cachingMode == 2);
		try
		{
      CacheMgr2.createGeomGroup(cacheSubRegionName,cgn,0,withContents);
		}
		catch(Exception e)
		{
      log.severe(e.getMessage());
			return false;
		}
		// The mapping is recorded only after createGeomGroup succeeds, so a failed creation can be
		// retried with the same SRID.
		sridCache.put(sridKey,cgn);
		return true;
  }
	
  /**
   * Reads the extent recorded in the spatial metadata for this table and geometry column into
   * mXMin, mYMin, mXMax and mYMax, then closes the metadata query.
   */
  private void getSpatialMetaData() throws SQLException
  {
    GeomMetaTable mt = null;		

    mt = new GeomMetaTable(dataSource);
    mt.query(getBaseTable(), getGeomColumn());

    // collect dimension information
    mXMin = mt.getXMin();
    mYMin = mt.getYMin();
    mXMax = mt.getXMax();
    mYMax = mt.getYMax();

    mt.closeQuery();
    mt = null;
  }
  
  /**
	 Access the RTee MBR.
	*/
  public Rectangle2D getTreeMBR()
  {
    return treeMBR;
  }
  
  /**
	 Get reference to the R*tree
	*/
  public RTree getTree()
  {
		return styTree;
  }

  
  /**
	 Build an RTree for an array of StyledFeature objects.
	 * 
	 * @param feats vector of styled features
	*/
  public boolean buildRTree(Vector feats)
  {
    StyledFeature sf;
    JSDOGeometry shape;
    
    // Clear the tree and its features
    styTree = null;
    treeMBR = null;
    styFeats.clear();
	  
    int nf = feats.size();
    // An empty vector leaves both styTree and treeMBR null and returns false, so
    // searchStyledFeatures then yields an empty result.
    if (nf == 0) return false;

    RTree tree = new RTree(2,8,2);
	  // Each node box is laid out as [axis][min,max]: nodeBoxes[i][0] is the x range and
	  // nodeBoxes[i][1] the y range. The query box in searchStyledFeatures uses the same layout.
	  double[][][] nodeBoxes = new double[nf][][];
    Object[] nodeElems = new Object[nf];
    
    double[] mbr;
    double xmin, ymin, xmax, ymax;
    int dim;
    // put the feature in an RTree
    for(int i=0; i<nf; i++)
    {
      nodeBoxes[i] = new double[2][];
      nodeBoxes[i][0] = new double[2];
      nodeBoxes[i][1] = new double[2];
      
      sf = (StyledFeature)feats.get(i);
      shape = sf.getGeometry();
      mbr = shape.getMBR();
      dim = shape.getDimensions();
      xmin = mbr[0];
      ymin = mbr[1];
      xmax=ymax = 0;
      // A four-element MBR is read as xmin, ymin, xmax, ymax. Longer arrays are read with all
      // minimums first, so the maximums start at index dim; for example, dim 3 with
      // {x0,y0,z0,x1,y1,z1} gives xmax=mbr[3] and ymax=mbr[4].
      if (mbr.length == 4) {
    	  xmax = mbr[2];
    	  ymax = mbr[3];		  
      }
      else {
    	  xmax = mbr[dim];
    	  ymax = mbr[dim+1];	  	  
      }

      nodeBoxes[i][0][0] = xmin;
      nodeBoxes[i][0][1] = xmax;
      nodeBoxes[i][1][0] = ymin;
      nodeBoxes[i][1][1] = ymax;
      
      // The first feature seeds treeMBR as a zero-size rectangle at its lower corner, and each add
      // call stretches it. For example, boxes (0,0)-(2,1) and (5,-1)-(6,3) give a treeMBR of
      // (0,-1)-(6,3).
      if (treeMBR == null)
         treeMBR = new Rectangle2D.Double(xmin, ymin, 0, 0);
      else
    	  treeMBR.add(xmin,ymin);
      treeMBR.add(xmax,ymax);
      nodeElems[i] = sf;
      // Features are appended to styFeats before packing, which is why a failed pack must clear
      // the list again below.
      styFeats.add(sf);
    } // end-for

    long msec = System.currentTimeMillis();
	  try
	  {
	    // packTree bulk-loads the whole tree from the two parallel arrays. styTree is assigned
	    // only once this call succeeds.
	    tree.packTree(nodeBoxes,nodeElems);
	    styTree = tree;
	  }
	  catch(Exception e)
	  {
      // On failure every piece of tree state is reset, including all of styFeats, so a later
      // search returns an empty vector rather than a partial result.
      log.warning(e.getMessage());
      styTree = null;
      tree = null;
      treeMBR = null;
      styFeats.clear();
      return false;
	  }
	  msec = System.currentTimeMillis() - msec;
    log.finer("STR pack tree elapsed time: "+msec+" mseconds for "+nf+" geometries");
	  return true;
  }

  /**
	 Distributed spatial and attribute query on the feature collection.
	*/
  public Vector searchStyledFeatures(Rectangle2D themeMBR)
  {
    // Score all the styled features against this theme MBR's.
    // The results from the searched R-tree can be combined in
    //  arbitrary ways.  For now, we create a new vector of styled features
    //  each time that a search is requested.
    
    Vector styRslt = new Vector(100,100);

    // Without a built tree there is nothing to search, and callers receive a new empty vector,
    // never null.
    if ( styTree == null || treeMBR == null)
    	return styRslt;
    
    double u1x = themeMBR.getMinX();
    double u1y = themeMBR.getMinY();
    double u2x = themeMBR.getMaxX();
    double u2y = themeMBR.getMaxY();
    boolean includeTree = false;
    // A window that covers the whole tree extent, or one that MapMaker.isSpecial flags, returns
    // every feature in styFeats without searching the R-tree.
    if ( MapMaker.isSpecial(u1x, u1y, u2x, u2y) || themeMBR.contains(treeMBR) ) {
    	includeTree = true;
    }
    else if ( treeMBR.getWidth() == 0 && treeMBR.getHeight() == 0 ) {
    	// When all features sit at one point, treeMBR has zero width and height.
    	// Rectangle2D.contains and intersects return false for such an empty rectangle, so the
    	// centre point is tested instead; for example, a tree at (3,4) is fully included by a
    	// window from (0,0) to (10,10).
    	Point2D center = new Point2D.Double(treeMBR.getCenterX(), treeMBR.getCenterY());
    	if ( themeMBR.contains(center) ) {
    		includeTree = true;
    	}
    }
    
    if ( includeTree ) {
    	for ( int x=0; x<styFeats.size(); x++ ) {
    		StyledFeature styFeature = (StyledFeature) styFeats.get(x);
    		// setShapeToNull is called on every feature handed out, both here and in the R-tree
    		// branch below.
    		styFeature.setShapeToNull();
    		styRslt.add(styFeature);
    	}
    	return styRslt;
    }

    // The R-tree is queried only when the window overlaps the tree extent, edges included, so an
    // extent with no width or height (features on one line) is found too. A disjoint window
    // returns the empty vector.
    if ( treeMBR.getMinX() <= u2x && u1x <= treeMBR.getMaxX() &&
         treeMBR.getMinY() <= u2y && u1y <= treeMBR.getMaxY() )
	  {
	  	double[][] querybox = new double[2][];
	  	querybox[0] = new double[2];
	  	querybox[1] = new double[2];
	    querybox[0][0] = themeMBR.getMinX();
	    querybox[0][1] = themeMBR.getMaxX();
	    querybox[1][0] = themeMBR.getMinY();
	    querybox[1][1] = themeMBR.getMaxY();
	    ArrayList list = new ArrayList(500);
	    list.clear();
	  	StyledFeature styFeat;
	    long msec = System.currentTimeMillis();
	    // Hits are copied into the result only when search returns true. A false return yields an
	    // empty result.
	    boolean cost = styTree.search(querybox,list);
	    log.finer("Rtree search time: "+(System.currentTimeMillis()-msec)+" mseconds" + "   #Features returned: "+list.size());
	    if ( cost )
	    {
	      for (int j=0; j<list.size(); j++)
	      {
	    	styFeat = (StyledFeature) list.get(j);
		    styFeat.setShapeToNull();
		    styRslt.add(styFeat);
	      }
	    }
	  }

    return styRslt;
  }
  
  //=======================  xml conversion =============================//
  public String getXMLDefinition()
  {
	  // Writes, in order: the XML declaration, the styling_rules start tag with the theme
	  // attributes, the hidden_info block, and then one rule element per styling rule holding its
	  // features and optional label. A typical start tag is <styling_rules
	  // theme_type="GEOM_PREDEFINED" key_column="ROWID" caching="normal">.
	  StringBuffer xml = new StringBuffer(2048);
	  StylingRule[] rules;
	  StylingRule rule;
	  
	  
	  xml.append("<?xml version=\"1.0\" standalone=\"yes\"?>\n" +
			     "<styling_rules");
	  
	   // write theme atttributes
	   getCommonAttributes(xml);
	   // The start tag is closed only after getCommonAttributes has run, because that method
	   // appends each attribute with a leading space and leaves the tag open.
	   xml.append(">\n");
	  
	  // write hidden info
	  getInfoFields( xml );
	  
	  rules = getStylingRules();
	  
	   // With no rules, the document still contains the root element, holding at most the
	   // hidden_info block.
	   if (rules != null)
	   {
		 for (int i=0; i<rules.length; i++)
		 {
			rule = rules[i];
			xml.append("  <rule"+getRuleAttributes(rule)+">\n");
				
			xml.append(getRuleFeatures(rule));
			xml.append(getRuleLabel(rule));
			
			xml.append("  </rule>\n");
		 }		
	   }
	  
	  xml.append("</styling_rules>");
	  
	  return xml.toString();
  }
  
  void	getCommonAttributes ( StringBuffer str )
  {

		String tt = getThemeType();
		if ( tt != null && tt.trim().length() > 0 )
			str.append(" theme_type=\""+tt+"\"");
		
		String cn = getKeyColumn();
		if ( cn != null && cn.trim().length() > 0 )
			str.append(" key_column=\""+cn+"\"");

		// Caching mode 2 maps to "all" and mode 3 to "none". Any other value, including the
		// default 1, maps to "normal".
		String caching = "normal";
		int cty = getCachingMode();
		if ( cty == 2) caching = "all";
		else if ( cty == 3) caching = "none";
		if ( caching != null && caching.trim().length() > 0 )
			str.append(" caching=\"" + caching + "\"");

		// table_alias is written only when an alias was set through setTableAlias.
		if ( table_Alias != null )
			str.append(" table_alias=\""+table_Alias+"\"");
  }
  
  void getInfoFields(StringBuffer str)
  {
	  // When there are no identifiable columns, no hidden_info element is written at all, not even
	  // an empty one.
	  if (identifiableColumns == null || identifiableColumns.length == 0)
		  return;
	  
	  str.append("  <hidden_info>\n");
	  
	 
	  for (int i=0; i<identifiableColumns.length; i++) {
		  // Each field pairs a column with its display name, for example <field column="NAME"
		  // name="Road name"/>.
		  str.append("    <field column=\""+identifiableColumns[i].getName()+"\""+
	                 " name=\""+identifiableColumns[i].getDisplayName()+"\"/>\n");
	  }
	  
	  str.append("  </hidden_info>\n");	  
  }
  
  public static String getRuleAttributes(StylingRule rule)
	{
		String str="";
		String cn;
		
		// The star flag takes precedence: when it is set, any attribute column list is not
		// written.
		if (rule.getStarColumn())
			str+=" column=\"*\"";
		else
		{
			String[] cols;
			
			cols = rule.getAttributeColumnsAsArray();
			if (cols != null)
			{
				// Columns are joined with commas into one attribute; for example, {NAME, TYPE}
				// gives column="NAME,TYPE". A null array writes no column attribute.
				str= str+" column=\""+cols[0];
				for (int i=1; i<cols.length; i++)
					str=str+","+cols[i];
				str+="\"";
			}
		}
		cn = rule.getOrderByColumns();
		// sort_order is written only alongside order_by, so a sort order without order-by columns
		// is dropped.
		if (cn != null)
		{
			str+=" order_by=\""+cn+"\"";
			cn = rule.getSortOrder();
			if (cn != null)
				str+=" sort_order=\""+cn+"\"";
		}

		return str;
	}
	

	
  /**
   * Produces one line such as <features asis="true" style="S"> cond </features>. The condition is
   * escaped by removeXMLEntities so that comparison operators and quotes can sit inside the
   * element.
   */
  public static String getRuleFeatures(StylingRule rule)
	{
		String str = "    <features";
		String sn, cond;
		StringBuffer b;
		
		if (rule.isQueryPassThrough() )
			str+=" asis=\"true\"";
		
		sn = rule.getFeatureStyleName();
		if (sn != null)
			str+=" style=\""+sn+"\"";

		str+=">";
			
		cond = rule.getFeatureCond();
		if (cond != null)
		{
			b = removeXMLEntities(new StringBuffer(cond));
			str+=" "+b.toString();
		}
			
		return str+" </features>\n";
	}

	
  /**
   * Emits nothing unless the rule is labeled and its label function parses as a number above zero,
   * the same test hasTextLabel applies. For example, function "1", column NAME and style L give
   * <label column="NAME" style="L"> 1 </label>.
   */
  public static String getRuleLabel(StylingRule rule)
	{
		String sn,cn, label="", lf;
		double w=0;
		
		if (!rule.getLabeled())
			return label;
		
		lf = rule.getLabelFunction();
		try
		{
			// A null or non-numeric label function leaves w at 0, and the check below then returns
			// the empty label.
			w = Double.parseDouble(lf);
		}
		catch (Exception e)
		{
		}
		
		if (rule.getLabelFunction() == null || w <= 0)
			return label;

		label = "    <label";
			
		cn = rule.getLabelColumn();
		if (cn != null)
			label+=" column=\""+cn+"\"";
		sn = rule.getLabelStyleName();
		if (sn != null)
			label+=" style=\""+sn+"\"";
		label+=">";

		lf = rule.getLabelFunction();
		if (lf != null)
			label+=" "+lf;
			
		return label+" </label>\n";
	}
	
	// translate <, > and " to &lt; etc so that the string is suitable for writing xml
	//  file
    public static StringBuffer removeXMLEntities(StringBuffer str)
	{
		int idx;
		String s = str.toString();
		
		// Each loop searches again from the start after every replacement. The loops end because
		// the inserted entities contain none of the three characters being replaced; for example,
		// a<"b" becomes a&lt;&quot;b&quot;.
		while ((idx = s.indexOf("<")) >= 0)
		{
			str=str.replace(idx, idx+1, "&lt;");
			s = str.toString();
		}
		
		while ((idx = s.indexOf(">")) >= 0)
		{
			str=str.replace(idx, idx+1, "&gt;");
			s = str.toString();
		}

		while ((idx = s.indexOf("\"")) >= 0)
		{
			str=str.replace(idx, idx+1, "&quot;");
			s = str.toString();
		}
		
		// StringBuffer.replace changes the buffer in place and returns that same buffer, so the
		// caller's buffer is also altered.
		return str;
	}

  public String getTableAlias() {
	  return table_Alias;
  }
  
  public void setTableAlias(String alias)
  {
	  table_Alias = alias;
  }
  
  public void setQueryHelper(PredGeomThemeQueryHelper helper)
  {
	  queryHelper = helper;
  }

    public PredGeomThemeQueryHelper getQueryHelper()
    {
  	  return queryHelper;
    }

    /**
     * Lists the highlight style first, then, for each rule, its feature style, the styles of its
     * rendering rules and its label style. Render and label names are deduplicated separately and
     * case-insensitively, so one style can appear once as a render entry and once as a label
     * entry.
     */
    public ThemeStyleInfo[] getStyleList()
    {
    	
    	if (styleRules == null || styleRules.length == 0)
    		return null;
    	
    	// Returns null, not an empty array, when there are no rules or the data source has no
    	// style cache.
    	StyleCache styCache = DSManager.getStyleCache(dataSource);
    	if (styCache == null)
    	{
    		log.warning("cannot locate the style cache for datasource: "+dataSource);
    		return null;
    	}

    	Vector v = new Vector();

    	// put highlight style
		String style = getHighlightStyleName();
		// The highlight style is not added to sNames, so the same style can be listed again as a
		// rendering style.
		if (style != null)
		{
	    	Style sty = styCache.get(style);
			if (sty != null)
			{
		    	ThemeStyleInfo styleInfo = new ThemeStyleInfo(style);
				styleInfo.setRendering(true);
		    	styleInfo.setHighlighting(true);
		    	styleInfo.setType(sty.getModel().getTypeName());
		    	styleInfo.setDescription(sty.getModel().getDescription());
		    	
		    	v.add(styleInfo);    	        	
			}
			else
			{
				log.warning("highlight style cannot be found ["+style+"].");
			}
		}
	    	
    	ArrayList sNames = new ArrayList();

    	ArrayList lNames = new ArrayList();
    	ThemeStyleInfo styleInfo, labelInfo;
    	StylingRule styleRule;
    	Style sty;
    	
    	// put rendering styles
    	for (int i=0; i<styleRules.length; i++)
    	{
    		styleRule = styleRules[i];
        
    		style = styleRule.getFeatureStyleName();
    		// A feature style that is null or already listed is not added again. The rule's
    		// rendering-rule styles and label style are still examined.
    		if (style != null && !sNames.contains(style.toUpperCase()))
    		{
    		sty = styCache.get(style);
    		// Styles missing from the cache are logged and left out. Their names are not added to
    		// sNames, so a later rule naming the same style looks it up again.
    		if (sty == null)
    		{
    			log.warning("render style cannot be found ["+style+"].");
    		}
    		else
    		{
	    		styleInfo = new ThemeStyleInfo(style);
	    		styleInfo.setRendering(true);
	    		styleInfo.setType(sty.getModel().getTypeName());
	    		styleInfo.setDescription(sty.getModel().getDescription());
	    	
	    		v.add(styleInfo);
	    		// Names are stored upper-cased, so Roads and ROADS count as the same style.
	    		sNames.add(style.toUpperCase());
    		}
    		}

    		// render style in RenderingRules
    		RenderingRule[] renderingRules = styleRules[i].getRenderingRules();
    		if(renderingRules != null)
    		{
    			for(int j=0; j<renderingRules.length; j++)
    			{
    				style = renderingRules[j].getStyleName();
    				if(style != null && !sNames.contains(style.toUpperCase()))
    				{
    					sty = styCache.get(style);
    					if (sty == null)
    					{
    						log.warning("render style cannot be found ["+style+"].");
    					}
    					else
    					{
            		    styleInfo = new ThemeStyleInfo(style);
            		    styleInfo.setRendering(true);
            		    styleInfo.setType(sty.getModel().getTypeName());
            		    styleInfo.setDescription(sty.getModel().getDescription());
            	    	
            		    v.add(styleInfo);
            		    sNames.add(style.toUpperCase());
    					}
    				}    				
    			}
    		}

    		style = styleRule.getLabelStyleName();
    		if (style ==  null || lNames.contains(style.toUpperCase()))
    			continue;
        
    		sty = styCache.get(style);
    		if (sty == null)
    		{
    			log.warning("label style cannot be found ["+style+"].");
    		}
    		else
    		{
    			labelInfo = new ThemeStyleInfo(style);
        
    			labelInfo = new ThemeStyleInfo(style);
    			labelInfo.setLabeling(true);
    			labelInfo.setType(sty.getModel().getTypeName());
    			labelInfo.setDescription(sty.getModel().getDescription());
        
    			v.add(labelInfo);
    			lNames.add(style.toUpperCase());
    		}
    	}

    	// Returns an empty array, not null, when every named style is missing from the cache.
    	return (ThemeStyleInfo[]) v.toArray(new ThemeStyleInfo[v.size()]);
    }
    
    /**
     * Pairs rendering-rule arrays with styling rules by index. Arrays beyond the number of rules
     * are ignored, and rules past the end of renderingRules keep their current rendering rules.
     */
    public void setRenderingRules(RenderingRule[][] renderingRules)
    {
        if (styleRules == null ||
          renderingRules == null || styleRules.length == 0)
    		return;
    	
    	for (int i=0; i<styleRules.length; i++)  	
    	{
    		if (renderingRules.length > i)
    			styleRules[i].setRenderingRules(renderingRules[i]);
    	}
    }
    
    public RenderingRule[] getRenderingRules(int ruleIdx)
    {
    	// Returns null for an index at or past the rule count.
    	if (styleRules == null ||
          styleRules.length == 0 || ruleIdx >= styleRules.length)
    		
			return null;
   	
    	return styleRules[ruleIdx].getRenderingRules();
    }
    
    /**
     * This single-array getter and the matching setter below act on the first styling rule only.
     */
    public RenderingRule[] getRenderingRules()
    {
    	if (styleRules == null ||
          styleRules.length == 0)
    		
			return null;
   	
    	return styleRules[0].getRenderingRules();
    }
    
    public void setRenderingRules(RenderingRule[] renderingRules)
    {
        if (styleRules == null || styleRules.length == 0)
    		return;

    	styleRules[0].setRenderingRules(renderingRules);
    }
    
    public String getBaseColumnType()
    {
    	return baseColumnType;
    }
    
    public void setBaseColumnType(String dataType)
    {
    	baseColumnType = dataType;
    }
    
    public BasicThemeInfo getBasicThemeInfo()
    {
    	BasicThemeInfo basicInfo = new BasicThemeInfo();
    	basicInfo.setName(getName());
    	basicInfo.setBaseTable(baseTable);
    	// The type reported here is "GEOMETRY", while getThemeType reports "GEOM_PREDEFINED".
    	basicInfo.setType("GEOMETRY");
		basicInfo.setKeyColumn(getKeyColumn());
		basicInfo.setSrid(getSrid());
		basicInfo.setSpatialColumn(getGeomColumn());

    	return basicInfo;
    }

	/**
	 * Collects feature styles and rendering-rule styles, upper-cased and without duplicates.
	 * Returns null rather than an empty array when there are none.
	 */
	public String[] getRenderingStyles() {
		ArrayList sNames = new ArrayList();
		
		if(styleRules != null)
		{
	    	for (int i=0; i<styleRules.length; i++)
	    	{
	    		String style = styleRules[i].getFeatureStyleName();
	    		if (style !=  null && !sNames.contains(style.toUpperCase()))
	    			sNames.add(style.toUpperCase());

	    		RenderingRule[] renderingRules = styleRules[i].getRenderingRules();
	    		if(renderingRules != null)
	    		{
	    			for(int j=0; j<renderingRules.length; j++)
	    			{
	    				style = renderingRules[j].getStyleName();
	    				if(style != null && !sNames.contains(style.toUpperCase()))
	    					sNames.add(style.toUpperCase());
	    			}
	    		}    				
	    	}
		}
		
		if(sNames.size() <1) return null;
		return (String[])sNames.toArray(new String[sNames.size()]);		
	}

	/**
	 * Label style names are upper-cased and deduplicated the same way. The result is null when no
	 * rule names a label style.
	 */
	public String[] getLabelingStyles() {
		ArrayList sNames = new ArrayList();
		
		if(styleRules != null)
		{
	    	for (int i=0; i<styleRules.length; i++)
	    	{
	    		String style = styleRules[i].getLabelStyleName();
	    		if (style !=  null && !sNames.contains(style.toUpperCase()))
	    			sNames.add(style.toUpperCase());    		
	    	}
		}
		
		if(sNames.size() <1) return null;
		return (String[])sNames.toArray(new String[sNames.size()]);		
	}

	/**
	 * Unlike the style lists, label columns keep their original case and are deduplicated
	 * case-sensitively through cNames, so NAME and name are both returned.
	 */
	public String[] getLabelColumns() {
		ArrayList sNames = new ArrayList();
		
		if(styleRules != null)
		{
			Hashtable cNames = new Hashtable(10);
	    	for (int i=0; i<styleRules.length; i++)
	    	{
	    		String col = styleRules[i].getLabelColumn();
	    		if (col !=  null && cNames.get(col) == null)
	    		{
	    			sNames.add(col);
	    			cNames.put(col, col);
	    		}
	    	}
		}
		
		if(sNames.size() == 0) return null;
		return (String[])sNames.toArray(new String[sNames.size()]);		
	}

	/**
	 * Get the spatial index name of the table associated with this theme.
	 * @return the spatial index name of the table; return null if none.
	 */
	public String getRtreeIndexName() {
		return rtreeIndexName;
	}

	/**
	 * Set the spatial index name of the table.
	 * @param idxName the spatial index name of the table.
	 */
	public void setRtreeIndexName(String idxName) {
		rtreeIndexName = idxName;
	}

	/**
	 * Get the MBR of the indexed table.
	 * @return the MBR.
	 */
	public Rectangle2D getBaseTableMBR() {
		return baseTableMBR;
	}

	/**
	 * Set the MBR of the table.
	 * @param mbr a Rectangle2D object for the MBR.
	 */
	public void setBaseTableMBR(Rectangle2D mbr) {
		baseTableMBR = mbr;
	}

	/**
	 * Get whether the MBR is geodetic or not.
	 * @return a boolean to indicate whether the MBR is geodetic or not.
	 */
	public boolean isBasetableGeodetic() {
		return basetableGeodetic;
	}

	/**
	 * Set whether the MBR is geodetic.
	 * @param bGeodetic a boolean to indicate whether the MBR is geodetic.
	 */
	public void setBasetableGeodetic(boolean bGeodetic) {
		basetableGeodetic = bGeodetic;
	}
	
	/**
	 * The :1 and :2 markers are bound positionally by setString. baseTable, spatialColumn and the
	 * index name are compared exactly as given.
	 */
	static String idxNameQuery = "select index_name from user_sdo_index_info where table_name=:1 and column_name=:2";
	static String idxMBRQuery = "select sdo_index_geodetic, sdo_root_mbr from user_sdo_index_metadata where sdo_index_name=:1";
	
    /**
     * Sets rtreeIndexName from the first matching row. When no row matches or the query fails, the
     * previous value stays and the failure is only logged; the statement and result set are closed
     * in the finally block in every case.
     */
    public void populateIndexInfo(Connection conn)
    {
    	PreparedStatement pStmt = null;
    	ResultSet rs = null;
    	try {
    		pStmt = conn.prepareStatement(idxNameQuery);
    		pStmt.setString(1, baseTable);
    		pStmt.setString(2, spatialColumn);
    		rs = pStmt.executeQuery();
    		if (rs != null && rs.next()) {
    			setRtreeIndexName(rs.getString(1));
    		}        		
    	} catch (Exception e) {
    		log.warning("Exception while querying spatial index name for theme "+this.getName()+": " +e.getMessage());
    	} finally {
    		if (rs != null) {
    			try { rs.close();} catch (Exception e) {};
    		}
    		if (pStmt != null) {
    			try { pStmt.close();} catch (Exception e) {};
    		}
    	}    	        
    }

    /**
     * Expects an index name, such as the one populateIndexInfo stored, and a valid srid. The first
     * column gives the geodetic flag, and the root MBR geometry in the second column becomes
     * baseTableMBR. baseTableLatLonMBR is then either that same rectangle or its corners
     * transformed to lat/long.
     */
    public void populateIndexMBR(Connection conn, String indexName)
    {
    	PreparedStatement pStmt = null;
    	ResultSet rs = null;
    	try {
    		pStmt = conn.prepareStatement(idxMBRQuery);
    		pStmt.setString(1, indexName);
    		rs = pStmt.executeQuery();
    		if (rs != null && rs.next()) {
    			// Only a case-insensitive "TRUE" marks the index as geodetic. Any other value,
    			// including null, gives false.
    			basetableGeodetic = "TRUE".equalsIgnoreCase(rs.getString(1));
    			JSDOGeometry geo = JDBCUtil.loadGeometry(rs, 2, true);
    			baseTableMBR = geom2MBR(geo, basetableGeodetic);
    			if ( basetableGeodetic ) {
    				baseTableLatLonMBR = baseTableMBR;
    			}
    			else {
    				// 8307 is the WGS84 lat/long SRID
    				double[] latlonMBR = Util.transform(conn, baseTableMBR.getMinX(), baseTableMBR.getMinY(), 
    						baseTableMBR.getMaxX(), baseTableMBR.getMaxY(), srid, 8307);
    				// The transform result is read as minX, minY, maxX, maxY. For example, {-10,
    				// 40, 5, 50} gives a rectangle at (-10,40) with width 15 and height 10.
    				baseTableLatLonMBR = new Rectangle2D.Double(latlonMBR[0], latlonMBR[1], 
    						latlonMBR[2]-latlonMBR[0], latlonMBR[3]-latlonMBR[1]);
    			}
    		}        		
    	} catch (Exception e) {
    		// On failure the fields keep their earlier values, except where basetableGeodetic or
    		// baseTableMBR was already assigned before the exception.
    		log.warning("Exception while querying spatial index metadata for theme "+this.getName()+": " +e.getMessage());
    	} finally {
    		if (rs != null) {
    			try { rs.close();} catch (Exception e) {};
    		}
    		if (pStmt != null) {
    			try { pStmt.close();} catch (Exception e) {};
    		}
    	}    	        
    }
    
    /**
     * A non-geodetic root MBR is read from getMBR as xmin, ymin, xmax, ymax. A geodetic one takes
     * its first six ordinates as two corners of three coordinates each and converts them with
     * unisphere2LongLat, whose xs and ys outputs supply the lower corner at index 0 and the upper
     * corner at index 1.
     */
    private Rectangle2D geom2MBR(JSDOGeometry geo, boolean geodetic) {
    	if (!geodetic) {
    		double[] mbr = geo.getMBR();
    		return new Rectangle2D.Double(mbr[0], mbr[1], mbr[2]-mbr[0], mbr[3]-mbr[1]);
    	}
    	else {
    		double[] ord = geo.getOrdinatesArray();
    		double[] xs = new double[2];
    		double[] ys = new double[2];
    		EarthCGUtil.unisphere2LongLat(ord[0],ord[1],ord[2], ord[3],ord[4],ord[5], xs, ys);
    		return new Rectangle2D.Double(xs[0], ys[0], xs[1]-xs[0], ys[1]-ys[0]);
    	}
    }

	public boolean isSpatialIndexHintEnabled() {
		return spatialIndexHintEnabled;
	}

	public void setSpatialIndexHintEnabled(boolean b) {
		this.spatialIndexHintEnabled = b;
	}

	public Rectangle2D getBaseTableLatLonMBR() {
		return baseTableLatLonMBR;
	}

	public void setBaseTableLatLonMBR(Rectangle2D mbr) {
		this.baseTableLatLonMBR = mbr;
	}



}
