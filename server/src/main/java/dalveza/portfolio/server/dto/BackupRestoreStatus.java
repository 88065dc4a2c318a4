package dalveza.portfolio.server.dto;

import java.io.Serializable;

/**
 * Snapshot of a backup or restore operation, passed around in serialized form.
 */
public class BackupRestoreStatus implements Serializable {

	private static final long serialVersionUID = -6017596528846889061L;

	private String lastCompleteDate;
	/**
	 * 0 until set.
	 */
	private int faultCode;
	/**
	 * Null until set; it does not default to NONE.
	 */
	private BackupRestoreState currentOperationState;
	private long spaceRequired;
	private long spaceAvailable;
	
	/**
	 * Backup has preflight and cancelled states that restore lacks. ordinal() follows declaration
	 * order, so inserting a constant shifts every later ordinal.
	 */
	public enum BackupRestoreState {
		BACKUP_PREFLIGHT,
		BACKUP_SHUTTING_DOWN_SERVER,
		BACKUP_BACKING_UP_DATA,
		BACKUP_RESTARTING_SERVER,
		BACKUP_COMPLETE,
		BACKUP_FAILED,
		BACKUP_CANCELLED,
		
		RESTORE_SHUTTING_DOWN_SERVER,
		RESTORE_RESTORE_DATA,
		RESTORE_RESTARTING_SERVER,
		RESTORE_COMPLETE,
		RESTORE_FAILED,

		NONE
	}
	
	public BackupRestoreStatus() {
		super();
	}
	
	/**
	 * @return the lastCompleteDate
	 */
	public String getLastCompleteDate() {
		return lastCompleteDate;
	}
	/**
	 * @param lastCompleteDate the lastCompleteDate to set
	 */
	public void setLastCompleteDate(String lastCompleteDate) {
		this.lastCompleteDate = lastCompleteDate;
	}
	/**
	 * @return the faultCode
	 */
	public int getFaultCode() {
		return faultCode;
	}
	/**
	 * @param faultCode the faultCode to set
	 */
	public void setFaultCode(int faultCode) {
		this.faultCode = faultCode;
	}
	/**
	 * @return the currentOperationState
	 */
	public BackupRestoreState getCurrentOperationState() {
		return currentOperationState;
	}

	/**
	 * @param currentOperationState the currentOperationState to set
	 */
	public void setCurrentOperationState(BackupRestoreState currentOperationState) {
		this.currentOperationState = currentOperationState;
	}

	/**
	 * @return the spaceRequired
	 */
	public long getSpaceRequired() {
		return spaceRequired;
	}

	/**
	 * @param spaceRequired the spaceRequired to set
	 */
	public void setSpaceRequired(long spaceRequired) {
		this.spaceRequired = spaceRequired;
	}

	/**
	 * @return the spaceAvailable
	 */
	public long getSpaceAvailable() {
		return spaceAvailable;
	}

	/**
	 * @param spaceAvailable the spaceAvailable to set
	 */
	public void setSpaceAvailable(long spaceAvailable) {
		this.spaceAvailable = spaceAvailable;
	}

}
