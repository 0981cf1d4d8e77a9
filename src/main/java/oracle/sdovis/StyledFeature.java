/*
 * Holds one feature of a theme as it passes through rendering: the source geometry, the
 * device-space shape or point built from it, styles and their names, label settings, attribute
 * fields and per-feature drawing values. setGeometry clears the derived shape, bounds and point,
 * so buildShapeFromGeometry (or setShape or setPoint) must run before hasRenderableShape reports
 * anything to draw. The shape's bounds are cached in shpMBR; every method that replaces or drops
 * the shape also clears that cache. The shape and the two style objects are transient, so only the
 * style names survive serialization. clone gives a shallow copy that shares all referenced objects
 * with the original.
 */
package oracle.sdovis;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;
import oracle.sdovis.style.Style;

/**
 * A feature of a theme: its geometry and the shape built from it for drawing, its style names
 * (feature and label), label text, attributes and the values the styles read while drawing it.
 */
public class StyledFeature implements Cloneable, Serializable, StyledFeatureI
{
  String id;
  String themeName;
  String dataSource;
  JSDOGeometry geometry;
  /**
   * Not serialized, so a deserialized feature has no shape until one is built again from its
   * geometry.
   */
  transient Shape shape;
  /**
   * Cached bounds of shape. getShpMBR fills it lazily, and setShape, setGeometry,
   * buildShapeFromGeometry, setShapeToNull and resetRenderableShape clear it; setShpMBR may store
   * bounds that differ from the shape's.
   */
  Rectangle2D shpMBR;
  /**
   * Kept apart from shpMBR: it holds whatever box setMBR stores, not the shape's bounds.
   */
  Rectangle2D mbr;
  Rectangle2D[] multiPointShapeMBRs;
  Point2D point;
  Point2D labelPoint;
  int geomType;
  boolean forceLabel;
  boolean fixedSVGLabel;
  String label;
  String translatedLabel;
  /**
   * Transient like featureStyle's partner labelStyle; after serialization only featureStyleName
   * and labelStyleName remain.
   */
  transient Style featureStyle;
  String featureStyleName;
  transient Style labelStyle;
  String labelStyleName;
  Object customData;
  double customField1;
  /**
   * Holds -1 until setMarkerStyleSize stores a size.
   */
  int markerStyleSize = -1;
  double markerStyleOrientation;
  double markerDeltaX, markerDeltaY;
  double[] radius;
  double[] originalRadius;
  Field[] identifiableAttributes;
  Field[] renderableAttributes;
  String infoStr;
  String svgId;
  RenderingRule[] renderingRules;
  boolean selectableInSVG = true;
  boolean shapeSimplified;
  String onClick, onMouseMove, onMouseOver, onMouseOut;
  String nsdpMetaInfo;
  /** Whether a point feature without a marker style may still be drawn (as a bare point). */
  public boolean allowNakedPoints;
  /**
   * Both positions hold -1 until their setters are called.
   */
  int resultSetPosition = -1;
  int elementPosition = -1;
  boolean labelAsOrientedPoint;
  boolean isCluster;
  /** Weight of the feature in heat maps: each feature counts once. */
  double weight = 1;

  public StyledFeature()
  {
  }

  public String getThemeName() { return themeName; }

  /** Set by the render engine to the theme the feature is drawn for. */
  public void setThemeName(String themeName) { this.themeName = themeName; }

  public double getWeight() { return weight; }

  public Shape getShape() { return shape; }

  public void setShape(Shape shape) { this.shape = shape; this.shpMBR = null; }

  /**
   * Bounds are computed from the shape only on first use. The result is null when there is no
   * shape, even if a point is set.
   */
  public Rectangle2D getShpMBR()
  {
    if (shpMBR == null && shape != null)
      shpMBR = shape.getBounds2D();
    return shpMBR;
  }

  public void setShpMBR(Rectangle2D shpMBR) { this.shpMBR = shpMBR; }

