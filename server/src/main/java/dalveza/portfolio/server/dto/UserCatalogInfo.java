/*
 * Records one user's membership in a catalog by account, catalog and role names, plus a status
 * string and a default-catalog flag. Values come through the constructors or setters, with no
 * checks. UserCatalogInternalInfo holds the same record keyed by uuids instead of names.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;

/**
 * Represents a user catalog membership record in the system. 
 *
 */
public class UserCatalogInfo implements Serializable {

	private static final long serialVersionUID = 6732294215624255576L;

	/**
	 * userStatus is a plain String, so nothing in this class limits it to these two names.
	 */
	public enum UserStatus {
		online,
		offline
	};
	
	private String accountName;
	private String catalogName;
	private String roleName;
	private String userStatus;
	private boolean defaultCatalog = false;
	
	/**
	 * Only this constructor sets the default-catalog flag; none of them sets userStatus, which
	 * stays null until setUserStatus is called.
	 */
	public UserCatalogInfo(String accountName, String catalogName, String roleName, boolean defaultCatalog) {
		this.accountName = accountName;
		this.catalogName = catalogName;
		this.roleName = roleName;
		this.defaultCatalog = defaultCatalog;
	}

	/**
	 * Leaves defaultCatalog false and userStatus null.
	 */
	public UserCatalogInfo(String accountName, String catalogName, String roleName) {
		this.accountName = accountName;
		this.catalogName = catalogName;
		this.roleName = roleName;
	}

	/**
	 * Leaves every field null and defaultCatalog false, for callers that fill the record through
	 * setters.
	 */
	public UserCatalogInfo() {
	}
	
	public String getAccountName() {
		return accountName;
	}
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	public String getCatalogName() {
		return catalogName;
	}
	public void setCatalogName(String catalogName) {
		this.catalogName = catalogName;
	}
	public String getRoleName() {
		return roleName;
	}
	public void setRoleName(String roleName) {
		this.roleName = roleName;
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
