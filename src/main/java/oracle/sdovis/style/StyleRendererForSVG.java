/*
 * Declares how a style draws itself into an SVGMap: at a point, inside a rectangle, or along a
 * shape of a given shape type. The apply forms return nothing, while the applyToSVG forms return a
 * String. Within each kind, the longer overloads add parameters in turn: first an additionalStyle
 * array, and in the longest form a secondary style with its parameters and a colour. Every method
 * takes the VisContext and StyleModifiers and may throw StyleNotApplicableException.
 */
package oracle.sdovis.style;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import oracle.mapviewer.share.Field;
import oracle.sdovis.SVGMap;
import oracle.sdovis.VisContext;
import oracle.sdovis.util.ConflictResolver;

/**
 * What a style writes into an SVG map: a point, a rectangle or a shape; the applyToSVG forms
 * return the element written, with its class name, rotation and id.
 */
public interface StyleRendererForSVG
{
  void apply(VisContext ctx, SVGMap svg, float x, float y, StyleModifiers modifiers)
    throws StyleNotApplicableException;

  void apply(VisContext ctx, SVGMap svg, Rectangle2D rect, StyleModifiers modifiers)
    throws StyleNotApplicableException;

  /**
   * The shape form adds labelling: the label text, its location, a ConflictResolver for the label,
   * and the label fields.
   */
  void apply(VisContext ctx, SVGMap svg, Shape shape, int shapeType,
             String label, Point2D labelLocation, ConflictResolver labelConflictResolver,
             Field[] labelFields, StyleModifiers modifiers)
    throws StyleNotApplicableException;

  /**
   * Same as the shape form above, with an additionalStyle array added just before the modifiers.
   */
  void apply(VisContext ctx, SVGMap svg, Shape shape, int shapeType,
             String label, Point2D labelLocation, ConflictResolver labelConflictResolver,
             Field[] labelFields, String[] additionalStyle, StyleModifiers modifiers)
    throws StyleNotApplicableException;

  String applyToSVG(VisContext ctx, SVGMap svg, Shape shape, int shapeType, Field[] fields,
                    Rectangle2D mbr, String classNm, Style pointStyle, String rotField,
                    double rotation, boolean absRotation, String id, StyleModifiers modifiers)
    throws StyleNotApplicableException;

  String applyToSVG(VisContext ctx, SVGMap svg, Shape shape, int shapeType, Field[] fields,
                    Rectangle2D mbr, String classNm, Style pointStyle, String rotField,
                    double rotation, boolean absRotation, String id, String[] additionalStyle,
                    StyleModifiers modifiers)
    throws StyleNotApplicableException;

  /**
   * Extends the form above with a secondary style, that style's parameter strings and a colour
   * string.
   */
  String applyToSVG(VisContext ctx, SVGMap svg, Shape shape, int shapeType, Field[] fields,
                    Rectangle2D mbr, String classNm, Style pointStyle, String rotField,
                    double rotation, boolean absRotation, String id, String[] additionalStyle,
                    Style secondaryStyle, String[] secondaryStyleParameters, String color,
                    StyleModifiers modifiers)
    throws StyleNotApplicableException;
}
