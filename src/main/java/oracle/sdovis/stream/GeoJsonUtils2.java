/*
 * Serializes map feature groups, annotation-text collections and topology primitives and features
 * into GeoJSON-style JSON text, always by appending to a StringBuilder. Each collection entry
 * point writes a header (type, srs, an optional bbox and attribute metadata), then loops over its
 * members and hands each to a per-item writer. Feature geometries go through
 * simpleGeometry2GeoJson, which picks a point, line, polygon, multi or collection writer from the
 * gtype; these recurse for collections. Numbers are formatted with one of the shared NFs
 * formatters chosen by getNumberFormat. The output departs from plain GeoJSON: coordinates are
 * flat ordinate lists, and types such as Circle, Rectangle, OrientedPoint and AnnoText appear.
 */
package oracle.sdovis.stream;

import java.awt.geom.Rectangle2D;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import oracle.mapviewer.share.AnnotationTextMetadata;
import oracle.mapviewer.share.FeatureDescriptor;
import oracle.mapviewer.share.FeatureGroup;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.FieldArray;
import oracle.mapviewer.share.SimpleFeature;
import oracle.mapviewer.share.SimpleFeatureI;
import oracle.mapviewer.share.SimpleGeometry;
import oracle.mapviewer.share.SimpleStyledFeature;
import oracle.mapviewer.share.TopoChildFeatureDescriptor;
import oracle.mapviewer.share.TopoFeatureDescriptor;
import oracle.mapviewer.share.TopoPrimitiveDescriptor;
import oracle.mapviewer.share.TopologyEdge;
import oracle.mapviewer.share.TopologyFace;
import oracle.mapviewer.share.TopologyMetadata;
import oracle.mapviewer.share.TopologyNode;
import oracle.mapviewer.share.TopologyPrimitives;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.text.AnnotationText;
import oracle.sdovis.text.AnnotationTextElement;
import oracle.sdovis.text.AnnotationTextFeature;
import oracle.sdovis.text.jaxb.FontStyle;
import oracle.sdovis.text.jaxb.TextAttributesType;
import oracle.sdovis.text.jaxb.TextDecoration;
import oracle.sdovis.text.jaxb.TextStyle;
import oracle.sdovis.text.jaxb.Textlayout;
import oracle.sdovis.util.PolygonUtil;
import oracle.spatial.geometry.JGeometry;

/**
 * Holds only static members and a shared formatter table; the public constructor creates no state,
 * so every method can be called without an instance.
 */
public class GeoJsonUtils2
{
    public GeoJsonUtils2()
    {
    }

    /**
     * The array index equals the maximum fraction digits, so getNumberFormat(n) can return NFs[n]
     * directly. Optional '#' digits drop trailing zeros: NFs[2] turns 3.14159 into "3.14" and 3.0
     * into "3". Locale.US fixes '.' as the decimal separator whatever the default locale is, which
     * JSON requires.
     */
    static final NumberFormat NFs[] = {
        getDecimalFormat(Locale.US, "#", 0),
        getDecimalFormat(Locale.US, "#.#", 1),
        getDecimalFormat(Locale.US, "#.##", 2),
        getDecimalFormat(Locale.US, "#.###", 3),
        getDecimalFormat(Locale.US, "#.####", 4),
        getDecimalFormat(Locale.US, "#.#####", 5),
        getDecimalFormat(Locale.US, "#.######", 6),
        getDecimalFormat(Locale.US, "#.#######", 7),
        getDecimalFormat(Locale.US, "#.########", 8),
        getDecimalFormat(Locale.US, "#.#########", 9),
        getDecimalFormat(Locale.US, "#.##########", 10),
        getDecimalFormat(Locale.US, "#.###########", 11),
        getDecimalFormat(Locale.US, "#.############", 12),
        getDecimalFormat(Locale.US, "#.#############", 13),
        getDecimalFormat(Locale.US, "#.##############", 14),
        getDecimalFormat(Locale.US, "#.###############", 15),
        getDecimalFormat(Locale.US, "#.################", 16)
    };

    /**
     * Fallback attribute metadata for groups with no descriptor or no attribute types. It ends
     * with ",\n" so a header can append "features" straight after it, just as it does after the
     * non-default fragment.
     */
    static String defaultAttrInfo = "\"attr_names\":[],\n" + 
    "\"attr_types\":[],\n";

    /**
     * Starts from the locale's number instance so the US decimal symbols apply, then replaces its
     * pattern. Because the patterns have no grouping, large values get no thousands separators:
     * NFs[0] formats 12345.6 as "12346", using DecimalFormat's default half-even rounding.
     */
    private static DecimalFormat getDecimalFormat(Locale l, String format, int fd)
    {
        DecimalFormat df = (DecimalFormat)NumberFormat.getNumberInstance(l);
        df.applyPattern(format);
        df.setMaximumFractionDigits(fd);
        return df;
    }

    /**
     * Shorthand for the full overload, with five fraction digits and style information always
     * included.
     */
    public static final StringBuilder featureGroup2GeoJson(FeatureGroup fg, StringBuilder sb, 
                                                    boolean renderExtBox, boolean sendId)
    {
        return featureGroup2GeoJson(fg, sb, 5, true, renderExtBox, sendId);
    }
    
    /**
     * Convert FeatureGroup to GeoJSON Feature Collection.
     * @param fg feature group
     * @param sb string builder used to hold the result
     * @param fraction_p Number of digits to the right of decimal point
     * @param includeStyle if true, include style information
     * @param renderExtBox if true, render extent box for the geometries
     *        that it is most appropriate to do so. Geometry objects such
     *        as Polygons are the best candidates.
     * @return the GeoJSON representation of the given feature group.
     */
    public static final StringBuilder featureGroup2GeoJson(FeatureGroup fg, StringBuilder sb, 
                                                    int fraction_p, boolean includeStyle, 
                                                    boolean renderExtBox, boolean sendId)
    {
        // A null group returns a new builder holding "{}" and leaves the caller's sb untouched, so
        // callers must use the return value rather than their own builder.
        if (fg == null)
        {
            return new StringBuilder("{}");
        }

        if (sb == null)
            sb = new StringBuilder();

        // The header keys each end with ",\n" so later sections can be appended in sequence; the
        // closing "]}" is added only after the features loop.
        String name = fg.getName();
        sb.append("{" + 
                    "\"type\":\"FeatureCollection\",\n" + 
                    "\"collectionName\":" + "\"" + name + "\",\n"); 
        sb.append("\"srs\":" + fg.getSrid() + ",\n");
        sb.append("\"geodetic\":" + fg.isGeodeticSrid() + ",\n");
        // fraction_p selects the formatter used for the bbox and for every coordinate of every
        // feature; values above 16 are clamped to 16 digits by getNumberFormat.
        NumberFormat nf = getNumberFormat(fraction_p);
        // The group MBR is read as minx, miny, maxx, maxy at indices 0 to 3; when it is null the
        // "bbox" key is left out entirely.
        double[] mbr = fg.getMbr();
        if (mbr != null)
        {
            //TODO revisit digits after decimal point
            sb.append("\"bbox\":[" + nf.format(mbr[0]) + ", " + 
                      nf.format(mbr[1]) + ", " + 
                      nf.format(mbr[2]) + ", " + 
                      nf.format(mbr[3]) + "],\n");
        }

        // Attribute names and types are written once for the whole group, so each feature's
        // "properties" object carries only values, matched to these names by position.
        sb.append(getFeatureAttrTypesInfo(fg));
        sb.append("\"features\":[\n");

        List features = fg.getFeatures();
        FeatureDescriptor fd = fg.getType();
        // Every list element must implement SimpleFeatureI, or the cast throws. The separator is
        // written only between features, so the array never has a trailing comma.
        for (int i = 0, sz = features.size(); i < sz; i++)
        {
            SimpleFeatureI f = (SimpleFeatureI)features.get(i);
            // The group descriptor is passed down so each feature takes its property keys from the
            // same attribute list that the header announced.
            simpleFeature2GeoJson(f, fd, sb, nf, includeStyle, 
                                  renderExtBox, sendId);
            if (i < sz - 1)
            {
                sb.append(",\n");
            }
        }
        sb.append("]}");
        return sb;
    }

    /**
     * Builds the "attr_names" and "attr_types" fragment, plus "not_null_attr_names" when the
     * descriptor lists any. Each part ends with ",\n" so the result can be spliced into a header
     * ahead of "features". An array field gets "array-" before its short type name, so an integer
     * array field would be listed as "array-integer".
     */
    public static String getFeatureAttrTypesInfo(FeatureGroup fg)
    {
        FeatureDescriptor fd = fg.getType();
        if (fd == null)
        {
            return defaultAttrInfo;
        }

        // The count of attribute types decides both loops below, so names and types always come
        // out as arrays of the same length and in the same order.
        Field atf[] = fd.getAttributeTypes();
        int oc = atf.length;
        /*
         * \"attr_names\":[\"C1\",\"C2\",\"C3\"],
         * \"attr_types\":[\"integer\",\"string\",\"double\"],
         */
        if (atf == null || oc <= 0)
        {
            return defaultAttrInfo;
        }
        StringBuilder sb = new StringBuilder(512);
        sb.append("\"attr_names\":[");
        for (int i = 0; i < oc; i++)
        {
            // Attribute names go through JsonUtils.encode, while the type names below are wrapped
            // in literal quotes without encoding.
            sb.append(JsonUtils.encode(atf[i].getName()));
            if (i < oc - 1)
                sb.append(",");
        }
        sb.append("],\n");
        sb.append("\"attr_types\":[");
        for (int i = 0; i < oc; i++)
        {
            Field f = atf[i];
            String txt = f.getShortJavaTypeName();
            if (f.isArray())
            {
                txt = "array-" + txt;
            }
            sb.append("\"" + txt + "\"");
            if (i < oc - 1)
                sb.append(",");
        }
        sb.append("],\n");
        
        // The not-null list is written only when it has at least one entry, so a reader must treat
        // a missing key as "no not-null attributes".
        String notNullAttrs[] = fd.getNotNullAttributes();
        if (notNullAttrs != null && notNullAttrs.length > 0)
        {
            sb.append("\"not_null_attr_names\":[");
            for (int i = 0; i < notNullAttrs.length; i++)
            {
                sb.append(JsonUtils.encode(notNullAttrs[i]));
                if (i < notNullAttrs.length - 1)
                    sb.append(",");
            }
            sb.append("],\n");
        }

        return sb.toString();
    }

