/*
 * Pairs each query operator or criterion with a dotted token string and resolves tokens back to
 * constants. fromString looks up the token, not the constant name.
 * "query.criterion.attribute.value-eq" yields equalValue, while "equalValue" or any unknown string
 * yields null.
 */
package dalveza.portfolio.server.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants for query operator tokens.
 */
public enum QueryOperator implements java.io.Serializable
{
    operatorAnd("query.operator.AND"),
    operatorOr("query.operator.OR"),
    assetsById("query.criterion.entity.guids"),
    notNullValue("query.criterion.attribute.non-null-value"),
    nullValue("query.criterion.attribute.null-value"),
    equalValue("query.criterion.attribute.value-eq"),
    notEqualValue("query.criterion.attribute.value-neq"),
    containsValue("query.criterion.attribute.value-contains"),
    startsWithValue("query.criterion.attribute.value-starts-with"),
    endsWithValue("query.criterion.attribute.value-ends-with"),
    notContainsValue("query.criterion.attribute.value-not-contains"),
    notStartsWithValue("query.criterion.attribute.value-not-starts-with"),
    notEndsWithValue("query.criterion.attribute.value-not-ends-with"),
    lessThanValue("query.criterion.attribute.value-lt"),
    greaterThanValue("query.criterion.attribute.value-gt"),
    lessThanOrEqualValue("query.criterion.attribute.value-le"),
    greaterThanOrEqualValue("query.criterion.attribute.value-ge"),
    matchUnparsedQueryString("query.criterion.attribute.value-unparsed");

    private String token;
    final private static Map<String, QueryOperator> nameToQueryTerm;

    QueryOperator(String token)
    {
        this.token = token;
    }

    public String token()
    {
        return (this.token);
    } // token

    static{
        // Filled in the static initializer, which runs after every constant has been constructed,
        // since a constructor cannot reach this map yet. The tokens are distinct, so no entry
        // overwrites another.
        nameToQueryTerm = new HashMap<String, QueryOperator>();
        for(QueryOperator operator : QueryOperator.values())
        {
            nameToQueryTerm.put(operator.token(), operator);
        }
    }

    /**
     * Returns null for an unknown token rather than throwing, unlike valueOf.
     */
    public static QueryOperator fromString(String name)
    {
        return(nameToQueryTerm.get(name));
    }
}
