/*
 * Computes a user's permissions by walking the relation graph through the query and CRUD
 * interfaces of the owning persistor. getPermissions builds six layers of permission-set entities
 * for a user in a group. getAccessControls turns those layers into ACL maps, and
 * doesUserHavePermissionInContext turns them, through PermissionsHandler, into a cascaded
 * attribute list. Contexts are found by findContext, which queries by one end and then filters on
 * an exact match of both ends. Access controls themselves are read with HQL straight on the
 * current session.
 */
package dalveza.esp.db.persistor.hibernate.common;

import dalveza.esp.core.db.QueryOptions;
import dalveza.esp.core.db.persistor.PermissionsQueriesIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.handler.PermissionsHandler;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.AccessControlUndefinedException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.persistor.hibernate.AccessControlsQueries;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AttributeDef;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.RelationDef;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.util.UUID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.LoginException;

/**
 * Users, groups, roles and permission sets. A group holds its users through esp.group.user; an
 * esp.user-in-group-role-context gives a user a role in a group (.user, .group and .role), or a
 * global role when it has no group, or a group's role when it has no user. A permission set
 * applies, through esp.permset.role, to a role, or directly to a user, a group or a context.
 */
public class HibernatePermissionsQueries extends HibernateAbstractSubinterface implements PermissionsQueriesIF
{
	/**
	 * Def name of the context entity; its relation defs are this name plus ".user", ".group" and
	 * ".role".
	 */
	private static final String CONTEXT = "esp.user-in-group-role-context";
	private static final String PERMSET_ROLE = "esp.permset.role";

	public HibernatePermissionsQueries(PersistorIF persistor)
	{
		super(persistor);
	}

	/**
	 * The ACLs of each permission set of the user in the group, keyed by permission set GUID, one
	 * map per layer in PermissionsHandler's index order.
	 */
	public List<Map<String, Set<AccessControl>>> getAccessControls(String userGuid, String groupGuid, Credentials credentials)
		throws PersistenceException
	{
		// The layers keep getPermissions' order, so index i here matches layer i there. Within a
		// layer, each permission-set GUID maps to the ACLs whose subject is that set.
		List<Map<String, Set<AccessControl>>> layers = new ArrayList<Map<String, Set<AccessControl>>>();
		for (List<Entity> permsets : getPermissions(userGuid, groupGuid, "esp.permset", credentials))
		{
			Map<String, Set<AccessControl>> map = new HashMap<String, Set<AccessControl>>();
			for (Entity permset : permsets)
			{
				// This makes one query per permission set. For example, two sets in layer 0 give a
				// map of two entries.
				map.put(permset.getGUID(), getAccessControlsForSubjects(new HashSet<String>(Arrays.asList(permset.getGUID())), credentials));
			}
			layers.add(map);
		}
		return layers;
	}

	public Set<AccessControl> getAccessControlsForGuids(Set<String> guids, boolean includeDeleted, Credentials credentials)
		throws PersistenceException, AccessControlUndefinedException
	{
		return accessControlsWhere("ac.GUID", guids);
	}

	public Set<AccessControl> getAccessControlsForSubjects(Set<String> subjectGuids, Credentials credentials) throws PersistenceException
	{
		return accessControlsWhere("ac.subject", subjectGuids);
	}

	public Set<AccessControl> getAccessControlsForTargets(Set<String> targetGuids, Credentials credentials) throws PersistenceException
	{
		return accessControlsWhere("ac.targetGuid", targetGuids);
	}

	@SuppressWarnings("unchecked")
	private Set<AccessControl> accessControlsWhere(String property, Set<String> values)
	{
		// An empty value set returns at once, because an empty IN list would produce invalid SQL.
		if (values.isEmpty())
		{
			return new HashSet<AccessControl>();
		}
		// The property path is concatenated into the HQL text, while the values are bound as a
		// list parameter. Callers pass one of three fixed paths.
		return new HashSet<AccessControl>(getCurrentSession().createQuery("from AccessControl ac where " + property + " in (:values)")
			.setParameterList("values", values).list());
	}

	public Set<AccessControl> getAccessControlsForTargetDomain(Domain targetDomain, Credentials credentials) throws PersistenceException
	{
		// The domain and def lookups delegate to AccessControlsQueries on the current session.
		return AccessControlsQueries.getAccessControlsForTargetDomain(targetDomain, getCurrentSession());
	}

