/*
 * Declares create, read, update and delete operations that the persistor exposes through
 * getCrudIF(). They cover generic entities, login sessions, authentication identities, access
 * controls, changes, events, identity service descriptions and identity mappings. Every data
 * operation takes the caller's Credentials and reports failures as PersistenceException. Two
 * helper methods turn caught exceptions into typed constraint-violation exceptions.
 */
package dalveza.esp.core.db.persistor;

import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.RelationCardinalityViolationException;
import dalveza.esp.db.exception.UniqueAttributeValueAlreadyExistsException;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Event;
import dalveza.esp.dto.LoginSession;

import java.util.Collection;

public interface CrudIF
{
	public Entity createEntity(Entity entity, Credentials credentials)
		throws PersistenceException;

	/**
	 * The template entity tells the read which attributes to load, as with the "*" template used
	 * for user lookups.
	 */
	public Entity readEntity(String entityDefName, String guid, Entity template, Credentials credentials)
		throws PersistenceException;

	/**
	 * notifyListeners lets a caller update an entity without triggering listener notification.
	 */
	public void updateEntity(Entity entity, boolean notifyListeners, Credentials credentials)
		throws PersistenceException;

	public void deleteEntity(String entityDefName, String guid, Credentials credentials)
		throws PersistenceException;

	/**
	 * Applies one update, named by attributeName, to every guid in the collection in a single
	 * call.
	 */
	public void updateEntityBatch(String entityDefName, String attributeName, Collection<String> guids, Credentials credentials)
    throws PersistenceException;

	/*
	 * LoginSession
	 */
	public LoginSession createLoginSession(LoginSession loginSession, Entity user, Credentials credentials)
		throws PersistenceException;

	public LoginSession readLoginSession(String guid, Credentials credentials)
		throws PersistenceException;

	public void updateLoginSession(LoginSession loginSession, Credentials credentials)
		throws PersistenceException;

	public void deleteLoginSession(String guid, Credentials credentials)
		throws PersistenceException;

	/*
	 * Authentication Identity
	 */
	public AuthenticationIdentity createAuthenticationIdentity(AuthenticationIdentity authenticationIdentity, Credentials credentials)
		throws PersistenceException;

	public AuthenticationIdentity readAuthenticationIdentity(String guid, Credentials credentials)
		throws PersistenceException;

	/**
	 * The new password is passed apart from the identity object rather than read from it.
	 */
	public void updateAuthenticationIdentity(String newPassword, AuthenticationIdentity authenticationIdentity, Credentials credentials)
		throws PersistenceException;

  public void deleteAuthenticationIdentity(AuthenticationIdentity authenticationIdentity, Credentials credentials)
    throws PersistenceException;

	/*
	 * Access Control
	 */
	public AccessControl createAccessControl(AccessControl accessControl, Credentials credentials)
		throws PersistenceException;

  /**
   * Read an access control record.
   */
	public AccessControl readAccessControl(String guid, Credentials credentials)
		throws PersistenceException;

	public void updateAccessControl(AccessControl accessControl, Credentials credentials)
		throws PersistenceException;

	public void deleteAccessControl(String guid, Credentials credentials)
		throws PersistenceException;

	/*
	 * Change
	 */
	public Change createChange(Change change, Credentials credentials)
		throws PersistenceException;

  /*
   * Event
   */
  public Event createEvent(Event event, Credentials credentials)
      throws PersistenceException;


  /*
	 * Identity Service Description
	 */
	public IdentityServiceDescription createIdentityService(IdentityServiceDescription identityService, Credentials credentials)
		throws PersistenceException;

	/**
	 * EspSessionBean calls this during authentication with a copy of the incoming credentials
	 * marked as verified, before the caller has been checked, and keeps only the first description
	 * returned.
	 */
	public Collection<IdentityServiceDescription> realAllIdentityServiceDescriptions(Credentials dummyCreds)
		throws PersistenceException;

	/**
	 * The overload without a guid needs no identifier, while the other reads one description by
	 * guid.
	 */
	public IdentityServiceDescription readIdentityService(Credentials credentials)
		throws PersistenceException;

	public IdentityServiceDescription readIdentityService(String guid, Credentials credentials)
		throws PersistenceException;

	public void updateIdentityService(IdentityServiceDescription identityService, Credentials credentials)
		throws PersistenceException;

	public void deleteIdentityService(IdentityServiceDescription identityService, Credentials credentials)
		throws PersistenceException;

	/*
	 * Identity Mapping
	 */
	public Collection<IdentityMapping> createIdentityMappings(IdentityMapping[] identityMappings, Credentials credentials)
		throws PersistenceException;

	/**
	 * Reads every mapping whose parent is the identity service with the given guid.
	 */
	public Collection<IdentityMapping> readIdentityMappingsForService(String parentIdServiceGuid, Credentials credentials)
		throws PersistenceException;

	public Collection<IdentityMapping> readIdentityMappings(String[] guids, Credentials credentials)
		throws PersistenceException;

	public void updateIdentityMapping(IdentityMapping idMapping, Credentials credentials)
		throws PersistenceException;

	public void deleteIdentityMappings(String[] guids, Credentials credentials)
		throws PersistenceException;


	/**
	 * Given an exception the caller caught, this reports a unique-attribute violation by throwing
	 * the declared exception. It returns normally otherwise.
	 */
	public void isUniqueAttributeViolation(Exception exception)
		throws UniqueAttributeValueAlreadyExistsException;

	/**
	 * Works like isUniqueAttributeViolation, but for relation cardinality violations.
	 */
	public void isRelationCardinalityViolation(Exception exception)
		throws RelationCardinalityViolationException;

}
