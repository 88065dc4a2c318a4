/*
 * Enumerates output file formats for JAXB. Each constant stores its XML string, which value()
 * returns and fromValue parses back.
 */
package dalveza.portfolio.service.asset;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "outputFileFormat")
@XmlEnum
public enum OutputFileFormat {

    JPEG("JPEG"),
    TIFF("TIFF"),
    DNG("DNG"),
    AVI("AVI"),
    FLV("FLV"),
    MOV("MOV"),
    /**
     * The constant is named MP_4, but both the XML form and value() use "MP4".
     */
    @XmlEnumValue("MP4")
    MP_4("MP4"),
    MPG("MPG");
    private final String value;

    OutputFileFormat(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the constants in declaration order and returns the first exact match. For example,
     * "MP4" gives MP_4, while "mp4" or "MP_4" throws IllegalArgumentException.
     */
    public static OutputFileFormat fromValue(String v) {
        for (OutputFileFormat c : OutputFileFormat.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
