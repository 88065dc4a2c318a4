package dalveza.esp.license;

import dalveza.esp.dto.Attribute;
import dalveza.esp.exception.SerialNumberException;

import java.io.File;
import java.util.Collection;

/**
 * Most methods declare SerialNumberException, so callers must handle it even for read-only
 * queries. The product classifiers, isValidVersion, getProductIdForSeatType and the setters do not
 * declare it.
 */
public interface LicenseManagerIF {

	// Property keys for enabling/disabling directory integration and the external database option
	public static final String DIRECTORY_SERVICES_MODULE_IS_LICENSED = "module.directoryServices.isLicensed";
	/**
	 * Both constants are property names, not values. Renaming either string means lookups under
	 * the old name no longer match.
	 */
	public static final String EXTERNAL_DATABASE_MODULE_IS_LICENSED = "module.externalDatabase.isLicensed";
	
	/**
	 * Add a new serial number, check that it is valid, check which product it applies to and
	 * add it to the list of licenses if everything checks out. 
	 * @param serialNumber
	 * @throws SerialNumberException
	 */
	public void addSerialNumber(String serialNumber) throws SerialNumberException;

	/**
	 * Delete a serial number, based on its prefix.
	 * @param serialNumberPrefix
	 * @throws SerialNumberException
	 */
	public void deleteSerialNumber(String serialNumberPrefix) throws SerialNumberException;

	/**
	 * Get all licenses, even those which have expired.
	 */	
	public Collection<License> getLicenses() throws SerialNumberException;
	
	/**
	 * Get any licenses that have expired.
	 */
	public Collection<License> getExpiredLicenses() throws SerialNumberException;

	/** 
	 * Return a Collection of Attribute to be sent to the client to give
	 * a picture of the license of the server.
	 */
	public Collection<Attribute> getLicenseInfoForServerInfo() throws SerialNumberException;

	/**
	 * Get the total number of seats licensed for the requested product.
	 * @param seatType MAIN or CORE
	 * @throws SerialNumberException
	 */
	public int getNumSeats(SEAT_TYPE seatType) throws SerialNumberException;
	
	/**
	 * Returns the number of days remaining before this seat type time bombs.
	 */
	public int getDaysRemaining(SEAT_TYPE seatType) throws SerialNumberException;
	
	/** 
	 * Returns first productId encountered for seat type based on license number
	 * set.
	 */
	public ProductId getProductIdForSeatType(SEAT_TYPE seatType);
	
	/**
	 * Are any Main products licensed?
	 */
	public boolean isMainProductLicensed() throws SerialNumberException;
	
	/**
	 * Is this type time bombed?
	 */
	public boolean hasTimeBombed(SEAT_TYPE seatType) throws SerialNumberException;
	
	/**
	 *  Return true if there is a demo SN for this seat type
	 */
	public boolean isDemoMode(SEAT_TYPE seatType) throws SerialNumberException;

    /**
     * Return true if the product ID is a main product.
     */
    public boolean isMainProduct(ProductId productId);

    /**
     * Return true if the product ID is a main product and is lite.
     */
    public boolean isLiteProduct(ProductId productId);
	
	/**
	 * Return true if the product ID is a professional product.
	 */
	public boolean isProfessionalProduct(ProductId productId);

    /**
     * Is the version of this license valid?
     */
    public boolean isValidVersion(License license);
    
    /**
     * Runs the license checks that apply when a new serial number is entered.
     * @param license - The license to validate.
     * @return True if the license is permitted, false otherwise.
     */
    public boolean isNewLicensePermitted(License license) throws SerialNumberException;
    
    /**
     * Is the directory module for the product licensed?
     */
    public boolean isDirectoryIntegrationModuleLicensed() throws SerialNumberException;

    /**
     * Is the given ProductId supported by licensing?
     */
    public boolean isKnownProductId(ProductId productId)  throws SerialNumberException;

    /**
     * Return true if the given product ID is licensed, false otherwise.
     */
    public boolean isLicensed(ProductId productId)  throws SerialNumberException;
    
	/**
	 * To support alternate location for license ball file
	 * @param licenseBallFile
	 */
	public void setLicenseBallFile(File licenseBallFile);

	/**
	 * To support alternate location for demo cookie file
	 * @param directory
	 */
	public void setDemoCookieDirectory(String directory);
	
	/**
	 * To support deletion of demo cookie
	 */
	public void deleteDemoCookieFiles();


	/**
	 * Every per-type query is asked for one of these two seat types: getNumSeats,
	 * getDaysRemaining, hasTimeBombed, isDemoMode and getProductIdForSeatType. Adding a constant
	 * means each of those must decide what it returns for it.
	 */
	public enum SEAT_TYPE {
		MAIN_PRODUCT, CORE_CLIENT
	};
}
