/*
 * Enumerates query operators for JAXB, using camelCase strings in XML. value() returns the XML
 * string and fromValue maps it back, throwing for any string that no constant carries.
 */
package dalveza.portfolio.service.asset;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "queryOperator")
@XmlEnum
public enum QueryOperator {

    /**
     * Each constant repeats its string twice. The annotation drives JAXB, and the constructor
     * argument drives value() and fromValue. Editing only one of the two makes the XML form and
     * the parsed form disagree.
     */
    @XmlEnumValue("operatorAnd")
    OPERATOR_AND("operatorAnd"),
    @XmlEnumValue("operatorOr")
    OPERATOR_OR("operatorOr"),
    @XmlEnumValue("assetsById")
    ASSETS_BY_ID("assetsById"),
    @XmlEnumValue("notNullValue")
    NOT_NULL_VALUE("notNullValue"),
    @XmlEnumValue("nullValue")
    NULL_VALUE("nullValue"),
    @XmlEnumValue("equalValue")
    EQUAL_VALUE("equalValue"),
    @XmlEnumValue("notEqualValue")
    NOT_EQUAL_VALUE("notEqualValue"),
    @XmlEnumValue("containsValue")
    CONTAINS_VALUE("containsValue"),
    @XmlEnumValue("startsWithValue")
    STARTS_WITH_VALUE("startsWithValue"),
    @XmlEnumValue("endsWithValue")
    ENDS_WITH_VALUE("endsWithValue"),
    @XmlEnumValue("notContainsValue")
    NOT_CONTAINS_VALUE("notContainsValue"),
    @XmlEnumValue("notStartsWithValue")
    NOT_STARTS_WITH_VALUE("notStartsWithValue"),
    @XmlEnumValue("notEndsWithValue")
    NOT_ENDS_WITH_VALUE("notEndsWithValue"),
    @XmlEnumValue("lessThanValue")
    LESS_THAN_VALUE("lessThanValue"),
    @XmlEnumValue("greaterThanValue")
    GREATER_THAN_VALUE("greaterThanValue"),
    @XmlEnumValue("lessThanOrEqualValue")
    LESS_THAN_OR_EQUAL_VALUE("lessThanOrEqualValue"),
    @XmlEnumValue("greaterThanOrEqualValue")
    GREATER_THAN_OR_EQUAL_VALUE("greaterThanOrEqualValue"),
    @XmlEnumValue("matchUnparsedQueryString")
    MATCH_UNPARSED_QUERY_STRING("matchUnparsedQueryString");
    private final String value;

    QueryOperator(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches the XML string, not the Java name. For example, "equalValue" returns EQUAL_VALUE,
     * but "EQUAL_VALUE" throws IllegalArgumentException because no constant carries that string.
     */
    public static QueryOperator fromValue(String v) {
        for (QueryOperator c : QueryOperator.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
