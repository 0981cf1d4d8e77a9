/*
 * Lays a text string along a polyline glyph by glyph, rotating each glyph to follow the line and
 * rejecting placements that turn too sharply, overlap existing labels or leave the visible area.
 * putTextOnPath asks getCandidates to split the shape into CandidateRuns at sharp turns and at new
 * subpaths, each carrying StartingPoints spread along it. It orders those points by the line
 * horizontal-alignment hint and hands each one to processStartPoint until one or more labels fit.
 * processStartPoint builds a GlyphVector, steps a SegmentCtl along the run's vertices and
 * transforms every glyph outline; on success it records the glyph boxes and paints background
 * bridges between glyphs. When nothing fits and force is set, a straight label rotated to the
 * shape's end-to-end chord is returned instead. The glyphVector, nGlyphs and glyphTransform fields
 * are overwritten by each placement attempt, and processStartPoint may swap the bean's
 * vertical-alignment hint for the length of one call.
 */
package oracle.sdovis.style;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.LabelingHints;
import oracle.mapviewer.share.style.TextStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.util.RectArray;
import oracle.sdovis.util.ShapeUtil;

public class TextPath
{
    /**
     * Used only by processStartPoint, which logs at INFO any exception thrown while placing glyphs
     * and then returns null.
     */
    private static Logger       log =
        LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /**
     * Shared by every instance: a null transform means identity, the first flag turns antialiasing
     * on and the second leaves fractional metrics off, so the ascent and every glyph vector here
     * are measured in the same unscaled text space.
     */
    static final FontRenderContext frc =
        new FontRenderContext((AffineTransform)null, true, false);

    static int MIN_GLYPH_WIDTH = 4;
    /**
     * Spare slots added whenever CandidateRuns.ensureCapacity grows its coordinate arrays; a
     * request for 5 slots allocates arrays of length 37.
     */
    static int GROW_SIZE =
        32;

    // ---------------------------------------------------------------------
    // IMPLEMENTATION NOTE:
    // You can infer the relationship between the angleReject and the
    // angleTolerance as follows:
    // 1) angles <= anlgeTolerance are keep,
    // 2) angles > angleReject are rejected,
    // 3) otherwise a decision is made as to whether the candidate path
    // should be kept
    // ---------------------------------------------------------------------

    private double angleReject =
      1.6; // max tolerance in which we reject all candidates
    /**
     * Largest turn in radians, about 33 degrees, between one glyph's direction and the next before
     * processStartPoint rejects the start point; it is not checked for the first glyph placed or
     * when force is set.
     */
    private double angleGlyphReject =
        0.575; // max glyph rotation without rejection
    /**
     * In getCandidates a turn wider than angleReject, about 92 degrees, splits the run
     * unconditionally; a turn wider than this value, about 37 degrees, splits it only when the
     * horizontal direction also flips and neither force nor reverse was requested. A 45 degree
     * turn that makes x start decreasing on a rightward run splits it; the same turn keeping x
     * increasing does not.
     */
    private double angleTolerance =
        0.64; // max tolerance in which we accept all candidates

    /**
     * Fraction of the visible area reserved as a padding box around each label placed by one
     * putTextOnPath call; with a 1000 by 500 area the box covers 75000 square units.
     */
    private float  screenPercentPadding =
        0.15f;

    // defines the font to use for ASCENT
    private TextStyleModel bean;
    /**
     * May be null; then the bean's own font size and halo width apply.
     */
    private TextStyleModifiers textmods = null;
    /**
     * Taken from the bean once in the constructor; setBean does not refresh it or the ascent.
     */
    private Font font;
    /**
     * Rebuilt on every placement attempt and on the forced fallback, so it holds the layout of the
     * most recent string.
     */
    private GlyphVector glyphVector;
    private int nGlyphs;
    /**
     * Reset to identity and rebuilt for each glyph in processStartPoint, so between calls it holds
     * the last glyph's placement.
     */
    private AffineTransform glyphTransform = new AffineTransform();

    /**
     * Fixed at construction from the font size in effect then.
     */
    private double ascent;

    // ascent of the font, given the specific font modifiers
    public TextPath(TextStyleModel bean, TextStyleModifiers textmods)
    {
        // The bean is read immediately, so it must not be null; textmods may be.
        this.bean = bean;
        this.textmods = textmods;

        // if there is no modifiers font size then use the default font size
        //
        this.font = this.bean.getFont();
        Font f = this.bean.getFont();
        // Modifiers override the size; this derived font serves only the ascent, while the font
        // field keeps the bean's size and is re-derived wherever glyphs are laid out.
        if(textmods != null)
          f = this.font.deriveFont((float)textmods.getFontSize());

        // Measured on a fixed sample string, so the ascent does not depend on the label text.
        ascent =
                f.getLineMetrics("ljqLJQ", frc).getAscent(); // a string with both low and high
    }

    // textmods includes size info
    public TextStyleModifiers getTextStyleModifiers()
    {
        return textmods;
    }

    // @return the ascent
    public double getAscent()
    {
        return ascent;
    }

    public TextStyleModel getBean()
    {
        return bean;
    }

    public void setBean(TextStyleModel bean)
    {
        // Only the bean reference changes; font and ascent still reflect the bean given to the
        // constructor.
        this.bean = bean;
    }

    public FontRenderContext getFrc()
    {
        return frc;
    }

