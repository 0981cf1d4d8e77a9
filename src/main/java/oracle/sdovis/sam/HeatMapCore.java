package oracle.sdovis.sam;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;

import oracle.mapviewer.share.stylex.HeatMapStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.Theme;
import oracle.sdovis.VectorRenderer;
import oracle.sdovis.VisContext;
import oracle.spatial.util.RTree;

/**
 * Class for generating a heatmap based on the passed in set of geometry
 * features.
 * To use this class you must specify a grid size. You will then be given a
 * gridWidth x gridHeight grid to store values in. This must be filled in with
 * numbers to be used to align the colors. You will then specify a color
 * argument in order to extract the matching color.
 */
public class HeatMapCore {
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    // STEP 1: User should set these
    int         gridWidth = 0;
    int         gridHeight = 0;

    // STEP 2: Set this to determine which pixels to have a color assigned to them
    double      minCoordX = 0;
    double      maxCoordX = 0;
    double      minCoordY = 0;
    double      maxCoordY = 0;

    // STEP 3a: Use this to reference which features are available
    Theme       dataTheme = null;
    
    // STEP 3b:
    double[][]  grid = null;
    
    double      minGridCellValue = 0;
    double      maxGridCellValue = 0;
    double      gridCellValueRange = 0;

    RTree		rTree = null;
    
    // Data grid properties
    double      cellWidth = 0;
    double      cellHeight = 0;
    
    /**
     * Negative means no custom radius, so computeHeatMap derives a rule-of-thumb bandwidth.
     */
    double      spotlightRadiusPx = -1d;
    
    VisContext  vc = null;
    
    /**
     * Shared returned instance; callers must not add to it.
     */
    private static ArrayList   emptyList = new ArrayList(1);
    
    // Parameters: method 1 = KDE, 2 = IDW, 3 = grid counts
    private int               method = 1;
    private HeatMapStyleModel styleModel = null;
    

    /**
     * Usual constructor.
     * @param theWidth grid's width.
     * @param theHeight grid's height.
     * @param hmsm heat map style model, provides the method (KDE, IDW or grid counts)
     * @param spotlightRadiusPx The custom bandwidth (h) to use when estimating,
     *                          if specified. If not specified pass in -1 when
     *                          calling this method.
     */
    public HeatMapCore(int theWidth, int theHeight, HeatMapStyleModel hmsm,
            double spotlightRadiusPx) {
        if (theWidth <= 0 || theHeight <= 0) {
            throw new IllegalArgumentException("Invalid grid dimension specified.");
        }
        // STEP 1: fill in grid width/height for storage purposes
        gridWidth = theWidth;
        gridHeight = theHeight;

        try {
        	// Indexed as grid[x][y], column first.
        	grid = new double[gridWidth][gridHeight];
        } catch(OutOfMemoryError oom) {
        	throw new IllegalArgumentException("Out of memory error caused by grid allocation.", oom);
        }
        
        styleModel = hmsm;

        method = hmsm.getMethod();
        
        this.spotlightRadiusPx = spotlightRadiusPx;

        // Grid counts have no bandwidth-based maximum. For the other methods, when a global range
        // is enforced and no maximum is stored yet (negative), one is estimated once and cached on
        // the style model for this radius. A radius not given (negative) has no estimate, as
        // computeHeatMap then works out its bandwidth from the data.
        if ((hmsm.getMethod() != 3) && this.spotlightRadiusPx >= 0 &&
                hmsm.isGlobalCellValueRangeEnforced() &&
                hmsm.getGlobalMaxCellValue(this.spotlightRadiusPx) < 0) {
            double ug = estimateGlobalMaxCellValue(
                    (int) hmsm.getMaxPointsInSpotlight(),
                    this.spotlightRadiusPx,
                    hmsm);
            hmsm.setGlobalMaxCellValue(ug, this.spotlightRadiusPx);
        }
    }

    /**
     * Assigns/reassigns the data theme to use data from. 
     * @param theTheme vector data source
     * @param vc visualization context
     */
    public void setDataTheme(Theme theTheme, VisContext vc) {
        dataTheme = theTheme;
        this.vc = vc;
        // Cleared first so a null theme leaves no stale index.
        this.rTree = null;

        if (theTheme != null) {
            if( styleModel.getMethod() != 3 ) {
                // buildRTree() will call getStyledFeature to get the point feature
                buildRTree();
            } else {
                // grid counts need no RTree, only the point locations
                buildDataLocations();
            }
        }
    }

