/*
 * Parses an XML string into a TextAttributesType through JAXB and returns null when the input is
 * null or parsing fails. The JAXB context and unmarshaller are created on the first call and kept
 * in static fields for reuse by later calls.
 */
package oracle.sdovis.edit.util;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;

import oracle.sdovis.text.jaxb.TextAttributesType;

public class AnnotationTextUtil
{
	private static JAXBContext jc = null;
	private static Unmarshaller unmarsh = null;

	public static TextAttributesType getTextAttributes(String doc)
	{
		if(doc == null) return null;

		TextAttributesType	textAttrs = null;
		JAXBElement			jElem = null;

		try
		{
			// jc and unmarsh are set together, so unmarsh is never null once jc is set.
			if(jc == null)
			{
				jc = JAXBContext.newInstance("oracle.sdovis.text.jaxb");
				unmarsh = jc.createUnmarshaller();
			}

			StringBuffer buffer = new StringBuffer(doc);

			// DTDs and external entities are not resolved
			XMLInputFactory xif = XMLInputFactory.newInstance();
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);

			jElem = (JAXBElement)unmarsh.unmarshal(xif.createXMLStreamReader(
					new StringReader(buffer.toString())));

			// A root element that does not map to TextAttributesType throws ClassCastException,
			// which the catch turns into a null result.
			textAttrs = (TextAttributesType)jElem.getValue();
		}
		catch(Exception excp)
		{
			System.out.println(excp.getMessage());
		}

		return textAttrs;
	}
}