    /**
     * Supports the line labeling hints:
     *  - LabelingHints.KEY_LINE_HALIGN
     *  - LabelingHints.KEY_LINE_VALIGN
     *
     */
    public Shape putTextOnPath(Graphics2D g, Shape shape, String txt,
                               double runLength, RectArray labelBoxes,
                               Rectangle2D visibleArea, boolean force, boolean singleResult, boolean reverse)
    {
        // Tries candidate runs and their starting points in turn, appending each successful label
        // outline to gpth; bstarted records that at least one label fit, which ends the search
        // when singleResult is set. The result is gpth, the forced fallback label, or null when
        // nothing fit and force is false.
        boolean bstarted = false;
        GeneralPath gpth = null;

        // accumulated label position to avoid crowding
        RectArray placedLabelBoxes = new RectArray(1);

        // Passing true when reverse or force is set disables the direction-flip split, so those
        // runs break only at turns wider than angleReject.
        CandidateRuns[] list = getCandidates(shape, runLength, reverse || force);

        for(int j = 0; j < list.length && (!bstarted || (!singleResult)); j++)
        {
            CandidateRuns list2 =
                list[j]; // a polyline is a group of runs
            // A run with at most one vertex has no segment to follow.
            if(list2.getSize() <= 1)
                continue;
            // Unforced, a run shorter than runLength is skipped; forced, it is still tried.
            if(!force)
            {
                // skip if the candidate is too short
                if(list2.getLen() < runLength)
                    continue;
            }
            // This is the run's own Vector, so the sort and reverse below reorder it in place.
            Vector runs = list2.getRuns();
            // this is a list of StartingPoints[]
            Vector aligned_runs = new Vector();

            // With no runs aligned_runs stays empty and the placement loop below does nothing for
            // this candidate.
            if(runs.size() == 0)
            {
                // prevent case runs = 0
            }
            else
            {
                // Hint values are compared by reference against the LabelingHints constants; a
                // missing hint means centre alignment, and any value other than centre or end
                // keeps the ascending order from the start of the run.
                Object line_halign_constraint =
                    bean.getLabelingHint(LabelingHints.KEY_LINE_HALIGN);


                // put the runs in sequence from center outwards
                Collections.sort(runs);

                // Orders starting points by closeness to the run's midpoint, alternating outwards.
                // With distances 10, 30, 50, 70, 90 on a run of length 100 the order becomes 50,
                // 30, 70, 10, 90; on a tie the point nearer the start goes first.
                if(line_halign_constraint == null ||
                   line_halign_constraint == LabelingHints.VALUE_LINE_HALIGN_CENTER)
                {
                    double find = list2.getLen() / 2;
                    // look for StartingPoint closest to find
                    double d1 =
                        Math.abs(find - ((StartingPoint)runs.elementAt(0)).getDistFromStart());
                    double d2 = 0.0;
                    int ii = 1;
                    // look for a d2 smaller than d1; if smaller continue; otherwise, stop
                    while (runs.size() > ii && (d2 = Math.abs(find - ((StartingPoint)runs.elementAt(ii)).getDistFromStart())) <= d1)
                    {
                        d1 = d2;
                        ii++;
                    }
                    // The scan stops one past the closest point, or at the end of the list, so
                    // stepping back lands on the closest; with a single point ii ends at 0.
                    ii--; // take the step back
                    // start from the smaller approaching outwards in both direction
                    int jj = ii;
                    // jj walks towards the start and ii towards the end from the closest point;
                    // the first pass adds that point once and moves both indexes apart.
                    while (true)
                    {
                        // no more smallers so just add rest of stuff; order no longer important
                        if(jj < 0)
                        {
                            // Lower side exhausted: the remaining higher points follow in
                            // ascending order.
                            for(int kk = ii; kk < runs.size(); kk++)
                                aligned_runs.add(runs.elementAt(kk));
                            break;
                        }
                        // no more biggers so just add rest of stuff; order no longer important
                        else if(ii >= runs.size())
                        {
                            // Upper side exhausted: the remaining lower points follow in
                            // descending order.
                            for(int kk = jj; kk >= 0; kk--)
                                aligned_runs.add(runs.elementAt(kk));
                            break;
                        }
                        else if(ii == jj)
                        {
                            aligned_runs.add(runs.elementAt(ii));
                            jj--;
                            ii++;
                        }
                        else if(Math.abs(find - ((StartingPoint)runs.elementAt(jj)).getDistFromStart()) <=
                                Math.abs(find - ((StartingPoint)runs.elementAt(ii)).getDistFromStart()))
                        {
                            aligned_runs.add(runs.elementAt(jj));
                            jj--;
                        }
                        else
                        {
                            aligned_runs.add(runs.elementAt(ii));
                            ii++;
                        }
                    }
                }
                else if(line_halign_constraint == LabelingHints.VALUE_LINE_HALIGN_END)
                {
                    // simply reverse the list
                    aligned_runs = runs;
                    // End alignment tries the farthest starting points first; this also reverses
                    // the candidate's own run list.
                    Collections.reverse(aligned_runs);
                }
                else
                    aligned_runs = runs;
            }
            // Equal distances in a row are tried once; findPercentRuns yields such duplicates when
            // several fractions clamp to the same offset, for example 0 and 0.1 on a run of 100
            // with runLength 20.
            double prevDist = -1;
            // try each point and break if succeeded
            for(int i = 0; i < aligned_runs.size(); i++)
            {
                StartingPoint currentStart = (StartingPoint)aligned_runs.elementAt(i);

                // skip this StartingPoint if distance to start is the same as the
                // prior StartingPoint
                if(currentStart.getDistFromStart() == prevDist)
                    continue;
                else
                    prevDist = currentStart.getDistFromStart();

                // establish text direction, reversed (right-to-left)
                boolean direction =
                    currentStart.calculateDirection(list2.getX(), list2.getY(), runLength,
                                                    list2.getSize());
                // calculateDirection sums signed horizontal progress over runLength ahead of the
                // point; false means the path heads leftwards, so processStartPoint places glyphs
                // from the last one back and turns them by pi to keep the text upright.
                currentStart.setDirection(direction);

                // force reaches processStartPoint only for the last starting point of the run, so
                // earlier points must fit without overlapping labelBoxes and without sharp glyph
                // turns.
                Shape label =
                    processStartPoint(list2, currentStart, txt, labelBoxes,
                                      (i == aligned_runs.size() - 1 && force),
                                      reverse, placedLabelBoxes, visibleArea, g);
                if(label != null)
                {
                    if(gpth == null)
                    {
                        gpth = new GeneralPath();
                    }
                    // connect false keeps each label as its own subpath.
                    gpth.append(label, false);
                    bstarted = true;

                    // add a padding around the label to prevent crowding
                    // use screenPercentPadding of the area of the mapview panel as the total padding area
                    Rectangle2D rectTemp = label.getBounds2D();

                    // The padding box keeps the label's height-to-width ratio and has an area of
                    // screenPercentPadding times the visible area, but its height is not below the
                    // label's. For a 1000 by 500 area, giving 75000 square units, and a 100 by 20
                    // label the ratio is 0.2, the height sqrt(15000), about 122.5, and the width
                    // about 612.4.
                    double desiredArea =
                        visibleArea.getHeight() * visibleArea.getWidth() *
                        screenPercentPadding;
                    double widthHeightRatio =
                        rectTemp.getHeight() / rectTemp.getWidth();
                    double desiredLabelHeight =
                        Math.sqrt(desiredArea * widthHeightRatio);
                    desiredLabelHeight =
                            Math.max(desiredLabelHeight, rectTemp.getHeight());
                    double desiredLabelWidth =
                        desiredLabelHeight / widthHeightRatio;

                    Rectangle2D paddedRect =
                        new Rectangle2D.Double(rectTemp.getCenterX() -
                                               (desiredLabelWidth / 2.0),
                                               rectTemp.getCenterY() -
                                               (desiredLabelHeight / 2.0),
                                               desiredLabelWidth,
                                               desiredLabelHeight);
                    // Later starting points in this call are rejected by processStartPoint if any
                    // of their glyph boxes hits this padded box.
                    placedLabelBoxes.insert(paddedRect);

                    if(singleResult)
                        break;
                }
            }
        }

        /*
         * No text can be found to fit
         */
        if(!bstarted && force)
        {
            // Forced fallback: the text is laid out straight, centred on the shape's bounding box
            // and rotated to the direction from the shape's first end point to its last.
            Shape shape_2 = null;

            Rectangle2D r2 = shape.getBounds2D();
            int x_center = (int)r2.getCenterX();
            int y_center = (int)r2.getCenterY();
            
            // Indexes 0 and 1 hold the start point and 2 and 3 the end point, as the swap below
            // treats them; with null the label stays horizontal.
            double[] extents = ShapeUtil.getEndPoints(shape);
            double angle = 0.0;            
            if(extents != null)
            {
              //check the points order
              if(!reverse)
              {
                // Unless reverse is set, the chord is flipped to run left to right, keeping the
                // angle within minus to plus pi/2 so the text is not upside down. A start at (10,
                // 0) and end at (0, 10) becomes (0, 10) to (10, 0), giving atan2(-10, 10) = -pi/4.
                if(extents[2] < extents[0]) //end point X coordinate < start point X coordinate
                {
                  double temp_x = extents[0];
                  double temp_y = extents[1];
                  
                  extents[0] = extents[2];
                  extents[1] = extents[3];
                  extents[2] = temp_x;
                  extents[3] = temp_y;
                }
              }
              //calculate the angle
              double deltaY = extents[3] - extents[1];
              double deltaX = extents[2] - extents[0];
              
              angle = Math.atan2(deltaY, deltaX);              
            }

            // set text modifiers if given
            Font f = font;
            if(font != null && textmods != null)
              f = font.deriveFont((float)textmods.getFontSize());

            // getGlyphOffset reads only visualCenterY, ngy and visualBounds from this object.
            GlyphVectorInfo vectorInfo = new GlyphVectorInfo();

            vectorInfo.txt = txt;
            glyphVector = f.createGlyphVector(frc, txt);
            glyphVector.performDefaultLayout();
            vectorInfo.visualBounds = glyphVector.getVisualBounds();
            vectorInfo.avgGW =
                    vectorInfo.visualBounds.getWidth() / glyphVector.getNumGlyphs();
            vectorInfo.visualCenterY = vectorInfo.visualBounds.getCenterY();
            
            Point2D tempP = glyphVector.getGlyphPosition(0);
            vectorInfo.ngx = tempP.getX();
            vectorInfo.ngy = tempP.getY();
            
            Object line_valign_constraint =
                    bean.getLabelingHint(LabelingHints.KEY_LINE_VALIGN);
            if(line_valign_constraint == null)
                line_valign_constraint =
                        LabelingHints.VALUE_LINE_VALIGN_BASELINE;
        
            // Angle 0 because the rotation is applied afterwards to the whole layout; only the
            // vertical component is used, truncated to int for the layout call.
            double[] glyphOffsets = getGlyphOffset(vectorInfo, 0.0, line_valign_constraint ,false);

            shape_2 =
                    StyleText.getLayout(g, txt, x_center, y_center, LabelingHints.VALUE_OPOINT_HALIGN_CENTER, 0.0,
                        (int)glyphOffsets[1], bean, textmods);

            // r2 is reused as the layout's bounds, the base of the background box.
            r2 = shape_2.getBounds2D();

            AffineTransform at = new AffineTransform();

            // Rotates about the same centre point the layout was positioned at, so the label stays
            // centred on the shape.
            at.setToRotation(angle, x_center, y_center);
            
            // The background box is filled straight into g here, before the rotated text outline
            // is returned; with a halo each side grows by half the halo width, 2 units for a width
            // of 4.
            Color c2 = bean.getBackground();
            if (c2 != null)
            {
                if(bean.haloEnabled())
                {
                    // add halo size
                    float hwidth = bean.getHaloWidth();
                    // A modifier halo width replaces the bean's.
                    if(textmods != null)
                        hwidth = textmods.getHaloWidth();
                    double halfHaloSize = hwidth/2.0d;
                    r2.add(r2.getMinX() - halfHaloSize, r2.getMinY() - halfHaloSize);
                    r2.add(r2.getMaxX() + halfHaloSize, r2.getMaxY() + halfHaloSize);
                }

                g.setPaint(c2);
                g.fill(at.createTransformedShape(r2));
            }
            
            return at.createTransformedShape(shape_2);
        }

        return gpth;
    }

