/*
 * Declares the remote operations that EntityFacade implements: entity create, update and delete,
 * staging and aborting asset additions, four query forms, and adding, deleting, updating and
 * reading access controls. Every method may throw EspException or RemoteException.
 */
package dalveza.esp.core.ejb;

import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.exception.EspException;

import java.rmi.RemoteException;
import java.util.Collection;

public interface EntityFacadeIF
{
	/**
	 * Collections are raw, so element types are not checked at compile time; EntityFacade treats
	 * the elements as Entity.
	 */
	Collection addEntities(Collection entities, Credentials creds)
			throws EspException, RemoteException;

	void deleteEntities(Collection entities, Credentials creds)
			throws EspException, RemoteException;

	Attribute[] deleteAttributesFromEntities(Collection entities, Credentials creds) 
	        throws EspException, RemoteException;

	Attribute[] updateEntities(Collection entities, Credentials creds)
			throws EspException, RemoteException;
	
    /**
     * The parameter named entityName here is the permission-set defname in EntityFacade; only the
     * name differs.
     */
    Entity getCascadedPermissionSet(String entityName, Credentials creds)
            throws EspException, RemoteException;

	Collection prepareToAddAssets(Collection entities, Credentials creds)
			throws EspException, RemoteException;

	void abortAddAssets(Collection entities, Credentials creds)
			throws EspException, RemoteException;

	/**
	 * The query methods put creds first, while the entity methods above put it last.
	 */
	Entity[] queryForEntities(
	        Credentials creds, QueryTerm qt, Entity returnTemplate, Attribute[] options)
            throws EspException, RemoteException;

    String[] queryForGuids(Credentials creds, QueryTerm qt, Attribute[] options)
            throws EspException, RemoteException;

    /**
     * The count comes back boxed as a Long.
     */
    Long queryForCount(Credentials creds, QueryTerm qt, Attribute[] options)
            throws EspException, RemoteException;

    Entity[] queryByExample(Credentials creds, Entity matchTemplate,
            Entity returnTemplate, Attribute[] options) throws EspException, RemoteException;

    AccessControl[] addAccessControls(
    		Credentials creds, AccessControl[] acs)
    		throws EspException, RemoteException;
    
    /**
     * Access controls are deleted by GUID but added and updated as whole objects.
     */
    void deleteAccessControls(Credentials creds, String[] acGUIDs)
    		throws EspException, RemoteException;
    
    void updateAccessControls(Credentials creds, AccessControl[] acs)
    		throws EspException, RemoteException;
    
    AccessControl[] getAccessControls(Credentials creds, Attribute[] conditions)
    		throws EspException, RemoteException;
}
