/*
 * Builds the renderable features of an annotation-text theme while edits are pending, letting an
 * IndexedAnnotationTextSet override what the database query returns. loadAnnotation hides removed
 * features and swaps in edited annotations for rows read from the result set. loadNewFeatures and
 * loadEditFeatures append features the query did not return: created ones, and edited ones inside
 * a window whose key is not already in the list. Each text element becomes a label carried by a
 * transparent geometry, plus an optional leader line and red anchor markers from
 * addAnchorLocationFeature. With no edit set, both loaders add nothing and loadAnnotation uses
 * only the inherited loading.
 */
package oracle.sdovis.theme.edit;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.SizeDefinition;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.SRS;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.text.AnnotationText;
import oracle.sdovis.text.AnnotationTextElement;
import oracle.sdovis.theme.AnnotationTextThemeProducer;
import oracle.spatial.edit.index.annotationtext.IndexedAnnotationTextSet;
import oracle.spatial.edit.model.AbstractFeature;
import oracle.spatial.geometry.JGeometry;

/**
 * Class for generating annotation features for editing mode
 */
public class EditAnnotationTextThemeProducer extends AnnotationTextThemeProducer
{
	// The IndexedAnnotationTextSet instance for editing
	private IndexedAnnotationTextSet editSet = null;

	// Whether in editing mode
	private boolean editingMode = false;

	// Styles for the invisible label carrier and the anchor markers
	private StyleColor transparent = null;
	private StyleColor anchorColor = null;

	/**
	 * Constructor.
	 * @param theme The theme instance it belongs to.
	 */
	public EditAnnotationTextThemeProducer(Theme theme)
	{
		super(theme);
		// Alpha 0 makes the carrier geometry draw nothing, so only its forced label is visible.
		transparent = new StyleColor( new Color(0,0,0,0) );
		// Anchors get red fill and a red stroke of width 1, so point and line anchors look alike.
		anchorColor = new StyleColor( Color.red );
		anchorColor.setStrokeColor( Color.red );
		anchorColor.setStrokeWidth(1);
	}

	/**
	 * Set the IndexedAnnotationTextSet instance
	 * @param editSet
	 */
	public void setIndexedAnnotationTextSet( IndexedAnnotationTextSet editSet )
	{	this.editSet = editSet;
	}

	/**
	 * Get the IndexedAnnotationTextSet instance
	 * @return
	 */
	public IndexedAnnotationTextSet getIndexedAnnotationTextSet()
	{	return( editSet );
	}

	/**
	 * Test whether in editing mode
	 * @return
	 */
	public boolean isEditingMode()
	{	return( editingMode );
	}

	/**
	 * Set the editing mode.
	 * @param editingMode
	 */
	public void setEditingMode( boolean editingMode )
	{	this.editingMode = editingMode;
	}

	/**
	 * Load the annotation text of a feature, preferring the edited version.
	 * @param id
	 * @param resultSet
	 * @param currentRefKey
	 * @return
	 */
	protected AnnotationText loadAnnotation( String id, ResultSet resultSet, String currentRefKey )
	{	AnnotationText annotation = null;
		// Both the edit set and its inner annotation set must exist; otherwise the row is loaded
		// from the result set as usual.
		if( editSet != null && editSet.getAnnotationTextSet() != null )
		{	if( editSet.getAnnotationTextSet().isRemovedFeature( id ) )
				return( null );
			// An edited annotation replaces the stored one; null means the feature was not edited,
			// so the database value is used.
			annotation = (AnnotationText)editSet.getAnnotationTextSet().getFeatureSpatialAttribute( id );
			if( annotation != null )
				return( annotation );
		}

		return( super.loadAnnotation( id, resultSet, currentRefKey ) );
	}

