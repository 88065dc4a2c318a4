/*
 * Holds one name/value pair as a JAXB type and can also write itself as a one-line XML element.
 * equals and hashCode look only at name and value, and treat two nulls as a match. So two
 * attributes that agree on both fields compare equal and hash alike. Entity relies on this when it
 * finds or removes attributes by equality.
 */
package dalveza.esp.dto;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A named value on an entity, or a key and value in credentials and options. An entity may hold
 * several attributes with one name. Equality is case-sensitive on name and value. Its XML type
 * lives in the ESP Core service's namespace, apart from the portfolio dto Attribute, which the
 * identity service also sends.
 */
@XmlType(namespace = "http://dalveza.com/service/core")
public class Attribute extends DTO {
	private String name;
	private String value;

	public Attribute() {}

	public Attribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@XmlAttribute
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return toXML(0);
	}

	/**
	 * Makes an xml-fragment representation of this attribute, such as
	 * <attribute name="a" value="b"/>. Null fields are left out.
	 * @param numTabs The number of tab stops the content should be indented
	 */
	public String toXML(int numTabs) {
		// Each tab stop adds one tab before the element, so toXML(2) starts with two tab
		// characters.
		StringBuffer sb = new StringBuffer();
		for(int tab=0; tab<numTabs; tab++) {
			sb.append('\t');
		}
		sb.append("<attribute");
		if(null != getName()) {
			sb.append(" name=\"");
			// Name and value are escaped with escapeXml, so a value such as a<b is written as
			// a&lt;b and the fragment stays well-formed.
			sb.append(StringEscapeUtils.escapeXml(getName()));
			sb.append("\"");
		}
		if(null != getValue()) {
			sb.append(" value=\"");
			sb.append(StringEscapeUtils.escapeXml(getValue()));
			sb.append("\"");
		}
		sb.append("/>\n");
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so equals(null) returns false without a separate check.
		if (!(obj instanceof Attribute)) {
			return false;
		}
		Attribute that = (Attribute) obj;
		// A null name equals only another null name; the value is compared the same way below.
		if(this.name == null) {
			if(that.name != null) return false;
		}
		else if(!this.name.equals(that.name)) {
			return false;
		}
		if(this.value == null) {
			if(that.value != null) return false;
		}
		else if(!this.value.equals(that.value)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// A null field is skipped rather than hashed. For example, name "a" with a null value
		// gives 37*17 + "a".hashCode(). Two attributes that equals accepts therefore always get
		// the same hash.
		int result = 17;
		if(this.name != null) {
			result = 37 * result + this.name.hashCode();
		}
		if(this.value != null) {
			result = 37 * result + this.value.hashCode();
		}
		return result;
	}
}
