/*
 * Holds file-exclusion settings: which file extensions are allowed, whether all extensions are
 * allowed, and the path exclusions as Attribute entries. Both arrays start null and
 * allowAllExtensions starts true. The setters keep the caller's array references, and the getters
 * return them, without copying.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;

public class ExclusionInfo implements Serializable {

	private static final long serialVersionUID = 6138308338248712347L;

	private String[] allowedExtensions = null;
	private Attribute[] pathExclusions = null;
	private boolean allowAllExtensions = true;

	public boolean getAllowAllExtensions()
	{
		return allowAllExtensions;
	}

	public void setAllowAllExtensions(boolean v)
	{
		allowAllExtensions = v;
	}

	public String[] getAllowedExtensions()
	{
		return allowedExtensions;
	}

	public void setAllowedExtensions(String[] ae)
	{
		allowedExtensions = ae;
	}

	public Attribute[] getPathExclusions()
	{
		return pathExclusions;
	}

	public void setPathExclusions(Attribute[] pes)
	{
		pathExclusions = pes;
	}

}
