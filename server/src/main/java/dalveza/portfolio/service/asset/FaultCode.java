/*
 * Maps the schema's faultCode strings to Java constants and back. Each constant keeps the exact
 * XML text it stands for; value() returns that text, and fromValue walks all constants in
 * declaration order looking for an exact, case-sensitive match. JAXB reads and writes XML through
 * the @XmlEnumValue annotations, while code calling fromValue or value() uses the stored string,
 * so the two spellings of each constant must stay identical for both paths to agree.
 */
package dalveza.portfolio.service.asset;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for faultCode.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="faultCode">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="FileNotFound"/>
 *     &lt;enumeration value="DuplicateFile"/>
 *     &lt;enumeration value="DuplicateItem"/>
 *     &lt;enumeration value="ImageGenerationError"/>
 *     &lt;enumeration value="InsufficientPrivileges"/>
 *     &lt;enumeration value="InvalidCredentials"/>
 *     &lt;enumeration value="InvalidOperation"/>
 *     &lt;enumeration value="InvalidParameters"/>
 *     &lt;enumeration value="InvalidPath"/>
 *     &lt;enumeration value="PathTooLong"/>
 *     &lt;enumeration value="ItemNotFound"/>
 *     &lt;enumeration value="LicenseCountExceeded"/>
 *     &lt;enumeration value="MetadataEmbeddingFailed"/>
 *     &lt;enumeration value="NotSerialized"/>
 *     &lt;enumeration value="NotAllowed"/>
 *     &lt;enumeration value="OperationTimedOut"/>
 *     &lt;enumeration value="SessionExpired"/>
 *     &lt;enumeration value="UnexpectedError"/>
 *     &lt;enumeration value="ContainsExistingFolder"/>
 *     &lt;enumeration value="FileInUse"/>
 *     &lt;enumeration value="UnsupportedType"/>
 *     &lt;enumeration value="ServerRestartRequired"/>
 *     &lt;enumeration value="ItemExcluded"/>
 *     &lt;enumeration value="MalformedQueryString"/>
 *     &lt;enumeration value="InvalidCharacterEncoding"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "faultCode")
@XmlEnum
public enum FaultCode {

    /**
     * Every entry repeats its text in the annotation and the constructor argument; a new code
     * needs both, matching the schema enumeration, or that string has no constant to map to.
     */
    @XmlEnumValue("FileNotFound")
    FILE_NOT_FOUND("FileNotFound"),
    @XmlEnumValue("DuplicateFile")
    DUPLICATE_FILE("DuplicateFile"),
    @XmlEnumValue("DuplicateItem")
    DUPLICATE_ITEM("DuplicateItem"),
    @XmlEnumValue("ImageGenerationError")
    IMAGE_GENERATION_ERROR("ImageGenerationError"),
    @XmlEnumValue("InsufficientPrivileges")
    INSUFFICIENT_PRIVILEGES("InsufficientPrivileges"),
    @XmlEnumValue("InvalidCredentials")
    INVALID_CREDENTIALS("InvalidCredentials"),
    @XmlEnumValue("InvalidOperation")
    INVALID_OPERATION("InvalidOperation"),
    @XmlEnumValue("InvalidParameters")
    INVALID_PARAMETERS("InvalidParameters"),
    @XmlEnumValue("InvalidPath")
    INVALID_PATH("InvalidPath"),
    @XmlEnumValue("PathTooLong")
    PATH_TOO_LONG("PathTooLong"),
    @XmlEnumValue("ItemNotFound")
    ITEM_NOT_FOUND("ItemNotFound"),
    @XmlEnumValue("LicenseCountExceeded")
    LICENSE_COUNT_EXCEEDED("LicenseCountExceeded"),
    @XmlEnumValue("MetadataEmbeddingFailed")
    METADATA_EMBEDDING_FAILED("MetadataEmbeddingFailed"),
    @XmlEnumValue("NotSerialized")
    NOT_SERIALIZED("NotSerialized"),
    @XmlEnumValue("NotAllowed")
    NOT_ALLOWED("NotAllowed"),
    @XmlEnumValue("OperationTimedOut")
    OPERATION_TIMED_OUT("OperationTimedOut"),
    @XmlEnumValue("SessionExpired")
    SESSION_EXPIRED("SessionExpired"),
    @XmlEnumValue("UnexpectedError")
    UNEXPECTED_ERROR("UnexpectedError"),
    @XmlEnumValue("ContainsExistingFolder")
    CONTAINS_EXISTING_FOLDER("ContainsExistingFolder"),
    @XmlEnumValue("FileInUse")
    FILE_IN_USE("FileInUse"),
    @XmlEnumValue("UnsupportedType")
    UNSUPPORTED_TYPE("UnsupportedType"),
    @XmlEnumValue("ServerRestartRequired")
    SERVER_RESTART_REQUIRED("ServerRestartRequired"),
    @XmlEnumValue("ItemExcluded")
    ITEM_EXCLUDED("ItemExcluded"),
    @XmlEnumValue("MalformedQueryString")
    MALFORMED_QUERY_STRING("MalformedQueryString"),
    @XmlEnumValue("InvalidCharacterEncoding")
    INVALID_CHARACTER_ENCODING("InvalidCharacterEncoding");
    /**
     * Set once per constant by the constructor and never changed, so value() returns the same
     * string for the life of the program.
     */
    private final String value;

    FaultCode(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * A linear scan over the 25 constants; for example fromValue("FileInUse") reaches FILE_IN_USE
     * on the twentieth comparison, and a string matching none runs all 25 before throwing.
     */
    public static FaultCode fromValue(String v) {
        for (FaultCode c: FaultCode.values()) {
            // Comparing as c.value.equals(v) means a null v never matches and falls through to the
            // exception instead of throwing NullPointerException; "fileinuse" also fails because
            // equals is case-sensitive.
            if (c.value.equals(v)) {
                return c;
            }
        }
        // The rejected input becomes the exception message, so a caller can report which string
        // had no matching code.
        throw new IllegalArgumentException(v);
    }

}
