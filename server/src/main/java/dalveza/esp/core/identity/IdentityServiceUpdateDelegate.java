/*
 * Keeps local users and workgroups in step with a directory service by way of identity mappings,
 * whose entries name an OU, a group, a user inclusion or a user exclusion by DN.
 * updateIdentityServiceMappingsFromGroupMembershipInfo turns per-account membership additions and
 * deletions into inclusion and exclusion entries on those mappings.
 * updateGroupsFromIdentityServiceMappings runs a full sync. It expands every mapped DN into leaf
 * user DNs (ServiceMappingState) and loads the local users and workgroups (UserInGroupState). It
 * then plans creates, promotions, demotions, membership changes and deletes
 * (IdentityUpdateTransientData) and executes the plan in batches. Both entry points need
 * resolveServiceAndConnect first, which fills the inherited connection and resolvedService. A
 * static flag allows one full sync at a time, and the batches stop early once the elapsed time
 * passes a static limit.
 */
package dalveza.esp.core.identity;

import dalveza.esp.core.identity.query.IdentityServiceLDAPQueries;
import dalveza.esp.core.identity.query.IdentityServiceLocalQueries;
import dalveza.esp.core.identity.state.IdentityUpdateTransientData;
import dalveza.esp.core.identity.state.ServiceMappingState;
import dalveza.esp.core.identity.state.UserInGroupState;
import dalveza.esp.core.manager.SystemManager;
import dalveza.esp.core.util.AdminLog;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.PerformanceLogger;
import dalveza.esp.db.Query;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InternalServerException;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.util.CollectionUtilities;
import dalveza.esp.util.ProductImplLookup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Uses the inherited connection, resolvedService, entityMgr and creds. The full sync clears
 * connection and resolvedService when it ends, so each entry point resolves and connects again
 * itself.
 */
public class IdentityServiceUpdateDelegate extends IdentityServiceDelegate
{
	/**
	 * Limit in seconds that updateIsInOvertime compares against secondsRunning(); it is static, so
	 * it applies to every instance.
	 */
	private static double maximumUpdateTransactionTime = 300.0;
	/**
	 * Static value exposed only through its synchronized accessors; no method in this class reads
	 * it.
	 */
	private static double continuanceJobStartDelay = 5.0;
	/**
	 * Process-wide guard for the full sync. It is read and written only inside static synchronized
	 * methods, so the class lock serialises every access.
	 */
	private static Boolean updateRunning = Boolean.valueOf(false);
	
	/**
	 * Set to true by buildAndRunTransactions when it returns early because the time limit was
	 * passed; callers read it through isIncomplete to learn that the sync stopped part way.
	 */
	private boolean incomplete = false;
	

	public static synchronized Boolean isUpdateRunning()
	{
		return updateRunning;
	}
	
	/**
	 * Test-and-set under the class lock: a request for true fails only while a sync already runs,
	 * and a request for false always succeeds. Example: two threads ask for true; the first gets
	 * true, the second gets false until the first one's finally block sets the flag back.
	 */
	public static synchronized boolean setUpdateRunning(boolean val)
	{
		if (val && updateRunning)
		{
			//update in progress; can't be updated twice concurrently
			return false;
		}

		updateRunning = Boolean.valueOf(val);
		
		return true;
	}
	
	public static synchronized double getMaximumUpdateTransactionTime()
	{
		return maximumUpdateTransactionTime;
	}
	
	public static synchronized void setMaximumUpdateTransactionTime(double time)
	{
		maximumUpdateTransactionTime = time;
	}
	
	public static synchronized double getContinuanceJobStartDelay()
	{
		return continuanceJobStartDelay;
	}
	
	public static synchronized void setContinuanceJobStartDelay(double time)
	{
		continuanceJobStartDelay = time;
	}
	
	boolean isIncomplete()
	{
		return incomplete;
	}

	/**
	 * Passed to buildCreateAndUpdateIdentityMappingsParameters when the full sync builds its
	 * mapping changes; unlike the other statics, its accessors are not synchronized.
	 */
	private static boolean deleteMappingsWithMissingDistinguishedNames = false;

	public static boolean getDeleteMappingsWithMissingDistinguishedNames()
	{
		return deleteMappingsWithMissingDistinguishedNames;
	}

	public static void setDeleteMappingsWithMissingDistinguishedNames(boolean state)
	{
		deleteMappingsWithMissingDistinguishedNames = state;
	}

	public IdentityServiceUpdateDelegate(Credentials credentials)
	{
		super(credentials);
	}
	
	/**
	 * Holds one account name, target group uuid and role uuid. It defines no equals or hashCode,
	 * so the HashSet used in the delete path tells instances apart by identity.
	 */
	public static class UserGroupMembership
	{
		/**
		 * Used as the group uuid in a deletion request to mean every real workgroup; the delete
		 * path expands it into one request per workgroup.
		 */
		public final static String kAnyWorkgroup = "*";
		
		String userAccountName;
		String groupUuid;
		String roleUuid;
		
		public UserGroupMembership(String userAccountName, String groupUuid, String roleUuid)
		{
			this.userAccountName = userAccountName;
			this.groupUuid = groupUuid;
			this.roleUuid = roleUuid;
		}
	}
	
	/**
	 * Returns false when the mapping already holds an inclusion entry for the DN, so no duplicate
	 * inclusion is added. Any exclusion entries for the same DN have their keys collected either
	 * way, so adding the user also lifts the exclusion. Example: entries {include U (key 5),
	 * exclude U (key 9)} return false and collect 9.
	 */
	private boolean shouldAddEntryForUser(String dn, IdentityMapping mapping, Collection<Long> entriesToRemove)
	{
		boolean result = true;
		
		for (Object obj : mapping.getEntries())
		{
			IdentityMappingEntry entry = (IdentityMappingEntry)obj;
			
			switch (entry.getSourceType())
			{
				case 3: // user inclusion
					if (dn.equals(entry.getSourceDN()))
					{
						result = false;
					}
					break;
				
				case 4: // user exclusion
					if (dn.equals(entry.getSourceDN()))
					{
						entriesToRemove.add(entry.getPrimaryKey());
					}
					break;
			}
		}
		
		return result;
	}
	
	/**
	 * True as soon as one OU or group entry is found, meaning users can enter the mapping
	 * indirectly through directory membership and not only by inclusion entries.
	 */
	private boolean containsGroupEntry(IdentityMapping mapping)
	{
		boolean result = false;
		
		for (Object obj : mapping.getEntries())
		{
			IdentityMappingEntry entry = (IdentityMappingEntry)obj;
			
			switch (entry.getSourceType())
			{
				case 1: // OU
				case 2: // group
					result = true;
					break;
			}
			
			if (result) break;
		}
		
		return result;
	}
	
	/**
	 * Returns true when the mapping has an OU or group entry and holds no exclusion for the DN, so
	 * the user could still come in through a group and needs an exclusion. It also collects the
	 * keys of inclusion entries for the DN, when a collection is given, so that they are removed.
	 * Example: entries {group G, include U (key 3)} collect 3 and return true.
	 */
	private boolean needsExclusion(String dn, IdentityMapping mapping, Collection<Long> entriesToRemove)
	{
		if (null == mapping)
		{
			return false;
		}

		boolean explicitlyExcluded = false;
		boolean mightBeIncluded = containsGroupEntry(mapping);
		
		for (Object obj : mapping.getEntries())
		{
			IdentityMappingEntry entry = (IdentityMappingEntry)obj;
			
			switch (entry.getSourceType())
			{
				case 4: // user exclusion
					if (dn.equals(entry.getSourceDN()))
					{
						explicitlyExcluded = true;
					}
					break;
					
				case 3: // user inclusion
					if (dn.equals(entry.getSourceDN()))
					{
						if (null != entriesToRemove)
						{
							entriesToRemove.add(entry.getPrimaryKey());
						}
					}
					break;
			}
		}
		
		return false == explicitlyExcluded && mightBeIncluded;
	}
	
	/**
	 * An exclusion for the DN always wins; otherwise an inclusion or any OU or group entry makes
	 * the user possibly included. Example: entries {group G, exclude U} give false; {group G}
	 * alone gives true.
	 */
	private boolean isUserPossiblyIncluded(String dn, IdentityMapping mapping)
	{
		if (null == mapping)
		{
			return false;
		}

		boolean explicitlyExcluded = false;
		boolean mightBeIncluded = containsGroupEntry(mapping);
		boolean explicitlyIncluded = false;
		
		for (Object obj : mapping.getEntries())
		{
			IdentityMappingEntry entry = (IdentityMappingEntry)obj;
			
			switch (entry.getSourceType())
			{
				case 4: // user exclusion
					if (dn.equals(entry.getSourceDN()))
					{
						explicitlyExcluded = true;
					}
					break;
					
				case 3: // user inclusion
					if (dn.equals(entry.getSourceDN()))
					{
						explicitlyIncluded = true;
					}
					break;
			}
		}
		
		return explicitlyExcluded ? false : explicitlyIncluded || mightBeIncluded;
	}
	
