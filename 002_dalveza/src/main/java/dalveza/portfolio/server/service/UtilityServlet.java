package dalveza.portfolio.server.service;

import javax.servlet.http.HttpServlet;

/**
 * The server's diagnostics switches. Only the two flags the data layer and the job runner read
 * are here so far.
 */
public class UtilityServlet extends HttpServlet {

	private static final long serialVersionUID = 5244021913066471394L;

	/** Logs every SQL statement through SQLLog. */
	public static boolean log_sqlCommands = false;

	/** Logs how long each media processing job took. */
	public static boolean log_mediaProcessing_elapsedTime = false;
}
