/*
 * Names the actions a field value change can request, each paired with the hyphenated token used
 * to name it as text; fromToken turns a token back into its constant.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;

public enum FieldValuesChangeAction implements Serializable {

	add("add"),
	replaceAllValues("replace-all-values"),
	replace("replace"),
	append("append"),
	delete("delete"),
	deleteAllValues("delete-all-values");

	private String token;

	private FieldValuesChangeAction(String token) {
		this.token = token;
	}

	public String token() {
		return token;
	}

	/**
	 * Scans the constants in order and compares tokens case-sensitively; an unknown or null token
	 * ends with a plain Exception, so "Add" is rejected while "add" is accepted.
	 */
	public static FieldValuesChangeAction fromToken(String tok) throws Exception
	{
		for (FieldValuesChangeAction a : values()) {
			if (a.token().equals(tok))
				return a;
		}
		throw new Exception("invalid token");
	}
}
