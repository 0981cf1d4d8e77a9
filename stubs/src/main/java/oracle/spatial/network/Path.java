package oracle.spatial.network;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.geometry.JGeometry;

/**
 * Stand-in for the Spatial network API's Path: the links of a path in travel order, each with the
 * way it is travelled, its total cost and, once computed, its geometry as one line string.
 */
public class Path {
  private final Network network;
  private final int startNodeId;
  private final Link[] links;
  /** forward[i]: links[i] is travelled from its start node to its end node. */
  private final boolean[] forward;
  private final double cost;
  private JGeometry geometry;

  Path(Network network, int startNodeId, List<Link> links, List<Boolean> forward, double cost) {
    this.network = network;
    this.startNodeId = startNodeId;
    this.links = links.toArray(new Link[links.size()]);
    this.forward = new boolean[links.size()];
    for (int i = 0; i < this.forward.length; i++) {
      this.forward[i] = forward.get(i).booleanValue();
    }
    this.cost = cost;
  }

  public Link[] getLinkArray() {
    return links;
  }

  /**
   * Joins the links' geometries (or, for a link without one, its nodes' points) in travel order
   * into one two-dimensional line string. Where a link starts within tolerance of where the line
   * already ends, the repeated point is dropped.
   */
  public void computeGeometry(double tolerance) {
    List<double[]> pts = new ArrayList<double[]>();
    double[] p = network.nodePoint(startNodeId);
    if (links.length == 0 && p != null) {
      pts.add(p);
    }
    for (int i = 0; i < links.length; i++) {
      List<double[]> lp = new ArrayList<double[]>();
      Link l = links[i];
      if (l.geometry != null && l.geometry.getOrdinatesArray() != null) {
        double[] ord = l.geometry.getOrdinatesArray();
        int dim = l.geometry.getDimensions();
        for (int k = 0; k + 1 < ord.length; k += dim) {
          lp.add(new double[] {ord[k], ord[k + 1]});
        }
      } else {
        double[] a = network.nodePoint(l.startNodeId), b = network.nodePoint(l.endNodeId);
        if (a == null || b == null) {
          continue;
        }
        lp.add(a);
        lp.add(b);
      }
      if (!forward[i]) {
        java.util.Collections.reverse(lp);
      }
      for (double[] q : lp) {
        if (!pts.isEmpty()) {
          double[] last = pts.get(pts.size() - 1);
          if (Math.abs(last[0] - q[0]) <= tolerance && Math.abs(last[1] - q[1]) <= tolerance) {
            continue;
          }
        }
        pts.add(q);
      }
    }
    double[] ord = new double[pts.size() * 2];
    for (int i = 0; i < pts.size(); i++) {
      ord[2 * i] = pts.get(i)[0];
      ord[2 * i + 1] = pts.get(i)[1];
    }
    geometry = pts.size() == 1 ? new JGeometry(ord[0], ord[1], network.srid)
                               : JGeometry.createLinearLineString(ord, 2, network.srid);
  }

  /** The geometry computeGeometry made, or null before it is called. */
  public JGeometry getGeometry() {
    return geometry;
  }
}