    /**
     * Returns the data theme currently used for data.
     * @return Theme
     */
    public Theme getDataTheme() {
        return dataTheme;
    }

    public void setCoordBounds(double minCoordX, double maxCoordX,
        double minCoordY, double maxCoordY) {
        this.minCoordX = minCoordX;
        this.maxCoordX = maxCoordX;
        this.minCoordY = minCoordY;
        this.maxCoordY = maxCoordY;

        // Cell size in coordinate units. For example, a 0..1000 x range on a 100-wide grid gives
        // 10.
        cellWidth = (this.maxCoordX - this.minCoordX) / gridWidth;
        cellHeight = (this.maxCoordY - this.minCoordY) / gridHeight;
    }

    /**
     * Returns an array containing:
     * double[0]: minCoordX
     * double[1]: maxCoordX
     * double[2]: minCoordY
     * double[3]: maxCoordY
     * @return double[]
     */
    public double[] getCoordBounds() {
        double[] coordBounds = {this.minCoordX, this.maxCoordX,
            this.minCoordY, this.maxCoordY};
        return coordBounds;
    }

    public int getGridWidth() {
        return gridWidth;
    }

    public int getGridHeight() {
        return gridHeight;
    }

    /**
     * Rule of thumb bandwidth factor: 0.68 * n^(-1/5), where n is the
     * number of data points.
     */
    protected double classicBandwidth(int theNumPoints) {
        // For example, with n = 32, 32^-0.2 = 0.5, so the factor is 0.34.
        double bestPractice = 0.68 * Math.pow((double) theNumPoints, -1d * 0.20);
        return bestPractice;
    }


    /**
     * Given a query point coordinates and a set of neighbouring data
     * points, estimates density there via Kernel Density Estimation.
     *
     * @param qx query point x
     * @param qy query point y
     * @param neighbours list of neighbouring StyledFeatures
     * @param bandwidth
     * @return double the estimated density
     */
    protected static double kEstimate(double qx, double qy, List neighbours,
        double bandwidth) {
        StyledFeature feature = null;

        double density = 0d;
        double hSq = bandwidth * bandwidth;
        double dataX, dataY;
        double distSq;
        for (int i = 0; i < neighbours.size(); i++) {
        	feature = (StyledFeature) neighbours.get(i); 

            dataX = feature.getX();
            dataY = feature.getY();

            distSq = (dataX - qx) * (dataX - qx) + (dataY - qy) * (dataY - qy);

            // Points outside the bandwidth circle add nothing.
            if (distSq > hSq){
                continue;
            } else {
                // Epanechnikov-style kernel 3/(pi*h^2) * (1 - d^2/h^2)^2. At distance 0 with h = 1
                // it adds about 0.955.
                double term = (1 - distSq/hSq);
                density += 3 * (term * term) / (Math.PI*hSq);
                continue;
            }
        }
        return density;
    }
    
    /**
     * Given a query point coordinates and a set of neighbouring data
     * points, return an IDW interpolated value for the query point.
     *
     * @param qx query point x
     * @param qy query point y
     * @param dataTree list of neighbouring StyledFeatures from which to get
     *      weights. Coords should be in pixels.
     * @param bandwidth pixels
     * @return double the estimated density at qx,qy
     */
    protected static double idw(double qx, double qy, List dataTree, double bandwidth) {
        double density = 0;
        double hSq = bandwidth * bandwidth;
        double dataX, dataY;

        // first compute denominator...
        StyledFeature data = null;

        // The normalising sum covers only points within the bandwidth, the same points the second
        // loop weighs.
        double denominator = 0;
        for (int i = 0; i < dataTree.size(); i++) {
        	data = (StyledFeature) dataTree.get(i); 
            dataX = data.getX();
            dataY = data.getY();
            double distSq = (dataX - qx) * (dataX - qx) + (dataY - qy) * (dataY - qy);
            if (distSq > hSq) {
                continue;
            }
            if (distSq == 0d) {
                // A point exactly on the query point takes its own value.
                return data.getWeight() == 0d ? 1d : data.getWeight();
            }
            denominator += wk(qx, qy, data, bandwidth);
        }

        for (int i = 0; i < dataTree.size(); i++) {
        	data = (StyledFeature) dataTree.get(i); 
            dataX = data.getX();
            dataY = data.getY();

            double distSq = (dataX - qx) * (dataX - qx) + (dataY - qy) * (dataY - qy);
            if (distSq > hSq) {
                continue;
            }

            double numerator = data.getWeight();
            
            double weightedDist = wk(qx, qy, data, bandwidth);
            
            // In case we have some functional data sources where the weight is currently empty
            // we will assume a value of 1 if it is 0.0
            if (numerator == 0d) {
                numerator = 1d;
            }
            
            // A point exactly on the query point was handled in the first loop, so wk stays
            // finite here.
            density += ((weightedDist / denominator) * numerator); 
        }
        
        return density;
    }

