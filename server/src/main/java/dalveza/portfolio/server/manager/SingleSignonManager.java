/*
 * Keeps one SpnegoAuthenticator for the single sign-on principal and key held in the global
 * settings. getAuthenticator builds it lazily from the stored settings, and setPreauthCredentials
 * replaces both the settings and the authenticator. Both methods are synchronized on the class, so
 * the field and the settings change together.
 */
package dalveza.portfolio.server.manager;

import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.PortfolioLog;

import javax.security.auth.login.LoginException;

import net.sourceforge.spnego.SpnegoAuthenticator;

/**
 * Holds the Kerberos service account used for single sign-on (global settings
 * server.sso.principal and server.sso.key) and the authenticator logged in with it.
 */
public class SingleSignonManager {

	private static SpnegoAuthenticator authenticator = null;

	/**
	 * @return the authenticator, or null when no service account is set (Kerberos disabled)
	 */
	public static synchronized SpnegoAuthenticator getAuthenticator() {
		String principal = GlobalSettingsManager.getSsoPrincipal();
		if (authenticator == null && principal != null) {
			try {
				// A rejected login is only logged; the field stays null, so the next call tries
				// again.
				authenticator = new SpnegoAuthenticator(principal, GlobalSettingsManager.getSsoSecretKey());
			} catch (LoginException e) {
				PortfolioLog.error("unable to log in the single sign-on account " + principal, e);
			}
		}
		return authenticator;
	}

	/**
	 * Sets the service account after Kerberos accepts it; an empty user disables single sign-on.
	 */
	public static synchronized void setPreauthCredentials(String user, String password)
			throws DamEspException, InvalidCredentialsException {
		SpnegoAuthenticator newAuthenticator = null;
		if (user != null && user.length() > 0) {
			try {
				// The new credentials are tried before anything is stored, so rejected ones leave
				// the old settings and authenticator in place.
				newAuthenticator = new SpnegoAuthenticator(user, password);
			} catch (LoginException e) {
				throw new InvalidCredentialsException(e.getMessage(), e);
			}
		}
		// A null or empty user is still stored, together with the password, and the authenticator
		// becomes null.
		GlobalSettingsManager.setSsoPrincipal(user);
		GlobalSettingsManager.setSsoSecretKey(password);
		authenticator = newAuthenticator;
	}
}
