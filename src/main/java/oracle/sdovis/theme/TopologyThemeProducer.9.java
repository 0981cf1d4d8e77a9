/*
 * Builds polygon geometries for one topology feature out of its faces. Faces are passed to
 * TopoFeature.addFace one at a time. addFace sorts each face's edges into edges seen once and
 * common edges shared with an earlier face, and drops island polygons that repeat across faces.
 * getFeaturePolygons then walks the once-seen edges face by face, hopping across common edges to
 * the neighbouring face and appending edge ordinates into rings. It groups the rings by the faces
 * they touched, merges in the island polygons, and returns one geometry per group, so every face
 * must be added before it is called.
 */
package oracle.sdovis.theme;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.JSDOGeometry;

/** Theme data producer for SDO topology themes.
 */
public class TopologyThemeProducer implements ThemeDataProducer {

  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /**
   * Supplies the SRID for the built polygons and the topology layer level that chooses between
   * external and plain geometry at the end of getFeaturePolygons.
   */
  protected TopologyThemeDefinition def;

  /**
   * Absolute per-ordinate tolerance used to decide whether two points coincide, for example
   * whether a ring's first and last x and y differ by at most 1e-14.
   */
  double tolerance = 0.00000000000001;

  /**
   * A node holding the IDs of the edges that meet at it, which lets the ring walk pick another
   * edge at the node where the ring currently ends.
   */
  private class TopoNode {
    int nodeID = 0;
    Vector edgesID = new Vector(3);
    JSDOGeometry geom = null;

    public TopoNode(int i) {
      nodeID = i;
    }


    public int getID() {
      return nodeID;
    }


    public Vector getEdges() {
      return edgesID;
    }


    /**
     * Edge IDs are stored as strings so they compare directly against the string keys used by the
     * edge and common-edge maps.
     */
    public void addEdge(int edgeID) {
      edgesID.add(String.valueOf(edgeID));
    }

    public int getNumberOfEdges() {
      return edgesID.size();
    }

    public void setGeometry(JSDOGeometry g) {
      geom = g;
    }


    public JSDOGeometry getGeometry() {
      return geom;
    }
  }

  /**
   * An edge that two faces of the same feature share, remembering both face IDs so the walk can
   * cross from one face to the other.
   */
  private class TopoCommonEdge extends TopoEdge {
    int firstFaceID = 0;
    int scndFaceID = 0;

    public TopoCommonEdge(int edgeID) {
      super();
      this.edgeID = edgeID;
    }
    
    public int getFirstFaceID() {
      return firstFaceID;
    }
    
    public int getSecondFaceID() {
      return scndFaceID;
    }
    
    public void setFirstFaceID(int fid) {
      firstFaceID = fid;
    }
    
    public void setSecondFaceID(int fid) {
      scndFaceID = fid;
    }
  }

  /**
   * Collects the faces of one feature; all maps are keyed by String.valueOf of the face or edge
   * ID, so lookups must use string keys as well.
   */
  private class TopoFeature {
    long featID  = 0;
    Hashtable edgeFaces = new Hashtable(10); // contains TopoFace objects
    Hashtable commonEdges = new Hashtable(); // contains TopoCommonEdge objects
    Hashtable edges = new Hashtable(); // contains TopoEdge objects
    Hashtable polyFaces = new Hashtable(); // contains TopoFace objects
    Vector edgeIDs = new Vector(10); // contains edge ID strings
    Hashtable containedFaces = new Hashtable(10); // contains TopoFace objects


