/*
 * Fetches the features of a WFS 1.0.0 theme for the current map window and holds them as styled
 * features for rendering and selection. prepareData does the whole job in order. It validates the
 * theme definition and capabilities, moves the search window into the theme SRID and checks the
 * scale limits. It then builds a GetFeature request as POST XML and as an equivalent GET query
 * string, sends the POST and falls back to GET if the server answers with an exception report.
 * Parsed featureMember elements become StyledFeature objects, which are moved back to the map
 * SRID, rotated and stored in a LocalThemeDataProducer. All later queries are delegated to that
 * producer.
 */
package oracle.sdovis.theme;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.StringReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.DataException;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.MapMaker;
import oracle.sdovis.RSBundle;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.HttpConnection;
import oracle.sdovis.util.TopThemeQueries;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.WfsFeatureType;
import oracle.sdovis.util.WhereClause;
import oracle.sdovis.util.XMLDOMParser;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GML;
import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * WFSThemeProducer is a class for WFS-based dynamic themes
 */

public class WFSThemeProducer implements ThemeDataProducer {
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /**
     * Theme this producer feeds. It supplies the definition, the data source name, the scale
     * limits and the label switch.
     */
    private Theme owner;
    /**
     * Definition read from the owner at construction. The cast in the constructor means the
     * owner's definition must be a WFSThemeDefinition.
     */
    private WFSThemeDefinition def;
    /**
     * Current search window. prepareData loads it from the request extent, may convert it to the
     * theme SRID, widen it for geodetic data or rotation, and restores it to map coordinates after
     * the geometry transform.
     */
    private double xl, yl, xh, yh;
    /**
     * Holder of the last prepared feature list. It stays null until setStyledFeatures runs, and
     * every query method then returns null or 0.
     */
    private LocalThemeDataProducer features;

    /**
     * Class constructor
     * @param owner
     */

    public WFSThemeProducer(Theme owner) {
        features = null;
        this.owner = null;
        def = null;
        this.owner = owner;
        // The cast throws ClassCastException if the owner's definition is some other definition
        // type, so the producer must only be built for WFS themes.
        def = (WFSThemeDefinition)owner.getDefinition();
    }

