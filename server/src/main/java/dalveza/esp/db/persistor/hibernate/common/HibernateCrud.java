/*
 * Runs each create, read, update and delete on the session from getCurrentSession, so every call
 * joins whatever transaction the caller already has open. Of these methods, only
 * updateIdentityMapping flushes explicitly. Entity writes use findEntity for the GUID lookup and
 * recordChange to post a Change to ChangesManager. Login sessions, auth identities, access
 * controls, identity services and mappings are stored without change entries. Access-control and
 * identity-service updates swap a detached object in for the stored one, while entities, auth
 * identities and mappings are changed in place on the persistent copy.
 */
package dalveza.esp.db.persistor.hibernate.common;

import dalveza.esp.core.db.persistor.CrudIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityMappingEntry;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.manager.ChangesManager;
import dalveza.esp.db.engine.DBEngine;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.RelationCardinalityViolationException;
import dalveza.esp.db.exception.UniqueAttributeValueAlreadyExistsException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Event;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.Relation;
import dalveza.esp.util.UUID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

/**
 * Creates, reads, updates and deletes the stored objects on the session of the caller's
 * transaction. Entity writes are entered in the change list.
 */
public class HibernateCrud extends HibernateAbstractSubinterface implements CrudIF
{
	public HibernateCrud(PersistorIF persistor)
	{
		super(persistor);
	}

	/*
	 * Entity
	 */
	public Entity createEntity(Entity entity, Credentials credentials) throws PersistenceException
	{
		// A caller-chosen GUID is kept; only a missing one gets a fresh random UUID string.
		if (entity.getGUID() == null)
		{
			entity.setGUID(new UUID().toString());
		}
		// -1 stands for "any version" in checks; a new entity starts at 1.
		if (entity.getVersion() == null || entity.getVersion().intValue() < 0)
		{
			entity.setVersion(1);
		}
		// A copy is saved instead of the argument, so the caller's object never joins the session;
		// only the generated key is copied back to it.
		Entity stored = new Entity(entity);
		// Clearing the key makes save insert a new row even when the caller's entity already
		// carries a key.
		stored.setPrimaryKey(null);
		getCurrentSession().save(stored);
		entity.setPrimaryKey(stored.getPrimaryKey());
		// The change entry is built from the caller's entity after the key and version have been
		// set above.
		recordChange(entity, "create");
		return entity;
	}

	/**
	 * Returns a detached copy holding what the template asks for, or null when there is none.
	 */
	public Entity readEntity(String entityDefName, String guid, Entity template, Credentials credentials)
		throws PersistenceException
	{
		// The lookup is by GUID alone; entityDefName plays no part in which row is found.
		Entity stored = findEntity(guid);
		return stored == null ? null : HibernateQuery.applyTemplate(stored, template);
	}

	/**
	 * Replaces the stored entity's def name, version, attributes and relations with the given ones.
	 */
	public void updateEntity(Entity entity, boolean notifyListeners, Credentials credentials) throws PersistenceException
	{
		// The stored entity must exist, and the update is applied to that persistent object, so
		// Hibernate writes it when the session flushes.
		Entity stored = findEntity(entity.getGUID());
		if (stored == null)
		{
			throw new UnknownEntityException("Entity for guid " + entity.getGUID() + " not found");
		}
		// A null def name or version leaves the stored value as it was. Attributes and relations,
		// by contrast, are always replaced, and a null collection leaves them empty.
		if (entity.getEntityDef() != null)
		{
			stored.setEntityDef(entity.getEntityDef());
		}
		if (entity.getVersion() != null)
		{
			stored.setVersion(entity.getVersion());
		}
		Entity copy = new Entity(entity);
		// Attributes are cleared before the new ones are added, so an attribute missing from the
		// argument is removed from storage.
		stored.clearAttributes();
		if (copy.getAttributesAsCollection() != null)
		{
			stored.addAttributes(copy.getAttributesAsCollection());
		}
		// Relations are replaced the same way. For example, a stored entity with relations A and
		// B, updated with only B, keeps only B.
		if (stored.getRelationsAsCollection() != null)
		{
			stored.getRelationsAsCollection().clear();
		}
		if (copy.getRelationsAsCollection() != null)
		{
			for (Relation relation : copy.getRelationsAsCollection())
			{
				stored.addRelation(relation);
			}
		}
		// When notifyListeners is false, no change entry is written for the update.
		if (notifyListeners)
		{
			recordChange(stored, "update");
		}
	}

