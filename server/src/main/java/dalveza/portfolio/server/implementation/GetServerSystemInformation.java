/*
 * Returns the server's host and platform attributes to a caller whose session passes
 * checkSessionId.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

/**
 * Host name and platform of the server; any logged in user can see them.
 */
public class GetServerSystemInformation implements Invocable<Attribute[]> {
	private String sessionId;

	public GetServerSystemInformation(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public Attribute[] invoke() throws DamEspException {
		// The session is checked with no catalog id; if the check throws, no system information is
		// gathered.
		ImplementationUtils.checkSessionId(sessionId, null);

		return ImplementationUtils.getServerSystemInformation();
	}
}
