/*
 * Maps each ImplObjectID to the product's object: shared singletons held in static fields, a new
 * IdentityManager per call, the licence manager's own singleton, and version properties loaded
 * lazily once. Credential checks go through an anonymous validator that first asks the session
 * registry and falls back to the persisted login session.
 */
package dalveza.esp.product;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.ReportManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.exception.ConcurrencyException;
import dalveza.esp.db.persistor.hibernate.CredentialsHandler;
import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.util.FileUtils;
import dalveza.esp.util.ProductImplLookup;
import dalveza.portfolio.server.manager.IdentityManager;
import dalveza.portfolio.session.SessionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The product's implementation objects, looked up by ProductImplLookup through this class's name.
 * An identifier with no implementation here gives null.
 */
public class ProductImplLookupImpl implements ProductImplLookup.IF {

	private static final SqlResourceProvider SQL_RESOURCE_PROVIDER = new SqlResourceProvider();
	private static final CoreServiceInitializer CORE_SERVICE_INITIALIZER = new CoreServiceInitializer();
	/** The product makes no reports, so the base class refuses every report identifier. */
	private static final ReportManager REPORT_MANAGER = new ReportManager();
	private static final Integer DEFAULT_ADMIN_SERVER_PORT = 8091;
	/**
	 * Stays null until version.properties loads successfully, so a failed read is tried again on
	 * the next request.
	 */
	private static Properties versionProperties = null;

	/**
	 * Credentials are valid when the login ID names a login session of the user, and the user is in
	 * the named group. The login session is checked first, so credentials without a user, group or
	 * login ID are refused before the database is asked.
	 */
	private static final CredentialsHandler.CredentialsValidationIF CREDENTIALS_VALIDATOR = new CredentialsHandler.CredentialsValidationIF() {
		public void verifyCredentials(Credentials creds, PersistorIF persistor) throws InvalidCredentialsException, ConcurrencyException {
			String loginID = creds.getValueForKey("credentials.esp.loginID");
			String sessionUser = loginID == null ? null : SessionFactory.getInstance().getUserNameForSessionId(loginID);
			// When a session found for the login ID has a user that matches the credentials' user
			// name, ignoring case, the persisted session check is skipped, so ADMIN against admin
			// matches. No login ID, no session, or a different user falls back to
			// verifyLoginSession.
			if (sessionUser == null || !sessionUser.equalsIgnoreCase(creds.getValueForKey("credentials.esp.user.name")))
				CredentialsHandler.verifyLoginSession(creds, persistor);
			// Runs in every case, after any session check has passed.
			CredentialsHandler.verifyCredentials(creds, persistor);
		}
	};

	public Object getInstance(ProductImplLookup.ImplObjectID id) {
		switch (id) {
		case SQL_RESOURCE_PROVIDER:
			return SQL_RESOURCE_PROVIDER;
		case CREDENTIALS_VALIDATION:
			return CREDENTIALS_VALIDATOR;
		case CORE_SERVICE_INITIALIZATION:
			return CORE_SERVICE_INITIALIZER;
		case LICENSE_MANAGER:
			return LicenseManagerImpl.getInstance();
		case SERVER_VERSION_PROPERTIES:
			return getVersionProperties();
		case REPORT_MANAGER:
			return REPORT_MANAGER;
		case IDENTITY_MODEL:
			// Returns a new IdentityManager on each lookup, unlike the other identifiers, which
			// return shared objects.
			return new IdentityManager();
		case DEFAULT_ADMIN_SERVER_PORT:
			return DEFAULT_ADMIN_SERVER_PORT;
		default:
			return null;
		}
	}

	/** The version.properties resource beside this class, read once; null if it cannot be read. */
	private static synchronized Properties getVersionProperties() {
		// Synchronized so that concurrent first lookups read the resource only once.
		if (versionProperties == null) {
			InputStream in = ProductImplLookupImpl.class.getResourceAsStream("version.properties");
			try {
				Properties props = new Properties();
				props.load(in);
				// Assigned only after load succeeds, so a half-read file is never cached.
				versionProperties = props;
			}
			catch (IOException e) {
				CoreServiceLog.error("Cannot read version.properties", e);
			}
			finally {
				FileUtils.closeResource(in);
			}
		}
		return versionProperties;
	}

	public Class getClass(ProductImplLookup.ImplClassID id) {
		// Supplies no product classes, so every ImplClassID gives null.
		return null;
	}
}
