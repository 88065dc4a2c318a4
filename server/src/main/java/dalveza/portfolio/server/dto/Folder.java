package dalveza.portfolio.server.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Folder tree node bound to XML with one-letter names to keep large trees compact.
 */
public class Folder implements Serializable {

	private static final long serialVersionUID = 8726895419051470051L;

	/**
	 * Renaming these XML names breaks clients that parse the short forms.
	 */
	@XmlAttribute(name="n")
	protected String name;
	@XmlElement(name="s", nillable=true)
	protected Folder subfolders[];
	@XmlElement(name="f")
	protected Integer flags;
	@XmlElement(name="m")
	protected Integer folderFlags;

	// has files that are waiting to be added
	public static int kFlag_FilesToAdd = 0x00000001;
	// folder contents were not completely scanned
	public static int kFlag_IncompletelyScanned = 0x00000002;
	// folder is unavailable
	public static int kFlag_Unavailable = 0x00000004;
	// folder is in error state
	public static int kFlag_Error = 0x00000008;
	// file(s) within the folder have been excluded
	public static int kFlag_ContainsExcludedFiles = 0x00000010;
	// contains files missing on disk
	public static int kFlag_FilesMissingOnDisk = 0x00000020;
	// contains files modified on disk
	public static int kFlag_FilesModified = 0x00000040;

	/**
	 * The getters are transient so JAXB binds only the annotated fields and does not map each
	 * property twice.
	 */
	@XmlTransient
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@XmlTransient
	public Folder[] getSubfolders()
	{
		return subfolders;
	}

	public void setSubfolders(Folder[] subfolders)
	{
		this.subfolders = subfolders;
	}

	@XmlTransient
	public int getFlags()
	{
		// An absent element reads as no flags set.
		if (flags == null)
			return 0;
		return flags.intValue();
	}

	/**
	 * Stores a non-null value, so the element is written even when it is 0.
	 */
	public void setFlags(int flags)
	{
		this.flags = new Integer(flags);
	}

	@XmlTransient
	public int getFolderFlags()
	{
		if (folderFlags == null)
			return 0;
		return folderFlags.intValue();
	}

	public void setFolderFlags(int folderFlags)
	{
		this.folderFlags = new Integer(folderFlags);
	}
}
