/*
 * Indexes workgroup and user entities by GUID so later lookups can answer which workgroups a user
 * belongs to and which GUID a short name or LDAP DN maps to. appendWorkgroupAndUpdateRelatedMaps
 * records membership for each user GUID in a workgroup's "esp.group.user" relation, while
 * appendUserToRelevantMaps fills the name and DN indexes. Lookups only reflect entities appended
 * before them.
 */
package dalveza.esp.core.identity.state;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UserInGroupState {

	// auxiliary data structure
	Map<String, Entity> workgroupGuidToWorkgroupMap;
	Map<String, Entity> userGuidToUserMap;

	// key data structures
	Map<String, Set<String>> userGuidToWorkgroupGuids;

	/**
	 * maps user short names (the keys that uniquely identify a user) to their corresponding user guids
	 */
	Map<String, String> userShortNameToGuidMap;

	// helper collections
	Set<String> ldapUserNames;

	/**
	 * map from user DN to user guid
	 */
	Map<String, String> ldapDnToGuidMap;

	public UserInGroupState() {
		workgroupGuidToWorkgroupMap = new HashMap<String, Entity>();
		userGuidToUserMap = new HashMap<String, Entity>();
		userGuidToWorkgroupGuids = new HashMap<String, Set<String>>();
		userShortNameToGuidMap = new HashMap<String, String>();
		ldapUserNames = new HashSet<String>();
		ldapDnToGuidMap = new HashMap<String, String>();
	}
	

	public Entity getWorkgroupForGuid(String workgroupGuid) {
		return workgroupGuidToWorkgroupMap.get(workgroupGuid);
	}

	public Entity getUserForGuid(String userGuid) {
		return userGuidToUserMap.get(userGuid);
	}


	/**
	 * add workgroup to relevant maps and record each of its related users as a member of it.
	 */
	public void appendWorkgroupAndUpdateRelatedMaps(Entity workgroup) {
		// add workgroup to relevant map
		String workgroupGuid = workgroup.getGUID();
		workgroupGuidToWorkgroupMap.put(workgroupGuid, workgroup);

		// Membership comes from the workgroup's "esp.group.user" relation, and appending the same
		// pair twice changes nothing because each user's workgroup GUIDs are kept in a set.
		Collection<String> userGuids = workgroup.getRelationTargetGuidsByDefName("esp.group.user");
		for(String userGuid : userGuids) {

			appendUserToWorkgroupGuidEntry(userGuid, workgroupGuid);

		}
	}

	/**
	 * A user GUID becomes a key only once its first membership is recorded.
	 */
	public void appendUserToWorkgroupGuidEntry(String userGuid, String workgroupGuid) {
		Set<String> groupGuidsForUser = userGuidToWorkgroupGuids.get(userGuid);
		if (groupGuidsForUser == null) {
			groupGuidsForUser = new HashSet<String>(); 
			userGuidToWorkgroupGuids.put(userGuid, groupGuidsForUser);
		}
		groupGuidsForUser.add(workgroupGuid);
	}


	public void appendUserToRelevantMaps(Entity user, String shortName, Boolean fromLdap) {
		String userGuid = user.getGUID();
		userGuidToUserMap.put(userGuid, user);

		// A null or empty shortName falls back to the "esp.user.shortname" attribute, and a later
		// user with the same short name overwrites the earlier GUID.
		if(shortName == null || shortName.length() == 0) {
			Attribute nameAttr = user.getAttribute("esp.user.shortname");
			shortName = nameAttr.getValue();
		}
		userShortNameToGuidMap.put(shortName, userGuid);

		// A null fromLdap is resolved from the "dam.user.fromLdap" attribute, compared
		// case-insensitively with "true", so "TRUE" counts but "yes" does not.
		if(fromLdap == null) {
			Attribute fromLdapAttr = user.getAttribute("dam.user.fromLdap");
			if(fromLdapAttr != null && fromLdapAttr.getValue() != null && fromLdapAttr.getValue().toLowerCase().equals("true")) {
				fromLdap = Boolean.TRUE;
			}
			else {
				fromLdap = Boolean.FALSE;
			}
		}
		// LDAP users are also indexed by their "dam.user.ldapSourceDN" value, which
		// getAllLdapUserDNs and getUserGuidForLdapDN read.
		if(fromLdap) {
			ldapUserNames.add(shortName);
			Attribute ldapDNAttr = user.getAttribute("dam.user.ldapSourceDN");
			ldapDnToGuidMap.put(ldapDNAttr.getValue(), userGuid);
		}

	}


	public Set<String> getAllLdapUserDNs() {
		return ldapDnToGuidMap.keySet();
	}


	public String getUserGuidForLdapDN(String dn) {
		return ldapDnToGuidMap.get(dn);
	}


	/**
	 * Returns null, not an empty set, for a user with no recorded membership.
	 */
	public Set<String> getWorkgroupGuidsForUserGuid(String userGuid) {
		return userGuidToWorkgroupGuids.get(userGuid);
	}


	public Set<String> getLdapUserNames() {
		return ldapUserNames;
	}

	public String getUserGuidByName(String shortName) {
		return userShortNameToGuidMap.get(shortName);
	}

	

}