	public Set<AccessControl> getAccessControlsForTargetEntityDefs(Collection<EntityDef> targetEntityDefs, Credentials credentials)
		throws PersistenceException
	{
		return AccessControlsQueries.getAccessControlsForTargetEntityDefs(targetEntityDefs, getCurrentSession());
	}

	public Set<AccessControl> getAccessControlsForTargetAttributeDefs(Collection<AttributeDef> targetAttributeDefs, Credentials credentials)
		throws PersistenceException
	{
		return AccessControlsQueries.getAccessControlsForTargetAttributeDefs(targetAttributeDefs, getCurrentSession());
	}

	public Set<AccessControl> getAccessControlsForTargetRelationDefs(Collection<RelationDef> targetRelationDefs, Credentials credentials)
		throws PersistenceException
	{
		return AccessControlsQueries.getAccessControlsForTargetRelationDefs(targetRelationDefs, getCurrentSession());
	}

	/**
	 * The six permission set layers; contextGuid is the def name of the permission sets wanted.
	 */
	public List<List<Entity>> getPermissions(String userGuid, String groupGuid, String contextGuid, Credentials credentials)
		throws PersistenceException
	{
		// Both entities are read with empty Credentials. A missing user or group yields six empty
		// layers, so callers can index layers 0 to 5 either way.
		Entity user = readEntity("esp.user", userGuid);
		Entity group = readEntity("esp.group", groupGuid);
		List<List<Entity>> layers = new ArrayList<List<Entity>>();
		if (user == null || group == null)
		{
			for (int i = 0; i < 6; i++)
			{
				layers.add(new ArrayList<Entity>());
			}
			return layers;
		}
		// The names are read back here because the global-role and group layers resolve GUIDs by
		// name again.
		String userName = user.getAttributeValueString("esp.user.shortname");
		String groupName = group.getAttributeValueString("esp.group.name");
		// The layer order is: the user's own sets, the user's global role, the user-in-group
		// context, that context's role, the group's own sets, and the group's role.
		layers.add(getUserSpecificPerms(userGuid, contextGuid));
		layers.add(getGlobalUserRolePerms(userName, contextGuid));
		layers.add(getUserInGroupCxtPerms(userGuid, groupGuid, contextGuid));
		layers.add(getUserInGroupCxtRolePerms(userGuid, groupGuid, contextGuid));
		layers.add(getGroupPerms(groupName, contextGuid));
		layers.add(getGroupRolePerms(groupName, contextGuid));
		return layers;
	}

	public List<Entity> getUserInGroupCxtPerms(String userGuid, String groupGuid, String contextGuid) throws PersistenceException
	{
		// No context for the pair gives an empty layer; otherwise the layer holds the sets
		// attached directly to the context entity.
		Entity context = findContext(userGuid, groupGuid);
		return context == null ? new ArrayList<Entity>() : permsetsFor(context.getGUID(), contextGuid);
	}

	public List<Entity> getUserInGroupCxtRolePerms(String userGuid, String groupGuid, String contextGuid) throws PersistenceException
	{
		return rolePerms(findContext(userGuid, groupGuid), contextGuid);
	}

	public List<Entity> getUserSpecificPerms(String userGuid, String contextGuid) throws PersistenceException
	{
		return permsetsFor(userGuid, contextGuid);
	}

	public List<Entity> getGlobalUserRolePerms(String userShortName, String contextGuid) throws PersistenceException
	{
		// The global role comes from the context that names this user and no group.
		return rolePerms(findContext(getGuidForUserName(userShortName, new Credentials()), null), contextGuid);
	}

	public List<Entity> getGroupPerms(String groupShortName, String contextGuid) throws PersistenceException
	{
		return permsetsFor(getGuidForGroupName(groupShortName, new Credentials()), contextGuid);
	}

	public List<Entity> getGroupRolePerms(String groupShortName, String contextGuid) throws PersistenceException
	{
		// The group role comes from the context that names this group and no user.
		return rolePerms(findContext(null, getGuidForGroupName(groupShortName, new Credentials())), contextGuid);
	}

