package dalveza.esp.core.identity.state;

import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityMappingEntry;
import dalveza.esp.core.identity.IdentityServiceQueryResultItem;
import dalveza.esp.core.identity.IdentityUtils;
import dalveza.esp.core.util.CoreServiceLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Maintains state related to a particular identity mapping service
 *
 */
public class ServiceMappingState {

	/**
	 * UUID of the service
	 */
	String serviceUuid;
	
	/**
	 * All mappings for the current service
	 */
	Collection<IdentityMapping> mappings;
	
	/**
	 * Map of workgroup guids to mappings that this mapping service contributes to
	 */
	Map<String, IdentityMapping> groupGuidToMappingMap;
	
	/**
	 * Map of mapping UUIDs to workgroup GUIDs
	 */
	Map<String, String> mappingUuidToGroupMap;
	
	/**
	 * map of relevant entry source DNs mapped to the Mapping contributing (theoretically) to the workgroup guid
	 */
	Map<String,Collection<IdentityMapping>> entrySourceDNToMappingsMap;
	
	/**
	 * map of all relevant entry source DNs and the corresponding entry objects within a mapping
	 */
	Map<String,IdentityMappingEntry> entrySourceDNToMappingEntryMap;
	
	/**
	 * keeps track of parent DNs and the user DNs contained in them
	 */
	Map<String, Collection<String>> parentToChildUserDNs;
	
	/**
	 * caches most LDAP results thus far requested from the source DB
	 */
	Map<String, IdentityServiceQueryResultItem> sourceDNToQueryResultItem;
	
	/**
	 * caches part of the LDAP results thus far requested from the source DB
	 */
	Map<String, String> userAccountNameToUserDN;
	
	/**
	 * reverse of userAccountNameToUserDN
	 */
	Map<String, String> userDNToUserAccountName;
	
	/**
	 * map of user source DNs to the UUIDs of the mappings they belong to
	 */
	Map<String, Set<String>> userDNToMappingUUIDs;
	
	/**
	 * map of LDAP DNs to workgroup GUIDs to role GUIDs for that LDAP entity on that workgroup
	 */
	Map<String, Map<String, String>> ldapDNToWorkgroupGuidToRoleGuidMap;
	
	/**
	 * map of each workgroup GUID to any excluded source identity DNs
	 */
	Map<String, Set<String>> groupGuidToExcludedUserDN;
	
	/**
	 * excluded DNs that are not included by any real workgroup mapping
	 */
	Set<String> completelyExcludedDNs ;
	
	/**
	 * list of missing source data that wasn't found during one or more database queries, and therefore can't be synchronized
	 */
	Set<String> missingSourceDNs ;
	
	public ServiceMappingState(String serviceUuid) {
		mappings = new ArrayList<IdentityMapping>();
		groupGuidToMappingMap = new HashMap<String, IdentityMapping>();
		mappingUuidToGroupMap = new HashMap<String, String>();
		entrySourceDNToMappingsMap = new HashMap<String, Collection<IdentityMapping>>();
		entrySourceDNToMappingEntryMap = new HashMap<String, IdentityMappingEntry>();
		parentToChildUserDNs = new HashMap<String, Collection<String>>();
		sourceDNToQueryResultItem =  new HashMap<String, IdentityServiceQueryResultItem>();
		userAccountNameToUserDN = new HashMap<String, String>();
		userDNToUserAccountName = new HashMap<String, String>();
		userDNToMappingUUIDs = new HashMap<String, Set<String>>();
		ldapDNToWorkgroupGuidToRoleGuidMap = new HashMap<String, Map<String,String>>();
		groupGuidToExcludedUserDN = new HashMap<String, Set<String>>();
		
		completelyExcludedDNs = new HashSet<String>();
		
		missingSourceDNs = new HashSet<String>();
		
		this.serviceUuid = serviceUuid;
	}

