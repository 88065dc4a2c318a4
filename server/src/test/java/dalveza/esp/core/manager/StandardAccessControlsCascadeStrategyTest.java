/*
 * Builds eighteen grant/deny pairs of AccessControl objects, spreads them over six context maps,
 * and checks how StandardAccessControlsCascadeStrategy concatenates and culls them. setUp puts one
 * half of every pair into the first three maps and the other half into the last three, so each
 * pair straddles the two halves of the combined list. testGetUncascadedAccessControls expects all
 * 36 entries, in six blocks of six, one block per map and in argument order.
 * testGetCascadedAccessControls expects only the 18 entries from the first three maps to survive.
 * validateMapInList does the block checks for both tests.
 */
package dalveza.esp.core.manager;

import dalveza.esp.dto.AccessControl;
import dalveza.esp.util.EspTestCase;
import dalveza.esp.util.UUID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *	Tests for the StandardAccessControlsCascadeStrategy class.
 */
public class StandardAccessControlsCascadeStrategyTest extends EspTestCase
{
	/**
	 * StandardAccessControlsCascadeStrategy declares no fields, so both tests run the same
	 * stateless concatenation and cull logic.
	 */
	StandardAccessControlsCascadeStrategy cascadeStrategy;

	/**
	 * The six maps follow the order of the strategy methods' six arguments; each gets two random
	 * GUID keys, and each key maps to a set of three AccessControls.
	 */
	Map<String, Set<AccessControl>> userSpecificAccessControls = null;
	Map<String, Set<AccessControl>> globalUserRoleAccessControls = null;
	Map<String, Set<AccessControl>> userInGroupContextAccessControls = null;
	Map<String, Set<AccessControl>> userInGroupContextRoleAccessControls = null;
	Map<String, Set<AccessControl>> groupAccessControls = null;
	Map<String, Set<AccessControl>> groupRoleAccessControls = null;

	/**
	 * Each NNDeny is copied from NNGrant, so a pair is one scenario seen once as a grant and once
	 * as a deny.
	 */
	AccessControl ac01Grant = null;
	AccessControl ac01Deny = null;
	AccessControl ac02Grant = null;
	AccessControl ac02Deny = null;
	AccessControl ac03Grant = null;
	AccessControl ac03Deny = null;
	AccessControl ac04Grant = null;
	AccessControl ac04Deny = null;
	AccessControl ac05Grant = null;
	AccessControl ac05Deny = null;
	AccessControl ac06Grant = null;
	AccessControl ac06Deny = null;
	AccessControl ac07Grant = null;
	AccessControl ac07Deny = null;
	AccessControl ac08Grant = null;
	AccessControl ac08Deny = null;
	AccessControl ac09Grant = null;
	AccessControl ac09Deny = null;
	AccessControl ac10Grant = null;
	AccessControl ac10Deny = null;
	AccessControl ac11Grant = null;
	AccessControl ac11Deny = null;
	AccessControl ac12Grant = null;
	AccessControl ac12Deny = null;
	AccessControl ac13Grant = null;
	AccessControl ac13Deny = null;
	AccessControl ac14Grant = null;
	AccessControl ac14Deny = null;
	AccessControl ac15Grant = null;
	AccessControl ac15Deny = null;
	AccessControl ac16Grant = null;
	AccessControl ac16Deny = null;
	AccessControl ac17Grant = null;
	AccessControl ac17Deny = null;
	AccessControl ac18Grant = null;
	AccessControl ac18Deny = null;


