/*
 * A serializable name-value pair of strings with bean accessors, plus a converter from the ESP
 * platform's own attribute type.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;

/**
 * A name and a single text value, as the portfolio services pass catalog, user and job details.
 */
public class Attribute implements Serializable
{
	/**
	 * Fixed, so serialized attributes stay readable across recompiles while the fields are
	 * unchanged.
	 */
	private static final long serialVersionUID = 3510846263357305245L;

	private String name;
	private String value;

	public Attribute()
	{
	}

	public Attribute(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	/** Copies ESP attributes into this type; null gives null. */
	public static Attribute[] fromCoreAttributeArray(dalveza.esp.dto.Attribute[] coreAttributes)
	{
		if (coreAttributes == null)
		{
			return null;
		}
		Attribute[] result = new Attribute[coreAttributes.length];
		for (int i = 0; i < coreAttributes.length; i++)
		{
			// Each element becomes a new Attribute, so later setters here leave the ESP objects
			// alone; a null element throws NullPointerException.
			result[i] = new Attribute(coreAttributes[i].getName(), coreAttributes[i].getValue());
		}
		return result;
	}
}
