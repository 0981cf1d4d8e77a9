package oracle.sdovis;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;
import oracle.sdovis.style.Style;

/** 
 * Features implementing this interface provide the feature information and
 * styling information needed to render a geometric object.
 */

public interface StyledFeatureI
{
  /**
   * Attribute type long.
   */
  public final static int ATYPE_LONG = 1;
  /**
   * Attribute type double.
   */
  public final static int ATYPE_DOUBLE = 2;
  /**
   * Attribute type String.
   */
  public final static int ATYPE_STRING = 3;
  /**
   * Attribute type date.
   */
  public final static int ATYPE_DATE = 4;
  
  /**
   * Gets the graphics Shape in double coordinates
   * (generated from the geometry attribute).
   *@return The graphics shape.
   */
  public Shape getShape();
  
  /**
   * Sets the graphics Shape in double coordinates
   * (generated from the geometry attribute).
   *@param shape The graphics shape.
   */
  public void setShape(Shape shape);
  
  /**
   * Gets the Shape MBR in Java2D coordinates.
   * @return An awt Rectangle2D object.
   */
  public Rectangle2D getShpMBR();
  
  /**
   * Sets the Shape MBR in Java2D coordinates.
   * @param shpMBR An awt Rectangle2D object.
   */
  public void setShpMBR(Rectangle2D shpMBR);
  
  /**
  * Gets the feature position (x, y coordinates).
  * @return A java awt Point2D
  */
  public Point2D getPoint();
  
  /**
  * Sets the feature position (x, y coordinates).
  * @param out_position Java awt Point2D
  */
  public void setPoint(Point2D out_position);
    
  /**
  * Gets the optional label position (in Java2D coordinates).
  * @return A java awt Point2D
  */
  public Point2D getLabelPoint();
  
  /**
  * Sets the optional label position (in Java2D coordinates).
  * @param out_position The label position (Point2D).
  */
  public void setLabelPoint(Point2D out_position);

  /**
   * Returns the center X coordinate of the feature.
   * @return The center X coordinate.
   */
  public double getCenterX();
  
  /**
   * Returns the X coordinate of the shape.
   * (for point type Shapes only)
   * @return X coordinate value.
   */
  public double getX();
  
  /**
   * Returns the center Y coordinate of the feature.
   * @return The center Y coordinate.
   */
  public double getCenterY();
  
  
  /**
   * Returns the Y coordinate of the shape.
   * (for point type Shapes only)
   * @return Y coordinate value.
   */
  public double getY();
  
  /**
  * Gets the geometry to convert the data into a Java Shape and label
  * position to be used for rendering
  * @return geometry.
  */
  public JSDOGeometry getGeometry();
  
  /**
  * Checks if the feature has a valid renderable shape.
  */
  public boolean hasRenderableShape();
  
  /**
  * Makes the feature have a null shape and geometry.
  */
  public void resetRenderableShape();

  /**
   * Sets the geometry used to build the shape.
   * @param structGeom geometry
   */
  public void setGeometry(JSDOGeometry structGeom);
  
  /**
  * Builds a Shape in double coordinates to be used for rendering
  * from the associated geometry.
  * @param xform Input coordinate transformation
  */
  public void buildDoubleShapeFromGeometry(AffineTransform xform);
  
  /**
  * Builds a Shape to be used for rendering
  * from the associated geometry.
  * @param xform Input coordinate transformation
  */
  public void buildShapeFromGeometry(AffineTransform xform);
  
  /**
  * Gets the computed shape geometry type for visualization control.
  * @return the customized Shape geometry type.
  */
  public int getGeomType();
  
  /**
  * Sets the computed shape geometry type for visualization control.
  * @param value the customized Shape geometry type.
  */
  public void setGeomType(int value);
  
  /**
   * Sets the flag indicating if a point should be labeled no matter what.
   * @param forceLabel if 'true' a point will be labeled even in situations where
   *        this would not normally be the case.
   */
  public void setForceLabel(boolean forceLabel);
  
  /**
   * Checks flag indicating if a point should be labeled no matter what.
   * @return 'true' if a point will be labeled even in situations where
   *        this would not normally be the case.
   * @see #setForceLabel
   */
  public boolean getForceLabel();
  
