package dalveza.esp.core.manager;

import dalveza.esp.dto.AccessControl;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Provides a standard cascade process for the resolution of a list of
 * <code>AccessControl</code>s for a given context action target.<p>
 * 
 * The <code>getUncascadedAccessControls()</code> method combines all of
 * the <code>AccessControl</code>s associated with the subject, its context
 * group and related roles, in that order.  The
 * <code>getCascadedAccessControls()</code> method additionally culls out
 * every <code>AccessControl</code> that duplicates an earlier one, ignoring
 * the <code>isGrant</code> property, so the first occurrence in the list
 * is kept.  The net result of this cascade model is essentially a union of
 * all possible <code>AccessControl</code>s for the context action target.<p>
 * 
 * See <code>AccessControlsCascadeStrategy</code> for more information.
 */
public class StandardAccessControlsCascadeStrategy 
	implements AccessControlsCascadeStrategy { 

	
	/**
	 * Returns a cascaded <code>List</code> of <code>AccessControl</code>s based on the
	 * list of <code>AccessControl</code>s that match any of the info
	 * that is passed into this method.
	 * @see dalveza.esp.core.manager.AccessControlsCascadeStrategy#getCascadedAccessControls(java.util.Map, java.util.Map, java.util.Map, java.util.Map, java.util.Map, java.util.Map)
	 */
	@Override
	public List<AccessControl> getCascadedAccessControls(Map<String, Set<AccessControl>> userSpecificAccessControls,
		Map<String, Set<AccessControl>> globalUserRoleAccessControls,
		Map<String, Set<AccessControl>> userInGroupContectAccessControls,
		Map<String, Set<AccessControl>> userInGroupContextRoleAccessControls,
		Map<String, Set<AccessControl>> groupAccessControls,
		Map<String, Set<AccessControl>> groupRoleAccessControls) {
		
		// Order matters because the cull keeps the first occurrence. An entry from an earlier map
		// wins over a later duplicate, even one with the opposite grant setting.
		List<AccessControl> retList = getUncascadedAccessControls(userSpecificAccessControls, 
			globalUserRoleAccessControls, 
			userInGroupContectAccessControls, 
			userInGroupContextRoleAccessControls, 
			groupAccessControls, 
			groupRoleAccessControls);

		// The cull works in place on the list built just above, so the caller's maps and sets are
		// left unchanged.
		cullDuplicateAccessControls(retList);
		return retList;
	}

	
	/**
	 * Returns a List of <code>AccessControl</code>s based on the ordering 
	 * inherent with the arguments of this method (user, user->role, etc). 
	 * Duplicate permissions will appear in doubles or higher multiples.
	 * @see dalveza.esp.core.manager.AccessControlsCascadeStrategy#getUncascadedAccessControls(java.util.Map, java.util.Map, java.util.Map, java.util.Map, java.util.Map, java.util.Map)
	 */
	@Override
	public List<AccessControl> getUncascadedAccessControls(Map<String, Set<AccessControl>> userSpecificAccessControls,
		Map<String, Set<AccessControl>> globalUserRoleAccessControls,
		Map<String, Set<AccessControl>> userInGroupContectAccessControls,
		Map<String, Set<AccessControl>> userInGroupContextRoleAccessControls,
		Map<String, Set<AccessControl>> groupAccessControls,
		Map<String, Set<AccessControl>> groupRoleAccessControls) {

		// The add order below sets the precedence used by the cull. Within one map, entries follow
		// that map's key order and each set's own iteration order.
		List<AccessControl> retList = new ArrayList<AccessControl>();
		addAccessControlsToListFromMap(retList, userSpecificAccessControls);
		addAccessControlsToListFromMap(retList, globalUserRoleAccessControls);
		addAccessControlsToListFromMap(retList, userInGroupContectAccessControls);
		addAccessControlsToListFromMap(retList, userInGroupContextRoleAccessControls);
		addAccessControlsToListFromMap(retList, groupAccessControls);
		addAccessControlsToListFromMap(retList, groupRoleAccessControls);
		return retList;
	}

	
	/**
	 * Adds all of the <code>AccessControl</code>s in the map to 
	 * the list.  Assumes that the map values are Set instances.
	 * 
	 * @param list
	 * @param map
	 */
	private void addAccessControlsToListFromMap(List<AccessControl> list, Map<String, Set<AccessControl>> map) {
		
		// A null map, or a key mapped to a null set, throws a NullPointerException. An empty map
		// adds nothing.
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			list.addAll(map.get(key));
		}
	}
	
	
	/**
	 * Removes every entry that duplicates an earlier entry in the
	 * list, keeping the first occurrence.
	 * 
	 * @param accessControlsList
	 */
	private void cullDuplicateAccessControls(List<AccessControl> accessControlsList) {
		
		// The size is read on every pass because the list shrinks. Entries at or before x are
		// never removed, so x stays valid.
		for (int x = 0; x < accessControlsList.size(); x++) {
			
			AccessControl acSource = accessControlsList.get(x);
			// When x is the last index, x+1 equals the size, which is allowed and yields an empty
			// iterator.
			ListIterator<AccessControl> iterTarget = accessControlsList.listIterator(x+1);
			
			while (iterTarget.hasNext()) {
				
				AccessControl acTarget = iterTarget.next();
				if (isDuplicate(acSource, acTarget)) {
					
					// Removing through the iterator, not the list, avoids a
					// ConcurrentModificationException and removes only positions after x.
					iterTarget.remove();
				}
			}
		}
	}
	
	
	/**
	 * Checks to see if ac1 and ac2 are effectively duplicates of each
	 * other, regardless of their isGrant setting.
	 * @param ac1
	 * @param ac2
	 * @return
	 * @throws IllegalArgumentException if ac1 or ac2 are null
	 */
	private boolean isDuplicate(AccessControl ac1, AccessControl ac2) {

		// A null entry in any of the input sets makes the cull throw here.
		if ((ac1 == null || ac2 == null)) {
			
			throw new IllegalArgumentException("ac1 and ac2 must both be non-null.");
		}

		// The GUID and the grant flag are not compared. A grant and a deny with the same subject,
		// action and target count as duplicates.
		boolean dupTargetScope = isDuplicateField(ac1.getTargetScope(), ac2.getTargetScope());
		boolean dupTargetDefname = isDuplicateField(ac1.getTargetDefName(), ac2.getTargetDefName());
		boolean dupTargetGuid = isDuplicateField(ac1.getTargetGuid(), ac2.getTargetGuid());
		boolean dupTargetGrantableAction = isDuplicateField(ac1.getTargetGrantableAction(), ac2.getTargetGrantableAction());
		boolean dupAction = isDuplicateField(ac1.getAction(), ac2.getAction());
		boolean dupSubject = isDuplicateField(ac1.getSubject(), ac2.getSubject());
		
		/*
		 * the fact that only certain target propoerties will be set
		 * is taken care of by the dbupTarget* values from above.
		 * here we just check all of these.  e.g. if wer're dealing 
		 * with grantableAction AccessControl ojects, 
		 * the dupTargetScope, dupTargetDefname and dupTargetGuid
		 * properties will all return true and they'll be ignored 
		 * since all values are null.
		 */
		boolean isDup = dupTargetScope && dupTargetDefname &&
			dupTargetGuid && dupTargetGrantableAction &&
			dupAction && dupSubject;
		
		return isDup;
	}
	
	
	/**
	 * Returns true if the passed f1 and f2 Strings
	 * are equal or both are null.
	 * @param f1
	 * @param f2
	 * @return
	 */
	private boolean isDuplicateField(String f1, String f2) {

		// Reference equality also covers the case where both are null.
		if (f1 == f2) {
			return true;
		}
		if (f1 == null || f2 == null) {
			return false;
		}
		return f1.equals(f2);
	}
	
}
