/*
 * Checks LDAP bind login, directory queries and Kerberos single sign-on against a live slapd and
 * KDC whose hosts, accounts and secrets come from a properties file. setUp describes the directory
 * as an Open Directory service without LDAPS, and credentials builds a login for the first
 * configured user with one extra attribute. The Kerberos test sets system-wide properties and a
 * JAAS configuration, logs the user in, makes a GSS token for the service principal and hands it
 * to GSSCredentialsValidator as the server does.
 */
package dalveza.esp.core.identity;

import dalveza.esp.core.identity.auth.GSSCredentialsValidator;
import dalveza.esp.core.identity.query.IdentityServiceLDAPQueries;
import dalveza.esp.db.persistor.hibernate.CredentialsHandler;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.util.Base64;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import junit.framework.TestCase;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * Runs the identity code against the test directory (slapd and a Kerberos KDC) that
 * scripts/directory.sh starts on this machine, with the settings in config/directory.properties.
 */
public class IdentityServiceDirectoryTest extends TestCase {

	private Properties settings = new Properties();
	private IdentityServiceDescription service = new IdentityServiceDescription();
	private String[] users;
	private String password;

	@Override
	protected void setUp() throws Exception {
		// the tests run in server/
		InputStream in = new FileInputStream("../config/directory.properties");
		try { settings.load(in); } finally { in.close(); }
		// DIRECTORY_USERS is a comma-separated list; the tests use the first user and need at
		// least two for the Kerberos mismatch check.
		users = settings.getProperty("DIRECTORY_USERS").split(",");
		password = settings.getProperty("DIRECTORY_USER_PASSWORD");
		// Open Directory: slapd answers CRAM-MD5 binds by short user name as Open Directory does
		service.setServiceType("OpenDirectory");
		service.setHostname(settings.getProperty("LDAP_HOST"));
		service.setPort(settings.getProperty("LDAP_PORT"));
		service.setUseLdaps(false);
		service.setLoginDN(settings.getProperty("LDAP_ADMIN_DN"));
		service.setCredential(settings.getProperty("LDAP_ADMIN_PASSWORD"));
		service.setDefaultSearchBase(settings.getProperty("LDAP_BASE_DN"));
	}

	/**
	 * The user name is always users[0]; only the second attribute varies between calls.
	 */
	private Credentials credentials(String key, String value) {
		Credentials creds = new Credentials();
		creds.addOrReplaceAttribute(new Attribute("credentials.esp.user.name", users[0]));
		creds.addOrReplaceAttribute(new Attribute(key, value));
		return creds;
	}

	public void testLdapBindLogin() throws Exception {
		// The correct password must bind without throwing, while the same password with one extra
		// character must raise InvalidCredentialsException.
		CredentialsHandler.authenticateLDAPBindCredentials(credentials("credentials.esp.password", password), service, null);
		try {
			CredentialsHandler.authenticateLDAPBindCredentials(credentials("credentials.esp.password", password + "x"), service, null);
			fail("a wrong password passed the LDAP bind");
		} catch (InvalidCredentialsException expected) {
		}
	}

	public void testQueriesFindUsersAndGroup() throws Exception {
		String base = service.getDefaultSearchBase();
		IdentityServiceConnection connection = new IdentityServiceConnection(service);
		connection.connect();
		try {
			IdentityServiceQueryResultItem user = IdentityServiceLDAPQueries.queryForLdapUserByAccountName(users[0], connection);
			// User entries are expected under ou=people directly below the search base.
			assertEquals("uid=" + users[0] + ",ou=people," + base, user.getDn());
			assertTrue(user.isUser());
			assertEquals(user.getDn(), connection.resolveOpenDirectoryUserDN(users[0]));

			// the users and the group, not the OUs
			Collection<IdentityServiceQueryResultItem> children =
				IdentityServiceLDAPQueries.queryForOUChildUserOrGroupItems(base, connection, false);
			// Expected count is every configured user plus the one group, so the base must hold no
			// other users or groups.
			assertEquals(users.length + 1, children.size());

			String groupDN = "cn=" + settings.getProperty("DIRECTORY_GROUP") + ",ou=groups," + base;
			IdentityServiceQueryResultItem group = IdentityServiceLDAPQueries.queryForLdapGroupByDN(groupDN, connection);
			assertTrue(group.isGroup());
			Collection<String> members = group.getValuesForAttributeName("member");
			// Every configured user is expected as a member of the group, listed by DN.
			assertEquals(users.length, members.size());
			assertTrue(members.contains(user.getDn()));
		} finally {
			connection.disconnect();
		}
	}

