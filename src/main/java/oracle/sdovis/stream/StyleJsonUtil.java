/*
 * Turns map style objects (area, color, line, marker, text and variable marker) into JavaScript
 * object-literal strings with unquoted keys. Each public method reads the style's model, writes a
 * name and type pair, and then appends keys built by the private helpers for strokes, fills,
 * fonts, dash patterns and marker shapes. The area and variable-marker converters also fetch a
 * referenced style from the StyleCache and append its literal after ", ". That gives the caller
 * two comma-separated objects rather than one. Nothing is kept between calls.
 */
package oracle.sdovis.stream;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.LabelingHints;
import oracle.mapviewer.share.SimpleGeometry;
import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.SizeDefinition2D;
import oracle.mapviewer.share.XMLUtil;
import oracle.mapviewer.share.style.AreaStyleModel;
import oracle.mapviewer.share.style.ColorStyleModel;
import oracle.mapviewer.share.style.LineStyleModel;
import oracle.mapviewer.share.style.MarkerStyleModel;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.style.TextStyleModel;
import oracle.mapviewer.share.stylex.Bucket;
import oracle.mapviewer.share.stylex.BucketSeries;
import oracle.mapviewer.share.stylex.CollectionBucket;
import oracle.mapviewer.share.stylex.RangedBucket;
import oracle.mapviewer.share.stylex.VariableMarkerStyleModel;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.StyleCache;
import oracle.sdovis.style.StyleArea;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.stylex.VariableMarkerStyle;
import oracle.spatial.geometry.JGeometry;

/**
 * Every method is static and builds its text in a new StringBuilder for each call, so calls share
 * no state.
 */
public class StyleJsonUtil {

  //  ********************************************
  //   Convert base style objects into JSON, including
  //   sub-style referenced
  // ********************************************

  public static String styleAreaToJSON(StyleArea style, String id, StyleCache styleCache) {
    // Builds the area object, then appends the referenced line style's object behind it, e.g.
    // {name:"A",type:"area",stroke:"L1",fill:"#..."}, {name:"L1",type:"line",...}.
    StringBuilder sb = new StringBuilder(100);

    AreaStyleModel asm = (AreaStyleModel) style.getModel();
    // The id is written as is, while the stroke name is passed through XMLUtil.replaceXMLEntities.
    sb.append("{name:\""+id+"\",type:\"area\"");
    String strokeName = asm.getBorderStyleName();
    Color strokeColor = asm.getBorderColor();
    Color fillColor = asm.getFillColor();
    float lineWidth = asm.getBorderWidth();

    // A named border style takes precedence, and only then is a stroke reference written. The
    // border color and width become an inline stroke only when no name is set.
    if ((strokeName != null) || (strokeColor != null)) {
      if (strokeName != null)
        sb.append(",stroke:\""+XMLUtil.replaceXMLEntities(strokeName)+"\"");
      else
      if (strokeColor != null)
        sb.append(","+getJSONStrokeDef(strokeColor,lineWidth, null));
    }
    if (fillColor != null) {
      sb.append(","+getJSONFillDef(fillColor));
    }
    sb.append("}");

    // The cache entry is cast straight to StyleLine and its model is read, so the cache must hold
    // a line style under the border style name.
    if (strokeName != null) {
      StyleLine lineStyle = (StyleLine)styleCache.get(strokeName);
      sb.append(", "+styleLineToJSON(lineStyle,strokeName));
    }
    
    return sb.toString();
  }  

  public static String styleColorToJSON(StyleColor style, String id) {
    // Stroke and fill are each written only when the model has that color. The stroke gets no
    // unit, so getJSONStrokeDef writes no unit key.
    ColorStyleModel csm  = (ColorStyleModel) style.getModel();
    StringBuilder sb = new StringBuilder(100);

    sb.append("{name:\""+id+"\",type:\"color\"");

    Color strokeColor = csm.getStrokeColor();
    float lineWidth = csm.getStrokeWidth();    
    Color fillColor = csm.getFillColor();     

    if (strokeColor != null)
      sb.append(","+getJSONStrokeDef(strokeColor,lineWidth, null));

    if (fillColor != null) {
      sb.append(","+getJSONFillDef(fillColor));
    }

    sb.append("}");

    return sb.toString();
  }
  
