package dalveza.esp.constraint;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.dto.QueryTerm;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Validates <code>query term</code> graph structures.
 *
 */
public class QueryTermValidator {

    /**
     * Maps operator string to QueryTermDefinition. Every QueryTermConstraint built by this class
     * reads it.
     */
    private static final Map QUERY_TERM_OPS;

    /**
     * Immutable Map modeling the rules for the different QueryTerm operators.
     */
    static {
        // Constraint used for GUID values
        StringConstraint uuids = new StringConstraint(false,
                -1, -1,
                "[\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]]-[\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]]-[\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]]-[\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]]-[\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]]",
                false);

        // Several operators share one definition instance. In the definitions, -1 for a minimum or
        // maximum means no bound, so "1, -1" means one or more. The GUID pattern above needs hex
        // groups of 8-4-4-4-12 characters, each character a digit or a-f/A-F.
        Map queryTermMap = new HashMap();


        /** Defname, No Values, No Subqueries */
        QueryTermDefinition defNameNoValuesNoSubQueries = new QueryTermDefinition(
                true, true, false, // Def Name: [allow, require]; Values: [allow]
                -1, -1, null,      // Values:   [min, max, constraint]
                false, -1, -1, false  // Subqueries: [allow, min, max, isRoot]
        );

        /** Defname, 1 Value, No Subqueries */
        QueryTermDefinition defNameOneValueNoSubqueries = new QueryTermDefinition(
                true, true, true,   // Def Name: [allow, require]; Values: [allow]
                1, 1, new StringConstraint(false, 1, 255, null, false), // Values: [min, max, constraint]
                false, -1, -1, false  // Subqueries: [allow, min, max, isRoot]
        );

        /** No Defname, no Values, one or more subqueries */
        QueryTermDefinition noDefNoValuesOneOrMoreSubqueries = new QueryTermDefinition(
                false, false, false, // Def Name: [allow, require]; Values: [allow]
                -1, -1, null,        // Values: [min, max, constraint]
                true, 1, -1, false   // Subqueries: [allow, min, max, isRoot]
        );

        /** Defname, no Values, one subquery */
        QueryTermDefinition defNameNoValuesOneSubQuery = new QueryTermDefinition(
                true, true, false, // Def Name: [allow, require]; Values: [allow]
                -1, -1, null,        // Values: [min, max, constraint]
                true, 1, 1, false      // SubQueries: [allow, min, max, isRoot]
        );

        /** No Defname, no Values, exactly two subqueries */
        QueryTermDefinition noDefNoValuesTwoSubqueries = new QueryTermDefinition(
                false, false, false, // Def Name: [allow, require]; Values: [allow]
                -1, -1, null,        // Values: [min, max, constraint]
                true, 2, 2, false      // SubQueries: [allow, min, max, isRoot]
        );

        /** No defname, 1 or more GUIDs values, no subqueries */
        QueryTermDefinition noDefNameOneOrMoreGuidsNoSubqueries = new QueryTermDefinition(
                false, false, true, // Def Name: [allow, require]; Values: [allow]
                1, -1, uuids,        // Values: [min, max, constraint]
                false, -1, -1, false  // Subqueries: [allow, min, max, isRoot]
        );

        /** DefName, 0 or more GUIDs values, no subqueries */
        QueryTermDefinition defNameZeroOrMoreValuesNoSubQueries = new QueryTermDefinition(
                true, true, true, // Def Name: [allow, require]; Values: [allow]
                0, -1, uuids,        // Values: [min, max, constraint]
                false, -1, -1, false  // Subqueries: [allow, min, max, isRoot]
        );

        /** root node only, no defname, no values, no subqueries */
        QueryTermDefinition rootQueryWithNoSubqueries = new QueryTermDefinition(
                false, false, false, // Def Name: [allow, require]; Values: [allow]
                -1, -1, null,        // Values: [min, max, constraint]
                false, -1, -1, true   // Subqueries: [allow, min, max] isRoot *must* be true
        );


        // AND
        queryTermMap.put("query.operator.AND", noDefNoValuesOneOrMoreSubqueries);

        // OR
        queryTermMap.put("query.operator.OR",
                noDefNoValuesOneOrMoreSubqueries);

        // NOT IN
        queryTermMap.put("query.operator.NOT-IN", noDefNoValuesTwoSubqueries);

        // ENTITY CRITERIA

        // ALL
        queryTermMap.put("query.criterion.entity.all-entities", rootQueryWithNoSubqueries);

        // ENTITIES BY GUID
        queryTermMap.put("query.criterion.entity.guids", noDefNameOneOrMoreGuidsNoSubqueries);

        // ENTITIES BY DEFNAME
        queryTermMap.put("query.criterion.entity.defname", defNameNoValuesNoSubQueries);

        // RELATION CRITERIA

        // RELATIONS BY (0 OR MORE) SOURCE GUIDS
        queryTermMap.put("query.criterion.relation.sources", defNameZeroOrMoreValuesNoSubQueries);

        // RELATIONS BY (0 OR MORE) TARGET GUIDS
        queryTermMap.put("query.criterion.relation.targets", defNameZeroOrMoreValuesNoSubQueries);

        // RELATIONS BY (1) SOURCE SUBQUERY
        queryTermMap.put("query.criterion.relation.sources.with-subquery", defNameNoValuesOneSubQuery);

        // RELATIONS BY (1) TARGET SUBQUERY
        queryTermMap.put("query.criterion.relation.targets.with-subquery", defNameNoValuesOneSubQuery);

        // ATTRIBUTE CRITERIA
        queryTermMap.put("query.criterion.attribute.non-null-value", defNameNoValuesNoSubQueries);

        // null-value and non-null-value take a required def name only; values and subqueries are
        // rejected.
        queryTermMap.put("query.criterion.attribute.null-value", defNameNoValuesNoSubQueries);

        // Every comparison and text-match operator below takes a required def name and exactly one
        // value (min 1, max 1).
        queryTermMap.put("query.criterion.attribute.value-eq", defNameOneValueNoSubqueries);

        queryTermMap.put("query.criterion.attribute.value-neq", defNameOneValueNoSubqueries);

        queryTermMap.put("query.criterion.attribute.value-contains", defNameOneValueNoSubqueries);

        queryTermMap.put("query.criterion.attribute.value-starts-with", defNameOneValueNoSubqueries);

        queryTermMap.put("query.criterion.attribute.value-ends-with", defNameOneValueNoSubqueries);

        queryTermMap.put("query.criterion.attribute.value-not-contains", defNameOneValueNoSubqueries);

        queryTermMap.put("query.criterion.attribute.value-not-starts-with", defNameOneValueNoSubqueries);

        queryTermMap.put("query.criterion.attribute.value-not-ends-with", defNameOneValueNoSubqueries);

        queryTermMap.put("query.criterion.attribute.value-lt", defNameOneValueNoSubqueries);

        queryTermMap.put("query.criterion.attribute.value-gt", defNameOneValueNoSubqueries);

        queryTermMap.put("query.criterion.attribute.value-le", defNameOneValueNoSubqueries);

        queryTermMap.put("query.criterion.attribute.value-ge", defNameOneValueNoSubqueries);

        // Make the map immutable and set it
        QUERY_TERM_OPS = Collections.unmodifiableMap(queryTermMap);
    }

