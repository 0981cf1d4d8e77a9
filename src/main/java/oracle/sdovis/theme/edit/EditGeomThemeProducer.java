package oracle.sdovis.theme.edit;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import oracle.mapviewer.share.Field;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.cache.CacheGroup;
import oracle.sdovis.theme.PredGeomThemeProducer;
import oracle.sdovis.util.I18nUtil;
import oracle.sdovis.util.Util;
import oracle.spatial.edit.index.geometry.IndexedGeometrySet;
import oracle.spatial.edit.model.AbstractFeature;
import oracle.spatial.geometry.JGeometry;

/**
 * Class for generating predefined and geometry features when in editing mode
 */
public class EditGeomThemeProducer extends PredGeomThemeProducer
{
	// IndexedGeometrySet instance for editing
	private IndexedGeometrySet editSet = null;

	// Whether in editing mode
	private boolean editingMode = false;

	/**
	 * Constructor.
	 * @param theme The theme instance it belongs to.
	 */
	public EditGeomThemeProducer(Theme theme)
	{
		super(theme, null);
	}

	/**
	 * Set the IndexedGeometrySet instance
	 * @param editSet
	 */
	public void setIndexedGeometrySet( IndexedGeometrySet editSet )
	{	this.editSet = editSet;
	}

	/**
	 * Get the IndexedGeometrySet instance
	 * @return
	 */
	public IndexedGeometrySet getIndexedGeometrySet()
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
	 * load the predefined or user-defined geometry 
	 * @param cacheGroup The CacheGroup instance passed on to the default loading.
	 * @param resultSet The ResultSet instance to load geometry from.
	 * @param id The id of the current feature.
	 * @param requireValidGeometry Passed on to the default loading.
	 * @return The geometry created, or null if the feature was removed
	 */
	protected JSDOGeometry loadGeom( CacheGroup cacheGroup, ResultSet resultSet, String id, boolean requireValidGeometry ) throws Exception
	{	JGeometry geometry = null;
		if( editSet != null && editSet.getGeometrySet() != null )
		{	if( editSet.getGeometrySet().isRemovedFeature( id ) )
				return( null );
			geometry = editSet.getGeometrySet().getFeatureGeometry( id );
			if( geometry != null )
				return( JSDOGeometry.recast( geometry ) );
		}
		return super.loadGeom( cacheGroup, resultSet, id, requireValidGeometry );
	}

	/**
	 * load the label value. The label value is loaded from the IndexedGeometrySet instance in editing mode.
	 * @param resultSet The ResultSet instance to load label from.
	 * @param feature The StyledFeatureI instance to set label for.
	 * @param metaData The ResultSetMetaData instance of the resultSet.
	 * @param translator The ResourceBundle instance for internationalization of the label string.
	 */
	protected void loadLabel( ResultSet resultSet, StyledFeature feature, ResultSetMetaData metaData, ResourceBundle translator ) throws SQLException
	{	AbstractFeature abstractFeature = null;
		Field field = null;
		if( editSet != null )
		{	abstractFeature = editSet.getFeature( feature.getID() );
			if( abstractFeature != null )
			{	field = abstractFeature.getAttribute( metaData.getColumnName(4) );
				if( field != null )
				{	String labelText = null;
					if( field.getValue() != null )
						labelText = field.getValue().toString();
					feature.setLabel( labelText );	
					feature.setLabelStyleName( resultSet.getString(5) );
					if( labelText != null && translator != null )
						feature.setTranslatedLabel( I18nUtil.getTranslation(labelText, translator) );
					return;
				}
			}
		}
		super.loadLabel( resultSet, feature, metaData, translator );
	}		

