/*
 * Serializable holder for the name and type of one file-system entry plus a list of Attribute
 * entries.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;
import java.util.List;

public class FileSystemObject implements Serializable
{
	private String name;
	private FileSystemObjectType type;
	private List<Attribute> attributes;


	private static final long serialVersionUID = -1356472928221155189L;

	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public FileSystemObjectType getType()
	{
		return type;
	}

	public void setType(FileSystemObjectType type)
	{
		this.type = type;
	}

	/**
	 * There is no setter for attributes, so this returns null for objects built only through the
	 * setters shown.
	 */
	public List<Attribute> getAttributes()
	{
		return attributes;
	}
}
