package dalveza.esp.db;

import dalveza.esp.util.EspTestCase;

public class ConnectionStringFormatTest extends EspTestCase {

    /**
     * All are specific names, so isKnownDriver returns true only if each is a key in
     * connection.properties.
     */
    public String[] driverNames = new String[] {
            "org.postgresql.Driver",
            "net.sourceforge.jtds.jdbc.Driver",
            "com.pointbase.jdbc.jdbcUniversalDriver" };

    /**
     * This tests passing an unknown database driver to the getConnectionStringForDriver
     * method.
     *
     */
    public void testGetConnectionStringForDriverUnknownName() {

        try {
            // The driver name is checked before any other argument is used, so the nulls here are
            // never touched.
            ConnectionStringFormat.getConnectionStringForDriver("unknown.driver.name", "host", null, null, null, null);
        }
        catch (IllegalArgumentException e) {

            // Success !
            return;
        }

        // Reached only when no exception was thrown.
        fail("Did not get expected exception");
    }

    /**
     * This tests the isKnownDriver method.
     *
     */
    public void testIsKnownDriver() {
        for (String driverName : driverNames) {

            // Sanity check.
            assertEquals(ConnectionStringFormat.isKnownDriver(driverName), true);
        }

        // Now, an unknown driver name.
        assertEquals(ConnectionStringFormat.isKnownDriver("unknown driver name"), false);

    }


}
