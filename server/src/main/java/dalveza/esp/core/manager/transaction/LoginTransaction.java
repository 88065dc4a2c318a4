/*
 * Logs a user in. The constructor checks the credentials and the session and keeps them.
 * doTransaction then looks up the user by short name, ignoring case, and refuses users imported
 * via directory services when that module is not licensed. Away from loopback it returns the UUID
 * of an existing session that matches the user, IP and client type; otherwise it creates a new
 * session and records its ID in the credentials. Either way the caller gets a session UUID.
 */
package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.AclManager;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.util.ProductImplLookup;

import java.util.Set;

/**
 * Login a user
 */
public class LoginTransaction extends EspTransaction {
    /** Session attributes. */
    private LoginSession loginSession;

    /** Easy access to user name. */
    private String userName;

    /** Client type. */
    private String clientType;

    /**
     * Constructor for LoginTransaction.
     * 
     * @param persistor
     *            Persistor
     * @param loginSession
     *            LoginSession to create
     * @param creds
     *            Credentials containing the user name
     * @throws EspException
     */
    public LoginTransaction(PersistorIF persistor, LoginSession loginSession, Credentials creds) throws EspException {
        // The single-argument super call is followed by a null check and an explicit assignment of
        // creds, which doTransaction depends on.
        super(persistor);

        if (creds == null) {
            throw new IllegalArgumentException( "creds input param is null");
        }

        this.creds = creds;

        // The user name is required because doTransaction looks the user up by it and uses it for
        // the reuse query.
        if (null == creds.getValueForKey("credentials.esp.user.name")) {
            throw new InvalidCredentialsException("User name must be non-null");
        }

        this.userName = creds.getValueForKey("credentials.esp.user.name");

        // Machine IP and UUID must both be present. The IP decides whether a session can be
        // reused.
        if (loginSession == null) {
            throw new IllegalArgumentException("loginSession input param is null");
        } else if (null == loginSession.getMachineIP() || null == loginSession.getMachineUUID()) {
            throw new InvalidCredentialsException("Credentials must include Machine IP and UUID");
        } else {
            this.loginSession = loginSession;
            this.clientType = loginSession.getClientType();
        }
    }

    /**
     * Does the work of the transaction.
     * @return The UUID of the login session
     * @exception PersistenceException
     */
    public String doTransaction() throws PersistenceException {
        Entity user = null;
        try {
            // With case sensitivity turned off, "ADMIN" and "admin" resolve to the same user.
            Attribute[] caseInsensitiveAttr = new Attribute[] { new Attribute("query.option.case-sensitive", "false")};
            // The return template asks for the fromLdap attribute because the license check below
            // reads it.
            user = this.persistor.getCommonQueriesIF().getUniqueEntityWithUniqueAttribute("esp.user", "esp.user.shortname", this.userName,
                Query.makeReturnTemplate(new String[] {"esp.user.shortname", "esp.user.fullname", "dam.user.fromLdap"}, null), caseInsensitiveAttr, this.creds);
        } catch (UnknownEntityException e) {
            throw new InvalidCredentialsException("User '" + this.userName + "' not found");
        }

        // determine if this is an LDAP user
        boolean fromLdap = false;
        Attribute fromLdapAttr = user.getAttribute("dam.user.fromLdap");
        // The value is lowercased first, so "TRUE" or "True" also marks the user as
        // directory-imported.
        if( fromLdapAttr != null && fromLdapAttr.getValue() != null && fromLdapAttr.getValue().toLowerCase().equals( "true")) {
            fromLdap = Boolean.TRUE;
        }
        
        // make sure the license is still valid if using ldap
        if (fromLdap) {
            try {
                LicenseManagerIF licenseMgr = ProductImplLookup.getLicenseManagerIF();
                // When no license manager is available, the check is skipped and the login goes
                // ahead.
                if (licenseMgr != null && !licenseMgr.isDirectoryIntegrationModuleLicensed()) {
                    throw new InvalidCredentialsException("The Directory Services add-on module is no longer licensed. Users imported via Directory Services can no longer login.");
                }
            } catch (SerialNumberException e) {
                // License lookup failures surface as invalid credentials, keeping the declared
                // PersistenceException contract.
                throw new InvalidCredentialsException("Error checking directory services license.", e);                
            }
        }
        
        // if we're not on loopback, try to reuse an existing session, otherwise create a new login session
        if( !"127.0.0.1".equals( loginSession.getMachineIP())) {
            Set<LoginSession> reuseCandidates = persistor.getCommonQueriesIF().getLoginSessionReuseCandidates(userName, loginSession.getMachineIP(), clientType, creds);
            if(reuseCandidates.size() != 0) {
                // The reused flag is set on the caller's LoginSession object. If several sessions
                // match, the set's iteration order decides which one is returned. On this path no
                // loginID is added to the credentials.
                this.loginSession.setReused(true);
                return reuseCandidates.iterator().next().getSessionUUID();
            }
        }
        
        this.loginSession = this.persistor.getCrudIF().createLoginSession(this.loginSession, user, this.creds);
        // LogoutTransaction later reads this loginID key to find the session it deletes.
        this.creds.addOrReplaceAttribute(new Attribute("credentials.esp.loginID",  this.loginSession.getSessionUUID()));

        // create the acl manager for this user's credentials
        new AclManager( this.creds);

        return this.loginSession.getSessionUUID();
    }
}
