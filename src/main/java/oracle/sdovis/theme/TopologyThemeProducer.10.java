/*
 * Defines a topology theme data producer whose inner classes hold topology nodes, edges and faces
 * and join them into drawable geometry. TopoNode records which edges meet at a node, and
 * TopoFeature uses those counts to chain a line feature's edges into continuous linestrings.
 * TopoFeatureGeometry gathers face polygons with their face IDs and passes them to the enclosing
 * producer's face-geometry helpers. Edge and face IDs are kept as decimal strings, so keys and
 * lookups must be built with String.valueOf.
 */
package oracle.sdovis.theme;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.StyledFeature;

public class TopologyThemeProducer implements ThemeDataProducer {

	private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

	/**
	 * Theme definition; its SRID is stamped on every linestring that getFeatureLines builds.
	 */
	protected TopologyThemeDefinition def;

	private class TopoNode {
		int nodeID = 0;

		/**
		 * IDs of the edges meeting at this node, stored as strings; the count tells a dangling end
		 * (one edge) from a junction (more than one).
		 */
		Vector edgesID = new Vector(3);

		JSDOGeometry geom = null;

		public TopoNode(int nodeID) {
			this.nodeID = nodeID;
		}	

		public int getID() {
			return nodeID;
		}

		public Vector getEdges() {
			return edgesID;
		}

		public void addEdge(int edgeID) {
			edgesID.add(String.valueOf(edgeID));
		}

		public int getNumberOfEdges() {
			return edgesID.size();
		}

		public void setGeometry(JSDOGeometry geom) {
			this.geom = geom;
		}

		public JSDOGeometry getGeometry() {
			return geom;
		}
	}

	private class TopoFeature {
		/**
		 * Only the value 2 makes getFeatureLines chain edges; for any other value it returns null.
		 */
		int featType = 0;

		/**
		 * Edges and nodes are keyed by their ID as a string; the chaining loop looks up both by
		 * those keys.
		 */
		Hashtable edges = new Hashtable();

		Hashtable nodes = new Hashtable(10);

