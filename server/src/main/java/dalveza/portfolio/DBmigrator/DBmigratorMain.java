/*
 * Command-line tool that logs in to a local Portfolio server as the administrator, checks the
 * license, and imports the catalogs the server offers for import, or with -l only lists them with
 * their estimated disk space and asset counts. Control runs in one line through main: parse
 * arguments, get a password, connect, log in, print local disk space, then either list or read
 * license limits, pick catalogs, check the Studio one-catalog and asset-cap limits, import each
 * catalog, log out and ask the admin service to restart the server. Helpers share state through
 * static fields that main and getLicenseRestrictions fill in first. Any failed check ends the
 * process with System.exit.
 */
package dalveza.portfolio.DBmigrator;

import dalveza.portfolio.service.asset.Attribute;
import dalveza.portfolio.service.asset.Catalog;
import dalveza.portfolio.service.asset.UserCatalogInfo;
import dalveza.portfolio.service.identity.IdentitySEI;
import dalveza.portfolio.service.identity.PortfolioFault_Exception;
import dalveza.portfolio.util.ClientUtils;
import dalveza.service.admin.AdminSEI;
import dalveza.service.admin.License;

import java.io.Console;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.nio.file.FileStore;
import java.nio.file.FileSystemException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DBmigratorMain {
	
	/**
	 * Both service proxies are set once in main before any helper runs; helpers use them through
	 * these fields.
	 */
	static IdentitySEI idService = null;
	static AdminSEI adminService = null;
	/**
	 * Identity session shared by every helper; set to null after the post-import logout so the
	 * final logout in main is skipped.
	 */
	static String idSession = "";
	static String adminSession = "";
	/**
	 * Upper limit on total assets, filled by getLicenseRestrictions; stays 0 when assetCapExists
	 * is false.
	 */
	static int assetCap = 0;
	/**
	 * True unless an Enterprise license is found, so Pro and Studio licenses keep the cap check.
	 */
	static boolean assetCapExists = true;
	static boolean isStudio = false;
	/**
	 * Filled in main after the license checks and read by enforceAssetCap and the import loop.
	 */
	static List<Catalog> catalogsToImport = new ArrayList<Catalog>();

	// License product ids.
	final static String ENTERPRISE_PRODUCT_ID = "PE";
	final static String PRO_PRODUCT_ID = "PP";
	final static String STUDIO_PRODUCT_ID = "PS";

	final static int PRO_ASSET_CAP = 500000;
	final static int STUDIO_ASSET_CAP = 100000;
	
	public static void main(String[] args) throws Exception {
		
		String server = "127.0.0.1";
		String adminUser = "administrator";
		String port = "8091";
		String password = "";
		Boolean listCats = false;
		List<String> catalogs = new ArrayList<String>();
		
		if ( args.length > 0 ) {
			for ( int i=0; i<args.length; i++ ) {
				if ( args[i].equals("-p") ) {
					// A missing value does not exit here: checkParam returns an empty password,
					// which leads to the interactive prompt below.
					password = checkParam(i, args, "Password string is required after '-p' switch", false);
					i++;
				}
				else if ( args[i].equals("-port") ) {
					port = checkParam(i, args, "Port number is required after '-port' switch", true);
					i++;
				}
				else if ( args[i].equals("-l") ) {
					// -l discards catalog names already given, and the branch below ignores any
					// names that come after it.
					listCats = true;
					catalogs.clear();
				}
				else if ( (args[i].equals("help") || args[i].equals("?")) ) {
					System.out.println("Usage: Leave blank or specify certain catalogs to import.");
					System.out.println("Example:  DBmigrator catalog1 catalog2 catalog3");
					System.out.println("  -l                - List Catalogs.");
					System.out.println("  -p [password]     - specify password.");
					System.out.println("  -port [port number] - specify alternate port value.");
					System.out.println("                      default: 8091");
					System.exit(0);
				} else {
					// Any other argument is taken as a catalog name to import.
					if ( !listCats ) {
						catalogs.add(args[i]);
					}
				}
			}
		}
		
		// A password of "-l" or "-port" means -p swallowed the next switch instead of a value, so
		// the password is asked for as if none had been given.
		if ( password.equals("") || password.equals("-l") || password.equals("-port") ) {
			// get password interactively.
			Console con = System.console();
			if ( con == null ) {
				System.out.println("No console available to enter a password. Specify the password with the '-p' switch.");
				System.exit(1);
			}
			char[] pass = con.readPassword("%s", "Please enter a password: ");
			password = String.valueOf(pass);
		}

		try {
			idService = ClientUtils.getIdentityService("127.0.0.1", port);
			adminService = ClientUtils.getAdminService("127.0.0.1", port);
		} catch (Exception merr) {
			// The client helpers wrap the real failure, so the cause decides which message is
			// shown.
			if ( merr.getCause() instanceof MalformedURLException) {
				System.out.println("Specified port number should be in the form of a number. (Example:  -port 8091)");
			}
			else if ( merr.getCause() instanceof ConnectException) {
				System.out.println("Could not connect to Portfolio Server.  Check that the server is running and the specified port number [" + port + "] is valid.");
			}
			else {
				System.out.println("An unexpected error occured: \n " + merr.getMessage());
			}
			System.exit(1);
		}
		
		try {
			// The server is sent the MD5 hex digest from Utilities.hash, not the plain password.
			idSession = idService.login(adminUser, Utilities.hash(password));
		} catch ( PortfolioFault_Exception err ) {
			// Only this exact message text is treated as a bad password; other faults are printed
			// and the run goes on.
			if ( err.getMessage().equals("Credentials are not valid.") ) {
				System.out.println("Invalid Password");
				System.exit(0);
			}
			else {
				System.out.println(err.getMessage());
			}
		}
		
		calculateAvailableDiskSpace();
		
		if ( listCats ) {
			// print a list of fetch catalogs and their space requirements.
			printFetchableCatalogs(idSession);
		}
		else {
			getLicenseRestrictions();

			if ( isStudio ) {
				// check for existing catalogs.
				List<Catalog> existingCatalogList = idService.listCatalogs(idSession);
				// Studio allows a single catalog in total, so any catalog already on the server
				// blocks the import.
				boolean catalogsExist = (existingCatalogList.size() > 0) ? true : false;
				if ( catalogsExist ) {
					System.out.println("Import not allowed: Portfolio Studio only allows one catalog and one already exists.");
					System.out.println("Upgrade the Portfolio license to Pro or Enterprise Edition to use more than one catalog.");
					System.exit(0);
				}
			}

			List<Catalog> catalogList = getCatalogs(idSession);
			if ( catalogList.isEmpty() ) {
				System.out.println("No catalogs to import");
				System.exit(0);
			}
			
			// Keyed by catalog name so names from the command line can be looked up; with
			// duplicate names the last catalog in the list wins.
			Map<String, Catalog> catalogMap = new HashMap<String, Catalog>();
			for (Catalog cat : catalogList) {
				catalogMap.put(cat.getName(), cat);
			}

			// The status thread is started before any import so it can print progress while
			// importFetchCatalog runs.
			MaintainSession maintainSession = new MaintainSession(idSession, idService);
			maintainSession.start();

			if ( catalogs.size() > 0 ) {
				// user is requesting certain catalogs.
				for (String cat : catalogs) {
					// Names that match no importable catalog are skipped without a message.
					if (catalogMap.get(cat)!=null) {
						catalogsToImport.add(catalogMap.get(cat));
					}
				}
			}
			else {
				for (Catalog cat : catalogList) {
					catalogsToImport.add(cat);
				}
			}
			
			// Checked again after selection because, with no names given, every importable catalog
			// is selected.
			if ( isStudio ) {

				// enforce one catalog allowed for Studio if multiple catalogs selected.
				if ( catalogsToImport.size() > 1 ) {
					System.out.println("Import not allowed. Portfolio Studio only allows one catalog and more than one was selected for import.");
					System.out.println("Select one catalog or upgrade the Portfolio license to Pro or Enterprise Edition to use more than one catalog.");
					System.exit(0);
				}
			}
			
			if ( assetCapExists ) {
				// enforce asset cap
				enforceAssetCap();
			}
			
			for (Catalog cat : catalogsToImport) {
				// Catalogs are imported one at a time in list order; a failure inside
				// migrateCatalog exits the process.
				migrateCatalog(idSession, cat, adminUser);
			}
			
			System.out.println("Import complete\n");
	
			// logout of identity service so we can restart.
			System.out.println("Logging out to restart");
			try {
				// Logout failures are ignored because the session is discarded anyway.
				idService.logout(idSession);
			} catch (PortfolioFault_Exception per) {}
			
			idSession = null;
			
			try {
				// log in to admin service and restart server
				adminSession = adminService.login(adminUser, Utilities.hash(password));
				System.out.println("Restarting Server...");
				// The admin service needs its own session, so it logs in with the same hashed
				// password before asking for the restart.
				adminService.restartServer(adminSession);
			} catch ( Exception e ) {
				System.out.println("Unable to restart server.  Please restart the server manually.");
			}
		}

		System.out.println("Closing connection.");
		if ( idSession != null ) {
			try {
				idService.logout(idSession);
			} catch (PortfolioFault_Exception per) {}
		}

		System.exit(0);
	}

	
	private static void printFetchableCatalogs(String idSession) {
		try {
			Catalog catalog;
			int sizeIndex;
			int assetCount;
			long size;
			// Divisor for reporting bytes as MB; sizes of 1 MB or less are shown in KB, rounded
			// down.
			Integer MB = (1024*1024);
			
			List<Catalog> fetchCatalogs = getCatalogs(idSession);

			System.out.println("Available Catalogs: ");
			for (Iterator<Catalog> catalogIterator = fetchCatalogs.iterator(); catalogIterator.hasNext();) {
				catalog = catalogIterator.next();
				System.out.println("   Name: " + catalog.getName());
				// compute required space here
				sizeIndex = getSizeIndex(catalog);
				size = computeRequiredDiskspace(catalog, sizeIndex);
				if (size > MB) {
					System.out.println("   Space required: " + (size/MB) + "MB");
				} else {
					System.out.println("   Space required: " + (size/1024) + "KB");
				}
				assetCount = getAssetCount(catalog);
				System.out.println("   Asset count: " + assetCount + "\n");
			}
		} catch (PortfolioFault_Exception e) {
			System.out.println(e.getMessage());
		}
	}

	
	private static int getAssetCount(Catalog cat) {
		// Throws NumberFormatException if the catalog lacks this attribute, since the lookup then
		// returns null.
		String value = getCatalogAttributeValue(cat, "totalAssetCount");
		return Integer.parseInt(value);
	}

	
	private static int getSizeIndex(Catalog cat) {
		String value = getCatalogAttributeValue(cat, "sizeIndex");
		return Integer.parseInt(value);
	}

	
	/**
	 * Scans every attribute, so if a name occurs more than once the last value is returned; null
	 * when none matches.
	 */
	private static String getCatalogAttributeValue(Catalog cat, String name) {
		String value = null;
		List<Attribute> attributes = cat.getDetails();
		for (Attribute a : attributes) {
			if ( name.equals(a.getName())) {
				value = a.getValue();
			}
		}
		return value;
	}

	
	// calculate disk space required for catalog
	private static long computeRequiredDiskspace(Catalog cat, int sizeIndex) {
		// Estimate in bytes: each sizeIndex unit costs 6000 plus 8000 bytes, on top of a fixed
		// 21000 bytes, e.g. sizeIndex 3 gives 18000 + 24000 + 21000 = 63000.
		long PGfactor = 6000;
		long ESfactor = 8000;
		long size = 0;
		long base = 21000;
		size = (sizeIndex * PGfactor) + (sizeIndex * ESfactor) + base;
		return size;
	}

	
	private static List<Catalog> getCatalogs(String idSession) throws PortfolioFault_Exception {
		return idService.listFetchCatalogsForImport(idSession);
	}

	
	/**
	 * Import and permission setup are both required; if either fails the process exits, leaving
	 * catalogs already imported in place.
	 */
	private static void migrateCatalog(String idSession, Catalog catalog, String user) {
		String catalogName = catalog.getName();
		System.out.println("  Processing:   " + catalogName);
		System.out.println("  Total Assets: " + getAssetCount(catalog) + "\n");
		
		try {
			// import Catalog
			idService.importFetchCatalog(idSession, catalogName);
		}
		catch (PortfolioFault_Exception per) {
			System.out.println("Failed to import catalog: " + per.getMessage());
			System.exit(0);
		}
		
		try {
			// assign user Catalog Admin permissions to Catalog
			idService.addOrUpdateUserCatalogInfo(idSession, buildUCI(catalogName, user));
		}
		catch (PortfolioFault_Exception per) {
			System.out.println("\nFailed to set User Permssions on catalog. ");
			System.out.println("Please manually assign users using the Portfolio Admin. ");
			System.out.println(per.getMessage());
			per.printStackTrace();
			System.exit(0);
		}
		System.out.println("\n  Catalog " + catalogName + " imported.\n");
	}
	
	
	private static List<UserCatalogInfo> buildUCI(String catalogName, String user) {
		List<UserCatalogInfo> ucia = new ArrayList<UserCatalogInfo>();
		UserCatalogInfo uci = new UserCatalogInfo();
		ucia.add(uci);
		uci.setAccountName(user);
		uci.setCatalogName(catalogName);
		// Grants the importing account this role on the new catalog so it can be managed right
		// after import.
		uci.setRoleName("Catalog Administrator");
		return ucia;
	}
	
	
	/**
	 * Returns the argument after index, or an empty string after printing errMsg when there is
	 * none; exit decides whether a missing value ends the process.
	 */
	private static String checkParam(int index, String[] params, String errMsg, boolean exit) {
		String value = "";
		if ( index+1 < params.length ) {
			value = params[index+1];
		}
		else {
			System.out.println(errMsg);
			if ( exit ) {
				// a parameter on command line might have been missing its following value.
				System.exit(0);
			}
		}
		return value;
	}
	
	
	/**
	 * Reports only the first root directory of the default file system; sizes are truncated to
	 * whole MB.
	 */
	private static void calculateAvailableDiskSpace() throws Exception {
		Path root;
		FileStore store;
		NumberFormat nf = NumberFormat.getNumberInstance();

		Iterator<Path> rootIterator = FileSystems.getDefault().getRootDirectories().iterator();

		if (rootIterator.hasNext()) {
			root = rootIterator.next();
			System.out.println("Drive Name: " + root + ": ");
			try {
				store = Files.getFileStore(root);
				System.out.println("  Drive size: " + nf.format((store.getTotalSpace()/(1024*1024))) + "MB");
		        System.out.println("  Space available: " + nf.format((store.getUsableSpace()/(1024*1024))) + "MB\n");
			} catch (FileSystemException e) {
				System.out.println("error querying space: " + e.toString());
			}
		}
	}
	
	
	/**
	 * The first license whose product id matches Enterprise, Pro or Studio decides the limits, and
	 * other licenses are ignored. With no matching license, or if the license list cannot be read,
	 * the process exits.
	 */
	private static void getLicenseRestrictions() {

		boolean productLicenseExists = false;

		try {
			List<License> licenses = adminService.listLicenses(idSession);
			for (Iterator<License> licenseIterator = licenses.iterator(); licenseIterator.hasNext();) {
				License license = (License) licenseIterator.next();
				String productId = license.getProductId();
				if (productId.equals(ENTERPRISE_PRODUCT_ID)) {
					assetCapExists = false;
					productLicenseExists = true;
					break;
				} else if (productId.equals(PRO_PRODUCT_ID)) {
					assetCap = PRO_ASSET_CAP;
					productLicenseExists = true;
					break;
				} else if (productId.equals(STUDIO_PRODUCT_ID)) {
					assetCap = STUDIO_ASSET_CAP;
					isStudio = true;
					productLicenseExists = true;
					break;
				}
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			System.exit(1);
		}

		if (!productLicenseExists) {
			System.out.println("Import not allowed: Portfolio license not found.");
			System.out.println("Enter your Portfolio license in the Portfolio Administration application.");
			System.exit(0);
		}
	}

	
	/**
	 * For example on Studio, 90000 assets already on the server plus 20000 selected gives 110000,
	 * which exceeds 100000 and ends the run. Asset counts come from each catalog's totalAssetCount
	 * attribute.
	 */
	private static void enforceAssetCap() {
		try {
			int preexistingAssetCount = idService.getTotalAssetCount(idSession);
			int assetCountForImport = 0;
			for (Catalog cat : catalogsToImport) {
				assetCountForImport += getAssetCount(cat);
			}
			int proposedAssetCount = preexistingAssetCount + assetCountForImport;
			if (proposedAssetCount > assetCap) {
				System.out.println("Import not allowed: The import result (" + proposedAssetCount + " assets)" +
						" would exceed the maximum number of total assets (" + assetCap + ") permitted by the current Portfolio license.");
				System.out.println("Reduce the number of assets or upgrade the Portfolio license to allow more assets to be cataloged.");
				System.exit(0);
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			System.exit(1);
		}
	}
	
}
