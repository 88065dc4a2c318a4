/*
 * Each public operation runs its body through the inner ManagerTransaction. Bodies share helpers:
 * create and delete loop over entities checking each first, allow turns action codes into ACL
 * checks, readForUpdate loads and version-checks a stored entity, and write bumps its version and
 * saves it whole. Updates are read-modify-write on the full stored entity, and every query form
 * funnels into queryForEntities so the same ACL filter applies. One exception anywhere in a batch
 * rolls back all its entities.
 */
package dalveza.esp.core.manager;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.db.persistor.TransactionIF;
import dalveza.esp.core.manager.transaction.GetCascadedPermissionSetTransaction;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.AttributeNotSetForEntityException;
import dalveza.esp.db.exception.RelationNotSetForEntitiesException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InsufficientPrivilegesException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Entity operations of the ESP: add, update, delete, query. Each runs in a persistor
 * transaction (joining the caller's when one is open) and, unless the manager is trusted,
 * verifies the credentials and checks the caller's access controls first.
 */
public class EntityManager {
    /**
     * The single instance PersistorFactory hands out, so all managers share it.
     */
    private PersistorIF persistor;

    /** Set by server code that does its own checks: credentials and ACLs are not checked here. */
    private boolean trusted;

    public EntityManager() {
        // A plain manager is untrusted.
        this(false);
    }

    public EntityManager(boolean trusted) {
        this.persistor = PersistorFactory.getPersistor(PersistorFactory.PersistorType.HIBERNATE_PERSISTOR);
        this.trusted = trusted;
    }

    public PersistorIF getPersistor() {
        return persistor;
    }

    /**
     * @param checkAccess whether each entity must pass the add-entities ACL.
     * @return the stored entities, with their GUIDs.
     */
    public Collection addEntities(final Collection entities, final Credentials creds, final boolean checkAccess) throws EspException {
        // checkAccess false skips only the ACL load, leaving acls null so allow returns at once;
        // credentials are still verified unless trusted.
        return new ManagerTransaction<Collection<Entity>>("Add Entities", creds, checkAccess) {
            protected Collection<Entity> run(AclManager acls) throws EspException {
                // Action code 5 is passed to create, which checks and stores each entity in turn
                // and returns the results in input order.
                return create(entities, 5, acls, creds);
            }
        }.invoke();
    }

    public Entity addEntity(Entity entity, Credentials creds, boolean checkAccess) throws EspException {
        // create returns one result per input, so the single-entity list yields exactly one
        // element for next.
        return (Entity) addEntities(Collections.singletonList(entity), creds, checkAccess).iterator().next();
    }

    public void deleteEntities(final Collection<Entity> entities, final Credentials creds) throws EspException {
        // Unlike addEntities, deletion always loads ACLs for an untrusted manager.
        new ManagerTransaction<Object>("Delete Entities", creds, true) {
            protected Object run(AclManager acls) throws EspException {
                delete(entities, 6, acls, creds);
                return null;
            }
        }.invoke();
    }

    /**
     * Sets the given attributes (replacing stored values of the same names) and adds the given
     * relations on each stored entity.
     * @return one Attribute per entity: its GUID and its version after the update.
     */
    public Attribute[] updateEntities(final Collection<Entity> entities, final Credentials creds) throws EspException {
        return new ManagerTransaction<Attribute[]>("Update Entities", creds, true) {
            protected Attribute[] run(AclManager acls) throws EspException {
                List<Attribute> versions = new ArrayList<Attribute>(entities.size());
                for (Entity entity: entities) {
                    // Code 9 is checked when the update carries attributes and 10 when it carries
                    // relations; an update carrying neither checks nothing.
                    allow(acls, 9, 10, entity);
                    // Each entity is read and version-checked just before its own change, so a
                    // clash midway rolls back the entities already written.
                    Entity stored = readForUpdate(entity, creds);
                    if (entity.getAttributes() != null) {
                        for (Attribute attr: entity.getAttributes()) {
                            // Clearing every incoming name first makes this a replace: stored
                            // color=red updated with color=blue ends with blue alone, while two
                            // incoming values for one name both remain.
                            stored.clearAttribute(attr.getName());
                        }
                        stored.addAttributes(entity.getAttributesAsCollection());
                    }
                    if (entity.getRelations() != null) {
                        for (Relation rel: entity.getRelations()) {
                            // Relations are only added here; one already stored is skipped, so
                            // sending it twice adds it once.
                            if (stored.getRelation(rel) == null) stored.addRelation(rel);
                        }
                    }
                    // Every entity in the batch gets a new version, even one whose update changed
                    // nothing.
                    versions.add(write(stored, creds));
                }
                return versions.toArray(new Attribute[versions.size()]);
            }
        }.invoke();
    }

    public Attribute[] deleteAttributesFromEntities(Collection<Entity> entities, Credentials creds) throws EspException {
        return deleteAttributesFromEntities(entities, creds, false);
    }

    /**
     * Removes the given attributes (matched by name and value, or by name alone when the value is
     * null or empty) and relations from each stored entity.
     * @param ignoreMissing when false, one that is not set fails the call.
     * @return one Attribute per entity: its GUID and its version after the update.
     */
    public Attribute[] deleteAttributesFromEntities(final Collection<Entity> entities, final Credentials creds, final boolean ignoreMissing) throws EspException {
        return new ManagerTransaction<Attribute[]>("Delete Attributes From Entities", creds, true) {
            protected Attribute[] run(AclManager acls) throws EspException {
                List<Attribute> versions = new ArrayList<Attribute>(entities.size());
                for (Entity entity: entities) {
                    // Code 8 is checked when the entity carries attributes and 11 when it carries
                    // relations, as in updateEntities.
                    allow(acls, 8, 11, entity);
                    Entity stored = readForUpdate(entity, creds);
                    if (entity.getAttributes() != null) {
                        for (Attribute attr: entity.getAttributes()) {
                            // Exact name-and-value match first; only a null or empty value falls
                            // back to a name-only lookup, so asking to remove color=green while
                            // red is stored misses both and counts as missing.
                            Attribute found = stored.getAttribute(attr.getName(), attr.getValue());
                            if (found == null && (attr.getValue() == null || attr.getValue().length() == 0)) found = stored.getAttribute(attr.getName());
                            // A miss throws and rolls back the whole batch; with ignoreMissing it
                            // is skipped.
                            if (found == null && !ignoreMissing) {
                                throw new AttributeNotSetForEntityException("Attribute '" + attr.getName() + "' is not set for entity " + entity.getGUID());
                            }
                            // Only the found instance is passed for removal, unlike
                            // updateEntities, which clears by name.
                            if (found != null) stored.clearAttributes(Collections.singleton(found));
                        }
                    }
                    if (entity.getRelations() != null) {
                        for (Relation rel: entity.getRelations()) {
                            Relation found = stored.getRelation(rel);
                            if (found == null && !ignoreMissing) {
                                throw new RelationNotSetForEntitiesException("Relation '" + rel.getName() + "' to " + rel.getTargetEntityGuid() + " is not set for entity " + entity.getGUID());
                            }
                            if (found != null) stored.removeRelation(found);
                        }
                    }
                    // The version is bumped even when ignoreMissing skipped every requested item.
                    versions.add(write(stored, creds));
                }
                return versions.toArray(new Attribute[versions.size()]);
            }
        }.invoke();
    }

    public Entity getCascadedPermissionSet(final String permSetDefname, final Credentials creds) throws EspException {
        // checkAccess false: no ACLs are loaded, though credentials are still verified unless
        // trusted.
        return new ManagerTransaction<Entity>("Get Cascaded PermissionSet", creds, false) {
            protected Entity run(AclManager acls) throws EspException {
                return new GetCascadedPermissionSetTransaction(persistor, permSetDefname, creds).doTransaction();
            }
        }.invoke();
    }

    /**
     * Stores the asset entities ahead of their content; the caller needs the add-assets right.
     */
    public Collection prepareToAddAssets(final Collection<Entity> entities, final Credentials creds) throws EspException {
        return new ManagerTransaction<Collection<Entity>>("Prepare To Add Assets", creds, true) {
            protected Collection<Entity> run(AclManager acls) throws EspException {
                // The addEntities path with code 4, and with ACLs always loaded for an untrusted
                // manager.
                return create(entities, 4, acls, creds);
            }
        }.invoke();
    }

    /**
     * Removes asset entities stored by prepareToAddAssets.
     */
    public void abortAddAssets(final Collection<Entity> entities, final Credentials creds) throws EspException {
        new ManagerTransaction<Object>("Abort Add Assets", creds, true) {
            protected Object run(AclManager acls) throws EspException {
                // Checks the same code 4 that prepareToAddAssets used.
                delete(entities, 4, acls, creds);
                return null;
            }
        }.invoke();
    }

    /**
     * Entities the caller may not query are left out.
     */
    public Entity[] queryForEntities(final Credentials creds, final QueryTerm qt, final Entity returnTemplate, final Attribute[] options) throws EspException {
        return new ManagerTransaction<Entity[]>("Query For Entities", creds, true) {
            protected Entity[] run(AclManager acls) throws EspException {
                // The query runs first; the ACL tests below then work on its full result inside
                // the same transaction.
                Entity[] found = persistor.getQueryIF().queryForEntities(qt, returnTemplate, options, creds);
                // Null acls means a trusted manager here, so nothing is filtered.
                if (acls == null) return found;
                // Two checks of code 7: a caller-level one that throws, then a per-entity filter
                // that only drops entities.
                if (!acls.isActionAllowed(creds, Integer.valueOf(7))) {
                    throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
                }
                return acls.removeForbiddenEntities(creds, Integer.valueOf(7), found);
            }
        }.invoke();
    }

    public String[] queryForGuids(Credentials creds, QueryTerm qt, Attribute[] options) throws EspException {
        // Uses the template built with both flags false, the one queryForCount uses too, and
        // copies GUIDs in result order.
        Entity[] found = queryForEntities(creds, qt, Query.makeReturnTemplate(false, false), options);
        String[] guids = new String[found.length];
        for (int i = 0; i < found.length; i++) {
            guids[i] = found[i].getGUID();
        }
        return guids;
    }

    public Long queryForCount(Credentials creds, QueryTerm qt, Attribute[] options) throws EspException {
        // Counted in memory after the ACL filter, so 10 matches with 3 filtered out count as 7.
        return Long.valueOf(queryForEntities(creds, qt, Query.makeReturnTemplate(false, false), options).length);
    }

    /**
     * Matches entities of the template's def that have its GUID, attribute values and
     * relation targets; a template with none of these matches all entities of the def.
     */
    public Entity[] queryByExample(Credentials creds, Entity matchTemplate, Entity returnTemplate, Attribute[] options) throws EspException {
        // Every condition below is added to one Query on the template's entity def.
        Query query = new Query(matchTemplate.getEntityDef());
        boolean any = false;
        if (matchTemplate.getGUID() != null) {
            query.guids(new String[] { matchTemplate.getGUID() });
            any = true;
        }
        if (matchTemplate.getAttributes() != null) {
            for (Attribute attr: matchTemplate.getAttributes()) {
                query.eq(attr.getName(), attr.getValue());
                any = true;
            }
        }
        if (matchTemplate.getRelations() != null) {
            for (Relation rel: matchTemplate.getRelations()) {
                // Selects entities that are sources of a relation of this name pointing at the
                // template relation's target GUID.
                query.relationSources(rel.getName(), rel.getTargetEntityGuid());
                any = true;
            }
        }
        if (!any) query.allEntities();
        // Going through queryForEntities starts the manager transaction and applies the ACL
        // filter.
        return queryForEntities(creds, query.toQueryTerm(), returnTemplate, options);
    }

    /**
     * The one action code is passed as both attribute and relation action, so allow checks it once
     * against the whole entity.
     */
    private Collection<Entity> create(Collection<Entity> entities, int action, AclManager acls, Credentials creds) throws EspException {
        Collection<Entity> added = new ArrayList<Entity>(entities.size());
        for (Entity entity: entities) {
            allow(acls, action, action, entity);
            // Results are added in input order, after each entity passes its check.
            added.add(persistor.getCrudIF().createEntity(entity, creds));
        }
        return added;
    }

    private void delete(Collection<Entity> entities, int action, AclManager acls, Credentials creds) throws EspException {
        for (Entity entity: entities) {
            allow(acls, action, action, entity);
            // Only each entity's def and GUID are used; anything else on it is ignored.
            persistor.getCrudIF().deleteEntity(entity.getEntityDef(), entity.getGUID(), creds);
        }
    }

    /**
     * Checks the attribute action when the entity carries attributes and the relation action when
     * it carries relations; entity actions check the entity itself.
     */
    private void allow(AclManager acls, int attributeAction, int relationAction, Entity entity) throws EspException {
        // Null acls means the checks were skipped: trusted, or called with checkAccess false.
        if (acls == null) return;
        boolean allowed = true;
        // Equal codes check the entity once whatever it carries. Different codes check by content:
        // attributes without relations test only the attribute code, and with both the relation
        // code is tested only after the attribute code passed.
        if (attributeAction == relationAction) {
            allowed = acls.isActionAllowed(Integer.valueOf(attributeAction), entity);
        } else {
            if (entity.getAttributes() != null && entity.getAttributes().length > 0) {
                allowed = acls.isActionAllowed(Integer.valueOf(attributeAction), entity);
            }
            if (allowed && entity.getRelations() != null && entity.getRelations().length > 0) {
                allowed = acls.isActionAllowed(Integer.valueOf(relationAction), entity);
            }
        }
        if (!allowed) {
            throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
        }
    }

    /**
     * The stored entity with all attributes and relations, after checking the caller's version
     * (-1 means any).
     */
    private Entity readForUpdate(Entity entity, Credentials creds) throws EspException {
        // A full return template, so write saves the entity with every stored attribute and
        // relation intact.
        Entity stored = persistor.getCrudIF().readEntity(entity.getEntityDef(), entity.getGUID(), Query.makeReturnTemplate(true, true), creds);
        if (stored == null) throw new UnknownEntityException("Entity for guid " + entity.getGUID() + " not found");
        // Checked before this entity is changed, so a clash leaves it untouched.
        stored.checkVersion(entity.getVersion());
        return stored;
    }

    /**
     * Writes the whole entity back under its next version.
     */
    private Attribute write(Entity stored, Credentials creds) throws EspException {
        // Bumped before saving, so the version returned is the one stored.
        stored.bumpVersion();
        persistor.getCrudIF().updateEntity(stored, true, creds);
        return new Attribute(stored.getGUID(), String.valueOf(stored.getVersion()));
    }

    /**
     * Runs one operation in a persistor transaction, committing on success and rolling back on
     * failure. Unless the manager is trusted, the credentials are verified and, when
     * checkAccess is set, the caller's ACLs are loaded for the checks.
     */
    private abstract class ManagerTransaction<R> {
        /**
         * name only feeds the timing log line.
         */
        private String name;
        private Credentials creds;
        private boolean checkAccess;

        ManagerTransaction(String name, Credentials creds, boolean checkAccess) {
            this.name = name;
            this.creds = creds;
            this.checkAccess = checkAccess;
        }

        protected abstract R run(AclManager acls) throws EspException;

        R invoke() throws EspException {
            Date managerStartDate = new Date();
            TransactionIF transaction = persistor.getTransactionIF();
            // Begun before authentication, so a credentials failure ends in rollback like any
            // other.
            transaction.beginTransaction();
            // Set only once run returns; any exception, checked or unchecked, leaves it false and
            // selects rollback.
            boolean success = false;
            try {
                AclManager acls = null;
                // Three cases: trusted skips both checks, untrusted with checkAccess loads ACLs,
                // untrusted without only verifies, leaving acls null.
                if (!trusted && checkAccess) {
                    // This verifies the credentials too.
                    acls = new AclManager(creds);
                } else if (!trusted) {
                    persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);
                }
                R ret = run(acls);
                success = true;
                return ret;
            } finally {
                if (success) {
                    // A throwing commit replaces the normal return with its exception.
                    transaction.commitTransaction();
                } else {
                    transaction.rollbackTransaction();
                }
                // Measured after commit or rollback and logged on success or failure, unless
                // commit or rollback itself throws.
                long managerTime = new Date().getTime() - managerStartDate.getTime();
                CoreServiceLog.debug(name + " manager layer time: " + managerTime + " msecs.");
            }
        }
    }
}
