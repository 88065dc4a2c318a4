/*
 * Manages the licence store as a list of serial lines in one file, caching the parsed licences and
 * reading them again only when the file's modification time differs from the stamp kept at the
 * last read. Every public query goes through getLicenses, filters by seat type where asked, and
 * counts only usable licences, meaning those that are neither expired demos nor below the server's
 * major version. Writers reset the stamp to -1 so the next read always reloads, and the methods
 * that change the file or the cache are synchronized on this manager.
 */
package dalveza.esp.license;

import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.deployment.Manifest;
import dalveza.esp.dto.Attribute;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.ProductImplLookup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Keeps the server's licences. The serial numbers entered are stored one a line in the licence
 * ball file (server.home/data/license.ball unless set), and a demo serial leaves a demo cookie
 * file (beside the ball file unless set), so the same demo cannot be entered again once it is
 * deleted. Only serials that
 * SerialNumber accepts become licences; a stored serial that does not parse is reported and
 * skipped.
 */
public class LicenseManager implements LicenseManagerIF {

	public static final String LICENSE_BALL_FILE_NAME = "license.ball";
	public static final String DEMO_COOKIE_SUFFIX = ".demo";

	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * Products whose licences grant main-product seats and count for isMainProductLicensed.
	 */
	private static final EnumSet<ProductId> MAIN_PRODUCTS = EnumSet.of(ProductId.FontServer, ProductId.FontServerLite,
			ProductId.PortfolioStudio, ProductId.PortfolioProfessional, ProductId.PortfolioEnterprise);
	/**
	 * Products that also carry the directory-integration module.
	 */
	private static final EnumSet<ProductId> PROFESSIONAL_PRODUCTS = EnumSet.of(ProductId.FontServer,
			ProductId.PortfolioProfessional, ProductId.PortfolioEnterprise);

	private File licenseBallFile = null;
	private String demoCookieDirectory = null;
	/** The licences last read from the ball file, and the file's time stamp then (0: no file). */
	private List<License> licenses = new ArrayList<License>();
	/**
	 * Starts at 0, which equals lastModified of a missing file, so with no ball file the first
	 * getLicenses returns the empty list without reading anything.
	 */
	private long licensesStamp = 0;

	public synchronized void addSerialNumber(String serialNumber) throws SerialNumberException {
		// The serial is trimmed before parsing, and the trimmed form is what gets stored.
		License license = new License(serialNumber.trim(), SerialNumber.Toolbox4Implementation.eEither);
		if (!isNewLicensePermitted(license)) {
			throw new SerialNumberException("Serial number is not permitted: " + serialNumber);
		}
		List<String> serials = readSerialNumbers();
		// Stored once only: a serial already present is not written again, but a demo serial still
		// gets its cookie below.
		if (!serials.contains(license.getSerialNumber())) {
			serials.add(license.getSerialNumber());
			writeSerialNumbers(serials);
		}
		if (license.isDemoMode()) {
			try {
				// createNewFile returns false when the cookie already exists, which is not treated
				// as an error.
				getDemoCookie(license.getProductId()).createNewFile();
			}
			catch (IOException e) {
				throw new SerialNumberException("Cannot write the demo cookie", e);
			}
		}
	}

	public synchronized void deleteSerialNumber(String serialNumberPrefix) throws SerialNumberException {
		List<String> serials = readSerialNumbers();
		boolean deleted = false;
		for (Iterator<String> i = serials.iterator(); i.hasNext();) {
			// Every serial with the prefix is removed, not just the first, and an empty prefix
			// matches and removes them all.
			if (i.next().startsWith(serialNumberPrefix)) {
				i.remove();
				deleted = true;
			}
		}
		if (!deleted) {
			// Nothing matched, so the exception is thrown before the file is rewritten.
			throw new SerialNumberException("No serial number starts with " + serialNumberPrefix);
		}
		writeSerialNumbers(serials);
	}

	public synchronized Collection<License> getLicenses() throws SerialNumberException {
		File ball = getLicenseBallFile();
		// lastModified is 0 for a missing file and the file's time otherwise, so the -1 that
		// writers set always differs and forces a re-read.
		long stamp = (ball == null) ? 0 : ball.lastModified();
		if (stamp != licensesStamp) {
			List<License> read = new ArrayList<License>();
			for (String serial : readSerialNumbers()) {
				try {
					read.add(new License(serial, SerialNumber.Toolbox4Implementation.eEither));
				}
				catch (SerialNumberException e) {
					// One bad line is logged and skipped so that the other licences still load.
					CoreServiceLog.error("Stored serial number skipped: " + e.getMessage());
				}
			}
			licenses = read;
			licensesStamp = stamp;
		}
		// Returns a copy, so callers cannot change the cached list.
		return new ArrayList<License>(licenses);
	}

