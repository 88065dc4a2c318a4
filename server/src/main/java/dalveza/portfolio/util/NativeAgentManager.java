/*
 * Starts the native agent executable as a child process and keeps it in one lazily created shared
 * instance. initialize picks "native-agent" on Mac and "native-agent.exe" elsewhere. It requires
 * the server home's applications/native-agent directory and the executable inside it, and runs the
 * executable with that directory as its working directory. It then starts a background thread that
 * keeps sending a "shutdown control" request to the agent until destroy sets the flag that thread
 * reads; destroy also kills the process.
 */
package dalveza.portfolio.util;

import dalveza.esp.deployment.Manifest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NativeAgentManager
{
	private static NativeAgentManager inst = null;
	
	private Process nativeAgentProcess;
	/**
	 * Set by destroy; it ends the polling thread's loop and stops that thread's error logging.
	 */
	private boolean isShuttingDown = false;
	
	private NativeAgentManager()
	{
		
	}
	
	public static synchronized NativeAgentManager getInstance()
	{
		if (null == inst)
		 {
			 inst = new NativeAgentManager();
		 }
		 
		 return inst;
	}
	
	public void initialize() throws Exception
	{
		String nativeAgentName = "native-agent.exe";
		if (System.getProperty("os.name").contains("Mac"))
		{
			nativeAgentName = "native-agent";
		}
		
	    // look for the native agent executable
	    String path = Manifest.getServerHome().getAbsolutePath();
	    path = path + File.separator + "applications" + File.separator + "native-agent";
	    
	    File workingDirectory = new File(path);
	    
	    if (!workingDirectory.exists())
	    {
	    	throw new Exception("Native agent directory '" + workingDirectory.getAbsolutePath() + "' does not exist.");
	    }
	    
	    path = path + File.separator + nativeAgentName;
	    
	    if (!new File(path).exists())
	    {
	    	throw new Exception("Native agent executable '" + path + "' does not exist.");
	    }
	    
	    List<String> args = new ArrayList<String>();
	    args.add(path);
	    
	    ProcessBuilder pb = new ProcessBuilder(args);
	    
	    pb.directory(workingDirectory);
	    
	    // The process is stored only after both existence checks pass, so a missing directory or
	    // executable throws before any thread starts.
	    this.nativeAgentProcess = pb.start();
	    
	    (new ShutdownThread()).start();
	}
	
	private class ShutdownThread extends Thread
	{
		@Override
		public void run()
		{
			int kMaxTimeToConnect = 10000;
			int kIntervalToWait = 500;
			// The loop runs one pass every 500 ms for at most 10000 ms, so there are at most 20
			// attempts, and a successful send does not end it early.
			for (int timeToConnect = 0; !isShuttingDown && (timeToConnect < kMaxTimeToConnect); timeToConnect += kIntervalToWait)
			{
				try
				{
					sleep(kIntervalToWait);
				}
				catch (InterruptedException e)
				{
					PortfolioLog.error("Interrupted waiting for native-agent to become available.", e);
					return;
				}

				try
				{
					JSONObject request = NativeAgent.makeJsonRequestForNativeAgent("shutdown control");
					NativeAgent.sendNativeAgentRequestReturnJSON(request.toString());
				}
				catch(Exception e)
				{
					// Errors raised after destroy has set the flag are not logged.
					if (!isShuttingDown)
					{
						PortfolioLog.error("Caught exception blocking for shutdown control", e);
					}
				}
			}
		}
	}
	
	public void destroy()
	{
		this.isShuttingDown = true;
		if(null != this.nativeAgentProcess)
		{
			this.nativeAgentProcess.destroy();
		}
	}
}