  public Point2D getPoint() { return point; }

  public void setPoint(Point2D p) { this.point = p; }

  public Point2D getLabelPoint() { return labelPoint; }

  public void setLabelPoint(Point2D p) { this.labelPoint = p; }

  /**
   * Uses the point when there is one, else the centre of the shape bounds, else 0. For example, no
   * point and bounds from (10,20) to (30,40) give 20.
   */
  public double getCenterX()
  {
    if (point != null)
      return point.getX();
    Rectangle2D r = getShpMBR();
    return r == null ? 0 : r.getCenterX();
  }

  public double getCenterY()
  {
    if (point != null)
      return point.getY();
    Rectangle2D r = getShpMBR();
    return r == null ? 0 : r.getCenterY();
  }

  /**
   * When point is null this defers to getCenterX, so it matches getCenterX in every case.
   */
  public double getX() { return point == null ? getCenterX() : point.getX(); }

  public double getY() { return point == null ? getCenterY() : point.getY(); }

  public JSDOGeometry getGeometry() { return geometry; }

  /** Sets the geometry, and the feature's geometry type to its type. */
  public void setGeometry(JSDOGeometry g)
  {
    this.geometry = g;
    // A null geometry leaves geomType at its previous value.
    if (g != null)
      this.geomType = g.getType();
    // Derived values are dropped so a shape built for the old geometry is never drawn for the new
    // one.
    this.shape = null;
    this.shpMBR = null;
    this.point = null;
  }

  /**
   * True when a shape or a point has been built or set; the geometry alone does not count.
   */
  public boolean hasRenderableShape() { return shape != null || point != null; }

  /**
   * Unlike setShapeToNull, this also drops the point and the geometry.
   */
  public void resetRenderableShape()
  {
    shape = null;
    shpMBR = null;
    point = null;
    geometry = null;
  }

  /**
   * Builds exactly what buildShapeFromGeometry builds.
   */
  public void buildDoubleShapeFromGeometry(AffineTransform xform)
  {
    buildShapeFromGeometry(xform);
  }

  /**
   * Points (with their SDO_POINT or a single point in the ordinates) become the feature point,
   * everything else a shape; both in device coordinates through xform (none when null).
   */
  public void buildShapeFromGeometry(AffineTransform xform)
  {
    // Cleared first so the next getShpMBR call recomputes bounds from the new shape.
    shpMBR = null;
    if (geometry == null)
    {
      shape = null;
      point = null;
      return;
    }
    if (geometry.getType() == JSDOGeometry.GTYPE_POINT)
    {
      Point2D p = geometry.getJavaPoint();
      // A point geometry with no readable point falls through and becomes a shape.
      if (p != null)
      {
        // transform with a null destination returns a new Point2D, so the geometry's own point is
        // left unchanged.
        point = xform == null ? p : xform.transform(p, null);
        shape = null;
        return;
      }
    }
    shape = xform == null ? geometry.createShape() : geometry.createShape(xform);
  }

  public int getGeomType() { return geomType; }

  public void setGeomType(int value) { this.geomType = value; }

  public void setForceLabel(boolean forceLabel) { this.forceLabel = forceLabel; }

  public boolean getForceLabel() { return forceLabel; }

  public void setFixedSVGLabel(boolean b) { this.fixedSVGLabel = b; }

  public boolean getFixedSVGLabel() { return fixedSVGLabel; }

  public String getLabel() { return label; }

  public void setLabel(String label) { this.label = label; }

  public Style getFeatureStyle() { return featureStyle; }

  public String getFeatureStyleName() { return featureStyleName; }

  public void setFeatureStyle(Style featureStyle) { this.featureStyle = featureStyle; }

  public void setFeatureStyleName(String name) { this.featureStyleName = name; }

  public Style getLabelStyle() { return labelStyle; }

  public String getLabelStyleName() { return labelStyleName; }