	public Collection<License> getExpiredLicenses() throws SerialNumberException {
		Collection<License> expired = new ArrayList<License>();
		for (License license : getLicenses()) {
			if (isExpired(license)) expired.add(license);
		}
		return expired;
	}

	public Collection<Attribute> getLicenseInfoForServerInfo() throws SerialNumberException {
		Collection<Attribute> info = new ArrayList<Attribute>();
		info.add(new Attribute(DIRECTORY_SERVICES_MODULE_IS_LICENSED, String.valueOf(isDirectoryIntegrationModuleLicensed())));
		info.add(new Attribute(EXTERNAL_DATABASE_MODULE_IS_LICENSED, String.valueOf(isLicensed(ProductId.FontServerPostgres)
				|| isLicensed(ProductId.FontServerSqlServer) || isLicensed(ProductId.FontServerMySql))));
		return info;
	}

	/** Seats of the licences of this type that have not expired and are for a valid version. */
	public int getNumSeats(SEAT_TYPE seatType) throws SerialNumberException {
		int seats = 0;
		// For example, usable licences of 5 and 10 seats plus an expired 20-seat demo give 15.
		for (License license : getLicenses(seatType)) {
			if (isUsable(license)) seats += license.getNumSeats();
		}
		return seats;
	}

	/** The fewest days left among the demo licences of this type; 0 without one. */
	public int getDaysRemaining(SEAT_TYPE seatType) throws SerialNumberException {
		// A value of -1 means no demo has been seen yet. Demos with 12 and 5 days left give 5, no
		// demo gives 0, and an expired demo at -3 days is raised to 0.
		int days = -1;
		for (License license : getLicenses(seatType)) {
			if (license.isDemoMode() && (days < 0 || license.getDaysRemaining() < days)) days = license.getDaysRemaining();
		}
		return Math.max(days, 0);
	}

	public ProductId getProductIdForSeatType(SEAT_TYPE seatType) {
		try {
			for (License license : getLicenses(seatType)) {
				// Returns the first licence's product, so the loop never runs past one pass; no
				// licence of the type, or a failed read, gives Unknown.
				return license.getProductId();
			}
		}
		catch (SerialNumberException e) {
			CoreServiceLog.error("Cannot read the licences: " + e.getMessage());
		}
		return ProductId.Unknown;
	}

	public boolean isMainProductLicensed() throws SerialNumberException {
		for (License license : getLicenses()) {
			if (isMainProduct(license.getProductId()) && isUsable(license)) return true;
		}
		return false;
	}

	/** True when this type has licences and every one of them is an expired demo. */
	public boolean hasTimeBombed(SEAT_TYPE seatType) throws SerialNumberException {
		List<License> ofType = getLicenses(seatType);
		for (License license : ofType) {
			// A permanent licence never expires, so any permanent licence of the type makes the
			// answer false.
			if (!isExpired(license)) return false;
		}
		// Having no licences of the type at all does not count as a time bomb.
		return !ofType.isEmpty();
	}

	public boolean isDemoMode(SEAT_TYPE seatType) throws SerialNumberException {
		for (License license : getLicenses(seatType)) {
			if (license.isDemoMode()) return true;
		}
		return false;
	}

	public boolean isMainProduct(ProductId productId) {
		return MAIN_PRODUCTS.contains(productId);
	}

	public boolean isLiteProduct(ProductId productId) {
		return productId == ProductId.FontServerLite;
	}

	public boolean isProfessionalProduct(ProductId productId) {
		return PROFESSIONAL_PRODUCTS.contains(productId);
	}

	/** A licence is valid for this server when its major version is at least the server's. */
	public boolean isValidVersion(License license) {
		try {
			Properties version = (Properties) ProductImplLookup.getInstance(ProductImplLookup.ImplObjectID.SERVER_VERSION_PROPERTIES);
			// Compares only the text before the first dot, so licence 7.2 against server 7.0
			// passes and 6.9 against 7.0 fails. A null or non-numeric version, or missing version
			// properties, raises an exception here and counts as invalid.
			return majorVersion(license.getVersion()) >= majorVersion(version.getProperty("version.product.esp"));
		}
		catch (Exception e) {
			return false;
		}
	}

	/** A known product, a valid version, and for a demo no demo cookie of that product. */
	public boolean isNewLicensePermitted(License license) throws SerialNumberException {
		return isKnownProductId(license.getProductId()) && isValidVersion(license)
				&& !(license.isDemoMode() && getDemoCookie(license.getProductId()).exists());
	}

	public boolean isDirectoryIntegrationModuleLicensed() throws SerialNumberException {
		for (License license : getLicenses()) {
			// FontServerLdap or any professional product grants the module, as long as that
			// licence is usable.
			if ((license.getProductId() == ProductId.FontServerLdap || isProfessionalProduct(license.getProductId()))
					&& isUsable(license)) return true;
		}
		return false;
	}

	public boolean isKnownProductId(ProductId productId) throws SerialNumberException {
		return productId != null && productId != ProductId.Unknown;
	}

