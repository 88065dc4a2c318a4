/*
 * A serializable holder that pairs a field name with its array of values; identity comes from the
 * name alone.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;

/**
 * The values of one asset field, named by the field's system name. Asset keeps these in a set,
 * so two attributes are equal when their names are.
 */
public class MultiValuedAttribute implements Serializable
{
	private static final long serialVersionUID = 6030937781516463470L;

	private String name;
	private String[] values;

	public MultiValuedAttribute()
	{
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String[] getValues()
	{
		return values;
	}

	public void setValues(String[] values)
	{
		this.values = values;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof MultiValuedAttribute))
			return false;
		String otherName = ((MultiValuedAttribute) o).name;
		// The values are ignored, and a null name equals only another null name; hashCode below
		// hashes the same name (0 for null), so the two stay consistent inside hashed sets.
		return name == null ? otherName == null : name.equals(otherName);
	}

	@Override
	public int hashCode()
	{
		return name == null ? 0 : name.hashCode();
	}
}
