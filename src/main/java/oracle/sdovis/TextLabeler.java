/*
 * Picks a screen position for a text label and draws it, with the strategy chosen by the feature's
 * geometry type: points, multipoints, lines and polygons. Point and area searches build a
 * TextPlacementInfo holding the text outline, its unpadded bounds, a center and an optional
 * rotation. They test candidates against the context's device window and its two conflict arrays
 * (labels, and already rendered markers), shrinking the font from the style's size to its minimum
 * when needed. Line labels skip TextPlacementInfo and fill a glyph path themselves. Everything
 * else goes through StyleText.apply. applyTextLabel is the entry point; the find methods are
 * public, so callers can compute placements without drawing.
 */
package oracle.sdovis;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.Bidi;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.LabelingHints;
import oracle.mapviewer.share.style.TextStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.style.MarkerStyleModifiers;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.style.TextPath;
import oracle.sdovis.style.TextStyleModifiers;
import oracle.sdovis.util.BestFitText;
import oracle.sdovis.util.ShapeUtil;
import oracle.spatial.geometry.JGeometry;

public class TextLabeler {
   /**
    * Used only at FINER level, to record exceptions swallowed while clipping or labeling line
    * strings.
    */
   private static final Logger log =
      LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

   /**
    * Returns whether a label was handled; a null style or an unsupported geometry type returns
    * false. The bestEffort flag means a label may be placed even where it overlaps others. The two
    * direction flags reach only the line-string path.
    */
   public static boolean applyTextLabel(Graphics2D offScreenG,
         StyledFeature feature, StyleText style, String text,
         boolean bestEffort, boolean labelAStartingAnywhere,
         boolean rightToLeft, VisContext context)
         throws StyleNotApplicableException {
      if (style == null) {
         return false;
      }

      // A sticky text style is always labeled as best effort, whatever the caller passed.
      if (((TextStyleModel) style.getModel()).isSticky()) {
         bestEffort = true;
      }

      switch (feature.getGeomType()) {
         case JGeometry.GTYPE_POINT:
            // Point feature direction has no effect
            return labelPointFeature(offScreenG, feature, style, text,
                  bestEffort, context);

         case JGeometry.GTYPE_CURVE:
         case JGeometry.GTYPE_MULTICURVE:
            // The feature's force-label flag becomes the "fully label" mode for lines, which also
            // allows text longer than the line.
            return labelLineStringWithText(offScreenG, style, feature
                  .getShape(), text, bestEffort
                  || feature.getForceLabel(), labelAStartingAnywhere,
                  rightToLeft, context);

         case JGeometry.GTYPE_POLYGON:
         case JGeometry.GTYPE_MULTIPOLYGON:
            // Polygon feature direction has no effect
            return labelPolygonWithText(offScreenG, style, feature, text,
                  bestEffort || feature.getForceLabel(), context);

         case JGeometry.GTYPE_MULTIPOINT:
            // Plain multipoints get one independent placement per point. Oriented ones are rebuilt
            // as single oriented points so each keeps its own direction.
            if (! feature.getGeometry().isOrientedMultiPoint()) {
               // Multi-point feature direction has no effect
               TextPlacementInfo[] pis =
                  findTextLabelPointsOnMultiPoint(feature, style, text,
                        bestEffort, context);
               if (pis != null) {
                  // Pixel modifiers are converted once and shared by every point's apply call.
                  TextStyleModifiers tsm =
                     (TextStyleModifiers) style.convertToPixelSize(context);
                  for (int i = 0; i < pis.length; i++) {
                     style.apply(offScreenG, pis[i], context, tsm);
                  }
               }
               // Returns true even when no point found a spot or the feature had no shape.
               return true;
            } else {
               return labelOrientedMultiPoint(offScreenG, feature, style,
                     text, bestEffort, context);
            }

         default:
            return false;
      }
   }

