/*
 * Builds display geometries for a topology theme and serves its styled features. Boundary edges of
 * each face are chained into closed rings: each edge is oriented so the face lies on its left,
 * then the loop follows signed next-edge links, or falls back to a shared node, until it returns
 * to the starting edge. Row geometries are read from JDBC result sets, optionally through a
 * feature cache. Each then takes the same fixed sequence of rotation, coordinate-system shift and
 * projection. Feature queries go to a LocalThemeDataProducer that exists only after
 * setStyledFeatures; until then they return null or zero.
 */
package oracle.sdovis.theme;
import java.awt.geom.Rectangle2D;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.jdbc.OracleResultSet;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.CacheMgr2;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.Proj;
import oracle.sdovis.SRS;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.VisContext;
import oracle.sdovis.cache.CacheGroup;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;

public class TopologyThemeProducer implements ThemeDataProducer {

  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /**
   * Theme definition, read for the SRID of generated polygons, the caching mode and the cache
   * subregion name.
   */
  protected TopologyThemeDefinition def;

  /**
   * Delegate for every feature query; null until setStyledFeatures runs.
   */
  LocalThemeDataProducer features;

  /**
   * The four sw* bounds are the window whose center, ((swxl+swxh)/2, (swyl+swyh)/2), is the pivot
   * for map rotation in both load methods.
   */
  double swxl = Double.MIN_VALUE;

  double swxh = Double.MAX_VALUE;

  double swyl = Double.MIN_VALUE;

  double swyh = Double.MAX_VALUE;

  /**
   * When true, each loaded geometry is rotated by mapRotation about the window center before any
   * shift or projection.
   */
  boolean applyRotation = false;

  double mapRotation = 0.0;

  /**
   * Maximum per-ordinate gap at which a ring's first and last vertices count as the same point
   * when closure is checked.
   */
  double tolerance = 1E-14;

  private boolean isFullExtent(boolean fullExtent, double xl, double xh,
                               double yl, double yh) {
    // Any infinite or NaN bound forces full extent, e.g. xl = -Infinity returns true even when
    // fullExtent is false.
    return fullExtent ||
        Double.isInfinite(xl) || Double.isNaN(xl) ||
        Double.isInfinite(xh) || Double.isNaN(xh) ||
        Double.isInfinite(yl) || Double.isNaN(yl) ||
        Double.isInfinite(yh) || Double.isNaN(yh);

  }


  /**
   * Returns the polygon with the largest MBR
   */
  private JSDOGeometry getFaceExteriorGeometry(Vector faceGeometries) {
    JSDOGeometry faceExteriorGeometry = null;

    int posFaceExteriorGeometry = -1;
    // Null or empty input yields null.
    if (faceGeometries == null || faceGeometries.size() <= 0) {
      return faceExteriorGeometry;
    }
    if (faceGeometries.size() == 1) {
      posFaceExteriorGeometry = 0;

    } else { //score geometries
      // Scores each candidate by the area of its bounding box (mbr is xmin, ymin, xmax, ymax). For
      // example, boxes [0,0,4,2] and [1,1,2,2] score 8 and 1, so index 0 wins; on a tie the
      // earlier index is kept. If every box has zero area, no index is chosen and null is
      // returned.
      double maxScore = 0;
      for (int i = 0; i < faceGeometries.size(); i++) {
        JSDOGeometry currentGeom = (JSDOGeometry)faceGeometries.get(i);
        double[] mbr = currentGeom.getMBR();
        double score = (mbr[2] - mbr[0])*(mbr[3] - mbr[1]);
        if (score > maxScore) {
          posFaceExteriorGeometry = i;
          maxScore = score;
        }
      }
    }

    if (posFaceExteriorGeometry > -1 &&
        posFaceExteriorGeometry < faceGeometries.size()) {
      faceExteriorGeometry =
          (JSDOGeometry)faceGeometries.get(posFaceExteriorGeometry);
    }
    return faceExteriorGeometry;
  }