    /**
     * Prepare theme feature data (invoked before rendering)
     * @param extent working extent
     * @param vc visualization context
     * @return int number of features
     * @throws DataException
     */
    public int prepareData(Rectangle2D extent, VisContext vc)
                throws DataException {
        // Start time, used only for the timing record sent to TopThemeQueries at the end.
        long st = System.currentTimeMillis();
        int count = 0;
        // Old features are dropped first, so every early return of 0 below leaves the theme with
        // no stale features from the previous request.
        clearFeatures();
        xl = extent.getMinX();
        yl = extent.getMinY();
        xh = extent.getMaxX();
        yh = extent.getMaxY();

        // Without a service URL nothing can be requested, so the error goes through the
        // visualization context and no features are produced.
        if (def.getURL() == null) {
            String err = RSBundle.getMsg("MAPVIEWER-01046") + " ["+owner.getName() + "]";
            vc.processDataError(null, log, err );
            return 0;
        }
        // First, read the Capabilities for the WFS
        boolean ok = def.readCapabilities( getTheme().getDecorator().getRequestTimeout() );
        // A false result from reading the capabilities ends preparation without a further error
        // here. The GetFeature URLs and the SRS used below come from these capabilities.
        if ( !ok ) return 0;

        if ( def.getSRS() == null ) {
           vc.processDataError(null, log, "Theme definition has no SRS information. Must read Capabilities." );
           return 0;
        }
        String tSRS = def.getSRS();

        // A bare SRS code gets an "SDO:" prefix so the BBOX srsName always has an authority part.
        // For example, "8307" becomes "SDO:8307", while "EPSG:4326" is kept as it is.
        if ( tSRS.indexOf(":") < 0 )
           tSRS = "SDO:" + def.getSRS();

        WfsFeatureType wfsFeatureType = def.getFeatureType();

        if ( wfsFeatureType == null ) {
           vc.processDataError(null, log, "Wfs feature Type is null." );
           return 0;
        }

        // Either URL may be missing. The POST URL is tried first below when present, and the GET
        // URL serves as the fallback after an exception report or when no POST URL exists.
        String featurePostURL = def.getCapabilities().getFeaturePostURL();
        String featureGetURL = def.getCapabilities().getFeatureGetURL();

        if (featurePostURL == null && featureGetURL == null) {
            log.warning("GetFeature POST and GET URLs are null.");
            return 0;
        }
        String urlBase = "";
        // Builds the GET base so that the fixed parameters join correctly. A URL with no '?' gets
        // '?' appended. A URL with a query part that ends in neither '?' nor '&' gets '&'
        // appended. The version, service and request parameters follow, and "&TYPENAME=..." is
        // added later.
        if (featureGetURL != null) {
            urlBase = featureGetURL;
            if (urlBase.lastIndexOf('?') > -1) {
                if (! urlBase.endsWith("?") && ! urlBase.endsWith("&"))
                    urlBase += "&";
            } else {
                if (! urlBase.endsWith("&"))
                    urlBase += "?";
            }
            urlBase += "VERSION=1.0.0&SERVICE=WFS&REQUEST=GetFeature";
        }
        

        // Set when the theme SRID differs from the map SRID. After parsing, every geometry is then
        // transformed to the map SRID.
        boolean ignoreSRID = false;
        JGeometry geom = null;

        // The SRS of the theme's own SRID is looked up in the data source's cache. A geodetic SRS
        // turns on the longitude rounding further below.
        SRSCache sc = DSManager.getSRSCache( owner.getDataSourceName() );
        SRS dataSRS = sc.get( def.getSrid() );
        boolean isGeodetic = false;

        if ( dataSRS != null ) {
           isGeodetic = dataSRS.isGeodetic();
           dataSRS.getUnit();
        }
        else if (  def.getSrid() > 0 )
            log.warning("cannot locate an SRS object for srid: " + def.getSrid() );

        // Copies of the window in map coordinates. They give the scale factor after conversion,
        // the tile centre for ratio scales, and the window restored after the geometry transform.
        double _xl = xl;
        double _xh = xh;
        double _yl = yl;
        double _yh = yh;

        double scale = vc.getCurrentScale();

        // Labels are switched back on for every request, so that an earlier label-scale miss does
        // not stay in effect. The scale check below may switch them off again.
        getTheme().setShowLabels( true );

        // Conversion applies only when both SRIDs are positive and differ. An SRID of 0 on either
        // side means the window is used as given.
        if ( vc.getMasterSRID() > 0 && def.getSrid() > 0 && def.getSrid() != vc.getMasterSRID() ) {

            // SRID conversion would be needed.
            ignoreSRID = true;
            Connection con = null;

            try {
                // The database connection is needed only for the window transform, and failing to
                // get one ends preparation with 0 features.
                con = DSUtil.getDBConnection( owner.getDataSourceName(), vc );
            } catch ( Exception e ) {
                log.info( "Unbale to get datasource connection to convert SRID" );
                return 0;
            }

            // An infinite scale marks a full-extent request, whose window is not transformed.
            if ( scale == Double.POSITIVE_INFINITY  || scale == Double.NEGATIVE_INFINITY ) {
                // full extent requested.
            } else {

                 // Convert MBR from master to theme SRID
                 double[] dbMBR = new double[4];
                 dbMBR[0] = xl;
                 dbMBR[1] = yl;
                 dbMBR[2] = xh;
                 dbMBR[3] = yh;

                 // The four-value array is min x, min y, max x, max y in the map SRID, and comes
                 // back in the theme SRID, or null when the transform fails.
                 dbMBR = Util.convertMBR(dbMBR, vc.getMasterSRID(), def.getSrid(), con );
                 if ( dbMBR == null ) {
                     try {
                         DSUtil.closeDBConnection( con, def.getDataSourceName() );
                     } catch ( Exception ee ) {
                         log.warning( ee.getMessage() );
                     }
                     // Searchwindow could not be transformed to Geometry SRID
                     vc.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01024"));
                     return 0;
                 }
                 xl = dbMBR[0];
                 yl = dbMBR[1];
                 xh = dbMBR[2];
                 yh = dbMBR[3];
            }
            // The connection is closed on the success path as well. Errors from closing it are
            // ignored because the window is already converted.
            try {
                DSUtil.closeDBConnection( con, def.getDataSourceName() );
            } catch ( Exception ee )  {}
        }

        // Scale limits are checked only for a finite scale, so a full-extent request is never
        // rejected by render or label limits.
        if ( !(scale == Double.POSITIVE_INFINITY  || scale == Double.NEGATIVE_INFINITY )) {

            // The ratio of the theme-window height to the map-window height carries the map scale
            // into theme units. For example, a map window 10 units high that converts to 0.1 units
            // gives a factor of 0.01, and a scale of 1000 becomes 10. With no conversion the
            // factor is 1.
            double fct = Math.abs( this.yh - this.yl ) / Math.abs( _yh - _yl );

            log.finer("[Master scale] " + scale + " [Theme scale factor] " + fct );

            double themeScale = scale * fct;
            // RATIO themes compare limits against a ratio scale, so the unit scale is converted at
            // a reference point, which is the window centre by default.
            if ( getTheme().getScaleType() == "RATIO" ) {
                // need to convert scale to ratio
                double cx;
                double cy;
                // For a converted tile request the map SRS and the map-window centre are used. The
                // factor is reset to 1 because the scale is already in map units.
                if ( vc.getMasterSRID() > 0 && def.getSrid() > 0 && def.getSrid() != vc.getMasterSRID() &&
                     vc.isTileRequest() ) {
                     dataSRS = sc.get( vc.getMasterSRID() );
                     cx = (_xl+_xh) / 2.0;
                     cy = (_yl+_yh) / 2.0;
                     fct = 1.0;
                } else {
                     cx = (this.xl+this.xh)/2.0;
                     cy = (this.yl+this.yh)/2.0;
                }

                // Geodetic tiles measure the ratio scale at the origin rather than at the tile
                // centre.
                if ( vc.isTileRequest() && dataSRS != null && dataSRS.isGeodetic() ) {
                     cx = 0.0;
                     cy = 0.0;
                }


                // No SRS was found for either SRID, so no ratio scale can be computed and the
                // request fails with an error.
                if ( dataSRS == null ) {
                    // still null..
                    vc.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01025"));
                    return 0;
                }

                themeScale = dataSRS.getRatioScale( scale * fct, new Point2D.Double( cx, cy  ) );
                log.finer("Ratio scale to compare: " +  themeScale);
            }

            // A scale outside the render limits yields no features at all. A scale outside only
            // the label limits keeps the features but turns labels off.
            if ( !getTheme().withinRenderScaleLimits(  themeScale ) ) {
               log.warning("Scale definition for theme "+ getTheme().getName() +  " is out of range.");
               return 0;
            } else if ( !getTheme().withinLabelScaleLimits( themeScale ) ) {
               log.info("Label Scale definition for theme "+ getTheme().getName() +  " is out of range. Labels will not be rendered.");
               getTheme().setShowLabels( false );
            }
        }

        boolean requiresFix = false;

        // if its geodetic, search window's xl must be rounded down.
        if ( isGeodetic ) {
           // Only geodetic windows wider than 2 and narrower than 120 units have their west edge
           // rounded down, which widens the window slightly. For example, xl = -122.4 becomes
           // -123.
           if ( (xh - xl) > 2 && (xh-xl) < 120)
             requiresFix = true;
        }

        if ( requiresFix ) {
           xl = Math.floor(xl);
           log.finest("jtvpxfmfxed: xl="+xl);
        }

        log.finest("[ "+def.getName()+" ]:  " + xl + "," + yl + "," + xh + "," + yh );

        boolean doRotate = false;

        // Rotation is skipped for windows that MapMaker.isSpecial flags, and for angles outside
        // the range -360 to 360.
        if ( MapMaker.isSpecial( xl, yl, xh, yh ) && vc.getRotation() != 0 ) {
            log.warning("Rotation is currently ignored for full extent.");
        } else if ( vc.getRotation() != 0 && !MapMaker.isSpecial( xl, yl, xh, yh ) ) {

            if ( vc.getRotation() < -360 || vc.getRotation() > 360 ) {
               log.warning("Rotation value must be in between -360 to 360 degrees. ignored");
            } else {

                // The window becomes the union of itself and the rotated MBR, so features that
                // come into view after rotation are also fetched. doRotate then makes the parsed
                // geometries rotate about the window centre.
                double[] rmbr = Util.rotateMBR( xl, yl, xh, yh, vc.getRotation() );
                if ( rmbr != null ) {
                    xl = Math.min( rmbr[0], xl );
                    yl = Math.min( rmbr[1], yl );
                    xh = Math.max( rmbr[2], xh );
                    yh = Math.max( rmbr[3], yh );
                    doRotate = true;

                    log.finest("Rotation angle: " + vc.getRotation());
                    log.finest("Search window for rotation: " + xl + "," + yl + "," + xh + "," + yh );
                } else
                    log.info("Rotated MBR is null. Rotation ignored.");
            }
        }

        // Always use the search window when combining spatial and attribute
        // filters

        // there are several ways that user can specify the feature id or attributes.
        // If this theme is backed by a feature type selected from Web Server such as Geoserver,
        // the theme definition will contain the feature type definition, which includes the column/attribute information
        // If the theme is rebuilt from an XML theme definition, then, the theme does not
        // have the feature type definition. So, the attributes will be identified from the theme definition.
        String sFname = def.getFeatureName();

        // Maps attribute names to type names. Only attributes with a known type become render or
        // info fields, apart from the label column.
        Hashtable attribTypes = def.getFeatureType().getAttributeTypes();

        String nameSpacePart = "";
        String nameSpacePartKvp = "";
        String nameSpacePartKvp1 = "";
        // With a namespace alias and URL, the POST body declares the namespace, and both the XML
        // and the GET property names get the alias prefix. For example, alias "ns" turns column
        // "name" into "ns:name".
        if (wfsFeatureType.getNameSpaceAlias() != null && wfsFeatureType.getNameSpaceAliasURL() != null) {
            nameSpacePart = "   xmlns:" + wfsFeatureType.getNameSpaceAlias() + "=\"" + wfsFeatureType.getNameSpaceAliasURL() + "\"\n";
            nameSpacePartKvp1 = wfsFeatureType.getNameSpaceAlias() + ":";
            nameSpacePartKvp = nameSpacePartKvp1;
        }
        // GML2 is the output format used when the definition names none, and it is upper-cased
        // into the request.
        String fformat = def.getFeatureFormat();
        if (fformat == null) fformat = "GML2";
        String geomCol = nameSpacePartKvp1 + def.getSpatialColumn();
        String geomColKvp = nameSpacePartKvp + def.getSpatialColumn();
        // A spatial column that already carries a "gml:" prefix is used as it is, without the
        // alias.
        if (def.getSpatialColumn().indexOf("gml:") > -1) {
            geomCol = def.getSpatialColumn();
            geomColKvp = def.getSpatialColumn();
        }
        // The query always requests the geometry property first. Label, render, identify and key
        // properties follow, then an optional filter, and the closing tags are added after the
        // filter.
        String wfsStr =
        "<?xml version=\"1.0\" ?>\n" +
        "<wfs:GetFeature\n" +
        "   service=\"WFS\"\n" +
        "   version=\"1.0.0\"\n" +
        "   outputFormat=\"" + fformat.toUpperCase() + "\"\n" +
        "   xmlns:wfs=\"http://www.opengis.net/wfs\"\n" +
        "   xmlns:ogc=\"http://www.opengis.net/ogc\"\n" +
        "   xmlns:gml=\"http://www.opengis.net/gml\"\n" +
        nameSpacePart +
        "   xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
        "   xsi:schemaLocation=\"http://www.opengis.net/wfs\n" +
        "                      http://schemas.opengis.net/wfs/1.0.0/WFS-basic.xsd\">\n" +
        "   <wfs:Query typeName=\"" + nameSpacePartKvp1 + wfsFeatureType.getName() + "\">\n" +
        "      <ogc:PropertyName>" + geomCol + "</ogc:PropertyName>\n";

        // The GET string mirrors the POST body step by step, so the fallback asks for the same
        // type, properties and filter. Its type name carries no alias prefix.
        String getReqStr = urlBase + "&TYPENAME=" + wfsFeatureType.getName();
        getReqStr += "&PROPERTYNAME=" + geomColKvp;

        // Tracks whether the key column is already among the requested properties. When it is,
        // each feature's ID comes from that property's value; otherwise the fid attribute of the
        // feature element is used. A key column named "fid" always means the fid attribute.
        boolean keyFieldAlreadyOnList = false;
        String kColumn = def.getKeyColumn();

        // The label column "dummy" is never requested. It only yields an empty label on each
        // feature later on.
        if (def.getLabelColumn() != null &&
            ! def.getLabelColumn().equalsIgnoreCase("dummy")) {
            wfsStr += "      <ogc:PropertyName>" + nameSpacePartKvp1 + def.getLabelColumn() + "</ogc:PropertyName>\n";
            getReqStr += "," + nameSpacePartKvp + def.getLabelColumn();
            
            if (! keyFieldAlreadyOnList &&
                kColumn != null &&
                ! kColumn.equalsIgnoreCase("fid") &&
                kColumn.equalsIgnoreCase(def.getLabelColumn()))
                keyFieldAlreadyOnList = true;
        }

        String[] renderFields = def.getFeatureAttributes();
        ArrayList pnames = new ArrayList();

        // Render fields are requested once each. Duplicates are detected case-insensitively
        // through the upper-cased names in pnames, and the label column is skipped because it was
        // already requested.
        if (renderFields != null) {
            for (int renderField = 0; renderField < renderFields.length; renderField++) {
                 
                 // label column does not need it's own name space.
                 if ( (def.getLabelColumn() == null || 
                       ! def.getLabelColumn().equalsIgnoreCase(renderFields[renderField]) ) &&
                       ! pnames.contains(renderFields[renderField].toUpperCase()) ) {
                     wfsStr += "      <ogc:PropertyName>" + nameSpacePartKvp1 + renderFields[renderField] + "</ogc:PropertyName>\n";
                     getReqStr += "," + nameSpacePartKvp + renderFields[renderField];
                     if (! keyFieldAlreadyOnList &&
                         kColumn != null &&
                         ! kColumn.equalsIgnoreCase("fid") &&
                         kColumn.equalsIgnoreCase(renderFields[renderField]))
                         keyFieldAlreadyOnList = true;
                     pnames.add(renderFields[renderField].toUpperCase());
                 }
            }
        }

        // Identify columns are mapped to real attribute names. Columns without a real name, the
        // label column and names already in the render fields (compared case-insensitively) are
        // skipped. The identify columns are not checked against each other.
        Field[] flds = def.getIdentifiableColumns();

        if (flds != null) {
            for (int i = 0; i < flds.length; i++) {
                 Field fld = flds[i];
                 String fullName = def.getRealAttributeName(fld.getName());
                 if (fullName != null &&
                     (def.getLabelColumn() == null ||
                      ! def.getLabelColumn().equalsIgnoreCase(fld.getName()))) {
                     if (renderFields != null) {
                         boolean onList = false;
                         for (int i1 = 0; i1 < renderFields.length; i1++) {
                            if (renderFields[i1].equalsIgnoreCase(fld.getName())) {
                                onList = true;
                                break;
                            }
                         }
                         if (! onList) {
                             wfsStr += "      <ogc:PropertyName>" + nameSpacePartKvp1 + fullName + "</ogc:PropertyName>\n";
                             getReqStr += "," + nameSpacePartKvp + fullName;
                             if (! keyFieldAlreadyOnList &&
                                 kColumn != null &&
                                 ! kColumn.equalsIgnoreCase("fid") &&
                                 kColumn.equalsIgnoreCase(fullName))
                                 keyFieldAlreadyOnList = true;
                         }
                     } else {
                         wfsStr += "      <ogc:PropertyName>" + nameSpacePartKvp1 + fullName + "</ogc:PropertyName>\n";
                         getReqStr += "," + nameSpacePartKvp + fullName;
                         if (! keyFieldAlreadyOnList &&
                             kColumn != null &&
                             ! kColumn.equalsIgnoreCase("fid") &&
                             kColumn.equalsIgnoreCase(fullName))
                             keyFieldAlreadyOnList = true;
                     }
                 }
             }
        }
        // The key column is requested last, and only if no earlier property already covered it.
        // After this the flag is always true for a key column other than fid.
        if (kColumn != null &&
            ! kColumn.equalsIgnoreCase("fid") &&
            ! keyFieldAlreadyOnList) {

          String realKColumn = def.getRealAttributeName( kColumn );
          wfsStr += "      <ogc:PropertyName>" + nameSpacePartKvp1 + realKColumn + "</ogc:PropertyName>\n";
          getReqStr += "," + nameSpacePartKvp + realKColumn;
          keyFieldAlreadyOnList = true;
        }

        // Explicit feature IDs replace both the BBOX and the query condition. The GET form lists
        // them comma-separated, for example FEATUREID=a,b,c.
        String[] fids = def.getFeatureIds();
        if (fids != null) {
            wfsStr += "      <ogc:Filter>\n";
            getReqStr += "&FEATUREID=";
            for (int i = 0; i < fids.length; i++) {
                 wfsStr += "<ogc:FeatureId fid=\"" + fids[i] + "\"/>\n";
                 if (i == 0)
                     getReqStr += (fids[i]);
                 else
                     getReqStr += ("," + fids[i]);
            }
            wfsStr += "      </ogc:Filter>\n";
        }
        else {
            // Test this at first to determine box expression below.
            boolean queryAlreadySpecified = false;
            // The query condition counts only if it parses to a root operator. Otherwise it is
            // dropped with a warning and only the BBOX filter applies.
            WhereClause wc = null;
            String conditionStr = def.getQueryCondition();
            if ( conditionStr != null ) {
                conditionStr = conditionStr.trim();
                wc = new WhereClause();
                wc.parse( conditionStr );
                if ( wc.getRootOperator() != null )
                    queryAlreadySpecified = true;
                else
                    log.warning("Unable to parse query condition (it is ignored).");
            }

            // A BBOX is added only when all four window values are finite. A full-extent request
            // therefore fetches everything, or only what the condition selects.
            if (! isFullExtent(xl, yl, xh, yh)) {
                // WFS 1.0. Filter element must appropriately be inserted
                // whether geometry column is specified or not.
                String bboxStr =
                "        <ogc:BBOX>\n" +
                "          <ogc:PropertyName>" + geomCol + "</ogc:PropertyName>\n" +
                "          <gml:Box srsName=\"" + tSRS + "\" " +
                "xmlns:gml=\"http://www.opengis.net/gml\">\n" +
                "               <gml:coordinates decimal=\".\" cs=\",\" ts=\" \">" +
                xl + "," + yl + " " + xh + "," + yh +
                "</gml:coordinates>\n" +
                "          </gml:Box>\n" +
                "        </ogc:BBOX>         \n";

                String bboxStrKvp =
                "<BBOX>" +
                "<PropertyName>" + geomColKvp + "</PropertyName>" +
                "<Box srsName=\"" + tSRS + "\">" +
                "<coordinates>" +
                xl + "," + yl + " " + xh + "," + yh +
                "</coordinates>" +
                "</Box>" +
                "</BBOX>";

               // Without a condition the filter holds the BBOX alone. With one, the condition and
               // the BBOX are joined in an And so that both must hold.
               if ( queryAlreadySpecified == false ) {
                   wfsStr += "      <ogc:Filter>\n" +
                   bboxStr +
                   "      </ogc:Filter>\n";
                   getReqStr += "&FILTER=<Filter>" + bboxStrKvp + "</Filter>";
               } else {
                   String wfsStr2 = wfsStr + "    <ogc:Filter>\n";
                   wfsStr2 +=  "      <ogc:And>\n" +
                   wc.getAsWFSxml( 8, wfsFeatureType.getName(), wfsFeatureType.getNameSpaceAlias() ) +
                   bboxStr +
                   "      </ogc:And>\n" +
                   "    </ogc:Filter>\n";
                   wfsStr = wfsStr2;
                   getReqStr += "&FILTER=<Filter><And>" + wc.getAsWFSstring() + bboxStrKvp + "</And></Filter>";
                }
            } else {
                // At full extent a parsed condition becomes the only filter. Without one, no
                // filter is sent.
                if ( queryAlreadySpecified  ) {
                    wfsStr += "      <ogc:Filter>\n" +
                    wc.getAsWFSxml( 8, wfsFeatureType.getName(), wfsFeatureType.getNameSpaceAlias() ) +
                    "      </ogc:Filter>\n";
                    getReqStr += "&FILTER=<Filter>" + wc.getAsWFSstring() + " </Filter>";
                }
            }
        }

        wfsStr +=
        "   </wfs:Query>\n" +
        "</wfs:GetFeature>";

        log.info("WFS POST XML: " + wfsStr);

        // Collects the StyledFeature objects built from the response before they are handed to the
        // holder in one step.
        ArrayList alist = new ArrayList(128);

        String result = null;
        Document dom = null;
        Node rootNode = null;
        String normalizedRootNodeName = null;

        try {
            HttpConnection conn = new HttpConnection();

            // The POST request is sent first when a POST URL exists. The GET string is used only
            // if the POST answer is a ServiceExceptionReport, or there is no POST URL, and a GET
            // URL exists. Without a POST URL an empty exception report stands in for its answer.
            if ( featurePostURL != null ) {
                conn.connect( featurePostURL );
                conn.sendXMLRequest("", wfsStr);

                log.info("Waiting XML response for POST request...");

                result = conn.getXMLResponse();
            } else {
                result = "<ServiceExceptionReport/>";
            }

            log.info("Processing XML POST response...");

            // srsName values in the epsg.xml# URL form are rewritten to the short "EPSG:" form
            // before parsing. For example, the URL form ending in "#4326" becomes "EPSG:4326".
            if (result != null &&
            result.indexOf("srsName=\"http://www.opengis.net/gml/srs/epsg.xml#") > -1)
                result = result.replaceAll("srsName=\"http://www.opengis.net/gml/srs/epsg.xml#", "srsName=\"EPSG:");

            DOMParser parser = new DOMParser();

            // The response is parsed without validation and without whitespace nodes. The entity
            // resolver returns an empty source, so external entities expand to nothing.
            parser.setValidationMode(0); // non-validating
            parser.setPreserveWhitespace (false);
            // external entities of the response are not resolved
            parser.setEntityResolver( (publicId, systemId) -> new InputSource( new StringReader("") ) );

            StringReader reader = new StringReader ( result );
            parser.parse( reader );
            dom = parser.getDocument();
            reader.close();

            // An empty document ends preparation. Otherwise the first child of the document is
            // taken as the root.
            rootNode = dom.getFirstChild();
            if (rootNode == null) {
                log.info("Invalid XML response. Root node not found.");
                return 0;
            }
            normalizedRootNodeName = normalize(rootNode.getNodeName());

            // If the first child is neither an exception report nor a feature collection (a
            // comment, for instance), the document's children are searched by substring for either
            // name.
            if (! normalizedRootNodeName.equalsIgnoreCase("ServiceExceptionReport") &&
                ! normalizedRootNodeName.equalsIgnoreCase("FeatureCollection")) {
                // try to parse the children
                NodeList nl = dom.getChildNodes();
                for (int j = 0; j < nl.getLength(); j++) {
                     Node n = nl.item(j);
                     if (n.getNodeName().indexOf("ServiceExceptionReport") > -1 ||
                         n.getNodeName().indexOf("FeatureCollection") > -1) {
                         rootNode = n;
                         normalizedRootNodeName = normalize(rootNode.getNodeName());
                         break;
                     }
                }
            }

            // An exception report to the POST leads to the GET request when a GET URL exists. The
            // GET response replaces result and dom and goes through the same root search.
            if (normalizedRootNodeName.equalsIgnoreCase("ServiceExceptionReport")) {
                log.info("WFS error response for POST request: " + result);
                if (featureGetURL != null) {
                    //try GET request
                    
                    log.info("Trying WFS GET request: " + getReqStr);
                    // the FILTER text holds spaces, quotes and angle brackets, which a URL
                    // cannot carry as they are
                    result = Util.issueHttpGetRequest( getReqStr.replace(" ", "%20").replace("\"", "%22")
                                                                .replace("<", "%3C").replace(">", "%3E") );

                    log.info("Processing GET response...");
                    parser = new DOMParser();
                    parser.setValidationMode(0); // non-validating
                    parser.setPreserveWhitespace (false);
                    // external entities of the response are not resolved
                    parser.setEntityResolver( (publicId, systemId) -> new InputSource( new StringReader("") ) );
                    reader = new StringReader ( result );
                    parser.parse( reader );
                    dom = parser.getDocument();
                    reader.close();
    
                    rootNode = dom.getFirstChild();
                    if (rootNode == null) {
                        log.info("Invalid XML response. Root node not found.");
                        return 0;
                    }
                    normalizedRootNodeName = normalize(rootNode.getNodeName());
    
                    if (! normalizedRootNodeName.equalsIgnoreCase("ServiceExceptionReport") &&
                        ! normalizedRootNodeName.equalsIgnoreCase("FeatureCollection")) {
                        // try to parse the children
                        NodeList nl = dom.getChildNodes();
                        for (int j = 0; j < nl.getLength(); j++) {
                             Node n = nl.item(j);
                             if (n.getNodeName().indexOf("ServiceExceptionReport") > -1 ||
                                 n.getNodeName().indexOf("FeatureCollection") > -1) {
                                 rootNode = n;
                                 normalizedRootNodeName = normalize(rootNode.getNodeName());
                                 break;
                             }
                        }
                    }
    
                    // If the GET answer is also an exception report, it is only logged. No
                    // features are built, and the method returns 0 below.
                    if (normalizedRootNodeName.equalsIgnoreCase("ServiceExceptionReport"))
                        log.info("WFS error response for GET request: " + result);
                }
            }

            // Only a FeatureCollection root yields features. Any other root leaves the list empty.
            if (normalizedRootNodeName.equalsIgnoreCase("FeatureCollection")) {
                NodeList featureList = rootNode.getChildNodes();
                StyledFeature feature = null;

                if (featureList == null)
                    return 0;

                for (int j = 0; j < featureList.getLength(); j++) {
                     Node fnode = featureList.item(j);
                     boolean bFeatureFound = true;

                     // only featureMember elements are handled
                     if ( !normalize(fnode.getNodeName()).equalsIgnoreCase("featuremember")){
                          continue;
                     }

                     NodeList fchildren = fnode.getChildNodes();

                     Node fdnode = null;
                     // The first child whose unprefixed name matches the feature name, ignoring
                     // case, is taken as the feature element.
                     for ( int i1=0; i1<fchildren.getLength(); i1++ ) {
                         if (normalize(fchildren.item(i1).getNodeName()).equalsIgnoreCase(sFname)) {
                             fdnode = fchildren.item(i1);
                             break;
                         }
                     }

                     // A featureMember with no matching feature element yields no feature and is
                     // skipped.
                     if ( fdnode == null ) {
                        /* This might happen if extent does not intersect the data */
                        bFeatureFound = false;
                     }

                     feature = null;
                     if (bFeatureFound) {
        
                       String fid = null;

                       if ( fdnode != null ) {
                            // If we have got the feature element correctly, then there should be a attribute fid with the shape value
                            fid = XMLDOMParser.getAttribute( fdnode, "fid" );
                       }

                       // now, we need to find the geometry node element

                       fchildren = fdnode.getChildNodes();
                       if ( fchildren != null ) {
                          // search for target geometry node

                          //Theme def might contain Attribute information, attribute types...
                          String geomName = null;

                          for ( int ii=0; ii < fchildren.getLength(); ii++ ) {
                               Node node = fchildren.item(ii);

                               // Property names lose their namespace prefix before matching,
                               // except names with a "gml:" prefix, which are compared in full.
                               // This matches the way geomCol keeps a "gml:" spatial column
                               // unprefixed.
                               geomName = normalize( node.getNodeName() );
                               if (node.getNodeName().indexOf("gml:") > -1)
                                   geomName = node.getNodeName();
                               if ( geomName.equalsIgnoreCase(def.getSpatialColumn()) ) {

                                    // Get the geometry node, then get the geometry
                                    // get the firstchild,
                                    // the node can be Box, Point or Polygon
                                    // find the corresponding node
                                    Node geomNode = this.getGeometryNode(node);

                                    if (geomNode == null) {
                                        // This is an invalid Geometry node.
                                        // This FeatureMember will not be rendered.
                                        break;
                                    }

                                    geom = GML.fromNodeToGeometry(geomNode);
                                    if ( geom == null ) {
                                        // This is an invalid Geometry node.
                                        // This FeatureMember will not be rendered.
                                        break;
                                    }

                                    // we got the geometry.
                                    feature =  this.getNewStyledFeatureInstance();
                                    if (! keyFieldAlreadyOnList)
                                        feature.setID( fid ); // use the fid, for now
                                    // Parsed geometries take the theme SRID from the definition,
                                    // because the response's srsName is not carried over. The
                                    // later transform relies on this SRID.
                                    JSDOGeometry jgeom = JSDOGeometry.recast(geom);
                                    jgeom.setSRID(def.getSrid());
                                    feature.setGeometry( jgeom );

                                    feature.setDataSource( def.getDataSourceName() );
                                    feature.setFeatureStyleName( def.getRenderStyle() );

                                    break; // break out
                              }
                          }
                       }

                       if ( feature != null ) {
                            // The label column "dummy" gives every feature an empty label with the
                            // label style, and no label property is read.
                            if ( def.getLabelColumn() != null &&
                                 def.getLabelColumn().equalsIgnoreCase("dummy") ) {
                                 // creating empty label
                                 feature.setLabel("dummy");
                                 feature.setLabelStyleName( def.getLabelStyle() );
                            }

                            // Render fields are keyed by property name and later reordered to
                            // match the definition. Identify fields keep the order in which the
                            // properties appear in the response.
                            Hashtable renderableFields4Theme = new Hashtable();
                            Vector ifields = new Vector();
                            String geomName = null;
                            String itemValue = null;
                            String attrVal = null;

                            // The geometry property is skipped, as is any property without a child
                            // node. Only the value of the first child node is read.
                            for ( int ii=0; ii < fchildren.getLength(); ii++ ) {
                                  Node node = fchildren.item(ii);
                                  geomName = normalize( node.getNodeName() );
                                  if (node.getNodeName().indexOf("gml:") > -1)
                                      geomName = node.getNodeName();

                                  if ( geomName.equalsIgnoreCase( def.getSpatialColumn() ) )
                                      continue;

                                  Node valueNode = node.getFirstChild();
                                  if ( valueNode == null )
                                      continue;

                                  itemValue = valueNode.getNodeValue();
                                  // The label property always sets the label. It may also be a
                                  // render field, an identify field or the key, in which case it
                                  // supplies the feature ID.
                                  if ( def.getLabelColumn() != null &&
                                       def.getLabelColumn().equalsIgnoreCase( geomName ) ) {
                                      feature.setLabel( itemValue );
                                      feature.setLabelStyleName( def.getLabelStyle() );

                                      if (attribTypes != null && isOnAttributeList(geomName)) {
                                          Field f = Field.createField(itemValue, (String)attribTypes.get(geomName));
                                          f.setName(geomName);
                                          renderableFields4Theme.put(geomName, f);
                                      }
                                      Field infoColumn = getInfoColumn(geomName);

                                      if (infoColumn != null &&
                                          attribTypes != null) {
                                          Field f = Field.createField(itemValue, (String)attribTypes.get(geomName));
                                          f.setName(infoColumn.getName());
                                          f.setDisplayName(infoColumn.getDisplayName());
                                          ifields.add(f);
                                      }

                                      if (keyFieldAlreadyOnList && geomName.equalsIgnoreCase(kColumn)) {
                                          feature.setID(itemValue);
                                      }
                                  } else {
                                      // regular attribute
                                      if (attribTypes != null) {
                                          attrVal = (String)attribTypes.get(geomName);
                                          if (attrVal != null) {
                                              if (isOnAttributeList(geomName)) {
                                                  Field f = Field.createField(itemValue, attrVal);
                                                  f.setName(geomName);
                                                  renderableFields4Theme.put(geomName, f);
                                              }
                                              Field infoColumn = getInfoColumn(geomName);
                                              if (infoColumn != null) {
                                                  Field f = Field.createField(itemValue, (String)attribTypes.get(geomName));
                                                  f.setName(infoColumn.getName());
                                                  f.setDisplayName(infoColumn.getDisplayName());
                                                  ifields.add(f);
                                              }
                                              if (keyFieldAlreadyOnList && geomName.equalsIgnoreCase(kColumn)) {
                                                  feature.setID(itemValue);
                                              }
                                          }
                                      }
                                  }
                            }

                            // Render attributes follow the order of the definition's render
                            // fields. Each lookup uses the render field name exactly as written,
                            // so only properties stored under that same spelling are included.
                            if (renderableFields4Theme.size() > 0 &&
                                attribTypes != null) {
                                Vector fieldsVector = new Vector();
                                for (int i = 0; i < renderFields.length; i++) {
                                     Field fld = (Field)renderableFields4Theme.get(renderFields[i]);
                                     if (fld != null) fieldsVector.add(fld);
                                }
                                if (fieldsVector.size() > 0) {
                                    Field[] rFields = new Field[fieldsVector.size()];
                                    fieldsVector.toArray(rFields);
                                    feature.setRenderableAttributes(rFields);
                                }
                            }

                            if (ifields.size() > 0) {
                                Field[] infoFields = new Field[ifields.size()];
                                ifields.toArray(infoFields);
                                feature.setIdentifiableAttributes(infoFields);
                            }
                       }
                     }
                     // Members that did not produce a geometry are dropped here.
                     if ( feature == null )
                          continue;
                     alist.add( feature );
                }
            }

        } catch ( Exception e ) {
             log.info("Exception: " + e.getMessage() );
             return 0;
        }

        if ( alist.size() <= 0 )
            return 0;

        /* SRID conversion if needed, per geometry, must be performed along this time */
        if ( vc.getMasterSRID() > 0 && ignoreSRID ) {
            /* SRID conversion must be performed here... */
            log.info("Transforming styled features SRID "+def.getSrid()+" to map SRID "+ vc.getMasterSRID() );
            JGeometry newgeom = null;

            for ( int i=0; i<alist.size(); i++ ) {
                StyledFeature sf = (StyledFeature) alist.get(i);
                JSDOGeometry g = sf.getGeometry();

                if ( g != null && g.getSRID() > 0 && g.getSRID() != vc.getMasterSRID() ) {
                        try {
                            newgeom = Util.processSRIDConversion( this.owner.getDataSourceName(), g, vc.getMasterSRID() );
                        } catch ( Exception ee ) {
                            newgeom = null;
                            log.warning( "SRID conversion failed: " + ee.getMessage() );
                            alist.remove( i-- );
                            continue;
                        }
                        if ( newgeom != null ) {
                            sf.setGeometry( JSDOGeometry.recast( newgeom ) );
                        }
                }
            }
            log.info("End of SRID transformation.");

            // The window goes back to map coordinates, so that the rotation centre below and the
            // stored window match the transformed geometries.
            xl = _xl; xh = _xh; yl = _yl; yh = _yh;
        }

        if ( doRotate ) {
           log.info("Rotating styled feature geometries.");
           JGeometry newgeom = null;

           for ( int i=0; i<alist.size(); i++ ) {
                 StyledFeature sf = (StyledFeature) alist.get(i);
                 JSDOGeometry g = sf.getGeometry();
                 if ( g != null ) {
                    // Every geometry is rotated about the centre of the current window by the
                    // request angle. A null rotation result leaves the geometry as it was.
                    JGeometry tmp = Util.rotateGeometry( g, (xl+xh)/2, (yl+yh)/2, vc.getRotation() );
                    if ( tmp != null ) {
                         newgeom = JSDOGeometry.recast( tmp );
                         if ( newgeom != null )
                              sf.setGeometry( JSDOGeometry.recast( newgeom ) );
                    }
                 }
           }
        }

        // A new holder replaces the old one, and it serves all later selection and retrieval
        // calls.
        setStyledFeatures ( alist );

        count = alist.size();
        geom = null;

        // Records the elapsed time, the theme, the data source and the POST body with the feature
        // count.
        TopThemeQueries.add( System.currentTimeMillis() - st,
                             getTheme().getName(),
                             getTheme().getDataSourceName(), wfsStr, "WFS features loaded = " + count );


        // Equals count, since the holder was just filled from alist.
        return features.size();
    }

