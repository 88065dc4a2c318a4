/*
 * Holds the decoded fields of one licence, which are read-only once the licence is made, and
 * answers whether it is a demo. LicenseManager builds one per stored serial and filters them by
 * product, seat count, version and days remaining.
 */
package dalveza.esp.license;

import dalveza.esp.exception.SerialNumberException;

/**
 * A licence read from a serial number: product, seats, version, platform (permanent or demo) and,
 * for a demo, the days left. It can only be made from a serial number that SerialNumber accepts.
 */
public class License {

	/** Permanent licences are Crossplatform; demo licences run for 30, 60 or 90 days. */
	public enum Platform {
		Crossplatform, Demo30Day, Demo60Day, Demo90Day
	}

	private String serialNumber;
	private int numSeats;
	private String version;
	private ProductId productId;
	private Platform platform;
	private int daysRemaining;

	public License(String serialNumber, SerialNumber.Toolbox4Implementation implementation) throws SerialNumberException {
		// The SerialNumber is made only to check the serial and then discarded; a serial that it
		// rejects ends construction with its SerialNumberException.
		new SerialNumber(serialNumber, implementation);
		this.serialNumber = serialNumber;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public int getNumSeats() {
		return numSeats;
	}

	public String getVersion() {
		return version;
	}

	public ProductId getProductId() {
		return productId;
	}

	public Platform getPlatform() {
		return platform;
	}

	public int getDaysRemaining() {
		return daysRemaining;
	}

	public boolean isDemoMode() {
		// A platform that is still null counts as permanent, not demo.
		return platform != null && platform != Platform.Crossplatform;
	}
}
