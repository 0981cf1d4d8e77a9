package oracle.sdovis.theme;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import javax.xml.bind.JAXBElement;

import oracle.lbs.webmaptileserver.v100.jaxb.DCP;
import oracle.lbs.webmaptileserver.v100.jaxb.Operation;
import oracle.lbs.webmaptileserver.v100.jaxb.RequestMethodType;
import oracle.lbs.webmaptileserver.v100.jaxb.TileMatrix;
import oracle.lbs.webmaptileserver.v100.jaxb.TileMatrixSet;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.DataException;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.MapMaker;
import oracle.sdovis.RSBundle;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.WMTSTheme;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.util.TopThemeQueries;
import oracle.sdovis.util.Util;

public class WMTSThemeProducer  implements ThemeDataProducer     
{
	private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    /** Approximate meters per degree */
    final static double METERS_PER_DEGREE = 111319.49079327358;
    /** Approximate meters per meter */
    final static double METERS_PER_METER = 1.0;
    /** Approximate meters per foot */
    final static double METERES_PER_FOOT = 0.3048;
    /** Approximate meters per inch */
    final static double METERS_PER_INCH = 0.0254;
    /** Standardized rendering pixel side length in meters (0.28 mm) */
    final static double PIXEL_SIZE = 0.00028;
    /** Scale tolerance used to compare the scales of the tiles with the requested scale.
     * If the difference between the scale of a tile and the requested scale is within this 
     * tolerance, then the tile is choosen to draw the theme.*/
    final static double SCALE_TOLERANCE = 1.0e-5;
    
    protected Theme              owner;
    private WMTSThemeDefinition  def;
    private byte[][]             images;		/* images in specified format */
    private double[][]           mbrs;			/* corresponding MBRs for each image */
    private boolean              isErrorImage = false; 
    
    // TileMatrixSet information, save all tile levels.
    private double[] tileDenom = null; 		/* image scale denominator for each level */
    private double[][] topleftCorner = null;	/* top-left coordinates for each level */
    private int[][] tileDim = null;			/* tile width and height (in pixels) for each level */
    private long[][] matrixDim = null;		/* matrix width and height (#tiles) for each level */
    
    private double metersPerUnit = METERS_PER_METER; //default to meters
    
    // TileMatrixSet information for the specific level that the requested window lays.
    private double denom = 0.0;			/* image scale denominator at the specified tile level */
    private double tileW = 0.0;			/* tile width in # pixels */
    private double tileH = 0.0; 		/* tile height in # pixels */
    private int tileLevel = -1;			/* the level that is choosen for the requested window */
    private double tileMtrxMinX = 0.0;	/* minX of the tile matrix */
    private double tileMtrxMaxY = 0.0;	/* maxY of the tile matrix */
    private long matrixWidth = 0;		/* number of tiles horizontally */
    private long matrixHeight = 0;		/* number of tiles vertically */
    private double pixelSpan = 0.0;
    private double tileSpanX = 0.0;		/* tile width in srs units */
    private double tileSpanY = 0.0;		/* tile height in srs units */
    private double tileMtrxMaxX = 0.0;	/* maxX of the tile matrix */
    private double tileMtrxMinY = 0.0;	/* minY of the tile matrix */
    
    private double mapScale = -1.0;

    public WMTSThemeProducer(Theme owner)
    {
    	this.owner = owner;
    	this.def  = (WMTSThemeDefinition)owner.getDefinition();
    }
    
	public Theme getTheme()
	{
		return this.owner;
	}

	public int size() 
	{
		return images == null ? 0 : images.length;
	}

	public void setStyledFeatures(StyledFeature[] f) 
	{
	}
	
	public void postPreparation(VisContext context)
	{
	}

	public StyledFeature getStyledFeature(int idx) 
	{
		return null;
	}

	/**
	 * Returns the union of all tile MBRs as {minX, minY, maxX, maxY}, or null when no tiles are
	 * loaded.
	 */
	public double[] getDataMBR() 
	{
		if (mbrs == null || mbrs.length == 0)
			return null;
		Rectangle2D mr = null;
		double[] one;
		for (int i = 0; i < mbrs.length; i++)
		{
            one = mbrs[i];
            if (mr == null)
                mr = new Rectangle2D.Double(one[0], one[1], 0, 0);
            else
                mr.add(one[0], one[1]);
            mr.add(one[2], one[3]);
		}
        double[] mbr = new double[4];
        mbr[0] = mr.getMinX();
        mbr[1] = mr.getMinY();
        mbr[2] = mr.getMaxX();
        mbr[3] = mr.getMaxY();
        return mbr;
	}