  public static String styleLineToJSON(StyleLine style, String id) {
    // Writes the main stroke, always writes a cap and a join, and adds up to two nested
    // sub-strokes for the wing and center lines.
    LineStyleModel lsm  = (LineStyleModel) style.getModel();
    StringBuilder sb = new StringBuilder(100);

    sb.append("{name:\""+id+"\",type:\"line\"");

    // The cased flag is written as the string "true", and only when the line is cased.
    String casedStr  = (lsm.isCased())?",cased:\"true\"":"";
    sb.append(casedStr);

    Color lineColor = lsm.getFillColor();
    SizeDefinition lineWidthDef  = lsm.getLineWidthSize();

    // No line color, or a zero or negative width, writes no stroke at all. Pixel units are left
    // implicit, and getJSONStrokeDef writes a unit only when it is non-empty.
    if (lineColor != null && lineWidthDef.getValue() > 0) {      
      String unit = "";
      // For example, width 2 in "m" adds strokeThicknessUnit:"m", while a null or "px" unit leaves
      // the unit out.
      if (lineWidthDef.getUnit() != null && !lineWidthDef.getUnit().equalsIgnoreCase("px"))
        unit = lineWidthDef.getUnit();
      sb.append(","+getJSONStrokeDef(lineColor, lineWidthDef.getValue(), unit));
    }
    // cap: 2 = square, 0 = butt, otherwise round
    int strokeCap  = lsm.getCap();
    if (strokeCap == 2)
      sb.append(",strokeLineCap:\"SQUARE\"");
    else if (strokeCap == 0)
      sb.append(",strokeLineCap:\"BUTT\"");
    else 
      sb.append(",strokeLineCap:\"ROUND\"");
    // join: 2 = bevel, 0 = miter, otherwise round
    int strokeJoin  = lsm.getJoin();
    if (strokeJoin == 2)
      sb.append(",strokeLineJoin:\"BEVEL\"");
    else if (strokeJoin == 0)
      sb.append(",strokeLineJoin:\"MITER\"");
    else
      sb.append(",strokeLineJoin:\"ROUND\"");
    int subStyleCount = 0;
    // Unlike the main stroke, the wing width unit goes to getJSONStrokeDef as is, so any non-empty
    // unit is written. The nested object starts with the stroke key because getJSONStrokeDef has
    // no leading comma, and the dash text brings its own comma.
    Color wingColor  = lsm.getWingColor();
    if (wingColor != null) {
      subStyleCount++;
      sb.append(",wingLine:{");
      SizeDefinition wingWidth = lsm.getWingWidthSize();
      sb.append(getJSONStrokeDef(wingColor, wingWidth.getValue(), wingWidth.getUnit()));
      sb.append(getJSONDashPattern(lsm.getWingDashPattern(), lsm.getWingDashPatternUnit()));
      sb.append("}");
    }
    // The center line follows the same layout as the wing line and is written only when it has a
    // color.
    Color clColor  = lsm.getCenterLineColor();
    if (clColor != null) {
      subStyleCount++;
      sb.append(",centerLine:{");
      SizeDefinition clWidth = lsm.getCenterLineWidthSize();
      sb.append(getJSONStrokeDef(clColor, clWidth.getValue(), clWidth.getUnit()));
      sb.append(getJSONDashPattern(lsm.getCenterLineDashPattern(),lsm.getCenterLineDashPatternUnit()));
      sb.append("}");
    }
    sb.append("}");
    return sb.toString();
  }

