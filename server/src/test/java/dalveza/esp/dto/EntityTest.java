/*
 * Exercises the Entity class as a test case: property setters and getters through the inherited
 * doSetMethodTest and doGetMethodTest helpers, version arithmetic in bumpVersion and checkVersion,
 * adding, removing, looking up and clearing Relations and Attributes, equality, and the copy
 * constructor. Each test builds its own Entity, either directly or from EntityFixtures,
 * AttributeFixtures and RelationFixtures, so tests share no state and can run in any order.
 * Expected exceptions are checked by catching them and returning early, with a fail call after the
 * try block that runs only when nothing was thrown.
 */
package dalveza.esp.dto;

import dalveza.esp.db.exception.EntityVersionMismatchException;
import dalveza.esp.dto.fixtures.AttributeFixtures;
import dalveza.esp.dto.fixtures.EntityFixtures;
import dalveza.esp.dto.fixtures.RelationFixtures;
import dalveza.esp.util.EspTestCase;
import dalveza.esp.util.UUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The doSetMethodTest and doGetMethodTest helpers and the SET_STRING_ARGS, SET_INTEGER_ARGS and
 * NULL values used below are inherited from EspTestCase; each helper call names the class, the
 * property and the property's type.
 */
public class EntityTest extends EspTestCase
{
  /** Constructor for EntityTest
   */
  public EntityTest( )
  {
    super( );
  }

  /**
   * Verify that setGUID() accepts a valid GUID.
   */
  public void testSetGUIDWithValidGUID( )
  {
    // The value is in canonical UUID text form: five hyphen-separated groups of 8, 4, 4, 4 and 12
    // hex digits.
    doSetMethodTest( Entity.class, "GUID", SET_STRING_ARGS, String.class, "2fac1234-31f8-11b4-a222-08002b34c003" );
  }

  /**
   * Verify that setGUID() rejects an invalid GUID.
   */
  public void testSetGUIDWithInvalidGUID( )
  {
    Entity e = new Entity( );
    try {
      // The value holds characters outside the hex-and-hyphen alphabet. Any exception is caught
      // and then asserted to be an IllegalArgumentException, so a different exception type still
      // fails the test.
      e.setGUID( "gtyihyb74ggh%^3*(asfe94?//!@23sjeb>." );
    } catch( Exception ex ) {
      assertTrue( ex instanceof IllegalArgumentException );
      return;
    }
    // Reached only if setGUID accepted the malformed value without throwing.
    fail( "" );
  }