  /**
   * Sets the flag indicating if a label should be forced to not have any
   * rotation and to be put in a constant position relative to the feature MBR,
   * for the special case where the label is rendered in SVG output format.
   * @param out_fixedSVGLabel if 'true' the label is fixed
   */
  public void setFixedSVGLabel(boolean out_fixedSVGLabel);
  
  /**
   * Gets the flag indicating if a label should be forced to not have any
   * rotation and to be put in a constant position relative to the feature MBR,
   * for the special case where the label is rendered in SVG output format.
   */
  public boolean getFixedSVGLabel();
  
  /**
   * Gets the label text.
   */
  public String getLabel();
  
  /**
   * Sets the label text.
   */ 
  public void setLabel(String label);
  
  /**
   * Gets the graphic style of feature to be used for rendering.
   */ 
  public Style getFeatureStyle();
  
  /**
   * Gets the graphics style name of feature to be used for rendering.
   */  
  public String getFeatureStyleName();
  
  /**
   * Sets the graphic style of feature to be used for rendering.
   */  
  public void setFeatureStyle(Style featureStyle);
  
  /**
   * Sets the graphics style name of feature to be used for rendering.
   */
  public void setFeatureStyleName(String featureStyleName);
  
  /**
   * Gets the graphic style of label to be used for drawing the label.
   */
  public Style getLabelStyle();
  
  /**
   * Gets the graphics label style name of feature label to be used for rendering.
   */
  public String getLabelStyleName();
  
  /**
   * Sets the graphic style of label to be used for drawing the label.
   */  
  public void setLabelStyle(Style labelStyle);
  
  /**
   * Sets the graphics label style name of feature to be used for rendering.
   */
  public void setLabelStyleName(String labelStyleName);
  
  /**
   * Gets the feature identification (optional).
   * @return the String ID for the feature.
   */
  public String getID();
  
  /**
   * Sets the feature identification (optional).
   * @param id the String ID for the feature.
   */
  public void setID(String id);

  /**
   * Gets the data source name (optional).
   @return the data source name for the feature.
   */
  public String getDataSource();
  
  /**
   * Sets the data source name (optional).
   * @param dataSource the data source name for the feature.
   */
  public void setDataSource(String dataSource);
  
  /**
   * Gets the custom feature data for various application.
   * @return custom feature object.
   */
  public Object getCustomData();
  
  /**
   * Sets the custom feature data for various application.
   * @param object the custom feature object.
   */
  public void setCustomData(Object object);
  
  /**
   * Sets the marker size (used only when the style specifies a marker style).
   * @param out_size The marker size.
   */
  public void setMarkerStyleSize(int out_size);
  
  /**
   * Gets the marker size (used only when the style specifies a marker style).
   * @return The marker size.
   */
  public int getMarkerStyleSize();
  
  /**
   * Gets the marker orientation angle (used only when the style specifies a marker style
   * that supports orientation).
   * @return The marker orientation angle.
   */
  public double getMarkerStyleOrientation();
  
  /**
   * Sets the marker orientation angle (used only when the style specifies a marker style
   * that supports orientation).
   * @param out_orientation The marker orientation angle.
   */
  public void setMarkerStyleOrientation(double out_orientation);

  /**
   * Sets the marker orientation angle together with the delta X and delta Y
   * for the transform applied to the marker.
   * @param out_orientation The marker orientation angle.
   * @param deltaX The delta X for the marker transform.
   * @param deltaY The delta Y for the marker transform.
   */
  public void setMarkerStyleOrientation(double out_orientation, double deltaX, double deltaY);

  /**
   * Gets the feature MBR in Java double type data.
   */
  public double[] getGeomMBR();
  
  /**
   * Gets individual shape MBRs.
   * @param out_newMBRList The allocated MBR list.
   */
  public void getShapeMBR(double[] out_newMBRList);

  /**
   * Set feature label padding sizes (optional).
   */
  public void setRadius(double[] padding);

  /**
   * Gets the feature label padding sizes (optional).
   */
 public double[] getRadius();
  
