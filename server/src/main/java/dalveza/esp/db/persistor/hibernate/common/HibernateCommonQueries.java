/*
 * Answers common read queries for the persistor: entities by definition name, GUID, relation or
 * unique attribute, plus login sessions, authentication credentials and the change log. Most
 * methods first check their arguments. They then wrap the work in an anonymous
 * HibernateTransaction whose doDatabaseTransaction stores its result in returnObject, and
 * doTransaction(null) hands that value back. Entity lookups go through the persistor's query, CRUD
 * and definition interfaces as Query terms. Login-session, credential and change lookups run named
 * Hibernate queries on the session. A static GUID cache is shared by all instances and is
 * consulted only by the GUID lookup.
 */
package dalveza.esp.db.persistor.hibernate.common;

import dalveza.esp.core.db.persistor.CommonQueriesIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.util.Cache;
import dalveza.esp.core.util.CacheManager;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.RelationCardinalityViolationException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.db.persistor.hibernate.HibernateTransaction;
import dalveza.esp.db.persistor.hibernate.LoginSessionsQueries;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.Relation;
import dalveza.esp.dto.RelationDef;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.login.LoginException;

import org.hibernate.Session;

/**
 * A sub-interface of <code>PersistorIF</code>, to be used in Hibernate
 * implementations of the interface.
 */
@SuppressWarnings("deprecation")
public class HibernateCommonQueries extends HibernateAbstractSubinterface implements CommonQueriesIF {

    /**
     * Shared by every instance. getEntitiesForGuids uses only its contains check, to decide
     * whether a GUID is read singly through the CRUD interface or gathered for a query.
     */
    private static Cache<Long> entityIdsByGuid
            = CacheManager.getInstance().get("db.EntityIdsByGuid");

    public HibernateCommonQueries(PersistorIF persistor) {
        super(persistor);
    }

    /**
     * Throws RelationCardinalityViolationException as soon as at least one relDefName relation
     * already exists for the given source and/or target on an entity of entDefName. A null or
     * empty result from the lookup means the check passes.
     */
    public void checkRelationCardinalityConstraintsForRelationDefAndEntityDef(
            final String sourceGuid,
            final String targetGuid,
            final String relDefName,
            final String entDefName,
            Credentials creds)
            throws PersistenceException {

        // Checked here so the caller gets this message instead of the bare
        // IllegalArgumentException the delegated lookup would raise for the same case.
        if (sourceGuid == null && targetGuid == null) {
            throw new IllegalArgumentException("Source and target guids cannot both be null.");
        }

        Set<Relation> relations = getRelationsForRelationDefNameAndEntDefNameAndSourceAndOrTarget(
                sourceGuid, targetGuid, relDefName, entDefName, creds);

        if (null != relations && relations.size() != 0)
            throw new RelationCardinalityViolationException();
    }

