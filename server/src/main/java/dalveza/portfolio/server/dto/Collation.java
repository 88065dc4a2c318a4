/*
 * Maps stored collation names to constants; lookup is by exact, case-sensitive name, so "de" gives
 * de while "DE" falls back to en.
 */
package dalveza.portfolio.server.dto;

/**
 * The language a catalog's text sorts by. The name is what catalog_settings stores under
 * "collation" and what the search mapping is built for.
 */
public enum Collation
{
	en,
	de,
	fr,
	sv,
	ja;

	public static final Collation DEFAULT_COLLATION = en;

	/**
	 * Null or an unknown name gives the default collation.
	 */
	public static Collation fromString(String name)
	{
		for (Collation c : values())
		{
			if (c.name().equals(name))
				return c;
		}
		return DEFAULT_COLLATION;
	}
}
