/*
 * Checks a serial number when it is constructed; the one-argument constructor uses eEither, the
 * same variant that License and LicenseManager pass. Callers keep no SerialNumber object and rely
 * only on whether construction throws.
 */
package dalveza.esp.license;

import dalveza.esp.exception.SerialNumberException;

/**
 * A product serial number. The scheme that checks and decodes serial numbers is not part of this
 * code base, so no serial number is accepted: every constructor throws SerialNumberException and
 * the server runs unlicensed.
 */
public class SerialNumber {

	/** The variants of the serial-number scheme a serial may be checked against. */
	public enum Toolbox4Implementation {
		eOnyx, eOriginalSpec, eEither
	}

	public SerialNumber(String serialNumber) throws SerialNumberException {
		this(serialNumber, Toolbox4Implementation.eEither);
	}

	public SerialNumber(String serialNumber, Toolbox4Implementation implementation) throws SerialNumberException {
		throw new SerialNumberException("Invalid serial number: " + serialNumber);
	}
}
