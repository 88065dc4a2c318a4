package dalveza.portfolio.service.asset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for backupConfig complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="backupConfig">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="areBackupsScheduled" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="areBackupsScheduledFriday" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="areBackupsScheduledMonday" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="areBackupsScheduledSaturday" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="areBackupsScheduledSunday" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="areBackupsScheduledThursday" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="areBackupsScheduledTuesday" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="areBackupsScheduledWednesday" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="backupScheduledTime" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="backupsDirectory" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="backupsRetainCount" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="defaultBackupsDirectory" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="mostRecentBackupFilename" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="nextScheduledBackup" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "backupConfig", propOrder = {
    "areBackupsScheduled",
    "areBackupsScheduledFriday",
    "areBackupsScheduledMonday",
    "areBackupsScheduledSaturday",
    "areBackupsScheduledSunday",
    "areBackupsScheduledThursday",
    "areBackupsScheduledTuesday",
    "areBackupsScheduledWednesday",
    "backupScheduledTime",
    "backupsDirectory",
    "backupsRetainCount",
    "defaultBackupsDirectory",
    "mostRecentBackupFilename",
    "nextScheduledBackup"
})
public class BackupConfig {

    // With FIELD access, JAXB binds these fields directly, so renaming a field renames its XML
    // element. Elements are written in propOrder, not in declaration order. The booleans and the
    // int are primitives, so an absent element reads as false or 0 and cannot be told apart from
    // an explicit false or 0.
    protected boolean areBackupsScheduled;
    // The seven per-day flags are stored independently of areBackupsScheduled. Nothing here ties
    // them together, so a reader must check both the master flag and the day flag.
    protected boolean areBackupsScheduledFriday;
    protected boolean areBackupsScheduledMonday;
    protected boolean areBackupsScheduledSaturday;
    protected boolean areBackupsScheduledSunday;
    protected boolean areBackupsScheduledThursday;
    protected boolean areBackupsScheduledTuesday;
    protected boolean areBackupsScheduledWednesday;
    // The five String fields map to optional elements and stay null when the element is missing.
    // The scheduled time and the next-backup value are plain text with no format enforced here.
    protected String backupScheduledTime;
    protected String backupsDirectory;
    // There is no range check, so a zero or negative retain count is stored and sent exactly as
    // given.
    protected int backupsRetainCount;
    protected String defaultBackupsDirectory;
    protected String mostRecentBackupFilename;
    protected String nextScheduledBackup;

    /**
     * Gets the value of the areBackupsScheduled property.
     * 
     */
    public boolean isAreBackupsScheduled() {
        return areBackupsScheduled;
    }

    /**
     * Sets the value of the areBackupsScheduled property.
     * 
     */
    public void setAreBackupsScheduled(boolean value) {
        // Each setter stores its argument unchanged and performs no validation or cross-field
        // checks.
        this.areBackupsScheduled = value;
    }

    /**
     * Gets the value of the areBackupsScheduledFriday property.
     * 
     */
    public boolean isAreBackupsScheduledFriday() {
        return areBackupsScheduledFriday;
    }

    /**
     * Sets the value of the areBackupsScheduledFriday property.
     * 
     */
    public void setAreBackupsScheduledFriday(boolean value) {
        this.areBackupsScheduledFriday = value;
    }

    /**
     * Gets the value of the areBackupsScheduledMonday property.
     * 
     */
    public boolean isAreBackupsScheduledMonday() {
        return areBackupsScheduledMonday;
    }

    /**
     * Sets the value of the areBackupsScheduledMonday property.
     * 
     */
    public void setAreBackupsScheduledMonday(boolean value) {
        this.areBackupsScheduledMonday = value;
    }

    /**
     * Gets the value of the areBackupsScheduledSaturday property.
     * 
     */
    public boolean isAreBackupsScheduledSaturday() {
        return areBackupsScheduledSaturday;
    }

    /**
     * Sets the value of the areBackupsScheduledSaturday property.
     * 
     */
    public void setAreBackupsScheduledSaturday(boolean value) {
        this.areBackupsScheduledSaturday = value;
    }

    /**
     * Gets the value of the areBackupsScheduledSunday property.
     * 
     */
    public boolean isAreBackupsScheduledSunday() {
        return areBackupsScheduledSunday;
    }

    /**
     * Sets the value of the areBackupsScheduledSunday property.
     * 
     */
    public void setAreBackupsScheduledSunday(boolean value) {
        this.areBackupsScheduledSunday = value;
    }

    /**
     * Gets the value of the areBackupsScheduledThursday property.
     * 
     */
    public boolean isAreBackupsScheduledThursday() {
        return areBackupsScheduledThursday;
    }

    /**
     * Sets the value of the areBackupsScheduledThursday property.
     * 
     */
    public void setAreBackupsScheduledThursday(boolean value) {
        this.areBackupsScheduledThursday = value;
    }

    /**
     * Gets the value of the areBackupsScheduledTuesday property.
     * 
     */
    public boolean isAreBackupsScheduledTuesday() {
        return areBackupsScheduledTuesday;
    }

    /**
     * Sets the value of the areBackupsScheduledTuesday property.
     * 
     */
    public void setAreBackupsScheduledTuesday(boolean value) {
        this.areBackupsScheduledTuesday = value;
    }

    /**
     * Gets the value of the areBackupsScheduledWednesday property.
     * 
     */
    public boolean isAreBackupsScheduledWednesday() {
        return areBackupsScheduledWednesday;
    }

    /**
     * Sets the value of the areBackupsScheduledWednesday property.
     * 
     */
    public void setAreBackupsScheduledWednesday(boolean value) {
        this.areBackupsScheduledWednesday = value;
    }

    /**
     * Gets the value of the backupScheduledTime property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBackupScheduledTime() {
        return backupScheduledTime;
    }

    /**
     * Sets the value of the backupScheduledTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBackupScheduledTime(String value) {
        // Null is accepted, and a null String field is left out entirely when the object is
        // marshalled.
        this.backupScheduledTime = value;
    }

    /**
     * Gets the value of the backupsDirectory property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBackupsDirectory() {
        return backupsDirectory;
    }

    /**
     * Sets the value of the backupsDirectory property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBackupsDirectory(String value) {
        this.backupsDirectory = value;
    }

    /**
     * Gets the value of the backupsRetainCount property.
     * 
     */
    public int getBackupsRetainCount() {
        // This returns 0 both when the count was sent as 0 and when the element was missing.
        return backupsRetainCount;
    }

    /**
     * Sets the value of the backupsRetainCount property.
     * 
     */
    public void setBackupsRetainCount(int value) {
        this.backupsRetainCount = value;
    }

    /**
     * Gets the value of the defaultBackupsDirectory property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDefaultBackupsDirectory() {
        return defaultBackupsDirectory;
    }

    /**
     * Sets the value of the defaultBackupsDirectory property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDefaultBackupsDirectory(String value) {
        this.defaultBackupsDirectory = value;
    }

    /**
     * Gets the value of the mostRecentBackupFilename property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMostRecentBackupFilename() {
        return mostRecentBackupFilename;
    }

    /**
     * Sets the value of the mostRecentBackupFilename property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMostRecentBackupFilename(String value) {
        this.mostRecentBackupFilename = value;
    }

    /**
     * Gets the value of the nextScheduledBackup property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNextScheduledBackup() {
        return nextScheduledBackup;
    }

    /**
     * Sets the value of the nextScheduledBackup property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNextScheduledBackup(String value) {
        this.nextScheduledBackup = value;
    }

}