	/**
	 * Load new features into the renderables list.
	 * @param list
	 * @param baseStyle
	 * @param fixedSize
	 */
	protected void loadNewFeatures( ArrayList list, StyleText baseStyle, boolean fixedSize )
	{	if( list == null || editSet == null || editSet.getAnnotationTextSet() == null )
			return;
		if( baseStyle == null )
			return;
		// These ids are rendered without any window test, unlike loadEditFeatures, which filters
		// by a rectangle.
		String[] ids = editSet.getAnnotationTextSet().getNewFeatures();
		if( ids == null || ids.length < 1 )
			return;

		String[] styles = owner.getRenderingStyles();
		String textStyleName = "C.RED"; 
		if( styles != null && styles.length > 0 )
		{	String style = styles[0];
		}

		AnnotationText annotationText = null;
		StyledFeatureI feature;
		JGeometry locationGeom;
		StyleText style;
		AnnotationTextElement[] elements;
		String strFeatureValue;
		String strCommonValue;
		
		for( int i = 0; i < ids.length; i++ )
		{	annotationText = (AnnotationText)editSet.getAnnotationTextSet().getFeatureSpatialAttribute(ids[i]);
			if( annotationText == null )
				continue;
			
			 elements = annotationText.getElements();
			
			// The carried-over value starts as the definition's metadata expression and is reset
			// for each annotation.
			if( elements != null && elements.length != 0 )
			{	strCommonValue = def.getMetadataExpression();
				for( int j = 0; j < elements.length; j++ )
				{
					// in order to display the location of features without value 
					// set as last value
					strFeatureValue = elements[j].getValue();
					
					// A null element value reuses the last non-null value, or the metadata
					// expression before any; values "A", null, "B" give labels A, A, B.
					if (strFeatureValue == null)
					{
						strFeatureValue = strCommonValue;
					}
					else
					{
						strCommonValue = strFeatureValue;
					}

					// If no value is available even after carry-over, the element adds neither a
					// label nor a leader line.
					if( strFeatureValue != null ) {
						
						locationGeom = elements[j].getLocation();
						if( locationGeom != null )
						{
							// Per-element attributes pick the style, falling back to a clone of
							// baseStyle so the font size set below is written to the clone.
							style = getTextStyle( elements[j].getAttributes() );
							if( style == null )
								style = (StyleText)baseStyle.clone();

							// calculate the scaled font size
							// if the size is not fixed and a base scale is available
							if( !fixedSize && !Double.isNaN( def.getMapBaseScale() ) && def.getMapBaseScale() > 0 )
							{	double scalingConstant = (0.0254 * def.getMapBaseScale()/SRS.getDPI() );
								// Font size is converted to meters at the base scale. With scale
								// 10000 and SRS.getDPI() 96, the factor is 0.0254*10000/96 ≈
								// 2.646, so a 12-unit font becomes about 31.75 m.
								float fontSize = style.getFont().getSize2D() * (float)scalingConstant;
								SizeDefinition size = new SizeDefinition( fontSize, "m" );
								
								if( size != null )
								{	
									// set scaled font size to text style
									((oracle.mapviewer.share.style.TextStyleModel) style.getModel()).setFontSize((float) size.getValue(), size.getUnit());
								}
							}

							// Label carrier: the element location drawn transparent, with its
							// label forced and placed as an oriented point.
							feature = getNewStyledFeatureInstance();
							JSDOGeometry sdoPoint = JSDOGeometry.recast(locationGeom);
							feature.setGeometry( sdoPoint );
							feature.setFeatureStyle( transparent );
							feature.setLabel( strFeatureValue );
							feature.setLabelStyle( style );
							feature.setForceLabel( true );
							feature.setLabelAsOrientedPoint(true);
							feature.setDataSource( def.getDataSourceName() );
							// ID plus element position tie each rendered piece to one element of
							// one annotation.
							feature.setID( ids[i] );
							feature.setElementPosition( j );

							list.add( feature );
							// Anchor markers are appended right after their label feature.
							addAnchorLocationFeature( list, sdoPoint );
						}

						// A leader line is added even when the element has no location, as long as
						// it has a value, and uses the leader-line style name instead of the text
						// style.
						JGeometry leaderLineGeom = elements[j].getLeaderLine();
						if( leaderLineGeom != null )
						{	feature = getNewStyledFeatureInstance();
							feature.setGeometry( JSDOGeometry.recast(leaderLineGeom) );
							feature.setFeatureStyleName( def.getLeaderLineStyle() );
							feature.setDataSource( def.getDataSourceName() );
							feature.setID( ids[i] );
							feature.setElementPosition( j );
							list.add( feature );
						}
					}
				}
			}
		}
	}