    /**
     * The cast requires a SimpleStyledFeature; a null argument passes the cast and returns null,
     * as does a feature that has neither a rendering nor a labeling style. Otherwise it returns a
     * "styles" object holding a "rendering" entry, a "labeling" entry, or both, each with a style
     * name and an optional "columns" list.
     */
    public static String getFeatureStyleInfo(SimpleFeatureI f)
    {
        SimpleStyledFeature fs = (SimpleStyledFeature)f;

        if (fs == null ||
            (fs.getRenderingStyleName() == null &&
             fs.getLabelingStylename() == null)
        )
        {
            return null;
        }

        // Built in a local buffer and returned as a String, so the caller decides where the
        // fragment goes and adds the comma in front of it.
        StringBuffer sb = new StringBuffer(1024);
        sb.append("\"styles\":{");
        if (fs.getRenderingStyleName() != null)
        {
            sb.append("\"rendering\":");
            String style = fs.getRenderingStyleName();
            // The style name is placed between quotes as it is, while the column names below go
            // through JsonUtils.encode.
            sb.append("{\"style\":\"" + style + "\"");
            
            String cs[] = fs.getRenderingColumns();
            
            if (cs != null && cs.length > 0)
            {
                sb.append(", \"columns\":[");
                for (int k = 0; k < cs.length; k++)
                {
                    String co = cs[k];
                    sb.append(JsonUtils.encode(co));
                    if (k < cs.length - 1)
                        sb.append(",");
                }
                sb.append("]");
            }
            sb.append("}");
    
            // The separating comma is added only when a labeling entry follows, so a
            // rendering-only object has no dangling comma.
            if (fs.getLabelingStylename() != null)
            {
                sb.append(",");
            }
        }
        // Checked independently of the rendering branch, so a labeling-only feature yields
        // "styles":{"labeling":{...}} with no leading comma.
        if (fs.getLabelingStylename() != null)
        {
            sb.append("\"labeling\":");
            String style = fs.getLabelingStylename();
            sb.append("{\"style\":\"" + style + "\"");

            String cs[] = fs.getLabeingColumns();
            if (cs != null && cs.length > 0)
            {
                sb.append(", \"columns\":[");
                for (int k = 0; k < cs.length; k++)
                {
                    String co = cs[k];
                    sb.append(JsonUtils.encode(co));
                    if (k < cs.length - 1)
                        sb.append(",");
                }
                sb.append("]");
            }
            sb.append("}");
        }
        
        sb.append("}");

        return sb.toString();
    }

    /* This method does any dynamic encoding that must be done for each
     * feature. For features, only geometry and properties are dynamic. The
     * rest is static and should be generated at the feature group level.
     */
    public static final StringBuilder simpleFeature2GeoJson(SimpleFeature f, 
                                                             FeatureDescriptor fd,
                                                             StringBuilder sb)
    {
        // Shorthand with five fraction digits, styles included, no label box, and the id written.
        return simpleFeature2GeoJson(f, fd, sb, NFs[5], true, false, true);
    }
    
    /**
     * Writes keys in a fixed order: type, optional "_id", geometry, optional "properties",
     * optional "styles" and optional "label_box". Only geometry and property values vary per
     * feature; the attribute names and types come from the group header.
     */
    public static final StringBuilder simpleFeature2GeoJson(SimpleFeatureI f, 
                                                            FeatureDescriptor fd,
                                                            StringBuilder sb,
                                                            NumberFormat nf,
                                                            boolean includeStyle, 
                                                            boolean renderExtBox,
                                                            boolean sendId)
    {
        if (sb == null)
            sb = new StringBuilder();

        // start
        sb.append("{");

        // type 
        sb.append("\"type\":\"Feature\",");

        // id
        if (sendId)
            sb.append("\"_id\":\"" + f.getKey() + "\",");

        // geometry
        sb.append("\"geometry\": ");
        // type and coordinates
        simpleGeometry2GeoJson(f.getGeometry(), sb, nf);

        // properties
        Field atf[] = f.getAttributes();
        Field fields[] = null;
        if (fd != null)
        {
            fields = fd.getAttributeTypes();
        }

        // write fields if there is at least one field
        if (atf.length > 0)
        {
            sb.append(",\"properties\":{");
            for (int k = 0; k < atf.length; k++)
            {
                String key = JsonUtils.encode(fields[k].getName());
                String val;

                // Array fields are joined with "," and placed inside brackets without quoting each
                // element, so toStringArray results "1" and "2" become [1,2]. A null or empty
                // array gives [].
                if (atf[k].isArray())
                {
                    String sa[] = ((FieldArray)atf[k]).toStringArray();
                    val = "";
                    if (sa != null && sa.length > 0)
                    {
                        for (int j = 0; j < sa.length; j++)
                        {
                            if (j > 0) val += ",";
                            val += sa[j];
                        }
                    }
                    sb.append(key + ":[");
                    sb.append(val);
                    sb.append("]");
                }
                else
                {
                    // A value whose text is "null" in any letter case is replaced with an empty
                    // string before encoding, so a null attribute and the literal text "NULL" are
                    // written alike.
                    val = atf[k].toString();
                    if (val != null && val.equalsIgnoreCase("null")) {
                        val = "";
                    }

                    val = JsonUtils.encode(val);

                    sb.append(key + ":");
                    sb.append(val);}
                if (k != atf.length - 1)
                    sb.append(", ");
            }
            sb.append("}");
        }
        
        // Style output needs both the flag and a non-empty fragment from getFeatureStyleInfo; the
        // leading comma is added here because the fragment has none.
        if (includeStyle)
        {
            String si = getFeatureStyleInfo(f);
            if (si != null && si.length() > 0)
            {
                sb.append("," + si);
            }
        }

        SimpleGeometry sg = f.getGeometry();
        // A label box is computed only for polygon, collection and multipolygon gtypes (see
        // shouldGenerateLabelBox). The geometry is rebuilt as a JGeometry for
        // PolygonUtil.findLabelBox, and all four returned values are written with the feature's
        // formatter; a null result adds no key.
        if (renderExtBox && shouldGenerateLabelBox(sg))
        {
            JGeometry g = simpleGeometryToJGeometry(sg);
            double label_box[] = PolygonUtil.findLabelBox(g);
            if (label_box != null)
            {
                sb.append(",\"label_box\":[");
                sb.append(nf.format(label_box[0]) + "," + 
                          nf.format(label_box[1]) + "," + 
                          nf.format(label_box[2]) + "," + 
                          nf.format(label_box[3]));
                sb.append("]");
            }
        }
        // end
        sb.append("}");
        return sb;
    }


    /**
     * Dispatches on the last digit of the gtype, so 2003 and 3003 both reach the polygon writer
     * and 2007 reaches the multipolygon writer. g must be non-null. The writers below read
     * elemInfo as triplets of (1-based ordinate offset, element type, interpretation).
     */
    public static final StringBuilder simpleGeometry2GeoJson(SimpleGeometry g, StringBuilder sb, 
                                                             NumberFormat nf)
    {
        if (sb == null) 
            sb = new StringBuilder();
  
        switch(g.getGtype()%10)
        {
        case 1: // point
            point2GeoJson(g, sb, nf);
            break;
        case 2: // lineString
            lineString2GeoJson(g, sb, nf);
            break;
        case 3: // polygon
            polygon2GeoJson(g, sb, nf);
            break;
        case 4: // collection
            collection2GeoJson(g, sb, nf);
            break;
        case 5: // multipoint
            multiPoint2GeoJson(g, sb, nf);
            break;
        case 6: // multilinestring
            multiLineString2GeoJson(g, sb, nf);
            break;
        case 7: // multipolygon
            multiPolygon2GeoJson(g, sb, nf);
            break;
        // A last digit of 0, 8 or 9 appends nothing, so a caller that has already written a key
        // such as "geometry": is left without a value.
        case 0: // Unknown gtype
        default:
        }//switch
        return sb;
    }//simpleGeometry2GeoJson

