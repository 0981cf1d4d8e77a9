package oracle.sdovis.text;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import oracle.mapviewer.share.LabelingHints;
import oracle.mapviewer.share.style.TextStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.lbs.mapcommon.SphereCG;
import oracle.sdovis.SRS;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.text.jaxb.TextAttributesType;
import oracle.sdovis.theme.AnnotationTextThemeProducer;
import oracle.sdovis.util.GMLGeometryUtils;
import oracle.sdovis.util.StringOutputStream;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.CharacterSet;
import oracle.sql.Datum;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Runtime representation of composite annotation text, stored in <code>MDSYS.ST_ANNOTATION_TEXT</code> database objects.
 * <p>
 * 
 * An annotation text instance consists of one or more <b>elements</b>. 
 * Each element has the following components:
 * <ul>
 * <li> <b>Location</b>: a point that represents the text placement
 * <li> <b>Value</b>: the text string
 * <li> <b>Leader line</b>: a polyline that can point to an important location on the map
 * <li> <b>Attributes</b>: allows individual font and color attributes that override the text style of the annotation text theme.
 * </ul>
 *
 *<p>
 * An element is represented in a database <code>MDSYS.ST_AnnotationTextElement</code> object with the attributes 
 * value, location, leader line and attributes, in that order (any one of them can be <code>null</code>).
 *
 *<p>
 * The <b>Envelope</b> of <code>AnnotationText</code> object is an optional (can be <code>null</code>) 
 * MBR of the entire object, including all its elements. The envelope is represented as a database <code>ST_Geometry</code> object. 
 * <p>
 *
 * The {@link oracle.sdovis.text.AnnotationText} object in a database consists of the envelope and an
 * <code>ST_AnnotationTextElement_ARRAY</code> holding the elements.
 */
public class AnnotationText
{
	private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  JGeometry envelope = null;
  AnnotationTextElement[] elements = null;

  /**
   * Constructor with no arguments.
   */
  public AnnotationText()
  {
  }

  /**
   * Convert an Oracle STRUCT object to an annotation text object.
   */
  public final static AnnotationText load(STRUCT obj) throws SQLException
  {
    if (obj == null) return null;
    AnnotationText annoText = new AnnotationText();

    // Attribute order is fixed by the database type: index 0 is the envelope, index 1 the
    // element-array wrapper.
    Datum[] attribs = obj.getOracleAttributes();

    STRUCT envelopeSTGeom = (STRUCT)attribs[0];
    if (envelopeSTGeom != null)
    {
      annoText.envelope = JGeometry.load(envelopeSTGeom);
    }
    STRUCT eleObj  = (STRUCT)attribs[1];
    AnnotationTextElement ele = null; 

    if (eleObj != null)
    {
      Datum[] eleAtts = eleObj.getOracleAttributes();
      if (eleAtts != null)
      {
        // The wrapper STRUCT holds the element ARRAY as its only attribute.
        ARRAY aryObj = (ARRAY)eleAtts[0];
        if (aryObj != null)
        {
          Datum[] stObjs = aryObj.getOracleArray();
          if (stObjs != null)
          {
            int i = 0;
			// The JAXB context and unmarshaller are created lazily, at most once per call, and
			// only when some element carries attributes.
			JAXBContext jc = null;
			Unmarshaller unmarshaller = null;

            Vector v = new Vector();
            for(i = 0; i< stObjs.length; i++)
            {
              STRUCT st = (STRUCT)stObjs[i];

              Datum[] aList = st.getOracleAttributes();

              // Entries with no attribute list are skipped, so the result can hold fewer elements
              // than the array, and `i` in later log lines counts database positions, not result
              // positions.
              if (aList == null) continue;

              // Element attribute order is value, location, leader line, attributes; any of them
              // may be null and then stays unset.
              ele = new AnnotationTextElement();
              if (aList[0] != null)
                ele.setValue(aList[0].stringValue());
              if (aList[1] != null)
                ele.setLocation(JGeometry.load((STRUCT)aList[1]));
              if (aList[2] != null)
                ele.setLeaderLine(JGeometry.load((STRUCT)aList[2]));
              if (aList[3] != null)
              {
            	  try
            	  {
            	    if (jc == null)
            	    {
            	    	jc = JAXBContext.newInstance("oracle.sdovis.text.jaxb");
            	    	unmarshaller = jc.createUnmarshaller();
            	    }
            	    StringBuffer buf = new StringBuffer(aList[3].stringValue());
            	    SAXParserFactory spf = SAXParserFactory.newInstance();
            	    spf.setNamespaceAware(true);
            	    // DOCTYPE declarations are rejected so no external entities get resolved
            	    spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					// The double cast through JAXBElement<?> is needed because unmarshal returns
					// Object; a root of another type surfaces as a ClassCastException and is
					// handled by the catch below.
					@SuppressWarnings("unchecked")
					final JAXBElement<TextAttributesType> jje =
					  (JAXBElement<TextAttributesType>)(JAXBElement<?>)unmarshaller.unmarshal(
							  new SAXSource(spf.newSAXParser().getXMLReader(),
									  new InputSource(new StringReader(buf.toString()))));
                    TextAttributesType attTyp =
                      jje.getValue();

                    ele.setAttributes(attTyp);
            	  }
            	  catch (Exception ex)
            	  {
            		  // Do not halt the process...
            		  log.severe(ex.getMessage());
            		  log.info("Attributes for text element " + i + " are ignored.");
            	  }
              }
              v.add(ele);
            }
            // An empty vector leaves elements null rather than a zero-length array.
            annoText.setElements(v);
          }
        }
      }
    }
    return annoText;
  }

