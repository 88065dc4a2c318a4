/*
 * Carries a login name with its stored credential as a plain serializable bean, with no checks on
 * either field.
 */
package dalveza.esp.dto;

/**
 * A user name and its stored credential (the password hash), one row of the authIdentity table.
 */
public class AuthenticationIdentity extends DTO {

	private static final long serialVersionUID = 1L;

	private String identity;
	private String credential;

	public AuthenticationIdentity() {}

	public String getIdentity() {
		return identity;
	}
	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getCredential() {
		return credential;
	}
	public void setCredential(String credential) {
		this.credential = credential;
	}
}