	/**
	 * Load features in the temporary edit set into the renderables list
	 * @param parent
	 * @param list
	 * @param baseStyle
	 */
	protected void loadEditFeatures( Rectangle2D parent, ArrayList list, StyleText baseStyle )
	{	if( editSet == null || editSet.getAnnotationTextSet() == null || list == null )
			return;
		if( parent == null || baseStyle == null )
			return;
		// Keys from the list and from edited features are compared through this key column.
		String keyColumnName = editSet.getAnnotationTextSet().getKeyColumn();
		Hashtable ht = new Hashtable();
		StyledFeature feature;
		String id;
		for( int i = 0; i < list.size(); i++ )
		{	feature = (StyledFeature)list.get(i);
			if( feature == null )
				continue;
			if( feature.getID() == null )
				continue;
			// getRealKeyValue maps each listed feature's ID to the edit set's key value; features
			// with a null ID or no mapping stay out of the lookup table.
			id = editSet.getAnnotationTextSet().getRealKeyValue( keyColumnName, feature.getID() );
			if( id != null )
				ht.put( id, feature );	
		}

		// Only edited features inside the parent rectangle are considered.
		Vector updatedFeatures = editSet.getFeatures( parent );
		if( updatedFeatures != null )
		{	AbstractFeature updatedFeature = null;
			Field field = null;
			AnnotationText annotationText;
			StyleText style;
			String[] styles = owner.getRenderingStyles();
			String strCommonValue;
			String strFeatureValue;

			String textStyleName = "C.RED"; 
			if( styles != null && styles.length > 0 )
			{	String style2 = styles[0];
			}

			JGeometry locationGeom;
			AnnotationTextElement[] elements;
			StyledFeatureI update;
			for( int i = 0; i < updatedFeatures.size(); i++ )
			{	updatedFeature = (AbstractFeature)updatedFeatures.get(i);
				// Edited features lacking the key attribute or its value cannot be matched and are
				// skipped.
				field = updatedFeature.getAttribute( keyColumnName );
				if( field == null )
					continue;
				if( field.getValue() == null )
					continue;
				// An edited feature whose key already appears in the list is not added a second
				// time.
				if( ht.get( field.getValue().toString() ) == null )
				{
					annotationText = (AnnotationText)editSet.getAnnotationTextSet().getFeatureSpatialAttribute( field.getValue().toString() );
					// No annotation stored for this key in the edit set means there is nothing to
					// draw.
					if( annotationText == null )
						continue;
					 elements = annotationText.getElements();

					if( elements != null && elements.length != 0 )
					{	strCommonValue = def.getMetadataExpression();
						for( int j = 0; j < elements.length; j++ )
						{
							// in order to display the location of features without value 
							// set as last value
							strFeatureValue = elements[j].getValue();
							
							// Same carry-over as in loadNewFeatures: a null value reuses the
							// previous non-null value or the metadata expression.
							if (strFeatureValue == null)
							{
								strFeatureValue = strCommonValue;
							}
							else
							{
								strCommonValue = strFeatureValue;
							}

							if( strFeatureValue != null )
							{
								locationGeom = elements[j].getLocation();
								if( locationGeom != null )
								{
									style = getTextStyle( elements[j].getAttributes() );
									if( style == null )
										style = (StyleText)baseStyle.clone();

									// calculate the scaled font size
									// if a base scale is available
									if( !Double.isNaN( def.getMapBaseScale() ) && def.getMapBaseScale() > 0 )
									{	double scalingConstant = (0.0254 * def.getMapBaseScale()/SRS.getDPI() );
										// There is no fixedSize flag here, so scaling applies
										// whenever the base scale is a positive number.
										float fontSize = style.getFont().getSize2D() * (float)scalingConstant;
										SizeDefinition size = new SizeDefinition( fontSize, "m" );
										
										if( size != null )
										{	
											// set scaled font size to text style
											((oracle.mapviewer.share.style.TextStyleModel) style.getModel()).setFontSize((float) size.getValue(), size.getUnit());
										}
									}

									// The label carrier matches the one built for new features,
									// except that its ID is the edited feature's key value.
									update = getNewStyledFeatureInstance();
									JSDOGeometry sdoPoint = JSDOGeometry.recast(locationGeom);
									update.setGeometry( sdoPoint );
									update.setFeatureStyle( transparent );
									update.setLabel( strFeatureValue );
									update.setLabelStyle( style );
									update.setForceLabel( true );
									update.setLabelAsOrientedPoint(true);
									update.setDataSource( def.getDataSourceName() );
									update.setID( field.getValue().toString() );
									update.setElementPosition( j );
									list.add( update );
									addAnchorLocationFeature( list, sdoPoint );
								}

								// The leader line shares the key ID and element position with its
								// label.
								JGeometry leaderLineGeom = elements[j].getLeaderLine();
								if( leaderLineGeom != null )
								{	update = getNewStyledFeatureInstance();
									update.setGeometry( JSDOGeometry.recast(leaderLineGeom) );
									update.setFeatureStyleName( def.getLeaderLineStyle() );
									update.setDataSource( def.getDataSourceName() );
									update.setID( field.getValue().toString() );
									update.setElementPosition( j );
									list.add( update );
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Add anchor location features
	 * @param list
	 * @param geometry
	 */
	protected void addAnchorLocationFeature( ArrayList list, JSDOGeometry geometry )
	{
	  // type 1 is a point, type 2 is a line
	  if( geometry != null && 
	     (geometry.getType() == JGeometry.GTYPE_POINT || geometry.getType() == JGeometry.GTYPE_CURVE ) )
	  {
	    // The marker covering the whole geometry is added first; for lines, endpoint markers
	    // follow.
	    StyledFeatureI feature = getNewStyledFeatureInstance();
	    feature.setGeometry( geometry );
	    feature.setFeatureStyle( anchorColor );
	    feature.setDataSource( def.getDataSourceName() );
	    list.add( feature );
	    
	    // Lines get extra point markers at both ends so their extent is visible.
	    if ( geometry.getType() == JGeometry.GTYPE_CURVE )
	    {
	      int dimension = geometry.getDimensions();
	      double[] ordinates = geometry.getOrdinatesArray();
	      if (ordinates == null)
	        return;
	      
	      // Vertex count is ordinates divided by dimension; 6 ordinates in 2D give 3 vertices, so
	      // the end point is read at indices 4 and 5.
	      int len = ordinates.length / dimension;
	      
	      // Add point at the start of the line
	      double[] location = new double[] { ordinates[0], ordinates[1] };
	      // Points are built in 2D from the first two ordinates of a vertex, so any third ordinate
	      // is dropped.
	      JGeometry g = JGeometry.createPoint(location, 2, geometry.getSRID() );
	      feature = getNewStyledFeatureInstance();
        feature.setGeometry( JSDOGeometry.recast( g ) );
        feature.setFeatureStyle( anchorColor );
        feature.setDataSource( def.getDataSourceName() );
        list.add( feature );
	      
	      // Add a point at the end of the line
        location = new double[] { ordinates[ (len-1) * dimension], 
                                  ordinates[ (len-1) * dimension + 1 ] };
        // For 9 ordinates in 3D there are 3 vertices, and the end point uses indices 6 and 7.
        g = JGeometry.createPoint(location, 2, geometry.getSRID() );
        feature = getNewStyledFeatureInstance();
        feature.setGeometry( JSDOGeometry.recast( g ) );
        feature.setFeatureStyle( anchorColor );
        feature.setDataSource( def.getDataSourceName() );
        list.add( feature );       
	    }
	  }
	} 	
}
