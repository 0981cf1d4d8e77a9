/*
 * Lightweight point feature for heat map rendering that satisfies StyledFeatureI mostly with
 * setters that do nothing and getters that return null, 0 or false. Only the coordinates, id, data
 * source and style name are actually stored. weight has no setter here; being package-private, it
 * can be assigned only from the same package and stays 0.0 otherwise. buildShapeFromGeometry moves
 * x and y into output space in place, so later calls to getX, getPoint or getGeomMBR see
 * transformed values. Calling it twice applies the transform twice.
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
 * A wrapper of a dummy point feature used for heat map rendering.
 * 
 */

public class HMPointFeature implements Cloneable, Serializable,
    StyledFeatureI
{
  // Instance variables
  String id;
  /**
   * These hold the data coordinates until buildShapeFromGeometry overwrites them, and no copy of
   * the untransformed position is kept.
   */
  double x, y;
  double weight;
  String renderingStyleName;
  String dataSource;

  // Constructor
  public HMPointFeature()
  {
  }

  public HMPointFeature(double x, double y)
  {
    this.x = x;
    this.y = y;
  }

  public double getX()
    {
      return x;
    }

  public double getY()
    {
      return y;
    }
  
  public double getWeight()
    {
      return weight;
    } 

  public void setPoint(double x, double y)
    {
      this.x = x;
      this.y = y;
    }

  public void setX(double x)
    {
      this.x = x;
    }
  
  public void setY(double y)
    {
      this.y = y;
    }  

  /**
   * Leaves the point untouched; only buildShapeFromGeometry applies a transform to this feature.
   */
  public void buildDoubleShapeFromGeometry(AffineTransform xform)
  {
  } // end buildDoubleShapeFromGeometry

  /**
   * A null transform leaves x and y unchanged. For example, a transform that maps x to 2x+10 and y
   * to 2y turns (3, 4) into (16, 8), and those values replace the fields.
   */
  public void buildShapeFromGeometry(AffineTransform xform)
  {
    if (xform != null)
    {
      // transform the point in place
      Point2D pt1 = new Point2D.Double(x, y);
      Point2D source = null;
      // The result is written into a separate Point2D.Double and then copied back into the fields.
      Point2D dest = (Point2D) pt1.clone();
      xform.transform(pt1, dest);
      x = dest.getX();
      y = dest.getY();
    }
    return;
  } // end buildShapeFromGeometry

  public String getAttributeListStr()
  {
    return null;
  }

  public Field[] getAttributes()
  {
    return null;
  }

  public double getCenterX()
  {
    return x;
  }

  public double getCenterY()
  {
    return y;
  }

  public Object getCustomData()
  {
    return null;
  }

  public double getCustomField1()
  {
    return 0.0;
  }

  public String getDataSource()
  {
    return dataSource;
  }

  /**
   * Reports -1 here while getResultSetPosition reports 0, and neither setter records a value, so
   * these never change.
   */
  public int getElementPosition()
  {
    return -1;
  }

  public Style getFeatureStyle()
  {
    return null;
  }

  public String getFeatureStyleName()
  {
    return renderingStyleName;
  }

  public boolean getFixedSVGLabel()
  {
    return false;
  }

  public boolean getForceLabel()
  {
    return false;
  }

  /**
   * The bounding box collapses to the point, filled as x, y, x, y; for example, a point at (5, 7)
   * gives {5, 7, 5, 7}.
   */
  public double[] getGeomMBR()
  {
    double[] mbrList = new double[4];
    mbrList[0] = x;
    mbrList[1] = y;
    mbrList[2] = x;
    mbrList[3] = y;
    return mbrList;
  }

  /**
   * Reports the same code whatever setGeomType was given, since that setter stores nothing.
   */
  public int getGeomType()
  {
    return 1; // point
  }

  public JSDOGeometry getGeometry()
  {
    return null;
  }

  public String getID()
  {
    return id;
  }

  public Field getIdentifiableAttribute(int index)
  {
    return null;
  }

  public Field[] getIdentifiableAttributes()
  {
    return null;
  }

  public String getInfoStr()
  {
    return null;
  }

  public String getLabel()
  {
    return null;
  }

  public Point2D getLabelPoint()
  {
    return null;
  }

  public Style getLabelStyle()
  {
    return null;
  }

  public String getLabelStyleName()
  {
    return null;
  }

  /**
   * Returns null rather than a box around the point, so bounds for this feature come only from
   * getGeomMBR.
   */
  public Rectangle2D getMBR()
  {
    return null;
  }

  public double getMarkerStyleOrientation()
  {
    return 0;
  }

  public int getMarkerStyleSize()
  {
    return 0;
  }

  public Rectangle2D[] getMultiPointShapeMBRs()
  {
    return null;
  }

  public String getNsdpMetaInfo()
  {
    return null;
  }

  public int getNumAttributes()
  {
    return 0;
  }

  public int getNumIdentifiableAttributes()
  {
    return 0;
  }

  public int getNumRenderableAttributes()
  {
    return 0;
  }

  public String getOnClick()
  {
    return null;
  }

  public String getOnMouseMove()
  {
    return null;
  }

  public String getOnMouseOut()
  {
    return null;
  }

  public String getOnMouseOver()
  {
    return null;
  }

  public double[] getOriginalRadius()
  {
    return null;
  }

  /**
   * Builds a new Point2D on every call, so changing the returned object does not move the feature.
   */
  public Point2D getPoint()
  {
    return new Point2D.Double(x, y);
  }

  public double[] getRadius()
  {
    return null;
  }

  public Field getRenderableAttribute(int index)
  {
    return null;
  }

  public Field[] getRenderableAttributes()
  {
    return null;
  }

  public Object[] getRenderableValues()
  {
    return null;
  }

  public RenderingRule[] getRenderingRules()
  {
    return null;
  }

  public int getResultSetPosition()
  {
    return 0;
  }

  public String getSVGId()
  {
    return null;
  }

  public Shape getShape()
  {
    return null;
  }

  public void getShapeMBR(double[] mbr)
  {
  }

  public Rectangle2D getShpMBR()
  {
    return null;
  }

  public String getTranslatedLabel()
  {
    return null;
  }

  public boolean hasRenderableShape()
  {
    return false;
  }

  public boolean isAllowNakedPoints()
  {
    return false;
  }

  public boolean isCluster()
  {
    return false;
  }

  public boolean isShapeSimplified()
  {
    return false;
  }

  public boolean labelAsOrientedPoint()
  {
    return false;
  }

  public void resetRenderableShape()
  {
    return;
  }

  public boolean selectableInSVG()
  {
    return false;
  }

  public void setAllowNakedPoints(boolean z)
  {
  }

  public void setCustomData(Object thing)
  {
  }

  public void setCustomField1(double field1Value)
  {
  }

  public void setDataSource(String dataSource)
  {
    this.dataSource = dataSource;
  }

  public void setElementPosition(int position)
  {
  }

  public void setFeatureStyle(Style featureStyle)
  {
  }

  /**
   * Stored in renderingStyleName and returned by getFeatureStyleName. setFeatureStyle stores
   * nothing, so getFeatureStyle stays null even after a name is set.
   */
  public void setFeatureStyleName(String featureStyleName)
  {
    this.renderingStyleName = featureStyleName;
  }

  public void setFixedSVGLabel(boolean fixedSVGLabel)
  {
  }

  public void setForceLabel(boolean forceLabel)
  {
  }

  public void setGeomType(int geomType)
  {
  }

  /**
   * Copies only the coordinates of the geometry's Java point and does not keep the geometry, so
   * getGeometry still returns null. A null structGeom, or a null point from getJavaPoint, throws
   * NullPointerException.
   */
  public void setGeometry(JSDOGeometry structGeom)
  {
    Point2D thepoint = structGeom.getJavaPoint();
    this.x = thepoint.getX();
    this.y = thepoint.getY();
  }

  public void setID(String id)
  {
    this.id = id;
  }

  public void setIdentifiableAttributes(Field[] attrs)
  {
  }

  public void setInfoStr(String infoStr)
  {
  }

  public void setIsCluster(boolean isCluster)
  {
  }

  public void setLabel(String label)
  {
  }

  public void setLabelAsOrientedPoint(boolean labelAsOrientedPoint)
  {
  }

  public void setLabelPoint(Point2D labelPoint)
  {
  }

  public void setLabelStyle(Style labelStyle)
  {
  }

  public void setLabelStyleName(String labelStyleName)
  {
  }

  public void setMBR(Rectangle2D mbr)
  {
  }

  public void setMarkerStyleOrientation(double markerStyleOrientation)
  {
  }

  public void setMarkerStyleOrientation(double markerStyleOrientation,
      double deltaX, double deltaY)
  {
  }

  public void setMarkerStyleSize(int markerStyleSize)
  {
  }

  public void setMultiPointShapeMBRs(Rectangle2D[] multiPointShapeMBRs)
  {
  }

  public void setNsdpMetaInfo(String metainfo)
  {
  }

  public void setOnClick(String onClick)
  {
  }

  public void setOnMouseMove(String onMouseMove)
  {
  }

  public void setOnMouseOut(String onMouseOut)
  {
  }

  public void setOnMouseOver(String onMouseOver)
  {
  }

  public void setOriginalRadius(double[] originalRadius)
  {
  }

  /**
   * Unlike setPoint(double, double), this overload stores nothing, so the feature's coordinates
   * stay as they were.
   */
  public void setPoint(Point2D labelPoint)
  {
  }

  public void setRadius(double[] padding)
  {
  }

  public void setRenderableAttributes(Field[] attributes)
  {
  }

  public void setRenderingRules(RenderingRule[] rendering_rules)
  {
  }

  public void setResultSetPosition(int resultSetPosition)
  {
  }

  public void setSVGId(String id)
  {
  }

  public void setSelectableInSVG(boolean selectable)
  {
  }

  public void setShape(Shape shape)
  {
  }

  public void setShapeSimplified(boolean simplified)
  {
  }

  public void setShapeToNull()
  {
  }

  public void setShpMBR(Rectangle2D shpMBR)
  {
  }

  public void setTranslatedLabel(String translatedLabel)
  {
  }
  
}
