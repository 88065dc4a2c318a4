package dalveza.portfolio.service.asset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for backupRestoreStatus complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="backupRestoreStatus">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="currentOperationState" type="{http://portfolio.dalveza/service/asset}backupRestoreState" minOccurs="0"/>
 *         &lt;element name="faultCode" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="lastCompleteDate" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="spaceAvailable" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="spaceRequired" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "backupRestoreStatus", propOrder = {
    "currentOperationState",
    "faultCode",
    "lastCompleteDate",
    "spaceAvailable",
    "spaceRequired"
})
public class BackupRestoreStatus {

    // currentOperationState is the only reference field and is null when its element is absent.
    // The other four fields are primitives and default to 0.
    protected BackupRestoreState currentOperationState;
    // faultCode is a raw int, not the FaultCode enum. No conversion or lookup is applied to it in
    // either direction.
    protected int faultCode;
    protected String lastCompleteDate;
    // Both space values are longs, so they can hold values beyond the int range. No relation
    // between available and required space is checked here.
    protected long spaceAvailable;
    protected long spaceRequired;

    /**
     * Gets the value of the currentOperationState property.
     * 
     * @return
     *     possible object is
     *     {@link BackupRestoreState }
     *     
     */
    public BackupRestoreState getCurrentOperationState() {
        return currentOperationState;
    }

    /**
     * Sets the value of the currentOperationState property.
     * 
     * @param value
     *     allowed object is
     *     {@link BackupRestoreState }
     *     
     */
    public void setCurrentOperationState(BackupRestoreState value) {
        // Null is accepted and drops the element when marshalling.
        this.currentOperationState = value;
    }

    /**
     * Gets the value of the faultCode property.
     * 
     */
    public int getFaultCode() {
        return faultCode;
    }

    /**
     * Sets the value of the faultCode property.
     * 
     */
    public void setFaultCode(int value) {
        this.faultCode = value;
    }

    /**
     * Gets the value of the lastCompleteDate property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLastCompleteDate() {
        return lastCompleteDate;
    }

    /**
     * Sets the value of the lastCompleteDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLastCompleteDate(String value) {
        this.lastCompleteDate = value;
    }

    /**
     * Gets the value of the spaceAvailable property.
     * 
     */
    public long getSpaceAvailable() {
        return spaceAvailable;
    }

    /**
     * Sets the value of the spaceAvailable property.
     * 
     */
    public void setSpaceAvailable(long value) {
        this.spaceAvailable = value;
    }

    /**
     * Gets the value of the spaceRequired property.
     * 
     */
    public long getSpaceRequired() {
        return spaceRequired;
    }

    /**
     * Sets the value of the spaceRequired property.
     * 
     */
    public void setSpaceRequired(long value) {
        this.spaceRequired = value;
    }

}