  /**
   * Appends to polygonsDef one recast polygon for each ring closed from the face's edges. Edges
   * and nodes are keyed by the decimal string of their IDs. edgesNextEdge must hold an entry for
   * every edge reached, whose value is a signed next-edge ID: a negative sign means that edge is
   * walked from its end node to its start node.
   */
  private void generateFacePolygonsFromEdges(int faceID, Vector polygonsDef,
                                             Hashtable edges, Hashtable nodes,
                                             Hashtable edgesNextEdge) {

    int nrEdges = edges.size();
    if (nrEdges > 0) {
      // Holds IDs of edges already placed in a ring, so no edge starts or joins a second ring.
      Vector processedEdges = new Vector(10);
      Object[] allEdges = edges.values().toArray();
      for (int i = 0; i < allEdges.length; i++) {
        TopoEdge currentEdge = (TopoEdge)allEdges[i];

        String currentEdgeID = String.valueOf(currentEdge.getID());
        if (processedEdges.contains(currentEdgeID)) {
          continue;
        }

        int startNodeID = currentEdge.getStartNodeID();
        int endNodeID = currentEdge.getEndNodeID();
        int level = 0;
        int direction;
        // An edge whose left face is this face is walked forward and the walk continues from its
        // end node; otherwise it is walked backward and continues from its start node.
        if (currentEdge.getLeftFaceID() == faceID) {
          //Create polygon from edges in the right sequence
          direction = 2; //right
        } else {
          //Create polygon from edges in the opposite sequence
          direction = 1; //left
        }
        int nextEdge = Integer.parseInt(edgesNextEdge.get(currentEdgeID).toString());
        String nextEdgeID = currentEdgeID;
        JSDOGeometry currentEdgeGeom = currentEdge.getGeometry();
        processedEdges.add(currentEdgeID);

        // The ring's first edge, whose reappearance as the next link ends the walk.
        int firstEdgeID = Integer.parseInt((String)currentEdgeID);
        boolean continueExpanding = true;
        TopoEdge theNextEdge = null;
        boolean closedPolygon = false;
        double[] currentCoord = null;

        double[] geomCoord = currentEdgeGeom.getOrdinatesArray();
        //Coordinates of the polygon being generated.
        //At the end, it must be recast
        currentCoord = new double[geomCoord.length];

        //Ensure that the polygon is right oriented
        if ((currentEdge.getLeftFaceID() == faceID && currentEdgeGeom.LoadedAndReoriented() == false) ||
            (currentEdge.getRightFaceID() == faceID && currentEdgeGeom.LoadedAndReoriented() == true)) {
          //Copy coordinate as they are
          for (int j = 0; j < geomCoord.length; j++) {
            currentCoord[j] = geomCoord[j];
          }
        } else {
          for (int j = 0; j < geomCoord.length; j = j + 2) {
            // Reverses x,y pairs. For 6 ordinates, j = 0 takes indices 4 and 5, the last vertex,
            // and j = 4 takes indices 0 and 1.
            currentCoord[j] = geomCoord[currentCoord.length - 1 - j - 1];
            currentCoord[j + 1] = geomCoord[currentCoord.length - 1 - j];
          }
        }

        while (continueExpanding) {
          // Caps the walk at the face's edge count, so a cycle of links that never returns to the
          // first edge cannot loop forever.
          if (level > nrEdges) {
            log.warning("Unable to close polygon for face " + faceID);
            break;
          }

          //absolute value
          nextEdgeID = String.valueOf(Math.abs((int)nextEdge));
          theNextEdge = (TopoEdge)edges.get(nextEdgeID);

          // The linked edge does not belong to this face. If the ring already closes within
          // tolerance, it is accepted. Otherwise the walk jumps to another edge at the current
          // node.
          if (theNextEdge == null) { //no next edge
            int nrCoord = currentCoord.length;
            if (Math.abs(currentCoord[0] - currentCoord[nrCoord - 2]) <= tolerance &&
                Math.abs(currentCoord[1] - currentCoord[nrCoord - 1]) <= tolerance) {
              closedPolygon = true;
              continueExpanding = false;
              break;
            }
            Vector linkedEdges;
            //Take the first other edge linked to the current node
            if (direction == 1) {
              TopoNode theNode = (TopoNode)nodes.get(String.valueOf(startNodeID));
              linkedEdges = theNode.getEdges();
              for (int j = 0; j < linkedEdges.size(); j++) {
                String edgeID = (String)linkedEdges.get(j);
                if ((edgeID.equals(currentEdgeID))) {
                  //Ignore current edge
                } else {
                  theNextEdge = (TopoEdge)edges.get(edgeID);
                  nextEdgeID = (String)edgeID;
                  nextEdge = theNextEdge.getID();
                  if (theNextEdge.getStartNodeID() != startNodeID) {
                    //opposite direction
                    nextEdge = theNextEdge.getID() * (-1);
                  }
                  break;
                }
              }
            } else {
              TopoNode theNode = (TopoNode)nodes.get(String.valueOf(endNodeID));
              linkedEdges = theNode.getEdges();
              for (int j = 0; j < linkedEdges.size(); j++) {
                String edgeID = (String)linkedEdges.get(j);
                if ((edgeID.equals(currentEdgeID))) {
                  //Ignore current edge
                } else {
                  theNextEdge = (TopoEdge)edges.get(edgeID);
                  nextEdgeID = (String)edgeID;
                  nextEdge = theNextEdge.getID();
                  if (theNextEdge.getStartNodeID() != endNodeID) {
                    //opposite direction
                    nextEdge = theNextEdge.getID() * (-1);
                  }
                  break;
                }
              }
            }
            // No other edge meets the node, so the ring cannot be continued and nothing is added
            // for it.
            if (theNextEdge == null) {
              closedPolygon = false;
              log.warning("Next edge (" + nextEdgeID +
                          ") is null. Face (" + faceID + ") polygon discarded.");
              break;
            }
          }

          int lenCurrCoord = currentCoord.length;
          //Back at the first edge: check that the polygon is closed
          if (((firstEdgeID == Math.abs((int)nextEdge)))) {

            if (Math.abs(currentCoord[0] - currentCoord[lenCurrCoord - 2]) <= tolerance &&
                Math.abs(currentCoord[1] - currentCoord[lenCurrCoord - 1]) <= tolerance) {

              closedPolygon = true;
            } else {
              log.warning("Polygon start and end points are not the same for face " +
                          faceID + " : face discarded.");

            }
            continueExpanding = false;
            break;
          }

          level++;

          JSDOGeometry nextEdgeGeom = theNextEdge.getGeometry();
          double[] geom2Coord = nextEdgeGeom.getOrdinatesArray();

          double[] tmpCoord = new double[currentCoord.length];

          //Copy current coordinates to tmp buffer
          System.arraycopy(currentCoord, 0, tmpCoord, 0,
                           currentCoord.length);

          //The first vertex of the next edge is shared with the current end
          currentCoord = new double[tmpCoord.length + geom2Coord.length - 2];

          //Copy tmp buffer coord in the new buffer
          System.arraycopy(tmpCoord, 0, currentCoord, 0,
                           tmpCoord.length);

          // A positive link walks the edge as stored, unless it was reoriented at load. A negative
          // link is the mirror case. The direction is updated so a node fallback later uses the
          // right endpoint.
          if ((int)nextEdge > 0) {
            if (nextEdgeGeom.LoadedAndReoriented() == false) {
              //copy coordinate as they are
              for (int j = 2; j < geom2Coord.length; j++) {
                currentCoord[tmpCoord.length + j - 2] = geom2Coord[j];
              }
            } else {
              for (int j = 2; j < geom2Coord.length; j = j + 2) {
                // Reversed copy that skips the stored last vertex, since that becomes the shared
                // joint. j = 2 reads the second-to-last vertex.
                currentCoord[tmpCoord.length + j - 2] =
                    geom2Coord[geom2Coord.length - 1 - j - 1];
                currentCoord[tmpCoord.length + j - 1] =
                    geom2Coord[geom2Coord.length - 1 - j];
              }
            }
            direction = 2;
          } else {
            if (nextEdgeGeom.LoadedAndReoriented() == true) {
              for (int j = 2; j < geom2Coord.length; j++) {
                currentCoord[tmpCoord.length + j - 2] = geom2Coord[j];
              }
            } else {
              for (int j = 2; j < geom2Coord.length; j = j + 2) {
                currentCoord[tmpCoord.length + j - 2] =
                    geom2Coord[geom2Coord.length - 1 - j - 1];
                currentCoord[tmpCoord.length + j - 1] =
                    geom2Coord[geom2Coord.length - 1 - j];
              }
            }
            direction = 1;
          }
          processedEdges.add(nextEdgeID);
          currentEdge = theNextEdge;

          startNodeID = currentEdge.getStartNodeID();
          endNodeID = currentEdge.getEndNodeID();
          //Polygon edge
          currentEdgeID = nextEdgeID;
          nextEdge = Integer.parseInt(edgesNextEdge.get(currentEdgeID).toString());
        }

        // Rings that could not be closed are dropped silently here; a warning was already logged
        // on each such path.
        if (closedPolygon) {
          JSDOGeometry polygonGeom = JSDOGeometry.createLinearPolygon(currentCoord, 2, def.getSrid());
          polygonsDef.add(JSDOGeometry.recast(polygonGeom));
        }
      }
    }
  }