  /**
   * Creates a STRUCT object representing this ST_AnnotationText.
   * This object can be used for storing a geometry object in a database table, and will require a 
   * connection and the descriptor objects just for <code>AnnotationText</code>. If the same
   * connection is used for storing multiple annotation text objects in a loop, the array of descriptor 
   * objects can be retrieved just once outside the loop 
   * (using {@link oracle.sdovis.text.AnnotationText#getDBDescriptors}), and subsequently passed to this
   * method for each object to be converted. 
   *
   * @param conn A database connection. 
   * @param descriptors An array of ST_AnnotationText, ST_AnnotationTextElement_Array, ST_Annot_TextElement_Array, and ST_AnnotationTextElements descriptor objects.
   * 
   * @return oracle.sql.STRUCT an STRUCT object representing an AnnotationText object
   */
  public STRUCT store(Connection conn, Object[] descriptors) throws SQLException
  {
    STRUCT elementsStruct = null;
    STRUCT envelopeStruct = null;
    STRUCT[] elementStructs=null;
	
    StructDescriptor textDescriptor;
    StructDescriptor elementsDescriptor;
    ArrayDescriptor elementArrayDescriptor ;
    StructDescriptor elementDescriptor;

    if (descriptors == null 
    		|| descriptors.length != 4 )
    {
      textDescriptor = StructDescriptor.createDescriptor("MDSYS.ST_ANNOTATION_TEXT", conn);
      elementsDescriptor = StructDescriptor.createDescriptor("MDSYS.ST_ANNOTATIONTEXTELEMENT_ARRAY", conn);
      elementArrayDescriptor = ArrayDescriptor.createDescriptor("MDSYS.ST_ANNOT_TEXTELEMENT_ARRAY", conn);
      elementDescriptor  = StructDescriptor.createDescriptor("MDSYS.ST_ANNOTATIONTEXTELEMENT", conn);
    }
    else
    {
      // The casts assume getDBDescriptors order; a different order fails here with
      // ClassCastException.
      textDescriptor = (StructDescriptor)descriptors[0];
      elementsDescriptor = (StructDescriptor)descriptors[1];
      elementArrayDescriptor = (ArrayDescriptor)descriptors[2];
      elementDescriptor  = (StructDescriptor)descriptors[3];
    }
    // A four-entry array holding a null entry is not replaced and fails here.
    if (textDescriptor == null || elementsDescriptor == null 
    			              || elementArrayDescriptor == null || elementDescriptor == null)
    {
      throw new SQLException("st_annotation_text descriptors are not defined.");
    }
   
    if (envelope != null)
    {
      envelopeStruct = JGeometry.store(this.envelope, conn);
    }
    
    // With no elements elementStructs stays null, so the element ARRAY is built with a null element list.
    ARRAY elementArray = null; 
    if (elements != null)
    {
      if (elements.length >  0)
      {
        int k = 0;
        JAXBContext jc = null;
        Marshaller mar = null;
        elementStructs = new STRUCT[elements.length];
      
        // Character set -1 is passed to CharacterSet.make as the JDBC character set for the CHAR
        // values.
        CharacterSet cs = CharacterSet.make(-1);    	//jdbc character set to be used
        CHAR valueChar = null;
        STRUCT locationStruct = null;
        STRUCT leaderLineStruct = null;
        CHAR   attributesChar = null;

        for(k =0; k< elements.length; k++)
        {
          // Per-element holders are reset each pass so one element's value or geometry never
          // carries over to the next.
          valueChar = null;
          if (elements[k].getValue() != null)
        	valueChar  = new CHAR(elements[k].getValue(),cs);
          locationStruct = null;
          leaderLineStruct = null;
          attributesChar = null;
          
          if (elements[k].getLocation() != null)
            locationStruct = JGeometry.store(elements[k].getLocation(), conn);
          if (elements[k].getLeaderLine() != null)
            leaderLineStruct = JGeometry.store(elements[k].getLeaderLine(), conn);
          if (elements[k].getAttributes() != null)
          {
        	  try
        	  {
        	 	// The marshaller is created once on the first element with attributes and reused
        	 	// for the rest.
        	 	if (jc == null)
        	 	{
          	 	  jc = JAXBContext.newInstance("oracle.sdovis.text.jaxb");
     				mar = jc.createMarshaller();
     				//set jaxb property to enable formatted output
     				mar.setProperty("jaxb.formatted.output", new Boolean(true));
        	  }
        	  // Attributes are written under the unqualified root name textAttributes, the same
        	  // document shape that load reads back.
        	  StringOutputStream stos = new StringOutputStream(null);
        	  final JAXBElement<TextAttributesType> jje =
        	     new JAXBElement<TextAttributesType>(new QName(null,"textAttributes"), 
        	    	   		   TextAttributesType.class, elements[k].getAttributes());
        	  mar.marshal(jje, stos);
        	  String attributesXml = stos.getString();
        	  attributesChar = new CHAR(attributesXml,cs);
        	  }
        	  catch (Exception ex)
        	  {
        		  // Do not halt the process...
        		  log.severe(ex.getMessage());
        		  log.info("Unable to marshal attributes for text element " + k + ". Assigning null.");
        	  }
          }
          // Attribute order must match ST_ANNOTATIONTEXTELEMENT: value, location, leader line,
          // attributes.
          Object[] elementValues = new Object[4];
          elementValues[0] = valueChar;
          elementValues[1] = locationStruct;
          elementValues[2] = leaderLineStruct;
          elementValues[3] = attributesChar;

          elementStructs[k] = new STRUCT(elementDescriptor, conn, elementValues);
        }
      }
    }
    elementArray = new ARRAY(elementArrayDescriptor, conn, elementStructs);
    Object[] obs1 = new Object[1];
    obs1[0] = elementArray;
    elementsStruct = new STRUCT(elementsDescriptor, conn, obs1);

    // ST_ANNOTATION_TEXT takes the envelope first and the element wrapper second; a null envelope
    // is passed as null.
    Object[] obs2 = new Object[2];
    obs2[0] = envelopeStruct;
    obs2[1] = elementsStruct;
    return new STRUCT(textDescriptor, conn, obs2);
  }