    /**
     * Appends the geometry of one ring to string builder sb. The format
     * of the ordinates array that represents one ring is as below: 
     * startCoord1, startCoord2, startCoord3, startCoord4, ...
     *
     * @param dim dimension of the ordinates array
     * @param numOfPoints number of points in the ordinates array
     * @param ordinates the ordinates array
     * @param loc starting index for the ring
     * @param sb the string builder to append to
     */
    static final StringBuilder oneRing2GeoJson(int dim, int numOfPoints, 
                                               double[] ordinates, int loc,
                                               StringBuilder sb, NumberFormat nf)
    {
        // Writes the points as one flat bracketed list, not as nested pairs: dim 2, two points,
        // ordinates {1,2,3,4} and loc 0 give "[1,2,3,4]". With dim 3 the z value follows each x,y.
        // With any other dimension only x and y are written, while the stride is still dim.
        if (sb == null)
            sb = new StringBuilder();     

        sb.append("[");

        //loop through all points to output coordinates
        for (int j = 1; j <= numOfPoints; j++) 
        {
            // loc is a 0-based index into ordinates: with loc 10 and dim 3, point j=2 starts at 10
            // + 3 = 13.
            double ordx = ordinates[loc + (j - 1)*dim];
            double ordy = ordinates[loc + (j - 1)*dim + 1];
            sb.append(nf.format(ordx) + "," + nf.format(ordy));
            if (dim == 3)
            {
                double ordz = ordinates[loc + (j - 1)*dim + 2];
                sb.append("," + nf.format(ordz));
            }
            if (j < numOfPoints) 
                sb.append(","); 
        }
        sb.append("]");
        return sb;
    }

    /**
     * Appends the geometry of a CW rectangle to string builder sb. The 
     * format of the ordinates array that represents one ring is as below:
     * ulordx, ulordy, lrordx, lrordy
     *
     * @param dim dimension of the ordinates array
     * @param ordinates the ordinates array
     * @param loc starting index for the ring
     * @param sb the string builder to append to
     */
    static final StringBuilder cwRectangle2GeoJson(int dim, double[] ordinates, int loc,
                                                   StringBuilder sb, NumberFormat nf)
    {
        // Expands two corner points into a closed five-point ring in the order upper-left,
        // lower-left, lower-right, upper-right, upper-left. Corners (0,10) and (5,0) give
        // "[0,10,0,0,5,0,5,10,0, 10]"; the closing pair is joined with ", ".
        double ulx = ordinates[loc];
        double uly = ordinates[loc+1];
        double lrx = ordinates[loc+2];
        double lry = ordinates[loc+3];

        // With three ordinates per point the second corner starts one slot later, at loc+3 and
        // loc+4, while the first corner still uses loc and loc+1.
        if (dim == 3)
        {
            lrx = ordinates[loc+3];
            lry = ordinates[loc+4];
        }
        sb.append("[");
        //upper left
        sb.append(nf.format(ulx) + "," + nf.format(uly) + ",");

        //lower left
        sb.append(nf.format(ulx) + "," + nf.format(lry) + ",");
            
        //lower right
        sb.append(nf.format(lrx) + "," + nf.format(lry) + ",");

        //upper right
        sb.append(nf.format(lrx) + "," + nf.format(uly) + ",");

        //upper left
        sb.append(nf.format(ulx) + ", " + nf.format(uly) + "");
            
        sb.append("]");
        return sb;
    }

    /**
     * Appends the geometry of a CCW rectangle to string builder sb. The 
     * format of the ordinates array that represents one ring is as below:
     * ulordx, ulordy, lrordx, lrordy
     *
     * @param dim dimension of the ordinates array
     * @param ordinates the ordinates array
     * @param loc starting index for the ring
     * @param sb the string builder to append to
     */
    static final StringBuilder ccwRectangle2GeoJson(int dim, double[] ordinates, int loc,
                                                    StringBuilder sb, NumberFormat nf)
    {
        // Same expansion as cwRectangle2GeoJson, but in the opposite order: upper-left,
        // upper-right, lower-right, lower-left, upper-left. Corners (0,10) and (5,0) give
        // "[0,10,5,10,5,0,0,0,0, 10]".
        double ulx = ordinates[loc];
        double uly = ordinates[loc+1];
        double lrx = ordinates[loc+2];
        double lry = ordinates[loc+3];

        if (dim == 3)
        {
            lrx = ordinates[loc+3];
            lry = ordinates[loc+4];
        }

        sb.append("[");
            
        //upper left
        sb.append(nf.format(ulx) + "," + nf.format(uly) + ",");

        //upper right
        sb.append(nf.format(lrx) + "," + nf.format(uly) + ",");
            
        //lower right
        sb.append(nf.format(lrx) + "," + nf.format(lry) + ",");
            
        //lower left
        sb.append(nf.format(ulx) + "," + nf.format(lry) + ",");
            
        //upper left
        sb.append(nf.format(ulx) + ", " + nf.format(uly) + "");
        
        sb.append("]");

        return sb;
    }


    public static final StringBuilder point2GeoJson(SimpleGeometry g, StringBuilder sb,
                                                      NumberFormat nf)
    {
        if (sb == null)
            sb = new StringBuilder();

        // Point geometries can carry their location either in the x,y fields or in the ordinates
        // array; the fields are used only when there is no ordinates array.
        double[] op = g.getOrdinates();
        double ordx, ordy;

        if (op == null)
        { 
            ordx = g.getX();
            ordy = g.getY();
        }
        else
        {
            ordx = op[0];
            ordy = op[1];
        }
        
        int dim = g.getDim();

        // Only x and y are written for a plain point, even when dim is 3.
        if (!g.isOrientedPoint())
        {
            sb.append("{\"type\":\"Point\", \"coordinates\":");

            sb.append("[" + nf.format(ordx) + ", " + nf.format(ordy) + "]");

        }
        else
        {
            //oriented point
            double data[] = g.ordinates;
            sb.append("{\"type\":\"OrientedPoint\", \"coordinates\":");

            // An oriented point stores the location and then an orientation vector that starts one
            // point later, at index dim. With dim 2 and ordinates {10,20,0.7,0.7} the output is
            // [10, 20, 0.7, 0.7]. This branch reads g.ordinates directly, so it requires an
            // ordinates array.
            sb.append("[" + nf.format(data[0]) + ", " + nf.format(data[1]) + 
                      ", " + nf.format(data[dim]) + ", " + nf.format(data[dim+1]) + "]");
        }
        sb.append("}");
        return sb;
    }//point2GeoJson

    /**
     * Derives the point count from elemInfo. A single triplet whose interpretation is above 1
     * gives that many points, as in {1,1,3} giving 3. Several triplets give one point per triplet.
     * A single triplet with interpretation 1 leaves the count at 0, and the output is
     * "coordinates":[].
     */
    public static final StringBuilder multiPoint2GeoJson(SimpleGeometry g, StringBuilder sb,
                                                           NumberFormat nf)
    {
        if (sb == null) 
            sb = new StringBuilder();

        int[] ei = g.getElemInfo();
  
        int numOfRecords = ei.length/3;     
        int dim = g.dim;
        double[] op = g.ordinates;     
        int numOfPoints = 0;
        
        //differntiate between multipoint and multipoint oriented
        if (numOfRecords == 1 && ei[2] > 1) //multipoint only
        {
            numOfPoints = ei[2];
        }
        else if (numOfRecords > 1) //oriented multipoint
        { 
            numOfPoints = numOfRecords;
        }
        
        if (!g.isOrientedMultiPoint())
        {
            //regular multipoint
            sb.append("{\"type\":\"MultiPoint\", \"coordinates\":[");
        
            for (int i = 1; i <= numOfPoints; i++) 
            {
                int ii = dim*(i-1); //offset for the ordinates array
                //check to be sure we are dealing with a point
                //eg:  if points in the middle have the same coor as the surrounding coors, 
                //they will be indicated as a non-point type.
                if (ei.length < (ii + 2) || ei[ii + 2] != 0) 
                {
                    double ordx = op[ii];
                    double ordy = op[ii+1];
                    sb.append("[" + nf.format(ordx) + ", " + nf.format(ordy) + "]");
                    if (i != numOfPoints) 
                        sb.append(", ");
                }
            }//for oc
        }
        else
        {
            //oriented multipoint
            sb.append("{\"type\":\"OrientedMultiPoint\", \"coordinates\":[");

            // Each oriented point takes two element-info records and two ordinate slots (location,
            // then vector), so the record count is halved and the stride is dim*2. With 4 records
            // and dim 2 there are 2 points, and the second starts at index 4.
            numOfPoints = numOfPoints/2;

            for (int i = 1; i <= numOfPoints; i++) 
            {
                int ii = dim*2*(i-1); //offset for the ordinates array
                double ordx = op[ii];
                double ordy = op[ii+1];
                double ordx1 = op[ii+dim];
                double ordy1 = op[ii+dim+1];
                sb.append("[" + nf.format(ordx) + ", " + nf.format(ordy) + ", " + 
                          nf.format(ordx1) + ", " + nf.format(ordy1) + "]");
                if (i != numOfPoints) 
                    sb.append(", ");
            }//for oc
        }

        sb.append("]}");     
        return sb;

    }//multiPoint2GeoJson


    public static final StringBuilder lineString2GeoJson(SimpleGeometry g, StringBuilder sb, 
                                                         NumberFormat nf)
    {
        if (sb == null)
            sb = new StringBuilder();

        // The whole ordinates array is one line, so the point count is op.length/dim: 9 ordinates
        // with dim 3 give 3 points.
        double[] op = g.ordinates;
        int dim = g.dim;     
        String dimStr = "";

        // "dim" is written only above two dimensions, so a reader can assume a stride of 2 when
        // the key is missing and otherwise must split the flat list by dim.
        if (dim > 2)
        {
            dimStr = "\"dim\":" + dim + ", ";
        }

        //output type
        sb.append("{\"type\":\"LineString\", " + dimStr + "\"coordinates\":");

        //output coordinates
        oneRing2GeoJson(dim, op.length/dim, op, 0, sb, nf);
        sb.append("}");
        return sb;
    }//lineString2GeoJson


