package dalveza.esp.preferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class PreferencesManager 
{
	/**
	 * Passed to every add, get and remove method, but none of them reads it: all use the system
	 * root node.
	 */
	public static Class productPreferencesIdentifierClass = DefaultPreferences.class;
	
	static final String PRODUCT_PREFERENCES_LOOKUP_CLASSNAME =  "dalveza.esp.product.ProductPreferencesIdLookup";
	/**
	 * Any failure loading the lookup (class absent, wrong type, no usable constructor) is only
	 * printed, and DefaultPreferences is kept. If the lookup returns null, the field becomes null.
	 */
	static 
	{
		try 
		{
			productPreferencesIdentifierClass = getProductPreferencesClass(PRODUCT_PREFERENCES_LOOKUP_CLASSNAME);
		}
		catch ( Exception e) 
		{
			 e.printStackTrace();
		}
	}
	static Class getProductPreferencesClass( String lookupClassName ) throws Exception
	{
		ProductPreferencesIdLookupIF lookupIf = null;

		Class<?> lookupClass = Class.forName( lookupClassName );
		
		if ( lookupClass != null )
		{
			lookupIf = (ProductPreferencesIdLookupIF)lookupClass.newInstance();
		}
		
		if ( lookupIf != null )
		{
			return lookupIf.getProductPreferencesIdClass();
		}
		else
		{
			return null;
		}
        
		
		
	}

	
	/**
	 * Add ESP default preference
	 * @param key
	 * @param value
	 */
	public void addDefaultPreference( String key, String value )
	{
		addPreference(productPreferencesIdentifierClass, key, value);
	}
	
	/**
	 * Add many default preferences at once
	 * @param preferences Map<String,String>
	 */
	public void addDefaultPreferences( Map<String,String> preferences )
	{
		addPreferences(productPreferencesIdentifierClass, preferences);
	}
	
	/**
	 * Remove ESP default preference
	 * @param key
	 */
	public void removeDefaultPreference( String key )
	{
		removePreference(productPreferencesIdentifierClass, key);
	}
	
	/**
	 * Remove many default preferences at once
	 * @param preferences Set<String>
	 */
	public void removeDefaultPreferences( Set<String> preferences)
	{
		removePreferences(productPreferencesIdentifierClass, preferences);
	}
	
	/**
	 * Get ESP preferences
	 * @param key
	 */
	public String getDefaultPreference( String key )
	{
		return getPreference(productPreferencesIdentifierClass, key);
	}
	
	public String getDefaultPreference( String key, String defaultValue)
	{
		return getPreference(productPreferencesIdentifierClass, key, defaultValue);
	}
	
	/**
	 * Get a batch of default preferences relative to esp
	 * @param preferences Set<String>
	 * @return Map<String,String>
	 */
	public Map getDefaultPreferences( Set<String> preferences )
	{
		return getPreferences(productPreferencesIdentifierClass, preferences);
	}
	
	 /**
	   * Returns all default product preferences
	   */		
	public Map getDefaultPreferences( )
	{
		 return getPreferences(productPreferencesIdentifierClass);
	}

	
	/**
	 * Add a preference; all preferences are kept in the system root node,
	 * the class argument is not used for lookup
	 * @param c
	 * @param key
	 * @param value
	 */
	public void addPreference(Class c, String key, String value )
	{
	    // The backing store is whichever PreferencesFactory the JVM is configured with; every key
	    // shares this one node.
	    Preferences prefs = Preferences.systemRoot();
	    prefs.put(key, value);
	    try 
	    {
			// A failed flush is only printed, so the caller cannot tell that the value may not
			// have been stored.
			prefs.flush();
		} 
	    catch (BackingStoreException e) 
		{
			e.printStackTrace();
		}
	}
		
	/**
	 * Add many preferences at once
	 * @param c
	 * @param preferences Map<String,String>
	 */
	public void addPreferences(Class c, Map<String,String> preferences )
	{
		Preferences prefs = Preferences.systemRoot();
		
		for ( String k : preferences.keySet() )
		{
			// Preferences.put throws NullPointerException for a null key or value and
			// IllegalArgumentException for an overlong key. Entries put before that point are not
			// flushed by this call.
			prefs.put(k, preferences.get(k));
		}
		
		try 
	    {
			prefs.flush();
		} 
	    catch (BackingStoreException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Remove a preference
	 * @param key
	 */
	public void removePreference( Class c, String key )
	{
		Preferences prefs = Preferences.systemRoot();
		prefs.remove(key);
		try 
	    {
			prefs.flush();
		} 
	    catch (BackingStoreException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Remove many product preferences at once
	 * @param preferences Set<String>
	 */
	public void removePreferences( Class c, Set<String> preferences)
	{
		Preferences prefs = Preferences.systemRoot();
		
		for (String k : preferences)
		{
			prefs.remove(k);
		}
		
		try 
	    {
			prefs.flush();
		} 
	    catch (BackingStoreException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Get a preference, null if absent
	 * @param key
	 */
	public String getPreference( Class c, String key )
	{
		Preferences prefs = Preferences.systemRoot();
		
		try 
	    {
			// Sync first so values written by other processes are visible. If sync fails, the
			// cached value is still returned.
			prefs.sync();
		} 
	    catch (BackingStoreException e) 
		{
			e.printStackTrace();
		}
		
		return prefs.get(key, null);
	}
	
	public String getPreference( Class c, String key, String defaultValue )
	{
		Preferences prefs = Preferences.systemRoot();
		
		try 
	    {
			prefs.sync();
		} 
	    catch (BackingStoreException e) 
		{
			e.printStackTrace();
		}
		
		return prefs.get(key, defaultValue);
	}
	
	/**
	 * Get a batch of preferences
	 * @param preferences Set<String>
	 * @return Map<String,String>
	 */
	public Map getPreferences( Class c, Set<String> preferences )
	{
		Map<String,String> p = new HashMap<String, String>();
		
		Preferences prefs = Preferences.systemRoot();
		
		try 
	    {
			prefs.sync();
		} 
	    catch (BackingStoreException e) 
		{
			e.printStackTrace();
		}
		
		for ( String k : preferences )
		{
			// Absent keys map to null, so the result always contains every requested key.
			p.put(k, prefs.get(k, null));
		}
		
		return p;
	}
	
	/**
	   * Returns all stored preferences
	   */		
	public Map getPreferences( Class c )
	{		 
		Map<String,String> p = new HashMap<String, String>();		 
		Preferences prefs = Preferences.systemRoot();		 
		String[] keys = null;
		try 
	    {
			prefs.sync();
			keys = prefs.keys();
			
		} 
	    catch (BackingStoreException e) 
		{
			e.printStackTrace();
		}
		// keys stays null if sync or keys() failed, and an empty map is returned.
		if ( keys != null )
		{
			for ( String k : keys )
			{
				p.put(k, prefs.get(k, null));
			}
		}
		
		return p;
	}

}
