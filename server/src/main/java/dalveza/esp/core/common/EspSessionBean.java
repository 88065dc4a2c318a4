/*
 * Provides a base EJB session bean whose nested AbstractFacadeMethod runs a subclass's work inside
 * a database transaction after the caller's credentials are checked. authenticateCredentials finds
 * the user by short name. It then picks either a stored-password check or a directory check
 * (GSSAPI or LDAP bind), based on the user's SSO flag and the first identity service description,
 * and reports every failure as InvalidCredentialsException. The user, the identity service and a
 * verified copy of the credentials are cached in fields. These are cleared at the start of each
 * authentication and on passivation. invoke() fixes the order: timing mark, critical section,
 * transaction begin, authentication, work, then commit or rollback of both ChangesManager and the
 * transaction.
 */
package dalveza.esp.core.common;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.db.persistor.TransactionIF;
import dalveza.esp.core.identity.IdentityServiceConnection;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.auth.GSSCredentialsValidator;
import dalveza.esp.core.identity.auth.LDAPBindCredentialsValidator;
import dalveza.esp.core.manager.ChangesManager;
import dalveza.esp.core.servlet.HerrDoktorKollektorData;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.CriticalOperationSemaphore;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.util.UUID;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.security.auth.login.LoginException;

import org.apache.log4j.NDC;

public class EspSessionBean implements SessionBean
{
	protected SessionContext			sessionContext;
	private String						ejbName					= this.getClass().getName();
	/**
	 * Copy of the incoming credentials with its verified flag set, built before any check has
	 * passed; in this class it is used only to read identity service descriptions.
	 */
	private Credentials					dummyCreds;
	/**
	 * Cached user entity filled by getUser; it is reset at the start of every
	 * authenticateCredentials call, so a lookup never carries over from an earlier call.
	 */
	private Entity						user;
	/**
	 * Cached first identity service description; it is reset together with the user, so each
	 * authentication reads it afresh.
	 */
	private IdentityServiceDescription	identityService;

	public EspSessionBean()
	{
		super();
	}

	@SuppressWarnings("unused")
	public void ejbCreate()
	{
	}

	/**
	 * Paired with setEjbExitTime: invoke() records the enter time before taking the semaphore and
	 * records the exit time in a finally block, so the span covers waiting and the transaction
	 * even when they throw.
	 */
	protected void setEjbEnterTime()
	{
		HerrDoktorKollektorData.setEjbEnterTime();
	}

	protected void setEjbExitTime()
	{
		HerrDoktorKollektorData.setEjbExitTime();
	}

	public SessionContext getSessionContext()
	{
		return sessionContext;
	}

	public void setSessionContext(SessionContext ctx)
	{
		sessionContext = ctx;
	}

	public void ejbRemove()
		throws EJBException, RemoteException
	{
	}

	public void ejbActivate()
		throws EJBException, RemoteException
	{
	}

	/**
	 * Drops the cached user, service description and verified credentials, so the next
	 * authenticateCredentials call reloads them all.
	 */
	public void ejbPassivate()
		throws EJBException, RemoteException
	{
		user = null;
		identityService = null;
		dummyCreds = null;
	}