  /**
   * Reads the geometry in column 1 of the current row. Then it rotates, shifts and projects it, in
   * that order. It returns null if any step yields null, if the geometry contains the projection's
   * opposite point, or if any exception occurs.
   */
  private JSDOGeometry loadGeometry(ResultSet rs, Proj prj,
      boolean reorient,
      VisContext context, boolean shiftFirst) {

    JSDOGeometry geom = null;
    try {
      if (getTheme().getDecorator().isFastUnpickle()) {
        // Fast unpickle reads raw bytes through the Oracle result set and decodes them directly.
        // Line reorientation is applied only when the caller asks for it and the theme allows it.
        byte[] bytes = ((OracleResultSet)rs).getBytes(1);
        if (reorient && getTheme().getDecorator().isReorientLines()) {
          geom = JSDOGeometry.loadAndReorient(bytes);
        } else {
          geom = JSDOGeometry.loadFromDB(bytes);
        }
      } else {
        geom = JDBCUtil.loadGeometry(rs, 1, false);
      }
      if (geom == null) {
        return null;
      }

      // if the it needs to be rotated
      if (applyRotation) {
        // rotate geometry
        JGeometry rotGeom =
            Util.rotateGeometry(geom,
                                (swxl + swxh) / 2,
                                (swyl + swyh) / 2,
                                mapRotation);
        if (rotGeom == null) {
          return null;
        }
        geom = JSDOGeometry.recast(rotGeom);
        if (geom == null) {
          return null;
        }
      }

      if (shiftFirst) {
        // The shift runs on the rotated geometry and uses the context's query window.
        geom = context.getSrs().shift(geom, context.getQueryWindow());
        if (geom == null) {
          log.finer(
              "SRS.shif method returned null geometry.");
          return null;
        }
      }
      // exclude the geometry that contains the opposite point
      // of the projection
      if (prj != null) {
        // A geometry containing the point opposite the projection center is dropped before
        // projection. A null projection result falls through to return null.
        Proj.P2 p2 = prj.getOpposite();
        if (geom.pointInPolygon(p2.x, p2.y)) {
          return null;
        } else {
          //projection to map space coordinate system
          geom = SRS.proj(geom, prj, 0);
          if (geom != null) {
            return geom;
          }

        }
      }
    } catch (Exception e) {
      return null;
    }
    return geom;
  }


