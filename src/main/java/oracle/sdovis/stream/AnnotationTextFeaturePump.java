package oracle.sdovis.stream;

import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Logger;

import oracle.mapviewer.share.BasicFeatureDescriptor;
import oracle.mapviewer.share.FeatureDescriptor;
import oracle.mapviewer.share.FeatureGroup;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.AnnotationTextTheme;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.text.AnnotationTextFeature;
import oracle.sdovis.theme.AnnotationTextThemeProducer;
import oracle.sdovis.util.JDBCUtil;

/**
 * AnnotationTextFeaturePump is an extension of the Thread class.
 * It runs in its separate thread and computes a list of non-clipped text features
 * in an worker thread. Asynchronous callers can repeatedly poll for the
 * result.<br>
 * Subclasses may choose to selectively convert text features or return
 * only feature collections.
 */
public class AnnotationTextFeaturePump
	extends Thread
{
	private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

	AnnotationTextTheme theme;
	Rectangle2D queryWindow = null;
	VisContext vc = null;
	boolean success = true;
	Throwable exception = null;
	AnnotationTextFeature[] features = null;

	/**
	 * Constructs an AnnotationText.
	 * @param theme text features theme
	 * @param vc current visualization context
	 * @param queryWindow the query window (unclipped)
	 */
	public AnnotationTextFeaturePump(AnnotationTextTheme theme, VisContext vc, Rectangle2D queryWindow)
	{
		// A null window is replaced by one starting at negative infinity with infinite width and
		// height, so the query covers every coordinate.
		if (queryWindow == null)
		{
			queryWindow = new Rectangle2D.Double(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
									Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
		}
		this.queryWindow = queryWindow;
		this.vc = vc;
		this.theme = theme;
	}
	
	/**
	 * Runs the Thread.
	 */
	public void run()
	{
		try
		{
			// Cleared first so a rerun of this pump never exposes features from an earlier pass
			// while the producer is still working.
			this.features = null;
			// The producer is cast without a check. A theme whose producer is of another type
			// fails here with ClassCastException, which the catch below records as a failure.
			this.features =
                ((AnnotationTextThemeProducer)this.theme.getProducer()).getAnnotationTextFeatures(this.queryWindow, vc);
		}
		catch (Exception e)
		{
			// Failure is recorded rather than rethrown because run executes on the worker thread.
			// Callers learn of it only by polling isSuccessful and getException.
			success = false;
			exception = e;
			this.features = null;
		}
	}

	/**
	 * Aborts the Thread.
	 */
	public void abort()
	{
		// Asks the theme to stop preparing. This thread is neither interrupted nor joined, so run
		// may still finish after this returns.
		theme.abortPreparation();
        exception = new Exception("Feature pump process aborted voluntarily.");
        this.features = null;
		success = false;
	}

	/**
	 * Checks whether this annotation text feature pump process completed successfully.
	 */
	public boolean isSuccessful()
	{
		return success;
	}

	/**
	 * Returns the exception associated with the preparation of feature pump process data. 
	 */
	public Throwable getException()
	{
		return exception;
	}

	/**
	 * Returns the array of annotation text features prepared by this pump process. 
	 */
	public AnnotationTextFeature[] getFeatures()
	{
		// Features are hidden once success is false, even if run had already filled them.
		if (this.success)
			return this.features;
		else
			return null;
	}
    
	/**
	 * Returns <code>FeatureGroup</code> from the list of <code>AnnotationTextFeature</code>s returned
	 * by the <code>AnnotationTextFeaturePump</code>.
	 */
	public final FeatureGroup getFeatureGroup()
	{
		// Null means there is no usable result, either because no theme is set or because the pump
		// failed. An empty group means success with zero features.
		if (this.theme == null || !this.success)
			return null;
		String themeName = this.theme.getName();
		if (this.features == null || this.features.length == 0)
			return new FeatureGroup(0, themeName);

		FeatureDescriptor fType = this.createFeatureType();
		FeatureGroup fg = new FeatureGroup(this.features.length, themeName);
		fg.setType(fType);
		// The group SRID is taken from the first feature's envelope only, so all features are
		// expected to share it.
		fg.setSrid(this.features[0].getAnnotationTextObject().getEnvelope().getSRID());
		// The geodetic flag is looked up only when the theme has a positive SRID and a named data
		// source. Otherwise the FeatureGroup keeps its own default.
		if (this.theme.getDefinition().getSrid() > 0 && this.theme.getDefinition().getDataSourceName() != null)
        {
			SRSCache srsCache =  DSManager.getSRSCache(this.theme.getDefinition().getDataSourceName());
			if (srsCache != null)
			{
				SRS srs = srsCache.get(fg.getSrid());
				if (srs != null)
					fg.setIsGeodeticSrid(srs.isGeodetic());
			}
		}

        log.finest("Streaming annotation text features: " + this.features.length + ".");
		return fg;
	}
	/**
	 * Creates a FeatureDescriptor given a list of <code>AnnotationTextFeatures</code>.
	 */
	private FeatureDescriptor createFeatureType()
	{
		FeatureDescriptor fType = new BasicFeatureDescriptor();
		// The first feature alone defines the attribute schema. Callers reach this only with a
		// non-empty features array.
		AnnotationTextFeature feature = this.features[0];
		Field[] attrs = null;

		if (feature.getAttributes() == null)
			attrs = new Field[0];
		else
			attrs = new Field[feature.getAttributes().length];

		if (attrs.length > 0)
		{
             for (int i = 0; i < feature.getAttributes().length; i++)
                 attrs[i] = feature.getAttributes()[i];
		}
		fType.setAttributeTypes(attrs);
		
		if (this.theme.getDefinition().getDataSourceName() != null && attrs.length > 0)
		{
			Connection conn = null;
			try
            {
				conn = DSUtil.getDBConnection(theme.getDefinition().getDataSourceName(), null);
				if (conn != null && this.theme.getDefinition().getBasicThemeInfo().getBaseTable() != null)
				{
					// Not-null columns of the base table are matched to attribute names ignoring
					// case. The database spelling is kept and each name is added once. For
					// example, attributes NAME and name with table column "NAME" yield ["NAME"].
					String[] nonnullAttrs = JDBCUtil.getNonNullAttributes(conn,
						this.theme.getDefinition().getBasicThemeInfo().getBaseTable());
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
				// Failure to read not-null metadata is not fatal; the descriptor is returned
				// without it.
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
						DSUtil.closeDBConnection(conn, this.theme.getDefinition().getDataSourceName());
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