    public static final StringBuilder polygon2GeoJson(SimpleGeometry g, StringBuilder sb,
                                             NumberFormat nf)
    {
        // Circles and rectangles leave here with their own "Circle" and "Rectangle" types, before
        // any Polygon text is written; for them this method returns whatever those writers return.
        if (g.isCircle())
        {
            return circle2GeoJson(g, sb, nf);
        }
        else if (g.isRectangle())
        {
            return rectangle2GeoJson(g, sb, nf);
        }
        
        if (sb == null)
            sb = new StringBuilder();

        int dim = g.dim;
        String dimStr = "";

        if (dim > 2)
        {
            dimStr = "\"dim\":" + dim + ", ";
        }

        //output the type
        sb.append("{\"type\":\"Polygon\", " + dimStr + "\"coordinates\":[");

        int[] ei = g.getElemInfo();
        // One elemInfo triplet per ring, so numOfOrds counts rings.
        int numOfOrds = ei.length/3;
        double[] op = g.ordinates;

        // A single ring whose element type ends in 3 and whose interpretation is 3 holds only two
        // corners, which are expanded into a closed five-point ring.
        if (numOfOrds == 1 && (ei[1]%10) == 3 && ei[2] == 3)
        {
            ccwRectangle2GeoJson(dim, op, 0, sb, nf);
            sb.append("]}");
            return sb;
        }

        //only one ring to output
        if (numOfOrds == 1)
        {
            //ccw rectangle whose element type is 1003
            if (ei[2] == 3)
            {
                ccwRectangle2GeoJson(dim, op, 0, sb, nf);
            }
            else
            {
                oneRing2GeoJson(dim, op.length/dim, op, 0, sb, nf);
            }
            sb.append("]}");
            return sb;
        }

            //more than one ring to output
        if (numOfOrds > 1)
        {
            // output coordinates of exterior ring
            // the exterior ring must be the first ring in the coordinate
            // array for GeoJSON
            int numOfPoints = (ei[3]-ei[0])/dim;
            if (ei[2] == 3)
            {
                //a ccw rectangle
                ccwRectangle2GeoJson(dim, op, 0, sb, nf);
            }
            else
            {
                oneRing2GeoJson(dim, numOfPoints, op, 0, sb, nf);
            }
            sb.append(",");

            // Rings after the first are sized from the offset gap to the next triplet. The last
            // ring runs to the end of the array: with op.length 20, offset 11 and dim 2,
            // (20-11+1)/2 = 5 points.
            for (int i = 2; i <= numOfOrds; i++)   
            {
                if (i == numOfOrds)
                {
                    numOfPoints = (op.length - ei[3*(i-1)] + 1)/dim;
                }
                else
                {
                    numOfPoints = (ei[3*(i)] - ei[3*(i-1)])/dim;
                }

                // Converts the 1-based elemInfo offset to the 0-based index that the ring writers
                // expect.
                int loc = ei[3*(i-1)] - 1;

                //output coordinates
                if (ei[3*(i-1)+2] == 3)
                {
                    //a cw rectangle
                    cwRectangle2GeoJson(dim, op, loc, sb, nf);
                }
                else
                {
                    oneRing2GeoJson(dim, numOfPoints, op, loc, sb, nf);
                    if (i < numOfOrds) 
                        sb.append(", ");
                }
            }
            sb.append("]}");
        }
        return sb;
    }//polygon2GeoJson

    /**
     * Writes "Circle" with [centerX, centerY, radius], computed from the three boundary points
     * that the geometry stores.
     */
    public static final StringBuilder circle2GeoJson(SimpleGeometry g, StringBuilder sb,
                                             NumberFormat nf)
    {
        if (sb == null)
            sb = new StringBuilder();

        //output the type
        sb.append("{\"type\":\"Circle\", \"coordinates\":[");
        // For three collinear points the helper returns zeros, so the output is [0,0,0].
        double data[] = getCircleCenterRadius(g);
        sb.append(nf.format(data[0]));
        sb.append("," + nf.format(data[1]));
        sb.append("," + nf.format(data[2]));
        
        sb.append("]}");
        return sb;
    }
    
    /**
     * Writes "Rectangle" with the geometry's MBR values. A stored MBR is written with however many
     * entries it has; a computed one has exactly four: minx, miny, maxx, maxy.
     */
    public static final StringBuilder rectangle2GeoJson(SimpleGeometry g, StringBuilder sb,
                                             NumberFormat nf)
    {
        if (sb == null)
            sb = new StringBuilder();

        //output the type
        sb.append("{\"type\":\"Rectangle\", \"coordinates\":[");
        double data[] = getMBR(g);
        sb.append(nf.format(data[0]));
        for(int i = 1; i < data.length; i++)
        {
            sb.append("," + nf.format(data[i]));
        }
        
        sb.append("]}");
        return sb;
    }

    /**
     * Writes each elemInfo triplet as one line. The lines are sized the same way as polygon rings,
     * and each becomes a flat ordinate list inside the outer array.
     */
    public static StringBuilder multiLineString2GeoJson(SimpleGeometry g, StringBuilder sb,
                                                        NumberFormat nf)
    {
        if (sb == null)
            sb = new StringBuilder();

        int dim = g.dim;
        String dimStr = "";

        if (dim > 2)
        {
            dimStr = "\"dim\":" + dim + ", ";
        }

        //output the type
        sb.append("{\"type\":\"MultiLineString\", " + dimStr + "\"coordinates\":[");

        int[] ei = g.getElemInfo();
        int numOfOrds = ei.length/3;
        int numOfPoints = 0;
        double[] op = g.ordinates;
        int loc = 0;

        for ( int i = 1; i <= numOfOrds; i++)   
        {  
            if (i == numOfOrds)
            {
                numOfPoints = (op.length - ei[3*(i-1)] + 1)/dim;
            }
            else
            {
                numOfPoints = (ei[3*(i)] - ei[3*(i-1)])/dim;
            }
            loc = ei[3*(i-1)] - 1;

            oneRing2GeoJson(dim, numOfPoints, op, loc, sb, nf);
            if (i < numOfOrds) sb.append(", ");
        }
        sb.append("]}");

        return sb;
    }//multiLineString2GeoJson


    /**
     * Groups rings into polygons by looking ahead at the next triplet's element type. An exact
     * 2003 keeps the current polygon open for another inner ring; anything else closes it with
     * "]". sameGroup is true when the next ring starts a new polygon.
     */
    public static StringBuilder multiPolygon2GeoJson(SimpleGeometry g, StringBuilder sb,
                                            NumberFormat nf)
    {     
        if (sb == null)
            sb = new StringBuilder();

        int dim = g.dim;
        String dimStr = "";

        if (dim > 2)
        {
            dimStr = "\"dim\":" + dim + ", ";
        }

        //output the type
        sb.append("{\"type\":\"MultiPolygon\", " + dimStr + "\"coordinates\":[");

        int[] ei = g.getElemInfo();
        int numOfOrds = ei.length/3;
        int numOfPoints = 0;
        double[] op = g.ordinates;
        int loc = 0;
        int eitype = 0;
        boolean sameGroup = true;

        // Traced with element types 1003, 2003, 1003: ring 1 opens "[", and the next type 2003
        // keeps it open; ring 2 is followed by 1003, so "]" closes the polygon; ring 3 opens a new
        // "[" and, as the last ring, closes it. The result is [[r1,r2],[r3]].
        for ( int i = 1; i <= numOfOrds; i++)  
        {    
            //get the number of points in the ring/rectangle
            if (i == numOfOrds)
            {
                numOfPoints = (op.length - ei[3*(i-1)] + 1)/dim;
            }
            else
            {
                numOfPoints = (ei[3*(i)] - ei[3*(i-1)])/dim;
            }
            loc = ei[3*(i-1)] - 1;

            eitype = ei[3*(i-1)+2];
        
            //output coordinates  
            if (sameGroup)
            {
                sb.append("["); //start of new polygon
  
                // Two-corner rings that start a polygon are expanded in one order; those inside a
                // polygon use the opposite order in the else branch.
                if (eitype == 3)
                {
                    //output rectangles in CCW direction
                    ccwRectangle2GeoJson(dim, op, loc, sb, nf);
                }
                else //polygon
                {
                    oneRing2GeoJson(dim, numOfPoints, op, loc, sb, nf);
                }
            }               
            else
            {
                if (eitype == 3)
                {
                    //output rectangles in CW direction
                    cwRectangle2GeoJson(dim, op, loc, sb, nf);
                }
                else //polygon 
                {
                    oneRing2GeoJson(dim, numOfPoints, op, loc, sb, nf);
                }
            }
            if (i == numOfOrds) //end polygon output
            {
                sb.append("]");
            }
            else//multipolygon
            {
                //see if the next ring is an inner ring of the current polygon
                if (ei[3*i+1] == 2003)
                {
                    //inner ring, no new polygon starts
                    sameGroup = false;
                }
                else //output closing square bracket for the current group
                {
                    sameGroup = true;
                    sb.append("]");
                }
                sb.append(",");
            }
        }
        sb.append("]}");
        return sb;
    }//multiPolygon2GeoJson

    /**
     * Rebuilds a JGeometry so that getElements can split the collection. Each element is recast,
     * converted back to a SimpleGeometry and written through simpleGeometry2GeoJson, which may
     * recurse for nested collections. An empty collection gives "geometries":[].
     */
    public static StringBuilder collection2GeoJson(SimpleGeometry sg, StringBuilder sb,
                                                   NumberFormat nf)
    {
        if (sb == null)
            sb = new StringBuilder();

        JGeometry g = new JGeometry(sg.getGtype(), sg.getSrid(), sg.getElemInfo(), sg.getOrdinates());
        
        //output the type
        sb.append("{\"type\":\"GeometryCollection\", \"geometries\":[");

        JGeometry elems[] = g.getElements();
        
        // The first element is written before the loop so that each later element can be preceded
        // by a comma, avoiding a trailing separator.
        if (elems.length > 0)
        {
            SimpleGeometry sg1 = 
                GeometryFeaturePump.toSimpleGeometry(JSDOGeometry.recast(elems[0]));
            simpleGeometry2GeoJson(sg1, sb, nf);
       
            for(int i = 1; i < elems.length; i++)
            {
                sg1 = GeometryFeaturePump.toSimpleGeometry(
                    JSDOGeometry.recast(elems[i]));
                sb.append(",");
                simpleGeometry2GeoJson(sg1, sb, nf);
            }
        }

        sb.append("]}");
        return sb;
    }//collection2GeoJson

