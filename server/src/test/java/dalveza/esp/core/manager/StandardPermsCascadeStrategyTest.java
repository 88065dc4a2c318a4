/*
 * Checks how StandardPermsCascadeStrategy merges a child permission list with a parent permission
 * list. Each test builds both lists with makeList, calls getCascadedPermissions with the child
 * first and the parent second, and compares the returned list with an expected list through
 * assertPermListsEqual. A list joins two fixtures from setUp: a default-permission fragment (none,
 * grant-all or deny-all) and a value fragment (none, all true, all false, or mixed) over the names
 * p1 to p4. The tests pair each of the twelve child shapes with each of the twelve parent shapes,
 * and one more test checks that permission-set name attributes are removed. The comparison sorts
 * both lists by attribute name, so the order of the strategy's output is never asserted.
 */
package dalveza.esp.core.manager;

import dalveza.esp.dto.Attribute;
import dalveza.esp.util.EspTestCase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The expected lists encode one rule set. If the child has a default-permission attribute, the
 * result keeps only the child's default and the child's own values, whatever the parent holds. If
 * the child has none, the parent's default is adopted and the child's values replace parent values
 * of the same name. The surviving values are then filtered: under grant-all only false entries
 * remain, under deny-all only true entries remain, and with no default every entry remains. For
 * example, child PnVm with parent PdVt gives deny-all plus p1 and p3, the child's two true
 * entries.
 */
public class StandardPermsCascadeStrategyTest extends EspTestCase
{
   /**
    * Created in setUp. Every test calls getCascadedPermissions on it with the child list as the
    * first argument, the parent list as the second, and null for the last four.
    */
   StandardPermsCascadeStrategy cascadeStrategy;
   /**
    * The V fields are value fragments over the names p1 to p4. Vn is empty, Vt is all true, Vf is
    * all false, and Vm is true at p1 and p3 and false at p2 and p4. Each value has its own mix of
    * letter case.
    */
   List permListVn;
   List permListVt;
   List permListVf;
   List permListVm;
   /**
    * The P fields are default-permission fragments. Pn has no such attribute, Pg has a mixed-case
    * grant-all value and Pd has a mixed-case deny-all value. The expected results treat the
    * mixed-case values as grant-all and deny-all.
    */
   List permPn;
   List permPg;
   List permPd;
   /**
    * The resultList fields are the value part of an expected outcome. Each test puts the default
    * fragment it expects to survive in front of one of them.
    */
   List resultListEmpty;
   /**
    * Same names and spellings as permListVt. It matches a result whose true entries come from a Vt
    * fragment on either side, because both Vt fragments are spelled alike.
    */
   List resultListAllTrue;
   List resultListAllFalse;
   List resultListEvenTrueOddFalse;
   /**
    * Same four entries and spellings as permListVm. It is expected whenever the mixed values
    * survive without a default to filter them.
    */
   List resultListEvenFalseOddTrue;
   /**
    * The true half of permListVm (p1 and p3), spelled as there. It is expected when a deny-all
    * default drops the false entries of Vm.
    */
   List resultListOddTrue;
   List resultListOddFalse;
   List resultListEvenTrue;
   /**
    * The false half of permListVm (p2 and p4). It is expected when a grant-all default drops the
    * true entries of Vm.
    */
   List resultListEvenFalse;

