/*
 * Holds an in-memory array of styled features for a theme and prepares them for drawing without
 * querying a data source. A caller sets the features through one of the setStyledFeatures
 * overloads, then calls prepareData with the query window and context. prepareData checks the
 * scale limits and rewrites each geometry through SRID conversion, rotation, shift and projection.
 * postPreparation may then reorder the array by bucket. The same array backs size,
 * getStyledFeature, getDataMBR, selection and label checks, and sortFeatures replaces it with a
 * new, reordered array.
 */
package oracle.sdovis.theme;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.DataException;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.Proj;
import oracle.sdovis.RSBundle;
import oracle.sdovis.SRS;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.stylex.BucketStyle;
import oracle.sdovis.util.ShapeUtil;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;

/**
 * Wraps a StyledFeature array for shipping back to the display
 * when the theme data exists locally (is not coming from a
 * data source)
 */
public class LocalThemeDataProducer implements ThemeDataProducer
{
  private final static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /**
   * Shared by every method. Null means no data was set, while the Vector and ArrayList setters
   * turn a null input into an empty array.
   */
  protected StyledFeature[] styledFeatures = null;

  /**
   * Bounds cached by getDataMBR as minX, minY, maxX, maxY; every setter clears this cache.
   */
  protected double[] dataMBR = null;

  protected Theme theme = null;

  private LocalThemeDataProducer()
  { }

  /**
   * Constructor.
   *
   * @param theme the theme for which the data is to be rendered
   */
  public LocalThemeDataProducer(Theme theme)
  {
    this.theme = theme;
  }


  public Theme getTheme()
  {
    return this.theme;
  }

  public int size()
  {
    return (styledFeatures != null) ? styledFeatures.length : 0;
  }


  /**
   * Any out-of-range index, including a negative one, yields null instead of an exception.
   */
  public StyledFeature getStyledFeature(int index)
  {
    if(styledFeatures == null)
      return null;
    try
    {
      return styledFeatures[index];
    }
    catch (IndexOutOfBoundsException ie)
    {
      return null;
    }
  }

  /**
   * Returns the rectangle bound of all geometry in this data producer.
   * The bound must be in the same coordinate system as the
   * data producer's geometry. The method does not imply any projection or
   * transform.
   */
  public double[] getDataMBR()
  {
    // Once computed, the cached bounds are returned on every later call until features are set again.
    if(styledFeatures == null || styledFeatures.length == 0)
      return null;
    else if (this.dataMBR != null)
      return this.dataMBR;

    Rectangle2D bound2d = null;
    double[] geometryMbr = null;
    StyledFeature sf = null;
    for (int i = 0; i < styledFeatures.length; i++)
    {
      sf = this.getStyledFeature(i);
      geometryMbr = sf.getGeomMBR();
      // The rectangle starts as a zero-size box at the first feature's min corner and grows to
      // cover each feature's min and max corners. Example: MBRs [0,0,2,1] and [1,-1,3,4] give
      // [0,-1,3,4].
      if (bound2d == null)
        bound2d = new Rectangle2D.Double(
            geometryMbr[0], geometryMbr[1], 0, 0);
      else
        bound2d.add(geometryMbr[0], geometryMbr[1]);
      // A four-value MBR has its max corner at indices 2 and 3; any other length is read with the
      // max corner at 3 and 4.
      if(geometryMbr.length==4)
            bound2d.add(geometryMbr[2], geometryMbr[3]);
            else
            bound2d.add(geometryMbr[3], geometryMbr[4]);

    }

    this.dataMBR = new double[4];
    this.dataMBR[0] = bound2d.getMinX();
    this.dataMBR[1] = bound2d.getMinY();
    this.dataMBR[2] = bound2d.getMaxX();
    this.dataMBR[3] = bound2d.getMaxY();
    return this.dataMBR;
  }

  public StyledFeature[] getStyledFeatures()
  {
    return styledFeatures;
  }

  public void setStyledFeatures(StyledFeature[] sf)
  {
    dataMBR = null;
    styledFeatures = sf;
  }

