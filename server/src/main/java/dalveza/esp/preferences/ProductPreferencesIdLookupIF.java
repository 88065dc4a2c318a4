/*
 * Lets a product supply the class that keys its preferences, returned as a raw Class.
 */
package dalveza.esp.preferences;

/**
 * Implemented by the product class that names the class identifying the product's preferences.
 */
public interface ProductPreferencesIdLookupIF {
	public Class getProductPreferencesIdClass();
}