	/**
	 * Walks the entries in the order getEntries returns them: an inclusion sets the result to
	 * true, and an exclusion sets it to false and stops the walk. An inclusion found after an
	 * exclusion is therefore never seen; OU and group entries do not count.
	 */
	private boolean isUserInMapping(String dn, IdentityMapping mapping)
	{
		if (null == mapping)
		{
			return false;
		}

		boolean result = false;
		boolean stopIterating = false;
		
		for (Object obj : mapping.getEntries())
		{
			IdentityMappingEntry entry = (IdentityMappingEntry)obj;
			
			switch (entry.getSourceType())
			{
				case 4: // user exclusion
					if (dn.equals(entry.getSourceDN()))
					{
						result = false;
						stopIterating = true;
					}
					break;
					
				case 3: // user inclusion
					if (dn.equals(entry.getSourceDN()))
					{
						result = true;
					}
					break;
			}
			
			if (stopIterating) break;
		}
		
		return result;
	}
	
	/**
	 * Matches on DN alone, whatever the entry type; a null collection or a null DN gives false.
	 */
	private static boolean hasEntryForDN(Collection<IdentityMappingEntry> entries, String dn)
	{
		if (null == entries || null == dn)
		{
			return false;
		}
		
		for (IdentityMappingEntry entry : entries)
		{
			if (dn.equals(entry.getSourceDN()))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * A null mappingType matches any entry type, so only the DN must agree.
	 */
	private boolean hasEntryForDnOfType(IdentityMapping mapping, String dn, Integer mappingType)
	{
		if (null == mapping && null == dn) return false;
		
		for (Object obj : mapping.getEntries())
		{
			IdentityMappingEntry entry = (IdentityMappingEntry) obj;
			
			if (dn.equals(entry.getSourceDN()) && (null == mappingType || mappingType.equals(entry.getSourceType())))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The new entry has no primary key yet; entries are grouped under the target group uuid, and
	 * the list is created the first time that group is seen.
	 */
	private void addMappingEntry(int kUserSourceType, String ldapUserDN, UserGroupMembership ugm, Map<String,Collection<IdentityMappingEntry>> entriesToAdd)
	{
		IdentityMappingEntry newEntry = new IdentityMappingEntry();
		
		newEntry.setRoleOverrideGuid(ugm.roleUuid);
		newEntry.setSourceDN(ldapUserDN);
		newEntry.setSourceType(kUserSourceType);
		
		Collection<IdentityMappingEntry> newEntries = entriesToAdd.get(ugm.groupUuid);
		
		if (null == newEntries)
		{
			newEntries = new ArrayList<IdentityMappingEntry>();
		}
		
		newEntries.add(newEntry);
		
		entriesToAdd.put(ugm.groupUuid, newEntries);
	}
	
	/**
	 * Directory lookups are memoized in the caller's map. A name that is not found is not cached,
	 * so each later request for it queries the directory again, and null tells the caller to skip
	 * that membership.
	 */
	private String userDnFromAccountName(String accountName, Map<String,String> accountNameToDNMap) throws EspException
	{
		String dn = accountNameToDNMap.get(accountName);
		
		if (null == dn)
		{
			IdentityServiceQueryResultItem result = IdentityServiceLDAPQueries.queryForLdapUserByAccountName(accountName, connection);
			
			if (null == result)
			{
				//no warning; on import, it's perfectly normal for the shortname to not be found
			}
			else
			{
				dn = result.getDn();
				
				accountNameToDNMap.put(accountName, dn);
			}
		}
		
		return dn;
	}
	
	/**
	 * Null or empty sets are ignored, so a group uuid is a key only when at least one entry is to
	 * be removed. The first set for a group is stored as given, and later sets are merged into it.
	 */
	private void addMappingEntriesToRemove(String mappingGroupUuid, Set<Long> entriesForGroup, Map<String,Set<Long>> allEntries)
	{
		if (null != entriesForGroup && entriesForGroup.size() > 0)
		{
			Set<Long> setForUuid = allEntries.get(mappingGroupUuid);
			
			if (null == setForUuid)
			{
				allEntries.put(mappingGroupUuid, entriesForGroup);
			}
			else
			{
				setForUuid.addAll(entriesForGroup);
			}
		}
	}
	
	/**
	 * Turns membership changes into mapping-entry changes: additions become inclusion entries and
	 * deletions become exclusion entries, and each change also marks opposing entries for the same
	 * user for removal. The changes are gathered per target group and then written back as one new
	 * or updated mapping per group.
	 */
	public void updateIdentityServiceMappingsFromGroupMembershipInfo(IdentityServiceDescription inputService, Collection<UserGroupMembership> groupMembershipsToAdd, Collection<UserGroupMembership> groupMembershipsToDelete) throws EspException
	{
		// Must run first: it sets resolvedService for the query below and the connection used by
		// userDnFromAccountName.
		resolveServiceAndConnect(inputService);
		
		Collection<IdentityMapping> rawMappings = IdentityServiceLocalQueries.queryForAllMappingsForService(entityMgr, creds, this.resolvedService.getUuid());

		// Mappings are keyed by target group uuid, so if two mappings target the same group, the
		// later one replaces the earlier in this index.
		Map<String,IdentityMapping> groupUuidsToMappings = new HashMap<String,IdentityMapping>();
		
		for (IdentityMapping mapping : rawMappings)
		{
			groupUuidsToMappings.put(mapping.getTargetGroupGuid(), mapping);
		}
		
		Map<String,String> accountNamesToDNs = new HashMap<String,String>();
		Map<String,Set<Long>> mappingEntriesToRemove = new HashMap<String,Set<Long>>();
		Map<String,Collection<IdentityMappingEntry>> mappingEntriesToAdd = new HashMap<String,Collection<IdentityMappingEntry>>();
		
		// May be null when no all-workgroups mapping exists; isUserInMapping, needsExclusion and
		// isUserPossiblyIncluded all return false for null.
		IdentityMapping allWorkgroupsMapping = groupUuidsToMappings.get(IdentityMapping.kAllWorkgroupsWorkgroupGuid);
		
		if (null != groupMembershipsToAdd)
		{
			// Key "dn; groupUuid" so that repeated rows for the same user and group produce one
			// inclusion.
			Set<String> dupeDetector = new HashSet<String>();
			
			for (UserGroupMembership userGroupMembership : groupMembershipsToAdd)
			{
				IdentityMapping mapping = groupUuidsToMappings.get(userGroupMembership.groupUuid);
				
				// A group with no mapping yet gets an empty placeholder, so the checks below see
				// no entries; the real mapping is created when changes are written back.
				if (null == mapping)
				{
					mapping = new IdentityMapping();
				}
				
				String userDn = userDnFromAccountName(userGroupMembership.userAccountName, accountNamesToDNs);
				
				if (null == userDn)
				{
					continue;
				}
				else if (false == dupeDetector.add(userDn + "; " + userGroupMembership.groupUuid))
				{
					continue;
				}
				
				Set<Long> entriesToRemove = new HashSet<Long>();
				
				if (shouldAddEntryForUser(userDn, mapping, entriesToRemove))
				{
					// A user already included through the all-workgroups mapping gets no extra
					// inclusion for the specific group.
					boolean alreadyInAllWorkgroups = isUserInMapping(userDn, allWorkgroupsMapping);
					
					if (false == alreadyInAllWorkgroups)
					{
						addMappingEntry(3, userDn, userGroupMembership, mappingEntriesToAdd);
					}
				}
				
				// Runs even when no inclusion was added, so any exclusion collected for the user
				// is still removed.
				addMappingEntriesToRemove(userGroupMembership.groupUuid, entriesToRemove, mappingEntriesToRemove);
			}
		}
		
		if (null != groupMembershipsToDelete)
		{
			// Expanded requests are gathered separately and added after the loop, because adding
			// to groupMembershipsToDelete while iterating it would break the iteration; the
			// caller's collection must accept addAll.
			Set<UserGroupMembership> temp1 = new HashSet<UserGroupMembership>();
			Set<String> userAccountNamesToExcludeFullyFromWidget = new HashSet<String>();

			for (UserGroupMembership userGroupMembership : groupMembershipsToDelete)
			{
				if (UserGroupMembership.kAnyWorkgroup.equals(userGroupMembership.groupUuid))
				{
					Set<String> uuids = getAllRealWorkgroupGuids();
					
					for (String uuid : uuids)
					{
						// The expanded request carries an empty role uuid, since an exclusion
						// entry needs no role override.
						UserGroupMembership newUgm = new UserGroupMembership(userGroupMembership.userAccountName, uuid, "");
						
						temp1.add(newUgm);
					}

					// Accounts recorded here are skipped by the fallback exclusion rule below.
					if (needsExclusion(userGroupMembership.userAccountName, allWorkgroupsMapping, null))
					{
						userAccountNamesToExcludeFullyFromWidget.add(userGroupMembership.userAccountName);
					}
				}
			}
			
			groupMembershipsToDelete.addAll(temp1);
			
			Set<String> dupeDetector = new HashSet<String>();
			
			for (UserGroupMembership userGroupMembership : groupMembershipsToDelete)
			{
				IdentityMapping mapping = groupUuidsToMappings.get(userGroupMembership.groupUuid);
				
				if (null == mapping)
				{
					mapping = new IdentityMapping();
				}
				
				String userDn = userDnFromAccountName(userGroupMembership.userAccountName, accountNamesToDNs);
				
				if (null == userDn)
				{
					continue;
				}
				else if (UserGroupMembership.kAnyWorkgroup.equals(userGroupMembership.groupUuid))
				{
					continue;
				}
				else if (false == dupeDetector.add(userDn + "; " + userGroupMembership.groupUuid))
				{
					continue;
				}
				
				Set<Long> entriesToRemove = new HashSet<Long>();
				
				// needsExclusion also collects inclusion entries for the user, so the deletion
				// both drops the inclusion and adds an exclusion when a group or OU entry could
				// still bring the user in.
				if (needsExclusion(userDn, mapping, entriesToRemove))
				{
					addMappingEntry(4, userDn, userGroupMembership, mappingEntriesToAdd);
				}
				else
				{
					//no exclusion is added if one is already mapped, for the import only workgroup,
					//  or if the user is excluded from all workgroups entirely;
					//  otherwise exclude a user who may be included through the all-workgroups mapping
					
					boolean alreadyExplicitlyExcluded = hasEntryForDnOfType(mapping, userDn, 4);
					// Example: for group G with no entries, no existing exclusion, G not the
					// import-only workgroup, a user possibly included through the all-workgroups
					// mapping, and the account not in the wildcard set, an exclusion for G is
					// added.
					boolean fromImportOnlyWorkgroup = IdentityMapping.kImportOnlyWorkgroupGuid.equals(userGroupMembership.groupUuid);
					boolean isUserSubjectOfImplicitInclusion = isUserPossiblyIncluded(userDn, allWorkgroupsMapping);
					boolean excludedFromAllWorkgroupsEntirely = userAccountNamesToExcludeFullyFromWidget.contains(userGroupMembership.userAccountName);
					
					if (false == alreadyExplicitlyExcluded && false == fromImportOnlyWorkgroup && isUserSubjectOfImplicitInclusion && false == excludedFromAllWorkgroupsEntirely)
					{
						addMappingEntry(4, userDn, userGroupMembership, mappingEntriesToAdd);
					}
				}
				
				addMappingEntriesToRemove(userGroupMembership.groupUuid, entriesToRemove, mappingEntriesToRemove);
			}
		}

		SystemManager sysMgr = SystemManager.getInstance();
		
		// Only groups that gain or lose at least one entry are written back.
		Set<String> theAffectedGroups = new HashSet<String>();
		theAffectedGroups.addAll(mappingEntriesToAdd.keySet());
		theAffectedGroups.addAll(mappingEntriesToRemove.keySet());

		for (String groupUuid : theAffectedGroups)
		{
			Set<Long> removeEntries = mappingEntriesToRemove.get(groupUuid);
			IdentityMapping updatedMapping = groupUuidsToMappings.get(groupUuid);
			// For a new mapping, originalMapping is pointed at the fresh object, so the entry copy
			// below starts from no entries.
			IdentityMapping originalMapping = updatedMapping;
			boolean isNewMapping = false;
			
			if (null == updatedMapping)
			{
				updatedMapping = new IdentityMapping();

				updatedMapping.setIdentityServiceUuid(inputService.getUuid());
				updatedMapping.setTargetGroupGuid(groupUuid);
				
				isNewMapping = true;
				originalMapping = updatedMapping;
			}
			else
			{
				// An existing mapping is rebuilt as a new object that keeps its uuid, service and
				// target, so the update replaces its entry set.
				updatedMapping = new IdentityMapping();
				
				updatedMapping.setIdentityServiceUuid(originalMapping.getIdentityServiceUuid());
				updatedMapping.setTargetGroupGuid(originalMapping.getTargetGroupGuid());
				updatedMapping.setUuid(originalMapping.getUuid());
			}
			
			Collection<IdentityMappingEntry> updatedEntries = originalMapping.getEntriesAsList();
			Set<IdentityMappingEntry> withAdditions = new HashSet<IdentityMappingEntry>();

			for (IdentityMappingEntry originalEntry : updatedEntries)
			{
				// Existing entries are copied unless their primary key was marked for removal;
				// entries without a key are always kept.
				if (null == originalEntry.getPrimaryKey() || null == removeEntries || false == removeEntries.contains(originalEntry.getPrimaryKey()))
				{
					IdentityMappingEntry newEntry = new IdentityMappingEntry(originalEntry);
					withAdditions.add(newEntry);
				}
			}
			
			// Removals happen before additions, so a removed inclusion frees its DN for the new
			// exclusion. Example: inclusion U (key 7) removed, exclusion U added.
			updatedEntries = mappingEntriesToAdd.get(groupUuid);
			
			if (null != updatedEntries)
			{
				for (IdentityMappingEntry newEntry : updatedEntries)
				{
					// A new entry is skipped when any kept or added entry already has the same DN,
					// whatever its type.
					if (false == hasEntryForDN(withAdditions, newEntry.getSourceDN()))
					{
						withAdditions.add(newEntry);
					}
				}
			}
			
			updatedMapping.setEntries(withAdditions);
			
			if (isNewMapping)
			{
				sysMgr.createIdentityMappings(creds, new IdentityMapping[] { updatedMapping });
			}
			else
			{
				sysMgr.updateIdentityMapping(creds, updatedMapping);
			}
		}
	}

	/**
	 * Returns the workgroups whose memberships changed, or null when another sync is already
	 * running. When the time limit stops the batches early, the result is partial and isIncomplete
	 * reports true.
	 */
	public Collection<Entity> updateGroupsFromIdentityServiceMappings(IdentityServiceDescription inputService) throws EspException
	{
		Collection<Entity> results = null;
		
		// The flag is claimed before the try block, so only a call that claimed it reaches the
		// finally block that clears it.
		if (false == setUpdateRunning(true))
		{
			CoreServiceLog.warn("Ignoring request to update from directory service; update is already in progress.");
			
			return null;
		}

		try
		{
			AdminLog.logStartLdapSync();

			// The license is checked before any directory connection is made; either failure goes
			// through the EspException handler below and releases the flag.
			LicenseManagerIF licenseManager = ProductImplLookup.getLicenseManagerIF();
			
			if (null == licenseManager)
			{
				throw new InternalServerException("Failed to retrieve license manager instance.");
			}
			else if (false == licenseManager.isDirectoryIntegrationModuleLicensed())
			{
				throw new EspException("InvalidLicense; directory services synchronization requires a UTS pro license.");
			}

			PerformanceLogger perflog = new PerformanceLogger();

			perflog.start("IdentityServiceUpdateDelegate.updateEtc.resolveServiceAndConnect");
			try {
				resolveServiceAndConnect(inputService);
				perflog.finish();
			} finally {
				perflog.finallyFinish();
			}
			
			CoreServiceLog.debug("IDLOGIC resolved service: " + resolvedService.toString());
			
			IdentityUpdateTransientData transientData = null;
		
			// The inner finally disconnects and clears connection and resolvedService even when a
			// build step throws, so a reused instance must resolve again.
			try {
				perflog.start("IdentityServiceUpdateDelegate.updateEtc.buildCurrentServiceMappingState");	
				// The mapping state comes first, because the user-in-group state loads only the
				// workgroups it maps and the later steps read both.
				ServiceMappingState mappingState = buildCurrentServiceMappingState();
				perflog.finish();

				if (CoreServiceLog.isDebugEnabled())
				{
					CoreServiceLog.debug("IDLOGIC number of LDAP users: " + mappingState.getAllMappedLdapUserAccountNames().size());
				}

				perflog.start("IdentityServiceUpdateDelegate.updateEtc.buildCurrentUserInGroupState");
				UserInGroupState userInGroupState = buildCurrentUserInGroupState(mappingState);
				perflog.finish();
				
				if (CoreServiceLog.isDebugEnabled())
				{
					CoreServiceLog.debug("IDLOGIC number of existing UTS LDAP users: " + userInGroupState.getLdapUserNames().size());
				}
		
				perflog.start("IdentityServiceUpdateDelegate.updateEtc.buildUpdateTransientData");
				transientData = buildUpdateTransientData(mappingState, userInGroupState);
				perflog.finish();
				
				perflog.start("IdentityServiceUpdateDelegate.updateEtc.buildAndRunTransactions");
				results = buildAndRunTransactions(transientData);
				perflog.finish();
				
			} finally {
				perflog.finallyFinish();

				// only disconnect if a connection was actually established
				if ( connection != null && connection.isConnected() ) {
					try {
						connection.disconnect();
					} catch (Exception e) {
						CoreServiceLog.error("JNDI/LDAP disconnect failed", e);
					}
				}

				connection = null;
				resolvedService = null;
			}
		}
		catch (EspException e)
		{
			AdminLog.logLdapSyncFailed();

			CoreServiceLog.error(e.getMessage(), e);
			
			throw e;
		}
		finally
		{
			// Always releases the running flag, so a failed sync does not block later ones.
			setUpdateRunning(false);

			AdminLog.logEndLdapSync();
		}

		return results;
	}
	
	/**
	 * Example: with the default limit of 300 seconds, 301 elapsed seconds returns true and the
	 * current phase stops after its current batch.
	 */
	boolean updateIsInOvertime()
	{
		return secondsRunning() > getMaximumUpdateTransactionTime();
	}
	
	void setIncomplete(Boolean state)
	{
		this.incomplete = state;
	}
	
	/**
	 * Loads this service's mappings and expands each distinct source DN by its entry type. Group
	 * and OU expansion record leaf user DNs per mapping; user DNs are only looked up and checked
	 * for existence. DNs that cannot be found are recorded as missing.
	 */
	private ServiceMappingState buildCurrentServiceMappingState() throws EspException
	{
		Collection<IdentityMapping> mappings = IdentityServiceLocalQueries.queryForAllMappingsForService(entityMgr, creds, this.resolvedService.getUuid());
		
		ServiceMappingState mappingState = new ServiceMappingState(this.resolvedService.getUuid());
		mappingState.setMappingsAndBuildRelatedMaps(mappings);
		Collection<String> sourceDNs = mappingState.getAllMappedSourceDNs();
		
		for (String sourceDN : sourceDNs)
		{
			Integer entryMappingType = mappingState.getEntrySourceType(sourceDN);
			
			// The Integer source type is unboxed by the switch, so a DN with no recorded type
			// would throw NullPointerException here.
			switch (entryMappingType)
			{
				case 1: // OU
					processLdapOUForServiceMappingState(mappingState, sourceDN);
					break;
				case 2: // group
					
					processLdapGroupForServiceMappingState(mappingState, sourceDN);
					break;
				case 3: // user inclusion
				case 4: // user exclusion
					processLdapUserForServiceMappingState(mappingState, sourceDN);
					break;
				default:
					CoreServiceLog.warn("Unknown source type for identity mapping DN " + sourceDN);
					break;
			}
		}
		
		// Built last, because it relies on the directory items cached during the expansion above.
		mappingState.buildUserAccountNameToDNMap();
		
		return mappingState;
	}
	

	/**
	 * Expands a mapped group into leaf user DNs and attaches each one to every mapping that names
	 * this group, except for users excluded from that mapping's workgroup. A group reached
	 * earlier, either mapped or found as a nested member, reuses its cached directory item, and
	 * returns at once when its child users were already computed.
	 */
	private void processLdapGroupForServiceMappingState(ServiceMappingState mappingState, String groupDN) throws EspException
	{
		boolean havePreviouslyCachedResultItem = false;
		
		//check to see if we already retrieved and cached the LDAP object
		IdentityServiceQueryResultItem queryResultItem = mappingState.getCachedQueryResultItem(groupDN);
		havePreviouslyCachedResultItem = null != queryResultItem;
		
		//check to see if we already computed the child results
		Collection<String> childUserDNs = null;
		
		if (havePreviouslyCachedResultItem)
		{
			childUserDNs = mappingState.getChildUserDNs(groupDN);

			if (null != childUserDNs)
			{
				// the tree underneath is already built, so we can return early
				return;
			}
		}

		if (false == havePreviouslyCachedResultItem)
		{
			queryResultItem = IdentityServiceLDAPQueries.queryForLdapGroupByDN(groupDN, connection);
		}
		
		// A group missing from the directory is recorded, so determineUsersToDelete can treat
		// users mapped only through it as gone.
		if (null == queryResultItem)
		{
			mappingState.addMissingSourceDN(groupDN);
			
			CoreServiceLog.warn("missing LDAP object for mapped DN: " + groupDN);
		}
		else 
		{
			if (false == havePreviouslyCachedResultItem)
			{
				mappingState.cacheQueryResultItem(groupDN, queryResultItem);
			}
			
			Collection<String> childLeafNodeUserDNs = null;
			
			// Active Directory groups list members by DN in "member"; the other branch resolves
			// apple-group-memberguid and apple-group-nestedgroup values by apple-generateduid.
			if (connection.isActiveDirectory())
			{
				childLeafNodeUserDNs = processADGroupChildrenForServiceMappingState(mappingState, groupDN, queryResultItem);
			}
			else
			{
				childLeafNodeUserDNs = processODGroupChildrenForServiceMappingState(mappingState, groupDN, queryResultItem);
			}

			//map the leaf users to groups via the groups they belong to
			Collection<String> entryUuids = mappingState.getMappingUUIDsForEntrySourceDN(groupDN);
			
			for (String mapUuid : entryUuids)
			{
				String workgroupUuid = mappingState.getGroupGuidForMappingUUID(mapUuid);
				// The exclusion set is looked up per target workgroup, so an exclusion in one
				// mapping does not stop the same user from joining through another mapping.
				Set<String> excludedUserDNs = mappingState.getExcludedUserDNsForWogrkoup(workgroupUuid);
				
				for (String childLeafUserDN : childLeafNodeUserDNs)
				{
					if (null != excludedUserDNs && excludedUserDNs.contains(childLeafUserDN))
					{
						continue;
					}

					mappingState.appendMappingUuidForUserDN(childLeafUserDN, mapUuid);
					mappingState.setChildItemRoleInWorkgroupByParent(childLeafUserDN, groupDN);
				}
			}
		}
	}
	
	/**
	 * The guard starts with the group itself, so a member list that leads back to it is cut off
	 * with a warning instead of recursing without end.
	 */
	private Collection<String> processADGroupChildrenForServiceMappingState(ServiceMappingState mappingState, String groupDN, IdentityServiceQueryResultItem queryResultItem) throws EspException
	{
		
		//tease out member DNs
		Collection<String> memberDNs = queryResultItem.getValuesForAttributeName("member");
		
		// The guard is shared by the whole recursion and nothing is ever removed from it, so a
		// group reached a second time by another path is skipped as circular; its users were
		// already collected on the first visit.
		Set<String> circularNestingGuard = new HashSet<String>();
		circularNestingGuard.add(groupDN);
		
		Collection<String> childLeafNodeUserDNs = queryADForDeepGroupChildUsers(memberDNs, circularNestingGuard, mappingState);
		mappingState.setChildUserDNs(groupDN, childLeafNodeUserDNs);
		
		return childLeafNodeUserDNs;
	}
	
	private Collection<String> processODGroupChildrenForServiceMappingState(ServiceMappingState mappingState, String groupDN, IdentityServiceQueryResultItem queryResultItem) throws EspException
	{
		Collection<String> memberGuids = queryResultItem.getValuesForAttributeName("apple-group-memberguid");
		Collection<String> nestedGroupGuids = queryResultItem.getValuesForAttributeName("apple-group-nestedgroup");
	
		Set<String> circularNestingGuard = new HashSet<String>();
		circularNestingGuard.add(groupDN);
		
		Collection<String> childLeafNodeUserDNs = null;
		childLeafNodeUserDNs = queryODForDeepGroupChildUsers(memberGuids, nestedGroupGuids, circularNestingGuard, mappingState);
		mappingState.setChildUserDNs(groupDN, childLeafNodeUserDNs);
		
		return childLeafNodeUserDNs;
	}
	
	/**
	 * Classifies each member DN as a user, group or OU, reusing cached directory items and caching
	 * new ones. Users are collected directly, groups recurse through their "member" values, and
	 * OUs are expanded by a subtree query. The result is a HashSet, so a user reached through
	 * several paths appears once.
	 */
	private Collection<String> queryADForDeepGroupChildUsers(Collection<String> memberDNs, Set<String> circularNestingGuard, ServiceMappingState mappingState) throws EspException
	{
		Collection<String> resultUserDNs = new HashSet<String>();
		
		for (String memberDN : memberDNs)
		{
			IdentityServiceQueryResultItem queryResultItem = mappingState.getCachedQueryResultItem(memberDN);
			
			if (null == queryResultItem)
			{
				//retrieve member entity LDIF
				queryResultItem = IdentityServiceLDAPQueries.queryForLdapUnknownByDN(memberDN, connection);
				
				if (null != queryResultItem)
				{
					mappingState.cacheQueryResultItem(memberDN, queryResultItem);
				}
			}
			
			// A member DN that cannot be read from the directory is silently skipped.
			if (null == queryResultItem)
			{
				// something's messed up
			}
			else if (queryResultItem.isUser())
			{
				resultUserDNs.add(memberDN);
			}
			else if (queryResultItem.isGroup())
			{
				if (circularNestingGuard.contains(memberDN))
				{
					CoreServiceLog.warn("The LDAP tree has circular group inclusion for group " + memberDN);
					continue;
				}
				
				circularNestingGuard.add(memberDN);

				//process subgroups
				
				Collection<String> nestedMemberDNs = queryResultItem.getValuesForAttributeName("member");
				Collection<String> nestedUserDNs = queryADForDeepGroupChildUsers(nestedMemberDNs, circularNestingGuard, mappingState);
				resultUserDNs.addAll(nestedUserDNs);
			}
			else if (queryResultItem.isOU())
			{
				if (circularNestingGuard.contains(memberDN))
				{
					CoreServiceLog.warn("The LDAP tree has circular OU inclusion for OU " + memberDN);
					continue;
				}
				
				circularNestingGuard.add(memberDN);

				Collection<String> nestedUserDNs = queryADForOUChildUsers(memberDN, circularNestingGuard, mappingState);
				resultUserDNs.addAll(nestedUserDNs);
			}
		}
		
		return resultUserDNs;
	}
	
	/**
	 * Each member GUID costs one directory query by apple-generateduid, because the cache is keyed
	 * by DN and the DN is not known before the query. Nested groups are resolved the same way and
	 * recurse with their own member and nested-group attributes; GUIDs that resolve to nothing are
	 * skipped.
	 */
	private Collection<String> queryODForDeepGroupChildUsers(Collection<String> memberUuids,
			Collection<String> nestedGroupUuids, Set<String> circularNestingGuard,
			ServiceMappingState mappingState) throws EspException
	{
		Collection<String> resultUserDNs = new HashSet<String>();
		
		for (String memberUuid : memberUuids)
		{
			IdentityServiceQueryResultItem queryResultItem = IdentityServiceLDAPQueries.queryForLdapUserByGloballyUniqueAttribute("apple-generateduid", memberUuid, connection);
			
			if (null != queryResultItem)
			{
				String memberDN = queryResultItem.getDn();
				if (null == mappingState.getCachedQueryResultItem(memberDN))
				{
					mappingState.cacheQueryResultItem(memberDN, queryResultItem);
				}
				resultUserDNs.add(memberDN);
			}
		}

		for (String groupUuid : nestedGroupUuids)
		{
			IdentityServiceQueryResultItem queryResultItem = IdentityServiceLDAPQueries.queryForLdapGroupByGloballyUniqueAttribute("apple-generateduid", groupUuid, connection);
			
			if (null != queryResultItem)
			{
				String groupDN = queryResultItem.getDn();
				
				if (circularNestingGuard.contains(groupDN))
				{
					CoreServiceLog.warn("The LDAP tree has circular group inclusion for group " + groupDN);
					continue;
				}
				
				circularNestingGuard.add(groupDN);
				
				if (null == mappingState.getCachedQueryResultItem(groupDN))
				{
					mappingState.cacheQueryResultItem(groupDN, queryResultItem);
				}
				
				//process subgroups
				
				Collection<String> nestedMemberGuids = queryResultItem.getValuesForAttributeName("apple-group-memberguid");
				Collection<String> nestedNestedGroupGuids = queryResultItem.getValuesForAttributeName("apple-group-nestedgroup");
				Collection<String> nestedUserDNs = queryODForDeepGroupChildUsers(nestedMemberGuids, nestedNestedGroupGuids, circularNestingGuard, mappingState);
				resultUserDNs.addAll(nestedUserDNs);
			}
		}
		
		return resultUserDNs;
	}

	/**
	 * Collects the users directly under an OU query and expands the groups found there through
	 * queryADForDeepGroupChildUsers. Items that are neither users nor groups add nothing. A null
	 * or empty query result gives an empty set.
	 */
	private Collection<String> queryADForOUChildUsers(String ouDN, Set<String> circularNestingGuard, ServiceMappingState mappingState) throws EspException
	{
		Collection<String> resultUserDNs = new HashSet<String>();
		
		Collection<IdentityServiceQueryResultItem> queryResultItems = IdentityServiceLDAPQueries.queryForOUChildUserOrGroupItems(ouDN, connection, false);
		
		if (null == queryResultItems || queryResultItems.size() == 0)
		{
			return resultUserDNs;
		}
		
		for (IdentityServiceQueryResultItem queryResultItem : queryResultItems)
		{
			String childDN = queryResultItem.getDn();
			
			if (null == mappingState.getCachedQueryResultItem(childDN))
			{
				mappingState.cacheQueryResultItem(childDN, queryResultItem);
			}
			
			if (queryResultItem.isUser())
			{
				resultUserDNs.add(childDN);
			}
			else if (queryResultItem.isGroup())
			{
				if (circularNestingGuard.contains(childDN))
				{
					CoreServiceLog.warn("The LDAP tree has circular group inclusion for group " + childDN);
					continue;
				}
				
				circularNestingGuard.add(childDN);

				//process subgroups
				
				Collection<String> nestedMemberDNs = queryResultItem.getValuesForAttributeName("member");
				Collection<String> nestedUserDNs = queryADForDeepGroupChildUsers(nestedMemberDNs, circularNestingGuard, mappingState);
				resultUserDNs.addAll(nestedUserDNs);
			}
		}
		
		return resultUserDNs;
	}
	
	/**
	 * Same cache-then-query flow as the group case, but every leaf user is attached to all
	 * mappings naming the OU, with no per-workgroup exclusion filter at this step.
	 */
	private void processLdapOUForServiceMappingState(ServiceMappingState mappingState, String sourceDN) throws EspException
	{
		boolean havePreviouslyCachedResultItem = false;
		
		//check to see if we already retrieved and cached the LDAP object
		IdentityServiceQueryResultItem queryResultItem = mappingState.getCachedQueryResultItem(sourceDN);
		havePreviouslyCachedResultItem = null != queryResultItem;
		
		//check to see if we already computed the child results
		Collection<String> childUserDNs = null;
		
		if (havePreviouslyCachedResultItem)
		{
			childUserDNs = mappingState.getChildUserDNs(sourceDN);

			if (null != childUserDNs)
			{
				// the tree underneath is already built
				return;
			}
		}
		
		if (false == havePreviouslyCachedResultItem)
		{
			queryResultItem = IdentityServiceLDAPQueries.queryForLdapOUByDN(sourceDN, connection);
		}
		
		if (null == queryResultItem)
		{
			// Unlike the group case, a missing OU is recorded without a warning.
			mappingState.addMissingSourceDN(sourceDN);
		}
		else
		{
			if (false == havePreviouslyCachedResultItem)
			{
				mappingState.cacheQueryResultItem(sourceDN, queryResultItem);
			}
			
			Collection<String> childLeafNodeUserDNs = processOUChildrenForServiceMappingState(mappingState, sourceDN);
			
			//map the leaf users to the mappings that reference this OU
			Collection<String> entryUuids = mappingState.getMappingUUIDsForEntrySourceDN(sourceDN);
			
			for (String childLeafUserDN : childLeafNodeUserDNs)
			{
				mappingState.appendMappingUuidsForUserDN(childLeafUserDN, entryUuids);
				mappingState.setChildItemRoleInWorkgroupByParent(childLeafUserDN, sourceDN);
			}
		}
	}
	
	/**
	 * Memoized by OU DN through the state's child-user map, so an OU named by several mappings is
	 * queried once.
	 */
	private Collection<String> processOUChildrenForServiceMappingState(ServiceMappingState mappingState, String sourceDN) throws EspException
	{
		Collection<String> result = null;
		result = mappingState.getChildUserDNs(sourceDN);
		
		if (null != result)
		{
			return result;
		}
		
		Set<String> circularNestingGuard = new HashSet<String>();
		circularNestingGuard.add(sourceDN);
		
		result = queryADForOUChildUsers(sourceDN, circularNestingGuard, mappingState);

		mappingState.setChildUserDNs(sourceDN, result);
		
		return result;
	}
	
	/**
	 * A mapped user needs no expansion; it only has to be looked up, cached and checked for
	 * existence.
	 */
	private void processLdapUserForServiceMappingState(ServiceMappingState mappingState, String sourceDN) throws EspException
	{
		boolean havePreviouslyCachedResultItem = false;
		
		//check to see if we already retrieved and cached the LDAP object
		IdentityServiceQueryResultItem queryResultItem = mappingState.getCachedQueryResultItem(sourceDN);
		havePreviouslyCachedResultItem = null != queryResultItem;

		if (false == havePreviouslyCachedResultItem)
		{
			queryResultItem = IdentityServiceLDAPQueries.queryForLdapUserByDN(sourceDN, connection);
			mappingState.cacheQueryResultItem(sourceDN, queryResultItem);
		}
		
		if (null == queryResultItem)
		{
			mappingState.addMissingSourceDN(sourceDN);
		}
	}

	/**
	 * Combines the workgroups named by the mappings with every local user already linked to this
	 * service.
	 */
	private UserInGroupState buildCurrentUserInGroupState(ServiceMappingState mappingState) throws EspException
	{
		UserInGroupState userInGroupState = new UserInGroupState();
		
		queryForMappedWorkgroupsAndAppendToState(mappingState.getAllMappedWorkgroupGuids(), userInGroupState);
		queryForLocalLdapUsersAndAppendToState(userInGroupState);
		
		return userInGroupState;
	}

	private void queryForMappedWorkgroupsAndAppendToState(Set<String> mappedWorkgroupGuids, UserInGroupState userInGroupState) throws EspException
	{
		Collection<Entity> workgroups = IdentityServiceLocalQueries.queryForWorkgroupsByGuidsReturningNameAndUsers(entityMgr, creds, mappedWorkgroupGuids);
		
		if (null != workgroups)
		{
			for (Entity entity : workgroups)
			{
				userInGroupState.appendWorkgroupAndUpdateRelatedMaps(entity);
			}
		}
	}

	private void queryForLocalLdapUsersAndAppendToState(UserInGroupState userInGroupState) throws EspException
	{
		Entity[] users = IdentityServiceLocalQueries.queryForAllIdentityServiceUsers(entityMgr, creds, this.resolvedService.getUuid());
		
		for (Entity user : users)
		{
			// The null arguments leave name and flag handling to the state object's defaults for
			// users loaded from the local store.
			userInGroupState.appendUserToRelevantMaps(user, null, null);
		}
	}
	
	/**
	 * The steps run in a fixed order. Missing workgroups are handled first, so their mappings
	 * leave the state before anything targets them. Promotion runs next, because it appends
	 * promoted users and their current groups to userInGroupState, which the membership steps
	 * after it read.
	 */
	private IdentityUpdateTransientData buildUpdateTransientData(ServiceMappingState mappingState, UserInGroupState userInGroupState) throws EspException
	{
		IdentityUpdateTransientData transientData = new IdentityUpdateTransientData(mappingState, userInGroupState);
		
		determineMissingMappedWorkgroups(transientData);
		determineUsersToCreateAndPromote(transientData);
		determineUsersToDemote(transientData);
		determineUsersToAddToGroups(transientData);
		determinePromotedUsersUnmappedGroupRelations(transientData);
		determineUsersToRemoveFromGroups(transientData);
		determineUsersToDelete(transientData);
		
		return transientData;
	}
	
	private void determineMissingMappedWorkgroups(IdentityUpdateTransientData transientData) throws EspException
	{
		Set<String> mappedWorkgroupGuids = transientData.mappingState.getAllMappedWorkgroupGuids();
		
		if (null != mappedWorkgroupGuids)
		{
			for (String workgroupGuid : mappedWorkgroupGuids)
			{
				// Pseudo workgroups such as all-workgroups or import-only have no local group
				// entity, so they are never reported as missing.
				if (IdentityMapping.isPseudoWorkgroup(workgroupGuid))
				{
					//do nothing
				}
				else
				{
					Entity group = transientData.userInGroupState.getWorkgroupForGuid(workgroupGuid);
					
					if (null == group)
					{
						//a target workgroup for a mapping no longer exists
						transientData.appendMissingMappedWorkgroupGuid(workgroupGuid);
					}
				}
			}
		}
		
		Set<String> deleteGuids = transientData.getMissingMappedWorkgroupGuids();
		
		if (null != deleteGuids)
		{
			for (String deleteGuid : deleteGuids)
			{
				// The mapping is taken out of the in-memory state and queued for deletion in the
				// mapping phase of buildAndRunTransactions.
				IdentityMapping mappingToDelete = transientData.mappingState.removeMappingTargetingWorkgroup(deleteGuid);
				
				transientData.appendMappingToDelete(mappingToDelete);
			}
		}
	}
	
	/**
	 * Starts from every mapped account name and drops users excluded from every real workgroup.
	 * Names that already exist locally are removed from the create set. Existing users not flagged
	 * as coming from the directory are promoted, and their current group memberships are loaded.
	 * Only names with no local match remain to be created.
	 */
	private void determineUsersToCreateAndPromote(IdentityUpdateTransientData transientData) throws EspException
	{
		Set<String> usersToCreate = new HashSet<String>();

		Set<String> mappedLdapUserNames = transientData.mappingState.getAllMappedLdapUserAccountNames();
		
		usersToCreate.addAll(mappedLdapUserNames);

		//drop users that are excluded from every real workgroup
		transientData.mappingState.buildCompletelyExcludedDNs(getAllRealWorkgroupGuids());
		
		Set<String> exclusions = transientData.mappingState.getCompletelyExcludedDNs();
		
		if (null != exclusions && exclusions.size() > 0)
		{
			Iterator<String> iterator = usersToCreate.iterator();

			while (iterator.hasNext())
			{
				String userAccountName = iterator.next();
				String userDn = transientData.mappingState.getUserDNForAccountName(userAccountName);

				if (exclusions.contains(userDn))
				{
					iterator.remove();
				}
			}
		}
		
		// Local short-name matching may differ in case from the mapped name, so this map leads
		// back to the mapped spelling; two mapped names differing only in case keep the last one.
		Map<String,String> ldapUserNameByLowercase = new HashMap<String,String>();
		
		for (String mappedUserName : usersToCreate)
		{
			ldapUserNameByLowercase.put(mappedUserName.toLowerCase(), mappedUserName);
		}
		
		Entity[] usersWithNames = IdentityServiceLocalQueries.queryForUserEntitiesByShortNames(entityMgr, creds, usersToCreate);

		if (null != usersWithNames)
		{
			for (Entity userEntity : usersWithNames)
			{
				Attribute attr = userEntity.getAttribute("esp.user.shortname");
				String ldapUserName = attr.getValue();
				String mappedAsUserName = ldapUserNameByLowercase.get(ldapUserName.toLowerCase());
				
				usersToCreate.remove(mappedAsUserName);
				
				attr = userEntity.getAttribute("dam.user.fromLdap");
				
				// A user already marked as coming from the directory needs no promotion; it was
				// matched only to avoid creating a duplicate.
				if (null != attr && null != attr.getValue() && attr.getValue().toLowerCase().equals("true"))
				{
					continue;
				}
				else
				{
					transientData.addUserEntityToPromote(ldapUserName, userEntity);
					
					// Example: mapped "UserA" and local "usera" differ only in case, so the
					// promoted entity's short name is rewritten to "UserA".
					if (false == ldapUserName.equals(mappedAsUserName) && ldapUserName.equalsIgnoreCase(mappedAsUserName))
					{
						userEntity.clearAttribute("esp.user.shortname");
						userEntity.addAttribute(new Attribute("esp.user.shortname", mappedAsUserName));
					}
					
					transientData.userInGroupState.appendUserToRelevantMaps(userEntity, ldapUserName, Boolean.FALSE);
					
					// The current memberships are recorded, so the later steps can tell existing
					// relations from new ones.
					Collection<String> groupGuids = getIdentityModel().getGroupsForUser(creds, userEntity.getGUID(), true);
					
					if (null != groupGuids)
					{
						for (String groupGuid : groupGuids)
						{
							transientData.userInGroupState.appendUserToWorkgroupGuidEntry(userEntity.getGUID(), groupGuid);
						}
					}
				}
			}
		}
		
		transientData.setUserNamesToCreate(usersToCreate);
	}
	
	/**
	 * Demotes local directory users whose account name is no longer mapped. It also demotes those
	 * excluded from every real workgroup, unless a pseudo-workgroup mapping still holds them. The
	 * completely-excluded set is rebuilt here from the current real workgroups.
	 */
	private void determineUsersToDemote(IdentityUpdateTransientData transientData) throws EspException
	{
		Set<String> usersToDemote = new HashSet<String>();
		
		usersToDemote.addAll(transientData.userInGroupState.getLdapUserNames());
		usersToDemote.removeAll(transientData.mappingState.getAllMappedLdapUserAccountNames());
		
		//also demote existing LDAP users excluded from every real workgroup,
		//unless they are mapped to the import only or all-workgroups pseudo-workgroup
		
		transientData.mappingState.buildCompletelyExcludedDNs(getAllRealWorkgroupGuids());
		
		Set<String> exclusions = transientData.mappingState.getCompletelyExcludedDNs();
		
		for (String dn : exclusions)
		{
			Set<String> workgroupGuids = transientData.mappingState.getWorkgroupGuidsForUserDN(dn);
			
			if (false == workgroupGuids.contains(IdentityMapping.kImportOnlyWorkgroupGuid) &&
					false == workgroupGuids.contains(IdentityMapping.kAllWorkgroupsWorkgroupGuid))
			{
				String userAccountName = transientData.mappingState.getUserAccountNameForDN(dn);
				Collection<String> ldapUserNames = transientData.userInGroupState.getLdapUserNames();
				
				if (ldapUserNames.contains(userAccountName))
				{
					usersToDemote.add(userAccountName);
				}
			}
		}
		
		transientData.setUserNamesToDemote(usersToDemote);
	}

	
	/**
	 * Lazily filled once per instance and never refreshed, so workgroups created during this
	 * instance's lifetime are not seen.
	 */
	private Set<String> allRealWorkgroupsGuids = null;

	private Set<String> getAllRealWorkgroupGuids() throws EspException
	{
		if (null == allRealWorkgroupsGuids)
		{
			allRealWorkgroupsGuids = new HashSet<String>();
			
			Set<Entity> workgroups = entityMgr.getPersistor().getCommonQueriesIF().getEntitiesForDefname(
					"esp.group", 
					Query.makeReturnTemplate(true, false), 
					creds);
		
			if (null != workgroups)
			{
				for (Entity e : workgroups)
				{
					// The built-in all-users group is left out, so mappings never add or remove
					// members there.
					if ("esp.default.all-users".equals(e.getAttributeValueString("esp.group.name")))
					{
						continue;
					}
					else
					{
						allRealWorkgroupsGuids.add(e.getGUID());
					}
				}
			}
		}
		
		return allRealWorkgroupsGuids;
	}

	/**
	 * For each mapped user, works out the real workgroups to join. All-workgroups means every real
	 * workgroup except those excluding the user; otherwise it is the mapped workgroups minus
	 * pseudo ones. New users get the full set; existing users get only the groups they are not yet
	 * in.
	 */
	private void determineUsersToAddToGroups(IdentityUpdateTransientData transientData) throws EspException
	{
		//from mapping state, determine all mapped groups
		Set<String> allLdapUserNames = transientData.mappingState.getAllMappedLdapUserAccountNames();
		
		for (String userName : allLdapUserNames)
		{
			//look up existing user
			String userGuid = transientData.userInGroupState.getUserGuidByName(userName);
			
			//this user is or will be in the mapping state; determine for which workgroups s/he can be
			//  at a minimum, s/he wants to be in the ones specified in the mapping state
			//  if s/he wants to be in the universal pseudogroup, then each group entity becomes applicable except those for which
			//   s/he's explicitly excluded
			
			String userDn = transientData.mappingState.getUserDNForAccountName(userName);
			Set<String> wantedWorkgroupGuids = transientData.mappingState.getWorkgroupGuidsForUserDN(userDn);
			
			Set<String> finalGroupsToRelateTo = new HashSet<String>();
			
			if (wantedWorkgroupGuids.contains(IdentityMapping.kAllWorkgroupsWorkgroupGuid))
			{
				Set<String> allRealWorkgroupsGuids = getAllRealWorkgroupGuids();
				
				for (String workgroupGuid : allRealWorkgroupsGuids)
				{
					Set<String> excludedDns = transientData.mappingState.getExcludedUserDNsForWogrkoup(workgroupGuid);

					if (null != excludedDns)
					{
						if (excludedDns.contains(userDn))
						{
							continue;
						}
					}

					finalGroupsToRelateTo.add(workgroupGuid);
				}
			}
			else
			{
				Iterator<String> iterator = wantedWorkgroupGuids.iterator();
				
				while (iterator.hasNext())
				{
					String workgroupGuid = iterator.next();
					
					if (IdentityMapping.isPseudoWorkgroup(workgroupGuid))
					{
						continue;
					}
					
					finalGroupsToRelateTo.add(workgroupGuid);
				}
			}
			
			if (null == userGuid)
			{
				transientData.setNewMappedUserToMappedWorkgroupGuids(userName, finalGroupsToRelateTo);
			}
			else
			{
				//this user exists, so he may already be a member of some groups; don't do those over again
				
				Set<String> alreadyRelatedWorkgroupGuids = transientData.userInGroupState.getWorkgroupGuidsForUserGuid(userGuid);
				
				// Example: wanted {A, B, C} and already in {B} leave {A, C} to add.
				if (null != alreadyRelatedWorkgroupGuids && alreadyRelatedWorkgroupGuids.size() > 0 && finalGroupsToRelateTo.size() > 0)
				{
					finalGroupsToRelateTo.removeAll(alreadyRelatedWorkgroupGuids);
				}
				
				transientData.setOldMappedUserNewMappedWorkgroupGuids(userName, finalGroupsToRelateTo);
			}
		}
	}
	
	/**
	 * For each promoted user, keeps the groups they are already in locally that the mappings do
	 * not name, so that mappings can be created for them and promotion does not silently drop
	 * those memberships.
	 */
	private void determinePromotedUsersUnmappedGroupRelations(IdentityUpdateTransientData transientData) throws EspException
	{
		Map<String,Entity> usersToPromote = transientData.getUserEntitiesToPromoteByName();
		Set<String> keySet = usersToPromote.keySet();
		
		for (String userName : keySet)
		{
			Entity userEntity = usersToPromote.get(userName);
			
			//what groups is this guy in? figure out if any of those are groups to which he needs to be mapped
			
			Set<String> groupGuidsInWhichFoundUserIsInUts = transientData.userInGroupState.getWorkgroupGuidsForUserGuid(userEntity.getGUID());
			String shortName = userEntity.getAttributeValueString("esp.user.shortname");
			String dn = transientData.mappingState.getUserDNForAccountName(shortName);
			
			if (null == dn)
			{
				//error
				CoreServiceLog.error("Logic/integrity error; userDn null for user " + shortName);
				continue;
			}
			
			Set<String> mappedWorkgroupGuids = transientData.mappingState.getWorkgroupGuidsForUserDN(dn);
			Set<String> workgroupsWhereMappingsNeedToHappen = new HashSet<String>();
			
			//current groups minus mapped groups
			
			if (null != groupGuidsInWhichFoundUserIsInUts)
			{
				workgroupsWhereMappingsNeedToHappen.addAll(groupGuidsInWhichFoundUserIsInUts);
				
				// Example: current groups {A, B} and mapped {A} leave {B} needing a mapping.
				if (null != mappedWorkgroupGuids && mappedWorkgroupGuids.size() > 0 && workgroupsWhereMappingsNeedToHappen.size() > 0)
				{
					workgroupsWhereMappingsNeedToHappen.removeAll(mappedWorkgroupGuids);
				}
			}

			transientData.setPromotingUserGuidsNeedToMapToWorkgroupGuids(userEntity.getGUID(), workgroupsWhereMappingsNeedToHappen);
		}
	}
	
	/**
	 * For each existing directory user, removes the groups they are in that the mappings no longer
	 * ask for, and adds every wanted group that explicitly excludes them. A user whose account
	 * name maps to no DN has no wanted groups, so all current groups are removed.
	 */
	private void determineUsersToRemoveFromGroups(IdentityUpdateTransientData transientData) throws EspException
	{
		//from original UTS user set, determine groups to which the guy is related
		
		Collection<String> existingUserShortNames = transientData.userInGroupState.getLdapUserNames();
		
		for (String shortName : existingUserShortNames)
		{
			String userGuid = transientData.userInGroupState.getUserGuidByName(shortName);
			Set<String> relatedGroups = transientData.userInGroupState.getWorkgroupGuidsForUserGuid(userGuid);
			
			if (null != relatedGroups)
			{
				String dn = transientData.mappingState.getUserDNForAccountName(shortName);
				Set<String> wantedGroupGuids = null;
				
				if (null != dn)
				{
					wantedGroupGuids = transientData.mappingState.getWorkgroupGuidsForUserDN(dn);
					
					if (null != wantedGroupGuids)
					{
						// All-workgroups widens the wanted set to every real workgroup, so
						// membership gained through it is not removed.
						if (wantedGroupGuids.contains(IdentityMapping.kAllWorkgroupsWorkgroupGuid))
						{
							Set<String> allRealGuids = getAllRealWorkgroupGuids();
							for (String groupGuid : allRealGuids)
							{
								wantedGroupGuids.add(groupGuid);
							}
						}
					}
				}
				
				Set<String> groupGuidsToRemove = new HashSet<String>();
				
				//keep related groups that the mapping state still asks for
				groupGuidsToRemove.addAll(relatedGroups);
				
				if (null != wantedGroupGuids)
				{
					groupGuidsToRemove.removeAll(wantedGroupGuids);
				}

				//remove groups from which the user is explicitly excluded
				if (null != wantedGroupGuids)
				{
					// Example: current {A, B}, wanted {A}, A excluding the user: B is removed as
					// unwanted and A as excluded, giving {A, B}.
					for (String wantedGroupGuid : wantedGroupGuids)
					{
						Set<String> excludedDns = transientData.mappingState.getExcludedUserDNsForWogrkoup(wantedGroupGuid);

						if (null != excludedDns)
						{
							if (excludedDns.contains(dn))
							{
								groupGuidsToRemove.add(wantedGroupGuid);
							}
						}
					}
				}
				
				if (groupGuidsToRemove.size() > 0)
				{
					transientData.setOldUserGuidToWorkgroupNoLongerMappedGuids(userGuid, groupGuidsToRemove);
				}
			}
		}
	}
	
	private void determineUsersToDelete(IdentityUpdateTransientData transientData) throws EspException
	{
		// Deletion happens only when the resolved service asks for it; otherwise unmapped users
		// are only demoted.
		if (this.resolvedService.deleteMissingUsersOnUpdate)
		{
			//deep-mapped user DNs that still map to at least one workgroup
			
			Set<String> allMappedDeepSourceDNs = new HashSet<String>();
			
			Set<String> pseudoGroupMappedDNs = transientData.mappingState.getAllDeepMappedUserDNs();
			
			for (String dn : pseudoGroupMappedDNs)
			{
				Set<String> workgroupGuids = transientData.mappingState.getWorkgroupGuidsForUserDN(dn);
				// A deep-mapped DN that reaches no workgroup, for example because every mapping
				// excludes it, counts as unmapped and can be deleted.
				int size = workgroupGuids.size();
				
				if (size > 0)
				{
					allMappedDeepSourceDNs.add(dn);
				}
			}
			
			Set<String> allExistingLDAPDNsInUTS = transientData.userInGroupState.getAllLdapUserDNs();
			
			Set<String> allMissingSourceDNs = transientData.mappingState.getMissingSourceDNs();
			
			Set<String> toDelete = new HashSet<String>();
			
			//existing LDAP users no longer mapped, plus existing users whose mapped DN is missing from LDAP
			
			toDelete.addAll(allExistingLDAPDNsInUTS);
			toDelete.removeAll(allMappedDeepSourceDNs);
			
			for (String missingDn : allMissingSourceDNs)
			{
				if (allExistingLDAPDNsInUTS.contains(missingDn))
				{
					toDelete.add(missingDn);
				}
			}
			
			for (String deleteDn : toDelete)
			{
				String guid = transientData.userInGroupState.getUserGuidForLdapDN(deleteDn);
				
				transientData.appendUserGuidToDelete(guid);
			}
		}
	}
	
	
	/**
	 * Runs the phases in a fixed order: add users, change group memberships, update promoted
	 * entities, strip demoted users' directory attributes, delete users, then create, update and
	 * delete mappings. Membership changes need the guids of users added in the first phase. The
	 * time limit is checked after each batch; when it is passed, the method marks the sync
	 * incomplete and returns early, leaving later phases for a later run. Only workgroup entities
	 * are returned as changed.
	 */
	private Collection<Entity> buildAndRunTransactions(IdentityUpdateTransientData transientData) throws EspException
	{
		PerformanceLogger perflog = new PerformanceLogger();

		try {
			Collection<Entity> entitiesChanged = new ArrayList<Entity>();
			
			//add users in batches of 25
			//update group relations
			//update promotions in batches of 25
			//delete attributes for demotions
			
			Collection<Entity> addedUsers = new ArrayList<Entity>();
			
			transientData.buildAddUsersParameter(this.resolvedService);
			
			if (transientData.hasUsersToAdd())
			{
				perflog.start("IdentityServiceUpdateDelegate.buildAndRunTransactions.addUsers");
				
				Collection<Entity> addUserEntities = transientData.getAddUsersParameter();
				
				CoreServiceLog.debug("IDLOGIC: we have users to add: " + addUserEntities.size());
				
				// Batches of 25 keep each call bounded and give a point to check the time limit
				// between batches.
				Collection<Collection<Entity>> entityParticions = CollectionUtilities.partitionEntityCollection(addUserEntities, 25);
				
				for (Collection<Entity> partition : entityParticions)
				{
					Collection<Entity> addedChunk = this.getIdentityModel().addUsers(this.creds, partition);
					addedUsers.addAll(addedChunk);
					
					if (updateIsInOvertime())
					{
						setIncomplete(true);
						// The early return skips perflog.finish(); the outer finally calls
						// finallyFinish instead.
						return entitiesChanged;
					}
				}

				perflog.finish();
			}
			
			// Built after the add phase, so relations for newly added users use the entities
			// returned by addUsers.
			transientData.buildUpdateGroupsParameters(addedUsers);
			
			Set<String> groupGuidsForUpdate = transientData.getGroupGuidsForUpdateParameters();
			
			if (null != groupGuidsForUpdate && groupGuidsForUpdate.size() > 0)
			{
				perflog.start("IdentityServiceUpdateDelegate.buildAndRunTransactions.updateUsersInGroup");
				
				for (String guid : groupGuidsForUpdate)
				{
					Collection<Entity> toAdd = transientData.getUpdateGroupRelateParameter(guid);
					Collection<String> toDelete = transientData.getUpdateGroupRemoveParameter(guid);
					
					if (null != toAdd)
					{
						CoreServiceLog.debug("IDLOGIC: adding relations to group:" + toAdd.size());
					}
					
					if (null != toDelete)
					{
						CoreServiceLog.debug("IDLOGIC: removing relations from group:" + toDelete.size());
					}
					
					this.getIdentityModel().updateUsersInGroup(this.creds, guid, 
						transientData.getUpdateGroupRelateParameter(guid),
						transientData.getUpdateGroupRemoveParameter(guid));
					
					// The changed workgroup is taken from the pre-sync state, so the returned
					// entity reflects membership before this update.
					Entity entityChanged = transientData.userInGroupState.getWorkgroupForGuid(guid);
					entitiesChanged.add(entityChanged);
					
					if (updateIsInOvertime())
					{
						perflog.finish();
						setIncomplete(true);
						return entitiesChanged;
					}
				}
				
				perflog.finish();
			}
			
			//update entities in ESP DB at 25 each
			
			transientData.buildUpdateEntitiesForPromotionsParameter(this.resolvedService);
			
			if (transientData.hasUpdateEntitiesForPromotionsParameter())
			{
				perflog.start("IdentityServiceUpdateDelegate.buildAndRunTransactions.updateEntitiesForPromotions");
				
				Collection<Entity> entitiesToUpdate = transientData.getUpdateEntitiesForPromotionsParameter();
				
				CoreServiceLog.debug("IDLOGIC: we have users to promote: " + entitiesToUpdate.size());
				
				Collection<Collection<Entity>> entityParticions = CollectionUtilities.partitionEntityCollection(entitiesToUpdate, 25);
				
				for (Collection<Entity> partition : entityParticions)
				{
					this.entityMgr.updateEntities(partition, this.creds);
					
					if (updateIsInOvertime())
					{
						perflog.finish();
						setIncomplete(true);
						return entitiesChanged;
					}
				}
			}
			
			//delete attributes of demoted users, skipping users that are about to be deleted
			
			transientData.buildDeleteAttributesForDemotionsParameter();
			
			if (transientData.hasDeleteAttributesForDemotionsParameter())
			{
				perflog.start("IdentityServiceUpdateDelegate.buildAndRunTransactions.deleteAttributesForDemotions");
				
				Collection<Entity> entToDel = transientData.getDeleteAttributesForDemotionsParameter();
				
				Collection<Entity> deletableEnts = null;
				
				// Users about to be deleted are left out of demotion, so no attributes are
				// stripped from an entity the delete phase removes anyway.
				if (this.resolvedService.deleteMissingUsersOnUpdate)
				{
					deletableEnts = new ArrayList<Entity>();
					
					Collection<String> deletableGuids = transientData.getUserGuidsToDeleteParameter();
					
					for (Entity checkEnt : entToDel)
					{
						if (false == deletableGuids.contains(checkEnt.getGUID()))
						{
							deletableEnts.add(checkEnt);
						}
					}
				}
				else
				{
					deletableEnts = entToDel;
				}
				
				if (null != deletableEnts && deletableEnts.size() > 0)
				{
					CoreServiceLog.debug("IDLOGIC: we have users to demote, ent-count: " + deletableEnts.size());
					for (Entity checkEnt : deletableEnts)
					{
						CoreServiceLog.debug(checkEnt.toXML(0));
						CoreServiceLog.debug("...User from database:");
						// Assumes every demoted entity is present in userInGroupState; debug
						// output pairs the new attribute set with the stored user.
						CoreServiceLog.debug(transientData.userInGroupState.getUserForGuid(checkEnt.getGUID()).toXML(0));
					}
					
					this.entityMgr.deleteAttributesFromEntities(deletableEnts, this.creds);
					
					if (updateIsInOvertime())
					{
						perflog.finish();
						setIncomplete(true);
						return entitiesChanged;
					}
				}
			}
			
			
			
			//delete users from UTS at 25x
			
			if (transientData.hasUserGuidsToDeleteParameter())
			{
				perflog.start("IdentityServiceUpdateDelegate.buildAndRunTransactions.deleteUsers");
				
				Collection<String> guidsToDelete = transientData.getUserGuidsToDeleteParameter();
				
				CoreServiceLog.debug("IDLOGIC: we have users to delete: " + guidsToDelete.size());
				
				Collection<Collection<String>> guidParticions = CollectionUtilities.partitionStringCollection(guidsToDelete, 25);
				
				for (Collection<String> partition : guidParticions)
				{
					this.getIdentityModel().deleteUsers(this.creds, partition);
					
					if (updateIsInOvertime())
					{
						perflog.finish();
						setIncomplete(true);
						return entitiesChanged;
					}
				}

				perflog.finish();
			}
			
			// Mapping changes are built only after the user phases, and the static flag decides
			// whether mappings whose DNs went missing are deleted.
			transientData.buildCreateAndUpdateIdentityMappingsParameters(getDeleteMappingsWithMissingDistinguishedNames());
			
			//create, update and delete mappings here
			
			if (transientData.hasCreateIdentityMappingsParameter())
			{
				CoreServiceLog.debug("IDLOGIC: we have mappings to create");
				
				perflog.start("IdentityServiceUpdateDelegate.buildAndRunTransactions.createIdentityMappings");
				
				this.entityMgr.getPersistor().getCrudIF().createIdentityMappings(transientData.getCreateIdentityMappingsParameter(), this.creds);

				perflog.finish();
				
				if (updateIsInOvertime())
				{
					setIncomplete(true);
					return entitiesChanged;
				}
			}
			
			if (transientData.hasUpdateIdentityMappingsParameter())
			{
				CoreServiceLog.debug("IDLOGIC: we have mappings to update.");
				
				Collection<IdentityMapping> mappingsToUpdate = transientData.getUpdateIdentityMappingsParameters();

				perflog.start("IdentityServiceUpdateDelegate.buildAndRunTransactions.updateIdentityMappings");
				
				for (IdentityMapping im : mappingsToUpdate)
				{
					this.entityMgr.getPersistor().getCrudIF().updateIdentityMapping(im, this.creds);
				}

				perflog.finish();
				
				if (updateIsInOvertime())
				{
					setIncomplete(true);
					return entitiesChanged;
				}
			}
			
			if (transientData.hasDeleteIdentityMappingsParameter())
			{
				CoreServiceLog.debug("IDLOGIC: we have mappings to delete.");
				perflog.start("IdentityServiceUpdateDelegate.buildAndRunTransactions.deleteIdentityMappings");
				entityMgr.getPersistor().getCrudIF().deleteIdentityMappings(transientData.getDeleteIdentityMappingsParameter(), this.creds);
				perflog.finish();
				
				if (updateIsInOvertime())
				{
					setIncomplete(true);
					return entitiesChanged;
				}
			}
			
			
			// When no phase ran out of time, every planned change has been applied and incomplete
			// stays as it was.
			return entitiesChanged;
		} finally {
			perflog.finallyFinish();
		}
	}
	
}