  public static String styleMarkerToJSON(StyleMarker style, String id) {
    // Writes the marker type name, an optional label block, the size, and, for the vector types,
    // fill, stroke and a GeoJSON shape. The closing brace is added for every type.
    StringBuilder sb = new StringBuilder(100);
    MarkerStyleModel msm = (MarkerStyleModel) style.getModel();
    sb.append("{name:\""+id+"\",type:\"marker\"");
    int type = msm.getMarkerType();
    sb.append(",markerType:\""+getMarkerTypeString(type)+"\"");

    // Collects the offsets of non-pixel units before they are appended in one step.
    String labelRef = "";
    Font font = msm.getLabelFont();
    if (font != null) {
      SizeDefinition fontSize = msm.getLabelFontSize();
      sb.append(",label:{");

      sb.append(getJSONFontDef(font,new SizeDefinition(fontSize.getValue(), fontSize.getUnit())));
      Color fontColor = msm.getLabelFontColor();
      if (fontColor != null)
        sb.append(","+getJSONFillDef(fontColor));
      SizeDefinition2D offsetDef = msm.getLabelOffsetSize();
      double xOffset = offsetDef.getWidth();
      double yOffset = offsetDef.getHeight();
      // Pixel offsets are truncated to int, so 3.7 becomes offsetX:3. Offsets in other units are
      // formatted in US locale and passed through cleanDecimalZeros with 1. Zero offsets are left
      // out in both cases.
      if (offsetDef.isPixelUnit()) {
        if (xOffset != 0) {
          int valuei = (int)xOffset;      
          sb.append(",offsetX:"+String.valueOf(valuei));
        }
        if (yOffset != 0) {
          int valuei = (int)yOffset;
          sb.append(",offsetY:"+String.valueOf(valuei));      
        }
      }
      else {
        if (xOffset != 0) {
          String xStr =StyleUtils.cleanDecimalZeros(StyleUtils.getUSLocaleFormat(xOffset),1);
          labelRef += ",offsetX:"+xStr;
        }
        if (yOffset != 0) {
          String yStr =StyleUtils.cleanDecimalZeros(StyleUtils.getUSLocaleFormat(yOffset),1);
          labelRef += ",offsetY:"+yStr;
        }
        sb.append(labelRef);
      }
      // The offset unit key is written only for a non-null unit other than "px".
      if (offsetDef.getUnit() != null && !offsetDef.getUnit().equalsIgnoreCase("px")) {
        String unit = offsetDef.getUnit();                           
        sb.append(",offsetUnit:\""+unit+"\"");         
      }
      sb.append("}");
    }

    String sizeUnit = "";
    SizeDefinition2D markerSize  = msm.getMarkerSize();
    // The size unit key is written before width and height, and only when it is not "px".
    if (markerSize.getUnit() != null && !markerSize.getUnit().equalsIgnoreCase("px"))
      sb.append(",sizeUnit:\""+markerSize.getUnit()+"\"");
    String widthStr  = String.valueOf(markerSize.getWidth());
    String heightStr   = String.valueOf(markerSize.getHeight());
    // Pixel sizes are truncated, so 12.0 becomes width:12. Other units keep the double's
    // String.valueOf form, such as 12.0.
    if (markerSize.isPixelUnit()) {
      int widthStri  = (int)markerSize.getWidth();
      int heightStri   = (int)markerSize.getHeight();
      widthStr = String.valueOf(widthStri);
      heightStr = String.valueOf(heightStri);
    } 
    sb.append(",width:"+widthStr+",height:"+heightStr);

    String anchorLoc = "";
    double anchor[]  = null;
    if (anchor != null && !(anchor[0] == 0.5 && anchor[1] == 0.5 ))
      sb.append(",anchorX:"+anchor[0]+",anchorY:"+anchor[1]);

    // marker types: 1 polygon, 2 polyline, 3 circle, 4 rectangle, 5 image, 6 TTF
    if (type == 1 ||
        type == 2 ||
        type == 4 ||
        type == 3) {
        // The fill is written only when the vector marker has a vector fill color.
        Color vectorFillColor = msm.getVectorFillColor();
        if (vectorFillColor != null)
          sb.append(","+getJSONFillDef(vectorFillColor));
        Color lineColor  = msm.getVectorStrokeColor();
        float lineWidth  = msm.getVectorStrokeWidth();
        if (lineColor != null)
          sb.append(","+getJSONStrokeDef(lineColor, lineWidth, null));
      // The shape key is written only with a built geometry, so an odd-length or missing vector,
      // or a rectangle vector that is not exactly four values, writes no shape.
      JGeometry geometry = null;
      double geoVector[]  = msm.getVector();
      // Polygon and polyline vectors are flat x,y pairs in two dimensions, with srid -1.
      switch(type) {
          case 1:
              if (geoVector != null && geoVector.length%2 == 0) {
                geometry = JGeometry.createLinearPolygon(geoVector,2,-1);
              }
            break;
          case 2:
            if (geoVector != null && geoVector.length%2 == 0) {
              geometry = JGeometry.createLinearLineString(geoVector, 2, -1);
            }
            break;
          case 3:
            // The circle ignores the vector and is always the unit circle around the origin.
            geometry = JGeometry.createCircle(0.0,0.0,1.0, -1);
            break;
          case 4:
            // For example, the vector {2,3,10,5} gives the corners (2,3) and (12,8).
            if (geoVector != null && geoVector.length == 4) {
              // The vector is x, y, width and height; the rectangle takes its two corners.
              geometry = new JGeometry(geoVector[0],geoVector[1],geoVector[0]+geoVector[2],geoVector[1]+geoVector[3],-1);
            }          
            break;        
          default:
        }
      // The geometry is written through geometryToJSON as GeoJSON text under the shape key.
      if (geometry != null) 
        sb.append(",shape:"+geometryToJSON(geometry));
      } else
        if (type == 5) {

        } else if (type == 6) {

      }
      sb.append("}");
    
    return sb.toString();
  }
  

