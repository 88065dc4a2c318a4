package dalveza.esp.core.manager;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.transaction.AddAccessControlsTransaction;
import dalveza.esp.core.manager.transaction.DeleteAccessControlsTransaction;
import dalveza.esp.core.manager.transaction.GetAccessControlsTransaction;
import dalveza.esp.core.manager.transaction.UpdateAccessControlsTransaction;
import dalveza.esp.core.util.Cache;
import dalveza.esp.core.util.CacheManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.exception.IllegalAccessControlException;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InsufficientPrivilegesException;
import dalveza.esp.exception.InvalidCredentialsException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AclManager {
    public static final String ACL_SUBJECT_KEY_PREFIX = "acl.subject.";
    public static final String ACL_ACCESSCONTROL_GUID_KEY = "acl.accesscontrol.guid";
    public static final String ACL_SUBJECT_USER_GUID_KEY = "acl.subject.user.guid";
    public static final String ACL_SUBJECT_GROUP_GUID_KEY = "acl.subject.group.guid";
    public static final String ACL_SUBJECT_PERMSET_GUID_KEY = "acl.subject.permset.guid";
    public static final String ACL_OPTION_CASCADE_KEY = "acl.option.cascade";

    /**
     * Result of every check when no ACL decides: false, so the default is denial.
     */
    private static boolean DEFAULT_ACL_VALUE = false;
    /**
     * Only these codes are accepted by the credential-based checks and removeForbiddenEntities.
     * Any other action is refused without consulting ACLs.
     */
    private static final Integer[] SIMPLE_ACTIONS = new Integer[] {7, 2, 3, 4, 17, 18, 19, 12, 13, 14, 16, 15,
                                                                   20, 21, 22, 23, 24
                                                                 };
    /**
     * ENTITY, ATTRIBUTE and RELATION actions pick the branch in isActionAllowed(Integer, Entity).
     * The three lists share no code, so the branch order there does not matter.
     */
    private static final Integer[] ENTITY_ACTIONS = new Integer[] {7, 4, 5, 6
                                                                  };
    private static final Integer[] ATTRIBUTE_ACTIONS = new Integer[] {8, 9
                                                                     };
    private static final Integer[] RELATION_ACTIONS = new Integer[] {10, 11
                                                                    };

    private PersistorIF persistor = null;
    private Credentials creds = null;
    /**
     * Set only by the constructors that receive non-null credentials. The overloads without a
     * Credentials parameter read it, so they need such a manager.
     */
    List<AccessControl> cascadedAcls = null;

    public AclManager() {
        this(PersistorFactory.getPersistor(PersistorFactory.PersistorType.HIBERNATE_PERSISTOR));
    }

    public AclManager(PersistorIF persistor) {
        this.persistor = persistor;
    }

    /**
     * Credentials are verified before their ACLs are loaded. A null value skips both and leaves
     * cascadedAcls null.
     */
    public AclManager(Credentials creds) throws PersistenceException {
        this(PersistorFactory.getPersistor(PersistorFactory.PersistorType.HIBERNATE_PERSISTOR));
        if (creds != null) {
            persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);
            this.cascadedAcls = this.getCascadedAcls(creds);
        }
        this.creds = creds;
    }

    public AclManager(Credentials creds, PersistorIF persistor) throws PersistenceException {
        this.persistor = persistor;
        if (creds != null) {
            this.persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);
            this.cascadedAcls = this.getCascadedAcls(creds);
        }
        this.creds = creds;
    }

    /**
     * <p>Add Access Control entries to the database. The caller must be
     * allowed to add each of the access controls, otherwise the operation
     * is rejected.
     * </p>
     *
     * @param creds The credentials of the user putting in the access controls.
     * @param acs An array of fully defined access controls to add to the system.
     * @return The access controls returned by the add transaction.
     * @throws IllegalAccessControlException if there is an internal error adding
     *                                        the access controls.
     * @throws InsufficientPrivilegesException if the user does not have the
     *                                          privilege of adding access controls.
     * @throws InvalidCredentialsException If the credential validation fails.
     */
    public AccessControl[] addAccessControls(Credentials creds, AccessControl[] acs) throws EspException {
        AccessControl[] retVal = null;

        CoreServiceLog.info("AclManager: Add AccessControls");

        this.persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);
        // The check runs on a manager built from the caller's credentials, entry by entry. A
        // single denied entry rejects the whole batch before anything is written. An empty array
        // passes straight to the transaction.
        AclManager aclManager = new AclManager(creds);
        for (AccessControl acl: acs) {
            if (!aclManager.isActionAllowed(Integer.valueOf(12), acl)) {
                throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
            }
        }

        Date managerStartDate = new Date();

        try {
            // The "acl" cache family is invalidated before the write, even if the transaction then
            // fails.
            CacheManager.getInstance().invalidateFamily("acl");
            retVal = new AddAccessControlsTransaction(this.persistor, acs, creds).doTransaction();
        } catch (IllegalArgumentException e) {
            throw new IllegalAccessControlException("Error adding access control", e);
        } catch (InternalDatabaseException e) {
            throw new IllegalAccessControlException(e);
        } finally {
            long managerTime = new Date().getTime() - managerStartDate.getTime();
            CoreServiceLog.debug("Add AccessControls manager layer time: " + managerTime + " msecs.");
        }

        return retVal;
    }

    /**
     * <p>Deletes a list of access controls from the database based on
     * their unique identifiers (guids). The caller must be allowed to
     * delete each of the access controls, otherwise the operation is
     * rejected.
     * </p>
     *
     * @param creds The credentials of the user removing the access controls.
     * @param acGUIDs An array of guids to access controls to remove.
     * @throws IllegalAccessControlException if there is an internal error deleting
     *                                        the access controls.
     * @throws InsufficientPrivilegesException if the user does not have the
     *                                          privilege of deleting access controls.
     * @throws InvalidCredentialsException If the credential validation fails.
     */
    public void deleteAccessControls(Credentials creds, String[] acGUIDs) throws EspException {
        CoreServiceLog.info("AclManager: Delete AccessControls");

        this.persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);
        // Duplicate guids collapse here.
        Set<String> guids = new HashSet<String>(Arrays.asList(acGUIDs));
        Set<AccessControl> acls = this.persistor.getPermissionsQueriesIF().getAccessControlsForGuids(guids, true, creds);

        AclManager aclManager = new AclManager(creds);
        // Privileges are checked against the stored entries found for the guids. If the lookup
        // returns no entries, the check yields false and the call is rejected.
        if (!aclManager.isActionAllowed(creds, Integer.valueOf(13), acls)) {
            throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
        }

        Date managerStartDate = new Date();

        try {
            CacheManager.getInstance().invalidateFamily("acl");
            new DeleteAccessControlsTransaction(this.persistor, acGUIDs, creds).doTransaction();
        } catch (IllegalArgumentException e) {
            throw new IllegalAccessControlException(e);
        } catch (InternalDatabaseException e) {
            throw new IllegalAccessControlException(e);
        } finally {
            long managerTime = new Date().getTime() - managerStartDate.getTime();
            CoreServiceLog.debug("Delete AccessControls manager layer time: " + managerTime + " msecs.");
        }
    }

    /**
     * <p>Updates access controls in the database, if possible. The access
     * controls are looked up in the database, based on unique identifiers.
     * </p>
     *
     * @param creds The credentials of the user updating the access controls.
     * @param acs An array of access controls to update in the system. Each
     *                 must have their unique identifier set.
     * @throws IllegalAccessControlException if there is an internal error updating
     *                                        the access controls.
     * @throws InsufficientPrivilegesException if the user does not have the
     *                                          privilege of updating access controls.
     * @throws InvalidCredentialsException If the credential validation fails.
     */
    public void updateAccessControls(Credentials creds, AccessControl[] acs) throws EspException {
        CoreServiceLog.info("AclManager: Update AccessControls");

        this.persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);
        // The guids are taken from the input. The privilege check runs on the stored entries
        // with those guids, and an empty result is rejected as at line 155.
        Set<String> guids = new HashSet<String>(acs.length);
        for (AccessControl ac: acs) {
            guids.add(ac.getGUID());
        }
        Set<AccessControl> acls = this.persistor.getPermissionsQueriesIF().getAccessControlsForGuids(guids, true, creds);
        AclManager aclManager = new AclManager(creds);
        if (!aclManager.isActionAllowed(creds, Integer.valueOf(14), acls)) {
            throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
        }
        // The new values must also be ones the caller is allowed to add.
        for (AccessControl ac: acs) {
            if (!aclManager.isActionAllowed(Integer.valueOf(12), ac)) {
                throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
            }
        }

        Date managerStartDate = new Date();

        try {
            CacheManager.getInstance().invalidateFamily("acl");
            new UpdateAccessControlsTransaction(this.persistor, acs, creds).doTransaction();
        } catch (IllegalArgumentException e) {
            throw new IllegalAccessControlException(e);
        } catch (InternalDatabaseException e) {
            throw new IllegalAccessControlException(e);
        } finally {
            long managerTime = new Date().getTime() - managerStartDate.getTime();
            CoreServiceLog.debug("Update AccessControls manager layer time: " + managerTime + " msecs.");
        }
    }

    /**
     * <p>Checks whether the caller may view arbitrary access controls or
     * only their own. If neither is allowed, an
     * InsufficientPrivilegesException is thrown. Otherwise the matching
     * access controls are fetched, passing both results along.
     * </p>
     *
     * @param creds The credentials of the user getting the access controls.
     * @param conditions The set of attribute/value pairs that represent the guids/guid search
     *        criteria of the access controls.
     * @return The array of access controls that meet the search criteria.
     * @throws IllegalAccessControlException if there is an internal error getting
     *                                        the access controls.
     * @throws InsufficientPrivilegesException if the user does not have the
     *                                          privilege of getting access controls.
     * @throws InvalidCredentialsException If the credential validation fails.
     */
    public AccessControl[] getAccessControls(Credentials creds, Attribute[] conditions) throws EspException {
        CoreServiceLog.info("AclManager: Get AccessControls");

        this.persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);
        AclManager aclManager = new AclManager(creds);
        boolean getArbitraryAclAction = aclManager.isActionAllowed(creds, Integer.valueOf(16));
        boolean getOwnAclAction = aclManager.isActionAllowed(creds, Integer.valueOf(15));

        // Either right is enough to proceed; both flags are passed to the transaction.
        if (!getArbitraryAclAction && !getOwnAclAction) {
            throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
        }

        Date managerStartDate = new Date();

        try {
            return getAccessControlsEx(creds, conditions, getArbitraryAclAction, getOwnAclAction);
        } catch (IllegalArgumentException e) {
            throw new IllegalAccessControlException(e);
        } catch (InternalDatabaseException e) {
            throw new IllegalAccessControlException(e);
        } finally {
            long managerTime = new Date().getTime() - managerStartDate.getTime();
            CoreServiceLog.debug("Get AccessControls manager layer time: " + managerTime + " msecs.");
        }
    }

    public AccessControl[] getAccessControlsEx(Credentials creds, Attribute[] conditions, boolean getArbitraryAclAction, boolean getOwnAclAction) throws PersistenceException {
        return new GetAccessControlsTransaction(this.persistor, conditions, getArbitraryAclAction, getOwnAclAction, creds).doTransaction();
    }

    public Entity[] removeForbiddenEntities(Credentials creds, Integer action, Entity[] targets) throws EspException {
        Map<String, Set<String>> navagabilityInfo = null;
        // Unsupported actions return null, not an empty array. The navigability map is built once
        // for all targets. Entity navigability is passed as null, so only the ACL map decides for
        // navigability-scoped ACLs.
        List<Entity> returnList = new ArrayList<Entity>(targets.length);

        // Make sure we're only handling supported actions.
        if (!this.isActionIn(action, SIMPLE_ACTIONS)) return null;

        // Get cascaded ACLs.
        List<AccessControl> aclList = getCascadedAcls(creds);

      	// Iterate over the input list and remove those not allowed.
        navagabilityInfo = getAclNavagabilityInfoFor(aclList);
        for (Entity entity: targets) {
            boolean canAdd = this.isActionAllowed(aclList, action, entity.getEntityDef(), null, null, null, entity.getGUID(), null, navagabilityInfo, null);
            if (canAdd) returnList.add(entity);
        }

        // Return the non-forbidden entities.
        return returnList.toArray(new Entity[returnList.size()]);
    }

    public boolean isActionAllowed(Credentials creds, Integer action) throws EspException {
        boolean retVal = DEFAULT_ACL_VALUE;

        // Make sure we're only handling supported actions.
        if (!this.isActionIn(action, SIMPLE_ACTIONS)) return false;

        // Get cascaded ACLs.
        List<AccessControl> aclList = getCascadedAcls(creds);

        // Need different logic for QUERY and other actions.
        if (7 == action.intValue()) {
            // QUERY follows its own first-match rule (see isQueryAllowed), not the general one.
            retVal = this.isQueryAllowed(aclList);
        } else {
      	    // Iterate over the action ACLs and determine the result.
            // The order of ACLs is important.
            retVal = this.isActionAllowed(aclList, action, null, null, null, null, null, null, null, null);
        }

      	return retVal;
    }

    public boolean isActionAllowed(Credentials creds, Integer action, String[] giuds) throws EspException {
        boolean retVal = DEFAULT_ACL_VALUE;

        // Make sure we're only handling supported actions.
        if (!this.isActionIn(action, SIMPLE_ACTIONS)) return false;

        // Get cascaded ACLs.
        List<AccessControl> aclList = getCascadedAcls(creds);

      	// Iterate over the input list and make sure all entities are allowed.
        for (String guid: giuds) {
            // Every guid must be allowed. An empty array returns false because the loop never
            // runs.
            retVal = this.isActionAllowed(aclList, action, null, null, null, null, guid, null, null, null);
            if (!retVal) break;
        }

        return retVal;
    }

    public boolean isActionAllowed(Credentials creds, Integer action, Set<AccessControl> acls) throws EspException {
        boolean retVal = DEFAULT_ACL_VALUE;

        // Make sure we're only handling supported actions.
        if (!this.isActionIn(action, SIMPLE_ACTIONS)) return false;

        // Get cascaded ACLs.
        List<AccessControl> aclList = getCascadedAcls(creds);

      	// Iterate over the input list and make sure all Access Controls are allowed.
        for (AccessControl acl: acls) {
            // All entries must be allowed. An empty set returns false.
            retVal = this.isActionAllowed(aclList, action, acl.getTargetDefName(), null, null, null, acl.getGUID(), acl.getActionInt(), null, null);
            if (!retVal) break;
        }

        return retVal;
    }

    public boolean isActionAllowed(Integer action, AccessControl acl) throws EspException {
        boolean retVal = DEFAULT_ACL_VALUE;

        // Make sure we're only handling supported actions.
        if (!this.isActionIn(action, SIMPLE_ACTIONS)) return false;

        // Get cascaded ACLs.
        List<AccessControl> aclList = this.cascadedAcls;

        // Extract parameters from ACL.
        String attributeDef = null;
        String domainDef = null;
        String entityDef = null;
        String relationDef = null;

        // The target def goes into exactly one slot, by kind. If none fits, no def is passed and
        // only def-less ACLs can decide.
        if (acl.getTargetDefName() != null) {
            if (acl.isAttributeDef()) {
                attributeDef = acl.getTargetDefName();
            } else if (acl.isEntityDef()) {
                entityDef = acl.getTargetDefName();
            } else if (acl.isRelationDef()) {
                relationDef = acl.getTargetDefName();
            } else if (acl.isDomainDef()) {
                domainDef = acl.getTargetDefName();
            }
        }

        // Check the action-ACL.
        retVal = this.isActionAllowed(aclList, action, entityDef, attributeDef, relationDef, domainDef, null, acl.getActionInt(), null, null);

        return retVal;
    }

    public boolean isActionAllowed(Credentials creds, Integer action, String defName) throws EspException {
        boolean retVal = DEFAULT_ACL_VALUE;

        // Make sure we're only handling supported actions.
        if (!this.isActionIn(action, SIMPLE_ACTIONS)) return false;

        // Get cascaded ACLs.
        List<AccessControl> aclList = getCascadedAcls(creds);

        retVal = this.isActionAllowed(aclList, action, defName, null, null, null, null, null, null, null);

      	return retVal;
    }

    public boolean isActionAllowed(Integer action, Collection<Entity> target) throws EspException {
        boolean retVal = DEFAULT_ACL_VALUE;

      	// The action is allowed as soon as it is allowed on one of the entities.
        for (Entity entity: target) {
            // Any one allowed entity suffices. An empty collection returns false.
            retVal = this.isActionAllowed(action, entity);
            if (retVal) break;
        }

        return retVal;
    }

    /**
     * Check the layered Acls to see if we're allowed to perform an action.
     * @param action
     * @param target
     * @return retVal
     * @throws EspException
     */
    public boolean isActionAllowed(Integer action, Entity target) throws EspException {
        boolean retVal = DEFAULT_ACL_VALUE;

        // Identify the action.
        boolean isEntityAction = this.isActionIn(action, ENTITY_ACTIONS);
        boolean isAttributeAction = this.isActionIn(action, ATTRIBUTE_ACTIONS);
        boolean isRelationAction = this.isActionIn(action, RELATION_ACTIONS);

      	// SIMPLE_ACTIONS is not consulted here. Actions outside the three lists return false.
      	if (isEntityAction || isAttributeAction || isRelationAction) {
            // Get cascaded ACLs.
            List<AccessControl> aclList = this.cascadedAcls;
            Map<String, Set<String>> aclNavagabilityInfo = this.getAclNavagabilityInfoFor(aclList);
            // Entity navigability is only passed for entity actions; the relation and attribute
            // checks pass null.
            Set<String> entityNavagabilityInfo = this.getEntityNavagabilityInfoFor(target);

            // Check the cached ACLs.
            if (isEntityAction) {
                retVal = this.isActionAllowed(
                    aclList,
            	    action,
            	    target.getEntityDef(),
            	    null,
                    null,
                    null,
            	    target.getGUID(),
            	    null,
            	    aclNavagabilityInfo,
                    entityNavagabilityInfo);
            } else {
                // Determine name and guid of thing being added/removed
			    if (isRelationAction) {
				    Relation[] relations = target.getRelations();
                    // Starts true, so an entity with no relations is allowed. getRelations() must
                    // not be null here. Both ends must be allowed: the entity's own guid and the
                    // relation's target guid.
                    retVal = true;
				    for (Relation relation: relations) {
				        retVal = this.isActionAllowed(
                            aclList,
        	                action,
                            null,
                            null,
                            relation.getName(),
                            null,
                            target.getGUID(),
                            null,
                            aclNavagabilityInfo,
                            null);
                        if (!retVal) return retVal;
                        retVal = this.isActionAllowed(
                            aclList,
        	                action,
                            null,
                            null,
                            relation.getName(),
                            null,
                            relation.getTargetEntityGuid(),
                            null,
                            aclNavagabilityInfo,
                            null);
                        if (!retVal) return retVal;
				    }
				} else if (isAttributeAction) {
				    // retVal starts false here, so unlike relations, an entity with no attributes
				    // is denied. Every attribute must be allowed.
				    Attribute[] attributes = target.getAttributes();
                    for (Attribute attribute: attributes) {
                        retVal = this.isActionAllowed(
                            aclList,
        			        action,
                            null,
                            attribute.getName(),
                            null,
                            null,
        			        target.getGUID(),
        			        null,
        			        aclNavagabilityInfo,
                            null);
                        if (!retVal) break;
                    }
                }
            }
        }

        return retVal;
    }

    public boolean isActionAllowed(Credentials creds, Integer action, Relation target) throws EspException {
        boolean retVal = DEFAULT_ACL_VALUE;

        // Make sure we're only handling supported actions.
        if (!this.isActionIn(action, RELATION_ACTIONS)) return false;

        // Get cascaded ACLs.
        List<AccessControl> aclList = getCascadedAcls(creds);

        retVal = this.isActionAllowed(aclList, action, null, target.getName(), null, null, null, null, null, null);

      	return retVal;
    }

    /**
     * Check the layered Acls input to see if we're allowed to perform an action.
     * @param cascadedAcls
     * @param action
     * @param entityDef
     * @param attributeDef
     * @param relationDef
     * @param domainDef
     * @param entityGuid
     * @param grantableAction
     * @param aclNavigabilityInfo
     * @param entityNavigabilityInfo
     * @return retVal
     */
    public boolean isActionAllowed(List<AccessControl> cascadedAcls, 
                                   Integer action, 
                                   String entityDef,
                                   String attributeDef,
                                   String relationDef,
                                   String domainDef,
                                   String entityGuid,
                                   Integer grantableAction,
                                   Map<String, Set<String>> aclNavigabilityInfo,
                                   Set<String> entityNavigabilityInfo) {
        // No matching ACL means denial. The loop returns the grant flag of the first ACL that
        // passes every filter below, so the order of cascadedAcls decides the outcome: earlier
        // entries override later ones for the same action.
        boolean retVal = DEFAULT_ACL_VALUE;
        boolean aclIsInAclNavigabilityInfo = true;
        boolean aclIsInEntityNavigabilityInfo = true;
        boolean isNavigable = true;

        // Verify that at least one of the defs is specified.
        boolean checkDefs = (entityDef != null || attributeDef != null ||
                             relationDef != null || domainDef != null);

        // Iterate through the ACLs. Return the first one where all attributes match.
        for (AccessControl acl: cascadedAcls) {
            // Integer.equals compares values, so only ACLs for exactly this action code take part.
            // A null action fails here with a NullPointerException.
            if (!action.equals(acl.getActionInt())) continue;
            // A scope-4 ACL with a non-empty target guid applies only to that one entity guid. An
            // empty target guid makes it apply to any entity. When entityGuid is null, every
            // scope-4 ACL with a guid is skipped.
            if (null != acl.getTargetGuid() && 4 == acl.getTargetScopeInt().intValue() &&
                acl.getTargetGuid().length() > 0 && !acl.getTargetGuid().equals(entityGuid)) continue;
            if (null != acl.getTargetGrantableAction() && 3 == acl.getTargetScopeInt().intValue() &&
                acl.getTargetGrantableAction().length() > 0 && !acl.getTargetGrantableActionInt().equals(1) &&
                !acl.getTargetGrantableActionInt().equals(grantableAction)) continue;

            // Check guid if appropriate.
      	    if (aclNavigabilityInfo != null) {
      		    // Without an ACL navigability map this flag keeps its initial true. That makes
      		    // every navigability-scoped ACL count as navigable at line 558.
      		    aclIsInAclNavigabilityInfo = this.isEntityInAclNavigability(entityGuid, aclNavigabilityInfo, acl);
      	    }
      	    if (entityNavigabilityInfo == null) {
			    // A null entity set means only the ACL navigability map can make a
			    // navigability-scoped ACL apply.
			    aclIsInEntityNavigabilityInfo = false;
		    } else {
      		    aclIsInEntityNavigabilityInfo = this.isEntityInEntityNavigability(entityNavigabilityInfo, acl);
      	    }

            // ACLs outside navigability scope always pass this stage and go on to the definition
            // checks.
            if (acl.isNavigabilityScope()) {
				// Navigable if the ACL entry is in either the entity
				// navigability info or the acl navigability info
				isNavigable = (aclIsInAclNavigabilityInfo || aclIsInEntityNavigabilityInfo);
            } else {
                isNavigable = true;
            }
            if (isNavigable) {
      	        if (checkDefs) {
                    // We're checking for matching definition names, if the ACL has one.
                    if (null != acl.getTargetDefName() && acl.getTargetDefName().length() > 0) {
                        // A def-less ACL (null or empty def name) matches any definitions. For
                        // scope 2, every definition the caller passed must equal the ACL's def
                        // name. For scope 3 with grantable action 3, only the domain def is
                        // compared. For other scopes the def name is not compared.
                        if (2 == acl.getTargetScopeInt().intValue()) {
                            // Every definition passed in has to match the ACL's def name.
                            if ((entityDef != null && !acl.getTargetDefName().equals(entityDef)) ||
                                (attributeDef != null && !acl.getTargetDefName().equals(attributeDef)) ||
                                (relationDef != null && !acl.getTargetDefName().equals(relationDef)) ||
                                (domainDef != null && !acl.getTargetDefName().equals(domainDef))
                               ) {
                                // Def name does not match
                                continue;
                            }
                        } else if (3 == acl.getTargetScopeInt().intValue() &&
                            3 == acl.getTargetGrantableActionInt().intValue()) {
                            // Only a domain def passed in has to match.
                            if (domainDef != null && !acl.getTargetDefName().equals(domainDef)) {
                                // Def name does not match
                                continue;
                            }
                        }
                    }
                } else {
                    // Without definitions only ACLs without a def name apply.
                    if (null != acl.getTargetDefName() && acl.getTargetDefName().length() > 0) {
                        // When the caller passed no definition, any ACL naming a definition is
                        // skipped, so only generic ACLs can decide.
                        continue;
                    }
                }

                // We found an action-ACL pair that matches the request.
                retVal = acl.isGranted();
                CoreServiceLog.debug("isActionAllowed()='" + retVal + "' on AccessControl[" + acl.toString() + "]");
                // First match wins; later ACLs for the same action are never consulted.
                break;
            }
        }

      	return retVal;
    }

    /**
     * Returns true for ACLs outside navigability scope, and for navigability ACLs with no entry in
     * the map (line 747 leaves out null query results). Returns false only when an entry exists
     * without entityGuid, which includes an empty set or a null entityGuid.
     */
    private boolean isEntityInAclNavigability(String entityGuid, Map<String, Set<String>> navigabilityInfo, AccessControl acl) {
        boolean retVal = true;

        if (acl.isNavigabilityScope()) {
            Set<String> guids = navigabilityInfo.get(acl.getGUID());
            if (guids != null) {
                retVal = false;
                for (Iterator iterator = guids.iterator(); iterator.hasNext();) {
                    String guid = (String)iterator.next();
                    if (guid.equals(entityGuid)) {
					    retVal = true;
					    break;
				    }
                }
			}
        }

      	return retVal;
    }

    private boolean isEntityInEntityNavigability(Set<String> navigabilityInfo, AccessControl acl) {
        boolean retVal = false;

        // Only scope 5 can match here: the ACL's def name must be one of the entity's relation
        // names.
        if (5 == acl.getTargetScopeInt().intValue()) {
            for (Iterator iterator = navigabilityInfo.iterator(); iterator.hasNext();) {
                String defName = (String)iterator.next();
                if (defName.equals(acl.getTargetDefName())) {
				    retVal = true;
                    break;
                }
            }
        }

        return retVal;
    }

    /**
     * Groups the ACLs by consecutive subject and sorts each group,
     * keeping the order of the groups.
     */
    private List<AccessControl> cascadeAcls(AccessControl[] acls) {
        // Groups are runs of equal consecutive subjects, not all ACLs of one subject. For example,
        // subjects U,U,G,U give groups [U,U], [G], [U]. Each group is sorted on its own and group
        // order is kept. getSubject() must not be null. On the first element lastSubject is null,
        // so a group starts, but nothing is flushed because the list is empty.
        String lastSubject = null;
        List<AccessControl> currAclList = new ArrayList<AccessControl>(acls.length);
        List<AccessControl> newAclList = new ArrayList<AccessControl>(acls.length);

        for (AccessControl acl: acls) {
            if (!acl.getSubject().equals(lastSubject)) {
                // This is the next set of ACLs for the appropriate user
                lastSubject = acl.getSubject();
                if (currAclList.size() > 0) {
                    this.sortAcls(currAclList);
                    newAclList.addAll(currAclList);
                    currAclList = new ArrayList<AccessControl>(acls.length);
                }
            }
            currAclList.add(acl);
        }

        if (currAclList.size() > 0) {
            // Process final bunch
            this. sortAcls(currAclList);
            newAclList.addAll(currAclList);
        }

        return newAclList;
    }

    /**
     * Sort AccessControls by their sortable value, in descending order.
     * NOTE: Input list is assumed to be of equal subject.
     * @param aclList
     */
    private void sortAcls(List<AccessControl> aclList) {
        // Descending by sortable value: values 3, 9, 5 become 9, 5, 3. Collections.sort is stable,
        // so ties keep their input order. This ordering feeds the first-match rule in
        // isActionAllowed.
        Collections.sort(aclList, new Comparator<AccessControl>() {
            @Override
            public int compare(AccessControl accessControl1, AccessControl accessControl2) {
                int accessControl1Value = accessControl1.getSortableValue();
                int accessControl2Value = accessControl2.getSortableValue();
                return (accessControl2Value - accessControl1Value);
            }
        });
    }

    /**
     * Linear scan using Integer.equals, so values are compared, not identities. A null
     * targetAction throws a NullPointerException.
     */
    protected boolean isActionIn(Integer targetAction, Integer[] actions) {
        boolean retVal = false;

        for (Integer currAction: actions) {
            if (targetAction.equals(currAction)) {
                retVal = true;
                break;
            }
        }

        return retVal;
    }

    /**
     * Returns the cascaded ACLs of the user and group in the credentials,
     * cached per login id and group name.
     */
   protected List<AccessControl> getCascadedAcls(Credentials creds) throws PersistenceException {
       List<AccessControl> aclList = null;

        // Login id and group name form the key, so one login under two groups is cached twice.
        // Null values become the text "null" through string concatenation.
        String cacheKey = creds.getValueForKey("credentials.esp.loginID") + ":" +
                          creds.getValueForKey("credentials.esp.group.name");
        Cache<List<AccessControl>> cache = CacheManager.getInstance().get( "acl.AclsByLoginGuid" );

        if (cache.contains(cacheKey)) {
            aclList = cache.get(cacheKey);
        } else {
            // Get user and group guids.
            String[] guids = null;
            try {
                // Element 0 is used as the user guid and element 1 as the group guid in the lookup
                // below. An unknown user or group is reported as invalid credentials.
                guids = this.persistor.getPermissionsQueriesIF().getUserAndGroupGuids(creds);
            } catch (UnknownEntityException e) {
                throw new InvalidCredentialsException(e);
            }

            // Get ACLs for (user, group)
            AccessControl[] acls = this.getAccessControlsEx(creds,
                                                            new Attribute[] {new Attribute(ACL_SUBJECT_USER_GUID_KEY, guids[0]),
                                                                             new Attribute(ACL_SUBJECT_GROUP_GUID_KEY, guids[1]),
                                                                             new Attribute(ACL_OPTION_CASCADE_KEY, "true")
                                                                            },
                                                            true, true);
            // The fetched array is regrouped and sorted before caching, so every reader gets the
            // order the first-match rule depends on. The fetch passes true for both the arbitrary
            // and own flags.
            aclList = cache.put(cacheKey,  this.cascadeAcls(acls));
        }

        return aclList;
    }

    /**
     * Only scope 5 and 6 ACLs get an entry, keyed by the ACL's guid. Each of them costs one
     * relation query per call, so callers should build this map once per batch, as
     * removeForbiddenEntities does.
     */
    protected Map<String, Set<String>> getAclNavagabilityInfoFor(List<AccessControl> acls) throws PersistenceException {
        Map<String, Set<String>> retVal = new HashMap<String, Set<String>>(acls.size());

        // Iterate over Acls to get guids for navigability.
        for (AccessControl acl: acls) {
            Set<String> guids = null;
            if (5 == acl.getTargetScopeInt().intValue()) {
                // Get target guids of the relations starting at the ACL's target
                guids = this.persistor.getCommonQueriesIF().getTargetGuidsOfRelationsForSourceGuidAndRelationName(acl.getTargetGuid(), acl.getTargetDefName(), creds);
            } else if (6 == acl.getTargetScopeInt().intValue()) {
                // Get source guids of the relations ending at the ACL's target
                guids = this.persistor.getCommonQueriesIF().getSourceGuidsOfRelationsForTargetGuidAndRelationName(acl.getTargetGuid(), acl.getTargetDefName(), creds);
            }

        	// A null query result leaves no entry, which isEntityInAclNavigability treats as a
        	// match.
        	if (guids != null) {
                retVal.put(acl.getGUID(), guids);
            }
      	}

        return retVal;
    }

    /**
     * Collects relation names. A null relations array gives an empty set, never null.
     */
    protected Set<String> getEntityNavagabilityInfoFor(Entity entity) {
        Set<String> retVal = new HashSet<String>();
        Relation[] relations = entity.getRelations();

        if (relations != null) {
            for (Relation relation: relations) {
                retVal.add(relation.getName());
            }
        }

        return retVal;
    }

    protected boolean needNavagabilityInfo(List<AccessControl> acls) {
        boolean retVal = false;

        // Iterate through the ACLs.
        for (AccessControl control: acls) {
            if (control.isNavigabilityScope()) {
                retVal = true;
                break;
            }
        }

        return retVal;
    }

    protected boolean needNavagabilityInfo(AccessControl[] acls) {
        boolean retVal = false;

        // Iterate through the ACLs.
        for (AccessControl control: acls) {
            if (control.isNavigabilityScope()) {
                retVal = true;
                break;
            }
        }

        return retVal;
    }

    /**
     * The first QUERY ACL that is granted or has target scope 1 decides.
     */
    protected boolean isQueryAllowed(List<AccessControl> acls) {
        // Only QUERY ACLs (action 7) count. Denied ACLs of any scope other than 1 are skipped and
        // cannot block. For example, [denied scope 2, granted scope 2] gives true, while [denied
        // scope 1, granted] gives false.
        boolean retVal = DEFAULT_ACL_VALUE;

        for (AccessControl acl: acls) {
            // Ignore all ACLs where the action is not QUERY
            if (7 != acl.getActionInt().intValue() || !(acl.isGranted() || 1 == acl.getTargetScopeInt().intValue())) continue;
            retVal = acl.isGranted();
            break;
        }
        return retVal;
    }

    protected String[] getUserAndGroupGuids(Credentials creds) throws PersistenceException {
        String[] results = new String[2];
        String userName = creds.getValueForKey("credentials.esp.user.name");
        String groupName = creds.getValueForKey("credentials.esp.group.name");
        results[0] = this.persistor.getPermissionsQueriesIF().getGuidForUserName(userName, creds);
        results[1] = this.persistor.getPermissionsQueriesIF().getGuidForGroupName(groupName, creds);
        return results;
    }
}