  /**
   * Gets descriptor objects for {@link oracle.sdovis.text.AnnotationText}.
   * Before making calls to the store method to store multiple AnnotationText objects, these 
   * objects can be generated once, and passed to the store method, usually as an array. 
   *
   * @param conn Database connection.
   * 
   * @return a list of Descriptor objects
   */
  public static Object[] getDBDescriptors(Connection conn) throws SQLException
  {
    if (conn == null) return null;
    Object[] dbDescriptors = new Object[4];
    StructDescriptor sd1 = StructDescriptor.createDescriptor("MDSYS.ST_ANNOTATION_TEXT", conn);
    StructDescriptor sd2 = StructDescriptor.createDescriptor("MDSYS.ST_ANNOTATIONTEXTELEMENT_ARRAY", conn);
    ArrayDescriptor ad3 = ArrayDescriptor.createDescriptor("MDSYS.ST_ANNOT_TEXTELEMENT_ARRAY", conn);
    StructDescriptor sd6  = StructDescriptor.createDescriptor("MDSYS.ST_ANNOTATIONTEXTELEMENT", conn);
    dbDescriptors[0] = sd1;
    dbDescriptors[1] = sd2;
    dbDescriptors[2] = ad3;
    dbDescriptors[3] = sd6;

    return dbDescriptors;
  }

  /**
   * Returns the number of elements in the annotation text object.
   * @return number of elements
   */
  public int getNumberOfElements()
  {
    if (elements == null) return 0;
    return elements.length;
  }

  /**
   * Returns an array of {@link oracle.sdovis.text.AnnotationTextElement} objects.
   * @return elements
   */
  public AnnotationTextElement[] getElements()
  {
    return elements;
  }

  /**
   * Set array of annotation text elements.
   * @param e array of elements to set
   */
  public void setElements(AnnotationTextElement[] e)
  {
    this.elements = e;
  }

  /**
   * Set array of annotation text elements.
   * @param elementVector array of elements to set
   */
  public void setElements(Vector elementVector)
  {
	// Null or empty input normalises to a null array, so an empty object is always represented by
	// null elements.
	if (elementVector == null || elementVector.size() == 0)
	    this.elements = null;
    else
	    this.elements = (AnnotationTextElement[]) elementVector.toArray(new AnnotationTextElement[elementVector.size()]);
  }

  /**
   * Add an element to annotation text object.
   * @param ele element to add
   * @return true if element is added successfuly (or false if parameter is <code>null</code>).
   */
  public boolean addElement(AnnotationTextElement ele)
  {
    if (ele == null) return false;
    Vector v = new Vector();
    if (this.elements != null)
    {
      int i = 0;
      for(i = 0; i< elements.length; i++)
        v.add(elements[i]);
    }
    v.add(ele);
    this.setElements(v);
    return true;
  }

  /**
   * Removes the specific index from the annotation text object.
   * @param index index of the desired element
   * @return true if the element is successfully removed (or false if element doesn't exist)
   */
  public boolean removeElement(int index)
  {
  
    if (elements == null || elements.length == 0) return false;
    if (index <0 || index >= elements.length) return false;
    Vector v = new Vector();
    int i = 0;
    for(i = 0; i< elements.length; i++)
    {
      if (index != i)
        v.add(elements[i]);
    }
    this.setElements(v);
    return true;
  }

  /**
   * Get the stored envelope for Annotation Text.
   * @return the stored envelope
   */
  public JGeometry getEnvelope()
  {
    return envelope;
  }

  /**
   * Set the envelope for Annotation Text.
   * @param mbr the mbr containing all elements
   */
  public void setEnvelope(JGeometry mbr)
  {
    this.envelope = mbr;
  }

  /**
   * Returns the stored MBR.
   * @return the stored MBR
   */
  public Rectangle2D getMBR()
  {
	  if (envelope == null || envelope.getMBR()==null) return null;
	  double[] mbr = envelope.getMBR();
	  return new Rectangle2D.Double(
		  mbr[0], // minx
		  mbr[1], // miny
		  mbr[2]-mbr[0], // width
		  mbr[3]-mbr[1]); // height
  }

  /**
   * Returns an element location.
   * @param index index of the element
   * @return the location associated with specific element
   */
  public JGeometry getElementLocation(int index)
  {
    if (elements == null || elements.length == 0) return null;
    if (index <0 || index >= elements.length) return null;

    return elements[index].getLocation();
  }

  /**
   * Sets an element location.
   * @param index index of the element
   * @param jGeom location to set
   * @return true if location is set successfuly
   */
  public boolean setElementLocation(int index, JGeometry jGeom)
  {
    if (elements == null || elements.length == 0) return false;
    // Unlike setElementLeaderLine, a null location is rejected and nothing is changed.
    if (jGeom == null) return false;
    if (index <0 || index >= elements.length) return false;
    elements[index].setLocation(jGeom);
    return true;
  }

  /**
   * Returns an element leader line.
   * @param index index of the element
   * @return the leader line associated with specific element
   */
  public JGeometry getElementLeaderLine(int index)
  {
      if (elements == null || elements.length == 0) return null;
      if (index <0 || index >= elements.length) return null;
      return elements[index].getLeaderLine();
  }

  /**
   * Sets an element leader line.
   * @param index index of the element
   * @param leaderLine leader line to set
   * @return true if leader line is set successfuly
   */
  public boolean setElementLeaderLine(int index, JGeometry leaderLine)
  {
      if (elements == null || elements.length == 0) return false;
      if (index <0 || index >= elements.length) return false;
      elements[index].setLeaderLine(leaderLine);
      return true;
  }

  /**
   * Returns text attributes for the element.
   * @param index index of the element
   * @return the text attributes of the element
   */
  public TextAttributesType getElementAttributes(int index)
  {
    if (elements == null || elements.length == 0) return null;
    if (index <0 || index >= elements.length) return null;
    return elements[index].getAttributes();
  }

  /**
   * Returns text attributes. If text attributes are null, uses the annotation text default text attributes value.
   * @param index index of the element
   * @param attributes  the text attributes of annotation text object
   * @return  text attributes for the element.
   */
  public TextAttributesType getOGCElementAttributes(int index, TextAttributesType attributes)
  {
     TextAttributesType attributesAnnotationTextElement = getElementAttributes(index);
     if(attributesAnnotationTextElement == null)
       return attributes;
     else     
        return attributesAnnotationTextElement;
  }

  /**
   * Set text attributes for the element.
   * @param index index of the element
   * @param attribs text attributes to set
   * @return true if text attributes are set successfuly
   */
  public boolean setElementAttributes(int index, TextAttributesType attribs)
  {
    if (elements == null || elements.length == 0) return false;
    if (index <0 || index >= elements.length) return false;
    elements[index].setAttributes(attribs);
    return true;
  }

