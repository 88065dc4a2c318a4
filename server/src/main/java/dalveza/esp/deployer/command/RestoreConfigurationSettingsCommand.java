/*
 * Writes saved port preferences back into the Tomcat and JBoss configurations, reading the default
 * preferences that SaveConfigurationSettingsCommand stores. execute walks every EPrefToken, and
 * restorePreference reads that token's default preference, skips it if null or empty, parses it as
 * an integer for port tokens and applies it through the matching configurator.
 */
package dalveza.esp.deployer.command;

import dalveza.esp.deployer.Utils;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.JbossConfigurator;
import dalveza.esp.system.TomcatConfigurator;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

public class RestoreConfigurationSettingsCommand implements Command
{
	private void restorePreference(Utils.EPrefToken pref) throws Exception
	{
		PreferencesManager pm = new PreferencesManager();
		String prefValue = pm.getDefaultPreference(pref.toString());
		// If preference exists
		if (prefValue != null && prefValue.length() != 0)
		{
			// Cast preference value to an integer, this is only applicable for port
			// values
			int intValue = 0;
			switch(pref)
			{
				case espPortAdminWebApp:
				case espPortAdminWebAppSsl:
				case espPortHttp:
				case espPortHttps:
				case espPortJndi:
				case espPortManagement:
				case espPortRemoting:
				// A value that is not a number, such as "80a", makes the method return without
				// touching any configuration.
				try
				{
					intValue = Integer.valueOf(prefValue);
				}
				catch(Exception e)
				{
					return;
				}
			}
			
			// Restore the preference value 
			switch(pref)
			{
				// Only these four tokens are applied. The other port tokens are parsed above but
				// fall to default and change nothing here.
				case espPortAdminWebApp:
					TomcatConfigurator.setHttpPort(intValue);
					break;
				case espPortAdminWebAppSsl:
					TomcatConfigurator.setHttpsPort(intValue);
					break;
				case espPortHttp:
					JbossConfigurator.setHttpPort(intValue);
					break;
				case espPortHttps:
					JbossConfigurator.setHttpsPort(intValue);
					break;
				default:
					break;
			}
		}
	}

    @Override
    public boolean execute(Context context) throws Exception
    {
		for(Utils.EPrefToken token : Utils.EPrefToken.values())
			restorePreference(token);
		
        // Returning true ends the Commons Chain after every token has been processed.
        return true;
    }
}