    /**
     * Walks the shape's path and splits it into runs of vertices. A moveto to a new point ends the
     * current run, as does a lineto whose turn exceeds the angle limits, in which case the turn
     * vertex also begins the next run. Only SEG_MOVETO and SEG_LINETO contribute points; other
     * segment types pass the switch without effect. Each finished run gets its percent starting
     * points, and the result holds at least one run, possibly with fewer than two vertices.
     */
    private CandidateRuns[] getCandidates(Shape shape, double runLength, boolean forceDescent)
    {
        Vector result = null;
        PathIterator pi = shape.getPathIterator(null);
        double[] coords = new double[6];
        // x and y hold the last lineto point; their initial -1 only matters if a second moveto
        // arrives before any lineto.
        double prevX = 0.0, prevY = 0.0;
        double x = -1, y = -1;

        // True while the current run moves with non-decreasing x; set from the run's first segment
        // and from the segment that starts each new run.
        boolean bLLToUR = true;

        // Eleven positions, every tenth of the run length from start to end, at which
        // findPercentRuns looks for starting points.
        float[] percents =
        {
            0, .1f, .2f, .3f, .4f, .5f, .6f, .7f, .8f, .9f, 1.0f
        };

        CandidateRuns cr = new CandidateRuns();

        while(!pi.isDone())
        {
            switch (pi.currentSegment(coords))
            {
            case PathIterator.SEG_MOVETO:
                prevX = coords[0];
                prevY = coords[1];

                if(cr.getSize() == 0)
                {
                    cr.append(prevX, prevY, runLength);
                }
                else
                {
                    // A moveto back to the last lineto point continues the current run without
                    // duplicating the vertex.
                    if(prevX != x || prevY != y) // skip same vertex
                    {
                        cr.findPercentRuns(runLength, percents);

                        if(result == null)
                        {
                            result = new Vector(1);
                        }

                        result.add(cr);

                        cr = new CandidateRuns();
                        cr.append(prevX, prevY, runLength);
                    }
                }

                break;

            case PathIterator.SEG_LINETO:
                x = coords[0];
                y = coords[1];

                // Two stored vertices give the incoming segment, needed to measure the turn at the
                // last vertex.
                if(cr.getSize() > 1)
                {
                    double prevPrevX = cr.getX()[cr.getSize() - 1];
                    double prevPrevY = cr.getY()[cr.getSize() - 1];

                    // measure the components of first vector
                    double x1 = prevPrevX - cr.getX()[cr.getSize() - 2];
                    double y1 = prevPrevY - cr.getY()[cr.getSize() - 2];

                    // compute the components of second vector
                    double x2 = x - prevPrevX;
                    double y2 = y - prevPrevY;

                    // Turn angle in radians between 0 and pi; 0 means straight on.
                    double theta = angleDifference(x1, y1, x2, y2);

                    // The ternary tests whether x >= prevPrevX differs from bLLToUR, that is,
                    // whether the new segment reverses the run's horizontal direction.
                    if(theta > angleReject ||
                       (!forceDescent && (bLLToUR != x >= prevPrevX ? true : false) &&
                        theta > angleTolerance))
                    {
                        cr.findPercentRuns(runLength, percents);

                        if(result == null)
                        {
                            result = new Vector(1);
                        }

                        result.add(cr);

                        // save point so we don't repeat it

                        cr = new CandidateRuns();

                        // The new run's direction comes from the segment that caused the split.
                        bLLToUR = x >= prevPrevX;

                        // The turn vertex is shared by the finished run and the new one, so the
                        // line has no gap between them.
                        cr.append(prevPrevX, prevPrevY, runLength);
                    }

                    cr.append(x, y, runLength);
                }
                else if(cr.getSize() == 1)
                {
                    // The second vertex fixes the run's initial horizontal direction.
                    bLLToUR = x >= cr.getX()[0];
                    cr.append(x, y, runLength);
                }
                else
                {
                    // A lineto with no preceding moveto starts the run itself.
                    cr.append(x, y, runLength);
                }

                break;
            }

            pi.next();
        }

        // The last run is finished here and included even with fewer than two vertices;
        // putTextOnPath skips such runs.
        cr.findPercentRuns(runLength, percents);

        if(result == null)
        {
            return new CandidateRuns[]{ cr };
        }
        else
        {
            result.add(cr);
            CandidateRuns[] ret =
                (CandidateRuns[])result.toArray(new CandidateRuns[result.size()]);
            return ret;
        }
    }

