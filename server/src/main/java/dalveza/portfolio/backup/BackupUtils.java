/*
 * Stops the server around backup and restore work and brings it back afterwards, and gathers each
 * catalog's preview folder and internal id for the jobs. shutdownServerIfNeeded and
 * startupServerIfNeeded share the static stoppedFromState and must be called as a pair. The first
 * records the state it stopped from, and the second restores that state and clears the record, so
 * a restart without an earlier stop does nothing. Both poll SystemConfigurator through
 * waitForState until the wanted state appears or the poll limit runs out.
 * getCatalogDataForCustomPreviews fills two maps the caller supplies, keyed by catalog GUID, and
 * always releases the DB handle.
 */
package dalveza.portfolio.backup;

import dalveza.esp.admin.system.SystemConfigurator;
import dalveza.esp.exception.EspException;
import dalveza.esp.state.State;
import dalveza.esp.system.AdminException;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogDetail;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioLog;
import dalveza.portfolio.util.PortfolioPath;

import java.util.Map;

/**
 * Helpers shared by the backup and restore jobs.
 */
public class BackupUtils {

	private static final int POLL_INTERVAL_MS = 5000;
	/**
	 * With 5000 ms between polls, 60 polls give the 300 seconds quoted in the timeout message.
	 */
	private static final int MAX_POLLS = 60; // 5 minutes

	// The state the server was in when shutdownServerIfNeeded stopped it; null if it was not running.
	private static State stoppedFromState = null;

	/**
	 * Stops the server if it is started or in standby, and waits until it has stopped.
	 */
	public static synchronized void shutdownServerIfNeeded() throws AdminException, EspException, InterruptedException {
		State initialState = State.getState(SystemConfigurator.getState());
		// Only Started and Standby count as running; any other state leaves stoppedFromState
		// untouched, so a later startupServerIfNeeded does nothing.
		if (!State.Started.equals(initialState) && !State.Standby.equals(initialState)) {
			PortfolioLog.info("Server is " + SystemConfigurator.getState() + ", no shutdown needed.");
			return;
		}
		SystemConfigurator.setState(State.Stopped);
		// Recorded before waiting, so if waitForState times out the record stays and
		// startupServerIfNeeded will still try to bring the server back.
		stoppedFromState = initialState;
		waitForState(State.Stopped);
	}

	/**
	 * Brings the server back to the state it had before shutdownServerIfNeeded stopped it.
	 */
	public static synchronized void startupServerIfNeeded() throws AdminException, EspException, InterruptedException {
		if (null == stoppedFromState) {
			return;
		}
		// Standby is reached by starting first and then switching, so a server that was in standby
		// passes through Started.
		SystemConfigurator.setState(State.Started);
		waitForState(State.Started);
		if (State.Standby.equals(stoppedFromState)) {
			SystemConfigurator.setState(State.Standby);
		}
		// Cleared only after the server has started; if waitForState throws, the record stays and
		// a second call retries.
		stoppedFromState = null;
	}

	/**
	 * Checks before each sleep, so a state that is already reached returns at once; the match
	 * compares the state's string form with SystemConfigurator.getState.
	 */
	private static void waitForState(State state) throws EspException, InterruptedException {
		for (int i = 0; i < MAX_POLLS; i++) {
			if (state.toString().equals(SystemConfigurator.getState())) {
				return;
			}
			Thread.sleep(POLL_INTERVAL_MS);
		}
		throw new EspException("Server did not reach state " + state + " within " + (MAX_POLLS * POLL_INTERVAL_MS / 1000) + " seconds.");
	}

	/**
	 * Fills, for every catalog in the database, its GUID to the folder holding its previews and
	 * its GUID to its internal id (the number in its index name).
	 */
	public static void getCatalogDataForCustomPreviews(Map<String, String> guidToPreviewPath, Map<String, String> guidToInternalId) throws Exception {
		try {
			DB db = new DB();
			for (Catalog c : db.listCatalogs()) {
				// null stands for the all-users group; offline catalogs have no internal id
				if (null == c || "offline".equals(c.getDetail(CatalogDetail.status).getValue())) {
					continue;
				}
				long id = db.getInternalCatalogIdFromGuid(c.getCatalogId());
				DiskPreviewInfo dpi = db.getDiskPreviewInfo(id);
				String previewPath;
				// Disk previews count only when they are enabled and have a non-empty path;
				// otherwise the default folder below is used.
				if (dpi.isDiskPreviewsEnabled() && null != dpi.getDiskPreviewPath() && !dpi.getDiskPreviewPath().isEmpty()) {
					previewPath = NativeAgent.resolvePath(dpi.getDiskPreviewPath());
				} else {
					// default location: <work folder>/previews/<catalog name>
					previewPath = new PortfolioPath(GlobalSettingsManager.getWorkFolder(true)).appendSingleComponent("previews").appendSingleComponent(c.getName()).toString();
				}
				guidToPreviewPath.put(c.getCatalogId(), previewPath);
				guidToInternalId.put(c.getCatalogId(), String.valueOf(id));
			}
		} finally {
			// Runs even when a catalog lookup throws, so the DB handle is cleared on every exit.
			DB.clearHandle();
		}
	}
}