  /**
   * Sets the styled features for this theme, given a vector of the features.
   * @param features a vector of StyledFeatures
   */
  public void setStyledFeatures(Vector features)
  {
    dataMBR = null;
    if (features != null)
    {
      styledFeatures = new StyledFeature[features.size()];
      styledFeatures = (StyledFeature[])features.toArray(styledFeatures);
    }
    else
    {
      styledFeatures = new StyledFeature[0];
    }
  }
  /**
  * set styled features based on input array of styled features
   */
  public void setStyledFeatures(ArrayList features)
  {
    dataMBR = null;
    if (features != null)
    {
      styledFeatures = new StyledFeature[features.size()];
      styledFeatures = (StyledFeature[])features.toArray(styledFeatures);
    }
    else
    {
      styledFeatures = new StyledFeature[0];
    }
  }

  /**
   * Implements prepareData from interface DataProducer.
   *
   * This calls shift and proj in SRS to mutate geometries to the current
   * transforms of the display
   */
  public int prepareData(Rectangle2D queryWindow, VisContext context)
      throws DataException
  {
    // Returns 0 when there are no features or the scale is out of range, and otherwise the full
    // array length.
    if (styledFeatures == null)
      return 0;

    Proj proj = context.getProjection();
    double scale = context.getCurrentScale();
    JSDOGeometry geom = null;

    // Labels are switched back on at each call, so an earlier out-of-range label scale does not
    // carry over.
    getTheme().setShowLabels(true);

    // For RATIO themes the context scale is converted to a ratio scale before the limit checks,
    // using the query window centre when a window is given.
    if("RATIO".equals(getTheme().getScaleType()))
    {
      SRS srs = context.getSrs();
      if(srs == null)
      {
        LocalThemeDataProducer.log.severe(RSBundle.getMsg("MAPVIEWER-01025"));
        return 0;
      }

      Point2D currentMapCenter = null;
      if(queryWindow == null)
        scale = srs.getRatioScale(scale, null);
      else
      {
        double lon = queryWindow.getCenterX();
        double lat = queryWindow.getCenterY();
        currentMapCenter = new Point2D.Double(lon, lat);
        scale = srs.getRatioScale(scale, currentMapCenter);
      }

      LocalThemeDataProducer.log.finer("Ratio scale to compare: " + scale);
    }

    boolean renderScaleOK =
        getTheme().withinRenderScaleLimits(scale);
    // When the render scale is out of range, the method returns before any geometry is changed, so
    // the features keep their previous geometries.
    if(!renderScaleOK)
    {
      LocalThemeDataProducer.log.fine("Scale definition for theme " +
             getTheme().getName() + " is out of range.");
      return 0;
    }
    boolean labelScaleOK =
        getTheme().withinLabelScaleLimits(scale);
    if(!labelScaleOK)
    {
      LocalThemeDataProducer.log.info("Label Scale definition for theme " + getTheme().getName() +
             " is out of range. Labels will not be rendered.");
      getTheme().setShowLabels(false);

    }


    for(int i = 0; i < styledFeatures.length; i++)
    {
      geom = styledFeatures[i].getGeometry();
      if (geom == null)
        continue;

      // SRID conversion runs only when both SRIDs are positive and differ and the feature names a
      // data source. A failed or null conversion skips the feature, which then keeps its old
      // geometry.
      if(geom.getSRID() > 0 && context.getMasterSRID() > 0)
      {
        if(geom.getSRID() != context.getMasterSRID())
        {
          if(styledFeatures[i].getDataSource() != null)
          {
            JGeometry databaseGeometry = null;
            try
            {
            	databaseGeometry = Util.processSRIDConversion(
            			styledFeatures[i].getDataSource(),
                        geom,
                        context.getMasterSRID());
            }catch(Exception x){ 
            	continue;
            }
            if(databaseGeometry == null)
            	continue;
            geom = JSDOGeometry.recast(databaseGeometry);
          }
        }
      }

      // A non-zero rotation turns the geometry about the query window centre, so queryWindow must
      // not be null here.
      if(context.getRotation() != 0.0)
      {
        JGeometry rotatedGcLocal = Util.rotateGeometry(geom,
          queryWindow.getCenterX(),
          queryWindow.getCenterY(),
          context.getRotation());
        if(rotatedGcLocal != null)
          geom = JSDOGeometry.recast(rotatedGcLocal);
        else
        {
          continue;
        }
      }

      // The shift is applied after conversion and rotation and before projection; a null result
      // from either step skips the feature.
      geom = context.getSrs().shift(
              geom, context.getQueryWindow());

      if (geom == null)
        continue;

      if(proj != null)
      {
        geom = SRS.proj(geom, proj, 0);
        if(geom == null)
          continue;
      }
      styledFeatures[i].setGeometry(geom);
    }

    // Every feature's renderable shape is reset, skipped ones included, and the full array length
    // is returned rather than the count actually transformed.
    for(int i = 0; i < styledFeatures.length; i++)
      styledFeatures[i].resetRenderableShape();
    return styledFeatures.length;
  }


