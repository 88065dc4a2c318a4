package dalveza.esp.product;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.exception.ConcurrencyException;
import dalveza.esp.db.persistor.hibernate.CredentialsHandler;
import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.util.ProductImplLookup;

/**
 * The product's implementation objects, looked up by ProductImplLookup through this class's name.
 * An identifier with no implementation here gives null.
 */
public class ProductImplLookupImpl implements ProductImplLookup.IF {

	private static final SqlResourceProvider SQL_RESOURCE_PROVIDER = new SqlResourceProvider();

	/**
	 * Credentials are valid when the login ID names a login session of the user, and the user is in
	 * the named group. The login session is checked first, so credentials without a user, group or
	 * login ID are refused before the database is asked.
	 */
	private static final CredentialsHandler.CredentialsValidationIF CREDENTIALS_VALIDATOR = new CredentialsHandler.CredentialsValidationIF() {
		public void verifyCredentials(Credentials creds, PersistorIF persistor) throws InvalidCredentialsException, ConcurrencyException {
			CredentialsHandler.verifyLoginSession(creds, persistor);
			CredentialsHandler.verifyCredentials(creds, persistor);
		}
	};

	public Object getInstance(ProductImplLookup.ImplObjectID id) {
		switch (id) {
		case SQL_RESOURCE_PROVIDER:
			return SQL_RESOURCE_PROVIDER;
		case CREDENTIALS_VALIDATION:
			return CREDENTIALS_VALIDATOR;
		default:
			return null;
		}
	}

	public Class getClass(ProductImplLookup.ImplClassID id) {
		return null;
	}
}
