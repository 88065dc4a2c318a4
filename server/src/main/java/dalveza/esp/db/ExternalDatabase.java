/*
 * Decides whether the external database the server is configured for is covered by a license.
 * getCurrentDbLicense maps each license's product id to a driver name. It returns the first
 * license whose driver equals the db.driver.name default preference. isLicensed checks that
 * license's version against the license manager. hasTimeBombed runs the same search over expired
 * licenses and reports whether one matched.
 */
package dalveza.esp.db;

import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.License;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.license.ProductId;
import dalveza.esp.preferences.PreferencesManager;

import java.util.Collection;

public class ExternalDatabase {
    
    public static final String DB_DRIVER_EMBEDDED = "esp.database.driver.Embedded";
    public static final String DB_DRIVER_POSTGRES = "esp.database.driver.PostgreSQL";
    public static final String DB_DRIVER_MSSQL = "esp.database.driver.SQLServer";
    
    /**
     * Returns true when no license matches the configured driver, including when no driver is
     * configured or the embedded driver is configured. Only a matched license with an invalid
     * version makes this false.
     */
    public static boolean isLicensed(final LicenseManagerIF licenseManager) throws SerialNumberException {
        final License currentDbLicense = getCurrentDbLicense(licenseManager.getLicenses());
        if (currentDbLicense != null) {
            return licenseManager.isValidVersion(currentDbLicense);
        }
        return true;
    }
    
    public static boolean hasTimeBombed(final LicenseManagerIF licenseManager) throws SerialNumberException {
        return getCurrentDbLicense(licenseManager.getExpiredLicenses()) != null;
    }
    
    private static License getCurrentDbLicense(final Collection<License> licenses) throws SerialNumberException {
        String currentlyConfiguredExternalDb = null;
        for (License license : licenses) {
            String driverName = null;
            if (license.getProductId() == ProductId.FontServerPostgres) {
                driverName = ExternalDatabase.DB_DRIVER_POSTGRES;
            } else if (license.getProductId() == ProductId.FontServerSqlServer) {
                driverName = ExternalDatabase.DB_DRIVER_MSSQL;
            }
            if (null == driverName) {
                continue;
            }
            if (null == currentlyConfiguredExternalDb) {
                // The preference is read only once a Postgres or SQL Server license turns up, and
                // at most once, because a null result ends the loop.
                currentlyConfiguredExternalDb = new PreferencesManager().getDefaultPreference("db.driver.name");
            }
            if (null == currentlyConfiguredExternalDb) {
                // With no driver configured, no license can match, so the scan stops and null is
                // returned.
                break;
            }
            if (driverName.equals(currentlyConfiguredExternalDb)) {
                // found the currently configured external db license
                return license;
            }
        }
        return null;
    }
}