   /**
    * Tries font sizes from the style's size down to its minimum. At each size it tests eight fixed
    * positions around the feature, and the first that lies wholly inside the device window and
    * clear of both conflict arrays wins. At the minimum size with bestEffort, it instead picks the
    * candidate with the least total conflict area. Returns null if nothing qualifies.
    */
   public static TextPlacementInfo findTextLabelPointOnPointFeature(
         StyledFeature feature, StyleText style, String text,
         boolean bestEffort, VisContext context) {
      TextStyleModifiers tsm =
         (TextStyleModifiers) style.convertToPixelSize(context);
      int fs = (int) ((TextStyleModel) style.getModel()).getFontSizeValue();
      int minfs = (int) ((TextStyleModel) style.getModel()).getMinFontSize();
      // Converted modifiers supply pixel sizes. Without them a fresh modifiers object is filled
      // from the model, so the setFontSize calls below always have a target.
      if ((tsm != null) && tsm instanceof TextStyleModifiers) {
         fs = tsm.getFontSize();
         minfs = tsm.getMinFontSize();
      } else {
         tsm = new TextStyleModifiers();
         tsm.setFontSize(fs);
         tsm.setHaloWidth(((TextStyleModel) style.getModel()).getHaloWidth());
         tsm.setMinFontSize(minfs);
      }

      // Clamps a bad minimum. With fs 12, a minfs of 0 or 14 both become 12, giving a single pass
      // at size 12.
      if ((minfs < 1) || (minfs > fs)) {
         minfs = fs;
      }

      // When the style asks for oriented-point hints on simple points, that single hinted spot is
      // tried first; a null result falls back to the eight-position search.
      if (((TextStyleModel) style.getModel()).getApplyOPointsHintsToSimplePoints()) {
         TextPlacementInfo pi =
            findTextLabelPointUsingHints(tsm, fs, minfs, style, text,
                  feature, bestEffort, context);
         if (pi != null) {
            return pi;
         }
      }

      for (int fontSize = fs; fontSize >= minfs; fontSize--) {
         tsm.setFontSize(fontSize);
         Shape textShape =
            StyleText.getStringOutline(text, (TextStyleModel) style.getModel(),
                  tsm);
         // A missing outline ends the whole search, not just this size.
         if (textShape == null) {
            return null;
         }
         Rectangle2D textMBR = textShape.getBounds2D();
         TextPlacementInfo pi = new TextPlacementInfo(text);
         pi.setTextShape(textShape);
         // The clone keeps the unpadded text bounds, because textMBR itself is padded for the halo
         // and moved to each candidate below.
         pi.setTextShapeMBR((Rectangle2D) textMBR.clone());

         if (((TextStyleModel) style.getModel()).haloEnabled()) {
            // enlarge the text MBR by the halo width on each side
            float haloWidth = tsm.getHaloWidth();
            // For example, 40x10 bounds with halo 2 become 44x14, with the origin moved by -2 on
            // both axes.
            textMBR.setRect(textMBR.getX() - haloWidth, textMBR.getY()
                  - haloWidth, textMBR.getWidth() + haloWidth * 2,
                  textMBR.getHeight() + haloWidth * 2);
         }

         float textWidth = (float) textMBR.getWidth();
         float textHeight = (float) textMBR.getHeight();
         float anchorX = (float) feature.getPoint().getX();
         float anchorY = (float) feature.getPoint().getY();
         Rectangle2D featureMBR = feature.getMBR();
         // With no feature box, the point itself is the anchor and a 5x3 box is assumed, giving
         // shifts of 4.5 and 3.5.
         if (featureMBR == null) {
            featureMBR = new Rectangle2D.Float(0, 0, 5, 3);
         } else {
            anchorX = (float) featureMBR.getCenterX();
            anchorY = (float) featureMBR.getCenterY();
         }

         // Each shift is half the feature box plus a 2 px gap, so text never touches the symbol's
         // edge.
         float shiftX = (float) featureMBR.getWidth() / 2 + 2;
         float shiftY = (float) featureMBR.getHeight() / 2 + 2;

         // Priority order in device coordinates (y grows downward): right, left, above, below,
         // then upper-right, lower-right, lower-left, upper-left. The diagonals are pulled 2 px
         // back toward the anchor. For example, anchor (100,50), default box and text 40x14 put
         // the first candidate's origin at (104.5,43).
         float[][] locData =
            new float[][] {
                  // 8 candidate positions around the anchor
                  { anchorX + shiftX, anchorY - textHeight / 2 },
                  { anchorX - shiftX - textWidth, anchorY - textHeight / 2 },
                  { anchorX - textWidth / 2, anchorY - shiftY - textHeight },
                  { anchorX - textWidth / 2, anchorY + shiftY },
                  { anchorX + shiftX - 2, anchorY - shiftY + 2 - textHeight },
                  { anchorX + shiftX - 2, anchorY + shiftY - 2 },
                  { anchorX - shiftX + 2 - textWidth, anchorY + shiftY - 2 },
                  { anchorX - shiftX + 2 - textWidth,
                        anchorY - shiftY + 2 - textHeight } };
         // bestEffort
         Vector<Integer> effectiveLocData = new Vector<Integer>(8);

         for (int i = 0; i < locData.length; i++) {
            textMBR.setRect(locData[i][0], locData[i][1], textWidth,
                  textHeight);
            // Candidates extending past the device window are never accepted here, and are not
            // recorded for the fallback.
            if (context.deviceWindow.contains(textMBR)) {
               if ((context.getCRArray().conflicts(textMBR) == false)
                     && (context.getRenderedMarkerCRArray().conflicts(
                           textMBR) == false)) {
                  pi.setTextCenter((float) (textMBR.getCenterX()),
                        (float) (textMBR.getCenterY()));
                  return pi;
               }
               if ((fontSize == minfs) && bestEffort
                     && (effectiveLocData.contains(i) == false)) {
                  effectiveLocData.add(i);
               }
            }
         }

         // The fallback runs only once, at the smallest size. If no candidate fitted the window,
         // non-tile requests still weigh all eight positions, while tile requests get null.
         if ((fontSize == minfs) && bestEffort
               && ((effectiveLocData.size() > 0) || (context.isTileRequest() == false))) {
            int idx = 0;
            int minConflict = Integer.MAX_VALUE;
            int count =
               (effectiveLocData.size() > 0) ? effectiveLocData.size()
                     : locData.length;
            for (int i = 0; i < count; i++) {
               // Indices are added in ascending order without repeats, so a full list of eight is
               // exactly 0..7 and d = i gives the same result.
               int d = (count < locData.length) ? effectiveLocData.get(i) : i;
               textMBR.setRect(locData[d][0], locData[d][1], textWidth,
                     textHeight);
               int c =
                  context.getCRArray().agregateConflictArea(textMBR)
                        + context.getRenderedMarkerCRArray()
                              .agregateConflictArea(textMBR);
               // A strict comparison keeps the earliest candidate on ties; idx starts at 0, the
               // right-hand position.
               if (c < minConflict) {
                  idx = d;
                  minConflict = c;
               }
            }
            textMBR.setRect(locData[idx][0], locData[idx][1], textWidth,
                  textHeight);
            pi.setTextCenter((float) (textMBR.getCenterX()),
                  (float) (textMBR.getCenterY()));
            return pi;
         }
      }
      return null;
   }