    /**
     * Clamps the request to the largest table entry: 3 returns NFs[3], and 20 returns NFs[16]. The
     * table has no entry for a negative argument.
     */
    public static NumberFormat getNumberFormat(int fraction_p)
    {
        return (fraction_p < NFs.length) ? 
        NFs[fraction_p] : NFs[NFs.length-1];
    }

    /**
     * Solves the perpendicular-bisector equations for the circle through the first three stored
     * points, using only their x and y values. For (3,2), (2,3) and (1,2): tem=13, offset_12=0,
     * offset_23=4 and denom=2, giving center (2,2) and radius 1.
     */
    private static double[] getCircleCenterRadius(SimpleGeometry g)
    {
        double[] data = new double[3];
        double[] pts = g.ordinates;
        int dim = g.dim;
        
        double p1x = pts[0];
        double p1y = pts[1];
        double p2x = pts[dim];
        double p2y = pts[dim+1];
        double p3x = pts[dim*2];
        double p3y = pts[dim*2+1];
        
        double tem = p2x * p2x + p2y * p2y;
        double offset_12 = (p1x*p1x + p1y*p1y - tem) / 2;
        double offset_23 = (tem - p3x*p3x - p3y*p3y) / 2;
        
        double denom = (p1x-p2x)*(p2y-p3y) - (p2x-p3x)*(p1y-p2y);
        
        // A determinant near zero means the three points are collinear, or nearly so; every value
        // is set to 0 instead of dividing by that value.
        if (Math.abs(denom) < 1E-6)
        {
            data[2] = 0;
            data[1] = 0;
            data[0] = 0;
            
            return data;
        }
        
        // The reciprocal is taken once and multiplied into both center coordinates.
        denom = 1.0 / denom;

        data[0] = ((offset_12 * (p2y-p3y)) - (offset_23 * (p1y-p2y))) * denom;
        data[1] = (((p1x-p2x) * offset_23) - ((p2x-p3x) * offset_12)) * denom;
        // The radius is the distance from the computed center to the first point.
        data[2] = Math.sqrt((data[0]-p1x)*(data[0]-p1x) + (data[1]-p1y)*(data[1]-p1y));
        
        return data;
    }

    /**
     * Prefers the MBR stored on the geometry. Otherwise it scans x at i and y at i+1, stepping by
     * dim: ordinates {0,10,5,0} with dim 2 give [0,0,5,10]. An empty ordinates array leaves the
     * infinite starting values in the result.
     */
    private static double[] getMBR(SimpleGeometry g)
    {
        double[] data = g.getMbr();
        if (data != null)
            return data;
        
        data = new double[4];
        double infinity = Double.POSITIVE_INFINITY;
        double neginfinity = Double.NEGATIVE_INFINITY;
        double minx = infinity;
        double miny = infinity;
        double maxx = neginfinity;
        double maxy = neginfinity;
        double[] pts = g.ordinates;
        
        for(int i = 0; i < pts.length; i+= g.dim)
        {
            if (minx > pts[i])
            {
                minx = pts[i];
            }
            if (maxx < pts[i])
            {
                maxx = pts[i];
            }
            if (miny > pts[i+1])
            {
                miny = pts[i+1];
            }
            if (maxy < pts[i+1])
            {
                maxy = pts[i+1];
            }
        }
        
        data[0] = minx;
        data[1] = miny;
        data[2] = maxx;
        data[3] = maxy;
        return data;
    }
    
    /**
     * Copies the public fields, including the x,y,z point slot, into a JGeometry so that library
     * routines such as the label-box finder can work on it; null maps to null.
     */
    private static JGeometry simpleGeometryToJGeometry(SimpleGeometry sg)
    {
        if (sg == null)
            return null;
        
        JGeometry g = new JGeometry(sg.gtype, sg.srid, 
                                    sg.x, sg.y, sg.z,
                                    sg.elemInfo, sg.ordinates);
        return g;
    }

    /**
     * Only gtypes that can enclose an area (polygon, collection and multipolygon) get a label box;
     * points, lines and unknown types return false.
     */
    private static boolean shouldGenerateLabelBox(SimpleGeometry g)
    {
        if (g == null)
            return false;

        switch(g.getGtype()%10)
        {
        case 1: // point
        case 2: // lineString
        case 5: // multipoint
        case 6: // multilinestring
            return false;
        case 3: // polygon
        case 4: // collection
        case 7: // multipolygon
            return true;
        case 0: // Unknown gtype
        default:
            return false;
        }

    }

    /**
     * Convert FeatureGroup of AnnotationText Objects to GeoJSON Feature Collection.
     * @param fg feature group
     * @param afs array of AnnotationText Objects
     * @param sb string builder used to hold the result
     * @param fraction_p Number of digits to the right of decimal point
      * @return the GeoJSON representation of the given feature group.
     */
    public static final StringBuilder atextFeatureGroup2GeoJson(FeatureGroup fg, AnnotationTextFeature afs[], StringBuilder sb, 
                                                    int fraction_p, AnnotationTextMetadata atextmetadata)
    {
        // Unlike featureGroup2GeoJson, this appends "{}" to the given builder (or to a new one)
        // instead of always returning a new builder.
        if ((fg == null) || (afs == null))
        {
            if (sb == null)
                sb = new StringBuilder();
            sb.append("{}");
            return sb;
        }

        if (sb == null)
            sb = new StringBuilder();
        
        String name = fg.getName();
        sb.append("{" + 
                    "\"type\":\"AnnotationText\",\n" + 
                    "\"collectionName\":" + "\"" + name + "\",\n"); 
        sb.append("\"srs\":" + fg.getSrid() + ",\n");
        sb.append("\"geodetic\":" + fg.isGeodeticSrid() + ",\n");
        NumberFormat nf = getNumberFormat(fraction_p);
        double[] mbr = fg.getMbr();
        if (mbr != null)
        {
            //TODO revisit digits after decimal point
            sb.append("\"bbox\":[" + nf.format(mbr[0]) + ", " + 
                      nf.format(mbr[1]) + ", " + 
                      nf.format(mbr[2]) + ", " + 
                      nf.format(mbr[3]) + "],\n");
        }

        // The header matches featureGroup2GeoJson up to the attribute metadata, except that the
        // type is "AnnotationText".
        sb.append(getFeatureAttrTypesInfo(fg));
        
        //Default Text Attributes to be appended
        TextAttributesType txtAtt = new TextAttributesType();
        txtAtt.setTextStyle(new TextStyle());
        txtAtt.setTextlayout(new Textlayout());
        sb.append("\"default_text_attributes\":{");
        sb.append("\"fontWeight\":" + "\"" + txtAtt.getTextStyle().getFontWeight() + "\"");
        sb.append(",\"fontStyle\":" + "\"" + txtAtt.getTextStyle().getFontStyle().value() + "\"");
        sb.append(",\"textDecoration\":" + "\"" + txtAtt.getTextStyle().getTextDecoration().value() + "\"");
        sb.append(",\"letterSpacing\":" + "\"" + txtAtt.getTextStyle().getLetterSpacing() + "\"");
        sb.append(",\"wordSpacing\":" + "\"" + txtAtt.getTextStyle().getWordSpacing() + "\"");
        sb.append(",\"fill\":" + "\"" + txtAtt.getTextStyle().getFill()  + "\"");
        // Opacities, stroke width and multiline spacing are written as bare numbers; the other
        // values are quoted strings.
        sb.append(",\"fill-opacity\":" + txtAtt.getTextStyle().getFillOpacity());
        sb.append(",\"stroke\":" + "\"" + txtAtt.getTextStyle().getStroke()  + "\"");
        sb.append(",\"strokeWidth\":" + txtAtt.getTextStyle().getStrokeWidth());
        sb.append(",\"stroke-opacity\":" + txtAtt.getTextStyle().getStrokeOpacity());
        sb.append(",\"horizontalAlignment\":" + "\"" + txtAtt.getTextlayout().getHorizontalAlignment() + "\"");
        sb.append(",\"verticalAlignment\":" + "\"" + txtAtt.getTextlayout().getVerticalAlignment() + "\"");
        sb.append(",\"multilineJustification\":" + "\"" + txtAtt.getTextlayout().getMultilineJustification() + "\"");
        sb.append(",\"multilineSpacing\":" + txtAtt.getTextlayout().getMultilineSpacing());
        sb.append("},\n");

        sb.append("\"metadata\":{");
        // textExpression is always the first metadata key, so the optional keys that follow can
        // each begin with a comma.
        sb.append("\"textExpression\":\"" + atextmetadata.getTextExpression() + "\"" );
        if (!Double.isNaN(atextmetadata.getMapBaseScale()) )
            sb.append(", \"mapBaseScale\":" + atextmetadata.getMapBaseScale());
        // The stored attributes are XML text, unmarshalled with JAXB from the
        // oracle.sdovis.text.jaxb package and then appended as a "textAttributes" object inside
        // "metadata".
        if (atextmetadata.getTextAtttributes() != null)
        {
            // Text attributes are stored as XML; parse them so they can be written as JSON.
            TextAttributesType tat = null;
            try
            {
                JAXBContext context = 
                              JAXBContext.newInstance("oracle.sdovis.text.jaxb");
                Unmarshaller u  = context.createUnmarshaller();
                StringBuffer atextAttrBuf = new StringBuffer(atextmetadata.getTextAtttributes());
                // parse without DTDs or external entities
                XMLInputFactory xif = XMLInputFactory.newInstance();
                xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                XMLStreamReader xsr = xif.createXMLStreamReader(
                                new StringReader(atextAttrBuf.toString()));
                // The unmarshaller returns a JAXBElement wrapper whose value is cast to
                // TextAttributesType. If the parse or the cast throws before
                // appendAnnotationTextAttributes runs, the metadata is closed without text
                // attributes.
                JAXBElement oeje = (JAXBElement)(u.unmarshal(xsr));
                tat = (TextAttributesType)oeje.getValue();
                appendAnnotationTextAttributes(tat, sb);
            } catch (Exception ex)
            {
                
            }
        }

        sb.append("},\n");
        
        sb.append("\"features\":[\n");

        FeatureDescriptor fd = fg.getType();
        // Each feature is followed by ",\n", and the last by "\n", so the closing "]}" starts on
        // its own line.
        for (int i = 0, sz = afs.length; i < sz; i++)
        {
            annotationtextFeature2GeoJson(afs[i], fd, sb, nf);
            if (i < sz - 1)
            {
                sb.append(",\n");
            } else {
                sb.append("\n");
            }
        }
        sb.append("]}");
        return sb;
    }