	/**
	 * Rebuilds every fixture: the strategy, eighteen grant/deny pairs, twelve sets of three and
	 * the six maps of two sets each.
	 */
	public void setUp() {

		cascadeStrategy = new StandardAccessControlsCascadeStrategy();

		// 2 scenario 1
		ac01Grant = new AccessControl();
		ac01Grant.setGUID(new UUID().toString());
		// Every scenario gets its own random subject, which keeps the scenarios apart because
		// isDuplicate compares subject along with the target fields.
		ac01Grant.setSubject(new UUID().toString());
		// Scenarios 1 to 18 go through different target setters (action, action with def name,
		// identity, both navigability setters and three grantable-action setters), so the cull is
		// exercised across those combinations of target fields.
		ac01Grant.setActionTarget(2);
		ac01Grant.setGrant(true);

		// The deny is copied from the grant and then given its own GUID and a false grant flag;
		// the cascaded test expects it to be culled as the grant's duplicate, since isDuplicate
		// ignores the grant flag and does not compare the GUID.
		ac01Deny = new AccessControl(ac01Grant);
		ac01Deny.setGUID(new UUID().toString());
		ac01Deny.setGrant(false);

		// 2 scenario 2
		ac02Grant = new AccessControl();
		ac02Grant.setGUID(new UUID().toString());
		ac02Grant.setSubject(new UUID().toString());
		// Scenarios 2 and 3 make the same call with different def names, so their targets differ
		// by def name as well as by subject.
		ac02Grant.setActionWithDefTarget(3, "esp.domain.somedomain1");
		ac02Grant.setGrant(true);

		ac02Deny = new AccessControl(ac02Grant);
		ac02Grant.setGUID(new UUID().toString());
		ac02Deny.setGrant(false);

		// 2 scenario 3
		ac03Grant = new AccessControl();
		ac03Grant.setGUID(new UUID().toString());
		ac03Grant.setSubject(new UUID().toString());
		ac03Grant.setActionWithDefTarget(3, "esp.domain.somedomain2");
		ac03Grant.setGrant(true);

		ac03Deny = new AccessControl(ac03Grant);
		ac03Grant.setGUID(new UUID().toString());
		ac03Deny.setGrant(false);

		// 2 scenario 4
		ac04Grant = new AccessControl();
		ac04Grant.setGUID(new UUID().toString());
		ac04Grant.setSubject(new UUID().toString());
		// Identity targets take a fresh random identifier, so scenarios 4 and 5 differ by that
		// identifier and by subject.
		ac04Grant.setIdentityTarget(6, new UUID().toString());
		ac04Grant.setGrant(true);

		ac04Deny = new AccessControl(ac04Grant);
		ac04Grant.setGUID(new UUID().toString());
		ac04Deny.setGrant(false);

		// 2 scenario 5
		ac05Grant = new AccessControl();
		ac05Grant.setGUID(new UUID().toString());
		ac05Grant.setSubject(new UUID().toString());
		ac05Grant.setIdentityTarget(6, new UUID().toString());
		ac05Grant.setGrant(true);

		ac05Deny = new AccessControl(ac05Grant);
		ac05Grant.setGUID(new UUID().toString());
		ac05Deny.setGrant(false);

		// 2 scenario 6
		ac06Grant = new AccessControl();
		ac06Grant.setGUID(new UUID().toString());
		ac06Grant.setSubject(new UUID().toString());
		// Scenarios 6 and 7 share a relation def name but get different random identifiers; 8 and
		// 9 repeat this with a second name, and 10 to 13 do the same through
		// setNavigabilityToTargetTarget.
		ac06Grant.setNavigabilityToSourceTarget(5, "esp.relationdef.name1", new UUID().toString());
		ac06Grant.setGrant(true);

		ac06Deny = new AccessControl(ac06Grant);
		ac06Grant.setGUID(new UUID().toString());
		ac06Deny.setGrant(false);

		// 2 scenario 7
		ac07Grant = new AccessControl();
		ac07Grant.setGUID(new UUID().toString());
		ac07Grant.setSubject(new UUID().toString());
		ac07Grant.setNavigabilityToSourceTarget(5, "esp.relationdef.name1", new UUID().toString());
		ac07Grant.setGrant(true);

		ac07Deny = new AccessControl(ac07Grant);
		ac07Grant.setGUID(new UUID().toString());
		ac07Deny.setGrant(false);

		// 2 scenario 8
		ac08Grant = new AccessControl();
		ac08Grant.setGUID(new UUID().toString());
		ac08Grant.setSubject(new UUID().toString());
		ac08Grant.setNavigabilityToSourceTarget(5, "esp.relationdef.name2", new UUID().toString());
		ac08Grant.setGrant(true);

		ac08Deny = new AccessControl(ac08Grant);
		ac08Grant.setGUID(new UUID().toString());
		ac08Deny.setGrant(false);

		// 2 scenario 9
		ac09Grant = new AccessControl();
		ac09Grant.setGUID(new UUID().toString());
		ac09Grant.setSubject(new UUID().toString());
		ac09Grant.setNavigabilityToSourceTarget(5, "esp.relationdef.name2", new UUID().toString());
		ac09Grant.setGrant(true);

		ac09Deny = new AccessControl(ac09Grant);
		ac09Grant.setGUID(new UUID().toString());
		ac09Deny.setGrant(false);

		// 2 scenario 10
		ac10Grant = new AccessControl();
		ac10Grant.setGUID(new UUID().toString());
		ac10Grant.setSubject(new UUID().toString());
		ac10Grant.setNavigabilityToTargetTarget(5, "esp.relationdef.name1", new UUID().toString());
		ac10Grant.setGrant(true);

		ac10Deny = new AccessControl(ac10Grant);
		ac10Grant.setGUID(new UUID().toString());
		ac10Deny.setGrant(false);

		// 2 scenario 11
		ac11Grant = new AccessControl();
		ac11Grant.setGUID(new UUID().toString());
		ac11Grant.setSubject(new UUID().toString());
		ac11Grant.setNavigabilityToTargetTarget(5, "esp.relationdef.name1", new UUID().toString());
		ac11Grant.setGrant(true);

		ac11Deny = new AccessControl(ac11Grant);
		ac11Grant.setGUID(new UUID().toString());
		ac11Deny.setGrant(false);

		// 2 scenario 12
		ac12Grant = new AccessControl();
		ac12Grant.setGUID(new UUID().toString());
		ac12Grant.setSubject(new UUID().toString());
		ac12Grant.setNavigabilityToTargetTarget(5, "esp.relationdef.name2", new UUID().toString());
		ac12Grant.setGrant(true);

		ac12Deny = new AccessControl(ac12Grant);
		ac12Grant.setGUID(new UUID().toString());
		ac12Deny.setGrant(false);

		// 2 scenario 13
		ac13Grant = new AccessControl();
		ac13Grant.setGUID(new UUID().toString());
		ac13Grant.setSubject(new UUID().toString());
		ac13Grant.setNavigabilityToTargetTarget(5, "esp.relationdef.name2", new UUID().toString());
		ac13Grant.setGrant(true);

		ac13Deny = new AccessControl(ac13Grant);
		ac13Grant.setGUID(new UUID().toString());
		ac13Deny.setGrant(false);

		// 2 scenario 14
		ac14Grant = new AccessControl();
		ac14Grant.setGUID(new UUID().toString());
		ac14Grant.setSubject(new UUID().toString());
		ac14Grant.setGrantableActionTarget(12, 2);
		ac14Grant.setGrant(true);

		ac14Deny = new AccessControl(ac14Grant);
		ac14Grant.setGUID(new UUID().toString());
		ac14Deny.setGrant(false);

		// 2 scenario 15
		ac15Grant = new AccessControl();
		ac15Grant.setGUID(new UUID().toString());
		ac15Grant.setSubject(new UUID().toString());
		ac15Grant.setGrantableActionWithDefTarget(12, 3, "esp.domain.somedomain1");
		ac15Grant.setGrant(true);

		ac15Deny = new AccessControl(ac15Grant);
		ac15Grant.setGUID(new UUID().toString());
		ac15Deny.setGrant(false);

		// 2 scenario 16
		ac16Grant = new AccessControl();
		ac16Grant.setGUID(new UUID().toString());
		ac16Grant.setSubject(new UUID().toString());
		ac16Grant.setGrantableActionWithDefTarget(12, 3, "esp.domain.somedomain2");
		ac16Grant.setGrant(true);

		ac16Deny = new AccessControl(ac16Grant);
		ac16Grant.setGUID(new UUID().toString());
		ac16Deny.setGrant(false);

		// 2 scenario 17
		ac17Grant = new AccessControl();
		ac17Grant.setGUID(new UUID().toString());
		ac17Grant.setSubject(new UUID().toString());
		ac17Grant.setGrantableActionIdentityTarget(12, 6, new UUID().toString());
		ac17Grant.setGrant(true);

		ac17Deny = new AccessControl(ac17Grant);
		ac17Grant.setGUID(new UUID().toString());
		ac17Deny.setGrant(false);

		// 2 scenario 18
		ac18Grant = new AccessControl();
		ac18Grant.setGUID(new UUID().toString());
		ac18Grant.setSubject(new UUID().toString());
		ac18Grant.setGrantableActionIdentityTarget(12, 6, new UUID().toString());
		ac18Grant.setGrant(true);

		ac18Deny = new AccessControl(ac18Grant);
		ac18Grant.setGUID(new UUID().toString());
		ac18Deny.setGrant(false);


		// HashMap does not fix key order, so the tests check membership within a block rather than
		// exact positions.
		userSpecificAccessControls = new HashMap<String, Set<AccessControl>>();
		globalUserRoleAccessControls = new HashMap<String, Set<AccessControl>>();
		userInGroupContextAccessControls = new HashMap<String, Set<AccessControl>>();
		userInGroupContextRoleAccessControls = new HashMap<String, Set<AccessControl>>();
		groupAccessControls = new HashMap<String, Set<AccessControl>>();
		groupRoleAccessControls = new HashMap<String, Set<AccessControl>>();

		String guid01 = new UUID().toString();
		String guid02 = new UUID().toString();
		String guid03 = new UUID().toString();
		String guid04 = new UUID().toString();
		String guid05 = new UUID().toString();
		String guid06 = new UUID().toString();
		String guid07 = new UUID().toString();
		String guid08 = new UUID().toString();
		String guid09 = new UUID().toString();
		String guid10 = new UUID().toString();
		String guid11 = new UUID().toString();
		String guid12 = new UUID().toString();

		// The size of 36 asserted later rests on every set keeping all three of its entries: 12
		// sets × 3 = 36.
		Set<AccessControl> set01 = new HashSet<AccessControl>();
		set01.add(ac01Grant);
		set01.add(ac02Deny);
		set01.add(ac03Grant);

		Set<AccessControl> set02 = new HashSet<AccessControl>();
		set02.add(ac04Deny);
		set02.add(ac05Grant);
		set02.add(ac06Deny);

		Set<AccessControl> set03 = new HashSet<AccessControl>();
		set03.add(ac07Grant);
		set03.add(ac08Deny);
		set03.add(ac09Grant);

		Set<AccessControl> set04 = new HashSet<AccessControl>();
		set04.add(ac10Deny);
		set04.add(ac11Grant);
		set04.add(ac12Deny);

		Set<AccessControl> set05 = new HashSet<AccessControl>();
		set05.add(ac13Grant);
		set05.add(ac14Deny);
		set05.add(ac15Grant);

		Set<AccessControl> set06 = new HashSet<AccessControl>();
		set06.add(ac16Deny);
		set06.add(ac17Grant);
		set06.add(ac18Deny);

		// Sets 07 to 12 hold the other halves of the pairs in sets 01 to 06, with grant and deny
		// swapped; set01 has 01Grant, 02Deny, 03Grant and set07 has 01Deny, 02Grant, 03Deny.
		Set<AccessControl> set07 = new HashSet<AccessControl>();
		set07.add(ac01Deny);
		set07.add(ac02Grant);
		set07.add(ac03Deny);

		Set<AccessControl> set08 = new HashSet<AccessControl>();
		set08.add(ac04Grant);
		set08.add(ac05Deny);
		set08.add(ac06Grant);

		Set<AccessControl> set09 = new HashSet<AccessControl>();
		set09.add(ac07Deny);
		set09.add(ac08Grant);
		set09.add(ac09Deny);

		Set<AccessControl> set10 = new HashSet<AccessControl>();
		set10.add(ac10Grant);
		set10.add(ac11Deny);
		set10.add(ac12Grant);

		Set<AccessControl> set11 = new HashSet<AccessControl>();
		set11.add(ac13Deny);
		set11.add(ac14Grant);
		set11.add(ac15Deny);

		Set<AccessControl> set12 = new HashSet<AccessControl>();
		set12.add(ac16Grant);
		set12.add(ac17Deny);
		set12.add(ac18Grant);

		// Sets 01 to 06 go into the first three maps and sets 07 to 12 into the last three, so the
		// first 18 uncascaded entries hold one half of every pair and the last 18 the other
		// halves.
		userSpecificAccessControls.put(guid01, set01);
		userSpecificAccessControls.put(guid02, set02);

		globalUserRoleAccessControls.put(guid03, set03);
		globalUserRoleAccessControls.put(guid04, set04);

		userInGroupContextAccessControls.put(guid05, set05);
		userInGroupContextAccessControls.put(guid06, set06);

		userInGroupContextRoleAccessControls.put(guid07, set07);
		userInGroupContextRoleAccessControls.put(guid08, set08);

		groupAccessControls.put(guid09, set09);
		groupAccessControls.put(guid10, set10);

		groupRoleAccessControls.put(guid11, set11);
		groupRoleAccessControls.put(guid12, set12);
	}



