/*
 * Carries the upload configuration: whether uploads are enabled, the folder, whether and under
 * what name a catalog is created, and a locale. The getters and setters are plain and do no
 * checks.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;

/**
 * Stores upload settings
 *
 */
public class UploadSettings implements Serializable
{
	boolean uploadsEnabled;
	String uploadFolder;
	boolean createCatalog;
	String catalogName;
	String locale;
	
	/**
	 * A fixed value lets serialized copies keep reading back while the fields stay the same.
	 */
	private static final long serialVersionUID = 4913099745740694045L;
	
	public boolean getUploadsEnabled()
	{
		return uploadsEnabled;
	}
	
	public void setUploadsEnabled(boolean v)
	{
		uploadsEnabled = v;
	}
	
	public String getUploadFolder()
	{
		return uploadFolder;
	}
	
	public void setUploadFolder(String folder)
	{
		uploadFolder = folder;
	}
	
	public boolean getCreateCatalog()
	{
		return createCatalog;
	}
	
	public void setCreateCatalog(boolean v)
	{
		createCatalog = v;
	}
	
	public String getCatalogName()
	{
		return catalogName;
	}
	
	public void setCatalogName(String n)
	{
		catalogName = n;
	}

	public String getLocale()
	{
		return locale;
	}

	public void setLocale(String locale)
	{
		this.locale = locale;
	}

	/**
	 * Unset strings print as "null", e.g. "enabled=false, uploadFolder=null, createCatalog=false,
	 * catalogName=null, locale=null".
	 */
	@Override
	public String toString()
	{
		return "enabled=" + uploadsEnabled + ", uploadFolder=" + uploadFolder + ", createCatalog=" + createCatalog
				+ ", catalogName=" + catalogName + ", locale=" + locale;
	}
}
