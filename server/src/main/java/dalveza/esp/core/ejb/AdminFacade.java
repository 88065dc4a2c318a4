/*
 * Converts each user entity whose fromLdap flag is "true" into a non-LDAP account that shares one
 * password hash. convertLDAPUsers wraps its arguments in ConvertLDAPUsersFacadeMethod and calls
 * the inherited invoke(). That class's doTransaction queries the users and updates each one
 * through the persistor.
 */
package dalveza.esp.core.ejb;

import dalveza.esp.core.common.EspSessionBean;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.Query;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;

import java.rmi.RemoteException;

import javax.ejb.SessionContext;

public class AdminFacade extends EspSessionBean implements AdminFacadeIF
{
    static
    {
        CoreServiceLog.debug("LOADING dalveza.esp.core.ejb.AdminFacade");
    }

    @Override
    public void convertLDAPUsers(String passwordHash, Credentials creds) throws RemoteException
    {
        AbstractFacadeMethod method = new ConvertLDAPUsersFacadeMethod(passwordHash, creds);
        method.invoke();
    }

    @Override
    public void setSessionContext(final SessionContext sessionContext)
    {
        // Nothing else is set up here, because the conversion fetches its persistor afresh on each
        // call.
        super.setSessionContext(sessionContext);
    }

    protected class ConvertLDAPUsersFacadeMethod extends AbstractFacadeMethod
    {
        private String passwordHash;

        protected ConvertLDAPUsersFacadeMethod(String passwordHash, Credentials creds)
        {
            super(creds);
            this.passwordHash = passwordHash;
        }

        @Override
        protected final Object doTransaction() throws EspException
        {
            PersistorIF persistor = PersistorFactory.getPersistor();
            Query query = new Query("esp.user").eq("dam.user.fromLdap", "true");
            Entity[] ldapUsers = persistor.getQueryIF().queryForEntities(query.toQueryTerm(), Query.makeReturnTemplate(true, true), null, creds);
            // One identity object serves all users: its credential is set once to passwordHash,
            // and only its identity changes per user before it is saved.
            AuthenticationIdentity ai = new AuthenticationIdentity();
            ai.setCredential(passwordHash);
            for (Entity ldapUser : ldapUsers)
            {
                // Both flags are cleared before "false" is added, so the entity ends with the new
                // value; the three link attributes below are only cleared.
                ldapUser.clearAttribute("dam.user.fromLdap");
                ldapUser.addAttribute(new Attribute("dam.user.fromLdap", "false"));
                ldapUser.clearAttribute("dam.user.usesSSO");
                ldapUser.addAttribute(new Attribute("dam.user.usesSSO", "false"));
                ldapUser.clearAttribute("dam.user.identSvcUuid");
                ldapUser.clearAttribute("dam.user.ldapSourceDN");
                ldapUser.clearAttribute("dam.user.ssoPrincipal");
                String userShortName = ldapUser.getAttributeValueString("esp.user.shortname");
                ai.setIdentity(userShortName);
                // The identity update comes before the entity update; an empty query result leaves
                // the loop unrun and no user changed.
                persistor.getCrudIF().updateAuthenticationIdentity(userShortName, ai, creds);
                persistor.getCrudIF().updateEntity(ldapUser, true, creds);
            }

            return null;
        }
    }
}
