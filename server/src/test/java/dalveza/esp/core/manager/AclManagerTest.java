/*
 * Tests AclManager.isActionAllowed, which takes a list of AccessControl entries, an integer action
 * code and eight further arguments, and returns whether the action is permitted. Most tests follow
 * one pattern: an empty list must give false, then a single entry whose action code matches
 * decides the outcome through its grant flag. Some tests go on to give the entry a def name or
 * guid and pass the same value in a fixed argument slot. Within a test one AccessControl object is
 * mutated and reused, so values set by earlier steps are still present in later calls. The manager
 * is built with a null persistor, and each check hands it the ACL list directly.
 */
package dalveza.esp.core.manager;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Entity;
import dalveza.esp.util.EspTestCase;

import java.util.Arrays;

public class AclManagerTest extends EspTestCase {

	/**
	 * Manager under test, rebuilt by setUp; no test changes it after construction.
	 */
	AclManager aclManager;

	public void setUp() {
		// The cast fixes the null argument's static type to PersistorIF, which decides the
		// constructor if more than one takes a single reference argument.
		aclManager = new AclManager((PersistorIF) null);
	}

	public void testAddDomain_allow() {
		AccessControl acl = new AccessControl();
		// With no entries the answer must be false, so having no matching grant counts as a denial
		// rather than as permission; the eight trailing arguments are all null.
		boolean result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] {}), 2, null, null, null, null, null,
				null, null, null);
		assertFalse(result);
		// The entry's action code is set to the same value passed as the second argument, 2, so
		// this entry applies to the call.
		acl.setActionInt(2);
		acl.setGrant(true);
		// A fresh list wrapping the one entry is built for each call; with a matching code and
		// grant true the expected result flips from false to true.
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 2, null, null, null, null, null,
				null, null, null);
		assertTrue(result);
	}

	/**
	 * Mirror of the allow test: a matching entry whose grant flag is false must give false, the
	 * same result as an empty list.
	 */
	public void testAddDomain_deny() {
		AccessControl acl = new AccessControl();
		boolean result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] {}), 2, null, null, null, null, null,
				null, null, null);
		assertFalse(result);
		acl.setActionInt(2);
		// Grant false is set explicitly rather than left at the object's default, so the test does
		// not depend on what that default is.
		acl.setGrant(false);
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 2, null, null, null, null, null,
				null, null, null);
		assertFalse(result);
	}

	public void testDelDomain_allow() {
		AccessControl acl = new AccessControl();
		boolean result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] {}), 3, null, null, null, null, null,
				null, null, null);
		assertFalse(result);
		acl.setActionInt(3);
		acl.setGrant(true);
		// The entry now names a target def, and the next call passes the identical string in the
		// third argument, so the expected true covers a def-name pairing as well as the bare code
		// match.
		acl.setTargetDefName("myDef");
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 3, "myDef", null, null, null, null,
				null, null, null);
		assertTrue(result);
	}

	public void testDelDomain_deny() {
		AccessControl acl = new AccessControl();
		boolean result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] {}), 3, null, null, null, null, null,
				null, null, null);
		assertFalse(result);
		acl.setActionInt(3);
		acl.setGrant(false);
		acl.setTargetDefName("myDef");
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 3, "myDef", null, null, null, null,
				null, null, null);
		assertFalse(result);
	}

	/**
	 * Checks code 4 with a bare entry, then switches the same object to code 3 with a def name.
	 */
	public void testAddAssets_allow() {
		AccessControl acl = new AccessControl();
		boolean result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] {}), 4, null, null, null, null, null,
				null, null, null);
		assertFalse(result);
		acl.setActionInt(4);
		acl.setGrant(true);
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 4, null, null, null, null, null,
				null, null, null);
		assertTrue(result);
		// The same object is reused with its code changed from 4 to 3; the earlier code 4 setting
		// no longer applies to this entry.
		acl.setActionInt(3);
		acl.setGrant(true);
		// Lower-case "mydef" is used here and in the call, so both sides match exactly; the code 3
		// tests use "myDef" on both sides.
		acl.setTargetDefName("mydef");
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 3, "mydef", null, null, null, null,
				null, null, null);
		assertTrue(result);
	}

	/**
	 * Deny counterpart: grant stays false through both the code 4 and the code 3 steps, and every
	 * call must return false.
	 */
	public void testAddAssets_deny() {
		AccessControl acl = new AccessControl();
		boolean result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] {}), 4, null, null, null, null, null,
				null, null, null);
		assertFalse(result);
		acl.setActionInt(4);
		acl.setGrant(false);
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 4, null, null, null, null, null,
				null, null, null);
		assertFalse(result);
		acl.setActionInt(3);
		acl.setGrant(false);
		acl.setTargetDefName("mydef");
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 3, "mydef", null, null, null, null,
				null, null, null);
		assertFalse(result);
	}

	/**
	 * Code 5 is checked first with a bare entry, then with the same entry carrying a def name.
	 */
	public void testAddEntites_allow() {
		AccessControl acl = new AccessControl();
		boolean result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] {}), 5, null, null, null, null, null,
				null, null, null);
		assertFalse(result);
		acl.setActionInt(5);
		acl.setGrant(true);
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 5, null, null, null, null, null,
				null, null, null);
		assertTrue(result);
		// Repeating code 5 and grant true changes nothing; the only new state is the def name, so
		// this step adds a matching third argument.
		acl.setActionInt(5);
		acl.setGrant(true);
		acl.setTargetDefName("mydef");
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 5, "mydef", null, null, null, null,
				null, null, null);
		assertTrue(result);
	}

	/**
	 * Deny counterpart for code 5: a false grant must win in both the bare and the def-name step.
	 */
	public void testAddEntities_deny() {
		AccessControl acl = new AccessControl();
		Entity entity = new Entity();

		boolean result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] {}), 5, null, null, null, null, null,
				null, null, null);
		assertFalse(result);
		acl.setActionInt(5);
		acl.setGrant(false);
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 5, null, null, null, null, null,
				null, null, null);
		assertFalse(result);
		acl.setActionInt(5);
		acl.setGrant(false);
		acl.setTargetDefName("mydef");
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 5, "mydef", null, null, null, null,
				null, null, null);
		assertFalse(result);
	}

	/**
	 * Code 6 is checked in three steps that add state to one entry: bare, then def name, then
	 * guid.
	 */
	public void testDelEntites_allow() {
		AccessControl acl = new AccessControl();
		boolean result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] {}), 6, null, null, null, null, null,
				null, null, null);
		assertFalse(result);
		acl.setActionInt(6);
		acl.setGrant(true);
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 6, null, null, null, null, null,
				null, null, null);
		assertTrue(result);
		acl.setActionInt(6);
		acl.setGrant(true);
		acl.setTargetDefName("mydef");
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 6, "mydef", null, null, null, null,
				null, null, null);
		assertTrue(result);
		acl.setActionInt(6);
		acl.setGrant(true);
		// The def name from the previous step is kept, so the entry now carries both "mydef" and
		// "myguid".
		acl.setTargetGuid("myguid");
		// The call supplies the def name in the third argument and the guid in the seventh,
		// matching the two values now set on the entry.
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 6, "mydef", null, null, null, "myguid",
				null, null, null);
		assertTrue(result);
	}

	/**
	 * Deny counterpart for code 6: grant stays false while def name and guid are added, and each
	 * step must return false.
	 */
	public void testDelEntities_deny() {
		AccessControl acl = new AccessControl();

		boolean result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] {}), 6, null, null, null, null, null,
				null, null, null);
		assertFalse(result);
		acl.setActionInt(6);
		acl.setGrant(false);
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 6, null, null, null, null, null,
				null, null, null);
		assertFalse(result);
		acl.setActionInt(6);
		acl.setGrant(false);
		acl.setTargetDefName("mydef");
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 6, "mydef", null, null, null, null,
				null, null, null);
		assertFalse(result);
		acl.setActionInt(6);
		acl.setGrant(false);
		// As in the allow test, the entry keeps "mydef" from the step before, so this call checks
		// a denial with both def name and guid present.
		acl.setTargetGuid("myguid");
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 6, "mydef", null, null, null, "myguid",
				null, null, null);
		assertFalse(result);
	}

	/**
	 * Code 8 follows the two-step pattern: a bare entry, then one with a def name passed in the
	 * third argument.
	 */
	public void testDelAttributes_allow() {
		AccessControl acl = new AccessControl();
		boolean result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] {}), 8, null, null, null, null, null,
				null, null, null);
		assertFalse(result);
		acl.setActionInt(8);
		acl.setGrant(true);
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 8, null, null, null, null, null,
				null, null, null);
		assertTrue(result);
		acl.setActionInt(8);
		acl.setGrant(true);
		acl.setTargetDefName("mydef");
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 8, "mydef", null, null, null, null,
				null, null, null);
		assertTrue(result);
	}

	/**
	 * Deny counterpart for code 8; a false grant must give false with or without the def name.
	 */
	public void testDelAttributes_deny() {
		AccessControl acl = new AccessControl();
		boolean result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] {}), 8, null, null, null, null, null,
				null, null, null);
		assertFalse(result);
		acl.setActionInt(8);
		acl.setGrant(false);
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 8, null, null, null, null, null,
				null, null, null);
		assertFalse(result);
		acl.setActionInt(8);
		acl.setGrant(false);
		acl.setTargetDefName("mydef");
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 8, "mydef", null, null, null, null,
				null, null, null);
		assertFalse(result);
	}

	/**
	 * Code 9 uses the same two-step pattern as code 8.
	 */
	public void testUpdateAttributes_allow() {
		AccessControl acl = new AccessControl();
		boolean result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] {}), 9, null, null, null, null, null,
				null, null, null);
		assertFalse(result);
		acl.setActionInt(9);
		acl.setGrant(true);
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 9, null, null, null, null, null,
				null, null, null);
		assertTrue(result);
		acl.setActionInt(9);
		acl.setGrant(true);
		acl.setTargetDefName("mydef");
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 9, "mydef", null, null, null, null,
				null, null, null);
		assertTrue(result);
	}

	/**
	 * Deny counterpart for code 9.
	 */
	public void testUpdateAttributes_deny() {
		AccessControl acl = new AccessControl();
		boolean result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] {}), 9, null, null, null, null, null,
				null, null, null);
		assertFalse(result);
		acl.setActionInt(9);
		acl.setGrant(false);
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 9, null, null, null, null, null,
				null, null, null);
		assertFalse(result);
		acl.setActionInt(9);
		acl.setGrant(false);
		acl.setTargetDefName("mydef");
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 9, "mydef", null, null, null, null,
				null, null, null);
		assertFalse(result);
	}

	/**
	 * Code 10 differs from the earlier def-name checks in which argument slot carries the def
	 * name.
	 */
	public void testAddRelations_allow() {
		AccessControl acl = new AccessControl();
		boolean result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] {}), 10, null, null, null, null, null, null, null, null);
		assertFalse(result);
		acl.setActionInt(10);
		acl.setGrant(true);
		result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 10, null, null, null, null, null, null, null, null);
		assertTrue(result);
		acl.setActionInt(10);
		acl.setGrant(true);
		acl.setTargetDefName("mydef");
		// Here "mydef" goes in the fourth argument and the third is null, unlike the calls for
		// codes 3, 5, 6, 8, 9, 12 and 14, which use the third; the test expects true with this
		// pairing.
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 10, null, "mydef", null, null, null, null,
				null, null);
		assertTrue(result);
	}

	/**
	 * Deny counterpart for code 10, using the same fourth-argument slot for the def name.
	 */
	public void testAddRelations_deny() {
		AccessControl acl = new AccessControl();
		boolean result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] {}), 10, null, null, null, null, null, null, null, null);
		assertFalse(result);
		acl.setActionInt(10);
		acl.setGrant(false);
		result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 10, null, null, null, null, null, null, null, null);
		assertFalse(result);
		acl.setActionInt(10);
		acl.setGrant(false);
		acl.setTargetDefName("mydef");
		// With grant false the result must stay false even though the def name lines up with the
		// fourth argument.
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 10, null, "mydef", null, null, null,
				null, null, null);
		assertFalse(result);
	}

	/**
	 * Code 11 repeats the code 10 layout, including the def name in the fourth argument.
	 */
	public void testDelRelations_allow() {
		AccessControl acl = new AccessControl();
		boolean result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] {}), 11, null, null, null, null, null, null, null, null);
		assertFalse(result);
		acl.setActionInt(11);
		acl.setGrant(true);
		result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 11, null, null, null, null, null, null, null, null);
		assertTrue(result);
		acl.setActionInt(11);
		acl.setGrant(true);
		acl.setTargetDefName("mydef");
		// As for code 10, the third argument is null and "mydef" is in the fourth.
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 11, null, "mydef", null, null, null,
				null, null, null);
		assertTrue(result);
	}

	/**
	 * Deny counterpart for code 11.
	 */
	public void testDelRelations_deny() {
		AccessControl acl = new AccessControl();
		boolean result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] {}), 11, null, null, null, null, null, null, null, null);
		assertFalse(result);
		acl.setActionInt(11);
		acl.setGrant(false);
		result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 11, null, null, null, null, null, null, null, null);
		assertFalse(result);
		acl.setActionInt(11);
		acl.setGrant(false);
		acl.setTargetDefName("mydef");
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 11, null, "mydef", null, null, null,
				null, null, null);
		assertFalse(result);
	}

	/**
	 * Code 12 goes through the same three steps as code 6: bare, def name, then def name plus
	 * guid.
	 */
	public void testAddAcl_allow() {
		AccessControl acl = new AccessControl();
		boolean result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] {}), 12, null, null, null, null, null, null, null, null);
		assertFalse(result);
		acl.setActionInt(12);
		acl.setGrant(true);
		result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 12, null, null, null, null, null, null, null, null);
		assertTrue(result);
		acl.setActionInt(12);
		acl.setGrant(true);
		acl.setTargetDefName("mydef");
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 12, "mydef", null, null, null, null,
				null, null, null);
		assertTrue(result);
		acl.setActionInt(12);
		acl.setGrant(true);
		acl.setTargetGuid("myguid");
		// Def name in the third argument and guid in the seventh, both matching values left on the
		// entry by this and the previous step.
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 12, "mydef", null, null, null, "myguid",
				null, null, null);
		assertTrue(result);
	}

	/**
	 * Deny counterpart for code 12; a false grant must give false at every step.
	 */
	public void testAddAcl_deny() {
		AccessControl acl = new AccessControl();
		boolean result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] {}), 12, null, null, null, null, null, null, null, null);
		assertFalse(result);
		acl.setActionInt(12);
		acl.setGrant(false);
		result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 12, null, null, null, null, null, null, null, null);
		assertFalse(result);
		acl.setActionInt(12);
		acl.setGrant(false);
		acl.setTargetDefName("mydef");
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 12, "mydef", null, null, null, null,
				null, null, null);
		assertFalse(result);
		acl.setActionInt(12);
		acl.setGrant(false);
		acl.setTargetGuid("myguid");
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 12, "mydef", null, null, null, "myguid",
				null, null, null);
		assertFalse(result);
	}

	/**
	 * Code 14 repeats the three-step pattern used for codes 6 and 12.
	 */
	public void testUpdateAcl_allow() {
		AccessControl acl = new AccessControl();
		boolean result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] {}), 14, null, null, null, null, null, null, null, null);
		assertFalse(result);
		acl.setActionInt(14);
		acl.setGrant(true);
		result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 14, null, null, null, null, null, null, null, null);
		assertTrue(result);
		acl.setActionInt(14);
		acl.setGrant(true);
		acl.setTargetDefName("mydef");
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 14, "mydef", null, null, null, null,
				null, null, null);
		assertTrue(result);
		acl.setActionInt(14);
		acl.setGrant(true);
		acl.setTargetGuid("myguid");
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 14, "mydef", null, null, null, "myguid",
				null, null, null);
		assertTrue(result);
	}

	/**
	 * Deny counterpart for code 14.
	 */
	public void testUpdateAcl_deny() {
		AccessControl acl = new AccessControl();
		boolean result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] {}), 14, null, null, null, null, null, null, null, null);
		assertFalse(result);
		acl.setActionInt(14);
		acl.setGrant(false);
		result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 14, null, null, null, null, null, null, null, null);
		assertFalse(result);
		acl.setActionInt(14);
		acl.setGrant(false);
		acl.setTargetDefName("mydef");
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 14, "mydef", null, null, null, null,
				null, null, null);
		assertFalse(result);
		acl.setActionInt(14);
		acl.setGrant(false);
		acl.setTargetGuid("myguid");
		result = aclManager.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 14, "mydef", null, null, null, "myguid",
				null, null, null);
		assertFalse(result);
	}

	/**
	 * Codes 17, 18 and 19 are checked only with bare entries: no def name or guid is set, and
	 * every argument after the action code is null.
	 */
	public void testDelectChanges_allow() {
		AccessControl acl = new AccessControl();
		boolean result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] {}), 17, null, null, null, null, null, null, null, null);
		assertFalse(result);
		acl.setActionInt(17);
		acl.setGrant(true);
		result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 17, null, null, null, null, null, null, null, null);
		assertTrue(result);
	}

	/**
	 * Deny counterpart for code 17: a matching entry with grant false must give false.
	 */
	public void testDeleteChanges_deny() {
		AccessControl acl = new AccessControl();
		boolean result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] {}), 17, null, null, null, null, null, null, null, null);
		assertFalse(result);
		acl.setActionInt(17);
		acl.setGrant(false);
		result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 17, null, null, null, null, null, null, null, null);
		assertFalse(result);
	}

	/**
	 * Code 18 with the bare two-step check.
	 */
	public void testForceLogouts_allow() {
		AccessControl acl = new AccessControl();
		boolean result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] {}), 18, null, null, null, null, null, null, null, null);
		assertFalse(result);
		acl.setActionInt(18);
		acl.setGrant(true);
		result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 18, null, null, null, null, null, null, null, null);
		assertTrue(result);
	}

	/**
	 * Deny counterpart for code 18.
	 */
	public void testForceLogouts_deny() {
		AccessControl acl = new AccessControl();
		boolean result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] {}), 18, null, null, null, null, null, null, null, null);
		assertFalse(result);
		acl.setActionInt(18);
		acl.setGrant(false);
		result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 18, null, null, null, null, null, null, null, null);
		assertFalse(result);
	}

	/**
	 * Code 19 with the bare two-step check.
	 */
	public void testGetLoginSessions_allow() {
		AccessControl acl = new AccessControl();
		boolean result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] {}), 19, null, null, null, null, null, null, null, null);
		assertFalse(result);
		acl.setActionInt(19);
		acl.setGrant(true);
		result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 19, null, null, null, null, null, null, null, null);
		assertTrue(result);
	}

	/**
	 * Deny counterpart for code 19.
	 */
	public void testGetLoginSessions_deny() {
		AccessControl acl = new AccessControl();
		boolean result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] {}), 19, null, null, null, null, null, null, null, null);
		assertFalse(result);
		acl.setActionInt(19);
		acl.setGrant(false);
		result = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 19, null, null, null, null, null, null, null, null);
		assertFalse(result);
	}

	/*
	 * An empty target grantable action must not block the grant.
	 */
	public void testEmptyTargetGrantableActionDoesNotBlockTheGrant() {
		// set the ACL
		AccessControl acl = new AccessControl();
		// Code 5 with grant true and nothing else set was already expected to be allowed in
		// testAddEntites_allow, so the empty-string grantable action is the only new setting.
		acl.setActionInt(5);
		acl.setGrant(true);
		// An empty string is set rather than leaving the field untouched, which separates this
		// case from an entry with no grantable action at all.
		acl.setTargetGrantableAction("");
		// now test. It should be granted: an empty target grantable
		// action is treated as a NULL
		boolean ret = aclManager
				.isActionAllowed(Arrays.asList(new AccessControl[] { acl }), 5, null, null, null, null, null, null, null, null);
		// All eight trailing arguments are null, so no argument supplies a value to pair with the
		// grantable action; true means the empty string did not make this entry fail to match.
		assertTrue(ret);
	}
}
