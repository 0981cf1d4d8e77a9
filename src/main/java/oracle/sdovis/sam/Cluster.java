/*
 * Holds one cluster's state: id, bounding rectangle, area, center coordinates, feature list, and
 * closestCluster starting at -1.
 */
package oracle.sdovis.sam;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class Cluster {
	int id;
	Rectangle2D mbr;
	double area;
	double cx,cy;

	ArrayList   features;
	
	int  closestCluster = -1;
	int dist = 0;
	
	public Cluster() {
		features = new ArrayList();
		mbr = new Rectangle2D.Double(0,0,0,0);
	}
	
	public void computeArea() {
		
	}
	
	public void computeCenter() {
		
	}
}
