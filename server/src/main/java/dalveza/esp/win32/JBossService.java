/*
 * Runs the server as a Windows service under the Tanuki wrapper, checking ports with the admin
 * batch tool before letting the wrapper start the application. If that check exits with 3 or
 * cannot run, start returns 3 instead of delegating. Otherwise it records a "starting"
 * transitional state preference and writes start and stop lines to the admin log.
 */
package dalveza.esp.win32;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.log.FileLogging;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.portfolio.preferences.PortfolioPreferencesInitializer;

import java.io.File;

import org.tanukisoftware.wrapper.WrapperSimpleApp;

public class JBossService extends WrapperSimpleApp
{

    protected JBossService( String args[] )
    {
        super( args );
    }
    
    public Integer start( String args[] )
    {
        PortfolioPreferencesInitializer.init();
        PreferencesManager pm = new PreferencesManager();
        
        try 
        {
            String appDir = Manifest.getServerHome().getAbsolutePath() + File.separator + "applications";
            String toolPath = appDir + File.separator + "esp-admin.bat";
            ProcessBuilder pb = new ProcessBuilder(toolPath, "-assertportsavailable");
            Process p = pb.start();
            // waitFor blocks until the tool ends, so exitValue can be read without throwing.
            p.waitFor();
            
            if (p.exitValue() == 3)
            {
                try {
                    // A failed check sets the state to "stopping"; a failed write is only printed.
                    pm.addDefaultPreference("server.transitional.state", "stopping");
                }
                catch( Exception e )
                {
                    System.out.println("There was an error writing stopping to the registry, you will need to remove \"starting\" manualy." + e.getMessage());
                }
                return 3;
            }
        }
        catch( Exception e )
        {
            // Any failure launching or awaiting the tool also returns 3.
            System.out.println("Error starting server: " + e.getClass().getCanonicalName() + " :: " + e.getMessage());
            e.printStackTrace();

            return 3;
        }

        try
        {
            // Reached only when the port check passed; a failed write does not block startup.
            pm.addDefaultPreference("server.transitional.state", "starting");
        }
        catch( Exception e )
        {
            System.out.println("Error writing starting to registry: " + e.getMessage());
        }
        
        writeStartingToAdminLog();
        
        return super.start( args );
    }    
    
    @Override
    public int stop(final int exitCode) 
    {
        // The wrapper's stop runs before the log line, and its code is returned unchanged.
        int code = super.stop(exitCode);
        writeStoppingToAdminLog();
        return code;
    }    
    
    public static void main(String args[])
    {
        // The superclass constructor receives the arguments and drives start and stop.
        new JBossService(args);
    }
    
    public void writeStartingToAdminLog()
    {
        writeToAdminLog("server state: starting");
    }
    
    public void writeStoppingToAdminLog()
    {
        writeToAdminLog("server state: stopping");
    }
    
    private void writeToAdminLog( String msg )
    {
        try
        {
            FileLogging.writeToAdminLog( msg );
            return;
        } catch( Exception ex ) {
            // Log failures are printed and swallowed so they never interrupt start or stop.
            System.out.println( ex.getMessage() );
        }
    }

}