	/**
	 * Returns normally on success and throws InvalidCredentialsException on every rejection,
	 * including lookup and persistence failures, which are wrapped. One path returns without any
	 * check: no password, no GSS context, but a loginID present.
	 */
	public void authenticateCredentials(Credentials creds)
		throws InvalidCredentialsException
	{
		// Clears the cache first so getUser and getIdentityService query again instead of reusing
		// another caller's results.
		user = null;
		identityService = null;
		dummyCreds = null;

		String userName = creds.getValueForKey("credentials.esp.user.name");
		if (userName == null || userName.length() == 0)
		{
			throw new InvalidCredentialsException();
		}

		// The copy must exist before getIdentityService runs, because that method reads the
		// descriptions with these credentials.
		dummyCreds = new Credentials(creds);
		dummyCreds.wasVerified(true); // it's our little dirty secret...

		String passwordIn = creds.getValueForKey("credentials.esp.password");
    // An empty password counts as no password, so "" with no GSS context and no loginID is
    // rejected rather than compared.
    if( passwordIn != null && passwordIn.length() == 0 ) passwordIn = null;

		boolean hasLogin = creds.hasValueForKey("credentials.esp.loginID");
		boolean hasGSSContext = creds.hasValueForKey("credentials.esp.gssapi-context");

		if (passwordIn == null && !hasGSSContext)
		{
			// Returns with user still null and nothing verified; the caller relies on the loginID
			// to finish the login elsewhere.
			if(hasLogin)
			{
				// trying to finish the login process
				return;
			}
			throw new InvalidCredentialsException();
		}


		/*
		 * verify login -- directory or regular user
		 */
		PersistorIF persistor = PersistorFactory.getPersistor();

		// This local shadows the field, but getUser stores the same entity in the field as well.
		Entity user = getUser(creds, userName, persistor);
    // The lookup ignores case, so typing "jdoe" may load a user stored as "JDoe". The stored
    // spelling is then used for the password lookup and the GSSAPI check.
    String caseSensitiveUserName = user.getAttributeValueString("esp.user.shortname");

		boolean isDirectoryUser = isDirectoryUser(user);

		IdentityServiceDescription idsvc = getIdentityService(persistor);
		if (isDirectoryUser && idsvc != null
			&& (idsvc.isLDAPBindRequired() || (idsvc.isKerberosEnabled() && idsvc.isKerberosRequired())) )
		{
			passwordIn = null;
		}

    // A directory user never takes this branch, whatever the password. A regular user who sent
    // only a GSS context falls to the else branch and is rejected there as a regular user.
    if (passwordIn != null && !isDirectoryUser)
		{
			/*
			 * *** regular user
			 */
			try
			{
				// With decrypt set to true, the stored credential comes back in plain form and is
				// compared exactly, so case matters.
				String password = persistor.getCommonQueriesIF().getCredentialForIdentity(caseSensitiveUserName, true);

				if (!password.equals(passwordIn))
				{
					throw new InvalidCredentialsException();
				}
			}
			catch (LoginException le)
			{
				throw new InvalidCredentialsException(le);
			}
			catch (PersistenceException pe)
			{
				throw new InvalidCredentialsException(pe);
			}
		}
		else
		{
			/*
			 * *** directory user
			 */
			if (!isDirectoryUser)
			{
				throw new InvalidCredentialsException("Regular user attempting to use directory-user authentication method.");
			}

			if (idsvc == null)
			{
				throw new InvalidCredentialsException("This server is not configured for directory user login.");
			}

			// GSSAPI is tried only when the caller sent a context and Kerberos is enabled;
			// otherwise an LDAP bind is attempted, which rejects the caller if no bind credential
			// is present.
			if (hasGSSContext && idsvc.isKerberosEnabled())
			{
				authenticateGSSAPICredentials(creds, caseSensitiveUserName, user);
			}
			else
			{
				authenticateLDAPBindCredentials(creds, idsvc, user);
			}
		}
	}

	/**
	 * Returns the cached user if one is set. Otherwise it runs a case-insensitive unique lookup of
	 * dam.user by esp.user.shortname. An unknown or null result becomes "Unknown user <name>", and
	 * a persistence failure is wrapped with its cause.
	 */
	private Entity getUser(Credentials credentials, String userName, PersistorIF persistor)
		throws InvalidCredentialsException
	{
		if (user == null)
		{
			Entity template = new Entity();
			// A single "*" attribute is the template passed for the user lookup.
			template.addAttribute(new Attribute("*", ""));

			try
			{
        Attribute[] caseInsensitiveAttr = { new Attribute("query.option.case-sensitive", "false") };
				user = persistor.getCommonQueriesIF().getUniqueEntityWithUniqueAttribute(
				  "dam.user", "esp.user.shortname", userName,
					template, caseInsensitiveAttr, credentials);
			}
			catch (UnknownEntityException e)
			{
				//just swallow, will be caught below check for null user
			}
			catch (PersistenceException e)
			{
				throw new InvalidCredentialsException("Failed to retrieve user from database", e);
			}

			if (user == null)
			{
				throw new InvalidCredentialsException("Unknown user " + userName);
			}
		}

		return user;
	}

