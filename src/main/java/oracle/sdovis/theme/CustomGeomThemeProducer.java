/*
 * Loads the features of a custom-geometry theme from the theme's spatial data provider and keeps
 * them as styled features. prepareData clears the previous features and finds the datasource. When
 * the theme SRID differs from the master SRID it converts the query window into theme coordinates.
 * It then checks render scale limits, widens the window for rotation and asks the provider for a
 * data set. Each returned object becomes a StyledFeature, converted back to the master SRID,
 * rotated, labelled and given its attributes. The results go into a LocalThemeDataProducer, and
 * the accessor methods delegate to it, returning null or 0 until a preparation succeeds. Runtime
 * properties, binding parameters and NSDP key values from the context are passed to the provider
 * on each call.
 */
package oracle.sdovis.theme;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.mapviewer.share.ext.NsDpInfo;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.ext.NSDataSet;
import oracle.mapviewer.share.ext.NSRow;
import oracle.mapviewer.share.ext.SDataProvider;
import oracle.mapviewer.share.ext.SDataSet;
import oracle.mapviewer.share.ext.SObject;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.DataException;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.MapMaker;
import oracle.sdovis.NsDpHandler;
import oracle.sdovis.RSBundle;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.ShapefileDataProvider;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.ds.FileDataSource;
import oracle.sdovis.util.TopThemeQueries;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;

public class CustomGeomThemeProducer implements ThemeDataProducer
{
	private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

	protected Theme owner = null;
	private CustomGeomThemeDefinition def = null;
	/**
	 * Holder of the prepared features; null until setStyledFeatures first runs, and every accessor
	 * below answers null or 0 while it is null.
	 */
	private LocalThemeDataProducer features = null;
	private SDataProvider dataProvider = null;
	/**
	 * Provider options; when null or empty at prepare time they are filled from the theme
	 * definition and kept here for later calls.
	 */
	private Properties runtimeProperties = null;
    
    // NSDP join column and key values
    private String        nsdpKeyColumn  = null;
    /**
     * Reset and refilled by checkNsdpHandler on every prepareData call; both stay null when no
     * NSDP data applies, and then no NSDP properties are sent.
     */
    private String[]      nsdpKeyValues  = null;

	// Binding parameters passed to the provider
	private Object [] bindingParameters = null;
	
	/**
	 * Caches the definition and its provider once, so a provider change in the definition is not
	 * seen later; getDefinition() must return a CustomGeomThemeDefinition or the cast throws
	 * ClassCastException.
	 */
	public CustomGeomThemeProducer (Theme owner)
    {
		this.owner = owner;
        def = (CustomGeomThemeDefinition) owner.getDefinition ();
		dataProvider = def.getProvider ();
    }
	/**
	 * Like the one-argument constructor, but also stores binding parameters that prepareData hands
	 * to buildDataSet unchanged.
	 */
	public CustomGeomThemeProducer (Theme owner, Object [] bindingParameters)
    {
		this.owner = owner;
        def = (CustomGeomThemeDefinition)owner.getDefinition();
		dataProvider = def.getProvider ();
		this.bindingParameters = bindingParameters;
    }
	public SDataProvider getProvider()
	{
		return this.dataProvider;
	}
	public Theme getTheme()
    {
        return owner;
    }    

    /**
     * Reports 0 before any successful preparation.
     */
    public int size()
    {
		return ((this.features != null) ? this.features.size() : 0);
    }

    public StyledFeature getStyledFeature(int i)
    {
		if (this.features == null) return null;
        return this.features.getStyledFeature (i);
    }

    public double[] getDataMBR()
    {
		if (this.features == null) return null;
        return this.features.getDataMBR();
    }

    public StyledFeature[] getStyledFeatures()
    {
		if (this.features == null) return null;
        return this.features.getStyledFeatures ();
    }

    public LocalTheme getSelectedFeaturesAsTheme (Rectangle2D window, String name)
    {
		if (this.features == null) return null;
        return this.features.getSelectedFeaturesAsTheme(window, name);
    }

    public StyledFeature[] getSelectedFeatures(Rectangle2D window)
    {
		if (this.features == null) return null;
        return this.features.getSelectedFeatures(window);
    }

