package oracle.sdovis.text.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * The JAXB registry of the text attribute classes: JAXBContext.newInstance on this package finds
 * them through it, and the textAttributes root element reads as a TextAttributesType.
 */
@XmlRegistry
public class ObjectFactory
{
  private static final QName TEXT_ATTRIBUTES = new QName("", "textAttributes");

  public ObjectFactory()
  {
  }

  @XmlElementDecl(namespace = "", name = "textAttributes")
  public JAXBElement<TextAttributesType> createTextAttributes(TextAttributesType value)
  {
    return new JAXBElement<TextAttributesType>(TEXT_ATTRIBUTES, TextAttributesType.class, null,
                                               value);
  }
}
