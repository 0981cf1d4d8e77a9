/*
 * Exposes the styles in a data source's style cache in three forms: row data for every stored
 * style, a JSON definition of one style, and an XML definition of one style together with every
 * style it references. Each public method finds the cache through DSManager by data source name.
 * The JSON path picks a StyleJsonUtil converter by the style's concrete class. The XML path first
 * runs a recursive walk that gathers referenced styles depth-first, each placed after its
 * sub-styles, then strips any XML declaration from each model's string and wraps it in a style
 * element. All methods are static, and the only shared state is the logger.
 */
package oracle.sdovis.stream;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.style.AreaStyleModel;
import oracle.mapviewer.share.style.LineStyleModel;
import oracle.mapviewer.share.stylex.Bucket;
import oracle.mapviewer.share.stylex.BucketStyleModel;
import oracle.mapviewer.share.stylex.CollectionStyleModel;
import oracle.mapviewer.share.stylex.ColorSchemeStyleModel;
import oracle.mapviewer.share.stylex.DotDensityStyleModel;
import oracle.mapviewer.share.stylex.VariableMarkerStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.StyleCache;
import oracle.sdovis.StyleRowData;
import oracle.sdovis.StyleStore;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleArea;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.stylex.BucketStyle;
import oracle.sdovis.stylex.CollectionStyle;
import oracle.sdovis.stylex.ColorSchemeStyle;
import oracle.sdovis.stylex.DotDensityStyle;
import oracle.sdovis.stylex.VariableMarkerStyle;

/**
 * This gateway provides access to the styles of a data source.
 * It also provides a method for getting related styles in one call.
 * "Related styles" means that the style includes references to sub-styles. 
 * And those styles, in turn, can have their own sub-styles, etc. This is
 * useful for producing an XML representation of the style. 
 * 
 * A few methods are provided to return style data in different 
 * formats. For example, the getJSONDefinition method returns a style
 * definition in JSON format. 
 */
public class StyleGateway
{
  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  public StyleGateway()
  {
  }

  /**
   * Returns an empty array, never null, when the data source has no cache or the store lists no
   * names. Otherwise it returns one entry per name whose data loads; a style that throws is logged
   * and skipped, so the result can be shorter than the name list.
   */
  public static StyleRowData[] getStylesData(String dataSourceName)
  {
    StyleCache styleCache = DSManager.getStyleCache( dataSourceName );
    if (styleCache == null)
    {
      return new StyleRowData[0];
    }
    StyleStore styleStore = styleCache.getStyleStore();
    List styleNames = styleStore.getStyleNames( null );

    if ( styleNames == null || styleNames.size() == 0 )
    {
      return new StyleRowData[0];
    }

    List styleList = new ArrayList( styleNames.size() );
    for ( int i = 0; i < styleNames.size(); i++ )
    {
      String styleName = (String)styleNames.get( i );
      try
      {
        styleList.add( styleStore.getStyleData( styleName ) );
      }
      catch (Exception e)
      {
        log.log(Level.WARNING, "Cannot get style data for " + styleName + ".", e);
      }
    }

    StyleRowData[] result =
      (StyleRowData[])styleList.toArray( new StyleRowData[styleList.size()] );
    return result;
  }

  /**
   * This method returns the style definition (in JSON format).
   * 
   * @param dataSource The data source name
   * @param styleName The style name
   * @return A JSON string
   */
  public static String getJSONDefinition(String dataSource, String styleName)
  {
    // Uppercasing makes "roads" and "ROADS" resolve to the same cache key; a null name throws
    // NullPointerException here.
    styleName = styleName.toUpperCase();
    StringBuilder buffer = new StringBuilder( 200 );

    StyleCache styleCache = DSManager.getStyleCache( dataSource);

    if (styleCache == null)
    {
      // A missing data source gives error text in the same brace form rather than an exception,
      // unlike getXMLDefinition, which throws for the same case.
      buffer.append( "{error:\"Data source not found\"}" );
    }
    else
    {
      buffer.append( "{styles:[" );
      Style style = styleCache.get( styleName );
      // If the style is absent or is a class that style2JSON does not handle, nothing is appended
      // between the brackets, so the result is "{styles:[]}".
      style2JSON( style, buffer, styleName, styleCache );
      buffer.append( "]}" );
    }

    return buffer.toString();
  }

