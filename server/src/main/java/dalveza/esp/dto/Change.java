/*
 * Records one change-list entry on top of DTO and reuses DTO's primary key as the change number.
 * Callers see the date as an ISO 8601 string. A pair of private accessors converts that string to
 * and from java.util.Date through ISO8601, so one field serves both forms.
 */
package dalveza.esp.dto;

import dalveza.esp.util.ISO8601;

import java.util.Date;

/**
 * One entry of the change list: what happened (changeType) to which entity, at which entity
 * version, and when (an ISO 8601 text). The change number is the primary key.
 */
public class Change extends DTO {

	private static final long serialVersionUID = 1L;

	/**
	 * entityGuid and entityDefName are plain text with no format check, unlike Entity.setGUID.
	 */
	private String entityGuid;
	private String changeType;
	private String entityDefName;
	private String changeDateString;
	private int entityVersion;

	public Change() {}

	/**
	 * DTO's copy constructor carries the primary key across, so the copy keeps the same change
	 * number; a null original throws IllegalArgumentException there.
	 */
	public Change(Change that) {
		super(that);
		this.entityGuid = that.entityGuid;
		this.changeType = that.changeType;
		this.entityDefName = that.entityDefName;
		this.changeDateString = that.changeDateString;
		this.entityVersion = that.entityVersion;
	}

	/**
	 * 0 until a number is assigned.
	 */
	public int getChangeNumber() {
		return getPrimaryKey() == null ? 0 : getPrimaryKey().intValue();
	}
	public void setChangeNumber(int changeNumber) {
		// The int is stored as a Long key, so setChangeNumber(5) makes getPrimaryKey() return 5L
		// and getChangeNumber() return 5.
		setPrimaryKey(Long.valueOf(changeNumber));
	}

	public String getEntityGuid() {
		return entityGuid;
	}
	public void setEntityGuid(String entityGuid) {
		this.entityGuid = entityGuid;
	}

	public String getChangeType() {
		return changeType;
	}
	public void setChangeType(String changeType) {
		this.changeType = changeType;
	}

	public String getEntityDefName() {
		return entityDefName;
	}
	public void setEntityDefName(String entityDefName) {
		this.entityDefName = entityDefName;
	}

	public String getChangeDateString() {
		return changeDateString;
	}
	public void setChangeDateString(String changeDateString) {
		this.changeDateString = changeDateString;
	}

	public int getEntityVersion() {
		return entityVersion;
	}
	public void setEntityVersion(int entityVersion) {
		this.entityVersion = entityVersion;
	}

	/**
	 * The date as the persistence mapping reads and writes it, for the timestamp column.
	 */
	@SuppressWarnings("unused")
	private Date getChangeDate() {
		return changeDateString == null ? null : ISO8601.stringToDate(changeDateString);
	}
	@SuppressWarnings("unused")
	private void setChangeDate(Date changeDate) {
		// A null date clears the string, so getChangeDate then returns null as well.
		this.changeDateString = changeDate == null ? null : ISO8601.dateToString(changeDate);
	}
}
