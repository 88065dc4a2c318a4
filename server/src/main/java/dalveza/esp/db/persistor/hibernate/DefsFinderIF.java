/*
 * Looks up domains and entity, attribute and relation definitions by name, always on a Session the
 * caller passes in. The caller therefore owns the session and the transaction around it, and
 * nothing declared here opens one. Most lookups come in a single-name form returning one object
 * and a set form returning a Set. The methods with an assert flag declare the matching Undefined
 * exception, while the getAll, parent-name and non-inherited lookups declare none. The superclass
 * and subclass walks declare HibernateException instead and come in overloads taking either a def
 * name or an EntityDef.
 */
package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.db.exception.AttributeDefUndefinedException;
import dalveza.esp.db.exception.DomainUndefinedException;
import dalveza.esp.db.exception.EntityDefUndefinedException;
import dalveza.esp.db.exception.RelationDefUndefinedException;
import dalveza.esp.dto.AttributeDef;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.RelationDef;

import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * Name-based lookups of definitions on a given Hibernate session.
 */
public interface DefsFinderIF
{
    public Set<Domain> getAllDomains(Session session, boolean retrieveInherited);

    public Domain getDomainForName(String name, Session session, boolean retrieveInherited, boolean assertPresent)
            throws DomainUndefinedException;

    public Set<Domain> getDomainsForNames(Set<String> names, Session session, boolean retrieveInherited, boolean assertAllPresent)
            throws DomainUndefinedException;

    public EntityDef getEntityDefForName(String name, Session session, boolean retrieveInherited, boolean assertPresent)
            throws EntityDefUndefinedException;

    public Set<EntityDef> getEntityDefsForNames(Set<String> names, Session session, boolean retrieveInherited, boolean assertAllPresent)
            throws EntityDefUndefinedException;

    /**
     * The only lookup that takes a depth; the other set lookups take flags instead.
     */
    public Set<EntityDef> getEntityDefsForParentDefNames(Set<String> names, int recursionDepth, Session session);

    public Set<AttributeDef> getAttributeDefsForNames(Set<String> names, Session session, boolean assertAllPresent)
            throws AttributeDefUndefinedException;

    public AttributeDef getAttributeDefForName(String name, Session session, boolean assertExists)
            throws AttributeDefUndefinedException;

    public Set<AttributeDef> getNonInheritedAttributeDefsForEntityDefNames(Set<String> names, Session session);

    public Set<RelationDef> getRelationDefsForNames(Set<String> names, Session session, boolean assertAllPresent)
            throws RelationDefUndefinedException;

    public RelationDef getRelationDefForName(String name, Session session, boolean assertExists)
            throws RelationDefUndefinedException;

    public Set<RelationDef> getNonInheritedRelationDefsForEntityDefNames(Set<String> names, Session session);

    public Set<RelationDef> getNonInheritedRelationDefsForTargetEntityDefNames(Set<String> names, Session session);

    /**
     * Declares Hibernate's own exception rather than a persistence one, so session failures reach
     * callers as Hibernate reports them.
     */
    public Set<EntityDef> findAllSubclasses(String entDefName, Session session) throws HibernateException;

    public Set<EntityDef> findAllSuperclasses(String entDefName, Session session) throws HibernateException;

    public Set<EntityDef> findAllSuperclasses(EntityDef ed, Session session) throws HibernateException;

    public EntityDef findSuperclass(EntityDef ed, Session session) throws HibernateException;

    public EntityDef findSuperclass(String name, Session session) throws HibernateException;
}
