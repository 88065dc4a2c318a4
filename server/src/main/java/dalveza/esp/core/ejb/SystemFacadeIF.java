package dalveza.esp.core.ejb;

import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServiceQueryResult;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Event;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.Port;
import dalveza.esp.exception.EspException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Set;

/**
 * Remote system-level operations: server info, change records, login sessions, authentication
 * identities, identity services and mappings, events and reports. Almost every call needs the
 * caller's credentials.
 */
public interface SystemFacadeIF 
{
	Collection getServerInfo(Credentials creds)
			throws EspException, RemoteException;

	void cleanDatabase(Credentials creds) 
			throws EspException, RemoteException;

	/**
	 * Returned boxed as an Integer.
	 */
	Integer seatCount(Credentials creds)
			throws EspException, RemoteException;

	Change[] getChanges(Attribute[] selectAttrs, Credentials creds)
			throws EspException, RemoteException;

	/**
	 * The attributes describe which change records to delete, matching the selectors that
	 * getChanges takes.
	 */
	void deleteChanges(Attribute[] range, Credentials creds)
			throws EspException, RemoteException;

	String login(Credentials creds, LoginSession loginSession)
			throws EspException, RemoteException;
	
	/**
	 * Same as the two-argument login, with a flag to proceed despite a license warning.
	 */
	String login(Credentials creds, LoginSession loginSession, boolean ignoreLicenseWarning)
            throws EspException, RemoteException;

	/**
	 * Perform a logout for a given user.
	 * 
	 * @param creds the credentials for the transaction
	 */
	void logout(Credentials creds) 
			throws EspException, RemoteException;

	/**
	 * Sessions are chosen by GUID, as listed by getLoginSessions.
	 */
	void forceLogouts(Credentials creds, String[] loginSessionGuids)
			throws EspException, RemoteException;
	
	/**
	 * The sort-order attributes are optional, as the parameter name states.
	 */
	LoginSession[] getLoginSessions(Credentials creds, Attribute[] optionalSortOrder)
			throws EspException, RemoteException;

	void addAuthIdentities(Credentials creds, AuthenticationIdentity[] authIdents) throws EspException, RemoteException;

	void updateAuthIdentities(Credentials creds, AuthenticationIdentity[] authIdents) throws EspException, RemoteException;

	AuthenticationIdentity[] getAuthIdentities(Credentials creds) throws EspException, RemoteException;

	void deleteAuthIdentities(
			Credentials creds, 
			AuthenticationIdentity[] authIdents) 
			throws EspException, RemoteException;

	void changePassword(Credentials creds, String newPassword)
			throws EspException, RemoteException;
	
	String checkUserName(Credentials creds)
            throws EspException, RemoteException;
	
	/**
	 * The only operation here that takes no credentials.
	 */
	Set<Port> getCurrentlyBoundPorts() throws RemoteException;

	/**
	 * Create identity service description and add it to the list of identity
	 * service descriptions kept by the server.
	 *
	 * @param creds
	 * @param identityService
	 * @throws dalveza.esp.exception.EspException
	 * @throws java.rmi.RemoteException
	 */
	IdentityServiceDescription createIdentityService(Credentials creds,
			IdentityServiceDescription identityService)
			throws EspException, RemoteException;

	/**
	 * Create identity mappings for the given mappings.
	 *
	 * @param creds
	 * @param mappings
	 * @throws dalveza.esp.exception.EspException
	 * @throws java.rmi.RemoteException
	 */
	IdentityMapping[] createIdentityMappings(Credentials creds,
			IdentityMapping[] mappings)
			throws EspException, RemoteException;

	/**
	 * Get list of all identity service descriptions kept by the server.
	 *
	 * @param creds
	 * @throws dalveza.esp.exception.EspException
	 * @throws java.rmi.RemoteException
	 */
	IdentityServiceDescription[] getIdentityServiceDescription(Credentials creds)
			throws EspException, RemoteException;

	/**
	 * Get list of identity mappings for the given identity service.
	 *
	 * @param creds
	 * @param serviceName
	 * @throws dalveza.esp.exception.EspException
	 * @throws java.rmi.RemoteException
	 */
	IdentityMapping[] getIdentityMappingsForService(Credentials creds,
			String serviceName)
			throws EspException, RemoteException;
    
    /**
     * Updates take one description or mapping at a time, while the create methods take arrays.
     */
    void updateIdentityService(Credentials creds, 
    		IdentityServiceDescription identityService) 
    		throws EspException, RemoteException;
    
    void updateIdentityMapping(Credentials creds, 
    		IdentityMapping identityMapping) 
    		throws EspException, RemoteException;

    /**
     * Identity services are deleted by UUID string, not by description object.
     */
    void deleteIdentityService(Credentials creds, String identSvcUuid) 
    	    throws EspException, RemoteException;

	/**
	 * Delete identity mappings.
	 *
	 * @param creds
	 * @param identitySvcMappings
	 * @throws dalveza.esp.exception.EspException
	 * @throws java.rmi.RemoteException
	 */
	void deleteIdentityMappings(Credentials creds, String[] identitySvcMappings)
			throws EspException, RemoteException;

	/**
	 * Queries the given identity service using the target mappings and search terms.
	 */
	IdentityServiceQueryResult queryIdentityService(Credentials creds,
			IdentityServiceDescription identSvc, Attribute[] targetMappings,
				String[] targetSearchTerms)
				throws EspException, RemoteException;
	
    /**
     * Returns the workgroup entities produced from the service's mappings.
     */
    Entity[] updateWorkgroupsFromMappings(Credentials creds, 
    		IdentityServiceDescription identSvc) 
        throws EspException, RemoteException;
	
	/**
	 * Lets callers check whether a workgroup update from mappings is still running.
	 */
	boolean isUpdateWorkgroupsFromMappingsInProgress(Credentials creds) 
			throws EspException, RemoteException;

	/**
	 * The limit is a boxed Long.
	 */
	void addEvents(Credentials creds, Event[] events, Long maximumAllowed) 
			throws EspException, RemoteException;
	
	void regenerateReport(Credentials creds, String reportExec) 
	        throws EspException, RemoteException;
}
