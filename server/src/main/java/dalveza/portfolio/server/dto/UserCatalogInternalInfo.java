/*
 * Holds a catalog membership by the uuids of the user, catalog and role rather than their names.
 * It carries the same status string and default-catalog flag as UserCatalogInfo. Only the implicit
 * no-arg constructor exists, so every field is set through setters.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;

/**
 * Represents a user catalog membership record in the system, identified by uuids.
 *
 */
public class UserCatalogInternalInfo implements Serializable {

	private static final long serialVersionUID = 5202010892809096775L;

	private String userUuid;
	private String catalogUuid;
	private String roleUuid;
	private String userStatus;
	/**
	 * False until set, so a record that has not been filled in is never marked as the default.
	 */
	private boolean defaultCatalog = false;
	
	public String getUserUuid() {
		return userUuid;
	}
	public void setUserUuid(String userUuid) {
		this.userUuid = userUuid;
	}
	public String getCatalogUuid() {
		return catalogUuid;
	}
	public void setCatalogUuid(String catalogUuid) {
		this.catalogUuid = catalogUuid;
	}
	public String getRoleUuid() {
		return roleUuid;
	}
	public void setRoleUuid(String roleUuid) {
		this.roleUuid = roleUuid;
	}
	public String getUserStatus() {
        return userStatus;
    }
    public void setUserStatus(String userStatus) {
        this.userStatus = userStatus;
    }

    public boolean isDefaultCatalog() {
		return defaultCatalog;
	}
	public void setDefaultCatalog(boolean defaultCatalog) {
		this.defaultCatalog = defaultCatalog;
	}
}
