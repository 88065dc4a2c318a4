/*
 * Starts and stops the server's background services with the servlet lifecycle, and answers web
 * service path lookups over HTTP. init() first copies the diagnostics init-params into static
 * switches that other code reads. Then, depending on two more init-params, it starts the backup
 * scheduler and the portfolio services in a fixed order. destroy() reads the same init-params
 * again, so it shuts down only what init() started. Watch folder switches are copied per folder,
 * so a folder keeps the logging it started with.
 */
package dalveza.portfolio.server.service;

import dalveza.esp.core.identity.IdentityServicePeriodicUpdate;
import dalveza.esp.core.scheduler.QuartzManager;
import dalveza.portfolio.backup.BackupRestoreScheduler;
import dalveza.portfolio.domain.DefaultFoldersManager;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.async.AsyncJobManager;
import dalveza.portfolio.server.async.PortfolioJobReaperJob;
import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.implementation.MetadataEmbedder;
import dalveza.portfolio.server.manager.IdentityManager;
import dalveza.portfolio.server.manager.NetPublishServerManager;
import dalveza.portfolio.server.netpublish.SiteManager;
import dalveza.portfolio.server.usage.UsageJob;
import dalveza.portfolio.util.NativeAgentManager;
import dalveza.portfolio.util.PortfolioLog;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.quartz.Scheduler;

/**
 * The portfolio server's start-up servlet. With the init-param startServices=true, init() starts
 * the portfolio services (after CoreServiceLifecycleServlet has started Quartz) and destroy()
 * stops them. It answers /getwebserviceurl?name=X with the path of web service X, taken from the
 * init-param named X. It also holds the server's diagnostics switches, set by init-params of the same names.
 */
public class UtilityServlet extends HttpServlet {

	private static final long serialVersionUID = 5244021913066471394L;

	/** Logs every SQL statement through SQLLog. */
	public static boolean log_sqlCommands = false;

	/** Logs how long each media processing job took. */
	public static boolean log_mediaProcessing_elapsedTime = false;

	/** Period in ms of the media processing thread report; 0 or less is off. */
	public static int log_mediaProcessing_periodic = 0;

	/** Details of the periodic report. */
	public static boolean log_mediaProcessing_applicationInfo = false;
	public static boolean log_mediaProcessing_callstacks = false;
	public static boolean log_mediaProcessing_currentElapsedTime = false;
	public static boolean log_mediaProcessing_highLevelStatus = false;

	/** AutoSync logging that each watch folder takes when it starts. */
	public static boolean log_watchFolder_basic = false;
	public static boolean log_watchFolder_data = false;

	/** Switches {basic, data} per watch folder id. */
	private static Map<String, boolean[]> watchFolderLogging = new ConcurrentHashMap<String, boolean[]>();

	private static final String LATEST_API_VERSION = "default";

	public static void newWatchFolder(String watchFolderId) {
		// Registering the same id again replaces its copy with the current global switches.
		watchFolderLogging.put(watchFolderId, new boolean[] { log_watchFolder_basic, log_watchFolder_data });
	}

	public static boolean isWatchFolderBasicLoggingEnabled(String watchFolderId) {
		boolean[] flags = watchFolderLogging.get(watchFolderId);
		// An id never registered through newWatchFolder follows the current global switch instead
		// of a copy.
		return flags == null ? log_watchFolder_basic : flags[0];
	}

	public static boolean isWatchFolderDataLoggingEnabled(String watchFolderId) {
		boolean[] flags = watchFolderLogging.get(watchFolderId);
		return flags == null ? log_watchFolder_data : flags[1];
	}

