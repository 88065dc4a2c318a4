/*
 * Parses the XML text into a DOM, takes the first dict element and pairs each key element with the
 * element that follows it, storing that element's text content as the value.
 */
package dalveza.esp.util;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads a flat property list (one dict of key/value pairs, as in an OpenDirectory
 * apple-user-mailattribute) into a map of key to value text.
 */
public class MacPList {
    public static Map<String, Object> parseFlatMacPListXML(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // The plist DOCTYPE names a remote DTD; it is not fetched.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // getElementsByTagName lists dicts in document order, so the outermost comes first; with
        // no dict at all, item(0) is null and the loop throws NullPointerException.
        Element dict = (Element) factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
            .getElementsByTagName("dict").item(0);

        Map<String, Object> result = new HashMap<String, Object>();
        String key = null;
        for (Node node = dict.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Whitespace text between elements is skipped; a key waits for the next element, and
            // resetting it afterwards drops values that have no key, e.g. key a, string x, integer
            // 3 gives just a=x.
            if (node.getNodeType() != Node.ELEMENT_NODE) continue;
            if (node.getNodeName().equals("key")) {
                key = node.getTextContent();
            } else if (key != null) {
                result.put(key, node.getTextContent());
                key = null;
            }
        }
        return result;
    }
}