	public void deleteEntity(String entityDefName, String guid, Credentials credentials) throws PersistenceException
	{
		Entity stored = findEntity(guid);
		if (stored == null)
		{
			throw new UnknownEntityException("Entity for guid " + guid + " not found");
		}
		// The change entry is recorded after the delete, from the deleted object, which still
		// holds its GUID, def and version.
		getCurrentSession().delete(stored);
		recordChange(stored, "delete");
	}

	/**
	 * Marks each of the entities as updated: bumps its version and enters the change.
	 */
	public void updateEntityBatch(String entityDefName, String attributeName, Collection<String> guids, Credentials credentials)
		throws PersistenceException
	{
		// GUIDs with no stored entity are skipped silently, unlike updateEntity, which throws.
		// Each entity found gets a version bump and its own change entry, and the guids collection
		// must not be null.
		for (String guid : guids)
		{
			Entity stored = findEntity(guid);
			if (stored != null)
			{
				stored.bumpVersion();
				recordChange(stored, "update");
			}
		}
	}

	private Entity findEntity(String guid)
	{
		// uniqueResult gives null when nothing matches and throws when two entities share the
		// GUID, rather than picking one of them.
		return (Entity) getCurrentSession().createQuery("from Entity e where e.guid = :guid")
			.setString("guid", guid).uniqueResult();
	}

	private void recordChange(Entity entity, String changeType) throws PersistenceException
	{
		Change change = new Change();
		change.setEntityGuid(entity.getGUID());
		change.setEntityDefName(entity.getEntityDef());
		change.setChangeType(changeType);
		// A null version is entered as 0.
		change.setEntityVersion(entity.getVersion() == null ? 0 : entity.getVersion().intValue());
		// The Change carries the GUID, def name, change type ("create", "update" or "delete") and
		// version. For example, the first save of a new entity is entered as version 1.
		ChangesManager.getInstance().createChange(change);
	}

	/*
	 * LoginSession
	 */
	public LoginSession createLoginSession(LoginSession loginSession, Entity user, Credentials credentials)
		throws PersistenceException
	{
		// Every call issues a new session UUID, overwriting any the caller set.
		loginSession.setSessionUUID(new UUID().toString());
		// Without a user, the short name is left as the caller set it.
		if (user != null)
		{
			loginSession.setUserShortName(user.getAttributeValueString("esp.user.shortname"));
		}
		loginSession.setLoginTimeDate(new Date());
		loginSession.setIsActive(true);
		getCurrentSession().save(loginSession);
		return loginSession;
	}

	public LoginSession readLoginSession(String guid, Credentials credentials) throws PersistenceException
	{
		// The named query takes a list parameter, so the single GUID is wrapped in a one-element
		// list; no row gives null.
		return (LoginSession) getCurrentSession().getNamedQuery("GetLoginSessionsForGuids")
			.setParameterList("guids", Arrays.asList(guid)).uniqueResult();
	}

	public void updateLoginSession(LoginSession loginSession, Credentials credentials) throws PersistenceException
	{
		// merge copies the state onto the persistent instance, so the argument itself stays
		// detached.
		getCurrentSession().merge(loginSession);
	}

	public void deleteLoginSession(String guid, Credentials credentials) throws PersistenceException
	{
		// A missing login session throws rather than being ignored.
		LoginSession loginSession = readLoginSession(guid, credentials);
		if (loginSession == null)
		{
			throw new UnknownEntityException("Login session " + guid + " not found");
		}
		getCurrentSession().delete(loginSession);
	}

	/*
	 * Authentication Identity
	 */
	public AuthenticationIdentity createAuthenticationIdentity(AuthenticationIdentity authenticationIdentity, Credentials credentials)
		throws PersistenceException
	{
		// Unlike the other creates, no identifier is filled in here; the object is saved as given.
		getCurrentSession().save(authenticationIdentity);
		return authenticationIdentity;
	}

	/**
	 * The identity name is the key of an auth identity.
	 */
	public AuthenticationIdentity readAuthenticationIdentity(String guid, Credentials credentials) throws PersistenceException
	{
		return (AuthenticationIdentity) getCurrentSession().getNamedQuery("GetCredentialForIdentity")
			.setString("identity", guid).uniqueResult();
	}

	/**
	 * The first argument names the stored row (AdminFacade passes the user's short name); it
	 * takes the given identity and credential.
	 */
	public void updateAuthenticationIdentity(String identityName, AuthenticationIdentity authenticationIdentity, Credentials credentials)
		throws PersistenceException
	{
		// The row is looked up by the old name and then renamed in place. The persistent row
		// changes on flush, so a new identity needs no delete and insert.
		AuthenticationIdentity stored = readAuthenticationIdentity(identityName, credentials);
		if (stored == null)
		{
			throw new UnknownEntityException("Auth identity " + identityName + " not found");
		}
		stored.setIdentity(authenticationIdentity.getIdentity());
		stored.setCredential(authenticationIdentity.getCredential());
	}