	public String getGroupGuidForMappingUUID(String mappingUUID) {
		return mappingUuidToGroupMap.get(mappingUUID);
	}
	
	/**
	 * Only the mappings list is cleared here. The derived maps are added to, not rebuilt, so a
	 * repeated call keeps their entries from earlier calls. A null argument leaves the list empty
	 * and the maps untouched.
	 */
	public void setMappingsAndBuildRelatedMaps(Collection<IdentityMapping> mappings) {
		this.mappings.clear();
		if(mappings == null) {
			return;
		}
		// The caller's collection is copied into this list, so purgeMapping can remove from it
		// without changing the caller's collection.
		this.mappings.addAll(mappings);
		for(IdentityMapping mapping : this.mappings){
			String wgGuid = mapping.getTargetGroupGuid();
			// Each workgroup holds one mapping; a later mapping with the same target guid replaces
			// the earlier one here.
			groupGuidToMappingMap.put(wgGuid, mapping);
			mappingUuidToGroupMap.put(mapping.getUuid(), wgGuid);
			for(IdentityMappingEntry entry : mapping.getEntries()) {
				String sourceDN = entry.getSourceDN();
				Collection<IdentityMapping> mappingsFromThisDN = entrySourceDNToMappingsMap.get(sourceDN);
				if(mappingsFromThisDN == null) {
					mappingsFromThisDN = new ArrayList<IdentityMapping>();
					entrySourceDNToMappingsMap.put(sourceDN, mappingsFromThisDN);
				}
				// The contains check keeps each mapping listed once per DN, even when one mapping
				// has several entries with the same DN.
				if(mappingsFromThisDN.size() == 0 || !mappingsFromThisDN.contains(mapping)) {
					mappingsFromThisDN.add(mapping);
				}
				// Across all mappings the last entry seen for a DN wins, so getEntrySourceType
				// reports that entry's type.
				entrySourceDNToMappingEntryMap.put(sourceDN, entry);
				// source type 3: single user entry
				if(entry.getSourceType().intValue() == 3) {
					Set<String> userMappingUuids = userDNToMappingUUIDs.get(entry.getSourceDN());
					if(userMappingUuids == null) {
						
						userMappingUuids = new HashSet<String>();
						userDNToMappingUUIDs.put(entry.getSourceDN(), userMappingUuids);
					}
					userMappingUuids.add(mapping.getUuid());
					
				}
				// source type 4: excluded entry
				else if(entry.getSourceType().intValue() == 4) {
					Set<String> excludedDNs = groupGuidToExcludedUserDN.get(wgGuid);
					if(excludedDNs == null) {
						excludedDNs = new HashSet<String>();
						groupGuidToExcludedUserDN.put(wgGuid, excludedDNs);
					}
					excludedDNs.add(entry.getSourceDN());

				}
				
				// setSubjectRoleInWorkgroup keeps the first role set for a DN and workgroup pair,
				// so earlier entries win over later ones.
				String roleGuid = entry.getRoleOverrideGuid();
				if(roleGuid != null && roleGuid.length() > 0) {
					setSubjectRoleInWorkgroup(sourceDN, wgGuid, roleGuid);
				}
				
				
			}
		}
	}