	public boolean isLicensed(ProductId productId) throws SerialNumberException {
		for (License license : getLicenses()) {
			if (license.getProductId() == productId && isUsable(license)) return true;
		}
		return false;
	}

	public synchronized void setLicenseBallFile(File licenseBallFile) {
		this.licenseBallFile = licenseBallFile;
		// Forces the next getLicenses to read the new file, because lastModified never returns the
		// -1 set here.
		licensesStamp = -1;
	}

	public void setDemoCookieDirectory(String directory) {
		demoCookieDirectory = directory;
	}

	public void deleteDemoCookieFiles() {
		File directory = getDemoCookieDirectory();
		File[] files = (directory == null) ? null : directory.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			// Only files ending in .demo are deleted, and a failed delete is logged while the rest
			// still go. A missing directory lists as null, and then nothing happens.
			if (files[i].getName().endsWith(DEMO_COOKIE_SUFFIX) && !files[i].delete()) {
				CoreServiceLog.error("Cannot delete the demo cookie " + files[i]);
			}
		}
	}

	/** The seat type whose seats the product adds to, or null. */
	protected SEAT_TYPE getSeatType(ProductId productId) {
		// PortfolioUserConnection licences add to the main-product seats although it is not a main
		// product.
		if (isMainProduct(productId) || productId == ProductId.PortfolioUserConnection) return SEAT_TYPE.MAIN_PRODUCT;
		// Products with no seat type give null, so they never match a non-null seat type in
		// getLicenses(SEAT_TYPE).
		return (productId == ProductId.FontServerCoreClient) ? SEAT_TYPE.CORE_CLIENT : null;
	}

	private List<License> getLicenses(SEAT_TYPE seatType) throws SerialNumberException {
		List<License> ofType = new ArrayList<License>();
		for (License license : getLicenses()) {
			if (getSeatType(license.getProductId()) == seatType) ofType.add(license);
		}
		return ofType;
	}

	private boolean isExpired(License license) {
		// Only a demo can expire; a permanent licence's days remaining are ignored.
		return license.isDemoMode() && license.getDaysRemaining() <= 0;
	}

	private boolean isUsable(License license) {
		return !isExpired(license) && isValidVersion(license);
	}

	private static int majorVersion(String version) {
		// For example, 10.4.1 gives 10 and 9 gives 9; surrounding spaces are trimmed, and other
		// text throws NumberFormatException.
		return Integer.parseInt(version.trim().split("\\.")[0]);
	}

	/** The ball file; null while server.home is not set. */
	private File getLicenseBallFile() {
		// Resolved lazily and then kept: once server.home is set the default path is fixed, and a
		// later change to server.home is not seen.
		if (licenseBallFile == null && new PreferencesManager().getDefaultPreference("server.home") != null) {
			licenseBallFile = new File(Manifest.getDataDirectory(), LICENSE_BALL_FILE_NAME);
		}
		return licenseBallFile;
	}

	/** The demo cookie directory, by default the ball file's; null while neither is known. */
	private File getDemoCookieDirectory() {
		if (demoCookieDirectory != null) return new File(demoCookieDirectory);
		return (getLicenseBallFile() == null) ? null : getLicenseBallFile().getAbsoluteFile().getParentFile();
	}

	private File getDemoCookie(ProductId productId) {
		// The cookie name is the product's id code plus .demo, so there is one cookie per product.
		return new File(getDemoCookieDirectory(), productId.productIdCode() + DEMO_COOKIE_SUFFIX);
	}

	private List<String> readSerialNumbers() throws SerialNumberException {
		List<String> serials = new ArrayList<String>();
		File ball = getLicenseBallFile();
		// A missing ball file, or one not written yet, reads as no serials rather than as an
		// error.
		if (ball == null || !ball.exists()) return serials;
		try {
			for (String line : Files.readAllLines(ball.toPath(), UTF8)) {
				// Lines are trimmed and blank lines dropped, so a hand-edited file with stray
				// spaces still matches the stored serials.
				if (line.trim().length() > 0) serials.add(line.trim());
			}
		}
		catch (IOException e) {
			throw new SerialNumberException("Cannot read the licence ball file " + ball, e);
		}
		return serials;
	}

	private void writeSerialNumbers(List<String> serials) throws SerialNumberException {
		File ball = getLicenseBallFile();
		if (ball == null) throw new SerialNumberException("No licence ball file: server.home is not set");
		try {
			// Creates the data directory on the first write; Files.write then replaces the whole
			// file with the given list, one serial per line.
			ball.getAbsoluteFile().getParentFile().mkdirs();
			Files.write(ball.toPath(), serials, UTF8);
		}
		catch (IOException e) {
			throw new SerialNumberException("Cannot write the licence ball file " + ball, e);
		}
		// Reset after every write so the next getLicenses reloads even when the file's time stamp
		// has not visibly changed.
		licensesStamp = -1;
	}
}