	public void testKerberosLogin() throws Exception {
		final String realm = settings.getProperty("KRB5_REALM");
		final String servicePrincipal = settings.getProperty("KRB5_SERVICE_PRINCIPAL") + "@" + realm;
		// as SystemManager sets them for a Kerberos-enabled identity service
		System.setProperty("java.security.krb5.kdc", service.getHostname());
		System.setProperty("java.security.krb5.realm", realm);
		// With this false, the GSS layer may log in on its own through the configuration entry
		// instead of requiring credentials in the current Subject.
		System.setProperty(GSSCredentialsValidator.JAVA_AUTH_USESUBJECTCREDSONLY, "false");
		// the server's JAAS entry (as LoginConfigurator writes it) and a client entry for the user
		Configuration.setConfiguration(new Configuration() {
			// Only two entry names are answered: the accept entry logs the service in from its
			// keytab without prompting and keeps its key, and "client" logs the user in through
			// the callback handler; any other name gets null.
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				Map<String, String> options = new HashMap<String, String>();
				options.put("refreshKrb5Config", "true");
				if (GSSCredentialsValidator.JGSS_ACCEPT.equals(name)) {
					options.put("principal", servicePrincipal);
					options.put("keyTab", settings.getProperty("KRB5_KEYTAB"));
					options.put("useKeyTab", "true");
					options.put("doNotPrompt", "true");
					options.put("storeKey", "true");
				} else if (!"client".equals(name)) {
					return null;
				}
				return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
					AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
			}
		});
		// The handler answers Krb5LoginModule's prompts with the first user's name and password.
		LoginContext client = new LoginContext("client", new CallbackHandler() {
			public void handle(Callback[] callbacks) {
				for (Callback callback : callbacks) {
					if (callback instanceof NameCallback) { ((NameCallback) callback).setName(users[0]); }
					if (callback instanceof PasswordCallback) { ((PasswordCallback) callback).setPassword(password.toCharArray()); }
				}
			}
		});
		client.login();
		byte[] token = Subject.doAs(client.getSubject(), new PrivilegedExceptionAction<byte[]>() {
			public byte[] run() throws Exception {
				GSSManager manager = GSSManager.getInstance();
				GSSContext context = manager.createContext(
					manager.createName(servicePrincipal, new Oid("1.2.840.113554.1.2.2.1")),
					new Oid("1.2.840.113554.1.2.2"), null, GSSContext.DEFAULT_LIFETIME);
				// With empty input, initSecContext returns the first token that the accepting side
				// must process.
				return context.initSecContext(new byte[0], 0, 0);
			}
		});

		// what EspSessionBean.authenticateGSSAPICredentials runs for an SSO user
		GSSCredentialsValidator validator = new GSSCredentialsValidator();
		// The token reaches the validator Base64-encoded in the gssapi-context attribute, as a
		// client would send it.
		validator.establishContext(credentials("credentials.esp.gssapi-context", Base64.encodeBytes(token)));
		Entity user = new Entity();
		user.addAttribute(new Attribute("dam.user.usesSSO", "true"));
		user.addAttribute(new Attribute("dam.user.ssoPrincipal", users[0] + "@" + realm));
		// Passes when the entity's SSO principal names the ticket's user in the realm.
		validator.verifyUserAgainstContext(user);
		user.clearAttribute("dam.user.ssoPrincipal");
		// The principal is switched to the second user, so the same context must now be refused.
		user.addAttribute(new Attribute("dam.user.ssoPrincipal", users[1] + "@" + realm));
		try {
			validator.verifyUserAgainstContext(user);
			fail("the ticket of one user passed for another");
		} catch (InvalidCredentialsException expected) {
		}

		try {
			// Bytes that are not a Kerberos token must fail with InvalidCredentialsException, not
			// with another error.
			new GSSCredentialsValidator().establishContext(
				credentials("credentials.esp.gssapi-context", Base64.encodeBytes("not a ticket".getBytes("UTF-8"))));
			fail("a garbage token established a GSS context");
		} catch (InvalidCredentialsException expected) {
		}
	}
}