   /**
    * Places text for an oriented point at one spot, with no font shrinking and no conflict test.
    * The center is offset from the point by the alignment hints, then rotated about the point by
    * the marker orientation. Only tile requests can reject it, for crossing a tile edge.
    */
   public static TextPlacementInfo findTextLabelPointOnOrientedPoint(
         StyledFeature feature, StyleText style, String text,
         boolean bestEffort, VisContext context) {
      float x;
      float y;
      float anchorX = 0.0f, anchorY = 0.0f;
      float offsetX = 0.0f, offsetY = 0.0f;

      TextStyleModifiers tsm =
         (TextStyleModifiers) style.convertToPixelSize(context);
      Shape textShape =
         StyleText.getStringOutline(text,
               (TextStyleModel) style.getModel(), tsm);
      if (textShape == null) {
         return null;
      }
      TextPlacementInfo pi = null;

      pi = new TextPlacementInfo(text);
      pi.setTextShape(textShape);
      Rectangle2D r = textShape.getBounds2D();
      pi.setTextShapeMBR(r);

      anchorX = (float) feature.getPoint().getX();
      anchorY = (float) feature.getPoint().getY();

      double orientation = feature.getMarkerStyleOrientation();

      LabelingHints hints =
         ((TextStyleModel) style.getModel()).getLabelingHints();
      Object horizontalAlignment =
         hints.get(LabelingHints.KEY_OPOINT_HALIGN);
      Object verticalAlignment =
         hints.get(LabelingHints.KEY_OPOINT_VALIGN);
      if (horizontalAlignment == null) {
         horizontalAlignment = LabelingHints.VALUE_OPOINT_HALIGN_CENTER;
      }
      if (verticalAlignment == null) {
         verticalAlignment = LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE;
      }

      double w = r.getWidth();
      double h = r.getHeight();
      // Hint values are compared by reference, so only the LabelingHints constants themselves
      // match. START moves the center right by half the width, so the text begins at the anchor;
      // any other value ends the text there.
      if (LabelingHints.VALUE_OPOINT_HALIGN_CENTER == horizontalAlignment) {
         offsetX = 0;
      } else if (LabelingHints.VALUE_OPOINT_HALIGN_START == horizontalAlignment) {
         offsetX = (float) (w / 2.0);
      } else {
         offsetX = (float) (-w / 2.0);
      }

      // TOP moves the center down by half the height (device y grows downward), so the anchor lies
      // on the text's top edge. BOTTOM puts it on the bottom edge.
      if (LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE == verticalAlignment) {
         offsetY = 0.0f;
      } else if (LabelingHints.VALUE_OPOINT_VALIGN_TOP == verticalAlignment) {
         offsetY = (float) (h / 2.0);
      } else {
         offsetY = (float) (-h / 2);
      }
      x = anchorX;
      y = anchorY;

      x += offsetX;
      y += offsetY;

      pi.setTextCenter(x, y);
      // Rotating about the anchor rather than the text center makes the alignment offset turn with
      // the orientation.
      pi.setRotation(orientation, anchorX, anchorY);

      Rectangle2D bounds = context.getDeviceWindow();
      // Outside tiles the label is returned even if part of it lies off screen.
      if (context.isTileRequest() == false) {
         // non tile request, no further check
         return pi;
      } else {
         // Bounds of the outline after rotation and move to its center, in device space.
         Rectangle2D mbr2D = getTextMBR(pi);
         if (bounds.contains(mbr2D)) {
            return pi; // totally inside is fine
         } else {
            // reject text protruding past a tile edge when the anchor is
            // outside the buffer zone along that edge
            float tilePadding = context.getThemeWindowBuffer();
            // Rejects a label crossing a tile edge while its anchor is farther than the buffer
            // from that edge. With buffer 20, a label with minX -3 is dropped for anchorX 50 but
            // kept for anchorX 10. The bounds' own width and height serve as the far edges.
            if (((mbr2D.getMinX() < 0) && (anchorX > tilePadding))
                  || ((mbr2D.getMinY() < 0) && (anchorY > tilePadding))
                  || ((mbr2D.getMaxX() > bounds.getWidth()) && (anchorX < bounds
                        .getWidth()
                        - tilePadding))
                  || ((mbr2D.getMaxY() > bounds.getHeight()) && (anchorY < bounds
                        .getHeight()
                        - tilePadding))) {
               return null;
            }
         }
         return pi;
      }
   }

