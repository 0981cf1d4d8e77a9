/**
 * JAXB-bound classes of the parts of a WMTS 1.0.0 capabilities document that the WMTS theme
 * reads: the operations with their request URLs and the tile matrix sets.
 */
@XmlSchema(namespace = "http://www.opengis.net/wmts/1.0",
           elementFormDefault = XmlNsForm.QUALIFIED,
           xmlns = {
             @XmlNs(prefix = "wmts", namespaceURI = "http://www.opengis.net/wmts/1.0"),
             @XmlNs(prefix = "ows", namespaceURI = "http://www.opengis.net/ows/1.1"),
             @XmlNs(prefix = "xlink", namespaceURI = "http://www.w3.org/1999/xlink")
           })
package oracle.lbs.webmaptileserver.v100.jaxb;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
