/*
 * Unit tests for the EntityDef data object: its equals behaviour, the length checks on name and
 * parentDef, adding, replacing and looking up relation definitions, looking up attribute
 * definitions, and the copy constructor. Most tests build their subject from EntityDefFixtures, so
 * their outcome depends on what the random fixture produces. Each test stands alone and builds
 * fresh objects, so no state is shared between them or needed in any order.
 */
package dalveza.esp.dto;

import dalveza.esp.dto.fixtures.AttributeDefFixtures;
import dalveza.esp.dto.fixtures.EntityDefFixtures;
import dalveza.esp.dto.fixtures.RelationDefFixtures;
import dalveza.esp.util.EspTestCase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class EntityDefTest extends EspTestCase {

  /**
   * Equals must be reflexive for a fully populated random definition.
   */
  public void testEqualsSelf() {
    EntityDef a = EntityDefFixtures.randomLegitEntityDef();
    assertTrue("EntityDefs expected to be equal: " +a +", " + a , a.equals(a));
  }

  /**
   * Two definitions with every field unset must compare equal in both directions, so equals has to
   * handle nulls on both sides without throwing.
   */
  public void testNotEqualsAllNullFields() {
    EntityDef a1 = EntityDefFixtures.emptyEntityDef();
    EntityDef a2 = EntityDefFixtures.emptyEntityDef();

    assertTrue("EntityDefs expected to be equal: " + a1 + ", " + a2, a1.equals(a2));
    assertTrue("EntityDefs expected to be equal: " + a1 + ", " + a2, a2.equals(a1));
  }

  /**
   * Only the name is set, to the same value on both sides; every other field stays null and must
   * not break equality.
   */
  public void testEqualsSomeNullFields() {
    String s = "fhqwhgads";
    EntityDef a1 = new EntityDef();
    EntityDef a2 = new EntityDef();

    a1.setName(s);
    a2.setName(s);

    assertTrue("EntityDefs expected to be equal: " + a1 + ", " + a2, a1.equals(a2));
    assertTrue("EntityDefs expected to be equal: " + a1 + ", " + a2, a2.equals(a1));
  }

  /**
   * Here a1 has a parentDef while a2 does not, and the two attribute defs are added in opposite
   * order; the test still asserts equality both ways, so as asserted, equals ignores this
   * parentDef difference and the order in which attribute defs were added.
   */
  public void testEqualsSomeOtherNullFields() {
    String s = "fhqwhgads";
    AttributeDef ad1 = AttributeDefFixtures.randomLegitAttributeDef();
    AttributeDef ad2 = AttributeDefFixtures.randomLegitAttributeDef();

    EntityDef a1 = new EntityDef();
    EntityDef a2 = new EntityDef();

    a1.setName(s);
    a1.setParentDef(s);

    a2.setName(s);

    a1.addAttributeDef(ad1);
    a1.addAttributeDef(ad2);

    a2.addAttributeDef(ad2);
    a2.addAttributeDef(ad1);

    assertTrue("EntityDefs expected to be equal: " + a1 + ", " + a2, a1.equals(a2));
    assertTrue("EntityDefs expected to be equal: " + a1 + ", " + a2, a2.equals(a1));
  }

  /**
   * Every field is set to identical values and attribute defs are added in the same order, the
   * plainest case of equality.
   */
  public void testEqualsNoNullFields() {
    String s = "fhqwhgads";
    AttributeDef ad1 = AttributeDefFixtures.randomLegitAttributeDef();
    AttributeDef ad2 = AttributeDefFixtures.randomLegitAttributeDef();

    EntityDef a1 = new EntityDef();
    EntityDef a2 = new EntityDef();

    a1.addAttributeDef(ad1);
    a1.addAttributeDef(ad2);

    a2.addAttributeDef(ad1);
    a2.addAttributeDef(ad2);

    a1.setName(s);
    a1.setParentDef(s);

    a2.setName(s);
    a2.setParentDef(s);

    assertTrue("EntityDefs expected to be equal: " + a1 + ", " + a2, a1.equals(a2));
    assertTrue("EntityDefs expected to be equal: " + a1 + ", " + a2, a2.equals(a1));
  }

  /**
   * A differing name alone must make the definitions unequal, checked in both directions to catch
   * an asymmetric equals.
   */
  public void testNotEqualsSomeNullFields1() {
    String s1 = "fhqwhgads";
    String s2 = "everybody to the limit";
    EntityDef a1 = new EntityDef();
    EntityDef a2 = new EntityDef();

    a1.setName(s1);
    a2.setName(s2);

    assertFalse("EntityDefs not expected to be equal: " + a1 + ", " + a2, a1.equals(a2));
    assertFalse("EntityDefs not expected to be equal: " + a1 + ", " + a2, a2.equals(a1));
  }

  /**
   * Both the name and the attribute set differ (a2 lacks ad2), so either difference is enough for
   * inequality.
   */
  public void testNotEqualsNoNullFields() {
    String s = "fhqwhgads";
    String t = "everybody to the limit";
    AttributeDef ad1 = AttributeDefFixtures.randomLegitAttributeDef();
    AttributeDef ad2 = AttributeDefFixtures.randomLegitAttributeDef();

    EntityDef a1 = new EntityDef();
    EntityDef a2 = new EntityDef();

    a1.setName(s);
    a2.setName(t);

    a1.addAttributeDef(ad1);
    a1.addAttributeDef(ad2);

    a2.addAttributeDef(ad1);

    assertFalse("EntityDefs not expected to be equal: " + a1 + ", " + a2, a1.equals(a2));
    assertFalse("EntityDefs not expected to be equal: " + a1 + ", " + a2, a2.equals(a1));
  }

  /**
   * Force a "Too long name" exception.
   */
  public void testSetLongName() {
    EntityDef ed = new EntityDef();
    // setName must reject this string, the alphabet repeated many times, with
    // IllegalArgumentException; returning from the catch passes the test, and any other outcome
    // falls through to fail.
    try {
      ed.setName("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ");
    } catch (IllegalArgumentException e) {
      return;
    }

    fail("Was able to set name to long string");
  }

  /**
   * Force a "Too long parentDef" exception.
   */
  public void testSetLongParentDef() {
    EntityDef ed = new EntityDef();
    // Same pattern as the name test, applied to setParentDef.
    try {
      ed.setParentDef("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ");
    } catch (IllegalArgumentException e) {
      return;
    }

    fail("Was able to set parentDef to long string");
  }

  /**
   * The collection view must never be null and must hold no null entries; an empty collection
   * passes trivially.
   */
  public void testGetRelationDefsAsCollection() {
    EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
    Collection relationDefs = ed.getRelationDefsAsCollection();
    assertTrue(relationDefs != null);

    Iterator iter = relationDefs.iterator();
    while (iter.hasNext()) {
      RelationDef rd = (RelationDef) iter.next();
      assertTrue(rd != null);
    }
  }

  /**
   * Array counterpart of the collection test: the array must be non-null and hold no null slots.
   */
  public void testGetRelationDefsAsArray() {
    EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
    RelationDef[] relationDefs = ed.getRelationDefs();
    assertTrue(relationDefs != null);

    for (int i=0; i<relationDefs.length; i++) {
      RelationDef rd = relationDefs[i];
      assertTrue(rd != null);
    }
  }

  /**
   * If any of the fixture's own relation defs stayed next to the ten new ones, the size would
   * exceed 10, so this asserts that setRelationDefs replaces the existing entries; contains relies
   * on RelationDef equality.
   */
  public void testSetLegalRelationDefs() {
    EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
    RelationDef[] rdsToAdd = new RelationDef[10];
    for (int i=0; i<rdsToAdd.length; i++) {
      rdsToAdd[i] = RelationDefFixtures.randomLegitRelationDef();
    }
    ed.setRelationDefs(rdsToAdd);

    Collection rds = ed.getRelationDefsAsCollection();
    assertTrue(rds.size() == rdsToAdd.length);
    for (int i=0; i<rdsToAdd.length; i++) {
      RelationDef rd = rdsToAdd[i];
      assertTrue(rds.contains(rd));
    }
  }

  /**
   * A single added relation def must then appear in the collection view.
   */
  public void testAddLegalRelationDef() {
    EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
    RelationDef rd = RelationDefFixtures.randomLegitRelationDef();
    ed.addRelationDef(rd);

    Collection rds = ed.getRelationDefsAsCollection();
    assertTrue(rds.contains(rd));
  }

  /**
   * Only containment is checked, not size, so the fixture's earlier relation defs may remain
   * alongside the ten added here.
   */
  public void testAddLegalRelationDefs() {
    EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
    Collection rds = new ArrayList();
    for (int i=0; i<10; i++) {
      RelationDef rd = RelationDefFixtures.randomLegitRelationDef();
      rds.add(rd);
    }
    ed.addRelationDefs(rds);

    Collection rdsFromEd = ed.getRelationDefsAsCollection();
    Iterator iter = rds.iterator();
    while (iter.hasNext()) {
      RelationDef rd = (RelationDef) iter.next();
      assertTrue(rdsFromEd.contains(rd));
    }
  }

  /**
   * The raw collection ends with a String, and addRelationDefs is expected to throw
   * ClassCastException on it; the test does not check what ed holds afterwards.
   */
  public void testAddIllegalRelationDefs() {
    EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
    Collection rds = new ArrayList();
    for (int i=0; i<10; i++) {
      RelationDef rd = RelationDefFixtures.randomLegitRelationDef();
      rds.add(rd);
    }
    rds.add("booyahkasha");
    try {
      ed.addRelationDefs(rds);
    } catch (ClassCastException e) {
      return;
    }
    fail("Was able to add a non-RelationDef to an EntityDef's realtionDefs.");
  }

  /**
   * A null relation name must be rejected with IllegalArgumentException rather than returning
   * null.
   */
  public void testGetRelationDefForNullName() {
    EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
    try {
      ed.getRelationDefForName(null);
    } catch (IllegalArgumentException e) {
      return;
    }
    fail();
  }

  /**
   * Names are gathered first, then each is looked up; the test fails outright when the fixture has
   * no relation defs, and it compares only names, so a different def with the same name would
   * still pass.
   */
  public void testGetRelationDefForNamePresent() {
    EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
    
    Collection relDefNames = new ArrayList();
    Iterator iter = ed.getRelationDefsAsCollection().iterator();
    while (iter.hasNext()) {
      RelationDef rd = (RelationDef) iter.next();
      relDefNames.add(rd.getRelationName());
    }

    if (relDefNames.isEmpty()) {
      fail("Can't test if no Relation Defs");
    }

    iter = relDefNames.iterator();
    while (iter.hasNext()) {
      String name = (String) iter.next();
      RelationDef relDef = ed.getRelationDefForName(name);

      if (relDef == null) {
        fail();
      }
      if (! name.equals(relDef.getRelationName())) {
        fail();
      }
    }


  }

  /**
   * Relies on the random fixture never producing this exact relation name.
   */
  public void testGetRelationDefForNameNotPresent() {
    EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
    RelationDef relDef = ed.getRelationDefForName("probably not a RelationDef name");
    if (relDef != null) {
      fail();
    }
  }

  /**
   * Lookup by name plus target must return a def equal to the one iterated; if two defs shared
   * both keys, they would have to be equal for this to pass.
   */
  public void testGetRelationDefForNameAndTargetEntityDefName() {
    EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
    Collection relDefs = ed.getRelationDefsAsCollection();
    Iterator iter = relDefs.iterator();
    while (iter.hasNext()) {
      RelationDef rd = (RelationDef) iter.next();
      String name = rd.getRelationName();
      String target = rd.getTargetEntityDefName();
      RelationDef relationDefFromEntityDef = ed.getRelationDef(name, target);
      assertTrue(relationDefFromEntityDef.equals(rd));
    }

  }

  /**
   * A name and target pair that matches nothing must yield null rather than an exception.
   */
  public void testGetRelationDefForNameAndTargetEntityDefNameNotPresent() {
    EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
    String name = "whatever";
    String target = "nevermind";
    RelationDef relationDefFromEntityDef = ed.getRelationDef(name, target);
    assertNull(relationDefFromEntityDef);
  }

  /**
   * Copying from a null original must throw IllegalArgumentException.
   */
  public void testCopyConstructorNullDTO() {
    EntityDef orig = null;
    try {
      EntityDef copy = new EntityDef(orig);
    } catch (IllegalArgumentException e) {
      return;
    }
    fail("Didn't get expected exception.");
  }

  /**
   * A copy of an all-null definition must compare equal to it both ways.
   */
  public void testCopyConstructorEmptyDTO() {
    EntityDef orig = EntityDefFixtures.emptyEntityDef();
    EntityDef copy = new EntityDef(orig);

    assertTrue(orig.equals(copy));
    assertTrue(copy.equals(orig));
  }

  /**
   * A copy of a fully populated definition must compare equal to it both ways.
   */
  public void testCopyConstructorRandomLegitDTO() {
    EntityDef orig = EntityDefFixtures.randomLegitEntityDef();
    EntityDef copy = new EntityDef(orig);
    assertTrue(orig.equals(copy));
    assertTrue(copy.equals(orig));
  }

  /**
   * Each attribute def found through the collection view must be returned, as an equal object, by
   * getAttributeDefForName with its own name.
   */
  public void testGetAttributeDefSuccess() {
    EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
    Collection ads = ed.getAttributeDefsAsCollection();
    Iterator iter = ads.iterator();
    while (iter.hasNext()) {
      AttributeDef ad = (AttributeDef) iter.next();
      AttributeDef adFromEd = ed.getAttributeDefForName(ad.getName());
      assertTrue(ad.equals(adFromEd));
    }
  }

  /**
   * getAttributeDef, a separate lookup from getAttributeDefForName, returns null for an unknown
   * name.
   */
  public void testGetAttributeDefFail() {
    EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
    AttributeDef ad = ed.getAttributeDef("i don't exist");
    assertNull(ad);
  }
  
  /**
   * getAttributeDef rejects a null name with IllegalArgumentException.
   */
  public void testGetAttributeDefWithNullName() {
    EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
    try {
      ed.getAttributeDef(null);
    } catch (IllegalArgumentException e) {
      return;
    }
    fail();
  }
  
  
}