   /**
    * Hint-driven placement for simple points. By default text starts to the right of the feature
    * and is vertically centered. For each size from fs down to minfs, it computes one position
    * from the alignment and accepts it if it fits the device window and is conflict-free.
    * bestEffort skips the conflict test, so the first size that fits wins.
    */
   public static TextPlacementInfo findTextLabelPointUsingHints(
         TextStyleModifiers tsm, int fs, int minfs, StyleText style,
         String text, StyledFeature feature, boolean bestEffort,
         VisContext context) {
      float x;
      float y;
      float anchorX = 0.0f, anchorY = 0.0f;
      float offsetX = 0.0f, offsetY = 0.0f;

      LabelingHints hints =
         ((TextStyleModel) style.getModel()).getLabelingHints();
      Object horizontalAlignment =
         hints.get(LabelingHints.KEY_OPOINT_HALIGN);
      Object verticalAlignment =
         hints.get(LabelingHints.KEY_OPOINT_VALIGN);
      if (horizontalAlignment == null) {
         horizontalAlignment = LabelingHints.VALUE_OPOINT_HALIGN_START;
      }
      if (verticalAlignment == null) {
         verticalAlignment = LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE;
      }

      // Changes the caller's modifiers; after a null result they hold the last size tried.
      for (int fontSize = fs; fontSize >= minfs; fontSize--) {
         tsm.setFontSize(fontSize);
         Shape textShape =
            StyleText.getStringOutline(text,
                  (TextStyleModel) style.getModel(), tsm);
         if (textShape == null) {
            return null;
         }
         Rectangle2D textMBR = textShape.getBounds2D();
         TextPlacementInfo pi = new TextPlacementInfo(text);
         pi.setTextShape(textShape);
         pi.setTextShapeMBR((Rectangle2D) textMBR.clone());

         if (((TextStyleModel) style.getModel()).haloEnabled()) {
            // enlarge the text MBR by the halo width on each side
            float haloWidth = tsm.getHaloWidth();
            textMBR.setRect(textMBR.getX() - haloWidth, textMBR.getY()
                  - haloWidth, textMBR.getWidth() + haloWidth * 2,
                  textMBR.getHeight() + haloWidth * 2);
         }

         float textWidth = (float) textMBR.getWidth();
         float textHeight = (float) textMBR.getHeight();
         anchorX = (float) feature.getPoint().getX();
         anchorY = (float) feature.getPoint().getY();
         Rectangle2D featureMBR = feature.getMBR();
         if (featureMBR == null) {
            featureMBR = new Rectangle2D.Float(0, 0, 5, 3);
         } else {
            anchorX = (float) featureMBR.getCenterX();
            anchorY = (float) featureMBR.getCenterY();
         }

         float shiftX = (float) featureMBR.getWidth() / 2 + 2;
         float shiftY = (float) featureMBR.getHeight() / 2 + 2;

         if (LabelingHints.VALUE_OPOINT_HALIGN_CENTER == horizontalAlignment) {
            offsetX = 0;
         } else if (LabelingHints.VALUE_OPOINT_HALIGN_START == horizontalAlignment) {
            // With shiftX 4.5 and width 40, the center lies 24.5 px right of the anchor, leaving
            // the left edge 4.5 px from it.
            offsetX = (float) (shiftX + textWidth / 2.0);
         } else {
            offsetX = (float) (-shiftX - textWidth / 2.0);
         }

         if (LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE == verticalAlignment) {
            offsetY = 0.0f;
         } else if (LabelingHints.VALUE_OPOINT_VALIGN_TOP == verticalAlignment) {
            offsetY = (float) (shiftY + textHeight / 2.0);
         } else {
            offsetY = -shiftY - textHeight / 2;
         }
         x = anchorX;
         y = anchorY;

         x += offsetX;
         y += offsetY;

         pi.setTextCenter(x, y);
         // The halo-padded box is re-centered on the chosen center for the window and conflict
         // tests.
         textMBR.setRect(x - textWidth / 2.0, y - textHeight / 2.0, textWidth,
               textHeight);
         // bestEffort
         if (context.deviceWindow.contains(textMBR)) {
            if (bestEffort
                  || ((context.getCRArray().conflicts(textMBR) == false) && (context
                        .getRenderedMarkerCRArray().conflicts(textMBR) == false))) {
               return pi;
            }
         }
      }
      return null;
   }