	/**
	 * True only when dam.user.usesSSO equals "true" in any letter case; for example "TRUE" gives
	 * true, while "yes" or a missing attribute gives false.
	 */
	private boolean isDirectoryUser(Entity user)
	{
		boolean isDirectoryUser;
		String value = user.getAttributeValueString("dam.user.usesSSO");

		if (value != null && value.equalsIgnoreCase("true"))
		{
			isDirectoryUser = true;
		}
		else
		{
			isDirectoryUser = false;
		}

		return isDirectoryUser;
	}

	/**
	 * Must run after dummyCreds is set, since the read uses it. A failed read is only logged at
	 * debug level and leaves the result null, so directory users are then rejected as "not
	 * configured".
	 */
	private IdentityServiceDescription getIdentityService(PersistorIF persistor)
	{
		if (identityService == null)
		{
			Collection<IdentityServiceDescription> idsvcCollection = null;

			try
			{
				idsvcCollection = persistor.getCrudIF().realAllIdentityServiceDescriptions(dummyCreds);
			}
			catch (PersistenceException e)
			{
				CoreServiceLog.debug("Failed to read identity service description", e);
			}

			if (idsvcCollection != null && idsvcCollection.size() != 0)
			{
				// Only the first element is kept; which one that is depends on the collection's
				// iteration order.
				identityService = idsvcCollection.iterator().next();
			}
		}

		return identityService;
	}

	/**
	 * Establishes a GSSAPI context from the credentials, then checks that context against the
	 * loaded user. Any rejection comes from the validator's own InvalidCredentialsException.
	 */
	private void authenticateGSSAPICredentials(Credentials credentials, String userName, Entity user)
	  throws InvalidCredentialsException
	{
		if (GSSCredentialsValidator.hasGSSAPIContext(credentials))
		{
			GSSCredentialsValidator gss = new GSSCredentialsValidator();

			gss.establishContext(credentials);
			gss.verifyUserAgainstContext(user);
		}
		else
		{
			//no point in trying
			throw new InvalidCredentialsException();
		}
	}

	/**
	 * Opens a fresh IdentityServiceConnection from the description on every call, then has the
	 * validator check the bind credentials against the user.
	 */
	private void authenticateLDAPBindCredentials(Credentials credentials, IdentityServiceDescription idsvc, Entity user)
	  throws InvalidCredentialsException
	{
		if (LDAPBindCredentialsValidator.hasLdapBindCredential(credentials))
		{
			LDAPBindCredentialsValidator ldapbind = new LDAPBindCredentialsValidator();
			IdentityServiceConnection ldapconn = new IdentityServiceConnection(idsvc);

			ldapbind.setConnection(ldapconn);
			ldapbind.validateLdapBind(credentials, user);
		}
		else
		{
			//no point in trying
			throw new InvalidCredentialsException();
		}
	}

	/**
	 * Non-static inner class, so each instance belongs to a bean and uses that bean's
	 * authenticateCredentials and session context. Subclasses supply doTransaction and may
	 * override cleanup. By default, invoke() authenticates and also commits or rolls back
	 * ChangesManager.
	 */
	public abstract class AbstractFacadeMethod<R>
	{
		protected Credentials creds;
		private boolean performCredentialsAuthentication = true;
		private boolean registerChanges					 = true;
		/**
		 * Records whether this instance pushed the diagnostic context, so invoke() pops only what
		 * it pushed.
		 */
		private boolean newNdc							 = false;