    /**
     * Returns the inverse squared Euclidean distance between a query point
     * qx, qy and a data point.
     * @param qx
     * @param qy
     * @param data
     * @param bandwidth unused
     * @return the weight, 0 if data is null
     */
    protected static double wk(double qx, double qy, StyledFeature data, double bandwidth) {
        if (data == null) {
            return 0;
        }

        double xDelta = 0;
        double yDelta = 0;

        xDelta = qx - data.getX();
        yDelta = qy - data.getY();

        // Inverse squared distance. For example, deltas of 3 and 4 give 1/25.
        return 1d/ ((xDelta*xDelta) + (yDelta*yDelta));
    }

    /**
     * Builds a new RTree over the point locations of the data theme's
     * features.
     */
    protected void buildRTree() {
        // create empty tree
        rTree = new RTree(2, 100, 5);
        
        int size = dataTheme.size();
        
        // Never read.
        int maxFinest = 10000;
        
        double[][][] boundingBoxes;
        Object[] records;
        boundingBoxes = new double[size][][];
        records = new Object[size];
        
        long start = System.currentTimeMillis();

        // add geometries to the array
        StyledFeature feature = null;
        for (int i = 0; i < size; i++) {
        	feature = dataTheme.getStyledFeature(i);
        	
            boundingBoxes[i] = new double[2][];
            boundingBoxes[i][0] = new double[2];
            boundingBoxes[i][1] = new double[2];
            double featureX = 0;
            double featureY = 0;
            
            // A null feature, or one with no point, is indexed at (0,0) so that record indexes
            // stay aligned with theme indexes.
            if( feature != null ) {
                // returns null if no point is available
                Point2D p2d = VectorRenderer.getPointOfPointFeature(feature, vc);
                if (p2d != null) {
                    featureX = p2d.getX();
                    featureY = p2d.getY();
                }
            }

            boundingBoxes[i][0][0] = featureX;
            boundingBoxes[i][0][1] = featureX;
            boundingBoxes[i][1][0] = featureY;
            boundingBoxes[i][1][1] = featureY;

            records[i] = feature;
        }

        // pack R-tree that includes all geometries
        try {
            rTree.packTree(boundingBoxes, records);
        } catch (Exception ex) {
            ex.printStackTrace();
            rTree = null;
        }

        long end = System.currentTimeMillis();
        long elapsed = end - start;
        log.finest("Elapsed time building HeatMap RTree: " + elapsed
            + " milliseconds for " + size + " geometries");
    }

    
    /**
     * Like buildRTree, but only calls getPointOfPointFeature on all the
     * styled features of the theme, without building an index.
     */
    protected void buildDataLocations() {
        int size = dataTheme.size();
        
        long start = System.currentTimeMillis();

        // iterate over all geometries to set their locations
        StyledFeature feature = null;
        for (int i = 0; i < size; i++) {
        	feature = dataTheme.getStyledFeature(i);
        	
            if( feature != null ) {
                // The result is discarded. The call is kept because computeGridCounts later reads
                // feature.getPoint().
                VectorRenderer.getPointOfPointFeature(feature, vc);
            }
        }

        long end = System.currentTimeMillis();
        long elapsed = end - start;
        log.finest("Elapsed time building HeatMap data locations: " + elapsed
            + " milliseconds for " + size + " geometries");
    }
    
    protected ArrayList findNeighbours(double[][] bounds) {
        if( rTree == null ) {
            return emptyList;
        }
        ArrayList neighbours = new ArrayList(250);
        // The list is filled by the search. A false result returns the shared empty list.
        if(rTree.search(bounds, neighbours)) {
            return neighbours;
        } else {
            return emptyList;
        }
    }

