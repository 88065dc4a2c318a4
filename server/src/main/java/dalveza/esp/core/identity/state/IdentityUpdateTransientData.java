/*
 * Accumulates the changes found during one synchronization pass against an identity service and
 * turns them into the parameter objects for creating, promoting, demoting and deleting users,
 * updating workgroup membership, and creating, updating or deleting identity mappings. Callers
 * first record inputs through the setters and the append and add methods. They then call the build
 * methods, and finally test each has method and read the matching getter. Two shared state objects
 * back every build step: mappingState supplies LDAP DNs, cached query items, role maps and
 * mappings, and userInGroupState resolves existing users by name and guid.
 */
package dalveza.esp.core.identity.state;

import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityMappingEntry;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServiceQueryResultItem;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;
import dalveza.esp.util.MacPList;
import dalveza.esp.util.PasswordUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class IdentityUpdateTransientData {
	
	// Lazily created set of mapped workgroup guids that could not be found
	Set<String> missingMappedWorkgroupGuids;

	/**
	 * Null until set; buildAddUsersParameter iterates it, so it must be set before that call.
	 */
	Set<String> userNamesToCreate;
	/**
	 * Null until set; buildDeleteAttributesForDemotionsParameter iterates it, so it must be set
	 * first.
	 */
	Set<String> userNamesToDemote;

	Map<String, Entity> userEntitiesToPromoteByName = new HashMap<String, Entity>();

	/**
	 * Keyed by user short name; each value holds the workgroup guids that an existing user must be
	 * related to.
	 */
	Map<String, Set<String>> oldMappedUserToNewMappedWorkgroupGuids = new HashMap<String, Set<String>>();

	/**
	 * Keyed by user short name, not guid, because the users are looked up again after creation.
	 */
	Map<String, Set<String>> newMappedUserToMappedWorkgroupGuids = new HashMap<String, Set<String>>();

	/**
	 * Keyed by user guid; read only by buildCreateAndUpdateIdentityMappingsParameters.
	 */
	Map<String, Set<String>> promotingUserGuidsNeedToMapToWorkgroupGuids = new HashMap<String, Set<String>>();

	/**
	 * Keyed by user guid; each value holds the workgroups whose membership for that user must be
	 * removed.
	 */
	Map<String, Set<String>> oldUserGuidsToWorkgroupNoLongerMappedGuids = new HashMap<String, Set<String>>();

	Collection<Entity> addUsersParameter;

	/**
	 * Union of the groups with relate parameters and the groups with remove parameters, so callers
	 * can walk every affected group once and fetch both parameter kinds.
	 */
	Set<String> groupGuidsForUpdateParameters;
	Map<String, Collection<Entity>> updateGroupsRelateParametersByGroupGuid;
	Map<String, Set<String>> updateGroupsRemoveParametersByGroupGuid;

	Collection<Entity> updateEntitiesForPromotionsParameter;

	Collection<Entity> deleteAttributesForDemotionsParameter;

	/**
	 * Created eagerly, unlike most parameters, so appends need no null check.
	 */
	Set<String> userGuidsToDeleteParameter = new HashSet<String>();

	Collection<IdentityMapping> createIdentityMappingsParameter;
	Collection<IdentityMapping> updateIdentityMappingsParameter;
	Collection<String> deleteIdentityMappingsParameter;

	public ServiceMappingState mappingState;
	public UserInGroupState userInGroupState;

	public IdentityUpdateTransientData(ServiceMappingState mappingState, UserInGroupState userInGroupState) {
		this.mappingState = mappingState;
		this.userInGroupState = userInGroupState;
	}

	public void appendMissingMappedWorkgroupGuid(String workgroupGuid) {
		if(missingMappedWorkgroupGuids==null)
			missingMappedWorkgroupGuids = new HashSet<String>();

		missingMappedWorkgroupGuids.add(workgroupGuid);
	}

	public Set<String> getMissingMappedWorkgroupGuids() {
		return missingMappedWorkgroupGuids;
	}

	public void setUserNamesToCreate(Set<String> userNamesToCreate) {
		this.userNamesToCreate = userNamesToCreate;
	}

	public void setUserNamesToDemote(Set<String> userNamesToDemote) {
		this.userNamesToDemote = userNamesToDemote;
	}

	public Map<String, Entity> getUserEntitiesToPromoteByName() {
		return userEntitiesToPromoteByName;
	}

	public void addUserEntityToPromote(String name, Entity ent) {
		userEntitiesToPromoteByName.put(name, ent);
	}

	public void setOldMappedUserNewMappedWorkgroupGuids(String userName, Set<String> wgGuids) {
		oldMappedUserToNewMappedWorkgroupGuids.put(userName, wgGuids);
	}

	public void setNewMappedUserToMappedWorkgroupGuids(String userName, Set<String> wgGuids) {
		newMappedUserToMappedWorkgroupGuids.put(userName, wgGuids);
	}

	public void setPromotingUserGuidsNeedToMapToWorkgroupGuids(String userGuid, Set<String> wgGuids) {
		promotingUserGuidsNeedToMapToWorkgroupGuids.put(userGuid, wgGuids);
	}

	public void setOldUserGuidToWorkgroupNoLongerMappedGuids(String userGuid, Set<String> wgGuids) {
		oldUserGuidsToWorkgroupNoLongerMappedGuids.put(userGuid, wgGuids);
	}

	public void appendUserGuidToDelete(String guid) {
		userGuidsToDeleteParameter.add(guid);
	}


	/**
	 * Prefers "name" and falls back to "cn". For example, a map holding only cn=Jo yields "Jo".
	 * The result is null when neither key is present.
	 */
	public static String fullNameFromLdapAttributes(Map<String, String> ldapAttributes) {
		String fullName = ldapAttributes.get("name");
		if(fullName == null) {
			fullName = ldapAttributes.get("cn");
		}
		return fullName;
	}

	/**
	 * Without a "mail" value, builds the address from the plist XML account location. For example,
	 * user jdoe with location srv gives jdoe@srv. Any parse or cast failure is swallowed, and the
	 * method then returns null.
	 */
	public static String emailAddressFromLdapAttributes(Map<String, String> ldapAttributes, String userName) {
		String email = ldapAttributes.get("mail");
		if(email==null) {
			String mailPListTextXML = ldapAttributes.get("apple-user-mailattribute");
			if(mailPListTextXML!=null) {
				try {
					Map<String, Object> mailMap = MacPList.parseFlatMacPListXML(mailPListTextXML);
					String suffix = (String) mailMap.get("kMailAccountLocation");
					if(suffix !=null) {
						email = userName + "@" + suffix;
					}
				} catch(Exception e) {
				}
			}
		}
		return email;
	}

	/**
	 * Expects mappingState to hold a cached query item for each name's DN; a missing item makes
	 * getAttributesAsMap fail on null.
	 */
	public void buildAddUsersParameter(IdentityServiceDescription idsvc) {
		addUsersParameter = new ArrayList<Entity>();

		for(String userName : userNamesToCreate) {

			String userDN = mappingState.getUserDNForAccountName(userName);
			IdentityServiceQueryResultItem item = mappingState.getCachedQueryResultItem(userDN);
			Map<String, String> ldapAttributes = item.getAttributesAsMap();

			Entity ent = new Entity();
			ent.setEntityDef("dam.user");

			Attribute shortNameAttribute = new Attribute("esp.user.shortname", userName);
			ent.addAttribute(shortNameAttribute);

			// May pass a null full name when the LDAP entry has neither name nor cn.
			Attribute fullNameAttribute = new Attribute("esp.user.fullname", fullNameFromLdapAttributes(ldapAttributes));
			ent.addAttribute(fullNameAttribute);
			
			String email = emailAddressFromLdapAttributes(ldapAttributes, userName);
			if(email !=null) {
				Attribute emailAttribute = new Attribute("esp.user.email", email);
				ent.addAttribute(emailAttribute);
			}

			Attribute userDnAttribute = new Attribute("dam.user.ldapSourceDN", userDN);
			ent.addAttribute(userDnAttribute);

			// Flag that indicates whether user came from LDAP or not
			Attribute fromLdapAttribute = new Attribute("dam.user.fromLdap", "true");
			ent.addAttribute(fromLdapAttribute);
			
			// UUID of Identity Service where User was added from
			Attribute identSvcUuidAttribute = new Attribute("dam.user.identSvcUuid", mappingState.serviceUuid);
			ent.addAttribute( identSvcUuidAttribute );

			// Each created user gets the hash of a fresh random UUID, so no usable password is
			// known at creation time.
			String pw = PasswordUtils.hash(UUID.randomUUID().toString());
			Attribute passWordAttribute = new Attribute("pw", pw);
			ent.addAttribute(passWordAttribute);

			addUsersParameter.add(ent);
		}
	}

	/**
	 * Scans every authAuthority value, so when several Kerberos entries match, the last one wins.
	 * For example, ";Kerberosv5;;jdoe@REALM;X" splits into "", "Kerberosv5", "", "jdoe@REALM",
	 * "X", and index 3 gives "jdoe@REALM".
	 */
	public static String getSSOPrincipalNameFromLdapAttributes(Map<String, String> ldapAttributes, IdentityServiceQueryResultItem item) {
		String ssoprincipal = null;

		Collection<String> authEntries = item.getValuesForAttributeName("authAuthority");
		if(authEntries !=null) {
			for(String authEntry : authEntries) {
				if(authEntry.startsWith(";Kerberosv5;")) { 					
					// Retrieve SSO Principal Name from Kerberos entry
					String[] krb5entries = authEntry.split(";");
					if(krb5entries!=null && krb5entries.length>3) {
						// authauthority is ;Kerberosv5;;SSOPrincipalName@REALM;...
						ssoprincipal = krb5entries[3];
					}
				}
			}
		}

		return ssoprincipal;
	}

	public boolean hasUsersToAdd() {
		return (addUsersParameter!=null && addUsersParameter.size()>0);
	}

	public Collection<Entity> getAddUsersParameter() {
		return addUsersParameter;
	}

	/**
	 * Rebuilds all three group parameter structures from scratch, so calling it again discards
	 * earlier results.
	 */
	public void buildUpdateGroupsParameters(Collection<Entity> addedUsers) {
		groupGuidsForUpdateParameters = new HashSet<String>();
		updateGroupsRelateParametersByGroupGuid = new HashMap<String, Collection<Entity>>();
		updateGroupsRemoveParametersByGroupGuid = new HashMap<String, Set<String>>();

		// NEW mapped Users: add relation
		if(addedUsers!=null) {
			for(Entity newUser : addedUsers) {
				String userDN = newUser.getAttributeValueString( "dam.user.ldapSourceDN");				
				// Every added user's short name must have an entry here, or the loop below fails
				// on a null set.
				Set<String> workgroupGuids = newMappedUserToMappedWorkgroupGuids.get(newUser.getAttributeValueString("esp.user.shortname"));
				// The role map is per user DN, so users in the same workgroup can receive
				// different roles.
				Map<String,String> wgGuidToRoleGuidMap = mappingState.getWorkgroupRoleMapForUserDN(userDN);
				for(String workgroupGuid : workgroupGuids) {
					Entity paramEntity = makeRelateUserParamEntity(workgroupGuid,
							newUser.getGUID(),
							wgGuidToRoleGuidMap);
					addParamEntityToWorkgroupRelateParams(workgroupGuid, paramEntity);
				}
			}
		}

		// OLD mapped Users: need to change WGs
		Set<String> oldUserNames = oldMappedUserToNewMappedWorkgroupGuids.keySet();
		for(String shortName : oldUserNames) {
			String oldUserGuid = userInGroupState.getUserGuidByName(shortName);
			Entity oldUser = userInGroupState.getUserForGuid(oldUserGuid);
			String userDN = oldUser.getAttributeValueString("dam.user.ldapSourceDN");

			// An empty DN means the stored user lacks the LDAP source attribute, so the DN is
			// resolved from the account name instead.
			if(userDN==null || userDN.length()==0) {
				// this case assumes that User was created as a
				// local user but now needs to be promoted
				// to a mapped (to LDAP entry) user.
				userDN = mappingState.getUserDNForAccountName(shortName);
			}
			Set<String> workgroupGuids = oldMappedUserToNewMappedWorkgroupGuids.get(shortName);
			Map<String,String> wgGuidToRoleGuidMap = mappingState.getWorkgroupRoleMapForUserDN(userDN);
			for(String workgroupGuid : workgroupGuids) {
				
				Entity paramEntity = makeRelateUserParamEntity(workgroupGuid,
						oldUser.getGUID(),
						wgGuidToRoleGuidMap);
				
				addParamEntityToWorkgroupRelateParams(workgroupGuid, paramEntity);
			}
		}

		// Removal is keyed by user guid rather than short name, and it only fills the remove sets;
		// no relate entities are made here.
		Set<String> removeUserGuids = oldUserGuidsToWorkgroupNoLongerMappedGuids.keySet();
		for(String removeUserGuid : removeUserGuids) {
			Set<String> workgroupGuids = oldUserGuidsToWorkgroupNoLongerMappedGuids.get(removeUserGuid);
			for(String workgroupGuid : workgroupGuids) {
				Set<String> userGuidsParam = updateGroupsRemoveParametersByGroupGuid.get(workgroupGuid);
				if(userGuidsParam==null) {
					userGuidsParam = new HashSet<String>();
					updateGroupsRemoveParametersByGroupGuid.put(workgroupGuid, userGuidsParam);
				}
				groupGuidsForUpdateParameters.add(workgroupGuid);
				userGuidsParam.add(removeUserGuid);
			}
		}
	}

	/**
	 * Version -1 marks the entity as a reference rather than a versioned update. The role comes
	 * from the per-workgroup entry and falls back to the all-workgroups entry. For example, with
	 * the map {W1:R1, all:R0}, workgroup W2 gets R0 and W1 gets R1. A null or empty role adds no
	 * relation.
	 */
	private Entity makeRelateUserParamEntity(String workgroupGuid,
			String userGuid,
			Map<String,String> wgGuidToRoleGuidMap) {
		Entity paramEntity = new Entity();
		paramEntity.setGUID(userGuid);
		paramEntity.setVersion(-1);
		String roleGuid = null;
		if(wgGuidToRoleGuidMap!=null) {
			roleGuid = wgGuidToRoleGuidMap.get(workgroupGuid);
			if(roleGuid == null) {
				roleGuid = wgGuidToRoleGuidMap.get(IdentityMapping.kAllWorkgroupsWorkgroupGuid);
			}
		}
		if(roleGuid!=null && roleGuid.length()>0) {
			paramEntity.addRelation(new Relation("role", null, roleGuid));
		}
		return paramEntity;
	}

	private void addParamEntityToWorkgroupRelateParams(String workgroupGuid, Entity paramEntity) {
		// Guards against use before buildUpdateGroupsParameters has created the set.
		if(groupGuidsForUpdateParameters==null) {
			groupGuidsForUpdateParameters = new HashSet<String>();
		}
		groupGuidsForUpdateParameters.add(workgroupGuid);
		Collection<Entity> relateParams = updateGroupsRelateParametersByGroupGuid.get(workgroupGuid);
		if(relateParams==null) {
			relateParams = new ArrayList<Entity>();
			updateGroupsRelateParametersByGroupGuid.put(workgroupGuid, relateParams);
		}
		relateParams.add(paramEntity);
	}

	public Set<String> getGroupGuidsForUpdateParameters() {
		return groupGuidsForUpdateParameters;
	}

	/**
	 * Returns null for a group that has only remove parameters; the remove getter likewise returns
	 * null for groups that have only relate parameters.
	 */
	public Collection<Entity> getUpdateGroupRelateParameter(String groupGuid) {
		return updateGroupsRelateParametersByGroupGuid.get(groupGuid);
	}

	public Set<String> getUpdateGroupRemoveParameter(String groupGuid) {
		return updateGroupsRemoveParametersByGroupGuid.get(groupGuid);
	}

	/**
	 * Produces partial entities with version -1 that carry only the attributes to change on
	 * existing local users being linked to LDAP.
	 */
	public void buildUpdateEntitiesForPromotionsParameter(IdentityServiceDescription idsvc) {
		updateEntitiesForPromotionsParameter = new ArrayList<Entity>();
		Set<String> userNames = userEntitiesToPromoteByName.keySet();
		for(String userName:userNames) {
			Entity retrievedEnt = userEntitiesToPromoteByName.get(userName);
			Entity updateEnt = new Entity();
			updateEnt.setEntityDef("dam.user");
			updateEnt.setGUID(retrievedEnt.getGUID());
			updateEnt.setVersion(-1);
						
			String userNameFromLdap = retrievedEnt.getAttributeValueString("esp.user.shortname");
			// if the names differ only in case, set the short name to the retrieved value
			if(userNameFromLdap!=null && userNameFromLdap.length()>0 && !userNameFromLdap.equals(userName)) {
				if(userNameFromLdap.equalsIgnoreCase(userName)) {
					Attribute shortNameAttribute = new Attribute("esp.user.shortname", userNameFromLdap);
					updateEnt.addAttribute(shortNameAttribute);
				}
			}
			
			// The DN is looked up by the stored short name, not by the map key, so the cached item
			// must exist under that name.
			String userDN = mappingState.getUserDNForAccountName(userNameFromLdap);
			IdentityServiceQueryResultItem ldapItem = mappingState.getCachedQueryResultItem(userDN);
			Map<String, String> ldapAttributes = ldapItem.getAttributesAsMap();
			
			// Update Email only if it was not set before
			String oldEmail = retrievedEnt.getAttributeValueString("esp.user.email");
			if(oldEmail==null || oldEmail.length()==0) {
				Attribute emailAttribute = new Attribute("esp.user.email", ldapAttributes.get("mail"));
				updateEnt.addAttribute(emailAttribute);
			}
			
			Attribute userDnAttribute = new Attribute("dam.user.ldapSourceDN", userDN);
			updateEnt.addAttribute( userDnAttribute );
			
			Attribute fromLdapAttribute = new Attribute("dam.user.fromLdap", "true");
			updateEnt.addAttribute( fromLdapAttribute );
			
			Attribute identSvcUuidAttribute = new Attribute("dam.user.identSvcUuid", mappingState.serviceUuid);
			updateEnt.addAttribute( identSvcUuidAttribute );

			updateEntitiesForPromotionsParameter.add(updateEnt);

		}
	}


	public boolean hasUpdateEntitiesForPromotionsParameter() {
		return (updateEntitiesForPromotionsParameter!=null && updateEntitiesForPromotionsParameter.size()>0);
	}

	public Collection<Entity> getUpdateEntitiesForPromotionsParameter() {
		return updateEntitiesForPromotionsParameter;
	}

	/**
	 * Writes empty strings to the three LDAP link attributes, which detaches each demoted user
	 * from its LDAP source and identity service.
	 */
	public void buildDeleteAttributesForDemotionsParameter() {
		deleteAttributesForDemotionsParameter = new ArrayList<Entity>();
		for(String userName:userNamesToDemote) {
			// The guid comes from userInGroupState, so each demoted name must already be known
			// there.
			String userGuid = userInGroupState.getUserGuidByName(userName);

			Entity updateEnt = new Entity();
			updateEnt.setEntityDef("dam.user");
			updateEnt.setGUID(userGuid);
			updateEnt.setVersion(-1);

			updateEnt.addAttribute(new Attribute("dam.user.ldapSourceDN", ""));
			updateEnt.addAttribute(new Attribute("dam.user.fromLdap", ""));
			updateEnt.addAttribute(new Attribute("dam.user.identSvcUuid", "")); 
			
			deleteAttributesForDemotionsParameter.add(updateEnt);
		}
	}

	public boolean hasDeleteAttributesForDemotionsParameter() {
		return (deleteAttributesForDemotionsParameter!=null && deleteAttributesForDemotionsParameter.size()>0);
	}

	public Collection<Entity> getDeleteAttributesForDemotionsParameter() {
		return deleteAttributesForDemotionsParameter;
	}

	public boolean hasUserGuidsToDeleteParameter() {
		return userGuidsToDeleteParameter!=null && userGuidsToDeleteParameter.size()>0;
	}
	public Set<String> getUserGuidsToDeleteParameter() {
		return userGuidsToDeleteParameter;
	}

	/**
	 * Groups every promoting user's entries by workgroup, so each workgroup yields at most one
	 * mapping to create or one to update. An optional second pass strips entries whose DNs were
	 * not found.
	 */
	public void buildCreateAndUpdateIdentityMappingsParameters(boolean deleteMappingsWithMissingDNs) {

		Set<String> userGuids = promotingUserGuidsNeedToMapToWorkgroupGuids.keySet();
		createIdentityMappingsParameter = new ArrayList<IdentityMapping>();
		updateIdentityMappingsParameter = new ArrayList<IdentityMapping>();

		// guard for multiple mapping for a same WG - to only modify ONE mapping per WG,
		// so we combine mappings locally if more than one promoting to the same WG
		Map<String,IdentityMapping> localGroupToCreateMapping = new HashMap<String, IdentityMapping>();
		Map<String,IdentityMapping> localGroupToUpdateMapping = new HashMap<String, IdentityMapping>();

		for(String userGuid:userGuids) {
			Entity userEnt =  userInGroupState.getUserForGuid(userGuid);
			String userName = userEnt.getAttributeValueString("esp.user.shortname");

			String userDN = mappingState.getUserDNForAccountName(userName);

			Set<String> workgroupGuids = promotingUserGuidsNeedToMapToWorkgroupGuids.get(userGuid);
			for(String workgroupGuid : workgroupGuids) {
				
				boolean updateMapping = true;

				// Skip creating user mapping if there is an entry in Mapping that assigns User to ALL workgroups
				if(mappingState.isIncludedInGroupMapping(userDN, IdentityMapping.kAllWorkgroupsWorkgroupGuid)) {
					continue;
				}
				
				// The lookup order decides create versus update: first a mapping already queued
				// for update, then one queued for create, which keeps it a create. Next comes the
				// stored mapping, which becomes an update, and last a brand-new mapping. For
				// example, two users promoted into W with no stored mapping share one new mapping
				// with two entries.
				IdentityMapping mapping = localGroupToUpdateMapping.get(workgroupGuid);
				if(mapping==null) {
					mapping = localGroupToCreateMapping.get(workgroupGuid);
					updateMapping = (mapping==null); // if null => update, else keep create
				}
				if(mapping==null) {
					mapping = mappingState.getMappingForGroupGuid(workgroupGuid);
				}
				if(mapping==null) {
					updateMapping = false; // New mapping, no update
					mapping = new IdentityMapping();
					mapping.setTargetGroupGuid(workgroupGuid);
					mapping.setIdentityServiceUuid(mappingState.serviceUuid);
					mapping.setUuid(UUID.randomUUID().toString().toUpperCase());
				}

				IdentityMappingEntry entry = new IdentityMappingEntry();
				entry.setSourceDN(userDN);
				// The source type value is passed through unchanged.
				entry.setSourceType(3);
				entry.setMapping(mapping);

				// The entry is added to the same object that mappingState holds when the mapping
				// was stored, so the stored mapping gains the entry too.
				mapping.getEntries().add(entry);

				if(updateMapping) {
					localGroupToUpdateMapping.put(workgroupGuid, mapping);
				} else {
					localGroupToCreateMapping.put(workgroupGuid, mapping);
				}
			}
		}

		createIdentityMappingsParameter.addAll(localGroupToCreateMapping.values());
		updateIdentityMappingsParameter.addAll(localGroupToUpdateMapping.values());

		// Delete mapping entries whose DNs were not found in LDAP queries, if requested
		if(deleteMappingsWithMissingDNs) {
			// Entries are collected first and removed afterwards, because removing while iterating
			// the entry collection would break the iteration.
			for( String wg : mappingState.getAllMappedWorkgroupGuids()) {
				IdentityMapping mapping = mappingState.getMappingForGroupGuid(wg);
				if(mapping==null) continue;
				Set<IdentityMappingEntry>entriesToRemove = new HashSet<IdentityMappingEntry>();
				for(IdentityMappingEntry entry : mapping.getEntries()) {
					if(mappingState.getMissingSourceDNs().contains(entry.getSourceDN()) ) {
						entriesToRemove.add(entry);
					}
				}
				if(entriesToRemove.isEmpty() == false) {
					for(IdentityMappingEntry entry : entriesToRemove) {
						mapping.getEntries().remove(entry);
					}
					// The contains check stops a mapping that already holds new promotion entries
					// from being listed twice for update.
					if(false == updateIdentityMappingsParameter.contains(mapping)) {
						updateIdentityMappingsParameter.add(mapping);
					}
				}
			}
		}
	}

	public boolean hasCreateIdentityMappingsParameter() {
		return createIdentityMappingsParameter!=null && createIdentityMappingsParameter.size()>0;
	}
	/**
	 * Fails if the build method has not run, because the list is still null.
	 */
	public IdentityMapping[] getCreateIdentityMappingsParameter() {
		return (IdentityMapping[]) createIdentityMappingsParameter.toArray(new IdentityMapping[0]);
	}

	public boolean hasUpdateIdentityMappingsParameter() {
		return updateIdentityMappingsParameter!=null && updateIdentityMappingsParameter.size()>0;
	}
	public Collection<IdentityMapping> getUpdateIdentityMappingsParameters() {
		return updateIdentityMappingsParameter;
	}

	/**
	 * Only the uuid is kept, and the hash set drops duplicates, so appending the same mapping
	 * twice yields one delete.
	 */
	public void appendMappingToDelete(IdentityMapping mapping) {
		if(deleteIdentityMappingsParameter==null) {
			deleteIdentityMappingsParameter = new HashSet<String>();
		}
		deleteIdentityMappingsParameter.add(mapping.getUuid());
	}

	public boolean hasDeleteIdentityMappingsParameter() {
		return deleteIdentityMappingsParameter!=null && deleteIdentityMappingsParameter.size()>0;
	}
	
	/**
	 * Null until appendMappingToDelete is first called, so check
	 * hasDeleteIdentityMappingsParameter before calling.
	 */
	public String[] getDeleteIdentityMappingsParameter() {
		return deleteIdentityMappingsParameter.toArray( new String[0] );
	}
}