  /**
   * Returns text string of annotation text element. Shall be used to display the text stored in the annotation text element's label value, but can return null.
   * @param index index of the element
   * @return text string
   */
  public String getElementValue(int index)
  {
    if (elements == null || elements.length == 0) return null;
    if (index <0 || index >= elements.length) return null;
    return elements[index].getValue();
  }


  /**
   * Returns text string of annotation text element. Shall be used to display the text stored in the annotation text element's label value, but return the default value if text is null.
   * @param index index of the element
   * @param defaultValue default value to use
   * @return text string
   */
  public String getOGCElementValue(int index, String defaultValue)
  {
    String value=getElementValue(index);
    if (value == null)
    	for (int i=index-1;i>(-1);i--)
    	{
        value=getElementValue(i);
        if (value !=null) break;
    	}
    if (value == null) return defaultValue;
    return value;
  }


  /**
   * Sets an element value string.
   * @param index index of the element
   * @param valueString value string to be set
   * @return true if value has been set successfully
   */
  public boolean setElementValue(int index, String valueString)
  {
      if (elements == null || elements.length == 0) return false;
      if (index <0 || index >= elements.length) return false;
      elements[index].setValue(valueString);
      return true;
  }

  /**
   * Return an element.
   * @param index index of the element
   * @return the element [see {@link oracle.sdovis.text.AnnotationTextElement}]
   */
  public AnnotationTextElement getElement(int index)
  {
    if (elements == null || elements.length == 0) return null;
    if (index <0 || index >= elements.length) return null;

    return elements[index];
  }

  /**
   * Update stored envelope of Annotation Text.
   * @param defaultValue    default value, if text value for one of its elements is null [optional] 
   * @param screenMeterws   scale denominator to use for sizing the text values
   * @param attributes  text attributes when display AnnotationText object [optional] 
   * @param geodeticData true if data in original srid is in geodetic (longitude/latitude) values
   * @param srid to be used for updating AnnotationText envelope
   * 
   * @return JGeometry the updated envelope (as a rectangle)
   */
  public JGeometry updateEnvelope(String defaultValue, double screenMeterws, TextAttributesType attributes, 
		  					boolean geodeticData, int srid)
  {
	  	Rectangle2D mbr = this.getElementsMBR(defaultValue, screenMeterws, attributes, geodeticData);
	  	
  		double[] elemMBRMin = null;
	  	double[] elemMBRMax = null;
  		
	  	if (mbr == null)
	  	  envelope = null;
	  	else
	  	{
	  		elemMBRMin = new double[2];
	  		elemMBRMin[0] = mbr.getMinX();
	  		elemMBRMin[1] = mbr.getMinY();
	  		elemMBRMax = new double[2];
	  		elemMBRMax[0] = mbr.getMaxX();
	  		elemMBRMax[1] = mbr.getMaxY();
	  		
	  		this.envelope = new JGeometry(
			  elemMBRMin[0],
			  elemMBRMin[1],
			  elemMBRMax[0],
			  elemMBRMax[1],
			  srid);
	  	}
	  
	  	return envelope;
  }

  /**
   * Get the real MBR for all elements of the annotation text.
   * @param defaultValue default value, if text value for one of its elements is null [optional]
   * @param scaleDenominator scale denominator to use for sizing the text values
   * @param attributes text attributes when displays AnnotationText object [optional]
   * @param isGeodeticData true if data in original srid is in geodetic (longitude/latitude) values
   * @return the real MBR for all elements of the annotation text.
   */
  public Rectangle2D getElementsMBR(String defaultValue, double scaleDenominator, TextAttributesType attributes, 
		  											boolean isGeodeticData)
  {
	  Rectangle2D mbr = null;
	  double minx = Double.POSITIVE_INFINITY;
	  double miny = Double.POSITIVE_INFINITY;
	  double maxx = Double.NEGATIVE_INFINITY;
	  double maxy = Double.NEGATIVE_INFINITY;

	  if (elements == null || elements.length == 0) return null;
   
	  for (int j=0;j<elements.length;j++)
	  {
		 Rectangle2D elemR=getElementMBR(j, defaultValue, scaleDenominator, attributes,isGeodeticData);
	  	
		 if(elemR == null) continue;
	  		
		 if (j==0)
		 {
		    minx =  elemR.getMinX();
		     maxx =  elemR.getMaxX();
		     miny =  elemR.getMinY();
		     maxy =  elemR.getMaxY();
		 }
		 else
		 {
		     minx = Math.min(minx,  elemR.getMinX());
		     maxx = Math.max(maxx,  elemR.getMaxX());
		     miny = Math.min(miny,  elemR.getMinY());
		     maxy = Math.max(maxy,  elemR.getMaxY());
		 }
	  }
  
	  if (minx > maxx || miny > maxy) return null;
	  
	  mbr= new Rectangle2D.Double(minx, miny, maxx-minx, maxy-miny);
	  return mbr;
  }


