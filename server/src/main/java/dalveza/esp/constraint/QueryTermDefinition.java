/*
 * Immutable set of flags, count bounds and constraints for one query operator, stored as given; it
 * only answers getters and checks nothing itself.
 */
package dalveza.esp.constraint;

/**
 * The rules for one query operator: whether it takes a def name, how many values of what kind,
 * how many subqueries, and whether it may only stand at the root. -1 means no bound.
 */
public class QueryTermDefinition {

	/** A def name is 1 to 255 characters. */
	private static final StringConstraint DEF_NAME_CONSTRAINT = new StringConstraint(false, 1, 255, null, false);

	private final boolean allowsDefName;
	private final boolean requiresDefName;
	private final boolean allowsValues;
	/**
	 * Value count bounds: minValues 1 with maxValues -1 asks for at least one value and sets no
	 * upper limit.
	 */
	private final int minValues;
	private final int maxValues;
	/**
	 * The constraint every value must meet, for example a StringConstraint.
	 */
	private final ValueConstraint valuesConstraint;
	private final boolean allowsSubqueries;
	/**
	 * Subquery counts follow the same -1 rule as the value counts.
	 */
	private final int minSubqueries;
	private final int maxSubqueries;
	private final boolean mustBeRoot;

	public QueryTermDefinition(boolean allowsDefName, boolean requiresDefName, boolean allowsValues,
			int minValues, int maxValues, ValueConstraint valuesConstraint,
			boolean allowsSubqueries, int minSubqueries, int maxSubqueries, boolean mustBeRoot) {
		this.allowsDefName = allowsDefName;
		this.requiresDefName = requiresDefName;
		this.allowsValues = allowsValues;
		this.minValues = minValues;
		this.maxValues = maxValues;
		this.valuesConstraint = valuesConstraint;
		this.allowsSubqueries = allowsSubqueries;
		this.minSubqueries = minSubqueries;
		this.maxSubqueries = maxSubqueries;
		this.mustBeRoot = mustBeRoot;
	}

	public boolean getAllowsDefName() { return allowsDefName; }
	public boolean getRequiresDefName() { return requiresDefName; }
	/**
	 * One static constraint for every definition: a def name must be a non-null String of 1 to 255
	 * characters, counted without trimming.
	 */
	public ValueConstraint getDefNameContraint() { return DEF_NAME_CONSTRAINT; }
	public boolean getAllowsValues() { return allowsValues; }
	public int getMinValues() { return minValues; }
	public int getMaxValues() { return maxValues; }
	public ValueConstraint getValuesConstraint() { return valuesConstraint; }
	public boolean getAllowsSubqueries() { return allowsSubqueries; }
	public int getMinSubqueries() { return minSubqueries; }
	public int getMaxSubqueries() { return maxSubqueries; }
	public boolean getMustBeRoot() { return mustBeRoot; }
}
