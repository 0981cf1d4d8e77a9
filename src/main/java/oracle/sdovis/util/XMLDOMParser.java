/*
 * Parses XML text into a DOM tree with a JAXP builder that drops comments, merges CDATA into text,
 * keeps namespaces and rejects every external entity through MyResolver. An instance is used in
 * order: construct, call parse with a Reader or String, then query the stored document by tag
 * name, while close clears both builder and document. Queries made before a successful parse, or
 * after close, dereference a null document. Static helpers work on any Node: they pick children or
 * descendants by name, read values and attributes, print nodes to standard output and serialize a
 * node back to an XML string.
 */
package oracle.sdovis.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is used to parse XML documents into a DOM Document object. 
 */
public class XMLDOMParser
{

  /**
   * Result of the last successful parse; null before the first one and after close, and every
   * instance query dereferences it.
   */
  Document doc;
  /**
   * Builder created once by the constructor and reused by every parse call on this instance.
   */
  DocumentBuilder parser;

  /**
   * The default constructor. This class is useful to parse an xml reader or string into
   * a DOM Document. The document can be retrieved via getDocument.
   * 
   */

  public XMLDOMParser()
  {
    try
    {
      // Comments are dropped, CDATA sections are merged into adjacent text and element names keep
      // their namespace, so getNodeName returns prefixed names.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setIgnoringComments(true);
      factory.setIgnoringElementContentWhitespace(true);
      factory.setCoalescing(true);
      factory.setNamespaceAware(true);
      parser = factory.newDocumentBuilder();

      // Installed so that a document referring to an external entity fails to parse instead of
      // having it loaded.
      parser.setEntityResolver(new MyResolver());

    }
    catch (Error e)
    {
      e.printStackTrace(System.err);
      System.err.println("Cannot create XMLDOMParser due to an error.");
      throw new IllegalArgumentException(e.getMessage());
    }
    catch (Exception e)
    {
      e.printStackTrace(System.err);
      System.err.println("Cannot create XMLDOMParser due to an exception.");
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  /**
   * Closes this parser and release all resources
   * 
   */
  public void close()
  {
    // After close, parse and every instance query throw NullPointerException, since both fields
    // are null.
    parser = null;
    doc = null;
  }

  /**
   * set the content that this parser parses
   * 
   * @param reader  the content stream
   * @return  true if succeeded, false if caught any exception
   */
  public boolean parse(Reader reader)
  {
    try
    {
      // On failure doc is not assigned, so an earlier document stays readable through getDocument;
      // the stack trace goes to stderr. The reader is not closed here.
      doc = parser.parse(new InputSource(reader));
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * set the content that this parser parses
   * 
   * @param xmlDoc - the document
   * @return  true if succeeded, false if caught any exception
   */
  public boolean parse(String xmlDoc)
  {
	  // A null string throws NullPointerException from StringReader, outside the try block of the
	  // Reader overload.
	  return parse(new StringReader(xmlDoc));
  }
  /**
   * returns the document	
   * 
   * @return DOM document
   */
  public Document getDocument()
  {
    return doc;
  }

  /**
   * returns a DOM element of the specified name
   * 
   * @param name tag name
   * @return DOM Node, or null if not found
   */
  public Node getElementNode(String name)
  {
    // getElementsByTagName searches the whole document in document order, so this is the first
    // match at any depth, not only at the top level.
    final NodeList nl = doc.getElementsByTagName(name);
    if (nl == null || nl.getLength() <= 0)
    {
      return null;
    }
    return nl.item(0);
  }

  /**
   * returns a DOM element of the specified name and index. The elements of same tag name
   * is indexed by the order in the document. index starts at 0.
   * 
   * @param name tag name
   * @param index of the element. 
   * @return DOM Node, or null if not found
   */
  public Node getElementNode(String name, int index)
  {
    final NodeList nl = doc.getElementsByTagName(name);
    // For an index at or past the end, NodeList.item returns null, so callers get null in that
    // case too.
    if (nl == null || nl.getLength() < index)
    {
      return null;
    }
    return nl.item(index);
  }


  /**
   * returns all the DOM elements of same name
   * 
   * @param name tag name
   * @return DOM Nodes, of null if not found
   */
  public NodeList getElementNodes(String name)
  {
	  // DOM returns an empty NodeList rather than null when nothing matches.
	  return doc.getElementsByTagName(name);
  }


  /**
   * returns the last DOM element of the specified name.
   * 
   * @param name tag name
   * @return DOM Node, or null if not found
   */
  public Node getLastElement(String name)
  {
    final NodeList nl = doc.getElementsByTagName(name);
    if (nl == null || nl.getLength() <= 0)
    {
      return null;
    }
    return nl.item(nl.getLength() - 1);
  }

  /**
   * Returns the DOM element that has the attribute set to specified value. This is useful in
   * the case when there are more than one tag with same name in the document.
   * 
   * @param tagName  tag name
   * @param attributeName attribute name
   * @param value  attribute value
   * @return the element that matches the criteria, null if not found
   */
  public Node getElementWithAttr(String tagName, String attributeName,
      String value)
  {
    Node node = null;
    final NodeList nl = doc.getElementsByTagName(tagName);
    if (nl != null && nl.getLength() > 0)
    {
      for (int i = 0; i < nl.getLength(); i++)
      {
        node = nl.item(i);
        // value must not be null; elements lacking the attribute give null from getAttribute and
        // are skipped. The first match in document order wins.
        if (value.equals(getAttribute(node, attributeName)))
        {
          return node;
        }
      }
    }
    return null;
  }

  /**
   * Get value of a node. If the node has no children, returns the node's own value.
   * Otherwise returns the trimmed concatenation of values of all its child text, CDATA,
   * entity, entity reference and notation nodes, or null if that is empty.
   * 
   * @param node  the node
   * @return the value
   */
  public static String getElementValue(Node node)
  {
    Node subNode;
    short type;

    if (node == null)
    {
      return null;
    }

    // Only direct children are read, so text inside nested elements is not included.
    final NodeList nl = node.getChildNodes();
    if (nl == null || nl.getLength() == 0)
    {
      // Reached for text-like nodes and empty elements: an element with no children returns null,
      // a text node returns its raw, untrimmed text.
      final String value = node.getNodeValue();
      return (value == null) ? null : value;
    }
    String content = "";
    for (int i = 0; i < nl.getLength(); i++)
    {
      subNode = nl.item(i);
      type = subNode.getNodeType();
      if (type == Node.TEXT_NODE || type == Node.ENTITY_NODE
          || type == Node.ENTITY_REFERENCE_NODE
          || type == Node.CDATA_SECTION_NODE
          || type == Node.NOTATION_NODE)
      {
        final String value = subNode.getNodeValue();
        if (value != null)
        {
          // Example: for <a> x <![CDATA[y]]> </a>, coalescing leaves one text child " x y ", which
          // trims to "x y".
          content = content + value;
        }
      }
    }
    content = content.trim();
    // Whitespace-only content yields null, not an empty string.
    return (content == null || content.length() == 0) ? null : content;
  }

  /**
   * @see #getElementValue(Node)
   * 
   * @param name element tag name
   * @return value of the first element in the document with the specified element tag name, null
   * 		if no such element name found
   */
  public String getElementValue(String name)
  {
    final NodeList elmtList = doc.getElementsByTagName(name);
    Node payload;
    if (elmtList != null && elmtList.getLength() > 0)
    {
      // The first child, not the element itself, is passed on: for <a>text</a> that child is a
      // text node without children, so its raw untrimmed value is returned.
      payload = elmtList.item(0).getFirstChild();
      return (payload == null) ? null : getElementValue(payload);
    }
    return null;
  }

  /**
   * returns the value of the specified attribute name in the element with the specified
   * element tag name.
   * 
   * @param tagName element tag name			
   * @param attributeName the name of the desired attribute
   * @return null if no element or attribute found
   */
  public String getAttribute(String tagName, String attributeName)
  {
    final NodeList elmtList = doc.getElementsByTagName(tagName);
    if (elmtList != null && elmtList.getLength() > 0)
    {
      // Only the first element with that tag name is examined.
      final NamedNodeMap attrMap = elmtList.item(0).getAttributes();
      if (attrMap == null)
      {
        return null;
      }
      final Node attrNode = attrMap.getNamedItem(attributeName);
      return attrNode != null ? attrNode.getNodeValue() : null;
    }
    return null;
  }

  /**
   * Get value of an element
   * 
   * @param tagName  tag name
   * @param index  of the element. 
   * @return value of an element uniquely identified by tagName and the index of the such element with the
   * 		same tag name.
   */
  public String getElementValue(String tagName, int index)
  {
    final NodeList nl = doc.getElementsByTagName(tagName);
    if (nl == null || nl.getLength() < index)
    {
      return null;
    }
    // An out-of-range index gives null from item, which getElementValue(Node) returns as null.
    return getElementValue(nl.item(index));
  }

  /**
   * Parse the document to a Document Check the wellformedness of a XML document.
   * 
   * @param document  the document
   * @return DOM document
   */
  public static Document parseToDoc(String document)
  {
    // Independent of any instance: builds a fresh builder with the same settings as the
    // constructor on every call.
    DocumentBuilder parser = null;
    Document doc = null;
    StringReader reader = null;

    try
    {
      final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setIgnoringComments(true);
      factory.setIgnoringElementContentWhitespace(true);
      factory.setCoalescing(true);
      factory.setNamespaceAware(true);
      parser = factory.newDocumentBuilder();
      // reject external entities
      parser.setEntityResolver(new MyResolver());

      reader = new StringReader(document);
      // An external entity makes MyResolver throw SAXException, which is handled below like any
      // malformed input.
      doc = parser.parse(new InputSource(reader));
    }
    catch (SAXException e)
    {
      // Each failure is printed to stderr and reported as a null return; runtime exceptions are
      // not caught and propagate.
      System.err.println("Document not well-formed.");
      e.printStackTrace(System.err);
      return null;
    }
    catch (IOException e)
    {
      System.err.println("Parser cannot check document due to IO exception.");
      e.printStackTrace(System.err);
      return null;
    }
    catch (FactoryConfigurationError e)
    {
      System.err.println("Could not locate a factory class.");
      e.printStackTrace(System.err);
      return null;
    }
    catch (ParserConfigurationException e)
    {
      System.err.println("Could not locate a JAXP parser.");
      e.printStackTrace(System.err);
      return null;
    }
    finally
    {
    	// Errors while closing are ignored so they cannot replace the parsed result.
    	if (reader != null)
    	{
    		try
    		{
    			reader.close();
    		}
    		catch (Exception e)
    		{
    			//empty
    		}
    	}
    }
    return doc;
  }

  /**
   * Shared by the constructor and parseToDoc; any external entity or DTD the parser asks it to
   * resolve aborts the whole parse.
   */
  public static class MyResolver implements EntityResolver
  {
    public MyResolver()
    {
    }

    @Override
    public InputSource resolveEntity(
        String publicId,
        String systemId)
        throws SAXException, IOException
    {
      // external entities are rejected
      throw new SAXException("External entity reference not supported.");
    }
  }

  /**
   * Get the value of subelement of the specified tag name of an element.
   * 
   * @param parentElement  the parent element
   * @param tagName the tag name of the subelement
   * @return the value of the subelement
   */
  public static String getSubElementValue(Node  parentElement, String tagName)
  {
	  // Only direct children are searched, and names are compared as getNodeName returns them, so
	  // a prefixed element must be asked for with its prefix, e.g. "gml:pos".
	  final NodeList children = parentElement.getChildNodes();
	  Node child = null;
	  for (int i = 0; i < children.getLength(); i++)
      {
          child = children.item(i);
          if (child.getNodeName().equals(tagName))
          {
              return getElementValue(child);
          }
      }
	  return null;
  }
  
  /**
   * Get the subelement with the specified tag name of an element.
   * 
   * @param parentElement  the parent element
   * @param tagName the tag name of the subelement
   * @return the subelement
   */
  public static Node getSubElement(Node parentElement, String tagName)
  {
      // A null parent yields null.
      if (parentElement == null) {
          return null;
      }
      final NodeList children = parentElement.getChildNodes();
      Node child = null;
      for (int i = 0; i < children.getLength(); i++)
      {
          child = children.item(i);
          if (child.getNodeName().equals(tagName))
          {
              return child;
          }
      }
      return null;
  }
  /**
   * Get the first subelement of an element whose tag name starts with the specified prefix.
   * 
   * @param parentElement  the parent element
   * @param tagName the tag name prefix of the subelement
   * @return the subelement
   */
  public static Node getSubElementStartsWith(Node parentElement,
      String tagName)
  {
      if (parentElement == null) {
          return null;
      }
      final NodeList children = parentElement.getChildNodes();
      Node child = null;
      for (int i = 0; i < children.getLength(); i++)
      {
          child = children.item(i);
          // Plain string prefix test: "pos" matches "posList", and an empty prefix matches the
          // first child of any kind, including whitespace text.
          if (child.getNodeName().startsWith(tagName))
          {
              return child;
          }
      }
      return null;
  }

  /**
   * Get a list of subelements with the specified tag name for an element.
   *    
   * @param parentElement the parent element
   * @param tagName the tag name of the subelement
   * @return a list of subelements
   */
  public static ArrayList getSubElements(Node parentElement, String tagName)
  {
    final NodeList nl = parentElement.getChildNodes();
    int numChildren = 0;
    Node child = null;
    ArrayList al = null;

    // Returns null when the parent has no children at all, but an empty list when children exist
    // and none match; capacity is the child count.
    if ((numChildren = nl.getLength()) <= 0)
    {
      return null;
    }

    al = new ArrayList(numChildren);

    for (int i = 0; i < numChildren; i++)
    {
      child = nl.item(i);
      if (child.getNodeName().equals(tagName))
      {
        al.add(child);
      }
    }

    return al;
  }

  /**
   * Get a list of real child nodes of element node type
   * 
   * @param node  parent node
   * @return a list of all the child nodes
   */
  public static ArrayList getRealChildNodes(Node node)
  {
    // null for a childless node; otherwise text, comment and other non-element children are
    // skipped, so the list may be empty.
    if (!node.hasChildNodes())
    {
      return null;
    }
    final NodeList nl = node.getChildNodes();
    final ArrayList children = new ArrayList(nl.getLength());
    Node child = null;
    for (int i = 0; i < nl.getLength(); i++)
    {
      child = nl.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE)
      {
        children.add(child);
      }
    }
    return children;
  }

  /**
   * Get the first real child nodes of type element
   * 
   * @param node  the parent node
   * @return the first child node
   * 
   */
  public static Node getFirstRealChildNode(Node node)
  {
    // Skips leading text such as indentation whitespace and returns the first element child, or
    // null if there is none.
    if (!node.hasChildNodes())
    {
      return null;
    }
    final NodeList nl = node.getChildNodes();
    Node child = null;
    for (int i = 0; i < nl.getLength(); i++)
    {
      child = nl.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE)
      {
        return child;
      }
    }
    return null;
  }

  /**
   * Get all the result nodes whose child are of some name
   * 
   * @param rowNode
   * @param  childNodeName the tag name of the subelement
   * @return the element
   */
  public static Vector getSubNodesWithTagName(Node rowNode, String childNodeName)
  {
    final NodeList nl = rowNode.getChildNodes();
    int numChildren = 0;
    Node child = null;
    Vector v = null;

    // null when rowNode has no children; otherwise a vector that may be empty.
    if ((numChildren = nl.getLength()) <= 0)
    {
      return null;
    }
    v = new Vector(numChildren);
    for (int i = 0; i < numChildren; i++)
    {
      child = nl.item(i);
      if (child.getNodeName().equals(childNodeName))
      {
        v.add(child);
      }
    }
    return v;
  }

  /**
   * Get the first match of any descendant element with the specified name
   *
   * @param parentElement
   * @param tagName
   * @return the matching node, or null if none found
   */
  public static Node getAnySubElement(Node parentElement, String tagName)
  {
    Node child = null;

    // Depth-first, pre-order search that includes the start node itself; the first match in
    // document order wins and recursion depth equals tree depth.
    if (parentElement.getNodeName().equals(tagName))
    {
      return parentElement;
    }
    if (parentElement.hasChildNodes())
    {
      final NodeList children = parentElement.getChildNodes();
      if (children != null && children.getLength() > 0)
      {
        for (int i = 0; i < children.getLength(); i++)
        {
          child = children.item(i);
          child = getAnySubElement(child, tagName);
          if (child != null)
          {
            return child;
          }
        }
      }
    }
    return null;
  }

  /**
   * Get the value of an element. e.g. for <Example>value</Example>, it returns
   * value
   * It is same as getElementValue().
   * 
   * @param node  the node
   * @return the value
   */
  public static String getValue(Node node)
  {
    return getElementValue(node);
  }

  /**
   * Get the value of an attribute.
   * 
   * @param node  the element node
   * @param attributeName  the attribute name    
   * @return the value
   */
  public static String getAttribute(Node node, String attributeName)
  {
    if (node == null)
        return null;
    // Nodes other than elements have no attribute map and yield null.
    final NamedNodeMap attrMap = node.getAttributes();
    if (attrMap == null || attrMap.getLength() == 0)
      return null;
    final Node attrNode = attrMap.getNamedItem(attributeName);
    return attrNode != null ? attrNode.getNodeValue() : null;
  }

  /**
   * Print a node content.
   * 
   * @param node 
   */
  public static void dumpNode(Node node)
  {
    String content;

    System.out.println("Node name:  " + node.getNodeName());
    System.out.println("Node type:  " + getNodeTypeName(node));

    // The value is trimmed: an all-whitespace value prints as "" while a null value prints as
    // null.
    content = node.getNodeValue();
    if (content != null)
    {
      content = content.trim();
    }
    if (content != null && content.length() == 0)
    {
      System.out.println("Node value: \"\"");
    }
    else
    {
      System.out.println("Node value: " + content);
    }
  }

  /**
   * Print all the nodes recursively. Tricky with recursion for navigation.
   * 
   * @param node  parent node
   */
  public static void dumpAllNodes(Node node)
  {
    // Prints the node, then its whole subtree through the first child, then follows next siblings.
    // The recursion also runs along siblings, so stack depth grows with sibling count as well as
    // depth, and a call on a non-root node also prints the siblings after it.
    dumpNode(node);
    if (node.hasChildNodes())
    {
      System.out.print("\n");
      dumpAllNodes(node.getFirstChild());
    }
    node = node.getNextSibling();
    if (node != null)
    {
      System.out.print("\n");
      dumpAllNodes(node);
    }
  }

  /**
   * Print the node and its chain of first children recursively.
   * 
   * @param node
   */
  public static void dumpAllDescendants(Node node)
  {
    dumpNode(node);
    if (node.hasChildNodes())
    {
      System.out.print("\n");
      // Follows only the first-child chain, so other children and siblings are not printed.
      dumpAllDescendants(node.getFirstChild());
    }
    return;
  }

  /**
   * Get node type name.
   * 
   * @param node
   * @return the name of the node type
   */
  public static String getNodeTypeName(Node node)
  {
    String result;

    // Maps the standard DOM node type constants to readable labels for dumpNode; unknown codes
    // fall to "Unknown Type".
    switch (node.getNodeType())
    {
      case Node.ATTRIBUTE_NODE:
        result = "Attribute";
        break;
      case Node.CDATA_SECTION_NODE:
        result = "CDATA Section";
        break;
      case Node.COMMENT_NODE:
        result = "Comment";
        break;
      case Node.DOCUMENT_FRAGMENT_NODE:
        result = "Document Fragment";
        break;
      case Node.DOCUMENT_NODE:
        result = "Document";
        break;
      case Node.DOCUMENT_TYPE_NODE:
        result = "Document Type Declaration";
        break;
      case Node.ELEMENT_NODE:
        result = "Element";
        break;
      case Node.ENTITY_NODE:
        result = "Entity";
        break;
      case Node.ENTITY_REFERENCE_NODE:
        result = "Entity Reference";
        break;
      case Node.NOTATION_NODE:
        result = "Notation";
        break;
      case Node.PROCESSING_INSTRUCTION_NODE:
        result = "Processing Instruction";
        break;
      case Node.TEXT_NODE:
        result = "Text";
        break;
      default:
        result = "Unknown Type";
    }
    return result;
  }

  /**
   * Render the content of a DOM node as a XML string
   * 
   * @param node the DOM node to render
   * @return String the textual representation of the DOM node
   */
  public static String nodeToString(Node node)
      throws TransformerException
  {
    StringWriter sw;
    Transformer trans;

    sw           = new StringWriter();

    // A fresh identity transformer per call copies the node unchanged; transform failures are
    // thrown as TransformerException.
    trans = TransformerFactory.newInstance().newTransformer();

    // The output keeps an XML declaration marked standalone and is indented, so it need not match
    // the parsed input character for character.
    trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
    trans.setOutputProperty(OutputKeys.INDENT, "yes");
	trans.setOutputProperty(OutputKeys.STANDALONE, "yes");
    trans.transform(new DOMSource(node), new StreamResult(sw));
    
    return sw.toString();
  }
  
  
}