   /* This method converts AnnotationText into GeoJSON.
     */
    public static final StringBuilder annotationtextFeature2GeoJson(AnnotationTextFeature atf, 
                                                             FeatureDescriptor fd,
                                                             StringBuilder sb,
                                                             NumberFormat nf)
    {
        // A feature with no AnnotationText object returns without appending anything.
        if (sb == null)
            sb = new StringBuilder();

        AnnotationText at = atf.getAnnotationTextObject();
        if (at == null)
            return sb;

        // start
        sb.append("{");

        // type 
        sb.append("\"type\":\"AnnoText\"");
        //now loop through AnnotationText elements and append geometry
        sb.append(", \"elements\":[");
        // Each element becomes an object with its location, an optional textValue, an optional
        // leaderLine and optional textAttributes, in that order. Elements are comma-separated with
        // no trailing comma.
        AnnotationTextElement ates[] = at.getElements();
        if (ates != null && ates.length > 0)
        {
            for (int idx = 0; idx < ates.length; idx++)
            {
                if (idx > 0)
                    sb.append(",");
                sb.append("{");
                JGeometry loc = ates[idx].getLocation();
                String txtVal = ates[idx].getValue();
                JGeometry ll  = ates[idx].getLeaderLine();
                TextAttributesType ta = ates[idx].getAttributes();
                sb.append("\"location\":");
                // JGeometry values are converted to SimpleGeometry so the shared geometry writers
                // can be reused. A null location converts to null, which simpleGeometry2GeoJson
                // cannot handle, so every element needs a location.
                simpleGeometry2GeoJson(JGeometrytoSimpleGeometry(loc), sb, nf);
                if (txtVal != null)
                {
                    // The text value is placed between quotes as it is, without JsonUtils.encode.
                    sb.append(",\"textValue\":" + "\"" +  txtVal +"\"");
                }
                if (ll != null)
                {
                   sb.append(",\"leaderLine\":");
                   simpleGeometry2GeoJson(JGeometrytoSimpleGeometry(ll), sb, nf);
                }
                if (ta != null)
                    appendAnnotationTextAttributes(ta, sb);
                sb.append("}");
            }
        }
        sb.append("]");
        JGeometry aGeom = at.getEnvelope();
        if (aGeom != null)
        {
            sb.append(",\"envelope\":");
            simpleGeometry2GeoJson(JGeometrytoSimpleGeometry(aGeom), sb, nf);
        }
   
        // properties
        Field atf1[] = atf.getAttributes();
        Field fields[] = null;
        if (fd != null)
        {
            fields = fd.getAttributeTypes();
        }

        // write fields if there is at least one field
        if (atf1.length > 0)
        {
            sb.append(",\"properties\":{");
            for (int k = 0; k < atf1.length; k++)
            {
                String key = JsonUtils.encode(fields[k].getName());
                String val;

                
                val = atf1[k].toString();
                if (val != null && val.equalsIgnoreCase("null")) {
                    val = "";
                }

                val = JsonUtils.encode(val);

                sb.append(key + ":");
                sb.append(val);
                if (k != atf1.length - 1)
                    sb.append(", ");
            }
            sb.append("}");
        }
        
        // end
        sb.append("}");
        return sb;
    }


    /**
     * Font family and size are always written. Each other property is written only when it differs
     * from a fixed literal: strings are compared case-insensitively, enums by identity and floats
     * exactly. A fill of "Black" is therefore left out, and "red" is written. The style and layout
     * objects and their string getters must be non-null.
     */
    private static final void appendAnnotationTextAttributes(TextAttributesType at, StringBuilder sb)
    {
        if (at != null)
        {
            sb.append(",\"textAttributes\":{");
            sb.append("\"fontFamily\":" + "\"" + at.getTextStyle().getFontFamily() + "\"");
            sb.append(",\"fontSize\":" + at.getTextStyle().getFontSize());
            if (!(at.getTextStyle().getFontWeight().equalsIgnoreCase("Normal")))
                sb.append(",\"fontWeight\":" + "\"" + at.getTextStyle().getFontWeight() + "\"");
            if (at.getTextStyle().getFontStyle() != FontStyle.NORMAL)
                sb.append(",\"fontStyle\":" + "\"" + at.getTextStyle().getFontStyle().value() + "\"");
            if (at.getTextStyle().getTextDecoration() != TextDecoration.NONE)
                sb.append(",\"textDecoration\":" + "\"" + at.getTextStyle().getTextDecoration().value() + "\"");
            if (!(at.getTextStyle().getLetterSpacing().equalsIgnoreCase("Normal")))
                sb.append(",\"letterSpacing\":" + "\"" + at.getTextStyle().getLetterSpacing() + "\"");
            if (!(at.getTextStyle().getWordSpacing().equalsIgnoreCase("Normal")))
                sb.append(",\"wordSpacing\":" + "\"" + at.getTextStyle().getWordSpacing() + "\"");
            if (!(at.getTextStyle().getFill().equalsIgnoreCase("black")))
                sb.append(",\"fill\":" + "\"" + at.getTextStyle().getFill()  + "\"");
            if (at.getTextStyle().getFillOpacity() != 1.0f)
                sb.append(",\"fill-opacity\":" + at.getTextStyle().getFillOpacity());
            if (!(at.getTextStyle().getStroke().equalsIgnoreCase("black")))
                sb.append(",\"stroke\":" + "\"" + at.getTextStyle().getStroke()  + "\"");
            if (at.getTextStyle().getStrokeWidth() != 1.0f)
                    sb.append(",\"strokeWidth\":" + at.getTextStyle().getStrokeWidth());
            if (at.getTextStyle().getStrokeOpacity() != 1.0f)
                sb.append(",\"stroke-opacity\":" + at.getTextStyle().getStrokeOpacity());
            if (!(at.getTextlayout().getHorizontalAlignment().equalsIgnoreCase("start")))
                sb.append(",\"horizontalAlignment\":" + "\"" + at.getTextlayout().getHorizontalAlignment() + "\"");
            if (!(at.getTextlayout().getVerticalAlignment().equalsIgnoreCase("top")))
                sb.append(",\"verticalAlignment\":" + "\"" + at.getTextlayout().getVerticalAlignment() + "\"");
            if (!(at.getTextlayout().getMultilineJustification().equalsIgnoreCase("left")))
                sb.append(",\"multilineJustification\":" + "\"" + at.getTextlayout().getMultilineJustification() + "\"");
            if (at.getTextlayout().getMultilineSpacing() != 0.0f)
                sb.append(",\"multilineSpacing\":" + at.getTextlayout().getMultilineSpacing());
            sb.append("}");
        }
        
    }

    /**
     * Copies dimensions, type, SRID, elemInfo, ordinates, the LRM dimension and the MBR into a new
     * SimpleGeometry. The label point fills x and y, and z only when the returned array has a
     * third value; null maps to null.
     */
    private static SimpleGeometry JGeometrytoSimpleGeometry(JGeometry g)
    {
        if (g == null)
            return null;
        
        SimpleGeometry sg = new SimpleGeometry();
        sg.dim = g.getDimensions();
        sg.setGtype(g.getType());
        sg.setSrid(g.getSRID());
        sg.setElemInfo(g.getElemInfo());
        sg.setOrdinates(g.getOrdinatesArray());
        double[] labelpoint_xyz = g.getLabelPointXYZ();
        if (labelpoint_xyz != null && labelpoint_xyz[0] != Double.NaN) {
            sg.setX(labelpoint_xyz[0]);
            sg.setY(labelpoint_xyz[1]);
            if (labelpoint_xyz.length > 2)
                 sg.setZ(labelpoint_xyz[2]);
        }
        sg.setLinfo(g.getLRMDimension());
        sg.setMbr(g.getMBR());
        return sg;
    }


