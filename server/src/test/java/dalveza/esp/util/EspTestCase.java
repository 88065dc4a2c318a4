/*
 * Abstract JUnit base giving subclasses reflective round-trip checks of bean properties.
 * doGetMethodTest passes the property's type as the setter's only parameter type to
 * doSetMethodTest.
 */
package dalveza.esp.util;

import java.lang.reflect.Method;

import junit.framework.TestCase;

/**
 * Base of the ESP unit tests, with reflective checks of a bean property's setter and getter.
 */
public abstract class EspTestCase extends TestCase {

	public static final Class[] SET_STRING_ARGS = new Class[] { String.class };
	public static final Class[] SET_INTEGER_ARGS = new Class[] { Integer.class };

	/** A null property value, typed so it can be passed where a value is expected. */
	public static final Object NULL = null;

	/**
	 * Makes a new instance of dtoClass, calls set<Property> with setArgs as its parameter types
	 * and value as its argument, then checks that get<Property> returns a type instance equal to
	 * value.
	 */
	public void doSetMethodTest(Class dtoClass, String property, Class[] setArgs, Class type, Object value) {
		// Only the first letter is capitalised, so "name" gives setName and getName. An empty
		// property throws here, outside the try.
		String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
		try {
			Object dto = dtoClass.newInstance();
			Method setter = dtoClass.getMethod("set" + suffix, setArgs);
			setter.invoke(dto, new Object[] { value });
			Method getter = dtoClass.getMethod("get" + suffix, new Class[0]);
			// The getter's declared return type must be type or a subtype of it.
			assertTrue(type.isAssignableFrom(getter.getReturnType()));
			assertEquals(value, getter.invoke(dto, new Object[0]));
		} catch (Exception e) {
			// Reflection exceptions, such as a missing no-argument constructor or method, become a
			// failure naming the property, class and value. Assertion failures are Errors, not
			// Exceptions, so they pass through this catch.
			fail("Property " + property + " of " + dtoClass.getName() + " failed for " + value + ": " + e);
		}
	}

	/**
	 * Like doSetMethodTest, for a setter whose single parameter is of the property's type.
	 */
	public void doGetMethodTest(Class dtoClass, String property, Class type, Object value) {
		doSetMethodTest(dtoClass, property, new Class[] { type }, type, value);
	}
}
