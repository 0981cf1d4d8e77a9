/*
 * Keeps an array of styled point features plus a cluster limit and a width and height; init()
 * packs an R-tree over the features' points, which getRTree() then returns, or null before init or
 * after a failed pack.
 */
package oracle.sdovis.sam;

import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import oracle.sdovis.StyledFeature;
import oracle.spatial.util.RTree;

public class ClusterContext {

	StyledFeature[] features;
	int       maxClusters;
	int       w,h;
	
	RTree     rTree;
	
	public ClusterContext(StyledFeature[] feats, int  maxNumClusters, int width, int height) {
		features = feats;
		maxClusters = maxNumClusters;
		w = width;
		h = height;
	}
	
	public void init() {
		buildRTree();
	}
	
	
	private void buildRTree() {
		// create empty tree
        rTree = new RTree(2, 10, 2);
        double[][][] boundingBoxes;
        Object[] records;
        boundingBoxes = new double[features.length][][];
        records = new Object[features.length];
        StringBuffer sb = new StringBuffer(80* 100);
        sb.append("{");
        // add geometries to the array
        DecimalFormatSymbols symb = new DecimalFormatSymbols(Locale.ENGLISH);
        // Rounds to at most two decimals with a dot separator, so 3.14159 prints as 3.14.
        NumberFormat         df = new DecimalFormat("0.##", symb);
              

        for (int i = 0; i < features.length; i++) {
        	
            // Each point becomes a zero-size box: row 0 holds x as both min and max, row 1 holds
            // y.
            boundingBoxes[i] = new double[2][];
            boundingBoxes[i][0] = new double[2];
            boundingBoxes[i][1] = new double[2];   
            StyledFeature feature = features[i];
        	Point2D p2d = feature.getPoint();
        	
            boundingBoxes[i][0][0] = p2d.getX();
            boundingBoxes[i][0][1] = p2d.getX();            
            boundingBoxes[i][1][0] = p2d.getY();
            boundingBoxes[i][1][1] = p2d.getY();
            sb.append(" " + df.format(p2d.getX()) + ", " + df.format(p2d.getY()) + ",");
            // A break follows index 0 and then 10, 20 and so on, so the first line holds one point
            // and later lines ten.
            if( (i%10) == 0 ) sb.append("\n");        
            	

            // The record and box arrays share an index, so record i matches box i.
            records[i] = feature;
        }
        sb.append("\n};");
        System.out.println(sb);

		// Timing covers only the pack.
		long start = System.currentTimeMillis();

        // pack R-tree that includes all geometries
        try {
            rTree.packTree(boundingBoxes, records);
        } catch (Exception ex) {
            ex.printStackTrace();
            rTree = null;
        }

        long end = System.currentTimeMillis();
        long elapsed = end - start;
        System.out.println("STR pack tree elapsed time: " + elapsed + " mseconds for " + features.length + " geometries");
	}
	
	public void computeNN() {
		
	}
	
	public void mergeClusters(Cluster c1, Cluster c2) {
		
	}
	
	public RTree getRTree() {
		return rTree;
	}
}
