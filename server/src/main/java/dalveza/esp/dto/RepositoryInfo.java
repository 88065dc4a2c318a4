/*
 * Holds descriptive data for a repository identified by its ruid. Only the ruid is used by equals
 * and hashCode, and setRuid accepts only values that pass UUID.isValidUUID.
 */
package dalveza.esp.dto;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.util.UUID;

public class RepositoryInfo extends DTO {

	private String ruid;		
	private String type;
	private String displayName;
	private Boolean isReadOnly;
	private String schemes;

	@Override
	public boolean equals(Object obj) {		
		if (!(obj instanceof RepositoryInfo)) {
			return false;
		}
		
		RepositoryInfo that = (RepositoryInfo) obj;
		
		// When this ruid is null the answer is false, whatever is passed in.
		if(this.ruid == null) {
			return false;
		}
		
		return this.ruid.equals(that.ruid);
	}
		
	@Override
	public int hashCode() {		
		// The hash is 17 when the ruid is null; otherwise it is 629 plus the ruid's hash.
		int result = 17;
		if(null != this.ruid) {
			result = 37 * result + this.ruid.hashCode();
		}
		return result;				
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Boolean getIsReadOnly() {
		return isReadOnly;
	}

	public void setIsReadOnly(Boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}

	public String getRuid() {
		return ruid;
	}

	/**
	 * An invalid value throws IllegalQuerySyntaxException and leaves the current ruid unchanged.
	 */
	public void setRuid(String ruid) throws IllegalQuerySyntaxException {
		if(UUID.isValidUUID(ruid))
			this.ruid = ruid;
		else
			throw new IllegalQuerySyntaxException("IllegalQuerySyntaxException: The GUID is either not valid or not in the proper format.");
	}

	public String getSchemes() {
		return schemes;
	}

	public void setSchemes(String schemes) {
		this.schemes = schemes;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