  public void setLabelStyle(Style labelStyle) { this.labelStyle = labelStyle; }

  public void setLabelStyleName(String name) { this.labelStyleName = name; }

  public String getID() { return id; }

  public void setID(String id) { this.id = id; }

  public String getDataSource() { return dataSource; }

  public void setDataSource(String dataSource) { this.dataSource = dataSource; }

  public Object getCustomData() { return customData; }

  public void setCustomData(Object object) { this.customData = object; }

  public void setMarkerStyleSize(int size) { this.markerStyleSize = size; }

  public int getMarkerStyleSize() { return markerStyleSize; }

  public double getMarkerStyleOrientation() { return markerStyleOrientation; }

  public void setMarkerStyleOrientation(double orientation)
  {
    this.markerStyleOrientation = orientation;
  }

  public void setMarkerStyleOrientation(double orientation, double deltaX, double deltaY)
  {
    this.markerStyleOrientation = orientation;
    this.markerDeltaX = deltaX;
    this.markerDeltaY = deltaY;
  }

  /** The geometry's MBR (minX, minY, maxX, maxY), null without a geometry. */
  public double[] getGeomMBR()
  {
    return geometry == null ? null : geometry.getMBR();
  }

  /** Writes the shape's (or point's) MBR as minX, minY, maxX, maxY into the given array. */
  public void getShapeMBR(double[] out)
  {
    // Shape bounds take precedence over the point. With neither present, out is left as it was.
    // out needs at least four elements.
    Rectangle2D r = getShpMBR();
    if (r != null)
    {
      out[0] = r.getMinX(); out[1] = r.getMinY(); out[2] = r.getMaxX(); out[3] = r.getMaxY();
    }
    else if (point != null)
    {
      out[0] = out[2] = point.getX();
      out[1] = out[3] = point.getY();
    }
  }

  public void setRadius(double[] padding) { this.radius = padding; }

  public double[] getRadius() { return radius; }

  public double[] getOriginalRadius() { return originalRadius; }

  public void setOriginalRadius(double[] r) { this.originalRadius = r; }

  public void setCustomField1(double v) { this.customField1 = v; }

  public double getCustomField1() { return customField1; }

  public int getNumAttributes()
  {
    // A null attribute array counts as zero.
    return getNumIdentifiableAttributes() + getNumRenderableAttributes();
  }

  public int getNumIdentifiableAttributes()
  {
    return identifiableAttributes == null ? 0 : identifiableAttributes.length;
  }

  public int getNumRenderableAttributes()
  {
    return renderableAttributes == null ? 0 : renderableAttributes.length;
  }

  /**
   * No bounds check: a null array or an index out of range throws.
   */
  public Field getIdentifiableAttribute(int i) { return identifiableAttributes[i]; }

  public Field getRenderableAttribute(int i) { return renderableAttributes[i]; }

  public Field[] getRenderableAttributes() { return renderableAttributes; }

  public Field[] getIdentifiableAttributes() { return identifiableAttributes; }

  public void setIdentifiableAttributes(Field[] attrs) { this.identifiableAttributes = attrs; }

  public void setRenderableAttributes(Field[] attrs) { this.renderableAttributes = attrs; }

  /**
   * Copies the field values in order, and null fields give null entries. Returns null when there
   * are no renderable attributes, whereas getAttributes returns an empty array in that case.
   */
  public Object[] getRenderableValues()
  {
    if (renderableAttributes == null)
      return null;
    Object[] v = new Object[renderableAttributes.length];
    for (int i = 0; i < v.length; i++)
      v[i] = renderableAttributes[i] == null ? null : renderableAttributes[i].getValue();
    return v;
  }

  public void setInfoStr(String infoStr) { this.infoStr = infoStr; }

  public String getInfoStr() { return infoStr; }