  /**
   * Sort features by order of buckets (for bucket-type styles only)
   * @param context
   */
  public void postPreparation(VisContext context)
  {
    // Sorting runs only when the theme decorator asks for it and at least one feature exists,
    // which sortFeatures relies on because it reads element 0.
    if (!theme.getDecorator().isSortingNeeded() ||
        styledFeatures == null || styledFeatures.length <= 0)
      return;

    // We have to sort!
    sortFeatures(context);
  }

  public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D acceptableWindow,
      String name)
  {
    StyledFeature[] selFeatures = this.getSelectedFeatures(acceptableWindow);

    if(selFeatures != null && selFeatures.length > 0)
    {
      // The selection is copied into a new array for the LocalTheme; null is returned when nothing
      // is selected.
      StyledFeature[] localFeatures = new StyledFeature[selFeatures.length];
      System.arraycopy(selFeatures, 0, localFeatures, 0, selFeatures.length);
      return new LocalTheme(name, localFeatures);
    }

    return null;
  }

  public StyledFeature[] getSelectedFeatures(Rectangle2D acceptableWindow)
  {
    GeneralPath pathToCheck = null;
    Rectangle2D shapeBounds = null;
    Point2D selectedLoc = null;

    ArrayList selectedFeatures = new ArrayList();
    StyledFeature[] selectedOnes = null;
    // Requires styledFeatures to be set. Features with a shape are tested against the window by
    // that shape, the rest by their point, and features with neither are never selected.
    for(int i = 0; i < styledFeatures.length; i++)
    {
      if(styledFeatures[i].getShape() != null)
      {
        pathToCheck = new GeneralPath(styledFeatures[i].getShape());
        int type = styledFeatures[i].getGeomType();

        // For geometry types 2 and 6, a zero-size shape is tested by its center,
        // otherwise by containment of its bounds or intersection with the window
        if(type == 2 || type == 6)
        {
          shapeBounds = pathToCheck.getBounds2D();
          double w = shapeBounds.getWidth();
          double h = shapeBounds.getHeight();
          // Example: a shape whose bounds have width and height 0 at (5,5) is selected when the
          // window contains (5,5).
          if( w == 0 && h == 0 &&
              acceptableWindow.contains(shapeBounds.getCenterX(), shapeBounds.getCenterY()))
          {
            selectedFeatures.add(styledFeatures[i]);
          }
          else if(acceptableWindow.contains(shapeBounds) || ShapeUtil.intersects(pathToCheck, acceptableWindow))
            selectedFeatures.add(styledFeatures[i]);
        }
        else if(pathToCheck.intersects(acceptableWindow))
          selectedFeatures.add(styledFeatures[i]);

      }
      else
      {
        selectedLoc = styledFeatures[i].getPoint();
        if(selectedLoc != null)
        {
          if(acceptableWindow.contains(selectedLoc))
            selectedFeatures.add(styledFeatures[i]);
        }
      }
    }
    // Returns null, not an empty array, when nothing is selected.
    if(selectedFeatures.size() > 0)
    {
      selectedOnes = new StyledFeature[selectedFeatures.size()];
      for(int i = 0; i < selectedFeatures.size(); i++)
          selectedOnes[i] = (StyledFeature) selectedFeatures.get(i);
    }

    return selectedOnes;
  }


  // Sorts the styled features by the bucket order of their bucket style
  public void sortFeatures(VisContext context)
  {
    // The bucket style is found from the first feature only, by its style object, then a dynamic
    // style in the context, then the data source style cache under that feature's style name; it
    // is then used for every feature. A style that is not a BucketStyle fails the cast and leaves
    // the order unchanged.
    StyledFeature f = styledFeatures[0];
    BucketStyle bstyle=null;
    try
    {
      bstyle = (BucketStyle)f.getFeatureStyle();
      if (bstyle == null)
      {
        bstyle = (BucketStyle)(context.getDynamicStyle(f.getFeatureStyleName()));
        if (bstyle == null)
        {
          bstyle = (BucketStyle)DSManager.get(this.theme.getDataSourceName())
              .getStyleCache().get(f.getFeatureStyleName());
        }
      }
      if (bstyle == null)
      {
        log.warning("cannot find style in sortFeatures()");
        return;
      }
    }
    catch( Exception e) //cast error
    {
      log.log(Level.WARNING, "Failure sorting features.", e);
      // Style does not have rank
      return;
    }



    int nFeatures = styledFeatures.length;
    int nRanks = bstyle.getNumBuckets();
    if (nRanks <= 0)
      return;

    String themeName = (this.theme != null) ? this.theme.getName() : null;
    log.finest("Sorting features for theme " + themeName + " by order of buckets..." );

    // One list per bucket, each given an even share of the features as its starting capacity.
    ArrayList[] rv = new ArrayList[nRanks];
    for (int i=0; i<nRanks; i++)
    {
      rv[i] = new ArrayList(nFeatures/nRanks);
    }

    for (int i=0; i<nFeatures; i++)
    {
      StyledFeature sf = styledFeatures[i];
      int idx = -1;

      try
      {
        // The first renderable attribute picks the bucket, and the feature's style and label style
        // are reapplied from the bucket style. Any failure, including an out-of-range index, puts
        // the feature in the last bucket.
        Field val = sf.getRenderableAttribute(0);
        idx = bstyle.getBucketIndex(val);

        // Set styling info again, while it is still there...
        sf.setFeatureStyle(bstyle.chooseStyle(val));

        // The label is always under bucket style...
        String featureStyleName = sf.getFeatureStyleName();
        // The feature style name is cleared once the chosen style object is set; the old name is
        // kept locally for the label comparison below.
        sf.setFeatureStyleName(null);
        Style ls = bstyle.chooseLabelStyle( val );
        if(ls != null)
        {
          sf.setLabelStyle(ls);
          sf.setLabelStyleName(null);
        }
        else if ((featureStyleName != null &&
          featureStyleName.equalsIgnoreCase(sf.getLabelStyleName())) ||
          sf.getLabelStyle() == bstyle)
        {
          // When the label is coming from the bucket style,
          // clear it from label (in case null value tries to put
          // the feature name to the screen!)
          sf.setLabel(null);
          sf.setLabelStyle(null);
          sf.setLabelStyleName( null );
          sf.setForceLabel( false );
        }
        // End of setting styling info again...
        rv[idx].add(sf);
      }
      catch(Exception e)
      {
        // Bad style name, Missing expected value or other bad combination.
        // Simply put it in last bucket.
        rv[nRanks-1].add(sf);
      }
    }

    // Get rid of the ArrayList

    styledFeatures = new StyledFeature[nFeatures];
    int cnt = 0;
    // Buckets are joined in index order, keeping input order inside each one. Example: three
    // buckets and bucket indices 2, 0, 1, 0 for features f0 to f3 give the order f1, f3, f2, f0.
    for (int i=0; i<nRanks; i++)
    {
      StyledFeature[] sfs = new StyledFeature[rv[i].size()];
      sfs = (StyledFeature[])rv[i].toArray(sfs);
      System.arraycopy(sfs, 0, styledFeatures, cnt, rv[i].size());
      cnt += rv[i].size();
    }
  }

  /**
   * Returns true at the first feature with a label style name, or with a StyleText label style and
   * no name; other style objects without a name do not count.
   */
  public boolean isTextLabelPresent(){
     for(int i = 0; styledFeatures != null && i < styledFeatures.length; i++){
        StyledFeature sf = styledFeatures[i];

        Style labelStyle = sf.getLabelStyle();

        String  labelStyleName = sf.getLabelStyleName();


        if ((labelStyle == null) && (labelStyleName == null)) // no style
            continue; // skip this feature since no label


        // check if text style is used
        // either by style object directly or by style name (external style?)

        if ((labelStyleName == null) && (labelStyle instanceof StyleText))
            return true;

        if (labelStyleName != null)
           return true;

     }
     return false;

  }

  /**
   * No op at this point.
   */
  public void destroy()
  {
    // Nop
  }

  /**
   * No op at this point.
   */
  public void abort()
  {
    // Nop
  }


  public StyledFeature getNewStyledFeatureInstance()
  {
    return new StyledFeature();
  }

}
