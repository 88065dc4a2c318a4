/*
 * Every method takes the caller's credentials; single lookups come in name and object forms, and
 * batch lookups map a set of names to a set. Where an assert flag appears, the throws clause
 * mostly pairs it with an UndefinedException whose kind follows the name passed in, not the type
 * returned.
 */
package dalveza.esp.core.db.persistor;

import dalveza.esp.db.exception.AttributeDefUndefinedException;
import dalveza.esp.db.exception.DomainUndefinedException;
import dalveza.esp.db.exception.EntityDefUndefinedException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.RelationDefUndefinedException;
import dalveza.esp.dto.AttributeDef;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.RelationDef;

import java.util.Set;

/**
 * Lookups of domains and of entity, attribute and relation definitions.
 */
public interface DefsIF
{
	/**
	 * A Set result promises no order, so the hierarchy order of ancestors or descendants is not
	 * kept.
	 */
	public Set<EntityDef> findAllSubclasses(String entDefName, Credentials creds)
		throws PersistenceException;

	public Set<EntityDef> findAllSuperclasses(String entDefName, Credentials creds)
		throws PersistenceException;

	public Set<EntityDef> findAllSuperclasses(EntityDef ed, Credentials creds)
		throws PersistenceException;

	/**
	 * Returns one EntityDef where findAllSuperclasses returns a set.
	 */
	public EntityDef findSuperclass(String entDefName, Credentials creds)
		throws PersistenceException;

	public EntityDef findSuperclass(EntityDef ed, Credentials creds)
		throws PersistenceException;

	public Set<Domain> getAllDomains(boolean retrieveInherited, Credentials creds)
		throws PersistenceException;

	public AttributeDef getAttributeDefForName(String name, boolean assertExists, Credentials creds)
		throws AttributeDefUndefinedException, PersistenceException;

	public Set<AttributeDef> getAttributeDefsForNames(Set<String> names, boolean assertAllPresent, Credentials creds)
		throws AttributeDefUndefinedException, PersistenceException;

	public Domain getDomainForName(String name, boolean retrieveInherited, boolean assertPresent, Credentials creds)
		throws DomainUndefinedException, PersistenceException;

	public Set<Domain> getDomainsForNames(Set<String> names, boolean retrieveInherited, boolean assertAllPresent, Credentials creds)
		throws DomainUndefinedException, PersistenceException;

	/**
	 * Keyed by entity def name, so a missing name declares EntityDefUndefinedException, not
	 * DomainUndefinedException.
	 */
	public Domain getDomainForEntityDefName(String entityDefName, boolean retrieveInherited, boolean assertPresent, Credentials creds)
		throws EntityDefUndefinedException, PersistenceException;

	public EntityDef getEntityDefForName(String name, boolean retrieveInherited, boolean assertPresent, Credentials creds)
		throws EntityDefUndefinedException, PersistenceException;

	/**
	 * Declares only PersistenceException, so a failure from assertAllPresent reaches callers as
	 * that type, a subclass of it or an unchecked exception.
	 */
	public Set<EntityDef> getEntityDefsForNames(Set<String> names, boolean retrieveInherited, boolean assertAllPresent, Credentials creds)
		throws PersistenceException;

	/**
	 * The only lookup that takes a depth count.
	 */
	public Set<EntityDef> getEntityDefsForParentDefNames(Set<String> names, int recursionDepth, Credentials creds)
		throws PersistenceException;

	/**
	 * Keyed by attribute def name, so the declared miss is AttributeDefUndefinedException.
	 */
	public EntityDef getEntityDefForAttributeDefName(String attributeDefName, boolean assertPresent, Credentials creds)
		throws AttributeDefUndefinedException, PersistenceException;

	/**
	 * These two take no retrieveInherited flag.
	 */
	public Set<AttributeDef> getNonInheritedAttributeDefsForEntityDefNames(Set<String> names, Credentials creds)
		throws PersistenceException;

	public Set<RelationDef> getNonInheritedRelationDefsForEntityDefNames(Set<String> names, Credentials creds)
		throws PersistenceException;

	public RelationDef getRelationDefForName(String name, boolean assertExists, Credentials creds)
		throws RelationDefUndefinedException, PersistenceException;

	public Set<RelationDef> getRelationDefsForNames(Set<String> names, boolean assertAllPresent, Credentials creds)
		throws RelationDefUndefinedException, PersistenceException;

	/**
	 * Works from the target side, while getSourceEntityDefForRelationDefName starts from a
	 * relation def name.
	 */
	public Set<RelationDef> getRelationDefsForTargetEntityDefName(String name, Credentials creds)
		throws PersistenceException;

	public EntityDef getSourceEntityDefForRelationDefName(String relationDefName, boolean assertExists, Credentials creds)
		throws RelationDefUndefinedException, PersistenceException;
}