  /** The identifiable attributes followed by the renderable ones. */
  public Field[] getAttributes()
  {
    // The result is never null; its length is the sum of both counts.
    Field[] all = new Field[getNumAttributes()];
    int n = getNumIdentifiableAttributes();
    // This guard, like the null check below, keeps arraycopy from being handed a null source
    // array.
    if (n > 0)
      System.arraycopy(identifiableAttributes, 0, all, 0, n);
    if (renderableAttributes != null)
      System.arraycopy(renderableAttributes, 0, all, n, renderableAttributes.length);
    return all;
  }

  /** The attributes as name=value pairs, one a line. */
  public String getAttributeListStr()
  {
    StringBuffer sb = new StringBuffer();
    Field[] all = getAttributes();
    // Null fields are skipped, so the output has one line per non-null field.
    for (int i = 0; i < all.length; i++)
      if (all[i] != null)
        sb.append(all[i].getName()).append('=').append(all[i].getValue()).append('\n');
    return sb.toString();
  }

  public String getSVGId() { return svgId; }

  public void setSVGId(String id) { this.svgId = id; }

  public void setMBR(Rectangle2D mbr) { this.mbr = mbr; }

  /**
   * The device box set on the feature (a point's marker box), which the labeler places the label
   * around; null when none is set.
   */
  public Rectangle2D getMBR() { return mbr; }

  public RenderingRule[] getRenderingRules() { return renderingRules; }

  public void setRenderingRules(RenderingRule[] rules) { this.renderingRules = rules; }

  /**
   * Keeps the point and the geometry, so a point feature still has a renderable shape afterwards.
   */
  public void setShapeToNull()
  {
    shape = null;
    shpMBR = null;
  }

  public boolean selectableInSVG() { return selectableInSVG; }

  public void setSelectableInSVG(boolean selectable) { this.selectableInSVG = selectable; }

  public boolean isShapeSimplified() { return shapeSimplified; }

  public void setShapeSimplified(boolean simpl) { this.shapeSimplified = simpl; }

  public String getOnClick() { return onClick; }

  public void setOnClick(String s) { this.onClick = s; }

  public String getOnMouseMove() { return onMouseMove; }

  public void setOnMouseMove(String s) { this.onMouseMove = s; }

  public String getOnMouseOver() { return onMouseOver; }

  public void setOnMouseOver(String s) { this.onMouseOver = s; }

  public String getOnMouseOut() { return onMouseOut; }

  public void setOnMouseOut(String s) { this.onMouseOut = s; }

  public String getNsdpMetaInfo() { return nsdpMetaInfo; }

  public void setNsdpMetaInfo(String s) { this.nsdpMetaInfo = s; }

  public void setAllowNakedPoints(boolean allow) { this.allowNakedPoints = allow; }

  public boolean isAllowNakedPoints() { return allowNakedPoints; }

  public void setResultSetPosition(int pos) { this.resultSetPosition = pos; }

  public int getResultSetPosition() { return resultSetPosition; }

  public void setElementPosition(int pos) { this.elementPosition = pos; }

  public int getElementPosition() { return elementPosition; }

  public void setLabelAsOrientedPoint(boolean b) { this.labelAsOrientedPoint = b; }

  public boolean labelAsOrientedPoint() { return labelAsOrientedPoint; }

  public void setTranslatedLabel(String s) { this.translatedLabel = s; }

  public String getTranslatedLabel() { return translatedLabel; }

  public void setIsCluster(boolean b) { this.isCluster = b; }

  public boolean isCluster() { return isCluster; }

  public void setMultiPointShapeMBRs(Rectangle2D[] r) { this.multiPointShapeMBRs = r; }

  public Rectangle2D[] getMultiPointShapeMBRs() { return multiPointShapeMBRs; }

  /**
   * Object.clone copies fields shallowly, so the geometry, arrays, shape and styles are shared
   * with the original. Transient fields are copied as well, because cloning does not serialize.
   */
  public Object clone()
  {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      // The class implements Cloneable, so super.clone does not throw this exception for it.
      throw new InternalError(e);
    }
  }
}