		public Vector getFeatureLines() {

			// only line features are chained
			if (featType != 2)
				return null;

			Vector lines = new Vector(10);

			java.util.Vector processedIds = new java.util.Vector(10);


			if (edges.size() == 0 || nodes.size() == 0)
				return null;

			// Two passes: pass 0 starts chains only at edges with a dangling end, so open lines
			// are walked end to end; pass 1 picks up edges left over, such as closed rings,
			// starting at their start node, and is skipped when every edge is already processed.
			for (int k = 0; k < 2; k++) {
				if (k == 1 && edges.size() == processedIds.size())
					break;

				for (Enumeration e = edges.elements(); e.hasMoreElements();) {
					TopoEdge edge = (TopoEdge) e.nextElement();

					int edgeId = edge.getID();

					if (edge.getGeometry() == null) {
						log.warning("Feature edge with null geometry.");
						// Edges without geometry are marked processed so neither pass and no chain
						// can reach them again.
						processedIds.add(String.valueOf(edgeId));
						continue;
					} else if (processedIds.contains(String.valueOf(edgeId)))
						continue;

					// initial start and end node IDs for this edge
					int startNodeID = edge.getStartNodeID();
					int endNodeID = edge.getEndNodeID();

					TopoNode startNode = getNode(startNodeID);
					TopoNode endNode = getNode(endNodeID);

					// first iteration - pick edges starting in a dangling node
					// later iterations - edges within
					if (k == 0
							&& (startNode.getNumberOfEdges() > 1 && endNode
									.getNumberOfEdges() > 1))
						continue;
					else if (startNodeID == 0
							|| endNodeID == 0
							|| (startNode.getNumberOfEdges() == 1 && endNode
									.getNumberOfEdges() == 1)) {
						// An edge with a node ID of 0, or whose ends both touch only this edge,
						// cannot be chained and is emitted on its own.
						lines.add(edge.getGeometry());
						processedIds.add(String.valueOf(edgeId));
						continue;
					}

					processedIds.add(String.valueOf(edgeId));

					int prevEdgeId = edgeId;
					int iteratorNodeID = 0;
					int firstNodeID = 0;

					// find beginning and ending node IDs
					if (k == 0)
						if (startNode.getNumberOfEdges() == 1) {
							// this edge starts in a dangling node
							firstNodeID = startNodeID;
							iteratorNodeID = endNodeID;
						} else {
							// this edge ends in a dangling node
							firstNodeID = endNodeID;
							iteratorNodeID = startNodeID;
						}
					else {
						firstNodeID = startNodeID;
						iteratorNodeID = endNodeID;
					}

					JSDOGeometry first = edge.getGeometry();
					double[] ordinates = first.getOrdinatesArray();
					double[] coords = new double[ordinates.length];

					// load edge geometry
					if ((!first.LoadedAndReoriented() && firstNodeID == startNodeID)
							|| (first.LoadedAndReoriented() && firstNodeID == endNodeID))
						for (int j = 0; j < ordinates.length; j++) {
							coords[j] = ordinates[j];
						}
					else
						for (int j = 0; j < ordinates.length; j = j + 2) {

							coords[j] = ordinates[ordinates.length - 1 - j - 1];
							coords[j + 1] = ordinates[ordinates.length - 1 - j];
						}

					Vector nodesID = new Vector(10);

					nodesID.add(String.valueOf(firstNodeID));

					TopoNode t = (TopoNode) nodes.get(String
							.valueOf(iteratorNodeID));

					// follow the chain of edges through nodes shared by several edges
					while (t.getNumberOfEdges() > 1 && edge != null) {

						if (nodesID.contains(String.valueOf(iteratorNodeID)))
							break;

						Vector edgesID = t.getEdges();

						edge = null;

						for (int n = 0; n < edgesID.size(); n++) {
							int nEdgeID = Integer.parseInt(edgesID.get(n)
									.toString());

							if (nEdgeID == prevEdgeId)
								continue;

							if (processedIds.contains(String.valueOf(nEdgeID)))
								continue;

							edge = (TopoEdge) edges.get(String
									.valueOf(nEdgeID));

							int cedgeID = edge.getID();
							int s = edge.getStartNodeID();
							int en = edge.getEndNodeID();

							first = edge.getGeometry();
							ordinates = first.getOrdinatesArray();

							double prev[] = new double[coords.length];
							System
									.arraycopy(coords, 0, prev, 0,
											coords.length);

							double copy[] = null;

							// Each joined edge adds its ordinates minus the first vertex, since
							// that vertex is the shared node already at the end of coords, e.g. 6
							// + 6 ordinates give 10.
							coords = new double[prev.length
									+ ordinates.length - 2];

							System.arraycopy(prev, 0, coords, 0, prev.length);

							if ((!first.LoadedAndReoriented() && iteratorNodeID == s)
									|| (first.LoadedAndReoriented() && iteratorNodeID == en))
								for (int j = 2; j < ordinates.length; j++)
									coords[prev.length + j - 2] = ordinates[j];
							else
								for (int j = 2; j < ordinates.length; j = j + 2) {

									coords[prev.length + j - 2] = ordinates[ordinates.length
											- 1 - j - 1];
									coords[prev.length + j - 1] = ordinates[ordinates.length
											- 1 - j];
								}

							processedIds.add(String.valueOf(cedgeID));
							nodesID.add(String.valueOf(iteratorNodeID));

							// Moves to the far node of the edge just added, so the next search
							// starts from there.
							if (iteratorNodeID == s)
								iteratorNodeID = en;
							else
								iteratorNodeID = s;

							t = (TopoNode) nodes.get(String
									.valueOf(iteratorNodeID));

							prevEdgeId = cedgeID;

							break;
						}
					}

					if (coords != null) {

						// flip the coordinates if needed
						if (getTheme().getDecorator().isReorientLines())
							if (coords[0] > coords[coords.length - 2])
								for (int i3 = 0; i3 < (coords.length - 2) / 2; i3 += 2) {
									double temp = coords[i3];
									double temp2 = coords[i3 + 1];
									coords[i3] = coords[coords.length - 2 - i3];
									coords[i3 + 1] = coords[coords.length - 1 - i3];
									coords[coords.length - 2 - i3] = temp;
									coords[coords.length - 1 - i3] = temp2;
								}

						// Builds a 2D linear linestring in the theme's SRID from the joined
						// coordinates.
						lines.add(JSDOGeometry.recast(JSDOGeometry
								.createLinearLineString(coords, 2, def
										.getSrid())));
					}

				}
			}

			return lines;
		}
	}

	private class TopoFeatureGeometry {

		Vector faceIds = new Vector(10);

		Vector polygons = new Vector(10);

		public TopoFeatureGeometry() {

		}

		/**
		 * Returns false and stores nothing for a null polygon or an empty face list; otherwise
		 * adds the face IDs, skipping duplicates, and appends the polygon.
		 */
		public boolean addPolygon(JSDOGeometry poly, Vector faceIDs) {

			if (poly == null || faceIDs.size() == 0)
				return false;

			for (int i = 0; i < faceIDs.size(); i++) {
				if (!faceIds.contains(faceIDs.get(i)))
					faceIds.add(faceIDs.get(i));
			}

			polygons.add(poly);

			return true;
		}

		public Vector getPolygons() {
			return polygons;
		}

		public boolean faceIn(String id) {
			return faceIds.contains(id);
		}

		/**
		 * Returns null when no polygons were added; otherwise hands every collected polygon to the
		 * producer's getFaceGeometry, with getExternalGeometry using the exterior variant.
		 */
		public JSDOGeometry getGeometry() {

			if (polygons.size() == 0)
				return null;

			return getFaceGeometry(polygons);
		}

		public JSDOGeometry getExternalGeometry() {
			if (polygons.size() == 0)
				return null;

			return getFaceExteriorGeometry(polygons);
		}
	}

	@Override
	public StyledFeature getNewStyledFeatureInstance() {
		return new StyledFeature();
	}

}
