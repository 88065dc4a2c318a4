/*
 * A serializable bean whose name, description and custom template guid start null and change only
 * through the setters; nothing checks or links the values.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;

/**
 * A template a catalog can be created from: a folder of catalog settings, or a custom template
 * named by its guid.
 */
public class CatalogType implements Serializable
{
	/**
	 * Fixed, so serialized forms keep matching this class across recompiles.
	 */
	private static final long serialVersionUID = -4476447386416150838L;

	private String name;
	private String description;
	private String customTemplateGuid;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getCustomTemplateGuid()
	{
		return customTemplateGuid;
	}

	public void setCustomTemplateGuid(String customTemplateGuid)
	{
		this.customTemplateGuid = customTemplateGuid;
	}
}