    /**
     * Places the glyphs of str one at a time from sp along the run's vertices, returning their
     * combined outline, or null if a glyph turns too sharply, overruns the run, hits a box, or the
     * whole label leaves visibleArea. ctl carries the current segment and the last two glyph
     * corner sets; each placed glyph's box goes into ctl.mbrs and, only on success, into
     * labelBoxes. Exceptions are logged and yield null.
     */
    public Shape processStartPoint(CandidateRuns list, StartingPoint sp,
                                   String str, RectArray labelBoxes,
                                   boolean force, boolean reverse,
                                   RectArray placedLabelBoxes,
                                   Rectangle2D visibleArea, Graphics2D g)
    {
        SegmentCtl ctl = new SegmentCtl();
        GlyphCorners[] dupCst;
        // One slot per gap between neighbouring characters, holding the background polygon that
        // bridges them.
        Shape[] pathBackgroundShapes = new Shape[str.length() - 1]; // never will get the last one
        // Halo corners of the glyph placed just before, used to bridge the gap to the next one.
        GlyphCorners prev = null;
        
        // starting point
        int i = sp.getIndex();
        // Set by putTextOnPath from calculateDirection before this call.
        boolean direction = sp.getDirection();

        double[] x = list.getX();
        double[] y = list.getY();

        // glyphs are traversed from the last one when the text runs right-to-left
        boolean reverseTraverse = !direction;

        // modify reverse vertical alignment
        Object alignStore_Back = null;
        // With smart path following, reversed text swaps TOP and BOTTOM vertical alignment on the
        // bean for the length of this call and the finally block restores it; anything reading the
        // bean meanwhile sees the swapped value.
        if(reverseTraverse && bean.isSmartPathFollowing())
        {
          //modify label alignment if label is reversed
          alignStore_Back = bean.getLabelingHint(LabelingHints.KEY_LINE_VALIGN);
          if(alignStore_Back != null)
          {
            if(alignStore_Back == LabelingHints.VALUE_LINE_VALIGN_BOTTOM)
              bean.setLabelingHint(LabelingHints.KEY_LINE_VALIGN, LabelingHints.VALUE_LINE_VALIGN_TOP);
            else if(alignStore_Back == LabelingHints.VALUE_LINE_VALIGN_TOP)
              bean.setLabelingHint(LabelingHints.KEY_LINE_VALIGN, LabelingHints.VALUE_LINE_VALIGN_BOTTOM);
          }
        }

        try
        {
          // get the current bean font
          // if there is a modifier for font size, then use the modifier
          Font f = font;
          if(font != null && textmods != null)
            f = font.deriveFont((float)textmods.getFontSize());

          glyphVector = f.createGlyphVector(frc, str);
          glyphVector.performDefaultLayout();
          nGlyphs = glyphVector.getNumGlyphs();

          GlyphVectorInfo vectorInfo = new GlyphVectorInfo();
          // Traversal starts at the last glyph when reversed, at the first otherwise.
          vectorInfo.ngi = reverseTraverse ? nGlyphs - 1 : 0;
          vectorInfo.txt = str;
          vectorInfo.visualBounds = glyphVector.getVisualBounds();
          vectorInfo.visualCenterY = vectorInfo.visualBounds.getCenterY();
          
          // The StartingPoint index names the vertex ending the segment that contains the point,
          // so the first segment runs from sp to x[i], y[i].
          ctl.sx = sp.getX();
          ctl.sy = sp.getY();
            
          // firstGlyphWidth is the logical width of the glyph being placed; ageProdX and ageProdY
          // keep the previous glyph's advance vector for the turn check.
          double firstGlyphWidth = 0.0, prevGlyphWidth = 0.0;
          double ageProdX = 0.0, ageProdY = 0.0; // direction vector of the previous glyph
          double unitSlopeX = 0.0, unitSlopeY = 0.0, offsetX = 0.0, offsetY = 0.0, theta = 0.0, deltaX = 0.0, deltaY = 0.0;

          // Outer loop over segments; the inner loop places as many glyphs as fit on the current
          // one.
          segments:
          for(; i < list.size; i++)
          {
            ctl.ex = x[i];
            ctl.ey = y[i];
          
            double segLen =
                Point2D.distance(ctl.sx, ctl.sy, ctl.ex, ctl.ey);

            Point2D offrealStart = null;

            // check real start-point to be within edge extents
            // Only check it if not the first glyph
            // may differ from sx, sy if the start point does not fall within line segment
            double sx_processStart = ctl.sx;
            double sy_processStart = ctl.sy;
            // Only after a glyph has been placed: its corners, projected onto the new segment,
            // give the point from which the next glyph may start without overlapping it.
            if((!reverseTraverse && vectorInfo.ngi != 0) || (reverseTraverse && vectorInfo.ngi != nGlyphs - 1))
            {
              offrealStart = getRealStartPoint(ctl, vectorInfo);
              if(offrealStart == null) { return null; }
              // Inside the segment when no farther than segLen from either end.
              if(offrealStart.distance(ctl.ex, ctl.ey) <= segLen &&
                 offrealStart.distance(ctl.sx, ctl.sy) <= segLen)
              {
                // new shifted start point used to compute subsequent offsets
                sx_processStart = offrealStart.getX();
                sy_processStart = offrealStart.getY();
              }
              else if(!(offrealStart.distance(ctl.ex, ctl.ey) > segLen))
              {
                // start point lies past the segment start; go on with the next segment
                ctl.sx = ctl.ex;
                ctl.sy = ctl.ey;
                continue;
              }
            }
          
            boolean reachedEnd = false;
            int iGL = -1;
            // Places glyphs on this segment until one needs a later vertex, the text ends, or a
            // check fails.
            while (true)
            {
              Rectangle2D ogbounds = glyphVector.getGlyphLogicalBounds(vectorInfo.ngi).getBounds2D();
              firstGlyphWidth = ogbounds.getWidth();
              
              if(!reachedEnd)
              {
                // iGL is the first vertex at least one glyph width away from the start point
                iGL = -1;
                // Distances are straight-line from the glyph start, so a vertex closer than the
                // glyph width is passed over as if the glyph spans it.
                for (int ii = i; ii < list.size; ii++)
                {
                  if (Point2D.distance(sx_processStart, sy_processStart, x[ii], y[ii]) >=
                      firstGlyphWidth)
                  {
                    iGL = ii;
                    break;
                  }
                }
          
                if(iGL != -1) // -1 means no vertex is far enough away
                {
                  //compute offsets for the leading N pixels
                  // calculate point on segment parallel to first pixel width away
                  double deltaXG = x[iGL - 1];
                  double deltaYG = y[iGL - 1];
                  double S_deltaXY =
                    Point2D.distance(deltaXG, deltaYG, x[iGL], y[iGL]);
          
                  double deltaXGS = (x[iGL] - deltaXG) / S_deltaXY;
                  double deltaYGS = (y[iGL] - deltaYG) / S_deltaXY;
          
                  double dstTravel =
                    deltaXGS * (sx_processStart - x[iGL]) + deltaYGS * (sy_processStart - y[iGL]);
          
                  Point2D p =
                    new Point2D.Double(dstTravel * deltaXGS + x[iGL],
                                       dstTravel * deltaYGS + y[iGL]);
                  double b =
                    Point2D.distance(p.getX(), p.getY(), sx_processStart, sy_processStart);
          
                  double c = Math.sqrt(firstGlyphWidth * firstGlyphWidth - b * b);
          
                  double deltaXT = deltaXGS * (dstTravel + c) + x[iGL];
                  double deltaYT = deltaYGS * (dstTravel + c) + y[iGL];
          
                  deltaX = deltaXT - sx_processStart;
                  deltaY = deltaYT - sy_processStart;
          
                  // The chord has length firstGlyphWidth, so dividing by it gives a unit vector;
                  // the glyph's centre goes halfway along the chord.
                  unitSlopeX = deltaX / firstGlyphWidth;
                  unitSlopeY = deltaY / firstGlyphWidth;
          
                  offsetX = sx_processStart + firstGlyphWidth * .5 * unitSlopeX;
                  offsetY = sy_processStart + firstGlyphWidth * .5 * unitSlopeY;
          
                  theta = Math.atan2(deltaYT - sy_processStart, deltaXT - sx_processStart);

                  // reject a too sharp turn relative to the previous glyph
                  if(!force &&
                     !(reverseTraverse && vectorInfo.ngi == nGlyphs - 1) &&
                     !(!reverseTraverse && vectorInfo.ngi == 0) &&
                     angleDifference(ageProdX, ageProdY, firstGlyphWidth * unitSlopeX,
                                     firstGlyphWidth * unitSlopeY) > angleGlyphReject)
                  {
                    return null;
                  }
                }
                else
                {
                  // the glyph runs past the end of the line; only accepted when forced
                  // or when few glyphs remain
                  if(!force &&
                     (!(reverseTraverse && vectorInfo.ngi == 0) &&
                      !(!reverseTraverse && vectorInfo.ngi == nGlyphs - 1) &&
                      !(reverseTraverse && ((vectorInfo.ngi + 1.0) / nGlyphs <= 0.14)) &&
                      !(!reverseTraverse &&
                        ((nGlyphs - vectorInfo.ngi) * 1.0 / nGlyphs <= 0.14))))
                  {
                    return null;
                  }
          
                  // The glyph is aimed at the run's last vertex instead of a point one glyph width
                  // away; reachedEnd then skips the vertex search for the glyphs still placed in
                  // this inner loop, which reuse the values set here.
                  deltaX = x[list.size - 1] - sx_processStart;
                  deltaY = y[list.size - 1] - sy_processStart;
          
                  segLen =
                    Point2D.distance(sx_processStart, sy_processStart, x[list.size - 1], y[list.size -
                                                                 1]);
          
                  unitSlopeX = deltaX / segLen;
                  unitSlopeY = deltaY / segLen;
          
                  offsetX = sx_processStart + firstGlyphWidth * .5 * unitSlopeX;
                  offsetY = sy_processStart + firstGlyphWidth * .5 * unitSlopeY;
          
                  theta = Math.atan2(y[list.size - 1] - sy_processStart, x[list.size - 1] - sx_processStart);
                  reachedEnd = true;
                }
              }
          
              // Same glyph as firstGlyphWidth; its advance vector becomes the reference for the
              // next glyph's turn check.
              prevGlyphWidth =
                  glyphVector.getGlyphLogicalBounds(vectorInfo.ngi).getBounds2D().getWidth();
          
              double deltaXPrevGlyph = prevGlyphWidth * unitSlopeX;
              double deltaYPrevGlyph = prevGlyphWidth * unitSlopeY;
          
              ageProdX = deltaXPrevGlyph;
              ageProdY = deltaYPrevGlyph;
          
              // Read per glyph, so the swapped hint from the start of this method applies; a
              // missing hint means baseline.
              Object line_valign_constraint =
                  bean.getLabelingHint(LabelingHints.KEY_LINE_VALIGN);
              if(line_valign_constraint == null)
                  line_valign_constraint =
                          LabelingHints.VALUE_LINE_VALIGN_BASELINE;
          
              double[] glyphOffsets = getGlyphOffset(vectorInfo, theta, line_valign_constraint, reverseTraverse);
              
              double maintainAngle = theta;
          
              double dblUpShiftX = glyphOffsets[0];
              double dblUpShiftY = glyphOffsets[1];
          
              ctl.previousAngle =
                  maintainAngle; // remember angle
          
              Point2D tempPoint = glyphVector.getGlyphPosition(vectorInfo.ngi);
              vectorInfo.ngx = tempPoint.getX();
              vectorInfo.ngy = tempPoint.getY();
              double W2 =
                  glyphVector.getGlyphLogicalBounds(vectorInfo.ngi).getBounds2D().getWidth() / 2;
          
              // Dx, Dy is the glyph's own reference point in layout space: the middle of its
              // logical width horizontally and the visual centre of the whole string vertically.
              double Dx = vectorInfo.ngx + W2;
              double Dy = vectorInfo.visualCenterY;
          
              Shape shape = glyphVector.getGlyphOutline(vectorInfo.ngi);
              // Applied right to left: the translate moves Dx, Dy onto the target point, then the
              // rotation turns the glyph about that point; reversed glyphs get an extra pi so they
              // read upright on a leftward path.
              glyphTransform.setToIdentity();
              glyphTransform.rotate(reverseTraverse ? maintainAngle + Math.PI : maintainAngle, offsetX + dblUpShiftX, offsetY + dblUpShiftY);              
              glyphTransform.translate(offsetX + dblUpShiftX - Dx,
                                 offsetY + dblUpShiftY - Dy);
          
              // Logical-bounds corners in the order min-min, max-min, max-max, min-max,
              // transformed like the outline.
              Point2D[] ogCorners = new Point2D[4];
              ogCorners[0] = new Point2D.Double(ogbounds.getX(), ogbounds.getY());
              ogCorners[1] = new Point2D.Double(ogbounds.getX() + ogbounds.getWidth(), ogbounds.getY());
              ogCorners[2] = new Point2D.Double(ogbounds.getX() + ogbounds.getWidth(), ogbounds.getY() + ogbounds.getHeight());
              ogCorners[3] = new Point2D.Double(ogbounds.getX(), ogbounds.getY() + ogbounds.getHeight());
          
              Point2D[] finalCornersPoints = new Point2D[4];
          
              for (int it_corner = 0; it_corner < 4; it_corner++)
              {
                finalCornersPoints[it_corner] = new Point2D.Double(0.0, 0.0);
                glyphTransform.transform(ogCorners[it_corner],
                                  finalCornersPoints[it_corner]);
              }
          
              // Shifts the previous corner set into previousCorners2 and stores these, for the
              // next getRealStartPoint and the bridge built below when there is no halo.
              ctl.setCornersPoints(finalCornersPoints);
          
              // insert places to connect the glyphs
              Color c2 = bean.getBackground();
              if (c2 != null)
              {
                  {
                      // connect current position with previous to the correct
                      // position
                      dupCst = new GlyphCorners[2];
                      // With a halo, the box is grown by half the halo width on each side; prev
                      // carries the previous glyph's halo box between iterations.
                      if(bean.haloEnabled())
                      {
                          // glyph corners enlarged by the halo width
                          float hwidth = bean.getHaloWidth();
                        	if(textmods != null)
                            hwidth = textmods.getHaloWidth();
                          	  
                          	double ogHalo4CornersX = ogbounds.getX() - hwidth/2.0d;
                          	double ogHalo4CornersY = ogbounds.getY() - hwidth/2.0d;
                          	double ogHalo4CornersXW = ogbounds.getWidth() + hwidth;
                          	double ogHalo4CornersYH = ogbounds.getHeight() + hwidth;

                          	Point2D[] ogHaloCorners = new Point2D[4];
                          
                          	ogHaloCorners[0] = new Point2D.Double(ogHalo4CornersX, ogHalo4CornersY);
                          	ogHaloCorners[1] = new Point2D.Double(ogHalo4CornersX + ogHalo4CornersXW, ogHalo4CornersY);
                          	ogHaloCorners[2] = new Point2D.Double(ogHalo4CornersX + ogHalo4CornersXW, ogHalo4CornersY + ogHalo4CornersYH);
                          	ogHaloCorners[3] = new Point2D.Double(ogHalo4CornersX, ogHalo4CornersY + ogHalo4CornersYH);

                          Point2D[] finalHaloCornersPoints = new Point2D[4];
                            
                          	for (int it_corner = 0; it_corner < 4; it_corner++)
                          	{
                            	finalHaloCornersPoints[it_corner] = new Point2D.Double(0.0, 0.0);
                            	glyphTransform.transform(ogHaloCorners[it_corner],
                                              	finalHaloCornersPoints[it_corner]);
                          	}

                          	GlyphCorners gc = new GlyphCorners();
                          	gc.setCornersPoints(finalHaloCornersPoints);
                          	// Index 0 of the pair is the glyph earlier in the text in both
                          	// branches: when traversing in reverse the current glyph precedes the
                          	// previous one.
                          	if(prev != null)
                          	{
                              	if(reverseTraverse)
                              	{
                                	dupCst[0] = gc; // swap
                                	dupCst[1] = prev;
                              	}
                              	else
                              	{
                                	dupCst[0] = prev;
                                	dupCst[1] = gc;
                              	}
                          	}
                          	prev = gc;
                      }
                      else
                      {
                          // Without a halo the pair comes from the previous and current corner
                          // sets kept by ctl, again ordered by text position.
                          if(ctl.previousCorners2 != null)
                          {
                              if(reverseTraverse)
                              {
                                  dupCst[0] = ctl.previousCorners;
                                  dupCst[1] = ctl.previousCorners2;
                              }
                              else
                              {
                                  dupCst[0] = ctl.previousCorners2;
                                  dupCst[1] = ctl.previousCorners;
                              }
                          }
                      }

                    // if any one of dupcst is null then no fruther processing
                      if(dupCst[0] != null && dupCst[1] != null)
                      {
                      // The polygon walks corners 0 and 1 of the earlier glyph, all four of the
                      // later one and corners 2 and 3 of the earlier one, covering both boxes and
                      // the gap between them. It is stored in the slot of the gap before the
                      // current glyph going forward and after it in reverse, so glyphs 2 and 3 use
                      // slot 2 either way.
                      GeneralPath pathBackground = new GeneralPath();
                      pathBackground.moveTo((float)dupCst[0].getCorners()[0].getX(),
                                            (float)dupCst[0].getCorners()[0].getY());

                      pathBackground.lineTo((float)dupCst[0].getCorners()[1].getX(),
                                            (float)dupCst[0].getCorners()[1].getY());

                      pathBackground.lineTo((float)dupCst[1].getCorners()[0].getX(),
                                            (float)dupCst[1].getCorners()[0].getY());

                      pathBackground.lineTo((float)dupCst[1].getCorners()[1].getX(),
                                            (float)dupCst[1].getCorners()[1].getY());

                      pathBackground.lineTo((float)dupCst[1].getCorners()[2].getX(),
                                            (float)dupCst[1].getCorners()[2].getY());

                      pathBackground.lineTo((float)dupCst[1].getCorners()[3].getX(),
                                            (float)dupCst[1].getCorners()[3].getY());

                      pathBackground.lineTo((float)dupCst[0].getCorners()[2].getX(),
                                            (float)dupCst[0].getCorners()[2].getY());


                      pathBackground.lineTo((float)dupCst[0].getCorners()[3].getX(),
                                            (float)dupCst[0].getCorners()[3].getY());

                      pathBackground.closePath();

                      // slot of the gap between this glyph and the previous one
                      pathBackgroundShapes[vectorInfo.ngi + (reverseTraverse ? 0 : -1)] = pathBackground;
                    }
                  }
              }

              // Collisions are tested on the axis-aligned bounds of the rotated outline.
              Shape shape2 = glyphTransform.createTransformedShape(shape);
              Rectangle2D outer = shape2.getBounds2D();
          
              // Boxes of earlier labels are ignored when forced; boxes placed earlier in this
              // putTextOnPath call are checked regardless.
              if(labelBoxes != null && !force && (labelBoxes.conflicts(outer)))
              {
                return null;
              }
              
            if (placedLabelBoxes.conflicts(outer))
              {
                  return null;
              }


              // Kept in ctl until the label succeeds; a later failure discards them.
              ctl.mbrs.addElement(outer);
              ctl.s.append(shape2, false);
          
              // Moves to the next glyph in traversal order; running past either end means the
              // whole string is placed.
              vectorInfo.ngi += (reverseTraverse ? -1 : 1);
          
              if(reverseTraverse && vectorInfo.ngi < 0)
              {
                break segments;
              }
              else if(!reverseTraverse && vectorInfo.ngi >= nGlyphs)
              {
                break segments;
              }
              else
              {
                double currGlyphAdvance;
                // The start point moves along the current direction by the glyph step. Forward,
                // that is the advance of the glyph just placed. In reverse, it is the next glyph's
                // advance plus the width just placed minus the next glyph's logical width; when
                // advance equals logical width this is simply the width just placed.
                if(reverseTraverse)
                {
                  currGlyphAdvance =
                      glyphVector.getGlyphMetrics(vectorInfo.ngi).getAdvance() +
                      firstGlyphWidth -
                      glyphVector.getGlyphLogicalBounds(vectorInfo.ngi).getBounds2D().getWidth();
                }
                else
                {
                  currGlyphAdvance =
                      glyphVector.getGlyphMetrics(vectorInfo.ngi - 1).getAdvance();
                }
          
                sx_processStart += currGlyphAdvance * unitSlopeX;
                sy_processStart += currGlyphAdvance * unitSlopeY;          
              }
            
              // the glyph reached past the current segment end
              if(!reachedEnd && iGL != i)
              {
                if(iGL > i + 1)
                {
                  ctl.ex = x[iGL - 1];
                  ctl.ey = y[iGL - 1];
                  i = iGL - 1;
                }
                break;
              }
            }
            // The next segment starts where this one ended.
            ctl.sx = ctl.ex;
            ctl.sy = ctl.ey;
          }
          
          // Glyphs left unplaced mean the run ran out first.
          if (reverseTraverse && vectorInfo.ngi >= 0)
          {
            return null;
          }
          else if (!reverseTraverse && vectorInfo.ngi < nGlyphs)
          {
            return null;
          }
          else if(ctl.abort)
          {
            return null;
          }
              
          // Tested on the bounds of the whole outline, so a label partly outside the visible area
          // fails.
          if (!visibleArea.contains(ctl.s.getBounds2D())) // final test for the geometry
          {
            return null;
          }
          else
          {          
                // success
          
                // add labels to placement engine
                if(labelBoxes != null)
                {
                  // Only now are the glyph boxes published, so rejected attempts leave labelBoxes
                  // unchanged.
                  labelBoxes.addAll(ctl.mbrs);
                }

                // draw background fills
                Color c2 = bean.getBackground();
                if (c2 != null)
                {
                    // Bridges are painted straight into g before the outline is returned; gaps
                    // without a polygon stay empty.
                    for(int ii = 0; ii < pathBackgroundShapes.length; ii++)
                    {
                        g.setPaint(c2);                      
                        if(pathBackgroundShapes[ii] != null)
                            g.fill(pathBackgroundShapes[ii]);
                    }
                }
            return ctl.s;
          }
        }
        catch (Exception e)
        {
            // The attempt ends with null after logging; the finally block still restores the
            // alignment hint.
            log.log(Level.INFO, e.getMessage(), e);
        }
        finally
        {
          // restore orig align val
          if(reverseTraverse && alignStore_Back != null && bean.isSmartPathFollowing())
            bean.setLabelingHint(LabelingHints.KEY_LINE_VALIGN, alignStore_Back);
        }
        
        return null;
    }