	/**
	 * Run after the query results are cached. A cached null result marks the DN as missing, and a
	 * user with no account name stays cached but is left out of both name maps.
	 */
	public void buildUserAccountNameToDNMap() {
		Set<String> allDNs = sourceDNToQueryResultItem.keySet();
		Set<String> adminDNsToRemove = new HashSet<String>();
		// Administrator DNs are collected and removed after the loop, because removing through the
		// key set while iterating it would throw ConcurrentModificationException.
		for(String dn : allDNs) {
			IdentityServiceQueryResultItem item = sourceDNToQueryResultItem.get(dn);
			if(item != null) {
				if(item.isUser()) {
					String name = IdentityUtils.getLdapUserItemShortName(item);
					if(name == null) {
						CoreServiceLog.warn("LDAP user item had no account name: " + item.getDn());
					}
					else {
						// LDAP users named "administrator" are ignored and dropped from the cache
						if(name.equalsIgnoreCase("administrator")) {
							CoreServiceLog.warn("Ignoring LDAP user with name " + name);
							adminDNsToRemove.add(dn);
						}
						else {
							// When two DNs share an account name, the name maps to the last DN
							// seen, while both DNs keep their reverse entries.
							userAccountNameToUserDN.put(name, item.getDn());
							userDNToUserAccountName.put(item.getDn(), name);
						}
					}
				}
			}
			else {
				CoreServiceLog.warn("Failed to retrieve any LDAP item for mapped DN: " + dn);
				addMissingSourceDN(dn);
			}
		}
		for(String dn : adminDNsToRemove) {
			sourceDNToQueryResultItem.remove(dn);;
		}
	}
	
	/**
	 * Checks whether the user DN is included (and not excluded) by the mapping for the workgroup
	 */
	public boolean isIncludedInGroupMapping(String userDN, String wgGuid) {	
		// An exclusion for the workgroup takes precedence over any entry that includes the DN.
		Set<String> excludedDNs = groupGuidToExcludedUserDN.get(wgGuid);
		if(excludedDNs != null && excludedDNs.contains(userDN)) {
			return false;
		}
		boolean result = false;
		IdentityMapping mapping = getMappingForGroupGuid(wgGuid);
		if(mapping != null) {
			Collection<IdentityMappingEntry> entries = mapping.getEntries();
			for(IdentityMappingEntry entry : entries) {
				if(entry.getSourceType().intValue() == 3 && userDN.equals(entry.getSourceDN())) {
					result = true;
				}
				else if(entry.getSourceType().intValue() != 4) {
					Collection<String> childDNs = parentToChildUserDNs.get(entry.getSourceDN());
					if(childDNs != null && childDNs.contains(userDN)) {
						result = true;
					}
				}
				if(result) {
					break;
				}
			}
		}
		return result;

		
	}
	
	/**
	 * Create completelyExcludedDNs set, which describes which LDAP users are only mapped via excludes
	 */
	public void buildCompletelyExcludedDNs(Set<String> allRealWorkgroupGuids) { // should only run once
		// A non-empty set means it was already built. A build that found nothing runs again on the
		// next call.
		if(completelyExcludedDNs.size() > 0) {
			return;
		}
		Set<String> wgGuids = groupGuidToMappingMap.keySet();
		completelyExcludedDNs.clear();
		Set<String> allExcludedDNs = new HashSet<String>();
		// build set of individual DNS
		for(String wgGuid : wgGuids) {
			Set<String> excludedDNs = groupGuidToExcludedUserDN.get(wgGuid);
			if(excludedDNs != null) {
				allExcludedDNs.addAll(excludedDNs);
			}
		}
		Iterator<String> excludedDNIterator = allExcludedDNs.iterator();
		while(excludedDNIterator.hasNext()) {
			String excludedDN = excludedDNIterator.next();
			// A DN included by the all-workgroups or import-only mapping is never completely
			// excluded.
			if(isIncludedInGroupMapping(excludedDN, IdentityMapping.kAllWorkgroupsWorkgroupGuid) 
					|| isIncludedInGroupMapping(excludedDN, IdentityMapping.kImportOnlyWorkgroupGuid)) {
				continue;
			}
			boolean completelyExcluded = true;
			for(String wgGuid : wgGuids) {
				// Pseudo workgroups are handled above and do not count as real inclusions.
				if(IdentityMapping.isPseudoWorkgroup(wgGuid)){
					continue;
				}
				// check if DN is excluded in this relevant workgroup
				Set<String> excludedDNs = groupGuidToExcludedUserDN.get(wgGuid);
				// Being excluded in a workgroup does not count as being included there.
				if(excludedDNs != null && excludedDNs.contains(excludedDN)) {
					continue;
				}
				// check if DN in in included in mapping for this relevant workgroup
				if(isIncludedInGroupMapping(excludedDN, wgGuid) ) {
					// included in a real workgroup, so not completely excluded
					completelyExcluded = false;
				}
				if(!completelyExcluded) {
					break;
				}
			}
			if(completelyExcluded) {
				completelyExcludedDNs.add(excludedDN);
			}
		}
	}
	