   /**
    * Builds fresh fixture lists. The tests hand the strategy copies made by makeList rather than
    * these lists, and the sort helper only reorders those copies, so the fixture order stays as
    * written here.
    */
   public void setUp()
   {
      cascadeStrategy = new StandardPermsCascadeStrategy();

      // An empty list stands for a permission set with no default-permission attribute. makeList
      // then yields only the value fragment.
      permPn = new ArrayList();

      permPg = new ArrayList();
      // The expectations treat this mixed-case value as grant-all: under it, only false entries
      // stay in a result.
      permPg.add(new Attribute("esp.permset.default-permission", "gRaNt-aLl"));

      permPd = new ArrayList();
      // The mirror of permPg. Under this deny-all value, only true entries stay in a result.
      permPd.add(new Attribute("esp.permset.default-permission", "DeNy-AlL"));

      permListVn = new ArrayList();

      permListVt = new ArrayList();
      // Each true value uses a different letter case. The expected lists repeat these exact
      // spellings, so a result must carry the strings the inputs supplied.
      permListVt.add(new Attribute("p1", "true"));
      permListVt.add(new Attribute("p2", "tRUe"));
      permListVt.add(new Attribute("p3", "TruE"));
      permListVt.add(new Attribute("p4", "TRUE"));

      permListVf = new ArrayList();
      // All-false counterpart of permListVt, again with a different case for each name.
      permListVf.add(new Attribute("p1", "false"));
      permListVf.add(new Attribute("p2", "fALse"));
      permListVf.add(new Attribute("p3", "falSE"));
      permListVf.add(new Attribute("p4", "FALSE"));

      permListVm = new ArrayList();
      // True at the odd-numbered names and false at the even-numbered ones. One test can then show
      // both the kept half and the dropped half under a default.
      permListVm.add(new Attribute("p1", "TRue"));
      permListVm.add(new Attribute("p2", "FAlse"));
      permListVm.add(new Attribute("p3", "trUE"));
      permListVm.add(new Attribute("p4", "faLSE"));

      // Expected value part when every value was filtered out, or none existed on either side.
      resultListEmpty = new ArrayList();

      resultListAllTrue = new ArrayList();
      // Copies permListVt spelling by spelling. Whichever list supplies the surviving true values,
      // the strings agree.
      resultListAllTrue.add(new Attribute("p1", "true"));
      resultListAllTrue.add(new Attribute("p2", "tRUe"));
      resultListAllTrue.add(new Attribute("p3", "TruE"));
      resultListAllTrue.add(new Attribute("p4", "TRUE"));

      resultListAllFalse = new ArrayList();
      // Copies permListVf spelling by spelling, for outcomes where all four false entries survive.
      resultListAllFalse.add(new Attribute("p1", "false"));
      resultListAllFalse.add(new Attribute("p2", "fALse"));
      resultListAllFalse.add(new Attribute("p3", "falSE"));
      resultListAllFalse.add(new Attribute("p4", "FALSE"));

      resultListEvenTrueOddFalse = new ArrayList();
      resultListEvenTrueOddFalse.add(new Attribute("p1", "FAlse"));
      resultListEvenTrueOddFalse.add(new Attribute("p2", "TRue"));
      resultListEvenTrueOddFalse.add(new Attribute("p3", "faLSE"));
      resultListEvenTrueOddFalse.add(new Attribute("p4", "trUE"));

      resultListEvenFalseOddTrue = new ArrayList();
      // Same four attributes as permListVm, in the same order and case.
      resultListEvenFalseOddTrue.add(new Attribute("p1", "TRue"));
      resultListEvenFalseOddTrue.add(new Attribute("p2", "FAlse"));
      resultListEvenFalseOddTrue.add(new Attribute("p3", "trUE"));
      resultListEvenFalseOddTrue.add(new Attribute("p4", "faLSE"));

      resultListOddTrue = new ArrayList();
      // p1 and p3 with the spellings used in permListVm, so they match true entries that come from
      // a Vm fragment.
      resultListOddTrue.add(new Attribute("p1", "TRue"));
      resultListOddTrue.add(new Attribute("p3", "trUE"));

      resultListOddFalse = new ArrayList();
      resultListOddFalse.add(new Attribute("p1", "FAlse"));
      resultListOddFalse.add(new Attribute("p3", "faLSE"));

      resultListEvenTrue = new ArrayList();
      resultListEvenTrue.add(new Attribute("p2", "TRue"));
      resultListEvenTrue.add(new Attribute("p4", "trUE"));

      resultListEvenFalse = new ArrayList();
      // p2 and p4 with the spellings used in permListVm, so they match the false entries of a Vm
      // fragment that survive grant-all.
      resultListEvenFalse.add(new Attribute("p2", "FAlse"));
      resultListEvenFalse.add(new Attribute("p4", "faLSE"));
   }

   /**
    * This makes sure that attributes named "esp.permset.name" are stripped from the combined list.
    */
   public void testPermsetNameStripped()
   {
      // The two name attributes carry different values. The assertions can then check that neither
      // the child's nor the parent's name attribute reaches the result.
      Attribute permsetName1 = new Attribute("esp.permset.name", "bob");
      Attribute permsetName2 = new Attribute("esp.permset.name", "dave");

      List list1 = new ArrayList();
      list1.add(permsetName1);
      // p1 is listed twice with the same value. The test does not assert how duplicates are
      // merged; it only checks that name attributes are removed.
      list1.add(new Attribute("p1", "false"));
      list1.add(new Attribute("p1", "false"));
      list1.add(new Attribute("p2", "fALse"));
      list1.add(new Attribute("p3", "falSE"));
      list1.add(new Attribute("p4", "FALSE"));

      // The parent mirrors the child except for the name value, so the permission values give no
      // conflict to resolve.
      List list2 = new ArrayList();
      list2.add(permsetName2);
      list2.add(new Attribute("p1", "false"));
      list2.add(new Attribute("p1", "false"));
      list2.add(new Attribute("p2", "fALse"));
      list2.add(new Attribute("p3", "falSE"));
      list2.add(new Attribute("p4", "FALSE"));

      // These checks confirm that contains finds the name attributes, through Attribute equality,
      // before the call. The same lookup is later applied to the result, so a passing assertFalse
      // then means the name was removed and not merely unmatched.
      assertTrue(list1.contains(permsetName1));
      assertTrue(list2.contains(permsetName2));

      // Neither list has a default-permission attribute, so this takes the path where the child
      // would adopt the parent's default. The four trailing arguments are null, as in every other
      // test here.
      List result = cascadeStrategy.getCascadedPermissions(list1, list2, null, null, null, null);

      // Only the absence of the names is checked; the test leaves the rest of the result
      // unchecked.
      assertFalse(result.contains(permsetName1));
      assertFalse(result.contains(permsetName2));
   }

