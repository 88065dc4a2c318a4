/*
 * Turns a flat array of query clauses, each holding a connector, an operator, an attribute and
 * values, into a nested AssetQueryTerm tree. convertQueryClauses walks the array from the last
 * clause to the first. Each clause after the first opens a connector node taken from its own
 * connector and gets its leaf attached there, and later nodes nest inside earlier ones. makeLeaf
 * builds a leaf for one clause and uses queryClauseOpToQueryTermOp to translate the operator's
 * string form.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.util.DamEspException;

public class FetchCatalogUtils
{
    /**
     * Each value is converted with toString, so numbers or dates become their string form; a null
     * values array stays null in the term.
     */
    private static AssetQueryTerm makeLeaf(QueryClause qc) throws EspException
    {
        String[] values = null;
        Object[] qcValues = qc.getValues();
        
        if (qcValues != null)
        {
            values = new String[qcValues.length];
            for (int i = 0; i < qcValues.length; i++)
                values[i] = qcValues[i].toString();
        }
        
        return new AssetQueryTerm(queryClauseOpToQueryTermOp(qc.getOperator().toString()), qc.getAttributeId(), values, null);
    }
    
    /**
     * The operator is compared by its string form against each QueryOp constant in turn, and a
     * string that matches none of them throws InvalidParameters.
     */
    private static QueryOperator queryClauseOpToQueryTermOp(String qcOp) throws EspException
    {
        if (QueryOp.EQUALS.equals(qcOp))
            return QueryOperator.equalValue;
        
        if (QueryOp.NOT_EQUAL.equals(qcOp))
            return QueryOperator.notEqualValue;
        
        if (QueryOp.GREATER_THAN_OR_EQUAL_TO.equals(qcOp))
            return QueryOperator.greaterThanOrEqualValue;

        if (QueryOp.GREATER_THAN.equals(qcOp))
            return QueryOperator.greaterThanValue;

        if (QueryOp.LESS_THAN_OR_EQUAL_TO.equals(qcOp))
            return QueryOperator.lessThanOrEqualValue;

        if (QueryOp.LESS_THAN.equals(qcOp))
            return QueryOperator.lessThanValue;

        if (QueryOp.BEGINS_WITH.equals(qcOp))
            return QueryOperator.startsWithValue;

        if (QueryOp.DOES_NOT_BEGIN_WITH.equals(qcOp))
            return QueryOperator.notStartsWithValue;

        if (QueryOp.ENDS_WITH.equals(qcOp))
            return QueryOperator.endsWithValue;

        if (QueryOp.DOES_NOT_END_WITH.equals(qcOp))
            return QueryOperator.notEndsWithValue;

        if (QueryOp.CONTAINS.equals(qcOp))
            return QueryOperator.containsValue;
        
        if (QueryOp.DOES_NOT_CONTAIN.equals(qcOp))
            return QueryOperator.notContainsValue;
        
        // EXISTS and DOES_NOT_EXIST are expressed as not-null and null tests on the attribute.
        if (QueryOp.EXISTS.equals(qcOp))
            return QueryOperator.notNullValue;
        
        if (QueryOp.DOES_NOT_EXIST.equals(qcOp))
            return QueryOperator.nullValue;
        
        throw new DamEspException(FaultCode.InvalidParameters, "Unknown operator: " + qcOp);
    }
    
    /**
     * A single clause of a flat query; the connector states how this clause joins the clause
     * before it.
     */
    public static class QueryClause
    {
        public static final String NONE_CONNECTOR = "NONE";
        public static final String AND_CONNECTOR = "AND";
        public static final String OR_CONNECTOR = "OR";
        public static final String AND_GROUP_CONNECTOR = "AND_GROUP";
        
        protected String connector_ = QueryClause.NONE_CONNECTOR;
        protected QueryOp op_ = null;
        protected String attributeId_ = null;
        protected Object[] values_ = null;
        
        /**
         * A default clause has a NOOP operator, an empty attribute and null values.
         */
        public QueryClause()
        {
           op_ = new QueryOp(QueryOp.NOOP);
           attributeId_ = "";
        }
        
        public QueryClause(String connector, String op, String attributeId, Object value)
        {
            connector_ = connector;
            
            op_ = new QueryOp(op);
                
            attributeId_ = attributeId;
            if (attributeId_ == null)
                attributeId_ = "";
    
            // A null value becomes an empty array rather than null, and any other value becomes a
            // one-element array.
            if (value == null)
            {
                values_ = new Object[0];
            }
            else
            {
                values_ = new Object[1];
                values_[0] = value;
            }    
        }
    
        public String getConnector()
        {
            return connector_;
        }
        
        public void setConnector(String connector)
        {
            connector_ = connector;
        }
        
        public QueryOp getOperator()
        {
            return op_;
        }

        public void setOperator(String op)
        {
            op_ = new QueryOp(op);
        }

        public String getAttributeId()
        {
            return attributeId_;
        }
    
        public void setAttributeId(String id)
        {
            attributeId_ = id;
        }
    
        /**
         * Returns the stored array itself, so changes made by the caller are visible in the
         * clause.
         */
        public Object[] getValues()
        {
            return values_;
        }
    
        public void setValues(Object[] values)
        {
            values_ = values;
        }
    }
    
    /**
     * Example: for clauses [A, B(AND), C(OR)], the loop first makes an OR node holding C, then
     * makes an AND node inside it holding B, and finally adds A to that AND node, which gives C OR
     * (B AND A). A null array throws InvalidParameters, an empty array returns null, and a single
     * clause returns its bare leaf.
     */
    public static AssetQueryTerm convertQueryClauses(QueryClause[] qcs) throws EspException
    {
        AssetQueryTerm retval = null;
        if(null == qcs)
            throw new DamEspException(FaultCode.InvalidParameters, "queryClause cannot be null");
        
        if(0 == qcs.length)
        {
            return retval;
        }
        
        AssetQueryTerm qt = null;
        
        for (int i = qcs.length - 1; i >= 0; i--)
        {
            QueryClause qc = qcs[i];
            
            if (i > 0)
            {
                String connector = qcs[i].getConnector();
                
                // Only the exact string "AND" selects AND; NONE, OR, AND_GROUP and any other value
                // all become OR.
                if ("AND".equals(connector))
                    connector = "query.operator.AND";
                else
                    connector = "query.operator.OR";
                
                // The first connector node created becomes the root, and every later node is
                // nested under the node before it.
                if (qt == null)
                {
                    qt = new AssetQueryTerm(QueryOperator.fromString(connector), "", new String[0], null);

                    if (retval == null)
                        retval = qt;
                }
                else
                {
                    AssetQueryTerm qt2 = new AssetQueryTerm(QueryOperator.fromString(connector), "", new String[0], null);
                    qt.addSubquery(qt2);
                    qt = qt2;
                }
                
                qt.addSubquery(makeLeaf(qc));
            }
            else
            {
                // The first clause's connector is never read; that clause is added as the last
                // leaf of the deepest node.
                if (qt == null)
                    retval = makeLeaf(qc);
                else
                    qt.addSubquery(makeLeaf(qc));
            }
        }
        
        return retval;
    }
}