	public void deleteAuthenticationIdentity(AuthenticationIdentity authenticationIdentity, Credentials credentials)
		throws PersistenceException
	{
		// Only the identity name of the argument is used to find the row to delete.
		AuthenticationIdentity stored = readAuthenticationIdentity(authenticationIdentity.getIdentity(), credentials);
		if (stored == null)
		{
			throw new UnknownEntityException("Auth identity " + authenticationIdentity.getIdentity() + " not found");
		}
		getCurrentSession().delete(stored);
	}

	/*
	 * Access Control
	 */
	public AccessControl createAccessControl(AccessControl accessControl, Credentials credentials) throws PersistenceException
	{
		// As with entities, a caller-chosen GUID is kept and only a missing one is generated.
		if (accessControl.getGUID() == null)
		{
			accessControl.setGUID(new UUID().toString());
		}
		getCurrentSession().save(accessControl);
		return accessControl;
	}

	public AccessControl readAccessControl(String guid, Credentials credentials) throws PersistenceException
	{
		return (AccessControl) getCurrentSession().createQuery("from AccessControl ac where ac.GUID = :guid")
			.setString("guid", guid).uniqueResult();
	}

	public void updateAccessControl(AccessControl accessControl, Credentials credentials) throws PersistenceException
	{
		AccessControl stored = readAccessControl(accessControl.getGUID(), credentials);
		if (stored == null)
		{
			throw new UnknownEntityException("Access control " + accessControl.getGUID() + " not found");
		}
		// The argument takes over the stored row's primary key. The stored copy must be evicted
		// first because a session holds only one instance per key, and update then makes the
		// argument the persistent object.
		accessControl.setPrimaryKey(stored.getPrimaryKey());
		getCurrentSession().evict(stored);
		getCurrentSession().update(accessControl);
	}

	public void deleteAccessControl(String guid, Credentials credentials) throws PersistenceException
	{
		AccessControl stored = readAccessControl(guid, credentials);
		if (stored == null)
		{
			throw new UnknownEntityException("Access control " + guid + " not found");
		}
		getCurrentSession().delete(stored);
	}

	/*
	 * Change
	 */
	public Change createChange(Change change, Credentials credentials) throws PersistenceException
	{
		getCurrentSession().save(change);
		return change;
	}

	/*
	 * Event
	 */
	public Event createEvent(Event event, Credentials credentials) throws PersistenceException
	{
		getCurrentSession().save(event);
		return event;
	}

	/*
	 * Identity Service Description
	 */
	public IdentityServiceDescription createIdentityService(IdentityServiceDescription identityService, Credentials credentials)
		throws PersistenceException
	{
		// A caller-chosen uuid is kept; only a missing one is generated.
		if (identityService.getUuid() == null)
		{
			identityService.setUuid(new UUID().toString());
		}
		getCurrentSession().save(identityService);
		return identityService;
	}

	@SuppressWarnings("unchecked")
	public Collection<IdentityServiceDescription> realAllIdentityServiceDescriptions(Credentials dummyCreds)
		throws PersistenceException
	{
		return getCurrentSession().createQuery("from IdentityServiceDescription").list();
	}

	/**
	 * The first stored service, or null when there is none.
	 */
	public IdentityServiceDescription readIdentityService(Credentials credentials) throws PersistenceException
	{
		Collection<IdentityServiceDescription> services = realAllIdentityServiceDescriptions(credentials);
		// With more than one stored service, which one is returned depends on the order the query
		// yields.
		return services.isEmpty() ? null : services.iterator().next();
	}

	public IdentityServiceDescription readIdentityService(String guid, Credentials credentials) throws PersistenceException
	{
		return (IdentityServiceDescription) getCurrentSession()
			.createQuery("from IdentityServiceDescription s where s.uuid = :uuid").setString("uuid", guid).uniqueResult();
	}

	public void updateIdentityService(IdentityServiceDescription identityService, Credentials credentials)
		throws PersistenceException
	{
		// Uses the same pattern as updateAccessControl: take over the stored key, evict the stored
		// copy, then update the argument.
		IdentityServiceDescription stored = readIdentityService(identityService.getUuid(), credentials);
		if (stored == null)
		{
			throw new UnknownEntityException("Identity service " + identityService.getUuid() + " not found");
		}
		identityService.setPrimaryKey(stored.getPrimaryKey());
		getCurrentSession().evict(stored);
		getCurrentSession().update(identityService);
	}

