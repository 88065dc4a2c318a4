/*
 * Declares the remote client API of the core service as a java.rmi.Remote interface, so every
 * method declares RemoteException alongside the domain EspException. Every operation takes a
 * Credentials value as its first argument. The methods fall into groups: domain and entity reads
 * and writes, a prepare and abort pair for adding assets, change records, server administration,
 * login sessions, queries, access controls, identity services and their mappings, event batches,
 * and report regeneration. Inputs and results are mostly arrays, so one remote round trip covers
 * many records.
 */
package dalveza.esp.core.service;

import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServiceQueryResult;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Event;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.exception.EspException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Base interface for client APIs
 */
public interface CoreServiceIF extends Remote
{
    /**
     * Batch lookup: one call carries the whole names array and returns a Domain array.
     */
    public Domain[] getDomains(Credentials saveThis, String[] names) throws EspException, RemoteException;
    /**
     * RMI passes non-remote arguments as serialized copies, so any values the server sets on the
     * entities reach the caller only through the returned array, not through the array passed in.
     */
    public Entity[] addEntities(Credentials saveThis, Entity[] entities) throws EspException, RemoteException;
    /**
     * Returns void, so the caller learns of a failed delete only through a thrown exception.
     */
    public void deleteEntities(Credentials saveThis, Entity[] entities) throws EspException, RemoteException;
    public void deleteAttributesFromEntities(Credentials saveThis, Entity[] entities) throws EspException, RemoteException;
    /**
     * Takes the same arguments as deleteAttributesFromEntities but returns an Attribute array, for
     * callers that need a result from the deletion.
     */
    public Attribute[] deleteAttributesFromEntitiesEx(Credentials credentials, Entity[] entities)
        throws EspException, RemoteException;
    /**
     * Returns void; updateEntitiesEx below takes the same saveThis and Entity array but returns an
     * Attribute array.
     */
    public void updateEntities(Credentials saveThis, Entity[] entities) throws EspException, RemoteException;
    public Attribute[] updateEntitiesEx(Credentials saveThis, Entity[] entities) throws EspException, RemoteException;

    /**
     * Gets the series of cascaded ancestor permission sets for a given entity,
     * including the default permission set, possible permission sets in type colleciton
     * folders and domain folders, and the direct permission setting for the entity.
     */
    public Entity getCascadedPermissionSet(Credentials creds, String entityGuid) throws EspException, RemoteException;

    /**
     * As with addEntities, values the server sets on the entities come back only in the returned
     * array, since arguments cross RMI as copies.
     */
    public Entity[] prepareToAddAssets(Credentials credentials, Entity [] entities) throws EspException, RemoteException;
    public void abortAddAssets(Credentials credentials, Entity [] entities) throws EspException, RemoteException;
    /**
     * Changes are selected by a generic Attribute array; deleteChanges below takes the same
     * parameter shape.
     */
    public Change[] getChanges(Credentials credentials, Attribute[] parameters) throws EspException, RemoteException;
    public void deleteChanges(Credentials credentials, Attribute[] parameters) throws EspException, RemoteException;

    /**
     * Server information comes back as an Attribute array rather than a dedicated type.
     */
    public Attribute[] getServerInfo(Credentials credentials) throws EspException, RemoteException;
    public void cleanDatabase(Credentials credentials) throws EspException, RemoteException;
    /**
     * Returns a boxed Integer, so a caller that unboxes it must allow for null.
     */
    public Integer seatCount(Credentials credentials) throws EspException, RemoteException;
    public String checkUserName(Credentials creds) throws EspException, RemoteException;

    public String login(Credentials credentials, LoginSession loginSession) throws EspException, RemoteException;
    public void logout(Credentials credentials) throws EspException, RemoteException;
    /**
     * Acts on any number of users in one remote call through the usernames array.
     */
    public void forceLogouts(Credentials credentials, String[] usernames) throws EspException, RemoteException;
    /**
     * Sessions are filtered by an Attribute array, the same filter shape that getAccessControls
     * uses.
     */
    public LoginSession[] getLoginSessions(Credentials credentials, Attribute[] filters) throws EspException, RemoteException;
    public void changePassword(Credentials credentials, String oldPassword) throws EspException, RemoteException;