  /**
   * Get the real MBR for a specific element of the annotation text.
   * @param index the index of the element
   * @param defaultValue default value, if text value for the element is null [optional]
   * @param scaleDenominator scale denominator to use for sizing the text value
   * @param attributes text attributes when displays AnnotationText object [optional]
   * @param isGeodeticData true if data in original SRID is in geodetic (longitude/latitude) values
   * @return the real MBR for ONE element of the annotation text.
   */
  public Rectangle2D getElementMBR(int index, String defaultValue, double scaleDenominator, TextAttributesType attributes, 
		  			boolean isGeodeticData)
  {
    double minx = Double.POSITIVE_INFINITY;
    double miny = Double.POSITIVE_INFINITY;
    double maxx = Double.NEGATIVE_INFINITY;
    double maxy = Double.NEGATIVE_INFINITY;

    if (elements == null || elements.length == 0) return null;
    if (index <0 || index >= elements.length) return null;

    JGeometry loc = elements[index].getLocation();
    if (loc == null) return null;

    double dx = 0.0d;
    double dy = 0.0d;

    double[] geomMBR = loc.getMBR();
    if (geomMBR != null)
    {
    	minx = geomMBR[0];
    	maxx = geomMBR[2];
    	miny = geomMBR[1];
    	maxy = geomMBR[3];
    	// dx and dy hold the location centre but are not used further in this method.
    	dx = minx + (maxx-minx)/2.0d;
    	dy = miny + (maxy-miny)/2.0d;
    }

    JGeometry leaderLine = elements[index].getLeaderLine();
    if (leaderLine != null)
    {
      double[] leaderLineMBR = leaderLine.getMBR();
      if (leaderLineMBR != null)
      {
	       minx = Math.min(minx, leaderLineMBR[0]);
	       maxx = Math.max(maxx, leaderLineMBR[2]);
	       miny = Math.min(miny, leaderLineMBR[1]);
	       maxy = Math.max(maxy, leaderLineMBR[3]);
      }
    }

    Rectangle2D textMBR = getElementValueMBR(index,defaultValue,scaleDenominator,attributes, isGeodeticData);

    if (textMBR != null)
    {
  	  minx = Math.min(minx, textMBR.getMinX());
  	  maxx = Math.max(maxx, textMBR.getMaxX());
  	  miny = Math.min(miny, textMBR.getMinY());
  	  maxy = Math.max(maxy, textMBR.getMaxY());
    }

    if (minx > maxx || miny > maxy) return null;

    return new Rectangle2D.Double(minx, miny, maxx-minx, maxy-miny);
  }


  /**
   * Get a MBR of text value of one element of the annotation text.
   * @param elementIndex index of the element
   * @param defaultValue default value, if text value for an element is null [optional]
   * @param scaleDenominator scale denominator to use for sizing the text value
   * @param attributes text attributes when displays AnnotationText object [optional]
   * @param isGeodeticData true if data in original SRID is in geodetic (longitude/latitude) values
   * @return a MBR of text value of one element of the annotation text.
   */
  public Rectangle2D getElementValueMBR(int elementIndex, String defaultValue, double scaleDenominator, 
		  							TextAttributesType attributes, boolean isGeodeticData)
  {
	  Rectangle2D valueMBR = null;
	 
	  if (Double.isNaN(scaleDenominator) || scaleDenominator < 1) return valueMBR;

	  JGeometry loc = getElementLocation(elementIndex);
	  
	  String value = getOGCElementValue(elementIndex, defaultValue);
	  
	  if (value == null || loc == null) return valueMBR;
	  
	  double dx = 0.0d;
	  double dy = 0.0d;
   
	  if (loc != null)
	  {	
		  double[] geomMBR = loc.getMBR();
		  if (geomMBR != null)
		  {
			  dx = geomMBR[0] + (geomMBR[2] - geomMBR[0])/2.0d;
			  dy = geomMBR[1] + (geomMBR[3] - geomMBR[1])/2.0d;
		  }
	  }

	  TextAttributesType v = getOGCElementAttributes(elementIndex, attributes);
	  if (v==null) return valueMBR;

	  StyleText st = AnnotationTextThemeProducer.getTextStyle(v);
	  if (st == null || st.getFont() == null) return valueMBR;

	  // The outline is measured in the style's font units, i.e. screen pixels, and scaled to
	  // ground units below.
	  Shape stringOutline = StyleText.getStringOutline(value, (TextStyleModel)st.getModel(), null);

	  // Get the bounding box of the text string in the default font
	  Rectangle2D r2D = stringOutline.getBounds2D();

	  // ground size of one screen pixel at this scale
	  double factor = scaleDenominator * 0.0254 / SRS.getDPI();
	  
	  if (isGeodeticData)
	  {
		  // For geodetic data the metre size is converted to an angular size so it is in the same
		  // units as longitude/latitude ordinates.
		  factor = SphereCG.convertRadius(0, 0, factor);
	  }		  
	  
	  double ancX = dx;
	  double ancY = dy;
	  
	  //show vertical & horizontal text position according to the loaded alignment hints
	  LabelingHints lblHints = ((TextStyleModel)st.getModel()).getLabelingHints(); 
	  
	  // Missing alignment hints default to centre and middle, keeping the text centred on the
	  // anchor.
	  Object hAlignValue = lblHints.get(LabelingHints.KEY_OPOINT_HALIGN);
	  Object vAlignValue = lblHints.get(LabelingHints.KEY_OPOINT_VALIGN);

	  if(hAlignValue == null) hAlignValue  = LabelingHints.VALUE_OPOINT_HALIGN_CENTER;
	  if(vAlignValue == null) vAlignValue  = LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE;

	  double width = r2D.getWidth() * factor;
	  double height = r2D.getHeight() * factor;

	  double adjX = 0.0d;
	  double adjY = 0.0d;

	  // Hint values are compared by reference, so only the shared LabelingHints constants match;
	  // any other value falls to the last branch (end, or bottom).
	  if (LabelingHints.VALUE_OPOINT_HALIGN_CENTER == hAlignValue)
		  adjX = ancX;
	  else if (LabelingHints.VALUE_OPOINT_HALIGN_START == hAlignValue)
		  adjX = ancX + width/2.0;
	  else
		  adjX = ancX - width/2.0;

	  if (LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE == vAlignValue)
		  adjY = ancY;
	  else if (LabelingHints.VALUE_OPOINT_VALIGN_TOP == vAlignValue)
		  adjY = ancY - (height/2.0);
	  else
		  adjY = ancY + height/2.0;

	  valueMBR = new Rectangle2D.Double((adjX-width/2.0), (adjY-height/2.0), width, height);
	  // For an oriented point the box is rotated about the location centre, and the result is the
	  // axis-aligned MBR of the rotated box, which is larger than the unrotated one unless the
	  // angle is a multiple of 90 degrees.
	  if (loc.isOrientedPoint())
	  {
		  JGeometry centerLine = new JGeometry(adjX-width/2.0,adjY-height/2.0,adjX+width/2.0,adjY+height/2.0,loc.getSRID());
		  double[] locOrdArr = loc.getOrdinatesArray();
		  int sr = loc.getDimensions();
		  // The orientation vector follows the first point's sr ordinates; atan2(y, x) gives its
		  // angle, e.g. vector (0, 1) gives pi/2, i.e. 90 degrees after conversion.
		  double polar = Math.atan2(locOrdArr[sr + 1], locOrdArr[sr]); //entire text value can be rotated clockwise/counterclockwise
		  
		  JGeometry newMBR = Util.rotateGeometry(centerLine, dx, dy, polar * 180.0d / Math.PI);
		  if(newMBR != null){
			  double[] newMBRArr = newMBR.getMBR();
			  // If rotation yields nothing usable the unrotated box is kept.
			  if (newMBRArr  != null)
				valueMBR = new Rectangle2D.Double(newMBRArr[0],newMBRArr[1],newMBRArr[2]-newMBRArr[0],newMBRArr[3]-newMBRArr[1]);
		  }

	  }
	  
	  return(valueMBR);
  }

  
  /**
   * Get a MBR of text value of all elements of the annotation text.
   * @param defaultValue default value, if text value for an element is null [optional]
   * @param attributes text attributes when displays AnnotationText object [optional]
   * @param scaleDenominator factor applied to the text size
   * @return a MBR of text value of all elements of the annotation text.
   */
  public Rectangle2D getElementsMBR(String defaultValue, TextAttributesType attributes, double scaleDenominator)
  {
	  Rectangle2D mbr = null;
	  double minx = Double.POSITIVE_INFINITY;
	  double miny = Double.POSITIVE_INFINITY;
	  double maxx = Double.NEGATIVE_INFINITY;
	  double maxy = Double.NEGATIVE_INFINITY;

	  if (elements == null || elements.length == 0) return null;
   
	  for (int j=0;j<elements.length;j++)
	  {
		 Rectangle2D elemR=getElementMBR(j, defaultValue, attributes, scaleDenominator);
	  	
		 if(elemR == null) continue;
	  		
		 if (j==0)
		 {
		     minx =  elemR.getMinX();
		     maxx =  elemR.getMaxX();
		     miny =  elemR.getMinY();
		     maxy =  elemR.getMaxY();
		 }
		 else
		 {
		     minx = Math.min(minx,  elemR.getMinX());
		     maxx = Math.max(maxx,  elemR.getMaxX());
		     miny = Math.min(miny,  elemR.getMinY());
		     maxy = Math.max(maxy,  elemR.getMaxY());
		 }
	  }
  
	  if (minx > maxx || miny > maxy) return null;
	  
	  mbr= new Rectangle2D.Double(minx, miny, maxx-minx, maxy-miny);
	  return mbr;
  }