    /**
     * A face already held in edgeFaces or polyFaces is ignored, so adding the same face twice has
     * no effect.
     */
    public void addFace(TopoFace face) {
      if (edgeFaces.get(String.valueOf(face.getID())) != null)
        return;
      if (polyFaces.get(String.valueOf(face.getID())) != null)
        return;
      // Before the face's island polygons are kept, each one is checked against the islands and
      // offset rings of faces already added, so a ring shared by two faces is not drawn twice.
      if (face.getPolygons().size() > 0) {
        int count = face.getPolygons().size();
        int duplicates = 0;
        Vector facePolyEdges = face.getFacePolygonsEdges();
        for (int i = 0; i < face.getPolygons().size(); i++) {
          TopoEdge fpe = (TopoEdge)facePolyEdges.get(i);
          // search other faces with critical polygons to avoid island duplication
          Enumeration e = polyFaces.elements();
          while (e.hasMoreElements()) {
            boolean bFound = false;
            TopoFace tf = (TopoFace)e.nextElement();
            if (tf.getPolygons().size() == 0)
              continue;
            // look into polygon edge rings
            Vector tfPolyEdges = tf.getFacePolygonsEdges();
            for (int j = 0; j < tf.getPolygons().size(); j++) {
              TopoEdge pe = (TopoEdge)tfPolyEdges.get(j);
              // A match needs the same edge ID on both sides, and on both edges the previous and
              // next edge IDs must be equal in absolute value.
              if ((fpe.getID() == pe.getID()) && 
                  (Math.abs(fpe.getPreviousEdge()) == Math.abs(fpe.getNextEdge())) &&
                  (Math.abs(pe.getPreviousEdge()) == Math.abs(pe.getNextEdge()))
                  ) {
                // Found a duplication - Both are islands

                face.removeFacePolygon(i);
                i--;
                // Both copies of a shared island are removed, and i is stepped back because
                // polygon i of this face has just been removed.
                tf.removeFacePolygon(j);
                duplicates++;
                bFound = true;
                break;
              }
            }
            if (bFound)
              break;
            // look into offset polygon edge rings
            Vector tfOffsetPolyEdges = tf.getFaceOffsetPolygonsEdges();
            // Against an offset ring only this face's island is removed; the other face keeps its
            // offset ring.
            for (int j = 0; j < tf.getOffsetPolygons().size(); j++) {
              TopoEdge pe = (TopoEdge)tfOffsetPolyEdges.get(j);
              if (fpe.getID() == pe.getID()) {
                // Found a duplication - One is an island and the other an offset.

                face.removeFacePolygon(i);
                i--;
                duplicates++;
                bFound = true;
                break;
              }
            }
            if (bFound)
              break;

          }

        }
        // The face is stored as a polygon face only if at least one island survived; for example,
        // 2 polygons with 2 duplicates leaves nothing to store.
        if (count != duplicates)
          polyFaces.put(String.valueOf(face.getID()), face);
      }
      if (face.getNumberOfEdges() > 0) {
        int edgeNum = face.getNumberOfEdges();
        int counter = 0;
        Object[] edgesArray = face.getEdges().values().toArray();
        for (int i = 0; i < edgeNum; i++) {
          int eid = ((TopoEdge)(Object)(edgesArray[i])).getID();
          // An edge already held in edges was contributed by an earlier face, so this occurrence
          // turns it into a common edge.
          TopoEdge duplicate = (TopoEdge)edges.get(String.valueOf(eid));
          TopoEdge e = null;
          if (duplicate != null) {
            // Duplicate edge found
            e = (TopoCommonEdge) new TopoCommonEdge(eid);
            // The common edge keeps the earlier face as its first face and this face as its
            // second, and it is removed from edges and edgeIDs so the ring walk never starts on
            // it.
            e.setFaceId(duplicate.getFaceId());
            e.setNodes(0, 0);
            e.setFaces(duplicate.getLeftFaceID(), duplicate.getRightFaceID());
            ((TopoCommonEdge)e).setFirstFaceID(duplicate.getFaceId());
            ((TopoCommonEdge)e).setSecondFaceID(face.getID());
            addCommonEdge(((TopoCommonEdge)e));
            edges.remove(String.valueOf(eid));
            edgeIDs.remove(String.valueOf(eid));
            counter++;
          } else {
            TopoEdge face2edge = (TopoEdge)(Object)(edgesArray[i]);
            int startNodeID = face2edge.getStartNodeID();
            int endNodeID = face2edge.getEndNodeID();
            int leftFaceID = face2edge.getLeftFaceID();
            int rightFaceID = face2edge.getRightFaceID();
            // A first sighting copies the edge's nodes and left and right faces into a new edge
            // owned by this face.
            e = new TopoEdge(eid, face.getID());
            e.setNodes(startNodeID, endNodeID);
            e.setFaces(leftFaceID, rightFaceID);
            edges.put(String.valueOf(eid), e);
            edgeIDs.add(String.valueOf(eid));
          }
        }
        // A face with at least one edge of its own joins edgeFaces; a face whose edges were all
        // common goes to containedFaces, which the walk uses only to step across.
        if ((edgeNum > 0) && (counter != edgeNum)) {
          edgeFaces.put(String.valueOf(face.getID()), face);
        } else if ((edgeNum > 0) && (counter == edgeNum)) { 
          containedFaces.put(String.valueOf(face.getID()), face);
        }
      }
    }