    /**
     * Projects the corners of the previously placed glyph(s) onto the
     * current segment (ctl.sx, ctl.sy) - (ctl.ex, ctl.ey) and returns the
     * projected point that lies farthest along the segment.
     * @param ctl The segment being processed, with the previous corners.
     * @param vectorInfo The GlyphVectorInfo instance.
     * @return Point The point which is the new starting point.
     */
    private Point2D getRealStartPoint(SegmentCtl ctl,
                                      GlyphVectorInfo vectorInfo)
    {
      // With one stored corner set its four corners are projected; with two, all eight.
      // ctl.previousCorners must be set, which holds because processStartPoint calls this only
      // after a glyph has been placed.
      Point2D[] pts0;
      Point2D[] pts1;
      if(ctl.previousCorners2 == null)
      {
        pts0 = new Point2D[4];
        for(int m = 0; m < 4; m++) pts0[m] = new Point2D.Double(0.0d,0.0d);
        pts1 = new Point2D[4];
        for(int m = 0; m < 4; m++) pts1[m] = ctl.previousCorners.getCorners()[m];
      }
      else
      {
        pts0 = new Point2D[8];
        for(int m = 0; m < 8; m++) pts0[m] = new Point2D.Double(0.0d,0.0d);
        pts1 = new Point2D[8];
        for(int m = 0; m < 4; m++) pts1[m] = ctl.previousCorners.getCorners()[m];
        pts1[4] =  ctl.previousCorners2.getCorners()[0];
        pts1[5] =  ctl.previousCorners2.getCorners()[1];
        pts1[6] =  ctl.previousCorners2.getCorners()[2];
        pts1[7] =  ctl.previousCorners2.getCorners()[3];
      }

      //transcribe previous pts into current min0max
      for(int j = 0; j < pts0.length; j++)
      {
        Point2D tempC0 = pts1[j];
        // ShapeUtil.projection receives pts0[j] as the point to fill.
        ShapeUtil.projection(tempC0.getX(), tempC0.getY(), ctl.sx, ctl.sy, ctl.ex, ctl.ey, pts0[j]);
      }
      
      // Picks the projection farthest along the segment. A point nearer the start than the end,
      // yet at least a segment length from the end, lies before the start and counts as a negative
      // distance. On (0, 0) to (10, 0), projections (-3, 0) and (4, 0) score -3 and 4, so (4, 0)
      // is returned.
      double maxDeltaD = Double.NEGATIVE_INFINITY;
      double DSX = Point2D.distance(ctl.sx, ctl.sy, ctl.ex, ctl.ey);
      int min = -1;
      for(int j = 0; j < pts0.length; j++)
      {
        double nDSX = Point2D.distance(pts0[j].getX(), pts0[j].getY(), ctl.sx, ctl.sy);
        // compute the difference between starting and end points
        double nTEX = Point2D.distance(pts0[j].getX(), pts0[j].getY(), ctl.ex, ctl.ey);
        
        if(nDSX < nTEX)
        {
          if(nTEX >= DSX)
            nDSX *= -1D;
        }
        if(nDSX > maxDeltaD)
        {
          maxDeltaD = nDSX;
          min = j;
        }
      }
      
      return pts0[min];
    }

