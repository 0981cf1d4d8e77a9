package oracle.sdovis.stylex;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.stylex.CollectionStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.SVGMap;
import oracle.sdovis.StyleCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleArea;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleException;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleModifiers;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.sdovis.util.ConflictResolver;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This class provides support for the CollectionStyle definition.
 *<p>&nbsp;
 *Example:
 *<PRE>
 *<![CDATA[
 * <AdvancedStyle>
 *     <CollectionStyle>
 *         <style name="MyMLineStyle1"/>
 *         <style name="MyPointStyle1"/>
 *         <style name="MyPointStyle1" shape="point"/>
 *     </CollectionStyle>
 * </AdvancedStyle>
 *]]>
 *</PRE>
 *
 */
public class CollectionStyle
  implements AdvancedStyle
{
  
  // logger
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  private CollectionStyleModel bean = null;
  
  /**
   * Constructor.
   */
  public CollectionStyle()
  {
    bean = new CollectionStyleModel();
  }

  /**
   * Constructor.
   */
  public CollectionStyle(CollectionStyleModel bean)
  {
    setModel(bean);
  }
    
  /**
   * Sets the collection style model.
   */
  public void setModel(CollectionStyleModel bean)
  {
    // The check only rejects null, because the parameter type already guarantees the class.
    if(!(bean instanceof CollectionStyleModel))
      throw new IllegalArgumentException("Not a CollectionStyleModel instance.");
    this.bean = bean;
  }

  public StyleModel getModel()
  {
    return bean;
  }
  
   /**
   * Methods that implements StyleModelBean interface.
   */
   public void setModel(StyleModel bean1)
   {
    if(!(bean1 instanceof CollectionStyleModel))
      throw new IllegalArgumentException("Not a CollectionStyleModel instance.");
    // A model of any other type is rejected before the cast, so the cast cannot fail.
    this.bean = (CollectionStyleModel)bean1;
  }

  /**
   * Generates the Collection Style object from the XML DOM.
   */
  public CollectionStyle(Document doc)
    throws StyleException
  {
    bean = new CollectionStyleModel();

    // parse the XML
    try
      {
        ArrayList realChildNodes;
        Node xmlnode;
        
        // Expects an AdvancedStyle root containing a CollectionStyle element. Any exception while
        // parsing, including a missing element, surfaces as StyleException.
        Node rootnode = XMLDOMParser.getSubElement(doc,"AdvancedStyle");
        xmlnode  = XMLDOMParser.getSubElement(rootnode,"CollectionStyle");

        // An element with no children yields an empty collection, not an error.
        if((realChildNodes = XMLDOMParser.getRealChildNodes(xmlnode)) == null ||
           (realChildNodes != null && realChildNodes.size() <= 0))
          // empty nodes, return
          return;
        else
          {
            for(int i=0; i<realChildNodes.size(); i++)
              {
                xmlnode = (Node)realChildNodes.get(i);
                String nodename = xmlnode.getNodeName();
                   
                String name, shape;

                // Child elements other than style are ignored.
                if(nodename.equalsIgnoreCase("style"))
                  {
                    name = XMLDOMParser.getAttribute(xmlnode, "name");
                    
                    // A style entry without a usable name is logged and skipped, and parsing
                    // continues with the next child.
                    if(name == null || name.trim().length() < 1)
                      {
                        log.info("Style name (index "+i+") must be defined.");
                        continue;  // next
                      }

                    shape = XMLDOMParser.getAttribute(xmlnode, "shape");

                    // A blank shape is normalised to null, which means the member is filtered by
                    // its style class instead of by shape.
                    if(shape == null || shape.trim().length() < 1)
                      shape = null;
                    
                    // Only the name and shape are recorded here. The Style object stays null until
                    // resolveStyles fills it in.
                    bean.addStyle(name, null, shape);
                  }
              } // for
          } // if
      } // try

    catch(Exception e)
      {
        throw new StyleException("Invalid Collection style definition.");
      }
  } 


  /**
   * Returns collection style in XML representation
   */
  public String getDefinition()
  {
    return bean.toXMLString();
  }


/**
 * Specifies whether styles of a CollectionStyle objects has
 * been resolved.
 *
 *@param styleList a hashtable of styles
 */  
  public boolean resolveStyles(StyleCache cache, Hashtable styleList)
  {
    // Returns false only when there is no model. Names that cannot be found are left unresolved,
    // and the method still returns true.
    if(bean == null)
      return false;

    for(int i=0; i<bean.getNumberOfStyles(); i++)
    {
      String name = bean.getStyleName(i);

      // Each member is looked up by its name in the cache or in styleList.
      Style style = Util.getStyle(name, cache, styleList);
     
      if(style != null)
      {
        // The Style is stored under its name, and that Style's own references are resolved as
        // well. This covers nested collections and advanced styles.
        bean.setStyle(name, style);
        style.resolveStyles(cache, styleList);
      }
    } // for

    return true;
  }


  /**
 * Applies style at the specified X and Y position.
 *
 *@param ctx static data to be used for style drawing
 *@param g2d graphics object used for drawing
 *@param dx the x number
 *@param dy the y number
 *@param ident modifiers to be applied
 *@exception StyleNotApplicableException  if the style is not applicable to
 * the drawing environment
 */  
public void apply(VisContext ctx, Graphics2D g2d, float dx, float dy, StyleModifiers ident)
  throws StyleNotApplicableException
  {
      if(bean == null)
        return;
      
      // Draws every resolved member at one point, in list order. Members whose Style is still
      // null, because resolveStyles never found them, are skipped without error.
      for(int i=0; i<bean.getNumberOfStyles(); i++)
      {
        Style style = bean.getStyle(i);
        if(style != null)
        {
          StyleModifiers modifier = null;
          if(ident != null && ident instanceof AdvancedStyleModifiers)
          {
             // Per-member modifiers are looked up by the member's style name in upper case. This
             // matches the key used by convertToPixelSize, so a modifier map built there is found
             // here.
             modifier = ((AdvancedStyleModifiers)ident).getStyleModifiers((bean.getStyleName(i)).toUpperCase());
          }
          String shape = bean.getStyleShape(i);
          if(shape != null)
          {
            // A member with a shape attribute draws here only if that shape is the point shape.
            // Nested advanced styles are never drawn this way.
            if(shape.equalsIgnoreCase(CollectionStyleModel.POINT_SHAPE))
            {
               if(!(style instanceof AdvancedStyle))
                  style.apply(null, g2d,dx, dy, modifier);
            }
          }
          else
          {
            // With no shape attribute, only markers and colors are drawn at a point. Lines, areas
            // and advanced styles are left out.
            if(style instanceof StyleMarker || style instanceof StyleColor)
              style.apply(null, g2d, dx, dy, modifier);
          }
        }
      }
    }


   /**
   * Applies style within the specified bounding box.
   *
   *@param ctx static data to be used for style drawing
   *@param g2d graphics object used for drawing
   *@param rect java.awt.geom.Rectangle2D
   *@exception StyleNotApplicableException  if the style is not applicable to
   * the drawing environment
   */
  public void apply (VisContext ctx, Graphics2D g2d, Rectangle2D rect,
    StyleModifiers ident) throws StyleNotApplicableException
  {

      if(bean == null)
        return;
        
      // split the width evenly into one column per style
      double w = rect.getWidth()/bean.getNumberOfStyles();
      double x = 0.0;
      double y = rect.getMinY();
      Rectangle2D.Double cellrect;
      
      for(int i=0; i<bean.getNumberOfStyles(); i++)
      {
        Style style = bean.getStyle(i);
         // get the minx value and add it to the x coordinate value
        cellrect = new Rectangle2D.Double();
        cellrect.setRect(rect.getMinX()+x, y, w, rect.getHeight());
        if(style != null)
          style.apply(null, g2d, cellrect, (ident instanceof AdvancedStyleModifiers) ? ((AdvancedStyleModifiers)ident).getStyleModifiers((bean.getStyleName(i)).toUpperCase()) : null);
        x = x + w;
      }
  }



  /**
 * Applies the style using the specified instructions.
 *
 * @param ctx static data to be used for style drawing
 *@param g2d graphics object used for drawing
 *@param shape the shape to which the style will be applied
 *@param type line, area, text, point, line text or area text
 *@param ident style modifiers
 * @see VisContext#LINE VisContext.LINE
 * @see VisContext#POINT VisContext.POINT
 * @see VisContext#POLYGON VisContext.POLYGON
 * @see VisContext#LABEL VisContext.LABEL
 * @see VisContext#LINE_TEXT VisContext.LINE_TEXT
 * @see VisContext#AREA_TEXT VisContext.AREA_TEXT
 *@exception StyleNotApplicableException  if the style is not applicable to
 * the drawing environment
 */
  public void apply (VisContext ctx, Graphics2D g2d, Shape shape, int type, StyleModifiers ident) throws StyleNotApplicableException
  {
      if(bean == null)
        return;
        
      if(shape == null)
        return;
      
      for(int i=0; i<bean.getNumberOfStyles(); i++)
      {
        Style style = bean.getStyle(i);
        if(style != null)
        {
          StyleModifiers modifier = null;
          if(ident != null && ident instanceof AdvancedStyleModifiers)
          {
             modifier = ((AdvancedStyleModifiers)ident).getStyleModifiers((bean.getStyleName(i)).toUpperCase());
          }
          String shapes = bean.getStyleShape(i);
          if(shapes != null)
          {
             // The type values are used as raw numbers. 1/5, 2/6 and 3/7 are paired and matched
             // against the point, line and polygon shape names. 4 draws every member regardless of
             // its shape, and any other type draws nothing.
             switch (type)
             {
               case 1 :
               case 5:
                    if(shapes.equalsIgnoreCase(CollectionStyleModel.POINT_SHAPE))
                      {
                        if(!(style instanceof AdvancedStyle))
                           style.apply(null,g2d, shape, type, modifier);
                      }
                    break;  
               case 2 :
                case 6:
                    if(shapes.equalsIgnoreCase(CollectionStyleModel.LINE_SHAPE))
                       {
                        if(!(style instanceof AdvancedStyle))
                           style.apply(null,g2d, shape, type, modifier);
                      }
                    break;  
               case 3 :
               case 7:  
                    if(shapes.equalsIgnoreCase(CollectionStyleModel.POLYGON_SHAPE))
                   {
                        if(!(style instanceof AdvancedStyle))
                           style.apply(null,g2d, shape, type, modifier);
                    }
                    break;
               case 4:
                    // Type 4 skips the AdvancedStyle exclusion that the other cases apply.
                    style.apply(null,g2d, shape, type, modifier);
                    break;
           
             }
          }
          else
          {
            // Without a shape attribute, the member's class decides eligibility. Markers and
            // colors go on 1/5, lines and colors on 2/6, and areas, colors and lines on 3/7. So a
            // line style also outlines polygons.
            switch (type)
             {

               case 1 :
               case 5:
                    if(style instanceof StyleMarker || style instanceof StyleColor)
                      style.apply(null,g2d, shape, type, modifier);
                    break;  
               case 2 :
                case 6:
                    if(style instanceof StyleLine || style instanceof StyleColor)
                      style.apply(null,g2d, shape, type, modifier);
                    break;  
               case 3 :
               case 7:  
                    if((style instanceof StyleArea) || (style instanceof StyleColor) || 
                      (style instanceof StyleLine))
                      style.apply(null,g2d, shape, type, modifier);
                    break;
               case 4:
                     style.apply(null,g2d, shape, type, modifier);
                     break;
             }
         }
        }
      }
  }


    /**
     * Applies the style using the specified instructions.
     *
     *@param ctx static data to be used for style drawing
     *@param g2d graphics object used for drawing
     *@param shape  geometry to which the style will be applied
     *@param type line, area, text, point, line text or area text
     *@param label text label to be displayed for text style
     *@param position label position for text style
     *@param resolver conflict resolver to be used when drawing
     * area, line, marker or text styles
     *@param fields information about attributes that can be
     * a part of the text label or marker render index
     *@param ident style modifiers
     * @see VisContext#LINE VisContext.LINE
     * @see VisContext#POINT VisContext.POINT
     * @see VisContext#POLYGON VisContext.POLYGON
     * @see VisContext#LABEL VisContext.LABEL
     * @see VisContext#LINE_TEXT VisContext.LINE_TEXT
     * @see VisContext#AREA_TEXT VisContext.AREA_TEXT
     *@exception StyleNotApplicableException  if the style is not applicable to
     * the drawing environment
     */
  public void apply (VisContext ctx, Graphics2D g2d, Shape shape, int type, String label, Point2D position, ConflictResolver resolver, Field fields[], StyleModifiers ident) throws StyleNotApplicableException
  {
      if(bean == null)
        return;
        
      if(shape == null)
        return;
      
      for(int i=0; i<bean.getNumberOfStyles(); i++)
      {
        Style style = bean.getStyle(i);
        if(style != null)
        {
          StyleModifiers modifier = null;
          if(ident != null && ident instanceof AdvancedStyleModifiers)
          {
             modifier = ((AdvancedStyleModifiers)ident).getStyleModifiers((bean.getStyleName(i)).toUpperCase());
          }
          String shapes = bean.getStyleShape(i);
          if(shapes != null)
          {
             switch (type)
             {
               case 1 :
               case 5:
                    // Here a matching shape attribute draws even a nested AdvancedStyle. The plain
                    // shape variant blocks that case.
                    if(shapes.equalsIgnoreCase(CollectionStyleModel.POINT_SHAPE))
                      style.apply(null, g2d, shape, type, label, position, resolver, fields,modifier);
                    break;  
               case 2 :
                case 6:
                    if(shapes.equalsIgnoreCase(CollectionStyleModel.LINE_SHAPE))
                      style.apply(null, g2d, shape, type, label, position, resolver,fields,modifier);
                    break;  
               case 3 :
               case 7:  
                    if(shapes.equalsIgnoreCase(CollectionStyleModel.POLYGON_SHAPE))
                      style.apply(null,g2d, shape, type, label, position,resolver,fields, modifier);
                    break;
               case 4:
                    style.apply(null,g2d, shape, type,label,position, resolver,fields,modifier);
                    break;
           
             }
          }
          else
          {
            switch (type)
             {

               case 1 :
               case 5:
                    // This labelled variant also admits nested AdvancedStyles, which the plain
                    // shape variant excludes.
                    if(style instanceof StyleMarker || style instanceof StyleColor || style instanceof AdvancedStyle)
                      style.apply(null, g2d, shape, type, label, position, resolver, fields,modifier);
                    break;  
               case 2 :
                case 6:
                    if(style instanceof StyleLine || style instanceof StyleColor || style instanceof AdvancedStyle)
                      style.apply(null, g2d, shape, type, label, position, resolver,fields,modifier);
                    break;  
               case 3 :
               case 7:  
                    if((style instanceof StyleArea) || (style instanceof StyleColor) || 
                      (style instanceof StyleLine) || (style instanceof AdvancedStyle))
                      style.apply(null, g2d, shape, type, label, position,resolver,fields,modifier);
                    break;
               case 4:
                    style.apply(null,g2d, shape,type, label, position, resolver,fields, modifier);
                    break;
             }
         }
        }
      }
  }


public void apply(VisContext ctx, Graphics2D g2d,Shape shape, int type, String label, Point2D position, ConflictResolver resolver,Field fields[], String[] labelNames, StyleModifiers ident) throws StyleNotApplicableException
{
  // The extra labelNames argument is dropped, and the call falls back to the labelled apply.
  apply(null,g2d,shape, type,label,position,resolver,fields, ident);
  return;

     
}


public void apply(VisContext ctx, Graphics2D g2d,Shape shape, int type, String label, Point2D position, ConflictResolver resolver,Field fields[], String[] labelNames, Style markerStyle,String[] styleNames, String labelName, StyleModifiers ident) throws StyleNotApplicableException
{
  // labelNames, markerStyle, styleNames and labelName are all ignored here.
  apply(null,g2d,shape, type,label,position,resolver,fields, ident);
  return;
}






  public void apply (VisContext ctx, SVGMap svgmap, float dx, float dy, StyleModifiers ident) throws StyleNotApplicableException
  {
      if(bean == null)
        return;
      
      for(int i=0; i<bean.getNumberOfStyles(); i++)
      {
        Style style = bean.getStyle(i);
        if(style != null)
        {
          StyleModifiers modifier = null;
          if(ident != null && ident instanceof AdvancedStyleModifiers)
          {
             modifier = ((AdvancedStyleModifiers)ident).getStyleModifiers((bean.getStyleName(i)).toUpperCase());
          }
          String shape = bean.getStyleShape(i);
          if(shape != null)
          {
            if(shape.equalsIgnoreCase(CollectionStyleModel.POINT_SHAPE))
            {
               if(!(style instanceof AdvancedStyle))
                  style.apply(null, svgmap,dx, dy, modifier);
            }
          }
          else
          {
            if(style instanceof StyleMarker || style instanceof StyleColor)
              style.apply(null, svgmap, dx, dy, modifier);
          }
        }
      }
  }
  
  
  public void apply (VisContext ctx, SVGMap svgmap, Rectangle2D rect, StyleModifiers ident) throws StyleNotApplicableException
  {
    if(bean == null)
        return;
      
      for(int i=0; i<bean.getNumberOfStyles(); i++)
      {
        Style style = bean.getStyle(i);
        if(style != null)
        {
          StyleModifiers modifier = null;
          if(ident != null && ident instanceof AdvancedStyleModifiers)
          {
             modifier = ((AdvancedStyleModifiers)ident).getStyleModifiers((bean.getStyleName(i)).toUpperCase());
          }
          String shape = bean.getStyleShape(i);
          if(shape != null)
          {
            // This is the inverse of the point case: any shape attribute other than the point
            // shape qualifies for the rectangle. Nested advanced styles are still excluded.
            if(!shape.equalsIgnoreCase(CollectionStyleModel.POINT_SHAPE))
            {
             if(!(style instanceof AdvancedStyle))
                style.apply(null, svgmap,rect, modifier);
            }
          }
          else
          {
            // With no shape attribute, areas, colors and lines fill the rectangle. Markers never
            // do.
            if( style instanceof StyleArea || style instanceof StyleColor ||
                style instanceof StyleLine)
              style.apply(null, svgmap, rect, modifier);
          }
        }
      }

  }
  
  
  
  public void apply(VisContext ctx, SVGMap svgmap,Shape shape, int type, 
        String label, Point2D position, ConflictResolver resolver,
        Field fields[], StyleModifiers ident) throws StyleNotApplicableException
  {
   
      if(bean == null)
        return;
        
      if(shape == null)
        return;
      
      for(int i=0; i<bean.getNumberOfStyles(); i++)
      {
        Style style = bean.getStyle(i);
        if(style != null)
        {
          StyleModifiers modifier = null;
          if(ident != null && ident instanceof AdvancedStyleModifiers)
          {
             modifier = ((AdvancedStyleModifiers)ident).getStyleModifiers((bean.getStyleName(i)).toUpperCase());
          }
          String shapes = bean.getStyleShape(i);
          if(shapes != null)
          {
             switch (type)
             {
               case 1 :
               case 5:
                    if(shapes.equalsIgnoreCase(CollectionStyleModel.POINT_SHAPE))
                      style.apply(null, svgmap, shape, type, label, position, resolver, fields,modifier);
                    break;  
               case 2 :
                case 6:
                    if(shapes.equalsIgnoreCase(CollectionStyleModel.LINE_SHAPE))
                      style.apply(null, svgmap,shape, type, label, position, resolver,fields,modifier);
                    break;  
               case 3 :
               case 7:  
                    if(shapes.equalsIgnoreCase(CollectionStyleModel.POLYGON_SHAPE))
                      style.apply(null,svgmap,shape, type, label, position,resolver,fields, modifier);
                    break;
               case 4:
                    style.apply(null,svgmap,shape, type,label,position, resolver,fields,modifier);
                    break;
           
             }
          }
          else
          {
            switch (type)
             {

               case 1 :
               case 5:
                    if(style instanceof StyleMarker || style instanceof StyleColor || style instanceof AdvancedStyle)
                      style.apply(null, svgmap,shape, type, label, position, resolver, fields,modifier);
                    break;  
               case 2 :
                case 6:
                    if(style instanceof StyleLine || style instanceof StyleColor || style instanceof AdvancedStyle)
                      style.apply(null,svgmap, shape, type, label, position, resolver,fields,modifier);
                    break;  
               case 3 :
               case 7:  
                    if((style instanceof StyleArea) || (style instanceof StyleColor) || 
                      (style instanceof StyleLine) || (style instanceof AdvancedStyle))
                      style.apply(null, svgmap,shape, type, label, position,resolver,fields,modifier);
                    break;
               case 4:
                    style.apply(null,svgmap,shape,type, label, position, resolver,fields, modifier);
                    break;
             }
         }
        }
      }
  
  
  }


public void apply(VisContext ctx, SVGMap svgmap,Shape shape, int type, String label, Point2D position, ConflictResolver resolver,Field fields[], String[] labelNames, StyleModifiers ident) throws StyleNotApplicableException
{
   apply(null,svgmap,shape,type,label,position,resolver,fields, ident);
   return;

}


    /**
     * Applies the style to the SVG DOM.
     *
     *@param ctx static data to be used for style drawing
     * @param svgmap SVG map context
     *@param shape  geometry to which the style will be applied
     *@param type line, area, text, point, line text or area text
     * @param fields Fields
     *@param shapebounds the bounding box of the geometry
     * @param label text label to be displayed for text style
     * @param underlyingStyle style that is applied together with
     *  marker style (for background color)
     *@param renderingIndex rendering priority
     *@param zoomFactor factor by which the font will be zoomed
     *  (for text styling)
     *@param addRect true if the drawing area needs to be added
     *  to the resulting svg description (for text styling)
     *@param gid element's id
     *@param mod style modifier port name
     * @return SVG drawing instructions or null if the style is not applicable
     * @see VisContext#LINE VisContext.LINE
     * @see VisContext#POINT VisContext.POINT
     * @see VisContext#POLYGON VisContext.POLYGON
     * @see VisContext#LABEL VisContext.LABEL
     * @see VisContext#LINE_TEXT VisContext.LINE_TEXT
     * @see VisContext#AREA_TEXT VisContext.AREA_TEXT
     */

  public String applyToSVG(VisContext ctx,SVGMap svgmap,Shape shape, int type,Field fields[],
                           Rectangle2D shapebounds, String label, Style underlyingStyle,
                           String renderingIndex, double zoomFactor,  boolean addRect,
                           String gid,StyleModifiers mod) throws StyleNotApplicableException
    {

      if(bean == null)
        return null;

      if(shape == null)
        return null;

      // Unlike apply, this returns the SVG of the first eligible member only, and later members
      // are never rendered. It returns null when no member qualifies.
      for(int i=0; i<bean.getNumberOfStyles(); i++)
      {
        Style style = bean.getStyle(i);
        if(style != null)
        {
          StyleModifiers modifier = null;
          if(mod != null && mod instanceof AdvancedStyleModifiers)
          {
             modifier = ((AdvancedStyleModifiers)mod).getStyleModifiers((bean.getStyleName(i)).toUpperCase());
          }
          String shapes = bean.getStyleShape(i);
          if(shapes != null)
          {
             switch (type)
             {
               case 1 :
               case 5:
                    if(shapes.equalsIgnoreCase(CollectionStyleModel.POINT_SHAPE))
                      return style.applyToSVG(null, svgmap, shape, type, fields, shapebounds,label, underlyingStyle, renderingIndex,zoomFactor, addRect,gid,modifier);
                    break;
               case 2 :
                case 6:
                    if(shapes.equalsIgnoreCase(CollectionStyleModel.LINE_SHAPE))
                      return  style.applyToSVG(null,svgmap,shape, type, fields, shapebounds,label, underlyingStyle, renderingIndex,zoomFactor, addRect,gid,modifier);
                    break;
               case 3 :
               case 7:
                    if(shapes.equalsIgnoreCase(CollectionStyleModel.POLYGON_SHAPE))
                      return  style.applyToSVG(null,svgmap,shape, type, fields, shapebounds,label, underlyingStyle, renderingIndex,zoomFactor, addRect,gid,modifier);
                    break;
               case 4:
                    // Type 4 returns from the first member whose Style is not null, regardless of
                    // its shape.
                    return  style.applyToSVG(null,svgmap,shape, type, fields, shapebounds,label, underlyingStyle, renderingIndex,zoomFactor, addRect,gid,modifier);
             }
          }
          else
          {
            switch (type)
             {

               case 1 :
               case 5:
                    if(style instanceof StyleMarker || style instanceof StyleColor || style instanceof AdvancedStyle)
                      return  style.applyToSVG(null, svgmap,shape, type, fields, shapebounds,label, underlyingStyle, renderingIndex,zoomFactor, addRect,gid,modifier);
                    break;
               case 2 :
                case 6:
                    if(style instanceof StyleLine || style instanceof StyleColor || style instanceof AdvancedStyle)
                       return  style.applyToSVG(null,svgmap, shape, type, fields, shapebounds,label, underlyingStyle, renderingIndex,zoomFactor, addRect,gid,modifier);
                    break;
               case 3 :
               case 7:
                    if((style instanceof StyleArea) || (style instanceof StyleColor) ||
                      (style instanceof StyleLine) || (style instanceof AdvancedStyle))
                      return   style.applyToSVG(null, svgmap,shape, type, fields, shapebounds,label, underlyingStyle, renderingIndex,zoomFactor, addRect,gid,modifier);
                    break;
               case 4:
                    return   style.applyToSVG(null,svgmap,shape,type, fields, shapebounds,label, underlyingStyle, renderingIndex,zoomFactor, addRect,gid,modifier);
             }
         }
        }
      }
      return null;
  }

    /**
     * Applies the style to the SVG DOM.
     *
     *@param ctx static data to be used for style drawing
     * @param svgmap SVG map context
     *@param shape  geometry to which the style will be applied
     *@param type line, area, text, point, line text or area text
     * @param fields Fields
     *@param shapebounds the bounding box of the geometry
     * @param label text label to be displayed for text style
     * @param underlyingStyle style that is applied together with
     *  marker style (for background color)
     *@param renderingIndex rendering priority
     *@param zoomFactor factor by which the font will be zoomed
     *  (for text styling)
     *@param addRect true if the drawing area needs to be added
     *  to the resulting svg description (for text styling)
     *@param gid element's id
     *@param labelNames label property names
     *@param mod modifier port name
     * @return SVG drawing instructions or null if the style is not applicable
     * @see VisContext#LINE VisContext.LINE
     * @see VisContext#POINT VisContext.POINT
     * @see VisContext#POLYGON VisContext.POLYGON
     * @see VisContext#LABEL VisContext.LABEL
     * @see VisContext#LINE_TEXT VisContext.LINE_TEXT
     * @see VisContext#AREA_TEXT VisContext.AREA_TEXT
     */
public String applyToSVG(VisContext ctx,SVGMap svgmap, Shape shape,
                            int type, Field fields[], Rectangle2D shapebounds,
                            String label,Style underlyingStyle,String renderingIndex,
                            double zoomFactor, boolean addRect, String gid,
                            String[] labelNames,StyleModifiers mod)
                            throws StyleNotApplicableException
{
      // labelNames is dropped.
      return applyToSVG(null, svgmap, shape,type,fields, shapebounds,
                     label, underlyingStyle, renderingIndex, zoomFactor,
                     addRect,gid, mod);
}

 /**
 * Applies the style to the SVG DOM.
 *
 *@param ctx static data to be used for style drawing
 * @param svgmap SVG map context
 *@param shape  geometry to which the style will be applied
 *@param type line, area, text, point, line text or area text
 * @param fields Fields
 *@param shapebounds the bounding box of the geometry
 * @param label text label to be displayed for text style
 * @param underlyingStyle style that is applied together with
 *  marker style (for background color)
 *@param renderingIndex rendering priority
 *@param zoomFactor factor by which the font will be zoomed
 *  (for text styling)
 *@param addRect true if the drawing area needs to be added
 *  to the resulting svg description (for text styling)
 *@param gid element's id
 *@param labelNames label property names
 *@param markerStyle marker style
 *@param styleNames names of labeling styles
 *@param labelName label property name
 *@param mod modifier port name
 * @return SVG drawing instructions or null if the style is not applicable
 * @see VisContext#LINE VisContext.LINE
 * @see VisContext#POINT VisContext.POINT
 * @see VisContext#POLYGON VisContext.POLYGON
 * @see VisContext#LABEL VisContext.LABEL
 * @see VisContext#LINE_TEXT VisContext.LINE_TEXT
 * @see VisContext#AREA_TEXT VisContext.AREA_TEXT
 */
public String applyToSVG(VisContext ctx,SVGMap svgmap, Shape shape,
                            int type, Field fields[], Rectangle2D shapebounds,
                            String label,Style underlyingStyle,String renderingIndex,
                            double zoomFactor, boolean addRect, String gid,
                            String[] styleNames,Style markerStyle,
                            String[] labelNames,String labelName,StyleModifiers mod)
                            throws StyleNotApplicableException
{
      // styleNames, markerStyle, labelNames and labelName are dropped.
      return applyToSVG(null,svgmap,shape,type,fields, shapebounds,
                      label, underlyingStyle, renderingIndex, zoomFactor,
                     addRect,gid, mod);
}

public int getMaxLegendWidth(Graphics2D g, int iconDimension)
{
  // The collection reports no legend width of its own.
  return 0;
}


  /**
   * applicable method that returns value of given property
   * name. If property name can't be identified, it should
   * just always return null
   *
   * @param propertyName String, name of the property
   *
   * @return Object, value of given property name or null if
   * the property name is not valid.
   */
  public Object getPropertyValue(String propertyName)
  {
    // No properties are exposed, so every name yields null.
    return null;
  }



 public StyleModifiers convertToPixelSize(VisContext ctx)
  {
    // Collects pixel-size modifiers keyed by each member's upper-cased style name, which is the
    // key that the apply methods look up.
    AdvancedStyleModifiers modmap = new AdvancedStyleModifiers();
    
    // bean is not null-checked here, unlike in the apply methods.
    for(int i=0; i<bean.getNumberOfStyles(); i++)
      {
        Style style = bean.getStyle(i);
        if(style != null)
          {
            StyleModifiers modifier = style.convertToPixelSize(ctx);
            if(modifier != null)
            {
             modmap.addStyleModifiers(((bean.getStyleName(i)).toUpperCase()), modifier);
            }
          }
      }

      // Returns null rather than an empty map when no member produced a modifier.
      if(modmap.getStyleModifiers().size() == 0) 
        return null;

      return modmap;
     
      
      
  }


}
