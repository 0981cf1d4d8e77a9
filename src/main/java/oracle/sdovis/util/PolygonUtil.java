package oracle.sdovis.util;

import java.util.ArrayList;
import java.util.Arrays;

import oracle.spatial.geometry.JGeometry;

/**
 * This class provides utility function for polygon.
 *
 */

public class PolygonUtil {
  public PolygonUtil() {
  }
  
  /**
   * Returns the polygon and curve elements of geom, dropping those much smaller than the largest
   * and simplifying the rest. The array may be shorter than getElements; null input gives null.
   */
  public static JGeometry[] getSimplifiedComponents(JGeometry geom, int simplificationLevel,
                                                int factorToFilterOutComponentsWithSmallerDimension) {
    if (geom == null)
        return null;
    
    JGeometry[] retVal = geom.getElements();
    double maxDimension = 0.0;
    
    // finding the maximum MBR dimension
    for (int i = 0; i < retVal.length; i++) {
        if (retVal[i] != null && (retVal[i].getType() == JGeometry.GTYPE_POLYGON ||
                                retVal[i].getType() == JGeometry.GTYPE_CURVE)) {
            double[] mbrCoords = retVal[i].getMBR();
            // A component's size is the larger side of its MBR.
            double dimensionWidth = Math.max(mbrCoords[2] - mbrCoords[0], mbrCoords[3] - mbrCoords[1]);
            if (dimensionWidth > maxDimension)
                maxDimension = dimensionWidth;
        }    
    }

    int count = 0;
    for (int i = 0; i < retVal.length; i++) {
        if (retVal[i] != null && 
            (retVal[i].getType() == JGeometry.GTYPE_POLYGON ||
             retVal[i].getType() == JGeometry.GTYPE_CURVE)) {
                double[] mbrCoords = retVal[i].getMBR();
                // Keeps a component only if its size times the factor reaches the maximum; with a
                // factor of 5, a component at least 1/5 the size of the largest is kept.
                if (Math.max(mbrCoords[2] - mbrCoords[0],
                    mbrCoords[3] - mbrCoords[1]) * factorToFilterOutComponentsWithSmallerDimension >=
                    maxDimension) {
                    // The simplification tolerance scales with the component's size: size/50 with
                    // the level used by findLabelBox.
                    double d = Math.max(mbrCoords[2] - mbrCoords[0],
                                        mbrCoords[3] - mbrCoords[1]) / simplificationLevel; 
                    retVal[i] = retVal[i].simplify(d);
                    count++;
                } else
                    retVal[i] = null;
            } else
                retVal[i] = null;
    }
    
    // Returns the array unchanged when nothing was filtered out; otherwise copies the kept
    // components into a compact array.
    if (count == retVal.length)
        return retVal;
    else {
        JGeometry[] retVal2 = new JGeometry[count];
        count = 0;
        for (int i = 0; i < retVal.length; i++) {
            if (retVal[i] != null) {
                retVal2[count] = retVal[i];
                count++;
            }
        }
        retVal = retVal2;
    }
    
    return retVal;
  }
  
  public static double[] findLabelBox(JGeometry geom) {
    return findLabelBox(geom, 0.6, 4);
  }