  /**
   * Get a MBR of text value of one element of the annotation text.
   * @param index index of the element
   * @param defaultValue default value, if text value for an element is null [optional]
   * @param attributes text attributes when displays AnnotationText object [optional]
   * @param scaleDenominator factor applied to the text size
   * @return a MBR of text value of one element of the annotation text.
   */
  public Rectangle2D getElementMBR(int index, String defaultValue, TextAttributesType attributes, double scaleDenominator)
  {
    double minx = Double.POSITIVE_INFINITY;
    double miny = Double.POSITIVE_INFINITY;
    double maxx = Double.NEGATIVE_INFINITY;
    double maxy = Double.NEGATIVE_INFINITY;

    if (elements == null || elements.length == 0) return null;
    if (index <0 || index >= elements.length) return null;

    JGeometry loc = elements[index].getLocation();
    if (loc == null) return null;

    double dx = 0.0d;
    double dy = 0.0d;

    double[] geomMBR = loc.getMBR();
    if (geomMBR != null)
    {
    	minx = geomMBR[0];
    	maxx = geomMBR[2];
    	miny = geomMBR[1];
    	maxy = geomMBR[3];
    	dx = minx + (maxx-minx)/2.0d;
    	dy = miny + (maxy-miny)/2.0d;
    }

    JGeometry leaderLine = elements[index].getLeaderLine();
    if (leaderLine != null)
    {
      double[] leaderLineMBR = leaderLine.getMBR();
      if (leaderLineMBR != null)
      {
	       minx = Math.min(minx, leaderLineMBR[0]);
	       maxx = Math.max(maxx, leaderLineMBR[2]);
	       miny = Math.min(miny, leaderLineMBR[1]);
	       maxy = Math.max(maxy, leaderLineMBR[3]);
      }
    }

    Rectangle2D textMBR = getElementValueMBR(index,defaultValue,attributes,scaleDenominator);

    if (textMBR != null)
    {
  	  minx = Math.min(minx, textMBR.getMinX());
  	  maxx = Math.max(maxx, textMBR.getMaxX());
  	  miny = Math.min(miny, textMBR.getMinY());
  	  maxy = Math.max(maxy, textMBR.getMaxY());
    }

    if (minx > maxx || miny > maxy) return null;

    return new Rectangle2D.Double(minx, miny, maxx-minx, maxy-miny);
  }


