package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.handler.AccessControlsHandler;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.AccessControlSubjectUndefinedException;
import dalveza.esp.db.exception.AccessControlUndefinedException;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.InsufficientPrivilegesException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.util.UUID;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Get the AccessControl objects that match the given search params.
 */
public class GetAccessControlsTransaction extends EspTransaction {
    /** Either permset guid, user/group guid pair, or ac guid can be supplied in these. */
    private Attribute[] conditions;

    /** Indicates that the client may get the access controls of anyone. */
    private boolean getArbitraryAclAction;

    /** Guids of the accesscontrols. */
    private Set<String> accessControlGuidsFromInput = new HashSet<String>();

    /** Guid of the user. */
    private String userGuidFromInput = null;

    /** Guid of the group. */
    private String groupGuidFromInput = null;

    /** Guids of the Permissionsets. */
    private Set<String> permsetGuidsFromInput = new HashSet<String>();

    /** Special case: get all permsets. */
    private boolean getAllPermsets = false;

    /** Should the result be cascaded? */
    private boolean cascade = false;

    /**
     * Constructor for GetAccessControlsTransaction.
     * @param persistor
     * @param conditions
     * @param getArbitraryAclAction
     * @param getOwnAclAction
     * @param creds
     * @throws PersistenceException
     */
    public GetAccessControlsTransaction(PersistorIF                     persistor,
                                        Attribute[]                     conditions,
                                        boolean                         getArbitraryAclAction,
                                        @SuppressWarnings("unused")
                                        boolean                         getOwnAclAction,
                                        Credentials                              creds)
        throws PersistenceException {
        super(persistor, creds);
        // An empty array passes this check but then fails the subject count below with
        // AccessControlSubjectUndefinedException.
        if (conditions == null) throw new IllegalArgumentException("Conditions cannot be null");
        this.conditions = conditions;
        this.getArbitraryAclAction = getArbitraryAclAction;

        // Check for valid query parameters, and validate them while saving.
        for (int x = 0; x < this.conditions.length; x++) {
            Attribute attr = this.conditions[x];

            // Keys are matched case-sensitively. Any name not listed here reaches the final else
            // and rejects the whole request.
            if (attr.getName().equals("acl.accesscontrol.guid")) {
                // AccessControl GUID
                String guid = getAndValidateGuid(attr, false);
                // Repeated AccessControl guids collapse in the set, so supplying one twice has no
                // effect.
                accessControlGuidsFromInput.add(guid);
            } else if (attr.getName().equals("acl.subject.user.guid")) {
                // User GUID
                String guid = getAndValidateGuid(attr, false);
                // The guid is validated before the duplicate check, so a malformed second user
                // guid reports the format error, not the duplicate.
                if (userGuidFromInput != null) throw new IllegalArgumentException("No more than one 'acl.subject.user.guid' subject key can be supplied.");
                userGuidFromInput = guid;
            } else if (attr.getName().equals("acl.subject.group.guid")) {
                // Group GUID
                String guid = getAndValidateGuid(attr, false);
                if (groupGuidFromInput != null) throw new IllegalArgumentException("No more than one 'acl.subject.group.guid' subject key can be supplied.");
                groupGuidFromInput = guid;
            } else if (attr.getName().equals("acl.subject.permset.guid")) {
                // PermissionSet GUID
                String guid = getAndValidateGuid(attr, true);

                // A null or empty permset value means "all permsets". It may appear alongside
                // explicit guids, and then doPermsetQuery ignores the explicit ones.
                if (guid.length() == 0) {
                    getAllPermsets = true;
                } else {
                    permsetGuidsFromInput.add(guid);
                }
            }
            // object
            else if (attr.getName().equals("acl.option.cascade")) {
                // Matching is case-insensitive and a null value leaves the flag unchanged. If the
                // option repeats, the last valid value wins.
                String cascadeValue = attr.getValue();
                if (cascadeValue != null) {
                    if (cascadeValue.equalsIgnoreCase("true")) {
                        this.cascade = true;
                    } else if (cascadeValue.equalsIgnoreCase("false")) {
                        this.cascade = false;
                    } else {
                        throw new IllegalArgumentException("Value for condition '" +
                                attr.getName() + "' must be either 'true' or 'false'.");
                    }
                }
            } else {
                // Unknown keys are rejected rather than ignored, so a misspelled key fails the
                // request.
                throw new IllegalArgumentException("Condition '" + attr.getName() + "' is not a valid subject or object key.");
            }
        }

        // Make sure that user and group guids are either both present, or both absent.
        if (userGuidFromInput != null && groupGuidFromInput == null) throw new IllegalArgumentException("A 'acl.subject.group.guid' subject must be supplied with a 'acl.subject.user.guid' subject.");
        // User and group only ever travel together, so the pair counts as one subject type below.
        if (groupGuidFromInput != null && userGuidFromInput == null) throw new IllegalArgumentException("A 'acl.subject.user.guid' subject must be supplied with a 'acl.subject.group.guid' subject.");

        // Count the number of subject types (if any) present, and make sure that only at most one type of subject is supplied.
        int countSubjects = 0;
        // Counting the user alone is enough, because the checks above make group presence equal
        // user presence.
        if (userGuidFromInput != null) countSubjects++;
        // An "all permsets" request counts as the permset subject even with no explicit guids.
        if (getAllPermsets || !permsetGuidsFromInput.isEmpty()) countSubjects++;
        if (!accessControlGuidsFromInput.isEmpty()) countSubjects++;

        // Exactly one subject type must be present. For example, a permset guid plus an
        // AccessControl guid gives a count of 2 and is rejected.
        if (countSubjects == 0) {
            throw new AccessControlSubjectUndefinedException("Either a permset, user/group, or AccessControl(s) subject must be supplied.");
        } else if (countSubjects > 1) {
            throw new IllegalArgumentException("Only one subject type (permset GUID, user/group names, or AccessControl GUID(s)) is allowed.");
        }
    }

