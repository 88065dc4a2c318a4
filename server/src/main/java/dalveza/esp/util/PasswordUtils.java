/*
 * Delegates hashing to the database migrator's Utilities.hash, so both produce the same hash for a
 * password.
 */
package dalveza.esp.util;

import dalveza.portfolio.DBmigrator.Utilities;

/**
 * The password hash that credentials carry and authIdentity rows store.
 */
public class PasswordUtils {
    public static String hash(String password) {
        // The migrator's hash is the one clients log in with.
        return Utilities.hash(password);
    }
}
