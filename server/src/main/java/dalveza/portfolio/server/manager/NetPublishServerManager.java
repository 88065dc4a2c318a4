/*
 * Starts the NetPublish node server as a child process from the server home's
 * applications/netpublish folder and stops it on shutdown. initialize launches the node binary
 * with bin/www, merges stderr into stdout, and hands the process to a background thread that
 * drains its output; shutdown destroys whatever process initialize stored.
 */
package dalveza.portfolio.server.manager;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.util.PortfolioLog;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NetPublishServerManager {
	private static Process process = null;

	private static File getNetPublishServerDir() {
		return new File(Manifest.getServerHome() + 
						File.separator + "applications" + 
						File.separator + "netpublish");
	}
	
	public static void initialize() {
		
		File serverDir = getNetPublishServerDir();
		
		List<String> args = new ArrayList<String>();
		
		String nodeExe = "node.exe";
		
		// Only an OS name containing "Mac" uses the bare node binary; every other OS gets
		// node.exe.
		if (System.getProperty("os.name").contains("Mac")) {
			nodeExe = "node";
		}
		
		args.add(serverDir.getAbsolutePath() + File.separator + nodeExe);
		args.add(serverDir.getAbsolutePath() + File.separator + "bin" + File.separator + "www");
		
		ProcessBuilder pb = new ProcessBuilder(args);
		pb.directory(serverDir);
		pb.redirectErrorStream(true);
		
		try {
			process = pb.start();
			new NetPublishServerOutputReader(process).start();
		} catch (Exception e) {
			PortfolioLog.error("unable to start netpublish server", e);
		}
	}
	
	private static class NetPublishServerOutputReader extends Thread {
		private Process process;
		
		public NetPublishServerOutputReader(Process process) {
			this.process = process;
		}
		
		@Override
		public void run() {
			// Reading until end of stream keeps the child's output pipe from filling and blocking
			// it; only byte counts are logged, not the output itself.
			try (InputStream in = process.getInputStream();) {
				byte[] buffer = new byte[8 * 1024];
				boolean exit = false;
				while (!exit) {
					int len = in.read(buffer);
					if (len < 0) {
						exit = true;
					} else {
						PortfolioLog.info("Retrieved " + len + " bytes from NetPublish server input stream.");
					}
				}
			} catch (Exception e) {
				PortfolioLog.debug("caught exception reading from node - exiting", e);
			}
		}
	}
	
	public static void shutdown() {
		if (process != null) {
			process.destroy();
			process = null;
		}
	}
}