    /**
     * Does the work of the transaction.
     * @return A list of AccessControl objects matching the search criteria.
     * @throws PersistenceException
     */
    public AccessControl[] doTransaction() throws PersistenceException {
        AccessControl[] ret = null;

        // Privilege failures from every branch, including doUserInGroupQuery, are rethrown as
        // InternalDatabaseException with the same message.
        try {
            // Distribute the work of querying the database to sub-functions.
            if (getAllPermsets || !permsetGuidsFromInput.isEmpty()) {
                // Permset and AccessControl lookups need getArbitraryAclAction. The user/group
                // branch does its own narrower check instead.
                if (!getArbitraryAclAction) {
                    throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
                }
                ret = doPermsetQuery();
            } else if (!accessControlGuidsFromInput.isEmpty()) {
                if (!getArbitraryAclAction) {
                    throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
                }
                ret = doAccessControlQuery();
            } else ret = doUserInGroupQuery();
        } catch (InsufficientPrivilegesException ipe) {
            // Wrap it as a persistence exception
            throw new InternalDatabaseException(ipe.getMessage(), ipe);
        }

        // This is null when the permset branch finds no permsets at all.
        return ret;
    }

    /**
     * Does the work of querying for AccessControls matching the AccessControl subjects. Throws an exception if any one supplied is not in the db.
     * @return A list of AccessControl objects
     * @throws PersistenceException
     * @throws AccessControlSubjectUndefinedException
     */
    private AccessControl[] doAccessControlQuery() throws PersistenceException, AccessControlSubjectUndefinedException {
        Set<AccessControl> accessControlsFromDb = null;

        try {
            // If any requested guid is undefined, the whole call fails and nothing partial is
            // returned.
            accessControlsFromDb = persistor.getPermissionsQueriesIF().getAccessControlsForGuids(accessControlGuidsFromInput, true, creds);
        } catch (AccessControlUndefinedException e) {
            // The lookup failure is reported as an undefined subject, keeping one error type for
            // bad subjects.
            throw new AccessControlSubjectUndefinedException(e);
        }

        return accessControlsFromDb.toArray(new AccessControl[0]);
    }

    /**
     * Does the work of querying for AccessControls matching the permset
     * subject(s). Also works for all permsets. Throws an exception if any one
     * supplied is not in the db.
     * 
     * @return array of AccessControl objects
     */
    private AccessControl[] doPermsetQuery() throws PersistenceException, AccessControlSubjectUndefinedException {
        Set<Entity> es = null;

        // With getAllPermsets set, the explicit permset guids are never consulted.
        if (getAllPermsets) {
            // Special case: get all permsets.
            es = persistor.getCommonQueriesIF().getEntitiesForDefname("esp.permset", null, creds);
        } else {
            // Special case: get the permsets for the GUIDs given.
            try {
                // One unknown guid fails the whole lookup.
                es = persistor.getCommonQueriesIF().getEntitiesForGuids("esp.permset", permsetGuidsFromInput, null, true, creds);
            } catch (UnknownEntityException e) {
                throw new AccessControlSubjectUndefinedException(e);
            }
        }

        // Pull out the permset GUIDs into a more readily usable data structure.
        Set<String> permsetGUIDs = new HashSet<String>();

        // The set removes duplicate guids before the subject query.
        for (Entity e: es) {
            permsetGUIDs.add(e.getGUID());
        }

        AccessControl[] ret = null;
        // The subject query is skipped when no permsets were found, leaving ret null.
        if (permsetGUIDs.size() != 0) {
            // Query for the AccessControls using the above permset GUIDs.
            Set<AccessControl> accessControlsFromDb =
                persistor.getPermissionsQueriesIF().getAccessControlsForSubjects(permsetGUIDs, creds);
            ret = accessControlsFromDb.toArray(new AccessControl[0]);
        }

        // If not found, null is returned.
        return ret;
    }