  /**
  * Get the original padding for each feature.
  * In some case the padding may be changed (enlarged) to avoid the overlap of clustered features.
  * @return array of the original padding for each feature
  */
  public double[] getOriginalRadius();
   
  /**
  * Set the original padding for each feature. 
  * In some case the padding may be changed (enlarged) to avoid the overlap of clustered features.
  */
  public void setOriginalRadius(double[] item_radius);
  
  /**
  * Set extra custom field (numeric) for this feature.
  * Application needs to manage the meaning of this field. 
  */
  public void setCustomField1(double field1Value);
  
  /**
  * Get the extra custom numeric field of this feature
  * @return the extra custom numberic field of this feature
  */
  public double getCustomField1();  
  
  /**
   * Gets the number of attributes (attribute values) of the feature.
   */
  public int getNumAttributes();
  
  /** 
   * Gets the number of identifiable attributes of the feature.
   * (Identifiable attributes are the attributes that can be converted to a string.)
   */
  public int getNumIdentifiableAttributes();
  
  /** 
   * Gets the number of attributes that are renderable of the feature.
   * (Renderable attributes are the attributes that can be rendered on screen.)
   */
  public int getNumRenderableAttributes();
  
  /**
   * Gets an identifiable attribute of the feature. (Identifiable attributes are the attributes that can be converted to a string.)
   * @param in_index (0-based).
   * @return the attribute
   */
  public Field getIdentifiableAttribute(int in_index);
  
  /**
   * Gets a renderable attribute of the feature. (Renderable attributes are the attributes that can be rendered on screen.)
   * @param in_index (0-based).
   * @return the attribute
   */
  public Field getRenderableAttribute(int in_index);

  /**
   * Gets an array of the renderable attributes of the feature.
   * (RenderableAttributes are the attributes that can be rendered on screen.)
   */
  public Field[] getRenderableAttributes();
  
  /**
   * Sets an array of {@link Field} objects representing identifiable attributes in String format.
   * @param theAttributes An array of {@link Field} objects representing identifiable attributes in String format.
   */
  public void setIdentifiableAttributes(Field[] theAttributes);
  
  /**
   * Sets the (optional) array of renderable attributes.
   * @param theAttr An array of {@link Field} objects representing attributes.
   */
  public void setRenderableAttributes(Field[] theAttr);
  
  /**
   * Gets an array of attribute objects.
   * (its actual type depends on attribute type:
   *  long - Long, double - Double;
   *  date - Date, etc).
   */
  public Object[] getRenderableValues();
  
  /**
   * Sets the attribute string.
   * @param infoStr The attribute string (name=value pairs).
   */
  public void setInfoStr(String infoStr);
  
  /**
   * Gets the attribute string (optional, raw data from the data source).
   * @return the attribute string
   */
  public String getInfoStr();
    
  /**
   * Gets the array of attributes.
   */
  public Field[] getAttributes();
  
  /**
  * Gets the string of attribute names and values.
  */
  public String getAttributeListStr();
  
  /**
   * Gets (optional) SVG id.
   */
  public String getSVGId();
  
  /**
   * Sets (optional) SVG id.
   * @param id the SVG id
   */
  public void setSVGId(String id);
  
  /**
   * Sets the MBR in Java double coordinates.
   */
  public void setMBR(Rectangle2D newmbr);
  
  /**
   * Gets the MBR in Java double coordinates.
   */
  public Rectangle2D getMBR();
  
  /**
   * Gets the rendering rules (if adopted custom attribute rules). 
   */
  public RenderingRule[] getRenderingRules();
  
  /**
  * Sets the (optional) rendering rules (e.g. for custom renderers (data-driven)).
  * @param rendering_rules the rendering rules
  */
  public void setRenderingRules(RenderingRule[] rendering_rules);
  
  /**
   * Set shape to null.
   */
  public void setShapeToNull();
  
  /**
   * Computes whether feature SVG (id, text, marker) is selectable.
   * @return selectable
   */
  public boolean selectableInSVG();
  
  /**
   * Sets explicitly whether feature SVG (id, text, marker) is selectable.
   * @param selectable
   */
  public void setSelectableInSVG(boolean selectable);
  