    /**
     * After passing in the extent of the data and the coordinate system,
     * this one computes the heat map internally so that it can be queried.
     * The grid values are stored in the grid array (indexed by cell).
     */
    public double[][] computeHeatMap() throws Exception {
        if (styleModel.getMethod() == 3) {
            return computeGridCounts();
        }

        //BRUTE FORCE
        if ((maxCoordX - minCoordX == 0) || (maxCoordY - minCoordY == 0)) {
            throw new Exception("Must specify valid coordinate bounds first.");
        }
        
        // Seeded with infinities so the first cell sets both extremes.
        minGridCellValue = Double.POSITIVE_INFINITY;
        maxGridCellValue = Double.NEGATIVE_INFINITY;
        int totalNeighbours = 0;
        
        long start = System.currentTimeMillis();
        double bandwidth = spotlightRadiusPx;
        if( bandwidth < 0d ) {
            // default to using the rule of thumb
            // use 0.55
            bandwidth = ((maxCoordY - minCoordY) * classicBandwidth(this.dataTheme.size()) * 0.55);
        }
        
        for (int w = 0; w < gridWidth; w++) {
        	for (int h = 0; h < gridHeight; h++) {
                // Samples the centre of each cell.
                double gridCellX = minCoordX + (cellWidth * w) + (cellWidth / 2);
                double gridCellY = minCoordY + (cellHeight * h) + (cellHeight / 2);
                double[][] bounds = new double[2][];
                bounds[0] = new double[2];
                bounds[1] = new double[2];

                // A square query window that encloses the bandwidth circle; the estimators then
                // drop the corners.
                bounds[0][0] = gridCellX - bandwidth;
                bounds[0][1] = gridCellX + bandwidth;
                bounds[1][0] = gridCellY - bandwidth;
                bounds[1][1] = gridCellY + bandwidth;
                
                double density = 0;
                ArrayList neighbours = this.findNeighbours(bounds);

                if (method == 2) {
                    density = idw(gridCellX, gridCellY, neighbours, bandwidth);
                } else {
                    density = kEstimate(gridCellX, gridCellY, neighbours, bandwidth);
                }
                grid[w][h] = density;

                if (minGridCellValue > density) {
                    minGridCellValue = density;
                }
                if (maxGridCellValue < density) {
                    maxGridCellValue = density;
                }
                
                // This maximum is tracked but never used after the loop.
                int totalGridNeighbours =
                    neighbours == null ? 0 : neighbours.size();
                if (totalNeighbours < totalGridNeighbours) {
                    totalNeighbours = totalGridNeighbours;
                }
        	}
        }

        gridCellValueRange = maxGridCellValue - minGridCellValue;

        long elapsed = System.currentTimeMillis() - start;
        log.finest("Time spent on computing heat map: " + elapsed + "ms." +
            " Grid size: " + gridWidth + " x " + gridHeight + "." +
            " bandwidth: " + bandwidth + ".");
        return grid;
    }
    
    
    private double[][] computeGridCounts() throws Exception {
        //BRUTE FORCE
        if ((maxCoordX - minCoordX == 0) || (maxCoordY - minCoordY == 0)) {
            throw new Exception("Must specify valid coordinate bounds first.");
        }
        
        minGridCellValue = Double.POSITIVE_INFINITY;
        maxGridCellValue = Double.NEGATIVE_INFINITY;
        
        for (int w = 0; w < gridWidth; w++) {
            Arrays.fill(grid[w], 0d);
        }
        int totalThemeFeatures = dataTheme.size();

        long start = System.currentTimeMillis();
        
        StyledFeature feature = null;
        for (int i = 0; i < totalThemeFeatures; i++) {
            feature = dataTheme.getStyledFeature(i);
            // Relies on buildDataLocations having set the points; a null feature would throw here.
            Point2D p = feature.getPoint();
            if( p == null ) {
                continue;
            }
            int cellX = (int) p.getX();
            int cellY = (int) p.getY();
            
            // This way we do not need a cellWidth if the geometry adapter
            // uses the grid coordinates: cells exactly one unit wide that start at zero.
            if( cellWidth != 1d || minCoordX != 0d ) {
                // Floors the offset from the minimum. For example, with cellWidth 10 and
                // minCoordX 0, x = 14 maps to cell 1 and x = -1 to cell -1, which is dropped.
                cellX = (int) Math.floor((p.getX() - minCoordX) / cellWidth);
            }
            if( cellHeight != 1d || minCoordY != 0d ) {
                cellY = (int) Math.floor((p.getY() - minCoordY) / cellHeight);
            }
            
            // Points outside the grid are dropped.
            if( cellX < 0 || cellX >= gridWidth ||
                cellY < 0 || cellY >= gridHeight ) {
                continue;
            }
            
            grid[cellX][cellY] += feature.getWeight();
            // The extremes cover only cells that were touched, so empty cells (0) may lie below
            // minGridCellValue.
            if (minGridCellValue > grid[cellX][cellY]) {
                minGridCellValue = grid[cellX][cellY];
            }
            if (maxGridCellValue < grid[cellX][cellY]) {
                maxGridCellValue = grid[cellX][cellY];
            }
        }

        gridCellValueRange = maxGridCellValue - minGridCellValue;

        long elapsed = System.currentTimeMillis() - start;
        log.finest("Time spent on computing heat map grid counts: " + elapsed + "ms." +
            " Grid size: " + gridWidth + " x " + gridHeight + ".");
        return grid;
    }