	/**
	 * Builds a new holder each time instead of refilling the old one, so features from a previous
	 * call are no longer referenced here.
	 */
	public void setStyledFeatures (StyledFeature [] features)
	{
		this.features = new LocalThemeDataProducer(this.getTheme());
		this.features.setStyledFeatures(features);
	}

    public void setStyledFeatures (ArrayList features)
    {
        this.features = new LocalThemeDataProducer(this.getTheme());
        this.features.setStyledFeatures(features);
    }

	/**
	 * Returns the number of features loaded, or 0 in these cases: no provider, no datasource, no
	 * connection, a failed window conversion, a scale out of range, a null data set or an empty
	 * result. Previous features are cleared first in every case.
	 */
	public int prepareData(Rectangle2D extent, VisContext iContext) throws DataException
    {
        // Destroy any previously prepared data.
        // Other old field may be re-initialized in set methods
        clearFeatures();
        
        if (this.dataProvider == null)
        {
            iContext.processDataError(null, CustomGeomThemeProducer.log, RSBundle.getMsg("MAPVIEWER-01028"));
			return 0;
        }
                
        // Recorded before the window is changed; it later decides whether rotation is applied.
        boolean fullExtent = MapMaker.isSpecial(extent);
		
        double xl = extent.getMinX();
        double yl = extent.getMinY();
        double xu = extent.getMaxX();
        double yu = extent.getMaxY();
        
        // Keep the window in master coordinates; xl..yu may be replaced by the theme-SRID window
        // and are restored before geometries are converted back.
        double originalxl = xl;
        double originalyl = yl;
        double originalxu = xu;
        double originalyu = yu;
       
        String dataSource = iContext.getMasterDataSourceName();
        SRSCache srsCache;
        
        // A datasource named in the theme definition takes precedence over the map's master
        // datasource.
        if (this.def.getDataSourceName() != null) //  if theme has own ds, use that;
        {
         dataSource = this.def.getDataSourceName();
        }       
        if (dataSource == null)
        {
            log.warning("Theme does not have a datasource. Theme preparation aborted.");
            return 0;
        }
        int numObjects = 0;
        Connection conn = null;
        // File data sources get no JDBC connection; conn stays null, so every close below is
        // guarded by a null check.
        boolean isFDS = (DSManager.get(dataSource) instanceof FileDataSource);
        
        try
        {
        	if (!isFDS)
        	{
        		conn = DSUtil.getDBConnection(dataSource, iContext);
        	}
        }
        catch (Exception E) 
        {
            log.warning("Unable to get connection for data source " + dataSource);
            return 0;
        }
        
        // Set to 1 when theme and master SRIDs differ; this later switches on conversion of each
        // geometry back to the master SRID, while -1 means no conversion.
        int srsTestuj = -1;
        boolean rotate = false;
        
        boolean geodeticSRS = false;
        int srid = this.def.getSrid();
        
        // An unknown SRID or SRID 0 leaves srs null and geodeticSRS false; only a positive SRID
        // that is not found is logged.
        srsCache = DSManager.getSRSCache(dataSource);
        SRS srs = srsCache.get(srid);

        if (srs != null)
        {
        geodeticSRS = srs.isGeodetic();
        srs.getUnit();
        }
        else
        {
        	if (this.def.getSrid() > 0)
        	{
        		log.warning("cannot locate an SRS object for srid: "+this.def.getSrid());
        	}
        	
        }
        
        // Here we check to see if we need to adjust search
        // window if the theme srid is different than master.
        
        if (iContext.getMasterSRID() > 0 && srid > 0 &&
        							  srid != iContext.getMasterSRID())
        {
        	// An infinite scale means the full image is drawn, so the window is not converted;
        	// srsTestuj is still set, so geometries are still converted later.
        	double myscale = iContext.getCurrentScale();
        	if (myscale == java.lang.Double.POSITIVE_INFINITY  || myscale == java.lang.Double.NEGATIVE_INFINITY)
        	{ // full image, no need for conversion of the search window
        		srsTestuj = 1;
        	}
        	else 
        	{
        		srsTestuj = 1;
        		double [] theBounds = new double [] {xl, yl, xu, yu};
        		// Converts the master-SRID window into the theme SRID through the connection; a
        		// null result aborts preparation after the connection is closed.
        		theBounds = Util.convertMBR(theBounds, iContext.getMasterSRID(), srid, conn);
        		if (theBounds == null)
        		{
        			iContext.processDataError(null, CustomGeomThemeProducer.log, RSBundle.getMsg("MAPVIEWER-01024"));
        			if (conn != null) DSUtil.closeDBConnection(conn, dataSource);
	                return 0;
        		}
        		xl = theBounds[0];
        		yl = theBounds[1];
        		xu = theBounds[2];
        		yu = theBounds[3];
        	}
        }
        
        double currentscale = iContext.getCurrentScale();
		
		if (currentscale == java.lang.Double.POSITIVE_INFINITY  || currentscale == java.lang.Double.NEGATIVE_INFINITY)
		{
		    // full extent: no scale check
		}
		else
		{
		
		// Ratio of the window height in theme units to the height in master units, used to express
		// the master scale in theme units. For example, a 100-unit master window that becomes
		// 0.001 units high gives 0.00001; with no conversion the factor is 1.
		double custscaleFactor = Math.abs(yu - yl)/Math.abs(originalyu - originalyl);
                
		log.finer("[Master scale] "+ currentscale + " [Theme scale factor] " +custscaleFactor);
        double scalecompare = currentscale * custscaleFactor;
        
        
        // For ratio scales the map-unit scale is turned into a ratio at a reference point, because
        // the SRS needs a location for this.
        if (getTheme().getScaleType() == "RATIO")
        	{
        	double yDiff;
        	double xDiff;
        	if (iContext.getMasterSRID() > 0 && srid > 0 &&
					  srid != iContext.getMasterSRID() && iContext.isTileRequest())
	            {
        		// use the original window center in the master SRS
        		srs = srsCache.get(iContext.getMasterSRID());
        		// Tile requests in a different SRID measure at the original master window center
        		// in the master SRS; the factor returns to 1 because currentscale is already in
        		// master units.
        		xDiff = (originalxl + originalxu) / 2D;
        		yDiff = (originalyl + originalyu) / 2D;
                custscaleFactor = 1.0;
	            }
        	else
        	{
        		xDiff = (xl + xu) / 2D;
        		yDiff = (yl + yu) / 2D;
        	}

        	// Geodetic tile requests use the origin as the reference point, so the ratio does not
        	// depend on which tile is drawn.
        	if (iContext.isTileRequest() && srs != null && srs.isGeodetic())
        	{
        		xDiff = yDiff = 0.0;
        	}
        	
        	// Without an SRS no ratio can be computed, so the error is reported and preparation
        	// stops.
        	if (srs == null)
			{
				iContext.processDataError ( null, log, RSBundle.getMsg("MAPVIEWER-01025"));
				if (conn != null) DSUtil.closeDBConnection(conn, dataSource);
	                return 0;		
			}
			scalecompare = srs.getRatioScale(currentscale * custscaleFactor,new Point2D.Double(xDiff,yDiff));
			log.finer("Ratio scale to compare: "+scalecompare);
        	}
			// For non-ratio scale types, scalecompare stays the master scale times the theme
			// factor.
			if (!this.getTheme().withinRenderScaleLimits(scalecompare))
			{
				log.warning("Scale definition for theme " + this.getTheme().getName() + " is out of range.");
				if (conn != null) DSUtil.closeDBConnection(conn, dataSource);
				return 0;
			}
        	
        }
		
		// The connection is released here because the later steps only pass the datasource name.
		if (conn != null) DSUtil.closeDBConnection(conn, dataSource);

        boolean shouldSnapToInt = false;
        // Geodetic windows wider than 2 and narrower than 120 units get their left edge floored.
        // For example, xl=-122.4 becomes -123, which widens the window to the left.
        if (geodeticSRS && xu - xl > 2.0 && xu - xl < 120.0) shouldSnapToInt = true;

        if (shouldSnapToInt)
        {
            xl = Math.floor(xl);
            log.finest("jtvpxfmfxed: xl=" + xl);
        }

        log.finest("[ " + this.def.getName() + " ]:  " + xl + "," + yl + "," + xu + "," + yu);

        ArrayList devicedata = new ArrayList(128);
        /* Extra attribute names to retrieve */
        String[] parmnames = null;
        // Column names are upper-cased and deduplicated, in this order: label, key, non-spatial,
        // identifiable. For example, label "name" and key "NAME" are requested once; a key of
        // "N/A" means no key column.
        ArrayList al = new ArrayList();
        
        if (this.def.getLabelColumn() != null)
        {
        	al.add(this.def.getLabelColumn().toUpperCase());
        }

        if (this.def.getKeyColumn() != null && !this.def.getKeyColumn().equalsIgnoreCase("N/A"))
        {
            // Add key column only if value is new
            if (!al.contains((this.def.getKeyColumn().toUpperCase())))
            {
                al.add(this.def.getKeyColumn().toUpperCase());
            }
        }
        
        if (this.def.getNonSpatialColumns() != null) 
        {
        	
        	String[] temp = this.def.getNonSpatialColumns();
        	for(int i=0; i<temp.length; i++ )
        	{
        		if ( !al.contains(temp[i].toUpperCase()) ) al.add(temp[i].toUpperCase());
        	}
        }
        if (this.def.getIdentifiableColumns() != null)
        {
        	Field[] temp = this.def.getIdentifiableColumns();
        	for(int i=0; i<temp.length; i++)
        	{
        		if ( !al.contains(temp[i].getName().toUpperCase()) ) al.add(temp[i].getName().toUpperCase());
        	}
        }
        
        // parmnames stays null when no extra column is requested.
        if (al.size() > 0)
        {
            parmnames = (String[]) al.toArray(new String[al.size()]);
        }
		
		// Area of interest in theme-SRID coordinates, or in master coordinates when no conversion
		// happened.
		Rectangle2D.Double aoi  = new Rectangle2D.Double(xl, yl, xu - xl, yu - yl);
		// If full extent is requested under rotation, ignore it
	    if(fullExtent && iContext.getRotation() != 0.0)
	    {
		log.warning("Rotation is currently ignored for full extent.");
	    }
	    else if (iContext.getRotation() != 0.0 && !fullExtent)
	    {
		// Angles outside -360..360 are logged and the window is left unrotated.
		if (iContext.getRotation() < -360 || iContext.getRotation() > 360)
		{
			log.warning("Rotation value must be in between -360 to 360 degrees. ignored");
		}
		else
		{
		// to find the bounding rectangle of viewport.
		// any geometry created outside of this rectangle will
		// not be seen in viewport even under rotation.
			
		double[] temp = Util.rotateMBR(xl, yl, xu, yu, iContext.getRotation());
		// The search window becomes the union of the rotated MBR and the original window, so every
		// geometry visible after rotation is fetched.
		if (temp != null)
		{
			xl = Math.min(temp[0], xl);
			yl = Math.min(temp[1], yl);
			xu = Math.max(temp[2], xu);
			yu = Math.max(temp[3], yu);
			log.finest("Rotation angle: " + iContext.getRotation());
			log.finest("Search window for rotation: " + xl + "," + yl + "," + xu + "," + yu);
			rotate = true; 
			aoi  = new Rectangle2D.Double(xl, yl, xu - xl, yu - yl);
		}
		else
		{
		log.info("Rotated MBR is null. Rotation ignored.");
		}
		}	
	    }
		
		// For shapefile providers the minimum feature size in pixels becomes a filter size in map
		// units. For example, a window 1000 units wide drawn over 500 pixels gives 2 units per
		// pixel, so a 3-pixel minimum becomes 6 units.
		if (this.dataProvider instanceof ShapefileDataProvider)
        {
            /* Feature filtering */
            double minsizex = 0.0;
            double minsizey = 0.0;
        
            if (getTheme().getDecorator().getMinimumFeatureSizePx () > 0)
            {
                double xsg = iContext.getDeviceWindow ().getWidth ();
                double ysg = iContext.getDeviceWindow ().getHeight();
        
                double pixsizex = (xu - xl) / xsg;
                double pixsizey = (yu - yl) / ysg;
        
                minsizex = pixsizex * getTheme().getDecorator().getMinimumFeatureSizePx ();
                minsizey = pixsizey * getTheme().getDecorator().getMinimumFeatureSizePx ();
        
                Point2D resolution = new Point2D.Double ();
                resolution.setLocation(minsizex, minsizey);
                ((ShapefileDataProvider)dataProvider).setFilterResolution (resolution);
            }
        }
        
    	long t0 = System.currentTimeMillis ();

        // Once copied from the definition, the properties stay in the field and are reused on
        // later calls.
        if (runtimeProperties == null || runtimeProperties.size () == 0)
        {
        	runtimeProperties = this.def.getRuntimeProperties ();
        }
        		
        // NSDP ?
        checkNsdpHandler (iContext);
        Properties providerProperties = runtimeProperties;
        // NSDP filtering works on a copy so runtimeProperties itself never gains the nsdp keys.
        // The values are quoted and comma-joined: A and O'B become 'A','O''B'.
        if (nsdpKeyColumn != null && nsdpKeyValues != null && nsdpKeyValues.length > 0)
        {
            providerProperties = new Properties ();
            if (runtimeProperties != null)
            {
                providerProperties.putAll (runtimeProperties);
            }
            providerProperties.setProperty ("nsdpkeycolumn", nsdpKeyColumn);
            String nsdpClause = "'" + escapeQuotes(nsdpKeyValues[0]) + "'";
            for (int i=1; i < nsdpKeyValues.length; i++)
            {
                nsdpClause = nsdpClause + ",'" + escapeQuotes(nsdpKeyValues[i]) + "'";
            }
            // compose SQL fragment
            providerProperties.setProperty ("nsdpkeyvalues", nsdpClause);
        }

        // Passing a null area asks the provider for rows without a spatial filter.
        if(def.getIgnoreSpatialFilter())
        {
        	aoi = null;
        }

        log.finest("Calling data provider buildDataSet method.");
        SDataSet dataset = this.dataProvider.buildDataSet(aoi, parmnames, this.def.getQueryCondition(), this.bindingParameters,
                        providerProperties);

        // Nothing is restored here, so the features cleared at the start stay empty.
        if (dataset == null)
        {
            log.info("Spatial provider returned a null data set.");
            return 0;
        }
        
        long t1 = System.currentTimeMillis ();
        log.info("Time to build data set from provider: " + (t1-t0) + " ms.");
        
        // Restore the original search window in the master SRID
        // so that the converted geometries are rotated around its center.
        
        if (iContext.getMasterSRID() > 0 && srsTestuj == 1)
        {
            log.info("Feature geometries will have SRID conversion.");
            xl = originalxl;
            xu = originalxu;
            yl = originalyl;
            yu = originalyu;
        }
        

        if (rotate)
        {
        	log.info ("Feature geometries will be rotated by " + iContext.getRotation() + " degrees." );
        }
        
        // Center of the search window; rotation turns each geometry around this point.
        double xDiff = (xu + xl) / 2D;
        double yDiff = (yu + yl) / 2D;

        for (int i=0; i < dataset.getSize(); i++)
        {
            SObject sobj = dataset.getObject(i);
            // Null entries are skipped silently, and entries with a null geometry are skipped with
            // a warning.
            if (sobj == null) { continue; }
            Object obj = sobj.getObject();
            if (obj == null)
            {
                log.warning ("Object geometry is null for element "+i+ ". Object ignored.");
                continue;
            }
            
            StyledFeature feature = null;
            JSDOGeometry gpl = null;
            
            // JGeometry results are recast; any other object is cast to JSDOGeometry and throws
            // ClassCastException if it is neither.
            if (obj instanceof JGeometry)
            	gpl = JSDOGeometry.recast ((JGeometry)obj);
            else
            	gpl = (JSDOGeometry)sobj.getObject();
            
            if (gpl == null)
            {
                continue;
            }
            feature = this.getNewStyledFeatureInstance();
            feature.setRenderingRules(this.def.getRenderingRules());
            // Each geometry is tagged with the theme SRID before any conversion to the master
            // SRID.
            gpl.setSRID(this.def.getSrid());
            
            // If requested, transform geometries from custom SRS to master SRS
        	if (iContext.getMasterSRID() > 0 && srsTestuj == 1)
            {
				if (i % 50 == 0)
				{
					log.finer("Transforming geometry " +i);
				}
				JGeometry convertedObj = null;
					try
					{
						// Any failure leaves the geometry in the theme SRID instead of stopping
						// the load.
						convertedObj = Util.processSRIDConversion(dataSource, gpl, iContext.getMasterSRID());
					} 
					catch (Exception e){ convertedObj = null; }
				if (convertedObj != null) { gpl = JSDOGeometry.recast(convertedObj); }

		}
        	
            	if (rotate) 
            	{ 
            		// A null result from the rotation keeps the unrotated geometry.
            		JGeometry convertedRotation = Util.rotateGeometry(gpl, xDiff, yDiff, iContext.getRotation());
            		if (convertedRotation != null)
            		{
            			gpl = JSDOGeometry.recast(convertedRotation);
            		}
            	}
            
            feature.setGeometry (gpl);
            feature.setDataSource (dataSource);
        	
        	// The style name comes from the first rendering rule, and from the theme's feature
        	// style only when there are no rules.
        	if (this.def.getRenderingRules() != null && this.def.getRenderingRules().length > 0)
        	{
        		feature.setFeatureStyleName(this.def.getRenderingRules()[0].getStyleName());
        	}
        	else
        	{
        		feature.setFeatureStyleName (this.def.getFeatureStyleName());
        	}
        	
            // Attribute names are matched case-insensitively. One field can land in the label, ID,
            // renderable and identifiable roles at once.
            Field [] fields = sobj.getAtttributes ();
            ArrayList aList_Attributes = new ArrayList();
            ArrayList aList_IdfAttributes = new ArrayList();
            if (fields != null)
            {
                for (int j=0; j < fields.length; j++)
                {
                    String attrName = fields[j].getName();
                     
                    if (this.def.getLabelColumn () != null && attrName.equalsIgnoreCase (this.def.getLabelColumn ()))
                    {
                        // The label and ID come from the value's toString; a null label value
                        // leaves the label unset.
                        if (fields [j].getValue () != null)
                        {
                            feature.setLabel (fields [j].getValue ().toString ());
                        }
						// The label style is set whenever the label column is present, even when
						// its value is null.
						feature.setLabelStyleName (this.def.getLabelStyleName ());
                    }
                    
                    if (this.def.getKeyColumn() != null && attrName.equalsIgnoreCase(this.def.getKeyColumn()))
                    {
                         feature.setID (fields[j].getValue ().toString ());
                    }

                    if (this.def.getNonSpatialColumns() != null) 
                    {
                    	String[] nonSpatialCols = this.def.getNonSpatialColumns();
                    	for (int k = 0; k < nonSpatialCols.length; k++)
                    	{
                    		if(attrName.equalsIgnoreCase(nonSpatialCols[k]))
                    			aList_Attributes.add( (Field) fields[j].clone() );
                    	}
                    }
                    
                    
                    // Identifiable Attributes
                    if (this.def.getIdentifiableColumns() != null)
                    {
                    	Field[] idfCols = this.def.getIdentifiableColumns();
                    	for (int k = 0; k < idfCols.length; k++)
                    	{
                    		if ( attrName.equalsIgnoreCase( idfCols[k].getName() ))
                    		{
                    			// Cloned so that setting the display name does not change the
                    			// provider's field.
                    			Field clonedIdf = (Field)fields[j].clone();
                    			clonedIdf.setDisplayName(idfCols[k].getDisplayName());
                    			aList_IdfAttributes.add( clonedIdf );
                    		}
                    	}
                    }
                }
                //Add non-spatial/custom attributes
                if (aList_Attributes.size() > 0)
                {
                	// Attribute arrays are set only when at least one column matched; otherwise
                	// the feature keeps its default.
                	feature.setRenderableAttributes ( (Field[]) aList_Attributes.toArray(new Field[aList_Attributes.size()]) );
                }
                
                // Add Identifiable Attributes
                if (aList_IdfAttributes.size() > 0)
                {
                	feature.setIdentifiableAttributes( (Field[]) aList_IdfAttributes.toArray(new Field[aList_IdfAttributes.size()]) );
                }
            }
            devicedata.add (feature);
        }
        long t2 = System.currentTimeMillis ();
	
		log.info("[ " + this.def.name + " ] total time loading " + 
				devicedata.size () + " features: " + (t2-t0) + "ms.");
	
		// Records the total load time with the theme and provider, so slow theme loads can be
		// ranked.
		TopThemeQueries.add (t2-t0,
						   this.getTheme().getName(),
						   this.getTheme().getDataSourceName(),
						   "Custom theme spatial provider [" +
						   this.def.getProviderID() + "]",
						   "features loaded = " + devicedata.size());
		
		// An empty result returns 0 and leaves the cleared holder in place.
		if (devicedata.size() <= 0) return 0;
		
        // The holder is only replaced when at least one feature was loaded.
        this.setStyledFeatures (devicedata); // only replaced when successful
        devicedata = null;
        
        return this.features.size();
    }