  /**
   * Gets flag showing if the feature is (has been) simplified.
   * @return is shape simplified.
   */
  public boolean isShapeSimplified();
  
  /**
   * Sets flag showing if the feature is (has been) simplified.
   * @param simpl The flag.
   */
  public void setShapeSimplified(boolean simpl); 
  
  /**
   * Gets onclick string, for user-defined interactivity.
   * @return the on-click string.
   */
  public String getOnClick();
  
  /**
   * Sets onclick string, for user-defined interactivity.
   * @param out_onClick The on-click string.
   */
  public void setOnClick(String out_onClick);
  
  /**
   * Gets on-mouse-move string, for user-defined interactivity.
   * @return the on-mouse-move string.
   */
  public String getOnMouseMove();
  
  /**
   * Sets on-mouse-move string, for user-defined interactivity.
   * @param out_onMouseMove The on-mouse-move string.
   */
  public void setOnMouseMove(String out_onMouseMove);
  
  /**
   * Gets on-mouseOver string, for user-defined interactivity.
   * @return the on-mouseOver string.
   */
  public String getOnMouseOver();

  /**
   * Sets on-mouseOver string, for user-defined interactivity.
   * @param out_onMouseOver The on-mouseOver string.
   */
  public void setOnMouseOver(String out_onMouseOver);
  
  /**
   * Gets on-mouseOut string, for user-defined interactivity.
   * @return the on-mouseOut string.
   */
  public String getOnMouseOut();
  
  /**
   * Sets on-mouseOut string, for user-defined interactivity.
   * @param out_onMouseOut The on-mouseOut string.
   */
  public void setOnMouseOut(String out_onMouseOut);
  
  /**
   * Gets metainfo for features fetched from NS Display query.
   * @return the metainfo string
   */
  public String getNsdpMetaInfo();
  
  /**
   * Sets metainfo for features fetched from NS Display query.
   * @param nsdpMetaInfo metainfo string
   */
  public void setNsdpMetaInfo(String nsdpMetaInfo);
  
  /**
   * Sets allowNakedPoints boolean value, which specifies whether points can be rendered
   * in areas where there's no thematic info.
   * @param allowPoints
   */
  public void setAllowNakedPoints(boolean allowPoints);
  
  /**
   * Gets the allowNakedPoints value.
   * @return allowNakedPoints value
   */  
  public boolean isAllowNakedPoints();

  /**
   * Sets the position of the feature in the ResultSet.
   * @param topResultSetPosition the position in the ResultSet
   */
  public void setResultSetPosition(int topResultSetPosition);
  
  /**
   * Gets the position of the feature in the ResultSet.
   * @return the position in the ResultSet
   */
  public int getResultSetPosition();
  
  /**
   * Set the value of the element position.
   * @param pos the position of a feature within the result set.
   */
  public void setElementPosition(int pos);
  
  /**
   * Get the value of the element position.
   * @return the position of a feature within the result set.
   */
  public int getElementPosition();
  
  /**
   * Sets flag specifying the label is pointing to an orientation; useful
   * for points.
   * @param bool
   */
  public void setLabelAsOrientedPoint(boolean bool);
  
  /**
   * Gets flag specifying the label is pointing to an orientation; useful
   * for points.
   * @return bool
   */
  public boolean labelAsOrientedPoint();
  
  /**
   * Sets the translated label.
   * @param labelString
   */
  public void setTranslatedLabel(String labelString);
  
  /**
   * Gets the translated label.
   * @return translatedLabel
   */
  public String getTranslatedLabel();
  
  /**
   * Specifies that the feature is a cluster of elements.
   * @param bool
   */
  public void setIsCluster(boolean bool);
  
  /**
   * Gets flag specifying whether the feature is a cluster of elements
   * @return bool
   */
  public boolean isCluster();

  /**
   * Save the MBR of each shape that makes up this feature.
   * @param shape_bboxes - an array of Rectangle2D objects
   */
  public void setMultiPointShapeMBRs(Rectangle2D[] shape_bboxes);
  
  /**
   * Gets all MBRs associated with a feature that is a compound line or an
   * array of points.
   * @return array of rectangles
   */
  public Rectangle2D[] getMultiPointShapeMBRs();

}