	public StyledFeature[] getStyledFeatures() 
	{
		return null;
	}

	public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D qwin, String aThemeName) 
	{
		return null;
	}

	public StyledFeature[] getSelectedFeatures(Rectangle2D qwin) 
	{
		return null;
	}
	
	public byte[][] getImages()
	{
		return images;
	}

	public void setImages(byte[][] a)
	{
		images = a;
	}

	public double[][] getMBRs()
	{
		return mbrs;
	}

	public void setImageMBRs(double[][] a)
	{
		mbrs = a;
	}

	public void destroy()
	{
		if (images != null)
		{
			for (int i = 0; i < images.length; i++)
				images[i] = null;
		}
		if (mbrs != null)
		{
			for (int i = 0; i < mbrs.length; i++)
				mbrs[i] = null;
		}
		images = null;
		mbrs = null;
	}
	
	public void abort() 
	{
	}

	/**
	 * Construct the request URL for one tile (image).
	 * The query string is URL-encoded with UTF-8 when the theme is configured to use URL encoding.
	 * 
	 * @param level the tile matrix level.
	 * @param col the colum number with the matrix.
	 * @param row the row number in the tile matrix.
	 * @return  The URL for one tile (image).
	 */
	private String constructURL(int level, long col, long row)
	{
		StringBuffer buf = new StringBuffer(1024);
		String version = def.getWmtsVersion();
		buf.append("VERSION="+version);
		buf.append("&REQUEST=GetTile");
		buf.append("&format="+def.getFormat());
		log.finer("Added to URL. Version = " + version + " " + " FORMAT = " + def.getFormat() );
		
		if (def.getStyle() != null) //theme_property checks
			buf.append("&STYLE="+def.getStyle());
		else
			buf.append("&STYLE=default");
		//tileMatrix
		buf.append("&TileMatrixSet="+def.getTileMatrixSetID());
		// TileMatrix identifiers are formed as "<set id>:<level>", relying on the server naming
		// levels that way.
		buf.append("&TileMatrix="+def.getTileMatrixSetID()+":"+level);
		buf.append("&LAYER="+def.getLayer());
		buf.append("&TileRow="+row);
		buf.append("&TileCol="+col);
		String urlStr = buf.toString();
		log.finer(urlStr);
		// With encoding on, the whole query string, separators included, is percent-encoded; if
		// encoding fails the plain string is used.
		if(((WMTSTheme)(this.owner)).getUseURLEncoding())
		{
			try
			{
				return URLEncoder.encode(urlStr, "UTF-8");
			}
			catch (Exception e)
			{
				log.severe(e.getMessage());
				return urlStr;
			}			
		}
		return urlStr;
	}

	public StyledFeature getNewStyledFeatureInstance() 
	{
		return null;
	}
	
	public boolean isErrorImage()
	{
		return isErrorImage;
	}

	/**
	 * Get the MBR of one tile specified by its row and coloumn number.
	 * 
	 * @param level the tile matrix level.
	 * @param col the colum number with the matrix.
	 * @param row the row number in the tile matrix.
	 * @return  The MBR of the tile.
	 */
	private double[] getTileMBR(int level, long col, long row)
	{
		double[] mbr = new double[4];
		// Row 0 is the top row, so the tile's minY is one full tile span below its row's top edge.
		double minX = this.tileMtrxMinX + col * this.tileSpanX;
		double maxY = this.tileMtrxMaxY - (row + 1) * this.tileSpanY;
		mbr[0] = minX;
		mbr[1] = maxY;
		mbr[2] = minX + this.tileSpanX;
		mbr[3] = maxY + this.tileSpanY;
		
		return mbr;
	}
	
	//figure out the # of tiles
	private void calcTiles(int level, long[] tiles, double[] window)
	{
		double minX = window[0];
		double minY = window[1];
		double maxX = window[2];
		double maxY = window[3];
		
		//compute the starting point        
        double colBegin = (minX - tileMtrxMinX) / this.tileSpanX;
        double rowBegin = (this.tileMtrxMaxY - maxY)/this.tileSpanY;
        
        // A start past the last column or row means the window lies right of or below the matrix;
        // all four entries become -1, so the load loop fetches nothing.
        if ((colBegin >= this.matrixDim[level][0]) ||
        	(rowBegin >= this.matrixDim[level][1]))
        {
        	tiles[0] = -1; tiles[1] = -1; tiles[2] = -1; tiles[3] = -1;
        	log.info("Requested area is out of the service area.");
        	return;
        }
        
        // Start indices are inclusive (floor), end indices below are exclusive (ceil), so a window
        // touching a tile even partially includes it.
        tiles[0] = (long)Math.floor(colBegin);
        tiles[2] = (long)Math.floor(rowBegin);
        
        //make sure the starting point is available
        if (tiles[0] < 0)
        	tiles[0] = 0;
        if (tiles[2] < 0)
        	tiles[2] = 0;
        
        //compute the ending point
        double colEnd = (maxX - this.tileMtrxMinX) / tileSpanX;
        double rowEnd = (this.tileMtrxMaxY - minY)/tileSpanY;

        // An end at or before zero means the window lies left of or above the matrix.
        if ((colEnd <= 0) ||
        	(rowEnd <= 0))
        {
        	tiles[0] = -1; tiles[1] = -1; tiles[2] = -1; tiles[3] = -1;
        	log.info("Requested area is out of the service area.");
        	return;
        }
        
        tiles[1] = (long)Math.ceil(colEnd);
        tiles[3] = (long)Math.ceil(rowEnd);
        
        //make sure they are in the available tiles
        if (tiles[1] > this.matrixDim[level][0])
        	tiles[1] = this.matrixDim[level][0];
        if (tiles[3] > this.matrixDim[level][1])
        	tiles[3] = this.matrixDim[level][1];
        
        log.finer("Tiles range: column ["+tiles[0]+", "+(tiles[1]-1) + //substract 1, than log the exact tile index
        		"], row [" + tiles[2]+", "+(tiles[3]-1)+ "]"); 
        return;
	}
	
	/**
	 * Extract the matrix information in a tile set from CAPABILITIES response.
	 * These information is used to locate the tiles.
	 * 
	 */
	private Boolean getTileMatrixSetElems()
	{
		int i = 0;
		Boolean flag = true;
		// Capabilities list the top-left corner in the SRS axis order; unless the first axis
		// starts with "east", the pair is swapped so index 0 always holds X.
		Boolean is_N_E = true; //we assume WMTS server uses (lat,lon) or (y,x) order - nrth-east
		if (!def.getSRSAxisOrder()[0].toLowerCase().startsWith("east"))
		{
			is_N_E = true;
		}
		else
		{
			is_N_E = false;
		}
		// Arrays are sized from the matching tile matrix set; if no set matches, they stay null
		// and later level lookups fail.
		for (TileMatrixSet tileMatSet : def.getCapabilities().getContents().getTileMatrixSet())
		{
			String tileMatSetID = def.getTileMatrixSetID();
			if (tileMatSet.getIdentifier().getValue().equalsIgnoreCase(tileMatSetID))
			{
				List<TileMatrix> tileMatList = tileMatSet.getTileMatrix();
				int size = tileMatList.size();
				tileDenom = new double[size];
				topleftCorner = new double[size][2];
				tileDim = new int[size][2];
				matrixDim = new long[size][2];								
				for (TileMatrix element: tileMatList)
				{
					element.getMatrixHeight();
					tileDenom[i] = element.getScaleDenominator();
					if (is_N_E)
					{		
						List<Double> temp = element.getTopLeftCorner();
						topleftCorner[i][1] =  temp.get(0);
						topleftCorner[i][0] =  temp.get(1);
					}
					else
					{
						List<Double> temp = element.getTopLeftCorner();
						topleftCorner[i][0] =  temp.get(0);
						topleftCorner[i][1] =  temp.get(1);
					}
					// Levels keep the capabilities order, so a level index equals the position in
					// that list.
					tileDim[i][0] =  element.getTileWidth().shortValue();
					tileDim[i][1] =  element.getTileHeight().shortValue();
					matrixDim[i][0] =  element.getMatrixWidth().intValue();
					matrixDim[i][1] = element.getMatrixHeight().intValue();
					i++;
				}
			}
		}
		log.finer("[Version] "+ def.getCapabilities().getVersion());
		log.finer("[Total tile levels] " + i);	
		return flag;		
	}
	
	private String getGetTileURL()
	{
		String getTileUrl = null;
		List<Operation> list = def.getCapabilities().getOperationsMetadata().getOperation();
		for (Operation operation:list)
		{
			if (operation.getName().equalsIgnoreCase("getTile"))
			{
				for (DCP  dcp : operation.getDCP())
				{
					// Only the first GET/POST href of the first GetTile DCP is used.
					for (Iterator<JAXBElement<RequestMethodType>> itor = dcp.getHTTP().getGetOrPost().iterator(); itor.hasNext();)
					{
						RequestMethodType methodType = itor.next().getValue();
						getTileUrl = methodType.getHref();
						log.finer("getTile URL from OperatoinsMetadata is " + getTileUrl + ".");
						return getTileUrl;
					}
				}
			}
		}
		if(getTileUrl == null)
			log.finer("getTile URL is not defined in OperatoinsMetadata.");
		return getTileUrl;
	}
	
	private void setMetersPerUnit() {
		
		SRSCache srsCache = DSManager.getSRSCache(def.getDataSourceName());
		if (srsCache == null) 
		{
			log.severe( "SRSCache instance cannot be retrieved in setMetersPerUnit()." );
			return;
		}
		
		SRS srs = srsCache.get( def.getSrid() );
		if (srs == null)
		{
			log.severe( "SRS instance cannot be retrieved in setMetersPerUnit()." );
			return;
		}
		
		String unit = srs.getUnit();
		
		if (unit.equals("DECIMAL DEGREE"))
			metersPerUnit = METERS_PER_DEGREE;
		else if (unit.equals("METER"))
			metersPerUnit = METERS_PER_METER;
		else if (unit.equals("FOOT"))
			metersPerUnit = METERES_PER_FOOT;
		else if (unit.equals("INCH"))
			metersPerUnit = METERS_PER_INCH;	
		
		//TODO:	How about the "ACRE", "HECTARE", "CENTIMETER", "DEGREE"?

	}
		
	/**
	 * waitForData() - Waits while data is loaded from the server.
	 */
	private void	waitForData(ReadBinaryThread[] bufs, int count)
	{
		long timeout = ((WMTSTheme)owner).getRequestTimeout();
		for (int i = 0; i < count; i++)
		{
			try
			{
				// Each join waits up to the timeout separately, so a batch may wait up to count
				// times the timeout; a thread still running then yields null data.
				bufs[i].join(timeout);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
	
	/**
	 * Retrieve the image data of the given tile range from the server.
	 * 
	 * @param level the tile matrix level.
	 * @param tiles the column range (tiles[0], tiles[1]) and row range (tiles[2], tiles[3]).
	 * @param isTileReq whether a missing tile fails the whole request.
	 * @return the number of image tiles retrieved successfully
	 */
	private int LoadImageFromWMTSServer(int level, long[] tiles, Boolean isTileReq)
	{
		Vector vImages = new Vector(3);
		Vector vMBRs = new Vector(3);
		
		int capacity = ((WMTSTheme)(this.owner)).getCurrentThreads();   		
		byte[][] bufs = new byte[capacity][];
		double[][] mbr = new double[capacity][4];
		String[] urlStrs = new String[capacity];

		try
		{
			String urlPrefix = def.getGetTileUrlPrefix();
			// Makes the prefix end so a query string can follow: "&" when it already has a query,
			// "?" otherwise (unless it already ends with "&").
			if(urlPrefix.lastIndexOf('?') > -1)
			{
				if(!urlPrefix.endsWith("?") && !urlPrefix.endsWith("&"))
				{
					urlPrefix += '&';
				}
			}
			else
			{
				if(!urlPrefix.endsWith("&"))
				{
					urlPrefix += '?';
				}
			}  
			ReadBinaryThread readBin = null;
			int j = 0;
			ReadBinaryThread[] threads = new ReadBinaryThread[capacity];
			// Threads run in batches of getCurrentThreads(); each full batch is joined and
			// collected before the slots are reused.
			for (long i = tiles[0]; i < tiles[1]; i++)
			{
				for (long k = tiles[2]; k < tiles[3]; k++)
				{
					//getting tile URL string, which will be used to request the tile from the WMTS Server
					urlStrs[j] = constructURL(level, i, k);
					String finalUrlStr = urlPrefix + urlStrs[j];
					log.finest("Tile request url: " + finalUrlStr); //Full Ruquest URL (encoded, if configured) 
					mbr[j] = getTileMBR(level, i, k);
					//get data string from server
					readBin = (threads[j] = new ReadBinaryThread(finalUrlStr)); 
					readBin.start();
					
					j++;
					if (j == capacity)
					{
						waitForData(threads, j);
						for (int m = 0; m < j; m++)
						{
							bufs[m] = threads[m].getBinaryData();
							// For a tile request one missing tile returns 0, which prepareData
							// turns into a DataException; otherwise the gap is just skipped.
							if (bufs[m] == null)
							{
								log.warning("No data received from " +urlStrs[m]);
								if (isTileReq)
									return 0;
							}
							else
							{
								vImages.add(bufs[m]);
								vMBRs.add(mbr[m]);
								log.finer("Tile's info: " + urlStrs[m]);
								log.finer("Tile's MBR: minX "+ mbr[m][0] + " maxX " + mbr[m][2] + " minY "+mbr[m][1] + " maxY " + mbr[m][3]);
							}
						}
						j = 0;
					}									
				}
			}
			
			//handle whats left
			if (j > 0)
			{
				waitForData(threads, j);
				
				for (int m = 0; m < j; m++)
    			{
    				bufs[m] = threads[m].getBinaryData();
    				
    				if (bufs[m] == null)
					{	
    					//for a tile request, one missing tile fails the whole request
						log.warning("No data received from " +urlStrs[m]);
						if (isTileReq)
							return 0;
					}
    				else
    				{
						vImages.add(bufs[m]);
						vMBRs.add(mbr[m]);
						log.finer("Tile's info: " + urlStrs[m]);
						log.finer("Tile's MBR: minX "+ mbr[m][0] + " maxX " + mbr[m][2] + " minY "+mbr[m][1] + " maxY " + mbr[m][3]);
    				}
    			}
			} 

			// images and mbrs are filled in step, so index n of each describes the same tile.
			this.images = new byte[vImages.size()][];
			this.mbrs = new double[vMBRs.size()][];
			
			
			for(int n = 0; n < this.images.length; n++)
			{
				this.images[n] = (byte[])vImages.get(n);
				this.mbrs[n] = (double[])vMBRs.get(n);
			}
			
			vImages.clear(); vImages = null;
			vMBRs.clear(); vMBRs = null;
			log.finest("[Tiles retrieved] " + this.images.length);
			return this.images.length;
		
		}
		catch (Exception e)
		{
			log.severe(e.getMessage());
			vImages.clear();vImages = null;
			vMBRs.clear();vMBRs = null;
			return 0;
		}
	}
	
	/**
	 * ReadBinaryThread() - Given a url, grabs the contents, and returns
	 * a byte array.
	 */
	public class ReadBinaryThread extends Thread
	{
		private String		reqstr = null;
		private byte[]	data = null;
	
		public ReadBinaryThread(String req)
		{
			reqstr = req;
		}
	
		public void		run()
		{
			data = Util.readBinaryFromURL(reqstr);
		}
	
		public byte[]		getBinaryData()
		{
			return data;
		}
	}
	
    /**
     * Calculate the scale. The scale may have specail cases like Inf or 0. The master SRS 
     * is NOT properly supported in this method.
     * 
	 * @param qwin is the query window MBR.
	 * @throws DataException 
     * 
     */
    private double calcScale(Rectangle2D qwin, VisContext context) throws DataException
    {
    	double minX = 0.0, minY = 0.0, maxX = 0.0, maxY = 0.0;
    	double ratioScale = 0.0;
    	if (qwin == null)
    	{
    		log.warning("No query window was specified.");
    		SRS tmpSrs = DSManager.getSRSCache(def.getDataSourceName()).get(def.getSrid());
        	if (tmpSrs != null)    
        		return tmpSrs.getRatioScale(context.getCurrentScale(), null);
        	else
        	{
        		log.severe("The SRS is null. Failed to calculate the ratio scale.");
        		context.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01025"));
        		throw new DataException();
        	}
    	}
    	else
    	{
	        minX = qwin.getMinX();
	        minY = qwin.getMinY();
	        maxX = qwin.getMaxX();
	        maxY = qwin.getMaxY();
    	}
        double sourceMinY = minY;
        double sourceMaxY = maxY;
        
    	//WMTSTHEME - SRID can be 0
        if (def.getSrid() == 0)
        {
        	String str = def.getSupportedSrs();
        	//we know layer only supports SRID, if none specified, we re-set the SRID with the SRS
        	//SRS has already been prased so is preferable
        	def.setSRS(str);
        }
        
        double masterScale = context.getCurrentScale();
        
        if (context.getMasterSRID() == 0)
        {
			log.severe("Master SRID is not set.");
			throw new DataException();
        }

		// Tiles are fetched only in the map's own SRID; any mismatch throws rather than
		// reprojecting.
		if (def.getSrid() != context.getMasterSRID())
		{
			log.severe("Re-projection is not supported. " +
					   "WMTS SRID is [" + def.getSrid() + "], but request SRID is [" + context.getMasterSRID() + "].");
			throw new DataException();
		}
        SRS outputSRS = DSManager.getSRSCache(def.getDataSourceName()).get(def.getSrid());
        if (outputSRS == null)
        {
        	log.severe("The SRS is null. Failed to calculate the ratio scale.");
    		context.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01025"));
    		return -1;
        }
        
		if (((masterScale == Double.POSITIVE_INFINITY) || ( masterScale == Double.NEGATIVE_INFINITY)))
		{
			//special scale
			ratioScale = Double.POSITIVE_INFINITY;
		}
		else
		{    
			// Calculate the scale difference between the master scale and the scale of the query window
			double masterWinHeight = Math.abs(sourceMaxY  - sourceMinY );
			double winHeight = Math.abs(maxY - minY);
			double scaleFactorY = masterWinHeight / winHeight;
			log.finer("[Master scale] " + masterScale + " [Theme scale factor] " +  scaleFactorY);
			double themeScale = masterScale * scaleFactorY;
			ratioScale = outputSRS.getRatioScale( masterScale, new Point2D.Double(qwin.getCenterX(), qwin.getCenterY()) );
			if (getTheme().getScaleType() == "RATIO")
			{
				ratioScale = outputSRS.getRatioScale( masterScale,
						new Point2D.Double(qwin.getCenterX(), qwin.getCenterY()));  	
				log.finer("[Ratio scale] " + ratioScale);
			}

			// Returning -1 makes prepareTileParams throw a DataException.
			if (!getTheme().withinRenderScaleLimits(ratioScale))
			{
				log.warning("Scale definition for theme " + getTheme().getName() + " is out of range.");
				return -1;
			}
		}
    	return ratioScale;
    }
    
    /**
     * Read Capabilities document if not yet read, and set the GetTile URL prefix.
     */
    private boolean getMetaData()
    {
    	if (def.getCapabilities() == null)
    	{
    		// Capabilities are read once and cached on the definition; later calls reuse them.
    		if (!def.readCapabilities(getTheme().getDecorator().getRequestTimeout()))
        	{
        		return false; 
        	}
    	}
    	String urlStr = getGetTileURL();
    	// Without a GetTile href the capabilities URL prefix is used for tile requests.
    	if(urlStr == null)
    		def.setGetTileUrlPrefix(def.getCapabilitiesUrlPrefix());
    	else
    		def.setGetTileUrlPrefix(urlStr);
    	return true;
    }
    
    /**
     * Extend the query window to include a larger coverage, which helps with the rotation.
     */
    private void rotateWindow(double[] window, VisContext context ) {
        // Rotation is applied only for a finite window and an angle within [-360, 360]; the window
        // is grown to cover the rotated MBR so the rotated image has no empty corners.
        if (MapMaker.isSpecial(window[0], window[1], window[2], window[3]) &&
                context.getRotation() != 0.0)
        {
            log.warning("Rotation is currently ignored for full extent.");
            return;
        }
        else if (context.getRotation() != 0.0 &&
                !MapMaker.isSpecial(window[0], window[1], window[2], window[3]))
            {
                if ((context.getRotation()<-360)||(context.getRotation()>360))
                {
                    log.warning("Rotation value must be in between -360 to 360 degrees. Ignored");
                }
                else{
                    double[] dd=null;
                    dd = Util.rotateMBR(window[0], window[1], window[2], window[3],
                            context.getRotation());
                    if (dd!=null)
                    {
                        //We pass this window to the image visualizer for rotation
                        //By receiving a larger image, the viewer hopes to be able to display everything
                        window[0]=Math.min(dd[0],window[0]);
                        window[1]=Math.min(dd[1],window[1]);
                        window[2]=Math.max(dd[2],window[2]);
                        window[3]=Math.max(dd[3],window[3]);
                        log.finest("Rotation angle: " + context.getRotation());
                        log.finest("Search window for rotation: " + window[0] + "," + window[1] + "," + window[2] + "," + window[3]);
                    }
                    else
                        log.info("Rotated MBR is null. Rotation ignored.");
                }
            }
    }
    
    /**
     * Prepare parameters for data retrieval from the CAPABILITIES response (metadata).
     * 
	 * @param qwin is the query window MBR.
	 * @param context
	 * @return whether the preparation is successful
     * @throws DataException if the scale or the tile level cannot be determined
     */
    private boolean prepareTileParams(Rectangle2D qwin, VisContext context) throws DataException
    {
		//read capabilities
		if (!getMetaData())
		{
			return false;
		}
		
		if (!getTileMatrixSetElems())
		{
			return false;
		}
		
		mapScale = calcScale(qwin, context); 
		if(mapScale < 0)
		{
			log.severe("Map scale calculation failed.");
			throw new DataException();
		}
		
		//figoure out what level we will use
		tileLevel = getLevel(mapScale);
		if(tileLevel < 0)
		{
			log.severe("getLevel failed.");
			throw new DataException();
		}
		
		//set up working vars
		setTileParams(tileLevel);  
		
		return true; 
    }

	@Override
	public int prepareData(Rectangle2D qwin, VisContext context) throws DataException
	{
		// Cleared on every call; nothing here sets it to true.
		isErrorImage = false;
		
		long[] tiles = {0L, 0L, 0L, 0L};
		
		long tileR = 0L;
		
		long tileC = 0L;

		if (!prepareTileParams(qwin, context))
		{
			log.severe("prepareTileParams faild.");
			return 0;
		}
				
		//compute bounding tiles
		double[] window = {qwin.getMinX(), qwin.getMinY(), qwin.getMaxX(), qwin.getMaxY()};
		rotateWindow(window, context);
		calcTiles(tileLevel, tiles, window);
		
		long tfirst = System.currentTimeMillis();
		
		int numTiles = LoadImageFromWMTSServer(tileLevel, tiles, context.isTileRequest());
		
		long tlast = System.currentTimeMillis();
		
		log.finest("Dynamic attributes: " + 
				"[timeout] " 						+  ((WMTSTheme)this.owner).getRequestTimeout() 			+ ", " +
				"[snap_to_tile_scale] " 			+  ((WMTSTheme)this.owner).getSnapToTileScale() 		+ ", " +
				"[tile_resizing_option] " 			+  ((WMTSTheme)this.owner).getTileResizingOption() 	+ ", " +
				"[concurrent_threads] " 			+  ((WMTSTheme)this.owner).getCurrentThreads() 		);
		
		if(numTiles == 0)
		{
			throw new DataException();
		}
		
		log.info("[ " + this.def.name + " ] total time loading " + numTiles + " tiles: " + (tlast - tfirst) + "ms.");
		
	    //keep track of this in the top theme queries
        TopThemeQueries.add(tlast - tfirst, getTheme().getName(),  getTheme().getDataSourceName(),
        		"WMTS requests for tile level [" + tileLevel + "]", "tiles loaded = " + numTiles);	
		
		return numTiles;
	}
	
	//figure out the tile specific params
	private void setTileParams(int level)
	{
		this.denom = tileDenom[level];
		this.tileW = tileDim[level][0];
		this.tileH = tileDim[level][1];
		double cornerX = topleftCorner[level][0];
		double cornerY = topleftCorner[level][1];
		// A configured top-left corner replaces the capabilities corner for every level, but only
		// when both X and Y are set (not NaN).
		if ((!Double.isNaN((def.getTopLeftCornerX()))) &&(!Double.isNaN((def.getTopLeftCornerY()))))
		{
			cornerX = def.getTopLeftCornerX();
			cornerY = def.getTopLeftCornerY();
		}
		this.tileMtrxMinX = cornerX;
		this.tileMtrxMaxY = cornerY;
		this.matrixWidth = matrixDim[level][0];						
		this.matrixHeight = matrixDim[level][1];		
			
		// Must run before pixelSpan is derived; if the SRS cannot be resolved, metersPerUnit keeps
		// its previous value (meters by default).
		setMetersPerUnit();
		// Ground size of one pixel in SRS units. Example: denominator 559082264 in meters gives
		// 559082264 * 0.00028 = ~156543 m per pixel; a 256-pixel tile then spans ~40075016 m.
		this.pixelSpan = this.denom * PIXEL_SIZE / metersPerUnit;
        this.tileSpanX = this.pixelSpan * this.tileW;        
        this.tileSpanY = this.pixelSpan * this.tileH;    
        this.tileMtrxMaxX = tileMtrxMinX + this.tileSpanX * this.matrixWidth;
        this.tileMtrxMinY = tileMtrxMaxY - this.tileSpanY * this.matrixHeight;
        return;
	}
	
    public double getTileScale()
    {
       return tileDenom[tileLevel];
    }
    
    public Rectangle2D calAdjustedQueryWindow(Rectangle2D qwin, VisContext context)
    {
    	double midX = qwin.getCenterX();
    	double midY = qwin.getCenterY();
    	Rectangle2D renderWin = context.getDeviceWindow();
    	double height = renderWin.getHeight();
    	double width = renderWin.getWidth();
		try
		{
			if (!prepareTileParams(qwin, context))
				return null;
		}
		catch (DataException e)
		{
			e.printStackTrace();
			return null;
		}
    	// Recentres the query window so one device pixel equals one tile pixel at the chosen
    	// level, keeping tiles unscaled.
    	double qwinMinX = midX - width * pixelSpan / 2.0;
    	double qwinMinY = midY - height * pixelSpan / 2.0;
    	double qwinWidth = width * pixelSpan;
    	double qwinHeight = height * pixelSpan;
    	return new Rectangle2D.Double(qwinMinX, qwinMinY, qwinWidth, qwinHeight);
    }
    
    /**
     * Get the tile level. The most suitable level is used to render the theme. 
     * 
     * @param scale
     * @return the level which is the most suitable for the requested scale. 
     */
	private int getLevel(double scale)
	{
		int level = 0;
		return getLevel_Weighted(scale);
	}
	
	private int getLevel_Weighted(double scale)
	{
		double tempScale = -1e+37; //max scale as negative, so initialize to some incredibly small negative
		double tempScaleInv = 1e+37; //max scale as positive, so initialize to some incredibly big positive
		int requiredLevel = tileDenom.length - 1, difLevel = 0;
		int retLevel = 0;
		double weight = 1; //default is equal Weight
		// With snap_to_tile_scale the weight stays 1, so the resizing option is ignored.
		if(((WMTSTheme)this.owner).getSnapToTileScale())
		{
			weight = 1;
		}
		else
		{
			String string = ((WMTSTheme)this.owner).getTileResizingOption();
			if(string.length() == 0 || string.equalsIgnoreCase("unbiased")) // default is unbiased
			{
				weight = 1.0;
			}
			else if(string.equalsIgnoreCase("expand_biased"))
			{
				weight = 4.0;
			}
			else if(string.equalsIgnoreCase("contract_biased"))
			{
				weight = 1.0/4.0;
			}
			else
			{
				weight = 1.0;
				log.warning("tile_resizing_option \"" + string +"\" is not recognized. Must be in [unbiased, expand_biased, contract_biased]. \"unbiased\" is assumed.");
			}
		}
		
		int tile = 0; //index of the tile level that matches the requested scale
		// An infinite scale always maps to level 0.
		if ((scale == Double.POSITIVE_INFINITY) || (scale == Double.NEGATIVE_INFINITY) ) 
			retLevel = 0;
		else
		{
			if(scale==0.0)
			{
				log.severe("The ratio scale cannot be zero.");
				return -1;
			}
			
			for(int i = 0; i < tileDenom.length; i++)
			{
				//get the difference in scale between the returned tile scale and our (current) requested scale
				double diff = tileDenom[i] - scale;
				
				//Find whether this tile is a perfect match with the request scale.
				//If true, then use this tile to render the theme.
				if(Math.abs(diff) <= SCALE_TOLERANCE)
				{
					tile = i;
					retLevel = tile;
					log.finer("[Tile level] " + retLevel + ". [Tile scale denom.] " + tileDenom[retLevel] +  ". [Request scale] " + scale);
					return retLevel;
				}
                // A positive diff means this level has a larger denominator (coarser) than
                // requested; tempScaleInv tracks the smallest such gap and difLevel its index.
                if(diff > 0) 
				{
					//tile has positive scale, meaning the request is a smaller scale - zoom in. Use this if smaller than our smallest pref 
					double tempMin = Math.min(tempScaleInv, diff);
					if(tempMin < tempScaleInv)
					{
						tempScaleInv = tempMin;
						difLevel = i;
					}
				}
				else // if the difference is negative then tile has a bigger scale - zoom out. Use this if bigger than our tempScale
				{
					// A negative diff means this level is finer than requested; tempScale tracks
					// the gap closest to zero and requiredLevel its index.
					double tempMax = Math.max(tempScale, diff);
					if(tempMax > tempScale)
					{
						tempScale = diff;
						requiredLevel = i;
					}
				}
			}
			// If every level is coarser, tempScaleInv stays 1e+37 and the ratio is huge, so
			// requiredLevel wins; if every level is finer, tempScale stays -1e+37, the ratio is
			// tiny and difLevel wins.
			if(Math.abs(tempScaleInv/tempScale) <  weight)
			{	
				retLevel = difLevel;
			}	
	            else 
	            	retLevel = requiredLevel;
		}
		
		// Tie-break between the two candidates: |nearest-finer distance / nearest-coarser
		// distance| below the weight picks the finer level. Example: request 5000, levels 8000 and
		// 4000 give 3000/1000 = 3; weight 4 (expand_biased) picks 8000, weight 1 picks 4000.
		log.finer("[Tile level] " + retLevel + ". [Tile scale denom.] " + tileDenom[retLevel] +  ". [Request scale] " + scale);
		if(retLevel < 0)
		{
			log.warning("The tile level cannot be negative. No image tile is retrieved.");
		}
		return retLevel;
	}	
}