  /**
   * Same pipeline as loadGeometry, but it reads column 2 and may take the geometry from a cache
   * keyed by featureID. Unlike loadGeometry, exceptions are logged at warning level.
   */
  private JSDOGeometry loadPredefinedGeometry(ResultSet rs, Proj prj,
      String featureID,
      String cachePrefix,
      boolean isGeometryNeeded,
      VisContext context, boolean shiftFirst) {

    JSDOGeometry geom = null;
    try {
      // Caching mode 3, or a workspace-bound theme, bypasses the cache and always decodes from the
      // row.
      if (def.getCachingMode() == 3 ||
          getTheme().getDecorator().getWorkspaceName() != null) {
        //Always read data from source
        geom = JDBCUtil.loadGeometry(rs, 2, false);
      } else {
        // The cache group is identified by the definition's subregion name plus cachePrefix. When
        // no group exists, the row is decoded every time.
        CacheGroup cg = CacheMgr2.getGroup(def.cacheSubRegionName, cachePrefix);
        if (cg != null) {
          geom = (JSDOGeometry) cg.get(featureID);
          if (geom == null) {
            //Not cached yet: read data from source
            geom = JDBCUtil.loadGeometry(rs, 2, false);
            if (geom != null) {
              // The entry is stored before rotation, shift and projection, so those steps run
              // again on every call, whether or not the geometry came from the cache.
              cg.put(featureID, geom, geom.getSize());
            }
          }
        } else {
          //Always read data from source
          geom = JDBCUtil.loadGeometry(rs, 2, false);
        }
      }

      if (geom == null) {
        return null;
      }
      // if the it needs to be rotated
      if (applyRotation) {

        // rotate geometry
        JGeometry rotGeom =
            Util.rotateGeometry(geom,
                                (swxl + swxh) / 2,
                                (swyl + swyh) / 2,
                                mapRotation);
        if (rotGeom == null) {
          return null;
        }
        geom = JSDOGeometry.recast(rotGeom);
        if (geom == null) {
          return null;
        }
      }

      if (shiftFirst) {
        geom = context.getSrs().shift(geom, context.getQueryWindow());
        if (geom == null) {
          log.finer(
              "SRS.shif method returned null geometry.");
          return null;
        }
      }
      // exclude the geometry that contains the opposite point
      // of the projection
      if (prj != null) {
        Proj.P2 p2 = prj.getOpposite();
        if (geom.pointInPolygon(p2.x, p2.y)) {
          return null;
        } else {
          //projection to map space coordinate system
          geom = SRS.proj(geom, prj, 0);
          if (geom != null) {
            return geom;
          }

        }
      }
    } catch (Exception e) {
      log.warning(e.getMessage());
      return null;
    }
    return geom;
  }