	/**
	 * load renderable attributes and identifiable attributes of a feature.
	 * The attribute values are loaded from the IndexedGeometrySet instance in editing mode.
	 * @param resultSet The ResultSet instance to load from.
	 * @param feature The StyledFeatureI instance to set attributes for.
	 * @param columnCount The number of columns in the result set.
	 * @param metaData The ResultSetMetaData instance of the resultSet.
	 */
	public void loadAttributeData( ResultSet resultSet, StyledFeature feature, int columnCount, ResultSetMetaData metaData ) throws SQLException, IOException 
	{	int attLen = (columnCount-7);
		String columnName = null;
		AbstractFeature abstractFeature = null;
		Field field = null;
		int columnType;
		if( editSet != null )
			abstractFeature = editSet.getFeature( feature.getID() );
		Vector v = new Vector(attLen);
		for ( int i = 8; i < columnCount + 1; i++) 
		{	field = null;
			columnName = metaData.getColumnName(i);
			columnType = metaData.getColumnType(i);
			if( abstractFeature != null )
				field = abstractFeature.getAttribute(columnName);
			if( field == null )
				field = Util.getFieldFromResultSet( columnType, resultSet, i );
			else
				field = (Field)field.clone();
			field.setName(columnName);
			v.add(field);
		}

		Field[] configAtts = def.getIdentifiableColumns();
		if( configAtts == null )
			feature.setRenderableAttributes( (Field[])v.toArray( new Field[v.size()] ) );
		else
		{	Field[] idAtts = new Field[ configAtts.length ];
			String name = null;
			for( int i = 0; i < configAtts.length; i++ )
			{	field = configAtts[i];
				name = field.getName();
				for( int j = 0; j < v.size(); j++ )
				{	Field field1 = (Field)v.get(j);
					if( name.equalsIgnoreCase(field1.getName()) )
					{	idAtts[i] = field1;
						field1.setDisplayName( field.getDisplayName() );
						if( !columnDefinedInStylingRules(field.getName()) )
							v.remove(j);
						break;
					}
				}
			}
			feature.setIdentifiableAttributes( idAtts );
			if( v.size() > 0 )
				feature.setRenderableAttributes( (Field[])v.toArray( new Field[v.size()] ) );
		}
	}

	/**
	 * Load new features as a part of the renderables collection.
	 * @param list The list where results are stored in.  
	 */
	protected void loadNewFeatures( Vector list )
	{	if( list == null || editSet == null || editSet.getGeometrySet() == null )
			return;

		String[] ids = editSet.getGeometrySet().getNewFeatures();
		if( ids == null || ids.length < 1 )
			return;

		String[] styles = owner.getRenderingStyles();
		String textStyleName = "C.RED"; 
		if( styles != null && styles.length > 0 )
		{	textStyleName = styles[0];
		}

		StyledFeatureI feature;
		JGeometry geometry;
		
		for( int i = 0; i < ids.length; i++ )
		{
			geometry = editSet.getGeometrySet().getFeatureGeometry( ids[i] );
			if( geometry != null )
			{	feature = getNewStyledFeatureInstance();
				feature.setGeometry( JSDOGeometry.recast(geometry) );
				feature.setID( ids[i] );
				feature.setDataSource( def.getDataSourceName() );
				feature.setFeatureStyleName( textStyleName );
				list.add( feature );
			}
		}
	}

	/**
	 * Load features in the temporary edit set into the renderables list
	 * @param parent
	 * @param list
	 */
	protected void loadEditFeatures( Rectangle2D parent, List list )
	{	if( editSet == null || editSet.getGeometrySet() == null || list == null )
			return;
		if( parent == null )
			return;
		String keyColumnName = editSet.getGeometrySet().getKeyColumn();
		Hashtable ht = new Hashtable();
		StyledFeature feature;
		String id;
		for( int i = 0; i < list.size(); i++ )
		{	feature = (StyledFeature)list.get(i);
			if( feature == null )
				continue;
			if( feature.getID() == null )
				continue;
			id = editSet.getGeometrySet().getRealKeyValue( keyColumnName, feature.getID() );
			if( id != null )
				ht.put( id, feature );	
		}

		Vector updatedFeatures = editSet.getFeatures( parent );
		if( updatedFeatures != null )
		{	AbstractFeature updatedFeature = null;
			Field field = null;
			JGeometry geometry;
			String[] styles = owner.getRenderingStyles();
			String textStyleName = "C.RED"; 
			if( styles != null && styles.length > 0 )
			{	textStyleName = styles[0];
			}

			StyledFeatureI update;
			for( int i = 0; i < updatedFeatures.size(); i++ )
			{	updatedFeature = (AbstractFeature)updatedFeatures.get(i);
				field = updatedFeature.getAttribute( keyColumnName );
				if( field == null )
					continue;
				if( field.getValue() == null )
					continue;
				if( ht.get( field.getValue().toString() ) == null )
				{
					geometry = editSet.getGeometrySet().getFeatureGeometry( field.getValue().toString() );
					if( geometry != null )
					{
						update = getNewStyledFeatureInstance();
						update.setGeometry( JSDOGeometry.recast(geometry) );
						update.setID( field.getValue().toString() );
						update.setDataSource( def.getDataSourceName() );
						update.setFeatureStyleName( textStyleName );
						list.add( update );
					}
				}
			}
		}
	}
}