  /**
   * This method returns the style definition, as well as the related styles
   * definitions, in XML format.
   * 
   * @param dataSource The data source name
   * @param styleName The style name
   * @return An XML string
   */
  public static String getXMLDefinition(String dataSource, String styleName) throws Exception
  {
    // The same uppercasing applies to the requested name only; names of referenced styles are
    // looked up exactly as their models store them.
    styleName = styleName.toUpperCase();
    StringBuilder buffer = new StringBuilder( 200 );

    // Throws if the data source or any style in the reference chain is missing. The requested
    // style is always the last element, preceded by its sub-styles.
    ArrayList allStyles = getRelatedStyles( dataSource, styleName );

    for ( int i = 0; i < allStyles.size(); i++ )
    {
      Style style = (Style)allStyles.get( i );

      // The name comes from the model, which getRelatedStyles has just set to the lookup name used
      // for that style.
      buffer.append( "<style name=\"" + style.getModel().getName() + "\">" );

      /*
       * The model's toXMLString returns an XML document that includes the XML header. We 
       * need to remove this header if it's present. 
       */
      String modelString = style.getModel().toXMLString();
      modelString = cleanStyleXML( modelString );

      buffer.append( modelString );
      buffer.append( "</style>" );
    }

    return buffer.toString();
  }

  /**
   * Handles only the plain area, color, line, marker and text styles plus VariableMarkerStyle;
   * collection, color scheme, dot density and bucket styles fall through and append nothing. Area
   * and variable marker converters also receive the cache so they can consult other styles.
   */
  private static void style2JSON(Style style, StringBuilder buffer, String styleName,
      StyleCache styleCache)
  {
    if ( style == null )
    {
      return;
    }

    if ( style instanceof oracle.sdovis.style.StyleArea )
    {
      String styleStr = StyleJsonUtil.styleAreaToJSON( (StyleArea)style, styleName, styleCache );
      buffer.append( styleStr );
    }
    else if ( style instanceof oracle.sdovis.style.StyleColor )
    {
      String styleStr = StyleJsonUtil.styleColorToJSON( (StyleColor)style, styleName );
      buffer.append( styleStr );
    }
    else if ( style instanceof oracle.sdovis.style.StyleLine )
    {
      String styleStr = StyleJsonUtil.styleLineToJSON( (StyleLine)style, styleName );
      buffer.append( styleStr );
    }
    else if ( style instanceof oracle.sdovis.style.StyleMarker )
    {
      String styleStr = StyleJsonUtil.styleMarkerToJSON( (StyleMarker)style, styleName );
      buffer.append( styleStr );
    }
    else if ( style instanceof oracle.sdovis.style.StyleText )
    {
      String styleStr = StyleJsonUtil.styleTextToJSON( (StyleText)style, styleName );
      buffer.append( styleStr );
    }
    else if ( style instanceof VariableMarkerStyle )
    {
      String styleStr = StyleJsonUtil.varirableMarkerStyleToJSON( (VariableMarkerStyle)style,
          styleName, styleCache );
      buffer.append( styleStr );
    }
  }

  /**
   * Null or header-free input is returned unchanged. Otherwise the result starts three characters
   * past the first "?>", i.e. after "?>" and one following character: for "<?xml
   * version=\"1.0\"?>\n<x/>" the newline is dropped and "<x/>" remains.
   */
  private static String cleanStyleXML( String xmlStr )
  {
    if ( xmlStr != null && xmlStr.startsWith( "<?xml" ) )
    {
      return xmlStr.substring( xmlStr.indexOf( "?>" ) + 3 );
    }
    return xmlStr;
  }