  /**
   * Get a MBR of text value of one element of the annotation text
   * @param i index of the element
   * @param defaultValue default value, if text value for an element is null [optional]
   * @param attributes text attributes when displays AnnotationText object [optional]
   * @param scaleDenominator factor applied to the text size
   * @return text value of the one element of the annotation text.
   */
  public Rectangle2D getElementValueMBR(int i, String defaultValue, TextAttributesType attributes, 
		  			double scaleDenominator)
  {
	  Rectangle2D mbr = null;
	 
	  if (Double.isNaN(scaleDenominator) || scaleDenominator <= 0) return mbr;

	  JGeometry loc = getElementLocation(i);
	  
	  String value = getOGCElementValue(i, defaultValue);
	  
	  if (value == null || loc == null) return mbr;
	  
	  double dx = 0.0d;
	  double dy = 0.0d;
   
	  if (loc != null)
	  {	
		  double[] geomMBR = loc.getMBR();
		  if (geomMBR != null)
		  {
			  dx = geomMBR[0] + (geomMBR[2] - geomMBR[0])/2.0d;
			  dy = geomMBR[1] + (geomMBR[3] - geomMBR[1])/2.0d;
		  }
	  }

	  // Same precedence as getOGCElementAttributes: element attributes first, then the passed
	  // ones.
	  TextAttributesType v = getElementAttributes(i);
	  if (v==null) v = attributes;
	  if (v==null) return mbr;

	  StyleText st = AnnotationTextThemeProducer.getTextStyle(v);
	  if (st == null || st.getFont() == null) return mbr;

	  Shape stringOutline = StyleText.getStringOutline(value, (TextStyleModel)st.getModel(), null);

	  // Get the bounding box of the text string in the default font
	  Rectangle2D r2D = stringOutline.getBounds2D();

	  // No DPI or geodetic conversion here; outline units are multiplied by the factor as given.
	  double factor = scaleDenominator;
	  
	  double ancX = dx;
	  double ancY = dy;
	  
	  //show vertical & horizontal text position according to the loaded alignment hints
	  LabelingHints lblHints = ((TextStyleModel)st.getModel()).getLabelingHints(); 
	  
	  Object hAlignValue = lblHints.get(LabelingHints.KEY_OPOINT_HALIGN);
	  Object vAlignValue = lblHints.get(LabelingHints.KEY_OPOINT_VALIGN);

	  if(hAlignValue == null) hAlignValue  = LabelingHints.VALUE_OPOINT_HALIGN_CENTER;
	  if(vAlignValue == null) vAlignValue  = LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE;

	  double width = r2D.getWidth() * factor;
	  double height = r2D.getHeight() * factor;

	  double adjX = 0.0d;
	  double adjY = 0.0d;

	  if (LabelingHints.VALUE_OPOINT_HALIGN_CENTER == hAlignValue)
		  adjX = ancX;
	  else if (LabelingHints.VALUE_OPOINT_HALIGN_START == hAlignValue)
		  adjX = ancX + width/2.0;
	  else
		  adjX = ancX - width/2.0;

	  if (LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE == vAlignValue)
		  adjY = ancY;
	  else if (LabelingHints.VALUE_OPOINT_VALIGN_TOP == vAlignValue)
		  adjY = ancY - (height/2.0);
	  else
		  adjY = ancY + height/2.0;

	  mbr = new Rectangle2D.Double((adjX-width/2.0), (adjY-height/2.0), width, height);
	  if (loc.isOrientedPoint())
	  {
		  JGeometry centerLine = new JGeometry(adjX-width/2.0,adjY-height/2.0,adjX+width/2.0,adjY+height/2.0,loc.getSRID());
		  double[] locOrdArr = loc.getOrdinatesArray();
		  int sr = loc.getDimensions();
		  double polar = Math.atan2(locOrdArr[sr + 1], locOrdArr[sr]); //entire text value can be rotated clockwise/counterclockwise
		  
		  JGeometry newMBR = Util.rotateGeometry(centerLine, dx, dy, polar * 180.0d / Math.PI);
		  if(newMBR != null){
			  double[] newMBRArr = newMBR.getMBR();
			  if (newMBRArr  != null)
				mbr = new Rectangle2D.Double(newMBRArr[0],newMBRArr[1],newMBRArr[2]-newMBRArr[0],newMBRArr[3]-newMBRArr[1]);
		  }

	  }
	  
	  return(mbr);
  }

