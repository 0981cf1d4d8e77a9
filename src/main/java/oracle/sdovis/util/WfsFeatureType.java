package oracle.sdovis.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The WfsFeatureType class allows the user to keep information 
 * about a single feature type.
 * The class also allows the user to access all attribute names 
 * and corresponding types.
 */
public class WfsFeatureType {

    /**
     * Logger for this class
     */
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    private String name = null;
    private String nsAlias = null;
    private String nsAliasURL = null;
    /**
     * Default used as the wfs prefix binding in the Post request body whenever no capabilities
     * document overrides it.
     */
    private String xmlns = "http://www.opengis.net/wfs";    
    private String title = null;
    private String abstractText = null;
    private String keywords = null;
    private String srs = null;
    /**
     * Holds operation strings in insertion order; duplicates are allowed and removeOperation drops
     * only the first match.
     */
    private ArrayList operations = new ArrayList();
    private double[] latlongBoundingBox = null;
    private String metadataURL = null;
    private String metadataType = null;
    private String metadataFormat = null;
    /**
     * Stays null until a describe feature type read succeeds or setAttributeTypes is called, so
     * getAttributeNames and getGeometryAttributes can tell "never read" from "read but empty".
     */
    private Hashtable attributeTypes = null;  // From the describe feature type request


    /**
     * Constructs a WfsFeatureType object.
     */
    public WfsFeatureType() {
        return;
    }


    /**
     * Gets the feature type name.
     * @return feature type name
     */
    public String getName() {
        return this.name;
    }


    /**
     * Sets the feature type name.
     * @param name feature type name
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * Gets the name space alias. 
     * A null value is returned if the name space alias was not set/found.
     * @return name space alias
     */
    public String getNameSpaceAlias() {
        return this.nsAlias;
    }


    /**
     * Sets the name space alias.
     * @param nsAlias name space alias
     */
    public void setNameSpaceAlias(String nsAlias) {
        this.nsAlias = nsAlias;
    }


    /**
     * Gets the name space alias URL. 
     * A null value is returned if the name space alias URL 
     * was not set/found.
     * @return name space alias URL
     */
    public String getNameSpaceAliasURL() {
        return this.nsAliasURL;
    }


    /**
     * Sets the name space alias URL.
     * @param nsAliasURL name space alias URL
     */
    public void setNameSpaceAliasURL(String nsAliasURL) {
        this.nsAliasURL = nsAliasURL;
    }


    /**
     * Gets the name space in XML as defined in the WFS capabilities 
     * document. If it has not been set, then the OGC name space is assumed, 
     * which is:      
     *     <p>http://www.opengis.net/wfs</p>
     * @return name space in XML
     */
    public String getXMLNameSpace() {
        return this.xmlns;
    }


    /**
     * Sets the name space in XML.
     * @param xmlns name space in XML
     */
    public void setXMLNameSpace(String xmlns) {
        this.xmlns = xmlns;
    }


    /**
     * Gets the feature type title.
     * @return feature type title
     */
    public String getTitle() {
        return this.title;
    }


    /**
     * Sets the feature type title.
     * @param title feature type title
     */
    public void setTitle(String title) {
        this.title = title;
    }


    /**
     * Gets the feature type abstract.
     * @return feature type abstract
     */
    public String getAbstract() {
        return this.abstractText;
    }


    /**
     * Sets the feature type abstract.
     * @param abstractText feature type abstract
     */
    public void setAbstract(String abstractText) {
        this.abstractText = abstractText;
    }


    /**
     * Gets the feature type keywords. 
     * A null value is returned if the keywords were not set/found.
     * @return feature type keywords
     */
    public String getKeywords() {
        return this.keywords;
    }


