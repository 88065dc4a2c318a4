/*
 * Holds one watch folder's settings and converts its sync mode between the SyncOptions form and
 * the integer encoding used when reading or writing database values. When writing, callers take
 * the frequency, start time and scan values from the three legacy* methods, which derive them from
 * synchronize and the related fields. When reading, callers pass those stored integers to
 * updateFromLegacyValues, which rebuilds synchronize, both times and the scan flag. The static id
 * helpers map string ids to and from longs. equals and hashCode cover every configuration field
 * but leave out currentStatus.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;

public class WatchFolder implements Serializable {

	private static final long serialVersionUID = 7230864632555767358L;

	public enum DetailType {ItemsBeingAdded, ItemsBeingUpdated, CurrentOperation, CatalogPreset};
	
	//
	// Constants used for encoding the sync options as legacy values when reading or writing
	// watch folder values from the database.
	//
	private static int ONE_DAY_IN_SECONDS = 60*60*24;
	/**
	 * The sync frequency sentinels are -1 for manual and -2 for sync-on-changes; any other stored
	 * frequency is read back as either a schedule or a daily run at a given time.
	 */
	private static int LEGACY_SYNC_MANUAL = -1;
	private static int LEGACY_START_TIME_IGNORE = -1;
	private static int LEGACY_SYNC_ON_CHANGES_FOUND = -2;
	
	protected String watchFolderId;
	protected String path;
	protected boolean scanContinuouslyForChanges;
	protected SyncOptions synchronize;
	/**
	 * Only meaningful when synchronize is onSchedule; the legacy encoding ignores it for the other
	 * modes.
	 */
	protected int syncFrequencyInSeconds;
	/**
	 * Only meaningful when synchronize is atSpecificTime; updateFromLegacyValues zeroes it for
	 * onSchedule.
	 */
	protected int syncStartTimeInSecondsFromMidnight;
	protected boolean removeMissingItems;
	protected String catalogingOptionsId;
	protected int currentStatus;

	public WatchFolder() {
	}

	public String getWatchFolderId() { return watchFolderId;}
	public void setWatchFolderId(String id) { watchFolderId = id;}

	public String getPath() { return path;}
	public void setPath(String p) { path = p;}
	
	public SyncOptions getSynchronize() { return synchronize;}
	public void setSynchronize(SyncOptions s) { synchronize = s;}
	
	public int getSyncFrequencyInSeconds() { return syncFrequencyInSeconds;}
	public void setSyncFrequencyInSeconds(int s) { syncFrequencyInSeconds = s;}
	
	/**
	 * The getter autoboxes the primitive field; the setter unboxes its argument, so passing null
	 * throws NullPointerException.
	 */
	public Boolean getScanContinuouslyForChanges() { return scanContinuouslyForChanges;}
	public void setScanContinuouslyForChanges(Boolean c) { scanContinuouslyForChanges = c;}
	
	public int getSyncStartTimeInSecondsFromMidnight() { return syncStartTimeInSecondsFromMidnight;}
	public void setSyncStartTimeInSecondsFromMidnight(int s) { syncStartTimeInSecondsFromMidnight = s;}
	
	public boolean getRemoveMissingItems() { return removeMissingItems;}
	public void setRemoveMissingItems(boolean r) { removeMissingItems = r;}
	
	public String getCatalogingOptionsId() { 
		// A null or empty id is reported as "0", so this getter never returns null or "" even
		// though the field may hold either.
		return (catalogingOptionsId == null || catalogingOptionsId.equals("")) ? "0" : catalogingOptionsId; 
	}
	public void setCatalogingOptionsId(String c) { catalogingOptionsId = c;}
	
	public int getCurrentStatus() { return currentStatus;}
	public void setCurrentStatus(int status) { currentStatus = status;}
	
	
	
	/**
	 * Null, empty and non-numeric input such as "abc" all come back as 0, so a result of 0 does
	 * not tell a missing id from the id "0".
	 */
	public static long convertIdToRid(String id) {
		if (id == null || id.equals(""))
			return 0l;
		
		try {
			return Long.parseLong(id);
		} catch (NumberFormatException ex) {
		}
		
		return 0l;
	}
	
	public static String convertRidToId(long rid) {
		return Long.toString(rid);
	}

	/**
	 * Manual and a null synchronize both give -1, and whenChangesAreFound gives -2. onSchedule
	 * gives the stored frequency, for example 3600. atSpecificTime gives 86400 (one day), and its
	 * time of day comes from legacySyncStartTimeInSecondsFromMidnight.
	 */
	public int legacySyncFrequencyInSeconds() {
		int syncFrequency = LEGACY_SYNC_MANUAL;
		
		if(getSynchronize() == SyncOptions.whenChangesAreFound) {
			syncFrequency = LEGACY_SYNC_ON_CHANGES_FOUND;
		}
		else if(getSynchronize() == SyncOptions.onSchedule) {
			syncFrequency = getSyncFrequencyInSeconds();
		}
		else if(getSynchronize() == SyncOptions.atSpecificTime) {
			syncFrequency = ONE_DAY_IN_SECONDS;
		}
		
		return syncFrequency;
	}
	
	/**
	 * Only atSpecificTime writes a real start time; every other mode writes -1.
	 * updateFromLegacyValues relies on this through its legacyStartTime >= 0 test, which separates
	 * a daily timed run from a plain 24-hour schedule.
	 */
	public int legacySyncStartTimeInSecondsFromMidnight() {
		int syncStartTime = LEGACY_START_TIME_IGNORE;
		
		if(getSynchronize() == SyncOptions.atSpecificTime) {
			syncStartTime = getSyncStartTimeInSecondsFromMidnight();
		}

		return syncStartTime;
	}
	
	/**
	 * Writes 1 when continuous scanning is on and -1 otherwise; updateFromLegacyValues treats only
	 * exactly 1 as on.
	 */
	public int legacyScanFrequency() {
		return getScanContinuouslyForChanges() ? 1 : -1;
	}
	
	/**
	 * The sentinels are checked first, then a one-day frequency with a non-negative start time,
	 * and anything else becomes onSchedule. For example, (86400, 3600, 1) becomes atSpecificTime
	 * at 3600 with frequency 0 and scanning on, while (86400, -1, -1) becomes onSchedule every
	 * 86400 seconds with start time 0 and scanning off.
	 */
	public void updateFromLegacyValues(int legacySyncFrequency, int legacyStartTime, int legacyScanFrequency) {
		int syncFrequency = legacySyncFrequency;
		int syncStartTime = legacyStartTime;
		SyncOptions options = SyncOptions.manual;
		
		if (legacySyncFrequency == LEGACY_SYNC_ON_CHANGES_FOUND) {
			options = SyncOptions.whenChangesAreFound;
		} else if (legacySyncFrequency == LEGACY_SYNC_MANUAL) {
			options = SyncOptions.manual;
		} else if (legacyStartTime >= 0 && legacySyncFrequency == ONE_DAY_IN_SECONDS) {
			syncFrequency = 0;
			options = SyncOptions.atSpecificTime;
		} else {
			syncStartTime = 0;
			options = SyncOptions.onSchedule;
		}

		setSyncFrequencyInSeconds(syncFrequency);
		setSyncStartTimeInSecondsFromMidnight(syncStartTime);
		setSynchronize(options);
		
		setScanContinuouslyForChanges(legacyScanFrequency == 1);
	}
	
	/**
	 * Null-safe string comparison: two nulls are equal, and a null never equals a non-null.
	 */
	private boolean stringsEqual(String s1, String s2) {
		return ((s1 == null && s2 == null) || (s1 != null && s1.equals(s2)));
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		
		// Compares sync mode, both times, the flags, path and ids; currentStatus is deliberately
		// not part of identity.
		if (this == o) {
			result = true;
		}
		else if (o instanceof WatchFolder) {
			WatchFolder other = (WatchFolder) o;
			result = (removeMissingItems == other.removeMissingItems) &&
					 (scanContinuouslyForChanges == other.scanContinuouslyForChanges) &&
					 stringsEqual(catalogingOptionsId, other.catalogingOptionsId) &&
					 path.equals(other.path) &&
					 (syncFrequencyInSeconds == other.syncFrequencyInSeconds) &&
					 (syncStartTimeInSecondsFromMidnight == other.syncStartTimeInSecondsFromMidnight) &&
					 (synchronize == other.synchronize) &&
					 stringsEqual(watchFolderId, other.watchFolderId);
		}
		
		return result;
	}
	
	@Override
	public int hashCode() {
		// Uses the same fields as equals; currentStatus is not included.
		int result = removeMissingItems ? 1 : 0;
		result = 31 * result + (scanContinuouslyForChanges ? 1 : 0);
		result = 31 * result + (catalogingOptionsId == null ? 0 : catalogingOptionsId.hashCode());
		result = 31 * result + (path == null ? 0 : path.hashCode());
		result = 31 * result + syncFrequencyInSeconds;
		result = 31 * result + syncStartTimeInSecondsFromMidnight;
		result = 31 * result + (synchronize == null ? 0 : synchronize.hashCode());
		result = 31 * result + (watchFolderId == null ? 0 : watchFolderId.hashCode());
		return result;
	}
	
	@Override
	public String toString() {
		// Leaves out scanContinuouslyForChanges, catalogingOptionsId and currentStatus.
		return "id=" + watchFolderId + ", " +
			   "path=" + path + ", " +
			   "synchronize=" + synchronize + ", " +
			   "removeMissingItems=" + removeMissingItems + ", " +
			   "syncFrequencyInSeconds=" + syncFrequencyInSeconds + ", " +
			   "syncStartTimeInSecondsFromMidnight=" + syncStartTimeInSecondsFromMidnight;
	}
}