    /**
     *  result values:
     *  offsetVCenterX
     *  offsetGenericY
     *
     *  Function to return the shift in X,Y when centering text vertically
     *  determines the offset when given:
     *  1) point
     *  2) angle
     *  3) labelingHint
     *  Line-Alignment    Baseline
     *  Line-Alignment    Middle
     *  Line-Alignment    Top
     *  Line-Alignment    Bottom
    */
    private double[] getGlyphOffset(GlyphVectorInfo glyphVector, double angle, Object line_valign_constraint, boolean reverseTraverse)
    {
      // Offsets move the glyph centre along the path's normal (-sin angle, cos angle). Baseline
      // shifts by the distance from the glyph origin's y to the string's visual centre, putting
      // the baseline on the path; bottom and top shift by half the visual height plus 1 to
      // opposite sides. Middle or any other hint gives no shift, and reverse traversal negates the
      // shift because those glyphs are turned by pi.
      double offsetVCenterX = 0.0,
             offsetY = 0.0;

      if(line_valign_constraint == LabelingHints.VALUE_LINE_VALIGN_MIDDLE)
      {
        offsetVCenterX = 0.0;
        offsetY = 0.0;
      }
      else if(line_valign_constraint == LabelingHints.VALUE_LINE_VALIGN_BASELINE)
      {
        // At angle 0, with the glyph origin at y 0 and the visual centre at -5, the offset is -5
        // and the shift (0, -5).
        double offset = glyphVector.visualCenterY - glyphVector.ngy;
        if(reverseTraverse)
            offset *= -1;
        offsetVCenterX = -offset * Math.sin(angle);
        offsetY = offset * Math.cos(angle);
      }
      else if(line_valign_constraint == LabelingHints.VALUE_LINE_VALIGN_BOTTOM)
      {
        // At angle 0 with a visual height of 12, bottom yields (0, -7) and top (0, 7).
        double heightOffset = glyphVector.visualBounds.getHeight() / 2.0d + 1.0d;
        if(reverseTraverse)
          heightOffset *= -1;
        offsetVCenterX = heightOffset * Math.sin(angle);
        offsetY = -heightOffset * Math.cos(angle);
      }
      else if(line_valign_constraint == LabelingHints.VALUE_LINE_VALIGN_TOP)
      {
        double heightOffset = glyphVector.visualBounds.getHeight() / 2.0d + 1.0d;
        if(reverseTraverse)
          heightOffset *= -1;
        offsetVCenterX = -heightOffset * Math.sin(angle);
        offsetY = heightOffset * Math.cos(angle);
      }

      return new double[] {offsetVCenterX, offsetY};
    }
    
