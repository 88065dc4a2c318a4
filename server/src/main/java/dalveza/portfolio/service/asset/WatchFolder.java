/*
 * Describes a watched folder as a JAXB data object: its id, path, cataloging options id, status
 * code, sync schedule and sync options. JAXB binds the fields directly in propOrder order. Every
 * setter stores its value unchecked, so any validation or scheduling based on these values must
 * happen outside this class.
 */
package dalveza.portfolio.service.asset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "watchFolder", propOrder = {
    "catalogingOptionsId",
    "currentStatus",
    "path",
    "removeMissingItems",
    "scanContinuouslyForChanges",
    "syncFrequencyInSeconds",
    "syncStartTimeInSecondsFromMidnight",
    "synchronize",
    "watchFolderId"
})
public class WatchFolder {

    protected String catalogingOptionsId;
    // A raw int whose codes this class does not interpret. A missing element leaves it at 0.
    protected int currentStatus;
    protected String path;
    protected boolean removeMissingItems;
    // A boxed Boolean, unlike removeMissingItems, so null stands for an absent value, distinct
    // from false. Unboxing the getter result directly, as in an if condition, throws
    // NullPointerException when it is null.
    protected Boolean scanContinuouslyForChanges;
    // Both schedule fields are primitive ints that default to 0 when missing. No unit or range
    // check is made, so negative values are stored as given.
    protected int syncFrequencyInSeconds;
    protected int syncStartTimeInSecondsFromMidnight;
    protected SyncOptions synchronize;
    protected String watchFolderId;

    public String getCatalogingOptionsId() {
        return catalogingOptionsId;
    }

    public void setCatalogingOptionsId(String value) {
        this.catalogingOptionsId = value;
    }

    public int getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(int value) {
        this.currentStatus = value;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public boolean isRemoveMissingItems() {
        return removeMissingItems;
    }

    public void setRemoveMissingItems(boolean value) {
        this.removeMissingItems = value;
    }

    // Because this getter returns Boolean, JavaBeans introspection does not treat it as a property
    // reader, since the "is" prefix is recognised only for primitive boolean. JAXB is unaffected,
    // because it binds the field.
    public Boolean isScanContinuouslyForChanges() {
        return scanContinuouslyForChanges;
    }

    public void setScanContinuouslyForChanges(Boolean value) {
        this.scanContinuouslyForChanges = value;
    }

    public int getSyncFrequencyInSeconds() {
        return syncFrequencyInSeconds;
    }

    public void setSyncFrequencyInSeconds(int value) {
        this.syncFrequencyInSeconds = value;
    }

    public int getSyncStartTimeInSecondsFromMidnight() {
        return syncStartTimeInSecondsFromMidnight;
    }

    public void setSyncStartTimeInSecondsFromMidnight(int value) {
        this.syncStartTimeInSecondsFromMidnight = value;
    }

    public SyncOptions getSynchronize() {
        return synchronize;
    }

    public void setSynchronize(SyncOptions value) {
        this.synchronize = value;
    }

    public String getWatchFolderId() {
        return watchFolderId;
    }

    public void setWatchFolderId(String value) {
        this.watchFolderId = value;
    }
}