    /**
     * Finds the identify column whose name equals the given attribute, ignoring case, and returns
     * the first match. It returns null for a null name, for a definition without identify columns,
     * or when nothing matches.
     */
    private Field getInfoColumn(String att) {
        /*
         just for non-FeatureType based themes
         from XML theme definitions, for other themes please use the associated feature type
         */

        if (att == null) return null;

        Field[] flds = def.getIdentifiableColumns();
        if (flds == null) return null;

        for (int i = 0; i < flds.length; i++) {
             Field fld = flds[i];
             if (fld.getName().equalsIgnoreCase(att)) {
                 return fld;
             }
        }
        return null;
    }

    /**
     * Case-insensitive check of whether a property name is one of the definition's render fields.
     * It is false for a null name or when no render fields are defined.
     */
    private boolean isOnAttributeList(String name) {
        if (name == null) return false;
        String[] renderFields = def.getFeatureAttributes();
        if (renderFields == null) return false;
        for (int i = 0; i < renderFields.length; i++) {
            if (renderFields[i].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Renders a geometry as SDO_GEOMETRY constructor text. Types 1 to 7 become 2000 plus the type,
     * so type 3 gives 2003; any other type gives null. A missing or NaN third point value becomes
     * null in the SDO_POINT, and a missing point, element info or ordinate array becomes the text
     * null.
     */
    private String getGeometryString( JSDOGeometry geom ) {
        if (geom == null) return null;

        int gtype = geom.getType();
        if ( !(gtype >= 1 && gtype <= 7) ) return null;

        double[] p = geom.getPoint();
        String ps = "null";
        String px = "null";
        String py = "null";
        String pz = "null";

        if ( p != null ) {
            px = String.valueOf( p[0] );
            py = String.valueOf( p[1] );
            ps = "MDSYS.SDO_POINT(" + px + "," + py + ",";
            if (p.length > 2) {
                if (!Double.isNaN(p[2])) {
                    pz = String.valueOf( p[2] );
                    ps += pz + ")";
                } else {
                    ps += "null)";
                }
            } else {
                ps += "null)";
            }
        }
        String gx = "null";
        int srid = geom.getSRID();

        int gType = 2000 + gtype;

        int[] elemInfo = geom.getElemInfo();
        String einfo = "null";
        if ( elemInfo != null ) {
            einfo = "MDSYS.SDO_ELEM_INFO_ARRAY(" + elemInfo[0];
            for ( int i=1; i< elemInfo.length; i++ )
                einfo += "," + elemInfo[i];
            einfo += ")";
        }
        String ord = "null";
        double[] ordinates = geom.getOrdinatesArray();
        if ( ordinates != null ) {
            ord = "MDSYS.SDO_ORDINATE_ARRAY(" + ordinates[0];
            for ( int i=1; i< ordinates.length; i++ )
                ord += ","+ordinates[i];
            ord += ")";
        }

        gx = "MDSYS.SDO_GEOMETRY("+gType+","+ srid +","+ps+"," +
             einfo  + "," + ord + ")";
        System.out.println("Geom str: "+gx);
        return gx;
    }

    /**
     *
     * @param tag
     * @return tag without its namespace prefix
     */
    public static String normalize (String tag) {
        // Strips everything up to the first colon. For example, "gml:Point" gives "Point", "a:b:c"
        // gives "b:c", a name without a colon is returned unchanged, and null stays null.
        if (tag == null) return null;
        if (tag.indexOf(":") >= 0)
            return tag.substring(tag.indexOf(":") + 1);
        else return tag;
    }

    /**
     * Utility method to handle full extent situation
     *
     * @param _xl, left-down X
     * @param _yl, left-down Y
     * @param _xh, top-right X
     * @param _yh, top-right Y
     * @return true if any of parameters is infinite or NaN
     */
    private boolean isFullExtent(double _xl, double _yl, double _xh, double _yh ) {
        // A single infinite or NaN coordinate is enough to treat the window as full extent, which
        // drops the BBOX filter.
        if ( Double.isInfinite(_xl) || Double.isNaN(_xl) ||
             Double.isInfinite(_yl) || Double.isNaN(_yl) ||
             Double.isInfinite(_xh) || Double.isNaN(_xh) ||
             Double.isInfinite(_yh) || Double.isNaN(_yh) )
            return true;
        return false;
    }

    /**
     *
     * @param parentNode geometry node parent
     */
    private Node getGeometryNode(Node parentNode) {
        // Returns the first child whose unprefixed, upper-cased name is one of the listed GML
        // geometry tags, so "gml:Polygon" and "Polygon" both match. It returns null when no child
        // matches.
        if (parentNode == null) return null;
        NodeList nl = parentNode.getChildNodes();
        if (nl == null) return null;
        Node node = null;
        String normalizedNodeName = null;
        for (int i = 0; i < nl.getLength(); i++) {
             node = nl.item(i);
             normalizedNodeName = normalize(node.getNodeName()).toUpperCase();
             if (normalizedNodeName.equals("POINT") ||
                 normalizedNodeName.equals("LINESTRING") ||
                 normalizedNodeName.equals("POLYGON") ||
                 normalizedNodeName.equals("SURFACE") ||
                 normalizedNodeName.equals("MULTIPOINT") ||
                 normalizedNodeName.equals("MULTILINESTRING") ||
                 normalizedNodeName.equals("BOX") ||
                 normalizedNodeName.equals("LINEARRING") ||
                 normalizedNodeName.equals("MULTIPOLYGON") ||
                 normalizedNodeName.equals("MULTIGEOMETRY")) {
                 return node;
             }
        }
        return null;
    }

    /**
     * Retrieve VisuaKit specific styled feature implmentation
     * @return StyleFeature
     */
    public StyledFeature getNewStyledFeatureInstance() {
        // Each call returns a new, empty StyledFeature that prepareData then fills.
        return new StyledFeature();
    }

    /**
     * Destroy VisualKit specific styled features implementation
     */
    public void destroy() {
        // Releases the feature list but keeps the holder, so queries afterwards go to an empty
        // holder rather than returning null.
        clearFeatures();
    }

    /**
     * Abort theme data analysis
     */
    public void abort() {
    }

    private void clearFeatures() {
        // Only the list inside the current holder is cleared. The holder object itself stays in
        // place.
        if ( features != null )
            features.setStyledFeatures( (ArrayList)null );
    }

    @Override
    public StyledFeature[] getSelectedFeatures( Rectangle2D sw )
    {
        // Returns null until a preparation has stored features. After that, the holder does the
        // window selection.
        if (features == null)
            return null;
        else
            return features.getSelectedFeatures( sw );
    }

    @Override
    public void postPreparation( VisContext vc )
    {
        // Passed on to the holder. Nothing happens before the first successful preparation.
        if (features != null)
            features.postPreparation( vc );
    }

    /**
     * Generate local theme as selection
     * @param sw opitonal search window
     * @param qName query name
     * @return LocalTheme
     */
    public LocalTheme getSelectedFeaturesAsTheme( Rectangle2D sw, String qName ) {
        // Builds a local theme from the selected features through the holder, or returns null if
        // none were prepared.
        if (features == null)
            return null;
        else
            return features.getSelectedFeaturesAsTheme(sw, qName);
    }

    /**
     * Bulk setter of styled features.
     */
    public void setStyledFeatures(StyledFeature[] al) {
        // Every bulk set creates a fresh holder bound to the owner theme, so earlier features are
        // never merged with the new ones.
        features = new LocalThemeDataProducer(getTheme());
        features.setStyledFeatures(al);
    }

    /**
     * Bulk setter of styled features.
     */
    public void setStyledFeatures(ArrayList al) {
        // The same replacement as the array form, used by prepareData with the parsed list.
        features = new LocalThemeDataProducer(getTheme());
        features.setStyledFeatures(al);
    }

    public Theme getTheme() {
        return owner;
    }

    /**
     * Bulk retreival of styled features.
     */
    public StyledFeature[] getStyledFeatures() {
        // Returns null when no holder exists yet. Otherwise the holder supplies the list.
        if (features == null)
            return null;
        else
            return features.getStyledFeatures();
    }

    /**
     * Indexed retreval of styled feature.
     * @param index feature index
     * @return StyledFeature
     */
    public StyledFeature getStyledFeature(int index) {
        // Index handling is left to the holder. The method returns null when no features were ever
        // prepared.
        if (features == null)
            return null;
        else
            return features.getStyledFeature(index);
    }

    /**
     * Query theme feature MBR (available after data preparation)
     * @return double[4] = [minx, miny, maxx, maxy]
     */
    public double[] getDataMBR() {
        // The MBR comes from the stored features, so it is only available after a successful
        // preparation.
        if (features == null)
            return null;
        else {
            return features.getDataMBR();
        }
    }

    /**
     * Return number of features
     */
    public int size() {
        // Returns 0 while no holder exists. Otherwise the holder's count is returned.
        return (features != null ? features.size() : 0);
    }
}