    /**
     * @param x1 X-component of first vector
     * @param y1 Y-Component of first vector
     * @param x2 X-component of second vector
     * @param y2 Y-component of second vector
     * @return difference in angles
     */
    private double angleDifference(double x1, double y1, double x2, double y2)
    {
        // Angle in radians from the normalised dot product, between 0 and pi; (1, 0) and (0, 1)
        // give pi/2, about 1.571, just under angleReject. A zero-length vector produces NaN, and
        // any comparison with NaN is false, so it triggers no split or rejection.
        double o1 = Point2D.distance(0.0, 0.0, x1, y1);
        double o2 = Point2D.distance(0.0, 0.0, x2, y2);

        return Math.acos((x1 * x2 + y1 * y2) / (o1 * o2));
    }

    public int getGROW_SIZE()
    {
        return GROW_SIZE;
    }

    /**
     * Four corner points of a placed glyph's box. setCorners stores an axis-aligned box in the
     * listed order, while setCornersPoints keeps whatever array it is given, such as the rotated
     * corners from processStartPoint.
     */
    class GlyphCorners
    {
      // corners [...]
      // [0] lower-left
      // [1] upper-left
      // [2] upper-right
      // [3] lower-right
      Point2D[] pts = new Point2D[4];

      public GlyphCorners()
      {
        for (int i = 0; i < 4; i++)
        {
          Point2D p = new Point2D.Double(0.0, 0.0);
          pts[i] = p;
        }
      }

      /**
       * Copies coordinates into fresh points, so the clone shares no Point2D with this instance.
       */
      public Object clone()
      {
        GlyphCorners gc = new GlyphCorners();
        for (int i = 0; i < 4; i++)
        {
          gc.pts[i].setLocation(pts[i]);
        }
        return gc;
      }

      public void setCorners(Shape shape, AffineTransform glyphTransform)
      {
        Shape shape2;
        shape2 = glyphTransform.createTransformedShape(shape);
        Rectangle2D outer = shape2.getBounds2D();

        // In y-down screen space minY is the top, so these follow the listed order.
        pts[0].setLocation(outer.getMinX(), outer.getMaxY());
        pts[1].setLocation(outer.getMinX(), outer.getMinY());
        pts[2].setLocation(outer.getMaxX(), outer.getMinY());
        pts[3].setLocation(outer.getMaxX(), outer.getMaxY());
      }

      public void setCornersPoints(Point2D[] finalCornersPoints)
      {
        // Keeps the caller's array itself rather than copying it.
        pts = finalCornersPoints;
      }

      public Point2D[] getCorners()
      {
        return pts;
      }
    }

    // line segment being processes
    class SegmentCtl
    {
      boolean abort = false, fits = true;
      /**
       * Outline of all glyphs placed so far.
       */
      GeneralPath s = new GeneralPath();
      /**
       * Axis-aligned boxes of the placed glyphs, published to labelBoxes only on success.
       */
      Vector mbrs = new Vector(24);
      int numSharpTurns;
      /**
       * Current segment; the start is moved forward as segments are consumed.
       */
      double sx, sy, // starting point of line segment specified
             ex, ey; // ending point of line segment specified
      GlyphCorners previousCorners = null; // used to retrieve previous corners
      GlyphCorners previousCorners2 = null; // corners set before previousCorners
      double previousAngle;

      public void setCorners(Shape shape, AffineTransform glyphTransform)
      {
        if(previousCorners != null)
          previousCorners2 = (GlyphCorners) previousCorners.clone();

        if(previousCorners == null)
          previousCorners = new GlyphCorners();

        previousCorners.setCorners(shape, glyphTransform);
      }

      /**
       * Copies the current set into previousCorners2 before storing the new one, so the two sets
       * stay distinct objects.
       */
      public void setCornersPoints(Point2D[] finalCornersPoints)
      {
        if(previousCorners != null)
          previousCorners2 = (GlyphCorners) previousCorners.clone();

        if(previousCorners == null)
          previousCorners = new GlyphCorners();

        previousCorners.setCornersPoints(finalCornersPoints);
      }
    }

    /**
     * Candidate start for a label on one run: its position, the index of the vertex ending its
     * segment, and distFromStart, the label's centre distance along the run used for ordering.
     * compareTo sorts ascending by that distance and reports equal distances as equal.
     */
    class StartingPoint implements Comparable
    {
      private double x;
      private double y;
      private int index = -1;
      private double distFromStart = 0.0;
      private boolean direction = true;

      public StartingPoint(double x, double y, int index, double distFromStart)
      {
        this.x = x;
        this.y = y;
        this.index = index;
        this.distFromStart = distFromStart;
      }

      public void setIndex(int index)
      {
        this.index = index;
      }

      public int getIndex()
      {
        return this.index;
      }

      public void setDistFromStart(double distFromStart)
      {
        this.distFromStart = distFromStart;
      }

      public double getDistFromStart()
      {
        return this.distFromStart;
      }

      public void setX(double x)
      {
        this.x = x;
      }

      public double getX()
      {
        return this.x;
      }

      public void setY(double y)
      {
        this.y = y;
      }

      public double getY()
      {
        return this.y;
      }

      public void setDirection(boolean direction)
      {
        this.direction = direction;
      }

      public boolean getDirection()
      {
        return this.direction;
      }

      /**
       * Returns true when the path ahead runs rightwards. It walks runLength along the run from
       * the point, starting with the vertex ending the point's own segment, and adds each step's
       * length, negated when x falls. From (0, 0) through (3, 4) to (0, 8) with runLength 10 the
       * steps add +5 and -5, sum 0, so the result is false.
       */
      public boolean calculateDirection(double[] x, double[] y, double runLength,
                                        int size)
      {
        // calculate alignment direction using forward points
        double sum = 0.0;
        double rollingSum = 0.0;
        double sx = getX();
        double sy = getY();

        for (int i = getIndex(); i < size; i++)
        {
          double dx = x[i];
          double dy = y[i];
          double hl = Point2D.distance(sx, sy, dx, dy);
          rollingSum += hl;
          // Stops once runLength is covered, counting only the part of the last segment that lies
          // inside it.
          if(rollingSum > runLength)
          {
            // need to interpolate to find starting point
            double ux = (dx - sx) / hl;
            double uy = (dy - sy) / hl;
            double px = sx + ux * (runLength - (rollingSum - hl));
            double py = sy + uy * (runLength - (rollingSum - hl));
            sum += (px < sx ? -1 : 1) * Point2D.distance(sx, sy, px, py);
            break;
          }
          else if(rollingSum == runLength)
          {
            sum += (dx < sx ? -1 : 1) * Point2D.distance(sx, sy, dx, dy);
            break;
          }
          sum += (dx < sx ? -1 : 1) * Point2D.distance(sx, sy, dx, dy);
          sx = dx;
          sy = dy;
        }
        return sum > 0.0;
      }

