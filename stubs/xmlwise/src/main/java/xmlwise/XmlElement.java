/*
 * Stand-in for xmlwise's XmlElement (no registry serves xmlwise): one element of a parsed XML
 * document, holding its child elements in order, its attributes and its text.
 */
package xmlwise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class XmlElement extends LinkedList<XmlElement> {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;
    private final Map<String, String> attributes = new HashMap<String, String>();

    XmlElement(String name, String value) {
        this.name = name;
        this.value = value;
    }

    void setAttribute(String attribute, String attributeValue) {
        attributes.put(attribute, attributeValue);
    }

    public String getName() {
        return name;
    }

    /** The text the element holds. */
    public String getValue() {
        return value;
    }

    /** The attribute's value, or null when it is absent. */
    public String getAttribute(String attribute) {
        return attributes.get(attribute);
    }

    public String getAttribute(String attribute, String defaultValue) {
        String result = attributes.get(attribute);
        return result == null ? defaultValue : result;
    }

    public int getIntAttribute(String attribute) throws XmlParseException {
        try {
            return Integer.parseInt(getAttribute(attribute));
        } catch (NumberFormatException e) {
            throw new XmlParseException("attribute " + attribute + " is not an integer");
        }
    }

    public double getDoubleAttribute(String attribute) throws XmlParseException {
        try {
            return Double.parseDouble(getAttribute(attribute));
        } catch (RuntimeException e) {
            throw new XmlParseException("attribute " + attribute + " is not a number");
        }
    }

    /** The child elements with this name. */
    public List<XmlElement> get(String childName) {
        List<XmlElement> result = new ArrayList<XmlElement>();
        for (XmlElement child : this) {
            if (child.getName().equals(childName)) {
                result.add(child);
            }
        }
        return result;
    }

    /** The one child element with this name. */
    public XmlElement getUnique(String childName) throws XmlParseException {
        List<XmlElement> children = get(childName);
        if (children.size() != 1) {
            throw new XmlParseException("expected one element " + childName + ", found " + children.size());
        }
        return children.get(0);
    }
}
