/*
 * Builds a pg_dump or pg_restore command line, lets start add the connection options from
 * DatasourceConfig, runs it and waits in waitFor, which logs the tool's combined output. A running
 * dump is kept in a static field under the class lock so cancelPgDump, called on another thread,
 * can destroy it; the dumpCancelled flag then turns the dump's result into false.
 */
package dalveza.portfolio.admin.postgresql;

import dalveza.esp.system.DatasourceConfig;
import dalveza.portfolio.util.PortfolioLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Dumps and restores the server's database (the PortfolioDB datasource) with PostgreSQL's
 * pg_dump and pg_restore, found on the PATH.
 */
public class PostgreSQLAdminClient {

	// The running pg_dump, so that a cancel can stop it.
	private static Process dumpProcess = null;
	/**
	 * Volatile because pgDump reads it after the wait without taking the lock that cancelPgDump
	 * holds when it writes it.
	 */
	private static volatile boolean dumpCancelled = false;

	/**
	 * Writes a custom-format dump of the database to file.
	 * @return true if pg_dump succeeded; false on any error or cancel
	 */
	public static boolean pgDump(Path file) {
		List<String> command = new ArrayList<String>();
		command.add("pg_dump");
		command.add("-Fc");
		command.add("-f");
		command.add(file.toString());
		try {
			Process p;
			// Reset, start and publish happen under the class lock that cancelPgDump also takes,
			// so a cancel either runs wholly before the flag is reset or sees the new process.
			synchronized (PostgreSQLAdminClient.class) {
				dumpCancelled = false;
				p = start(command);
				dumpProcess = p;
			}
			int exit = waitFor(p);
			if (0 != exit)
				PortfolioLog.error("pg_dump exited with status " + exit);
			// A destroyed dump counts as failed even if the tool exited with 0.
			return 0 == exit && !dumpCancelled;
		} catch (IOException | InterruptedException e) {
			if (dumpCancelled)
				PortfolioLog.info("pg_dump cancelled.");
			else
				PortfolioLog.error("Error running pg_dump", e);
			return false;
		} finally {
			synchronized (PostgreSQLAdminClient.class) {
				dumpProcess = null;
			}
		}
	}

	/**
	 * Kills the running pg_dump, if any.
	 */
	public static synchronized void cancelPgDump() {
		dumpCancelled = true;
		if (null != dumpProcess)
			dumpProcess.destroy();
	}

	/**
	 * Restores a custom-format dump, dropping the database objects it holds first.
	 */
	public static void pgRestore(Path file) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>();
		command.add("pg_restore");
		command.add("--clean");
		command.add("--if-exists");
		command.add(file.toString());
		int exit = waitFor(start(command));
		if (0 != exit)
			throw new IOException("pg_restore exited with status " + exit);
	}

	// Adds the connection to the command and starts it, with the password in PGPASSWORD.
	private static Process start(List<String> command) throws IOException {
		String url = DatasourceConfig.getConnectionUrl();
		// jdbc:postgresql://host:port/db is a libpq URI once the jdbc: prefix is gone
		if (url.startsWith("jdbc:"))
			url = url.substring("jdbc:".length());
		// Each insert goes to index 1, so the options end up reversed after the tool name: pg_dump
		// --no-password --username=... --dbname=... -Fc -f file. The caller's list is changed in
		// place.
		command.add(1, "--dbname=" + url);
		command.add(1, "--username=" + DatasourceConfig.getUserName());
		command.add(1, "--no-password");
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.environment().put("PGPASSWORD", DatasourceConfig.getPassword());
		// Merging stderr into stdout lets waitFor drain one stream; it reads that stream to its
		// end before waiting, so a full pipe cannot block the tool.
		pb.redirectErrorStream(true);
		return pb.start();
	}

	// Logs the tool's output and returns its exit status.
	private static int waitFor(Process p) throws IOException, InterruptedException {
		try (InputStream in = p.getInputStream()) {
			String output = IOUtils.toString(in, "UTF-8");
			if (!output.isEmpty())
				PortfolioLog.info(output.trim());
		}
		return p.waitFor();
	}
}
