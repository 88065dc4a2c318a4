/*
 * Declares the permission and security queries that the persistor exposes through
 * getPermissionsQueriesIF(). These look up access controls by target, subject, domain or
 * definition, and resolve a user's permissions through groups, roles and contexts. They also map
 * user and group names to guids, find user/group roles and read stored authentication identities.
 * Most methods take Credentials and throw PersistenceException.
 */
package dalveza.esp.core.db.persistor;

import dalveza.esp.db.exception.AccessControlUndefinedException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.AttributeDef;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.RelationDef;
import dalveza.esp.exception.EspException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.LoginException;

public interface PermissionsQueriesIF
{
	// getAccessControls takes a targetGuid or an entityDefName, or a combo of both.
	public List<Map<String, Set<AccessControl>>> getAccessControls(String targetGuid, String entityDefName, Credentials credentials)
		throws PersistenceException;

	/**
	 * The only access-control lookup that also declares AccessControlUndefinedException, separate
	 * from ordinary persistence failures; includeDeleted lets controls of deleted targets be
	 * included.
	 */
	public Set<AccessControl> getAccessControlsForGuids(Set<String> guids, boolean includeDeleted, Credentials credentials)
		throws PersistenceException, AccessControlUndefinedException;

	/**
	 * Looks controls up by who they are granted to, while getAccessControlsForTargets looks them
	 * up by what they protect.
	 */
	public Set<AccessControl> getAccessControlsForSubjects(Set<String> subjectGuids, Credentials credentials)
		throws PersistenceException;

	public Set<AccessControl> getAccessControlsForTargets(Set<String> targetGuids, Credentials credentials)
		throws PersistenceException;

	/**
	 * Narrows the lookup to controls whose targets fall in one domain.
	 */
	public Set<AccessControl> getAccessControlsForTargetDomain(Domain targetDomain, Credentials credentials)
		throws PersistenceException;

	/**
	 * The three definition-based lookups each take a collection of definitions of one kind and
	 * return the matching controls as a set.
	 */
	public Set<AccessControl> getAccessControlsForTargetEntityDefs(Collection<EntityDef> targetEntityDefs, Credentials credentials)
		throws PersistenceException;

	public Set<AccessControl> getAccessControlsForTargetAttributeDefs(Collection<AttributeDef> targetAttributeDefs, Credentials credentials)
		throws PersistenceException;

	public Set<AccessControl> getAccessControlsForTargetRelationDefs(Collection<RelationDef> targetRelationDefs, Credentials credentials)
		throws PersistenceException;

	/**
	 * Acquire the permissions (role entities that contain permission entities) granted to a 
	 * user for each group defined and the context defined.
	 * 
	 * The user may already have a usergroupcontext permissions defined directly.
	 * They may have inherited the grants from the group.
	 * They may not have any because the group has not been granted into the context.
	 * They may have inherited permissions from another context via the '*' context.
	 * 
	 * @param userGuid the guid of the user to examine.
	 * @param groupGuid the group guid to use as the default group for the user for query purposes.
	 * @param contextGuid the context guid to base the look up on.
	 * @param credentials
	 * @return a List of List of permission entities for the user in each group.
	 */
	public List<List<Entity>> getPermissions(String userGuid, String groupGuid, String contextGuid, Credentials credentials)
		throws PersistenceException;

	/**
	 * The collection of permissions that the user has based on inheritance and actual use rights for the
	 * given user in a given group.
	 *
	 * @param userGuid -- the guid of the user.
	 * @param groupGuid -- the guid of the group.
	 * @param contextGuid -- the guid of the context to get permissions for
	 * @return collection of role entities that contain the desired inherited & combined permissions.
	 */
	public List<Entity> getUserInGroupCxtPerms(String userGuid, String groupGuid, String contextGuid)
		throws PersistenceException;

	/**
	 * The collection of permissions that the user has based on inheritance and actual use rights via Role relationship.
	 *
	 * @param userGuid -- the guid of the user.
	 * @param groupGuid -- the guid of the group to pack into the roles returned.
	 * @param contextGuid -- the guid of the context to get permissions for.
	 * @return collection of role entities that contain the desired inherited & combined permissions.
	 */
	public List<Entity> getUserInGroupCxtRolePerms(String userGuid, String groupGuid, String contextGuid)
		throws PersistenceException;