      public int compareTo(Object o)
      {
        if(((StartingPoint)o).getDistFromStart() < getDistFromStart())
        {
          return 1;
        }
        else if(((StartingPoint)o).getDistFromStart() > getDistFromStart())
        {
          return -1;
        }
        else
        {
          return 0;
        }
      }
    }

    /**
     * One unbroken piece of the path: growable vertex arrays, the count in use, the accumulated
     * length and the StartingPoints found on it. append adds points for long segments as they
     * arrive, and findPercentRuns adds points at fixed fractions once the run is complete; the
     * list stays unsorted until putTextOnPath sorts it.
     */
    class CandidateRuns
    {
      private double[] x;
      private double[] y;
      private Vector runs = new Vector();
      /**
       * Vertices in use; the arrays may be longer.
       */
      private int size = 0;
      /**
       * Sum of segment lengths kept by append, or recomputed by calculateLength.
       */
      private double len = 0;

      public CandidateRuns()
      {
        super();
      }

      public CandidateRuns(int size)
      {
        this();
        this.x = new double[size];
        this.y = new double[size];
      }

      /**
       * Adds a vertex, growing len, and for a segment longer than runLength also records
       * StartingPoints spaced evenly along it; shorter segments only add to len.
       */
      public void append(double x, double y, double runLength)
      {
        if(size >= 1)
        {
          double currDistance =
              Point2D.distance(this.x[size - 1], this.y[size - 1], x, y);

          // break segments longer than runLength into evenly spaced
          // starting points
          if(currDistance > runLength)
          {
            // dist runs of runLength fit, and the leftover is split into dist + 1 equal gaps
            // before, between and after them. From (0, 0) to (0, 25) with runLength 10: dist 2,
            // gap 5/3, run starts at 1.67 and 13.33, their centres 6.67 and 18.33 along a run that
            // began at (0, 0).
            len += currDistance;
            int dist = (int)(currDistance / runLength);
            double runIncrement =
                (currDistance - (runLength * dist)) / (dist + 1);

            double ax = this.x[size - 1];
            double ay = this.y[size - 1];
            double ux = (x - this.x[size - 1]) / currDistance;
            double uy = (y - this.y[size - 1]) / currDistance;

            ensureCapacity(size + dist);

            // Each point's index is size, the slot the new vertex takes, and its distFromStart is
            // its run's centre measured along the whole run.
            for (int i = 0; i < dist; i++)
            {
              runs.add((Object)new StartingPoint(ax +
                                                 ux * ((i + 1) * runIncrement +
                                                       i * runLength),
                                                 ay +
                                                 uy * ((i + 1) * runIncrement +
                                                       i * runLength), size,
                                                 (len - currDistance) +
                                                 ((i + 1) * runIncrement +
                                                  i * runLength) +
                                                 (runLength / 2.0)));
            }
          }
          else
          {
            len += currDistance;
          }
        }
        else
        {
          // The first vertex starts the length count at zero.
          len = 0;
        }

        ensureCapacity(size + 1);
        this.x[size] = x;
        this.y[size++] = y;
      }

      /**
       * Recomputes len from the stored vertices, replacing the accumulated value; an empty run
       * gives 0.
       */
      public double calculateLength()
      {
        if(size == 0)
        {
          return 0;
        }

        len = 0;

        double prevX = x[0];
        double prevY = y[0];
        double xPoint = 0.0, yPoint = 0.0;

        for (int i = 1; i < size; i++)
        {
          double x = this.x[i];
          double y = this.y[i];

          double distance = Point2D.distance(prevX, prevY, x, y);

          len += distance;

          prevX = x;
          prevY = y;
        }

        return len;
      }

      /**
       * Grows when the length is not greater than sizeNeeded, so one slot beyond sizeNeeded stays
       * free; only the first size entries are copied.
       */
      public void ensureCapacity(int sizeNeeded)
      {
        if(x == null || x.length <= sizeNeeded)
        {
          double[] tmp = new double[sizeNeeded + TextPath.GROW_SIZE];

          if(x != null)
          {
            System.arraycopy(x, 0, tmp, 0, size);
          }

          x = tmp;

          tmp = new double[sizeNeeded + TextPath.GROW_SIZE];

          if(y != null)
          {
            System.arraycopy(y, 0, tmp, 0, size);
          }

          y = tmp;
        }
      }

      /**
       * Adds StartingPoints at the fractions in percentsAtWhichToSearch, walking the vertices
       * once; a run shorter than glyphLength gets none.
       */
      public void findPercentRuns(double glyphLength, float[]  percentsAtWhichToSearch)
      {
        // A run with no appended point has no arrays and gets no points.
        if(x == null || y == null)
        {
          return;
        }

        // len is recomputed when it has not been accumulated.
        if(len <= 0.0)
        {
          calculateLength();
        }

        // skip runs shorter than the glyph length
        if(len < glyphLength)
        {
          return;
        }

        // bld array of actual valued to search for
        double[] findLengths = new double[percentsAtWhichToSearch.length];
        // Each target is where a label of glyphLength centred at that fraction would begin,
        // clamped so the label stays on the run. With len 100 and glyphLength 20, 0.5 gives 40, 0
        // gives 0 and 1.0 gives 80.
        for (int i = 0; i < percentsAtWhichToSearch.length; i++)
        {
          findLengths[i] =
              Math.min(len - glyphLength, Math.max(0, (len * percentsAtWhichToSearch[i]) -
                                                   (glyphLength / 2.0)));
        }

        double total =
            0.0, rollingSum =
            0.0, prevX =
            x[0], prevY =
            y[0], lastX = 0.0, lastY = 0.0, percentXPoint = 0.0, percentYPoint =
            0.0;

        int i = 1;
        int percentSearchIdx = 0;

        while (i < size)
        {
          lastX = x[i];
          lastY = y[i];

          double distance = Point2D.distance(prevX, prevY, lastX, lastY);
          rollingSum += distance;

          for (int j = percentSearchIdx;
               j < percentsAtWhichToSearch.length; j++)
          {
            // Targets rise with the fractions, so matching resumes at percentSearchIdx for each
            // segment and stops at the first target still ahead.
            if(rollingSum > findLengths[j])
            {
              // need to interpolate to find starting point
              double ux = (lastX - prevX) / distance;
              double uy = (lastY - prevY) / distance;

              // Interpolates along the segment ending at vertex i, which becomes the point's
              // index; distFromStart is the label's centre.
              percentXPoint =
                  prevX + ux * (findLengths[j] - (rollingSum - distance));
              percentYPoint =
                  prevY + uy * (findLengths[j] - (rollingSum - distance));

              runs.add((Object)new StartingPoint(percentXPoint,
                                                 percentYPoint,
                                                 i,
                                                 findLengths[j] +
                                                 (glyphLength / 2.0)));
              percentSearchIdx++;
            }
            else if(rollingSum == findLengths[j])
            {
              // Exactly on vertex i, so the point's segment is the one that follows, ending at i +
              // 1.
              runs.add((Object)new StartingPoint(lastX, lastY, i + 1,
                                                 findLengths[j] +
                                                 (glyphLength / 2.0)));
              percentSearchIdx++;
            }
            else
            {
              break; // no match
            }
          }

          // keep going while there are still indexes to search 
          if(percentSearchIdx < percentsAtWhichToSearch.length)
          {
            prevX = lastX;
            prevY = lastY;
            i++;
          }
          else
          {
            break;
          }
        }
      }

      public void setX(double[] x)
      {
        this.x = x;
      }

      public double[] getX()
      {
        return x;
      }

      public void setY(double[] y)
      {
        this.y = y;
      }

      public double[] getY()
      {
        return y;
      }

      public void setRuns(Vector runs)
      {
        this.runs = runs;
      }

      public Vector getRuns()
      {
        return runs;
      }

      public void setSize(int size)
      {
        this.size = size;
      }

      public int getSize()
      {
        return size;
      }

      public void setLen(double len)
      {
        this.len = len;
      }

      public double getLen()
      {
        return len;
      }
    }

    /**
     * Glyph data for one placement attempt, read by getGlyphOffset.
     */
    class GlyphVectorInfo
    {
      String txt = null;
      Rectangle2D visualBounds;

      double visualCenterY = 0.0;
      
      /**
       * ngi is the glyph being placed; ngx and ngy are its default-layout position.
       */
      int ngi;
      double ngx, ngy, avgGW; // per glyph current x, y; average glyph width

    }

}
