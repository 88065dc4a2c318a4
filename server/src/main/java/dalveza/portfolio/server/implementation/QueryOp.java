/*
 * Names query comparison operators as string constants, and wraps one operator id in an object
 * whose toString returns that id.
 */
package dalveza.portfolio.server.implementation;

class QueryOp {

    public static String
            EXISTS = "exists",
            DOES_NOT_EXIST = "does not exist",
            EQUALS = "equals",
            NOT_EQUAL = "not equals",
            LESS_THAN = "lt",
            GREATER_THAN = "gt",
            LESS_THAN_OR_EQUAL_TO = "le",
            GREATER_THAN_OR_EQUAL_TO = "ge",
    
            BEGINS_WITH = "begins with",
            DOES_NOT_BEGIN_WITH = "does not begin with",
            ENDS_WITH = "ends with",
            DOES_NOT_END_WITH = "does not end with",
            CONTAINS = "contains",
            DOES_NOT_CONTAIN = "does not contain",
            FOR_IDS = "restrict to id list", 
    
            NOOP = "noop";
    /**
     * The id is held as given; nothing ties it to the constants above. For example, new
     * QueryOp(QueryOp.CONTAINS) prints contains.
     */
    String id_;

    public QueryOp(String opId) {
        this.id_ = opId;
    }

    @Override
    public String toString() {
        return id_;
    }
}