	public void deleteIdentityService(IdentityServiceDescription identityService, Credentials credentials)
		throws PersistenceException
	{
		IdentityServiceDescription stored = readIdentityService(identityService.getUuid(), credentials);
		// A missing service is ignored, unlike the other deletes here, which throw
		// UnknownEntityException.
		if (stored != null)
		{
			getCurrentSession().delete(stored);
		}
	}

	/*
	 * Identity Mapping
	 */
	public Collection<IdentityMapping> createIdentityMappings(IdentityMapping[] identityMappings, Credentials credentials)
		throws PersistenceException
	{
		List<IdentityMapping> created = new ArrayList<IdentityMapping>();
		// Mappings are saved one at a time. If a save fails, the earlier ones stay saved in the
		// session and are kept or dropped with the caller's transaction.
		for (IdentityMapping mapping : identityMappings)
		{
			if (mapping.getUuid() == null)
			{
				mapping.setUuid(new UUID().toString());
			}
			getCurrentSession().save(mapping);
			created.add(mapping);
		}
		return created;
	}

	@SuppressWarnings("unchecked")
	public Collection<IdentityMapping> readIdentityMappingsForService(String parentIdServiceGuid, Credentials credentials)
		throws PersistenceException
	{
		return getCurrentSession().createQuery("from IdentityMapping m where m.identityServiceUuid = :uuid")
			.setString("uuid", parentIdServiceGuid).list();
	}

	@SuppressWarnings("unchecked")
	public Collection<IdentityMapping> readIdentityMappings(String[] guids, Credentials credentials)
		throws PersistenceException
	{
		// An empty array returns at once, because an empty IN list would produce invalid SQL.
		if (guids.length == 0)
		{
			return new ArrayList<IdentityMapping>();
		}
		return getCurrentSession().createQuery("from IdentityMapping m where m.uuid in (:uuids)")
			.setParameterList("uuids", guids).list();
	}

	public void updateIdentityMapping(IdentityMapping idMapping, Credentials credentials) throws PersistenceException
	{
		Session session = getCurrentSession();
		// The mapping is looked up through readIdentityMappings, so a missing mapping throws
		// UnknownEntityException.
		Collection<IdentityMapping> stored = readIdentityMappings(new String[] { idMapping.getUuid() }, credentials);
		if (stored.isEmpty())
		{
			throw new UnknownEntityException("Identity mapping " + idMapping.getUuid() + " not found");
		}
		IdentityMapping old = stored.iterator().next();
		old.setTargetGroupGuid(idMapping.getTargetGroupGuid());
		old.setIdentityServiceUuid(idMapping.getIdentityServiceUuid());
		// Old entries are removed and flushed before new ones are added, so their deletes reach
		// the database ahead of the inserts of the replacements.
		old.getEntries().clear();
		session.flush();
		for (IdentityMappingEntry entry : idMapping.getEntries())
		{
			// Each entry is copied with its key cleared, so it is inserted as a new row instead of
			// being matched to one of the removed rows.
			IdentityMappingEntry copy = new IdentityMappingEntry(entry);
			copy.setPrimaryKey(null);
			old.getEntries().add(copy);
		}
	}

	public void deleteIdentityMappings(String[] guids, Credentials credentials) throws PersistenceException
	{
		// GUIDs with no mapping are skipped; an empty array deletes nothing.
		for (IdentityMapping mapping : readIdentityMappings(guids, credentials))
		{
			getCurrentSession().delete(mapping);
		}
	}

	public void isUniqueAttributeViolation(Exception exception) throws UniqueAttributeValueAlreadyExistsException
	{
		// DBEngine returns the violated constraint's name, or null when the exception is not a
		// unique-constraint violation. This method throws only in the first case and otherwise
		// returns normally, so the caller can carry on with its own handling.
		String constraint = ((DBEngine) persistor.getUtilsIF().getDBEngine()).isUniqueConstraintViolation(exception);
		if (constraint != null)
		{
			throw new UniqueAttributeValueAlreadyExistsException("Unique constraint " + constraint + " violated", exception);
		}
	}

	/**
	 * Cardinality is checked before writing (HibernateCommonQueries), so no database error stands
	 * for it.
	 */
	public void isRelationCardinalityViolation(Exception exception) throws RelationCardinalityViolationException
	{
	}
}