  public static String styleTextToJSON(StyleText style, String id) {
    // Writes the font, fill color, optional background and halo ("float") settings, and the
    // multiline, anchor-point and path alignment hints.
    StringBuilder sb  = new StringBuilder(100);
    TextStyleModel tsm  = (TextStyleModel) style.getModel();
    sb.append("{name:\""+id+"\",type:\"text\"");
    
    Font font    = tsm.getFont();
    // Falls back to the model's default font when none is set, so getJSONFontDef always gets a
    // font.
    if (font == null)
      font   = TextStyleModel.getDefaultFont();
    SizeDefinition fontSize  = tsm.getFontSize();

    sb.append(","+getJSONFontDef(font,fontSize));
    Color color  = tsm.getColor();
    // The color goes straight to getJSONFillDef, which reads its alpha, so the model must supply a
    // text color.
    sb.append(","+getJSONFillDef(color));

    Color bgColor  = tsm.getBackground();
    if (bgColor != null)      
      sb.append(",background:{"+getJSONFillDef(bgColor)+"}");
    
    String floatWidthUnit = "";
    String floatColor = "";
    SizeDefinition floatWidth = tsm.getHaloSize();
    if (floatWidth.getUnit() != null && !floatWidth.getUnit().equalsIgnoreCase("px"))
      floatWidthUnit = ",floatWidthUnit:\""+floatWidth.getUnit()+"\"";
    String usFloatWidth = StyleUtils.getUSLocaleFormat(floatWidth.getValue());
    String floatWidthStr = StyleUtils.cleanDecimalZeros(usFloatWidth,1);
    // Pixel halo widths are formatted with 0 decimals. Other units keep the form cleaned with 1.
    if (floatWidth.isPixelUnit()) {
      floatWidthStr = StyleUtils.cleanDecimalZeros(usFloatWidth,0);
    } 
    // A non-pixel halo is written when its width is above 0, but a pixel halo needs at least 1. So
    // 0.5px is dropped, while 0.5 in another unit is kept.
    if ((floatWidth.getValue() > 0 && !floatWidth.isPixelUnit())
         ||
         (floatWidth.getValue() >= 1 && floatWidth.isPixelUnit())) {
      sb.append(",floatWidth:"+floatWidthStr);
      // The halo width unit is appended only for non-pixel widths, and only when it is set and not
      // "px".
      if (!floatWidth.isPixelUnit()) {
        sb.append(floatWidthUnit);
      }
      Color floatColorObj = tsm.getHaloColor();
      if (floatColorObj != Color.white) {
        floatColor = ",floatColor:{"+getJSONFillDef(floatColorObj)+"}";
        sb.append(floatColor);
      }
    }
    LabelingHints hints = tsm.getLabelingHints();
    // Hint values are compared by identity with the LabelingHints constants. Any value other than
    // center or right maps to "left".
    Object mlTextAlign =  hints.get(LabelingHints.KEY_MULTILINE_TEXT_ALIGN);
    if (mlTextAlign != null) {
      sb.append(",multiLineAlign:\"");
      String result =  (LabelingHints.VALUE_MULTILINE_TEXT_ALIGN_CENTER == mlTextAlign ) ? 
                         "center" : ((LabelingHints.VALUE_MULTILINE_TEXT_ALIGN_RIGHT == mlTextAlign ) ? 
                                        "right" : "left");
      sb.append(result+"\"");
    }
    String textDecoration = "";
    textDecoration = tsm.getTextDecoration();
    // Any decoration other than the "none" constant is written in lower case.
    if (!textDecoration.equalsIgnoreCase(TextStyleModel.TEXT_DECORATION_NONE))
      sb.append(",textDecoration:\""+textDecoration.toLowerCase()+"\"");

    String opointRef = "";
    LabelingHints labelingHints = tsm.getLabelingHints();
    Object hAlignObj = labelingHints.get(LabelingHints.KEY_OPOINT_HALIGN);
    Object vAlignObj = labelingHints.get(LabelingHints.KEY_OPOINT_VALIGN);
    // When only one anchor-point alignment is set, the other falls back to center or middle, so
    // both keys are written. For example, only top gives {halign:"center",valign:"top"}.
    if (hAlignObj != null || vAlignObj != null) {
      Object vAlign = (vAlignObj != null) ? vAlignObj:LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE;
      Object hAlign = (hAlignObj != null) ? hAlignObj:LabelingHints.VALUE_OPOINT_HALIGN_CENTER;
      sb.append(",oPointOptions:{");
      if (hAlign != null) {
        String hAlignRef = (hAlign == LabelingHints.VALUE_OPOINT_HALIGN_CENTER) ? 
          "center":(hAlign ==  LabelingHints.VALUE_OPOINT_HALIGN_START) ? "start":"end";
        sb.append("halign:\""+hAlignRef+"\"");
      }
      if (vAlign != null) {
        // Any vertical value other than middle, top or bottom becomes "baseline".
        String vAlignRef = (vAlign == LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE) ? 
          "middle":(vAlign == LabelingHints.VALUE_OPOINT_VALIGN_TOP) ? "top":
            (vAlign == LabelingHints.VALUE_OPOINT_VALIGN_BOTTOM ? "bottom":"baseline");
        if (hAlign != null)
          sb.append(",");
        sb.append("valign:\""+vAlignRef+"\"");
      }
      sb.append("}");
    }
    Object pathVAlignObj = null;
    // Path alignment uses the same mapping as the anchor-point vertical alignment, with unknown
    // values becoming "baseline".
    Object currVAlignObj = labelingHints.get(LabelingHints.KEY_LINE_VALIGN);    
    String vAlignRef;
    if (currVAlignObj != null) {
      sb.append(",pathOptions:{");
      vAlignRef = (currVAlignObj == LabelingHints.VALUE_LINE_VALIGN_MIDDLE) ? 
        "middle":(currVAlignObj == LabelingHints.VALUE_LINE_VALIGN_TOP) ? "top":
          (currVAlignObj == LabelingHints.VALUE_LINE_VALIGN_BOTTOM ? "bottom":"baseline");
      sb.append("valign:\""+vAlignRef+"\"");
      sb.append("}");
    }
    sb.append("}");

    return sb.toString();
  }

