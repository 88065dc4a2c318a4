/*
 * Hands the server's RSA public key specification, as PKEUtils builds it, to any caller without
 * looking at a session.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.KeySpecification;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PKEUtils;

/**
 * The server's RSA public key, with which clients encrypt passwords. Needs no session.
 */
public class GetRsaPublicKey implements Invocable<KeySpecification> {

	@Override
	public KeySpecification invoke() throws DamEspException {
		return PKEUtils.getPublicKeySpecification();
	}
}