    /**
     * Convert TopologyPrimitives to GeoJSON.
     * @param topology topology name
     * @param sb string builder used to hold the result
     * @param mbr mbr of primitives
     * @param srid SRID of primitives
     * @param topoPrims TopologyPrimitives object
     * @return the GeoJSON representation of the given topology primitives.
     */
    public static final StringBuilder topologyPrimitves2GeoJson(String topology, StringBuilder sb, 
                                                    Rectangle2D mbr, int srid,
                                                    TopologyPrimitives topoPrims,
                                                    int fraction_p)
    {
        // A null topology name, null primitives or a zero primitive count yields "{}" appended to
        // the builder.
        if ((topology == null) || (topoPrims == null) ||
              (topoPrims.getNumberOfPrimitives() == 0))
        {
            if (sb == null)
                sb = new StringBuilder();
            sb.append("{}");
            return sb;
        }

        if (sb == null)
            sb = new StringBuilder();
        
        sb.append("{" + 
                    "\"type\":\"TopologyPrimitives\",\n" + 
                    "\"topology\":" + "\"" + topology + "\",\n"); 
        sb.append("\"srs\":" + srid + ",\n");
        NumberFormat nf = getNumberFormat(fraction_p);
        if (mbr != null)
        {
            //TODO revisit digits after decimal point
            sb.append("\"bbox\":[" + nf.format(mbr.getMinX()) + ", " +
                      nf.format(mbr.getMinY()) + ", " +
                      nf.format(mbr.getMaxX()) + ", " +
                      nf.format(mbr.getMaxY()) + "],\n");
        }
        // Fixed attribute names for each primitive kind; the per-primitive writers emit their
        // property keys under exactly these names and in this order.
        sb.append("\"face_attr_names\":[\"FACE_ID\",\"BOUNDARY_EDGE_ID\",\"ISLAND_EDGE_ID_LIST\"," + 
                  "\"ISLAND_NODE_ID_LIST\"],\n" +
                  "\"face_attr_types\":[\"integer\",\"integer\",\"array:integer\"," +
                  "\"array:integer\"],\n" +
                  "\"edge_attr_names\":[\"EDGE_ID\",\"START_NODE_ID\",\"END_NODE_ID\"," + 
                  "\"NEXT_LEFT_EDGE_ID\",\"PREV_LEFT_EDGE_ID\",\"NEXT_RIGHT_EDGE_ID\"," + 
                  "\"PREV_RIGHT_EDGE_ID\",\"LEFT_FACE_ID\",\"RIGHT_FACE_ID\"],\n" +
                  "\"edge_attr_types\":[\"integer\",\"integer\",\"integer\"," + 
                  "\"integer\",\"integer\",\"integer\",\"integer\"," +
                  "\"integer\",\"integer\"],\n" +
                  "\"node_attr_names\":[\"NODE_ID\",\"EDGE_ID\",\"FACE_ID\"],\n" +
                  "\"node_attr_types\":[\"integer\",\"integer\",\"integer\"],\n");

        sb.append("\"primitives\":[\n");
        // Faces, then edges, then nodes share one "primitives" array. A ",\n" joins two kinds only
        // when an earlier kind had members: 0 faces, 2 edges and 1 node give edge, edge, node with
        // two separators.
        int sz = topoPrims.getNumberOfFaces();
        for (int i = 0; i < sz; i++)
        {
            topologyFace2GeoJson(topoPrims.getFace(i), sb, nf);
            if (i < sz - 1)
            {
                sb.append(",\n");
            }
        }
        sz = topoPrims.getNumberOfEdges();
        if ((sz > 0) && (topoPrims.getNumberOfFaces() > 0))
            sb.append(",\n");
        for (int i = 0; i < sz; i++)
        {
            topologyEdge2GeoJson(topoPrims.getEdge(i), sb, nf);
            if (i < sz - 1)
            {
                sb.append(",\n");
            }
        }
        sz = topoPrims.getNumberOfNodes();
        if ((sz > 0) && 
              ((topoPrims.getNumberOfFaces() > 0) || (topoPrims.getNumberOfEdges() > 0)))
            sb.append(",\n");
        for (int i = 0; i < sz; i++)
        {
            topologyNode2GeoJson(topoPrims.getNode(i), sb, nf);
            if (i < sz - 1)
            {
                sb.append(",\n");
            }
        }
        sb.append("\n]}");
        return sb;
    }
    
    private static void topologyFace2GeoJson(TopologyFace topoFace, StringBuilder sb, 
                                            NumberFormat nf)
    {
        // A null builder or face writes nothing. Face output is type, an optional "mbr_geometry",
        // then properties.
        if ((sb == null) || (topoFace == null))
            return;
        
        //now loop through properties and set values
        sb.append("{");

        //type
        sb.append("\"type\":\"Face\"");
        
        //get mbr_geometry
        JGeometry mbr = topoFace.getMBRgeometry();
        if (mbr != null)
        {
            sb.append(", \"mbr_geometry\":");
            simpleGeometry2GeoJson(JGeometrytoSimpleGeometry(mbr), sb, nf);
        }
        
        //properties
        sb.append(", \"properties\":{");
        
        //get face id 
        String name = JsonUtils.encode("FACE_ID");
        // Single ids are turned into strings and passed through JsonUtils.encode, while the island
        // lists below are written as bare numbers.
        String value = JsonUtils.encode(String.valueOf(topoFace.getId()));
        sb.append(name + ":");
        sb.append(value);
        
        //get face boundary edge
        sb.append(", ");
        name = JsonUtils.encode("BOUNDARY_EDGE_ID");
        value = JsonUtils.encode(String.valueOf(topoFace.getBoundaryEdge()));
        sb.append(name + ":");
        sb.append(value);
        
        //get island edge list
        int edgeList[] = topoFace.getIslandEdges();
        // Island lists appear only when non-empty, so a face without islands has only FACE_ID and
        // BOUNDARY_EDGE_ID.
        if ((edgeList != null) && (edgeList.length > 0))
        {
            sb.append(", ");
            name = JsonUtils.encode("ISLAND_EDGE_ID_LIST");
            sb.append(name + ":[");
            for (int i = 0; i < edgeList.length; i++)
            {
                if (i > 0)
                    sb.append(",");
                value = String.valueOf(edgeList[i]);
                sb.append(value);
            }
            sb.append("]");
        }

        //get island node list
        edgeList = topoFace.getIslandNodes();
        if ((edgeList != null) && (edgeList.length > 0))
        {
            sb.append(", ");
            name = JsonUtils.encode("ISLAND_NODE_ID_LIST");
            sb.append(name + ":[");
            for (int i = 0; i < edgeList.length; i++)
            {
                if (i > 0)
                    sb.append(",");
                value = String.valueOf(edgeList[i]);
                sb.append(value);
            }
            sb.append("]");
        }
        
        sb.append("}}");
    } // topologyFace2GeoJson

    private static void topologyEdge2GeoJson(TopologyEdge topoEdge, StringBuilder sb,
                                             NumberFormat nf)
    {
        // A null builder or edge writes nothing. The eight ids are written in the order of
        // "edge_attr_names", after an optional "geometry".
        if ((sb == null) || (topoEdge == null))
            return;
        
        //now loop through properties and set values
        sb.append("{");

        //type
        sb.append("\"type\":\"Edge\"");
        
        //get geometry
        JGeometry geom = topoEdge.getGeometry();
        if (geom != null)
        {
            sb.append(", \"geometry\":");
            simpleGeometry2GeoJson(JGeometrytoSimpleGeometry(geom), sb, nf);
        }
        
        //properties
        sb.append(", \"properties\":{");
        
        //get edge id
        String name = JsonUtils.encode("EDGE_ID");
        String value = JsonUtils.encode(String.valueOf(topoEdge.getId()));
        sb.append(name + ":");
        sb.append(value);
        
        //get edge start node
        sb.append(", ");
        name = JsonUtils.encode("START_NODE_ID");
        value = JsonUtils.encode(String.valueOf(topoEdge.getOriginNode()));
        sb.append(name + ":");
        sb.append(value);
        
        //get edge end node
        sb.append(", ");
        name = JsonUtils.encode("END_NODE_ID");
        value = JsonUtils.encode(String.valueOf(topoEdge.getEndNode()));
        sb.append(name + ":");
        sb.append(value);
        
        //get NEXT_LEFT_EDGE_ID
        sb.append(", ");
        name = JsonUtils.encode("NEXT_LEFT_EDGE_ID");
        value = JsonUtils.encode(String.valueOf(topoEdge.getNextEdgeL()));
        sb.append(name + ":");
        sb.append(value);
        
        //get PREV_LEFT_EDGE_ID
        sb.append(", ");
        name = JsonUtils.encode("PREV_LEFT_EDGE_ID");
        value = JsonUtils.encode(String.valueOf(topoEdge.getPrevEdgeL()));
        sb.append(name + ":");
        sb.append(value);

        //get NEXT_RIGHT_EDGE_ID
        sb.append(", ");
        name = JsonUtils.encode("NEXT_RIGHT_EDGE_ID");
        value = JsonUtils.encode(String.valueOf(topoEdge.getNextEdgeR()));
        sb.append(name + ":");
        sb.append(value);
        
        //get PREV_RIGHT_EDGE_ID
        sb.append(", ");
        name = JsonUtils.encode("PREV_RIGHT_EDGE_ID");
        value = JsonUtils.encode(String.valueOf(topoEdge.getPrevEdgeR()));
        sb.append(name + ":");
        sb.append(value);
        
        //get LEFT_FACE_ID
        sb.append(", ");
        name = JsonUtils.encode("LEFT_FACE_ID");
        value = JsonUtils.encode(String.valueOf(topoEdge.getBoundedFaceL()));
        sb.append(name + ":");
        sb.append(value);

        //get RIGHT_FACE_ID
        sb.append(", ");
        name = JsonUtils.encode("RIGHT_FACE_ID");
        value = JsonUtils.encode(String.valueOf(topoEdge.getBoundedFaceR()));
        sb.append(name + ":");
        sb.append(value);
        
        sb.append("}}");
        
    } // topologyEdge2GeoJson

    
    private static void topologyNode2GeoJson(TopologyNode topoNode, StringBuilder sb, 
                                            NumberFormat nf)
    {
        // A null builder or node writes nothing. NODE_ID, EDGE_ID (the start edge) and FACE_ID
        // (the containing face) follow an optional "geometry", matching "node_attr_names".
        if ((sb == null) || (topoNode == null))
            return;
        
        //now loop through properties and set values
        sb.append("{");

        //type
        sb.append("\"type\":\"Node\"");
        
        //get geometry
        JGeometry geom = topoNode.getGeometry();
        if (geom != null)
        {
            sb.append(", \"geometry\":");
            simpleGeometry2GeoJson(JGeometrytoSimpleGeometry(geom), sb, nf);
        }
        
        //properties
        sb.append(", \"properties\":{");
        
        //get node id
        String name = JsonUtils.encode("NODE_ID");
        String value = JsonUtils.encode(String.valueOf(topoNode.getId()));
        sb.append(name + ":");
        sb.append(value);
        
        //get EDGE_ID
        sb.append(", ");
        name = JsonUtils.encode("EDGE_ID");
        value = JsonUtils.encode(String.valueOf(topoNode.getStartEdge()));
        sb.append(name + ":");
        sb.append(value);
        
        //get FACE_ID
        sb.append(", ");
        name = JsonUtils.encode("FACE_ID");
        value = JsonUtils.encode(String.valueOf(topoNode.getContainFace()));
        sb.append(name + ":");
        sb.append(value);
        
        sb.append("}}");
    } // topologyNode2GeoJson
    
