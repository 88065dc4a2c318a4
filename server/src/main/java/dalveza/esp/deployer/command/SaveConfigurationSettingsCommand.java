/*
 * Captures the current admin web app ports from TomcatConfigurator and the back-end ports from
 * JbossConfigurator. Each port is stored as a default preference keyed by its EPrefToken name,
 * where RestoreConfigurationSettingsCommand reads them back. Values are stored as decimal strings,
 * so port 8443 is saved as "8443".
 */
package dalveza.esp.deployer.command;

import dalveza.esp.deployer.Utils;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.JbossConfigurator;
import dalveza.esp.system.TomcatConfigurator;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

public class SaveConfigurationSettingsCommand implements Command
{
    @Override
    public boolean execute(Context context) throws Exception
    {
    	// Save admin web app configuration values
    	PreferencesManager pm = new PreferencesManager();
    	int adminHttpPort, adminHttpsPort;
    	try
    	{
    		adminHttpPort = TomcatConfigurator.getHttpPort();
    		adminHttpsPort = TomcatConfigurator.getHttpsPort();
    	}
    	catch (Exception e)
    	{
    		// A read failure is wrapped and rethrown before either admin port is stored.
    		throw new RuntimeException(e);
    	}
		pm.addDefaultPreference(Utils.EPrefToken.espPortAdminWebApp.toString(), Integer.toString(adminHttpPort));
		pm.addDefaultPreference(Utils.EPrefToken.espPortAdminWebAppSsl.toString(), Integer.toString(adminHttpsPort));
		
		// Save back-end service port values
		int httpPort, httpsPort, cliPort, jndiPort, remotingPort;
		try
		{
			httpPort = JbossConfigurator.getHttpPort();
			httpsPort = JbossConfigurator.getHttpsPort();
			cliPort = JbossConfigurator.getEspCliPort();
			jndiPort = JbossConfigurator.getJndiPort();
			remotingPort = JbossConfigurator.getRemotingPort();
		}
		catch(Exception e)
		{
			// The admin ports were already stored above, so a failure here leaves those two saved
			// and none of the five back-end ports stored.
			throw new RuntimeException(e);
		}
		pm.addDefaultPreference(Utils.EPrefToken.espPortManagement.toString(), Integer.toString(cliPort));
		pm.addDefaultPreference(Utils.EPrefToken.espPortJndi.toString(), Integer.toString(jndiPort));
		pm.addDefaultPreference(Utils.EPrefToken.espPortRemoting.toString(), Integer.toString(remotingPort));
		pm.addDefaultPreference(Utils.EPrefToken.espPortHttp.toString(), Integer.toString(httpPort));
		pm.addDefaultPreference(Utils.EPrefToken.espPortHttps.toString(), Integer.toString(httpsPort));
		
		// Returning true ends the Commons Chain.
		return true;
    }
}
