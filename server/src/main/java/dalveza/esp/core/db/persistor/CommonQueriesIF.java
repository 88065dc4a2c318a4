/*
 * Declares the read-side queries that the persistor exposes through getCommonQueriesIF(). These
 * cover entities by guid, definition name or unique attribute, relations between entities, login
 * sessions, the change list and stored identity credentials. Almost every method takes the
 * caller's Credentials and reports failures as PersistenceException.
 */
package dalveza.esp.core.db.persistor;

import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.Relation;
import dalveza.esp.dto.RelationDef;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.security.auth.login.LoginException;

public interface CommonQueriesIF
{
	/**
	 * includeDeleted decides whether entities marked deleted may be returned for the guid.
	 */
	public Entity getEntityForGuid(String entityDefName, String guid, Entity template, boolean includeDeleted, Credentials credentials)
		throws PersistenceException;

	public Set<Entity> getEntitiesForGuids(String entityDefName, Set<String> guids, Entity template, boolean includeDeleted, Credentials credentials)
		throws PersistenceException;

	public Set<Entity> getEntitiesForDefname(String entityDefName, Entity template, Credentials credentials)
		throws PersistenceException;

	/**
	 * EspSessionBean calls this with a "*" template and case-sensitive=false to find a user by
	 * short name. It treats UnknownEntityException or a null result as an unknown user.
	 */
	public Entity getUniqueEntityWithUniqueAttribute(String entityDefName, String attributeName, String attributeValue, Entity template, Attribute[]
                                                   options, Credentials credentials)
		throws PersistenceException;

	public Set<Entity> getTargetEntitiesOfRelationsForSourceGuidAndRelationName(String sourceGuid, String relationName, Entity template, Credentials
                                                                              credentials)
		throws PersistenceException;

	public Entity[] getSourceEntitiesForTargetGuidAndRelationName(String targetGuid, String relationName, Entity template, Credentials credentials)
		throws PersistenceException;

	/**
	 * Filters relations by definition and entity definition, with the source guid, the target guid
	 * or both.
	 */
	public Set<Relation> getRelationsForRelationDefNameAndEntDefNameAndSourceAndOrTarget(String relationDefName, String entDefName, String sourceGuid, String
                                                                                     targetGuid, Credentials credentials)
		throws PersistenceException;

	public Set<String> getTargetGuidsOfRelationsForSourceGuidAndRelationName(String sourceGuid, String relationName, Credentials credentials)
		throws PersistenceException;

	public Set<String> getSourceGuidsOfRelationsForTargetGuidAndRelationName(String targetGuid, String relationName, Credentials credentials)
		throws PersistenceException;

	/**
	 * Returns nothing; a breach can only be reported by throwing.
	 */
	public void checkRelationCardinalityConstraintsForRelationDefAndEntityDef(String relationDefName, String entDefName, String sourceGuid, String
                                                                            targetGuid, Credentials credentials)
		throws PersistenceException;

	public Set<LoginSession> getAllLoginSessions(Credentials credentials)
		throws PersistenceException;

	public Set<LoginSession> getLoginSessionsForGuids(Set<String> guids, Credentials credentials)
		throws PersistenceException;

	public Set<LoginSession> getLoginSessionsForUserNames(Set<String> userNames, Credentials credentials)
		throws PersistenceException;

	/**
	 * Selects existing login sessions for a user that match the given version and license type.
	 */
	public Set<LoginSession> getLoginSessionReuseCandidates(
	    String userId, String version, String licenseType, Credentials credentials) throws PersistenceException;

	public List<Change> getAllChanges()
		throws PersistenceException;

	/**
	 * Returns changes whose number is greater than lastChangeNumber, for readers that already hold
	 * changes up to that number.
	 */
	public List<Change> getChangesGreaterThanChangeNumber(Integer lastChangeNumber)
		throws PersistenceException;

  public List<Change> getLatestChanges(Integer wantedNumberOfChanges)
    throws PersistenceException;

	/**
	 * Unlike the other methods, it takes no Credentials. With decrypt true, EspSessionBean
	 * compares the returned value directly to the password the caller typed, so a missing identity
	 * surfaces as LoginException or PersistenceException.
	 */
	public String getCredentialForIdentity(String identityName, boolean decrypt)
		throws LoginException, PersistenceException;

	public Collection<RelationDef> getRelationDefsAsCollection(Entity template, Credentials credentials)
		throws PersistenceException;

}