	@Override
	public void init() throws ServletException {
		// These run on every deployment, the admin module included, before the service checks
		// below. They are statics, so the last instance of this servlet to init sets them for the
		// whole class loader.
		log_sqlCommands = switchParameter("log_sqlCommands");
		log_mediaProcessing_elapsedTime = switchParameter("log_mediaProcessing_elapsedTime");
		log_mediaProcessing_applicationInfo = switchParameter("log_mediaProcessing_applicationInfo");
		log_mediaProcessing_callstacks = switchParameter("log_mediaProcessing_callstacks");
		log_mediaProcessing_currentElapsedTime = switchParameter("log_mediaProcessing_currentElapsedTime");
		log_mediaProcessing_highLevelStatus = switchParameter("log_mediaProcessing_highLevelStatus");
		log_watchFolder_basic = switchParameter("log_watchFolder_basic");
		log_watchFolder_data = switchParameter("log_watchFolder_data");
		// When absent, the value stays unchanged at 0 (off). A value that is not an integer throws
		// NumberFormatException out of init, and the servlet fails to start.
		String periodic = getInitParameter("log_mediaProcessing_periodic");
		if (periodic != null) {
			log_mediaProcessing_periodic = Integer.parseInt(periodic.trim());
		}

		// The admin web module keeps the backup schedule: it stays up while a backup stops the server.
		if (switchParameter("startBackupScheduler")) {
			// Called here only to create the singleton; the returned instance is not kept.
			BackupRestoreScheduler.getInstance();
		}
		// The admin web module uses this servlet only as its URL resolver.
		if (!switchParameter("startServices")) {
			return;
		}
		// The catalog settings (copied from the factory settings) first: the global metadata
		// definitions are read from them. Then those definitions and Elasticsearch, which every
		// later service reads.
		IdentityManager.initializeCatalogSettingsConfiguration();
		IdentityManager.initializeGlobalData();
		DefaultFoldersManager.initializeDefaultFolders();
		GlobalSettingsManager.startWorkFolderCheckerThread();
		MetadataEmbedder.initializeCustomNamespaces();
		try {
			// A native agent failure is logged and start-up continues without it. A failure in any
			// other step propagates out of init and skips the steps after it.
			NativeAgentManager.getInstance().initialize();
		} catch (Exception e) {
			PortfolioLog.error("native agent did not start", e);
		}
		AssetProcessingEngine.initialize();
		WatchFolderManager.instance().initialize();
		SiteManager.initialize();
		NetPublishServerManager.initialize();
		IdentityServicePeriodicUpdate.startIdentityServiceUpdates();

		// The two periodic jobs are registered on the shared Quartz scheduler last, after every
		// service above has been initialized.
		Scheduler scheduler = QuartzManager.getInstance().getScheduler();
		UsageJob.addJob(scheduler);
		PortfolioJobReaperJob.addJob(scheduler);
	}

	@Override
	public void destroy() {
		// Init-params are read again rather than remembered, so destroy() stops exactly the parts
		// that init() started for this configuration.
		if (switchParameter("startBackupScheduler")) {
			BackupRestoreScheduler.shutdown();
		}
		if (!switchParameter("startServices")) {
			return;
		}
		// AsyncJobManager is shut down first, before the processing engine and the publishing
		// services.
		AsyncJobManager.shutdown();
		AssetProcessingEngine.instance().stop();
		SiteManager.shutdown();
		NetPublishServerManager.shutdown();
		NativeAgentManager.getInstance().destroy();
		GlobalSettingsManager.shutdownWorkFolderCheckerThread();
	}

	/**
	 * Answers the path (context path included) of the named web service as plain text, or one of
	 * ServiceNameRequired, UnknownVersion, UnknownServiceName, InternalError.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String answer;
		try {
			String name = request.getParameter("name");
			String version = request.getParameter("version");
			// The init-param is looked up only for a non-null name. An empty name is caught by the
			// first branch below, whatever the lookup returns.
			String path = name == null ? null : getInitParameter(name);

			if (name == null || name.isEmpty()) {
				answer = "ServiceNameRequired";
			} else if (version != null && !LATEST_API_VERSION.equals(version)) {
				answer = "UnknownVersion";
			} else if (path == null) {
				answer = "UnknownServiceName";
			} else {
				// Example: context path "/portfolio" and init-param assets="/rest/assets" give
				// "/portfolio/rest/assets" for ?name=assets.
				answer = request.getContextPath() + path;
			}
		} catch (Exception e) {
			PortfolioLog.error(e);
			answer = "InternalError";
		}

		// Every outcome, errors included, goes out with the default 200 status. Clients tell them
		// apart only by the text.
		response.setContentType("text/plain");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().print(answer);
	}

	/**
	 * Boolean.parseBoolean gives false for a missing init-param, and true only for "true" in any
	 * letter case. So every switch defaults to off.
	 */
	private boolean switchParameter(String name) {
		return Boolean.parseBoolean(getInitParameter(name));
	}
}
