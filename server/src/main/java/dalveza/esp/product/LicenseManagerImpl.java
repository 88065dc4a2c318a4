/*
 * Exposes one eagerly made LicenseManager subclass through getInstance and adds two video checks,
 * both of which come down to whether every main-product licence is an expired demo.
 */
package dalveza.esp.product;

import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.LicenseManager;
import dalveza.esp.license.LicenseManagerIF;

/**
 * The product's licence manager: the server's one LicenseManager, which ProductImplLookupImpl hands
 * out for LICENSE_MANAGER, with the product's video time bombs.
 */
public class LicenseManagerImpl extends LicenseManager {

	/**
	 * Made when the class loads, so every getInstance call returns the same manager and its cached
	 * licences.
	 */
	private static final LicenseManagerImpl instance = new LicenseManagerImpl();

	public static LicenseManagerIF getInstance() {
		return instance;
	}

	/** Video and audio transcoding stops once the main product's demo has run out. */
	public boolean isVideoTranscodingTimeBombed() throws SerialNumberException {
		return hasTimeBombed(SEAT_TYPE.MAIN_PRODUCT);
	}

	/** Video previews are static once the main product's demo has run out. */
	public boolean isVideoPreviewGenerationTimeBombed() throws SerialNumberException {
		return hasTimeBombed(SEAT_TYPE.MAIN_PRODUCT);
	}
}