    static Color TRC = new Color(0, 0, 0,0); // FULLY Transparent Color
    /**
     * Get a color ready to be used in your own pixel buffer's specific
     * context. The first color is returned when all grid cells have the
     * same value.
     */
    public Color getMatchingColor(int x, int y, Color[] colors,
            double spotlightRadius) {
        // A flat grid, or one never computed, gets the first colour; this also avoids dividing by
        // zero.
        if (this.gridCellValueRange == 0) {
            return colors[0];
        }

        double matchFactor = 0d;
        if (styleModel.isGlobalCellValueRangeEnforced() &&
                styleModel.getGlobalMaxCellValue(spotlightRadius) >= 0d) {
            // Normalises against the global maximum with 0 as the floor, so colours are comparable
            // across maps.
            matchFactor = (this.grid[x][y] - 0d) / styleModel.getGlobalMaxCellValue(spotlightRadius);
        } else {
            matchFactor = (this.grid[x][y] - this.minGridCellValue) / this.gridCellValueRange;
        }
        // For example, a factor of 0.5 with 5 colours gives index 2.
        int cidx = (int) Math.floor(matchFactor * (colors.length - 1));

        // Clamps values outside the range, such as ones above the global maximum.
        if (cidx < 0) {
            cidx = 0;
        }
        if (cidx >= colors.length) {
            cidx = colors.length - 1;
        }
        return colors[cidx];
    }
    
    public void setSpotlightRadius(double spotlightRadius) {
        spotlightRadiusPx = spotlightRadius;
    }
    
    public double getSpotlightRadius() {
        return spotlightRadiusPx;
    }

    /**
     * Default is 1 (KDE); 2 is IDW.
     * @param method
     */
    public void setMethod(int method) {
        // Only KDE (1) and IDW (2) are accepted here; grid counts (3) come only from the style
        // model.
        if (2 != method &&
            1 != method) {
              throw new IllegalArgumentException("Invalid method specified.");
        } else {
            this.method = method;
        }
    }

    public int getMethod() {
        return this.method;
    }
    
    /**
     * Estimates the maximum cell value from a synthetic Gaussian
     * distribution of points within the bandwidth around the origin.
     */
    protected static double estimateGlobalMaxCellValue(int totalPoints,
            double bandwidth, HeatMapStyleModel hsm) {
        double minX = 0;
        double minY = 0;
        
        double h = bandwidth;
        double hSq = bandwidth * bandwidth;
        
        // Syntetic distribution
        List pts = new ArrayList(totalPoints);
        // Separate generators for x and y, seeded from the clock, so the estimate differs from run
        // to run.
        Random randX = new Random(System.currentTimeMillis() / 2);
        Random randY = new Random(System.currentTimeMillis());
        
        // Rejection sampling keeps only points inside the bandwidth circle. A non-positive
        // bandwidth, with totalPoints above 0, never accepts one and loops forever.
        while (pts.size() < totalPoints) {
            double x = randX.nextGaussian();
            double y = randY.nextGaussian();

            double xPx = x * h;
            double yPx = y * h;

            if ((xPx * xPx + yPx * yPx) <= hSq) {
                StyledFeature f = new StyledFeature();
                f.setPoint(new Point2D.Double(xPx, yPx));
                pts.add(f);
                continue;
            }
        }

        // Evaluated at the origin, the centre of the synthetic cluster. Any method other than 1
        // uses IDW.
        if( hsm.getMethod() == 1 ) {
            return kEstimate(minX, minY, pts, bandwidth);
        } else {
            return idw(minX, minY, pts, bandwidth);
        }
    }

    /**
     * @return the hsm
     */
    public HeatMapStyleModel getStyleModel() {
        return styleModel;
    }
    
    /**
     * @param hsm the hsm to set
     */
    public void setStyleModel(HeatMapStyleModel hsm) {
        // Does not update method, which was read from the model in the constructor.
        styleModel = hsm;
    }

    public double[][] getGrid() {
        return grid;
    }
    
    public double getMaxGridCellValue() {
        return maxGridCellValue;
    }

    public double getMinGridCellValue() {
        return minGridCellValue;
    }
}