	/**
	 * Get the user specific Access Control permissions.
	 */
	public List<Entity> getUserSpecificPerms(String userGuid, String contextGuid)
		throws PersistenceException;

	/**
	 * The global permissions for the named user that are directly granted (no group inheritance).
	 * @param userShortName the name of the user that we're interested in
	 */
	public List<Entity> getGlobalUserRolePerms(String userShortName, String contextGuid)
		throws PersistenceException;

	/**
	 * The aggregate of all permission entities directly granted on the group.
	 * @param groupShortName the name of the group that we're interested in
	 */
	public List<Entity> getGroupPerms(String groupShortName, String contextGuid)
		throws PersistenceException;

	/**
	 * The collection of roles that the group has in the given context, and the permissions therein.
	 * @param groupShortName -- the name of the group we're interested in.
	 * @param contextGuid -- the context we're interested in.
	 */
	public List<Entity> getGroupRolePerms(String groupShortName, String contextGuid)
		throws PersistenceException;

	/**
	 * Does the user given have the function as an allowed permission in the given context.
	 *
	 * @param userGuid the user to examine.
	 * @param contextGuid the context to test for.
	 * @param function the permission to match.
	 * @param credentials ...
	 * @return true if user has permissions for the function.
	 */
	public boolean doesUserHavePermissionInContext(String userGuid, String detGroupGuid, String contextGuid, String function, Credentials credentials);

	/**
	 * Takes the whole user entity rather than a guid and returns the group used as that user's
	 * default.
	 */
	public Entity getDefaultGroup(Entity user, Credentials credentials)
		throws PersistenceException;

	/**
	 * Resolves a name to a guid; the group version does the same for groups.
	 */
	public String getGuidForUserName(String userName, Credentials credentials)
		throws PersistenceException;

	public String getGuidForGroupName(String groupName, Credentials credentials)
		throws PersistenceException;

	/**
	 * Takes only Credentials, so both guids are derived from the caller's credentials; the result
	 * is a plain array rather than a named pair.
	 */
	public String[] getUserAndGroupGuids(Credentials credentials)
		throws PersistenceException;

	/**
	 * A convenience user/group relation validator.
	 */
	public void assertUserInGroup(String userGuid, String groupGuid, Credentials credentials)
		throws PersistenceException;

	/**
	 * A convenience user/group relation validator.
	 */
	public void assertUserInGroup(String userGuid, Entity group, Credentials credentials)
		throws PersistenceException;

	/**
	 * Finds the association role for a user/group pairing.
	 *
	 * @param userGuid the user guid that's part of the group.
	 * @param groupGuid the group for the role.
	 * @return the guid of the role.
	 */
	public String getRoleGuidForUserAndGroup(String userGuid, String groupGuid)
		throws EspException;

	/**
	 * Finds the association role entity for a user/group pairing.
	 *
	 * @param userName -- the user name that's part of the group.
	 * @param groupName -- the group name for the role.
	 * @return the role entity.
	 */
	public Entity getRoleForUserAndGroup(String userName, String groupName, Entity template)
		throws EspException;

  /**
   * Same lookup as the CommonQueriesIF method of this name, but this one also receives the
   * caller's Credentials.
   */
  public String getCredentialForIdentity(String identityName, boolean decrypt, Credentials credentials)
  throws LoginException, PersistenceException;

  /**
   * Batch form that returns identities for a set of names; decrypt controls whether stored
   * credentials come back decrypted.
   */
  public Set<AuthenticationIdentity> getAuthenticationIdentitiesForNames(Set<String> identityNames, boolean decrypt, Credentials credentials)
  throws PersistenceException;

  /**
   * Returns every stored authentication identity, with no name filter.
   */
  public Set<AuthenticationIdentity> getAllAuthenticationIdentities(Credentials credentials)
      throws PersistenceException;

}
