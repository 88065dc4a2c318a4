/*
 * Declares test methods for the permissions handler; setUp and testConstructor are empty, and the
 * other two tests assert only the constant true.
 */
package dalveza.esp.core.manager;

import dalveza.esp.util.EspTestCase;

import java.util.List;

/**
 *	Tests for the permissions handler.
 */
public class PermissionsHandlerTest extends EspTestCase
{
	List testList;

	public void testConstructor()
	{
	}

	public void setUp()
	{
	}

	public void testBasicSettersAndGetters() {
		assertTrue(true);

	}

	public void testIsPermset() {
		assertTrue(true);

	}

}