    /**
     * Does the work of querying for AccessControls matching the user/group
     * subjects. Throws an exception if any one supplied is not in the db.
     * 
     * @return array of AccessControl objects
     */
    private AccessControl[] doUserInGroupQuery() throws PersistenceException, AccessControlSubjectUndefinedException, InsufficientPrivilegesException {
        Entity userEntity = null;
        Entity groupEntity = null;

        // Check to see if the user is a valid user GUID.
        try {
            // The user must exist. Only its shortname is fetched, which the privilege check and
            // error messages need.
            userEntity = persistor.getCommonQueriesIF().getEntityForGuid("esp.user", userGuidFromInput,
                                                                         Query.makeReturnTemplate(new String[] {"esp.user.shortname"}, null),
                                                                         true, creds);
        } catch (UnknownEntityException e) {
            throw new AccessControlSubjectUndefinedException("Could not find user with guid '" + userGuidFromInput +"' in the domain");
        }

        // Check to see if the group is a valid group GUID.
        try {
            // The group template also requests esp.group.user, and the whole group entity is
            // passed to assertUserInGroup below.
            groupEntity = persistor.getCommonQueriesIF().getEntityForGuid("esp.group", groupGuidFromInput,
                                                                          Query.makeReturnTemplate(new String[] {"esp.group.name"}, new String[] { "esp.group.user" }),
                                                                          true, creds);
        } catch (UnknownEntityException e) {
            throw new AccessControlSubjectUndefinedException("Could not find group with guid '" + groupGuidFromInput +"' in the domain");
        }

        String userName;
        String groupName;

        // Make sure the user can access the results.
        if (!getArbitraryAclAction) {
            // Without getArbitraryAclAction, a caller may only read ACLs for its own pair. Both
            // names must equal the credential names exactly, and a missing name attribute counts
            // as a mismatch.
            Attribute userNameAttribute = userEntity.getAttribute("esp.user.shortname");
            userName = null;
            if (userNameAttribute != null) {
                userName = userNameAttribute.getValue();
            }

            Attribute groupNameAttribute = groupEntity.getAttribute("esp.group.name");
            groupName = null;
            if (groupNameAttribute != null) {
                groupName = groupNameAttribute.getValue();
            }

            if (userName == null || !userName.equals(creds.getValueForKey("credentials.esp.user.name")) ||
                groupName == null || !groupName.equals(creds.getValueForKey("credentials.esp.group.name"))) {
                throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
            }
        }

        // Get the user name.
        userName = userEntity.getAttribute("esp.user.shortname").getValue();

        // Get the group name.
        groupName = groupEntity.getAttribute("esp.group.name").getValue();

        // Check to see if the user is actually in the group.
        try {
            // This runs after the privilege check, so an unprivileged caller gets the privilege
            // error before any membership result.
            persistor.getPermissionsQueriesIF().assertUserInGroup(userEntity.getGUID(), groupEntity, creds);
        } catch (InvalidCredentialsException ice) {
            // Non-membership is reported as an undefined subject, not as a credentials error.
            throw new AccessControlSubjectUndefinedException("User '" + userName + "' is not a member of group '" + groupName + "'");
        }

        // Do the query.

        // Use the access controls handler to do cascading and filtering logic.
        AccessControlsHandler handler = new AccessControlsHandler(persistor, creds);
        // The handler gets all ACLs for the pair. Whether they are cascaded depends only on
        // acl.option.cascade, which defaults to false.
        handler.setAccessControls(persistor.getPermissionsQueriesIF().getAccessControls(userEntity.getGUID(), groupEntity.getGUID(), creds));

        List<AccessControl> acs = null;
        if (this.cascade) {
            acs = handler.getCascadedAccessControls();
        } else {
            acs = handler.getUncascadedAccessControls();
        }

        return acs.toArray(new AccessControl[0]);
    }

    /**
     * Make sure the attribute 'attr' has a valid GUID as its value; an empty
     * one is only accepted when allowEmptyGuid is set.
     * @param attr
     * @param allowEmptyGuid
     * @return The GUID from the Attribute
     */
    private String getAndValidateGuid(Attribute attr, boolean allowEmptyGuid) {
        String guid;

        // This is reached only with non-null attributes from the constructor loop, which has
        // already called getName on them.
        if (attr == null) throw new IllegalArgumentException("attr must be non-null");
        guid = attr.getValue();

        // Null and "" are treated alike. When allowed, both are normalized to "", which the
        // constructor reads as "all permsets".
        if (guid == null || guid.length() == 0) {
            if (!allowEmptyGuid) throw new IllegalArgumentException("Empty GUID is not valid in this context.");
            guid = "";
        } else if (!UUID.isValidUUID(guid)) {
            // Non-empty values must pass UUID.isValidUUID; there is no other normalization.
            throw new IllegalArgumentException("Attribute value must be a valid guid");
        }

        return guid;
    }
}
