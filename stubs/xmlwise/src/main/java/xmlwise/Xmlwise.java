/*
 * Stand-in for xmlwise's Xmlwise (no registry serves xmlwise): parses XML text into XmlElement
 * trees with the JDK's XML parser, and escapes text for XML.
 */
package xmlwise;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Xmlwise {

    public static XmlElement createXml(String xml) throws XmlParseException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any text with a DOCTYPE declaration fails here with an XmlParseException, unlike
            // xmlwise's own createXml, which accepts one, as the XML property lists it reads
            // usually carry one.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return toXmlElement(factory.newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement());
        } catch (Exception e) {
            throw new XmlParseException(e);
        }
    }

    private static XmlElement toXmlElement(Element element) {
        XmlElement result = new XmlElement(element.getTagName(), element.getTextContent());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            result.setAttribute(attribute.getNodeName(), attribute.getNodeValue());
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                result.add(toXmlElement((Element) children.item(i)));
            }
        }
        return result;
    }

    public static String escapeXML(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