  public static String varirableMarkerStyleToJSON(VariableMarkerStyle style, String id, StyleCache styleCache) {
 
    // Writes the size settings and the bucket list, then appends the base marker style's object
    // from the cache after ", ".
    VariableMarkerStyleModel vm  = (VariableMarkerStyleModel) style.getModel();
    StringBuilder sb  = new StringBuilder(200);
    sb.append("{name:\""+id+"\",type:\"variable_marker\"");
    String unit = vm.getSizesUnit();
    if (unit != null && !unit.equalsIgnoreCase("px"))
      sb.append(",sizeUnit:\""+unit+"\"");
    // startSize and increment are appended through string concatenation of the model's values,
    // without any formatting.
    sb.append(",startSize:"+vm.getStartSize());
    sb.append(",increment:"+vm.getIncrement());
    String baseMarker = vm.getBaseMarkerName();
    sb.append(",baseMarker:\""+baseMarker+"\"");
    // Each bucket with its id, and its label, bounds or values where it has them.
    BucketSeries series = vm.getBucketSeries();
    sb.append(",buckets:[");
    for (int i = 0; i < series.size(); i++) {
      Bucket b = series.getBucket(i);
      // Only the first bucket opens without a leading comma, which keeps the array well separated.
      sb.append((i > 0 ? ",{" : "{")+"id:\""+b.getId()+"\"");
      if (b.getBucketLabel() != null)
        sb.append(",label:\""+b.getBucketLabel()+"\"");
      // Ranged bounds are written unquoted through Field.getString, while collection values are
      // quoted. For example, values A and B give values:["A","B"].
      if (b instanceof RangedBucket) {
        RangedBucket rb = (RangedBucket)b;
        if (rb.getLow() != null)
          sb.append(",low:"+rb.getLow().getString());
        if (rb.getHigh() != null)
          sb.append(",high:"+rb.getHigh().getString());
      } else if (b instanceof CollectionBucket) {
        ArrayList values = ((CollectionBucket)b).getValues();
        sb.append(",values:[");
        for (int j = 0; j < values.size(); j++)
          sb.append((j > 0 ? ",\"" : "\"")+((Field)values.get(j)).getString()+"\"");
        sb.append("]");
      }
      sb.append("}");
    }
    sb.append("]");
    
    sb.append("}");
    // The base marker name must map to a StyleMarker in the cache, because the entry is cast and
    // its model is read.
    StyleMarker markerStyle = (StyleMarker)styleCache.get(baseMarker);
    sb.append(", "+styleMarkerToJSON(markerStyle,baseMarker));

    return sb.toString();
  }


