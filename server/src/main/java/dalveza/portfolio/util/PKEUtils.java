/*
 * Keeps one RSA key pair for as long as the class is loaded, created lazily on first use, and
 * hands its public half to clients and its private half to decryption. Both public methods go
 * through the synchronized getKeyPair, so concurrent first calls still produce a single pair, and
 * each wraps any failure in DamEspException with a fault code.
 */
package dalveza.portfolio.util;

import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.KeySpecification;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

/**
 * The server's RSA key pair, made once per run. Clients encrypt passwords with the public key
 * (RSA, PKCS#1 v1.5) and the server decrypts them here.
 */
public class PKEUtils {

	private static KeyPair keyPair;

	/**
	 * The pair is generated on the first call and reused afterwards, so anything encrypted with
	 * the public key of an earlier run cannot be decrypted after a restart.
	 */
	private static synchronized KeyPair getKeyPair() throws Exception {
		if (keyPair == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keyPair = generator.generateKeyPair();
		}
		return keyPair;
	}

	/**
	 * The public key as modulus in base 16 and exponent in base 10.
	 */
	public static KeySpecification getPublicKeySpecification() throws DamEspException {
		try {
			RSAPublicKey key = (RSAPublicKey) getKeyPair().getPublic();
			return new KeySpecification(key.getModulus().toString(16), key.getPublicExponent().toString());
		} catch (Exception e) {
			throw new DamEspException(FaultCode.UnexpectedError, e.getMessage(), e);
		}
	}

	public static byte[] decrypt(byte[] data) throws DamEspException {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, getKeyPair().getPrivate());
			return cipher.doFinal(data);
		} catch (Exception e) {
			// Every failure here, including bad padding from data made with another key, is
			// reported as invalid credentials rather than as an unexpected error.
			throw new DamEspException(FaultCode.InvalidCredentials, "Unable to decrypt the password.", e);
		}
	}
}