    /**
     * Sets the feature type keywords.
     * @param keywords feature type keywords
     */
    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }


    /**
     * Gets the feature type SRS.
     * @return feature type SRS
     */
    public String getSRS() {
        return this.srs;
    }


    /**
     * Sets the feature type SRS.
     * @param srs feature type SRS
     */
    public void setSRS(String srs) {
        this.srs = srs;
    }

    /**
     * Gets the feature type operations. An ArrayList of 
     * String objects is returned.
     * @return operations
     */
    public ArrayList getOperations() {
        // Returns the live list, not a copy, so changes made by the caller show up in this object.
        return this.operations;
    }


    /**
     * Adds feature type operation. The operation is appended 
     * to the end of list of existing operations if the operation is not null. 
     * @param operation feature type operation
     */
    public void addOperation(String operation) {
        if (operation == null) return;
        this.operations.add(operation);
    }


    /**
     * Removes feature type operation from the list of existing operations. 
     * @param operation feature type operation
     */
    public void removeOperation(String operation) {
        if (operation == null) return;
        this.operations.remove(operation);
    }
    

    /**
     * Clears all operations.
     */
    public void clearOperations() {
        this.operations.clear();
    }

    /**
     * Gets the feature type bounding box in latitude / longitude coordinates.     
     * <p>
     * Returns a null value if the bounding box was not set/found.
     * @return feature type bounding box in latitude / longitude coordinates
     */
    public double[] getLatLongBoundingBox() {
        return this.latlongBoundingBox;
    }


    /**
     * Sets the feature type bounding box in latitude / longitude coordinates.
     * @param latlongBoundingBox feature type bounding box
     */
    public void setLatLongBoundingBox(double[] latlongBoundingBox) {
        // The array is stored as given, so later changes by the caller show through
        // getLatLongBoundingBox.
        this.latlongBoundingBox = latlongBoundingBox;
    }


    /**
     * Gets the metadata URL.
     * A null value is returned if the metadata URL is not set/found.
     * @return metadata URL
     */
    public String getMetadataURL() {
        return this.metadataURL;
    }


    /**
     * Sets the metadata URL.
     * @param metadataURL metadata URL
     */
    public void setMetadataURL(String metadataURL) {
        this.metadataURL = metadataURL;
    }


    /**
     * Gets the metadata type.
     * A null value is returned if the metadata type is not set/found.
     * @return metadata type
     */
    public String getMetadataType() {
        return this.metadataType;
    }

    /**
     * Sets the metadata type.
     * @param metadataType metadata type
     */
    public void setMetadataType(String metadataType) {
        this.metadataType = metadataType;
    }


    /**
     * Gets the metadata format.
     * A null value is returned if the metadata format is not set/found.
     * @return metadata format
     */
    public String getMetadataFormat() {
        return this.metadataFormat;
    }

    /**
     * Sets the metadata format.
     * @param metadataFormat metadata format
     */
    public void setMetadataFormat(String metadataFormat) {
        this.metadataFormat = metadataFormat;
    }


    /**
     * Gets the attribute types using a Hashtable object. 
     * The key value in the Hashtable represents an attribute name while 
     * the value of the Hashtable represents the attribute types. 
     * <p>
     * The Hashtable is set when either the method 
     * readAttributesWithTypesUsingHttpGet or 
     * readAttributesWithTypesUsingHttpPost is called. 
     * 
     * A null value is returned if this method is called without first 
     * setting the attribute types.
     * @return table of attribute types
     */
    public Hashtable getAttributeTypes() {
        return this.attributeTypes;
    }


    /**
     * Sets the attribute types using a Hashtable object. 
     * The key value in the Hashtable represents an attribute name while the 
     * value of the Hashtable represents the attribute types.     
     * @param attributeTypes table of attribute names and types
     */
    public void setAttributeTypes(Hashtable attributeTypes) {
        this.attributeTypes = attributeTypes;
    }


    /**
     * Gets the feature attributes sorted in alphabetical order. 
     * Returns a null value if attributes have not been set/found.
     * @return sorted list of feature type attributes
     */
    public String[] getAttributeNames() {

        // Check whether the attribute types have been set
        if (this.attributeTypes == null) return null;

        // Create and array of attribute names
        ArrayList attributeNames = new ArrayList();
        // Keys are cast to String, so a table set from outside with non-String keys throws
        // ClassCastException here.
        Enumeration keys = this.attributeTypes.keys();
        while (keys.hasMoreElements())
            attributeNames.add((String) keys.nextElement());

        // Return null if there are no attribute names
        if (attributeNames.size() == 0) return null;

        // Sort the attributes       
        Collections.sort(attributeNames);

        // Return sorted list of attributes
        return (String[]) attributeNames.toArray(new String[attributeNames.size()]);
    }


    /**
     * Gets an array containing the feature type geometry attributes 
     * sorted in alphabetical order. 
     * Returns a null value if attributes have not been set/found.
     * @return sorted list of feature type geometry attributes
     */
    public String[] getGeometryAttributes() {

        // Check whether the attribute types have been set
        if (this.attributeTypes == null) return null;

        // Get all the attributes
        String[] attributeNames = getAttributeNames();
        // Both checks are needed: getAttributeNames returns null for an empty table as well as for
        // an unset one.
        if ((attributeNames == null) || (attributeNames.length == 0))
            return null;
     
        // Add geometry attributes to attribute list
        ArrayList geometryList = new ArrayList();   
        String typeName = null;
        for (int i=0; i<attributeNames.length; i++) {

            // Check whether the attribute is of geometry type
            typeName = (String) this.attributeTypes.get(attributeNames[i]);
            // Attributes whose type value is null are skipped instead of throwing inside the
            // matcher.
            if ((typeName != null) && (isOGCgeometryType(typeName)))
                geometryList.add(attributeNames[i]);            
        }

        // Return null if there are no attribute names
        if (geometryList.size() == 0) return null;

        // Sort the attributes       
        Collections.sort(geometryList);

        // Return sorted list of attributes
        return (String[]) geometryList.toArray(new String[geometryList.size()]);
    }


    /**
     * Returns true if the input name represents an OGC geometry type.
     * Returns false if the input name is null or not an OGC geometry type.
     * @param typeName name of OGC type
     * @return a boolean value indicating whether the type is an OGC geometry type
     */
    private boolean isOGCgeometryType(String typeName) {

        // Check whether the input name is null or not 
        // an OGC geometry type name
        if (typeName == null) return false;
        // Matching is a case-insensitive substring test, so any qualified or prefixed name
        // containing a listed type counts, e.g. "gml:PointPropertyType" contains "POINTTYPE"-free
        // text but still matches "POINTPROPERTYTYPE". Because it is a substring test, any name
        // containing "PointType" also matches, including "MultiPointType".
        if (typeName.toUpperCase().indexOf("AbstractGeometryType".toUpperCase()) > -1) return true; 
        if (typeName.toUpperCase().indexOf("GeometryCollectionType".toUpperCase()) > -1) return true; 
        if (typeName.toUpperCase().indexOf("GeometryAssociationType".toUpperCase()) > -1) return true; 
        // "Verb Forms"                
        if (typeName.toUpperCase().indexOf("PointMemberType".toUpperCase()) > -1) return true; 
        if (typeName.toUpperCase().indexOf("LineStringMemberType".toUpperCase()) > -1) return true; 
        if (typeName.toUpperCase().indexOf("PolygonMemberType".toUpperCase()) > -1) return true; 
        if (typeName.toUpperCase().indexOf("LinearRingMemberType".toUpperCase()) > -1) return true; 
        if (typeName.toUpperCase().indexOf("LinearRingMemberType".toUpperCase()) > -1) return true; 
        // Monomorphic OGC Geometry Types
        if (typeName.toUpperCase().indexOf("PointType".toUpperCase()) > -1) return true; 
        if (typeName.toUpperCase().indexOf("LineStringType".toUpperCase()) > -1) return true; 
        if (typeName.toUpperCase().indexOf("LinearRingType".toUpperCase()) > -1) return true; 
        if (typeName.toUpperCase().indexOf("PolygonType".toUpperCase()) > -1) return true; 
        if (typeName.toUpperCase().indexOf("BoxType".toUpperCase()) > -1) return true; 
        if (typeName.toUpperCase().indexOf("GeometryCollectionType".toUpperCase()) > -1) return true; 
        if (typeName.toUpperCase().indexOf("MultiPointType".toUpperCase()) > -1) return true; 
        if (typeName.toUpperCase().indexOf("MultiLineStringType".toUpperCase()) > -1) return true; 
        if (typeName.toUpperCase().indexOf("MultiPolygonType".toUpperCase()) > -1) return true; 
        // Basic Primitives   
        if (typeName.toUpperCase().indexOf("CoordType".toUpperCase()) > -1) return true; 
        if (typeName.toUpperCase().indexOf("CoordinatesType".toUpperCase()) > -1) return true;
        // "Verb Forms"
        if (typeName.toUpperCase().indexOf("LinearRingMemberType".toUpperCase()) > -1) return true;
        if (typeName.toUpperCase().indexOf("LineStringMemberType".toUpperCase()) > -1) return true;
        if (typeName.toUpperCase().indexOf("LineStringPropertyType".toUpperCase()) > -1) return true;                     
        if (typeName.toUpperCase().indexOf("MultiGeometryPropertyType".toUpperCase()) > -1) return true;
        if (typeName.toUpperCase().indexOf("MultiLineStringPropertyType".toUpperCase()) > -1) return true;                     
        if (typeName.toUpperCase().indexOf("MultiPointPropertyType".toUpperCase()) > -1) return true;                     
        if (typeName.toUpperCase().indexOf("MultiPolygonPropertyType".toUpperCase()) > -1) return true;
        if (typeName.toUpperCase().indexOf("PointMemberType".toUpperCase()) > -1) return true;
        if (typeName.toUpperCase().indexOf("PointPropertyType".toUpperCase()) > -1) return true;                     
        if (typeName.toUpperCase().indexOf("PolygonMemberType".toUpperCase()) > -1) return true;                         
        if (typeName.toUpperCase().indexOf("PolygonPropertyType".toUpperCase()) > -1) return true;                
        
        // Only reached when no listed fragment occurs anywhere in the upper-cased name.
        return false;
    }


    /**
     * Reads the attributes of this feature type.
     * The server is specified by the service URL and uses the HTTP Get 
     * protocol. All attributes and their types are stored in a 
     * Hashtable object and returned.
     *
     * @param serviceUrl address of a WFS service to use 
     *   (e.g. "http://localhost:8080/osadf/wfs")
     * @param timeout number of milliseconds to wait for a response 
     *   from the server. (A value of zero will cause the system to 
     *   wait until a response is received from the server.)
     * @return Hashtable of attribute name and type pairs for the input 
     *   feature type
     */
    public Hashtable readAttributesWithTypesUsingHttpGet(String serviceUrl, long timeout) {

        // Initialize
        if ((serviceUrl == null) || (serviceUrl.trim().length() == 0) || (this.name == null))
            return null;

        // Construct feature type name       
        String featureType = "";
        // The alias is prefixed so the server resolves the name in its namespace, e.g. alias
        // "topp" and name "roads" give "topp:roads".
        if (this.nsAlias != null) featureType +=this.nsAlias + ":";
        featureType += this.name;

        // Normalize the service URL
        String url = serviceUrl.trim();
        // Prepare the URL so the query parameters can be appended directly. With a '?' present,
        // "&" is added unless the URL already ends in "?" or "&", e.g. "a?x=1" becomes "a?x=1&".
        // Without a '?', "?" is added unless it ends in "&".
        if (url.lastIndexOf('?') > -1) {
            if ((!url.endsWith("?")) && (!url.endsWith("&")))
                url = url + "&";
        }
        else {
            if (!url.endsWith("&"))
                url = url + "?";              
        }

        // Construct the describe feature type request      
        String request = url   
                       + "VERSION=1.0.0"
                       + "&SERVICE=WFS"                    
                       + "&REQUEST=DescribeFeatureType" 
                       + "&TYPENAME=" + featureType;

        // Log the request
        log.info("Request: " + request);

        // Issue the request to the server and read 
        // the response from the server
        String response = "";
        // A timeout of zero or less blocks until the server answers; a positive value waits at
        // most that many milliseconds on a worker thread.
        try {

            // Process request in blocking mode 
            if (timeout <= 0L) {
                response = Util.issueHttpGetRequest(request);
            }

            // Process request in non-blocking mode  
            else {               
                HttpGetThread thread = new HttpGetThread(request);
                thread.start();
                thread.checkTimeout(timeout);
                // An unfinished thread means either a timeout (no stored exception) or a failure;
                // both give null without touching attributeTypes.
                if (!thread.isCompleted()) {
                    Exception e = thread.getException();
                    if (e == null) log.warning("Request timeout."); 
                    else log.warning(e.getMessage());
                    thread = null;
                    return null;
                }
                // The response is read only after completion is confirmed, so a partial result is
                // never parsed.
                response = thread.getResponse();
            }
        }
        catch (Exception e) {            
            log.info(e.getMessage());
            return null;
        }

        // Process the response
        this.attributeTypes = processAttributeTypesRequest(response);               
        return this.attributeTypes;
    }


    /**
     * Reads the attributes of this feature type.
     * The server is specified by the service URL and uses the HTTP Post 
     * protocol. All attributes and their types are stored in a 
     * Hashtable object and returned.
     *
     * @param serviceUrl address of a WFS service to use 
     *   (e.g. "http://localhost:8080/osadf/wfs")
     * @param timeout number of milliseconds to wait for a response 
     *   from the server. (A value of zero will cause the system to 
     *   wait until a response is received from the server.)
     * @return Hashtable of attribute name and type pairs for the input 
     *   feature type
     */
    public Hashtable readAttributesWithTypesUsingHttpPost(String serviceUrl, long timeout) {

        // Initialize
        if ((serviceUrl == null) || (serviceUrl.trim().length() == 0) || (this.name == null))
            return null;
        String url = serviceUrl.trim();    
        
        // Construct feature type name       
        String featureType = "";
        if (this.nsAlias != null) featureType +=this.nsAlias + ":";
        featureType += this.name;

        // Construct the name space string
        String nsString = "";
        // The extra namespace is declared only when both alias and URL are known. Otherwise the
        // prefixed TypeName is sent with no binding for its prefix.
        if ((this.nsAlias != null) && (this.nsAliasURL != null)) 
            nsString = "   xmlns:" + this.nsAlias + "=\"" + this.nsAliasURL + "\"\n";

        // Construct the describe feature type request
        String request = "";
        request += "<?xml version=\"1.0\" ?>" + "\n";
        request += "<wfs:DescribeFeatureType" + "\n";
        request += "   service=\"WFS\"" + "\n";
        request += "   version=\"1.0.0\"" + "\n";
        // Binds the wfs prefix to the configured namespace, so a server using a different
        // namespace can still match the element names.
        request += "   xmlns:wfs=\"" + this.xmlns + "\"" + "\n";
        request += nsString;
        request += "   xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" + "\n";
        request += "   xmlns:xd=\"http://www.w3.org/2001/XMLSchema\"" + "\n";
        request += "   xsi:schemaLocation=\"http://www.opengis.net/wfs ../wfs/1.0.0/WFS-basic.xsd\">" + "\n";
        request += "   <wfs:TypeName>" + featureType + "</wfs:TypeName>" + "\n";
        request += "</wfs:DescribeFeatureType>" + "\n";

        // Log the request
        log.info("Request: " + request);

        // Issue the request to the server and read 
        // the response from the server
        String response = "";
        try {

            // Process request in blocking mode            
            if (timeout <= 0L) {
                // Blocking Post path; connect must precede sendXMLRequest and getXMLResponse on
                // the same connection.
                HttpConnection connection = new HttpConnection();
                connection.connect(url);
                connection.sendXMLRequest("", request);
                response = connection.getXMLResponse();
            }

            // Process request in non-blocking mode
            else {
                // Timed Post path mirrors the Get path: on timeout or failure the method returns
                // null, leaving attributeTypes unchanged.
                HttpPostThread thread = new HttpPostThread(url, request, null);
                thread.start();
                thread.checkTimeout(timeout);
                if (!thread.isCompleted()) {
                    Exception e = thread.getException();
                    if (e == null) log.warning("Request timeout."); 
                    else log.warning(e.getMessage());
                    thread = null;
                    return null;
                }
                response = thread.getResponse();
            }
        }
        catch (Exception e) {            
            log.info(e.getMessage());
            return null;
        }
        
        // Process the response
        this.attributeTypes = processAttributeTypesRequest(response);               
        return this.attributeTypes;
    }    


    /**
     * Returns the attribute types as a Hashtable.
     * Returns null if the XML response is null or if a problem
     * occurs during processing of the XML response.
     * @param xmlResponse XML response from a describe feature type query
     * @return Hashtable of attribute name/type pairs
     */
    private Hashtable processAttributeTypesRequest(String xmlResponse) {

        // Initialize
        if (xmlResponse == null) return null;
        // An empty table is returned only if the schema parses but no element yields a name/type
        // pair.
        Hashtable table = new Hashtable();
        
        String ogcPrefix = "";                       
        
        try {

            // Parse the response
            XMLDOMParser parser = new XMLDOMParser();
            boolean isOK = parser.parse(xmlResponse);
            if (!isOK) {
                log.info("Unable to parse describe feature type result.");
                return null;          
            }

            // Initialize
            Document document = parser.getDocument();
            // The first child can be a comment or processing instruction rather than the schema,
            // so the name check below falls back to scanning the top-level children.
            Node root = document.getFirstChild();         
            if (root == null) {
                log.info("No root node found while processing attribute types.");
                return null;                    
            }
            
            // Process the root node
            if (root.getNodeName().indexOf("schema") < 0) {
                
                // Get the children of the document
                NodeList nodes = document.getChildNodes();
                if ((nodes == null) || (nodes.getLength() < 1)) {
                    log.info("Unable to find schema node.");
                    return null;
                }
                
                // Look for the schema node
                boolean schemaFound = false;
                for (int i=0; i<nodes.getLength(); i++) {
                    Node n = nodes.item(i);
                    // A substring match on "schema" accepts any prefix, e.g. "xsd:schema" or
                    // "xs:schema".
                    if (n.getNodeName().indexOf("schema") > -1) {
                        schemaFound = true;
                        root = n;
                        break;
                    }
                } 
                
                // Return if schema node is not found
                if (!schemaFound) {
                    log.info("Unable to find schema node.");
                    return null;
                }                 
            }

            // Get the ogc prefix
            ogcPrefix = "";
            // The schema prefix, e.g. "xsd:" from "xsd:schema", is reused to find every nested
            // element, complexType and sequence node.
            String nodeName = root.getNodeName();
            int index = nodeName.indexOf(":");
            if (index > -1)
                ogcPrefix = nodeName.substring(0,index) + ":";
            else {

                // Take the prefix from the first prefixed element child
                ArrayList children = XMLDOMParser.getRealChildNodes(root);
                if (children != null) {
                    for (int i=0; i<children.size(); i++) {
                        Node child = (Node) children.get(i);
                        // For an unprefixed root, the prefix is taken from the first child named
                        // like "p:element". If none exists it stays empty, and unprefixed names
                        // are searched.
                        int index2 = child.getNodeName().indexOf(":element");
                        if (index2 > -1) {
                            ogcPrefix = child.getNodeName().substring(0,index2+1);
                            break;
                        }
                    }
                }
            }

            // Get the child nodes of the root element
            Vector rootChildren = WfsUtil.getChildNodes(root,ogcPrefix + "element");
            
            // Look for the type name
            String typeName = null;
            if (rootChildren != null) {
                for (int i=0; i<rootChildren.size(); i++) {
                    Node rootChild = (Node) rootChildren.get(i);
                    String att = XMLDOMParser.getAttribute(rootChild, "name");
                    // The element whose name matches this feature type's name, ignoring case,
                    // supplies the type attribute.
                    if ((att != null) && (att.trim().equalsIgnoreCase(this.name))) {
                        att = XMLDOMParser.getAttribute(rootChild, "type");
                        if (att != null) {
                            // The type is normalized so it can be compared with complexType names,
                            // which are declared without a prefix.
                            typeName = Util.normalize(att.trim());
                            break;
                        }
                    }
                }
            }
            
            // Return if type name is not found
            if (typeName == null) {
                log.info("Unable to find feature type attribute.");
                return null;
            }

            // Get all the complex type nodes
            Vector complexTypeNodes = WfsUtil.getChildNodes(root,ogcPrefix+"complexType");
            
            // Get the specified complex type node
            Node complexNode = null;
            if (complexTypeNodes != null) {
                for (int i=0; i<complexTypeNodes.size(); i++) {
                    Node complexTypeNode = (Node) complexTypeNodes.get(i);
                    String att = XMLDOMParser.getAttribute(complexTypeNode, "name");
                    if ((att != null) && 
                        (att.trim().equalsIgnoreCase(typeName))) {
                        complexNode = complexTypeNode;
                        break;
                    }
                }
            }

            // Return if the complex node is not found
            if (complexNode == null) {
                log.info("Unable to find feature node.");
                return null;
            }

            // Get the complex content nodes
            Vector complexNodes = WfsUtil.getChildNodes(complexNode,ogcPrefix+"complexContent");
            // Only the first complexContent, extension and sequence are followed; others are
            // ignored.
            if (complexNodes == null) return null;
            
            // Get the extension nodes
            Vector extensionNodes = WfsUtil.getChildNodes((Node) complexNodes.get(0), ogcPrefix + "extension");
            if (extensionNodes == null) {
                log.info("Unable to find extension node.");
                return null;
            }
                
            // Get the sequence nodes
            Vector sequenceNodes = WfsUtil.getChildNodes((Node) extensionNodes.get(0), ogcPrefix + "sequence");
            if (sequenceNodes == null) {
                log.info("Unable to find sequence node.");
                return null;
            }
            
            // Get the element nodes
            Vector elementNodes = WfsUtil.getChildNodes((Node) sequenceNodes.get(0),ogcPrefix + "element");
            if (elementNodes == null) {
                log.info("Unable to find element nodes.");
                return null;
            }
            
            // Process element nodes
            for (int i=0; i<elementNodes.size(); i++) {
                Node eleNode = (Node) elementNodes.get(i);
                String type = null;

                // Check for the ref attribute
                String attributeName = XMLDOMParser.getAttribute(eleNode, "ref");
                // Elements referencing another declaration use the ref value as their type.
                // Non-gml refs are keyed by their normalized name, while gml refs keep the full
                // prefixed name as the key.
                if (attributeName != null) {    

                    // Non-gml references are keyed by their normalized name
                    if (attributeName.indexOf("gml:") == -1)
                        table.put(Util.normalize(attributeName), attributeName);
                    else
                        table.put(attributeName, attributeName);                    
                }
                else {

                    // Update the attribute name
                    attributeName = XMLDOMParser.getAttribute(eleNode, "name");
                    if (attributeName != null) {
                        
                        // Check for the type attribute
                        String typeAtt = XMLDOMParser.getAttribute(eleNode,"type");
                        // A type attribute takes precedence; otherwise the type is read from an
                        // inline simpleType restriction base or an inline complexType choice.
                        if (typeAtt != null) {
                            type = Util.normalize(typeAtt.trim());
                            table.put(attributeName.trim(),type);   
                        }

                        // Check for the simple type node
                        else {
                            Vector typeNodes = WfsUtil.getChildNodes(eleNode,ogcPrefix+"simpleType");
                            if (typeNodes != null) {
                                Vector restrictNodes = WfsUtil.getChildNodes((Node) typeNodes.get(0),ogcPrefix+"restriction");                                
                                if (restrictNodes != null) {
                                   typeAtt = XMLDOMParser.getAttribute((Node) restrictNodes.get(0),"base");
                                   if (typeAtt != null) {
                                       type = Util.normalize(typeAtt.trim());
                                       table.put(attributeName.trim(),type);
                                   }  
                                }
                            }

                            // Check for complex type node
                            else {
                                typeNodes = WfsUtil.getChildNodes(eleNode,ogcPrefix+"complexType");
                                if (typeNodes != null) {
                                    Node typeNode = (Node) typeNodes.get(0);
                                    Vector childNodes = WfsUtil.getChildNodes(typeNode,ogcPrefix+"choice");
                                    if (childNodes != null) {
                                        Node choiceNode = (Node) childNodes.get(0);
                                        NodeList eleChildNodes = choiceNode.getChildNodes();
                                        if (eleChildNodes != null) {
                                            type = null;
                                            for (int i1=0; i1<eleChildNodes.getLength(); i1++) {
                                                Node aChild = eleChildNodes.item(i1);
                                                if (Util.normalize(aChild.getNodeName()).equalsIgnoreCase("element")) {
                                                    typeAtt = XMLDOMParser.getAttribute(aChild,"ref");                                                                                                                            
                                                    if ((typeAtt != null) && (typeAtt.trim().length() > 0)) {
                                                        // Choice members are joined with commas, e.g. refs
                                                        // "gml:Point" and "gml:Polygon" give
                                                        // "gml:Point,gml:Polygon". gml refs keep their
                                                        // prefix, so the geometry check can match them.
                                                        if (type == null) {
                                                            if (typeAtt.indexOf("gml:") == -1)
                                                                type = Util.normalize(typeAtt.trim());
                                                            else
                                                                type = typeAtt.trim();
                                                        }
                                                        else {
                                                            if (typeAtt.indexOf("gml:") == -1)
                                                                type += "," + Util.normalize(typeAtt.trim());
                                                            else
                                                                type += "," + typeAtt.trim();                                                            
                                                        }
                                                    }                                                    
                                                }
                                            }
                                            if (type != null) 
                                                table.put(attributeName.trim(),type); 
                                        }                                                                               
                                    }
                                }
                            }
                        }    
                    }
                }
            }   
           
            // Return the attributes added to the Hashtable
            return table;       
        }
        catch (Exception e) {
            // Any parse or navigation exception, such as a null attribute, ends processing with
            // null, not a partial table.
            log.info("Exception in processAttributeTypesRequest: " + e.getMessage());
        }        
        return null;        
    }
}
