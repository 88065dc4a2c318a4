/*
 * Validates a QueryTerm tree against per-operator rules given as a map from operator string to
 * QueryTermDefinition. check looks up the term's operator, then enforces the root rule, the def
 * name, the number and form of values, and the number of subqueries. It then recurses into the
 * subqueries through checkArray on the same instance. The isRoot flag is the state shared across
 * that recursion.
 */
package dalveza.esp.constraint;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.dto.QueryTerm;

import java.util.Map;

public class QueryTermConstraint extends ValueConstraint {

    /**
     * A Map of known Query Operators
     */
    private Map queryTermDefMap;

    /**
     * Is this Query Term the root of the query?
     */
    private boolean isRoot = true;

    /**
     * Each instance starts with isRoot true and serves one root term, because check clears the
     * flag and nothing sets it back.
     */
    public QueryTermConstraint(Map queryTermOperations)
    {
        super(QueryTerm.class, false);
        this.queryTermDefMap = queryTermOperations;
    }

    @Override
    public void check(Object value) throws IllegalQuerySyntaxException {
        // Runs the inherited checks before the cast to QueryTerm below.
        super.check(value);

        if (value != null) {
            QueryTerm qt = (QueryTerm)value;

            // Is the operator known?
            String op = qt.getOperator();
            // A lookup miss gives null, which is reported as an unknown operator.
            QueryTermDefinition qtd = (QueryTermDefinition)this.queryTermDefMap.get(op);
            if (qtd == null) {
                throw new IllegalQuerySyntaxException("Unknown query operator: " + op);
            }

            // Do we need be a root?
            if (qtd.getMustBeRoot() && !this.isRoot) {
                // isRoot is true only for the first term checked by this instance. For example, an
                // all-entities term nested under AND fails here, because AND cleared isRoot before
                // checking its subqueries.
                throw new IllegalQuerySyntaxException(qt.getOperator() + " must be a root QueryTerm with no subqueries");
            }

            // Do we need to check the def name?
            if (qtd.getAllowsDefName()) {
                // An optional def name is checked only when present, and an absent one passes.
                if (qtd.getRequiresDefName() || qt.getCriteriaDefName() != null) {
                    qtd.getDefNameContraint().check(qt.getCriteriaDefName());
                }

            } else if (qt.getCriteriaDefName() != null && qt.getCriteriaDefName().length() > 0) {
                
                // An empty def name counts as absent and is accepted.
                throw new IllegalQuerySyntaxException("Def name is not permitted for the " + qt.getOperator() + " operation.");
            }

            // Do we need to check the values?
            if (qtd.getAllowsValues()) {
                // When no minimum applies and values is null, all value checks are skipped.
                if (qtd.getMinValues() > 0 || qt.getValues() != null) {

                    // Too Few
                    if (qtd.getMinValues() > 0) {
                        int numValues = 0;
                        // A null array counts as zero values.
                        if (qt.getValues() != null) numValues = qt.getValues().length;
                        if (numValues < qtd.getMinValues()) {
                            throw new IllegalQuerySyntaxException("The values array contains "
                                    + numValues + " entries, but " + qtd.getMinValues() + " are required.");
                        }
                    }
                    // Too Many
                    if (qtd.getMaxValues() > -1) {
                        // A max of -1 means no upper bound. With min 1 and max 1, two values give
                        // 2 > 1 and throw.
                        int numValues = 0;
                        if (qt.getValues() != null) numValues = qt.getValues().length;
                        if (numValues > qtd.getMaxValues()) {
                            throw new IllegalQuerySyntaxException("The values array contains "
                                    + numValues + " entries, but only " + qtd.getMaxValues() + " are allowed.");
                        }
                    }
                    // The values constraints
                    ValueConstraint vc = qtd.getValuesConstraint();
                    if (vc != null) {
                        // Applies the operator's element constraint to every entry of the values
                        // array.
                        vc.checkArray(qt.getValues());
                    }
                }
            } else if (qt.getValues() != null && qt.getValues().length > 0) {
                // An empty values array is accepted, the same as a null one.
                throw new IllegalQuerySyntaxException("Values are not permitted for the " + qt.getOperator() + " operation.");
            }

            // Do we need to check the subqueries?
            if (qtd.getAllowsSubqueries()) {
                if (qtd.getMinSubqueries() > 0 || qt.getSubqueries() != null) {

                    // Too Many
                    if (qtd.getMaxSubqueries() > -1) {
                        // The maximum is checked before the minimum, and -1 means unbounded.
                        int numSubqueries = 0;
                        if (qt.getSubqueries() != null) numSubqueries = qt.getSubqueries().length;
                        if (numSubqueries > qtd.getMaxSubqueries()) {
                            throw new IllegalQuerySyntaxException("Too many");
                        }
                    }

                    // Too Few
                    if (qtd.getMinSubqueries() > -1) {
                        // With min 2 and max 2, a single subquery gives 1 < 2 and throws here.
                        int numSubqueries = 0;
                        if (qt.getSubqueries() != null) numSubqueries = qt.getSubqueries().length;
                        if (numSubqueries < qtd.getMinSubqueries()) {
                            throw new IllegalQuerySyntaxException("Too Few");
                        }
                    }
                }

                // Subqueries should not be roots
                this.isRoot = false;
                // isRoot is cleared before recursing so that any nested term using a must-be-root
                // operator is rejected.
                this.checkArray(qt.getSubqueries());

            } else if (qt.getSubqueries() != null && qt.getSubqueries().length != 0) {

                // An empty subquery array is accepted.
                throw new IllegalQuerySyntaxException("Subqueries are not permitted for the " + qt.getOperator() + " operation.");
            }
        }
    }
}