  /**
   * Finds a label box for this polygon.
   * It can, therefore, be slow and consume some extra memory.
   *
   * @param maxYXRatio
   *   maximum ratio between height and width of m.b.r.
   *      of the matching box. Set it to any large value if you don't
   *      have any limit on "shape" of the box
   * @param totalBoxAreaInRatio
   *  factor to decide if multiple boxes should 
   *  be used rather than a single box
   * @return double[] (x1, y1, x2, y2) of the rectangle with 
   *         the maximum area. It does not guarantee that this
   *         rectangle does not touch the shape boundary.
   *         Returns null when the label box cannot be determined
   */
  public static double[] findLabelBox(JGeometry geom, double maxYXRatio, double totalBoxAreaInRatio) {
    // a text label should be placed in this region;
    // finding an m.b.r. with maximum area;
    // aspect ratio of this m.b.r.is X:Y
    
    if (geom.isCircle()) {
        // returning the box inside a circle that comes closest
        // to a square shape:
        double[] mbr = geom.getMBR();
        // Shrinks the MBR by 1/6 of the width on each side and by 1/4 of the height on each side.
        // A 12x12 circle gives an 8x6 box.
        double mbrWidth = mbr[2] - mbr[0];
        double mbrHeight = mbr[3] - mbr[1];
        mbr[0] = mbr[0] + mbrWidth / 6;
        mbr[2] = mbr[2] - mbrWidth / 6;
        mbr[1] = mbr[1] + mbrHeight / 4;
        mbr[3] = mbr[3] - mbrHeight / 4;
        return mbr;
    } 
    else if (geom.isRectangle()) {
        return geom.getMBR();
    } else {
        final int YDIVIDER = 50;
        final int MAX_COMPONENT_COUNT = 5;
        JGeometry[] comp = getSimplifiedComponents(geom, YDIVIDER, MAX_COMPONENT_COUNT);
        if (comp == null)
            return null;
        double[] maxRect = null;
        Double[][] points = null;
        for (int i = 0; i < comp.length; i++) {
            if (comp[i] != null && shouldFindLabelBox(comp[i])) {
                double[] mbr = comp[i].getMBR();
                // Number of horizontal scan lines across the component's MBR; the middle line, 15,
                // is used for the first box.
                final int maxY = 31;

                points = findHorizontalIntersectionsForSimplePolygon(
                    comp[i], mbr[1], mbr[3], maxY);
                
                // The divisor of maxY+1 places line i at mbr[1]+(i+1)*yIncrement, strictly inside
                // the MBR.
                double yIncrement = (mbr[3] - mbr[1]) / (maxY + 1);
                
                int y = maxY / 2;

                // Returns -1 when that line has fewer than two crossings; points[y] can also be
                // null when no crossing fell on it.
                int idx = points[y] == null ? -1 : findLongestSegment(points[y]);
                if (idx < 0)
                    continue;
                double w = points[y][idx + 1] - points[y][idx];
                // growing the largest possible rectangle
                // for this point
                int bestY = y;
                double maxWidth = w;
                
                double x1 = points[y][idx];
                double x2 = points[y][idx + 1];
                
                double mbry = mbr[1] + (y + 1) * yIncrement;
                
                double[] box = getOptimalBox(
                    points, mbr, yIncrement, maxY, x1,
                    x2, mbry, bestY, maxYXRatio);
                    
                for (y = 0; y < maxY; y++) {
                    idx = points[y] == null ? -1 : findLongestSegment(points[y]);
                    if (idx < 0)
                        continue;
                    double[] box2 = getOptimalBox(
                        points, mbr, yIncrement, maxY,
                        points[y][idx], points[y][idx + 1], mbr[1] + (y + 1) * yIncrement, y, maxYXRatio);

                    // A box from another line replaces the current one only when its area exceeds
                    // totalBoxAreaInRatio times the current area; with the default of 4, it must
                    // be more than four times larger.
                    if (getRectangleArea(box) * totalBoxAreaInRatio < getRectangleArea(box2))
                        box = box2;
                }
                
                // Across components, the box with the largest area wins.
                if (maxRect == null || getRectangleArea(box) > getRectangleArea(maxRect))
                    maxRect = box;
            }
        }
        return maxRect;
   }
}

// returns box (x1, y1, x2, y2)
private static double[] getOptimalBox(Double[][] pointArr, 
                            double[] mbr, 
                            double yIncrement, 
                            int maxY,
                            double x1, 
                            double x2, 
                            double y0,
                            int minY, 
                            double maxYXRatio) {
   // initial box in search for optimal box points
   double[] box = new double[4];
   box[0] = x1;
   box[1] = y0;
   box[2] = x2;
   box[3] = y0;
   
   // initial width of the box
   double w = x2 - x1;
   int bottomNotReached = 1;
   int topNotReached = 1;
   // Grows from line minY, with y going up and y2 going down, one line per step. Each step takes
   // the direction that gives the larger area.
   for (int y = minY + 1, y2 = minY - 1; bottomNotReached != 0 || topNotReached != 0;) {
       if (y >= maxY) {
            topNotReached = 0;
       }
       if (y2 < 0) {
            bottomNotReached = 0;
       }
       double[] box1 = null;
       double[] box2 = null;
       if (topNotReached != 0) {    
            box1 = expandBox(box, pointArr[y], mbr[1] + (y + 1) * yIncrement);
       }
       if (bottomNotReached != 0){
            box2 = expandBox(box, pointArr[y2], mbr[1] + (y2 + 1) * yIncrement);
       }  
       double[] box3 = null;
       // only the chosen direction advances; the other index is held back
       if (getRectangleArea(box1) >= getRectangleArea(box2)) {
            box3 = box1;
            if (bottomNotReached != 0) {
                y2++;
            }
       } else {
            box3 = box2;
            if (topNotReached != 0) {
                y--;
            }
       }
       
       // Stops when neither direction can extend, when the area shrinks, or when height exceeds
       // width times maxYXRatio.
       if (box3 == null || getRectangleArea(box3) < getRectangleArea(box) || (box3[2] - box3[0]) * maxYXRatio < box3[3] - box3[1])
            break;

       box = box3;
       // Combined with the decrement or increment above, the direction not chosen stays on the
       // same line for the next step.
       y++;
       y2--;
   }
   return box;
}

// returns rectangle r extended to height y over the widest part of
// segment that overlaps the x range of r; returns null if there is no such part

private static double[] expandBox(double[] r, Double[] segment, double y) {   
    double x1 = r[0];
    double x2 = r[2];
   
    // Intersections come in sorted x pairs, each pair spanning an inside interval.
    if (segment.length < 2)
        return null;
        
    double maxInterval = 0;
    double bestX1 = r[0];
    double bestX2 = r[2];
    for (int i = 1; i < segment.length; i += 2) {
        double x3 = segment[i - 1];
        double x4 = segment[i];
        // Pairs are sorted, so once a pair starts at or after x2, no later pair can overlap the
        // range.
        if (x3 >= x2)
            break;
        if (x4 <= x1)
            continue;
        
        double ix3 = Math.max(x3, x1);
        double ix4 = Math.min(x4, x2);
        
        if (ix4 <= ix3)
            continue;
        
        double w = ix4 - ix3;
        if (w > maxInterval) {
            maxInterval = w;
            bestX1 = ix3;
            bestX2 = ix4;
        }
    }
    if (maxInterval <= 0)
        return null;
        
    double[] resultRect = new double[4];
    resultRect[0] = bestX1;
    // The height grows to include y, while the width narrows to the best overlap; this makes the
    // box the intersection of interior intervals.
    resultRect[1] = Math.min(r[1], y);
    resultRect[2] = bestX2;
    resultRect[3] = Math.max(r[3], y);
    return resultRect;
}


private static int[] findLongestSegment(Double[][] array) {
    int longestPoint = -1;
    int longestIdx = -1;
    double longestWidth = 0;
    for (int idx = 0; idx < array.length; idx++) {
        if (array[idx].length < 2)
            continue;

        for (int i = 1; i < array[idx].length; i += 2) {
            double w = array[idx][i] - array[idx][i - 1];
            if (w > longestWidth) {
                longestWidth = w;
                longestPoint = i - 1;
                longestIdx = idx;
            }
        }
    }
    if (longestPoint < 0)
        return null;
        
    int[] retValue = new int[2];
    retValue[0] = longestPoint;
    retValue[1] = longestIdx;
    return retValue;
}

private static int findLongestSegment(Double[] array) {
    int longestPoint = -1;
    double longestWidth = 0;
    if (array.length < 2)
        return -1;
        
    for (int i = 1; i < array.length; i += 2) {
        double w = array[i] - array[i - 1];
        if (w > longestWidth) {
            longestWidth = w;
            longestPoint = i - 1;
        }
    }
    return longestPoint;
}


private static Double[][] findHorizontalIntersectionsForSimplePolygon(JGeometry geom, 
               double minY, double maxY, int pointsInHeightCount) {
    int[] elemInfo = geom.getElemInfo();
    // elemInfo holds triplets of offset, etype and interpretation; offsets are 1-based, hence the
    // -1 below.
    int elemCount = elemInfo.length / 3;
    int dim = geom.getDimensions();
    
    double[] coordArray = geom.getOrdinatesArray();
    
    // array for storing points for every height value
    ArrayList[] pointArr = new ArrayList[pointsInHeightCount];

    for (int idx = 0; idx < pointArr.length; idx++)
        pointArr[idx] = new ArrayList(10);

    for (int idx = 0; idx < elemCount; idx++) {
        int startordinate = elemInfo[idx * 3] - 1;
        int endordinate = coordArray.length;
        // An element's ordinates end where the next element starts, or at the end of the array for
        // the last element.
        if (elemInfo.length > idx * 3 + 3)
            endordinate = elemInfo[idx * 3 + 3] - 1;
        // Only polygon-ring elements contribute crossings; an etype%10 equal to 3 covers both
        // exterior and interior rings.
        if (elemInfo[1 + idx * 3] % 10 == JGeometry.GTYPE_POLYGON) {
            if (elemInfo[2 + idx * 3] == 3) {
                // A rectangle given by two corners.
                // There is no reason to call general function for that.
                addHorizontalIntersectionsForRectangle(
                    pointArr, minY, maxY, pointsInHeightCount, coordArray, dim, startordinate, endordinate);
            } else {
                addHorizontalIntersectionsForRing(
                    pointArr, minY, maxY, pointsInHeightCount, coordArray, dim, startordinate, endordinate);
            }
        }
    }

    Double[][] retValue = new Double[pointArr.length][];
    for (int idx = 0; idx < pointArr.length; idx++) {
        ArrayList list = pointArr[idx];
        // sort to guarantee the right order of x-coordinates
        
        if (list != null && list.size() > 0) {
            retValue[idx] = new Double[list.size()];
            retValue[idx] = (Double[])list.toArray(retValue[idx]);
            // Sorting pairs the crossings into inside intervals by even-odd order, so rings and
            // holes combine correctly.
            Arrays.sort(retValue[idx]);
        }
    }
    return retValue;
  }

private static void addHorizontalIntersectionsForRectangle(ArrayList[] pointArr, 
    double minY, double maxY, int pointsInHeightCount,
    double[] coordArray, int dim,
    int startordinate, int endordinate) {
    double x1 = coordArray[startordinate];
    double y1 = coordArray[startordinate + 1];
    
    double x2 = coordArray[startordinate + dim];
    double y2 = coordArray[startordinate + 1 + dim];

    if (x1 > x2) {
        double x = x1;
        x1 = x2;
        x2 = x;
    }
     
    if (y1 > y2) {
        double y = y1;
        y1 = y2;
        y2 = y;
    }

    // Line idx lies at minY+(idx+1)*yIncrement, matching the ring case and the positions callers
    // assume.
    double yIncrement = (maxY - minY) / (pointsInHeightCount + 1);
    double y = minY + yIncrement;
    for (int idx = 0; idx < pointsInHeightCount; idx++) {
        if (y >= y1) {
            if (y <= y2) {
                pointArr[idx].add(new Double(x1));
                pointArr[idx].add(new Double(x2));
            }
        }
        y += yIncrement;
    }
}

private static void addHorizontalIntersectionsForRing(ArrayList[] pointArr, 
    double minY, double maxY, int pointsInHeightCount,
    double[] coordArray, int dim,
    int startordinate, int endordinate) {
    double x1;
    double x2;
    double y1;
    double y2;
    int yIndex1 = -1;
    int yIndex2 = -1;
    // Line i lies at minY+(i+1)*yIncrement; with 31 lines, the span is split into 32 steps.
    double yIncrement = (maxY - minY) / (pointsInHeightCount + 1);

    for (int ordinate = startordinate + dim; ordinate < endordinate; ordinate += dim) {
        x1 = coordArray[ordinate - dim];
        y1 = coordArray[ordinate - dim + 1];
        x2 = coordArray[ordinate];
        y2 = coordArray[ordinate + 1];

        yIndex1 = findLowerYIdx(minY, maxY, pointsInHeightCount, yIncrement, y1);
        yIndex2 = findLowerYIdx(minY, maxY, pointsInHeightCount, yIncrement, y2);

        // Both ends fall between the same pair of lines, so the edge crosses none of them.
        if (yIndex1 == yIndex2)
            continue;

        if (yIndex1 <= 0 && yIndex2 <= 0)
            continue;

        if (yIndex1 >= pointsInHeightCount && yIndex2 >= pointsInHeightCount)
            continue;

        int startIndex = yIndex1;
        int endIndex = yIndex2;
        if (startIndex > endIndex) {
            int k = startIndex;
            startIndex = endIndex;
            endIndex = k;
        }

        if (startIndex < 0)
            startIndex = 0;

        // Line indices run from 0 to pointsInHeightCount-1. The loop visits indices startIndex up
        // to endIndex-1, each being a line crossed between the end buckets.
        if (endIndex > pointsInHeightCount)
            endIndex = pointsInHeightCount;

        for (int i = startIndex; i < endIndex; i++) {
            double y = minY + (i + 1) * yIncrement;
            double x = getHorizontalIntersection(x1, y1, x2, y2, y);

            // NEGATIVE_INFINITY marks a line that the edge does not reach.
            if (x != Double.NEGATIVE_INFINITY) {
                pointArr[i].add(new Double(x));

                //  Adding the point itself in case of a horizontal segment
                if (y1 == y2)
                    // the line is horizontal
                    pointArr[i].add(new Double(x2));

                // A vertex exactly on a line counts twice when the ring touches the line there
                // without crossing it, keeping the crossing count even.
                if (y2 == y && shouldDuplicateEndPoint(coordArray, dim, ordinate + 1))
                   // the end point lies exactly on the line, adding it twice
                   pointArr[i].add(new Double(x));
            }
        } // end for
    } // end for
}

private static boolean shouldDuplicateEndPoint(double[] coordArray, int dim, int endPointIndex) {
    double x0 = coordArray[endPointIndex - dim];

    double x1 = Double.NaN;

    double y = coordArray[endPointIndex];
    if (coordArray.length > endPointIndex + dim) {
        x1 = coordArray[endPointIndex + dim];
    } else {
        // this is the end of the ring
        if (coordArray[0] != coordArray[endPointIndex - 1] &&
            coordArray[1] != y) {
            // this is the case when the polygon is invalid, an not closed
            x1 = coordArray[1];
        } else
            return false;
    }
    // The values compared here are the ones read above from the ordinate array, not true y values,
    // so this check depends on the layout of the array.
    if ((x0 <= y && x1 <= y)
        || (x0 >= y && x1 >= y))
        return true;
    return false;
}

private static double[] createPoint(double x, double y) {
    double[] xy = new double[2];
    xy[0] = x;
    xy[1] = y;
    return xy;
}

private static int findLowerYIdx(double minY, double maxY, int pointsInHeightCount,
                                 double yIncrement, double y) {
   if (y < minY)
       return -1;
   if (y > maxY)
       return pointsInHeightCount + 1;
   if (y == minY)
       return 0;
   if (y == maxY)
       return pointsInHeightCount;

   // Truncation gives the bucket below y; a point just above line k yields k+1 because the lines
   // sit at (i+1)*yIncrement.
   return (int)((y - minY) / yIncrement);
}

/**
 * Finds horizontal intersection for the segment defined by x1, y1, x2, y2
 * @param x1 x of the segment start
 * @param y1 y of the segment start
 * @param x2 x of the segment end
 * @param y2 y of the segment end
 * @param y - the value of the horizontal line
 * @return x of the intersection, or Double.NEGATIVE_INFINITY if there is none
 */
private static double getHorizontalIntersection(
    double x1, double y1, double x2, double y2, double y) {
    if ((y1 > y && y2 > y) || (y1 < y && y2 < y)) {
        // No physical intersection for this point
        return Double.NEGATIVE_INFINITY;                
    }
    // A vertex exactly on the line returns its own x without interpolation, which avoids rounding
    // error.
    if (y1 == y) // the beginning of the segment is on the line
        return x1;

    if (y2 == y) // the end of the segment is on the line
        return x2;

    // Linear interpolation along the edge. The guards above ensure y2 != y1 is reached only when y
    // lies strictly between them.
    return x1 + (y - y1) * (x2 - x1) / (y2 - y1);
}

private static double getRectangleArea(double[] mbr) {
    // A null box has area 0, so a failed expansion never beats an existing box.
    if (mbr == null)
        return 0;

     return (mbr[2] - mbr[0]) * (mbr[3] - mbr[1]);
}

// returns the average of the vertices

 private static double[] getCenter(JGeometry geom) {
    double[] coordArray = geom.getOrdinatesArray();
    int dim = geom.getDimensions();
    double x = 0;
    double y = 0;
    for (int ordinate = 0; ordinate < coordArray.length; ordinate += dim) {
        x += coordArray[ordinate];
        y += coordArray[ordinate + 1];
    }

    double[] retValue = new double[2];
    int count = coordArray.length / dim;
    retValue[0] = x / count;
    retValue[1] = y / count;
    return retValue;
 }

 private static boolean shouldFindLabelBox(JGeometry geom) {
    // no label box for points, lines, multipoints and multilines
    if (geom.getType() == JGeometry.GTYPE_CURVE ||
        geom.getType() == JGeometry.GTYPE_POINT ||
        geom.getType() == JGeometry.GTYPE_MULTICURVE ||
        geom.getType() == JGeometry.GTYPE_MULTIPOINT)
        return false;
    
    return true;    
 }
}
