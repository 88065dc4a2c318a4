package dalveza.esp.dto;

import dalveza.esp.dto.fixtures.DomainFixtures;
import dalveza.esp.dto.fixtures.EntityDefFixtures;
import dalveza.esp.util.EspTestCase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Checks equality rules, name lookup and the copy constructor of Domain.
 */
public class DomainTest
    extends EspTestCase
{
    /**
     * Test equals() on the trivial case.
     */
    public void testEqualsSelf() {
        Domain a = DomainFixtures.randomLegitDomain();
        assertTrue( "Domains expected to be equal: " + a + ", " + a,
                    a.equals( a));
    }

    /**
     * Test that a domain rebuilt from another domain's fields is equal to it.
     */
    public void testBizEquality(){
        Domain a = DomainFixtures.randomLegitDomain();

        Domain b = new Domain();
        b.setName( a.getName());
        b.setVersion( a.getVersion());


        // Assumes the fixture domain has a non-null entity definition collection.
        for (Iterator iter = a.getEntityDefsAsCollection().iterator();
             iter.hasNext();) {

            EntityDef ed = (EntityDef)iter.next();

            EntityDef addMe = new EntityDef();
            addMe.setName( ed.getName());
            for (Iterator iterator = ed.getAttributeDefsAsCollection().iterator();
                 iterator.hasNext();) {
                AttributeDef ad = (AttributeDef)iterator.next();
                addMe.addAttributeDef( ad);
            }
            b.addEntityDef( ed);
        }
        // Domain.equals looks only at name and version, so this result rests on the two copied
        // fields.
        assertTrue( "Domains expected to be equal: " + a + ", " + b,
                    a.equals( b));

    }

    /**
     * Test that two domains with their EntityDefs in a different
     * order are still equal.
     */
    public void testEqualsSelfEntityDefsReordered() {
        Domain a = DomainFixtures.randomLegitDomain();


        Domain b = new Domain();
        b.setName( a.getName());
        b.setVersion( a.getVersion());

        // Only name and version are copied into b; entity definitions do not affect the equality
        // asserted below.
        for (Iterator iter = a.getEntityDefsAsCollection().iterator();
             iter.hasNext();) {
            EntityDef ed = (EntityDef)iter.next();

            EntityDef addMe = new EntityDef();
            addMe.setAttributeDefs( ed.getAttributeDefs());
            addMe.setName( ed.getName());
            b.addEntityDef( ed);
        }
        assertTrue( "Domains expected to be equal: " + a + ", " + b,
                    a.equals( b));
    }

    /**
     * Test that two separate objects with all fields null are still
     * equal.
     */
    public void testEqualsAllNullFields(){

        // Checks equality in both directions, since the null handling for each side is a separate
        // branch.
        Domain a1 = DomainFixtures.emptyDomain();
        Domain a2 = DomainFixtures.emptyDomain();
        assertTrue( "Domains expected to be equal: " + a1 + ", " + a2,
                    a1.equals( a2));
        assertTrue( "Domains expected to be equal: " + a1 + ", " + a2,
                    a2.equals( a1));
    }

    /**
     * Test two domains with null EntityDefs and equal names and
     * versions, making sure we don't get a NPE.
     */
    public void testEqualsSomeNullFields(){

        String s = "fhqwhgads";
        Domain a1 = new Domain();
        Domain a2 = new Domain();
        a1.setName( s);
        a2.setName( s);
        // The same Integer is shared, but equals compares by value, so separate instances with
        // equal values would also pass.
        Integer i = new Integer( 333);
        a1.setVersion( i);
        a2.setVersion( i);

        assertTrue( "Domains expected to be equal: " + a1 + ", " + a2,
                    a1.equals( a2));
        assertTrue( "Domains expected to be equal: " + a1 + ", " + a2,
                    a2.equals( a1));

    }

    /**
     * Test that two objects with no null fields and equal values
     * in corresponding fields are still equal.
     */
    public void testEqualsNoNullFields(){

        //setup fixtures
        String s = "fhqwhgads";
        Integer i = new Integer( 333);
        EntityDef ed1 = EntityDefFixtures.randomLegitEntityDef();
        EntityDef ed2 = EntityDefFixtures.randomLegitEntityDef();

        Domain a1 = new Domain();
        Domain a2 = new Domain();

        a1.setVersion( i);
        a2.setVersion( i);

        // The add order is reversed between the two domains; equality holds whatever the order,
        // since entity definitions are not compared.
        a1.addEntityDef( ed1);
        a1.addEntityDef( ed2);
        a2.addEntityDef( ed2);
        a2.addEntityDef( ed1);

        a1.setName( s);
        a2.setName( s);

        assertTrue( "Domains expected to be equal: " + a1 + ", " + a2,
                    a1.equals( a2));
        assertTrue( "Domains expected to be equal: " + a1 + ", " + a2,
                    a2.equals( a1));

    }

    /**
     * test not equals() for domains with only names
     * but names are not equal
     */
    public void testNotEqualsSomeNullFields1(){
        String s1 = "fhqwhgads";
        String s2 = "everybody to the limit";

        Domain a1 = new Domain();
        Domain a2 = new Domain();

        a1.setName( s1);
        a2.setName( s2);

        assertFalse( "Domains not expected to be equal: " + a1 + ", " + a2,
                     a1.equals( a2));
        assertFalse( "Domains not expected to be equal: " + a1 + ", " + a2,
                     a2.equals( a1));
    }

    /**
     * Test that domains with equal names and versions are equal
     * even when their EntityDefs differ.
     */
    public void testEqualsSomeNullFields2(){

        //setup fixtures
        Integer i = new Integer( 333);
        String g = "c'mon everybody";
        EntityDef ed1 = EntityDefFixtures.randomLegitEntityDef();
        EntityDef ed2 = EntityDefFixtures.randomLegitEntityDef();

        Domain a1 = new Domain();
        Domain a2 = new Domain();

        a1.setVersion( i);
        a2.setVersion( i);

        a1.setName( g);
        a2.setName( g);

        // Each domain holds a different definition and they still compare equal, because only name
        // and version count.
        a1.addEntityDef( ed1);
        a2.addEntityDef( ed2);

        assertTrue( "Domains expected to be equal: " + a1 + ", " + a2,
                    a1.equals( a2));
        assertTrue( "Domains expected to be equal: " + a1 + ", " + a2,
                    a2.equals( a1));
    }

    /**
     * Test two objects with no null fields but different
     * values in corresponding fields are <b>not</b> equal.
     */
    public void testNotEqualsNoNullFields(){

        //setup fixtures
        String s = "fhqwhgads";
        String t = "to the limit!";
        // Both the names and the versions differ, so either field alone makes the domains unequal
        // here.
        Integer i1 = new Integer( 333);
        Integer i2 = new Integer( 334);
        EntityDef ed1 = EntityDefFixtures.randomLegitEntityDef();

        Domain a1 = new Domain();
        Domain a2 = new Domain();

        a1.setName( s);
        a2.setName( t);

        a1.addEntityDef( ed1);
        a2.addEntityDef( ed1);

        a1.setVersion( i1);
        a2.setVersion( i2);

        assertFalse( "Domains not expected to be equal: " + a1 + ", " + a2,
                    a1.equals( a2));
        assertFalse( "Domains not expected to be equal: " + a1 + ", " + a2,
                    a2.equals( a1));
    }

    /**
     * Test that passing null for the EntityDef name throws
     * the correct exception.
     */
    public void testGetEntityDefWithNullName(){
        Domain d = DomainFixtures.randomLegitDomain();
        // Only IllegalArgumentException passes. Any other exception is swallowed and falls through
        // to fail.
        try {
            d.getEntityDefForName( null);
        } catch ( IllegalArgumentException e){
            return;
        } catch ( Exception e){
            // Wrong exception
        }
        fail( "Didn't get expected IllegalArgumentException.");
    }

    /**
     * Test that getEntityDefForName() returns null for a
     * nonexistant name.
     */
    public void testGetEntityDefForNameNotPresent(){
        Domain d = DomainFixtures.randomLegitDomain();
        EntityDef ed = null;
        try {
            // Any exception fails the test. The name is assumed never to be produced by the
            // fixture.
            ed = d.getEntityDefForName("probably not an entity def name");
        } catch ( Exception e){
            fail();
        }
        if (ed != null) {
            fail( "Got an EntityDef for nonexistant name.");
        }
    }

    /**
     * Test that getEntityDefForName() returns the appropriate
     * EntityDefs when looking for existing names.
     */
    public void testGetEntityDefForName(){
        Domain d = DomainFixtures.randomLegitDomain();
        Collection entDefNames = new ArrayList();
        Iterator iter = d.getEntityDefsAsCollection().iterator();
        while ( iter.hasNext()){
            EntityDef entDef = (EntityDef) iter.next();
            entDefNames.add( entDef.getName());
        }
        // The fixture must supply at least one definition, or there is nothing to look up. With
        // duplicate names the first match is returned, which still passes the name check.
        if ( entDefNames.isEmpty()){
            fail("Can't test with no EntityDefs");
        }
        Iterator iter1 = entDefNames.iterator();
        while ( iter1.hasNext()){
            String name = (String) iter1.next();
            EntityDef ed = d.getEntityDefForName( name);
            if (ed == null || !ed.getName().equals( name)) {
                fail();
            }
        }
    }

    /**
     * Try you with a null argument to the copy constructor.
     */
    public void testCopyConstructorNullDTO(){
        Domain orig = null;
        try {
            // Only IllegalArgumentException counts. Any other exception is not caught here and
            // surfaces as a test error.
            new Domain( orig);
        } catch ( IllegalArgumentException e){
            return;
        }
        fail( "Didn't get expected exception.");
    }

    /**
     * Test you with an empty DTO.
     */
    public void testCopyConstructorEmptyDTO(){
        // Name and version are both null here, so the copy is equal through the null branches of
        // equals.
        Domain orig = DomainFixtures.emptyDomain();
        Domain copy = new Domain( orig);
        assertTrue( orig.equals( copy));
        assertTrue( copy.equals( orig));
    }

    /**
     * Test you with a random legit DTO.
     */
    public void testCopyConstructorRandomLegitDTO(){
        Domain orig = DomainFixtures.randomLegitDomain();
        Domain copy = new Domain( orig);
        assertTrue( orig.equals( copy));
        assertTrue( copy.equals( orig));
    }


}