		protected abstract R doTransaction()
			throws EspException;

		protected void cleanup()
		{
		}

		protected AbstractFacadeMethod(Credentials creds)
		{
			this(creds, true, true);
		}

		protected AbstractFacadeMethod(Credentials creds, boolean authenticateCreds, boolean registerChanges)
		{
			this.creds = creds;
			this.performCredentialsAuthentication = authenticateCreds;
			this.registerChanges = registerChanges;
			// A new UUID is pushed only when the thread has no diagnostic context (peek returns
			// ""). Nested facade methods on the same thread therefore share the outer id. The push
			// happens at construction but the pop only at the end of invoke().
			if ("".equals(NDC.peek()))
			{
				NDC.push(new UUID().toString());
				newNdc = true;
			}
		}

		/**
		 * Only takes effect if it is called before invoke().
		 */
		protected void setPerformCredentialsAuthentication(boolean performCredentialsAuthentication)
		{
			this.performCredentialsAuthentication = performCredentialsAuthentication;
		}
		
		/**
		 * Final so the ordering cannot be changed. The semaphore is released and cleanup() runs
		 * even if beginning or ending the transaction throws, and the diagnostic context is popped
		 * last.
		 */
		public final R invoke()
			throws EspException
		{
			try
			{
				R ret = null;
				setEjbEnterTime();
				try
				{
					CriticalOperationSemaphore.getInstance().enter();
					try
					{
						TransactionIF transaction = PersistorFactory.getPersistor().getTransactionIF();
						transaction.beginTransaction();
						// Set only after doTransaction returns. An exception from authentication
						// or doTransaction leaves it false, so the finally block rolls back and
						// the exception then propagates.
						boolean commit = false;
						try
						{
							if (performCredentialsAuthentication)
							{
								authenticateCredentials(creds);
							}
							ret = doTransaction();
							commit = true;
						}
						finally
						{
							if (commit)
							{
								// ChangesManager is committed before the database transaction, and
								// rolled back before it on failure.
								if (registerChanges)
								{
									ChangesManager.getInstance().commit();
								}
								transaction.commitTransaction();
							}
							else
							{
								if (registerChanges)
								{
									ChangesManager.getInstance().rollback();
								}
								transaction.rollbackTransaction();
								// Also marks the container transaction for rollback, so it cannot
								// commit after the local rollback.
								getSessionContext().setRollbackOnly();
							}
						}
					}
					finally
					{
						// Runs only if enter() returned; cleanup() follows the release whether the
						// work succeeded or failed.
						CriticalOperationSemaphore.getInstance().leave();
						cleanup();
					}
				}
				finally
				{
					setEjbExitTime();
				}
				return ret;
			}
			finally
			{
				if (newNdc)
				{
					NDC.pop();
				}
			}
		}
	}

  private static String responseTime(long startTime)
	{
		long length;

		length = System.currentTimeMillis() - startTime;
		return " responseTime:" + length + "ms";
	}

	/**
	 * Always throws EJBException naming the method, for operations that are declared but not
	 * provided.
	 */
	public void stubbedMethod(String methodName)
	{
		throw new EJBException(methodName + " is stubbed only.");
	}

  /**
   * Encodes the caller principal's name with the platform default charset, then decodes those
   * bytes as UTF-8. When the default charset is already UTF-8, the name comes back unchanged.
   * UTF-8 is a charset every Java platform must support.
   */
  public String getFixedPrincipal()
    throws InvalidCredentialsException
  {
  	String fixedPrincipalName = null;
    String principalName = sessionContext.getCallerPrincipal().getName();

    try {
      fixedPrincipalName = new String(principalName.getBytes(), "UTF-8");
    } catch (UnsupportedEncodingException uee) {
      throw new InvalidCredentialsException("Error converting username to UTF-8: " + uee);
    }
    return fixedPrincipalName;
  }
}