    /**
     * Fetches every entity of the definition through an all-entities Query. The empty-name and
     * null-credential checks run before any transaction is opened.
     */
    public Set<Entity> getEntitiesForDefname(final String defName, final Entity returnTemplate,
                                             Credentials creds)
            throws PersistenceException {

        if (defName == null || 0 == defName.length() || creds == null) {
            throw new IllegalArgumentException();
        }

        HibernateTransaction<Object, Set<Entity>> tx
                = new HibernateTransaction<Object, Set<Entity>>(creds) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                Query query = new Query(defName).allEntities();
                Entity[] entities = HibernateCommonQueries.this.persistor.getQueryIF().queryForEntities(
                        query.toQueryTerm(), returnTemplate, (Attribute[]) null, creds);
                // The set is sized to the array length, and HashSet semantics collapse entities
                // that are equal to each other.
                returnObject = new HashSet<Entity>(entities.length);
                Collections.addAll(returnObject, entities);
            }
        };

        return tx.doTransaction(null);
    }

    /**
     * With assertAllPresent, any GUID left without a matching entity raises
     * UnknownEntityException. Without it, missing GUIDs are simply absent from the result. An
     * empty or null GUID set is rejected before any database work.
     */
    public Set<Entity> getEntitiesForGuids(final String entityDefName, final Set<String> guids,
                                           final Entity returnTemplate,
                                           final boolean assertAllPresent, Credentials creds)
            throws PersistenceException, UnknownEntityException {

        if (guids == null || guids.isEmpty() || creds == null) {
            throw new IllegalArgumentException();
        }

        HibernateTransaction<Object, Set<Entity>> tx
                = new HibernateTransaction<Object, Set<Entity>>(creds) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                Set<Entity> returnSet = new HashSet<Entity>();
                Set<String> guidsNotInCache = new HashSet<String>();

                // Have a look in the cache for all the guids
                for (String guid : guids) {
                    // A cached GUID is read on its own through the CRUD interface. The rest are
                    // collected so that a single query can serve them.
                    if (entityIdsByGuid.contains(guid)) {
                        returnSet.add(HibernateCommonQueries.this.persistor.getCrudIF().readEntity(entityDefName, guid,
                                returnTemplate, creds));
                    } else {
                        guidsNotInCache.add(guid);
                    }
                }

                // The query runs only when at least one GUID was not cached. For example, three
                // GUIDs of which two are cached give two CRUD reads and one query.
                if (guidsNotInCache.size() > 0) {
                    Query query = new Query(entityDefName)
                            .guids(guids.toArray(new String[guids.size()]));
                    Entity[] entities = HibernateCommonQueries.this.persistor.getQueryIF().queryForEntities(
                            query.toQueryTerm(), returnTemplate, (Attribute[]) null, creds);
                    Collections.addAll(returnSet, entities);
                }

                // Comparing sizes is a shortcut: GUIDs are matched one by one against the results
                // only when the counts differ, and the first GUID with no entity throws.
                if (assertAllPresent && returnSet.size() != guids.size()) {
                    for (String guid : guids) {
                        boolean found = false;
                        for (Entity entity : returnSet) {
                            if (entity.getGUID().equals(guid)) {
                                found = true;
                            }
                        }

                        if (!found) {
                            throw new UnknownEntityException("Entity for guid " + guid + " not " +
                                    "found");
                        }
                    }
                }

                // Put source entity in each relation
                for (Entity entity : returnSet) {
                    // Linking each relation back to its owning entity lets callers reach the
                    // source from the relation. A null relation collection means there is nothing
                    // to link, so it is skipped.
                    Collection<Relation> rels = entity.getRelationsAsCollection();
                    if (null != rels) {
                        for (Relation rel : rels) {
                            rel.putSourceEntity(entity);
                        }
                    }
                }
                returnObject = returnSet;
            }
        };

        return tx.doTransaction(null);
    }

    /**
     * Wraps the single GUID in a set and reuses the set lookup. assertPresent is passed through as
     * assertAllPresent, so a missing entity throws there, or yields null here when assertPresent
     * is false.
     */
    public Entity getEntityForGuid(final String entityDefName, final String guid,
                                   final Entity returnTemplate,
                                   final boolean assertPresent, Credentials creds)
            throws PersistenceException {

        if (guid == null) {
            throw new IllegalArgumentException();
        }

        Set<String> guids = new HashSet<String>();
        guids.add(guid);

        Set<Entity> entities = getEntitiesForGuids(
                entityDefName, guids, returnTemplate, assertPresent, creds);
        Entity retVal = null;
        // Takes whatever element the iterator yields first; an empty set leaves retVal null.
        for (Iterator iterator = entities.iterator(); iterator.hasNext(); ) {
            Entity entity = (Entity) iterator.next();
            retVal = entity;
            break;
        }
        return retVal;
    }


    /**
     * Returns the entities that sourceGuid points to through relName, loaded according to
     * template, as a set. All four arguments apart from creds' content must be non-null.
     */
    public Set<Entity> getTargetEntitiesOfRelationsForSourceGuidAndRelationName(
            final String sourceGuid, final String relName,
            final Entity template,
            Credentials creds)
            throws PersistenceException {

        if (sourceGuid == null || relName == null || creds == null || template == null) {
            throw new IllegalArgumentException();
        }

        HibernateTransaction<Object, Set<Entity>> tx
                = new HibernateTransaction<Object, Set<Entity>>(creds) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                // The relation definition supplies the target entity definition name, which the
                // Query must be rooted at before the relation-target term is added.
                RelationDef rd = HibernateCommonQueries.this.persistor.getDefsIF().getRelationDefForName(
                        relName, true, creds);
                Query query = new Query(rd.getTargetEntityDefName())
                        .relationTargets(relName, sourceGuid);
                Entity[] entities = HibernateCommonQueries.this.persistor.getQueryIF().queryForEntities(
                        query.toQueryTerm(), template, (Attribute[])null, creds);

                // Copy the entities to a set and return it
                Set<Entity> resultEntities = new HashSet<Entity>();
                for (Entity entity : entities) {
                    resultEntities.add(entity);
                }

                returnObject = resultEntities;
            }
        };

        return tx.doTransaction(null);
    }

    /**
     * Mirror of the target lookup: the relation's source entity definition roots the query, and
     * the query's array is returned as is, with no copy into a set.
     */
    public Entity[] getSourceEntitiesForTargetGuidAndRelationName(
            final String targetGuid, final String relName,
            final Entity returnTemplate,
            Credentials creds)
            throws PersistenceException {

        if (targetGuid == null || relName == null || creds == null) {
            throw new IllegalArgumentException();
        }

        HibernateTransaction<Object, Entity[]> tx
                = new HibernateTransaction<Object, Entity[]>(creds) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                EntityDef ed = HibernateCommonQueries.this.persistor.getDefsIF().getSourceEntityDefForRelationDefName(
                        relName, true, creds);
                Query query = new Query(ed.getName()).relationSources(relName, targetGuid);
                Entity[] entities = HibernateCommonQueries.this.persistor.getQueryIF().queryForEntities(
                        query.toQueryTerm(), returnTemplate, (Attribute[])null, creds);
                returnObject = entities;
            }
        };

        return tx.doTransaction(null);
    }

    /**
     * Loads every row of the GetAllLoginSessions named query, run on the thread's current session,
     * into a new set.
     */
    public Set<LoginSession> getAllLoginSessions(Credentials creds)
            throws PersistenceException {

        if (creds == null) {
            throw new IllegalArgumentException();
        }

        HibernateTransaction<Object, Set<LoginSession>> tx
                = new HibernateTransaction<Object, Set<LoginSession>>(creds) {

            protected void doDatabaseTransaction(Session session)
                    throws PersistenceException {
                returnObject = new HashSet<LoginSession>(HibernateCommonQueries.this.getCurrentSession().getNamedQuery(
                        "GetAllLoginSessions").list());
            }
        };

        return tx.doTransaction(null);
    }

    /**
     * Delegates the GUID filtering to LoginSessionsQueries, running against the thread's current
     * session inside the transaction.
     */
    public Set<LoginSession> getLoginSessionsForGuids(final Set<String> guids, Credentials creds)
            throws PersistenceException {

        HibernateTransaction<Object, Set<LoginSession>> tx
                = new HibernateTransaction<Object, Set<LoginSession>>(creds) {

            protected void doDatabaseTransaction(Session session)
                    throws PersistenceException {
                returnObject = LoginSessionsQueries.getLoginSessionsForGuids(
                        guids, HibernateCommonQueries.this.getCurrentSession());
            }
        };

        return tx.doTransaction(null);
    }

    /**
     * Binds the whole name set as the list parameter names, so one query covers all users. An
     * empty set is rejected before the transaction starts.
     */
    public Set<LoginSession> getLoginSessionsForUserNames(
            final Set<String> userNames,
            Credentials creds)
            throws PersistenceException {

        if (userNames == null || userNames.isEmpty() || creds == null) {
            throw new IllegalArgumentException();
        }

        HibernateTransaction<Object, Set<LoginSession>> tx
                = new HibernateTransaction<Object, Set<LoginSession>>(creds) {

            protected void doDatabaseTransaction(Session session)
                    throws PersistenceException {
                returnObject = new HashSet<LoginSession>(HibernateCommonQueries.this.getCurrentSession().getNamedQuery(
                        "GetLoginSessionsForUserNames")
                        .setParameterList("names", userNames).list());
            }
        };

        return tx.doTransaction(null);
    }

    /**
     * Finds login sessions for the user on the given machine that are candidates for reuse. A null
     * clientType is allowed and selects a different named query than a given one.
     */
    public Set<LoginSession> getLoginSessionReuseCandidates(final String userName,
                                                            final String machineIP,
                                                            final String clientType,
                                                            Credentials creds)
            throws PersistenceException {

        if (userName == null || 0 == userName.length() || machineIP == null ||
                0 == machineIP.length() || creds == null) {
            throw new IllegalArgumentException();
        }

        HibernateTransaction<Object, Set<LoginSession>> tx
                = new HibernateTransaction<Object, Set<LoginSession>>(creds) {

            protected void doDatabaseTransaction(Session session)
                    throws PersistenceException {

                // A null clientType uses the main-client-type query with two parameters. Any other
                // value is bound as the third parameter clientType.
                if (null == clientType) {
                    returnObject
                            = new HashSet<LoginSession>(HibernateCommonQueries.this.getCurrentSession().getNamedQuery(
                            "GetLoginSessionReuseCandidatesForMainClientType").setString("userName", userName).setString("machineIP", machineIP).list());
                } else {
                    returnObject
                            = new HashSet<LoginSession>(HibernateCommonQueries.this.getCurrentSession().getNamedQuery(
                            "GetLoginSessionReuseCandidatesForClientType").setString("userName", userName).setString("machineIP", machineIP).setString("clientType", clientType).list());
                }
            }
        };

        return tx.doTransaction(null);
    }


    /**
     * Finds relDefName relations held by entities of entDefName, where the entity is a target of
     * sourceGuid and/or a source towards targetGuid. At least one of the two GUIDs is required.
     */
    public Set<Relation> getRelationsForRelationDefNameAndEntDefNameAndSourceAndOrTarget(
            final String sourceGuid, final String targetGuid,
            final String relDefName, final String entDefName,
            Credentials creds)
            throws PersistenceException {

        // Make sure we have the basic required args
        if (relDefName == null || entDefName == null || (sourceGuid == null && targetGuid == null)) {
            throw new IllegalArgumentException();
        }

        HibernateTransaction<Object, Set<Relation>> tx
                = new HibernateTransaction<Object, Set<Relation>>(creds) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {

                // Build query
                Query query = new Query(entDefName);
                // With both GUIDs, and() and end() bracket the two relation terms so they combine
                // as a conjunction. For example, source S and target T match entities that S
                // points to and that point to T. With one GUID, its single term stands alone.
                if (sourceGuid != null && targetGuid != null) {
                    query.and();
                }
                if (null != sourceGuid) {
                    query.relationTargets(relDefName, sourceGuid);
                }
                if (null != targetGuid) {
                    query.relationSources(relDefName, targetGuid);
                }
                if (sourceGuid != null && targetGuid != null) {
                    query.end();
                }

                // Execute query
                Entity[] entities = HibernateCommonQueries.this.persistor.getQueryIF().queryForEntities(
                        query.toQueryTerm(),
                        Query.makeReturnTemplate(null, new String[]{relDefName}),
                        (Attribute[])null, creds);

                // We got the entity that provided the params, but now we want to return the
                // relation back. Search its list of relations for the one that matches our params
                HashSet<Relation> retVal = new HashSet<Relation>();
                // The return template requests only relDefName relations, but an entity may hold
                // several of them. With a targetGuid, only relations pointing at it are kept;
                // without one, every relDefName relation on the entity is kept.
                for (Entity entity : entities) {
                    Collection<Relation> rels = entity.getRelationsAsCollection();
                    if (null != rels) {
                        if (null != targetGuid) {
                            for (Relation rel : rels) {
                                if (rel.getName().equals(relDefName) &&
                                        rel.getTargetEntityGuid().equals(targetGuid)) {
                                    retVal.add(rel);
                                }
                            }
                        } else {
                            for (Relation rel : rels) {
                                if (rel.getName().equals(relDefName)) {
                                    retVal.add(rel);
                                }
                            }
                        }
                    }
                }

                returnObject = retVal;
            }
        };

        return tx.doTransaction(null);
    }

    /**
     * Reuses the source-entity lookup, with the template from Query.makeReturnTemplate(false,
     * false), and keeps only each entity's GUID. Argument checks happen in that delegated call.
     */
    public Set<String> getSourceGuidsOfRelationsForTargetGuidAndRelationName(
        String targetGuid, String relName,
        Credentials creds)
        throws PersistenceException {

        Entity[] entities = getSourceEntitiesForTargetGuidAndRelationName(
            targetGuid, relName, Query.makeReturnTemplate(false, false), creds);

        Set<String> resultGuids = new HashSet<String>();
        for (Entity entity : entities) {
            resultGuids.add(entity.getGUID());
        }

        return resultGuids;
    }

    /**
     * Runs the same query as getTargetEntitiesOfRelationsForSourceGuidAndRelationName, but with a
     * fixed return template, and reduces the result to the set of target GUIDs.
     */
    public Set<String> getTargetGuidsOfRelationsForSourceGuidAndRelationName(
        final String sourceGuid, final String relName,
        Credentials creds)
        throws PersistenceException {

        if (sourceGuid == null || relName == null || creds == null) {
            throw new IllegalArgumentException();
        }

        HibernateTransaction<Object, Set<String>> tx
            = new HibernateTransaction<Object, Set<String>>(creds) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                RelationDef rd = HibernateCommonQueries.this.persistor.getDefsIF().getRelationDefForName(
                    relName, true, creds);
                Query query = new Query(rd.getTargetEntityDefName())
                    .relationTargets(relName, sourceGuid);
                Entity[] entities = HibernateCommonQueries.this.persistor.getQueryIF().queryForEntities(
                    query.toQueryTerm(), Query.makeReturnTemplate(false, false),
                    (Attribute[])null, creds);

                // Collect the guids of the entities into a set and return it
                Set<String> resultGuids = new HashSet<String>();
                for (Entity entity : entities) {
                    resultGuids.add(entity.getGUID());
                }

                returnObject = resultGuids;
            }
        };

        return tx.doTransaction(null);
    }


    /**
     * Queries entityDefName for attrName equal to attrValue and requires exactly one match. A null
     * array reports no entity found; any other count, such as zero or two, reports no unique
     * result. Both cases throw UnknownEntityException.
     */
    public Entity getUniqueEntityWithUniqueAttribute(final String entityDefName,
                                                     final String attrName, final String attrValue,
                                                     final Entity returnTemplate,
                                                     final Attribute[] options, Credentials creds)
            throws PersistenceException {

        if (attrName == null || attrValue == null) {
            throw new IllegalArgumentException();
        }

        HibernateTransaction<Object, Entity> tx
                = new HibernateTransaction<Object, Entity>(creds) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                Query query = new Query(entityDefName).eq(attrName, attrValue);
                Entity[] entities = HibernateCommonQueries.this.persistor.getQueryIF().queryForEntities(
                        query.toQueryTerm(), returnTemplate, options, creds);

                if (entities == null) {
                    throw new UnknownEntityException("No entity found for Attribute " + attrName + ", " + attrValue);
                } else if (entities.length != 1) {
                    throw new UnknownEntityException("No unique result for Attribute " + attrName + ", " + attrValue);
                }

                returnObject = entities[0];
            }
        };

        return tx.doTransaction(null);
    }

    /**
     * Resolves the entity's definition by its name and returns that definition's relation
     * definitions. entity must be non-null, and creds is passed straight to the definitions
     * interface.
     */
    public Collection<RelationDef> getRelationDefsAsCollection(final Entity entity, Credentials creds)
            throws PersistenceException {
        String entityDefName = entity.getEntityDef();
        EntityDef entityDef = persistor.getDefsIF().getEntityDefForName(
                entityDefName, true, true, creds);
        return entityDef.getRelationDefsAsCollection();
    }

    /**
     * Runs with null credentials, so no caller credentials are needed. Because uniqueResult is
     * used, the named query must yield at most one row for the identity; otherwise Hibernate
     * throws.
     */
    public String getCredentialForIdentity(final String identity, boolean assertPresent)
            throws LoginException, PersistenceException {

        if (identity == null)
            throw new IllegalArgumentException();

        HibernateTransaction<Object, String> tx
                = new HibernateTransaction<Object, String>((Credentials) null, false) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                AuthenticationIdentity authIdentity
                        = (AuthenticationIdentity) session.getNamedQuery("GetCredentialForIdentity").setString("identity", identity).uniqueResult();
                // A missing identity yields null here. Whether that becomes an error is decided
                // after the transaction, based on assertPresent.
                if (authIdentity == null) {
                    returnObject = null;
                } else {
                    returnObject = authIdentity.getCredential();
                }
            }
        };

        String ret = tx.doTransaction(null);
        // With assertPresent, a missing identity becomes a LoginException naming the identity.
        // Otherwise the null is returned to the caller.
        if (null == ret && assertPresent)
            throw new LoginException("Identity " + identity + " not found");

        return ret;
    }

    /**
     * Returns the raw list from the GetAllChanges named query, without credentials.
     */
    public List<Change> getAllChanges() throws PersistenceException {
        HibernateTransaction<Object, List<Change>> tx
                = new HibernateTransaction<Object, List<Change>>((Credentials) null, false) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                returnObject = HibernateCommonQueries.this.getCurrentSession().getNamedQuery("GetAllChanges").list();
            }
        };

        return tx.doTransaction(null);
    }

    /**
     * Binds changeNumber as an integer parameter; the named query decides which changes count as
     * greater.
     */
    public List<Change> getChangesGreaterThanChangeNumber(final Integer changeNumber)
            throws PersistenceException {
        HibernateTransaction<Object, List<Change>> tx
                = new HibernateTransaction<Object, List<Change>>((Credentials) null, false) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                returnObject
                        = HibernateCommonQueries.this.getCurrentSession().getNamedQuery(
                        "GetChangesGreaterThanChangeNumber").setInteger("changeNumber",
                        changeNumber).list();
            }
        };

        return tx.doTransaction(null);
    }

    /**
     * Reuses GetAllChanges capped by setMaxResults, so which changes count as latest depends on
     * that query's ordering. For example, 10 returns the first ten rows it yields.
     */
    public List<Change> getLatestChanges(final Integer numberOfChanges)
            throws PersistenceException {
        HibernateTransaction<Object, List<Change>> tx
                = new HibernateTransaction<Object, List<Change>>((Credentials) null, false) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                returnObject
                        = HibernateCommonQueries.this.getCurrentSession().getNamedQuery("GetAllChanges").setMaxResults(numberOfChanges).list();
            }
        };

        return tx.doTransaction(null);
    }
}
