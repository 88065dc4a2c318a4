/*
 * Sets the pre-authentication credentials used for single sign-on. The password arrives
 * Base64-encoded and encrypted, and is decoded, decrypted with PKEUtils and read as UTF-8. The
 * plain text is then passed, together with the username, to SingleSignonManager.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.util.Base64;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.manager.SingleSignonManager;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PKEUtils;

import java.nio.charset.Charset;

public class SetSingleSignonCredentials implements Invocable<Void> {

	String sessionId;
	String username;
	String encryptedPassword;

	public SetSingleSignonCredentials(
			String sessionId, 
			String username, 
			String encryptedPassword)
	{
		this.sessionId = sessionId;
		this.username = username;
		this.encryptedPassword = encryptedPassword;
	}

	@Override
	public Void invoke() throws DamEspException {
		// Only the session's validity is checked, and null is passed because no catalog is
		// involved.
		ImplementationUtils.checkSessionId(sessionId, null);

		String plainTextPassword = null;
		// A null or empty input leaves the password null, and that null is still passed to
		// setPreauthCredentials.
		if (encryptedPassword != null && encryptedPassword.length() > 0) {
			byte[] decoded = Base64.decode(encryptedPassword);
			plainTextPassword = new String(PKEUtils.decrypt(decoded), Charset.forName("UTF-8"));
		}

		try {
			SingleSignonManager.setPreauthCredentials(username, plainTextPassword);

		} catch (DamEspException e) {
			throw e;

		} catch (InvalidCredentialsException e) {
			throw new DamEspException(FaultCode.InvalidCredentials, "unable to set sso credentials", e);

		} catch (Exception e) {
			throw new DamEspException(FaultCode.UnexpectedError, "unable to set sso credentials", e);

		}

		return null;
	}
}