    /**
     * Ensure that <code>qt</code> is a well-formed query term.
     *
     * @param qt the query term to check for validity
     *
     * @throws IllegalQuerySyntaxException if <code>qt</code> is an invalid query term
     */
    public static void check (QueryTerm qt)
            throws IllegalQuerySyntaxException
    {
        // A fresh constraint is needed per call because checking subqueries clears its isRoot flag
        // for good. A reused instance would treat the next top-level term as a non-root term.
        QueryTermConstraint constraint = new QueryTermConstraint(QUERY_TERM_OPS);
        constraint.check(qt);
    }

    /**
     * Ensure that each query term in <code>qts</code> is a well-formed query term.
     * <code>qts</code> must be a collection of QueryTerm objects.
     *
     * @param qts the collection of query terms to check for validity
     *
     * @throws IllegalQuerySyntaxException if one or more of the query terms
     *        in <code>qts</code> is invalid
     */
    public static void check (Collection qts)
            throws IllegalQuerySyntaxException
    {
        // A null collection counts as nothing to check. Every element must be a QueryTerm, or the
        // cast below throws ClassCastException.
        if (qts != null)
        {
            Iterator i = qts.iterator();
            while (i.hasNext())
            {
                QueryTerm qt = (QueryTerm) i.next();
                // Each term is checked as its own root
                QueryTermConstraint constraint = new QueryTermConstraint(QUERY_TERM_OPS);
                // The first invalid term throws, and the remaining terms are not checked.
                constraint.check(qt);
            }
        }
    }
}