  // *******************************
  // Utilities functions for base
  //  size elements.
  // ******************************

  private static String getJSONFontDef(Font font, SizeDefinition sizeDef) {
    // Returns keys with no leading comma, so callers add the comma. Italic and bold become
    // separate fontStyle and fontWeight keys.
    StringBuilder sb  = new StringBuilder(50);
    int style    = font.getStyle();
    float size    = (float)sizeDef.getValue();

    sb.append("fontFamily:\""+font.getFamily()+"\"");
    if (font.isItalic())
      sb.append(",fontStyle:\"italic\"");
    String sizeStr  = String.valueOf(size);
    // Pixel font sizes are truncated, so 11.5 becomes fontSize:11. Other units keep the float
    // form, such as 11.5.
    if (sizeDef.isPixelUnit()) {
      int sizeInt  = (int)size;      
      sizeStr = String.valueOf(sizeInt);
    }
    sb.append(",fontSize:"+sizeStr);
    
    String unit = "";
    if (sizeDef.getUnit() != null && !sizeDef.getUnit().equalsIgnoreCase("px")) {
      unit = sizeDef.getUnit();                           
      sb.append(",fontSizeUnit:\""+unit+"\"");
    }

    String weight = "";
    if (font.isBold())
      sb.append(",fontWeight:\"bold\""); 
    return sb.toString();
  }