	/**
	 * Returns the live key set, so removing from it removes the mapping.
	 */
	public  Set<String> getAllMappedWorkgroupGuids() {
		return groupGuidToMappingMap.keySet();
	}
	
	public Collection<String> getAllMappedSourceDNs() {
		return entrySourceDNToMappingsMap.keySet();
	}

	public Collection<String> getMappingUUIDsForEntrySourceDN(String sourceDN) {
		// sourceDN must be a mapped source DN. For any other DN this is null and the loop throws
		// NullPointerException.
		Collection<IdentityMapping> idms = entrySourceDNToMappingsMap.get(sourceDN);
		Set<String> uuids = new HashSet<String>();
		for(IdentityMapping mapping : idms) {
			uuids.add(mapping.getUuid());
		}
		return uuids;
	}

	public void appendMappingUuidsForUserDN(String userDN, Collection<String> mappingUuids) {
		Set<String> uuids = userDNToMappingUUIDs.get(userDN);
		if(uuids == null) {
			
			uuids = new HashSet<String>();
			userDNToMappingUUIDs.put(userDN, uuids);
		}
		uuids.addAll(mappingUuids);
	}
	
	/**
	 * Add mapping UUID for a particular userDN
	 */
	public void appendMappingUuidForUserDN(String userDN, String mappingUuid) {
		Set<String> uuids = userDNToMappingUUIDs.get(userDN);
		if(uuids == null) {
			
			uuids = new HashSet<String>();
			userDNToMappingUUIDs.put(userDN, uuids);
		}
		uuids.add(mappingUuid);
	}
	
	public Set<String> getAllDeepMappedUserDNs() {
		return userDNToMappingUUIDs.keySet();
	}
	
	public Set<String> getWorkgroupGuidsForUserDN(String userDN) {
		Set<String> workgroupGuids = new HashSet<String>();
		Set<String> mappingUuids = userDNToMappingUUIDs.get(userDN);
		if(mappingUuids != null) {
			// A UUID that has no workgroup entry adds null to the result.
			for(String mappingUuid : mappingUuids) {
				workgroupGuids.add(mappingUuidToGroupMap.get(mappingUuid));
			}
		}
		return workgroupGuids;
	}
	
	public IdentityMapping getMappingForGroupGuid(String guid) {
		return groupGuidToMappingMap.get(guid);
	}
	
	public Integer getEntrySourceType(String sourceDN) {
		// sourceDN must have a mapping entry, otherwise this throws NullPointerException.
		return entrySourceDNToMappingEntryMap.get(sourceDN).getSourceType();
	}

	public void addMissingSourceDN(String sourceDN){
		missingSourceDNs.add(sourceDN);
	}
	
	public Set<String> getMissingSourceDNs(){
		return missingSourceDNs;
	}
	
	public void setChildUserDNs(String sourceDN, Collection<String> childDNs){
		parentToChildUserDNs.put(sourceDN, childDNs);
	}
	
	public Collection<String> getChildUserDNs(String parentSourceDN) {
		return parentToChildUserDNs.get(parentSourceDN);
	}
	
	public Set<String> getAllMappedLdapUserAccountNames() {
		return userAccountNameToUserDN.keySet();
	}

	public String getUserDNForAccountName(String accountName) {
		return userAccountNameToUserDN.get(accountName);
	}

	public String getUserAccountNameForDN(String dn) {
		return userDNToUserAccountName.get(dn);
	}
	
