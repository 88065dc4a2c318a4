/*
 * Associates a catalog id with the permissions enabled on it. The constructor and the setter both
 * store the given array itself, so later changes to that array show through this object.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;

public class CatalogPermissions implements Serializable {

	private static final long serialVersionUID = 2565361879162855485L;

	private String catalogId;
	private UserPermission[] enabledPermissions;
	
	public CatalogPermissions(String catalogId, UserPermission[] enabledPerms) {
		this.catalogId = catalogId;
		this.enabledPermissions = enabledPerms;
	}
	
	public CatalogPermissions() {
	}
	
	public String getCatalogId() {
		return this.catalogId;
	}
	
	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}
	
	public UserPermission[] getEnabledPermissions() {
		return this.enabledPermissions;
	}
	
	public void setEnabledPermissions(UserPermission[] enabledPerms) {
		this.enabledPermissions = enabledPerms;
	}
}
