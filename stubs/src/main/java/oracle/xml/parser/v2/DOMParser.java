package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Stand-in for the XML parser's oracle.xml.parser.v2.DOMParser, handed on to JAXP: a namespace
 * aware DOM parser that keeps the document it parsed last. Validation mode 0 is non-validating;
 * with whitespace not preserved, text nodes holding only whitespace are dropped after parsing.
 */
public class DOMParser {
  private boolean validating = false;
  private boolean preserveWhitespace = true;
  private EntityResolver resolver;
  private Document document;

  public void setValidationMode(int mode) {
    validating = mode != 0;
  }

  public void setPreserveWhitespace(boolean flag) {
    preserveWhitespace = flag;
  }

  public void setEntityResolver(EntityResolver er) {
    resolver = er;
  }

  public void parse(Reader reader) throws SAXException, IOException {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    dbf.setValidating(validating);
    try {
      DocumentBuilder db = dbf.newDocumentBuilder();
      if (resolver != null) {
        db.setEntityResolver(resolver);
      }
      document = db.parse(new InputSource(reader));
    } catch (ParserConfigurationException e) {
      throw new SAXException(e);
    }
    if (!preserveWhitespace) {
      dropWhitespace(document);
    }
  }

  public Document getDocument() {
    return document;
  }

  private static void dropWhitespace(Node node) {
    Node child = node.getFirstChild();
    while (child != null) {
      Node next = child.getNextSibling();
      if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
        node.removeChild(child);
      } else {
        dropWhitespace(child);
      }
      child = next;
    }
  }
}