   /**
    * Labels every vertex of a multipoint shape as a separate temporary point feature, using the
    * per-point boxes when the feature has them. Returns an array of the placements found, possibly
    * empty, or null only when the feature has no shape.
    */
   public static TextPlacementInfo[] findTextLabelPointsOnMultiPoint(
         StyledFeature feature, StyleText style, String text,
         boolean bestEffort, VisContext context) {
      Shape shape = feature.getShape();
      if (shape == null) {
         return null;
      }

      PathIterator pathIterator = shape.getPathIterator(null);
      // Six floats is what PathIterator.currentSegment needs for its largest segment type.
      float[] coordinates = new float[6];
      Vector<TextPlacementInfo> v = new Vector<TextPlacementInfo>();
      int i = 0;
      while (pathIterator.isDone() == false) {
         int segmentType = pathIterator.currentSegment(coordinates);
         // Only MOVETO and LINETO vertices count as points; i advances only for them so it stays
         // aligned with the per-point box array.
         if ((segmentType == PathIterator.SEG_LINETO)
               || (segmentType == PathIterator.SEG_MOVETO)) {
            StyledFeature newFeature = new StyledFeature();
            newFeature.setGeomType(JGeometry.GTYPE_POINT);
            newFeature.setPoint(new Point2D.Float(coordinates[0],
                  coordinates[1]));
            if (feature.getMultiPointShapeMBRs() != null) {
               newFeature.setMBR(feature.getMultiPointShapeMBRs()[i]);
            }
            TextPlacementInfo pi =
               findTextLabelPointOnPointFeature(newFeature, style, text,
                     bestEffort, context);
            if (pi != null) {
               v.add(pi);
            }
            i++;
         }
         pathIterator.next();
      }
      return (v.toArray(new TextPlacementInfo[v.size()]));
   }

   /**
    * Finds a spot for the text box inside a polygon via LabelHelper. Non-tile requests pass the
    * graphics context and a 2 px margin; tile requests use the plain size. The result array holds
    * a lower-left corner and a rotation applied about that corner. Returns null if no location is
    * found or a tile check rejects it.
    */
   public static TextPlacementInfo findTextLabelPointOnAreaFeature(
         Graphics2D g2d, StyledFeature feature, StyleText style, String text,
         boolean bestEffort, VisContext context) {
      Shape shape = feature.getShape();
      if (shape == null) {
         return null;
      }

      TextStyleModifiers tsm =
         (TextStyleModifiers) style.convertToPixelSize(context);

      Shape textShape =
         StyleText.getStringOutline(text,
               (TextStyleModel) style.getModel(), tsm);
      if (textShape == null) {
         return null;
      }
      TextPlacementInfo pi = null;
      pi = new TextPlacementInfo(text);
      pi.setTextShape(textShape);
      Rectangle2D r = textShape.getBounds2D();
      pi.setTextShapeMBR((Rectangle2D) r.clone());

      float x = (float) r.getMinX();
      float y = (float) r.getMinY();
      float textWidth = (float) r.getWidth();
      float textHeight = (float) r.getHeight();

      float[] elemLoc =
         (context.isTileRequest() == false) ? LabelHelper
               .findLoc4RectInPolygon(g2d, shape, (int) (textWidth) + 2,
                     (int) (textHeight) + 2, context.getCRArray(),
                     bestEffort, true, null) : LabelHelper
               .findLoc4RectInPolygon(shape, (int) (textWidth),
                     (int) (textHeight), context.getCRArray(), bestEffort,
                     false, null);
      // For tiles, the corner (10,50) with 40x12 text gives a box spanning x 10..50 and y 38..50,
      // whose center (30,44) must fall inside the window.
      if ((context.isTileRequest() == true) && (elemLoc != null)) {
         x = elemLoc[0];
         y = elemLoc[1] - textHeight;
         if (((x + textWidth / 2.0f) >= context.deviceWindow.getMinX())
               && ((x + textWidth / 2.0f) < context.deviceWindow.getMaxX())
               && ((y + textHeight / 2.0f) >= context.deviceWindow.getMinY())
               && ((y + textHeight / 2.0f) < context.deviceWindow.getMaxY())) {
            // The center is inside but a corner is outside, so the search is repeated with the
            // device window as an extra limit; it may return null.
            if (!context.deviceWindow.contains(x, y)
                  || !context.deviceWindow.contains(x + textWidth, y
                        + textHeight)) {
               // protrude outside window
               elemLoc = LabelHelper.findLoc4RectInPolygon(shape,
                     (int) (textWidth), (int) (textHeight),
                     context.getCRArray(), bestEffort, false,
                     context.deviceWindow);
            }
         } else {
            // A center outside this tile's window means no label here.
            elemLoc = null;
         }
      }
      if (elemLoc != null) {
         // The center is half the text size right of and above the corner, matching the box used
         // in the tile test.
         pi.setTextCenter(elemLoc[0] + textWidth / 2.0f, elemLoc[1]
               - textHeight / 2.0f);
         pi.setRotation(elemLoc[2], elemLoc[0], elemLoc[1]);
         return pi;
      } else {
         return null;
      }
   }