  /**
   * Recurses once per referenced name in the same data source, so a reference to a missing style
   * makes the whole call throw. Results are concatenated without removing duplicates: a style
   * referenced twice appears twice in the list.
   */
  private static ArrayList getRelatedStyles(String dataSource, String styleName) throws Exception
  {
    StyleCache styleCache = DSManager.getStyleCache( dataSource );
    // Initial capacity 2 suits the common case of one style plus a single sub-style; the list
    // grows as needed.
    ArrayList result = new ArrayList( 2 );

    if ( styleCache == null)
    {
      throw new Exception( "Data source not found. [" + dataSource + "]" );
    }

    Style style = styleCache.get( styleName );
    if ( style == null )
    {
      throw new Exception( "Style not found. [" + styleName + "]" );
    }
    
    // Stamps the lookup name onto the model so that getXMLDefinition can print it as the name
    // attribute.
    style.getModel().setName(styleName);
    
    if ( style instanceof oracle.sdovis.style.StyleArea )
    {
      AreaStyleModel areaModel = (AreaStyleModel)style.getModel();
      String relatedStyleName = areaModel.getBorderStyleName();
      if ( relatedStyleName != null )
      {
        result.addAll( getRelatedStyles( dataSource, relatedStyleName ) );
      }
    }
    else if ( style instanceof oracle.sdovis.style.StyleLine )
    {
      LineStyleModel lineModel = (LineStyleModel)style.getModel();
      String pointStyleName = lineModel.getMarkerStyleName();
      if ( pointStyleName != null )
      {
        result.addAll( getRelatedStyles( dataSource, pointStyleName ) );
      }
      // Each getMpMarkerStyles entry is resolved in array order, after the single marker style.
      String[] mpStyleNames = lineModel.getMpMarkerStyles();
      if ( mpStyleNames != null )
      {
        for ( int i = 0; i < mpStyleNames.length; i++ )
        {
          result.addAll( getRelatedStyles( dataSource, mpStyleNames[i] ) );
        }
      }
    }
    else if ( style instanceof CollectionStyle )
    {
      CollectionStyleModel model = (CollectionStyleModel)style.getModel();
      // Member styles are gathered in index order, each preceded by its own sub-styles.
      for ( int i = 0; i < model.getNumberOfStyles(); i++ )
      {
        result.addAll( getRelatedStyles( dataSource, model.getStyleName( i ) ) );
      }
    }
    else if ( style instanceof ColorSchemeStyle )
    {
      ColorSchemeStyleModel model = (ColorSchemeStyleModel)style.getModel();
      // Only the series' default render style is followed for color schemes; names held by
      // individual buckets are not visited.
      String defaultStyle = model.getBucketSeries().getDefaultRenderStyleName();
      if ( defaultStyle != null )
      {
        result.addAll( getRelatedStyles( dataSource, defaultStyle ) );
      }
    }
    else if ( style instanceof DotDensityStyle )
    {
      DotDensityStyleModel model = (DotDensityStyleModel)style.getModel();
      String markerStyle = model.getMarkerStyleName();
      if ( markerStyle != null )
      {
        result.addAll( getRelatedStyles( dataSource, markerStyle ) );
      }
    }
    else if ( style instanceof VariableMarkerStyle )
    {
      VariableMarkerStyleModel model = (VariableMarkerStyleModel)style.getModel();
      // The default render style is gathered first, then the base marker, so the marker's entries
      // come later in the list.
      String defaultStyle = model.getBucketSeries().getDefaultRenderStyleName();
      if ( defaultStyle != null )
      {
        result.addAll( getRelatedStyles( dataSource, defaultStyle ) );
      }

      String markerName = model.getBaseMarkerName();
      if ( markerName != null )
      {
        result.addAll( getRelatedStyles( dataSource, markerName ) );
      }
    }
    else if ( style instanceof BucketStyle )
    {
      BucketStyleModel model = (BucketStyleModel)style.getModel();
      // An empty bucket series contributes nothing, not even its default styles. Otherwise each
      // bucket adds its render and then its label style, followed by the series' default render
      // and default label styles.
      if ( model.getBucketSeries().size() != 0 )
      {
        ArrayList buckets = model.getBucketSeries().getBuckets();
        for ( int i = 0; i < buckets.size(); i++ )
        {
          Bucket bucket = (Bucket)buckets.get( i );
          String name = bucket.getRenderStyleName();
          if ( name != null )
          {
            result.addAll( getRelatedStyles( dataSource, name ) );
          }
          name = bucket.getLabelStyleName();
          if ( name != null )
          {
            result.addAll( getRelatedStyles( dataSource, name ) );
          }
        }

        String defaultStyle = model.getBucketSeries().getDefaultRenderStyleName();
        if ( defaultStyle != null )
        {
          result.addAll( getRelatedStyles( dataSource, defaultStyle ) );
        }
        defaultStyle = model.getBucketSeries().getDefaultLabelStyleName();
        if ( defaultStyle != null )
        {
          result.addAll( getRelatedStyles( dataSource, defaultStyle ) );
        }
      }
    }

    // We have to add the style at the end so that it appears after
    // all its related styles
    result.add( style );

    // Example: an area A whose border line L names marker M yields [M, L, A], so XML consumers
    // meet each style's sub-styles before the style that refers to them.
    return result;
  }

}