	public IdentityServiceQueryResultItem getCachedQueryResultItem(String sourceDN) {
		return sourceDNToQueryResultItem.get(sourceDN);
	}

	public Set<String> getCompletelyExcludedDNs() {
		return completelyExcludedDNs;
	}
	
	public void cacheQueryResultItem(String sourceDN, IdentityServiceQueryResultItem resultItem) {
		sourceDNToQueryResultItem.put(sourceDN, resultItem);
	}

	/**
	 * A null or empty role is ignored, and an existing role for the workgroup is never replaced.
	 */
	public void setSubjectRoleInWorkgroup(String ldapDN, String workgroupGuid, String roleGuid) {
		if(roleGuid == null || roleGuid.length() == 0) {
			return;
		}
		Map<String, String> workgroupRoleMap = ldapDNToWorkgroupGuidToRoleGuidMap.get(ldapDN);
		if(workgroupRoleMap == null) {
			workgroupRoleMap = new HashMap<String, String>();
			ldapDNToWorkgroupGuidToRoleGuidMap.put(ldapDN, workgroupRoleMap);
		}
		if(!workgroupRoleMap.containsKey(workgroupGuid)) {
			workgroupRoleMap.put(workgroupGuid, roleGuid);
		}
	}
	
	/**
	 * A role the child already has for a workgroup is kept, so set the child's own roles before
	 * inheriting from the parent.
	 */
	public void setChildItemRoleInWorkgroupByParent(String childDN, String parentDN) {
		Map<String, String> workgroupRoleMap = ldapDNToWorkgroupGuidToRoleGuidMap.get(parentDN);
		if(workgroupRoleMap == null) {
			return;
		}
		
		Set<String> wgGuids = workgroupRoleMap.keySet();
		for(String wgGuid : wgGuids) {
			String roleGuid = workgroupRoleMap.get(wgGuid);
			setSubjectRoleInWorkgroup(childDN, wgGuid, roleGuid);
		}
	}
	
	public Map<String, String> getWorkgroupRoleMapForUserDN(String userDN) {
		return ldapDNToWorkgroupGuidToRoleGuidMap.get(userDN);
	}
	
	/**
	 * missingWorkgroup must have a mapping, because purgeMapping throws NullPointerException on
	 * null.
	 */
	public IdentityMapping removeMappingTargetingWorkgroup(String missingWorkgroup) {
		// remove from all maps where possible
		IdentityMapping mapping = getMappingForGroupGuid(missingWorkgroup);
		purgeMapping(mapping);
		return mapping;

	}

	/**
	 * mapping must not be null. Emptied DN lists stay in entrySourceDNToMappingsMap, so their DNs
	 * are still returned by getAllMappedSourceDNs. Entry, exclusion and role maps are left
	 * unchanged.
	 */
	public void purgeMapping(IdentityMapping mapping) {
		mappings.remove(mapping);
		groupGuidToMappingMap.remove(mapping.getTargetGroupGuid());
		mappingUuidToGroupMap.remove(mapping.getUuid());
		Set<String> dnSet = entrySourceDNToMappingsMap.keySet();
		for(String dn : dnSet) {
			Collection<IdentityMapping> dnMappings = entrySourceDNToMappingsMap.get(dn);
			dnMappings.remove(mapping);
		}
		
		dnSet = userDNToMappingUUIDs.keySet();
		for(String dn : dnSet) {
			Collection<String> mappingUuids = userDNToMappingUUIDs.get(dn);
			mappingUuids.remove(mapping.getUuid());
		}
	}

	public Set<String> getExcludedUserDNsForWogrkoup(String workgroupGuid) {
		if(null != groupGuidToExcludedUserDN) {
			// Null when the workgroup has no excluded DNs.
			return groupGuidToExcludedUserDN.get(workgroupGuid);
		}
		else {
			return null;
		}
	}
}