  /**
   * Get an XML string representation of the annotation text.
   * Only the elements of the annotation text that contain any of its components is converted to an XML string.
   *
   * @return An XML string representation of the annotation text
   */
  public String toXML() 
  {
  	String indent1 = "\t";
  	String indent2 = "\t\t";
  	String indent3 = "\t\t\t";
  	String indent4 = indent3+indent1;
  	  
	StringBuilder buf = new StringBuilder();
	buf.append("<annotation_text>\n");
  	
	/***************************** Envelope **********************************************************/
	
	if(this.getEnvelope() != null)
		try
		{
			// A geometry that fails GML conversion is omitted instead of failing the whole
			// document.
			String envelope = GMLGeometryUtils.toGML(this.getEnvelope());
			if(envelope != null && !envelope.isEmpty())
			{
				buf.append(indent1 + "<envelope>\n");
				buf.append(indent2 + envelope + "\n");
				buf.append(indent1 + "</envelope>\n");
			}
		}
		catch (Exception e)
		{
		  e.printStackTrace();
		}
  	
	/*************************************** Elements - start ***************************************************/

  	if(this.getNumberOfElements() > 0)
    {
		JAXBContext jc = null;
		Marshaller mar = null;
  		
  		buf.append(indent1 + "<elements>\n");
  		AnnotationTextElement[] atElements = this.getElements();
  		if(atElements != null && atElements.length > 0)
  			for(AnnotationTextElement iElement : atElements)
  			{
  				/************************       Element - start    ************************************/
  				buf.append(indent2 + "<element>\n");
  				if(iElement.getLocation() != null)
  				{
					try
					{
						String elemLoc = GMLGeometryUtils.toGML(iElement.getLocation());
						if(elemLoc != null && !elemLoc.isEmpty())
						{
							buf.append(indent3 + "<location>\n");
							buf.append(indent4 + elemLoc + "\n");
							buf.append(indent3 + "</location>\n");
						}
					}
					catch (Exception e)
					{
					  e.printStackTrace();
					}  					
  				}
				if(iElement.getValue() != null)
  					buf.append( indent3 + "<text_value>" + iElement.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</text_value>\n");
				if(iElement.getLeaderLine() != null)
  				{
					try
					{
						String elemLeader = GMLGeometryUtils.toGML(iElement.getLeaderLine());
						if(elemLeader != null && !elemLeader.isEmpty())
						{
							buf.append(indent3 + "<leader_line>\n");
							buf.append(indent4 + elemLeader + "\n");
							buf.append(indent3 + "</leader_line>\n");
						}
					}
					catch (Exception e)
					{
					  e.printStackTrace();
					}  					
  				}
          
				if(iElement.getAttributes() != null)
  				{
					try
					{
						if (jc == null)
						{
						  jc = JAXBContext.newInstance("oracle.sdovis.text.jaxb");
						  mar = jc.createMarshaller();
						  //set jaxb property to enable formatted output
						  mar.setProperty("jaxb.formatted.output", true);
						}

						StringOutputStream stos = new StringOutputStream(null);

						final JAXBElement<TextAttributesType> jje = 
							new JAXBElement<TextAttributesType>(new QName(null,"textAttributes"), 
								TextAttributesType.class, iElement.getAttributes());
						mar.marshal(jje, stos);

						String s1 = stos.getString();
						if(s1 != null && !s1.isEmpty())
						{
							buf.append(indent3 + "<text_attributes>\n");
							// Attributes are wrapped in CDATA so the nested XML is kept as one
							// text node that the reader can take from getFirstChild.
							buf.append(indent4+  "<![CDATA[" + s1 + "]]>\n");
							buf.append(indent3 + "</text_attributes>\n");
						}
					}
					catch (JAXBException jaxbE)
					{
						// Do not halt the process...
						jaxbE.printStackTrace();
					}
					
  				}
  				buf.append(indent2 + "</element>\n");
  			}
  			buf.append(indent1 + "</elements>\n");
    }
  	
	/*************************************** Elements - end *****************************************************/

	  //closing tag
	  buf.append("</annotation_text>");

  	return buf.toString();
   }

	/**
	 * Returns AnnotationText object, created from a text string with XML-formatted Annotation Text representation.
	 * @param xmlNode contains the XML fragment with an Annotation Text object.
	 * @return an Annotation Text object, created from an XML fragment of its string representation.
	 */
	public static AnnotationText fromXMLNodeToAnnotationText(Node xmlNode) throws Exception
	{
		JGeometry envelopeGeometry=null;
		JGeometry elementGeometry=null;
		JGeometry elementLeaderLine=null;

		AnnotationTextElement ele = null;

		JAXBContext jc = null;
		Unmarshaller unmarshaller = null;
			
		if(xmlNode==null || xmlNode.getNodeName() == null)
			return(null);
			
		//get local name of annotation_text object
		String atName = xmlNode.getNodeName();
		
		// Any namespace prefix is dropped before comparing the root name.
		if(atName.indexOf(":")>=0)
			atName = atName.substring(atName.indexOf(":")+1);
		if(!atName.equalsIgnoreCase("annotation_text"))
			//wrong object - return null
			return(null);

		AnnotationText anText = new AnnotationText();
	  	
		//***************** envelope ***************
		
		Node elementAtTemp = XMLDOMParser.getSubElement(xmlNode,"envelope");

		if(elementAtTemp != null)
		{
			if(elementAtTemp.getFirstChild() != null)
			{
				envelopeGeometry = GMLGeometryUtils.parseGML(elementAtTemp);
				if(envelopeGeometry != null)
					anText.setEnvelope(envelopeGeometry);
			}
		}

		//***************** elements - start***************
		
		elementAtTemp = XMLDOMParser.getSubElement(xmlNode,"elements");

		if(elementAtTemp == null)
			//no 'elements' element - return anText;
			return(anText);
	
		// Only direct element children are read; each becomes one element even if all of its parts
		// are missing.
		ArrayList elementsList = XMLDOMParser.getSubElements(elementAtTemp,"element");

		if(elementsList == null)
			//no elements - return anText;
			return(anText);

		if (elementsList.size() > 0) {
			for (int ii = 0; ii < elementsList.size(); ii++) {
				ele = null;

				Node elementAttribsTemp = (Node) elementsList.get(ii);

				ele = new AnnotationTextElement();
				elementGeometry = null;
				elementLeaderLine = null;

				Node textLocNode = XMLDOMParser.getSubElement(elementAttribsTemp, "location");
				if (textLocNode != null) {
					if (textLocNode.getFirstChild() != null) {
						elementGeometry = GMLGeometryUtils.parseGML(textLocNode);
						if (elementGeometry != null)
							ele.setLocation(elementGeometry);
					}
				}

				Node textValueNode = XMLDOMParser.getSubElement(elementAttribsTemp, "text_value");
				if (textValueNode != null) {
					if (textValueNode.getFirstChild() != null) {
						// Only the first child node is read, so a value split across several text
						// nodes keeps just its first part.
						String value = textValueNode.getFirstChild().getNodeValue();
						ele.setValue(value);
					}
				}

				Node leaderLineNode = XMLDOMParser.getSubElement(elementAttribsTemp, "leader_line");
				if (leaderLineNode != null) {
					if (leaderLineNode.getFirstChild() != null) {
						elementLeaderLine = GMLGeometryUtils.parseGML(leaderLineNode);
						if (elementLeaderLine != null)
							ele.setLeaderLine(elementLeaderLine);
					}
				}

				String elemAttribs = null;

				Node attribsTempNode = XMLDOMParser.getSubElement(elementAttribsTemp, "text_attributes");
				if (attribsTempNode != null) {
					if (attribsTempNode.getFirstChild() != null) {
						// The attribute document is expected as the first child, as the CDATA
						// written by toXML.
						elemAttribs = attribsTempNode.getFirstChild().getNodeValue();
					}
				}
				if (elemAttribs != null)
				{
					// Trimming removes the indentation toXML adds around the CDATA content.
					String s1 = elemAttribs.trim();
					
					try
					{
						if (jc == null) {
						  jc = JAXBContext.newInstance("oracle.sdovis.text.jaxb");
						  unmarshaller = jc.createUnmarshaller();	                    					
						}
						StringBuffer buf = new StringBuffer(s1);
						SAXParserFactory spf = SAXParserFactory.newInstance();
						spf.setNamespaceAware(true);
						// DOCTYPE declarations are rejected so no external entities get resolved
						spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						@SuppressWarnings("unchecked")
						final JAXBElement<TextAttributesType> jje =
								(JAXBElement<TextAttributesType>)unmarshaller.unmarshal(new SAXSource(spf.newSAXParser().getXMLReader(),
										new InputSource(new StringReader(buf.toString()))));
						if(jje != null)
							ele.setAttributes(jje.getValue());
					}
					catch(Exception ex)
					{
						//continue even when there are errors in the Text Attributes
						log.warning("Text attributes of element [" + ii + "]. " + ex.getMessage());
					}
				}

				// addElement copies the whole array each time, so reading n elements costs
				// quadratic copying.
				anText.addElement(ele);

			}
		}

		return(anText);
	}
	
}
