package oracle.sdovis.stylex;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.lbs.mapcommon.SphereCG;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.SizeDefinition2D;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.stylex.DotDensityStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.SRS;
import oracle.sdovis.SVGMap;
import oracle.sdovis.StyleCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleException;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleModifiers;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.sdovis.util.ConflictResolver;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Dot Density style in JAVA API. Not supported on SVG.
 */
public class DotDensityStyle implements AdvancedStyle
{
  private DotDensityStyleModel bean;

  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /**
   * Constructor
   * @param model
   */
  public DotDensityStyle(StyleModel model)
  {
    setModel(model);
  }

  public DotDensityStyle(int dotWidth, int dotHeight, String markerRef)
  {
    bean = new DotDensityStyleModel();
    bean.setDotWidth(dotWidth);
    bean.setDotHeight(dotHeight);
    bean.setMarkerStyleName(markerRef);
  }


  public DotDensityStyle()
  {
    bean = new DotDensityStyleModel();
  }

  /**
   * Constructor from a DOM tree.
   * @param style
   * @throws oracle.sdovis.style.StyleException
   */
  public DotDensityStyle(Document style) throws StyleException
  {
    bean = new DotDensityStyleModel();

    Node dstyle;
    try
    {
      dstyle = XMLDOMParser.getSubElement(XMLDOMParser.getSubElement(style, "AdvancedStyle"), "DotDensityStyle");
      SizeDefinition2D size = SizeDefinition2D.parse(XMLDOMParser.getAttribute(dstyle, "DotWidth"),
                                                     XMLDOMParser.getAttribute(dstyle, "DotHeight"));
      if (size == null)
        throw new StyleException("Invalid dot size in DotDensityStyle definition.");
      bean.setDotWidth(size.getWidth());
      bean.setDotHeight(size.getHeight());
      bean.setDotUnit(size.getUnit());
      bean.setMarkerStyleName(XMLDOMParser.getAttribute(dstyle, "MarkerStyle"));
    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, e.getMessage(), e);
      throw new StyleException("Invalid DotDensity style definition.");
    }
  }

  /**
   * Override Object.clone()
   * @return clone result
   */
  public Object clone()
  {
    try
    {
      DotDensityStyle ret = (DotDensityStyle)super.clone();
      ret.setModel((StyleModel)bean.clone());
      return ret;
    }
    catch (CloneNotSupportedException e)
    {
      throw new InternalError(e.toString());
    }
  }

  /**
   * To transform shape geometry to dots and draw markers.
   * @param g
   * @param shape
   * @param fields
   * @param modifiers
   */
  void applyToShape(Graphics2D g,
                    Shape shape,
                    Field[] fields,
                    StyleModifiers modifiers)
  {
    // Only the first field is read, as a count of dots, and the fraction is dropped, so 12.9 gives
    // 12 dots. A null or empty array fails here with an exception.
    int count = (int)fields[0].getDouble();
    if (count <= 0)
      return;
    // An oversized count is lowered to one below the maximum rather than to the maximum itself, so
    // the number logged is one more than the number drawn.
    if (count > DotDensityStyleModel.getMaxDots())
    {
      log.warning("count value is too big for Dot-Density style.");
      log.warning("changing count to maxium allowed number (" + DotDensityStyleModel.getMaxDots() + ").");
      count = DotDensityStyleModel.getMaxDots() - 1;
    }
    // The distributor owns the dot layout. checkDots must run before getDots so that every index
    // has been arranged before it is read back.
    DotDistributor distributor = new DotDistributor(shape, count);
    distributor.checkDots();
    JSDOGeometry dots = distributor.getDots();
    drawMarkers(g, dots, modifiers);
  }

  /**
   * This is resolved lazily by resolveStyles and is transient, so a deserialized instance draws
   * plain ovals until the styles are resolved again.
   */
  transient StyleMarker markerStyle = null;

  /**
   * To draw markers at the given dot geometry.
   * @param g
   * @param dots
   * @param modifiers
   */
  public void drawMarkers(Graphics2D g, JSDOGeometry dots, StyleModifiers modifiers)
  {
    if (dots == null)
      return;
    double[] dotp = dots.getOrdinatesArray();
    if (dotp == null)
      return;
    // size of the markers
    int width = bean.getDotWidth();
    int height = bean.getDotHeight();
    // check size modifier
    if (modifiers != null && modifiers instanceof DotDensityStyleModifiers)
    {
      width = ((DotDensityStyleModifiers)modifiers).getDotWidth();
      height = ((DotDensityStyleModifiers)modifiers).getDotHeight();
    }
    int i;
    if (markerStyle != null)
    {
      // The marker is shared, so its desired size is saved here and restored after the loop.
      // Otherwise other users of the same marker would inherit the dot size.
      double ow = markerStyle.getDoubleDesiredWidth();
      double oh = markerStyle.getDoubleDesiredHeight();
      markerStyle.setDesiredWidth(width);
      markerStyle.setDesiredHeight(height);
      Rectangle2D mbr = new Rectangle2D.Float();
      // The ordinates are read as x,y pairs, which assumes a two-dimensional multipoint like the
      // one DotDistributor builds.
      for (i = 0 ; i < dotp.length; i += 2)
      {
        // Integer division centres the marker with truncation, so a width of 5 shifts the box left
        // by 2, not 2.5.
        mbr.setRect(dotp[i] - width/2, dotp[i+1] - height/2, width, height);
        try
        {
          markerStyle.apply(null, g, mbr, null);
        }
        catch (Exception e)
        {
          // A failure on one dot is logged and skipped, so the remaining dots are still drawn.
          log.log(Level.WARNING, e.getMessage(), e);
        }
      }
      markerStyle.setDesiredWidth(ow);
      markerStyle.setDesiredHeight(oh);
    }
    else
    {
      // Without a marker style, filled ovals of the dot size are drawn in a near-black colour.
      g.setColor(Color.black.brighter());
      for (i = 0 ; i < dotp.length; i += 2)
        g.fillOval((int)(dotp[i] - width/2), (int)(dotp[i+1] - height/2), width, height);
    }
  }

  /**
   * Override Style.getMaxLegendWidth()
   * @param g
   * @param height
   * @return max legend width
   */
  public int getMaxLegendWidth(Graphics2D g, int height)
  {
    return 0;
  }

  /**
   * Override Style.resolveStyles()
   * @param styles
   * @param resolved
   * @return true if style resolved; or false
   */
  public boolean resolveStyles(StyleCache styles, Hashtable resolved)
  {
    String styleRef = bean.getMarkerStyleName();
    // A marker that is already resolved is kept, and a style with no marker name always counts as
    // resolved.
    if (styleRef != null && markerStyle == null)
    {
      // A false return means the marker name was not found in the cache yet, so resolution can be
      // attempted again later.
      markerStyle = (StyleMarker)Util.getStyle(styleRef, styles, resolved);
      if (markerStyle == null)
        return false;
    }
    return true;
  }

  public StyleModel getModel()
  {
    return bean;
  }

  public void setModel(StyleModel model)
  {
    // Any other model type is rejected, so bean is always a DotDensityStyleModel once construction
    // succeeds.
    if (model instanceof DotDensityStyleModel)
      this.bean = (DotDensityStyleModel)model;
    else
      throw new IllegalArgumentException("Not a DotDensityStyleModel instance.");
  }

  public String getDefinition()
  {
    return bean.toXMLString();
  }

  /**
   * Override Style.apply()
   * @param vctx
   * @param g
   * @param x
   * @param y
   * @param modifiers
   * @throws oracle.sdovis.style.StyleNotApplicableException
   */
  public void apply(VisContext vctx,
                    Graphics2D g,
                    float x,
                    float y,
                    StyleModifiers modifiers) throws StyleNotApplicableException
  {
    throw new StyleNotApplicableException("DotDensityStyle not applicable to points.");
  }

  /**
   * Override Style.apply()
   * @param vctx
   * @param g
   * @param mbr
   * @param modifiers
   * @throws oracle.sdovis.style.StyleNotApplicableException
   */
  public void apply(VisContext vctx,
                    Graphics2D g,
                    Rectangle2D mbr,
                    StyleModifiers modifiers)
     throws StyleNotApplicableException
  {
    // create a default attribute
    Field attribute = new Field(13);
    Field[] fields = new Field[]{attribute};
    applyToShape(g, mbr, fields, modifiers);
  }

  /**
   * Override Style.apply()
   * @param vctx
   * @param g
   * @param geom
   * @param gtype
   * @param modifiers
   * @throws oracle.sdovis.style.StyleNotApplicableException
   */
  public void apply(VisContext vctx,
                    Graphics2D g,
                    Shape geom,
                    int gtype,
                    StyleModifiers modifiers) throws StyleNotApplicableException
  {
    // Only rectangles can be drawn without attribute values, because they go through the
    // fixed-count path.
    if (geom instanceof Rectangle2D)
      apply(null, g, (Rectangle2D)geom, modifiers);
    else
      throw new StyleNotApplicableException("cannot apply DotDensityStyle without attributes.");
  }

  /**
   * Override Style.apply()
   * @param vctx
   * @param g
   * @param geom
   * @param gtype
   * @param id
   * @param anchor
   * @param resolver
   * @param fieldVals
   * @param modifiers
   * @throws oracle.sdovis.style.StyleNotApplicableException
   */
  public void apply(VisContext vctx,
                    Graphics2D g,
                    Shape geom,
                    int gtype,
                    String id,
                    Point2D anchor,
                    ConflictResolver resolver,
                    Field[] fieldVals,
                    StyleModifiers modifiers) throws StyleNotApplicableException
  {
    // only polygon (3) and multi-polygon (7) geometries
    if (gtype != 3 && gtype != 7)
    {
      log.warning("Cannot apply dot density style to non-polygon features.");
      return;
    }
    applyToShape(g, geom, fieldVals, modifiers);
  }

  /**
   * Override Style.apply()
   * @param vctx
   * @param g
   * @param geom
   * @param gtype
   * @param id
   * @param anchor
   * @param resolver
   * @param fieldVals
   * @param positions
   * @param modifiers
   * @throws oracle.sdovis.style.StyleNotApplicableException
   */
  public void apply(VisContext vctx,
                    Graphics2D g,
                    Shape geom,
                    int gtype,
                    String id,
                    Point2D anchor,
                    ConflictResolver resolver,
                    Field[] fieldVals,
                    String[] positions,
                    StyleModifiers modifiers) throws StyleNotApplicableException
  {
    // If no field matches the first position name, all the original fields are passed on, and the
    // first of them becomes the count.
    Field[] pickedFields = pickValues(fieldVals, positions);
    if (pickedFields != null)
      fieldVals = pickedFields;
    apply(null, g, geom, gtype, id, anchor, resolver, fieldVals, modifiers);
  }

  /**
   * Override Style.apply()
   * @param vctx
   * @param g
   * @param geom
   * @param gtype
   * @param id
   * @param anchor
   * @param resolver
   * @param fieldVals
   * @param positions
   * @param fs
   * @param labels
   * @param displayValue
   * @param modifiers
   * @throws oracle.sdovis.style.StyleNotApplicableException
   */
  public void apply(VisContext vctx,
                    Graphics2D g,
                    Shape geom,
                    int gtype,
                    String id,
                    Point2D anchor,
                    ConflictResolver resolver,
                    Field[] fieldVals,
                    String[] positions,
                    Style fs,
                    String[] labels,
                    String displayValue,
                    StyleModifiers modifiers) throws StyleNotApplicableException
  {
    Field[] pickedFields = pickValues(fieldVals, positions);
    if (pickedFields != null)
      fieldVals = pickedFields;
    apply(null, g, geom, gtype, id, anchor, resolver, fieldVals, modifiers);
  }

  /**
   * To pick some fields from a group field in term of the names of members
   * @param fields
   * @param names
   * @return picked fields
   */
  private Field[] pickValues(final Field[] fields, final String[] names)
  {
    // A null return tells the caller to keep its own fields.
    if (fields == null || names == null)
      return null;
    Field found = null;
    // Position names after the first are ignored. The match is case-insensitive and the first
    // matching field wins.
    String name = names[0]; // only the first one
    for (int i = 0; i < fields.length; i++)
    {
      if (fields[i].getName().equalsIgnoreCase(name))
      {
        found = fields[i];
        break;
      }
    }
    return (found != null ? new Field[]{found} : null);
  }

  public void apply(VisContext vctx,
                    SVGMap svgMap,
                    float x,
                    float y,
                    StyleModifiers modifiers) throws StyleNotApplicableException
  {
    throw new StyleNotApplicableException("DotDensityStyle not applicable to points.");
  }

  /**
   * These SVG overloads draw nothing, because dot density has no SVG output.
   */
  public void apply(VisContext vctx,
                    SVGMap svgMap,
                    Rectangle2D mbr,
                    StyleModifiers modifiers) throws StyleNotApplicableException
  {
  }

  public void apply(VisContext vctx,
                    SVGMap svgMap,
                    Shape geom,
                    int gtype,
                    String id,
                    Point2D anchor,
                    ConflictResolver resolver,
                    Field[] fieldVals,
                    StyleModifiers modifiers) throws StyleNotApplicableException
  {
  }

  public void apply(VisContext vctx,
                    SVGMap svgMap,
                    Shape geom,
                    int gtype,
                    String id,
                    Point2D anchor,
                    ConflictResolver resolver,
                    Field[] fieldVals,
                    String[] positions,
                    StyleModifiers modifiers) throws StyleNotApplicableException
  {
    apply(null, svgMap, geom, gtype, id, anchor, resolver, fieldVals, modifiers);
  }

  public String applyToSVG(VisContext vctx,
                           SVGMap svgMap,
                           Shape geom, // the geometry to be styled
                           int gtype,
                           Field[] fieldVals,
                           Rectangle2D mbr,
                           String id,   // the ID of the SVG element to which the styles are applied
                           Style fs,    // the feature style used by some advanced styles to be applied
                           String title,
                           double area,
                           boolean crdFlipped,  // whether x-y coordinates need to be flipped
                           String tmpDir,
                           StyleModifiers modifiers)
    throws StyleNotApplicableException
  {
    // dot density style is not supported with SVG
    return null;
  }

  public String applyToSVG(VisContext vctx,
                           SVGMap svgMap,
                           Shape geom, // the geometry to be styled
                           int gtype,
                           Field[] fieldVals,
                           Rectangle2D mbr,
                           String id,   // the ID of the SVG element to which the styles are applied
                           Style fs,    // the feature style used by some advanced styles to be applied
                           String title,
                           double area,
                           boolean crdFlipped,  // whether x-y coordinates need to be flipped
                           String tmpDir,
                           String[] positions,
                           StyleModifiers modifiers)
    throws StyleNotApplicableException
  {
    return applyToSVG(null, svgMap, geom, gtype, fieldVals, mbr, id, fs, title, area, crdFlipped, tmpDir, modifiers);
  }

  public String applyToSVG(VisContext vctx,
                           SVGMap svgMap,
                           Shape geom, // the geometry to be styled
                           int gtype,
                           Field[] fieldVals,
                           Rectangle2D mbr,
                           String id,   // the ID of the SVG element to which the styles are applied
                           Style fs,    // the feature style used by some advanced styles to be applied
                           String title,
                           double area,
                           boolean crdFlipped,  // whether x-y coordinates need to be flipped
                           String tmpDir,
                           String[] positions1,
                           Style fs2,   // the advanced style used by some advanced styles to be applied
                           String[] positions2,
                           String displayValue,
                           StyleModifiers modifiers)
    throws StyleNotApplicableException
  {
    return applyToSVG(null, svgMap, geom, gtype, fieldVals, mbr, id, fs, title, area, crdFlipped, tmpDir, modifiers);
  }

  public Object getPropertyValue(String property)
  {
    return null;
  }

  /** return a StyleModifiers that pixelize the distance defined with 'unit' attribute.
   *  Returns null if the dot size is already in pixels.
   * @param vctx
   * @return results of pixelization
   */
  public StyleModifiers convertToPixelSize(VisContext vctx)
  {
    if (bean.getDotSize().isPixelUnit())
      return null;
    DotDensityStyleModifiers modifiers = new DotDensityStyleModifiers();
    // Dot sizes cannot be converted when there is no context, the query window is the full extent,
    // or the window is empty, so an empty modifier set is returned.
    if (vctx == null || Util.isFullExtent(vctx.getQueryWindow().getMinX(), vctx.getQueryWindow().getMinY(),
                                          vctx.getQueryWindow().getMaxX(),vctx.getQueryWindow().getMaxY()) ||
        (vctx.getQueryWindow().getWidth() == 0 && vctx.getQueryWindow().getHeight() == 0))
    {
      // This branch can never be true here, because pixel units already returned above.
      if (bean.getDotSize().isPixelUnit())
      {
        modifiers.setDotWidth(bean.getDotWidth());
        modifiers.setDotHeight(bean.getDotHeight());
      }
      return modifiers;
    }
    Rectangle2D dw = vctx.getDeviceWindow();
    Rectangle2D qw = vctx.getQueryWindow();
    // The larger of the two axis ratios gives the ground units per pixel. For example, a query
    // window 1000 units wide on 500 pixels gives 2, and a dot of 10 units becomes 5 pixels.
    double scale = Math.max(qw.getWidth()/dw.getWidth(),
                            qw.getHeight()/dw.getHeight()); // min. unit per pixel
    Double factor = null;
    if (bean.getDotUnit() != null)
      factor = SRS.getDistanceConversionFactor(bean.getDotUnit());
    // convert marker size to pixel size
    if (bean.getDotSize().isPixelUnit())
    {
      modifiers.setDotWidth(bean.getDotWidth());
      modifiers.setDotHeight(bean.getDotHeight());
    }
    else if (factor != null)
    {
      double value = bean.getDoubleDotWidth() * factor.doubleValue();
      // On a geodetic SRS the ground distance is first converted to an angular radius so that it
      // matches the units of the query window.
      if (vctx.getSrs() != null && vctx.getSrs().isGeodetic())
        modifiers.setDotWidth((int)(SphereCG.convertRadius(0, 0, value)/scale + 0.5));
      else
        modifiers.setDotWidth((int)(value/scale + 0.5));
      value = bean.getDoubleDotHeight() * factor.doubleValue();
      if (vctx.getSrs() != null && vctx.getSrs().isGeodetic())
        modifiers.setDotHeight((int)(SphereCG.convertRadius(0, 0, value)/scale + 0.5));
      else
        modifiers.setDotHeight((int)(value/scale + 0.5));
    }
    return modifiers;
  }
} // end DotDensityStyle