  /**
   * The entityDef set and get tests pair up one to one, feeding the same eleven inputs to both
   * helpers: each letter case, digits, punctuation, whitespace, mixed words, the empty string and
   * null.
   */
  public void testSetEntityDefWithAlphaNumerical()
  {
    doSetMethodTest( Entity.class, "entityDef", SET_STRING_ARGS, String.class,
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890" );
  }

  public void testSetEntityDefWithAlphaNumericalWithSpecials()
  {
    // The Java escapes put one backslash and one double quote into the value, so with the other
    // marks it covers all 32 printable ASCII punctuation characters.
    doSetMethodTest( Entity.class, "entityDef", SET_STRING_ARGS, String.class,
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?" );
  }

  public void testSetEntityDefWithEmptyString()
  {
    doSetMethodTest( Entity.class, "entityDef", SET_STRING_ARGS, String.class, "" );
  }

  public void testSetEntityDefWithLowerLetters()
  {
    doSetMethodTest( Entity.class, "entityDef", SET_STRING_ARGS, String.class, "abcdefghijklmnopqrstuvwxyz" );
  }

  public void testSetEntityDefWithMixedLetters()
  {
    doSetMethodTest( Entity.class, "entityDef", SET_STRING_ARGS, String.class, "aBcDeFgHiJkLmNoPqRsTuVwXyZ" );
  }

  public void testSetEntityDefWithNull()
  {
    // NULL is the inherited null case for the property rather than a literal written here.
    doSetMethodTest( Entity.class, "entityDef", SET_STRING_ARGS, String.class, NULL );
  }

  public void testSetEntityDefWithNumbers()
  {
    doSetMethodTest( Entity.class, "entityDef", SET_STRING_ARGS, String.class, "1234567890" );
  }

  public void testSetEntityDefWithSpecialChars()
  {
    doSetMethodTest( Entity.class, "entityDef", SET_STRING_ARGS, String.class, "~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?" );
  }

  public void testSetEntityDefWithUpperLetters()
  {
    doSetMethodTest( Entity.class, "entityDef", SET_STRING_ARGS, String.class, "ABCDEFGHIJKLMNOPQRSTUVWXYZ" );
  }

  public void testSetEntityDefWithWhiteSpace()
  {
    // Space, tab, newline and carriage return in one value.
    doSetMethodTest( Entity.class, "entityDef", SET_STRING_ARGS, String.class, " \t\n\r" );
  }

  public void testSetEntityDefWithWordWithSpaces()
  {
    doSetMethodTest( Entity.class, "entityDef", SET_STRING_ARGS, String.class, "I make drawing FUN!" );
  }

  public void testGetEntityDefWithAlphaNumerical()
  {
    doGetMethodTest( Entity.class, "entityDef", String.class,
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890" );
  }

  public void testGetEntityDefWithAlphaNumericalWithSpecials()
  {
    doGetMethodTest( Entity.class, "entityDef", String.class,
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?" );
  }

  public void testGetEntityDefWithEmptyString()
  {
    doGetMethodTest( Entity.class, "entityDef", String.class, "" );
  }

  public void testGetEntityDefWithLowerLetters()
  {
    doGetMethodTest( Entity.class, "entityDef", String.class, "abcdefghijklmnopqrstuvwxyz" );
  }

  public void testGetEntityDefWithMixedLetters()
  {
    doGetMethodTest( Entity.class, "entityDef", String.class, "aBcDeFgHiJkLmNoPqRsTuVwXyZ" );
  }

  public void testGetEntityDefWithNull()
  {
    doGetMethodTest( Entity.class, "entityDef", String.class, NULL );
  }

  public void testGetEntityDefWithNumbers()
  {
    doGetMethodTest( Entity.class, "entityDef", String.class, "1234567890" );
  }

  public void testGetEntityDefWithSpecialChars()
  {
    doGetMethodTest( Entity.class, "entityDef", String.class, "~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?" );
  }

  public void testGetEntityDefWithUpperLetters()
  {
    doGetMethodTest( Entity.class, "entityDef", String.class, "ABCDEFGHIJKLMNOPQRSTUVWXYZ" );
  }

  public void testGetEntityDefWithWhiteSpace()
  {
    doGetMethodTest( Entity.class, "entityDef", String.class, " \t\n\r" );
  }

  public void testGetEntityDefWithWordWithSpaces()
  {
    doGetMethodTest( Entity.class, "entityDef", String.class, "I make drawing FUN!" );
  }

  public void testSetVersionWithNegative()
  {
    // Version is a boxed Integer, so the integer variants pass SET_INTEGER_ARGS and Integer.class;
    // negative, zero and positive values are all tried.
    doSetMethodTest( Entity.class, "version", SET_INTEGER_ARGS, Integer.class, new Integer( -689 ) );
  }

  public void testSetVersionWithZero()
  {
    doSetMethodTest( Entity.class, "version", SET_INTEGER_ARGS, Integer.class, new Integer( 0 ) );
  }

  public void testSetVersionWithPositive()
  {
    doSetMethodTest( Entity.class, "version", SET_INTEGER_ARGS, Integer.class, new Integer( 3865 ) );
  }

  public void testGetVersionWithNegative()
  {
    doGetMethodTest( Entity.class, "version", Integer.class, new Integer( -689 ) );
  }

  public void testGetVersionWithZero()
  {
    doGetMethodTest( Entity.class, "version", Integer.class, new Integer( 0 ) );
  }

  public void testGetVersionWithPositive()
  {
    doGetMethodTest( Entity.class, "version", Integer.class, new Integer( 3865 ) );
  }

  /**
   * bumpVersion adds one to the stored version: 1234 becomes 1235, read back through getVersion.
   */
  public void testBumpVersion( ) {
    Entity E = new Entity( );
    E.setVersion( new Integer( 1234 ) );
    E.bumpVersion( );
    assertTrue( E.getVersion( ).intValue( ) == 1235 );
  }

  /**
   * A fresh Entity has no version set, so bumpVersion is expected to throw NullPointerException;
   * the fail below is reached only if it returns normally.
   */
  public void testBumpNullVersion( ) {
    Entity E = new Entity( );
    try {
      E.bumpVersion( );
    } catch( NullPointerException e ) {
      return;
    }
    fail( "Expected a NullPointerException." );
  }

  public void testBumpMaxVersion( ) {
    Entity E = new Entity( );
    // At Integer.MAX_VALUE a plain increment would wrap to Integer.MIN_VALUE, so bumpVersion must
    // throw ArithmeticException instead of storing the wrapped value.
    E.setVersion( new Integer( Integer.MAX_VALUE ) );
    try {
      E.bumpVersion( );
    } catch( ArithmeticException e ) {
      return;
    }
    fail( "Expected an ArithmeticException." );
  }

  public void testBumpNegativeVersion( ) {
    Entity E = new Entity( );
    // Although -9876 plus one is -9875 with no overflow, the expected rule is that a negative
    // starting version is also refused with ArithmeticException.
    E.setVersion( new Integer( -9876 ) );
    try {
      E.bumpVersion( );
    } catch( ArithmeticException e ) {
      return;
    }
    fail( "Expected an ArithmeticException." );
  }

  public void testRemoveRelationWithExtantRelation( ) {
    Entity E = EntityFixtures.randomLegitEntity( );
    Relation R = RelationFixtures.randomLegitRelation( );
    // Adding then removing the same Relation must leave it absent from the collection view.
    E.addRelation( R );
    E.removeRelation( R );
    Collection relationsFromEntity = E.getRelationsAsCollection( );
    assertFalse( relationsFromEntity.contains( R ) );
  }

  public void testRemoveRelationWithNonexistantRelation( ) {
    Entity E = EntityFixtures.randomLegitEntity( );
    Relation R = RelationFixtures.randomLegitRelation( );
    E.removeRelation( R );
    Collection relationsFromEntity = E.getRelationsAsCollection( );
    // With nothing ever added, getRelationsAsCollection may return null, so the assertion accepts
    // either null or a collection lacking R; removing an unknown Relation must not throw.
    assertTrue( relationsFromEntity == null ||
                ! relationsFromEntity.contains( R ) );
  }

  public void testRemoveNullRelation( ) {
    Entity E = EntityFixtures.randomLegitEntity( );
    try {
      // A null Relation is rejected with IllegalArgumentException rather than being ignored like
      // an absent one.
      E.removeRelation( null );
    } catch( IllegalArgumentException e ) {
      return;
    }
    fail( "Expected IllegalArgumentException when removing null Relation." );
  }

  public void testRemoveOneRelationByName( ) {
    Entity E = EntityFixtures.randomLegitEntity( );
    Relation R = RelationFixtures.randomLegitRelation( );
    E.addRelation( R );
    // After removal by name, getRelationsByDefName must return an empty collection, not null,
    // since isEmpty is called on the result.
    E.removeRelationsWithName( R.getName( ) );
    Collection relationsWithNameFromEntity =
      E.getRelationsByDefName( R.getName( ) );
    assertTrue( relationsWithNameFromEntity.isEmpty( ) );
  }

  public void testRemoveSeveralRelationsByName( ) {
    Entity E = EntityFixtures.randomLegitEntity( );
    // Twelve Relations share the name foo, so a single removeRelationsWithName call must drop
    // every match, not just the first one found.
    for( int i = 0; i < 12; i++ ) {
      Relation R = RelationFixtures.randomLegitRelation( );
      R.setName( "foo" );
      E.addRelation( R );
    }
    E.removeRelationsWithName( "foo" );
    Collection relationsWithNameFromEntity =
      E.getRelationsByDefName( "foo" );
    assertTrue( relationsWithNameFromEntity.isEmpty( ) );
  }

  public void testSetAttributes( ) {
    Entity E = EntityFixtures.randomLegitEntity( );
    Attribute[] attributes = new Attribute[ 10 ];
    for( int i = 0; i < 10; i++ ) {
      attributes[ i ] = AttributeFixtures.randomLegitAttribute( );
    }
    E.setAttributes( attributes );
    // Contents are compared with containsAll in both directions, which ignores order; duplicate
    // entries on either side would not change the result.
    Collection attrsToSet = new ArrayList( );
    for( int i = 0; i < attributes.length; i++ ) {
      attrsToSet.add( attributes[ i ] );
    }
    Collection attrsFromEntity = E.getAttributesAsCollection( );
    assertTrue( attrsToSet.containsAll( attrsFromEntity ) );
    assertTrue( attrsFromEntity.containsAll( attrsToSet ) );
  }

  public void testSetAttributesNull( ) {
    Entity E = EntityFixtures.randomLegitEntity( );
    // A null array leaves the attribute collection view itself null, not an empty collection.
    E.setAttributes( null );
    Collection attrsFromEntity = E.getAttributesAsCollection( );
    assertTrue( attrsFromEntity == null );
  }

  public void testSetRelations( ) {
    Entity E = EntityFixtures.randomLegitEntity( );
    Relation[] relations = new Relation[ 10 ];
    for( int i = 0; i < 10; i++ ) {
      relations[ i ] = RelationFixtures.randomLegitRelation( );
    }
    E.setRelations( relations );
    Collection relsToSet = new ArrayList( );
    for( int i = 0; i < relations.length; i++ ) {
      relsToSet.add( relations[ i ] );
    }
    Collection relsFromEntity = E.getRelationsAsCollection( );
    assertTrue( relsToSet.containsAll( relsFromEntity ) );
    assertTrue( relsFromEntity.containsAll( relsToSet ) );
  }

  public void testSetRelationsNull( ) {
    Entity E = EntityFixtures.randomLegitEntity( );
    // Same rule for relations: setting a null array makes getRelationsAsCollection return null.
    E.setRelations( null );
    Collection relsFromEntity = E.getRelationsAsCollection( );
    assertTrue( relsFromEntity == null );
  }

  public void testEqualsSelf( ) {
    Entity a = EntityFixtures.randomLegitEntity( );
    // Reflexivity check; the message embeds the entity's toString output for diagnosis.
    assertTrue( "Entities expected to be equal: " + a + ", " + a, a.equals( a ) );
  }

  public void testEqualsAllNullFields( ) {
    // Two emptyEntity fixtures must compare equal in both directions, so equals has to treat
    // matching null fields as equal without throwing.
    Entity a1 = EntityFixtures.emptyEntity( );
    Entity a2 = EntityFixtures.emptyEntity( );
    assertTrue( "Entities expected to be equal: " + a1 + ", " + a2, a1.equals( a2 ) );
    assertTrue( "Entities expected to be equal: " + a1 + ", " + a2, a2.equals( a1 ) );
  }

  public void testEqualsSomeNullFields( ) {
    String s = "fhqwhgads";
    Entity a1 = new Entity( );
    Entity a2 = new Entity( );
    a1.setEntityDef( s );
    a2.setEntityDef( s );
    // Only entityDef and version are set, using the same String and Integer instances on both
    // sides; GUID, attributes and relations stay unset on both.
    Integer i = new Integer( 333 );
    a1.setVersion( i );
    a2.setVersion( i );
    assertTrue( "Entities expected to be equal: " + a1 + ", " + a2, a1.equals( a2 ) );
    assertTrue( "Entities expected to be equal: " + a1 + ", " + a2, a2.equals( a1 ) );
  }

  public void testEqualsNoNullFields( ) {
    String s = "fhqwhgads";
    Integer i = new Integer( 333 );
    String g = new UUID( ).toString( );
    Attribute t1 = AttributeFixtures.randomLegitAttribute( );
    Attribute t2 = AttributeFixtures.randomLegitAttribute( );
    Entity a1 = new Entity( );
    Entity a2 = new Entity( );
    a1.setVersion( i );
    a2.setVersion( i );
    a1.setEntityDef( s );
    a2.setEntityDef( s );
    a1.setGUID( g );
    a2.setGUID( g );
    // Both entities receive the same two Attribute objects in the same order, so this passes
    // whether or not equals cares about attribute order.
    a1.addAttribute( t1 );
    a1.addAttribute( t2 );
    a2.addAttribute( t1 );
    a2.addAttribute( t2 );
    assertTrue( "Entities expected to be equal: " + a1 + ", " + a2, a1.equals( a2 ) );
    assertTrue( "Entities expected to be equal: " + a1 + ", " + a2, a2.equals( a1 ) );
  }

  public void testNotEqualsSomeNullFields2( ) {
    String g1 = new UUID( ).toString( );
    String g2 = new UUID( ).toString( );
    Entity a1 = new Entity( );
    Entity a2 = new Entity( );
    // The entities differ only in GUID, and that alone must make them unequal both ways; the test
    // relies on the two UUID strings differing.
    a1.setGUID( g1 );
    a2.setGUID( g2 );
    assertFalse( "Entities not expected to be equal: " + a1 + ", " + a2, a1.equals( a2 ) );
    assertFalse( "Entities not expected to be equal: " + a1 + ", " + a2, a2.equals( a1 ) );
  }

  public void testVersionCheck( )
  {
    Entity e1 = new Entity( );
    e1.setVersion( new Integer( 0 ) );
    try {
      // Stored version 0 checked against 0 must not raise EntityVersionMismatchException and must
      // leave the stored version untouched.
      e1.checkVersion( new Integer( 0 ) );
    } catch( EntityVersionMismatchException e ) {
      fail( "Got unexpected EntityVersionMismatchException" );
    }
    assertTrue( "Version was changed unexpectedly",
        e1.getVersion( ).intValue( ) == 0 );
    try {
      // A requested version of -1 against stored 0 is also expected to pass without a mismatch
      // exception, and the stored version must still be 0 afterwards.
      e1.checkVersion( new Integer( -1 ) );
    } catch( EntityVersionMismatchException e ) {
      fail( "Got unexpected EntityVersionMismatchException" );
    }
    assertTrue( "Version wasunexpectedly changed",
        e1.getVersion( ).intValue( ) == 0 );
  }

  public void testGetAttributeForNullName( ) {
    Entity e = EntityFixtures.randomLegitEntity( );
    try {
      // The cast fixes the argument type so the call resolves to getAttribute(Attribute); a null
      // Attribute must raise IllegalArgumentException.
      e.getAttribute( ( Attribute ) null );
    } catch( IllegalArgumentException ex ) {
      return;
    }
    fail( );
  }

  public void testGetAttributeForNamePresent( ) {
    Entity e = EntityFixtures.randomLegitEntity( );
    Collection attrs = e.getAttributesAsCollection( );
    // These lookup tests need randomLegitEntity to carry at least one Attribute; an empty set
    // fails loudly instead of letting the loop pass with nothing checked.
    if( attrs.isEmpty( ) ) {
      fail( "Can't test if no Attributes" );
    }
    Iterator iter = attrs.iterator( );
    while( iter.hasNext( ) ) {
      Attribute attr = ( Attribute ) iter.next( );
      // Each stored Attribute must be found, and the returned object must be equal to the one
      // looked up.
      Attribute foundAttr = e.getAttribute( attr );
      if( foundAttr == null || ! foundAttr.equals( attr ) ) {
        fail( );
      }
    }
  }

  public void testGetAttributeForAttributeNotPresent( ) {
    Entity e = EntityFixtures.randomLegitEntity( );
    // A lookup for an unmatched name and value pair returns null rather than throwing.
    Attribute attr =
      e.getAttribute(
        new Attribute(
          "probably not an attr name",
          "probably not an attr val" ) );
    if( attr != null ) {
      fail( );
    }
  }

  public void testGetAttributeByNameAndValueNullName( ) {
    Entity e = EntityFixtures.randomLegitEntity( );
    try {
      // A null name is an argument error, unlike a null value in the next test.
      e.getAttribute( null, "qwerty" );
    } catch( IllegalArgumentException ex ) {
      return;
    }
    fail( );
  }

  public void testGetAttributeByNameAndValueNullValue( ) {
    Entity e = EntityFixtures.randomLegitEntity( );
    // A null value is not an error: the lookup just matches nothing and returns null.
    assertNull( e.getAttribute( "qwerty", null ) );
  }

  public void testGetAttributeByNameAndValueForNamePresent( ) {
    Entity e = EntityFixtures.randomLegitEntity( );
    Collection attrs = e.getAttributesAsCollection( );
    if( attrs.isEmpty( ) ) {
      fail( "Can't test if no Attributes" );
    }
    Iterator iter = attrs.iterator( );
    while( iter.hasNext( ) ) {
      Attribute attr = ( Attribute ) iter.next( );
      // Lookup by name and value together must find every stored Attribute.
      Attribute foundAttr = e.getAttribute( attr.getName( ), attr.getValue( ) );
      if( foundAttr == null || ! foundAttr.equals( attr ) ) {
        fail( );
      }
    }
  }

  public void testGetAttributeByNameAndValueForExtantNameNonexistantValueNotPresent( ) {
    Entity e = EntityFixtures.randomLegitEntity( );
    Collection attrs = e.getAttributesAsCollection( );
    if( attrs.isEmpty( ) ) {
      fail( "Can't test if no Attributes" );
    }
    Iterator iter = attrs.iterator( );
    while( iter.hasNext( ) ) {
      Attribute attr = ( Attribute ) iter.next( );
      // Matching the name alone is not enough: an Attribute whose value differs must not be
      // returned.
      Attribute foundAttr = e.getAttribute( attr.getName( ), "prolly not an extant value" );
      if( foundAttr != null ) {
        fail( );
      }
    }
  }

  public void testGetAttributeByNameAndValueForNonexistantNameExistantValueNotPresent( ) {
    Entity e = EntityFixtures.randomLegitEntity( );
    Collection attrs = e.getAttributesAsCollection( );
    if( attrs.isEmpty( ) ) {
      fail( "Can't test if no Attributes" );
    }
    Iterator iter = attrs.iterator( );
    while( iter.hasNext( ) ) {
      Attribute attr = ( Attribute ) iter.next( );
      // The converse case: a matching value under a different name must also yield null.
      Attribute foundAttr = e.getAttribute( "prolly not an extant name", attr.getValue( ) );
      if( foundAttr != null ) {
        fail( );
      }
    }
  }

  public void testGetRelationForNullRelation( ) {
    Entity e = EntityFixtures.randomLegitEntity( );
    try {
      e.getRelation( null );
    } catch( IllegalArgumentException ex ) {
      return;
    }
    fail( );
  }

  public void testGetRelationForNamePresent( ) {
    Entity e = EntityFixtures.randomLegitEntity( );
    // randomLegitEntity is not relied on to carry Relations, so three are added before the
    // collection is checked for emptiness.
    for( int i = 0; i < 3; i++ ) {
      Relation r = RelationFixtures.randomLegitRelation( );
      e.addRelation( r );
    }
    Collection rels = e.getRelationsAsCollection( );
    if( rels.isEmpty( ) ) {
      fail( "Can't test if no Relations" );
    }
    Iterator iter = rels.iterator( );
    while( iter.hasNext( ) ) {
      Relation rel = ( Relation ) iter.next( );
      Relation foundAttr = e.getRelation( rel );
      if( foundAttr == null || ! foundAttr.equals( rel ) ) {
        fail( );
      }
    }
  }

  public void testGetRelationForRelationNotPresent( ) {
    Entity e = EntityFixtures.randomLegitEntity( );
    // A freshly generated Relation that was never added must not be found.
    Relation rel = e.getRelation( RelationFixtures.randomLegitRelation( ) );
    if( rel != null ) {
      fail( );
    }
  }

  public void testGetRelationsByDefName( ) {
    Entity e = new Entity( );
    Relation r1 = RelationFixtures.randomLegitRelation( );
    Relation r2 = RelationFixtures.randomLegitRelation( );
    // r1 and r2 share a name while otherRelation gets a distinct one, so the first query must
    // return exactly two Relations and the second exactly one.
    r2.setName( r1.getName( ) );
    Relation otherRelation = RelationFixtures.randomLegitRelation( );
    otherRelation.setName( "testGetRelationsByDefName.other" );

    e.addRelation( r1 );
    e.addRelation( r2 );
    e.addRelation( otherRelation );

    Collection<Relation> rcoll = e.getRelationsByDefName( r1.getName( ) );
    assertNotNull( rcoll );
    assertTrue( rcoll.size( ) == 2 );
    assertTrue( rcoll.contains( r1 ) );
    assertTrue( rcoll.contains( r2 ) );
    assertFalse( rcoll.contains( otherRelation ) );

    rcoll = e.getRelationsByDefName( otherRelation.getName( ) );
    assertNotNull( rcoll );
    assertTrue( rcoll.size( ) == 1 );
    assertTrue( rcoll.contains( otherRelation ) );
  }

  public void testGetRelationTargetGuidsByDefName( ) {
    Entity e = new Entity( );
    Relation r1 = RelationFixtures.randomLegitRelation( );
    Relation r2 = RelationFixtures.randomLegitRelation( );
    r2.setName( r1.getName( ) );
    Relation otherRelation = RelationFixtures.randomLegitRelation( );
    otherRelation.setName( "testGetRelationsByDefName.other" );

    e.addRelation( r1 );
    e.addRelation( r2 );
    e.addRelation( otherRelation );

    // Same setup as the previous test, but the query returns each matching Relation's target
    // entity GUID instead of the Relation itself.
    Collection<String> targets = e.getRelationTargetGuidsByDefName( r1.getName( ) );
    assertNotNull( targets );
    assertTrue( targets.size( ) == 2 );
    assertTrue( targets.contains( r1.getTargetEntityGuid( ) ) );
    assertTrue( targets.contains( r2.getTargetEntityGuid( ) ) );
    assertFalse( targets.contains( otherRelation.getTargetEntityGuid( ) ) );

    targets = e.getRelationTargetGuidsByDefName( otherRelation.getName( ) );
    assertNotNull( targets );
    assertTrue( targets.size( ) == 1 );
    assertTrue( targets.contains( otherRelation.getTargetEntityGuid( ) ) );
  }

  public void testCopyConstructorNullDTO( ) {
    // The typed variable makes the call resolve to the Entity copy constructor; a null source must
    // throw IllegalArgumentException.
    Entity orig = null;
    try {
      new Entity( orig );
    } catch( IllegalArgumentException e ) {
      return;
    }
    fail( "Didn't get expected exception." );
  }

  public void testCopyConstructorEmptyDTO( ) {
    Entity orig = EntityFixtures.emptyEntity( );
    // Copying an entity whose fields are all null must yield an entity equal to it in both
    // directions.
    Entity copy = new Entity( orig );
    assertTrue( orig.equals( copy ) );
    assertTrue( copy.equals( orig ) );
  }

  public void testCopyConstructorRandomLegitDTO( ) {
    Entity orig = EntityFixtures.randomLegitEntity( );
    Entity copy = new Entity( orig );
    assertTrue( orig.equals( copy ) );
    assertTrue( copy.equals( orig ) );
  }

  public void testClearRelations( ) {
    // The collection passed in comes from a copy, not from the entity being cleared; after
    // clearing every listed Relation the entity's relation collection must be empty, not null.
    Entity entity = EntityFixtures.randomEntityWithAttributesAndRelations( );
    Entity copy = new Entity( entity );
    entity.clearRelations( copy.getRelationsAsCollection( ) );
    assertTrue( entity.getRelationsAsCollection( ).isEmpty( ) );
  }

  public void testClearAttributes( ) {
    Entity entity = EntityFixtures.randomEntityWithAttributesAndRelations( );
    Entity copy = new Entity( entity );
    // Same pattern for attributes: clearing every Attribute taken from the copy must leave an
    // empty, non-null collection.
    entity.clearAttributes( copy.getAttributesAsCollection( ) );
    assertTrue( entity.getAttributesAsCollection( ).isEmpty( ) );
  }
}