    /**
     * Convert topology features to GeoJSON.
     * @param topoMetaData TopologyMetaData object
     * @param sb string builder used to hold the result
     * @param mbr mbr of features
     * @param topoPrims vector of features
     * @param fields vector of attributes
     * @return the GeoJSON representation of the given topology features.
     */
    public static final StringBuilder topologyFeatures2GeoJson(TopologyMetadata topoMetaData, 
                                                StringBuilder sb, 
                                                Rectangle2D mbr,
                                                Vector<TopoFeatureDescriptor> topoPrims,
                                                Vector<Field> fields,
                                                int fraction_p)
    {
        // A null metadata object or an empty feature vector yields "{}". The vector itself must be
        // non-null, since its size is read.
        if ((topoMetaData == null) ||
              (topoPrims.size() == 0))
        {
            if (sb == null)
                sb = new StringBuilder();
            sb.append("{}");
            return sb;
        }

        if (sb == null)
            sb = new StringBuilder();
        
        // The topology metadata values are written in a fixed sequence. The string-valued keys are
        // quoted without encoding, and the numeric keys are written bare.
        sb.append("{" +  "\"type\":\"TopologyFeatures\",\n" +
                  "\"topology\":" + "\"" + topoMetaData.getTopology() + "\",\n");
        sb.append("\"topology_id\":" + topoMetaData.getTopologyId() + ",\n");
        sb.append("\"topology_owner\":" + "\"" + topoMetaData.getTopologyOwner() + "\",\n"); 
        sb.append("\"tolerance\":" + topoMetaData.getTolerance() + ",\n");
        sb.append("\"srs\":" + topoMetaData.getSrid() + ",\n");
        NumberFormat nf = getNumberFormat(fraction_p);
        if (mbr != null)
        {
            //TODO revisit digits after decimal point
            sb.append("\"bbox\":[" + nf.format(mbr.getMinX()) + ", " +
                      nf.format(mbr.getMinY()) + ", " +
                      nf.format(mbr.getMaxX()) + ", " +
                      nf.format(mbr.getMaxY()) + "],\n");
        }
        sb.append("\"table_schema\":" + "\"" + topoMetaData.getFeatureTableOwner() + "\",\n"); 
        sb.append("\"table_name\":" + "\"" + topoMetaData.getFeatureTable() + "\",\n"); 
        sb.append("\"topo_column\":" + "\"" + topoMetaData.getTopoColumn() + "\",\n"); 
        sb.append("\"layer_id\":" + topoMetaData.getTopoLayerId() + ",\n");
        sb.append("\"layer_type\":" + "\"" + topoMetaData.getTopoLayerType() + "\",\n"); 
        sb.append("\"layer_level\":" + topoMetaData.getTopoLayerLevel() + ",\n");
        sb.append("\"child_layer\":" + topoMetaData.getChildLayerId() + ",\n");
        sb.append("\"node_sequence\":" + "\"" + topoMetaData.getNodeSequence() + "\",\n"); 
        sb.append("\"edge_sequence\":" + "\"" + topoMetaData.getEdgeSequence() + "\",\n"); 
        sb.append("\"face_sequence\":" + "\"" + topoMetaData.getFaceSequence() + "\",\n"); 
        sb.append("\"feature_sequence\":" + "\"" + topoMetaData.getTopoGeometrySequence() + "\",\n"); 
        sb.append("\"digits_right_decimal\":" + topoMetaData.getDigitsRightOfDecimal() + ",\n");
        // Attribute metadata is written only when fields are supplied. Names are quoted without
        // encoding, and types use getShortJavaTypeName with no array prefix.
        if (fields != null && fields.size() > 0)
        {
            sb.append("\"attr_names\":[");
            for (int i = 0; i < fields.size(); i++)
            {
                Field fld = fields.get(i);
                if (i > 0) {
                    sb.append(",");
                 }
                sb.append( "\"" + fld.getName() + "\"");
            }
            sb.append("],\n");
            sb.append("\"attr_types\":[");
            for (int i = 0; i < fields.size(); i++)
            {
                Field fld = fields.get(i);
                if (i > 0) {
                    sb.append(",");
                 }
                sb.append("\"" + fld.getShortJavaTypeName() + "\"");
            }
            sb.append("],\n");
        }

        sb.append("\"features\":[\n");
        // Features are separated by ",\n", and the array closes on a new line.
        int sz = topoPrims.size();
        for (int i = 0; i < sz; i++)
        {
            topologyFeature2GeoJson(topoPrims.get(i), sb, nf);
            if (i < sz - 1)
            {
                sb.append(",\n");
            }
        }
        sb.append("\n]}");
        return sb;
    }
    
    /**
     * Writes type "topology", a numeric "tg_id", then optional "primitives", "child_features" and
     * "properties", each present only when its count is above zero.
     */
    private static void topologyFeature2GeoJson(TopoFeatureDescriptor topoPrim, StringBuilder sb, 
                                                NumberFormat nf)
    {
        if ((sb == null) || (topoPrim == null))
            return;
        
        //now loop through properties and set values
        sb.append("{");

        //type
        String name = "\"type\"";
        String value = JsonUtils.encode("topology");
        sb.append(name + ":");
        sb.append(value + ", ");
        
        //get feature id
        sb.append("\"tg_id\"" + ":");
        sb.append(topoPrim.getFeatureId());
        
        //get primitives
        if (topoPrim.getNumberOfPrimitives() > 0)
        {
            sb.append(", \"primitives\":[");
            // Each primitive becomes {"topo_id":n,"topo_type":n}, with both values bare; the count
            // check gates the key, while the loop runs over the returned array's length.
            TopoPrimitiveDescriptor[] prims = topoPrim.getPrimitives();
            for (int i = 0; i < prims.length; i++)
            {
                if (i > 0)
                    sb.append(",");
                TopoPrimitiveDescriptor prim = prims[i];
                sb.append("{");
                sb.append( "\"topo_id\"" + ":");
                sb.append(prim.getTopoId());
                sb.append(",");
                sb.append("\"topo_type\"" + ":");
                sb.append(prim.getTopoType());
                sb.append("}");
            }
            sb.append("]");
        }
        
        //get child features
        if (topoPrim.getNumberOfChildFeatures() > 0)
        {
            sb.append(", \"child_features\":[");
            // Each child becomes {"layer_id":n,"feature_id":n}, pointing at a feature in a child
            // layer by its layer id and feature id.
            TopoChildFeatureDescriptor[] childs = topoPrim.getChildFeatures();
            for (int i = 0; i < childs.length; i++)
            {
                if (i > 0)
                    sb.append(",");
                TopoChildFeatureDescriptor child = childs[i];
                sb.append("{");
                sb.append( "\"layer_id\"" + ":");
                sb.append(child.getLayerId());
                sb.append(",");
                sb.append( "\"feature_id\"" + ":");
                sb.append(child.getFeatureId());
                sb.append("}");
            }
            sb.append("]");
        }
        
        // properties
        if (topoPrim.getNumberOfAttributes() > 0)
        {
            sb.append(", \"properties\":{");
            Field atf1[] = topoPrim.getAttributes();
            for (int k = 0; k < atf1.length; k++)
            {
                if (k > 0)
                    sb.append(",");
                Field fl = atf1[k];
                // Property names are quoted without encoding. Values that read "null" in any case
                // become empty strings before going through JsonUtils.encode, as in the other
                // property writers.
                name = "\"" + fl.getName() + "\"";
                value = fl.toString();
                if (value != null && value.equalsIgnoreCase("null")) 
                {
                    value = "";
                }
                value = JsonUtils.encode(value);
                sb.append(name + ":");
                sb.append(value);
            }
            sb.append("}");
        }
        
        sb.append("}");
        
    } // topologyFeature2GeoJson
    
}
