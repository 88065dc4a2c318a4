/*
 * Builds filesystem paths to the server home directories and the start and stop scripts from
 * preference values, and throws ConfigException when a needed preference is missing. The two home
 * directories are cached in static fields after the first successful lookup, so later preference
 * changes are not seen for the life of the JVM. The other getters read preferences on every call.
 */
package dalveza.esp.system;

import dalveza.esp.preferences.PreferencesManager;

import java.io.File;

public class EspServerProperties 
{

	private static String ESP_JBOSS_HOME;

	private static String ESP_JETTY_HOME;

	/**
	 * When the preference is null, the method throws and leaves the cache empty, so the next call
	 * tries the lookup again.
	 */
	public static String getJbossHome() throws ConfigException
	{
		if ( null == ESP_JBOSS_HOME )
		{
		  String home = new PreferencesManager().getDefaultPreference("jboss.home");
			
			if ( null == home )
			{
				throw new ConfigException("No value for jboss.home in preferences.");
			}

			ESP_JBOSS_HOME = home;
		}
		return ESP_JBOSS_HOME;
	}
	public static String getAdminHome() throws ConfigException
	{
		if ( null == ESP_JETTY_HOME )
		{
		  String home = new PreferencesManager().getDefaultPreference("admin.home");
		  if ( null == home )
      {
        throw new ConfigException("No value for jetty.home in preferences.");
      }
			ESP_JETTY_HOME = home;
		}
		return ESP_JETTY_HOME;
	}

	
	/**
	 * Picks the batch script when os.name contains "Win" and the shell script otherwise. On Linux
	 * this gives <jboss.home>/bin/standalone.sh.
	 */
	public static String getStartScript() throws ConfigException
	  {
	    // Get the OS
	    String script = System.getProperty("os.name").contains("Win") ? "standalone.bat" : "standalone.sh";
	    return getJbossHome() + File.separator + "bin" + File.separator + script;
	  }
	/**
	 * On Windows this always throws, so callers must check the OS before asking for a stop script.
	 */
	public static String getStopScript() throws ConfigException
	{
	  // Not used for windows.  Shutdown calls service
	  if (System.getProperty("os.name").contains("Win")) {
	    throw new ConfigException("No stop script available for windows.  Shutdown process is handled via service.");
	  } else {
      return getJbossHome() + File.separator + "bin" + File.separator + "shutdown.sh";
	  }
	}
	/**
	 * Gives <server.home>/applications/tomcat/bin/admin-launchd.sh. Nothing is cached here.
	 */
	public static String getAdminStopScriptForMac() throws ConfigException	
	{
    String serverHome = new PreferencesManager().getDefaultPreference("server.home");
	  if ( null == serverHome )
    {
      throw new ConfigException("No value for server.home in preferences.");
    }
	  
	  return serverHome + File.separator + "applications" + File.separator + "tomcat" + 
	       File.separator + "bin" + File.separator + "admin-launchd.sh";
	  
	}

  /**
   * The path is resolved against the jboss.home preference, giving
   * <jboss.home>/bin/kill-portfolio.sh.
   */
  public static String getKillEspScript() throws ConfigException
  {
    String serverHome = new PreferencesManager().getDefaultPreference("jboss.home");
    if ( null == serverHome )
    {
      throw new ConfigException("No value for server.home in preferences.");
    }
    return serverHome + File.separator + "bin" + File.separator + "kill-portfolio.sh";
  }


}
