/*
 * Carries licence details out as a serializable bean with no behaviour: a serial number, product
 * ID, seat count, version text and days remaining. Unlike the DTO types it has no primary key. The
 * full constructor fills every field at once. The no-argument one leaves the strings null and the
 * counts at zero.
 */
package dalveza.esp.dto;

import java.io.Serializable;

/**
 * A licence as the admin service lists it (built from a dalveza.esp.license.License).
 */
public class License implements Serializable {

	private static final long serialVersionUID = 1L;

	private String serialNumber;
	private String productId;
	private int numSeats;
	private String version;
	private int daysRemaining;

	public License() {
	}

	public License(String serialNumber, String productId, int numSeats, String version, int daysRemaining) {
		this.serialNumber = serialNumber;
		this.productId = productId;
		this.numSeats = numSeats;
		this.version = version;
		this.daysRemaining = daysRemaining;
	}

	public String getSerialNumber() { return serialNumber; }
	public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
	public String getProductId() { return productId; }
	public void setProductId(String productId) { this.productId = productId; }
	public int getNumSeats() { return numSeats; }
	public void setNumSeats(int numSeats) { this.numSeats = numSeats; }
	public String getVersion() { return version; }
	public void setVersion(String version) { this.version = version; }
	public int getDaysRemaining() { return daysRemaining; }
	public void setDaysRemaining(int daysRemaining) { this.daysRemaining = daysRemaining; }
}
