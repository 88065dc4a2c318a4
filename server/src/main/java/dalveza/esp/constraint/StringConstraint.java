/*
 * Adds length bounds and a whole-string pattern to the base type and null check, run in the order
 * base, minimum, maximum, pattern, so the first failing rule decides the error.
 */
package dalveza.esp.constraint;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;

/**
 * A String value with optional length bounds (-1 means no bound) and an optional regular expression
 * the whole value must match.
 */
public class StringConstraint extends ValueConstraint {

	private final int minLength;
	private final int maxLength;
	private final String regex;
	private final boolean trim;

	/**
	 * @param trim whether leading and trailing white space is removed before the checks
	 */
	public StringConstraint(boolean allowNull, int minLength, int maxLength, String regex, boolean trim) {
		super(String.class, allowNull);
		this.minLength = minLength;
		this.maxLength = maxLength;
		this.regex = regex;
		this.trim = trim;
	}

	@Override
	public void check(Object value) throws IllegalQuerySyntaxException {
		super.check(value);
		if (value == null) {
			return;
		}
		// Length counts the trimmed text when trim is set: with minLength 1, a value of two spaces
		// becomes empty and fails as too short.
		String str = trim ? ((String) value).trim() : (String) value;
		if (minLength > -1 && str.length() < minLength) {
			fail(ValueException.tooShort(str, minLength));
		}
		if (maxLength > -1 && str.length() > maxLength) {
			fail(ValueException.tooLong(str, maxLength));
		}
		if (regex != null && !str.matches(regex)) {
			// The pattern failure is thrown directly, without a ValueException cause.
			throw new IllegalQuerySyntaxException("The value \"" + str + "\" does not match " + regex);
		}
	}
}