	/**
	 * True when the cascaded permissions of the user in the group set the function to "true".
	 */
	@SuppressWarnings("unchecked")
	public boolean doesUserHavePermissionInContext(String userGuid, String detGroupGuid, String contextGuid, String function,
	                                               Credentials credentials)
	{
		try
		{
			// Each layer's permission sets are flattened into one attribute list, keeping the
			// six-layer order that PermissionsHandler receives.
			List<List<Attribute>> perms = new ArrayList<List<Attribute>>();
			for (List<Entity> permsets : getPermissions(userGuid, detGroupGuid, contextGuid, credentials))
			{
				List<Attribute> attrs = new ArrayList<Attribute>();
				for (Entity permset : permsets)
				{
					if (permset.getAttributesAsCollection() != null)
					{
						attrs.addAll(permset.getAttributesAsCollection());
					}
				}
				perms.add(attrs);
			}
			PermissionsHandler handler = new PermissionsHandler(credentials);
			handler.setPermissions(perms);
			// The first cascaded attribute with the function's name decides, and only the exact
			// value "true" grants. A function absent from every layer gives false.
			for (Attribute attr : (List<Attribute>) handler.getCascadedPermissions())
			{
				if (attr.getName().equals(function))
				{
					return "true".equals(attr.getValue());
				}
			}
		}
		catch (PersistenceException e)
		{
			// an unknown user or group has no permissions
		}
		return false;
	}

	/**
	 * The first group that holds the user, or null.
	 */
	public Entity getDefaultGroup(Entity user, Credentials credentials) throws PersistenceException
	{
		// The result holds the groups whose esp.group.user relation points at the user; with
		// several, which comes first depends on the query's order.
		Entity[] groups = query(new Query("esp.group").relationSources("esp.group.user", user.getGUID()), Query.makeReturnTemplate(true, true));
		return groups.length == 0 ? null : groups[0];
	}

	public String getGuidForUserName(String userName, Credentials credentials) throws PersistenceException
	{
		// User names are matched case-insensitively, while group names are looked up with no query
		// options.
		return persistor.getCommonQueriesIF().getUniqueEntityWithUniqueAttribute("esp.user", "esp.user.shortname", userName,
			Query.makeReturnTemplate(false, false), QueryOptions.CASE_INSENSITIVE_OPTION, credentials).getGUID();
	}

	public String getGuidForGroupName(String groupName, Credentials credentials) throws PersistenceException
	{
		return persistor.getCommonQueriesIF().getUniqueEntityWithUniqueAttribute("esp.group", "esp.group.name", groupName,
			Query.makeReturnTemplate(false, false), null, credentials).getGUID();
	}

	public String[] getUserAndGroupGuids(Credentials credentials) throws PersistenceException
	{
		// Reads the names stored under the user and group credential keys and returns the user
		// GUID first, then the group GUID.
		return new String[] {
			getGuidForUserName(credentials.getValueForKey("credentials.esp.user.name"), credentials),
			getGuidForGroupName(credentials.getValueForKey("credentials.esp.group.name"), credentials)
		};
	}

	/**
	 * Takes GUIDs or, as CredentialsHandler passes them, the user and group names.
	 */
	public void assertUserInGroup(String userGuid, String groupGuid, Credentials credentials) throws PersistenceException
	{
		// Anything that isn't a valid UUID is treated as a name and resolved. For example, a short
		// name goes through getGuidForUserName, while a GUID is used as is.
		String user = UUID.isValidUUID(userGuid) ? userGuid : getGuidForUserName(userGuid, credentials);
		String group = UUID.isValidUUID(groupGuid) ? groupGuid : getGuidForGroupName(groupGuid, credentials);
		// The template asks only for the esp.group.user relation, which is all the membership test
		// needs.
		Entity groupEntity = persistor.getCrudIF().readEntity("esp.group", group, Query.makeReturnTemplate(null, new String[] { "esp.group.user" }), credentials);
		// Membership is read from the group's side. A missing group and a non-member both give
		// InvalidCredentialsException.
		if (groupEntity == null || !groupEntity.getRelationTargetGuidsByDefName("esp.group.user").contains(user))
		{
			throw new InvalidCredentialsException("User " + userGuid + " is not in group " + groupGuid);
		}
	}

	public void assertUserInGroup(String userGuid, Entity group, Credentials credentials) throws PersistenceException
	{
		assertUserInGroup(userGuid, group.getGUID(), credentials);
	}