	public void testGetUncascadedAccessControls() {

		List<AccessControl> acs = cascadeStrategy.getUncascadedAccessControls(
			userSpecificAccessControls, globalUserRoleAccessControls,
			userInGroupContextAccessControls, userInGroupContextRoleAccessControls,
			groupAccessControls, groupRoleAccessControls);
		// No culling happens here, so all 36 entries come back, including both halves of every
		// pair.
		assertTrue(acs.size() == 36);

		// Each map contributes 2 sets × 3 = 6 entries, so the map in argument position n (counting
		// from 0) occupies indices 6n to 6n+5; the fourth map,
		// userInGroupContextRoleAccessControls, covers 18 to 23.
		validateMapInList(userSpecificAccessControls, acs, 0, 5);
		validateMapInList(globalUserRoleAccessControls, acs, 6, 11);
		validateMapInList(userInGroupContextAccessControls, acs, 12, 17);
		validateMapInList(userInGroupContextRoleAccessControls, acs, 18, 23);
		validateMapInList(groupAccessControls, acs, 24, 29);
		validateMapInList(groupRoleAccessControls, acs, 30, 35);

	}



	public void testGetCascadedAccessControls() {

		List<AccessControl> acs = cascadeStrategy.getCascadedAccessControls(
			userSpecificAccessControls, globalUserRoleAccessControls,
			userInGroupContextAccessControls, userInGroupContextRoleAccessControls,
			groupAccessControls, groupRoleAccessControls);
		// Trace for scenario 1: ac01Grant sits somewhere in 0–5 and ac01Deny in 18–23; when the
		// cull reaches ac01Grant it scans forward, matches ac01Deny on every compared field and
		// removes it. The same happens for all 18 pairs, leaving 36 − 18 = 18.
		assertTrue(acs.size() == 18);

		// Removals only hit entries after the one being scanned, so the 18 survivors keep their
		// original blocks 0–17; the last three maps have no entries left to check.
		validateMapInList(userSpecificAccessControls, acs, 0, 5);
		validateMapInList(globalUserRoleAccessControls, acs, 6, 11);
		validateMapInList(userInGroupContextAccessControls, acs, 12, 17);

	}



	/**
	 * Asserts that every AccessControl in every set of the map equals, by AccessControl.equals,
	 * some element of the list between startIndex and endIndex. It checks membership only, not
	 * that the range holds nothing else, so each test's size assertion is needed alongside it.
	 */
	private void validateMapInList(
		Map<String, Set<AccessControl>> map, List<AccessControl> list, int startIndex, int endIndex) {

		Set<String> keySet = map.keySet();
		Iterator<String> iter = keySet.iterator();
		Set<AccessControl> set;
		Iterator<AccessControl> acIter;
		while (iter.hasNext()) {

			String key = iter.next();
			set = map.get(key);
			acIter = set.iterator();
			while (acIter.hasNext()) {

				AccessControl ac = acIter.next();
				boolean found = false;
				// endIndex is inclusive, so callers pass the last index of a six-entry block, such
				// as 5 for the first block.
				for (int x = startIndex; x <= endIndex; x++) {

					if (list.get(x).equals(ac) == true) {

						found = true;
						break;
					}
				}
				// Fails once any AccessControl from the map is absent from its block, for example
				// if the maps were appended in another order.
				assertTrue(found);
			}
		}
	}
}
