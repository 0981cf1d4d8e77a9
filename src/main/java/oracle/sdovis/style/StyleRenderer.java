package oracle.sdovis.style;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import oracle.mapviewer.share.Field;
import oracle.sdovis.VisContext;
import oracle.sdovis.util.ConflictResolver;

/**
 * What a style draws onto a Java2D graphics: a point, a rectangle (e.g. a legend swatch) or a
 * shape in device coordinates, optionally with its label, label location, the resolver that keeps
 * labels from overlapping and the feature's attribute values.
 */
public interface StyleRenderer
{
  void apply(VisContext ctx, Graphics2D g, float x, float y, StyleModifiers modifiers)
    throws StyleNotApplicableException;

  void apply(VisContext ctx, Graphics2D g, Rectangle2D rect, StyleModifiers modifiers)
    throws StyleNotApplicableException;

  /**
   * @param shapeType the feature's kind: 1 point, 2 line, 3 polygon, 4 collection, 5 multi-point,
   *        6 multi-line, 7 multi-polygon
   */
  void apply(VisContext ctx, Graphics2D g, Shape shape, int shapeType, StyleModifiers modifiers)
    throws StyleNotApplicableException;

  void apply(VisContext ctx, Graphics2D g, Shape shape, int shapeType,
             String label, Point2D labelLocation, ConflictResolver labelConflictResolver,
             Field[] labelFields, StyleModifiers modifiers)
    throws StyleNotApplicableException;

  /** @param additionalStyle column names an advanced style takes its values from */
  void apply(VisContext ctx, Graphics2D g, Shape shape, int shapeType,
             String label, Point2D labelLocation, ConflictResolver labelConflictResolver,
             Field[] labelFields, String[] additionalStyle, StyleModifiers modifiers)
    throws StyleNotApplicableException;

  /**
   * @param secondaryStyle a style that gives colours to an advanced style
   * @param secondaryStyleParameters the columns the secondary style reads
   * @param color a label format or colour the advanced style uses
   */
  void apply(VisContext ctx, Graphics2D g, Shape shape, int shapeType,
             String label, Point2D labelLocation, ConflictResolver labelConflictResolver,
             Field[] labelFields, String[] labelStyleParameters, Style secondaryStyle,
             String[] secondaryStyleParameters, String color, StyleModifiers modifiers)
    throws StyleNotApplicableException;
}