	public String getRoleGuidForUserAndGroup(String userGuid, String groupGuid) throws EspException
	{
		// Only the context naming both this user and this group counts; the user's global role is
		// not used as a fallback.
		Entity context = findContext(userGuid, groupGuid);
		return context == null ? null : context.getSoleRelationTargetGUID(CONTEXT + ".role");
	}

	public Entity getRoleForUserAndGroup(String userName, String groupName, Entity template) throws EspException
	{
		// Names are resolved to GUIDs first, with empty Credentials. A context without a role
		// gives null.
		String roleGuid = getRoleGuidForUserAndGroup(getGuidForUserName(userName, new Credentials()), getGuidForGroupName(groupName, new Credentials()));
		return roleGuid == null ? null : persistor.getCrudIF().readEntity("esp.role", roleGuid, template, new Credentials());
	}

	public String getCredentialForIdentity(String identityName, boolean decrypt, Credentials credentials)
		throws LoginException, PersistenceException
	{
		AuthenticationIdentity identity = persistor.getCrudIF().readAuthenticationIdentity(identityName, credentials);
		// Gives null when the identity isn't stored.
		return identity == null ? null : identity.getCredential();
	}

	@SuppressWarnings("unchecked")
	public Set<AuthenticationIdentity> getAuthenticationIdentitiesForNames(Set<String> identityNames, boolean decrypt, Credentials credentials)
		throws PersistenceException
	{
		return new HashSet<AuthenticationIdentity>(getCurrentSession()
			.createQuery("from AuthenticationIdentity ai where ai.identity in (:names)").setParameterList("names", identityNames).list());
	}

	@SuppressWarnings("unchecked")
	public Set<AuthenticationIdentity> getAllAuthenticationIdentities(Credentials credentials) throws PersistenceException
	{
		return new HashSet<AuthenticationIdentity>(getCurrentSession().createQuery("from AuthenticationIdentity").list());
	}

	/**
	 * The methods without credentials query with empty ones. The context of the user in the group; a null user or group asks for a context without one.
	 */
	private Entity findContext(String userGuid, String groupGuid) throws PersistenceException
	{
		// The query filters on one end only: the user when given, else the group. The loop then
		// requires both ends to match, so a null user or group must be absent from the context.
		Query query = new Query(CONTEXT);
		if (userGuid != null)
		{
			query.relationSources(CONTEXT + ".user", userGuid);
		}
		else
		{
			query.relationSources(CONTEXT + ".group", groupGuid);
		}
		for (Entity context : query(query, Query.makeReturnTemplate(false, true)))
		{
			// For example, findContext(u, null) skips the contexts of u that name a group and
			// returns the one that names none.
			if (matches(context.getSoleRelationTargetGUID(CONTEXT + ".user"), userGuid)
				&& matches(context.getSoleRelationTargetGUID(CONTEXT + ".group"), groupGuid))
			{
				return context;
			}
		}
		return null;
	}

	private static boolean matches(String actual, String wanted)
	{
		// A null wanted value matches only a missing target; otherwise the target must be an equal
		// GUID.
		return wanted == null ? actual == null : wanted.equals(actual);
	}

	private List<Entity> rolePerms(Entity context, String permsetDefName) throws PersistenceException
	{
		// A missing context and a context without a role both give an empty list.
		String roleGuid = context == null ? null : context.getSoleRelationTargetGUID(CONTEXT + ".role");
		return roleGuid == null ? new ArrayList<Entity>() : permsetsFor(roleGuid, permsetDefName);
	}

	private List<Entity> permsetsFor(String targetGuid, String permsetDefName) throws PersistenceException
	{
		// Permission sets are the entities of the wanted def that reach the target through
		// esp.permset.role, whatever kind of entity the target is. Arrays.asList returns a
		// fixed-size list.
		return Arrays.asList(query(new Query(permsetDefName).relationSources(PERMSET_ROLE, targetGuid), Query.makeReturnTemplate(true, true)));
	}

	private Entity readEntity(String defName, String guid) throws PersistenceException
	{
		return persistor.getCrudIF().readEntity(defName, guid, Query.makeReturnTemplate(true, false), new Credentials());
	}

	private Entity[] query(Query query, Entity template) throws PersistenceException
	{
		return persistor.getQueryIF().queryForEntities(query.toQueryTerm(), template, null, new Credentials());
	}
}