	// Doubles single quotes so a key value stays a single SQL string literal
	private static String escapeQuotes(String value)
	{
		// For example, O'Brien becomes O''Brien; null stays null.
		return (value == null) ? null : value.replace("'", "''");
	}

	public StyledFeature getNewStyledFeatureInstance()
	{
		return new StyledFeature();
	}
	/**
	 * After destroy every accessor answers null or 0 until the next successful preparation.
	 */
	public void destroy()
    {
        if (this.features != null)
        {
            this.features.destroy ();
        }
        this.features = null;
    }	
	
    public void abort()
    {
    }
	/**
	 * Keeps the existing holder but hands it a null list, so stale features from the last call are
	 * not drawn.
	 */
	private void clearFeatures()
    {
        if (this.features != null)
        {
            this.features.setStyledFeatures ((ArrayList) null);
        }
    }

	/**
	 * Does nothing when no features were ever prepared.
	 */
	public void postPreparation (VisContext iContext)
    {
        if (this.features != null)
        {
            this.features.postPreparation (iContext);
        }
    }
	public void setRuntimeProperties (Properties iProperties)
    {
        runtimeProperties = iProperties;
    }
	public Properties getRuntimeProperties ()
    {
        return runtimeProperties;
    }
	/**
	 * Looks up the NSDP handler by theme name. Key values are taken only when the handler has a
	 * definition and a non-empty data set; otherwise both NSDP fields stay null.
	 */
	private void checkNsdpHandler(VisContext context)
    {
        // initialize to "no nsdp" setting
        nsdpKeyColumn = null;
        nsdpKeyValues = null;

        if ((context == null) || (def == null))
        {
            return;
        }

        NsDpHandler handler = Theme.getNsdpHandler(context, def.getName());
        if (handler == null)
        {
            return;
        }
        NsDpInfo nsdp = handler.getDef();
        if (nsdp == null)
        {
            return;
        }
        
        boolean reallyRunNsdp = true;
        NSDataSet ds = handler.getData();
        reallyRunNsdp = (ds != null && ds.size() > 0);
        if (!reallyRunNsdp)
        {
            log.warning("Your NSDP data set contains no data yet; no DB filtering will be done!");
            return;
        }
        
        // determine type of key
        NSRow[] rows = ds.getRows();
        Class dynamicClass = void.class;
        for (int i=0; (i < rows.length) && (dynamicClass == void.class); i++)
        {
            dynamicClass = rows[i].getKeyAttribute().getJavaType();
        }
        
        // The spatial join column names the provider column that the key values are matched
        // against.
        this.nsdpKeyColumn = nsdp.getJoinColumnSpatial();
        this.nsdpKeyValues = new String[rows.length];
        for (int i=0; i < rows.length; i++)
        {
          // One string per row, in row order; duplicate keys are kept.
          this.nsdpKeyValues[i] = rows[i].getKeyAttribute().getString();
        }
        return;
    }
	
	// Methods for binding
	
	public void setBindingParameters (Object [] iParms)
	{
		// Takes effect on the next prepareData call, and replaces any parameters given to the
		// constructor.
		this.bindingParameters = iParms;
	}
	public Object[] getBindingParameters()
	{
		return this.bindingParameters;
	}
}