    /**
     * Besides the QueryTerm, takes a model Entity and an Attribute array, and returns full Entity
     * objects rather than identifiers.
     */
    public Entity[] queryForEntities(Credentials creds, QueryTerm query, Entity modelEntity, Attribute[] attrsToReturn) throws EspException, RemoteException;
    /**
     * Returns identifiers only, with an Attribute array for sorting.
     */
    public String[] queryForGuids(Credentials creds, QueryTerm query, Attribute[] sortInfo) throws EspException, RemoteException;
    /**
     * Returns a primitive long, so the count is never null; it takes the same query and sortInfo
     * arguments as queryForGuids.
     */
    public long queryForCount(Credentials creds, QueryTerm query,Attribute[] sortInfo) throws EspException, RemoteException;
    /**
     * Takes two example entities, modelEntity and orEntity, in place of a QueryTerm.
     */
    public Entity[] queryByExample(Credentials creds, Entity modelEntity, Entity orEntity, Attribute[] attrsToReturn) throws EspException, RemoteException;

    /**
     * Returns an AccessControl array, while deleteAccessControls below addresses records by guid
     * strings only.
     */
    public AccessControl[] addAccessControls(Credentials creds, AccessControl[] accessControls) throws EspException, RemoteException;
    public void deleteAccessControls(Credentials creds, String[] accessControlGuids) throws EspException, RemoteException;
    public void updateAccessControls(Credentials creds, AccessControl[] accessControls) throws EspException, RemoteException;
    public AccessControl[] getAccessControls(Credentials creds, Attribute[] filters) throws EspException, RemoteException;

    /**
     * Creates identity services.
     */
    public IdentityServiceDescription createIdentityService(Credentials credentials, IdentityServiceDescription identityServiceDescription) throws EspException, RemoteException;

    /**
     * Creates identity service mappings.
     */
    public IdentityMapping[] createIdentityMappings(Credentials credentials, IdentityMapping[] identityMappings) throws EspException, RemoteException;

    /**
     * Takes no selector beyond the credentials and returns an array, despite the singular name.
     */
    public IdentityServiceDescription[] getIdentityServiceDescription(Credentials credentials) throws EspException, RemoteException;

    /** Gets identity service mappings for a given service. */
    public IdentityMapping[] getIdentityMappingsForService(Credentials credentials, String identityServiceId) throws EspException, RemoteException;

    /**
     * Updates identity services.
     */
    public void updateIdentityService(Credentials credentials, IdentityServiceDescription identityServiceDescription) throws EspException, RemoteException;

    /**
     * Updates service mappings
     */
    public void updateIdentityMapping(Credentials credentials, IdentityMapping identityMapping) throws EspException, RemoteException;

    /** Removes an identity service and its associated mappings and usres. */
    public void deleteIdentityService(Credentials credentials, String identityServiceId) throws EspException, RemoteException;

    /**
     * Removes a given identity service mapping, which will re-set the hierarchy
     * position of all child mappings one level higher.
     */
    public void deleteIdentityMappings(Credentials credentials, String[] guids) throws EspException, RemoteException;

    /** Perform an identity query on a given service and return users and groups. */
    public IdentityServiceQueryResult queryIdentityService(Credentials credentials, IdentityServiceDescription identityServiceDescription, Attribute[] parameters, String[] queryTerms) throws EspException, RemoteException;

    /**
     * Update workgroups based on identity service mappings.
     */
    public Entity[] updateWorkgroupsFromMappings(Credentials saveThis, IdentityServiceDescription identityDescription) throws EspException, RemoteException;

    /**
     * Expect an array of events, all with the same entity guid and timestamp,
     * all at the "top level", meaning that they're not "wrapped" by containing events.
     * This method assignes one id to the whole batch, and stores them all in the database.
     */
    public void addEvents(Credentials credentials, Event[] arrTopLevelEvents, Long clientEventBatchId) throws EspException, RemoteException;

    /**
     * Returns nothing, so a caller learns of failure only through a thrown exception.
     */
    public void regenerateReport(Credentials credentials, String reportName) throws EspException, RemoteException;
}
