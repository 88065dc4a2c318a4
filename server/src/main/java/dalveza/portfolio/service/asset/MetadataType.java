/*
 * Enumerates metadata kinds for JAXB. Each constant carries the exact string it takes in XML,
 * value() returns that string, and fromValue maps a string back to its constant.
 */
package dalveza.portfolio.service.asset;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "metadataType")
@XmlEnum
public enum MetadataType {

    XMP("XMP"),
    EXIF("EXIF"),
    IPTC("IPTC"),
    /**
     * XmlEnumValue is needed only where the constant name differs from the XML string, as with
     * MS_OFFICE and "MSOffice". XMP, EXIF and IPTC have names equal to their strings.
     */
    @XmlEnumValue("MSOffice")
    MS_OFFICE("MSOffice"),
    @XmlEnumValue("Movie")
    MOVIE("Movie"),
    @XmlEnumValue("Unknown")
    UNKNOWN("Unknown");
    private final String value;

    MetadataType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Compares case-sensitively with equals, so "msoffice" throws. A null argument matches no
     * constant and throws IllegalArgumentException with a null message.
     */
    public static MetadataType fromValue(String v) {
        for (MetadataType c : MetadataType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