  private static String getJSONStrokeDef(Color color, double thickness, String unit) {
    // A zero or negative thickness is written as 1. Opacity is the raw alpha from 0 to 255 and is
    // written only below 255, so alpha 128 gives strokeOpacity:128.
    String lineThickness = ",strokeThickness:"+((thickness > 0)?thickness:1);
    String transparency = (color.getAlpha()<255)?(",strokeOpacity:"+color.getAlpha()):"";
    // A null or empty unit writes no unit key, but any other unit, "px" included, is written.
    unit = (unit != null && unit.length() > 0)?",strokeThicknessUnit:"+"\""+unit+"\"":"";
    String strokeColorStr = StyleUtils.getHexidecimalString(color);
    return "stroke:\""+strokeColorStr+"\""+lineThickness+transparency+unit;
  }
  
  private static String getJSONFillDef(Color color) {
    // Fill opacity follows the same rule as stroke opacity: the raw alpha, written only when it is
    // below 255.
    String fillColorStr = StyleUtils.getHexidecimalString(color);
    String json = "fill:\""+fillColorStr+"\"";
    int transparency = color.getAlpha();
    if (transparency < 255)
      json += ",fillOpacity:"+transparency;
    return json;
  }

  private static String arrayToJSONString(float values[]) {

    StringBuilder sb = new StringBuilder(50);
     sb.append("[");
    // A null or empty array gives "[]". Values use StringBuilder's float form, so 4 becomes 4.0.
    if (values != null && values.length > 0) {
      sb.append(values[0]);
      for (int i =1;i<values.length;i++)
        sb.append(","+values[i]);
    }
    sb.append("]");

    return sb.toString();
  }

  private static String getJSONDashPattern(float dashValues[], String unit) {
    String dash  = "";
    // Returns nothing for a missing or empty pattern. Otherwise the text starts with a comma, and
    // a non-null unit other than "px" adds dashUnit.
    if (dashValues != null && dashValues.length > 0) {
      dash = ",dash:"+arrayToJSONString(dashValues);
      if (unit != null && !unit.equalsIgnoreCase("px")) 
        dash += ",dashUnit:\""+unit+"\"";
    } 

    return dash;
  }

  private static String getMarkerTypeString(int markerType) {

    // Any code outside 1 to 5, 6 included, maps to "TTF".
    return (markerType == 1)  ? "polygon" : 
             ((markerType == 2)  ? "polyline" : 
              (( markerType == 3)  ? "circle" :
              ((  markerType == 4)  ? "rectangle" :
               ((markerType == 5)  ? "image" : 
                  "TTF"))));
  }

  private static String geometryToJSON(JGeometry geometry) {
    // The JGeometry is recast to JSDOGeometry and converted to a SimpleGeometry, then written as
    // GeoJSON using the number format from GeoJsonUtils2.getNumberFormat(0).
    SimpleGeometry simpleGeom      = GeometryFeaturePump.toSimpleGeometry(JSDOGeometry.recast(geometry));
    StringBuilder writer  = new StringBuilder(100);
    GeoJsonUtils2.simpleGeometry2GeoJson(simpleGeom,writer,GeoJsonUtils2.getNumberFormat(0));
  
    return writer.toString();
  }
}
