package oracle.sdovis.stream;

import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Random;
import java.util.logging.Logger;

import oracle.mapviewer.share.BasicFeatureDescriptor;
import oracle.mapviewer.share.FeatureDescriptor;
import oracle.mapviewer.share.FeatureGroup;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.SimpleFeature;
import oracle.mapviewer.share.SimpleFeatureI;
import oracle.mapviewer.share.SimpleGeometry;
import oracle.mapviewer.share.SimpleStyledFeature;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.CustomGeomTheme;
import oracle.sdovis.DynamicGeometryTheme;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.PredefinedGeometryTheme;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.JDBCUtil;
import oracle.spatial.geometry.JGeometry;

/**
 * GeometryFeaturePump is an extension of the Thread class. It runs in its separate thread
 * and computes a list of visual features (geometries + attributes)
 * in a worker thread. Asynchronous callers can repeatedly poll for the result.<br>
 * Subclasses may choose to selectively convert visual features or return
 * only feature collections.
 */
public class GeometryFeaturePump
	extends java.lang.Thread
{
	private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /**
     * Name of the synthetic attribute that carries the feature label. It is also the only labeling
     * column set on every converted feature.
     */
    private static String PSEUDO_LABEL_COL = "_label_";
    
	Theme theme;
	Rectangle2D queryWindow = null;
	VisContext vc = null;
	boolean success = true;
	Throwable exception = null;

	/**
	 * Constructs a GeometryFeaturePump.
	 * @param theme geometry theme
	 * @param vc current visualization context
	 * @param queryWindow the query window (unclipped)
	 */
	public GeometryFeaturePump(Theme theme, VisContext vc, Rectangle2D queryWindow)
	{
		// A null window is replaced by one starting at negative infinity with infinite width and
		// height, covering every coordinate.
		if (queryWindow == null)
		{
			queryWindow = new Rectangle2D.Double(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
									Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
		}
		this.queryWindow = queryWindow;
		this.vc = vc;

		// Only the three geometry theme kinds are accepted. Any other theme throws here, so no
		// pump object is returned.
		if (!(theme instanceof PredefinedGeometryTheme || 
				theme instanceof DynamicGeometryTheme || 
				theme instanceof CustomGeomTheme)) 
		{
			this.success = false;
			this.exception = new IllegalArgumentException("Only geometry themes are supported.");
			throw (RuntimeException)this.exception;
		}
		this.theme = theme;
	}

	/**
	 * The main executing code
	 */
	public void run()
	{
		try
		{
			// This only prepares data inside the producer. The features are read later through
			// getFeatures, after run has ended.
			this.theme.getProducer().prepareData(this.queryWindow, vc);
		}
		catch (Exception e)
		{
			// Failure is recorded for polling rather than rethrown, because run executes on the
			// worker thread.
			success = false;
			exception = e;
		}
	}

	/**
	 * Helps end the process
	 */
	public void abort()
	{
		// Asks the theme to stop. This thread is not interrupted, so run may still complete
		// afterwards.
		theme.abortPreparation();
        exception = new Exception("Feature pump process aborted voluntarily.");
		success = false;
	}

	/**
	 * Returns whether the processing was successful
	 */
	public boolean isSuccessful()
	{
		return success;
	}

	/**
	 * Returns an Exception if the processing was not successful
	 */
	public Throwable getException()
	{
		return exception;
	}

	/**
	 * Returns a theme subject to the feature pump
	 */
	public Theme getTheme()
	{
		return theme;
	}

	/**
	 * Sets the theme to associate with this feature pump
	 */
	public void setTheme(Theme theme)
	{
		// Unlike the constructor, this applies no check on the theme type.
		this.theme = theme;
	}

	/**
	 * Converts the styled features prepared by the theme producer into a feature group.
	 * @return the feature group, or null if the processing was not successful
	 */
	public FeatureGroup getFeatures()
	{
		// Conversion is redone on every call and runs on the caller's thread, not the worker.
		if (this.success)
			return toFeatureGroup(theme.getProducer().getStyledFeatures(), theme);
		else
			return null;
	}

	/**
	 * Filtered feature retrieval; not implemented, always returns an empty array.
	 * @param filter user-defined filter (can be null)
	 * @param stylingRule styling rule
	 * @return an empty array
	 */
	public SimpleFeature[] getFeatures(JGeometry filter, String stylingRule)
	{
		log.finest("getFeatures(filter, mask) not implemented.");
		return new SimpleFeature[0];
	}

	/**
	 * Converts an array <code>StyledFeatures</code> streaming by
	 * <code>GeometryFeaturePump</code> to a <code>FeatureGroup</code>.
	 */
	public final FeatureGroup toFeatureGroup(StyledFeature[] features, Theme theme)
	{

		String name = theme.getName();

		if (features == null || features.length == 0)
			return new FeatureGroup(0, name);

		FeatureDescriptor ft = createFeatureType(features, theme);

		FeatureGroup group = new FeatureGroup(features.length, name);
		group.setType(ft);

		boolean processedSRS = false;
		for (int i = 0; i < features.length; i++)
		{
			StyledFeature nextFeature = features[i];

			SimpleFeatureI sf = toSimpleFeature(nextFeature, theme);
			group.addFeature(sf);

			// The geodetic lookup happens at most once. It uses the first feature that has a data
			// source once the group reports a positive SRID.
			if (processedSRS == false && group.getSrid() > 0 && nextFeature.getDataSource() != null)
            {
				SRSCache srsCache =  DSManager.getSRSCache(nextFeature.getDataSource());
				if (srsCache != null)
                {
					SRS srs = srsCache.get(group.getSrid());
					if (srs != null)
						group.setIsGeodeticSrid(srs.isGeodetic());
				}
				processedSRS = true;
			}
		}
		
        log.finest("Streaming geometry features: " + features.length + ".");
		return group;
	}

	static java.util.Random random = new java.util.Random(System.currentTimeMillis());

	/**
	 * Converts a <code>StyledFeature</code> into a <code>SimpleFeature</code>
	 */
	public SimpleFeatureI toSimpleFeature(StyledFeature sf, Theme theme)
	{
		if (sf == null)
			return null;
		SimpleStyledFeature feature = new SimpleStyledFeature();
		feature.setGeometry(toSimpleGeometry(sf.getGeometry()));
		FeatureDescriptor ftype = null;
		// attributes are ordered renderable, identifiable, then the pseudo label column
		int attrNum = sf.getNumAttributes() + (sf.getLabel() != null ? 1: 0);
		Field[] fields = new Field[attrNum];
		if (sf.getNumAttributes() > 0)
		{
			int indx = sf.getNumRenderableAttributes();
			for (int i = 0; i < indx; i++)
			{
				fields[i] = sf.getRenderableAttribute(i);
			}
			int indxA = sf.getNumIdentifiableAttributes();
			for (int i = 0; i < indxA; i++)
			{
				fields[i + indx] = sf.getIdentifiableAttribute(i);
			}
		}
		if (sf.getLabel() != null)
			fields[attrNum - 1] = new Field(sf.getLabel());
		feature.setFeatureType(ftype);

		// use the producer-set ID as key; otherwise the label,
		// and if that is null too, an auto-generated key
		feature.setKey(sf.getID());
		// When the producer sets no ID, the key falls back to the label. Failing that, a random
		// key is used, which differs on every conversion.
		if (feature.getKey() == null)
		{
			if (sf.getLabel() != null)
				feature.setKey(sf.getLabel());
			else
                feature.setKey("auto-key-" + new Random().nextLong());
		}
		feature.setAttributes(fields);

		feature.setRenderingStyleName(sf.getFeatureStyleName());
		Field[] rfields = sf.getRenderableAttributes();
		if (rfields != null && rfields.length > 0)
		{
			String[] cols = new String[rfields.length];
			for (int k = 0; k < cols.length; k++)
				cols[k] = rfields[k].getName();
			feature.setRenderingColumns(cols);
		}

		feature.setLabelingStylename(sf.getLabelStyleName());
		// Labeling always uses the pseudo label column, even when the feature has no label.
		feature.setLabeingColumns(new String[]{ PSEUDO_LABEL_COL });
		return feature;
	}

	/**
	 * Converts a <code>JSDOGeometry</code> into a <code>SimpleGeometry</code>
	 */
	public static final SimpleGeometry toSimpleGeometry(JSDOGeometry g)
	{
		SimpleGeometry sg = new SimpleGeometry();

		sg.dim = g.getDimensions();
		sg.setGtype(g.getType());
		sg.setSrid(g.getSRID());
		sg.setElemInfo(g.getElemInfo());
		sg.setOrdinates(g.getOrdinatesArray());
		double[] lp = g.getLabelPointXYZ();
		// A NaN first ordinate means the geometry has no label point. Z is copied only when a
		// third value exists.
		if (lp != null && !Double.isNaN(lp[0]))
		{
			sg.setX(lp[0]);
			sg.setY(lp[1]);
			if (lp.length > 2)
				sg.setZ(lp[2]);
		}
		sg.setLinfo(g.getLRMDimension());
		sg.setMbr(g.getMBR());
		return sg;
	}

	/**
	 * Creates a FeatureDescriptor given a <code>StyledFeature</code>.
	 */
	FeatureDescriptor createFeatureType(StyledFeature[] streamingFeatures, Theme theme)
	{
		FeatureDescriptor fType = new BasicFeatureDescriptor();
		// The first feature alone defines the schema, using the same field order as
		// toSimpleFeature.
		StyledFeature feature = streamingFeatures[0];
		Field[] attrs = null;

		// attributes are ordered renderable, identifiable, then the pseudo label column
		int attrNum = feature.getNumAttributes() + (feature.getLabel() != null ? 1: 0);
		attrs = new Field[attrNum];
		if (feature.getNumAttributes() > 0)
		{
			int indx = feature.getNumRenderableAttributes();
			for (int i = 0; i < indx; i++)
			{
				attrs[i] = feature.getRenderableAttribute(i);
			}
			int indxA = feature.getNumIdentifiableAttributes();
			for (int i = 0; i < indxA; i++)
			{
				attrs[i + indx] = feature.getIdentifiableAttribute(i);
			}
		}
		if (feature.getLabel() != null)
        {
            // The label column is declared as a String typed field named by PSEUDO_LABEL_COL.
            Field fld = new Field();
            fld.setName(PSEUDO_LABEL_COL);
            fld.setJavaType(String.class);
			attrs[attrNum - 1] = fld;
        }
		fType.setAttributeTypes(attrs);
		
		if (feature.getDataSource() != null && attrs.length > 0)
		{
			Connection conn = null;
			try
            {
				conn = DSUtil.getDBConnection(feature.getDataSource(), null);
				if (conn != null && theme.getDefinition().getBasicThemeInfo().getBaseTable() != null)
				{
					// Not-null base table columns are matched to attribute names ignoring case.
					// The database spelling is kept and each name is added at most once.
					String[] nonnullAttrs = JDBCUtil.getNonNullAttributes(conn
						, theme.getDefinition()
											.getBasicThemeInfo().getBaseTable());
					if (nonnullAttrs != null && nonnullAttrs.length > 0)
					{
						int len = attrs.length;
						ArrayList list = new ArrayList();
						for (int i = 0; i < len; i++)
						{
							String name = attrs[i].getName();
							for (int j = 0; j < nonnullAttrs.length; j++)
							{
								if (name.equalsIgnoreCase(nonnullAttrs[j]))
								{
									if (!list.contains(nonnullAttrs[j]))
										list.add(nonnullAttrs[j]);
									break;
								}
							}
						}
						if (list.size() > 0)
						{
							String[] sArr = new String[list.size()];
							list.toArray(sArr);
							fType.setNotNullAttributes(sArr);
						}
					}
				}
			}
			catch (Exception e)
			{
				// Missing not-null metadata is not fatal; the descriptor is returned without it.
				log.warning("Unable to check for non null attributes.");
			}
			finally
			{
				if (conn != null)
				{
					try
					{
						// Close errors are swallowed so they cannot replace the descriptor already
						// built.
						DSUtil.closeDBConnection(conn, feature.getDataSource());
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		
		return fType;
	}
}
