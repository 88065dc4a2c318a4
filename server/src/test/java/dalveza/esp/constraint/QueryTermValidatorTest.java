/*
 * Runs the query term fixtures through QueryTermValidator.check. Every term in the valid
 * collection must pass, and every term in the invalid collection must raise
 * IllegalQuerySyntaxException.
 */
package dalveza.esp.constraint;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.fixtures.QueryTermFixtures;
import dalveza.esp.util.EspTestCase;

import java.util.Collection;
import java.util.Iterator;

public class QueryTermValidatorTest extends EspTestCase {

    @Override
    public void setUp()
    {
    }

    public void testValidOperators()
    {
        Collection validQTs = QueryTermFixtures.getCollectionOfValidOperators();

        Iterator iter = validQTs.iterator();
        while (iter.hasNext())
        {
            QueryTerm qt = (QueryTerm)iter.next();
            try
            {
                QueryTermValidator.check(qt);
            } catch (IllegalQuerySyntaxException e) {
                e.printStackTrace();
                // The message names the rejected term, and the stack trace above shows which rule
                // threw.
                fail(qt.toString() + "failed: " + e);
            }
        }
    }

    public void testInvalidQueryTerms()
    {
        Collection qts = QueryTermFixtures.getCollectionOfInvalidOperators();
        Iterator   iter = qts.iterator();
        while (iter.hasNext())
        {
            QueryTerm qt = (QueryTerm)iter.next();
            try
            {
                QueryTermValidator.check(qt);
            } catch (IllegalQuerySyntaxException e)
            {
                // A rejection is the expected outcome, so the loop moves on to the next term.
                continue;
            }

            // Reached only when check returned normally for a term that should have been rejected.
            fail("Did not raise fault for illegal " + qt.toString());
        }
    }
}