  public void setStyledFeatures(ArrayList features) {
    // Each call replaces the previous delegate with a new one built for the current theme.
    this.features = new LocalThemeDataProducer(getTheme());
    this.features.setStyledFeatures(features);
  }

  @Override
  public StyledFeature[] getStyledFeatures() {
    // The delegating methods below return null, or 0 for size, until setStyledFeatures has been
    // called.
    if (features != null) {
      return features.getStyledFeatures();
    }
    return null;
  }

  @Override
  public StyledFeature[] getSelectedFeatures(Rectangle2D mapWindow) {
    if (features == null) {
      return null;
    }
    return features.getSelectedFeatures(mapWindow);
  }

  @Override
  public StyledFeature getStyledFeature(int id) {
    if (features == null) {
      return null;
    }
    return features.getStyledFeature(id);
  }

  @Override
  public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D mapWindow,
                                               String userLabel) {
    if (features == null) {
      return null;
    }
    return features.getSelectedFeaturesAsTheme(mapWindow, userLabel);
  }

  @Override
  public double[] getDataMBR() {
    if (features == null) {
      return null;
    }
    return features.getDataMBR();
  }

  @Override
  public void postPreparation(VisContext context) {
    if (features != null) {
      // Does nothing when no features have been set.
      features.postPreparation(context);
    }
  }

  @Override
  public int size() {
    if (features != null) {
      return features.size();
    }
    return 0;
  }

  /**
   * Zero area (degenerate or null input) counts as clockwise.
   */
  private boolean isClockwise(double[] coords) {
    //Polygon area < 0 -> ANTICLOCKWISE
    //Polygon area > 0 -> CLOCKWISE
    double area = getPolygonArea(coords);
    if (area < 0) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Sums yi*x(i+1) - xi*y(i+1) over consecutive vertex pairs and halves the total. For example,
   * the clockwise square (0,0),(0,1),(1,1),(1,0),(0,0) gives (2 - 0)/2 = 1. The ring is expected
   * to repeat its first vertex at the end. Any odd trailing ordinate is ignored.
   */
  private double getPolygonArea(double[] coords) {
    //Polygon area < 0 -> ANTICLOCKWISE
    //Polygon area > 0 -> CLOCKWISE
    if (coords == null) {
      return 0;
    }
    double xi = coords[0];
    double yi = coords[1];
    double sumX = 0;
    double sumY = 0;
    double sum = 0;

    for (int i = 2; i < coords.length - 1; ) {
      double xi1 = coords[i];
      double yi1 = coords[i + 1];
      sumX += (xi * yi1);
      sumY += (yi * xi1);
      i += 2;
      xi = xi1;
      yi = yi1;
    }

    sum = (sumY - sumX)/2;

    return sum;
  }

  /**
   * A topology node together with the string IDs of the edges meeting it. An edge whose start and
   * end node are the same is recorded twice.
   */
  private class TopoNode {
    int nodeID = 0;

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
      this.edgesID.add(String.valueOf(edgeID));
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

  /**
   * One topology edge: its end nodes, its left and right faces, its sequence neighbours and its
   * geometry. IDs default to 0 until set.
   */
  private class TopoEdge {
    int edgeID = 0;

    int faceID = 0;

    int leftFaceID = 0;

    int rightFaceID = 0;

    int startNodeID = 0;

    int endNodeID = 0;

    /**
     * Signed neighbours in the face's edge sequence, as given to setSequenceEdges.
     */
    int nextEdgeId = 0;

    int prevEdgeId = 0;

    JSDOGeometry geom = null;

    public TopoEdge() {
    }

    public TopoEdge(int edgeID) {
      this.edgeID = edgeID;
    }

    public TopoEdge(int edgeID, int fID) {
      this.edgeID = edgeID;
      this.faceID = fID;
    }

    public void setFaceId(int fID) {
      this.faceID = fID;
    }

    public int getFaceId() {
      return this.faceID;
    }

    public void setNodes(int startNodeID, int endNodeID) {
      this.startNodeID = startNodeID;
      this.endNodeID = endNodeID;
    }

    public void setFaces(int leftFaceID, int rightFaceID) {
      this.leftFaceID = leftFaceID;
      this.rightFaceID = rightFaceID;
    }

    public void setSequenceEdges(int prevEdgeId, int nextEdgeId) {
      this.prevEdgeId = prevEdgeId;
      this.nextEdgeId = nextEdgeId;
    }

    public int getPreviousEdge() {
      return prevEdgeId;
    }

    public int getNextEdge() {
      return nextEdgeId;
    }

    public int getID() {
      return edgeID;
    }

    public int getLeftFaceID() {
      return leftFaceID;
    }

    public int getRightFaceID() {
      return rightFaceID;
    }

    public void setLeftFaceID(int fID) {
      leftFaceID = fID;
    }

    public void setRightFaceID(int fID) {
      rightFaceID = fID;
    }

    public int getStartNodeID() {
      return startNodeID;
    }

    public int getEndNodeID() {
      return endNodeID;
    }

    public void setGeometry(JSDOGeometry geom) {
      this.geom = geom;
    }

    public JSDOGeometry getGeometry() {
      return geom;
    }
  }

  /**
   * An edge that also records two face IDs. It is created through the no-argument constructor, so
   * its other fields start at 0.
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

    public void setFirstFaceID(int firstFID) {
      this.firstFaceID = firstFID;
    }

    public void setSecondFaceID(int scndFID) {
      this.scndFaceID = scndFID;
    }
  }
  /**
   * Each polygon is composed of multiple edge
   */
  private class TopoFace {

    int faceID = 0;

    Vector facePolygons = new Vector(10);

    Vector facePolygonsEdges = new Vector(10);

    Vector faceoffsetPolygons = new Vector(10);

    Vector faceoffsetPolygonsEdges = new Vector(10);

    /**
     * Maps an edge ID string to the Integer ID of its next edge.
     */
    Hashtable edgeNextEdge = new Hashtable();

    Hashtable topoEdges = new Hashtable();

    Hashtable topoNodes = new Hashtable();

    public TopoFace(int faceID) {
      this.faceID = faceID;
    }

    public int getID() {
      return this.faceID;
    }

    /**
     * Adds to both parallel lists, so an index refers to the same polygon in each.
     */
    public void addFacePolygon(int edge, int previousEdge, int nextEdge,
                               JSDOGeometry faceGeom) {
      TopoEdge tmpEdge = new TopoEdge(edge, this.faceID);
      tmpEdge.setSequenceEdges(previousEdge, nextEdge);
      facePolygonsEdges.add(tmpEdge);
      facePolygons.add(faceGeom);
    }

    public void addFaceOffsetPolygon(int edge, int previousEdge, int nextEdge,
                                     JSDOGeometry faceGeom) {
      TopoEdge tmpEdge = new TopoEdge(edge, this.faceID);
      tmpEdge.setSequenceEdges(previousEdge, nextEdge);
      faceoffsetPolygonsEdges.add(tmpEdge);
      faceoffsetPolygons.add(faceGeom);
    }

    public void removeFacePolygon(int position) {

      // Out-of-range positions are ignored. Otherwise both lists lose the same index, keeping them
      // aligned.
      if (position < 0 || position > this.facePolygons.size() - 1) {
        return;
      }

      this.facePolygonsEdges.remove(position);
      this.facePolygons.remove(position);
    }

    public Vector getFacePolygonsEdges() {
      return this.facePolygonsEdges;
    }

    public Vector getFaceOffsetPolygonsEdges() {
      return this.faceoffsetPolygonsEdges;
    }

    public int getNumberOfFacePolygons() {
      return facePolygons.size();
    }

    public int getNumberOfFaceOffsetPolygons() {
      return faceoffsetPolygons.size();
    }

    /**
     * Registers the edge under its ID string and links it to both end nodes, creating each node on
     * first use. Re-adding an edge ID replaces the edge but adds it to its nodes' lists again.
     * Always returns true.
     */
    public boolean addEdge(int edgeID, int startNodeID, int endNodeID,
                           int leftFaceID, int rightFaceID, JSDOGeometry geom) {
      TopoEdge tmpEdge = new TopoEdge(edgeID, this.faceID);
      tmpEdge.setNodes(startNodeID, endNodeID);
      tmpEdge.setFaces(leftFaceID, rightFaceID);
      tmpEdge.setGeometry(geom);
      topoEdges.put(String.valueOf(edgeID), tmpEdge);
      //Nodes
      TopoNode tmpNode = (TopoNode) topoNodes.get(String.valueOf(startNodeID));
      if (tmpNode == null) {
        tmpNode = new TopoNode(startNodeID);
        topoNodes.put(String.valueOf(startNodeID), tmpNode);
      }
      tmpNode.addEdge(edgeID);

      tmpNode = (TopoNode) topoNodes.get(String.valueOf(endNodeID));
      if (tmpNode == null) {
        tmpNode = new TopoNode(endNodeID);
        topoNodes.put(String.valueOf(endNodeID), tmpNode);
      }
      tmpNode.addEdge(edgeID);
      return true;
    }

    public void addNextEdge(int edgeID, int nextEdgeID) {
      edgeNextEdge.put(String.valueOf(edgeID), new Integer(nextEdgeID));
    }

    public Hashtable getEdges() {
      return topoEdges;
    }

    public Hashtable getNodes() {
      return topoNodes;
    }

    public Vector getPolygons() {
      return facePolygons;
    }

    public Vector getOffsetPolygons() {
      return faceoffsetPolygons;
    }

    public int getNumberOfEdges() {
      return topoEdges.size();
    }

    public JSDOGeometry getEdgeGeometry(int edgeID) {


      TopoEdge tmpEdge = (TopoEdge) topoEdges.get(String.valueOf(edgeID));
      if (tmpEdge == null) return null;
      return tmpEdge.getGeometry();
    }

    /**
     * Requires addNextEdge to have run for this edgeID. Without an entry, the lookup yields null
     * and the unboxing fails.
     */
    public int getNextEdgeID(int edgeID) {
      return ((Integer) edgeNextEdge.get(String.valueOf(edgeID))).intValue();
    }
  }

  /**
   * Topology feature
   */
  private class TopoFeature {

    long featID = 0l;

    int featType = 0;

    Hashtable edgeFaces = new Hashtable(10);

    Hashtable commonEdges = new Hashtable(); //CommonEdges

    Hashtable edges = new Hashtable();

    Hashtable polyFaces = new Hashtable();

    Vector edgeIDs = new Vector(10);

    //All nodes
    Hashtable nodes = new Hashtable(10);

    //All contained faces
    Hashtable containedFaces = new Hashtable(10);

    public TopoFeature(long featID, int featType) {
      this.featID = featID;
      this.featType = featType;
    }

    public void addCommonEdge(TopoEdge edge) {
      // Moves the edge out of the other-edges table. A later addEdge with the same ID puts it back
      // in that table while it stays among the common edges.
      commonEdges.put(String.valueOf(edge.getID()), edge);
      //Not kept among the not-common edges
      edges.remove(String.valueOf(edge.getID()));
    }

    /**
     * Add not-common edges
     */
    public void addEdge(TopoEdge edge) {
      edges.put(String.valueOf(edge.getID()), edge);
    }

    public void addNode(TopoNode node) {
      nodes.put(String.valueOf(node.getID()), node);
    }

    public TopoNode getNode(int nodeID) {
      // Returns null for an unknown node ID.
      return (TopoNode) nodes.get(String.valueOf(nodeID));
    }

  }

}