   /**
    * Draws a point label and returns whether it was drawn. Oriented points, or features flagged to
    * be labeled as such, use the oriented search; other points use the eight-position search. When
    * the feature has not yet allowed naked points, a marker is also drawn, and a marker conflict
    * without bestEffort cancels the label.
    */
   private static boolean labelPointFeature(Graphics2D g,
         StyledFeature feature, StyleText style, String text,
         boolean bestEffort, VisContext context)
         throws StyleNotApplicableException {
      TextPlacementInfo pi = null;

      int vw = (int) context.getDeviceWindow().getWidth();
      int vh = (int) context.getDeviceWindow().getHeight();
      float x = (float) feature.getPoint().getX();
      float y = (float) feature.getPoint().getY();

      if ((feature.getGeometry() != null)
            && (feature.getGeometry().isOrientedPoint() || feature
                  .labelAsOrientedPoint())) {
         // For tiles, the anchor may lie outside the window; the oriented search applies its own
         // edge-buffer rule instead.
         if (context.isTileRequest() == false) {
            // non tile request, use normal window's boundary
            if ((x < 0) || (x >= vw) || (y < 0) || (y >= vh)) {
               return false;
            }
         }
         pi =
            findTextLabelPointOnOrientedPoint(feature, style, text,
                  bestEffort || feature.getForceLabel(), context);

      } else {
         // Plain points are never labeled when their anchor is off the device window: x must be in
         // [0,width) and y in [0,height).
         if ((x < 0) || (x >= vw) || (y < 0) || (y >= vh)) {
            return false;
         }
         pi =
            findTextLabelPointOnPointFeature(feature, style, text, bestEffort
                  || feature.getForceLabel(), context);
      }

      if (pi != null) {
         if (feature.allowNakedPoints == false) {
            // The flag is set before the marker conflict test, so later calls on this feature skip
            // marker drawing even if this one returns false.
            feature.allowNakedPoints = true;
            // need to draw a marker for the point feature
            Point2D pt =
               VectorRenderer.getPointOfPointFeature(feature, context);
            // Without a resolvable point, no marker is drawn, but the label still is.
            if (pt != null) {
               Style markerStyle = null;
               // find the marker style
               markerStyle = feature.getFeatureStyle();
               if (markerStyle == null) {
                  markerStyle =
                     MapMaker.getStyleWithName(feature.getFeatureStyleName(),
                           feature.getDataSource(), context);
               }
               if (markerStyle == null) {
                  markerStyle =
                     StyleFactory.getDefaultStyle(JGeometry.GTYPE_POINT);
               }
               if (markerStyle instanceof StyleMarker) {
                  // The size starts at 9x9. A positive feature marker size sets both sides;
                  // otherwise each side comes from the pixel modifiers or the style's desired
                  // size, and only positive values replace the default.
                  int desiredWidth = 9;
                  int desiredHeight = 9;
                  int size = feature.getMarkerStyleSize();
                  StyleMarker sm = (StyleMarker) markerStyle;

                  if (size > 0) {
                     desiredWidth = desiredHeight = size;
                  } else {
                     MarkerStyleModifiers modifiers =
                        (MarkerStyleModifiers) sm
                              .convertToPixelSize(context);
                     if (modifiers != null) {
                        if (modifiers.getWidth() > 0) {
                           desiredWidth = modifiers.getWidth();
                        }
                        if (modifiers.getHeight() > 0) {
                           desiredHeight = modifiers.getHeight();
                        }
                     } else {
                        if (sm.getDesiredWidth() > 0) {
                           desiredWidth = sm.getDesiredWidth();
                        }
                        if (sm.getDesiredHeight() > 0) {
                           desiredHeight = sm.getDesiredHeight();
                        }
                     }
                  }
                  // Integer halving makes the box uneven for odd sizes: width 9 spans from x-4 to
                  // x+5.
                  Rectangle2D markerMBR =
                     new Rectangle2D.Float((float) (pt.getX()
                           - desiredWidth / 2), (float) (pt.getY()
                           - desiredHeight / 2), desiredWidth, desiredHeight);
                  if ((context.getCRArray().conflicts(markerMBR) == false)
                        || bestEffort) {
                     VectorRenderer.drawMarkerOnPoint(g,
                           (StyleMarker) markerStyle, feature, pt, context,
                           9, 9);
                  } else {
                     return false;
                  }
               }
            }
         }
         TextStyleModifiers tsm =
            (TextStyleModifiers) style.convertToPixelSize(context);
         style.apply(g, pi, context, tsm);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Splits an oriented multipoint into single oriented points and labels each through
    * labelPointFeature. Each point gets a fresh two-element geometry and an orientation angle
    * taken from its direction vector. Failures for single points are ignored, and the method
    * always returns true.
    */
   private static boolean labelOrientedMultiPoint(Graphics2D g,
         StyledFeature feature, StyleText style, String text,
         boolean bestEffort, VisContext context) {
      int[] elemInfo = feature.getGeometry().getElemInfo();
      double[] ordinatesArray =
         feature.getGeometry().getOrdinatesArray();
      int dim = feature.getGeometry().getDimensions();

      float[] coordinates = new float[6];
      // The counter i below advances on every path step, not only on vertices, and indexes
      // six-entry groups of elemInfo.
      PathIterator pathIterator = feature.getShape().getPathIterator(null);

      int i = 0;
      while (pathIterator.isDone() == false) {
         int segmentType = pathIterator.currentSegment(coordinates);
         if ((segmentType == PathIterator.SEG_LINETO)
               || (segmentType == PathIterator.SEG_MOVETO)) {
            StyledFeature newFeature = new StyledFeature();
            newFeature.setPoint(new Point2D.Double(coordinates[0],
                  coordinates[1]));
            newFeature.setGeomType(JGeometry.GTYPE_POINT);
            newFeature.setFeatureStyle(feature.getFeatureStyle());
            newFeature.setFeatureStyleName(feature.getFeatureStyleName());
            newFeature.setLabelStyle(feature.getLabelStyle());
            newFeature.setLabelStyleName(feature.getLabelStyleName());

            // elemInfo offsets are 1-based, hence the -1. The group's first triplet locates the
            // point and its second triplet the orientation vector.
            int offset = elemInfo[i * 6] - 1;
            int orientationOffset = elemInfo[i * 6 + 3] - 1;
            // Describes a point element at offset 1 followed by its orientation element at offset
            // 3. The copy takes dim+2 ordinates from the point's offset, which for 2-D is x, y and
            // the vector's two values.
            int[] singlePointElemInfo = new int[] { 1, 1, 1, 3, 1, 0 };
            double[] singlePointOrdinates = new double[dim + 2];
            for (int n = 0; n < dim + 2; n++) {
               singlePointOrdinates[n] = ordinatesArray[offset + n];
            }

            // The gtype joins dimension and point type, for example 2001 for a 2-D point.
            newFeature.setGeometry(JSDOGeometry
                  .recast(new JGeometry(dim * 1000
                        + JGeometry.GTYPE_POINT, feature.getGeometry().getSRID(),
                        singlePointElemInfo, singlePointOrdinates)));
            double xd = ordinatesArray[orientationOffset];
            double yd = ordinatesArray[orientationOffset + 1];
            // Negating yd flips the y axis: a vector (0,1) gives -π/2, which Java2D's rotation
            // turns toward the top of the screen.
            double angle = Math.atan2(-yd, xd);
            newFeature.setMarkerStyleOrientation(angle);

            try {
               labelPointFeature(g, newFeature, style, text, bestEffort,
                     context);
            } catch (StyleNotApplicableException e) {
            }
         }
         pathIterator.next();
         i++;
      }
      return true;
   }

   /**
    * Fits text along a line string clipped to the device window, trying font sizes from fs down to
    * minfs. Each size works on a clone of the style with the font set in pixels and measures the
    * text. If it fits the full line length, or fully labeling is on, the glyph path is built,
    * drawn with halo and fill, and the method returns true. A null path or an exception moves on
    * to the next smaller size.
    */
   private static boolean labelLineStringWithText(Graphics2D offScreenG,
         StyleText style, Shape shape, String text, boolean fullyLabel,
         boolean labelAStartingAnywhere, boolean rightToLeft,
         VisContext context) {
      // The fit test uses the length of the whole line, not of the clipped part.
      double totalLength = ShapeUtil.lengthOf(shape);

      Shape clippedLS = null;
      try {
         clippedLS = ShapeUtil.clipLineString(context.getDeviceWindow(), shape);
      } catch (Exception err) {
         log.log(Level.FINER, "exception while clipping a line string.", err);
         return false;
      }

      // A failed clip, a zero-length line, or a clipped result whose bounds have zero width gives
      // no label.
      if ((clippedLS == null) || (totalLength == 0)
            || (clippedLS.getBounds2D().getWidth() == 0)) {
         return false;
      }

      TextStyleModifiers tsm =
         (TextStyleModifiers) style.convertToPixelSize(context);
      int fs = (int) ((TextStyleModel) style.getModel()).getFontSizeValue();
      int minfs = (int) ((TextStyleModel) style.getModel()).getMinFontSize();
      if ((tsm != null) && tsm instanceof TextStyleModifiers) {
         fs = tsm.getFontSize();
         minfs = tsm.getMinFontSize();
      } else {
         // With no converted modifiers, the new object gets its font size only inside the loop.
         tsm = new TextStyleModifiers();
         tsm.setHaloWidth(((TextStyleModel) style.getModel()).getHaloWidth());
         tsm.setMinFontSize(minfs);
      }
      if ((minfs < 1) || (minfs > fs)) {
         minfs = fs;
      }
      for (int fontSize = fs; fontSize >= minfs; fontSize--) {
         // Font settings are written to the clone's model, so each size starts again from the
         // caller's style.
         StyleText copy = (StyleText) style.clone();
         TextStyleModel styleModel = (TextStyleModel) copy.getModel();

         Font f = styleModel.deriveFont(fontSize);
         styleModel.setFont(f);
         styleModel.setFontSizeValue(fontSize);
         styleModel.setFontSizeUnit("px");

         tsm.setFontSize(fontSize);
         copy.updateVisualWidthOfA(tsm);
         double visualWidth = copy.getCoarseVisualLength(text);
         // When the coarse estimate is zero, the exact visual bounds are measured instead.
         if (visualWidth == 0.0D) {
            visualWidth = copy.getVisualBounds(text, tsm).getWidth();
         }
         // For example, 120 px of text on a 100 px line skips this size unless fully labeling is
         // on.
         if ((visualWidth > totalLength) && (fullyLabel == false)) {
            continue;
         }
         try {
            Shape path = null;
            char[] sgrs = text.toCharArray();
            // Straight-line styles, and text with right-to-left characters as detected by
            // java.text.Bidi, go through the best-fit straight line instead of following each
            // bend.
            if ((styleModel.isStraightLineLabeling() == true)
                  || (Bidi.requiresBidi(sgrs, 0, sgrs.length) == true)) {
               BestFitText bf = new BestFitText();
               path = bf.putTextOnBestFitLine(new TextPath(
                     (TextStyleModel) copy.getModel(), tsm),
                     offScreenG, clippedLS, text, visualWidth, context
                           .getCRArray(), fullyLabel,
                     labelAStartingAnywhere, rightToLeft);
            } else {
               // Along a path, forced placement is requested only at the smallest size, so larger
               // sizes still get the chance to avoid conflicts.
               path = new TextPath((TextStyleModel) copy.getModel(),
                     tsm).putTextOnPath(offScreenG, clippedLS, text,
                     visualWidth, context.getCRArray(), context
                           .getDeviceWindow(), fontSize == minfs
                           && fullyLabel, labelAStartingAnywhere,
                     rightToLeft);
            }

            if (path == null) {
               continue;
            }

            // The halo is drawn first so the filled glyphs sit on top of it.
            if (((TextStyleModel) copy.getModel()).haloEnabled()) {
               copy.applyHalo(offScreenG, path, tsm);
            }
            offScreenG.setColor(((TextStyleModel) copy.getModel())
                  .getColor());
            offScreenG.fill(path);
            return true;

         } catch (Exception err) {
            // An exception at one size is logged and the loop tries the next smaller size.
            log.log(Level.FINER, "Exception while labeling text along path.",
                  err);
         }
      }
      return false;
   }

   /**
    * Finds a spot inside the polygon and draws the text there through the style; returns false
    * when no spot exists.
    */
   private static boolean labelPolygonWithText(Graphics2D offScreenG,
         StyleText style, StyledFeature feature, String text,
         boolean bestEffort, VisContext context) {

      TextPlacementInfo pi =
         findTextLabelPointOnAreaFeature(offScreenG, feature, style, text,
               bestEffort, context);
      if (pi != null) {
         TextStyleModifiers tsm =
            (TextStyleModifiers) style.convertToPixelSize(context);
         style.apply(offScreenG, pi, context, tsm);
         return true;
      }
      return false;
   }

   /**
    * Computes the device-space bounds of a placed label. The transform is the rotation times a
    * translation, so the outline is first moved so its bounds' center lands on the text center,
    * and then rotated about the anchor.
    */
   private static Rectangle2D getTextMBR(TextPlacementInfo pi) {
      Shape textShape = pi.getTextShape();
      Rectangle2D textMBR = pi.getTextShapeMBR();
      AffineTransform at = new AffineTransform();
      double rotation = pi.getRotation();
      if (rotation != 0.0d) {
         at.setToRotation(rotation, pi.getRotationAnchorX(), pi
               .getRotationAnchorY());
      }
      // If the outline's bounds are centered at (20,-5) and the text center is (100,50), the move
      // is (80,55).
      float transLateX = (float) (pi.getTextCenterX() - textMBR.getCenterX());
      float transLateY = (float) (pi.getTextCenterY() - textMBR.getCenterY());
      if ((transLateX != 0) || (transLateY != 0)) {
         at.translate(transLateX, transLateY);
      }
      Shape t = at.createTransformedShape(textShape);
      return t.getBounds2D();
   }
}