   // Tests for Pn, Vn
   public void testPnVn_PnVn()
   {
      // Both lists are empty. The expectation is an empty result, so the call must still return a
      // non-null list when there is nothing to cascade.
      List childList = makeList(permPn, permListVn);
      List parentList = makeList(permPn, permListVn);

      // Every matrix test makes this same call; only the two lists change.
      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      // Checked first so that a null result fails as a clear assertion, not as a
      // NullPointerException inside the sort helper.
      assertNotNull(result);
      // Expected default fragment followed by expected values. assertPermListsEqual sorts before
      // comparing, so this order need not match the result's.
      assertPermListsEqual(result, makeList(permPn, resultListEmpty));
   }

   /**
    * The child has no default and no values, so the parent's values pass through unchanged: the
    * four true entries of the parent.
    */
   public void testPnVn_PnVt()
   {
      List childList = makeList(permPn, permListVn);
      List parentList = makeList(permPn, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPn, resultListAllTrue));
   }

   /**
    * Still no default on either side, so nothing is filtered and the parent's four false values
    * appear as they are.
    */
   public void testPnVn_PnVf()
   {
      List childList = makeList(permPn, permListVn);
      List parentList = makeList(permPn, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPn, resultListAllFalse));
   }

   /**
    * With no default anywhere, all four mixed parent entries survive: p1 and p3 true, p2 and p4
    * false.
    */
   public void testPnVn_PnVm()
   {
      List childList = makeList(permPn, permListVn);
      List parentList = makeList(permPn, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPn, resultListEvenFalseOddTrue));
   }

   /**
    * The child adopts the parent's grant-all default. The parent has no values, so only the
    * default attribute remains.
    */
   public void testPnVn_PgVn()
   {
      List childList = makeList(permPn, permListVn);
      List parentList = makeList(permPg, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   /**
    * The grant-all adopted from the parent drops every true entry. The four true parent values
    * vanish and only the default is left.
    */
   public void testPnVn_PgVt()
   {
      List childList = makeList(permPn, permListVn);
      List parentList = makeList(permPg, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   /**
    * Under the adopted grant-all, false entries stay, so all four parent values appear beside the
    * default.
    */
   public void testPnVn_PgVf()
   {
      List childList = makeList(permPn, permListVn);
      List parentList = makeList(permPg, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListAllFalse));
   }

   /**
    * Trace: the parent has p1 true, p2 false, p3 true, p4 false under grant-all. The true entries
    * are dropped, leaving p2 and p4 false, which is resultListEvenFalse.
    */
   public void testPnVn_PgVm()
   {
      List childList = makeList(permPn, permListVn);
      List parentList = makeList(permPg, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEvenFalse));
   }

   /**
    * The adopted deny-all appears alone, since neither side has values to keep.
    */
   public void testPnVn_PdVn()
   {
      List childList = makeList(permPn, permListVn);
      List parentList = makeList(permPd, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   /**
    * Deny-all is the mirror case: true entries stay, so all four true parent values survive with
    * the default.
    */
   public void testPnVn_PdVt()
   {
      List childList = makeList(permPn, permListVn);
      List parentList = makeList(permPd, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListAllTrue));
   }

   /**
    * Under deny-all every false parent value is dropped, leaving only the default attribute.
    */
   public void testPnVn_PdVf()
   {
      List childList = makeList(permPn, permListVn);
      List parentList = makeList(permPd, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   /**
    * Trace: of the parent's mixed values, deny-all keeps p1 and p3 (true) and drops p2 and p4
    * (false), giving resultListOddTrue.
    */
   public void testPnVn_PdVm()
   {
      List childList = makeList(permPn, permListVn);
      List parentList = makeList(permPd, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListOddTrue));
   }

   // Tests for Pn, Vt
   public void testPnVt_PnVn()
   {
      // Only the child has values and no default exists on either side, so all four true entries
      // pass through.
      List childList = makeList(permPn, permListVt);
      List parentList = makeList(permPn, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPn, resultListAllTrue));
   }

   public void testPnVt_PnVt()
   {
      List childList = makeList(permPn, permListVt);
      List parentList = makeList(permPn, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPn, resultListAllTrue));
   }

   /**
    * The child's true values replace the parent's false ones name by name, so no parent value
    * appears. With the same parent and an empty child, testPnVn_PnVf expects all false.
    */
   public void testPnVt_PnVf()
   {
      List childList = makeList(permPn, permListVt);
      List parentList = makeList(permPn, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPn, resultListAllTrue));
   }

   /**
    * Even against the mixed parent, each of p1 to p4 comes from the child, so the result is all
    * true.
    */
   public void testPnVt_PnVm()
   {
      List childList = makeList(permPn, permListVt);
      List parentList = makeList(permPn, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPn, resultListAllTrue));
   }

   /**
    * The child adopts grant-all from the parent, then its true values are dropped, so only the
    * default remains.
    */
   public void testPnVt_PgVn()
   {
      List childList = makeList(permPn, permListVt);
      List parentList = makeList(permPg, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   public void testPnVt_PgVt()
   {
      List childList = makeList(permPn, permListVt);
      List parentList = makeList(permPg, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   /**
    * The parent's false values lose to the child's true ones before grant-all filtering, so
    * nothing is left. If the parent values had survived the override, p1 to p4 false would appear
    * here.
    */
   public void testPnVt_PgVf()
   {
      List childList = makeList(permPn, permListVt);
      List parentList = makeList(permPg, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   public void testPnVt_PgVm()
   {
      List childList = makeList(permPn, permListVt);
      List parentList = makeList(permPg, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   /**
    * The adopted deny-all keeps true entries, so the child's four true values survive.
    */
   public void testPnVt_PdVn()
   {
      List childList = makeList(permPn, permListVt);
      List parentList = makeList(permPd, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListAllTrue));
   }

   public void testPnVt_PdVt()
   {
      List childList = makeList(permPn, permListVt);
      List parentList = makeList(permPd, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListAllTrue));
   }

   /**
    * The child's true values replace the parent's false ones, and deny-all keeps them. All four
    * true entries remain and none of the parent's.
    */
   public void testPnVt_PdVf()
   {
      List childList = makeList(permPn, permListVt);
      List parentList = makeList(permPd, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListAllTrue));
   }

   public void testPnVt_PdVm()
   {
      List childList = makeList(permPn, permListVt);
      List parentList = makeList(permPd, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListAllTrue));
   }

   // Tests for Pn, Vf
   public void testPnVf_PnVn()
   {
      // No default anywhere, so the child's four false values pass through.
      List childList = makeList(permPn, permListVf);
      List parentList = makeList(permPn, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPn, resultListAllFalse));
   }

   /**
    * The child's false values replace the parent's true ones by name, so the result stays all
    * false.
    */
   public void testPnVf_PnVt()
   {
      List childList = makeList(permPn, permListVf);
      List parentList = makeList(permPn, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPn, resultListAllFalse));
   }

   public void testPnVf_PnVf()
   {
      List childList = makeList(permPn, permListVf);
      List parentList = makeList(permPn, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPn, resultListAllFalse));
   }

   /**
    * The child supplies every name, so the mixed parent values are fully shadowed and only the
    * child's false values remain.
    */
   public void testPnVf_PnVm()
   {
      List childList = makeList(permPn, permListVf);
      List parentList = makeList(permPn, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPn, resultListAllFalse));
   }

   /**
    * The adopted grant-all keeps false entries, so the child's four false values survive with the
    * default.
    */
   public void testPnVf_PgVn()
   {
      List childList = makeList(permPn, permListVf);
      List parentList = makeList(permPg, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListAllFalse));
   }

   /**
    * The parent's true values are replaced by the child's false ones before filtering, and
    * grant-all keeps all four of those.
    */
   public void testPnVf_PgVt()
   {
      List childList = makeList(permPn, permListVf);
      List parentList = makeList(permPg, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListAllFalse));
   }

   public void testPnVf_PgVf()
   {
      List childList = makeList(permPn, permListVf);
      List parentList = makeList(permPg, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListAllFalse));
   }

   public void testPnVf_PgVm()
   {
      List childList = makeList(permPn, permListVf);
      List parentList = makeList(permPg, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListAllFalse));
   }

   /**
    * The adopted deny-all drops every false child value, leaving the default alone.
    */
   public void testPnVf_PdVn()
   {
      List childList = makeList(permPn, permListVf);
      List parentList = makeList(permPd, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   /**
    * The parent's true values would survive deny-all, but the child's false values replace them
    * first, so the result holds only the default.
    */
   public void testPnVf_PdVt()
   {
      List childList = makeList(permPn, permListVf);
      List parentList = makeList(permPd, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   public void testPnVf_PdVf()
   {
      List childList = makeList(permPn, permListVf);
      List parentList = makeList(permPd, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   public void testPnVf_PdVm()
   {
      List childList = makeList(permPn, permListVf);
      List parentList = makeList(permPd, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   // Tests for Pn, Vm
   public void testPnVm_PnVn()
   {
      // Without any default, the child's mixed values come through unchanged: p1 and p3 true, p2
      // and p4 false.
      List childList = makeList(permPn, permListVm);
      List parentList = makeList(permPn, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPn, resultListEvenFalseOddTrue));
   }

   public void testPnVm_PnVt()
   {
      List childList = makeList(permPn, permListVm);
      List parentList = makeList(permPn, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPn, resultListEvenFalseOddTrue));
   }

   /**
    * The child supplies all four names, so the parent's false values are fully shadowed and the
    * result equals permListVm.
    */
   public void testPnVm_PnVf()
   {
      List childList = makeList(permPn, permListVm);
      List parentList = makeList(permPn, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPn, resultListEvenFalseOddTrue));
   }

   public void testPnVm_PnVm()
   {
      List childList = makeList(permPn, permListVm);
      List parentList = makeList(permPn, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPn, resultListEvenFalseOddTrue));
   }

   /**
    * Trace: grant-all is adopted from the parent, and the child has p1 true, p2 false, p3 true, p4
    * false. The two true entries are dropped, leaving p2 and p4.
    */
   public void testPnVm_PgVn()
   {
      List childList = makeList(permPn, permListVm);
      List parentList = makeList(permPg, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEvenFalse));
   }

   /**
    * Parent values are shadowed name by name, so the all-true parent adds nothing and the outcome
    * matches testPnVm_PgVn.
    */
   public void testPnVm_PgVt()
   {
      List childList = makeList(permPn, permListVm);
      List parentList = makeList(permPg, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEvenFalse));
   }

   public void testPnVm_PgVf()
   {
      List childList = makeList(permPn, permListVm);
      List parentList = makeList(permPg, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEvenFalse));
   }

   public void testPnVm_PgVm()
   {
      List childList = makeList(permPn, permListVm);
      List parentList = makeList(permPg, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEvenFalse));
   }

   /**
    * The adopted deny-all keeps the child's true p1 and p3 and drops p2 and p4.
    */
   public void testPnVm_PdVn()
   {
      List childList = makeList(permPn, permListVm);
      List parentList = makeList(permPd, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListOddTrue));
   }

   /**
    * The parent has p2 and p4 true, but the child's false values replace them, and deny-all then
    * removes both names entirely.
    */
   public void testPnVm_PdVt()
   {
      List childList = makeList(permPn, permListVm);
      List parentList = makeList(permPd, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListOddTrue));
   }

   public void testPnVm_PdVf()
   {
      List childList = makeList(permPn, permListVm);
      List parentList = makeList(permPd, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListOddTrue));
   }

   public void testPnVm_PdVm()
   {
      List childList = makeList(permPn, permListVm);
      List parentList = makeList(permPd, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListOddTrue));
   }

   // Tests for Pg, Vn
   public void testPgVn_PnVn()
   {
      // The child's own grant-all default is kept and nothing else. The child has no values and
      // the parent contributes none.
      List childList = makeList(permPg, permListVn);
      List parentList = makeList(permPn, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   public void testPgVn_PnVt()
   {
      List childList = makeList(permPg, permListVn);
      List parentList = makeList(permPn, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   /**
    * The parent's false values would survive grant-all filtering, yet the result holds only the
    * default. When the child has a default, parent values do not cascade at all.
    */
   public void testPgVn_PnVf()
   {
      List childList = makeList(permPg, permListVn);
      List parentList = makeList(permPn, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   /**
    * Neither half of the parent's mixed values reaches the result, which again shows that parent
    * values are blocked whole, not filtered.
    */
   public void testPgVn_PnVm()
   {
      List childList = makeList(permPg, permListVn);
      List parentList = makeList(permPn, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   public void testPgVn_PgVn()
   {
      List childList = makeList(permPg, permListVn);
      List parentList = makeList(permPg, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   public void testPgVn_PgVt()
   {
      List childList = makeList(permPg, permListVn);
      List parentList = makeList(permPg, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   public void testPgVn_PgVf()
   {
      List childList = makeList(permPg, permListVn);
      List parentList = makeList(permPg, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   public void testPgVn_PgVm()
   {
      List childList = makeList(permPg, permListVn);
      List parentList = makeList(permPg, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   /**
    * The child's grant-all takes precedence over the parent's deny-all, and the parent's default
    * does not appear in the result.
    */
   public void testPgVn_PdVn()
   {
      List childList = makeList(permPg, permListVn);
      List parentList = makeList(permPd, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   /**
    * Under deny-all the parent's true values would normally survive, but the child's grant-all
    * blocks every parent value.
    */
   public void testPgVn_PdVt()
   {
      List childList = makeList(permPg, permListVn);
      List parentList = makeList(permPd, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   public void testPgVn_PdVf()
   {
      List childList = makeList(permPg, permListVn);
      List parentList = makeList(permPd, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   public void testPgVn_PdVm()
   {
      List childList = makeList(permPg, permListVn);
      List parentList = makeList(permPd, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   // Tests for Pg, Vt
   public void testPgVt_PnVn()
   {
      // The child's own true values are dropped under its own grant-all, leaving only the default.
      List childList = makeList(permPg, permListVt);
      List parentList = makeList(permPn, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   public void testPgVt_PnVt()
   {
      List childList = makeList(permPg, permListVt);
      List parentList = makeList(permPn, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   /**
    * The parent's false values neither replace the child's true ones nor appear themselves, so the
    * result is still the default alone.
    */
   public void testPgVt_PnVf()
   {
      List childList = makeList(permPg, permListVt);
      List parentList = makeList(permPn, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   public void testPgVt_PnVm()
   {
      List childList = makeList(permPg, permListVt);
      List parentList = makeList(permPn, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   /**
    * A parent with the same grant-all default changes nothing; the child's default and the child's
    * values decide.
    */
   public void testPgVt_PgVn()
   {
      List childList = makeList(permPg, permListVt);
      List parentList = makeList(permPg, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   public void testPgVt_PgVt()
   {
      List childList = makeList(permPg, permListVt);
      List parentList = makeList(permPg, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   public void testPgVt_PgVf()
   {
      List childList = makeList(permPg, permListVt);
      List parentList = makeList(permPg, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   public void testPgVt_PgVm()
   {
      List childList = makeList(permPg, permListVt);
      List parentList = makeList(permPg, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   /**
    * The parent's deny-all is ignored. The child's grant-all keeps precedence and discards the
    * child's true values.
    */
   public void testPgVt_PdVn()
   {
      List childList = makeList(permPg, permListVt);
      List parentList = makeList(permPd, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   public void testPgVt_PdVt()
   {
      List childList = makeList(permPg, permListVt);
      List parentList = makeList(permPd, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   public void testPgVt_PdVf()
   {
      List childList = makeList(permPg, permListVt);
      List parentList = makeList(permPd, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   public void testPgVt_PdVm()
   {
      List childList = makeList(permPg, permListVt);
      List parentList = makeList(permPd, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEmpty));
   }

   // Tests for Pg, Vf
   public void testPgVf_PnVn()
   {
      // The child's grant-all keeps its four false values. The parent is empty, so nothing else
      // contributes.
      List childList = makeList(permPg, permListVf);
      List parentList = makeList(permPn, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListAllFalse));
   }

   /**
    * The parent's true values neither override nor join the child's values, so all four false
    * entries survive.
    */
   public void testPgVf_PnVt()
   {
      List childList = makeList(permPg, permListVf);
      List parentList = makeList(permPn, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListAllFalse));
   }

   public void testPgVf_PnVf()
   {
      List childList = makeList(permPg, permListVf);
      List parentList = makeList(permPn, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListAllFalse));
   }

   public void testPgVf_PnVm()
   {
      List childList = makeList(permPg, permListVf);
      List parentList = makeList(permPn, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListAllFalse));
   }

   public void testPgVf_PgVn()
   {
      List childList = makeList(permPg, permListVf);
      List parentList = makeList(permPg, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListAllFalse));
   }

   public void testPgVf_PgVt()
   {
      List childList = makeList(permPg, permListVf);
      List parentList = makeList(permPg, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListAllFalse));
   }

   public void testPgVf_PgVf()
   {
      List childList = makeList(permPg, permListVf);
      List parentList = makeList(permPg, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListAllFalse));
   }

   public void testPgVf_PgVm()
   {
      List childList = makeList(permPg, permListVf);
      List parentList = makeList(permPg, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListAllFalse));
   }

   /**
    * The parent's deny-all would drop these false values if it applied, but the child's grant-all
    * takes precedence and keeps them.
    */
   public void testPgVf_PdVn()
   {
      List childList = makeList(permPg, permListVf);
      List parentList = makeList(permPd, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListAllFalse));
   }

   public void testPgVf_PdVt()
   {
      List childList = makeList(permPg, permListVf);
      List parentList = makeList(permPd, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListAllFalse));
   }

   public void testPgVf_PdVf()
   {
      List childList = makeList(permPg, permListVf);
      List parentList = makeList(permPd, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListAllFalse));
   }

   public void testPgVf_PdVm()
   {
      List childList = makeList(permPg, permListVf);
      List parentList = makeList(permPd, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListAllFalse));
   }

   // Tests for Pg, Vm
   public void testPgVm_PnVn()
   {
      // Trace: the child has p1 true, p2 false, p3 true, p4 false under its own grant-all. The
      // true pair is dropped, leaving p2 and p4.
      List childList = makeList(permPg, permListVm);
      List parentList = makeList(permPn, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEvenFalse));
   }

   /**
    * The parent's all-true values do not bring back p1 or p3 after grant-all removes them.
    */
   public void testPgVm_PnVt()
   {
      List childList = makeList(permPg, permListVm);
      List parentList = makeList(permPn, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEvenFalse));
   }

   /**
    * The parent's false values for p1 and p3 do not cascade into the names that grant-all removed
    * from the child.
    */
   public void testPgVm_PnVf()
   {
      List childList = makeList(permPg, permListVm);
      List parentList = makeList(permPn, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEvenFalse));
   }

   public void testPgVm_PnVm()
   {
      List childList = makeList(permPg, permListVm);
      List parentList = makeList(permPn, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEvenFalse));
   }

   public void testPgVm_PgVn()
   {
      List childList = makeList(permPg, permListVm);
      List parentList = makeList(permPg, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEvenFalse));
   }

   public void testPgVm_PgVt()
   {
      List childList = makeList(permPg, permListVm);
      List parentList = makeList(permPg, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEvenFalse));
   }

   public void testPgVm_PgVf()
   {
      List childList = makeList(permPg, permListVm);
      List parentList = makeList(permPg, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEvenFalse));
   }

   public void testPgVm_PgVm()
   {
      List childList = makeList(permPg, permListVm);
      List parentList = makeList(permPg, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEvenFalse));
   }

   /**
    * The parent's deny-all is ignored, and filtering follows the child's grant-all.
    */
   public void testPgVm_PdVn()
   {
      List childList = makeList(permPg, permListVm);
      List parentList = makeList(permPd, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEvenFalse));
   }

   public void testPgVm_PdVt()
   {
      List childList = makeList(permPg, permListVm);
      List parentList = makeList(permPd, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEvenFalse));
   }

   public void testPgVm_PdVf()
   {
      List childList = makeList(permPg, permListVm);
      List parentList = makeList(permPd, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEvenFalse));
   }

   public void testPgVm_PdVm()
   {
      List childList = makeList(permPg, permListVm);
      List parentList = makeList(permPd, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPg, resultListEvenFalse));
   }

   // Tests for Pd, Vn
   public void testPdVn_PnVn()
   {
      // A deny-all child with no values gives just the child's default.
      List childList = makeList(permPd, permListVn);
      List parentList = makeList(permPn, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   /**
    * The parent's true values would survive deny-all filtering, but the result still holds only
    * the default, so a child default blocks parent values here too.
    */
   public void testPdVn_PnVt()
   {
      List childList = makeList(permPd, permListVn);
      List parentList = makeList(permPn, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   public void testPdVn_PnVf()
   {
      List childList = makeList(permPd, permListVn);
      List parentList = makeList(permPn, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   public void testPdVn_PnVm()
   {
      List childList = makeList(permPd, permListVn);
      List parentList = makeList(permPn, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   /**
    * The child's deny-all takes precedence over the parent's grant-all; only the child's default
    * attribute is expected.
    */
   public void testPdVn_PgVn()
   {
      List childList = makeList(permPd, permListVn);
      List parentList = makeList(permPg, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   public void testPdVn_PgVt()
   {
      List childList = makeList(permPd, permListVn);
      List parentList = makeList(permPg, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   public void testPdVn_PgVf()
   {
      List childList = makeList(permPd, permListVn);
      List parentList = makeList(permPg, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   public void testPdVn_PgVm()
   {
      List childList = makeList(permPd, permListVn);
      List parentList = makeList(permPg, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   public void testPdVn_PdVn()
   {
      List childList = makeList(permPd, permListVn);
      List parentList = makeList(permPd, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   public void testPdVn_PdVt()
   {
      List childList = makeList(permPd, permListVn);
      List parentList = makeList(permPd, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   public void testPdVn_PdVf()
   {
      List childList = makeList(permPd, permListVn);
      List parentList = makeList(permPd, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   public void testPdVn_PdVm()
   {
      List childList = makeList(permPd, permListVn);
      List parentList = makeList(permPd, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   // Tests for Pd, Vt
   public void testPdVt_PnVn()
   {
      // Deny-all keeps true entries, so all four child values remain.
      List childList = makeList(permPd, permListVt);
      List parentList = makeList(permPn, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListAllTrue));
   }

   public void testPdVt_PnVt()
   {
      List childList = makeList(permPd, permListVt);
      List parentList = makeList(permPn, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListAllTrue));
   }

   /**
    * The parent's false values are neither merged in nor used to override the child's true ones.
    */
   public void testPdVt_PnVf()
   {
      List childList = makeList(permPd, permListVt);
      List parentList = makeList(permPn, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListAllTrue));
   }

   public void testPdVt_PnVm()
   {
      List childList = makeList(permPd, permListVt);
      List parentList = makeList(permPn, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListAllTrue));
   }

   public void testPdVt_PgVn()
   {
      List childList = makeList(permPd, permListVt);
      List parentList = makeList(permPg, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListAllTrue));
   }

   public void testPdVt_PgVt()
   {
      List childList = makeList(permPd, permListVt);
      List parentList = makeList(permPg, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListAllTrue));
   }

   /**
    * The parent's grant-all does not displace the child's deny-all, so true entries are still the
    * ones kept.
    */
   public void testPdVt_PgVf()
   {
      List childList = makeList(permPd, permListVt);
      List parentList = makeList(permPg, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListAllTrue));
   }

   public void testPdVt_PgVm()
   {
      List childList = makeList(permPd, permListVt);
      List parentList = makeList(permPg, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListAllTrue));
   }

   public void testPdVt_PdVn()
   {
      List childList = makeList(permPd, permListVt);
      List parentList = makeList(permPd, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListAllTrue));
   }

   public void testPdVt_PdVt()
   {
      List childList = makeList(permPd, permListVt);
      List parentList = makeList(permPd, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListAllTrue));
   }

   public void testPdVt_PdVf()
   {
      List childList = makeList(permPd, permListVt);
      List parentList = makeList(permPd, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListAllTrue));
   }

   public void testPdVt_PdVm()
   {
      List childList = makeList(permPd, permListVt);
      List parentList = makeList(permPd, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListAllTrue));
   }

   // Tests for Pd, Vf
   public void testPdVf_PnVn()
   {
      // Every child value is false and deny-all drops them all, leaving the default alone.
      List childList = makeList(permPd, permListVf);
      List parentList = makeList(permPn, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   /**
    * The parent's true values for the same names do not cascade, so nothing refills the dropped
    * entries.
    */
   public void testPdVf_PnVt()
   {
      List childList = makeList(permPd, permListVf);
      List parentList = makeList(permPn, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   public void testPdVf_PnVf()
   {
      List childList = makeList(permPd, permListVf);
      List parentList = makeList(permPn, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   public void testPdVf_PnVm()
   {
      List childList = makeList(permPd, permListVf);
      List parentList = makeList(permPn, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   /**
    * The parent's grant-all would keep these false values, but the child's deny-all governs, so
    * all four go.
    */
   public void testPdVf_PgVn()
   {
      List childList = makeList(permPd, permListVf);
      List parentList = makeList(permPg, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   public void testPdVf_PgVt()
   {
      List childList = makeList(permPd, permListVf);
      List parentList = makeList(permPg, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   public void testPdVf_PgVf()
   {
      List childList = makeList(permPd, permListVf);
      List parentList = makeList(permPg, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   public void testPdVf_PgVm()
   {
      List childList = makeList(permPd, permListVf);
      List parentList = makeList(permPg, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   public void testPdVf_PdVn()
   {
      List childList = makeList(permPd, permListVf);
      List parentList = makeList(permPd, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   public void testPdVf_PdVt()
   {
      List childList = makeList(permPd, permListVf);
      List parentList = makeList(permPd, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   public void testPdVf_PdVf()
   {
      List childList = makeList(permPd, permListVf);
      List parentList = makeList(permPd, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   public void testPdVf_PdVm()
   {
      List childList = makeList(permPd, permListVf);
      List parentList = makeList(permPd, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListEmpty));
   }

   // Tests for Pd, Vm
   public void testPdVm_PnVn()
   {
      // Trace: deny-all keeps the child's p1 and p3 (true) and drops p2 and p4 (false).
      List childList = makeList(permPd, permListVm);
      List parentList = makeList(permPn, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListOddTrue));
   }

   /**
    * The parent's true p2 and p4 are not brought back after deny-all removes the child's false
    * entries for those names.
    */
   public void testPdVm_PnVt()
   {
      List childList = makeList(permPd, permListVm);
      List parentList = makeList(permPn, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListOddTrue));
   }

   public void testPdVm_PnVf()
   {
      List childList = makeList(permPd, permListVm);
      List parentList = makeList(permPn, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListOddTrue));
   }

   public void testPdVm_PnVm()
   {
      List childList = makeList(permPd, permListVm);
      List parentList = makeList(permPn, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListOddTrue));
   }

   /**
    * The parent's grant-all is ignored, so the true half of the child's values survives, not the
    * false half.
    */
   public void testPdVm_PgVn()
   {
      List childList = makeList(permPd, permListVm);
      List parentList = makeList(permPg, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListOddTrue));
   }

   public void testPdVm_PgVt()
   {
      List childList = makeList(permPd, permListVm);
      List parentList = makeList(permPg, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListOddTrue));
   }

   public void testPdVm_PgVf()
   {
      List childList = makeList(permPd, permListVm);
      List parentList = makeList(permPg, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListOddTrue));
   }

   public void testPdVm_PgVm()
   {
      List childList = makeList(permPd, permListVm);
      List parentList = makeList(permPg, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListOddTrue));
   }

   public void testPdVm_PdVn()
   {
      List childList = makeList(permPd, permListVm);
      List parentList = makeList(permPd, permListVn);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListOddTrue));
   }

   public void testPdVm_PdVt()
   {
      List childList = makeList(permPd, permListVm);
      List parentList = makeList(permPd, permListVt);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListOddTrue));
   }

   public void testPdVm_PdVf()
   {
      List childList = makeList(permPd, permListVm);
      List parentList = makeList(permPd, permListVf);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListOddTrue));
   }

   /**
    * Child and parent are identical, and the outcome equals the child-only case, so giving the
    * same values twice changes nothing.
    */
   public void testPdVm_PdVm()
   {
      List childList = makeList(permPd, permListVm);
      List parentList = makeList(permPd, permListVm);

      List result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null);
      assertNotNull(result);
      assertPermListsEqual(result, makeList(permPd, resultListOddTrue));
   }

   /**
    * Joins a default fragment and a value fragment, in that order, into a new ArrayList. Because
    * the result is a copy, sorting or other changes to it leave the setUp fixtures untouched.
    * Neither argument may be null, because the ArrayList copy constructor and addAll would throw.
    */
   private List makeList(List list, List list2)
   {
      List retVal = new ArrayList(list);
      retVal.addAll(list2);

      return retVal;
   }


   /**
    * Compares without regard to order, since the order of the strategy's output is not part of
    * what is checked. Both lists are sorted by attribute name, then List.equals compares them
    * element by element using Attribute equality. Both arguments are sorted in place, so the
    * caller's result list is reordered as a side effect.
    */
   private void assertPermListsEqual(List list1, List list2)
   {
      sortPermList(list1);
      sortPermList(list2);

      // List.equals also requires equal sizes, so an extra or missing entry fails the test even if
      // every other entry matches. A name that repeats must appear the same number of times in
      // both lists.
      assertTrue(list1.equals(list2));
   }

   /**
    * Sorts in place by name only. Collections.sort is stable, so entries with equal names keep
    * their relative order, and that order then matters for the equality check. The
    * default-permission name sorts before p1 to p4 because its first character comes before 'p'.
    */
   private void sortPermList(List list1)
   {
      Collections.sort(list1, new Comparator()
      {
         public int compare(Object o1, Object o2)
         {
            // The raw List holds Objects. Any element that is not an Attribute throws
            // ClassCastException here, and a null name throws NullPointerException at the
            // compareTo below.
            Attribute a1 = (Attribute) o1;
            Attribute a2 = (Attribute) o2;

            // String.compareTo is case-sensitive and lexicographic, which orders the test names as
            // p1, p2, p3, p4.
            return a1.getName().compareTo(a2.getName());
         }
      });
   }
}
