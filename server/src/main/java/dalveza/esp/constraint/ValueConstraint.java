/*
 * Base check for query values: null passes only when allowNull is set, other values must be
 * instances of the type, and checkArray runs the possibly overridden check on each element.
 */
package dalveza.esp.constraint;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;

/**
 * Checks that a value is of a given type and, unless allowed, not null. Subclasses add their own
 * rules by overriding check.
 */
public class ValueConstraint {

	private final Class type;
	private final boolean allowNull;

	public ValueConstraint(Class type, boolean allowNull) {
		this.type = type;
		this.allowNull = allowNull;
	}

	public void check(Object value) throws IllegalQuerySyntaxException {
		if (value == null) {
			if (!allowNull) {
				fail(ValueException.isNull());
			}
		} else if (!type.isInstance(value)) {
			// isInstance also accepts subclasses of the type.
			fail(ValueException.badType(value, type));
		}
	}

	/**
	 * Checks each element; a null array has nothing to check.
	 */
	public void checkArray(Object[] values) throws IllegalQuerySyntaxException {
		if (values != null) {
			for (Object value : values) {
				check(value);
			}
		}
	}

	protected static void fail(ValueException ve) throws IllegalQuerySyntaxException {
		// The ValueException becomes the cause and its message the thrown message.
		throw new IllegalQuerySyntaxException(ve.getMessage(), ve);
	}
}