    /**
     * Returns null when the feature has no edges and no island faces; otherwise it returns a
     * vector, which may be empty when no ring could be closed.
     */
    public Vector getFeaturePolygons() {
      if ((edges.size() == 0) && (polyFaces.size() == 0))
        return null;

      Vector featPolygons = new Vector(10); // contains TopoFeatureGeometry objects
      int edgesCount = edgeIDs.size();
      if (edgesCount > 0) {
        Vector closedEdges = new Vector(10);
        Vector featidsVector = new Vector(10);
        // Each edge not yet used by an earlier ring starts a new ring; closedEdges records the
        // edges consumed so later starts skip them.
        for (int i = 0; i < edgesCount; i++) {
          String eid = (String)edgeIDs.get(i);
          if (closedEdges.contains(eid))
            continue;
          TopoEdge currEdge = (TopoEdge)edges.get(eid);
          String startEdgeFaceId = String.valueOf(currEdge.getFaceId());
          TopoFace currFace = (TopoFace)edgeFaces.get(startEdgeFaceId);
          int startNodeID = currEdge.getStartNodeID();
          int endNodeID = currEdge.getEndNodeID();
          int orientation;
          // Orientation 2 means the ring currently ends at the edge's end node and 1 at its start
          // node; an edge with the start face on its left counts as running forward.
          if (currEdge.getLeftFaceID() == Integer.parseInt(startEdgeFaceId))
            orientation = 2;
          else
            orientation = 1;
          // what's nextEdge?
          int nextEdge = currFace.getNextEdgeID(Integer.parseInt(eid));
          String curEdgeID = eid;
          JSDOGeometry geom = currFace.getEdgeGeometry(Integer.parseInt(eid));

          closedEdges.add(eid);
          int edgeID = Integer.parseInt(eid);

          // The ring works on its own copy of the ordinates, so the in-place reversal below never
          // writes into the array returned by getOrdinatesArray.
          double[] va = geom.getOrdinatesArray();
          double[] geomArray = new double[va.length];
          for (int g = 0; g < va.length; g++){
            geomArray[g] = va[g];
          }

          boolean bStopSearch = false;
          boolean bCanCloseAPoly = false;
          boolean bFirstEdge = true;

          featidsVector.add(startEdgeFaceId);
          // Start traversing
          int startFaceID = currFace.getID();
          int previousFaceID = currFace.getID();
          // Each pass appends one edge: it crosses common edges to reach the owning face, finds
          // the next own edge or closes the ring, then appends that edge's ordinates.
          while (!bStopSearch) {
            // skip common edges, moving on to the face on their other side
            TopoCommonEdge commonEdge = (TopoCommonEdge)commonEdges.get(String.valueOf(
                                              Math.abs(nextEdge)));
            boolean bCouldNotCloseAPoly = false;
            int loops = 0;
            while (commonEdge != null) {
              // Guards against cycling among common edges; with 3 common edges the walk gives up
              // once the loop count passes 6 and logs that the polygon could not be closed.
              if (loops > (commonEdges.size() * 2)) {
                bCouldNotCloseAPoly = true;
                break;
              }
              int nextFID = 0;
              if (commonEdge.getFirstFaceID() == currFace.getID())
                nextFID = commonEdge.getSecondFaceID();
              else 
                nextFID = commonEdge.getFirstFaceID();
              currFace = (TopoFace)edgeFaces.get(String.valueOf(nextFID));
              // A neighbour missing from edgeFaces is looked up in containedFaces; the walk steps
              // over it through its next common edge to the face on the far side.
              if (currFace == null) {
                // It may be a face that needs to be switched
                TopoFace alias = (TopoFace)containedFaces.get(String.valueOf(nextFID));
                // find the first edge after current and iterate
                int firstEdgeID = alias.getNextEdgeID(commonEdge.getID());
                commonEdge = (TopoCommonEdge)commonEdges.get(String.valueOf(
                                     Math.abs(firstEdgeID)));
                if (commonEdge.getFirstFaceID() == alias.getID())
                  nextFID = commonEdge.getSecondFaceID();
                else 
                  nextFID = commonEdge.getFirstFaceID();
                currFace = (TopoFace)edgeFaces.get(String.valueOf(nextFID));
              }
              // previousFaceID records the face the walk moved into, so the check below can add
              // that face's ID to the ring's face list.
              previousFaceID = nextFID;
              nextEdge = currFace.getNextEdgeID(commonEdge.getID());
              curEdgeID = String.valueOf(commonEdge.getID());
              commonEdge = (TopoCommonEdge)commonEdges.get(String.valueOf(Math.abs(nextEdge)));
              loops++;
            }
            if (bCouldNotCloseAPoly) {
              log.warning("Unable to close polygon for feature " + featID +
                          " starting with edge " + edgeID);
              bStopSearch = true;
              continue;
            }
            String nextEdgeID = String.valueOf(Math.abs(nextEdge));
            currEdge = (TopoEdge)currFace.getEdges().get(nextEdgeID);
            // The next edge does not belong to the current face; if the ring already closes within
            // tolerance it is finished, otherwise another edge at the ring's end node is tried.
            if (currEdge == null) {
              int ord = geomArray.length;
              if ((Math.abs(geomArray[0] - geomArray[ord - 2]) <= tolerance) &&
                  (Math.abs(geomArray[1] - geomArray[ord - 1]) <= tolerance)) {
                // the ring is already closed
                bCanCloseAPoly = true;
                bStopSearch = true;
                continue;
              }
              // continue with another edge at the node the ring currently ends on
              int nodeID = startNodeID;
              // The end node follows from orientation, giving the start node for 1 and the end
              // node for 2.
              if (orientation != 1)
                nodeID = endNodeID;
              Vector nodeEdges = ((TopoNode)currFace.getNodes().get(String.valueOf(nodeID))).getEdges();
              // The first node edge other than the edge just appended is taken; an own edge is
              // negated when the current face is not on its left, and a common edge moves the walk
              // to the neighbouring face.
              for (int n = 0; n < nodeEdges.size(); n++) {
                String nodeEdgeID = (String)nodeEdges.get(n);
                if (nodeEdgeID.equals(curEdgeID))
                  continue;
                TopoCommonEdge ctc = (TopoCommonEdge)commonEdges.get(nodeEdgeID);
                if (ctc == null) {
                  currEdge = (TopoEdge)currFace.getEdges().get(nodeEdgeID);
                  nextEdgeID = nodeEdgeID;
                  nextEdge = currEdge.getID();
                  if (currEdge.getLeftFaceID() != currFace.getID())
                    nextEdge = currEdge.getID() * -1;
                } else { // is a common Edge
                  int nextFID = 0;
                  if (ctc.getFirstFaceID() == currFace.getID())
                    nextFID = ctc.getSecondFaceID();
                  else 
                    nextFID = ctc.getFirstFaceID();
                  currFace = (TopoFace)edgeFaces.get(String.valueOf(nextFID));
                  previousFaceID = nextFID;
                  nextEdge = currFace.getNextEdgeID(ctc.getID());
                  nextEdgeID = String.valueOf(Math.abs(nextEdge));
                  currEdge = (TopoEdge)currFace.getEdges().get(String.valueOf(Math.abs(nextEdge)));
                }
                break;
              }
              if (currEdge == null) {
                log.warning("Unable to close polygon for feature " + featID +
                            " starting with edge " + edgeID);
                bStopSearch = true;
                continue;
              }
            }
            // Arriving back at the start edge ends the ring, which is kept only if its first and
            // last points coincide within tolerance.
            if (edgeID == Math.abs(nextEdge)) { // are we there yet?
              int ord = geomArray.length;
              if ((Math.abs(geomArray[0] - geomArray[ord - 2]) <= tolerance) &&
                  (Math.abs(geomArray[1] - geomArray[ord - 1]) <= tolerance)) {
                bCanCloseAPoly = true;
              } else {
                log.warning("Unable to close polygon for feature " + featID +
                            " starting with edge " + edgeID +
                            " : feature polygon discarded.");
              }
              bStopSearch = true;
              continue;
            }
            // When the walk has entered a different face, that face ID is added to the face list
            // once, so ring grouping can see every face the ring touched.
            if (previousFaceID != startFaceID) {
              String sFaceId = String.valueOf(currFace.getID());
              if (!featidsVector.contains(sFaceId))
                featidsVector.add(String.valueOf(currFace.getID()));
              startFaceID = previousFaceID;
            }
            // extract geometry from nextedge
            geom = currEdge.getGeometry();
            if (geom == null){
              log.warning("Next edge (" + nextEdge + ") is not on face edge list. Face polygon discarded.");
              bCanCloseAPoly = false;
              break;
            }
            double rings[] = geom.getOrdinatesArray();
            int ord = rings.length;

            // Only the first edge may be flipped; this check runs once per ring, before any
            // further edge is appended.
            if (bFirstEdge) {
              // reverse the first edge if the next edge connects to its start point
              if (
                  ((nextEdge > 0) && (!geom.LoadedAndReoriented()) && 
                   (Math.abs(geomArray[0] - rings[0]) <=
                    tolerance) && 
                   (Math.abs(geomArray[1] - rings[1]) <=
                    tolerance)) ||
                  ((nextEdge > 0) && (geom.LoadedAndReoriented()) && 
                   (Math.abs(geomArray[0] - rings[ord -
                              2]) <=
                    tolerance) && 
                   (Math.abs(geomArray[1] - rings[ord -
                              1]) <=
                    tolerance)) ||
                   ((nextEdge < 0) && (!geom.LoadedAndReoriented()) && 
                    (Math.abs(geomArray[0] - rings[ord -
                               2]) <=
                     tolerance) && 
                    (Math.abs(geomArray[1] - rings[ord -
                               1]) <= tolerance)) ||
                   ((nextEdge < 0) && (geom.LoadedAndReoriented()) && 
                    (Math.abs(geomArray[0] - rings[0]) <=
                     tolerance) && 
                    (Math.abs(geomArray[1] - rings[1]) <=
                     tolerance))
                  ) {
                int len = geomArray.length;
                // Swaps point pairs from both ends; with 4 points (8 ordinates) the loop runs for
                // o = 0 and 2, swapping points 0 with 3 and 1 with 2.
                for (int o = 0; o < (len - 2) / 2; o += 2) {
                  double x = geomArray[o];
                  double y = geomArray[o + 1];
                  geomArray[o] = geomArray[len - 2 - o];
                  geomArray[o + 1] = geomArray[len - 1 - o];
                  geomArray[len - 2 - o] = x;
                  geomArray[len - 1 - o] = y;
                }
              }
              bFirstEdge = false;
            }
            double tempArray[] = new double[geomArray.length];
            System.arraycopy(geomArray, 0, tempArray, 0, 
                             geomArray.length);
            // The joining point is shared, so the ring grows by the edge length minus one point; a
            // 6-ordinate ring plus an 8-ordinate edge becomes 12 ordinates.
            geomArray = new double[tempArray.length + rings.length - 2];
            System.arraycopy(tempArray, 0, geomArray, 0, 
                             tempArray.length);

            // append the edge without its first point, which the ring already ends with
            if ((nextEdge > 0)) {

              // A positive ID with the reorientation flag clear appends the points in stored order
              // from the second point; otherwise the points are appended backwards.
              if (!geom.LoadedAndReoriented()) {
                for (int c = 2; c < rings.length; c++) {
                  geomArray[tempArray.length + c - 2] = rings[c];
                }
              } else {
                // Backward copy skipping the last point: for a 3-point edge (6 ordinates), c = 2
                // copies point 1 and c = 4 copies point 0.
                for (int c = 2; c < rings.length; c += 2) {
                  geomArray[tempArray.length + c - 2] = rings[rings.length - 1 - c - 1];
                  geomArray[tempArray.length + c - 1] = rings[rings.length - 1 - c];
                }
              }
              // The appended edge now ends the ring at its far end, which sets orientation for the
              // node lookup on the next pass.
              orientation = 2;
            } else {
              if (geom.LoadedAndReoriented()) {
                for (int c = 2; c < rings.length; c++) {
                  geomArray[tempArray.length + c - 2] = rings[c];
                }
              } else {
                for (int c = 2; c < rings.length; c += 2) {
                  geomArray[tempArray.length + c - 2] = rings[rings.length - 1 - c - 1];
                  geomArray[tempArray.length + c - 1] = rings[rings.length - 1 - c];
                }
              }
              orientation = 1;
            }

            // Records the appended edge and its nodes so the next pass can skip it at nodes and
            // knows where the ring ends.
            closedEdges.add(nextEdgeID);
            startNodeID = currEdge.getStartNodeID();
            endNodeID = currEdge.getEndNodeID();
            curEdgeID = nextEdgeID;
            nextEdge = currFace.getNextEdgeID(Integer.parseInt(nextEdgeID));
          } // while

          if (bCanCloseAPoly) {
            // A closed ring becomes a linear polygon in the definition's SRID.
            geom =
                JSDOGeometry.recast(JSDOGeometry.createLinearPolygon(geomArray,
                                                                     2, 
                                                                     def.getSrid()));
            // The ring joins any existing group that already contains one of the faces it touched,
            // so polygons sharing a face merge into one feature geometry; otherwise it starts a
            // new group.
            boolean foundFaceMatching = false;
            for (int re = 0; re < featPolygons.size(); re++){
              TopoFeatureGeometry df = (TopoFeatureGeometry)featPolygons.get(re);
              for (int vid = 0; vid < featidsVector.size(); vid++){
                if (df.faceIn((String)featidsVector.get(vid))){
                  df.addPolygon(geom, featidsVector);
                  foundFaceMatching = true;
                  break;
                } 
              }
            }
            if (!foundFaceMatching){
              TopoFeatureGeometry fgeom = new TopoFeatureGeometry();
              fgeom.addPolygon(geom, featidsVector);
              featPolygons.add(fgeom);
            }
          }
          featidsVector.clear();
        }
      }

      // Island polygons are added next, to the group that already holds their face or to a new
      // group of their own.
      Enumeration e = polyFaces.elements();
      while (e.hasMoreElements()) {
        TopoFace f = (TopoFace)e.nextElement();
        Vector geometries = f.getPolygons();
        // Faces whose islands were all removed as duplicates after being stored are skipped here.
        if ((geometries == null) || (geometries.size() == 0))
          continue;
        Vector faceID = new Vector();
        faceID.add(String.valueOf(f.getID()));
        boolean addAsPolygons = true;
        TopoFeatureGeometry fgeom = null;
        for (int i = 0; i < featPolygons.size(); i++) {
          fgeom = (TopoFeatureGeometry)featPolygons.get(i);
          if (fgeom.faceIn(String.valueOf(f.getID()))) {
            addAsPolygons = false;
            break;
          }
        }
        if (addAsPolygons){
          fgeom = new TopoFeatureGeometry();
          featPolygons.add(fgeom);
        }
        for (int i = 0; i < geometries.size(); i++) {
          fgeom.addPolygon((JSDOGeometry)geometries.get(i), faceID);
        }
         
      }
      JSDOGeometry geom = null;
      Vector retval = new Vector(10);
      for (int i = 0; i < featPolygons.size(); i++) {
        TopoFeatureGeometry polygon = (TopoFeatureGeometry)featPolygons.get(i);
        geom = null;
        // A topology layer level above zero returns each group's external geometry instead of its
        // plain geometry; groups yielding null are left out.
        if (def.getTopoLayerLevel() > 0) {
          geom = polygon.getExternalGeometry();
        } else {
          geom = polygon.getGeometry();
        }
        if (geom != null)
          retval.add(geom);
      }
      return retval;
    }

 }

}
