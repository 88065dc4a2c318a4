/*
 * Returns the single sign-on principal stored in the global settings to any caller whose session
 * passes checkSessionId, with no catalog id involved.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

/**
 * The Kerberos service account that SetSingleSignonCredentials stored, or null when single
 * sign-on is off.
 */
public class GetSingleSignonAccountName implements Invocable<String> {
	private String sessionId;

	public GetSingleSignonAccountName(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public String invoke() throws DamEspException {
		// A failing session check throws before the global settings are read.
		ImplementationUtils.checkSessionId(sessionId, null);

		return GlobalSettingsManager.getSsoPrincipal();
	}
}
