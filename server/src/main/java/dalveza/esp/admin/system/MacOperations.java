package dalveza.esp.admin.system;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.core.util.AdminLog;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.AdminException;
import dalveza.esp.system.ConfigException;
import dalveza.esp.system.EspServerProperties;
import dalveza.esp.system.JbossConfigurator;
import dalveza.esp.system.TomcatConfigurator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class MacOperations implements PlatformOperationsIF
{

/*
 * String used to determine if
 * this set of operations is appropriate
 * for use on this platform or not.
 * See PlatformOperationsFactory class
 * for matching algorithm.
 */
static final String KEY = "mac";

/**
 * Must stay declared above AUTOSTART_PLIST and AUTOSTART_SCRIPT. Static initializers run in
 * textual order, so a later "= null" would wipe the value those initializers cache here.
 */
private static String autoStartDir = null;

/*
 * path of the startup item plist inside the autostart directory
 */
private static final String AUTOSTART_PLIST = getAutoStartDir() +
		(getAutoStartDir().endsWith("/") ? "" : "/") +
		"StartupParameters.plist";

/**
 * This is the directory plus its own last name, e.g.
 * "/Library/StartupItems/DalvezaServer/DalvezaServer".
 */
private static final String AUTOSTART_SCRIPT = getAutoStartScript();

static final String AUTOSTART_ERR =
	"Try modifying autostart setting as root user or use sudo.";

/**
 * The "autostart.dir" default preference overrides the built-in path. The value is read once and
 * cached for the life of the class.
 */
public static String getAutoStartDir()
{
	// This method is lazily evaluated.
	if (autoStartDir == null)
	{
		// First see if the path is supplied by
		// a custom preference setting. If the given path
		// is null (a default isn't specified)
		// then we use the hard-coded setting.
		autoStartDir = new PreferencesManager().getDefaultPreference("autostart.dir");
		if (autoStartDir == null)
			autoStartDir = "/Library/StartupItems/DalvezaServer";
	}
	
	return autoStartDir;
}

private static String getAutoStartScript()
{
	// Wrap with get in order to ensure that the
	// private static variable is properly evaluated.
	
	// Get the path itself
	String autoStartDir = getAutoStartDir();
	
	// Next ensure that the autostart path has
	// the trailing forward slash (if this wasn't specified as
	// part of the custom preference just read).
	if (!autoStartDir.endsWith("/"))
		autoStartDir += "/";
	
	return autoStartDir + getAutoStartScriptName();
}

/**
 * Returns the last path segment of the autostart directory, ignoring one trailing slash. Returns
 * null when the path holds no '/'.
 */
private static String getAutoStartScriptName()
{
	// Wrap with get in order to ensure that the
	// private static variable is properly evaluated.
	
	String script = null;
	String autoStartDir = getAutoStartDir();
	
	boolean hasTrailingSlash = autoStartDir.endsWith("/");
	
	// Starts the search before a trailing slash, e.g. "/a/b/" searches from index 3 and finds pos
	// 2, giving "b".
	int pos = autoStartDir.lastIndexOf('/', hasTrailingSlash ? 
												autoStartDir.length() - 2 :
												autoStartDir.length() - 1);
	
	// Only bother with execution of string operations
	// if the directory contains a separator character
	// (which should always be the case on Mac OS).
	if (pos != -1)
	{	
 		script = autoStartDir.substring(pos + 1);
 		
 		// If the dir contains a trailing slash character then
 		// remember to additionally strip it.
 		if (hasTrailingSlash)
 			script = script.substring(0, script.length() -1);
 	}
 	
	return script;
}


/**
 * startServer()
 *      starts the esp portfolio server. 
 * @throws IOException
 */
public void startServer() throws IOException
{
	// Use lazy evaluation
	String startScriptValue = null;
	// A configuration failure reaches the caller as an IOException carrying only the message.
	try
	{
		startScriptValue = EspServerProperties.getStartScript();
	}
	catch (ConfigException e)
	{
		throw new IOException(e.getMessage());
	}
	final String startScriptPath = startScriptValue;

	// Runs the start script under sudo on a background thread and copies its stdout to the
	// console. This method returns before the script finishes.
	Thread thread = new Thread()
	{
		public synchronized void run()
		{
			try
			{
			    Process proc = null;
			    String[] cmdAndOptions = {"sudo",startScriptPath };
			    proc = new ProcessBuilder(cmdAndOptions).start();


				InputStream is = proc.getInputStream();
				byte[] buf = new byte[5000];
				int bytesRead;
				// Reads until end of stream, which comes when the process closes its output.
				while ((bytesRead = is.read(buf)) >= 0)
				{
					System.out.print(new String(buf,0,bytesRead));
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	};
	
	// Daemon, so a script that is still running does not keep the JVM alive.
	thread.setDaemon(true);
	thread.start();
}


/**
 * stopServer() - shuts down the esp portfolio server
 * for unix based systems 
 * @throws IOException
 */
public void stopServer() throws IOException
{
    // Undeploys the ESP deployment and then shuts JBoss down in one CLI batch. Nothing is sent
    // when "esp.server.deploy.filename" is missing or empty. Errors are only printed.
    Thread thread = new Thread()
    {
        public void run()
        {
            try 
            {
                //    undeploy the ESP ear file, 
                //    then shutdown the jboss server as a second step.
                PreferencesManager prefsMgr=new PreferencesManager();
                String espDeployFileName = prefsMgr.getDefaultPreference("esp.server.deploy.filename");
                
                if (espDeployFileName!=null && espDeployFileName.length()>0)
                {
                    String undeployCommand = "undeploy "+ espDeployFileName;
                    
                    try
                    {
                        JbossConfigurator.executeMultipleJbossCLICommands(new String[]{undeployCommand,":shutdown"},JbossConfigurator.getEspCliPort());
                    }
                    catch (Exception ce)
                    {
                        ce.printStackTrace();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }   
        };
    };
    thread.start();
    
    // Sleep for 1 second to "give the command a chance to get fired off"
    // before then immediately killing the esp portfolio server process.
    try
    {
        // Fixed one-second pause. The kill script below runs whether or not the CLI commands have
        // completed.
        Thread.sleep(1000);
    }
    catch (Exception ee){}
    
    killRemainingEspProcess();
    
    // need to update that last server state
    AdminLog.logServerStateChange("STOPPED");
}


public void setAutostart(EspAdminFacade.AutostartValue autoStart) throws IOException
{
	// Any value other than enabled removes the autostart files.
	if(autoStart.equals(EspAdminFacade.AutostartValue.enabled))
	{
		// The original IOException is dropped and replaced by the root/sudo hint.
		try
		{
			writeAutostartFiles();
		}
		catch(IOException ioe)
		{
			//the autostart files may not be writable by non-root, in which
			//case an IOException may be thrown.  
			throw new IOException(AUTOSTART_ERR);
		}	
	}
	else
	{
		try
		{
			deleteAutostartFiles();
		}
		catch(IOException ioe)
		{
			//the autostart files may not be deletable by non-root, in which
			//case an IOException may be thrown.
			throw new IOException(AUTOSTART_ERR);
		}	
	}
}

public String getAutostart()
{
	 File script = new File(AUTOSTART_SCRIPT);
	 File plist = new File(AUTOSTART_PLIST);
	 // Reports enabled only when both files exist, so a partly written set reads as disabled.
	 return (script.exists() && plist.exists()) ? "enabled" : "disabled";
}


public void startAdminServer() throws IOException, AdminException
{
	// Intentionally a no-op.
	return;
}

public void stopAdminServer() throws IOException, AdminException
{
	String stopScriptPath = null;

	try {
		stopScriptPath = EspServerProperties.getAdminStopScriptForMac();
	} catch (ConfigException e) {
		throw new IOException(e.getMessage());
	}

	// The stop process is started and not waited for.
	new ProcessBuilder(stopScriptPath, "shutdown").start();
}

/**
 * Writes the new port into the Tomcat configuration, then restarts the admin server through the
 * operations the factory returns for this platform.
 */
public void setAdminServerPort(int newPort) throws IOException, AdminException
{
	TomcatConfigurator.setHttpPort(newPort);
	
	PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();
	operations.stopAdminServer();
	
	try
	{
		// Gives the stop command 2000 ms before the start is requested.
		Thread.sleep(2000);
	}
	catch(InterruptedException intEx)
	{
		// On interrupt the start step is skipped and the admin server may stay stopped.
		AdminException ex = new AdminException(intEx);
		throw ex;
	}
	
	operations.startAdminServer();
}

public void restartAdminServer() throws IOException, AdminException
{
	PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();
	operations.stopAdminServer();
	
	try
	{
		Thread.sleep(2000);
	}
	catch(InterruptedException intEx)
	{
		AdminException ex = new AdminException(intEx);
		throw ex;
	}
	
	operations.startAdminServer();
}

/*
 * Private helper functions
 */

/*
 * writeAutostartFiles
 * 
 * A private helper function designed to write out
 * the OSX style autostart StartupItem script and plist.
 * 
 */
private static void writeAutostartFiles() throws IOException
{
	// Use lazy evaluation
	String startScriptPath = null;
	String stopScriptPath = null;
	try
	{
		startScriptPath = EspServerProperties.getStartScript();
		stopScriptPath = EspServerProperties.getStopScript();
	}
	catch (ConfigException e)
	{
		throw new IOException(e.getMessage());
	}
	
	// mkdir creates only the last directory level and its result is not checked. A failure
	// surfaces when the script file is opened below.
	File dir = new File(getAutoStartDir());
	dir.mkdir();
	
	//create the script
	File script = new File(AUTOSTART_SCRIPT);
	String startupItemName = getAutoStartScriptName();
	// FileWriter truncates an existing script, so re-enabling overwrites the files rather than
	// appending.
	BufferedWriter out = new BufferedWriter(new FileWriter(script));
	
	out.write("#!/bin/sh\n");
	out.write(". /etc/rc.common\n\n");
	out.write("# " + startupItemName + " StartupItem Script\n\n");
	out.write("StartService ()\n");
	out.write("{\n");
	out.write("\tConsoleMessage \"" + startupItemName + " starting up\"\n");
	// The paths are wrapped in double quotes so a path containing spaces runs as a single word.
	out.write("\t\"");
	out.write(startScriptPath);
	out.write("\"\n");
	out.write("}\n\n");
	out.write("StopService ()\n");
	out.write("{\n");
	out.write("\tConsoleMessage \"" + startupItemName + " shutting down\"\n");
	out.write("\t\"");
	out.write(stopScriptPath);
	// The stop script is called with the -S option.
	out.write("\" -S\n");
	out.write("}\n\n");
	out.write("RestartService ()\n");
	out.write("{\n");
	out.write("\tStopService\n");
	out.write("\tStartService\n");
	out.write("}\n\n");
	out.write("RunService \"$1\"\n");
	out.close();
	// chmod runs asynchronously and is not awaited.
	new ProcessBuilder("chmod", "a+x", AUTOSTART_SCRIPT).start();
	
	//create the plist
	File plist = new File(AUTOSTART_PLIST);
	out = new BufferedWriter(new FileWriter(plist));
	
	out.write("{\n");
	out.write("\tDescription       = \""+startupItemName+"\";\n");
	out.write("\tProvides          = (\""+startupItemName+"\");\n");
	out.write("\tOrderPreference   = \"Late\";\n");
	out.write("}\n");
	out.close();
	
	//owner root and group wheel commands for the dir, plist and script
	new ProcessBuilder("chown", "root", getAutoStartDir());
	new ProcessBuilder("chown", "root", AUTOSTART_PLIST);
	new ProcessBuilder("chown", "root", AUTOSTART_SCRIPT);
	new ProcessBuilder("chgrp", "wheel", getAutoStartDir());
	new ProcessBuilder("chgrp", "wheel", AUTOSTART_PLIST);
	new ProcessBuilder("chgrp", "wheel", AUTOSTART_SCRIPT);
}

private static void deleteAutostartFiles() throws IOException
{
	//delete the script, the plist and the directory
	File script = new File(AUTOSTART_SCRIPT);
	File plist = new File(AUTOSTART_PLIST);
	File dir = new File(getAutoStartDir());
	
	// Deletion order matters: the directory can only be removed once the script and plist are
	// gone. Files that are already absent do not count as failures, and one failure does not stop
	// the remaining deletes.
	boolean failFlag = false;
	
	if(script.exists())
	{
		if(!script.delete())
		{
			failFlag = true;
		}
	}
	if(plist.exists())
	{
		if(!plist.delete())
		{
			failFlag = true;
		}
	}
	if(dir.exists())
	{
		if(!dir.delete())
		{
			failFlag = true;
		}
	}
	
	//throw an exception if the error flag has been set.
	if(failFlag)
	{
		throw new IOException(AUTOSTART_ERR);
	}
}

 
/**
 * Runs the kill script on a daemon thread and echoes its stdout to the console. This method
 * returns immediately.
 */
public void killRemainingEspProcess() throws IOException
{
    // Use lazy evaluation
    String killEspScriptValue = null;
    try
    {
        killEspScriptValue = EspServerProperties.getKillEspScript();
    }
    catch (ConfigException e)
    {
        throw new IOException(e.getMessage());
    }

    final String killRemainingEspScriptPath = killEspScriptValue;

    Thread thread = new Thread()
    {
        public synchronized void run()
        {
            try
            {
                Process proc = null;
                proc = new ProcessBuilder(killRemainingEspScriptPath).start();


                InputStream is = proc.getInputStream();
                byte[] buf = new byte[5000];
                int bytesRead;
                while ((bytesRead = is.read(buf)) >= 0)
                {
                    System.out.print(new String(buf,0,bytesRead));
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    };

    thread.setDaemon(true);
    thread.start();
}
}
